/*
 * Shows the invoice home screen: a title, shortcut tiles for two invoice functions from menu
 * HMH600, and tabs from menu HMH602 whose selected tab is shown as a cached InvoicePJFragement.
 * Construction inflates the layout, wires clicks and starts loadFunMenu. That method picks the
 * current menu and, on a background thread, loads its button permissions into btnMap and its bill
 * template into VOTableCache. Back on the UI thread it configures and attaches the fragment and
 * builds the tabs. Switching tabs repeats the load for the chosen menu and replaces the fragment,
 * while tile, help, search and add clicks open other activities.
 */
package hd.merp.mobileapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.AbstractFragment;
import hd.muap.ui.bill.BaseFragement;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.bill.InvoicePJFragement;
import hd.muap.ui.bill.WebViewActivity;
import hd.muap.ui.bill.v4.BaseFragmentActivity;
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

public class InvoiceView extends LinearLayout implements android.view.View.OnClickListener {
	protected FragmentTransaction mFragmentTransaction;
	protected FragmentManager mFragmentManager;
	
	/**
	 * Menu handed to the constructor; it supplies the title and is passed on when the invoice
	 * folder is opened.
	 */
	protected MenuVO productVO = null;
	/**
	 * Tab menus (HMH602); a tab's radio button id is its index in this array.
	 */
	protected MenuListVO menuListVO = null;
	/**
	 * Parent menu code given to every tab fragment and to the search screen.
	 */
	protected String pmenucode = null;
	protected MenuVO pmenuVO = null;

	/**
	 * Code and menu of the selected tab; they are set before permissions, templates or fragments
	 * are loaded for it.
	 */
	protected String curmenucode = null;
	protected MenuVO curmenuVO = null;

	protected TextView imgAdd = null;
	protected TextView imgBatch = null;
	protected TextView imgsearch = null;
	protected TextView tv_search = null;
	protected TextView imgScan = null;
	/**
	 * One fragment per menu code, so switching back to a tab reuses its fragment instead of
	 * building a new one.
	 */
	protected HashMap<String, Fragment> fragmentMap = new HashMap<String, Fragment>();
	/**
	 * Button lists keyed by menu code; initBtnPower is the only place that fills it, and only with
	 * non-null results.
	 */
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();

	protected Serializable aggVO = null;
	protected Serializable[] aggVOs = null;
	protected ConditionAggVO conAggVO = null;

	protected int operatestatus = 0;

	/**
	 * Set to "Y" by the working constructor; it gates template loading, the search-button check
	 * and the unread counts on the tabs.
	 */
	protected String maintable = null;

	protected Dialog vPD;
	protected boolean fromMsg = false;
	private long exitTime = 0;

	private ButtonListVO btnListVO = null;
	private ProgressBar progressBarNormal = null;

	protected ArrayList<TextView> defBtnViewList = new ArrayList<TextView>();
	private ArrayList<ButtonVO> listAdd = null;
	private ButtonVO refBtnVO = null;
	private BillItem queryschemeItem = null;
	
	/**
	 * Runs from loadFunMenu's onPreExecute, so the add button responds once the inflated layout
	 * exists.
	 */
	private void initFunfragmentMap() {
		findViewById(R.id.v_addfpj).setOnClickListener(this);
	}
	
	public InvoiceView(Context context) {
		super(context);
	}
	
	public InvoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only this constructor builds content; the other two leave the view empty because they never
	 * call init.
	 */
	public InvoiceView(Context context, MenuVO productVO) {
		super(context);
		this.productVO = productVO;
		maintable = "Y";
		init();
	}
	
