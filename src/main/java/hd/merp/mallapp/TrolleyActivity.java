/*
 * Shows the shopping trolley screen: the materials held by TrolleyMan are listed, and the user can
 * select all, delete, save the selection for later, ask the server for prices, or confirm. On
 * create, the activity reads its menu extras and sets up the views, then loads button permissions
 * in the background before it builds the list and shows the optional buttons. The save and price
 * actions each post the selected materials, as a bill built by getData, on an AsyncTask and
 * dismiss the shared vPD dialog when done. Button permissions are cached in static fields, so only
 * the first instance queries the server.
 */
package hd.merp.mallapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.adapter.TrolleyListAdpator;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.ListMallActivity;
import hd.muap.ui.bill.MallTrolleyConfirmActivity;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.LinnearListView;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TrolleyActivity extends BaseActivity2 implements CompoundButton.OnCheckedChangeListener {
	private MenuVO curmenuVO;
	private MenuVO pmenuVO;
	protected Dialog vPD = null;
	private String from = null;
	/**
	 * Only set when the intent has extras; onBoConfirmTrolley dereferences it on its confirm path,
	 * so that path relies on extras having been passed.
	 */
	private MenuVO productVO = null;//产品节点

	/**
	 * Menu code to the button list fetched for it; filled by initBtnPower only when a query
	 * returns a non-null list.
	 */
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null) {
			curmenuVO = (MenuVO) getIntent().getExtras().getSerializable(
					"menuVO");
			pmenuVO = (MenuVO) getIntent().getSerializableExtra("pmenuVO");
			from = getIntent().getStringExtra("FROM");
			productVO = PubTools.getProductVO("HMA6");
		}

		initBaseUI();
		initViews();
		initData();
	}

	protected void initViews() {
		TextView tv = (TextView) findViewById(R.id.img_title_more);
		tv.setVisibility(View.VISIBLE);
		tv.setText("删除");

		tv = (TextView) findViewById(R.id.tv_title);
		tv.setText("购物车");
	}

	@Override
	protected View createContentView() throws Exception {
		return getLayoutInflater().inflate(R.layout.mall_shopping, null);
	}

	protected void initData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// loadbtnflag is static and is set to true even when productVO is null or
					// nothing was stored, so later instances skip the query and reuse the static
					// btnListVO.
					if (!loadbtnflag && productVO != null) {
						initBtnPower(productVO);
					}
					loadbtnflag = true;
				} catch (Exception e) {
					return "F/" + PubTools.dealException(e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				initTrolleyData();
				initButtonState();
			}
		}.execute();
	}

	@Override
	protected void initEventListener() throws Exception {
		super.initEventListener();
		TrolleyMan.setCardView(getContentView());
		//全选
		((CheckBox) findViewById(R.id.selectAll)).setOnCheckedChangeListener(this);
		//删除
		findViewById(R.id.img_title_more).setOnClickListener(this);
		//确认
		findViewById(R.id.confirm).setOnClickListener(this);
		//返回
		findViewById(R.id.img_title_back).setOnClickListener(this);
		//暂存
		findViewById(R.id.tempcarsave).setOnClickListener(this);
		//询价
		findViewById(R.id.findprice).setOnClickListener(this);
	}
	
	protected void initButtonState() {
		// These calls only make the buttons visible when their codes are present in btnListVO;
		// nothing here hides them.
		ButtonVO findpricebtnvo = PubTools.getButtonVO(btnListVO, "FINDPRICE");
		if (!BillTools.isNull(findpricebtnvo)) {
			findViewById(R.id.findprice).setVisibility(View.VISIBLE);
		}
		
		ButtonVO tempcarsavebtnvo = PubTools.getButtonVO(btnListVO, "TEMPCARSAVE");
		if (!BillTools.isNull(tempcarsavebtnvo)) {
			findViewById(R.id.tempcarsave).setVisibility(View.VISIBLE);
		}
	}

	protected void initTrolleyData() {
		// The list is rebuilt from TrolleyMan on each call and a new adapter is made, so deletes
		// and price changes show up only after this runs again.
		ArrayList<Serializable> list = new ArrayList<Serializable>();
		list.addAll(TrolleyMan.getAllMaterial());
		TrolleyListAdpator adapter = new TrolleyListAdpator(null, TrolleyActivity.this, null, list);
		LinnearListView mListView = (LinnearListView) findViewById(R.id.material_list);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Recomputes the total after the list is rebuilt, so it covers the current materials and
		// selection.
		TrolleyMan.calcTotalMoney();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.img_title_more) {// 删除
			onBoDeleteTrolley();
		} else if (v.getId() == R.id.confirm) {
			onBoConfirmTrolley();
		} else if (v.getId() == R.id.img_title_back) {
			finish();
		} else if (v.getId() == R.id.findprice) {
			findprice();
		} else if (v.getId() == R.id.tempcarsave) {
			tempcarsave();
		}
	}
	
	protected void tempcarsave() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "正在暂存", true, false);
			}

			@Override
			protected String doInBackground(Void... args) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String, Object> headVO = new HashMap<String, Object>();
					// The sales organisation comes from the main organisation when one is set, and
					// otherwise falls back to the client's pk_org.
					if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
						headVO.put("pk_saleorg", ClientEnvironment.getInstance().getMainorgVO().getPk());
					else
						headVO.put("pk_saleorg", ClientEnvironment.getInstance().getPk_org());
					headVO.put("pk_customer", ClientEnvironment.getInstance().getCustVO().getPk());
					vo.setHeadVO(headVO);
					// Only selected materials are sent; with nothing selected the body is an empty
					// array.
					vo.setTableVO("body", getData().toArray(new HashMap[0]));
					qbVO.setQueryVOs(new BillVO[] { vo });
					HttpClientUtil.post(qbVO, "SHOPPING", "TEMPCARSAVE");
				} catch (Exception e) {
					return "F/" + PubTools.dealException(e);
				}
				return "S";
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Returns "S" on success; on failure the whole "F/..." text is shown, unlike
				// findprice, which strips the prefix.
				if (result.equals("S")) {
					ToastUtil.showToast(getContext(), "暂存成功");
				} else {
					ToastUtil.showToast(getContext(), result);
				}
				vPD.dismiss();
			}
		}.execute();
	}
	
	protected Context getContext() {
		return this;
	}
	
	/**
	 * 询价
	 */
	protected void findprice() {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(TrolleyActivity.this, "", "正在询价", true, false);
			}

			@Override
			protected Object doInBackground(Void... args) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String, Object> headVO = new HashMap<String, Object>();
					if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
						headVO.put("pk_saleorg", ClientEnvironment.getInstance().getMainorgVO().getPk());
					else
						headVO.put("pk_saleorg", ClientEnvironment.getInstance().getPk_org());
					headVO.put("pk_customer", ClientEnvironment.getInstance().getCustVO().getPk());
					vo.setHeadVO(headVO);
					vo.setTableVO("body", getData().toArray(new HashMap[0]));
					qbVO.setQueryVOs(new BillVO[] { vo });
					// The server reply is passed back as is and is later cast to QueryBillVO by
					// refreshTrolleyPrice.
					Object reobj = HttpClientUtil.post(qbVO, "SHOPPING", "FINDPRICE");
					return reobj;
				} catch (Exception e) {
					return "F/" + PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// Any String starting with "F/" is treated as an error, and the message after the
				// two-character prefix is shown.
				if (result instanceof String && ((String)result).startsWith("F/")) {
					ToastUtil.showToast(TrolleyActivity.this, result.toString().substring(2));
				} else {
					refreshTrolleyPrice(result);
				}
				vPD.dismiss();
			}

		}.execute();
	}

	private void refreshTrolleyPrice(Object obj) {
		// A null reply skips the price update, but the list is still rebuilt below.
		if (obj != null) {
			QueryBillVO qbVO = (QueryBillVO) obj;
			HashMap<String, Object>[] bodyVOs = qbVO.getQueryVOs()[0].getTableVO("body");
			if (bodyVOs != null && bodyVOs.length > 0) {
				ArrayList<MaterialVO> listMaterialVO = TrolleyMan
						.getAllSelectedMaterial();
				// Each returned row is matched against every selected material by pk_material, so
				// duplicate materials all get the same prices. For example, a row with pk_material
				// "A" and vdef29 "12.5" sets nprice to 12.5 on each selected material with
				// pk_material "A".
				for (int i = 0; i < bodyVOs.length; i++) {
					for (int j = 0; j < listMaterialVO.size(); j++) {
						Object pk_material = bodyVOs[i].get("pk_material");
						Object vdef26 = bodyVOs[i].get("vdef26");
						Object vdef29 = bodyVOs[i].get("vdef29");
						if (listMaterialVO.get(j).getHeadvo()
								.getPk_material().equals(pk_material)) {
							// Empty values leave the current price unchanged; a non-numeric value
							// makes parseDouble throw on the UI thread.
							if (!BillTools.isNull(vdef26)) {
								listMaterialVO.get(j).getHeadvo()
										.setNpolicyprice(Double.parseDouble(vdef26.toString()));
							}
							if (!BillTools.isNull(vdef29)) {
								listMaterialVO.get(j).getHeadvo()
								.setNprice(Double.parseDouble(vdef29.toString()));
							}
							// The whole returned row is kept on the material, even when neither
							// price field was set.
							listMaterialVO.get(j).setPriceVO(bodyVOs[i]);
						}
					}
				}
			}
		}
		initTrolleyData();
	}

	public ArrayList<Serializable> getData() {
		ArrayList<Serializable> list = new ArrayList<Serializable>();
		// Builds the bill body from selected materials only; each head VO becomes a map with
		// vostatus set to 2.
		ArrayList<MaterialVO> materialList = TrolleyMan.getAllSelectedMaterial();
		for (int i = 0; i < materialList.size(); i++) {
			MaterialVO materialVO = materialList.get(i);
			try {
				HashMap<String, Object> map = BillTools.transObjectToMap(materialVO.getHeadvo());
				map.put("vostatus", 2);
				list.add(map);
			} catch (Exception e) {
				PubTools.dealException(e);
			}
		}
		return list;
	}

	//全选
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Applies the select-all state both to the item checkboxes and to each material's assist
		// VO, so the visible state and the selection used by getData and the totals stay in step.
		for (int i = 0; i < TrolleyMan.getListSelectView().size(); i++) {
			TrolleyMan.getListSelectView().get(i).setChecked(isChecked);
		}
		for (int i = 0; i < TrolleyMan.getAllMaterial().size(); i++) {
			TrolleyMan.getMaterialAssistVO(TrolleyMan.getAllMaterial().get(i)).setSelected(isChecked);
		}
		TrolleyMan.calcTotalMoney();
	}

	// 删除购物车
	protected void onBoDeleteTrolley() {
		new AlertDialog.Builder(this, R.style.MyDialog2).setTitle("提示")
				.setItems(new String[] { "确认删除？" }, null)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only selected materials are removed; the list is then rebuilt from what
						// TrolleyMan still holds.
						TrolleyMan.deleteSelectMaterial();
						initTrolleyData();
					}
				}).setNegativeButton("取消", null).show();
	}
	
	// 确认购物车
	protected void onBoConfirmTrolley() {
		if (TrolleyMan.getAllSelectedMaterial().size() == 0) {
			ToastUtil.showToast(this, "未选择物料");
		}else {

			// When the screen was not opened from the parent menu whose code equals FROM, it
			// returns RESULT_OK to its caller and closes instead of opening the order screen.
			if (BillTools.isNull(from) || BillTools.isNull(pmenuVO) 
					|| !from.equals(pmenuVO.getMenucode())) {
				setResult(RESULT_OK);
				TrolleyActivity.this.finish();
			}else {
				/**单据类型为空时，先用菜单编码代替*/
				if (BillTools.isNull(productVO.getPk_billtype())) {
					// Uses the menu code as the bill type when none is set.
					productVO.setPk_billtype(productVO.getMenucode());
				}
				//按钮
				ButtonVO btnVO = PubTools.getButtonVO(btnListVO, "CONFIRM");
				MenuVO menuVO = new MenuVO ();
				Intent intent;
				// When a CONFIRM button was granted, its function code and linked menu open the
				// list screen; otherwise the dedicated confirm screen opens with fixed codes.
				if (btnVO != null) {
					intent = new Intent(TrolleyActivity.this, ListMallActivity.class);
					menuVO.setFunccode(btnVO.getFunccode());
					menuVO.setPk_billtype(btnVO.getFunccode());
					menuVO.setMenucode(btnVO.getLinkmenu());	
				}else {
					intent = new Intent(TrolleyActivity.this, MallTrolleyConfirmActivity.class);
					menuVO.setFunccode("M038");
					menuVO.setPk_billtype("M038");
					menuVO.setMenucode("M038");
				}

				intent.putExtra("pmenucode", productVO.getMenucode());
				intent.putExtra("pmenuname", productVO.getMenuname());
				intent.putExtra("pmenuVO", productVO);
				intent.putExtra("maintable", "Y");
				intent.putExtra("title", "订单确认");
				if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO())) {
					intent.putExtra("MAINORG", ClientEnvironment.getInstance().getMainorgVO().getPk());
				}
				menuVO.setMenuname("订单确认");
				intent.putExtra("menuVO", menuVO);
				// billstatus -1 and operatestatus 1 are passed to the next screen unchanged.
				intent.putExtra("billstatus", -1);
				intent.putExtra("operatestatus", 1);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Static, so the list loaded by one instance is shared by every later TrolleyActivity in the
	 * process.
	 */
	private static ButtonListVO btnListVO = null;
	private static boolean loadbtnflag = false;
	//初始化按钮权限
	private void initBtnPower(MenuVO menuVO) throws Exception {
		// 按钮控制
		if ("Y".equals(menuVO.getIsbuttonpower())) {
			// 按钮维护状态为Y时以按钮权限为准
			btnListVO = queryPowerBtnListVO(menuVO);
			if (btnListVO != null) {
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		} else if (isUseBtnReg()) {
			// 按钮维护状态不为Y且使用注册校验时，以按钮注册校验为准
			btnListVO = queryRegBtnListVO(menuVO);
			if (btnListVO != null) {
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		}
	}
	// 查询按钮权限
	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		// Returns the cached list when one exists, so the server is queried only while btnListVO
		// is null.
		return btnListVO != null ? btnListVO : (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");
	}
	// 查询按钮注册校验
	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
		return btnListVO != null ? btnListVO : (ButtonListVO) HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
	}
	// 默认开启按钮注册校验功能
	protected boolean isUseBtnReg() {
		// Subclasses can override this to return false, in which case menus without button power
		// get no button list.
		return true;
	}
}
