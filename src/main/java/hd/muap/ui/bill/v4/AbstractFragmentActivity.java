/*
 * Hosts a tabbed function page: the intent supplies the parent menu and optional preset data, and
 * a background task loads the tab list, button permissions and bill templates. The result decides
 * which title-bar buttons show and which fragment fills the tab area. All tabs share one set of
 * fields (curmenucode, curmenuVO, btnMap, operatestatus), so every handler reads the current tab
 * through curmenucode and the fragment stored under it in fragmentMap. Button codes in btnMap
 * drive visibility, the ADD flow, custom DEF buttons and linked menus, while templates cached in
 * VOTableCache feed the search dialog, the inline search box and the query-scheme row. Query
 * conditions and results reach fragments through their onActivityResult with fixed request codes,
 * and leaving a page that is not a bill returns each tab's rows to the caller.
 */
package hd.muap.ui.bill.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zxing.activity.CaptureActivity;

import hd.merp.mobileapp.FPManualActivity;
import hd.merp.muap.R;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillEditEvent;
import hd.muap.ui.bill.BillEditListener;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.bill.BillPanelWrapper;
import hd.muap.ui.bill.CardActivity;
import hd.muap.ui.bill.CardActivityDialog;
import hd.muap.ui.bill.CardListActivity;
import hd.muap.ui.bill.CardMallActivity;
import hd.muap.ui.bill.QueryTemplet;
import hd.muap.ui.bill.QueryTempletView;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.SwitchImageDialog;
import hd.muap.vo.billtemplet.BillTempletBVO;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.DefEventVO;
import hd.vo.muap.pub.MUserVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.MsgCountVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the click, bill-edit and popup-dismiss listeners itself, so views, template items and
 * dialogs register this activity directly and end up in onClick, afterEdit and onDismiss.
 */
public class AbstractFragmentActivity extends FragmentActivity implements View.OnClickListener,BillEditListener,PopupWindow.OnDismissListener {
	protected MenuListVO menuListVO = null;//当前页签菜单
	protected String pmenucode = null;//上级菜单code
	protected MenuVO pmenuVO = null;//上一级菜单VO
	protected String curmenucode = null;//当前菜单code
	protected MenuVO curmenuVO = null;//当前菜单VO
	protected FragmentManager mFragmentManager = null;
	protected FragmentTransaction mFragmentTransaction = null;
	/**
	 * Set to this in onCreate so that inner tasks can use it for toasts.
	 */
	protected Activity context=null;
	
	protected TextView imgAdd = null;
	protected TextView imgBatch = null;
	protected TextView imgsearch = null;
	protected TextView tv_search = null;
	protected TextView imgScan = null;
	protected HashMap<String, Fragment> fragmentMap = new HashMap<String, Fragment>();//用于加载当前页签内容
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();//各机型的权限按钮
	
	protected Serializable aggVO = null; //保存到bo取消按钮后，与关闭按钮
	protected Serializable[] aggVOs = null; //选择模式是返回的数据集合
	protected int operatestatus = 0;//所有页签公用一个操作状态变量
	protected ConditionAggVO conAggVO = null;//查询条件
	protected String maintable = null;//是否主从表，用于区分是否为单据机型
	private long exitTime=0L;
	/**
	 * Button list passed on the intent; when present, both button queries return it instead of
	 * asking the server, so it applies to every tab.
	 */
	private ButtonListVO btnListVO =null;
	private ProgressBar progressBarNormal = null;
	/**
	 * True when the intent's FROM extra is MSG; it is handed to each AbstractFragment in
	 * initFragment.
	 */
	protected boolean fromMsg = false;
	/**
	 * Progress dialog for the reference queries: onRefAdd and onRefBillSelect assign it before the
	 * request and dismiss it in onPostExecute.
	 */
	protected Dialog vPD;
	/**
	 * Views that trigger custom DEF buttons: one per button in the more popup, or only the
	 * title-bar more button when exactly one custom button exists.
	 */
	protected ArrayList<TextView> defBtnViewList = new ArrayList<TextView>();
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉当前Activity的标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BillTools.initSystemBar(this,R.color.theme_color);
		this.context=this;
		PubTools.setLanguage(this, null);
		setContentView(R.layout.tab_funmenu);
		progressBarNormal = (ProgressBar) findViewById(R.id.progressBarNormal);
		// The starting intent must carry extras, since getExtras() is dereferenced directly here.
		Object titleObj = this.getIntent().getExtras().get("title");
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(BillTools.getString(titleObj));
		findViewById(R.id.img_title_back).setOnClickListener(this);
		
		if(ClientEnvironment.getInstance().isOffline()){
			titleView.setTextColor(Color.GRAY);
		}
		