	private void init() {
		// The layout must be inflated before any findViewById below, which would otherwise return
		// null.
		addView(inflate(getContext(), R.layout.invoiceview, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		initEventListener();
		
		initUI();
	}
	
    /**
     * Fills the tiles from HMH600 and then starts loading the tabs from HMH602.
     */
    protected void initUI() {
        ((TextView) this.findViewById(R.id.v_title)).setText(productVO.getMenuname());
        
		MenuListVO mListVO = PubTools.getMenuListVO("HMH600");
		menuListVO = PubTools.getMenuListVO("HMH602");
		pmenucode = "HMH602";
		pmenuVO = PubTools.getMenuVO(pmenucode);
		
		if (mListVO != null) {
			for (int i = 0; i < mListVO.getMenuVOs().length; i++) {
				ImageView image = null;
				TextView text = null;

				// Only HMH60000 and HMH60010 have tiles; other menu codes leave image and text
				// null and are skipped.
				if (mListVO.getMenuVOs()[i].getMenucode().equals("HMH60000")) {
					image = findViewById(R.id.fpsb_view);
					text = findViewById(R.id.fpsb_text);
					// The tile's menu is stored in the same branch that wires its click listener,
					// so onFpsb and onFpyz find it set whenever a tile is tapped.
					fpsbMenu = mListVO.getMenuVOs()[i];
				}
				else if (mListVO.getMenuVOs()[i].getMenucode().equals("HMH60010")) {
					image = findViewById(R.id.fpyz_view);
					text = findViewById(R.id.fpyz_text);
					fpyzMenu = mListVO.getMenuVOs()[i];
				}

				// 异步加载图片
                String filename = mListVO.getMenuVOs()[i].getMenucode() + ".png";
                // The icon is fetched from the server by menu code, e.g. HMH60000 loads "<server
                // url>/appimg/HMH60000.png".
                String urlString = ClientEnvironment.getInstance().getUrl() + "/appimg/" + filename;
                
                if (image != null) {
					image.setOnClickListener(this);
					text.setOnClickListener(this);
					// Disk caching is off, so the icon is fetched again rather than served from
					// Glide's disk cache; a failed load shows the imagebill drawable.
					Glide.with(this.getContext()).load(urlString).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.imagebill)
							.into(image);
                }
                
				if (text != null) {
					text.setText(mListVO.getMenuVOs()[i].getMenuname());
					ViewGroup vg = (ViewGroup) text.getParent();
					// The tile's container is made visible only when its menu is present in
					// HMH600.
					vg.setVisibility(View.VISIBLE);
				}
			}
		}
        
        loadFunMenu();
    }
	
	protected void initEventListener() {
		findViewById(R.id.helpView).setOnClickListener(this);
		findViewById(R.id.searchView).setOnClickListener(this);
	}
	
	/**
	 * Network work runs in doInBackground, while fragment and view work waits for onPostExecute on
	 * the UI thread; the result is "S" on success, otherwise the error message to toast.
	 */
	private void loadFunMenu() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				initFunfragmentMap();
			}

			@Override
			protected String doInBackground(Void[] objs) {
				try {
					if(BillTools.isNull(menuListVO)) {
						throw new Exception("没有菜单权限");
					}
					
					// With a remembered code the matching tab is selected, and curmenuVO stays
					// unchanged if none matches; without one the first tab is used.
					if(!BillTools.isNull(curmenucode)) {
						for(int i = 0; i < menuListVO.getMenuVOs().length; i++) {
							if (menuListVO.getMenuVOs()[i].getMenucode().equals(curmenucode)) {
								curmenuVO = menuListVO.getMenuVOs()[i];
							}
						}
					} else {
						curmenuVO = menuListVO.getMenuVOs()[0];
					}
					
					if(curmenuVO != null) {
						curmenucode = curmenuVO.getMenucode();
					}
					
					initBtnPower(curmenuVO);
					
					initBillTemplet();
				} catch (Exception e) {
					return e.getMessage();
				}
				
				return "S";
			}

