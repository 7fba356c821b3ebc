/*
 * Builds a query-condition panel for one menu. A background task loads a query-only copy of the
 * bill template and caches it in VOTableCache. The UI thread then inflates the layout, adds a
 * query view for each head and body item flagged as query, wires edit listeners and fills
 * defaults. A second background task preloads reference cache entries before values and default
 * formulas are applied. Search checks required items, turns each non-empty query item into a
 * ConditionVO and passes the list to the hosting AbstractFragmentActivity. Edit events run
 * semicolon-separated formulas whose results are written back into items or collected as reference
 * filters.
 */
package hd.muap.ui.bill;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import hd.merp.muap.R;
import hd.muap.itf.pub.ITimer;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.CODateFormat;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.v4.AbstractFragmentActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.UIComboBox;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.billtemplet.BillListTempletVO;
import hd.muap.vo.billtemplet.BillTempletBVO;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.muap.vo.formula.FormulaActuators;
import hd.muap.vo.formula.Timer;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 查询主视图
 */
public class QueryTempletView extends LinearLayout implements ITimer,View.OnClickListener,BillEditListener{

	
	//存储查询条件
   private ArrayList<ConditionVO> listConVO = new ArrayList<ConditionVO>();
	
	//卡片界面对象
	protected BillPanelWrapper billPanelWrapper;

	//定制按钮
	protected ButtonListVO btnListVO;
	
	//单据数据
	protected BillData billData = null;
	
	//是否是主表   Y:主表模式；N:子表模式
	protected String maintable = "Y";
	
	//操作状态
	protected int operatestatus = 0;
	
	/**
	 * Position codes compared with BillItem.getPos() in setFormulaValueToItem; HEAD is also
	 * compared with headBody(), which returns 0 in main-table mode and 1 otherwise.
	 */
	protected int HEAD = 0;
	protected int BODY = 1;
	
	
	/**
	 * Set once a formula returns a Timer, so only the first Timer is started; it is not reset
	 * here, so later Timer results are ignored and timer() keeps returning true.
	 */
	protected boolean timerflag = false;//防止递归循环使用该参数
	
	//表体列表模板
	protected MenuListVO menuListVO = null;
	
	//聚合VO
	protected Serializable aggVO = null;
	
	//提示框
	protected Dialog vPD = null;
	
	/**
	 * When true, the template and BillData are cached under the bill type plus MSG. The
	 * registered-button query then runs only when no button list is set yet.
	 */
	protected boolean fromMsg = false;
	
	
	
	/**
	 * Record being shown. setData falls back to it when aggVO is null, and initRefCacheData reads
	 * reference keys from it.
	 */
	protected Serializable currentVO = null;
	
	
	//当前菜单
	protected MenuVO curmenuVO;
	
