/*
 * Hosts a bill card whose head sits above a tab bar of body tables. Each body tab gets its own
 * cached fragment, and the tab's menu code selects the fragment. Setup runs through initSelfData,
 * then loadFunMenu and initBodyViews: the tab bar is built, the first fragment is added and an
 * optional linked query is run. Saving, reading and refreshing the bill all walk every tab in
 * menuListVO. Each tab's rows are copied into the aggregate BillVO under the tab code taken from
 * its menu code. Add and scan actions start a child card activity, and its result is routed back
 * to the current tab's fragment.
 */
package hd.muap.ui.bill;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends CardActivity with body tabs; the fields curbodymenucode and curbodymenuVO always point
 * at the tab currently shown.
 */
public class CardListActivity extends CardActivity{
	
	protected String curbodymenucode = null;																//当前选中表体的menucode
	/**
	 * Kept in step with curbodymenucode; the search, add and scan-add actions read it.
	 */
	protected MenuVO curbodymenuVO;
	/**
	 * onBoScanAdd also sets this to 10; getBodyAddLineDLG reads it to choose between inserting a
	 * new row (1) and replacing the current row (2).
	 */
	protected int requestCode = -1; //布局Dialog的加载方式,如增行操作 或者改行操作   1为增行、2为改行
	protected TextView imgAdd = null;
	protected TextView imgBatch = null; //批量编辑
	protected TextView imgsearch = null;
	protected TextView tv_search = null;
    protected Dialog vPD;
    
    protected FragmentManager mFragmentManager;
	protected FragmentTransaction mFragmentTransaction;
	
	/**
	 * One fragment per body menu code, created lazily by getFragment and reused on every tab
	 * switch, so each tab keeps its rows while hidden.
	 */
	protected  HashMap<String,Fragment> fragmentMap = new HashMap<String,Fragment>();	
	/**
	 * Per-menu button lists; where a menu has no entry, callers fall back to the activity-wide
	 * btnListVO.
	 */
	protected  HashMap<String,ButtonListVO> btnMap = new HashMap<String,ButtonListVO>();	

	@Override
	protected int getContentViewID() {
		// The list layout is used only when the bill data declares at least one body tab;
		// otherwise the plain card layout is used.
		if(getBillData() != null && getBillData().getBodyTabCodeList().size() != 0)
			return R.layout.cardlistview;
		else
			return R.layout.cardview;
	}
	
	@Override
	protected void initSelfData() throws Exception{
		// Order matters: the base data loads first, then the body menu list is built, and
		// loadFunMenu reads menuListVO from that list.
		super.initSelfData();
		constructBodyMenuListVO();
		loadFunMenu();
	}
	
	private void loadFunMenu(){
		if(menuListVO != null){
			if(getIntent() != null){
				pmenucode = BillTools.getString(getIntent().getExtras().get("pmenucode"));
				curbodymenucode = BillTools.getString(getIntent().getExtras().get("menucode"));
				MenuVO data = new MenuVO();
		    	data.setMenucode(pmenucode);
		    	// A "menucode" extra picks the matching tab; without it the first tab is shown.
		    	if(!BillTools.isNull(curbodymenucode)){
					for(int i=0;i<menuListVO.getMenuVOs().length;i++){
						if(menuListVO.getMenuVOs()[i].getMenucode().equals(curbodymenucode)){
							curbodymenuVO = menuListVO.getMenuVOs()[i];
						}
					}
				}else{
					curbodymenuVO = menuListVO.getMenuVOs()[0];
				}
				// Rights are pushed into the selected tab's fragment before initBodyViews attaches
				// that fragment.
				initBtnPower(curbodymenuVO);
			}
			initBodyViews();
		}
	}
	