			@Override
			protected void onPostExecute(String val) {
				if("S".equals(val)) {
					
					initFragment(curmenuVO);
					
					initViews();
				} else {
					ToastUtil.showToast(getContext(), val);
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Adds the current tab's fragment to frg_tabview in one transaction, then builds the tab
	 * buttons.
	 */
	protected void initViews() {
		curmenucode = curmenuVO.getMenucode();

		// The context must be an Activity; its framework FragmentManager is kept for later tab
		// switches.
		mFragmentManager = ((Activity) getContext()).getFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();
		
		Fragment fragment = getFragment(curmenucode);
		if(fragment != null) {
			mFragmentTransaction.add(R.id.frg_tabview, fragment);
		}

		mFragmentTransaction.commit();
		
		initFunMenuView();
	}
	
	/**
	 * The new fragment is built from curmenuVO and the button list of curmenucode rather than from
	 * the argument, so callers set the current menu before asking for an uncached code.
	 */
	protected Fragment getFragment(String menucode) {
		Fragment f = this.fragmentMap.get(menucode);
		if (f == null) {
			f = new InvoicePJFragement(this.curmenuVO, this.btnMap.get(this.curmenucode), this.aggVO, this.aggVOs, this.conAggVO, true);
			this.fragmentMap.put(menucode, f);
		}
		return f;
	}
	
	/**
	 * Pushes the view's state into the fragment before it is shown; non-AbstractFragment fragments
	 * are left untouched.
	 */
	protected void initFragment(MenuVO menuVO) {
		Fragment fragment = getFragment(menuVO.getMenucode());
		
		AbstractFragment f = null;
		
		if(fragment instanceof AbstractFragment) {
			f = (AbstractFragment)	fragment;
		}
		
		if(f != null) {
			f.setPmenucode(pmenucode);
			f.setOperatestatus(operatestatus);
			f.setMaintable(maintable);
			f.setFromMsg(fromMsg);
			
		}
		
	}
	
	/**
	 * Fetches the template at most once per bill type: only when maintable is "Y", the QUERY
	 * button is granted and VOTableCache has no entry for the menu's pk_billtype.
	 */
	private void initBillTemplet() throws Exception {

		if("Y".equals(maintable)) {
			if (this.isSearchBtnVisible(this.curmenuVO.getMenucode())) {
				if(!VOTableCache.billTempletMap.containsKey(this.curmenuVO.getPk_billtype())) {
					BillTempletVO billTempletVO =  queryBillTemplet();
					VOTableCache.billTempletMap.put(this.curmenuVO.getPk_billtype(), billTempletVO);
					if(billTempletVO.getHeadListTempletVO() != null && !BillTools.isNull(billTempletVO.getHeadListTempletVO().getListHtmlTemplet())) {
						// The list HTML template is cached under menu code plus bill type, and
						// only when it is non-empty.
						VOTableCache.billListTempletMap.put(this.curmenuVO.getMenucode()+this.curmenuVO.getPk_billtype(), billTempletVO.getHeadListTempletVO().getListHtmlTemplet());
					}
					
				}
			}
		}
	}

	protected boolean isSearchBtnVisible(String menucode) {
		// The menucode argument is not used; the check runs against curmenucode.
		return !"Y".equals(this.maintable) ? false:this.isBtnVisible("QUERY");
	}

	/**
	 * Menus whose uistyle starts with "WEB" always report false; otherwise a button matches by
	 * exact code or as a sub-code, so "QUERY.ADV" matches QUERY while "QUERYX" does not.
	 */
	private boolean isBtnVisible(String btnCode) {
		boolean visible = false;
		if(curmenuVO.getUistyle() == null || !curmenuVO.getUistyle().startsWith("WEB")) {
			ButtonListVO btnListVO = this.btnMap.get(this.curmenucode);
			if (btnListVO != null && btnListVO.getBtnVOs() != null) {
				for (int i = 0; i < btnListVO.getBtnVOs().length; ++i) {
					if (btnCode.equals(btnListVO.getBtnVOs()[i].getBtncode()) || btnListVO.getBtnVOs()[i].getBtncode().startsWith(btnCode + ".")) {
						return true;
					}
				}
			}
		}
		
		return visible;
	}
	
	/**
	 * Asks the server for the bill template whose pk_billtypecode equals the current menu's
	 * pk_billtype.
	 */
	protected BillTempletVO queryBillTemplet() throws Exception{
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

		// Only the bill type condition is sent in the query.
		conAggVO.setConditionVOs(new ConditionVO[] { conVO });

		BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(conAggVO, "BILLTEMPLET", "QUERY");
		return billTempletVO;
	}
	
	// 加载菜单的按钮权限
	private void initBtnPower(MenuVO menuVO) throws Exception{
		// Menus flagged with button power get their granted buttons from BTNPOWER; otherwise,
		// while isUseBtnReg returns true, the registered buttons come from BTNREG. Server errors
		// propagate to the calling task.
		if ("Y".equals(menuVO.getIsbuttonpower())) {
			
			// 加载按钮权限
			ButtonListVO btnListVO = queryPowerBtnListVO(menuVO);
			if (btnListVO != null) {
				this.btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		} else if (isUseBtnReg()) {
			// 是否使用菜单按钮注册
			ButtonListVO btnListVO = queryRegBtnListVO(menuVO);
			if (btnListVO != null) {
				this.btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		}
	}
	
	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		// Returns the btnListVO field when it is set, otherwise posts the menu to the server.
		return btnListVO != null ? btnListVO : (ButtonListVO)HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");
	}

	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
		return btnListVO != null ? btnListVO : (ButtonListVO)HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
	}
	
    /**
     * Subclasses can return false to skip loading registered buttons for menus without button
     * power.
     */
    protected boolean isUseBtnReg() {
		return true;
	}
	
	private void initFunMenuView() {
		WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		int widthsize = wm.getDefaultDisplay().getWidth();
		// Tabs share the screen width evenly, e.g. 1080 px over 3 tabs gives 360 px each; with
		// more than four tabs width becomes 0 and buttons keep their natural width.
		int width = widthsize / menuListVO.getMenuVOs().length;
		if(menuListVO.getMenuVOs().length > 4) {
			width = 0;
		}
		RadioGroup rg = (RadioGroup)findViewById(R.id.tab_fun);
		// A single tab needs no switcher, so the group is hidden.
		if(menuListVO.getMenuVOs().length == 1) {
			rg.setVisibility(View.GONE);
		} else {
			rg.setVisibility(View.VISIBLE);
		}
		
		for(int i = 0; i < menuListVO.getMenuVOs().length; i++) {
			RadioButton rb  = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.tabmenu_radiobutton, null);
			rb.setVisibility(View.VISIBLE);
			if(width > 0) {
				rb.setWidth(width);
			}			
			
			int msgcount = 0;
			if("Y".equals(maintable)) {
				msgcount = PubTools.getMsgCount(menuListVO.getMenuVOs()[i].getMenucode());
			}			
			String title = menuListVO.getMenuVOs()[i].getMenuname();
			if(msgcount > 0) {
				// An unread count is appended to the label, e.g. a count of 3 gives "name(3)".
				title += "("+msgcount+")";
			}

			rb.setText(title);
			if(menuListVO.getMenuVOs()[i].getMenucode().equals(curmenucode)) {
				rb.setChecked(true);
			}
			// The id is the array index, which lets the listener turn checkedId straight back into
			// a menu.
			rb.setId(i);
			rg.addView(rb);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, final int checkedId) {
					AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
						protected String doInBackground(Void[] params) {
							// The selected menu is set off the UI thread before its permissions
							// and template load, so getFragment and initFragment see it
							// afterwards.
							curmenuVO = menuListVO.getMenuVOs()[checkedId];
							curmenucode = curmenuVO.getMenucode();
							try {
								initBtnPower(curmenuVO);
								initBillTemplet();
							} catch (Exception e) {
								return e.getMessage();
							}
							
				            return "S";
						}
						
						// When loading permissions or the template failed, the message is shown and
						// the fragment is not refreshed.
						protected void onPostExecute(String result) {
							if (!"S".equals(result)) {
								ToastUtil.showToast(getContext(), result);
								return;
							}
							initFragment(curmenuVO);
							
							Fragment fragment = getFragment(curmenucode);
							if(fragment != null) {
								mFragmentTransaction = mFragmentManager.beginTransaction();
								mFragmentTransaction.replace(R.id.frg_tabview, fragment);
								mFragmentTransaction.commit();
								// Running the transaction immediately attaches the fragment before
								// reupdateListData asks it to reload.
								mFragmentManager.executePendingTransactions();
							}
							if(fragment != null && fragment instanceof BaseFragement) {
								try {
									((BaseFragement)fragment).reupdateListData();
								} catch (Exception e) {
									ToastUtil.showToast(getContext(), PubTools.dealException(e));
								}
							}
					
						}
						
					};
					task.execute();
					
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Both the icon and the label of a tile open its screen, after that menu's button
		// permissions are in btnMap.
		if(v.getId() == R.id.fpsb_view || v.getId() == R.id.fpsb_text) {
			// 加载按钮权限，然后跳转到发票识别页面
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void[] objs) {
					try {
						initBtnPower(PubTools.getMenuVO("HMH60000"));
					} catch (Exception e) {
						return e.getMessage();
					}
					return "S";
				}

				@Override
				protected void onPostExecute(String val) {
					if (!"S".equals(val)) {
						ToastUtil.showToast(getContext(), val);
						return;
					} else {
						onFpsb();
					}
				}
			};
			task.execute();
		}
		else if(v.getId() == R.id.fpyz_view || v.getId() == R.id.fpyz_text) {
			// 加载按钮权限，然后跳转到发票验证页面
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void[] objs) {
					try {
						initBtnPower(PubTools.getMenuVO("HMH60010"));
					} catch (Exception e) {
						return e.getMessage();
					}
					return "S";
				}