	/**
	 * The menu is stored before initialization starts because the background task reads curmenuVO
	 * for the bill type and button queries; the layout is only attached later, in postInit.
	 */
	public QueryTempletView(Context context,MenuVO curmenuVO) {
		super(context);
		this.curmenuVO = curmenuVO;
		initBillTemplet();
	}
	/**
	 * 初始化卡片模板信息
	 */
	private void initBillTemplet(){
		new AsyncTask<Void,Void,String>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress dialog stays up until onPostExecute dismisses it.
				vPD = PubTools.show(getContext(), "", getContext().getString(R.string.initui), true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// The key is the menu bill type plus QT (see getBillType), so the query
					// template gets its own cache slot. queryBillTemplet caches the full template
					// under the bare bill type.
					String billtype  = getBillType();
					if(fromMsg){
						billtype = billtype+"MSG";
					}
					// The template is fetched once per key; a null result is not stored here, so
					// the next construction tries again.
					if(VOTableCache.billTempletMap.get(billtype) == null){
						BillTempletVO billTempletVO  = queryBillTemplet();
						if(billTempletVO != null){
							VOTableCache.billTempletMap.put(billtype, billTempletVO);
						}
					}
					// Main-table mode replaces any cached BillData with a fresh one and loads
					// buttons. Sub-table mode reuses a cached BillData for the same key, so both
					// views share its item objects.
					if("Y".equals(maintable)){
						billData = new BillData();
						
						billData.setBilltempletVO(VOTableCache.billTempletMap.get(billtype));
						VOTableCache.billDataMap.put(billtype, billData);
						
						if(!fromMsg){
							// isbuttonpower Y selects the permission-filtered button query,
							// otherwise the registered one; both return an already set btnListVO
							// without calling the server.
							if("Y".equals(curmenuVO.getIsbuttonpower())){
								btnListVO = queryPowerBtnListVO(curmenuVO);
							}else{
								btnListVO = queryRegBtnListVO(curmenuVO);
							}
						}else{
							if(btnListVO == null){
								btnListVO = queryRegBtnListVO(curmenuVO);
							}
						}
						
					}else{
						billData = VOTableCache.billDataMap.get(billtype);
						if(billData == null){
							billData = new BillData();
							
							billData.setBilltempletVO(VOTableCache.billTempletMap.get(billtype));
							VOTableCache.billDataMap.put(billtype, billData);
						}
					}
					// Runs after billData is assigned because it reads the template from it.
					initBodyBillTemplet();
					// With no template, initUI is not called and the panel wrapper is not created
					// on this path.
					if (billData.getBilltempletVO() != null) {
						getBillPanelWrapper().initUI();
					}
					return "S";
				} catch (Exception e) {
					Log.e("co", e.toString());
					// Any failure becomes the message string given to postInit, which shows it
					// instead of building the form.
					return PubTools.dealException(e);
				}
			}
			@Override
			protected void onPostExecute(String result) {
				// The dialog is dismissed before postInit so it closes even if postInit throws.
				vPD.dismiss();
				try {
					postInit(result);
				} catch (Exception e) {
					ToastUtil.showToast(getContext(), PubTools.dealException(e));
				}
				
				
			}
		}.execute();
	}
	
	/**
	 * 从远程数据库加载完数据后，初始化卡片界面
	 * @param result
	 * @throws Exception
	 */
	private  void postInit(String result) throws Exception{

		// The layout is attached before the result is checked, so the inflated views and initViews
		// exist whether or not loading succeeded.
		addView(LayoutInflater.from(getContext()).inflate(getContentViewID(), null));

		initViews();

		if (!"S".equals(result)) {
			ToastUtil.showToast(getContext(), result);
		} else {
			// Order matters: initBillUI adds item views to head_cardlayout, initEventListener then
			// finds the buttons and listens to the same items, and initBillData fills values last.
			initBillUI(); //再初始化卡片界面
			initEventListener();

			initBillData();
		}

	}
	/**
	 * 初始化界面数据
	 */
	 protected void initBillData() {
		 showData();
     }
	 
	//新增，修改，浏览状态时设置数据
	private void showData() {
			
			// Reference cache loading runs off the UI thread. Values and view and button status
			// are applied only after it returns S, so the cache is filled before items are set.
			new AsyncTask<Void, Void, String>() {
				
				@Override
				protected void onPreExecute() {
				}

				@Override
				protected String doInBackground(Void... arg0) {
					try {
						//初始化缓存数据
						initRefCacheData();
						return "S";
					} catch (Exception e) {
						return PubTools.dealException(e);
					}
					
				}

				@Override
				protected void onPostExecute(String result) {
					if ("S".equals(result)) {
						

						try {
							setData();

							updateViewStatus();

							updateButtonStatus();
						} catch (Exception e) {
							ToastUtil.showToast(getContext(), PubTools.dealException(e));
						}
					} else {
						ToastUtil.showToast(getContext(), result);
					}
				}
			}.execute();
		}
	 
	 /**
	  * Shows aggVO, falling back to currentVO. For a BillVO only its head VO is mapped onto the
	  * items; any other Serializable is mapped directly. With no record, aggVO becomes an empty
	  * BillVO in main-table mode or an empty HashMap otherwise.
	  */
	 protected void setData() throws Exception {

			if (aggVO == null) {
				aggVO = getCurrentVO();
			}
			if (aggVO != null) {

				Serializable vo = null;
				if (aggVO instanceof BillVO) {
					vo = ((BillVO) aggVO).getHeadVO();
				} else {
					vo = aggVO;
				}
                // currentVO is taken from aggVO only when empty, so a record already held there is
                // kept.
                if(currentVO == null){
                  	currentVO = aggVO;
                }
				setCardData(vo);
			} else {
				if(headBody() == HEAD){
					aggVO = new BillVO();
				}else {
					aggVO = new HashMap<String, Object>();
				}
				
			}
			// initBillUI sets status 1, so defaults apply after normal initialization.
			// getOperatestatus reports 3 whenever getBillStatus returns something other than -1,
			// and that skips this step.
			if (getOperatestatus() == 4||getOperatestatus() == 1) {

				setDefaultData();
			}
		}
		/**
		 * Applies defaults to the current card items without clearing items that have no default.
		 */
		protected void setDefaultData() throws Exception {
			BillItem[] items = getCardItems();
			setDefaultData(items, false);
		}
		/**
		 * Unlike the no-argument form, this overload also nulls each item whose default is empty.
		 */
		protected void setDefaultData(BillItem[] items) throws Exception {
			setDefaultData(items, true);
		}

		/**
		 * Defaults are formula strings run through executeFormula, so they can set other items or
		 * start a timer as well as fill the item itself. Items are visited in array order, so a
		 * later default can read a value written by an earlier one.
		 */
		protected void setDefaultData(BillItem[] items , boolean setnullvalue) throws Exception {
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					if (!BillTools.isNull(items[i].getDefaultvalue())) {
						
						new FormulaActuators();
						//已有值时，仅在非4状态下重新执行默认值公式
						if(!(BillTools.isNull(items[i].getValueObject()))){
							if(getOperatestatus() != 4) {
								executeFormula(items[i], items[i].getDefaultvalue());
							}
						}else{
							executeFormula(items[i], items[i].getDefaultvalue());
						}
										
					} else {
						// Only callers passing true clear here; setDefaultData() passes false, so
						// items without defaults keep their values.
						if (setnullvalue) {
							items[i].setValue(null);
						} 
					}
				}
			}
		}
	// 将VO赋值到界面的Item
		protected void setCardData(Serializable vo) throws Exception {
			// Every card item is overwritten from the VO attribute named by its item code, not
			// just the items the VO carries.
			BillItem[] items = getCardItems();
			if (items != null && items.length > 0) {
				for (int i = 0; i < items.length; i++) {
					items[i].setValue(BillTools.getAttributeValue(vo, items[i].getItemcode()));
				}
			}
		}
		
		//初始化参照缓存数据
		protected void initRefCacheData() throws Exception {
			// Gathers the refdata and key of each reference item (datatype 5) whose key is not yet
			// cached and sends one request with the pairs joined by @. Example: two uncached items
			// with refdata A and B and keys k1 and k2 give doctype A@B and pk k1@k2, matched by
			// position.
			ConditionAggVO conAggVO = new ConditionAggVO();
			ConditionVO[] conVOs = new ConditionVO[3];
			conVOs[0] = new ConditionVO();
			conVOs[0].setField("doctype");
			conVOs[0].setOperate("=");
			
			conVOs[1] = new ConditionVO();
			conVOs[1].setField("pk_org");
			conVOs[1].setOperate("=");
			conVOs[1].setValue(ClientEnvironment.getInstance().getPk_org());
			
			conVOs[2] = new ConditionVO();
			conVOs[2].setField("pk");
			conVOs[2].setOperate("=");
			BillItem[] items = getCardItems();
			String doctype = null;
			String pk = null;
			if (items != null){
				for (int i = 0; i < items.length; i++) {
					if(items[i].getDatatype() == 5){
						Object obj  = null;
						// When a current record exists, its value is used and the default is not
						// consulted, even if the record lacks the field.
						if(getCurrentVO() != null ){
							obj = BillTools.getAttributeValue(getCurrentVO(), items[i].getItemcode());
						}else if(!BillTools.isNull(items[i].getDefaultvalue())){
							
							String defaultvalue = items[i].getDefaultvalue();
							if (defaultvalue.equals("CUR_GROUP")) {// 集团
								obj = ClientEnvironment.getInstance().getUserVO().getDef7();
							} else if (defaultvalue.equals("CUR_ORG")) {// 组织
								obj = ClientEnvironment.getInstance().getPk_org();
							} else if (defaultvalue.equals("CUR_ORG_V")) {// 当前组织版本
								obj = ClientEnvironment.getInstance().getOrgVO().getPk_vid();
							} else if (defaultvalue.equals("LOGIN_USER_PK")) {// 当前人员
								obj =ClientEnvironment.getInstance().getUserID();
							} else if (defaultvalue.equals("CUR_DEPTDOC")) {// 人员部门
								obj =ClientEnvironment.getInstance().getUserVO().getPk_deptdoc();
							} else if (defaultvalue.equals("CUR_PSNDOC")) {// 当前人员
								obj =ClientEnvironment.getInstance().getUserVO().getPk_psndoc();
							}else if (defaultvalue.equals("CUR_PSNORG")) {// hr人员组织关系
								obj =ClientEnvironment.getInstance().getUserVO().getPk_psnorg();
							}else if (defaultvalue.length() == 20) {// 常量
								obj =  defaultvalue;
							}
						}
						if (!BillTools.isNull(obj)) {
							// Items whose key is already cached are left out, so only missing
							// entries are requested.
							if (!RefCacheData.getInstance(getContext()).hasCache(items[i].getRefdata(), obj
									.toString())) {
								if (doctype == null ) {
									doctype = items[i].getRefdata();
								} else {
									doctype += "@" + items[i].getRefdata();
								}

								if (pk == null) {
									pk = obj.toString();
								} else {
									pk += "@" + obj;
								}
							}
						}
					}
				}
				// No request is sent when every reference key is cached or empty.
				if (doctype != null && pk != null) {
					conVOs[0].setValue(doctype);
					conVOs[2].setValue(pk);
					conAggVO.setConditionVOs(conVOs);

					try {
						RefCacheData.getInstance(getContext()).initRefData(conAggVO);
					} catch (Exception e) {
						// The error is passed to dealException and not rethrown, so showData still
						// goes on to set the data.
						PubTools.dealException(e);
					}
				}

			}
		}
		
		protected Serializable getCurrentVO() {
			return currentVO;
		}
		//获取主视图界面的内容ID
		protected int getContentViewID() {
			// The layout must contain head_cardlayout and the close, search and clear ids that
			// initBillUI and initEventListener look up.
			return R.layout.querytempletview;
		}
		/**
		 * 初始化列表模板信息
		 */
		protected void initBodyBillTemplet() throws Exception{
			// Only in main-table mode. Each body tab's list and list-total HTML templates are
			// stored under menucode_tabcode plus bill type; menu M, tab T and type X give key
			// M_TX. Here the bill type is the raw menu type, with MSG when fromMsg, and without
			// the QT suffix.
			if(headBody() == 0){

				String billtype = curmenuVO.getPk_billtype();
				
				if(fromMsg){
					billtype = billtype+"MSG";
				}
				
				
				BillTempletVO bltmpletVO  = billData.getBilltempletVO();
				
				if(bltmpletVO != null && bltmpletVO.getBodyListTempletMap() != null){
					String[] tabcodes = bltmpletVO.getBodyListTempletMap().keySet().toArray(new String[0]);
					for (int i = 0; i < tabcodes.length; i++) {
						BillListTempletVO listTempletVO = (BillListTempletVO) bltmpletVO.getBodyListTempletMap().get(tabcodes[i]);
						if(bltmpletVO != null&&!BillTools.isNull(listTempletVO.getListHtmlTemplet())){
							VOTableCache.billListTempletMap.put(curmenuVO.getMenucode() + "_" + tabcodes[i]+billtype, listTempletVO.getListHtmlTemplet());
						}
						if(bltmpletVO != null&&!BillTools.isNull(listTempletVO.getListTotalHtmlTemplet())){
							VOTableCache.billListTotalTempletMap.put(curmenuVO.getMenucode() + "_" + tabcodes[i]+billtype, listTempletVO.getListTotalHtmlTemplet());
						}
					}
						
				}
			}
			
		}
		/**
		 * Hook called right after inflation and before the result check; empty here.
		 */
		protected void initViews() {
			
		}
		/**
		 * 初始化事件监听
		 * @throws Exception
		 */
		protected void initEventListener() throws Exception {
			// These ids must exist in the inflated layout; if one is missing, findViewById returns
			// null and this call throws.
			findViewById(R.id.close).setOnClickListener(this);
			findViewById(R.id.search).setOnClickListener(this);
			findViewById(R.id.clear).setOnClickListener(this);
		    
			//为表头添加编辑监听
			BillItem[] items = getCardItems();
			// The view itself listens to every head and body item, so beforeEdit and afterEdit
			// receive all their events.
			if (items != null && items.length > 0) {
				for (int i = 0; i < items.length; i++) {
					items[i].addBillEditListener(this);
				}
			}
			//为表体添加编辑监听
			items = getBillData().getBodyItems();
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					items[i].addBillEditListener(this);
				}
			}
		}
		/**
		 * 更新按钮的状态
		 * @throws Exception
		 */
		protected void updateButtonStatus() throws Exception {
			
		}
		/**
		 * 更新页面控件的状态
		 * @throws Exception
		 */
		protected void updateViewStatus() throws Exception {
			
		}
		//初始化BillUI(设置布局)
		protected void initBillUI() {
		    // Status 1 is set before any default runs, which is what lets setData apply defaults.
		    setOperatestatus(1);
			LinearLayout headlayout = (LinearLayout)findViewById(R.id.head_cardlayout);
			if(headlayout != null){
				headlayout.setScrollContainer(true);
				BillItem[] headItems = getBillData().getHeadItems();
				if(headItems != null){
					for (int i = 0; i < headItems.length; i++) {
						 // Only items flagged as query get a view; the rest never appear on the
						 // form.
						 if(headItems[i].getIsquery()){
							// A datatype-4 query item is rewritten in place as a list item (6)
							// whose refdata offers Y and N, so the condition is picked from a
							// combo.
							if(headItems[i].getDatatype() == 4){
								headItems[i].setDatatype(6);
								headItems[i].setRefdata("SX,是=Y,否=N");
							}
							// Hook run before the item's query view is created; empty here.
							initDefaultOperate(headItems[i]);
							headlayout.addView(headItems[i].getItemQueryView());
						 }
					}
				}
				
				// Body query items are added to the same head layout after the head items, without
				// the datatype rewrite.
				headItems = getBillData().getBodyItems();
				if(headItems != null){
					for (int i = 0; i < headItems.length; i++) {
						 if(headItems[i].getIsquery()){
							 	initDefaultOperate(headItems[i]);
								headlayout.addView(headItems[i].getItemQueryView());
						 }
					}
				}
			}
		}
		//进行非空校验处理
		protected void doDataNotNullCheck() throws Exception {
			// Checks the card items (head items in main-table mode, the tab's items otherwise) and
			// then all body items; the first failure stops the check.
			BillItem[] items = getCardItems();
			doDataNotNullCheck(items);
			items = getBillData().getBodyItems();
			doDataNotNullCheck(items);
		}
		//事件点击处理回掉函数
		@Override
		public void onClick(View v) {
			// Search runs only when the required-field check passes. Clear empties the items and
			// refills defaults through showData, which also reloads the reference cache.
			if(v.getId() == R.id.search){
				if(mustCheck()){
					onBoQuery();
				}
			}else if(v.getId() == R.id.clear){
				clear();
				showData();
			}else if(v.getId() == R.id.close){
				onBoQueryCancel();
			}
			
		}
		/**
		 * 主视图点击确定后执行此方法
		 */
		protected void onBoQuery() {
			// Nothing happens when the view is hosted by any other kind of context.
			if(this.getContext() instanceof AbstractFragmentActivity){
				((AbstractFragmentActivity)getContext()).onSearchOk(dealQueryCondition());
			}
		}
		/**
         * 取消查询条件
         */
		protected void onBoQueryCancel() {
			if(this.getContext() instanceof AbstractFragmentActivity){
				((AbstractFragmentActivity)getContext()).onSearchCancel();
			}
		}
		
		
		/**
		 * The shared list is cleared and refilled on each call, so every call returns the same
		 * list object. Each query item with a non-empty value gives one condition, qualified by
		 * tab code when present (tab T and item code c give T.c), with the item's operator.
		 */
		protected ArrayList<ConditionVO> dealQueryCondition() {
			listConVO.clear();
			
			BillItem[] items = getBillData().getHeadItems();
			if(items != null){
				for (int i = 0; i < items.length; i++) {
					if(items[i].getIsquery()){
						Object value = items[i].getValueObject();
						if (!BillTools.isNull(value)) {
							ConditionVO conVO = new ConditionVO();
							String field = null;
							if(BillTools.isNull(items[i].getTabcode())){
								field = items[i].getItemcode();
							}else{
								field = items[i].getTabcode()+ "." + items[i].getItemcode();
							}
							conVO.setField(field);
  							conVO.setOperate(items[i].getOperate());
							conVO.setDatatype(items[i].getDatatype());
							// The value is sent as its string form, with the item datatype
							// alongside so the receiver can interpret it.
							conVO.setValue(value.toString());
							listConVO.add(conVO);
						}	
					}
				}
				
			}
			
			// Body items go through the same rules and are appended after the head conditions.
			items = getBillData().getBodyItems();
			if(items != null){
				for (int i = 0; i < items.length; i++) {
					if(items[i].getIsquery()){
						Object value = items[i].getValueObject();
						if (!BillTools.isNull(value)) {
							ConditionVO conVO = new ConditionVO();
							
							String field = null;
							if(BillTools.isNull(items[i].getTabcode())){
								field = items[i].getItemcode();
							}else{
								field = items[i].getTabcode()+ "." + items[i].getItemcode();
							}
							conVO.setField(field);
     						conVO.setOperate(items[i].getOperate());
							conVO.setDatatype(items[i].getDatatype());
							conVO.setValue(value.toString());
							listConVO.add(conVO);
						}	
					}
				}
				
			}
			return listConVO;
		}
		protected void initDefaultOperate(BillItem item){
			
		}
		/**
		 * The QT suffix keeps the query template in a cache slot apart from the full template
		 * stored under the bare bill type.
		 */
		protected String getBillType() {
			return curmenuVO.getPk_billtype()+"QT";
		}
		protected BillTempletVO queryBillTemplet() throws Exception {
			// Loads the full template for the menu's bill type, from VOTableCache or via the
			// BILLTEMPLET QUERY post. Builds a new template from BillTools.clone copies of the
			// query-flagged rows. On each copy, def2 decides whether it is required, def3 gives
			// the filter and def4 the default, with empty values mapped to false or null. Edit
			// formulas, conditional edit, plugin and conditional-required are cleared.
			ConditionAggVO conAggVO = new ConditionAggVO();
			ConditionVO conVO = new ConditionVO();
			conVO.setField("pk_billtypecode");
			conVO.setOperate("=");
			conVO.setDatatype(0);
			conVO.setValue(curmenuVO.getPk_billtype());
			conAggVO.setConditionVOs(new ConditionVO[] { conVO });
			BillTempletVO billTempletVO = VOTableCache.billTempletMap.get(curmenuVO.getPk_billtype());

			if (billTempletVO == null) {
				billTempletVO = (BillTempletVO) HttpClientUtil.post(conAggVO, "BILLTEMPLET", "QUERY");
				VOTableCache.billTempletMap.put(curmenuVO.getPk_billtype(), billTempletVO);
			}
			BillTempletBVO[] bodyVOs = billTempletVO.getBillTempletBVOs();
			ArrayList<BillTempletBVO> list = new ArrayList<BillTempletBVO>();
			for (int i = 0; i < bodyVOs.length; i++) {
				// A null query flag counts as not a query item.
				if (bodyVOs[i].getIsquery() == null) {
					continue;
				}
				if (bodyVOs[i].getIsquery()) {
					BillTempletBVO qtempBVO = (BillTempletBVO) BillTools.clone(bodyVOs[i]);
					if (BillTools.isNull(bodyVOs[i].getDef2())) {
						qtempBVO.setIsmust(new Boolean(false));// 是否必输
					} else {
						qtempBVO.setIsmust(new Boolean(true));// 是否必输
					}
					if (BillTools.isNull(bodyVOs[i].getDef3())) {
						qtempBVO.setFilter(null);// 过滤条件
					} else {
						qtempBVO.setFilter(bodyVOs[i].getDef3());// 过滤条件
					}

					if (BillTools.isNull(bodyVOs[i].getDef4())) {
						qtempBVO.setDefaultvalue(null);// 默认值
					} else {
						qtempBVO.setDefaultvalue(bodyVOs[i].getDef4());// 默认值
					}
					
					qtempBVO.setConditionedit(null);
					qtempBVO.setEditformulas(null);
					qtempBVO.setDefplugin(null);
					qtempBVO.setConditionmust(null);

					list.add(qtempBVO);
				}
			}

			// The result carries only the item rows; no other field of the fetched template is
			// copied over.
			BillTempletVO billTempletVOClone = new BillTempletVO();
			billTempletVOClone.setBillTempletBVOs(list.toArray(new BillTempletBVO[0]));
			return billTempletVOClone;
		}
		/**
		 * 获取当前单据操作状态
		 * @return
		 */
		protected int getBillStatus(){
			// -1 means no bill status, so getOperatestatus uses the stored field; any other return
			// value forces status 3.
			return -1;
		}
		public BillPanelWrapper getBillPanelWrapper() {
			// Created lazily, bound to billData at that moment, so the first call must come after
			// billData is assigned.
			if (billPanelWrapper == null) {
				billPanelWrapper = createBillPanelWrapper();
			}
			return billPanelWrapper;
		}
		public BillPanelWrapper createBillPanelWrapper() {
			BillPanelWrapper wrapper = new BillPanelWrapper(getContext(),getBillData());
			return wrapper;
		}
		public BillData getBillData() {
			return billData;
		}
		/**
		 * 按钮点击事件进行非空校验,如果通过校验，返回true，否则，返回false;
		 * @return
		 */
		protected boolean mustCheck(){
			try {
				// On failure the first failing item's message is shown as a toast and the search
				// is not run.
				doDataNotNullCheck();
				return true;
			} catch (Exception e) {
				ToastUtil.showToast(getContext(), PubTools.dealException(e));
 				return false;
			}
		}
		/**
		 * 控件非空校验若需扩展非空校验，可在此方法内进行处理补充。
		 * @param items
		 * @throws Exception
		 */
		protected void doDataNotNullCheck(BillItem[] items) throws Exception {
			// A required item fails when its value is empty. Separately, an item with a
			// conditionmust formula fails when that formula evaluates to Y or to quoted "Y".
			FormulaActuators fa = new FormulaActuators();
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					if (items[i].getIsmust() != null && items[i].getIsmust()) {// 如果必须输入，则校验非空性
						if (BillTools.isNull(items[i].getValueObject())) {
							throw new Exception("字段 【" + items[i].getItemname() + "】 不能为空！");
						} else {
							if (items[i].getDatatype() == 6) {
								if (items[i].getValueObject() instanceof Integer) {
									// For list items an Integer -1 counts as empty unless refdata
									// contains =-1. Example: -1 with refdata lacking =-1 is
									// rejected; with =-1 present it is accepted.
									if (((Integer) items[i].getValueObject())== -1&&!items[i].getRefdata().contains("=-1")) {
										throw new Exception("字段 【" + items[i].getItemname() + "】 不能为空！");
									} 
								} else if (BillTools.isNull(items[i].getValueObject())) {
									throw new Exception("字段 【" + items[i].getItemname() + "】 不能为空！");
								}
							}
						}
					}

					if (!BillTools.isNull(items[i].getConditionmust())) {
						parseFormulas(fa, items[i], items[i].getConditionmust());
						Object value = fa.excuteFormula(items[i].getConditionmust());
						if (value != null && (value.equals("Y") || value.equals("\"Y\""))) {
							throw new Exception("字段 【" + items[i].getItemname() + "】 不能为空！");
						}
					}
				}
			}
		}
		//获取卡片界面所有控件的集合
		protected BillItem[] getCardItems() {
			BillItem[] items = null;
			// Main-table mode returns the head items. Sub-table mode returns the items of the tab
			// named after the first underscore in the menu code.
			switch (headBody()) {
			case 0:
				items = getBillData().getHeadItems();
				break;
			case 1:
				items = getBillData().getTabItem(getTabCode(curmenuVO.getMenucode()));
            break;
			}
			return items;
		}
		
		protected BillItem getCardItem(String tabcode,String itemKey){
			BillItem[] items = null;
			// With no tab code, the card items are searched. With a tab code, that tab is
			// searched, or the head items when the tab has none. Returns the first item with the
			// matching code, or null.
			if(tabcode == null){
				items = getCardItems();
			}else{
				items = getBillData().getTabItem(tabcode);
				if(items == null||items.length == 0){
					items = getBillData().getHeadItems();
				}
			}
			
			
			for (int i = 0; i < items.length; i++) {
				if(itemKey.equals(items[i].getItemcode())){
					return items[i];
				}
			}
			return null;
			
		}
		
		/**
		 * 当界面上存在焦点控件时,失去焦点保存数据
		 * @throws Exception
		 */
		public void stopCellEditing(BillItem[] headTailItems) throws Exception {

			if (headTailItems != null) {
				for (int i = 0; i < headTailItems.length; i++) {

					// Only items shown on the card are checked; clearing focus on the focused
					// component ends its editing.
					if (headTailItems[i].getIscardshow()) {
						View view = headTailItems[i].getComponent();
						if (view.isFocused()) {
							view.clearFocus();
						}
					}
				}
			}
		}
		public void stopCellEditing() throws Exception {
			BillItem[] headTailItems = getCardItems();
			stopCellEditing(headTailItems);
		}
		protected String getTabCode(String menucode) {
			// Returns the text after the first underscore: M_T gives T, and a code without an
			// underscore is returned whole because indexOf gives -1, so the index becomes 0.
			int index = menucode.indexOf("_")+1;
			String tabcode = menucode.substring(index);
			
			return tabcode;
		}
		//判断此模板是主表还是子表  0/主表  1/子表
		protected int headBody() {
			// Depends only on maintable: Y gives 0 (main table), any other value gives 1.
			return "Y".equals(maintable)?0:1;
		}
		
		@Override
		public boolean beforeEdit(BillEditEvent e) {
			boolean flag = false;
			try {
				// For reference items, the filter formulas run before editing, so $filter results
				// reach the ref pane as conditions. An exception shows a toast and returns false.
				if(e.getItem().getDatatype() == 5){
					executeFormula(e.getItem(), e.getItem().getFilter());
				}
				flag = true;
			} catch (Exception ee) {
				ToastUtil.showToast(getContext(), PubTools.dealException(ee));
			}
			
			return flag;
		}
		@Override
		public boolean afterEdit(BillEditEvent e) {
			// Runs the edited item's edit formulas. Returns true on success and also when the
			// event has no item; formula errors inside executeFormula are toasted there and do not
			// reach this catch.
			boolean flag = false;
			try {
				if (e.getItem() != null) {
					
					BillItem item = e.getItem();
				
					// 执行编辑公式
					executeFormula(item);
					
					e.getItem().getDefplugin();
				}
				flag = true;
			} catch (Exception ee) {
				ToastUtil.showToast(getContext(), PubTools.dealException(ee));
			}

			return flag;
		}
		@Override
		public void bodyRowChange(BillEditEvent e) {

		}
		@Override
		public boolean valueSet(BillEditEvent e) {

			return true;
		}
		
		//按顺序执行公式
		protected void executeFormula(BillItem item,String[] formulas)throws Exception{
			// Each string may itself hold several ;-separated formulas; they run in array order.
			if(formulas == null||formulas.length == 0){
				return;
			}
			for (int i = 0; i < formulas.length; i++) {
				executeFormula(item, formulas[i]);
			}
		}
		
		protected void executeFormula(BillItem item)throws Exception{
			executeFormula(item,item.getEditformulas());
		}
		
		/**
		 * Splits the text on ';' and treats each piece as target->expression or a bare expression.
		 * Strips # and @, fills variables through parseFormulas (except for $event), then
		 * evaluates. A Timer result starts the timer and ends the call. A quoted result is
		 * unquoted. $filter collects a condition, $event calls excuteEvent, and other targets
		 * receive the value.
		 */
		protected void executeFormula(BillItem item,String editformulas)throws Exception{
			if(editformulas == null||editformulas.trim().length()==0){
				return;
			}
			
			FormulaActuators fa = new FormulaActuators();
			String[] formulas = editformulas.split(";");
			ArrayList<ConditionVO> listconVO = new ArrayList<ConditionVO>();
			for (int i = 0; i < formulas.length; i++) {
				if(formulas[i] == null||formulas[i].trim().length()<= 0){
					continue;
				}
				// Only the last part is the expression, so a->b->c evaluates c and, having three
				// parts, falls to the branch that writes to the edited item.
				String[] ss = formulas[i].split("->");
				String formula = ss[ss.length-1];
				
				// Example: #x@ becomes x before variables are parsed.
				formula = formula.replaceAll("#", "");
				formula = formula.replaceAll("@", "");
				
				//$event开头的是事件
				if(!ss[0].equals("$event")){
					parseFormulas(fa,item,formula);
				}
				
				
				try {
					Object res = fa.excuteFormula(formula);
					if (res != null) {
						if (res instanceof Timer) {
							if(!timerflag){
								((Timer)res).setBack(this);
								timerflag = true;
								((Timer) res).start();
							}
							// Returning here also skips any remaining formulas and the filter
							// handoff below.
							return;
						} else {
							// Example: a result of "abc" with the quotes is stored as abc.
							if (res.toString().startsWith("\"")&&res.toString().endsWith("\"")) {
								res = res.toString().substring(1, res.toString().length() - 1);
							} 
						}
					}
					
					//执行表内给字段赋值的结果
					if(ss.length == 2){
						// The expression text doubles as the field name: $filter->pk_org evaluates
						// pk_org and adds the condition pk_org = that value with datatype 0.
						if(ss[0].equals("$filter")){
							ConditionVO conVO = new ConditionVO();
							conVO.setField(ss[1]);
							conVO.setDatatype(0);
							conVO.setOperate("=");
							conVO.setValue(BillTools.getString(res));
							listconVO.add(conVO);
						}else if(ss[0].equals("$event")){
							excuteEvent(ss[1]);
						}else{
							// A dotted target T.c writes to item c of tab T, or of the head items
							// when T has none.
							if(ss[0].indexOf(".") > 0){
								String[] ss0 = ss[0].split("\\.");
								BillItem item2 = getCardItem(ss0[0], ss0[1]);
								setFormulaValueToItem(item, item2, res);
							}else{
								
								// getCardItem with a null tab searches head items only in
								// main-table mode; in sub-table mode it searches the menu's tab.
								BillItem item2 = getCardItem(null,ss[0]);
								//优先给表头字段赋值
								if(item2 == null){
									item2 = getCardItem(item.getTabcode()	,ss[0]);
									
								}
								
								setFormulaValueToItem(item, item2, res);
							}
						}
							
					}else{
						//无条件给需要给编辑字段赋值
						item.setValue(res);
					}
				} catch (Exception ee) {
					// A failure in one formula shows a toast, and the loop goes on to the next
					// formula.
					ToastUtil.showToast(getContext(), PubTools.dealException(ee));
				}
			}
			
			// Collected $filter conditions are set on the reference pane only for reference items,
			// and only when at least one was collected.
			if(item != null&& item.getDatatype() == 5
					&& listconVO.size() > 0){
				UIRefPane refpane = (UIRefPane)item.getComponent();
				ConditionAggVO conAggVO = new ConditionAggVO();
				conAggVO.setConditionVOs(listconVO.toArray(new ConditionVO[0]));
				refpane.setConditionAggVO(conAggVO);
			}
			
		}
		
		
		protected void setFormulaValueToItem(BillItem item,BillItem item2,Object value)throws Exception{
			// When a head item's formula targets a body item and a body list template exists, each
			// row of that item's tab is loaded into the tab items. The target is set, and the row
			// is rebuilt with getVO before the rows go to updateBodyListData. Otherwise the value
			// goes straight to the target item, if it was found.
			if(item != null && item.getPos() == HEAD	&& item2 != null &&item2.getPos() == BODY){//表头执行表体赋值操作

				if(menuListVO != null){
					
					fillEventAggVO();
					
					for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {

						new ArrayList<HashMap<String,Object>>();
						//对每个子表执行赋值操作
						if(aggVO instanceof BillVO){
							String tabcode = getTabCode(menuListVO.getMenuVOs()[i].getMenucode());
							HashMap<String, Object>[] bodyVOs = ((BillVO) aggVO).getTableVO(tabcode);
							// Only the tab matching the target item's tab code is rewritten.
							if(bodyVOs != null&&tabcode.equals(item2.getTabcode())){
								for (int j = 0; j < bodyVOs.length; j++) {
									// The status is read before the row is rebuilt because getVO
									// returns a new map without vostatus.
									Integer status = (Integer)BillTools.getAttributeValue(bodyVOs[j], "vostatus");
									setData(getBillData().getTabItem(tabcode), bodyVOs[j]);
									
									item2.setValue(value);
									bodyVOs[j] = getVO(getBillData().getTabItem(tabcode));
									// Example: a row with status 2 keeps 2; a row with no status,
									// or 0, gets 1.
									if(status != null&&status != 0){
										bodyVOs[j].put("vostatus", status);
									}else{
										bodyVOs[j].put("vostatus", 1);
									}
								}
								updateBodyListData(menuListVO.getMenuVOs()[i].getMenucode(), bodyVOs, false);
							}
						}
					}
				}
			}else{
				if(item2 != null){
					item2.setValue(value);
				}
			}
			  
		}
		
		/**
		 * 根据数据库查询出自定义按钮数据
		 * @param menuVO
		 * @return
		 * @throws Exception
		 */
		protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO)throws Exception{
			// An already loaded list is returned without a server call.
			if(btnListVO != null){
				return btnListVO;
			}
			return (ButtonListVO)HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");
		}
		
		/**
		 * 查询注册的按钮数据
		 * @param menuVO
		 * @return
		 * @throws Exception
		 */
		protected ButtonListVO queryRegBtnListVO(MenuVO menuVO)throws Exception{
			if(btnListVO != null){
				return btnListVO;
			}
			return (ButtonListVO)HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
		}
		
		/**
		 * 设置按钮的状态
		 * @param btnView
		 * @param status
		 */
		protected void setViewStatus( View btnView,int status ){
			// status is a View visibility constant, applied only when the view exists.
			if(btnView != null){
				btnView.setVisibility(status);
			}
		}
		/**
		 * 解析公式
		 * @param fa
		 * @param formula
		 */
		protected void parseFormulas(FormulaActuators fa, BillItem item, String formula) throws Exception {

			// Parses the formula, then assigns each variable. Fixed tokens map to environment or
			// clock values; $name reads a field of the edited reference item's selected record.
			// Dotted names read another item or its reference record, and any other name reads an
			// item value. Unresolved variables are set to null.
			fa.parseFormulas(formula);
			/*
			 * 获取公式中所有变量进行赋值;变量名全为大写字母 系统变量格式： $ 字段变量：${itemkey} 参照字段变量：${itemkey.$field}
			 * ${tabcode.itemkey.$field}
			 */
			String[] vars = fa.getAllVariables();
			for (int i = 0; i < vars.length; i++) {
				Object o = null;
				// 系统变量
				if (vars[i].equals("CUR_LOGINDATE")) {// 服务器登录时间
					o = CODateFormat.getDateFormat().format(ClientEnvironment.getInstance().getDate());
				}else if (vars[i].equals("CUR_GROUP")) {// 集团
					o = ClientEnvironment.getInstance().getUserVO().getDef7();
				}else if (vars[i].equals("CUR_ORG")) {// 组织
					o = ClientEnvironment.getInstance().getPk_org();
				}else if (vars[i].equals("OP_STATUS")) {// 单据当前操作状态
					o = getOperatestatus();
				}else if (vars[i].equals("LOGIN_USER_PK")) {// 当前人员
					o =ClientEnvironment.getInstance().getUserID();
				}else if (vars[i].equals("LOGIN_USER_NAME")) {// 当前人员名字
					o =ClientEnvironment.getInstance().getUserVO().getUsername();
				}else if (vars[i].equals("CUR_DEPTDOC")) {// 人员部门
					o =ClientEnvironment.getInstance().getUserVO().getPk_deptdoc();
				}else if (vars[i].equals("CUR_PSNDOC")) {// 当前人员
					o =ClientEnvironment.getInstance().getUserVO().getPk_psndoc();
				}else if (vars[i].equals("CUR_PSNORG")) {// hr人员组织关系
					o =ClientEnvironment.getInstance().getUserVO().getPk_psnorg();
				}else if (vars[i].equals("CUR_YEAR")) {// 系统日期所属年份
					o = Calendar.getInstance().get(Calendar.YEAR) + "";
				}else if (vars[i].equals("CUR_MONTH")) {// 系统日期所属月份
					// Calendar months start at 0, so adding 1 turns March from 2 into 3.
					o = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
				}else if (vars[i].equals("CUR_YEARMONTH")) {// 当前日期
					// Uses the same formatter and date as CUR_LOGINDATE.
					o = CODateFormat.getDateFormat().format(ClientEnvironment.getInstance().getDate());
				}else if (vars[i].equals("CUR_DATETIME")) {// 当前系统时间
					o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
				}else if (vars[i].equals("CUR_TIME")) {//系统当前时分秒
					// substring(11) drops the 11-character date-and-space prefix, leaving the
					// HH:mm:ss part.
					o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()).substring(11);
				}else if (vars[i].startsWith("$")) {// 参照字段 ${itemkey.field}
					// For non-reference items a $ variable stays null.
					if(item.getDatatype() == 5){
						o = BillTools.getAttributeValue(((UIRefPane)item.getComponent()).getCurrentRefVO(), vars[i].substring(1));
					}
				}else if(vars[i].indexOf(".") > 0){
					
					String[] split = vars[i].split("\\.");
					String tabcode = null;
					String itemkey  = null;
					String refkey = null;
					// a.$f reads field f of item a's selected reference record; T.a reads item a
					// of tab T.
					if(split.length == 2){
						if(split[1].startsWith("$")){
						    itemkey = split[0];
						    refkey = split[1];
						}else{
							tabcode = split[0];
							itemkey = split[1];
						}
					}else if(split.length == 3){
						if(split[2].startsWith("$")){
							 tabcode = split[0];
							 itemkey = split[1];
							 refkey = split[2];
						}else{
							tabcode = split[0];
							itemkey = split[1];
							refkey = split[2];
						}
					}
					BillItem item2 = getCardItem(tabcode, itemkey);
					
					if(item2 == null){
						o = null;
					}else if(!BillTools.isNull(refkey)&&refkey.startsWith("$")){
						o = BillTools.getAttributeValue(((UIRefPane)item2.getComponent()).getCurrentRefVO(), refkey.substring(1));
					}else{
						o = item2.getValueObject();
					}
					
				}else {// 字段值
					
					//先从表头上去取值，如果表头上没找到，则从表体上取值
					BillItem item2 = getCardItem(null,vars[i]);
					// The card items are searched first, then the edited item's tab.
					if(item2 == null){
						item2 = getCardItem(item.getTabcode(),vars[i]);
					}
					if(item2 != null){
						o = item2.getValueObject();
					}
				}
				fa.setVariableValue(vars[i], o);
			}
		}

		protected void clear(){
			// Nulls the card items and then all body items; no defaults are reapplied here.
			BillItem[] items = getCardItems();
			clear(items);
			
			items = getBillData().getBodyItems();
			clear(items);
		}
		
		protected void clear(BillItem[] items){
			if(items != null){
				for (int i = 0; i < items.length; i++) {
					items[i].setValue(null);
				}
			}
			
		}
		
		public int getOperatestatus() {
			// Any getBillStatus result other than -1 overrides the stored status with 3.
			return getBillStatus()!= -1?3:operatestatus;
		}

		
		public void setOperatestatus(int operatestatus) {
			this.operatestatus = operatestatus;
		}
		
		@Override
		public boolean timer(String action) throws Exception {
			// Callback from a started Timer: the action runs as an event, and timerflag, which
			// stays true once set, is returned.
			excuteEvent(action);
			return timerflag;
		}
		
		protected void excuteEvent(String formula)throws Exception{
			// Splits a dotted action into tab, item and reference key (two parts give item.key,
			// three give tab.item.key) and looks the item up; names without a dot do nothing.
			if(formula.indexOf(".") > 0){
				String[] split = formula.split("\\.");
				String tabcode = null;
				String itemkey  = null;
				String refkey = null;
				if(split.length == 2){
				    itemkey = split[0];
				    refkey = split[1];
				}else if(split.length == 3){
					 tabcode = split[0];
					 itemkey = split[1];
					 refkey = split[2];
				}
				
				getCardItem(tabcode, itemkey);
			}
		}
		
		
		protected void  setData(BillItem[] items,HashMap<String, Object> data ){
			// Loads one row map into the items by item code; a code missing from the map sets its
			// item to null, since HashMap.get returns null.
			for (int i = 0; i < items.length; i++) {
				items[i].setValue(data.get(items[i].getItemcode()));
			}
		}
		
		/**
		 * 单个表体卡片填充VO信息
		 */
		protected HashMap<String, Object> getVO(BillItem[] items) throws Exception {
			// Builds a new row map. Each item's value is stored under its code. Reference items
			// also store the selected record's name and code under code_name and code_code, and
			// list items store the combo text under code_name. A failure on one item goes to
			// dealException, and the loop continues.
			HashMap<String, Object> vo =  new HashMap<String, Object>();
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					
					try {
						Object obj = items[i].getValueObject();
						

						if (items[i].getDatatype() == 5) {// 参照

							UIRefPane refpane = (UIRefPane) items[i].getComponent();
							String namevalue = null;
							String codevalue = null;
							if (BillTools.isNull(refpane.getCurrentRefVO())) {
								if(vo.containsKey(items[i].getItemcode() + "_name")){
									BillTools.setAttributeValue(vo, items[i].getItemcode() + "_name", namevalue);
								}
							} else {
								namevalue = refpane.getCurrentRefVO().getName();
								codevalue = refpane.getCurrentRefVO().getCode();
								BillTools.setAttributeValue(vo, items[i].getItemcode() + "_name", namevalue);
								BillTools.setAttributeValue(vo, items[i].getItemcode()+"_code", codevalue);
							}

						}else if (items[i].getDatatype() == 6) {// 列表参照
							String namevalue = BillTools.getString(((UIComboBox) items[i].getComponent()).getText());
							BillTools.setAttributeValue(vo, items[i].getItemcode() + "_name", namevalue);
						}
						
						
						BillTools.setAttributeValue(vo, items[i].getItemcode(), obj);
					} catch (Exception e) {
						PubTools.dealException(e);
					}
				}
			}
		
			return vo;
		}
		
		//更新表体列表数据
		protected void updateBodyListData(String menuecode,HashMap<String, Object>[] bodyVOs, boolean isDelete) throws Exception{
			
		}
		
		/**
		 * Empty hook, called before head-to-body writes in setFormulaValueToItem.
		 */
		protected void fillEventAggVO(){
		}
		
		
}
