/*
 * Shows one invoice function node as a tab host. The MenuVO passed to the constructor becomes the
 * only entry in menuListVO. A background task loads that node's buttons into btnMap and, when a
 * QUERY button exists, its bill template into VOTableCache. On success the UI thread configures
 * the node's InvoiceFragement, adds it to frg_tabview and builds one radio tab per menu entry.
 * Picking a tab repeats the loading for that entry, swaps its cached fragment in and refreshes its
 * list. curmenuVO and curmenucode are the shared state that btnMap lookups, fragment creation and
 * template loading all read, so they must be set first.
 */
package hd.merp.mobileapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.AbstractFragment;
import hd.muap.ui.bill.BaseFragement;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.bill.InvoiceFragement;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class InvoiceCheckView extends LinearLayout implements
		View.OnClickListener {

	protected MenuVO productVO = null;

	/**
	 * 用户拥有权限的功能节点列表
	 */
	protected MenuListVO menuListVO = null;

	/*
	 * 上级菜单编码
	 */
	protected String pmenucode = null;
	/**
	 * Set to the constructor's menu in initUI and used as the parent of the single node shown.
	 */
	protected MenuVO pmenuVO = null;

	/**
	 * 当前的菜单编码
	 */
	protected String curmenucode = null;

	/**
	 * 当前功能节点的VO
	 */
	protected MenuVO curmenuVO = null;

	/**
	 * 当前活动的上下文
	 */
	protected Activity context;

	protected TextView imgAdd = null;
	protected TextView imgBatch = null;

	/**
	 * 查询
	 */
	protected TextView imgsearch = null;
	protected TextView tv_search = null;
	protected TextView imgScan = null;

	/**
	 * Assigned in initViews and reused by the tab listener, so tab switches need initViews to have
	 * run first.
	 */
	protected FragmentManager mFragmentManager;
	protected FragmentTransaction mFragmentTransaction;

	/**
	 * 功能菜单和对应Fragment集合
	 */
	protected HashMap<String, Fragment> fragmentMap = new HashMap<String, Fragment>();

	/**
	 * 当前按钮组列表
	 */
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();

	/** 当前界面的状态 */
	protected int operatestatus = 0;

	// 是否为主表
	protected String maintable = null;

	protected Dialog vPD;

	private long exitTime = 0L;

	/**
	 * When non-null, both button query methods return it instead of calling the server.
	 */
	private ButtonListVO btnListVO=null;

	private ProgressBar progressBarNormal = null;

	protected boolean fromMsg=false;

	protected ArrayList<TextView> defBtnViewList = new ArrayList<TextView>();

	private ArrayList<ButtonVO> listAdd = null;
	
	public InvoiceCheckView(Context context) {
		super(context);
	}

	public InvoiceCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 带参构造
	 * 
	 * @param context
	 * @param menuVO
	 */
	public InvoiceCheckView(Context context, MenuVO menuVO) {
		// Only this constructor inflates the layout and starts loading; the other two just build
		// an empty LinearLayout.
		super(context);
		this.curmenuVO = menuVO;	
		// Must be "Y" before init, because template loading, the QUERY check and the tab message
		// counts all test it.
		this.maintable="Y";
		init();
	}

	/**
	 * 加载布局并初始化界面
	 **/
	private void init() {
		// 先设置好要显示的内容

		addView(LayoutInflater.from(getContext()).inflate(
				R.layout.invoicecheckview, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
		initEventListener();

		// Runs after the layout is inflated, because the load it starts ends by looking up views
		// from that layout.
		initUI();
	}

	protected void initUI() {
		menuListVO = new MenuListVO();
		// Wraps the given menu as a one-element list, so initFunMenuView later hides the tab
		// strip.
		menuListVO.setMenuVOs(new MenuVO[] { curmenuVO });
		this.pmenucode = curmenuVO.getMenucode();
		this.pmenuVO = curmenuVO;

		loadFunMenu();
	}

	protected void initEventListener() {

	}

	private void initFunfragmentMap() {
	}

	/**
	 * 加载功能节点
	 */
	private void loadFunMenu() {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				initFunfragmentMap();

			}

			@Override
			protected String doInBackground(Void... params) {

				try {

					if (BillTools.isNull(menuListVO)) {
						throw new Exception("没有菜单权限");
					} else {
						// curmenucode is still null on the first load, so the first menu entry
						// becomes current; a code that matches no entry leaves curmenuVO
						// unchanged.
						if (!BillTools.isNull(curmenucode)) {
							for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
								if (menuListVO.getMenuVOs()[i].getMenucode()
										.equals(curmenucode)) {
									curmenuVO = menuListVO.getMenuVOs()[i];
								}
							}
						} else {
							curmenuVO = menuListVO.getMenuVOs()[0];
						}
					}

					if (curmenuVO != null) {
						curmenucode = curmenuVO.getMenucode();
					}

					// Buttons are loaded before the template because initBillTemplet checks btnMap
					// for a QUERY button.
					initBtnPower(curmenuVO);
					initBillTemplet();

					// "S" is the success marker; any other result is an exception message shown as
					// a toast.
					return "S";
				} catch (Exception e) {
					return e.getMessage();
				}
			}

			@Override
			protected void onPostExecute(String result) {

				if ("S".equals(result)) {
					// The fragment is configured before initViews attaches it, so it already has
					// its buttons, parent code and status when it is added.
					initFragment(curmenuVO);

					initViews();

				} else {
					ToastUtil.showToast(getContext(), result);
				}

			}

		}.execute();
	}

	/**
	 * 初始化主视图
	 */
	protected void initViews() {

		curmenucode = curmenuVO.getMenucode();

		// The view's context must be an Activity or this cast fails.
		mFragmentManager = ((Activity) getContext()).getFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();

		Fragment fragment = getFragment(curmenucode);
		if (fragment != null) {
			// The first display uses add; later tab switches use replace on the same container.
			mFragmentTransaction.add(R.id.frg_tabview, fragment);
		}

		mFragmentTransaction.commit();

		initFunMenuView();

	}

	/**
	 * 获得功能节点对应的Fragment
	 * 
	 * @param menucode
	 * @return
	 */
	protected Fragment getFragment(String menucode) {

		// One fragment per menu code, created on first request and reused, so later changes reach
		// it only through the setters in initFragment.
		Fragment f = fragmentMap.get(menucode);

		if (f == null) {
			// Built from curmenuVO and curmenucode rather than the menucode argument; every caller
			// here passes the current code.
			f = new InvoiceFragement(curmenuVO, btnMap
					.get(curmenucode), aggVO,aggVOs,conAggVO,true);
			fragmentMap.put(menucode, f);
		}

		return f;

	}

	/**
	 * 初始化功能节点对应的Fragment
	 * 
	 * @param menuVO
	 */
	protected void initFragment(MenuVO menuVO) {

		Fragment fragment = getFragment(menuVO.getMenucode());
		AbstractFragment f = null;
		if (fragment instanceof AbstractFragment) {
			f = (AbstractFragment) fragment;
		}
		if (f != null) {
			// Pushes the latest btnMap entry into a cached fragment, since the entry may have been
			// reloaded after the fragment was made.
			f.setBtnListVO(btnMap.get(curmenucode));
			f.setPmenucode(pmenucode);
			f.setOperatestatus(operatestatus);
			f.setMaintable(maintable);
			f.setFromMsg(fromMsg);
		}
	}

	/**
	 * 加载功能模板
	 */
	private void initBillTemplet() throws Exception {
		if ("Y".equals(this.maintable)) {
			// The template is fetched only when a QUERY button is visible.
			if (isSearchBtnVisible(curmenuVO.getMenucode())) {
				// 查找缓存
				if (!VOTableCache.billTempletMap.containsKey(curmenuVO
						.getPk_billtype())) {
					// 查询模板数据
					BillTempletVO billTempletVO = queryBillTemplet();
					// The template cache is keyed by bill type, so menus that share a bill type
					// fetch it only once.
					VOTableCache.billTempletMap.put(curmenuVO.getPk_billtype(),
							billTempletVO);
					if (billTempletVO.getHeadListTempletVO() != null
							&& !BillTools.isNull(billTempletVO
									.getHeadListTempletVO()
									.getListHtmlTemplet())) {
						// The list template key joins menu code and bill type, for example code
						// "M01" and type "T1" give "M01T1".
						VOTableCache.billListTempletMap.put(
								curmenuVO.getMenucode()
										+ curmenuVO.getPk_billtype(),
								billTempletVO.getHeadListTempletVO()
										.getListHtmlTemplet());
					}
				}
			}
		}
	}

	protected boolean isSearchBtnVisible(String menucode) {
		if (!"Y".equals(maintable)) {
			return false;
		}
		return isBtnVisible("QUERY");
	}

	private boolean isBtnVisible(String btnCode) {
		boolean visible = false;
		// Menus whose uistyle starts with "WEB" report no native buttons.
		if (curmenuVO.getUistyle() != null
				&& curmenuVO.getUistyle().startsWith("WEB")) {
			return visible;
		}
		ButtonListVO btnListVO = btnMap.get(curmenucode);
		if (btnListVO == null || btnListVO.getBtnVOs() == null) {
			return visible;
		}
		for (int i = 0; i < btnListVO.getBtnVOs().length; i++) {
			// A button matches on its exact code or on the code followed by a dot: for "QUERY",
			// "QUERY.ADV" matches but "QUERYX" does not.
			if (btnCode.equals(btnListVO.getBtnVOs()[i].getBtncode())
					|| btnListVO.getBtnVOs()[i].getBtncode().startsWith(
							btnCode + ".")) {
				return true;
			}
		}
		return visible;
	}

	protected BillTempletVO queryBillTemplet() throws Exception {
		ConditionAggVO conAggVO = new ConditionAggVO();
		ConditionVO conVO = new ConditionVO();
		conVO.setField("pk_billtypecode");
		conVO.setOperate("=");
		conVO.setDatatype(0);
		conVO.setValue(curmenuVO.getPk_billtype());

		ConditionVO orgconVO = new ConditionVO();
		orgconVO.setField("pk_org");
		orgconVO.setOperate("=");
		orgconVO.setDatatype(0);
		orgconVO.setValue(ClientEnvironment.getInstance().getPk_org());

		conAggVO.setConditionVOs(new ConditionVO[] { conVO });

		// Sends the condition set to the BILLTEMPLET service with action QUERY and casts the reply
		// to a template.
		BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(
				conAggVO, "BILLTEMPLET", "QUERY");

		return billTempletVO;
	}

	/**
	 * 初始化按钮权限
	 */
	private void initBtnPower(MenuVO menuVO) throws Exception {

		ButtonListVO btnListVO;
		// Menus flagged "Y" load permission-filtered buttons; others load registered buttons while
		// isUseBtnReg is true. A null reply leaves any earlier btnMap entry in place.
		if ("Y".equals(menuVO.getIsbuttonpower())) {
			// 获取节点权限操作按钮
			btnListVO = queryPowerBtnListVO(menuVO);
			if (btnListVO != null) {
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}

		} else if (isUseBtnReg()) {
			// 获取节点注册操作按钮
			btnListVO = queryRegBtnListVO(menuVO);
			if (btnListVO != null) {
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		}
	}

	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		return btnListVO != null ? btnListVO
				: (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER",
						"QUERY");
	}

	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
		return btnListVO != null ? btnListVO
				: (ButtonListVO) HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
	}

	/**
	 * Subclasses can return false so that nodes without button permissions get no buttons.
	 */
	protected boolean isUseBtnReg() {
		return true;
	}

	private void initFunMenuView() {
		RadioGroup funTabGroup = (RadioGroup) findViewById(R.id.tab_fun);
		// A single menu entry needs no tab strip, so it is hidden.
		if (this.menuListVO.getMenuVOs().length == 1) {
			funTabGroup.setVisibility(View.GONE);
		} else {
			funTabGroup.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < this.menuListVO.getMenuVOs().length; i++) {
			RadioButton radioButton = (RadioButton) LayoutInflater.from(
					getContext()).inflate(R.layout.tabmenu_radiobutton, null);
			radioButton.setVisibility(View.VISIBLE);

			int msgcount = 0;
			// 获取单据的单据数目
			if ("Y".equals(maintable)) {
				// Pending counts are shown only for main-table views; for example "Invoices" with
				// 3 pending reads "Invoices(3)".
				msgcount = PubTools.getMsgCount(menuListVO.getMenuVOs()[i]
						.getMenucode());
			}

			String title = menuListVO.getMenuVOs()[i].getMenuname();
			if (msgcount > 0) {
				title = title + "(" + msgcount + ")";
			}
			radioButton.setText(title);

			if (this.menuListVO.getMenuVOs()[i].getMenucode().equals(
					curmenucode)) {
				radioButton.setChecked(true);
			}

			// The radio id is the menu index, so the listener can use checkedId directly as an
			// index into menuListVO.
			radioButton.setId(i);
			funTabGroup.addView(radioButton);
			funTabGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								final int checkedId) {

							new AsyncTask<Void, Void, String>() {

								@Override
								protected String doInBackground(Void... params) {
									// The current menu is switched on the worker thread before any
									// loading, so btnMap and template lookups use the newly chosen
									// entry.
									curmenuVO = menuListVO.getMenuVOs()[checkedId];
									curmenucode = curmenuVO.getMenucode();
									try {
										initBtnPower(curmenuVO);
										initBillTemplet();
									} catch (Exception e) {
										return e.getMessage();
									}

									Fragment fragment = getFragment(curmenucode);
									if (fragment != null) {
										mFragmentTransaction = mFragmentManager
												.beginTransaction();
										mFragmentTransaction.replace(
												R.id.frg_tabview, fragment);
										mFragmentTransaction.commit();

									}
									return "S";
								}

								@Override
								protected void onPostExecute(String result) {

									// An error message from loading is shown and nothing is
									// refreshed. The list is refreshed only for BaseFragement
									// instances.
									if (!"S".equals(result)) {
										ToastUtil.showToast(getContext(), result);
										return;
									}
									// Runs on the UI thread once loading has succeeded, so the
									// reused fragment receives the newly loaded buttons before its
									// list is refreshed.
									initFragment(curmenuVO);
									Fragment fragment = getFragment(curmenucode);
									if (fragment instanceof BaseFragement) {
										try {
											((BaseFragement) fragment)
													.reupdateListData();
										} catch (Exception e) {
											ToastUtil.showToast(getContext(), PubTools.dealException(e));
										}
									}
								}

							}.execute();

						}
					});

		}
	}

	@Override
	public void onClick(View v) {

	}

	protected Serializable aggVO;
	protected Serializable[] aggVOs;
	protected ConditionAggVO conAggVO;

	private ButtonVO refBtnVO = null;

	private BillItem queryschemeItem = null;

}