	private void initBtnPower(MenuVO menuVO){
		// getFragment creates the fragment if needed, so the cached instance is configured before
		// it is shown.
		Fragment fragment =getFragment(menuVO.getMenucode());
		AbstractFragment f = null;
		if(fragment instanceof AbstractFragment){
    		f=((AbstractFragment)fragment);
    	}
    	if(f!=null){
    		f.setMenuVO(menuVO);
    		f.setBtnListVO(btnListVO);
    		f.setPmenucode(pmenucode);
    		f.setOperatestatus(getOperatestatus());
    		// Passes "F" to mark the fragment as not the main table; onBoSearch sends "Y" for the
    		// query screen.
    		f.setMaintable("F");
    	}	
	}

	protected void initBodyViews(){
		imgAdd = (TextView) findViewById(R.id.bodyaddline);
		imgBatch = (TextView) findViewById(R.id.bodybatch);
		imgsearch = (TextView) findViewById(R.id.img_frg_search);
		imgsearch.setOnClickListener(this);
		tv_search = (TextView) findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);
		if(imgAdd != null){
			imgAdd.setOnClickListener(this);
		}
		if(imgBatch != null){
			imgBatch.setOnClickListener(this);
		}
		// Re-read from the chosen MenuVO so that curbodymenucode matches the tab actually shown.
		curbodymenucode = curbodymenuVO.getMenucode();
		mFragmentManager = getFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();
		Fragment fragment = getFragment(curbodymenucode);
		if(fragment != null)
			mFragmentTransaction.add(R.id.frg_tabview, fragment);
		// The first tab's fragment is added here; later tab changes replace it in the same
		// container.
		mFragmentTransaction.commit();
		initFunMenuView();
		if(getIntent() != null){
			// An optional serialized "data" extra triggers a linked query in the first tab's
			// fragment right after it is attached.
			Serializable vo=(Serializable)getIntent().getExtras().get("data");
			Fragment f =  getFragment(curbodymenucode);
			if(f instanceof AbstractFragment){
				if(vo!=null)
				((AbstractFragment)f).doLinkQueryAction(vo);
			}
		}
	}
	
	private void initFunMenuView(){
		RadioGroup rg = (RadioGroup) findViewById(R.id.tab_fun);
		RadioButton rb;
		// Adds one radio button per body menu, in menu order.
		for(int i=0;i<menuListVO.getMenuVOs().length;i++){
			rb = (RadioButton) LayoutInflater.from(getBaseContext()).inflate(R.layout.tabmenu_radiobutton, null);
			rb.setVisibility(View.VISIBLE);
			rb.setText(menuListVO.getMenuVOs()[i].getMenuname());
			if(menuListVO.getMenuVOs()[i].getMenucode().equals(curbodymenucode)){
				rb.setChecked(true);
			}
			// The button id equals the menu index, so checkedId in the listener can index
			// menuListVO.getMenuVOs() directly.
			rb.setId(i);
			rg.addView(rb);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(final RadioGroup group, final int checkedId) {
					// The background step does nothing but return; the tab switch itself runs in
					// onPostExecute on the main thread.
					new AsyncTask<Void, Void, String>(){
						protected String doInBackground(Void... params) {
							return "S";
						}		
						protected void onPostExecute(String result) {
							curbodymenuVO = menuListVO.getMenuVOs()[checkedId];
							curbodymenucode = curbodymenuVO.getMenucode();
							try {
								initBtnPower(curbodymenuVO);
							} catch (Exception e) {
								// If the fragment cannot be configured, the switch stops before
								// the fragment is replaced, but the body buttons are still
								// refreshed.
								PubTools.dealException(e);
								updateImgAddStatus();
								return;
							}
							Fragment fragment = getFragment(curbodymenucode);
							if(fragment != null){
								// A fresh transaction is needed for each switch because the
								// earlier one has already been committed.
								mFragmentTransaction =mFragmentManager.beginTransaction();
								mFragmentTransaction.replace(R.id.frg_tabview, fragment);
								mFragmentTransaction.commit();
							}
							updateImgAddStatus();
						}
					}.execute();
				}
			});
		}
	}
	
	private void initFunfragmentMap(){
		
	}
	
	protected Fragment getFragment(String menucode){
		// Lazily creates and caches a BaseFragement per menu code. It is built with the shared
		// aggVO and the card's scroll view, so later calls for the same code return the same
		// instance.
		Fragment f = fragmentMap.get(menucode);
		if(f == null){
			ScrollView cardlistscrollview = (ScrollView)CardListActivity.this.findViewById(R.id.cardlistscrollview);
			f = new BaseFragement(this,aggVO,cardlistscrollview);
			((BaseFragement)f).setFromMsg(fromMsg);
			fragmentMap.put(menucode, f);
		}
		return f;
	}
	
	public void onClick(View v) {
		// The search icon and the search text label both lead to onBoSearch; unmatched ids fall
		// through to the base class.
		if(v.getId() == R.id.img_frg_search || v.getId() == R.id.tv_search){
			onBoSearch();
		}else if(v.getId() == R.id.bodyaddline){
			onBoAdd();
		}else if(v.getId() == R.id.show_body){
			onBoShowBody();
		}else if(v.getId() == R.id.show_head){
			onBoShowHead();
		}else if(v.getId()==R.id.bodybatch){
			onBoBatch();
		}else
			super.onClick(v);
	}
	
	/**
	 * 批量编辑
	 */
	protected void onBoBatch(){
		// The local requestCode shadows the field; the field used by the add-line dialog is left
		// unchanged.
		int requestCode = -1;
		// The button label holds the mode. Entering batch edit sends code 12 to the current tab's
		// fragment, and leaving it sends 13, both with RESULT_OK and no data.
		if(imgBatch.getText().equals("批量编辑")){
			imgBatch.setText("取消编辑");
			requestCode = 12;
		}else {
			imgBatch.setText("批量编辑");
			requestCode = 13;
		}
		fragmentMap.get(curbodymenucode).onActivityResult(requestCode, RESULT_OK, null);
	}
	
	protected boolean isBtnVisible(String btnCode){
		// Uses the current tab's button list, or the activity-wide list if that tab has none or
		// its list is empty.
		ButtonListVO btnListVO = btnMap.get(curbodymenucode);
		if(btnListVO == null || btnListVO.getBtnVOs() == null){
			btnListVO = this.btnListVO;
		}
		if(btnListVO != null){
			String bodytabcode = "";
			if(curbodymenucode != null)
				bodytabcode = getTabCode(curbodymenucode);
			for(int i=0;i<btnListVO.getBtnVOs().length;i++){
				// A button counts as granted on an exact code match or when its code starts with
				// the tab prefix. For tab "body1" and "ADDLINE", a button coded "body1.ADDLINE"
				// matches.
				if(btnCode.equals(btnListVO.getBtnVOs()[i].getBtncode()) ||
						btnListVO.getBtnVOs()[i].getBtncode().startsWith(bodytabcode + "." + btnCode))
					return true;
			}
		}
		return false;
	}
	private boolean isRightBtnVisible(String menucode){
		// The add-line button needs ADDLINE rights and a bill status of -1; the menucode argument
		// is not consulted.
		return isBtnVisible("ADDLINE")&&getBillStatus() == -1;
	}
	private boolean isRightBatchBtnVisible(String menucode){
		// The batch button is shown in bill status -1 when the tab grants "<tab>.BATCH", a plain
		// DELLINE, or "<tab>.DELLINE", checked in that order.
		boolean rightAddBtnFlag = false;
		if(getBillStatus() == -1
				&& menucode != null){
			String bodyTable = getTabCode(menucode);
			if(isBtnVisible(bodyTable + ".BATCH")){
				rightAddBtnFlag = true;
			}else if(isBtnVisible("DELLINE")){
				rightAddBtnFlag = true;
			}else if(isBtnVisible(bodyTable + ".DELLINE")){
				rightAddBtnFlag = true;
			}
		}
		return rightAddBtnFlag;
	}
	protected boolean isSearchBtnVisible(String menucode){
		// Returns false in this class, so updateImgAddStatus hides both search views unless an
		// override returns true.
		boolean searchBtnFlag =false;
		return searchBtnFlag;
	}
	private void updateImgAddStatus(){
		if(isRightBtnVisible(curbodymenucode)){
			setViewStatus(imgAdd,View.VISIBLE);
		}else{
			setViewStatus(imgAdd,View.GONE);
		}
		if(isRightBatchBtnVisible(curbodymenucode)){
			setViewStatus(imgBatch,View.VISIBLE);
		}else{
			setViewStatus(imgBatch,View.GONE);
		}
		 // When search is allowed, the text label replaces the icon while the title's "more" view
		 // is visible.
		 if(isSearchBtnVisible(curbodymenucode)){
	    	 View moreView = findViewById(R.id.img_title_more);
	         if (moreView.getVisibility() == View.VISIBLE){
	        	 setViewStatus(imgsearch,View.GONE);
	        	 setViewStatus(tv_search,View.VISIBLE);
	         }else{
	        	 setViewStatus(imgsearch,View.VISIBLE); 
	         }
	     }else{
	    	 setViewStatus(imgsearch,View.GONE);
	    	 setViewStatus(tv_search,View.GONE); 
	     }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class handles the result first, then the current tab's fragment sees the same
		// request and result codes.
		super.onActivityResult(requestCode, resultCode, data);
		Fragment f = fragmentMap.get(curbodymenucode);
		if (f != null)
			f.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onBoSearch() {
		Intent intent = new Intent(this, QueryTemplet.class);
		if (intent != null) {
			// Opens the query screen with request code 3 for the current tab's menu and button
			// list.
			intent.putExtra("maintable", "Y");
			intent.putExtra("pmenucode", pmenucode);
			intent.putExtra("menuVO", curbodymenuVO);
			intent.putExtra("btnListVO", btnMap.get(curbodymenuVO.getMenucode()));
			startActivityForResult(intent, 3);
		}
	}
	protected void onBoAdd(){
		// Sets the mode that getBodyAddLineDLG reads to insert a new row.
		requestCode = 1;
		Class<?> c= CardActivity.class;
		// A UI style ending in "C-D" opens the dialog-style card instead of the full-screen card.
		if(!BillTools.isNull(curmenuVO.getUistyle())&&curmenuVO.getUistyle().endsWith("C-D"))
			c=CardActivityDialog.class;
		Intent intent = new Intent(fragmentMap.get(curbodymenucode).getActivity(), c);
		intent.putExtra("pmenucode", pmenucode);
		intent.putExtra("menucode", curbodymenucode);
		intent.putExtra("menuVO", curbodymenuVO);
		// Sends the tab's own button list if one is registered, otherwise the activity-wide list.
		intent.putExtra("btnListVO", btnMap.get(curbodymenuVO.getMenucode()) == null ? btnListVO:btnMap.get(curbodymenuVO.getMenucode()));
		//	在增加页签时也传递默认的billstauts更新按钮.
		intent.putExtra("billstatus", -1);
		// The child card starts in bill status -1 with operate status 1; the result returns under
		// request code 1.
		intent.putExtra("operatestatus", 1);
		startActivityForResult(intent, 1);
	}
	//表体扫描添加 
	protected void onBoScanAdd(String key, String scanResult) {
		// Same launch as onBoAdd, plus the scanned key and value and a "DEFEDITBODY" source tag;
		// the result returns under request code 10.
		requestCode = 10;
		Class<?> c= CardActivity.class;
		if(!BillTools.isNull(curmenuVO.getUistyle())&&curmenuVO.getUistyle().endsWith("C-D"))
			c=CardActivityDialog.class;
		Intent intent = new Intent(fragmentMap.get(curbodymenucode).getActivity(), c);
		intent.putExtra("pmenucode", pmenucode);
		intent.putExtra("menucode", curbodymenucode);
		intent.putExtra("menuVO", curbodymenuVO);
		intent.putExtra("btnListVO", btnMap.get(curbodymenuVO.getMenucode()) == null ? btnListVO:btnMap.get(curbodymenuVO.getMenucode()));
		//在增加页签时也传递默认的billstauts更新按钮.
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		intent.putExtra("SCANKEY", key);
		intent.putExtra("SCANRESULT", scanResult);
		intent.putExtra("FROM", "DEFEDITBODY");
		startActivityForResult(intent, 10);
	}
	
	@Override
	protected String getTabCode(String menucode) {
		// Returns the text after the first underscore: "ic_body1" gives index 3 and "body1". A
		// code with no underscore gives index 0, so the whole code is returned.
		int index = menucode.indexOf("_") + 1;
		String tabcode = menucode.substring(index);
		return tabcode;
	}
	
	@Override
	protected void updateButtonStatus() throws Exception {
		super.updateButtonStatus();
		// Body buttons are refreshed after the base buttons so the rules for the current tab
		// apply; the separate body edit button is always hidden here.
		updateImgAddStatus();
		//隐藏表体编辑按钮
		View edit_body = findViewById(R.id.edit_body);
		setViewStatus(edit_body, View.GONE);
	}
	@Override
	protected Serializable getDefBtnActionBillVO(String btnCode) throws Exception{
		Serializable dataVO = super.getDefBtnActionBillVO(btnCode);
		if(dataVO instanceof BillVO){
			if(!BillTools.isNull(curbodymenucode)){
				// Stamps the current tab code into the head VO so a custom button action knows
				// which body tab it was started from.
				BillTools.setAttributeValue(((BillVO)dataVO).getHeadVO(), "currenttabcode", getTabCode(curbodymenucode));
			}
		}
		return dataVO;
	}
	
	@Override
	public Serializable getBillVOFromUI() throws Exception {
		// Copies each tab's rows into aggVO before the base class builds the bill. A tab with no
		// rows is skipped, so any table aggVO already holds for it is kept.
		if(menuListVO != null){
			for(int i=0;i<menuListVO.getMenuVOs().length;i++){
				String tabcode = getTabCode(menuListVO.getMenuVOs()[i].getMenucode());
				BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(menuListVO.getMenuVOs()[i].getMenucode());
				HashMap<String, Object>[] bvos = reqsaledtBFrg.
						getData().toArray(new HashMap[0]);
				if (aggVO instanceof BillVO && bvos != null && bvos.length > 0){
					((BillVO) aggVO).setTableVO(tabcode, bvos);
				}
			}
		}
		return super.getBillVOFromUI();
	}
	@Override
	protected void onBoSave() throws Exception {
		// Unlike getBillVOFromUI, every tab is written, even an empty one, so removing all rows
		// clears that table in the saved bill.
		if(menuListVO != null){
			for(int i=0;i<menuListVO.getMenuVOs().length;i++){
				String tabcode = getTabCode(menuListVO.getMenuVOs()[i].getMenucode());
				BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(menuListVO.getMenuVOs()[i].getMenucode());
				HashMap<String, Object>[] bvos = reqsaledtBFrg.
						getData().toArray(new HashMap[0]);
				if (aggVO instanceof BillVO){
					((BillVO) aggVO).setTableVO(tabcode, bvos);
				}
				/**
				 * 表体删除行
				 */
				if(reqsaledtBFrg.getDeleteListData() != null && reqsaledtBFrg.getDeleteListData().size() > 0){
					// Rows each fragment has marked deleted are gathered into delListMap under the
					// tab code before the base save runs.
					ArrayList<HashMap<String,Object>> bodyDataList = new ArrayList<HashMap<String,Object>>();
					for(int p=0;p<reqsaledtBFrg.getDeleteListData().size();p++){
						bodyDataList.add((HashMap<String,Object>) reqsaledtBFrg.getDeleteListData().get(p));
					}
					delListMap.put(tabcode, bodyDataList);	
				}
			}
		}
		super.onBoSave();
	}
	
	@Override
	protected void clearDeleteData() {
		// After the base clear, each tab fragment's own deleted-row list is emptied so the next
		// save does not send those rows again.
		super.clearDeleteData();
		if(menuListVO != null){
			for(int i=0;i<menuListVO.getMenuVOs().length;i++){
				getTabCode(menuListVO.getMenuVOs()[i].getMenucode());
				BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(menuListVO.getMenuVOs()[i].getMenucode());
				/**
				 * 表体删除行
				 */
				if(reqsaledtBFrg.getDeleteListData() != null && reqsaledtBFrg.getDeleteListData().size() > 0){
					reqsaledtBFrg.getDeleteListData().clear();
				}
			}
		}
	}
	
	/**
	 * 注册界面元素的事件
	 * @throws Exception 
	 */
	protected void initEventListener() throws Exception {
		super.initEventListener();
		// Binds the body and head toggle buttons in addition to the base listeners.
		findViewById(R.id.show_body).setOnClickListener(this);
		findViewById(R.id.show_head).setOnClickListener(this);
	}
	
	protected void onBoShowBody() {
		// The tab bar and the fragment container are hidden or shown together, judged by the tab
		// bar's visibility.
		if(findViewById(R.id.tabscroll).getVisibility()==View.VISIBLE) {
			findViewById(R.id.tabscroll).setVisibility(View.GONE);
			findViewById(R.id.frg_tabview).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tabscroll).setVisibility(View.VISIBLE);
			findViewById(R.id.frg_tabview).setVisibility(View.VISIBLE);
		}
	}
	protected void onBoShowHead() {
		if(findViewById(R.id.head_cardlayout).getVisibility()==View.VISIBLE) {
			findViewById(R.id.head_cardlayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.head_cardlayout).setVisibility(View.VISIBLE);
		}
	}
	
	 protected void onBoTrack() {
		 
	 }	
	 
	private AlertDialog getBodyAddLineDLG() {
		// Builds an edit dialog from the body items that are marked for card display. It returns
		// null if there are no such items or if loading the defaults fails.
		BillItem[] bodyItems = getBillData().getBodyItems();

		TableLayout tablelayout = new TableLayout(getContext());
		tablelayout.setFocusable(true);
		tablelayout.setFocusableInTouchMode(true);
		tablelayout.setPadding(10, 10, 10, 10);
		AlertDialog d=null;
		if (bodyItems != null && bodyItems.length != 0) {
			for (int i = 0; i < bodyItems.length; i++) {
				if (!bodyItems[i].getIscardshow()) {
					continue;
				} else {
					TableRow row = new TableRow(getContext());
					row.setGravity(Gravity.CENTER);
					row.setPadding(5, 5, 5, 5);
					// Each item's view is cleared before it is fetched, so the dialog gets a fresh
					// view, and this activity is registered as its edit listener.
					bodyItems[i].clearView();
					View view = bodyItems[i].getItemView();
					row.addView(view);
					tablelayout.addView(row);
					bodyItems[i].addBillEditListener(this);
				}
			}
			ScrollView scroll = new ScrollView(getContext());
			scroll.addView(tablelayout);
			try {
				setDefaultData(bodyItems);
				updateViewStatus(bodyItems);

			} catch (Exception e1) {
				ToastUtil.showToast(getContext(),
						PubTools.dealException(e1));
			return d;
			}
			 d=new AlertDialog.Builder(getContext())
			.setView(scroll)
			.setNegativeButton("取消",  new DialogInterface.OnClickListener() { //点击取消按钮
				                public void onClick(DialogInterface dialog, int which) {

				                		try {
				                			// Through reflection, sets the private mShowing flag
				                			// of the Dialog superclass to true so the cancel click
				                			// closes the dialog as usual.
				                			Field field = 
				        					dialog.getClass().getSuperclass().getDeclaredField("mShowing");
				        			field.setAccessible(true);
				        			field.set(dialog, true);
				                		} catch (Exception e) {
				                			Log.e("co", e.toString());
				                		}
				                }
				              })
			.setPositiveButton("确定",  new DialogInterface.OnClickListener() { //点击确定按钮
				                public void onClick(DialogInterface dialog, int which) {

										// 保存以后，对比当前数据信息，然后对表体进行设值，刷新列表项目

										BillItem[] bodyItems = getBillData().getBodyItems();
										// 如果合法，则加入到表体；刷新列表
										try {
											
											// Marks the dialog as showing so it closes after the
											// click. The catch block below sets the flag false,
											// which keeps the dialog open after a validation
											// error.
											Field field =
											dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
											stopCellEditing(bodyItems);
											// Editing is stopped and required fields are checked
											// before any row is written; a failure goes to the
											// catch block with the list untouched.
											doDataNotNullCheck(bodyItems);
											BaseFragement f=(BaseFragement) getFragment(curbodymenucode);
											if(requestCode == 1){
												Serializable headVO = getVO(bodyItems);
												// A new row gets vostatus 2. A list result is
												// appended at the end; a single row is inserted at
												// index 0 so it appears first.
												BillTools.setAttributeValue(headVO, "vostatus", 2);
												if(headVO instanceof ArrayList<?>){
													f.getListData().addAll((ArrayList)headVO);
												}else{
													BillTools.recoverBigData(curmenuVO.getMenucode(), currentRow, 
															headVO, f.getBigDataItems());//恢复大数据
													if(f.getListData().size() == 0){
														f.getListData().add(headVO);
													}else{
														f.getListData().add(0,headVO);
													}														
												}
												f.updateListData();
											}else if(requestCode == 2){
												Serializable headVO = getVO(bodyItems);
												// In edit mode, values missing from the dialog are
												// filled from the fragment's current row, and that
												// row index is then overwritten.
												fillDataFromBuffer(headVO, f.getCurrentVO());
												if(headVO != null){
													BillTools.recoverBigData(curmenuVO.getMenucode(), currentRow, headVO, f.getBigDataItems());//恢复大数据
													f.getListData().set(f.getCurrentRow(), headVO);
													f.updateListData();
												}
											}
											// Item values are cleared only after a successful add
											// or edit, so the next opening starts empty.
											clear(bodyItems);						

									} catch (Exception e) {
										ToastUtil.showToast(getContext(),
												PubTools.dealException(e));
										try {
											Field field = dialog
													.getClass()
													.getSuperclass()
													.getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, false);
										} catch (Exception e2) {
											ToastUtil.showToast(
													getContext(), PubTools
															.dealException(e2));
										}
										
									}
								}
				}).create();
				// Tapping outside does not close the dialog; only the two buttons do.
				d.setCanceledOnTouchOutside(false);
		}
		return d;
	}
	@Override
	protected void fillEventAggVO() {
		if (menuListVO != null) {
			// Sets each fragment's menu and copies its rows into aggVO under its tab code,
			// including empty tabs.
			for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
				String tabcode = getTabCode(menuListVO.getMenuVOs()[i]
						.getMenucode());
				BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(menuListVO
						.getMenuVOs()[i].getMenucode());
				reqsaledtBFrg.setMenuVO(menuListVO.getMenuVOs()[i]);
				HashMap<String, Object>[] bvos = reqsaledtBFrg.getData()
						.toArray(new HashMap[0]);
				if (aggVO instanceof BillVO) {
					((BillVO) aggVO).setTableVO(tabcode, bvos);
				}
			}
		}
	}
	@Override
	protected void updateByCurrentVO() throws Exception {
		// After the base refresh, every tab fragment, shown or not, reloads its rows from the
		// current VO.
		super.updateByCurrentVO();
		if (menuListVO != null) {
			for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
				String menuecode = menuListVO.getMenuVOs()[i].getMenucode();
				BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(menuecode);
				reqsaledtBFrg.setMenuVO(menuListVO.getMenuVOs()[i]);
				reqsaledtBFrg.reInitData(getCurrentVO());
			}
		}
	}
	
	protected void updateBodyListData(String menuecode,HashMap<String, Object>[] bodyVOs,boolean isDelete) throws Exception{
		BaseFragement reqsaledtBFrg = (BaseFragement)getFragment(menuecode);
		// A delete clears the tab's rows first, so an empty bodyVOs with isDelete true leaves the
		// tab empty.
		if(isDelete){//如果是删除，先清空当前的数据
			reqsaledtBFrg.delAllRows();
		}
		// With no rows given and isDelete false, the tab keeps its current data.
		if(bodyVOs == null || bodyVOs.length == 0){
			return;
		}
		// Replaces the fragment's data in the order given, then redraws the list.
		reqsaledtBFrg.getData().clear();
		for(int i=0;i<bodyVOs.length;i++){
			reqsaledtBFrg.getData().add(bodyVOs[i]);
		}
		reqsaledtBFrg.updateListData();
	}
	
	@Override 
	public void onConfigurationChanged(
			Configuration newConfig) {
		// The head card is re-laid out before the base class handles the new configuration.
		View view = findViewById(R.id.head_cardlayout);
		if(view!=null){
			findViewById(R.id.head_cardlayout).invalidate();			
			findViewById(R.id.head_cardlayout).requestLayout();
		}
		super.onConfigurationChanged(newConfig);
	}
	//表体扫描编辑
	protected void onBoScanEditBodyBack(Intent data) {
		// Handles a scan result for the body: an existing matching row is edited, otherwise a new
		// row is added.
		if(data==null)
			return;
		String scanResult = data.getExtras().getString("result");
		if(scanResult!=null&&scanResult.trim().length()>0){
			BillItem[] items = getBillData().getBodyItems();
			BillItem item = null;
			for(int i=0;i<items.length;i++) {
				// The first body item whose def7 is "Y" is used as the scan key; if none has it,
				// the scan is ignored.
				if("Y".equals(items[i].getDef7())) {
					item = items[i];
					break;
				}
			}
			if(item!=null) {
				try {
					// Rows are read from the UI so the search also sees rows that have not been
					// saved yet.
					BillVO vo = (BillVO)getBillVOFromUI(); 
					HashMap<String, Object>[] bodyVOs = vo.getTableVO(item.getTabcode());
					int index = -1;
					Object value;
					MDefDocVO docVO;
					for(int i=0;i<bodyVOs.length;i++){
						value = bodyVOs[i].get(item.getItemcode());
    					if(value!=null&&value.equals(scanResult)){
    						index = i;
        					break;
    					} else if(item.getDatatype()== 5){
    						value = bodyVOs[i].get(item.getItemcode());
    						if(!BillTools.isNull(value)){
    							docVO = RefCacheData.getInstance(context).getRefVO(
    									item.getRefdata(), value.toString(), null);
    							if(docVO!=null&&docVO.getCode()!=null
    									&&docVO.getCode().equals(scanResult)){
    								index = i;
    								break;
    							}
    						}
    					}
    				}
					// No matching row opens a scan-add card with the key and the scanned value.
					if(index==-1){//新增				
						onBoScanAdd(item.getItemcode(), scanResult);
					} else {//编辑
						// Defaults to the current tab. The last menu whose tab code equals the
						// scan item's tab code is used instead.
						String scanmenucode = curbodymenuVO.getMenucode();
						for(int i=0;i<menuListVO.getMenuVOs().length;i++){
							if(getTabCode(menuListVO.getMenuVOs()[i].getMenucode()).equals(item.getTabcode()))
								scanmenucode = menuListVO.getMenuVOs()[i].getMenucode();
						}
						BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(
								scanmenucode);
						// Opens the matched row, by its index in that tab's data, for editing with
						// the "DEFEDITBODY" source tag.
						reqsaledtBFrg.onScanEdit(this, "DEFEDITBODY", index);
					}
				} catch (Exception e1) {
					ToastUtil.showToast(getContext(),
							PubTools.dealException(e1));
				}
			}
		}
	}
}
