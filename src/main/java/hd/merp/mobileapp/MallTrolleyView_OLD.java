/*
 * Shows the shopping trolley as a list of the materials held by TrolleyMan, with select-all,
 * confirm, temporary-save and price-enquiry actions. The MenuVO constructor inflates the layout,
 * registers this view with TrolleyMan and wires the listeners. A background task then loads button
 * permissions before the list is filled and the optional buttons are revealed. Permissions sit in
 * static fields, so once a load succeeds every later instance reuses it. Temporary save and price
 * enquiry both post the selected materials, built by getData, to the server. A price reply is
 * written back into the TrolleyMan materials and the list is rebuilt.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import hd.merp.muap.R;
import hd.muap.pub.adapter.TrolleyListAdpator;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.ListMallActivity;
import hd.muap.ui.bill.MallTrolleyConfirmActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.LinnearListView;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.MaterialListVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click listener for the action buttons and as the checked-change listener for the
 * select-all box.
 */
public class MallTrolleyView_OLD extends LinearLayout implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{ 
	
	protected Dialog vPD = null;
	protected MenuVO productVO = null;
	
	/**
	 * Static, so the list loaded by the first instance is shared by later ones; both query methods
	 * return it directly once it is set.
	 */
	private static ButtonListVO btnListVO = null;//按钮权限listvo
	/**
	 * Set only when initBtnPower returns without throwing, so a failed load is tried again by the
	 * next instance's initData.
	 */
	private static boolean loadbtnflag = false;//是否已加载按钮权限
	
	/**
	 * Leaves the view empty, because only the MenuVO constructor inflates the layout and starts
	 * loading.
	 */
	public MallTrolleyView_OLD(Context context) {
		super(context);
	}

	public MallTrolleyView_OLD(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * productVO must be set before init, because initData passes it to initBtnPower and the
	 * confirm action reads its menu code and name.
	 */
	public  MallTrolleyView_OLD(Context context,MenuVO productVO) {
		super(context);
		this.productVO = productVO;
		init();
	}
	
	private void init(){
		addView(inflate(getContext(), R.layout.mall_shopping, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// Listeners are attached right after inflation, because findViewById only finds the
		// buttons once the layout has been added.
		initEventListener();
		initData();
	}		

	protected void initData(){
		// The permission lookup runs off the main thread because it may post over HTTP; its error
		// string is not used, and onPostExecute fills the list and the button state whether or not
		// the lookup worked.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try
				{
					if(!loadbtnflag){
						MallTrolleyView_OLD.this.initBtnPower(productVO);
					}
					loadbtnflag = true;
					return null;
				}
				catch(Exception ex){
					return "F/" + PubTools.dealException(ex);
				}
			}
			@Override
			protected void onPostExecute(String result) {
				// Both steps run on the main thread after the lookup, so initButtonState sees the
				// btnListVO that the lookup left behind.
				initTrolleyData();
				initButtonState();
			}
		}.execute();
	}
	protected void initEventListener(){
		// Hands this view to TrolleyMan, which holds the trolley's materials and selection state
		// for every method here.
		TrolleyMan.setCardView(this);
		((CheckBox)(this.findViewById(R.id.selectAll))).setOnCheckedChangeListener(this);

		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.tempcarsave).setOnClickListener(this);
		findViewById(R.id.findprice).setOnClickListener(this);
	}