				@Override
				protected void onPostExecute(String val) {
					if (!"S".equals(val)) {
						ToastUtil.showToast(getContext(), val);
						return;
					} else {
						onFpyz();
					}
				}
			};
			task.execute();
		}
		else if (v.getId() == R.id.v_addfpj) {
			// Opens the invoice folder for the home menu; from MainActivity it is started for a
			// result with request code 97, so MainActivity receives the outcome.
			Intent intent = new Intent(getContext(), InvoiceFolderActivity.class);
			
			intent.putExtra("title", productVO.getMenuname());
			intent.putExtra("menuVO", productVO);
			
			if(getContext() instanceof MainActivity) {
				((Activity)getContext()).startActivityForResult(intent, 97);
			}
			else {
				getContext().startActivity(intent);
			}
		}
		else if (v.getId() == R.id.helpView) {
			onDesc();
		}
		else if (v.getId() == R.id.searchView) {
			onBoSearch();
		}
	}
	
	private MenuVO fpsbMenu = null;
	private MenuVO fpyzMenu = null;

	/**
	 * Opens the help page served at the server URL in a web view.
	 */
	private void onDesc() {
		Intent intent = new Intent(this.getContext(), WebViewActivity.class);
		String url = ClientEnvironment.getInstance().getUrl()+"/dist/app/views/invoice-explain/invoice-explain.html";
		intent.putExtra("URL", url);
		intent.putExtra("title", "说明");
		getContext().startActivity(intent);
	}

	protected void onFpsb() {
		Intent intent = new Intent(getContext(), FpsbActivity.class);
		intent.putExtra("title", fpsbMenu.getMenuname());
		intent.putExtra("menuVO", fpsbMenu);
		// Button permissions loaded by the click handler just before; null if the server returned
		// none.
		intent.putExtra("btnListVO", btnMap.get("HMH60000"));
		getContext().startActivity(intent);
	}

	protected void onFpyz() {
		Intent intent = new Intent(getContext(), FpyzActivity.class);
		intent.putExtra("title", fpyzMenu.getMenuname());
		intent.putExtra("menuVO", fpyzMenu);
		intent.putExtra("btnListVO", btnMap.get("HMH60010"));
		getContext().startActivity(intent);
	}

	// 查询
	protected void onBoSearch() {
		Intent intent = new Intent(getContext(), BaseFragmentActivity.class);
		if(intent != null) {
			intent.putExtra("maintable", "Y");
			intent.putExtra("pmenucode", pmenucode);
			intent.putExtra("title", PubTools.getMenuVO("HMH60260").getMenuname());
			intent.putExtra("pmenuVO", PubTools.getMenuVO("HMH60260"));
			// btnMap holds HMH60260 only after initBtnPower ran for that menu, for example when it
			// was the selected tab; otherwise this extra is null.
			intent.putExtra("btnListVO", btnMap.get("HMH60260"));
			
			getContext().startActivity(intent);
		}	
	}
	
	/**
	 * getFragment only creates InvoicePJFragement instances, so the cast holds for any fragment
	 * cached here.
	 */
	protected void refresh() {
		InvoicePJFragement f = (InvoicePJFragement) getFragment(curmenucode);
		f.onRefresh();		
	}
}
