/*
 * Hosts a bill header card above a strip of tabs, one tab for each menu returned for the parent
 * menu code in the launching intent, with each tab backed by a cached fragment. initSelfData
 * builds the body menu list and then starts loadFunMenu. loadFunMenu resolves the selected tab and
 * its button permissions in the background. It then calls initBodyViews, which attaches that tab's
 * fragment, builds the radio tabs and can pass the intent's "data" extra to a link query. Picking
 * materials fills body items, fires afterEdit on the quantity and stores the resulting row map in
 * TrolleyMan under the material key. Saving and button actions first copy every tab fragment's
 * rows into aggVO by tab code, and its deleted rows into delListMap, before handing off to
 * CardActivity.
 */
package hd.muap.ui.bill;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class CardListMallActivity extends CardActivity {
	/**
	 * Menu code of the tab currently shown. It is read from the "menucode" extra and updated only
	 * after a tab switch has fetched its button permissions.
	 */
	protected String curbodymenucode = null;
	/**
	 * Set to 1 by onBoAdd. The body-line dialog's confirm button treats 1 as an add and 2 as an
	 * edit of the fragment's current row.
	 */
	protected int requestCode = -1;
	protected TextView imgAdd = null;
	protected TextView imgsearch = null;
	protected FragmentManager mFragmentManager;
	protected FragmentTransaction mFragmentTransaction;
	/**
	 * Tab fragments keyed by menu code, filled lazily by getFragment so each tab keeps one
	 * instance across switches.
	 */
	protected HashMap<String, Fragment> fragmentMap = new HashMap<String, Fragment>();
	/**
	 * Button permission lists keyed by menu code. A menu gets an entry only when its isbuttonpower
	 * is "Y" and the server returned a list.
	 */
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();
	protected Dialog vPD;
	protected MenuVO curbodymenuVO;

	@Override
	protected int getContentViewID() {
		return R.layout.cardlistmallview;
	}

	@Override
	protected void initSelfData() throws Exception {
		super.initSelfData();
		this.constructBodyMenuListVO();
		this.loadFunMenu();
	}

	private void loadFunMenu() {
		// onPreExecute and onPostExecute run on the UI thread, while doInBackground does the
		// network calls. "S" marks success; any other string is an error message from
		// dealException that is shown as a toast.
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				initFunfragmentMap();
				vPD = PubTools.show(CardListMallActivity.this, "", "正在加载功能节点", true,
						false);
			}

			protected String doInBackground(Void... params) {
				if (getIntent() != null) {
					pmenucode = BillTools.getString(getIntent().getExtras()
							.get("pmenucode"));
					curbodymenucode = BillTools.getString(getIntent()
							.getExtras().get("menucode"));
					MenuVO data = new MenuVO();
					data.setMenucode(pmenucode);
					try {
						// A menu list that is already present is reused, so the FUNC query is only
						// sent when menuListVO is still empty. An empty result aborts with a "no
						// menu permission" message.
						if (BillTools.isNull(menuListVO))
							menuListVO = (MenuListVO) HttpClientUtil.post(data,
									"FUNC", MenuVO.class.getName(), "QUERY");
						if (BillTools.isNull(menuListVO)) {
							throw new Exception("没有菜单权限");
						}
						// With a menucode extra, the last menu whose code equals it becomes
						// current. Without one, the first menu is used.
						if (!BillTools.isNull(curbodymenucode))
							for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
								if (menuListVO.getMenuVOs()[i].getMenucode()
										.equals(curbodymenucode)) {
									curbodymenuVO = menuListVO.getMenuVOs()[i];
								}
							}
						else {
							curbodymenuVO = menuListVO.getMenuVOs()[0];
						}
						// Button permissions are fetched here, on the worker thread, because
						// initBtnPower posts to the server.
						initBtnPower(curbodymenuVO);
					} catch (Exception e) {
						return PubTools.dealException(e);
					}
				}
				return "S";
			}

			protected void onPostExecute(String result) {
				// The body views are built only on success, while the progress dialog is dismissed
				// in both outcomes.
				if ("S".equals(result)) {
					initBodyViews();
				} else {
					ToastUtil.showToast(CardListMallActivity.this, result);
				}
				vPD.dismiss();
			}
		}.execute();

	}

	private void initFunfragmentMap() {

	}

	/**
	 * Makes sure the tab's fragment exists and, for menus under button control, fetches and caches
	 * the permitted buttons. It then passes the menu, the button list (null when not fetched), the
	 * parent code and the operate status to the fragment, with maintable "F". Network or server
	 * failures propagate to the caller's catch.
	 */
	private void initBtnPower(MenuVO menuVO) throws Exception {
		ButtonListVO btnListVO = null;
		Fragment fragment = getFragment(menuVO.getMenucode());
		// 按钮权限
		AbstractFragment f = null;
		if (fragment instanceof AbstractFragment) {
			f = (AbstractFragment) fragment;
		}
		if ("Y".equals(menuVO.getIsbuttonpower())) {
			btnListVO = (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER",
					"QUERY");
			if (btnListVO != null) {
				btnMap.put(menuVO.getMenucode(), btnListVO);
			}
		}

		if (f != null) {
			f.setMenuVO(menuVO);
			f.setBtnListVO(btnListVO);
			f.setPmenucode(this.pmenucode);
			f.setOperatestatus(this.operatestatus);
			f.setMaintable("F");
		}

	}

	/**
	 * Needs curbodymenuVO to be set by loadFunMenu. The first fragment is added in its own
	 * transaction before the tabs are built, so the container has content before any tab is
	 * pressed.
	 */
	protected void initBodyViews() {
		this.imgAdd = (TextView) this.findViewById(R.id.img_title_right);
		this.imgsearch = (TextView) this.findViewById(R.id.img_frg_search);
		this.imgsearch.setOnClickListener(CardListMallActivity.this);
		this.imgAdd.setOnClickListener(CardListMallActivity.this);
		curbodymenucode = curbodymenuVO.getMenucode();
		this.updateImgAddStatus();

		mFragmentManager = this.getFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();

		Fragment fragment = getFragment(curbodymenucode);
		if (fragment != null) {
			mFragmentTransaction.add(R.id.frg_tabview, fragment);
		}
		mFragmentTransaction.commit();
		initFunMenuView();
		// When the intent carries a "data" extra, it is passed to the current fragment's
		// doLinkQueryAction.
		if (getIntent() != null) {
			Serializable vo = (Serializable) getIntent().getExtras()
					.get("data");
			Fragment f = getFragment(curbodymenucode);
			if (f instanceof AbstractFragment) {
				if (vo != null) {
					((AbstractFragment) f).doLinkQueryAction(vo);
				}
			}
		}

	}

	/**
	 * Builds one radio button per menu in menuListVO, in order, and hides the group when there is
	 * only one menu.
	 */
	private void initFunMenuView() {
		RadioGroup rg = (RadioGroup) this.findViewById(R.id.tab_fun);
		// 关键点一：填充RadioGroup,动态添加RadioButton
		if (this.menuListVO.getMenuVOs().length == 1) {
			rg.setVisibility(View.GONE);
		} else {
			rg.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < this.menuListVO.getMenuVOs().length; i++) {
			// 关键点二：根据布局文件填充Radio组件
			RadioButton rb = (RadioButton) LayoutInflater.from(getBaseContext())
					.inflate(R.layout.tabmenu_radiobutton, null);
			rb.setVisibility(View.VISIBLE);
			rb.setText(this.menuListVO.getMenuVOs()[i].getMenuname());
			if (menuListVO.getMenuVOs()[i].getMenucode().equals(
					curbodymenucode)) {
				rb.setChecked(true);
			}
			// 关键点三：只有在设置Radio选中的时候回调listener方法，才会切换Item内容
			rb.setId(i);
			rg.addView(rb);
			// The listener is set again on every loop pass, but each instance behaves the same, so
			// the group keeps one working listener.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, final int checkedId) {

					new AsyncTask<Void, Void, String>() {
						// The target menu is captured on the UI thread when the task is
						// constructed, before doInBackground runs.
						final MenuVO menuVO = menuListVO.getMenuVOs()[checkedId];

						protected void onPreExecute() {
							// Creates and caches the fragment on the UI thread before the
							// background permission fetch uses it.
							getFragment(menuVO.getMenucode());
						}

						protected String doInBackground(Void[] params) {
							try {
								initBtnPower(menuVO);
							} catch (Exception e) {
								return PubTools.dealException(e);
							}
							return "S";
						}

						protected void onPostExecute(String result) {
							// On failure the current tab fields and the shown fragment stay as
							// they were.
							if (!"S".equals(result)) {
								ToastUtil.showToast(CardListMallActivity.this, result);
								return;
							}
							curbodymenuVO = menuVO;
							curbodymenucode = curbodymenuVO.getMenucode();
							Fragment fragment = getFragment(curbodymenucode);
							if (fragment != null) {
								// A new transaction is begun for each switch, because the one
								// committed earlier cannot be committed again.
								mFragmentTransaction = mFragmentManager
											.beginTransaction();

								mFragmentTransaction.replace(R.id.frg_tabview,
											fragment);
								mFragmentTransaction.commit();
							}
							updateImgAddStatus();
						}
					}.execute();

				}
			});
		}

	}

	/**
	 * Returns the cached fragment for a menu code or creates a MallSignFragement around the
	 * current aggVO. It never returns null, and a fragment keeps the aggVO it was built with.
	 */
	protected Fragment getFragment(String menucode) {
		Fragment f = fragmentMap.get(menucode);
		if (f == null) {

			f = new MallSignFragement(aggVO);

			fragmentMap.put(menucode, f);

		}
		return f;
	}

	public void onClick(View v) {
		// The superclass handles the click first, then the ids specific to this layout are routed
		// to their handlers.
		super.onClick(v);
		// 多表体页签
		if (v.getId() == R.id.img_frg_search) {
			this.onBoSearch();
		} else if (v.getId() == R.id.img_title_right) {
			// 新增
			this.onBoAdd();
		} else if (v.getId() == R.id.show_body) {
			this.onBoShowBody();
		} else if (v.getId() == R.id.show_head) {
			this.onBoShowHead();
		}

	}

	/**
	 * Menus without button control show every button. Under control, a button is visible only if
	 * its code is in the current tab's cached list, and a missing list hides all of them.
	 */
	private boolean isBtnVisible(String btnCode) {
		if (!"Y".equals(curbodymenuVO.getIsbuttonpower())) {
			return true;
		}
		ButtonListVO btnListVO = btnMap.get(curbodymenucode);
		if (btnListVO == null || btnListVO.getBtnVOs() == null) {
			return false;
		}
		for (int i = 0; i < btnListVO.getBtnVOs().length; i++) {
			if (btnCode.equals(btnListVO.getBtnVOs()[i].getBtncode())) {
				return true;
			}
		}
		return false;
	}

	private boolean isRightBtnVisible(String menucode) {
		// Returns false for every menu code, so updateImgAddStatus always hides the add button.
		return false;
	}

	private boolean isSearchBtnVisible(String menucode) {
		// Returns false for every menu code, so updateImgAddStatus always hides the search button.
		return false;
	}

	private void updateImgAddStatus() {
		if (this.isRightBtnVisible(curbodymenucode)) {
			this.imgAdd.setVisibility(View.VISIBLE);
		} else {
			this.imgAdd.setVisibility(View.GONE);
		}
		if (this.isSearchBtnVisible(curbodymenucode)) {
			this.imgsearch.setVisibility(View.VISIBLE);
		} else {
			this.imgsearch.setVisibility(View.GONE);
		}
	}

	/**
	 * Request 1 is the add screen started by onBoAdd. On RESULT_OK the header is rebuilt from
	 * scratch by clearing its views and dropping billPanelWrapper so initBillUI creates a new
	 * panel.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// 新增作完
			// 提前初始化表头
			LinearLayout headlayout = (LinearLayout) this
					.findViewById(R.id.head_cardlayout);
			if (headlayout != null)
				headlayout.removeAllViews();
			try {
				this.billPanelWrapper = null;
				this.initBillUI();
				this.initEventListener();
				this.setDefaultData();
			} catch (Exception e1) {
				ToastUtil.showToast(this, PubTools.dealException(e1));
				return;
			}
			// Selected materials are cleared only after the header rebuild succeeded; a failure
			// returns earlier and keeps the selection.
			TrolleyMan.unSelectAllMaterial();
		}
	}

	// 查询按钮
	protected void onBoSearch() {
		// 查询方案
		Intent intent = new Intent(this, QueryTemplet.class);
		if (intent != null) {

			// Opens the query template with request code 3, passing the current tab's menu and its
			// cached button list (null if none).
			intent.putExtra("maintable", "Y");
			intent.putExtra("pmenucode", pmenucode);
			intent.putExtra("menuVO", curbodymenuVO);
			intent.putExtra("btnListVO", btnMap.get(curbodymenuVO.getMenucode()));
			this.startActivityForResult(intent, 3);
		}

	}

	// 新增
	protected void onBoAdd() {
		// Records the add mode so the body-line dialog's confirm inserts a new row.
		requestCode = 1;
		Class c = CardActivity.class;
		// The header menu's uistyle, not the tab's, decides the screen. A style ending in "C-D"
		// opens the dialog-style card and any other style opens the plain CardActivity.
		if (!BillTools.isNull(curmenuVO.getUistyle())) {
			if (curmenuVO.getUistyle().endsWith("C-D")) {
				c = CardActivityDialog.class;
			}
		}

		Intent intent = new Intent(
				fragmentMap.get(curbodymenucode).getActivity(),
				c);
		intent.putExtra("pmenucode", pmenucode);
		intent.putExtra("menuVO", curbodymenuVO);
		intent.putExtra("btnListVO", btnMap.get(curbodymenuVO.getMenucode()));

		// billstatus -1 and operatestatus 1 are handed to the new card screen, which returns
		// through onActivityResult with request 1.
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		startActivityForResult(intent, 1);

	}

	@Override
	protected String getTabCode(String menucode) {
		String tabcode;
		// Takes the text after the first underscore. For "4001_bd", indexOf gives 4, so index 5
		// yields "bd". A code with no underscore gives index 0 and is returned whole.
		int index = menucode.indexOf("_") + 1;
		tabcode = menucode.substring(index);
		return tabcode;
	}

	/**
	 * 更新按钮状态
	 */
	@Override
	protected void updateButtonStatus() throws Exception {
		super.updateButtonStatus();
		// The body edit control is always hidden. The head and body toggles appear once the menu
		// list has loaded.
		this.findViewById(R.id.edit_body).setVisibility(View.GONE);

		if (menuListVO != null) {
			this.findViewById(R.id.show_head).setVisibility(
					View.VISIBLE);
			this.findViewById(R.id.show_body).setVisibility(
					View.VISIBLE);
		}

	}

	@Override
	protected boolean onSaveCheck() throws Exception {
		// Accepts every save without extra checks at this level.
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onBoSave() throws Exception {
		// Each tab's fragment rows are written into aggVO under that tab's code, and any deleted
		// rows go into delListMap under the same code, before the superclass save runs.
		for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
			String tabcode = getTabCode(menuListVO.getMenuVOs()[i].getMenucode());
			BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(menuListVO
					.getMenuVOs()[i].getMenucode());
			HashMap<String, Object>[] bvos = (HashMap<String, Object>[]) reqsaledtBFrg
					.getData().toArray(new HashMap[0]);
			if (aggVO instanceof BillVO)
				((BillVO) aggVO).setTableVO(tabcode, bvos);
			if (reqsaledtBFrg.getDeleteListData() != null
					&& reqsaledtBFrg.getDeleteListData().size() > 0) {
				ArrayList<HashMap<String, Object>> bodyDataList = new ArrayList<HashMap<String, Object>>();
				for (int p = 0; p < reqsaledtBFrg.getDeleteListData().size(); p++) {
					bodyDataList
							.add((HashMap<String, Object>) reqsaledtBFrg
									.getDeleteListData().get(p));
				}
				delListMap.put(tabcode, bodyDataList);

			}
		}
		super.onBoSave();
	}

	@Override
	protected void initEventListener() throws Exception {
		super.initEventListener();
		// Routes the head and body toggle buttons through this activity's onClick.
		this.findViewById(R.id.show_body).setOnClickListener(this);
		this.findViewById(R.id.show_head).setOnClickListener(this);
	}

	protected void onBoShowBody() {
		// The tab strip and the fragment container are shown or hidden together, using the tab
		// strip's current visibility as the switch.
		if (findViewById(R.id.tabscroll).getVisibility() == View.VISIBLE) {
			this.findViewById(R.id.tabscroll).setVisibility(View.GONE);
			this.findViewById(R.id.frg_tabview).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.tabscroll).setVisibility(View.VISIBLE);
			this.findViewById(R.id.frg_tabview).setVisibility(View.VISIBLE);
		}

	}

	protected void onBoShowHead() {
		if (findViewById(R.id.head_cardlayout).getVisibility() == View.VISIBLE) {
			this.findViewById(R.id.head_cardlayout).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.head_cardlayout).setVisibility(
					View.VISIBLE);
		}
	}

	@Override
	protected void setCardData(Serializable vo) throws Exception {
		
	}

	protected void onBoTrack() {
	}

	/**
	 * Builds a scrollable form of the body items flagged for card display. It returns null when
	 * there are no body items or when filling default data fails.
	 */
	private AlertDialog getBodyAddLineDLG() {
		BillItem[] bodyItems = this.getBillData().getBodyItems();
		// 只是显示的
		TableLayout tablelayout = new TableLayout(getContext());
		tablelayout.setFocusable(true);
		tablelayout.setFocusableInTouchMode(true);
		tablelayout.setPadding(10, 10, 10, 10);
		AlertDialog d = null;
		if (bodyItems == null) {
			return d;
		}
		if (bodyItems.length == 0) {
			return d;
		}
		TableRow row = null;
		for (int i = 0; i < bodyItems.length; i++) {
			if (bodyItems[i].getIscardshow()) {
				row = new TableRow(getContext());
				row.setGravity(Gravity.CENTER);
				row.setPadding(5, 5, 5, 5);
				bodyItems[i].clearView();
				View view = bodyItems[i].getItemView();
				row.addView(view);
				tablelayout.addView(row);
				// Registers this activity for edit events from each displayed item.
				bodyItems[i].addBillEditListener(this);
			}
		}

		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(tablelayout);
		try {
			setDefaultData(bodyItems);
			updateViewStatus(bodyItems);

		} catch (Exception ex) {
			ToastUtil.showToast(getContext(), PubTools.dealException(ex));
			return d;
		}
		d = new AlertDialog.Builder(getContext())
				.setView(scroll)
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// Resets the dialog's showing flag so the cancel button closes
									// it, even after a failed confirm left the flag off.
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，允许对话框关闭
									field.set(dialog, true);

								} catch (Exception e) {
									Log.e("co", e.toString());
								}
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// Body items are read again at click time, so the values checked
								// are those currently in the form.
								BillItem[] bodyItems = getBillData()
										.getBodyItems();
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，允许对话框关闭
									field.set(dialog, true);

									stopCellEditing(bodyItems);
									// A failed required-field check throws into the catch below,
									// which keeps the dialog open for correction.
									doDataNotNullCheck(bodyItems);
									BaseFragement f = (BaseFragement) getFragment(curbodymenucode);
									if (requestCode == 1) { // 新增
										Serializable headVO = getVO(bodyItems);
										BillTools.setAttributeValue(headVO,
												"vostatus", 2);

										// New rows get vostatus 2. A list result is appended to
										// the end of the fragment's rows, while a single row is
										// inserted at the top after its large-data fields are
										// restored.
										if (headVO instanceof ArrayList) {
											f.getListData()
													.addAll((ArrayList) headVO);

										} else {
											BillTools.recoverBigData(
													curmenuVO.getMenucode(),
													currentRow, headVO,
													f.getBigDataItems());
											if (f.getListData().size() == 0) {
												f.getListData().add(headVO);
											} else
												f.getListData().add(
														0,
														headVO);

										}
										f.updateListData();
									} else if (requestCode == 2) {
										// 修改
										Serializable headVO = getVO(bodyItems);
										fillDataFromBuffer(headVO,
												f.getCurrentVO());
										if (headVO != null) {
											BillTools.recoverBigData(
													curmenuVO.getMenucode(),
													currentRow, headVO,
													f.getBigDataItems());
											f.getListData().set(
													f.getCurrentRow(),
													headVO);
											f.updateListData();
										}
									}
									// Items are cleared only after a successful confirm.
									clear(bodyItems);

								} catch (Exception e) {
									ToastUtil.showToast(getContext(),
											PubTools.dealException(e));
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为false，使对话框保持打开
										field.set(dialog, false);
									} catch (Exception ex) {
										ToastUtil.showToast(
												getContext(),
												PubTools.dealException(ex));
									}
									return;
								}

							}
						}).create();
		// A tap outside the dialog does not close it, so only the two buttons end it.
		d.setCanceledOnTouchOutside(false);
		return d;
	}

	/**
	 * Requires the header to pass mustCheck. It then refills body defaults and copies the material
	 * key into every shown, editable item that has reference data. The "nnum" item gets the
	 * package quantity from TrolleyMan, and afterEdit is fired as if the user had typed it, so
	 * dependent fields are recomputed.
	 */
	public boolean onBoSelectMaterial(MaterialVO materialVO) {
		if (!this.mustCheck()) {
			return false;// 表头输入如果为空，则提示
		}
		BillItem[] bodyItems;

		try {
			bodyItems = this.getBillData().getBodyItems();
			this.setDefaultData(bodyItems);
			for (int i = 0; i < bodyItems.length; i++) {
				if (bodyItems[i].getIscardshow() && bodyItems[i].getIsedit()) {
					if (!BillTools.isNull(bodyItems[i].getRefdata())) {
						bodyItems[i].setValue(materialVO.getHeadvo()
								.getPk_material());
					}
					if (bodyItems[i].getItemcode().equals("nnum")) {
						bodyItems[i].setValue(
								TrolleyMan.getMaterialAssistVO(materialVO)
										.getPakagenum());
						BillEditEvent e = new BillEditEvent(
								bodyItems[i].getComponent());
						e.setItem(bodyItems[i]);
						e.setKey(bodyItems[i].getItemcode());
						e.setValue(bodyItems[i].getValueObject());
						e.setPos(BillItem.BODY);
						afterEdit(e);

					}
				}
			}
			// The row is marked with vostatus 2. Its "nqtorigtaxprice" becomes the material's
			// nprice, and the row map is stored in TrolleyMan under the material key. Returns
			// false after showing the error if any step throws.
			HashMap<String, Object> vomap = getVO(bodyItems);
			BillTools.setAttributeValue(vomap, "vostatus",
					2);
			materialVO.getHeadvo().setNprice(
					(Double) vomap.get("nqtorigtaxprice"));
			TrolleyMan.putBodyVO(materialVO.getHeadvo().getPk_material(),
					vomap);
			return true;
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
			return false;
		}

	}

	/**
	 * 
	 * 更改数量比较麻烦
	 * 
	 * @param materialVO
	 */
	public void onBoNumChange(MaterialVO materialVO) {
		// Works only for materials that already have a stored row. It loads that row into the body
		// items and sets the first "nnum" item to the current package quantity. Firing afterEdit
		// on it recomputes dependent fields, and the rebuilt row replaces the stored one.
		HashMap<String, Object> voMap = TrolleyMan.getBodyVO(materialVO
				.getHeadvo().getPk_material());
		if (voMap != null) {
			BillItem[] bodyItems = getBillData().getBodyItems();
			initBillItemValue(bodyItems, voMap);

			int i = 0;
			while (i < bodyItems.length) {
				if (bodyItems[i].getItemcode().equals("nnum")) {

					bodyItems[i].setValue(
							TrolleyMan.getMaterialAssistVO(materialVO)
									.getPakagenum());
					BillEditEvent e = new BillEditEvent(
							bodyItems[i].getComponent());
					e.setItem(bodyItems[i]);
					e.setKey(bodyItems[i].getItemcode());
					e.setValue(bodyItems[i].getValueObject());
					e.setPos(BillItem.BODY);
					afterEdit(e);
					break;

				}
				i++;
			}
			try {
				HashMap<String, Object> vomap = getVO(bodyItems);
				BillTools.setAttributeValue(vomap, "vostatus", 2);
				TrolleyMan.putBodyVO(materialVO.getHeadvo().getPk_material(), vomap);
						
			} catch (Exception e) {
				ToastUtil.showToast(this, PubTools.dealException(e));

			}

		}

	}

	private void initBillItemValue(BillItem[] bodyItems,
			HashMap<String, Object> voMap) {
		// Each item takes the map value under its item code, so a code with no entry in the map
		// leaves that item holding null.
		for (int i = 0; i < bodyItems.length; i++) {
			bodyItems[i].setValue(voMap.get(bodyItems[i].getItemcode()));
		}
	}

	public void onBoConfirm() throws Exception {
		onBoSave();
	}

	@Override
	protected void excuteEventAfterEdit(BillItem item, String event)
			throws Exception {
		// After a header edit, every selected material's stored row is rebuilt so it picks up the
		// new header values. Then the first tab's fragment is asked to refresh its list.
		ArrayList<MaterialVO> selectedList = TrolleyMan.getAllSelectedMaterial();
		if (selectedList != null && selectedList.size()>0) {
			for (int i = 0; i < selectedList.size(); i++) {
				onBoSelectMaterial(selectedList.get(i));
			}
		}
		String menucode=menuListVO.getMenuVOs()[0].getMenucode();
		MallFragement mfrg = (MallFragement) this.getFragment(menucode);
		mfrg.updateListData();
	}

	@Override
	public void finish(){
		super.finish();
	}
	

	@SuppressWarnings("unchecked")
	@Override
	protected Serializable getDefBtnActionBillVO(String btnCode)
			throws Exception {
		//先更新数据
		if(menuListVO !=null)
		for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
			// Like onBoSave, but each row is rewritten first: vbdef1 takes inputassnum, nassistnum
			// takes oldnassistnum and nnum takes oldnnum.
			String tabcode = getTabCode(menuListVO.getMenuVOs()[i].getMenucode());
			BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(menuListVO
					.getMenuVOs()[i].getMenucode());
			HashMap<String, Object>[] bvos = (HashMap<String, Object>[]) reqsaledtBFrg
					.getData().toArray(new HashMap[0]);
			for (int j = 0; j < bvos.length; j++) {
				bvos[j].put("vbdef1", bvos[j].get("inputassnum"));
				bvos[j].put("nassistnum", bvos[j].get("oldnassistnum"));
				bvos[j].put("nnum", bvos[j].get("oldnnum"));
			}
			if (aggVO instanceof BillVO)
				((BillVO) aggVO).setTableVO(tabcode, bvos);
			if (reqsaledtBFrg.getDeleteListData() != null
					&& reqsaledtBFrg.getDeleteListData().size() > 0) {
				ArrayList<HashMap<String, Object>> bodyDataList = new ArrayList<HashMap<String, Object>>();
				for (int p = 0; p < reqsaledtBFrg.getDeleteListData().size(); p++) {
					bodyDataList
							.add((HashMap<String, Object>) reqsaledtBFrg
									.getDeleteListData().get(p));
				}
				delListMap.put(tabcode, bodyDataList);

			}
		}
		BillVO vo=(BillVO) getBillChangeVOFromUI();
		// An empty body map means no rows were chosen, and the action stops with an error.
		if (vo.getBodyVOsMap()==null
				|| vo.getBodyVOsMap().size()==0) {
			throw new Exception("未选择数据");
		}
		// Only the first tab code in the body map's key set is validated. Each row needs a
		// non-zero inputassnum not above nassistnum; for example, 5 against 3 throws the "exceeds
		// received quantity" error.
		String tabcode =vo.getBodyVOsMap().keySet().toArray(new String[0])[0];
		HashMap<String, Object>[] bodyVOs=vo.getTableVO(tabcode);
		for (int i = 0; i <bodyVOs.length; i++) {
			Double d=BillTools.getDouble(BillTools.getAttributeValue(bodyVOs[i], "inputassnum"));
			if (d.doubleValue()==0) {
				throw new Exception("输入数量不能为0");
			}else
			{
				Double d2=BillTools.getDouble(BillTools.getAttributeValue(bodyVOs[i], "nassistnum"));
				if (d>d2) {
					throw new Exception("退换数量不应大于已收数量");
				}
			}
		}
		return vo;
	}
	@Override
	protected HashMap<String, Object> getVOFromUI() throws Exception {
		// Returns the head map of the current VO instead of reading values back from the header
		// form.
		return ((BillVO)getCurrentVO()).getHeadVO();
	}
	

	 
}