	// 有询价、暂存按钮权限时才显示对应按钮
	protected void initButtonState() {
		// Each optional button is shown only when the permission list has an entry for its code;
		// otherwise it keeps the visibility set in the layout.
		ButtonVO findpricebtnvo = PubTools.getButtonVO( btnListVO , "FINDPRICE");
		if(!BillTools.isNull(findpricebtnvo))
			findViewById(R.id.findprice).setVisibility(View.VISIBLE);
		ButtonVO tempcarsavebtnvo = PubTools.getButtonVO( btnListVO , "TEMPCARSAVE");
		if(!BillTools.isNull(tempcarsavebtnvo))
			findViewById(R.id.tempcarsave).setVisibility(View.VISIBLE);
	}
	
	
	protected void initTrolleyData() {
		// Copies the current TrolleyMan materials into a new list, so each call rebinds the
		// adapter to the latest contents, for example after a delete or a price refresh.
		ArrayList<Serializable> pageData = new ArrayList<Serializable>();
		pageData.addAll(TrolleyMan.getAllMaterial());
	
		TrolleyListAdpator adapter = new TrolleyListAdpator(null,getContext(),this.findViewById(R.id.bottomtotal),pageData );
		
		LinnearListView mListView = (LinnearListView) this.findViewById(R.id.material_list);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// The total is recomputed after the list is rebound, so it matches the rows just shown.
		TrolleyMan.calcTotalMoney();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.img_title_more){
			onBoDeleteTrolley();
		}else if(v.getId() == R.id.confirm){
			onBoConfirmTrolley();
		}else if(v.getId() == R.id.findprice){
			findprice();
		}else if(v.getId() == R.id.tempcarsave){
			tempcarsave();
		}
	}
	
	protected void tempcarsave() {
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "",
						"正在暂存", true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Builds one bill whose head carries the sale organisation and the customer,
					// and whose body table holds one map for each selected material.
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String, Object> headVO = new HashMap<String, Object>();
					// The main organisation's key is used when one is set; otherwise the client's
					// default organisation key is used.
					if(!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
						headVO.put("pk_saleorg",
								ClientEnvironment.getInstance().getMainorgVO().getPk());
					else 
						headVO.put("pk_saleorg",
								ClientEnvironment.getInstance().getPk_org());
				
					// An exception here or during the post, such as a missing customer, is caught
					// and returned as an F/ string, which is then shown as a toast.
					headVO.put("pk_customer", ClientEnvironment.getInstance().getCustVO().getPk());
					vo.setHeadVO(headVO);
					vo.setTableVO("body", getData().toArray(new HashMap[0]) );
					qbVO.setQueryVOs(new BillVO[] { vo});
					HttpClientUtil.post(qbVO , "SHOPPING", "TEMPCARSAVE");		
					
					return "S";
				} catch (Exception ex) {
					return "F/" + PubTools.dealException(ex);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Any result other than S is the error text, and it is shown with its F/ prefix
				// still attached.
				if(result.equals("S"))
					ToastUtil.showToast(getContext(), "暂存成功");
					else
					ToastUtil.showToast(getContext(), result);
				vPD.dismiss();
			}
		}.execute();
	}

	protected void findprice() {
		
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "",
						"正在询价", true, false);
			}

			@Override
			protected Object doInBackground(Void... params) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String, Object> headVO = new HashMap<String, Object>();
					if(!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
						headVO.put("pk_saleorg",
								ClientEnvironment.getInstance().getMainorgVO().getPk());
					else 
						headVO.put("pk_saleorg",
								ClientEnvironment.getInstance().getPk_org());
				
					headVO.put("pk_customer", ClientEnvironment.getInstance().getCustVO().getPk());
					vo.setHeadVO(headVO);
					vo.setTableVO("body", getData().toArray(new HashMap[0]) );
					qbVO.setQueryVOs(new BillVO[] { vo});
					// The reply is returned unchanged; onPostExecute tells it apart from an error
					// by the F/ prefix on a String.
					Object resobj = HttpClientUtil.post(qbVO , "SHOPPING", "FINDPRICE");
				
					return resobj;
				} catch (Exception ex) {
					return "F/" + PubTools.dealException(ex);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// An error string loses its two-character F/ prefix; any other result, null
				// included, goes to refreshTrolleyPrice.
				if(result instanceof String && result.toString().startsWith("F/"))
					ToastUtil.showToast(getContext(), result.toString().substring(2));
				else
					refreshTrolleyPrice(result);
				vPD.dismiss();
			}
		}.execute();
		
	}
	
	private void refreshTrolleyPrice(Object obj){
		if(obj != null)
		{
			// Only the first bill of the reply is read, and its body rows are matched to the
			// selected materials by pk_material.
			QueryBillVO qbVO = (QueryBillVO) obj;
			HashMap<String,Object>[] bodyVOs = qbVO.getQueryVOs()[0].getTableVO("body");
			if(bodyVOs!=null && bodyVOs.length >0 ){
				ArrayList<MaterialVO> listMaterialVO = TrolleyMan.getAllSelectedMaterial();
				// Every reply row is checked against every selected material, so a row updates
				// each selected material with that pk_material; for example, 3 rows and 5
				// materials make 15 comparisons.
				for(int i=0 ; i<bodyVOs.length ;i++ ){
					for(int j=0 ; j<listMaterialVO.size() ;j++ ){
						Object pk_material = bodyVOs[i].get("pk_material");
						Object vdef26 = bodyVOs[i].get("vdef26");  //政策价
						Object vdef29 = bodyVOs[i].get("vdef29"); //价格
						if (listMaterialVO.get(j).getHeadvo().getPk_material().equals(pk_material)) {
							// Prices are parsed from their string form, and an empty value leaves
							// the stored price as it was.
							if (!BillTools.isNull(vdef26)) {
								listMaterialVO.get(j).getHeadvo().setNpolicyprice(Double.parseDouble(vdef26.toString()));
							}
							if (!BillTools.isNull(vdef29)) {
								listMaterialVO.get(j).getHeadvo().setNprice(Double.parseDouble(vdef29.toString() ));
							}
							// The whole reply row is also kept on the material, beside the two
							// parsed prices.
							listMaterialVO.get(j).setPriceVO(bodyVOs[i]);
						}
					}
				}
			}
		}
		// Runs even when the reply is null, so the list is always rebuilt from TrolleyMan after an
		// enquiry.
		this.initTrolleyData();
	}
	
	/**
	 * Turns each selected material's head into a map marked with vostatus 2; a material whose
	 * conversion throws is passed to dealException and skipped, so the list can be shorter than
	 * the selection.
	 */
	public ArrayList<Serializable> getData() {
		ArrayList<Serializable> list = new ArrayList<Serializable>();
		ArrayList<MaterialVO> listMaterialVO = TrolleyMan.getAllSelectedMaterial();
		for(int i=0 ; i<listMaterialVO.size() ;i++ ){
			MaterialVO materialVO = listMaterialVO.get(i);
			try {
				 HashMap<String, Object> trolleyVO = BillTools.transObjectToMap(materialVO.getHeadvo());
				 trolleyVO.put("vostatus",2);
				 list.add(trolleyVO);
			} catch (Exception e) {
				PubTools.dealException(e);
			}
			
		}
		return list;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean check) {
		int i = 0;
		for (i = 0; i < TrolleyMan.getListSelectView().size(); i++) {
			TrolleyMan.getListSelectView().get(i).setChecked(check);
		}
		for (i = 0; i < TrolleyMan.getAllMaterial().size(); i++) {
			TrolleyMan.getMaterialAssistVO(TrolleyMan.getAllMaterial().get(i)).setSelected(check);
		}
		TrolleyMan.calcTotalMoney();
	}

	protected void onBoDeleteTrolley() {
		TrolleyMan.deleteSelectMaterial();
		this.initTrolleyData();
	}
	
	protected void onBoConfirmTrolley() {
		// Confirming needs at least one selected material; otherwise only a toast is shown.
		if (TrolleyMan.getAllSelectedMaterial().size() == 0) {
			ToastUtil.showToast(getContext(),"未选择物料");
		}else{
			// When productVO has no bill type, its menu code is used, and this changes the MenuVO
			// object that was passed in.
			if(BillTools.isNull(productVO.getPk_billtype()) )
				productVO.setPk_billtype(productVO.getMenucode());
			
			Intent intent = null;
			ButtonVO btnVO = PubTools.getButtonVO( btnListVO , "CONFIRM");
			MenuVO menuVO = new MenuVO();
			// If a CONFIRM permission exists, the target activity and menu codes come from that
			// button; otherwise MallTrolleyConfirmActivity and the fixed M038 codes are used.
			if (btnVO != null) {
				intent = new Intent(getContext(), ListMallActivity.class);
				menuVO.setFunccode(btnVO.getFunccode());
				menuVO.setPk_billtype(btnVO.getFunccode());
				menuVO.setMenucode(btnVO.getLinkmenu());
			}else {
				intent = new Intent(getContext(), MallTrolleyConfirmActivity.class);
				menuVO.setFunccode("M038");
				menuVO.setPk_billtype("M038");
				menuVO.setMenucode("M038");
			}
			intent.putExtra("pmenucode", productVO.getMenucode());//传父菜单的MENUCODE
			intent.putExtra("pmenuname", productVO.getMenuname());//传父菜单的MENUNAME
			intent.putExtra("pmenuVO", productVO);// 最顶层的菜单
			intent.putExtra("maintable", "Y");//是否主表
			intent.putExtra("title", "订单确认");
			if(!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()))
				intent.putExtra("MAINORG",ClientEnvironment.getInstance().getMainorgVO().getPk()); //主组织
			menuVO.setMenuname("订单确认");
			intent.putExtra("menuVO",menuVO );
			intent.putExtra("billstatus", -1);
			intent.putExtra("operatestatus", 1);
						
			getContext().startActivity(intent);
		}

	}
	
	private void initBtnPower(MenuVO menuVO) throws Exception {
		// 按钮权限 项目是否使用按钮权限化
		if ("Y".equals(menuVO.getIsbuttonpower())) {
			// The result is stored in the static btnListVO and also cached under the menu code in
			// the per-instance btnMap.
			btnListVO = queryPowerBtnListVO( menuVO);
			if(btnListVO != null)
				btnMap.put(menuVO.getMenucode(), btnListVO);
		} else if (isUseBtnReg()) {
			btnListVO = queryRegBtnListVO( menuVO);
			if(btnListVO != null)
				btnMap.put(menuVO.getMenucode(), btnListVO);
		}
	}

	// 按菜单编码缓存的按钮列表
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();

	protected ButtonListVO queryPowerBtnListVO( MenuVO menuVO)
			throws Exception {
		// Once a list has been loaded, it is returned without sending another request.
		if(btnListVO != null)
			return btnListVO;
		else	
			return (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");
	}
	
	protected ButtonListVO queryRegBtnListVO( MenuVO menuVO)
			throws Exception {
		if(btnListVO != null)
			return btnListVO;
		else
			return (ButtonListVO) HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
	}

	/**
	 * Subclasses can override this to return false and skip the BTNREG lookup.
	 */
	protected boolean isUseBtnReg() {
		return true;
	}
	
	private HashMap<String, MaterialListVO> mlistvoMap = new HashMap<String, MaterialListVO>();

}
