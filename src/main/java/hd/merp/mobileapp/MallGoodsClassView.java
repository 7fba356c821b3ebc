/*
 * Shows a two-level goods-class browser with a product list for each class, filtered by a chosen
 * sales organisation and customer. Only the MenuVO constructor inflates the layout and starts
 * loading. initData fetches every material class in the background, and initLeftClassView turns
 * the root classes into the top radio group. Checking a root class builds a second-level view in
 * vf_topclass through initTopClassView. Checking a second-level entry fetches its materials and
 * adds a RecyclerView page to vf_material. The pages are cached in topviewMap, materialviewMap and
 * mlistvoMap. Choosing a different organisation or customer through a SearchDialog clears these
 * caches and the static TrolleyMan, then reloads the classes.
 */
package hd.merp.mobileapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import hd.merp.mallapp.TrolleyMultiGroupActivity;
import hd.merp.muap.R;
import hd.muap.pub.adapter.MaterialListRecyclerAdpator;
import hd.muap.pub.adapter.MaterialSelectListAdpator;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.ListMallActivity;
import hd.muap.ui.bill.MallGoodsMultiGroupSearchActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.LinnearListView;
import hd.muap.ui.view.SearchDialog;
import hd.vo.mall.basclass.CommonMaterialVO;
import hd.vo.mall.basclass.MBasClassListVO;
import hd.vo.mall.basclass.MBasClassVO;
import hd.vo.mall.basclass.MaterialListVO;
import hd.vo.mall.basclass.MaterialVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MallGoodsClassView extends LinearLayout implements View.OnClickListener, PopupWindow.OnDismissListener {

	/**
	 * Menu given to the third constructor; onBoTrolley sends its menu code as the "FROM" extra, so
	 * that method needs this constructor to have run.
	 */
	MenuVO productVO = null;
	ImageView producttheme = null;
	protected MenuVO pmenuVO = null;

	/**
	 * Holds one second-level view for each root class opened so far; topviewMap maps the root
	 * radio button's id to that child.
	 */
	private ViewFlipper vf_topclass;
	/**
	 * Holds one material page per loaded class key; materialviewMap maps the key to the page.
	 */
	private ViewFlipper vf_material;

	/**
	 * Show the names of the chosen sales organisation and customer; clicking either opens its
	 * picker dialog.
	 */
	private TextView v_saleorg, v_customer;

	/**
	 * Whole class list from the last BASCLASS query, written on the background thread in initData;
	 * both radio levels scan its array for root and child classes.
	 */
	private MBasClassListVO bclistVO;
	/**
	 * Last USERCUST query result; initSaleorgCustData parses its bd_usercust table into the maps
	 * below, and each search replaces it.
	 */
	private QueryBillVO scQbVO = null;

	/**
	 * Copies of the chosen organisation and customer; both stay null until the user confirms a
	 * pick, and material pages refuse to load while either is null.
	 */
	private MDefDocVO saleorgvo = null;
	private MDefDocVO customervo = null;
	/**
	 * Customers of each organisation pk, in first-seen order.
	 */
	private HashMap<String, ArrayList<MDefDocVO>> saleorgcustMap = new HashMap<String, ArrayList<MDefDocVO>>();
	/**
	 * Keeps organisations unique by pk while saleorgList keeps them in the order rows arrive; the
	 * list feeds the picker.
	 */
	private HashMap<String, MDefDocVO> saleorgMap = new HashMap<String, MDefDocVO>();
	private ArrayList<MDefDocVO> saleorgList = new ArrayList<MDefDocVO>();
	/**
	 * Keyed by organisation pk and customer pk joined with no separator, so a customer repeated
	 * under the same organisation is added to saleorgcustMap once.
	 */
	private HashMap<String, MDefDocVO> custMap = new HashMap<String, MDefDocVO>();

	/**
	 * Keyed by the view id of a root radio button.
	 */
	private HashMap<Integer, View> topviewMap = new HashMap<Integer, View>();
	/**
	 * Keyed by class pk; every common entry, whatever its root class, is stored under the single
	 * key "COMMON".
	 */
	private HashMap<String, View> materialviewMap = new HashMap<String, View>();
	/**
	 * Class pk to class VO, swapped in whole when a class load succeeds; the material query
	 * mutates and posts these VOs.
	 */
	private HashMap<String, MBasClassVO> bcvoMap = new HashMap<String, MBasClassVO>();
	/**
	 * Material lists keyed the same way as materialviewMap, so a page can be rebuilt from it in
	 * reselect.
	 */
	private HashMap<String, MaterialListVO> mlistvoMap = new HashMap<String, MaterialListVO>();

	/**
	 * Progress dialog shared by the three lookups; each shows it before querying and dismisses it
	 * when the result arrives.
	 */
	protected Dialog vPD = null;

	/**
	 * Does not call init, so no layout is inflated and every view field stays null.
	 */
	public MallGoodsClassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MallGoodsClassView(Context context) {
		super(context);
	}

	/**
	 * The only constructor that builds the view; curmenuVO must be set before init because
	 * initViews reads it for the title.
	 */
	public MallGoodsClassView(Context context, MenuVO productVO) {
		super(context);
		this.productVO = productVO;
		curmenuVO = productVO;
		init();
	}

	/**
	 * Inflates the layout, binds the widgets, then starts the class load; initViews must run first
	 * because the load's callback uses vf_topclass and vf_material.
	 */
	private void init() {
		View view = inflate(getContext(), R.layout.activity_mall_goodsclass, null);
		this.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The header is hidden, but onBoSelectList still uses it as the popup's anchor.
		view.findViewById(R.id.headerview).setVisibility(View.GONE);
		initViews();
		initData();
	}

	/**
	 * Clears every cache keyed by view id or class pk together with the flipper children; the
	 * class VOs are replaced when the reload lands. A cached view left behind would point to a
	 * child no longer in the flipper, and indexOfChild would return -1.
	 */
	private void reInitData() {
		// These caches and the trolley are emptied before initData is called again, so nothing
		// from the previous organisation or customer is shown while the new classes load.
		topviewMap.clear();
		materialviewMap.clear();
		mlistvoMap.clear();
		vf_topclass.removeAllViews();
		vf_material.removeAllViews();
		TrolleyMan.clear();
		// Rebinds the trolley to the bottom button and recomputes its total, now from an empty
		// trolley.
		TrolleyMan.setCardView(findViewById(R.id.button));
		TrolleyMan.calcTotalMoney();
		initData();
	}

	protected void initViews() {
		// Binds the widgets, puts the menu name in the title (grey when offline) and registers
		// this class as the click handler for the action views.
		vf_topclass = (ViewFlipper) findViewById(R.id.vf_topclass);
		vf_material = (ViewFlipper) findViewById(R.id.vf_material);
		v_saleorg = (TextView) findViewById(R.id.saleorg);
		v_customer = (TextView) findViewById(R.id.customer);

		if (curmenuVO != null) {
			TextView tv = (TextView) findViewById(R.id.tv_title);
			if (tv != null) {
				tv.setText(curmenuVO.getMenuname());
				if (ClientEnvironment.getInstance().isOffline())
					tv.setTextColor(Color.GRAY);
			}

		}

		findViewById(R.id.img_title_back).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.selectlist).setOnClickListener(this);
		findViewById(R.id.search).setOnClickListener(this);

		v_saleorg.setOnClickListener(this);
		v_customer.setOnClickListener(this);

		// Ties the static trolley to the bottom button so its total is drawn there from the start.
		View btnView = this.findViewById(R.id.button);
		TrolleyMan.setCardView(btnView);
		TrolleyMan.calcTotalMoney();

	}

	/**
	 * Runs the BASCLASS query off the main thread; a result starting with "S/" means success, and
	 * any other string is shown as a toast. Classes are gathered in a map owned by the task and
	 * copied into bcvoMap only in onPostExecute, so bcvoMap is changed only on the main thread.
	 */
	protected void initData() {

		new AsyncTask<Void, Void, String>() {
			private final HashMap<String, MBasClassVO> loadedMap = new HashMap<String, MBasClassVO>();

			@Override
			protected String doInBackground(Void... params) {
				// Starts as the success marker; an empty reply or an exception replaces it with a
				// message.
				String s = "S/";
				try {
					// 2、根据公共查询框的字段查询物料分类
					HashMap<String,Object> mewnuMap = BillTools.transObjectToMap(curmenuVO);
					// Adds the organisation filter only after one has been chosen, so the first
					// load, made from the constructor, is not filtered by organisation.
					if (!BillTools.isNull(saleorgvo)) {
						mewnuMap.put("pk_saleorg", saleorgvo.getPk());
					}
					bclistVO = (MBasClassListVO) HttpClientUtil.post(mewnuMap, "BASCLASS", MenuVO.class.getName(), "QUERY");
					// An empty reply returns a message without the marker, so initLeftClassView is
					// not run and bcvoMap keeps its old entries.
					if (bclistVO == null || bclistVO.getBasClassVOs() == null) {
						return "物料分类接口返回数据为空";
					} else {
						for (int i = 0; i < bclistVO.getBasClassVOs().length; i++) {
							loadedMap.put(bclistVO.getBasClassVOs()[i].getPk_basclass(), bclistVO.getBasClassVOs()[i]);
						}
					}
				} catch (Exception e) {
					s = PubTools.dealException(e);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String s) {

				super.onPostExecute(s);
				// Only success rebuilds the root radio group.
				if (s == null || !s.startsWith("S/")) {
					ToastUtil.showToast(getContext(), s);
				} else {
					bcvoMap.clear();
					bcvoMap.putAll(loadedMap);
					// 1、分别将一级类别显示在上面类别中
					initLeftClassView();
				}
			}
		}.execute();

	}

	@Override
	public void onClick(View v) {
		// The more icon and the confirm view both open the trolley.
		if (v.getId() == R.id.img_title_more) {
			onBoTrolley();
		} else if (v.getId() == R.id.img_title_back || v.getId() == R.id.save) {
		} else if (v.getId() == R.id.confirm) {
			onBoTrolley();
		} else if (v.getId() == R.id.selectlist) {
			onBoSelectList();
		} else if (v.getId() == R.id.search) {
			onBoSearch();
		} else if (v.getId() == R.id.saleorg) {
			onBoSaleOrg();
		} else if (v.getId() == R.id.customer) {
			onBoCustomer();
		}
	}

	/**
	 * Fetches the current user's organisation and customer links with one condition on the user
	 * id. Success stores scQbVO and opens the picker; a null reply or an exception returns an "F/"
	 * message, which is shown without its prefix.
	 */
	protected void onBoSaleOrg() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "正在查询", true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				String s = "";
				try {
					ConditionAggVO conAggVO = new ConditionAggVO();
					ConditionVO conVO = new ConditionVO();
					conVO.setField("bd_usercust.cuserid");

					conVO.setValue(ClientEnvironment.getInstance().getUserID());

					conAggVO.setConditionVOs(new ConditionVO[] { conVO });

					Object resobj = HttpClientUtil.post(conAggVO, "CLASSLIMIT", "USERCUST");
					if (resobj != null) {
						scQbVO = (QueryBillVO) resobj;
						// Any string without the "F/" prefix counts as success in onPostExecute.
						s = "S";
					} else {
						s = "F/没有销售组织权限";
					}
				} catch (Exception e) {
					s = "F/" + PubTools.dealException(e);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String s) {
				vPD.dismiss();
				if (s.startsWith("F/")) {
					ToastUtil.showToast(getContext(), s.substring(2));
				} else {
					showSaleOrgDialog();

				}
			}
		}.execute();
	}

	/**
	 * Same query as onBoSaleOrg, plus an "orgs" condition carrying the search text. On success the
	 * reply replaces scQbVO, and all four organisation and customer caches are cleared before
	 * parsing, so the open dialog lists only the matching organisations.
	 */
	protected void onSearchSaleOrg(SearchDialog d, final String searchtext) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "正在查询", true, false);
			}

			@Override
			protected Object doInBackground(Void... params) {
				Object o = null;
				try {
					ConditionAggVO conAggVO = new ConditionAggVO();
					ConditionVO conVO = new ConditionVO();
					conVO.setField("bd_usercust.cuserid");

					conVO.setValue(ClientEnvironment.getInstance().getUserID());

					ConditionVO conVO2 = new ConditionVO();
					conVO2.setField("orgs");
					conVO2.setValue(searchtext);

					conAggVO.setConditionVOs(new ConditionVO[] { conVO, conVO2 });

					Object resobj = HttpClientUtil.post(conAggVO, "CLASSLIMIT", "USERCUST");
					if (resobj != null) {
						o = resobj;
					} else {
						o = "F/没有搜索到销售组织";
					}
				} catch (Exception e) {
					o = "F/" + PubTools.dealException(e);
				}
				return o;
			}

			@Override
			protected void onPostExecute(Object s) {
				vPD.dismiss();
				// The task returns either an "F/" string or the server object; every other result
				// is cast to QueryBillVO.
				if (s != null && s instanceof String && s.toString().startsWith("F/")) {
					ToastUtil.showToast(getContext(), (s).toString().substring(2));
				} else {
					scQbVO=(QueryBillVO) s;//重置查询结果
					saleorgMap.clear();
			        saleorgList.clear();
			        saleorgcustMap.clear();
			        custMap.clear();
			        initSaleorgCustData();
					
					// Each organisation becomes a map with pk, showvalue, code and name keys, the
					// same shape showSaleOrgDialog builds, and the open dialog's list is replaced
					// with these maps.
					MDefDocVO[] saleorgVOs = saleorgList.toArray(new MDefDocVO[0]);
					List<HashMap<String, String>> listmap = new ArrayList<HashMap<String, String>>();
					for(int i=0;i<saleorgVOs.length;i++){
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("pk", saleorgVOs[i].getPk());
						map.put("showvalue", saleorgVOs[i].getShowvalue());
						map.put("code", saleorgVOs[i].getCode());
						map.put("name", saleorgVOs[i].getName());
						listmap.add(map);
					}
					d.reInitData(listmap);

				}
			}
		}.execute();
	}
	
	protected void onSearchCust(SearchDialog d, final String searchtext) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "正在查询", true, false);
			}

			@Override
			protected Object doInBackground(Void... params) {
				Object o = null;
				try {
					ConditionAggVO conAggVO = new ConditionAggVO();
					ConditionVO conVO = new ConditionVO();
					conVO.setField("bd_usercust.cuserid");

					conVO.setValue(ClientEnvironment.getInstance().getUserID());
					//参数pk_saleorg
					ConditionVO conVO2 = new ConditionVO();
					conVO2.setField("pk_saleorg");
					conVO2.setValue(saleorgvo.getPk());
					
					ConditionVO conVO3 = new ConditionVO();
					conVO3.setField("cust");
					conVO3.setValue(searchtext);

					conAggVO.setConditionVOs(new ConditionVO[] { conVO, conVO2, conVO3 });

					Object resobj = HttpClientUtil.post(conAggVO, "CLASSLIMIT", "USERCUST");
					if (resobj != null) {
						o = resobj;
					} else {
						o = "F/没有搜索到客户";
					}
				} catch (Exception e) {
					o = "F/" + PubTools.dealException(e);
				}
				return o;
			}

			@Override
			protected void onPostExecute(Object s) {
				vPD.dismiss();
				if (s != null && s instanceof String && s.toString().startsWith("F/")) {
					ToastUtil.showToast(getContext(), (s).toString().substring(2));
				} else {
					// Clearing the caches here also replaces the organisation list with the rows
					// this search returned, so a later customer dialog lists only these matches.
					scQbVO=(QueryBillVO) s;//重置查询结果
					saleorgMap.clear();
			        saleorgList.clear();
			        saleorgcustMap.clear();
			        custMap.clear();
			        initSaleorgCustData();
			        
			        // An organisation with no rows in the result gives an empty list instead of a
			        // null.
			        ArrayList<MDefDocVO> custlist = saleorgcustMap.get(saleorgvo.getPk());
			        MDefDocVO[] custVOs = custlist == null ? new MDefDocVO[0] : custlist.toArray(new MDefDocVO[0]);
			    	
			    		List<HashMap<String, String>> listmap = new ArrayList<HashMap<String, String>>();
			    		for(int i=0;i<custVOs.length;i++){
			    			HashMap<String, String> map = new HashMap<String, String>();
			    			map.put("pk", custVOs[i].getPk());
			    			map.put("showvalue", custVOs[i].getShowvalue());
			    			map.put("code", custVOs[i].getCode());
			    			map.put("name", custVOs[i].getName());
			    			listmap.add(map);
			    		}
			    		d.reInitData(listmap);

				}
			}
		}.execute();
	}
	
	
	/**
	 * 初始化销售组织和客户字段
	 */
	private void initSaleorgCustData(){
		// With no result or no first query VO, shows a toast and returns without touching the
		// maps.
		if (scQbVO == null || scQbVO.getQueryVOs().length == 0 || scQbVO.getQueryVOs()[0] == null) {
			ToastUtil.showToast(getContext(), "未请求到销售组织数据");
			return;
		}

		// Each row links the user to one organisation and, when its customer fields are filled,
		// one customer.
		HashMap<String, Object>[] usercustVOs = scQbVO.getQueryVOs()[0].getTableVO("bd_usercust");
		for (int i = 0; i < usercustVOs.length; i++) {
			// This local shadows the saleorgvo field; it holds the current row's organisation
			// only, and the field is not changed.
			MDefDocVO saleorgvo = new MDefDocVO();
			Object pk_saleorg_code = usercustVOs[i].get("pk_saleorg_code");
			Object pk_saleorg_name = usercustVOs[i].get("pk_saleorg_name");
			Object pk_saleorg = usercustVOs[i].get("pk_saleorg");
			// A row without an organisation pk or name is skipped whole, including its customer.
			if (!BillTools.isNull(pk_saleorg) && !BillTools.isNull(pk_saleorg_name)) {
				saleorgvo.setCode(pk_saleorg_code.toString());
				saleorgvo.setName(pk_saleorg_name.toString());
				saleorgvo.setPk(pk_saleorg.toString());
				saleorgvo.setShowvalue(saleorgvo.getCode() + " " + saleorgvo.getName());
				// The first row for an organisation decides where it appears in saleorgList; later
				// rows only add customers.
				if (!saleorgMap.containsKey(saleorgvo.getPk())) {
					saleorgMap.put(saleorgvo.getPk(), saleorgvo);
					saleorgList.add(saleorgvo);
				}

				Object pk_customer_code = usercustVOs[i].get("pk_customer_code");
				Object pk_customer_name = usercustVOs[i].get("pk_customer_name");
				Object pk_customer = usercustVOs[i].get("pk_customer");
				if (!BillTools.isNull(pk_customer) && !BillTools.isNull(pk_customer_name)) {
					MDefDocVO custvo = new MDefDocVO();
					custvo.setCode(pk_customer_code.toString());
					custvo.setName(pk_customer_name.toString());
					custvo.setPk(pk_customer.toString());
					custvo.setShowvalue(custvo.getCode() + " " + custvo.getName());
					// The first customer of an organisation creates its list; later customers are
					// added only if their composite key is new. Rows (O1,C1),(O1,C2),(O1,C1) give
					// the list [C1,C2].
					if (!saleorgcustMap.containsKey(saleorgvo.getPk())) {
						ArrayList<MDefDocVO> custlist = new ArrayList<MDefDocVO>();
						custlist.add(custvo);
						saleorgcustMap.put(saleorgvo.getPk(), custlist);
					} else {
						if (!custMap.containsKey(saleorgvo.getPk() + custvo.getPk())) {
							saleorgcustMap.get(saleorgvo.getPk()).add(custvo);
						}
					}
					if (!custMap.containsKey(saleorgvo.getPk() + custvo.getPk())) {
						custMap.put(saleorgvo.getPk() + custvo.getPk(), custvo);
					}
				}
			}
		}
	}
	
	protected void showSaleOrgDialog() {
		// The maps are not cleared here, so rows from earlier parses stay; the contains checks
		// keep out duplicates.
		initSaleorgCustData();
		final MDefDocVO[] saleorgVOs = saleorgList.toArray(new MDefDocVO[0]);

		List<HashMap<String, String>> listmap = new ArrayList<HashMap<String, String>>();
		for(int i=0;i<saleorgVOs.length;i++){
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pk", saleorgVOs[i].getPk());
			map.put("showvalue", saleorgVOs[i].getShowvalue());
			map.put("code", saleorgVOs[i].getCode());
			map.put("name", saleorgVOs[i].getName());
			listmap.add(map);
		}
		final SearchDialog d = new SearchDialog(getContext(), R.style.MyDialog2);

		// The dialog's search button runs a server search for the typed text; empty input only
		// shows a toast.
		d.setBacksearchListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchtext = d.getSearchText();
				if (BillTools.isNull(searchtext)) {
					ToastUtil.showToast(getContext(), "请输入搜索内容");
				} else {
					onSearchSaleOrg(d, searchtext);
				}
			}
		});
		
		d.setTitle(getResources().getString(R.string.selectsaleorg));
		// The current organisation, if any, is passed as the preselected entry.
		d.initSearchView(listmap, saleorgvo==null?null: new MDefDocVO[]{saleorgvo});
		d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MDefDocVO docVO = d.getSelectDocVO();
				if (docVO != null) {
					boolean breinitflag = false;
					// Organisation changes: none to O1 reloads; O1 to O1 does nothing more; O1 to
					// O2 also clears the customer here and in ClientEnvironment, because customers
					// belong to one organisation.
					if (saleorgvo != null && !saleorgvo.getPk().equals(docVO.getPk())) {
						customervo = null;
						v_customer.setText("");
						breinitflag = true;
						ClientEnvironment.getInstance().setCustVO(null);
					}
					breinitflag = saleorgvo == null ? true : breinitflag;
					
					// Keeps a fresh copy holding only pk, code, name and showvalue, not the
					// dialog's object.
					saleorgvo = new MDefDocVO();
					saleorgvo.setPk(docVO.getPk());
					saleorgvo.setCode(docVO.getCode());
					saleorgvo.setName(docVO.getName());
					saleorgvo.setShowvalue(docVO.getShowvalue());
					
					v_saleorg.setText(docVO.getName());
					ClientEnvironment.getInstance().setMainorgVO(docVO);
					
					// The reload reruns BASCLASS with the new pk_saleorg and drops every cached
					// page.
					if (breinitflag) {
						reInitData();
						TrolleyMan.clear();
					}
				}

			}
		});
		d.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		d.show();

	}
	/**
	 * Requires an organisation first. The customer list comes from saleorgcustMap for that
	 * organisation, empty when it has none.
	 */
	protected void onBoCustomer() {
		if (saleorgvo == null) {
			ToastUtil.showToast(getContext(), "请先选择销售组织");
		} else {
			ArrayList<MDefDocVO> custlist = saleorgcustMap.get(saleorgvo.getPk());
			MDefDocVO[] custVOs = custlist == null ? new MDefDocVO[0] : custlist.toArray(new MDefDocVO[0]);
			
			List<HashMap<String, String>> listmap = new ArrayList<HashMap<String, String>>();
			for(int i=0;i<custVOs.length;i++){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pk", custVOs[i].getPk());
				map.put("showvalue", custVOs[i].getShowvalue());
				map.put("code", custVOs[i].getCode());
				map.put("name", custVOs[i].getName());
				listmap.add(map);
			}
			
			final SearchDialog d = new SearchDialog(getContext(), R.style.MyDialog2);
			
			d.setBacksearchListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String searchtext = d.getSearchText();
					if (BillTools.isNull(searchtext)) {
						ToastUtil.showToast(getContext(), "请输入搜索内容");
					} else {
						onSearchCust(d, searchtext);
					}
				}
			});
			
			d.setTitle(getResources().getString(R.string.selectcust));
			d.initSearchView(listmap, customervo == null ? null : new MDefDocVO[] { customervo });
			d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					MDefDocVO docVO = d.getSelectDocVO();
					if (docVO != null) {
						boolean breinitflag = false;
						// Reloads on the first pick or when the pk differs, so every material page
						// and common list is fetched again for the new customer; picking the same
						// customer only rewrites the copy.
						if (customervo != null && !customervo.getPk().equals(docVO.getPk())) {
							breinitflag = true;
						}
						breinitflag = customervo == null ? true : breinitflag;
						
						customervo = new MDefDocVO();
						customervo.setPk(docVO.getPk());
						customervo.setCode(docVO.getCode());
						customervo.setName(docVO.getName());
						customervo.setShowvalue(docVO.getShowvalue());
						v_customer.setText(docVO.getName());
						ClientEnvironment.getInstance().setCustVO(docVO);
						
						if (breinitflag) {
							reInitData();
							TrolleyMan.clear();
						}
					}
					
				}
			});
			d.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			
			d.show();
		}
	}

	/**
	 * Shows the trolley's selected materials in a popup above the bottom button; the list stays
	 * empty until an organisation is chosen.
	 */
	protected void onBoSelectList() {
		View materialView = LayoutInflater.from(getContext()).inflate(R.layout.goods_selectlistview, null);
		// 找到你要的控件
		LinnearListView llistview = (LinnearListView) materialView.findViewById(R.id.material_list);

		ArrayList<Serializable> materialList = new ArrayList<Serializable>();
		if (!BillTools.isNull(saleorgvo)) {
			materialList.addAll(TrolleyMan.getAllSelectedMaterial());
		}
		MaterialSelectListAdpator adpator = new MaterialSelectListAdpator(curmenuVO, getContext(), materialList);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();

		View btn = (View) findViewById(R.id.button);

		View headerview = (View) findViewById(R.id.headerview);
		PopupWindow popupWindow = new PopupWindow(materialView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setOnDismissListener(this);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// Width matches the bottom button and height is half its y position; with y 1200 the popup
		// is 600 high and offset 600 below the anchor.
		popupWindow.setWidth(btn.getWidth());
		popupWindow.setHeight((int) btn.getY() / 2);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_bg_normal_white));
		popupWindow.showAsDropDown(headerview, 0, (int) btn.getY() - popupWindow.getHeight());

		// Dims the window to 0.7 while the popup is open, and onDismiss sets it back to 1.0; the
		// context must be an Activity for either cast to work.
		WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
		lp.alpha = 0.7f;
		((Activity) getContext()).getWindow().setAttributes(lp);
	}

	@Override
	public void onDismiss() {
		WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
		lp.alpha = 1.0f;
		((Activity) getContext()).getWindow().setAttributes(lp);
	}

	/**
	 * Menu that drives the title, the class query and every intent extra; only the third
	 * constructor sets it.
	 */
	protected MenuVO curmenuVO;

	/**
	 * Opens the trolley activity with menu extras; "menuVO" is added only for level "F". "FROM"
	 * comes from productVO, not curmenuVO.
	 */
	protected void onBoTrolley() {
		Intent intent = new Intent(getContext(), TrolleyMultiGroupActivity.class);
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		intent.putExtra("FROM", productVO.getMenucode());
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		getContext().startActivity(intent);

	}

	/**
	 * Opens the list activity with the same menu extras as onBoTrolley, minus "FROM".
	 */
	public void onBoConfirm() {

		Intent intent = new Intent(getContext(), ListMallActivity.class);
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);

		getContext().startActivity(intent);

	}

	/**
	 * Opens the goods search only when both an organisation and a customer are chosen, sending the
	 * organisation pk as "MAINORG".
	 */
	public void onBoSearch() {
		if (BillTools.isNull(saleorgvo)) {
			ToastUtil.showToast(getContext(), "请选择销售组织！");
		} else if (BillTools.isNull(customervo)) {
			ToastUtil.showToast(getContext(), "请选择客户！");
		} else {
			Intent intent = new Intent(getContext(), MallGoodsMultiGroupSearchActivity.class);
			intent.putExtra("pmenucode", curmenuVO.getMenucode());
			intent.putExtra("pmenuname", curmenuVO.getMenuname());
			intent.putExtra("pmenuVO", curmenuVO);
			intent.putExtra("maintable", "Y");
			intent.putExtra("title", curmenuVO.getMenuname());
			intent.putExtra("FROM", curmenuVO.getMenucode());
			intent.putExtra("menuVO", curmenuVO);
			intent.putExtra("billstatus", -1);
			intent.putExtra("operatestatus", 1);
			if (saleorgvo != null)
				intent.putExtra("MAINORG", saleorgvo.getPk());
			getContext().startActivity(intent);
		}
	}

	/**
	 * Rebuilds the root radio group from classes with no parent, each button tagged with its class
	 * pk. The first check of a button builds its second-level view. Later checks show the cached
	 * view and the page of whichever second-level button it has checked.
	 */
	private void initLeftClassView() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.tab_fun1);

		rg.removeAllViews();

		for (int i = 0; i < bclistVO.getBasClassVOs().length; i++) {
			if (BillTools.isNull(bclistVO.getBasClassVOs()[i].getPk_parent())) {
				RadioButton rb = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.goodsclass_top_item, null);
				rb.setVisibility(View.VISIBLE);
				rb.setText(bclistVO.getBasClassVOs()[i].getName());
				rb.setTag(bclistVO.getBasClassVOs()[i].getPk_basclass());
				rg.addView(rb);
			}
		}

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				final Object obj = group.findViewById(checkedId).getTag();
				if (topviewMap.get(checkedId) == null) {
					initTopClassView(obj.toString(), checkedId);
				} else {
					View view = topviewMap.get(checkedId);
					int index = vf_topclass.indexOfChild(view);
					vf_topclass.setDisplayedChild(index);

					RadioGroup rg = (RadioGroup) view.findViewById(R.id.tab_fun2);
					View rb = rg.findViewById(rg.getCheckedRadioButtonId());
					if (rb != null) {
						String mkey = rb.getTag().toString();
						// A tag such as "P1@COMMON" is looked up as "COMMON", because every common
						// page is stored under that one key.
						View materialView = materialviewMap.get(mkey.endsWith("@COMMON") ? "COMMON" : mkey);
						int mindex = vf_material.indexOfChild(materialView);
						vf_material.setDisplayedChild(mindex);

					}
				}
			}
		});

	}

	private void initTopClassView(final String pk_basclass, int checkedId) {
		final View topview = LayoutInflater.from(getContext()).inflate(R.layout.activity_mall_goodsclass_level2, null);
		RadioGroup rg = (RadioGroup) topview.findViewById(R.id.tab_fun2);

		RadioButton rb_common = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.goodsclass_left_item, null);
		rb_common.setVisibility(View.VISIBLE);
		rb_common.setText("我常购买");
		rb_common.setTag(pk_basclass + "@COMMON");
		rg.addView(rb_common);

		for (int i = 0; i < bclistVO.getBasClassVOs().length; i++) {
			if (pk_basclass.equals(bclistVO.getBasClassVOs()[i].getPk_parent())) {
				RadioButton rb = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.goodsclass_left_item, null);
				rb.setVisibility(View.VISIBLE);
				rb.setText(bclistVO.getBasClassVOs()[i].getName());
				rb.setTag(bclistVO.getBasClassVOs()[i].getPk_basclass());

				rg.addView(rb);
			}
		}

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId2) {

				// Materials are loaded only once both an organisation and a customer are chosen;
				// otherwise a toast is shown and the flipper is unchanged.
				if (BillTools.isNull(saleorgvo)) {
					ToastUtil.showToast(getContext(), "请选择销售组织");
				} else if (BillTools.isNull(customervo)) {
					ToastUtil.showToast(getContext(), "请选择客户");
				} else {
					final Object obj = group.findViewById(checkedId2).getTag();
					// The lookup uses the raw tag. Common tags end in "@COMMON" while their page
					// is stored under "COMMON", so a common entry takes the fetch path on every
					// check and adds a fresh page.
					if (materialviewMap.containsKey(obj)) {

						View view = materialviewMap.get(obj.toString());
						int index = vf_material.indexOfChild(view);
						vf_material.setDisplayedChild(index);
					} else {

						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void[] params) {
								MaterialListVO mlistVO = null;
								try {
									// The common list is queried by customer pk and its body rows
									// are mapped to MaterialVO. A null reply removes the cached
									// COMMON list, so the new page is empty.
									if (obj.toString().endsWith("@COMMON")) {
										CommonMaterialVO commonMaterialVO = new CommonMaterialVO();
										commonMaterialVO.setPk_customer(customervo.getPk());
										QueryBillVO commonVO = (QueryBillVO) HttpClientUtil.post(commonMaterialVO, "MATERIAL",
												"COMMONQUERY");
										if (commonVO != null) {
											HashMap<String, Object>[] bodyVOs = commonVO.getQueryVOs()[0].getTableVO("body");
											ArrayList<Serializable> listvo = BillTools.transMapToObject(bodyVOs, MaterialVO.class);
											mlistVO = new MaterialListVO();
											mlistVO.setMaterialVOs(listvo.toArray(new MaterialVO[0]));
										} else {
											mlistvoMap.remove("COMMON");
										}
									} else {
										// The cached class VO is changed in place: pk_org is the
										// organisation's pk when one is chosen, otherwise the
										// environment's org, and it is then posted as the query.
										MBasClassVO mBasClassVO = bcvoMap.get(obj.toString());
										String pk_org = ClientEnvironment.getInstance().getPk_org();
										if (saleorgvo != null) {
											pk_org = saleorgvo.getPk();
											mBasClassVO.setPk_saleorg(pk_org);
										}
										mBasClassVO.setPk_org(pk_org);
										mlistVO = (MaterialListVO) HttpClientUtil.post(mBasClassVO, "MATERIAL", "QUERY");
									}

									if (mlistVO != null) {
										if (obj.toString().endsWith("@COMMON")) {
											mlistvoMap.put("COMMON", mlistVO);
										} else {
											mlistvoMap.put(obj.toString(), mlistVO);
										}
									}
								} catch (Exception e) {
									// The exception message lacks the "S/" marker, so
									// onPostExecute shows it as a toast.
									return PubTools.dealException(e);
								}
								// Passes the tag back behind the marker; "S/P1@COMMON" yields
								// "P1@COMMON" after substring(2).
								return "S/" + obj;
							}

							@Override
							protected void onPostExecute(String result) {
								if (result != null && result.startsWith("S/")) {
									String pk_basclass = result.substring(2);
									// Builds the page from mlistvoMap, so a key with no stored
									// list still gets a page, shown empty.
									View view = constructMaterialView(pk_basclass);
									if (view != null) {
										vf_material.addView(view);
										if(!pk_basclass.endsWith("@COMMON")){
											materialviewMap.put(pk_basclass, view);
										}else{
											materialviewMap.put("COMMON", view);
										}
										int index = vf_material.indexOfChild(view);
										vf_material.setDisplayedChild(index);
									}
								} else {
									ToastUtil.showToast(getContext(), result);
								}

							}

						}.execute();
					}
				}

			}
		});

		// Caches the view under the root button's id, shows it, and checks the first entry (the
		// common one), whose listener then loads that page.
		this.topviewMap.put(checkedId, topview);
		vf_topclass.addView(topview);

		vf_topclass.setDisplayedChild(vf_topclass.indexOfChild(topview));
		((RadioButton) rg.getChildAt(0)).setChecked(true);
	}

	/**
	 * Builds a RecyclerView page from the list stored under the page's key, after PubTools
	 * converts the materials to trolley form. The adapter gets the bottom button, and its common
	 * flags are set opposite ways for common and class pages.
	 */
	protected View constructMaterialView(String pk_basclass) {
		View materialView = LayoutInflater.from(getContext()).inflate(R.layout.goods_listview, null);
		// 找到你要的控件
		RecyclerView llistview =(RecyclerView) materialView.findViewById(R.id.material_list);
		llistview.setLayoutManager(new LinearLayoutManager(getContext()));

		ArrayList<Serializable> materialList = new ArrayList<Serializable>();
		String key = pk_basclass;
		if(pk_basclass.endsWith("@COMMON")){
			key = "COMMON";
		}
		if (mlistvoMap.get(key) != null) {
			materialList.addAll(Arrays.asList(PubTools.changeToTrolleyMaterial(mlistvoMap.get(key).getMaterialVOs())));
		}
		MaterialListRecyclerAdpator adpator = new MaterialListRecyclerAdpator(curmenuVO, getContext(), findViewById(R.id.button), materialList);
		if(pk_basclass.endsWith("@COMMON")){
			adpator.setBcommon(false);
			adpator.setDelcommon(true);
		}else{
			adpator.setBcommon(true);
			adpator.setDelcommon(false);
		}
		adpator.setBmultimeasEdit(true);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();
		return materialView;
	}

	/**
	 * Puts a fresh adapter on every cached page, built from mlistvoMap. Keys here include the
	 * plain "COMMON", hence the extra equals check. The trolley total is recomputed only when an
	 * organisation is set.
	 */
	public void reselect() {
		String[] keys = materialviewMap.keySet().toArray(new String[0]);
		for (int i = 0; i < keys.length; i++) {
			RecyclerView llistview = (RecyclerView) materialviewMap.get(keys[i]).findViewById(R.id.material_list);
			ArrayList<Serializable> materialList = new ArrayList<Serializable>();
			String pk_basclass = keys[i];
			String key = pk_basclass;
			if(pk_basclass.endsWith("@COMMON")){
				key = "COMMON";
			}
			if (mlistvoMap.get(key) != null) {
				materialList.addAll(Arrays.asList(PubTools.changeToTrolleyMaterial(mlistvoMap.get(key).getMaterialVOs())));
			}
			MaterialListRecyclerAdpator adpator = new MaterialListRecyclerAdpator(curmenuVO, getContext(), findViewById(R.id.button), materialList);
			if("COMMON".equals(pk_basclass) || pk_basclass.endsWith("@COMMON")){
				adpator.setBcommon(false);
				adpator.setDelcommon(true);
			}else{
				adpator.setBcommon(true);
				adpator.setDelcommon(false);
			}
			adpator.setBmultimeasEdit(true);
			llistview.setAdapter(adpator);
			adpator.notifyDataSetChanged();
		}
		
		if(!BillTools.isNull(saleorgvo)){
			TrolleyMan.setCardView(findViewById(R.id.button));
			TrolleyMan.calcTotalMoney();
		}
	}

}
