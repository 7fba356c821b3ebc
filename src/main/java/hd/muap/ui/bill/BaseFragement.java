/*
 * Shows the rows of one bill table as a list fragment, loads them from a parent bill or a server
 * query, and supports batch selection, deleting rows, filtering and opening a card screen. Rows
 * come from initData, either copied out of the parent BillVO or fetched through queryByCondition
 * using conditions from dealQueryCondition. Every change to the rows goes through updateListData,
 * which copies them into the adapter, shows or hides the batch button bar and rebuilds the filter
 * combo boxes. Removed rows that already have a primary key are kept in the delete list so they
 * can be sent back as deletions.
 */
package hd.muap.ui.bill;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.MyListView;
import hd.muap.ui.view.UIComboBox;
import hd.muap.vo.field.BillField;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@SuppressLint("ValidFragment")
public class BaseFragement extends AbstractFragment implements
		BillEditListener, CompoundButton.OnCheckedChangeListener {

	protected BillListAdapter adapter;
	protected Serializable aggVO = null;
	/**
	 * Result rows passed in by the caller; this class only stores them.
	 */
	private Serializable[] aggVOs = null;
	/**
	 * Outside query conditions, used by dealQueryCondition only when there is no parent aggVO.
	 */
	private ConditionAggVO conAggVO = null;
	/**
	 * Created lazily by getDeleteListData and only ever added to, so it keeps growing across
	 * delete actions.
	 */
	private ArrayList<Serializable> deleteList = null;
	
	public BaseFragement() {
		super();
	}

	public BaseFragement(Activity context, Serializable aggVO,
			ScrollView listcontentview) {
		super(context, listcontentview);
		this.aggVO = aggVO;
	}

	public BaseFragement(MenuVO menuVO) {
		super(menuVO);
	}

	public BaseFragement(Serializable aggVO) {
		this();
		this.aggVO = aggVO;
	}

	public BaseFragement(MenuVO menuVO,
			Serializable aggVO, Serializable[] aggVOs,
			ConditionAggVO conAggVO) {
		this(menuVO);
		this.aggVO = aggVO;
		this.aggVOs = aggVOs;
		this.conAggVO = conAggVO;
	}
	public BaseFragement(MenuVO menuVO,
			Serializable aggVO, Serializable[] aggVOs,
			ConditionAggVO conAggVO,boolean isbatch) {
		this(menuVO);
		this.aggVO = aggVO;
		this.aggVOs = aggVOs;
		this.conAggVO = conAggVO;
		this.isbatch=isbatch;
	}
	public BaseFragement(MenuVO menuVO,ButtonListVO buttonListVO,
			Serializable aggVO, Serializable[] aggVOs,
			ConditionAggVO conAggVO,boolean isbatch) {
		this(menuVO);
		this.aggVO = aggVO;
		this.aggVOs = aggVOs;
		this.conAggVO = conAggVO;
		this.isbatch=isbatch;
		this.btnListVO=buttonListVO;
	}
	public void reInitData(Serializable aggVO) {
		this.aggVO = aggVO;
		// Without a context the views are not built yet, so only the cached rows are cleared and
		// no reload is started.
		if (getContext() == null) {
			getData().clear();
		} else
			this.initData();
	}

	@Override
	protected void initData() {
		// Three outcomes: copy the tab's rows from the parent bill, run a query through
		// super.initData, or do nothing when the parent has a body map without rows for this tab,
		// or the operate status is 1 or 4.
		if (this.aggVO != null) {
			if (this.aggVO instanceof BillVO) {
				// 获取父子关系表体VO
				Serializable[] bodyVOs = (Serializable[]) ((BillVO) this.aggVO)
						.getTableVO(this.getTabCode(this.getMenuVO()
								.getMenucode()));
				// 当有自身表体数据时
				if (bodyVOs != null && bodyVOs.length > 0) {
					this.getListData().clear();
					this.getListData().addAll(Arrays.asList(bodyVOs));
					try {
						this.updateListData();
					} catch (Exception e) {
						ToastUtil.showToast(getContext(),
								PubTools.dealException(e));
					}
					// Stops the pull-to-refresh and load-more indicators, because the rows came
					// from memory and no request is running.
					if (mListView != null) {
						mListView.onRefreshComplete();
						mListView.onLoadMoreComplete(false);
					}
					loadMore = false;
				} else if (((BillVO) this.aggVO).getBodyVOsMap().size() <= 0 && 1 != this.getOperatestatus() && 4 != this.getOperatestatus()) {
					// 当父子关系表体VO不存在并且自身表体结构也不存在时执行查询
					super.initData();
				}
			} else {
				super.initData();
			}
		} else {
			super.initData();
		}
	}

	@Override
	protected int getBillStatus() {
		String field = BillField.getInstance().getField_billstatus();
		Serializable vo = null;
		// Takes the head VO of the parent bill first, then of the current row if it is a BillVO,
		// else the current row itself; -1 is returned when the status field cannot be read or
		// parsed.
		if (this.aggVO != null && this.aggVO instanceof BillVO) {
			vo = ((BillVO) this.aggVO).getHeadVO();
		} else if (this.getCurrentVO() != null
				&& this.getCurrentVO() instanceof BillVO) {
			vo = ((BillVO) this.getCurrentVO()).getHeadVO();
		} else {
			vo = this.getCurrentVO();
		}
		int i = -1;
		try {
			i = BillTools.getInt(BillTools.getAttributeValue(vo, field));
		} catch (Exception e) {
			Log.d("co", e.toString());
		}
		return i;
	}

	@Override
	protected String getPrimaryKey() {
		return null;
	}

	@Override
	protected Serializable getCurrentVOClone() {
		return (Serializable) this.getListData().get(this.getCurrentRow());
	}

	@Override
	protected Class getCardActivityClass() {
		Class c = CardActivity.class;
		// Example with headBody 0: a UI style "B-CX" gives CardListActivity and "XSD" gives
		// CardActivityDialog; a style starting with "C" wins even if it also ends in "SD". For
		// other headBody values only a trailing "D" matters.
		if (!BillTools.isNull(getMenuVO().getUistyle())) {
			if (this.headBody() == 0) {
				if (getMenuVO().getUistyle().startsWith("C")
						|| getMenuVO().getUistyle().startsWith("B-C")) {
					c = CardListActivity.class;
				} else if (getMenuVO().getUistyle().endsWith("SD")) {
					c = CardActivityDialog.class;
				}
			} else {
				if (getMenuVO().getUistyle().endsWith("D")) {
					c = CardActivityDialog.class;
				}
			}
		}
		return c;
	}

	@Override
	protected String getBillType() throws Exception {
		return getMenuVO().getPk_billtype();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frg_list, null);
		// initViews runs before initEventListener, so the batch buttons it adds already exist when
		// listeners are attached to the button bar's children.
		initViews();
		initEventListener();
		return view;
	}

	protected void initViews() {
		adapter = createListAdapter();
		adapter.setBatch(isbatch);
		mListView = (MyListView) view.findViewById(R.id.frg_list);
		mListView.setAdapter(adapter);
		initBatchButton();
		try {
			this.updateButtonByBtnReg();
		} catch (Exception e) {
			ToastUtil.showToast(getContext(), PubTools.dealException(e));
		}
	}

	private void initBatchButton() {
		LinearLayout button = (LinearLayout) view.findViewById(R.id.button);
		ButtonListVO btnListVO = getBtnListVO();
		// For a body table the button codes are prefixed with its tab code, e.g. menu code
		// "M01_T2" accepts "T2.BATCH.X", "T2.DELLINE" and plain "DELLINE"; for the main table the
		// prefix is empty.
		String tabcode = "";
		if(!"Y".equals(getMaintable())){
			tabcode= getTabCode(getMenuVO().getMenucode())+".";// 表体
		}
		if (btnListVO != null && btnListVO.getBtnVOs() != null) {
			for (int i = 0; i < btnListVO.getBtnVOs().length; i++) {
				if (btnListVO.getBtnVOs()[i].getBtncode().startsWith(
						tabcode+"BATCH.")|| btnListVO.getBtnVOs()[i].getBtncode().equals("DELLINE")
						|| btnListVO.getBtnVOs()[i].getBtncode().equals(tabcode+"DELLINE")) {
					Button btn = (Button) View.inflate(getContext(),
							R.layout.button, null);
					btn.setText(btnListVO.getBtnVOs()[i].getBtnname());
					// The button code stored as tag is what onClick dispatches on.
					btn.setTag(btnListVO.getBtnVOs()[i].getBtncode());// 为button设置标记
					btn.setOnClickListener(this);
					button.addView(btn);
				}
			}
		}
	}

	protected BillListAdapter createListAdapter() {
		return new BillListAdapter(this.getMenuVO(), getContext(),
				getAdapterListData());
	}

	@Override
	protected void initEventListener() {
		super.initEventListener();
		CheckBox selectView = (CheckBox) view.findViewById(R.id.selectAll);
		if(selectView!=null){
			selectView.setOnCheckedChangeListener(this);
		}
		LinearLayout buttonView=(LinearLayout) view.findViewById(R.id.button);
		if(buttonView!=null){
			for(int i = 0; i < buttonView.getChildCount(); i++) {  
				buttonView.getChildAt(i).setOnClickListener(this);  
			} 
		}
	}
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null) {
			// Any tag ending in "DELLINE" covers both the plain and the tab-prefixed delete-line
			// buttons created in initBatchButton.
			if (tag.toString().endsWith("DELLINE")) {
				try {
					this.onBatchDelLine();
				} catch (Exception e) {
					ToastUtil.showToast(getContext(), PubTools.dealException(e));
				}
			} 
			else if (tag.toString().equals("DELETE")) {
				this.onBoBatchDelete();
			}else if (tag.toString().startsWith("DEF")) {
				doAction(tag.toString(), ((Button) v).getText().toString(), isbatch);
			}
		}
	}
	public void onBoBatchDelete() {
		new AlertDialog.Builder(getActivity(),R.style.MyDialog2)
				.setTitle(getString(R.string.hint))
				.setItems(
						new String[] { getString(R.string.isdelete) },
						null)
				.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The delete is always sent as a batch action, whatever isbatch currently
						// is.
						doAction("DELETE", getContext().getString(R.string.delete), true);
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}	
	protected void onBatchDelLine() throws Exception {
		ArrayList<Integer> listrows = new ArrayList<Integer>();
		// A row counts as selected only when its "select" value is exactly "Y", the value
		// onCheckedChanged writes for select-all.
		for (int p = 0; p < getAdapterListData().size(); p++) {
			Object s = BillTools.getAttributeValue(getAdapterListData().get(p),
					"select");
			if ("Y".equals(s)) {
				listrows.add(p);// 选中
			}
		}
		if (listrows.size() == 0) {
			throw new Exception(getString(R.string.unselectdata));
		}
		// Rows are removed from the highest index down, so removing one row does not shift the
		// indices of rows still to be removed.
		for (int p = listrows.size() - 1; p >= 0; p--) {
			int row = listrows.get(p);
			Object pk = BillTools.getAttributeValue(getListData().get(row),
					VOTableCache.getPkFieldNameByMenuCode(getMenuVO()
							.getMenucode()));
			// Only rows with a primary key exist on the server; they are marked with vostatus 3
			// and kept in the delete list, while rows without a key are just dropped.
			if (!BillTools.isNull(pk)) {
				BillTools
						.setAttributeValue(getListData().get(row), "vostatus", 3);
				getDeleteListData().add(getListData().get(row));
			}
			getListData().remove(row);
		}

		// The current row is reset because its index may no longer point to the same row after
		// removals.
		currentRow = -1;
		this.updateListData();
	}

	@Override
	protected void updateListData() throws Exception {
		// For headBody 0 the operate status follows the row count: 3 when there are rows, 0 when
		// the list is empty.
		if (this.headBody() == 0) {
			if (this.getAdapterListData() != null
					&& this.getAdapterListData().size() > 0) {
				this.setOperatestatus(3);
			} else {
				this.setOperatestatus(0);
			}
		}
		// A null adapter, as set by reupdateListData, forces a new adapter to be built and
		// attached; otherwise its list is refilled in place.
		if (adapter == null) {
			adapter = this.createListAdapter();
			if (mListView != null) {
				mListView.setAdapter(adapter);
			}
		} else {
			adapter.getList().clear();
			adapter.getList().addAll(getAdapterListData());
		}

		if (view != null) {
			if (isbatch) {
				view.findViewById(R.id.buttonbar).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.buttonbar).setVisibility(View.GONE);
			}
		}
		adapter.setBatch(isbatch);
		adapter.notifyDataSetChanged();
		// The filter combo boxes are rebuilt after the totals, so their value lists reflect the
		// current rows.
		this.updateListTotalData();
		this.initBodyFilterCondition();
	}

	@Override
	protected void afterInitData() {
		super.afterInitData();
    	// With headBody 0 and exactly one row, that row becomes current and is opened at once.
    	if(this.headBody()==0&&this.getListData().size()==1){
    		this.currentRow=0;
    		this.onClick();
    	}
	}
	@Override
	protected Serializable[] queryByCondition() throws Exception {

		ConditionAggVO aggVO = this.getQueryCondition();
		// The query is posted with the bill type and an action name of "QUERY_" plus the menu
		// code; a null response gives null rows.
		QueryBillVO resultVOs = (QueryBillVO) HttpClientUtil.post(aggVO,
				getBillType(),"QUERY_" + this.getMenuVO().getMenucode());
		Serializable[] serializables = null;
		if (resultVOs == null) {
			serializables = null;
		} else {
			// For a body table only the first returned bill is used, and its body rows for this
			// tab code are returned; when no bills come back the result stays null.
			if(!"Y".equals(getMaintable())){//子表
				String menucode = getMenuVO().getMenucode();
				String tabcode = getTabCode(menucode);
				if (resultVOs.getQueryVOs() != null && resultVOs.getQueryVOs().length > 0) {
					serializables = (Serializable[]) resultVOs
							.getQueryVOs()[0].getBodyVOsMap().get(tabcode);
				}
			}else{
				serializables = resultVOs.getQueryVOs();
			}
		}
		return serializables;
	}

	@Override
	protected String getTabCode(String menucode) {
		// Returns the text after the first underscore, e.g. "M01_T2" gives "T2"; with no
		// underscore indexOf gives -1, so the whole code is returned.
		int index = menucode.indexOf("_") + 1;
		String tabcode = menucode.substring(index);
		return tabcode;
	}

	public void setData(ArrayList<Serializable> voList) {
		// Adds to the existing rows instead of replacing them.
		this.getListData().addAll(voList);
		adapter.setData(this.getAdapterListData());
	}

	public ArrayList<Serializable> getData() {
		return this.getListData();
	}

	@Override
	public ArrayList<Serializable> getDeleteListData() {
		if (deleteList == null) {
			deleteList = new ArrayList<Serializable>();
		}
		return deleteList;
	}
	@Override
	protected ArrayList<ConditionVO> dealQueryCondition() throws Exception {
		ArrayList<ConditionVO> conlist = super.dealQueryCondition();
		ArrayList<ConditionVO> list = new ArrayList<ConditionVO>();
		if (conlist != null && conlist.size() > 0)
			list.addAll(conlist);
		// Condition precedence: a parent bill limits rows to its primary key; otherwise the
		// outside conditions are added; otherwise an organisation condition is added unless one is
		// already present.
		if (this.aggVO != null) {
			String parentPKField = VOTableCache.getParentPkFieldNameByMenuCode(this.getMenuVO().getMenucode());
			String pk = null;
			if(this.aggVO instanceof BillVO){
				pk = BillTools.getPrimaryKey(((BillVO) this.aggVO).getHeadVO());
			}else{
				pk = BillTools.getPrimaryKey(this.aggVO);
			}			
			ConditionVO vo = new ConditionVO();
			vo.setField(parentPKField);
			vo.setOperate(" = ");
			vo.setValue(pk);
			vo.setDatatype(0);
			list.add(vo);
		} else if (this.conAggVO != null && this.conAggVO.getConditionVOs() != null 
				&& this.conAggVO.getConditionVOs().length > 0) {
			list.addAll(Arrays.asList(this.conAggVO.getConditionVOs()));
		} else {
			boolean flag =false;
			if(list.size()>0){
				for(int i=0;i<list.size();i++){
					// Any existing condition whose field name contains "pk_org" stops the default
					// organisation condition from being added.
					if(list.get(i).getField().contains("pk_org")){
						flag =true;
					}
				}
			}
			if(!flag){
				ConditionVO vo = new ConditionVO();
				vo.setField("pk_org");
				vo.setOperate(" = ");
				vo.setValue(ClientEnvironment.getInstance().getPk_org());
				vo.setDatatype(0);
				list.add(vo);
			}
		}

		return list;
	}

	@Override
	protected void onBoBatch() throws Exception {
		super.onBoBatch();
		// The flag is set before updateListData, which reads it to set the adapter's batch mode
		// and the bar's visibility.
		view.findViewById(R.id.buttonbar).setVisibility(View.VISIBLE);
		isbatch = true;
		this.updateListData();
	}

	@Override
	protected void onBoUnBatch() throws Exception {
		super.onBoUnBatch();
		view.findViewById(R.id.buttonbar).setVisibility(View.GONE);
		isbatch = false;
		this.updateListData();
	}
	/**
	 * 批量模式下的全选操作
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ArrayList<Serializable> listdata=this.getAdapterListData();
		for(int i=0;i<listdata.size();i++){
			HashMap<String, Object> vo =null;
			Serializable svo=list.get(i);
			if(svo instanceof BillVO){
				vo=((BillVO) svo).getHeadVO();
			}else if(svo instanceof HashMap){
				vo=(HashMap<String, Object>) svo;
			}
			// Unchecking removes the "select" key instead of setting another value, since only "Y"
			// counts as selected.
			if(isChecked){
				vo.put("select","Y");
			}else{
				vo.remove("select");
			}
		}
		try {
			this.updateListData();
		} catch (Exception e) {
			ToastUtil.showToast(getContext(),PubTools.dealException(e));
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// When the fragment is shown again, the adapter is attached again if the list lost it,
			// and the rows are refreshed.
			if (mListView.getAdapter() == null && adapter != null) {
				mListView.setAdapter(adapter);
			}
			try {
				this.updateListData();
			} catch (Exception e) {
				ToastUtil.showToast(getContext(), PubTools.dealException(e));
			}
		}
	}  	
	protected BillItem[] createFilterItem(){
		ArrayList<BillItem> list = new ArrayList<BillItem>();
		// Only body tables get filters: each template item whose def10 is "Y" is copied to a new
		// item with just its code and name; null is returned when there are none, which turns
		// filtering off.
		if(!"Y".equals(getMaintable())){//子表
			String tabcode = this.getTabCode(getMenuVO().getMenucode());
			BillItem[] bodyItems = VOTableCache.billDataMap.get(this.getMenuVO().getPk_billtype()).getTabItem(tabcode);		
			for(int i=0;i<bodyItems.length;i++){
				if("Y".equals(bodyItems[i].getDef10())){
					BillItem item1=new BillItem(getContext());
					item1.setItemcode(bodyItems[i].getItemcode());
					item1.setItemname(bodyItems[i].getItemname());	
					list.add(item1);
				}
			}
		}
		return list.size() == 0 ? null : list.toArray(new BillItem[0]);
	}
	protected BillItem[] getFilterItem() {
		// The filter items are built once and cached, so the combo boxes keep their state between
		// refreshes.
		if(this.filterItem == null){
			this.filterItem= this.createFilterItem();
		}
		return this.filterItem;
	}
	/**
	 * 表体过滤条件，放在updateTotalData后执行
	 * @throws Exception
	 */
	protected void initBodyFilterCondition() throws Exception{
		BillItem[] filterItems = this.getFilterItem();
		if(filterItems !=null){
			HashMap<String,ArrayList<String>> map=new HashMap<String,ArrayList<String>>();
			if(view !=null){
				LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.searchView);//存放所有查询条件的线性布局				
				linearLayout.setVisibility(View.VISIBLE);
				// The search area is emptied first because this runs on every updateListData call
				// and would otherwise add the same filter views again.
				linearLayout.removeAllViews();
				for(int k=0;k<filterItems.length;k++){
					if(!map.containsKey(filterItems[k].getItemcode())){
						ArrayList<String> list=new ArrayList<String>();
						// Each combo box lists "全部" (all) followed by the distinct values of that
						// column across the rows, in row order.
						list.add("全部");
						map.put(filterItems[k].getItemcode(), list);
					}
					for(int i=0;i<this.getListData().size();i++){
						String s =BillTools.getString(BillTools.getAttributeValue(this.getListData().get(i), filterItems[k].getItemcode()));
						if(!map.get(filterItems[k].getItemcode()).contains(s)){
							map.get(filterItems[k].getItemcode()).add(s);
						}
					}
					UIComboBox com =(UIComboBox) filterItems[k].getFilterView().findViewById(R.id.item_component);
					com.setItems(map.get(filterItems[k].getItemcode()).toArray(new String[0]));
					com.addBillEditListener(this,filterItems[k]);				
					linearLayout.addView(filterItems[k].getFilterView());
				}
				
			}
		}	
	}
	protected void onBoFilter( String filterKeyValue) {
		adapter.getFilter().filter(filterKeyValue);
	}
	@Override
	public void bodyRowChange(BillEditEvent e) {
		
	}
	@Override
	public boolean afterEdit(BillEditEvent e) {
		return false;
	}
	@Override
	public boolean beforeEdit(BillEditEvent e) {
		return false;
	}
	@Override
	public boolean valueSet(BillEditEvent e) {
		String filterKeyValue = "";//过滤条件 
		BillItem[] filterItem =this.getFilterItem();
		// Builds "code:value" pairs joined by "@", e.g. items a=X and b=Y give "a:X@b:Y"; an item
		// set to "全部" has its box text cleared and adds nothing, so an empty string removes
		// filtering.
		for(int i=0;i<filterItem.length;i++){
			if(!BillTools.isNull(filterItem[i].getFilterValue())){
				if(filterItem[i].getFilterValue().toString().equals("全部")){
					((UIComboBox) filterItem[i].getFilterView().findViewById(R.id.item_component)).setText("");
				}
				else{
					if(!BillTools.isNull(filterKeyValue)){
						filterKeyValue+="@";
					}
					filterKeyValue+=filterItem[i].getItemcode()+":"+filterItem[i].getFilterValue();
				}
			}
		}
		this.onBoFilter(filterKeyValue);  
		return false;
	}
	public void reupdateListData() throws Exception {
		// Dropping the adapter makes updateListData build and attach a new one rather than refill
		// the old one.
		adapter=null;
		this.updateListData();
	}	
}
