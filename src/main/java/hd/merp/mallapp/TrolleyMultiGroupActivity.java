/*
 * Shows the shopping trolley as a grouped list, in which each sales-org/customer pair gets a title
 * row followed by its materials held in TrolleyMan. On create, a background task loads the button
 * list and the staged trolley (TEMPCARQUERY). After that, initTrolleyData builds the rows and
 * initButtonState reveals the price and save buttons if they are configured. Saving (TEMPCARSAVE),
 * price-option lookup (FINDPRICESELECT) and price query (FINDPRICE) each post the selected
 * materials, and all of them must share one org+customer key. The header chosen in the price
 * dialog is kept in mapVO and, per group, in ttmap, so group titles and order confirmation can
 * show it. Confirmation either returns RESULT_OK or starts an order screen with request code 21,
 * and an OK result from that screen reloads the data.
 */
package hd.merp.mallapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.adapter.MaterialListRecyclerAdpator;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.CardCellView;
import hd.muap.ui.bill.ListMallActivity;
import hd.muap.ui.bill.MallTrolleyConfirmActivity;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.vo.billtemplet.BillTempletBVO;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.muap.vo.pub.bill.BillGroupPJVO;
import hd.vo.mall.basclass.MaterialVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MaterialHVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class TrolleyMultiGroupActivity extends BaseActivity2 implements CompoundButton.OnCheckedChangeListener {

	private MenuVO curmenuVO; // 本菜单VO
	private MenuVO pmenuVO;   //父菜单VO
	protected Dialog vPD = null;
	/**
	 * Value of the FROM extra; onBoConfirmTrolley compares it with the parent menu code to choose
	 * between returning a result and opening the order screen.
	 */
	private String from = null;
	/**
	 * Product menu looked up by code HMA6; its button setup drives which buttons appear and which
	 * confirmation screen is used.
	 */
	private MenuVO productVO = null;
	/**
	 * Static, so the button list loaded by one instance is reused by later instances of this
	 * screen in the same process.
	 */
	private static ButtonListVO btnListVO = null;
	/**
	 * Set to true after the first load attempt that does not throw, including when productVO was
	 * null, so later instances skip initBtnPower.
	 */
	private static boolean loadbtnflag = false;  
	/**
	 * Button lists keyed by menu code, filled by initBtnPower.
	 */
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();  //保存系统中或者功能中的按钮列表
	/**
	 * Staged trolley returned by queryTempData; stays null when nothing was loaded, and
	 * initTrolleyData then shows only the current client group.
	 */
	private QueryBillVO tempData = null;
	/**
	 * Dialog created by findpriceSelect; onPriceSelectOK and onPriceSelectCancel dismiss it, so
	 * they must only run after it exists.
	 */
	private AlertDialog queryDialog = null;
	/**
	 * Header chosen in the price dialog; findprice starts its request header from a clone of it,
	 * and refreshTrolleyPrice reads its ctrantypeid_name and ctransporttypeid_name.
	 */
	HashMap<String, Object> mapVO=null;
	/**
	 * Keyed by the group key (pk_saleorg text followed by pk_customer text), holding the last
	 * FINDPRICE header sent for that group; it feeds the title "other" text and the aggVO passed
	 * on confirm.
	 */
	HashMap<String,HashMap<String, Object>> ttmap=new HashMap<String,HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the window resize rather than pan when the soft keyboard opens over the list.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (getIntent().getExtras() != null) {
			curmenuVO = (MenuVO) getIntent().getExtras().getSerializable("menuVO");
			pmenuVO = (MenuVO) getIntent().getSerializableExtra("pmenuVO");
			from = getIntent().getStringExtra("FROM");
			// Only loaded when extras are present; otherwise productVO stays null and button
			// loading is skipped.
			productVO = PubTools.getProductVO("HMA6"); //产品VO
		}
		// Base UI first so the views looked up by initViews and initData already exist.
		initBaseUI();
		initViews();
		initData();
	}

	/**
	 * The title's "more" text is reused as the collapse/expand-all toggle; onBoExpand reads its
	 * current label to decide the direction.
	 */
	protected void initViews() {
		TextView moreView = (TextView) findViewById(R.id.img_title_more);
		moreView.setVisibility(View.VISIBLE);
		moreView.setText("全部折叠");
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText("购物车");
		findViewById(R.id.title).setVisibility(View.GONE);
	}

	@Override
	protected View createContentView() throws Exception {
		return getLayoutInflater().inflate(R.layout.mall_shopping_multigroup, null);
	} 

	/**
	 * Network calls run on the background thread; onPostExecute rebuilds the list even after a
	 * failure, using whatever tempData holds.
	 */
	protected void initData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// 后台按钮权限控制
					if (loadbtnflag == false && productVO != null) {
						// Runs before the trolley query so btnListVO is ready when initButtonState
						// runs in onPostExecute.
						initBtnPower(productVO);
					}
					loadbtnflag = true;
					queryTempData();
				} catch (Exception e) {
					// Errors become "F/" plus the message; onPostExecute strips the two-character
					// prefix before showing it.
					return "F/" + PubTools.dealException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String resMsg) {
				if (resMsg != null)
					ToastUtil.showToast(getContext(), resMsg.substring(2));
				initTrolleyData();
				initButtonState();
			}
		}.execute(new Void[] {});
	}

	@Override
	protected void initEventListener() throws Exception {
		super.initEventListener();

		// Hands the content view to TrolleyMan before any list is built; refreshTrolleyPrice later
		// points it at the bottom total view instead.
		TrolleyMan.setCardView(this.getContentView());
		((CheckBox) findViewById(R.id.selectAll)).setOnCheckedChangeListener(this);
		findViewById(R.id.img_title_more).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.img_title_back).setOnClickListener(this);  
		findViewById(R.id.tempcarsave).setOnClickListener(this);
		findViewById(R.id.findprice).setOnClickListener(this);
	}

	/**
	 * Only ever makes the two buttons visible and never hides them, so they keep their layout
	 * visibility when no matching ButtonVO is found.
	 */
	protected void initButtonState(){
		// 询价按钮和暂存按钮，如果没有配置，不予显示
        ButtonVO findpricebtnvo = PubTools.getButtonVO(btnListVO,"FINDPRICE");
        if(!BillTools.isNull(findpricebtnvo))
        	findViewById(R.id.findprice).setVisibility(View.VISIBLE);
        ButtonVO tempcarsavebtnvo = PubTools.getButtonVO(btnListVO,"TEMPCARSAVE");
        if(!BillTools.isNull(tempcarsavebtnvo))
        	findViewById(R.id.tempcarsave).setVisibility(View.VISIBLE);
	}
	
	// 初始化购物车主页面数据
	protected void initTrolleyData() {
		ArrayList<Serializable> list = new ArrayList<Serializable>();
		// One title per group key taken from the staged bills; a later bill with the same key
		// replaces the earlier title.
		HashMap<String,BillGroupPJVO> titleMap = new HashMap<String,BillGroupPJVO>();
		// Used as a set of group keys that kept at least one material with both units, so staged
		// groups without such materials are left out.
		HashMap<String,String> materialListMap = new HashMap<String,String>();
		if (tempData != null) {
			BillVO[] zcvos = tempData.getQueryVOs();
			for (int i = 0; i < zcvos.length; i++) {
				
				BillGroupPJVO titleVO=new BillGroupPJVO();
				titleVO.setVo(zcvos[i].getHeadVO());
				// String concatenation turns a missing value into "null"; for example org "A1" and
				// customer "C9" give key "A1C9".
				String key = "" + zcvos[i].getHeadVO().get("pk_saleorg") + zcvos[i].getHeadVO().get("pk_customer");
				titleVO.setId(key);
				// If a price query was already run for this group, the title gets order type and
				// transport names joined by a comma.
				if(ttmap.containsKey(key)){
					 zcvos[i].getHeadVO().put("other", ""+ttmap.get(key).get("ctrantypeid_name")+","+ttmap.get(key).get("ctransporttypeid_name"));
				}
				
				titleMap.put(key, titleVO);
				try { 
					ArrayList<Serializable> listObj = BillTools.transMapToObject(zcvos[i].getTableVO("body"), MaterialVO.class);
					for (int j = 0; j < listObj.size(); j++) {
						MaterialVO mvo = (MaterialVO) listObj.get(j);
						// Rows without a main unit name are not added to the trolley.
						if (BillTools.isNull(mvo.getCunitid_name()))
							continue;
						// A missing sales unit falls back to the assistant unit.
						if (BillTools.isNull(mvo.getCsaleunitid_name())) {
							mvo.setCsaleunitid(mvo.getCastunitid());
							mvo.setCsaleunitid_name(mvo.getCastunitid_name());
						}
						hd.vo.muap.pub.MaterialVO materialVO = PubTools.changeToTrolleyMaterial(mvo);
						// Stamps the group's org and customer on the material so the key rebuilt
						// from pk_org and pk_customer below matches the title key.
						materialVO.getHeadvo().setPk_org(Objects.toString(zcvos[i].getHeadVO().get("pk_saleorg"), null));
						materialVO.getHeadvo().setPk_customer(Objects.toString(zcvos[i].getHeadVO().get("pk_customer"), null));
						
						// 辅助单位不能为空
						if (!BillTools.isNull(materialVO.getHeadvo().getCastunitid_name()) && !BillTools.isNull(materialVO.getHeadvo().getMeasdoc_name())) {
							if(!materialListMap.containsKey(key))
								materialListMap.put(key, key);
							// Re-added with the selection state TrolleyMan already reports for
							// this material, so a reload keeps the user's ticks.
							TrolleyMan.add(materialVO, TrolleyMan.isSelected(materialVO));
						}
					}
				} catch (Exception e) {
					// A failing bill is reported and skipped, and the loop goes on with the next
					// bill.
					PubTools.dealException(e);
				}
			}
		}
		// The current client org+customer group is listed first, with a title built from
		// ClientEnvironment rather than from a staged bill.
		if(!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()) && !BillTools.isNull(ClientEnvironment.getInstance().getCustVO())){
				BillGroupPJVO titleVO = new BillGroupPJVO();
				HashMap<String, Object> titlemap = new HashMap<String, Object>();
				titlemap.put("pk_saleorg", ClientEnvironment.getInstance().getMainorgVO().getPk());
				titlemap.put("pk_saleorg_code", ClientEnvironment.getInstance().getMainorgVO().getCode());
				titlemap.put("pk_saleorg_name", ClientEnvironment.getInstance().getMainorgVO().getName());
				titlemap.put("pk_customer", ClientEnvironment.getInstance().getCustVO().getPk());
				titlemap.put("pk_customer_code", ClientEnvironment.getInstance().getCustVO().getCode());
				titlemap.put("pk_customer_name", ClientEnvironment.getInstance().getCustVO().getName());
				String key = "" + titlemap.get("pk_saleorg") + titlemap.get("pk_customer");
				titleVO.setVo(titlemap);
				titleVO.setId(key);
				if(ttmap.containsKey(key)){
					 titlemap.put("other", ""+ttmap.get(key).get("ctrantypeid_name")+","+ttmap.get(key).get("ctransporttypeid_name"));
				}
				
				list.add(titleVO);
	
				// Adds every trolley material whose pk_org+pk_customer equals this group's key.
				for (int j = 0; j < TrolleyMan.getAllMaterial().size(); j++) {
					MaterialHVO materialHVO = ((hd.vo.muap.pub.MaterialVO)TrolleyMan.getAllMaterial().get(j)).getHeadvo();
					String temp_key = materialHVO.getPk_org() + materialHVO.getPk_customer();
					if(key.equals(temp_key))
						list.add(TrolleyMan.getAllMaterial().get(j));
				}
				// The list was empty before this block, so size 1 means a title with no materials,
				// and the title is dropped.
				if(list.size() == 1 ) list.clear();	
				// Removed so the second pass does not add this group again.
				titleMap.remove(key);
		}
		if (tempData != null) {
			BillVO[] zcvos = tempData.getQueryVOs();
			for (int i = 0; i < zcvos.length; i++) {
				String key = "" + zcvos[i].getHeadVO().get("pk_saleorg") + zcvos[i].getHeadVO().get("pk_customer");
				
				// A staged group is shown only when no main org is set or its org equals the main
				// org, its title is still present, and it kept at least one material.
				if(   (BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()) || ClientEnvironment.getInstance().getMainorgVO().getPk().equals(zcvos[i].getHeadVO().get("pk_saleorg"))) 
					&& titleMap.containsKey(key) && materialListMap.containsKey(key)){
					list.add(titleMap.get(key));
					
					for (int j = 0; j < TrolleyMan.getAllMaterial().size(); j++) {
						MaterialHVO materialHVO = ((hd.vo.muap.pub.MaterialVO)TrolleyMan.getAllMaterial().get(j)).getHeadvo();
						String temp_key = materialHVO.getPk_org() + materialHVO.getPk_customer();
						if(key.equals(temp_key))
							list.add(TrolleyMan.getAllMaterial().get(j));
					}
				}
			}
		}
			
		RecyclerView mListView = (RecyclerView) findViewById(R.id.material_list);
		mListView.setLayoutManager(new LinearLayoutManager(getContext()));
		// The adapter gets the bottom total view and the flat row list; the setters turn on
		// selection, policy and protocol prices, the staged flag and multi-unit editing.
		MaterialListRecyclerAdpator adapter = new MaterialListRecyclerAdpator(null, getContext(), findViewById(R.id.bottomtotal), list);
		adapter.setBselect(true);
		adapter.setBpolicyprice(true);
		adapter.setBprotoclprice(true);
		adapter.setBzcflag(true);
		adapter.setBmultimeasEdit(true);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged(); // 准备刷新

		// Totals are recomputed after every rebuild, because adding materials back may change the
		// selection.
		TrolleyMan.calcTotalMoney();
	}
 
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.img_title_more) {
			this.onBoExpand(v);
		} else if (v.getId() == R.id.confirm) {
			this.onBoConfirmTrolley();
		} else if (v.getId() == R.id.img_title_back) {
			this.finish();
		} else if (v.getId() == R.id.findprice) {
			this.findpriceSelect();
		} else if(v.getId() == R.id.tempcarsave){
			this.tempcarsave();
		}
	}
	
	protected Context getContext(){
		return this;
	}
	
	/**
	 * Blocking call, made only from initData's background thread; a response of another type fails
	 * the cast, and initData catches that error.
	 */
	protected void queryTempData() throws Exception {
		String billType = "SHOPPING";
		String operateType = "TEMPCARQUERY";
		tempData = (QueryBillVO) HttpClientUtil.post(null, billType, operateType);		
	}
 
	/**
	 * Saves the selected materials as one staged bill; the background step returns an "F/"
	 * message, the server response, or "S" when the response is null.
	 */
	protected void tempcarsave(){
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(),"", "正在暂存",true,false);
			}

			@Override
			protected Object doInBackground(Void... params) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					
					HashMap<String,Object> headVO = new HashMap<String,Object>();
					// Default header from the environment; the first selected row overrides org
					// and customer below.
					if(!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
						headVO.put("pk_saleorg", ClientEnvironment.getInstance().getMainorgVO().getPk());
					else
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getPk_org());
					if(!BillTools.isNull(ClientEnvironment.getInstance().getCustVO()))
						headVO.put("pk_customer", ClientEnvironment.getInstance().getCustVO().getPk());
					vo.setHeadVO(headVO);
					
					ArrayList<HashMap<String, Object>> selData = TrolleyMultiGroupActivity.this.getData();
					// Nothing is sent when no material is selected.
					if (selData == null || selData.size() == 0)
						return "F/未选择数据";
					
					String key = null;
					// The first row fixes the group key, and any later row with another key stops
					// the save; for example keys "A1C9", "A1C9", "B2C9" fail at the third row.
					for (int i = 0; i < selData.size(); i++) {
						HashMap<String, Object> materialVO = selData.get(i);
						String temp_key = "" + materialVO.get("pk_org") + materialVO.get("pk_customer");
						if (i == 0) {
							key = temp_key;
							headVO.put("pk_saleorg", materialVO.get("pk_org"));
							headVO.put("pk_customer", materialVO.get("pk_customer"));
						}
						if (!key.equals(temp_key))
							return "F/请选择相同销售组织和客户的物料";
					}
					vo.setTableVO("body", selData.toArray(new HashMap[0]));
					qbVO.setQueryVOs(new BillVO[] { vo });
					String billType = "SHOPPING";
					String operateType = "TEMPCARSAVE";
					Object resObj = HttpClientUtil.post(qbVO, billType, operateType);
					if (resObj != null)
						return resObj;
					else 
						return "S";
				} catch (Exception e) {
					return "F/" + PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(Object resObj) {
				// On a bill response, each returned row's pk_cardata is copied onto the trolley
				// material found by saleorg+customer+material, and then the rows are redrawn.
				if (resObj instanceof QueryBillVO) {
					ToastUtil.showToast(getContext(), "暂存成功");
					if (resObj != null) {
						HashMap<String, Object>[] bodyVOs = ((QueryBillVO) resObj).getQueryVOs()[0].getTableVO("body");
						for (int i = 0; i < bodyVOs.length; i++) {
							String materialKey = "" + bodyVOs[i].get("pk_saleorg") + bodyVOs[i].get("pk_customer") + bodyVOs[i].get("pk_material");
							hd.vo.muap.pub.MaterialVO materialVO = TrolleyMan.getSelectMaterialByKey(materialKey);
							materialVO.getHeadvo().setPk_cardata(
									bodyVOs[i].get("pk_cardata").toString());
						}
						RecyclerView mListView = (RecyclerView) findViewById(R.id.material_list);
						mListView.getAdapter().notifyDataSetChanged();
					}
				} else if (resObj.toString().equals("S"))
					ToastUtil.showToast(getContext(), "暂存成功");
				else
					ToastUtil.showToast(getContext(), resObj.toString().substring(2));

				// Dismissed after the result is handled, on both the success path and the failure
				// path.
				vPD.dismiss();
			}
		}.execute(new Void[] {});
	}
	
	/**
	 * Sends the price query with the header chosen in the price dialog, so it must run only after
	 * onPriceSelectOK has set mapVO.
	 */
	protected void findprice(){
	
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(),"", "正在询价",true,false);
			}

			@Override
			protected Object doInBackground(Void... params) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					// Cloned so the group-specific puts below do not change mapVO itself.
					HashMap<String,Object> headVO = (HashMap<String, Object>) mapVO.clone();
					
					if(!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
						headVO.put("pk_saleorg", ClientEnvironment.getInstance().getMainorgVO().getPk());
					else
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getPk_org());
					if(!BillTools.isNull(ClientEnvironment.getInstance().getCustVO()))
						headVO.put("pk_customer", ClientEnvironment.getInstance().getCustVO().getPk());
					vo.setHeadVO(headVO);
					
					ArrayList<HashMap<String, Object>> selData = TrolleyMultiGroupActivity.this.getData();
					if (selData == null || selData.size() == 0)
						return "F/未选择数据";
					String key = null;
					for (int i = 0; i < selData.size(); i++) {
						HashMap<String, Object> materialVO = selData.get(i);
						// Builds the same key text as the other methods, org text followed by
						// customer text.
						String temp_key = materialVO.get("pk_org") + "" + materialVO.get("pk_customer");
						if (i == 0) {
							key = temp_key;
							headVO.put("pk_saleorg", materialVO.get("pk_org"));
							headVO.put("pk_customer", materialVO.get("pk_customer"));
							// The header is stored for the group on the first row, before the
							// mixed-key check and the request, so it remains in ttmap even when
							// either of them fails.
							ttmap.put(key, headVO);
						}
						if (!key.equals(temp_key))
							return "F/请选择相同销售组织和客户的物料";
					}
					 
					vo.setTableVO("body", (HashMap<String, Object>[]) selData.toArray(new HashMap[0]));
					qbVO.setQueryVOs(new BillVO[] { vo });
					String billType = "SHOPPING";
					String operateType = "FINDPRICE";
					Object obj = HttpClientUtil.post(qbVO, billType, operateType);
					return obj;
				} catch (Exception e) {
					return "F/" + PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(Object obj) {
				// Only "F/" strings are shown as errors; anything else goes to
				// refreshTrolleyPrice, which ignores null.
				if (obj instanceof String && obj.toString().startsWith("F/")) {
					ToastUtil.showToast(getContext(), obj.toString().substring(2));
				} else {
					refreshTrolleyPrice(obj);
				}
				vPD.dismiss();
			}
		}.execute(new Void[] {});
	}
	
	
	/**
	 * Asks the server for the order types and transport modes of the selected group, then opens a
	 * two-field dialog whose OK leads to findprice.
	 */
	protected void findpriceSelect(){
		
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(),"", "正在询价",true,false);
			}

			@Override
			protected Object doInBackground(Void... params) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String,Object> headVO = new HashMap<String,Object>();
					if(!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
						headVO.put("pk_saleorg", ClientEnvironment.getInstance().getMainorgVO().getPk());
					else
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getPk_org());
					if(!BillTools.isNull(ClientEnvironment.getInstance().getCustVO()))
						headVO.put("pk_customer", ClientEnvironment.getInstance().getCustVO().getPk());
					vo.setHeadVO(headVO);
					
					ArrayList<HashMap<String, Object>> selData = TrolleyMultiGroupActivity.this.getData();
					if (selData == null || selData.size() == 0)
						return "F/未选择数据";
					
					String key = null;
					for (int i = 0; i < selData.size(); i++) {
						HashMap<String, Object> materialVO = selData.get(i);
						String temp_key = "" + materialVO.get("pk_org") + materialVO.get("pk_customer");
						if (i == 0) {
							key = temp_key;
							headVO.put("pk_saleorg", materialVO.get("pk_org"));
							headVO.put("pk_customer", materialVO.get("pk_customer"));
						}
						
						if (!key.equals(temp_key))
							return "F/请选择相同销售组织和客户的物料";
					}
					vo.setTableVO("body", selData.toArray(new HashMap[0]));
					qbVO.setQueryVOs(new BillVO[] { vo });
					String billType = "SHOPPING";
					String operateType = "FINDPRICESELECT";
					Object obj = HttpClientUtil.post(qbVO, billType, operateType);
					return obj;
				} catch (Exception e) {
					return "F/" + PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(Object obj) {
				// Dismissed first so the progress dialog never stays behind the price dialog.
				vPD.dismiss();
				
				// A null response means the server returned no options.
				if(BillTools.isNull(obj)){
					ToastUtil.showToast(getContext(), "未获取到订单类型和运输方式");
				}else if(obj instanceof String && obj.toString().startsWith("F/")){
					ToastUtil.showToast(getContext(), obj.toString().substring(2));
				}else{
					QueryBillVO qbVO = (QueryBillVO)obj;
					HashMap<String,Object>[] transportVOs = qbVO.getQueryVOs()[0].getTableVO("transport");
					HashMap<String,Object>[] trantypeVOs = qbVO.getQueryVOs()[0].getTableVO("trantype");
					String pk_transport = null;
					String pk_trantype = null;
					// Each transport row becomes a reference entry shown as "code name" and cached
					// under "transport"; the first row's PK becomes the default transport.
					if(transportVOs != null){
						MDefDocVO[] docVOs = new MDefDocVO[transportVOs.length];
						for(int i = 0;i < transportVOs.length;i ++){
							docVOs[i] = new MDefDocVO();
							docVOs[i].setCode(transportVOs[i].get("code").toString());
							docVOs[i].setName(transportVOs[i].get("name").toString());
							docVOs[i].setPk(transportVOs[i].get("PK").toString());
							docVOs[i].setShowvalue(docVOs[i].getCode()+" "+docVOs[i].getName());
							if(i == 0)
								pk_transport = docVOs[i].getPk();
						}
						RefCacheData.getInstance(getContext()).initRefData(null, "transport",docVOs);
					}
					
					// Order types are cached under "trantype"; each row's linked transport goes
					// into def1, and the first row's link replaces the default transport chosen
					// above.
					if(trantypeVOs != null){
						MDefDocVO[] docVOs = new MDefDocVO[trantypeVOs.length];
						for(int i = 0;i < trantypeVOs.length;i ++){
							docVOs[i] = new MDefDocVO();
							docVOs[i].setCode(trantypeVOs[i].get("code").toString());
							docVOs[i].setName(trantypeVOs[i].get("name").toString());
							docVOs[i].setPk(trantypeVOs[i].get("PK").toString());
							docVOs[i].setShowvalue(docVOs[i].getCode() + " "+docVOs[i].getName());
							if(i == 0)
								pk_trantype = docVOs[i].getPk();
							Object transport_pk_transporttype = trantypeVOs[i].get("transport_pk_transporttype");
							if(!BillTools.isNull(transport_pk_transporttype)){
								if(i == 0)
									pk_transport = transport_pk_transporttype.toString();
								docVOs[i].setDef1(transport_pk_transporttype.toString());
							}
						}
						RefCacheData.getInstance(getContext()).initRefData(null, "trantype",docVOs);
					}
					
					// The template is registered under bill type FINDPRICE so that the
					// CardCellView built with this menu finds its two fields.
					MenuVO menuVO = new MenuVO();
					menuVO.setPk_billtype("FINDPRICE");
				
					BillTempletVO templetVO = new BillTempletVO();
					BillTempletBVO trantypeBVO = new BillTempletBVO();
					trantypeBVO.setPos(0);
					trantypeBVO.setTabcode("head");
					trantypeBVO.setTabname("表头");
					trantypeBVO.setItemcode("ctrantypeid");
					trantypeBVO.setItemname("订单类型");
					trantypeBVO.setRefdata("trantype");
					trantypeBVO.setDatatype(5);
					trantypeBVO.setIscardshow(true);
					trantypeBVO.setDefaultvalue(pk_trantype);
		
					// Choosing an order type copies its def1, the linked transport, into the
					// transport field.
					trantypeBVO.setEditformulas("ctransporttypeid->$def1");
					BillTempletBVO transportBVO = new BillTempletBVO();
					transportBVO.setPos(0);
					transportBVO.setTabcode("head");
					transportBVO.setTabname("表头");
					transportBVO.setItemcode("ctransporttypeid");
					transportBVO.setItemname("运输方式");
					transportBVO.setRefdata("transport");
					transportBVO.setDatatype(5);
					transportBVO.setIscardshow(true);
					transportBVO.setDefaultvalue(pk_transport);
		
		
					templetVO.setBillTempletBVOs(new BillTempletBVO[] { trantypeBVO, transportBVO });
					VOTableCache.billTempletMap.put(menuVO.getPk_billtype(),
							templetVO);
					final CardCellView queryTempletView = new CardCellView(
							TrolleyMultiGroupActivity.this, null, menuVO);
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					queryDialog = builder.setTitle(getContext().getString(R.string.findprice)).create();
					queryDialog.show();
					// Set after show() because AlertDialog installs its own content while it is
					// first shown, which would replace a view set earlier.
					queryDialog.getWindow().setContentView(queryTempletView);
					// Clearing this flag lets fields in the custom view bring up the soft
					// keyboard.
					queryDialog.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
					WindowManager m = getWindowManager();
					Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
					android.view.WindowManager.LayoutParams p = queryDialog.getWindow()
							.getAttributes(); // 获取对话框当前的参数值
		
					// Half the screen height at full width; on a 1920x1080 screen this gives a
					// dialog 960 high and 1080 wide.
					p.height = (int) (d.getHeight() * 0.5); // 高度设置为屏幕的0.5
		
					p.width = (int) (d.getWidth() * 1.0); // 宽度设置为屏幕的1.0
		
					queryDialog.getWindow().setAttributes(p); // 设置生效
				}
			}
		}.execute(new Void[] {});		
	}
	
	
	// 刷新购物车价格
	private void refreshTrolleyPrice(Object obj) {
		if (obj != null) {
			QueryBillVO qbVO = (QueryBillVO) obj;
			BillVO billvo = qbVO.getQueryVOs()[0];
			HashMap<String, Object>[] bodyVOs = billvo.getTableVO("body");
			if (bodyVOs != null && bodyVOs.length > 0) {
				// Only selected materials are updated, and findprice has already limited them to
				// one group.
				ArrayList<hd.vo.muap.pub.MaterialVO> listMaterialVO = TrolleyMan.getAllSelectedMaterial();
				for (int i = 0; i < bodyVOs.length; i++) {
					for (int j = 0; j < listMaterialVO.size(); j++) {
						Object pk_material = bodyVOs[i].get("pk_material");
						Object vdef26 = bodyVOs[i].get("vdef26"); // policyprice
						Object vdef29 = bodyVOs[i].get("vdef29"); // nprice
						Object cqtunitid = bodyVOs[i].get("cqtunitid");

						if (listMaterialVO.get(j).getHeadvo().getPk_material().equals(pk_material)) {
							if (!BillTools.isNull(vdef26))
								listMaterialVO.get(j).getHeadvo().setNpolicyprice(Double.parseDouble(vdef26.toString()));
							if (!BillTools.isNull(vdef29))
								listMaterialVO.get(j).getHeadvo().setNprice(Double.parseDouble(vdef29.toString()));
							if (!BillTools.isNull(cqtunitid))
								listMaterialVO.get(j).getHeadvo().setCqtunitid(cqtunitid.toString());
							listMaterialVO.get(j).setPriceVO(bodyVOs[i]);
						}
					}
				}

				RecyclerView mListView = (RecyclerView) findViewById(R.id.material_list);
				MaterialListRecyclerAdpator adpator = (MaterialListRecyclerAdpator)mListView.getAdapter();
				BillGroupPJVO groupPJVO = null;
				for(int i=0;i<adpator.getItemCount();i++){
					
					// The group key comes from the first selected material, so this finds the
					// title row of the group that was priced.
					String key = "" + listMaterialVO.get(0).getHeadvo().getPk_org() + listMaterialVO.get(0).getHeadvo().getPk_customer();
					if(adpator.getItem(i) instanceof BillGroupPJVO && key.equals(((BillGroupPJVO)adpator.getItem(i)).getId())){
						groupPJVO = (BillGroupPJVO)adpator.getItem(i);
						break;
					}
				}
				if(groupPJVO != null){
					HashMap<String, Object> vo = (HashMap<String, Object>)groupPJVO.getVo();
					// The title now shows the order type and transport names chosen in the dialog.
					vo.put("other", ""+mapVO.get("ctrantypeid_name")+","+mapVO.get("ctransporttypeid_name"));	
				}
				
				adpator.notifyDataSetChanged();
				// TrolleyMan is pointed at the bottom total view before the totals are
				// recalculated.
				TrolleyMan.setCardView(this.findViewById(R.id.bottomtotal));
				TrolleyMan.calcTotalMoney();
			}
		}
		
	}

	/**
	 * Converts the selected trolley materials into row maps, which save, price lookup and price
	 * query send as request bodies.
	 */
	public ArrayList<HashMap<String, Object>> getData() {
		ArrayList<hd.vo.muap.pub.MaterialVO> materialList = TrolleyMan.getAllSelectedMaterial();
		return PubTools.getTempcarsaveData(materialList); 
	}

	//选择项变更
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		for (int i = 0; i < TrolleyMan.getAllMaterial().size(); i++) {
			TrolleyMan.getMaterialAssistVO(((hd.vo.muap.pub.MaterialVO)TrolleyMan.getAllMaterial().get(i))).setSelected(isChecked);
		}

		RecyclerView mListView = (RecyclerView) findViewById(R.id.material_list);
		mListView.getAdapter().notifyDataSetChanged();
		TrolleyMan.calcTotalMoney();
	}
		
	/**
	 * Asks for confirmation, then removes the selected materials from TrolleyMan and rebuilds the
	 * list from the staged data.
	 */
	protected void onBoDeleteTrolley() {
		new AlertDialog.Builder(this, R.style.MyDialog2)
			.setTitle("提示")
			.setItems(new String[] { "确认删除？" }, null)
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TrolleyMan.deleteSelectMaterial();
					TrolleyMultiGroupActivity.this.initTrolleyData();
				}
			}).setNegativeButton("取消", null).show();
	}
	
	/**
	 * Checks that the selected materials share one group key before any confirmation path runs.
	 */
	protected void onBoConfirmTrolley() {
		ArrayList<hd.vo.muap.pub.MaterialVO> materialVOList = TrolleyMan.getAllSelectedMaterial();
		if (materialVOList.size() != 0) {
			String key = null;
			for (int i = 0; i < materialVOList.size(); i++) {
				String temp_key = materialVOList.get(i).getHeadvo().getPk_org() + materialVOList.get(i).getHeadvo().getPk_customer();
				if (i == 0)
					key = temp_key;
				if (!key.equals(temp_key)) {
					ToastUtil.showToast(getContext(), "请选择相同销售组织和客户的物料");
					return;
				}
			}
		
			// Unless opened from the parent menu whose code equals FROM, returns RESULT_OK and
			// closes, leaving the order to the caller.
			if (BillTools.isNull(from) || BillTools.isNull(pmenuVO) || !from.equals(pmenuVO.getMenucode())){
				this.setResult(RESULT_OK);
				finish();
				return ;
			}
			
			// 是否注册了确认按钮，没有注册用默认的购物车进入订单确认
			if (BillTools.isNull(productVO.getPk_billtype()))
				productVO.setPk_billtype(productVO.getMenucode());
			ButtonVO btnVO = PubTools.getButtonVO(btnListVO, "CONFIRM");
			Intent intent;
			MenuVO menuVO = new MenuVO();
			// A registered CONFIRM button sends the order to the list screen with the button's
			// function and linked menu; without it the default trolley confirmation screen opens
			// with code M038.
			if (btnVO != null) { // 默认调用公共单据列表的添加动作
				intent = new Intent(this, ListMallActivity.class);
				menuVO.setFunccode(btnVO.getFunccode());
				menuVO.setPk_billtype(btnVO.getFunccode());
				menuVO.setMenucode(btnVO.getLinkmenu());
			} else {
				intent = new Intent(this, MallTrolleyConfirmActivity.class);
				menuVO.setFunccode("M038");
				menuVO.setPk_billtype("M038");
				menuVO.setMenucode("M038");
			}
			intent.putExtra("pmenucode", productVO.getMenucode());
			intent.putExtra("pmenuname", productVO.getMenuname());
			intent.putExtra("pmenuVO", productVO);
			intent.putExtra("maintable", "Y");
			intent.putExtra("title", "订单确认");
			
			// Org and customer come from the first selected material, which all others match, with
			// the environment values as fallback.
			String pk_org = materialVOList.get(0).getHeadvo().getPk_org();
			String pk_customer = materialVOList.get(0).getHeadvo().getPk_customer();
			if (!BillTools.isNull(pk_org))
				intent.putExtra("MAINORG", pk_org);
			else if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
				intent.putExtra("MAINORG", ClientEnvironment.getInstance().getMainorgVO().getPk());
			if (!BillTools.isNull(pk_customer))
				intent.putExtra("MAINCUST", pk_customer);
			else if (!BillTools.isNull(ClientEnvironment.getInstance().getCustVO()))
				intent.putExtra("MAINCUST", ClientEnvironment.getInstance().getCustVO().getPk());
			
			menuVO.setMenuname("订单确认");
			intent.putExtra("menuVO", menuVO);
			// If a price query ran for this group, its header goes along as the order head.
			if(!BillTools.isNull(ttmap.get(key))){			
				BillVO billVO = new BillVO();
				billVO.setHeadVO(ttmap.get(key));
				intent.putExtra("aggVO", billVO);
			}
			intent.putExtra("billstatus", -1);
			intent.putExtra("operatestatus", 1);			
			// Request code 21 is matched in onActivityResult to reload the trolley.
			startActivityForResult(intent, 21);
		} else
			ToastUtil.showToast(getContext(), "未选择物料");
		
	}

	
	/**
	 * Menus with button power "Y" load the power list; otherwise the registered list is loaded
	 * while isUseBtnReg allows it.
	 */
	private void initBtnPower(MenuVO menuVO) throws Exception {
		// 判断该功能是否启用按钮权限
		if ("Y".equals(menuVO.getIsbuttonpower())) {
			btnListVO = queryPowerBtnListVO(menuVO);
			if (btnListVO != null) {
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		} else if (isUseBtnReg()) {
			btnListVO = queryRegBtnListVO(menuVO);
			if (btnListVO != null) {
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		}
	}
	
	//只执行一次
	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		// Returns the static list if one was already loaded, so only the first call reaches the
		// server.
		return btnListVO != null ? btnListVO : ((ButtonListVO)HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY"));
	}
	
	//只执行一次
	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
		return btnListVO != null ? btnListVO : ((ButtonListVO) HttpClientUtil.post(menuVO,"BTNREG", "QUERY"));
	}

	//是否使用按钮
	protected boolean isUseBtnReg() {
		// Always true here, so menus without button power load the registered button list.
		return true;
	}

	/**
	 * Closes the price dialog, keeps the chosen header and starts the price query with it.
	 */
	public void onPriceSelectOK(HashMap<String, Object> mapVO) {
		queryDialog.dismiss();
		this.mapVO = mapVO;
		this.findprice();
	}

	public void onPriceSelectCancel() {
		queryDialog.dismiss();
	}

	/**
	 * When the label reads collapse-all, every group is collapsed and the label switches to
	 * expand-all, and the other way round.
	 */
	protected void onBoExpand(View v) {
		TextView moreView = (TextView) v;
		if(moreView.getText().equals("全部折叠")){
			RecyclerView mListView = (RecyclerView) findViewById(R.id.material_list);
			((MaterialListRecyclerAdpator)mListView.getAdapter()).expandAll(false);
			moreView.setText("全部展开");
		}
		else{
			RecyclerView mListView = (RecyclerView) findViewById(R.id.material_list);
			((MaterialListRecyclerAdpator)mListView.getAdapter()).expandAll(true);
			moreView.setText("全部折叠");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used by onBoConfirmTrolley; initData then reloads the staged
        // trolley, and button loading is skipped because loadbtnflag is already set.
        if(requestCode == 21 && resultCode == RESULT_OK) {
        	initData(); 
        }
	}

}
