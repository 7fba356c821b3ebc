/*
 * Turns the bill card screen into a query form. queryBillTemplet fetches the bill template from
 * the server and cuts it down to its query entries. initBillUI lays those out as inputs. Pressing
 * search packs every filled item into ConditionVO objects and returns them to the caller under the
 * extra key conListVO, then the screen closes. initBillUI and dealQueryCondition both read the
 * same BillItem objects from getBillData(), so both must agree on which items count as query
 * items.
 */
package hd.muap.ui.bill;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.vo.billtemplet.BillTempletBVO;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;

import java.util.ArrayList;

/**
 * 查询模板
 */
public class QueryTemplet extends CardActivity {

	/**
	 * Reused: dealQueryCondition clears and refills it, so each call returns this same instance
	 * rather than a new list.
	 */
	private ArrayList<ConditionVO> listConVO = new ArrayList<ConditionVO>(); // 返回的结果集

	@Override
	protected void initViews() {
		super.initViews();
		if(curmenuVO != null){
			TextView tv_title = (TextView) findViewById(R.id.tv_title);
			if (tv_title != null)
				tv_title.setText(curmenuVO.getMenuname() + getString(R.string.query));
		}
		findViewById(R.id.scan).setVisibility(	View.GONE);
	}

	
	@Override
	protected void initEventListener() throws Exception {
		super.initEventListener();
		findViewById(R.id.search).setOnClickListener(this);
		// 表体项目增加编辑监听
		BillItem[] bodyItems = getBillData().getBodyItems();
		if (bodyItems != null) {
			for (int i = 0; i < bodyItems.length; i++)
				bodyItems[i].addBillEditListener(this);
		}
	}
	
	
	@Override
	protected void updateButtonStatus() throws Exception{
		// Only the search button and the generic button stay visible; every edit, save and commit
		// action of the card screen is hidden.
		findViewById(R.id.edit_complet).setVisibility(View.GONE);
		findViewById(R.id.add_continue).setVisibility(View.GONE);
		findViewById(R.id.show_head).setVisibility(View.GONE);
		findViewById(R.id.show_body).setVisibility(View.GONE);
		findViewById(R.id.edit_body).setVisibility(View.GONE);
		findViewById(R.id.save).setVisibility(View.GONE);
		findViewById(R.id.search).setVisibility(View.VISIBLE);
		findViewById(R.id.button).setVisibility(View.VISIBLE);
		findViewById(R.id.commitbtn).setVisibility(View.GONE);
		findViewById(R.id.uncommitbtn).setVisibility(View.GONE);
	}
	
	@Override
	protected void updateViewStatus() throws Exception {
		findViewById(R.id.img_title_more).setVisibility(View.GONE);
	}
	
	
	@Override
	protected void initBillUI() {
		setOperatestatus(1);
		// Head query items go in first, then body query items, all into the head card layout. If
		// this layout is missing, nothing is added.
		LinearLayout headlayout = ((LinearLayout) findViewById(R.id.head_cardlayout));
		if (headlayout != null) {
			headlayout.setScrollContainer(true);
			
			// 把控件添加到布局中
			BillItem[] headItems = getBillData().getHeadItems();
			if (headItems != null) {
				for (int i = 0; i < headItems.length; i++) {
					
					if(headItems[i].getIsquery()){
						//布尔值默认为4 ，但是查询时设计是由选择，因此要特殊处理为6
						if(headItems[i].getDatatype() == 4){
							// Only head items are converted this way; a boolean body query item
							// keeps datatype 4. The two choices store Y or N as their value.
							headItems[i].setDatatype(6);
							headItems[i].setRefdata( "SX,"+"是" + "=" + "Y," + "否" + "=" + "N");
						}
						// initDefaultOperate is empty in this class, so operators stay as the
						// template set them unless a subclass overrides it.
						initDefaultOperate(headItems[i]);
				       headlayout.addView(headItems[i].getItemQueryView());
					}
				}
			}
			BillItem[] bodyItems  =getBillData().getBodyItems();
			if (bodyItems != null) {
				for (int i = 0; i < bodyItems.length; i++) {
					if(bodyItems[i].getIsquery()){
						initDefaultOperate(bodyItems[i]);
					   headlayout.addView(bodyItems[i].getItemQueryView());
					}
				}
			}
		}
	}