		if (this.getIntent() != null) {
			pmenuVO = (MenuVO) this.getIntent().getSerializableExtra(
					"pmenuVO");
			menuListVO = (MenuListVO) this.getIntent().getSerializableExtra("menu");
			aggVO = this.getIntent().getSerializableExtra("aggVO");
			aggVOs = (Serializable[]) this.getIntent().getSerializableExtra("aggVOs");
			if(aggVOs==null){
				// When the array is not on the intent it is taken from the BillTools store and
				// then removed there, so it is read only once.
				aggVOs = (Serializable[])BillTools.get("aggVOs");
				BillTools.remove("aggVOs");
			}
			conAggVO = (ConditionAggVO) this.getIntent().getSerializableExtra("conAggVO");
			operatestatus = this.getIntent().getIntExtra("operatestatus",0);
			maintable = this.getIntent().getStringExtra("maintable");
			btnListVO=(ButtonListVO) this.getIntent().getSerializableExtra("btnListVO");
			// A parent menu of level F is treated as a single tab: the list is built from it
			// locally, and because menuListVO is then non-null, loadFunMenu skips the FUNC query.
			if(pmenuVO!=null && "F".equals(pmenuVO.getLevel())){
				menuListVO = new MenuListVO();
				menuListVO.setMenuVOs(new MenuVO[]{pmenuVO});
			}
			
			String from = this.getIntent().getStringExtra("FROM");
			if(from!=null && from.equals("MSG")){
				fromMsg=true;
			}
		}
		// Menu, permission and template loading runs off the UI thread; the views are wired only
		// after it reports success.
		loadFunMenu();
	}
	/**
	 * Resolves pmenucode and menucode from the extras, fetches the tab list if it is not yet
	 * known, picks the current tab, then loads its buttons and template. doInBackground returns
	 * "S" on success or the exception message; onPostExecute builds the fragment and views only
	 * for "S" and otherwise shows the message as a toast. The progress bar is hidden in both
	 * cases.
	 */
	private void loadFunMenu() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				initFunfragmentMap();
				progressBarNormal.setVisibility(View.VISIBLE);
			}
			@Override
			protected String doInBackground(Void... params) {
				if (getIntent() != null) {
					pmenucode = BillTools.getString(AbstractFragmentActivity.this.getIntent()
							.getExtras().get("pmenucode"));
					curmenucode = BillTools.getString(AbstractFragmentActivity.this.getIntent()
							.getExtras().get("menucode"));
					
					MenuVO data = new MenuVO();
					data.setMenucode(pmenucode);
					try {
						if(BillTools.isNull(menuListVO)){
						menuListVO = (MenuListVO) HttpClientUtil.post(data, "FUNC",
								MenuVO.class.getName(), "QUERY");
				  		}
						/**
						 * 当menuListVO为空时，提示没有菜单权限
						 */
						if(BillTools.isNull(menuListVO)){
							// An empty menu list is turned into an exception so that its message
							// reaches the toast by the same path as network errors.
							throw new Exception("没有菜单权限");
						}
						// With a requested menucode every tab is compared and the last match wins;
						// if nothing matches, curmenuVO keeps its earlier value. Without a
						// requested code the first tab becomes current.
						if(!BillTools.isNull(curmenucode)){
							for(int i=0;i<menuListVO.getMenuVOs().length;i++){
								if(menuListVO.getMenuVOs()[i].getMenucode().equals(curmenucode)){
									curmenuVO = menuListVO.getMenuVOs()[i];
								}
							}
						}else{
							curmenuVO = menuListVO.getMenuVOs()[0];
						}
						
						// Copies the code back so that curmenucode matches the chosen tab even
						// when the tab was picked by position.
						if(curmenuVO!=null){
							curmenucode=curmenuVO.getMenucode();
						}
						initBtnPower(curmenuVO);
						//能查询的模板初始化
						initBillTemplet();
					} catch (Exception e) {
						return e.getMessage();
					}
				}
				return "S";
			}
			protected void onPostExecute(String result) {
				if("S".equals(result)){
					initFragment(curmenuVO);
					initViews();
				}else{
					ToastUtil.showToast(AbstractFragmentActivity.this, result);
				}
				progressBarNormal.setVisibility(View.GONE);
			}
		}.execute();
	}
	/**
	 * 初始化查询模板、表头列表模板
	 * @throws Exception
	 */
	private void initBillTemplet() throws Exception{
		// Only bill pages that grant QUERY need templates. They are cached by bill type in
		// VOTableCache, so another tab or a later visit with the same pk_billtype skips the
		// BILLTEMPLET request and the BillPanelWrapper build. The list HTML template is cached
		// under menucode plus pk_billtype, for example M1 and T1 give the key M1T1, and only when
		// it is non-empty.
		if("Y".equals(maintable) && isSearchBtnVisible(curmenuVO.getMenucode())){
			if(!VOTableCache.billTempletMap.containsKey(curmenuVO.getPk_billtype())){	
				BillTempletVO billTempletVO = queryBillTemplet();
				VOTableCache.billTempletMap.put(curmenuVO.getPk_billtype(), billTempletVO);

				BillData billData = new BillData();
				billData.setBilltempletVO(billTempletVO);
				BillPanelWrapper billPanelWrapper = new BillPanelWrapper(this, billData);
				billPanelWrapper.initUI();
				VOTableCache.billDataMap.put(curmenuVO.getPk_billtype(), billData);
				if(billTempletVO.getHeadListTempletVO()!=null && !BillTools.isNull(billTempletVO.getHeadListTempletVO().getListHtmlTemplet())){
					VOTableCache.billListTempletMap.put(curmenuVO.getMenucode()+curmenuVO.getPk_billtype(), billTempletVO.getHeadListTempletVO().getListHtmlTemplet());
				}
			}
		}
	}
	
	/**
	 * Buttons come from the power service when the menu asks for button permission (Y), otherwise
	 * from the button registry while isUseBtnReg is true. A null answer leaves any earlier btnMap
	 * entry for that menu in place.
	 */
	private void initBtnPower(MenuVO menuVO) throws Exception {
	 if("Y".equals(menuVO.getIsbuttonpower())){
			/**
			 * 查询动态的按钮权限
			 */
			ButtonListVO btnListVO =queryPowerBtnListVO(menuVO);
			if(btnListVO!=null){
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}
	  }else if(isUseBtnReg()){
		  /**
		   * 跟按钮注册表
		   */
			ButtonListVO btnListVO = queryRegBtnListVO(menuVO);
			if(btnListVO != null){
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		  }
	}
	 /**
	  * Copies shared page state into the tab's fragment; a missing fragment or one that is not an
	  * AbstractFragment is left alone. Called once the fragment is in place, both at start and
	  * after each tab switch.
	  */
	 protected void initFragment(MenuVO menuVO) {
	   	//设置fragment参数
	   	Fragment pf = getFragment(menuVO.getMenucode());
	   	AbstractFragment f = null;
	   	if(pf instanceof AbstractFragment){
	   		f=(AbstractFragment)pf;
	   	}
		if(f!=null){
			f.setBtnListVO(btnMap.get(curmenucode));
			f.setPmenucode(pmenucode);
			f.setOperatestatus(operatestatus);
			f.setMaintable(maintable);
			f.setFromMsg(fromMsg);
		}
	 }
	 
	 
	 /**
	  * 查询动态的按钮权限
	  * @param menuVO
	  * @return
	  * @throws Exception
	  */
	 protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		 return btnListVO!=null?btnListVO:(ButtonListVO) HttpClientUtil.post((Serializable)menuVO, "BTNPOWER", "QUERY");
	 }
	 /**
	  * 跟按钮注册表 
	  * @param menuVO
	  * @return
	  * @throws Exception
	  */
	 protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
		 return btnListVO!=null?btnListVO:(ButtonListVO) HttpClientUtil.post((Serializable)menuVO, "BTNREG", "QUERY") ;
	 }
	
	/**
	 * 加载views
	 */
	protected void initViews() {
		imgAdd = (TextView) findViewById(R.id.img_title_right);
		imgBatch = (TextView) findViewById(R.id.img_title_batch);
		imgScan =  (TextView) findViewById(R.id.scan);
		// The scan view starts hidden; updateImgAddStatus shows it again when SCANADD is granted.
		imgScan.setVisibility(View.GONE);
		imgScan.setOnClickListener(this);
		
		findViewById(R.id.fp_scan).setOnClickListener(this);
		findViewById(R.id.fp_photo).setOnClickListener(this);
		findViewById(R.id.fp_manual).setOnClickListener(this);
		findViewById(R.id.img_title_more).setOnClickListener(this);
		
		imgsearch = (TextView) findViewById(R.id.img_frg_search);
		imgsearch.setOnClickListener(this);
		tv_search=(TextView) findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);
		
		imgAdd.setOnClickListener(this);
		imgBatch.setOnClickListener(this);
		findViewById(R.id.searchpic).setOnClickListener(this);
		
		curmenucode = curmenuVO.getMenucode();
		updateImgAddStatus();
		
		mFragmentManager = getSupportFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();
		Fragment fragment = getFragment(curmenucode);
		if (fragment != null) {
			mFragmentTransaction.add(R.id.frg_tabview, fragment);
		}
		mFragmentTransaction.commit();
		
		
		initFunMenuView();
		
		if (this.getIntent() != null) {
			// A data extra opens the page on a linked query, which the current fragment receives
			// through doLinkQueryAction.
			Serializable vo = (Serializable) this.getIntent().getExtras().get("data");
			Fragment f = getFragment(curmenucode);
			if(f instanceof AbstractFragment){
				if(vo!=null){
					((AbstractFragment)f).doLinkQueryAction(vo);
				}
			}
		}
		initFastQueryView();
		initQueryScheme();
	}
	/**
	 * 动态加载查询方案单选按钮，选项超过4个时不设置固定宽度
	 */
	private BillItem queryschemeItem = null;
	/**
	 * The first template field flagged def11 = Y that yields options becomes the scheme row; a
	 * non-empty def2 marks it required. Options come from the reference cache for datatype 5 (def6
	 * = N bypasses the cache) or from the comma list in refdata for datatype 6. The method returns
	 * after building one row, and if the loop reaches the last field without doing so, the row is
	 * hidden. An empty field array leaves the row as it was.
	 */
	protected void initQueryScheme(){
		queryschemeItem =null;
		if("Y".equals(maintable)){
			boolean searchBtnVisible = isSearchBtnVisible(curmenucode);
			BillTempletVO billTempletVO = null;
			try {
				if(searchBtnVisible){
					if("Y".equals(maintable))
					{
						billTempletVO = VOTableCache.billTempletMap.get(curmenuVO.getPk_billtype());
						if(billTempletVO!=null){
							BillTempletBVO[] templetBVOs = billTempletVO.getBillTempletBVOs();
							for(int i=0;i<templetBVOs.length;i++){
								if("Y".equals(templetBVOs[i].getDef11())){
									BillTempletBVO qtempBVO = (BillTempletBVO)BillTools.clone(templetBVOs[i]);
									if(BillTools.isNull(templetBVOs[i].getDef2())){
										//不是必输项
										qtempBVO.setIsmust(false);
									}else{
										qtempBVO.setIsmust(true);
									}
									BillItem item = PubTools.createBillItem(qtempBVO,this);
									queryschemeItem = item;
									queryschemeItem.addBillEditListener(this);
									item.setMenucode(curmenucode);
									RadioGroup queryscheme = (RadioGroup) findViewById(R.id.queryscheme);
									if(queryscheme!=null){
										queryscheme.removeAllViews();
										boolean iscache = true;
										if("N".equals(item.getDef6())){
											iscache=false;
										}
										List<HashMap<String, String>> mapList = null;
										if(item.getDatatype()==5){
											mapList = RefCacheData.getInstance(this).getMapList(item.getRefdata(), null,iscache);
										}else if(item.getDatatype()==6){
											String refdata = item.getRefdata();
											if(refdata!=null && refdata.trim().length()>0){
												String[] split = refdata.split(",");
												mapList = new ArrayList<HashMap<String, String>>();
												// With prefix S each entry is both pk and name:
												// S,A,B gives two options, A and B.
												if(split[0].equals("S")){
													for(int p=1;p<split.length;p++){
														HashMap<String, String> map = new HashMap<String, String>();
														map.put("pk", split[p]);
														map.put("name", split[p]);
														mapList.add(map);
													}	
												}else if(split[0].equals("SI") || split[0].equals("SX")){
													for(int p=1;p<split.length;p++){
														String[] spdata = split[p].split("=");
														HashMap<String, String> map = new HashMap<String, String>();
														map.put("pk", spdata[1]);
														map.put("name", spdata[0]);
														mapList.add(map);
													}
												}else{
													for(int p=0;p<split.length;p++){
														HashMap<String, String> map = new HashMap<String, String>();
														map.put("pk", p+"");
														map.put("name", split[p]);
														mapList.add(map);
													}
												}
											}
										}
										if(mapList!=null && mapList.size()>0){
											WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
											// Options share the screen width equally: 1080 px and
											// 3 options give 360 px each. With more than 4 options
											// the width becomes 0, no width is set, and the
											// buttons keep their layout size.
											int widthsize = wm.getDefaultDisplay().getWidth();
											int width = widthsize/mapList.size();
											if(mapList.size()>4){
												width = 0;
											}
											for(int p=0;p<mapList.size();p++)
											{
												HashMap<String, String> map = mapList.get(p);
												RadioButton rb = (RadioButton) LayoutInflater.from(getBaseContext())
														.inflate(R.layout.tabmenu_radiobutton, null);
												rb.setText(map.get("name"));
												rb.setTag(map.get("pk"));
												if(width>0){
													rb.setWidth(width);
												}
												// A click stores the option's pk in the scheme item
												// and runs afterEdit as if the item had been edited,
												// which sends the condition to the current fragment.
												rb.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Object obj = v.getTag();
														queryschemeItem.setValue(obj);
														BillEditEvent e = new BillEditEvent(v);
														e.setItem(queryschemeItem);
														afterEdit(e);
													}
												});
												queryscheme.addView(rb);
											}
											findViewById(R.id.queryscheme).setVisibility(View.VISIBLE);
											return;
										}
									}
								}
								if(i == (templetBVOs.length-1)){
									findViewById(R.id.queryscheme).setVisibility(View.GONE);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				ToastUtil.showToast(this, PubTools.dealException(e));
			}
		}
	}
	/**
	 * 动态加载快捷查询条件框，此功能可以通过查询模板设置快捷查询
	 */
	@SuppressWarnings("deprecation")
	protected void initFastQueryView() {
		if ("Y".equals(maintable)) {
			boolean searchBtnVisible = isSearchBtnVisible(curmenucode);
			if (searchBtnVisible) {
				try {
					BillTempletVO billTempletVO = VOTableCache.billTempletMap
							.get(curmenuVO.getPk_billtype());
					if (billTempletVO != null) {
						BillTempletBVO[] templetBVOs = billTempletVO
								.getBillTempletBVOs();
						for (int i = 0; i < templetBVOs.length; i++) {
							if ("Y".equals(templetBVOs[i].getDef9())) {
								BillTempletBVO qtempBVO = (BillTempletBVO) BillTools
										.clone(templetBVOs[i]);
								if (BillTools.isNull(templetBVOs[i].getDef2())) {
									// 不是必输项
									qtempBVO.setIsmust(false);
								} else {
									qtempBVO.setIsmust(true);
								}
								BillItem item = PubTools.createBillItem(
										qtempBVO, this);
								item.setMenucode(curmenucode);
								LinearLayout default_search = (LinearLayout) findViewById(R.id.default_search);
								if (default_search != null) {
									// 设置默认样式
									if (item.getDatatype() == 0) {
										((EditText) item.getComponent()).setSingleLine();
										((EditText) item.getComponent()).setImeOptions(EditorInfo.IME_ACTION_SEARCH);
									} else if (item.getDatatype() == 5) {
										((EditText) item.getComponent()).setSingleLine();
										((EditText) item.getComponent()).setImeOptions(EditorInfo.IME_ACTION_DONE);
									}
									item.addBillEditListener(this);
									default_search.removeAllViews();
									item.getLabel().setVisibility(View.GONE);
									((TextView) item.getComponent()).setHint(item.getItemname());
									default_search.addView(item.getItemView());
									findViewById(R.id.tv_search).setVisibility(View.GONE);
									return;
								}
							}
							if (i == (templetBVOs.length - 1)) {
								findViewById(R.id.tv_search).setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
					ToastUtil.showToast(this, PubTools.dealException(e));
				}
			}
		}
	}
	/**
	 * Popup for the more menu. Any tagged TextView inside it closes the popup and runs onBoElse
	 * with its tag as the button code and its text as the name. The background drawable and
	 * outside touch let a tap outside close it.
	 */
	class MorePopu extends PopupWindow implements View.OnClickListener {
		public MorePopu(View view, View anchor,Context context, int width) {
			super(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);

			setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			update();
		}
		@Override
		public void onClick(View v) {
			dismiss();
			try {
				if(v instanceof TextView){
					TextView textV=(TextView)v;
					if(v.getTag()!=null){
						 onBoElse(v.getTag().toString(),textV.getText().toString());
					}
				}
			} catch (Exception e) {
				ToastUtil.showToast(getBaseContext(), PubTools.dealException(e));
			}
		}
	}
	/**
	 * Rebuilt on every updateImgAddStatus call, so the popup and its custom buttons follow the
	 * current tab. measure(0, 0) sizes the content with unspecified bounds.
	 */
	private void initMorePopuView() {
	  	View view =getLayoutInflater().inflate(R.layout.billcard_more_popu, null);
	  	View anchor=findViewById(R.id.headerview);
	  	morepopu=new MorePopu(view, anchor, getBaseContext(), ViewGroup.LayoutParams.WRAP_CONTENT);
	  	LinearLayout moreView = (LinearLayout) view.findViewById(R.id.more);
	  	constructDefButton(moreView,morepopu);
	  	view.measure(0, 0);
	  	view.findViewById(R.id.showheadinfo).setOnClickListener(morepopu);
		view.findViewById(R.id.scan).setOnClickListener(morepopu);
		view.findViewById(R.id.send).setOnClickListener(morepopu);
	}
	/**
	 * 获取自定义按钮
	 * @return
	 */
	private ButtonVO[] getDefButtons(){
		ArrayList<ButtonVO> defbtnList = new ArrayList<ButtonVO>();
		if(btnMap.get(curmenucode)!=null){
			int count = 0;
			//自定义按钮需要区分表体，如按钮框上有按钮数据按钮根据表体获取时
			String curtabcode = getTabCode(curmenuVO.getMenucode());
			for(int i=0;i<btnMap.get(curmenucode).getBtnVOs().length;i++){
				
				String[] btnstr = btnMap.get(curmenucode).getBtnVOs()[i].getBtncode().split("\\.");
				//按钮编码可写成“页签代码.按钮编码”的形式，以区分多个页签
				String tabcode = null;
				String realbtncode=null;
				if(btnstr.length==2){
					tabcode = btnstr[0];
					realbtncode = btnstr[1];
				}else{
					if("Y".equals(maintable)){//如果是单据，默认取当前页签
						tabcode = curtabcode;
					}
					realbtncode = btnstr[0];
				}
				if(realbtncode.startsWith("DEF")){
					if((!"Y".equals(maintable) && curtabcode.equals(tabcode)) ||
						"Y".equals(maintable) && (curmenuVO.getPk_billtype().equals(tabcode) ||
						tabcode.equals("headlist"))){
						defbtnList.add(btnMap.get(curmenucode).getBtnVOs()[i]);
						count++;
					}
				}
			}
		}
		return defbtnList.size()==0?null:defbtnList.toArray(new ButtonVO[0]);
	}
	
	private ArrayList<ButtonVO> listAdd = null;
	/**
	 * Adds one centred TextView per custom button to the popup and records it in defBtnViewList.
	 * With exactly one, the title-bar more button takes over that button's name and uses its code
	 * as tag, so a tap runs it at once through onBoMore, and defBtnViewList then holds only that
	 * title view. Otherwise the tag is cleared and the label reset. The more button is hidden when
	 * there are no custom buttons or the tab has no button list.
	 */
	private void constructDefButton(LinearLayout moreView,MorePopu morepopu) {
		if(btnMap.get(curmenucode)!=null){
			int count=0;
			String btncode=null;
			String btnname=null;
			ButtonVO[] defbtns = getDefButtons();
			if(defbtns!=null && defbtns.length>0){
				count=defbtns.length;
				for(int i=0;i<defbtns.length;i++){
					btncode=defbtns[i].getBtncode();
					btnname=defbtns[i].getBtnname();
					TextView defbtnview = new TextView(getBaseContext());
					defbtnview.setText(btnname);
					defbtnview.setTag(btncode);
					defbtnview.setGravity(Gravity.CENTER);
					// 10 dp of vertical padding, converted to pixels for this screen.
					int pix = PubTools.dip2px(getBaseContext(), 10.0F);
					defbtnview.setPadding(0, pix, 0, pix);
					defbtnview.setOnClickListener(morepopu);
					moreView.addView(defbtnview);
					
					defBtnViewList.add(defbtnview);
				}
			}
			if(count==1){
				TextView v = (TextView) findViewById(R.id.img_title_more);
				v.setTag(btncode);
				v.setText(btnname);
				defBtnViewList.clear();
				defBtnViewList.add(v);
			}else{
				findViewById(R.id.img_title_more).setTag(null);
				((TextView) findViewById(R.id.img_title_more)).setText("更多");
			}
			if(count==0){
				findViewById(R.id.img_title_more).setVisibility(View.GONE);
			}else{
				findViewById(R.id.img_title_more).setVisibility(View.VISIBLE);
			}
		}else{
			findViewById(R.id.img_title_more).setVisibility(View.GONE);
		}
	}
	private MorePopu morepopu = null;
	/**
	 * A tagged more button stands for a single custom button and runs it directly; an untagged one
	 * lists all custom buttons. The button is hidden when there are none, so the dialog path is
	 * only reached with two or more.
	 */
	public void onBoMore() {
		TextView v = (TextView) findViewById(R.id.img_title_more);
		if(v.getTag()!=null){
			onBoElse(v.getTag().toString(),v.getText().toString());
		}else{
			showMoreDialog();
		}
	}
	/**
	 * Dialog entries keep the order of getDefButtons, so the clicked index selects the matching
	 * ButtonVO.
	 */
	private void showMoreDialog() {
		final ButtonVO[] defBtnVO = getDefButtons();
		String[] items = new String[defBtnVO.length];
		for(int i=0;i<defBtnVO.length;i++){
			items[i] = defBtnVO[i].getBtnname();
		}
		AlertDialog d = new AlertDialog.Builder(this,R.style.MyDialog2)
		.setTitle("更多")
		.setItems(items,new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBoElse(defBtnVO[which]);
			}
		})
		.setNegativeButton(R.string.cancel, null).create();
		d.show();
	}
	
	protected void onBoElse(ButtonVO btnVO){
		onBoElse(btnVO.getBtncode(),btnVO.getBtnname());
	}
	
	/**
	 * Only the first button with this code is used. It acts only when a linked menu is set, which
	 * it opens with action QUERY. Exceptions go to dealException and the returned text is shown
	 * as a toast.
	 */
	protected void onBoElse(String btnCode, String btnName) {
		// Expects btnMap to hold a list for the current tab; buttons are matched on their full
		// code, including any tab prefix.
		for(int i=0;i<btnMap.get(curmenucode).getBtnVOs().length;i++){
			if(btnMap.get(curmenucode).getBtnVOs()[i].getBtncode().equals(btnCode)){
				String linkmenu = btnMap.get(curmenucode).getBtnVOs()[i].getLinkmenu();
				if(linkmenu!=null){
					MenuVO menuVO = PubTools.getMenuVO(linkmenu);
					DefEventVO defEventVO = new DefEventVO();
					defEventVO.setMenuVO(menuVO);
					defEventVO.setAction("QUERY");
					try {
					PubTools.openMenu(this, defEventVO);
					} catch (Exception e) {
						ToastUtil.showToast(this, PubTools.dealException(e));
					}
				}
				return;
			}
		}
	}
	/**
	 * 初始化功能菜单view
	 */
	private void initFunMenuView() {

		// Builds the tab row from menuListVO, and a single tab hides the row. On bill pages each
		// label gets its message count, so X with 3 messages reads X(3). Each button's id is its
		// index, which lets checkedId in the listener index menuVOs directly.
		RadioGroup rg = (RadioGroup) findViewById(R.id.tab_fun);
		if (menuListVO.getMenuVOs().length == 1) {
			rg.setVisibility(View.GONE);
		}else{
			rg.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
			RadioButton rb = (RadioButton) LayoutInflater.from(
					getBaseContext()).inflate(
					R.layout.tabmenu_radiobutton, null);
			rb.setVisibility(View.VISIBLE);
			int msgcount = 0;
			if ("Y".equals(maintable)) {
				msgcount = PubTools.getMsgCount(menuListVO.getMenuVOs()[i]
						.getMenucode());
			}
			String title = menuListVO.getMenuVOs()[i].getMenuname();
			if (msgcount > 0) {
				title = title + "(" + msgcount + ")";
			}
			rb.setText(title);
			
			if (menuListVO.getMenuVOs()[i].getMenucode()
					.equals(curmenucode)) {
				rb.setChecked(true);
			}
			rb.setId(i);
			rg.addView(rb);
			// The same listener is set again on each pass, and the group keeps one. A tab switch
			// reloads button permissions and the template in the background; on success it
			// replaces the fragment and runs executePendingTransactions so the fragment is
			// attached before initFragment and the refresh calls reach it.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final RadioGroup group,final int checkedId) {
					new AsyncTask<Void, Void, String>() {
						protected String doInBackground(Void[] params) {
							// Shared fields change here on the worker thread, before the UI
							// updates in onPostExecute read them.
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

						protected void onPostExecute(String result) {
							if("S".equals(result)){
								Fragment fragment = getFragment(curmenucode);
								if (fragment != null) {
									mFragmentTransaction = mFragmentManager.beginTransaction();
									mFragmentTransaction.replace(R.id.frg_tabview,fragment);
									mFragmentTransaction.commit();
									mFragmentManager.executePendingTransactions();
								}
								initFragment(curmenuVO);
								updateImgAddStatus();
								initFastQueryView();
								initQueryScheme();
								Fragment f = getFragment(curmenucode);
								// Only BaseFragement tabs re-read their list data after the
								// switch.
								if (f instanceof BaseFragement) {
									try {
										((BaseFragement) f).reupdateListData();
									} catch (Exception e) {
										ToastUtil.showToast(context, PubTools.dealException(e));
									}
								}
							}else{
								ToastUtil.showToast(context, result);
							}
						}
					}.execute();
				}
			});
		}
	}
	/**
	 * Runs from loadFunMenu's onPreExecute, before any fragment lookup.
	 */
	private void initFunfragmentMap() {
	}

	/**
	 * Returns null when no fragment is stored under the code; initViews and the tab switch check
	 * for this before adding the fragment.
	 */
	protected Fragment getFragment(String menucode){
		return fragmentMap.get(menucode);
	}
	/**
	 * 获取当前Fragment
	 * @return
	 */
	public Fragment getCurrentFragment(){
		return getFragment(curmenucode);
	}
	
	@Override
	public void onClick(View v) {
		// The checks are independent ifs: the three invoice buttons return at once, and the others
		// fall through to later checks that cannot match the same id.
		if (v.getId() == R.id.img_title_back) {
			onBoBack();
		}
		
		if (v.getId() == R.id.searchpic||v.getId() == R.id.tv_search||v.getId() == R.id.img_frg_search) {
			onBoSearch();
		}
		if (v.getId() == R.id.img_title_right) {
			onBoAdd();
		}
		if (v.getId() == R.id.img_title_batch) {
			onBoBatch();
		}
		if (v.getId() == R.id.fp_scan) {
			onBoFPScan();
			return;
		}
		if (v.getId() == R.id.fp_photo) {
			onBoFPPhoto();
			return;
		}
		if (v.getId() == R.id.fp_manual) {
			onBoFPManual();
			return;
		}
		if (v.getId() == R.id.img_title_more) {
			onBoMore();
		}
	}
	/**
	 * 判断按钮权限
	 * @param btnCode
	 * @return
	 */
	private boolean isBtnVisible(String btnCode) {
		// WEB-style tabs show no native buttons. A code is granted when the tab's list holds it
		// exactly or as a prefix before a dot, so ADD.REF1 alone makes ADD visible. A missing list
		// or button array grants nothing.
		if(curmenuVO.getUistyle()!=null && curmenuVO.getUistyle().startsWith("WEB")){
			return false;
		}
		ButtonListVO btnListVO = btnMap.get(curmenucode);
		if (btnListVO == null || btnListVO.getBtnVOs() == null) {
			return false;
		}
		for (int i = 0; i < btnListVO.getBtnVOs().length; i++) {
			if(btnCode.equals(btnListVO.getBtnVOs()[i].getBtncode()) 
					|| btnListVO.getBtnVOs()[i].getBtncode().startsWith(btnCode+".")){
				return true;
			}
		}
		return false;
	}
	/**
	 * 根据按钮权限判断当前菜单的扫描+按钮是否需要显示
	 * 
	 * @param menucode
	 * @return
	 */
	protected boolean isScanAddBtnVisible(String menucode) {
		if (!"Y".equals(maintable)) {
			return false;
		} else {
			
			return isBtnVisible("SCANADD");
		}
	}
	
	/**
	 * 根据按钮权限判断当前菜单的发票扫描按钮是否需要显示
	 * 
	 * @param menucode
	 * @return
	 */
	protected boolean isFPScanBtnVisible(String menucode) {
		if (!"Y".equals(maintable)) {
			return false;
		} else {
			return isBtnVisible("FPSCAN");
		}
	}
	/**
	 * 根据按钮权限判断当前菜单的发票拍照按钮是否需要显示
	 * 
	 * @param menucode
	 * @return
	 */
	protected boolean isFPPhotoBtnVisible(String menucode) {
		if (!"Y".equals(maintable)) {
			return false;
		} else {
			return isBtnVisible("FPPHOTO");
		}
	}
	/**
	 * 根据按钮权限判断当前菜单的发票手工录入按钮是否需要显示
	 * 
	 * @param menucode
	 * @return
	 */
	protected boolean isFPManualBtnVisible(String menucode) {
		if (!"Y".equals(maintable)) {
			return false;
		} else {
			return isBtnVisible("FPMANUAL");
		}
	}
	
	/**
	 * 根据按钮权限判断当前菜单的+按钮是否需要显示
	 * 
	 * @param menucode
	 * @return
	 */
	protected boolean isRightBtnVisible(String menucode) {
		// On pages that are not bills the + button means add line: it needs ADDLINE and an
		// operatestatus other than 3. On bill pages it follows ADD.
		boolean isTeam=false;
		if (!"Y".equals(maintable)) {
			//判断是否有子表增行按钮权限
			if (isBtnVisible("ADDLINE")) {
				isTeam=true;
			}else{
				isTeam=false;
			}
			if(isTeam&&3!=operatestatus){
				return true;
			}
			return false;
		} else {
			// 根据按钮权限判断
			return isBtnVisible("ADD");
		}
	}
	/**
	 * 根据按钮权限判断当前菜单的搜索+按钮是否需要显示
	 * 
	 * @param menucode
	 * @return
	 */
	protected boolean isSearchBtnVisible(String menucode) {
		if (!"Y".equals(maintable)) {
			return false;
		} else {
			// 根据按钮权限判断
			return isBtnVisible("QUERY");
		}
	}
	
	/**
	 * 根据按钮权限判断当前菜单的批量按钮是否需要显示
	 * 
	 * @param menucode
	 * @return
	 */
	protected boolean isBatchBtnVisible(String menucode) {
		if (!"Y".equals(maintable)) {
			return false;
		} else {
			// 根据按钮权限判断
			return isBtnVisible("BATCH");
		}
	}
	/**
	 * 根据按钮权限判断按钮是否需要显示
	 */
	private void updateImgAddStatus() {
		// Recomputes every title-bar control from the current tab's buttons; it runs at start and
		// after each tab switch, and ends by rebuilding the more popup.
		if (isRightBtnVisible(curmenucode)) {
			imgAdd.setVisibility(View.VISIBLE);
		} else {
			imgAdd.setVisibility(View.GONE);
		}
		
		if (isBatchBtnVisible(curmenucode)) {
			imgBatch.setVisibility(View.VISIBLE);
		} else {
			imgBatch.setVisibility(View.GONE);
		}
		
		if (isSearchBtnVisible(curmenucode)) {
			if (imgAdd.getVisibility() == View.VISIBLE || imgBatch.getVisibility() == View.VISIBLE) {			
				imgsearch.setVisibility(View.GONE);
				tv_search.setVisibility(View.VISIBLE);
				findViewById(R.id.searcharea).setVisibility(View.VISIBLE);
			} else {
				imgsearch.setVisibility(View.VISIBLE);
				tv_search.setVisibility(View.GONE);
				findViewById(R.id.searcharea).setVisibility(View.GONE);
			}
			// These three lines set the final state, so whenever QUERY is granted the search text
			// and search area show and the icon stays hidden, whatever the branch above chose.
			imgsearch.setVisibility(View.GONE);
			findViewById(R.id.searcharea).setVisibility(View.VISIBLE);
			tv_search.setVisibility(View.VISIBLE);
		} else {
			imgsearch.setVisibility(View.GONE);
			tv_search.setVisibility(View.GONE);
			findViewById(R.id.searcharea).setVisibility(View.GONE);
		}
		
		if (isScanAddBtnVisible(curmenucode)) {
			findViewById(R.id.scan).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.scan).setVisibility(View.GONE);
		}
		
		if (isFPScanBtnVisible(curmenucode)) {
			findViewById(R.id.fp_scan).setVisibility(View.VISIBLE);
			// The invoice group is only ever made visible here, when an invoice button is granted;
			// this method does not hide it.
			findViewById(R.id.fpbtngroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fp_scan).setVisibility(View.GONE);
		}
		if (isFPPhotoBtnVisible(curmenucode)) {
			findViewById(R.id.fp_photo).setVisibility(View.VISIBLE);
			findViewById(R.id.fpbtngroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fp_photo).setVisibility(View.GONE);
		}
		if (isFPManualBtnVisible(curmenucode)) {
			findViewById(R.id.fp_manual).setVisibility(View.VISIBLE);
			findViewById(R.id.fpbtngroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fp_manual).setVisibility(View.GONE);
		}
		initMorePopuView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// There are three routes. In selection mode (aggVOs given) any OK result is passed back to
		// the caller and the page closes. Request 19 with OK carries a headVO from the reference
		// picker into onRefBillSelect. Anything else goes to the current tab's fragment, and on
		// bill pages the message counts are then fetched again to relabel the tabs and update the
		// app badge.
		if (aggVOs != null) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (requestCode == 19 && resultCode == RESULT_OK) {
			if (data != null) {
				Serializable headVO = data.getExtras().getSerializable("headVO");
				onRefBillSelect(headVO);
			}
		}else{
				fragmentMap.get(curmenucode).onActivityResult(requestCode,resultCode, data);
			
			if (!"Y".equals(maintable)) {
				return;
			}
			
			new AsyncTask<Void, Void, String>() {
				protected String doInBackground(Void... params) {
					String result = "S";
					try {
						MsgCountVO msgCountVO = (MsgCountVO) HttpClientUtil.post(null, "USER", "MSGCOUNT");
						PubTools.setMsgCountVO(msgCountVO);
					} catch (Exception e) {
						return PubTools.dealException(e);
					}
					return result;
				}

				protected void onPostExecute(String s) {
					if ("S".equals(s)) {
						RadioGroup rg = (RadioGroup) findViewById(R.id.tab_fun);
						// Relabelling by index relies on initFunMenuView having added one button
						// per menu in menuVOs order.
						for (int i = 0; i < rg.getChildCount(); i++) {
							RadioButton rb = (RadioButton) rg.getChildAt(i);
							String title = menuListVO.getMenuVOs()[i].getMenuname();
							int count = PubTools.getMsgCount(menuListVO.getMenuVOs()[i].getMenucode());
							if (count > 0) {
								title = title + "(" + count + ")";
							}
							rb.setText(title);
						}
						PubTools.updateAppBadge(getApplication().getPackageName(),getBaseContext());
					} else {
						ToastUtil.showToast(getApplicationContext(), s);
					}
				};
			}.execute();
		}
	}
	/**
	 * The search view and dialog are kept between calls; queryMenucode records the tab they were
	 * built for, so a tab switch makes onBoSearch build them again.
	 */
	private QueryTempletView queryTempletView = null;
	private String queryMenucode = null;
	AlertDialog queryDialog=null;
	/**
	 * The query dialog is built once per menu and reused. Its height is half the screen and its width is
	 * the full screen, for example 1920 px high gives 960. The activity window is dimmed to 0.7;
	 * onSearchOk, onSearchCancel and onDismiss restore 1.
	 */
	@SuppressWarnings("deprecation")
	protected void onBoSearch() {
		if(queryTempletView==null || !curmenucode.equals(queryMenucode))
		{
			 queryTempletView = new QueryTempletView(this, curmenuVO);
			 queryMenucode = curmenucode;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			queryDialog = builder.setTitle(getString(R.string.search)).create();
			queryDialog.setCanceledOnTouchOutside(false);
			queryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onDismiss();
				}
			});
			// Content and size are set after show(), since AlertDialog installs its own layout
			// when first shown. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard serve the
			// fields in the custom view.
			queryDialog.show();
			queryDialog.getWindow().setContentView(queryTempletView);
			queryDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			WindowManager m = getWindowManager();  
			Display d = m.getDefaultDisplay(); 
			WindowManager.LayoutParams p = queryDialog.getWindow().getAttributes(); 
			p.height = (int) (d.getHeight() * 0.5); 
			p.width = (int) (d.getWidth() * 1.0); 
			queryDialog.getWindow().setAttributes(p); 
		}else{
			queryDialog.show();
		}
	
		 WindowManager.LayoutParams lp=getWindow().getAttributes();  
	    lp.alpha=0.7f;  
	      getWindow().setAttributes(lp);  
	}
	
	/**
	 * Passes the chosen conditions to the current fragment as request 3 with conListVO, the same
	 * form afterEdit uses, and also sets them as this activity's result. Restores full opacity
	 * after the dim applied in onBoSearch.
	 */
	public void onSearchOk(ArrayList<ConditionVO> list){
		queryDialog.dismiss();
		Intent intent = new Intent();
		intent.putExtra("conListVO", list);
		setResult(RESULT_OK, intent);
		fragmentMap.get(curmenucode).onActivityResult(3,
				RESULT_OK, intent);
		 WindowManager.LayoutParams lp=getWindow().getAttributes();  
		  lp.alpha=1f;  
		  getWindow().setAttributes(lp);  
	}

	public void onSearchCancel(){
		queryDialog.dismiss();
		 WindowManager.LayoutParams lp=getWindow().getAttributes();  
		  lp.alpha=1f;  
		  getWindow().setAttributes(lp);  
	}

	/**
	 * The result comes back as request 15 and, outside selection mode, is handed to the current
	 * fragment.
	 */
	protected void onBoFPScan() {
		Intent zXingIntent = new Intent(this,CaptureActivity.class);
		startActivityForResult(zXingIntent, 15);
	}
	
	
	protected void onBoFPPhoto() {
		SwitchImageDialog imgDialog = new SwitchImageDialog(AbstractFragmentActivity.this, null, R.style.MyDialog2);
		imgDialog.show();
	}
	/**
	 * Opens manual invoice entry for the current menu; its result, request 17, takes the same
	 * route as the scan.
	 */
	protected void onBoFPManual() {
		Intent zXingIntent = new Intent(this,FPManualActivity.class);
		zXingIntent.putExtra("menuVO", curmenuVO);
		startActivityForResult(zXingIntent, 17);
	}
	
	/**
	 * The batch button toggles. From 批量 it switches to 取消 and sends request 12 to the fragment;
	 * otherwise it switches back to 批量 and sends 13. The label is the only record of the mode.
	 */
	protected void onBoBatch() {
		int batchIndex ;
		
		if(imgBatch.getText().equals("批量")){
			imgBatch.setText("取消");
			batchIndex = 12;
		}else{
			imgBatch.setText("批量");
			batchIndex = 13;
		}
		fragmentMap.get(curmenucode).onActivityResult(batchIndex,RESULT_OK, null);
	}
	/**
	 * 新增
	 */
	protected void onBoAdd() {
		// Gathers ADD and ADD.* buttons. The list opens when there are several, or when the only
		// one is not plain ADD. With none, as when "+" is shown for ADDLINE on pages that are not
		// bills, plain ADD runs.
		listAdd = new ArrayList<ButtonVO>();
		ArrayList<String> listAddbtn=new ArrayList<String>();
		// Expects a button list for the current tab; ADD.* codes are reference-add buttons,
		// handled by onRefAdd.
		ButtonListVO btnListVO = btnMap.get(curmenuVO.getMenucode());
		for(int i=0;i<btnListVO.getBtnVOs().length;i++){
			if(btnListVO.getBtnVOs()[i].getBtncode().equals("ADD")||btnListVO.getBtnVOs()[i].getBtncode().startsWith("ADD.")){
				listAdd.add(btnListVO.getBtnVOs()[i]);
				listAddbtn.add(btnListVO.getBtnVOs()[i].getBtnname());
			}
		}
		if(listAdd.size()>1 || (listAdd.size()==1 && !listAdd.get(0).getBtncode().equals("ADD"))){
			String[] items = listAddbtn.toArray(new String[0]);
			new AlertDialog.Builder(AbstractFragmentActivity.this,R.style.MyDialog2)
			.setItems(items,new  DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing ADD goes through buttonBeforeAction. Choosing an ADD.* button
					// stores it in refBtnVO for the later onRefBillSelect and starts its reference
					// query.
					if(listAdd.get(which).getBtncode().equals("ADD")){
						buttonBeforeAction("ADD");		
					}else{
						refBtnVO = listAdd.get(which);
						onRefAdd(refBtnVO);
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.cancel),new  DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();		
		}else{
			buttonBeforeAction("ADD");	
		}
	}
	/**
	 * 新增按钮事件之前的自定义处理
	 * @param btnAction
	 */
	protected void buttonBeforeAction(final String btnAction) {
		// If the button has a defaction, that action is posted for the bill type first, and the
		// card opens only after it succeeds; a failure is shown as a toast and nothing opens.
		// Without a defaction the card opens at once.
		final ButtonVO btnVO = PubTools.getButtonVO(btnMap.get(curmenuVO.getMenucode()), btnAction);
		if(!BillTools.isNull(btnVO) && !BillTools.isNull(btnVO.getDefaction())){
			new AsyncTask<Void, Void, String>() {
				protected String doInBackground(Void[] params) {
					DefEventVO defEventVO = new DefEventVO();
					defEventVO.setMenuVO(curmenuVO);
					String s = null;
					try {
						HttpClientUtil.post(defEventVO,curmenuVO.getPk_billtype(), btnVO.getDefaction());
						s = "S";
					} catch (Exception e) {
						s = PubTools.dealException(e);
					}
					return s;
				};
				protected void onPostExecute(String s) {
					if("S".equals(s)){
						onDefaultAdd();					
					}else{
						ToastUtil.showToast(AbstractFragmentActivity.this, s);
					}
				}
			}.execute();
		}else{
			onDefaultAdd();	
		}
	}
	
	/**
	 * The ADD.* button chosen last in onBoAdd; onRefBillSelect builds its server action from it.
	 */
	private ButtonVO refBtnVO = null;
	/**
	 * 参照选择单据后，查询单据数据并打开新增卡片
	 * @param vo
	 */
	protected void onRefBillSelect(final Serializable vo) {
		// Posts the picked reference head to the bill type, with an action built from refBtnVO:
		// ADD.SO becomes SO, plus OK gives SOOK. replaceAll treats the pattern as a regex, so the
		// dot matches any character. A null answer toasts that no data was found, a QueryBillVO
		// opens the add card with its first bill, and any other answer is the error text from
		// dealException.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(AbstractFragmentActivity.this, "", "正在查询", true,false);
			}
			@Override
			protected Object doInBackground(Void... params) {
				try {
						return (QueryBillVO) HttpClientUtil.post(vo,curmenuVO.getPk_billtype(), refBtnVO.getBtncode().replaceAll("ADD.", "")+"OK");
					} catch (Exception e) {
							return PubTools.dealException(e);
					}
			}
			@Override
			protected void onPostExecute(Object s) {
				vPD.dismiss();	
				if(s==null){
					ToastUtil.showToast(getBaseContext(), "未查询到数据");
				}else if(s instanceof QueryBillVO){
					//打开参照档案卡片之前的处理
					onDefaultRefAdd(((QueryBillVO)s).getQueryVOs()[0]);
				}else{
					ToastUtil.showToast(getBaseContext(), s.toString());
				}
			}
		}.execute();
	}
	/**
	 * 跳转到参照页面的基层方法
	 * @param btnVO
	 */
	protected void onRefAdd(final ButtonVO btnVO) {
		// Asks the bill type for reference data, with the action taken from the button code
		// (ADD.SO gives SO). On a QueryBillVO the button's linked menu, when set, opens with
		// action REFBILLSHOW and the returned bills; without a linked menu nothing further
		// happens. Null and error text are toasted as in onRefBillSelect.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(AbstractFragmentActivity.this, "", "正在查询", true,false);
			}
			@Override
			protected Object doInBackground(Void... params) {
				try {
						return (QueryBillVO) HttpClientUtil.post(null,curmenuVO.getPk_billtype(), btnVO.getBtncode().replaceAll("ADD.", ""));
					} catch (Exception e) {
							return PubTools.dealException(e);
					}
			}
			@Override
			protected void onPostExecute(Object s) {
				vPD.dismiss();	
				if(s==null){
					ToastUtil.showToast(getBaseContext(), "未查询到数据");
				}else if(s instanceof QueryBillVO){
					//打开参照档案卡片之前的处理
					if(!BillTools.isNull(btnVO) && 
							 !BillTools.isNull(btnVO.getLinkmenu())){
						MenuVO menuVO = PubTools.getMenuVO(btnVO.getLinkmenu());
						DefEventVO defEventVO = new DefEventVO();
						defEventVO.setMenuVO(menuVO);
						defEventVO.setAction("REFBILLSHOW");
						defEventVO.setVos(((QueryBillVO)s).getQueryVOs());
						
						try {
							PubTools.openMenu(AbstractFragmentActivity.this, defEventVO);
						} catch (Exception e) {
							ToastUtil.showToast(AbstractFragmentActivity.this, PubTools.dealException(e));
						}
					}
				}else{
					ToastUtil.showToast(getBaseContext(), s.toString());

				}
			}
		}.execute();
	}

	/**
	 * When uistyle is set the card class is chosen in order: menucode 020103 gives
	 * CardMallActivity, a uistyle starting with C or B-C gives CardListActivity, exactly B-M gives
	 * CardMallActivity, and one ending in D on a page that is not a bill gives CardActivityDialog.
	 * Anything else, or an empty uistyle, gives CardActivity. B-CD therefore opens
	 * CardListActivity, because the earlier test wins.
	 */
	protected void onDefaultRefAdd(BillVO vo) {
		Class c = CardActivity.class;
		if(!BillTools.isNull(curmenuVO.getUistyle())){
			if(curmenuVO.getMenucode().equals("020103") ){
				c = CardMallActivity.class;
			}else if(curmenuVO.getUistyle().startsWith("C") || curmenuVO.getUistyle().startsWith("B-C")){
				c = CardListActivity.class;
			}else if(curmenuVO.getUistyle().equals("B-M")){
				c = CardMallActivity.class;
			}else if(curmenuVO.getUistyle().endsWith("D") && !"Y".equals(maintable)){
				c = CardActivityDialog.class;
			}
		}
		//将所有表体数据设置为新增状态
		HashMap<String, HashMap<String, Object>[]> bodyMap = vo.getBodyVOsMap();
		if(bodyMap!=null && bodyMap.size()>0){
			String[] tabcodes = bodyMap.keySet().toArray(new String[0]);
			for(int i=0;i<tabcodes.length;i++){
				HashMap<String, Object>[] bodyVOs = bodyMap.get(tabcodes[i]);
				if(bodyVOs!=null && bodyVOs.length>0){
					for(int j=0;j<bodyVOs.length;j++){
						// Changes the row maps inside vo in place, before vo is put on the intent.
						bodyVOs[j].put("vostatus", 2);
					}
				}
			}
		}
		// The intent is built from the current fragment's activity, so a fragment must be stored
		// for curmenucode. operatestatus 4 here, against 1 in onDefaultAdd, is what separates the
		// two ways of opening the card.
		Intent intent = new Intent(fragmentMap.get(curmenucode).getActivity(),c);
		intent.putExtra("pmenucode", pmenucode);
		intent.putExtra("menuVO", curmenuVO);
		intent.putExtra("btnListVO", btnMap.get(curmenuVO.getMenucode()));
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 4);
		intent.putExtra("maintable", maintable);
		//将表头表体VO传递到card界面
		intent.putExtra("aggVO",vo);
		startActivityForResult(intent,1);
	}
	
	
	/**
	 * Uses the same card selection as onDefaultRefAdd and opens the card with operatestatus 1 as
	 * request 1. When the ADD button names a linked menu, that menu opens with action ADD instead
	 * and the prepared intent is not started.
	 */
	protected void onDefaultAdd() {
		Class c = CardActivity.class;
		if(!BillTools.isNull(curmenuVO.getUistyle())){
			if(curmenuVO.getMenucode().equals("020103") ){
				c = CardMallActivity.class;
			}else if(curmenuVO.getUistyle().startsWith("C") || curmenuVO.getUistyle().startsWith("B-C")){
				c = CardListActivity.class;
			}else if(curmenuVO.getUistyle().equals("B-M")){
				c = CardMallActivity.class;
			}else if(curmenuVO.getUistyle().endsWith("D") && !"Y".equals(maintable)){
				c = CardActivityDialog.class;
			}
		}
		Intent intent = new Intent(fragmentMap.get(curmenucode).getActivity(),c);
		intent.putExtra("pmenucode", pmenucode);
		intent.putExtra("menuVO", curmenuVO);
		intent.putExtra("btnListVO", btnMap.get(curmenuVO.getMenucode()));
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		intent.putExtra("maintable", maintable);
		
		ButtonVO btnVO = PubTools.getButtonVO(btnMap.get(curmenuVO.getMenucode()), "ADD");
		if(!BillTools.isNull(btnVO) && 
				 !BillTools.isNull(btnVO.getLinkmenu())){
			MenuVO menuVO = PubTools.getMenuVO(btnVO.getLinkmenu());
			DefEventVO defEventVO = new DefEventVO();
			defEventVO.setMenuVO(menuVO);
			defEventVO.setAction("ADD");
			
			try {
				PubTools.openMenu(this, defEventVO);
			} catch (Exception e) {
				ToastUtil.showToast(this, PubTools.dealException(e));
			}
		}else{
			startActivityForResult(intent,1);
		
		}
	}
	
	
	/**
	 * Posts LOGOUT for the current user in the background. On failure the RSA key is set up again
	 * before the error text is formed, and if that also fails its own error is returned.
	 * onPostExecute only dismisses vPD, so vPD must already exist.
	 */
	private void onBoLogout() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
			}
			@Override
			protected String doInBackground(Void... params) {
				String s = null;
				
				try {
					MUserVO userVO = new MUserVO();
					userVO.setCuserid(ClientEnvironment.getInstance().getUserVO().getCuserid());
					userVO.setUsercode(ClientEnvironment.getInstance().getUserVO().getUsercode());
					HttpClientUtil.post(userVO, "USER", "LOGOUT");
					s="S";
				} catch (Exception e) {
					try {
						PubTools.initRSAKey();
					} catch (Exception e2) {
						return PubTools.dealException(e2);
					}
					s=PubTools.dealException(e);
				}
				return s;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				 vPD.dismiss();	
			}
		}.execute();
		
	}
	/**
	 * 返回：非单据页面将各子表数据回传给发起端
	 */
	protected void onBoBack(){
		//不是单据的页面，需要将数据回传
		if(BillTools.isNull(maintable) || !maintable.equals("Y"))
		{
			// Pages that are not bills hand back every tab's rows. A missing aggVO becomes an
			// empty BillVO; each fragment found for a tab is treated as a BaseFragement, and its
			// rows go into the BillVO under the tab code, or into an extra when aggVO is another
			// type. Deleted rows go under the tab code plus delList, and the bundle is returned
			// with result code 4.
			if(aggVO==null){
				aggVO = new BillVO();
			}
			Intent inten = new Intent();
			//select方式需要将所有子表的数据传回
			if(menuListVO!=null){
				for(int i=0;i<menuListVO.getMenuVOs().length;i++){
					String tabcode = getTabCode(menuListVO.getMenuVOs()[i].getMenucode());
					BaseFragement reqsaledtBFrg =(BaseFragement) fragmentMap.get(menuListVO.getMenuVOs()[i].getMenucode());
					if(reqsaledtBFrg!=null && reqsaledtBFrg.getData()!=null){
						HashMap<String,Object>[] bvos = reqsaledtBFrg.getData().toArray(new HashMap[0]);
						if(aggVO instanceof BillVO){
							((BillVO) aggVO).setTableVO(tabcode,bvos);
						}else{
							inten.putExtra(tabcode, bvos);
						}
						inten.putExtra(tabcode+"delList", reqsaledtBFrg.getDeleteListData());
					}
				}
			}
			inten.putExtra("data",aggVO);
			setResult(4, inten);
		}
		// WEB-style tabs log out their web fragment before the page closes; that fragment must be
		// a WebFragement.
		if(curmenuVO!=null && curmenuVO.getUistyle()!=null && curmenuVO.getUistyle().startsWith("WEB")){
			WebFragement webf = (WebFragement) getFragment(curmenuVO.getMenucode());
			webf.logout();
		}
		finish();
	}
	/**
	 * 根据菜单编码取页签代码（第一个下划线之后的部分）
	 * 
	 * @param menucode
	 * @return
	 */
	protected String getTabCode(String menucode) {
		// Returns the text after the first underscore: SO_body gives body. Without an underscore
		// indexOf gives -1, the index becomes 0, and the whole code is returned.
		int index = menucode.indexOf("_") + 1;
		String tabcode = menucode.substring(index);
		return tabcode;
	}
	
	
	
	protected Class getQueryTempletClass() {
		return QueryTemplet.class;
	}

	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Only the key-down of Back is handled and consumed, so the page leaves through
	        // onBoBack and returns its data rather than simply finishing.
	        if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
	        	onBoBack();
	             return true;
	        }else{
	             return super.onKeyDown(keyCode, event);
	        }
	 }
	 
	   /**
	    * 是否使用按钮注册表
	    * @return
	    */
	   protected boolean isUseBtnReg() {
		// A subclass returning false stops the registry lookup, so menus without button permission
		// then get no btnMap entry and show no buttons.
		return true;
   }
	  /**
		 * 获取查询模板数据模板
		 * @return
		 * @throws Exception
		 */
		protected BillTempletVO queryBillTemplet() throws Exception {
			// Asks BILLTEMPLET for the template of the current bill type in the user's
			// organisation, using two equality conditions of datatype 0: pk_billtypecode and
			// pk_org.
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
                        
			conAggVO.setConditionVOs(new ConditionVO[]{conVO,orgconVO});
			BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(conAggVO, "BILLTEMPLET", "QUERY");
			return billTempletVO;
		}

		/**
		 * 选择子表某行
		 */
		@Override
		public void bodyRowChange(BillEditEvent e) {
		}
		/**
		 * 根据值查询列表信息
		 */
		@Override
		public boolean afterEdit(BillEditEvent e) {
			// Acts only for items built for the current tab, so items left over from another tab
			// are ignored. A non-empty value becomes one condition on itemcode, or on
			// tabcode.itemcode when the item has a tab; text fields (datatype 0) use like and
			// others use =. An empty value sends an empty list. Either way the list reaches the
			// fragment as request 3, as in onSearchOk, and the method returns true.
			BillItem item = ((BillItem) e.getItem());
			if(curmenucode.equals(item.getMenucode())){
				ArrayList<ConditionVO> listConVO= new ArrayList<ConditionVO>();
				if(item!=null){
					Object value = item.getValueObject();
					if(!BillTools.isNull(value)){
						ConditionVO conVO = new ConditionVO();
						String field =null;
						if(BillTools.isNull(item.getTabcode())){
							field =item.getItemcode();
						}else{
							field = item.getTabcode()+"."+item.getItemcode();
						}
						conVO.setField(field);
						conVO.setOperate("=");
						if(item.getDatatype()==0){
							conVO.setOperate("like");
						}
						conVO.setDatatype(item.getDatatype());
						conVO.setValue(value.toString());
						listConVO.add(conVO);
					}
				}
				Intent data = new Intent();
				data.putExtra("conListVO", listConVO);
				fragmentMap.get(curmenucode).onActivityResult(3, RESULT_OK, data);
			}
			return true;
		}

		@Override
		public boolean beforeEdit(BillEditEvent e) {
			return true;
		}

		@Override
		public boolean valueSet(BillEditEvent e) {
			return true;
		}
		@Override
		public void onDismiss() {
			  // Undoes the 0.7 dim from onBoSearch; the search dialog's cancel listener also calls
			  // this.
			  WindowManager.LayoutParams lp=getWindow().getAttributes();  
			    lp.alpha=1f;  
			    getWindow().setAttributes(lp);  
		}
}
