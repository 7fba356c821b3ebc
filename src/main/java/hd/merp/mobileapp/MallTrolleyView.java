package hd.merp.mobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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
import hd.vo.muap.pub.MaterialListVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class MallTrolleyView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Shared by all instances: once filled, queryPowerBtnListVO and queryRegBtnListVO return it
	 * without a request, and initButtonState and onBoConfirmTrolley read it.
	 */
	private static ButtonListVO btnListVO = null;
	/**
	 * Also static; it is set only after initBtnPower returns without throwing, so later views skip
	 * the permission lookup, while a throw leaves it false and the next load retries.
	 */
	private static boolean loadbtnflag = false;

	/**
	 * Progress dialog used by tempcarsave, findpriceSelect and findprice; each shows it in
	 * onPreExecute and dismisses it in onPostExecute.
	 */
	protected Dialog vPD = null;

	protected MenuVO productVO = null;

	/**
	 * Stored trolley from the last TEMPCARQUERY; initTrolleyData reads it on every rebuild,
	 * including after a delete, without querying again.
	 */
	private QueryBillVO tempData = null;
	/**
	 * Button lists keyed by menu code, filled by initBtnPower alongside btnListVO.
	 */
	protected HashMap<String,ButtonListVO> btnMap = new HashMap<>();

	private HashMap<String, MaterialListVO> mlistvoMap = new HashMap<>();
	private AlertDialog queryDialog = null;
	/**
	 * Header chosen in the price dialog and set by onPriceSelectOK; findprice copies it as the
	 * request header and refreshTrolleyPrice reads the order-type and transport names from it.
	 */
	HashMap<String,Object> mapVO= null;
	/**
	 * For each group key (organization pk followed by customer pk), the header findprice sent;
	 * read for the "other" label in initTrolleyData, for the dialog defaults in findpriceSelect
	 * and as aggVO in onBoConfirmTrolley.
	 */
	HashMap<String,HashMap<String,Object>> ttmap = new HashMap<>();
	/**
	 * Only the MenuVO constructor calls init; this one and the AttributeSet one leave the view
	 * empty, with no listeners, title or data.
	 */
	public MallTrolleyView(Context context) {
		super(context);
	}

	public MallTrolleyView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public MallTrolleyView(Context context, MenuVO vmenuVO) {
		super(context);
		productVO = vmenuVO;
		this.init();
	}

	/**
	 * Needs productVO already set, since the title reads its menu name, and the layout must be
	 * added before any findViewById below or in initEventListener.
	 */
	private void init() {
		addView(inflate(getContext(), R.layout.mall_shopping_multigroup, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView title = (TextView) this.findViewById(R.id.tv_title);
		title.setText(productVO.getMenuname());
		findViewById(R.id.img_title_back).setVisibility(View.GONE);
		this.initEventListener();
		this.initData();
	}

	protected void initData() {
		// Network calls run in doInBackground; the list and buttons are built in onPostExecute on
		// the UI thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					if (!loadbtnflag) {
						initBtnPower(productVO);
					}
					loadbtnflag = true;

					queryTempData();

				} catch (Exception ex) {
					return "F/" + PubTools.dealException(ex);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String str) {
				// Runs even when doInBackground returned an "F/" error string, so the trolley is
				// rebuilt from whatever tempData currently holds, which may be null or left over
				// from an earlier load; the error is shown first.
				if (str != null)
					ToastUtil.showToast(MallTrolleyView.this.getContext(), str.substring(2));
				initTrolleyData();
				initButtonState();
			}
		}.execute();
	}

	protected void queryTempData() throws Exception{
		// Posts no payload; a null result leaves tempData null, so initTrolleyData skips both
		// stored-bill passes and shows only the current group.
		tempData = (QueryBillVO) HttpClientUtil.post(null, "SHOPPING", "TEMPCARQUERY");
	}

	protected void initEventListener() {
		// Registers this view with TrolleyMan; reselect and refreshTrolleyPrice later register the
		// bottomtotal view instead.
		TrolleyMan.setCardView(this);
		CheckBox selectAll = (CheckBox) findViewById(R.id.selectAll);
		selectAll.setOnCheckedChangeListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.tempcarsave).setOnClickListener(this);
		findViewById(R.id.findprice).setOnClickListener(this);
		TextView moreView = (TextView) findViewById(R.id.img_title_more);
		// The label text doubles as the collapse state that onBoExpand reads.
		moreView.setText("全部折叠");
		moreView.setVisibility(View.VISIBLE);
		moreView.setOnClickListener(this);
	}

	protected void initButtonState() {
		// 按按钮权限显示询价和暂存按钮
		ButtonVO findpricebtnvo = PubTools.getButtonVO(btnListVO, "FINDPRICE");
		// Visibility is only ever set to VISIBLE here, so a button missing from btnListVO keeps
		// the visibility the layout gives it.
		if (!BillTools.isNull(findpricebtnvo)) {
			findViewById(R.id.findprice).setVisibility(View.VISIBLE);
		}
		ButtonVO tempcarsavebtnvo = PubTools.getButtonVO(btnListVO, "TEMPCARSAVE");
		if (!BillTools.isNull(tempcarsavebtnvo)) {
			findViewById(R.id.tempcarsave).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the list in three passes: stored bills are loaded into TrolleyMan, then the current
	 * organization+customer group goes first, then the other stored groups follow. Each
	 * BillGroupPJVO header is followed by the MaterialVO rows whose org+customer equal its id.
	 */
	protected void initTrolleyData() {
		//将产品数据库转化成购物车需要的
		//组织和客户的分组
		ArrayList<Serializable> list = new ArrayList<>();
		// titleMap holds one header per key; materialListMap marks keys where at least one
		// material was added, so a header with no rows is not listed in the later pass.
		HashMap<String,BillGroupPJVO> titleMap = new HashMap<>();
		HashMap<String,String> materialListMap = new HashMap<>();
		//暂存的
		if (tempData != null) {
			BillVO[] zcvos = tempData.getQueryVOs();
			for (int i = 0; i < zcvos.length; i++) {
				BillGroupPJVO titleVO = new BillGroupPJVO();
				titleVO.setVo(zcvos[i].getHeadVO());
				// Plain concatenation: a missing value appears as "null", e.g. org A1 with no
				// customer gives "A1null". The material key built from
				// getPk_org()+getPk_customer() also turns null into "null", so the two still
				// match.
				String key = "" + zcvos[i].getHeadVO().get("pk_saleorg") + zcvos[i].getHeadVO().get("pk_customer");
				titleVO.setId(key);
				// "other" shows the order-type and transport names from the last inquiry for this
				// group, joined by a comma.
				if (ttmap.containsKey(key)) {
					zcvos[i].getHeadVO().put("other",ttmap.get(key).get("ctrantypeid_name")+","+ttmap.get(key).get("ctransporttypeid_name"));
				}
				titleMap.put(key,titleVO);

				try {
					ArrayList<Serializable> listObj = BillTools.transMapToObject(zcvos[i].getTableVO("body"), MaterialVO.class);
					for (int j = 0; j < listObj.size(); j++) {
						MaterialVO mvo = (MaterialVO)listObj.get(j);
						// Rows without a cunitid_name are skipped; when the sales unit name is
						// missing, the assist unit is copied in as the sales unit.
						if (!BillTools.isNull(mvo.getCunitid_name())) {
							if (BillTools.isNull(mvo.getCsaleunitid_name())) {
								mvo.setCsaleunitid(mvo.getCastunitid());
								mvo.setCsaleunitid_name(mvo.getCastunitid_name());
							}
							hd.vo.muap.pub.MaterialVO materialVO = PubTools.changeToTrolleyMaterial(mvo);
							// Objects.toString with a null default keeps a missing pk as null
							// instead of the text "null".
							materialVO.getHeadvo().setPk_org(Objects.toString(zcvos[i].getHeadVO().get("pk_saleorg"), null));
							materialVO.getHeadvo().setPk_customer(Objects.toString(zcvos[i].getHeadVO().get("pk_customer"), null));
							// Only materials with both an assist unit name and a measdoc name
							// reach TrolleyMan and mark their key in materialListMap.
							if (!BillTools.isNull(materialVO.getHeadvo().getCastunitid_name()) && !BillTools.isNull(materialVO.getHeadvo().getMeasdoc_name())) {
								if (!materialListMap.containsKey(key)) {
									materialListMap.put(key,key);
								}
								// Passes back whatever selection TrolleyMan already reports for
								// this material.
								TrolleyMan.add(materialVO,TrolleyMan.isSelected(materialVO));
							}
						}
					}
				} catch (Exception e){
					PubTools.dealException(e);
				}
			}
		}

		//当前销售组织和客户的
		if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO()) && !BillTools.isNull(ClientEnvironment.getInstance().getCustVO())) {
			BillGroupPJVO titleVO = new BillGroupPJVO();
			HashMap<String,Object> titlemap = new HashMap<>();
			titlemap.put("pk_saleorg",ClientEnvironment.getInstance().getMainorgVO().getPk());
			titlemap.put("pk_saleorg_code",ClientEnvironment.getInstance().getMainorgVO().getCode());
			titlemap.put("pk_saleorg_name",ClientEnvironment.getInstance().getMainorgVO().getName());
			titlemap.put("pk_customer",ClientEnvironment.getInstance().getCustVO().getPk());
			titlemap.put("pk_customer_code",ClientEnvironment.getInstance().getCustVO().getCode());
			titlemap.put("pk_customer_name",ClientEnvironment.getInstance().getCustVO().getName());

			String key = ""+titlemap.get("pk_saleorg") + titlemap.get("pk_customer");
			titleVO.setId(key);
			if (ttmap.containsKey(key)) {
				titlemap.put("other",ttmap.get(key).get("ctrantypeid_name")+","+ttmap.get(key).get("ctransporttypeid_name"));
			}
			titleVO.setVo(titlemap);
			list.add(titleVO);
			for (int j = 0; j < TrolleyMan.getAllMaterial().size(); j++) {
				MaterialHVO materialHVO = ((hd.vo.muap.pub.MaterialVO) TrolleyMan.getAllMaterial().get(j)).getHeadvo();
				if (key.equals(materialHVO.getPk_org()+materialHVO.getPk_customer())) {
					list.add(TrolleyMan.getAllMaterial().get(j));
				}
			}
			// E.g. key A1C9 with no matching TrolleyMan rows leaves list as [header], so it is
			// emptied.
			if (list.size() == 1) {//只有一个标题名称说明筛选不到数据
				list.clear();
			}
			// Removing the current key keeps the later pass from adding this group a second time.
			titleMap.remove(key);
		}
		if (tempData != null) {
			BillVO[] zcvos = tempData.getQueryVOs();
			for (int i = 0; i < zcvos.length; i++) {
				String key = ""+zcvos[i].getHeadVO().get("pk_saleorg") + zcvos[i].getHeadVO().get("pk_customer");
				// With no main organization, every stored group with materials is listed;
				// otherwise only groups whose pk_saleorg equals the main organization's pk are
				// listed.
				if (BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO())) {
					if (titleMap.containsKey(key)) {
						if (materialListMap.containsKey(key)) {
							list.add(titleMap.get(key));
							for (int j = 0; j < TrolleyMan.getAllMaterial().size(); j++) {
								MaterialHVO materialHVO = ((hd.vo.muap.pub.MaterialVO) TrolleyMan.getAllMaterial().get(j)).getHeadvo();
								if (key.equals(materialHVO.getPk_org()+materialHVO.getPk_customer())) {
									list.add(TrolleyMan.getAllMaterial().get(j));
								}
							}
						}
					}
				} else {
					if (ClientEnvironment.getInstance().getMainorgVO().getPk().equals(zcvos[i].getHeadVO().get("pk_saleorg"))) {
						if (titleMap.containsKey(key)) {
							if (materialListMap.containsKey(key)) {
								list.add(titleMap.get(key));
								for (int j = 0; j < TrolleyMan.getAllMaterial().size(); j++) {
									MaterialHVO materialHVO = ((hd.vo.muap.pub.MaterialVO) TrolleyMan.getAllMaterial().get(j)).getHeadvo();
									if (key.equals(materialHVO.getPk_org()+materialHVO.getPk_customer())) {
										list.add(TrolleyMan.getAllMaterial().get(j));
									}
								}
							}
						}
					} 
				}
			}
		}

		// A new adapter replaces the old one on every rebuild.
		RecyclerView mListView = (RecyclerView) this.findViewById(R.id.material_list);
		mListView.setLayoutManager(new LinearLayoutManager(getContext()));
		MaterialListRecyclerAdpator adapter = new MaterialListRecyclerAdpator(null, MallTrolleyView.this.getContext(), findViewById(R.id.bottomtotal), list);
		adapter.setBselect(true);
		adapter.setBpolicyprice(true);
		adapter.setBprotoclprice(true);
		adapter.setBzcflag(true);
		adapter.setBmultimeasEdit(true);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Totals are recomputed only after the new adapter is in place.
		TrolleyMan.calcTotalMoney();
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_title_more) {
			onBoExpand(v);
		} else if (v.getId() == R.id.confirm) {
			this.onBoConfirmTrolley();
		} else if (v.getId() == R.id.findprice) {
			findpriceSelect();
		} else if (v.getId() == R.id.tempcarsave) {
			this.tempcarsave();
		}
	}

	protected void onBoExpand(View v) {
		TextView moreView = (TextView) v;
		// Toggles on the current label: while it reads 全部折叠, all groups collapse and the label
		// flips to 全部展开, and the reverse.
		if (moreView.getText().equals("全部折叠")) {
			RecyclerView mListView = (RecyclerView) this.findViewById(R.id.material_list);
			MaterialListRecyclerAdpator adapter = (MaterialListRecyclerAdpator) mListView.getAdapter();
			adapter.expandAll(false);
			moreView.setText("全部展开");
		} else {
			RecyclerView mListView = (RecyclerView) this.findViewById(R.id.material_list);
			MaterialListRecyclerAdpator adapter = (MaterialListRecyclerAdpator) mListView.getAdapter();
			adapter.expandAll(true);
			moreView.setText("全部折叠");
		}
	}

	/**
	 * doInBackground returns a QueryBillVO reply, the "S" marker or an "F/" error string, and
	 * onPostExecute branches on which one it got.
	 */
	protected void tempcarsave() {
		//暂存购物车
		new AsyncTask<Void,Void,Object>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shown before the request and dismissed at the end of onPostExecute.
				vPD = PubTools.show(MallTrolleyView.this.getContext(), "", "正在暂存", true, false);
			}
			@Override
			protected Object doInBackground(Void... params) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String,Object> headVO = new HashMap<>();
					// The header defaults to the main organization, or to ClientEnvironment's
					// pk_org when there is none, plus the customer if set; both are replaced by
					// the first selected row's pk_org and pk_customer below.
					if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO())) {
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getMainorgVO().getPk());
					} else {
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getPk_org());
					}
					if (!BillTools.isNull(ClientEnvironment.getInstance().getCustVO())) {
						headVO.put("pk_customer",ClientEnvironment.getInstance().getCustVO().getPk());
					}
					vo.setHeadVO(headVO);
					ArrayList<HashMap<String,Object>> selData = getData();
					if (selData != null && selData.size() != 0) {
						String key = null;
						for (int i = 0; i < selData.size(); i++) {
							HashMap materialVO = selData.get(i);
							String temp_key =""+materialVO.get("pk_org")+materialVO.get("pk_customer");
							if(i == 0){
								key = temp_key;
								headVO.put("pk_saleorg",materialVO.get("pk_org"));
								headVO.put("pk_customer",materialVO.get("pk_customer"));
							}
							// All selected rows must share the first row's key; e.g. A1C9 followed
							// by A2C9 returns an error and nothing is sent.
							if(!key.equals(temp_key)){
								return "F/请选择相同销售组织和客户的物料";
							}
						}
						vo.setTableVO("body",selData.toArray(new HashMap[0]));
						qbVO.setQueryVOs(new BillVO[]{vo});
						Object resObj = HttpClientUtil.post(qbVO, "SHOPPING", "TEMPCARSAVE");
						// A null reply counts as success and is passed on as "S".
						if (resObj == null) {
							resObj = "S";
						}
						return resObj;
					} else {
						return "F/未选择数据";
					}
				}catch (Exception ex) {
					return "F/" + PubTools.dealException(ex);
				}
			}

			@Override
			protected void onPostExecute(Object str) {
				// A QueryBillVO reply carries the saved rows; each row's pk_cardata is written
				// onto the selected material found by pk_saleorg+pk_customer+pk_material.
				if (str instanceof QueryBillVO) {
					ToastUtil.showToast(MallTrolleyView.this.getContext(),"暂存成功");
					if (str != null) {
						HashMap<String,Object> bodyVOs[] = ((QueryBillVO)str).getQueryVOs()[0].getTableVO("body");
						for (int i = 0; i < bodyVOs.length; i++) {
							String key2 = ""+bodyVOs[i].get("pk_saleorg")+bodyVOs[i].get("pk_customer")+bodyVOs[i].get("pk_material");
							hd.vo.muap.pub.MaterialVO materialVO = TrolleyMan.getSelectMaterialByKey(key2);
							materialVO.getHeadvo().setPk_cardata(bodyVOs[i].get("pk_cardata").toString());
						}
						RecyclerView listView = (RecyclerView) MallTrolleyView.this.findViewById(R.id.material_list);
						listView.getAdapter().notifyDataSetChanged();
					}
				} else if (str.toString().equals("S")) {
					// The "S" marker produced for a null reply.
					ToastUtil.showToast(MallTrolleyView.this.getContext(),"暂存成功");
				} else {
					// Any other string is an "F/" error, shown with the prefix stripped.
					ToastUtil.showToast(MallTrolleyView.this.getContext(),str.toString().substring(2));
				}
				vPD.dismiss();
			}
		}.execute();
	}

	/**
	 * First step of the price inquiry: posts the selected rows to FINDPRICESELECT, caches the
	 * returned order types and transport modes as reference data, and opens a dialog whose two
	 * fields default to them.
	 */
	protected void findpriceSelect(){
		//询价
		new AsyncTask<Void,Void,Object>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(MallTrolleyView.this.getContext(), "", "正在询价", true, false);
			}
			@Override
			protected Object doInBackground(Void... params) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String,Object> headVO = new HashMap<>();
					// The header and the same-group check work as in tempcarsave; only the action
					// name differs.
					if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO())) {
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getMainorgVO().getPk());
					} else {
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getPk_org());
					}
					if (!BillTools.isNull(ClientEnvironment.getInstance().getCustVO())) {
						headVO.put("pk_customer",ClientEnvironment.getInstance().getCustVO().getPk());
					}
					vo.setHeadVO(headVO);
					ArrayList<HashMap<String,Object>> selData = getData();
					if (selData != null && selData.size() != 0) {
						String key = null;
						for (int i = 0; i < selData.size(); i++) {
							HashMap materialVO = selData.get(i);
							String temp_key =""+materialVO.get("pk_org")+materialVO.get("pk_customer");
							if(i == 0){
								key = temp_key;
								headVO.put("pk_saleorg",materialVO.get("pk_org"));
								headVO.put("pk_customer",materialVO.get("pk_customer"));
							}
							if(!key.equals(temp_key)){
								return "F/请选择相同销售组织和客户的物料";
							}
						}
						vo.setTableVO("body",selData.toArray(new HashMap[0]));
						qbVO.setQueryVOs(new BillVO[]{vo});
						Object resobj = HttpClientUtil.post(qbVO, "SHOPPING", "FINDPRICESELECT");
						return resobj;
					} else {
						return "F/未选择数据";
					}
				} catch (Exception ex) {
					return "F/" + PubTools.dealException(ex);
				}
			}

			@Override
			protected void onPostExecute(Object str) {
				vPD.dismiss();
				// A null reply is reported as no order types or transport modes received.
				if (BillTools.isNull(str)) {
					ToastUtil.showToast(MallTrolleyView.this.getContext(), "未获取到订单类型和运输方式");
				} else if (str instanceof String && ((String) str).startsWith("F/")) {
					ToastUtil.showToast(MallTrolleyView.this.getContext(), ((String) str).substring(2));
				} else {
					QueryBillVO qbVO = (QueryBillVO)str;
					HashMap<String, Object>[] transportVOs = qbVO.getQueryVOs()[0].getTableVO("transport");
					HashMap<String, Object>[] trantypeVOs = qbVO.getQueryVOs()[0].getTableVO("trantype");
					String pk_transport = null;
					String pk_trantype = null;
					// Each transport row becomes an MDefDocVO shown as code and name, cached under
					// "transport" for the dialog's reference field; the first row is the default.
					if (transportVOs != null) {
						MDefDocVO[] docVOs = new MDefDocVO[transportVOs.length];
						for (int i = 0; i < transportVOs.length; i++) {
							docVOs[i] = new MDefDocVO();
							docVOs[i].setCode(transportVOs[i].get("code").toString());
							docVOs[i].setName(transportVOs[i].get("name").toString());
							docVOs[i].setPk(transportVOs[i].get("PK").toString());
							docVOs[i].setShowvalue(docVOs[i].getCode()+" "+docVOs[i].getName());
							if (i == 0) {
								pk_transport = docVOs[i].getPk();
							}
						}
						RefCacheData.getInstance(MallTrolleyView.this.getContext()).initRefData(null, "transport", docVOs);
					}
					if (trantypeVOs != null) {
						MDefDocVO[] docVOs = new MDefDocVO[trantypeVOs.length];
						for (int i = 0; i < trantypeVOs.length; i++) {
							docVOs[i] = new MDefDocVO();
							docVOs[i].setCode(trantypeVOs[i].get("code").toString());
							docVOs[i].setName(trantypeVOs[i].get("name").toString());
							docVOs[i].setPk(trantypeVOs[i].get("PK").toString());
							docVOs[i].setShowvalue(docVOs[i].getCode()+" "+docVOs[i].getName());
							if (i == 0) {
								pk_trantype = docVOs[i].getPk();
							}

							// def1 of each order type holds its linked transport pk, and the first
							// order type's link overrides the first-transport default.
							Object transport_pk_transporttype = trantypeVOs[i].get("transport_pk_transporttype");
							if (!BillTools.isNull(transport_pk_transporttype)) {
								if(i == 0){
									pk_transport = transport_pk_transporttype.toString();
								}
								docVOs[i].setDef1(transport_pk_transporttype.toString());
							}
						}
						RefCacheData.getInstance(MallTrolleyView.this.getContext()).initRefData(null, "trantype", docVOs);
					}

					//判断该物料交易条款是否存在
					String key =""+qbVO.getQueryVOs()[0].getHeadVO().get("pk_saleorg") + qbVO.getQueryVOs()[0].getHeadVO().get("pk_customer");
					// Terms already picked for this group in an earlier inquiry replace both
					// defaults.
					HashMap<String,Object> oldtmap = ttmap.get(key);
					if (!BillTools.isNull(oldtmap)) {
						pk_transport = oldtmap.get("ctransporttypeid").toString();
						pk_trantype = oldtmap.get("ctrantypeid").toString();
					}
					MenuVO menuVO = new MenuVO();

					// Builds an in-memory template of two head fields, stored under bill type
					// FINDPRICE, the same pk_billtype that the menuVO handed to CardCellView
					// carries.
					menuVO.setPk_billtype("FINDPRICE");

					BillTempletVO templetVO = new BillTempletVO();
					BillTempletBVO tbVO1 = new BillTempletBVO();
					tbVO1.setPos(0);
					tbVO1.setTabcode("head");
					tbVO1.setTabname("表头");
					tbVO1.setItemcode("ctrantypeid");
					tbVO1.setItemname("订单类型");
					tbVO1.setRefdata("trantype");
					tbVO1.setDatatype(5);
					tbVO1.setIscardshow(true);
					tbVO1.setDefaultvalue(pk_trantype);
					// The edit formula names def1, which holds the transport pk linked to each
					// order type as set above.
					tbVO1.setEditformulas("ctransporttypeid->$def1");
					BillTempletBVO tbVO2 = new BillTempletBVO();
					tbVO2.setPos(0);
					tbVO2.setTabcode("head");
					tbVO2.setTabname("表头");
					tbVO2.setItemcode("ctransporttypeid");
					tbVO2.setItemname("运输方式");
					tbVO2.setRefdata("transport");
					tbVO2.setDatatype(5);
					tbVO2.setIscardshow(true);
					tbVO2.setDefaultvalue(pk_transport);

					templetVO.setBillTempletBVOs(new BillTempletBVO[]{tbVO1,tbVO2});

					// Overwrites any earlier FINDPRICE template, so each inquiry carries the
					// current choices and defaults.
					VOTableCache.billTempletMap.put(menuVO.getPk_billtype(), templetVO);
					CardCellView queryTempletView = new CardCellView(MallTrolleyView.this.getContext(), MallTrolleyView.this, menuVO);
					AlertDialog.Builder builder = new AlertDialog.Builder(MallTrolleyView.this.getContext());
					queryDialog = builder.setTitle(MallTrolleyView.this.getContext().getString(R.string.findprice)).create();
					// The dialog is shown before setContentView so this view replaces the content
					// AlertDialog installs on first show; clearing FLAG_ALT_FOCUSABLE_IM lets the
					// soft keyboard work with the custom view.
					queryDialog.show();
					queryDialog.getWindow().setContentView(queryTempletView);
					queryDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					WindowManager.LayoutParams p = queryDialog.getWindow().getAttributes();
					// Half this view's height and its full width; e.g. a view of 1600 by 900 px
					// gives an 800 by 900 px dialog.
					p.height = (int) (MallTrolleyView.this.getHeight() * 0.5);
					p.width = (int) (MallTrolleyView.this.getWidth() * 1);
					queryDialog.getWindow().setAttributes(p);
				}


			}
		}.execute();
	}

	/**
	 * Second step of the inquiry, started by onPriceSelectOK after mapVO is set.
	 */
	protected void findprice(){
		//询价
		new AsyncTask<Void,Void,Object>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(MallTrolleyView.this.getContext(), "", "正在询价", true, false);
			}
			@Override
			protected Object doInBackground(Void... params) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String,Object> headVO ;
					if (!BillTools.isNull(mapVO)) {
						// Cloned so the org and customer writes below do not change mapVO itself;
						// the clone is shallow.
						headVO = (HashMap<String,Object>)mapVO.clone();
					}else {
						headVO = new HashMap<>();
					}
					if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO())) {
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getMainorgVO().getPk());
					} else {
						headVO.put("pk_saleorg",ClientEnvironment.getInstance().getPk_org());
					}
					if (!BillTools.isNull(ClientEnvironment.getInstance().getCustVO())) {
						headVO.put("pk_customer",ClientEnvironment.getInstance().getCustVO().getPk());
					}
					
					vo.setHeadVO(headVO);
					ArrayList<HashMap<String, Object>> selData = getData();
					if (selData != null && selData.size() != 0) {
						String key = null;
						for (int i = 0; i < selData.size(); i++) {
							HashMap<String,Object> materialVO =  selData.get(i);
							String temp_key =""+materialVO.get("pk_org")+materialVO.get("pk_customer");
							if(i == 0){
								key = temp_key;
								headVO.put("pk_saleorg",materialVO.get("pk_org"));
								headVO.put("pk_customer",materialVO.get("pk_customer"));
								// The request header is stored for the group at the first row,
								// before the key check and before the request.
								ttmap.put(key,headVO);
							}
							if(!key.equals(temp_key)){
								return "F/请选择相同销售组织和客户的物料";
							}
						}
						vo.setTableVO("body",selData.toArray(new HashMap[0]));
						qbVO.setQueryVOs(new BillVO[]{vo});
						Object resobj = HttpClientUtil.post(qbVO, "SHOPPING", "FINDPRICE");
						return resobj;
					} else {
						return "F/未选择数据";
					}
				}catch (Exception ex){
					return "F/" + PubTools.dealException(ex);
				}

			}

			@Override
			protected void onPostExecute(Object str) {
				if(str instanceof String && ((String)str).startsWith("F/")){
					ToastUtil.showToast(MallTrolleyView.this.getContext(),((String)str).substring(2));
				}
				else {
					// Replies that are not errors, including null, go to refreshTrolleyPrice,
					// which ignores null.
					refreshTrolleyPrice(str);
				}
				vPD.dismiss();
			}

		}.execute();
	}


	/**
	 * Copies the inquiry reply onto selected materials matched by pk_material: vdef26 goes into
	 * npolicyprice, vdef29 into nprice, plus cqtunitid, and the whole row becomes priceVO; blank
	 * values leave the old ones. Then it labels the group header with the chosen terms and
	 * recomputes the totals.
	 */
	private void refreshTrolleyPrice(Object obj){
		if (obj != null) {
			QueryBillVO qbVO = (QueryBillVO)obj;
			//设置物料价格和主子物料转换关系
			BillVO billvo = qbVO.getQueryVOs()[0];
			HashMap<String,Object>[] bodyVOs  = billvo.getTableVO("body");
			if (bodyVOs!=null && bodyVOs.length> 0) {
				ArrayList<hd.vo.muap.pub.MaterialVO> listMaterialVO = TrolleyMan.getAllSelectedMaterial();
				for(int i=0;i<bodyVOs.length;i++){
					for(int j=0;j<listMaterialVO.size();j++) {
						Object pk_material = bodyVOs[i].get("pk_material");
						Object vdef26 = bodyVOs[i].get("vdef26");
						Object vdef29 = bodyVOs[i].get("vdef29");
						Object cqtunitid = bodyVOs[i].get("cqtunitid");
						if (listMaterialVO.get(j).getHeadvo().getPk_material().equals(pk_material)) {
							if (!BillTools.isNull(vdef26)) {
								// parseDouble needs a numeric string; e.g. "12.5" sets 12.5.
								listMaterialVO.get(j).getHeadvo().setNpolicyprice(Double.parseDouble(vdef26.toString()));
							}
							if (!BillTools.isNull(vdef29)) {
								listMaterialVO.get(j).getHeadvo().setNprice(Double.parseDouble(vdef29.toString()));
							}
							if (!BillTools.isNull(cqtunitid)) {
								listMaterialVO.get(j).getHeadvo().setCqtunitid(cqtunitid.toString());
							}
							listMaterialVO.get(j).setPriceVO(bodyVOs[i]);
						}
					}
				}
				RecyclerView mListView = (RecyclerView) MallTrolleyView.this.findViewById(R.id.material_list);
				MaterialListRecyclerAdpator adpator = ((MaterialListRecyclerAdpator) mListView.getAdapter());
				BillGroupPJVO groupPJVO = null;
				for(int i=0;i<adpator.getItemCount();i++){
					// The header to update is the one whose id equals the first selected
					// material's org+customer key.
					String key = listMaterialVO.get(0).getHeadvo().getPk_org()+listMaterialVO.get(0).getHeadvo().getPk_customer();
					if(adpator.getItem(i) instanceof BillGroupPJVO) {
						if (key.equals(((BillGroupPJVO)adpator.getItem(i)).getId())) {
							groupPJVO = (BillGroupPJVO)adpator.getItem(i);
							break;
						}
					}
				}
				if (groupPJVO!=null) {
					HashMap<String, Object> vo = (HashMap<String, Object>) groupPJVO.getVo();
					// Same "other" format as in initTrolleyData, built from the names in the
					// dialog's mapVO.
					vo.put("other",mapVO.get("ctrantypeid_name")+","+mapVO.get("ctransporttypeid_name"));
				}
				adpator.notifyDataSetChanged();
				// bottomtotal replaces this view as TrolleyMan's card view before the totals are
				// recalculated.
				TrolleyMan.setCardView(findViewById(R.id.bottomtotal));
				TrolleyMan.calcTotalMoney();
			}
		}
	}
	/**
	 * Converts TrolleyMan's selected materials into the row maps sent as table "body"; the senders
	 * read pk_org and pk_customer from each row.
	 */
	public ArrayList<HashMap<String, Object>> getData(){
		ArrayList<hd.vo.muap.pub.MaterialVO> materialList = TrolleyMan.getAllSelectedMaterial();
		return PubTools.getTempcarsaveData(materialList);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Select-all writes isChecked onto every material in TrolleyMan, then refreshes the list
		// and the totals.
		for (int i=0; i < TrolleyMan.getAllMaterial().size(); i++) {
			TrolleyMan.getMaterialAssistVO((hd.vo.muap.pub.MaterialVO) TrolleyMan.getAllMaterial().get(i)).setSelected(isChecked);
		}
		RecyclerView mListView = (RecyclerView) MallTrolleyView.this.findViewById(R.id.material_list);
		mListView.getAdapter().notifyDataSetChanged();
		TrolleyMan.calcTotalMoney();
	}

	/**
	 * Deletes the selected materials from TrolleyMan and rebuilds from the tempData already
	 * loaded, with no new query.
	 */
	protected void onBoDeleteTrolley(){
		TrolleyMan.deleteSelectMaterial();
		initTrolleyData();
	}

	/**
	 * Opens the order confirmation for the selected materials, which must all share one
	 * org+customer key; the target activity depends on the CONFIRM button permission.
	 */
	protected void onBoConfirmTrolley(){
		ArrayList<hd.vo.muap.pub.MaterialVO> materialVOList = TrolleyMan.getAllSelectedMaterial();
		if(materialVOList.size() != 0){
			String key = null;
			for(int i=0;i<materialVOList.size();i++) {
				String temp_key = materialVOList.get(i).getHeadvo().getPk_org() + materialVOList.get(i).getHeadvo().getPk_customer();
				if (i == 0) {
					key = temp_key;
				}
				if (!key.equals(temp_key)) {
					ToastUtil.showToast(this.getContext(), "请选择相同销售组织和客户的物料");
					return;
				}
			}
			// Falls back to the menu code when productVO has no bill type, before productVO is put
			// into the intent.
			if (BillTools.isNull(productVO.getPk_billtype())) {
				productVO.setPk_billtype(productVO.getMenucode());
			}
			Intent intent;
			ButtonVO btnVO = PubTools.getButtonVO(btnListVO, "CONFIRM");
			MenuVO menuVO = new MenuVO();
			// With a CONFIRM button, ListMallActivity opens with that button's function code and
			// linked menu; otherwise MallTrolleyConfirmActivity opens with the fixed code M038 in
			// all three fields.
			if (btnVO != null) {
				intent = new Intent(this.getContext(), ListMallActivity.class);
				menuVO.setFunccode(btnVO.getFunccode());
				menuVO.setPk_billtype(btnVO.getFunccode());
				menuVO.setMenucode(btnVO.getLinkmenu());
			} else {
				intent = new Intent(this.getContext(), MallTrolleyConfirmActivity.class);
				menuVO.setFunccode("M038");
				menuVO.setPk_billtype("M038");
				menuVO.setMenucode("M038");
			}

			intent.putExtra("pmenucode", productVO.getMenucode());
			intent.putExtra("pmenuname", productVO.getMenuname());
			intent.putExtra("pmenuVO",  productVO);

			intent.putExtra("maintable", "Y");
			intent.putExtra("title", "订单确认");
			// MAINORG and MAINCUST come from the first selected material, falling back to
			// ClientEnvironment; an extra is omitted when both sources are empty.
			String pk_org = materialVOList.get(0).getHeadvo().getPk_org();
			String pk_customer = materialVOList.get(0).getHeadvo().getPk_customer();
			if (!BillTools.isNull(pk_org)) {
				intent.putExtra("MAINORG", pk_org);
			} else if (!BillTools.isNull(ClientEnvironment.getInstance().getMainorgVO())) {
				intent.putExtra("MAINORG", ClientEnvironment.getInstance().getMainorgVO().getPk());
			} 
			
			if (!BillTools.isNull(pk_customer)) {
				intent.putExtra("MAINCUST", pk_customer);
			} else if (!BillTools.isNull(ClientEnvironment.getInstance().getCustVO())) {
				intent.putExtra("MAINCUST", ClientEnvironment.getInstance().getCustVO().getPk());
			}

			menuVO.setMenuname("订单确认");
			intent.putExtra("menuVO",menuVO);

			intent.putExtra("billstatus", -1);
			intent.putExtra("operatestatus",1);
			// Terms picked by an earlier inquiry for this group are passed as the head of aggVO.
			if (!BillTools.isNull(ttmap.get(key))) {
				BillVO billVO = new BillVO();
				billVO.setHeadVO(ttmap.get(key));
				intent.putExtra("aggVO", billVO);
			}

			this.getContext().startActivity(intent);
		}else{
			ToastUtil.showToast(this.getContext(), "未选择物料");
		}
	}
	/**
	 * Uses the permission query when isbuttonpower is "Y", and otherwise the registration query
	 * while isUseBtnReg is true; a non-null result is stored in both btnListVO and btnMap. Any
	 * exception propagates to initData's catch.
	 */
	private void initBtnPower(MenuVO menuVO) throws Exception{

		if("Y".equals(menuVO.getIsbuttonpower())){
			btnListVO = queryPowerBtnListVO(menuVO);
			if(btnListVO != null)
				btnMap.put(menuVO.getMenucode(), btnListVO);
		}else if(isUseBtnReg()){
			btnListVO = queryRegBtnListVO(menuVO);
			if(btnListVO != null)
				btnMap.put(menuVO.getMenucode(), btnListVO);
		}
	}

	/**
	 * Returns the static cache when it is set, so only the first load posts.
	 */
	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception{
		if(btnListVO != null)
			return btnListVO;

		return (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");
	}

	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception{
		if(btnListVO != null)
			return btnListVO;
		
		return  (ButtonListVO) HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
	}
	/**
	 * Always true here; a subclass can override it to skip the registration fallback.
	 */
	protected boolean isUseBtnReg(){
		return true;
	}

	/**
	 * mapVO is set before findprice runs, because findprice's background step copies it.
	 */
	public void onPriceSelectOK(HashMap<String,Object> mapVO) {
		// 确认询价条件
		queryDialog.dismiss();
		this.mapVO = mapVO;
		findprice();
	}

	/**
	 * Only dismisses the dialog; mapVO and ttmap keep their previous values.
	 */
	public void onPriceSelectCancel() {
		// 取消询价
		queryDialog.dismiss();
	}

	/**
	 * Reloads only the stored cart, with its totals in this tab's own bottom bar; buttons are not
	 * requested again because loadbtnflag is already set.
	 */
	public void reselect() {
		// 重新加载购物车数据
		TrolleyMan.setCardView(findViewById(R.id.bottomtotal));
		initData();
	}
}