	@Override
	protected void doDataNotNullCheck() throws Exception {
		super.doDataNotNullCheck();
		BillItem[] items = getBillData().getBodyItems();
		doDataNotNullCheck(items);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search) {
			// The conditions are built and returned only when mustCheck() is true; otherwise the
			// screen stays open.
			if (mustCheck())
				onBoQuery();
		}else
			super.onClick(v);
	}

	/**
	 * 点击查询按钮要执行的方法
	 */
	protected void onBoQuery() {
		 // The caller receives the list in its activity result, with RESULT_OK.
		 Intent intent = new Intent();
		 intent.putExtra("conListVO",dealQueryCondition());
		 setResult(RESULT_OK, intent);
		 finish();
	}

	// 获得查询结果，封装为vo
	protected ArrayList<ConditionVO> dealQueryCondition() {
		listConVO.clear();
		BillItem[] headItems = getBillData().getHeadItems();
		if(headItems != null){
			for(int i = 0; i < headItems.length; i++){
				if(! headItems[i].getIsquery()){
					continue;
				}
				Object value = headItems[i].getValueObject();
				// Empty items add no condition, so an untouched form yields an empty list.
				if (!BillTools.isNull(value)) {
					ConditionVO conVO = new ConditionVO();
					// The field is qualified when a table code is set: tabcode so with itemcode
					// vdate gives so.vdate. Without a table code it is just vdate.
					String field = BillTools.isNull(headItems[i].getTabcode())?headItems[i].getItemcode():headItems[i].getTabcode()+"."+headItems[i].getItemcode();
					conVO.setField(field);
					conVO.setOperate(headItems[i].getOperate());
					conVO.setDatatype(headItems[i].getDatatype());
					conVO.setValue(value.toString());
					listConVO.add(conVO);
				}
			}
		}
		
		// Body items follow the same rules, and their conditions come after all head conditions.
		BillItem[] bodyItems = getBillData().getBodyItems();
		if(bodyItems != null){
			for(int i = 0; i < bodyItems.length; i++){
				if(! bodyItems[i].getIsquery()){
					continue;
				}
				Object value = bodyItems[i].getValueObject();
				if (!BillTools.isNull(value)) {
					ConditionVO conVO = new ConditionVO();
					String field = BillTools.isNull(bodyItems[i].getTabcode())?bodyItems[i].getItemcode():bodyItems[i].getTabcode()+"."+bodyItems[i].getItemcode();
					conVO.setField(field);
					conVO.setOperate(bodyItems[i].getOperate());
					conVO.setDatatype(bodyItems[i].getDatatype());
					conVO.setValue(value.toString());
					listConVO.add(conVO);
				}
			}
		}
		return listConVO;
	}

	/**
	 * 设置查询项目的默认操作符号
	 * 
	 * @param item
	 */
	protected void initDefaultOperate(BillItem item) {
	}
	
	@Override
	protected String getBillType() {
		return  curmenuVO.getPk_billtype()+"QT";
	}

	
	
	@Override
	protected int getBillStatus() {
		return -1;
	}

	@Override
	protected BillTempletVO queryBillTemplet() throws Exception {
		// 封装查询参数
		ConditionAggVO conAggVO = new ConditionAggVO();
		// The template is selected by a single condition, pk_billtypecode = the menu's bill type.
		ConditionVO conVO = new ConditionVO();
		conVO.setField("pk_billtypecode");
		conVO.setOperate("=");
		conVO.setDatatype(0);
		conVO.setValue(curmenuVO.getPk_billtype());
		conAggVO.setConditionVOs(new ConditionVO[] { conVO });
		BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(conAggVO, "BILLTEMPLET", "QUERY");

		// The full, unfiltered template is cached only when no entry exists yet, so an existing
		// entry is never replaced here.
		if (VOTableCache.billTempletMap.get(curmenuVO.getPk_billtype()) == null) {
			VOTableCache.billTempletMap.put(curmenuVO.getPk_billtype(), billTempletVO);
		}

		BillTempletBVO[] bodyVOs = billTempletVO.getBillTempletBVOs();
		ArrayList<BillTempletBVO> list = new ArrayList<BillTempletBVO>();
		for (int i = 0; i < bodyVOs.length; i++) {
			// A null or false isquery drops the entry, so the returned template holds only query
			// items.
			if (bodyVOs[i].getIsquery() != null && bodyVOs[i].getIsquery()) {
				// Edits go to the clone, leaving bodyVOs[i] untouched; those entries belong to the
				// template that may just have been cached.
				BillTempletBVO qtempBVO = (BillTempletBVO)BillTools.clone(bodyVOs[i]);
				// A non-empty def2 makes the item required (def2 = Y gives ismust true; empty
				// gives false). Likewise def3 becomes the filter and def4 the default value, each
				// null when empty.
				if (BillTools.isNull(bodyVOs[i].getDef2()))
					qtempBVO.setIsmust(new Boolean(false));
				else 
					qtempBVO.setIsmust(new Boolean(true));

				if (BillTools.isNull(bodyVOs[i].getDef3()))
					qtempBVO.setFilter(null);
				else 
					qtempBVO.setFilter(bodyVOs[i].getDef3());
				
				if (BillTools.isNull(bodyVOs[i].getDef4()))
					qtempBVO.setDefaultvalue(null);
				else 
					qtempBVO.setDefaultvalue(bodyVOs[i].getDef4());
				
				qtempBVO.setConditionedit(null);
				qtempBVO.setEditformulas(null);
				qtempBVO.setDefplugin(null);
				qtempBVO.setConditionmust(null);
				list.add(qtempBVO);
			}
		}
		// Only the filtered entry list is carried over; no other field of the fetched template is
		// copied.
		BillTempletVO billTempletVOClone = new BillTempletVO();
		billTempletVOClone.setBillTempletBVOs(list.toArray(new BillTempletBVO[] {}));
		
		return billTempletVOClone;
	}
	
	
	
	@Override
	public void onBoBack() {
		// Closing without setResult gives the caller RESULT_CANCELED and no conListVO extra.
		finish();
	}

}
