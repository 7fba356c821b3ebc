/*
 * Drives the online-mall order screen: a head card, a one-row head summary list and one tabbed
 * body fragment per child menu, fed by the shopping cart held in TrolleyMan. On start an AsyncTask
 * loads the child menu list and button rights off the UI thread, then builds the tabs and adds the
 * current fragment. Each cart material is turned into a body row map by filling the body bill
 * items, firing afterEdit so the row is recalculated, and storing the result back into TrolleyMan
 * under the material pk. Saving gathers every fragment's rows into aggVO, and after a save the
 * cart entries that have a pk_cardata are posted to the server and cleared.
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
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.itf.pub.IMallOrder;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.vo.billtemplet.BillListTempletVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 网络商城列表界面
 */
public class ListMallActivity extends CardActivity implements IMallOrder {

	/**
	 * Set to 1 by onBoAdd; the add-line dialog's OK button reads it to choose between inserting a
	 * new row (1) and replacing the current row (2).
	 */
	protected int requestCode = -1;
	protected FragmentTransaction mFragmentTransaction;
	protected FragmentManager mFragmentManager;

	protected TextView imgAdd = null;
	protected TextView imgsearch = null;
	protected String curbodymenucode = null;
	protected MenuVO curbodymenuVO;
	protected Dialog vPD;
	/**
	 * One fragment per child menu code, created lazily by getFragment and reused on every tab
	 * switch and save.
	 */
	protected HashMap<String, Fragment> fragmentMap = new HashMap<>();
	/**
	 * Button-right lists per menu code, filled only for menus whose isbuttonpower is "Y" and only
	 * when the server returns a list.
	 */
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<>();

	/**
	 * 
	 * @return 返回当前Activity视图ID
	 */
	@Override
	protected int getContentViewID() {
		return R.layout.listmallview;
	}

	/**
	 * 子类初始化过程
	 * 
	 * @throws Exception
	 */
	@Override
	protected void initSelfData() throws Exception {
		// loadFunMenu starts an AsyncTask and returns at once, so the body tabs and fragment
		// appear only after the background menu query finishes.
		super.initSelfData();
		// 构造菜单
		constructBodyMenuListVO();
		// 加载子菜单
		loadFunMenu();
	}

	@Override
	protected void setData() throws Exception {
		super.setData();
		// Replays every selected cart material through onBoSelectMaterial, so each cart body row
		// is rebuilt from the head data currently in the card.
		setHeadListData();
		// 购物车汇总
		ArrayList<MaterialVO> list = TrolleyMan.getAllSelectedMaterial();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				onBoSelectMaterial(list.get(i));
			}
		}

	}

	/**
	 * Shows the current head VO as the only row of frg_list; the menu code gets the "_head" suffix
	 * so the adapter uses the same list template key that queryBillListTemplet caches.
	 */
	private void setHeadListData() throws Exception {
		android.widget.ListView mListView = (android.widget.ListView) findViewById(R.id.frg_list);
		ArrayList<Serializable> list = new ArrayList<>();
		list.add(getBillVOFromUI());
		MenuVO menuVO = new MenuVO();
		menuVO.setPk_billtype(curmenuVO.getPk_billtype());
		menuVO.setMenucode(curmenuVO.getMenucode() + "_head");
		menuVO.setFunccode(curmenuVO.getFunccode());
		BillListAdapter adapter = new BillListAdapter(menuVO, this, list);
		adapter.setShowflag(true);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 加载Fragment列表
	 */
	private void loadFunMenu() {

		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
		// the progress dialog is shown before the network query and is dismissed whether the query
		// succeeds or fails.
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				initFunfragmentMap();
				vPD = PubTools.show(ListMallActivity.this, "", "正在加载功能节点", true, false);
			}

			protected String doInBackground(Void... params) {
				if (getIntent() != null) {
					// Reads the extras without a null check, so the launching intent is expected
					// to carry a Bundle holding pmenucode and optionally menucode.
					pmenucode = BillTools.getString(getIntent().getExtras().get("pmenucode"));
					curbodymenucode = BillTools.getString(getIntent().getExtras().get("menucode"));
					MenuVO data = new MenuVO();
					data.setMenucode(pmenucode);
					// 查询子功能节点列表
					try {
						// The menu list is fetched only when none is cached; an empty result
						// aborts with a "no menu permission" message, which the catch turns into
						// the toast text.
						if (BillTools.isNull(menuListVO))
							menuListVO = (MenuListVO) HttpClientUtil.post(data, "FUNC", MenuVO.class.getName(), "QUERY");
						if (BillTools.isNull(menuListVO))
							throw new Exception("没有菜单权限");
						// With a requested menu code the loop keeps the last matching menu, and
						// with no match curbodymenuVO keeps its earlier value; without a code the
						// first child menu is used.
						if (!BillTools.isNull(curbodymenucode)) {
							for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
								if (menuListVO.getMenuVOs()[i].getMenucode().equals(curbodymenucode))
									curbodymenuVO = menuListVO.getMenuVOs()[i];
							}
						} else
							curbodymenuVO = menuListVO.getMenuVOs()[0];
						// Runs on the worker thread because it may post a BTNPOWER query; it also
						// prepares the fragment before initBodyViews adds it.
						initBtnPower(curbodymenuVO);
					} catch (Exception e) {
						return PubTools.dealException(e);
					}
				}
				return "S";
			}

			protected void onPostExecute(String result) {
				// "S" is the success marker returned by doInBackground; any other string is an
				// error message and is shown as a toast.
				if ("S".equals(result)) {
					initBodyViews();
				} else
					ToastUtil.showToast(ListMallActivity.this, result);
				vPD.dismiss();
			}
		};
		asyncTask.execute(new Void[0]);
	}

	/**
	 * Queries button rights only when the menu has isbuttonpower "Y", caches a non-null result in
	 * btnMap, and hands menu, rights, pmenucode and operate status to the fragment when it is an
	 * AbstractFragment, marking it as a non-main table with "F".
	 */
	private void initBtnPower(MenuVO menuVO) throws Exception {
		ButtonListVO btnListVO = null;
		Fragment fragment = getFragment(menuVO.getMenucode());
		AbstractFragment f = null;
		if (fragment instanceof AbstractFragment)
			f = (AbstractFragment) fragment;
		if ("Y".equals(menuVO.getIsbuttonpower())) {
			btnListVO = (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");
			if (btnListVO != null)
				btnMap.put(menuVO.getMenucode(), btnListVO);
		}
		if (f != null) {
			f.setMenuVO(menuVO);
			f.setBtnListVO(btnListVO);
			f.setPmenucode(pmenucode);
			f.setOperatestatus(operatestatus);
			f.setMaintable("F");
		}
	}

	/**
	 * Needs curbodymenuVO set by loadFunMenu; wires the title icons, adds the current fragment to
	 * frg_tabview, builds the tabs, and, when the intent carries a "data" extra, runs a linked
	 * query in that fragment.
	 */
	protected void initBodyViews() {
		imgAdd = (TextView) findViewById(R.id.img_title_right);
		imgsearch = (TextView) findViewById(R.id.img_frg_search);
		imgsearch.setOnClickListener(this);
		imgAdd.setOnClickListener(this);

		curbodymenucode = curbodymenuVO.getMenucode();
		updateImgAddStatus();
		mFragmentManager = getFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();
		Fragment fragment = getFragment(curbodymenucode);
		if (fragment != null) {
			mFragmentTransaction.add(R.id.frg_tabview, fragment);
		}
		mFragmentTransaction.commit();
		// 添加子菜单视图
		initFunMenuView();
		if (getIntent() != null) {
			Serializable vo = (Serializable) getIntent().getExtras().get("data");
			Fragment f = getFragment(curbodymenucode);
			if (f != null && f instanceof AbstractFragment && vo != null) {
				((AbstractFragment) f).doLinkQueryAction(vo);
			}
		}
	}

	private void initFunMenuView() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.tab_fun);
		// A single child menu needs no tab strip, so the radio group is hidden in that case.
		if (menuListVO.getMenuVOs().length == 1)
			rg.setVisibility(View.GONE);
		else
			rg.setVisibility(View.VISIBLE);
		for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
			RadioButton rb = (RadioButton) LayoutInflater.from(getBaseContext()).inflate(R.layout.tabmenu_radiobutton,
					null);
			rb.setVisibility(View.VISIBLE);
			rb.setText(menuListVO.getMenuVOs()[i].getMenuname());
			if (menuListVO.getMenuVOs()[i].getMenucode().equals(curbodymenucode))
				rb.setChecked(true);
			// Each button's id is its index in the menu array, so checkedId in the listener maps
			// straight back to menuListVO.getMenuVOs()[checkedId].
			rb.setId(i);
			rg.addView(rb);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, final int checkedId) {
					// Button rights are loaded in the background; only on success does
					// onPostExecute switch curbodymenuVO and swap the fragment in frg_tabview, so
					// a failed query leaves the previous tab's fragment and state in place.
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							MenuVO menuVO = menuListVO.getMenuVOs()[checkedId];
							try {
								initBtnPower(menuVO);
							} catch (Exception e) {
								return PubTools.dealException(e);
							}
							return "S";
						}

						@Override
						protected void onPostExecute(String result) {
							if ("S".equals(result)) {
								curbodymenuVO = menuListVO.getMenuVOs()[checkedId];
								curbodymenucode = curbodymenuVO.getMenucode();
								Fragment fragment = getFragment(curbodymenucode);
								if (fragment != null) {
									mFragmentTransaction = mFragmentManager.beginTransaction();
									mFragmentTransaction.replace(R.id.frg_tabview, fragment);
									mFragmentTransaction.commit();
								}
								updateImgAddStatus();
							} else
								ToastUtil.showToast(ListMallActivity.this, result);
						}
					}.execute();
				}
			});
		}
	}

	private void initFunfragmentMap() {

	}

	/**
	 * Creates a MallConfirmFragement for an unseen menu code and caches it; the fragment receives
	 * aggVO as it is when first requested, and later calls return that same instance.
	 */
	protected Fragment getFragment(String menucode) {
		Fragment f = fragmentMap.get(menucode);
		if (f == null) {
			f = new MallConfirmFragement(aggVO);
			fragmentMap.put(menucode, f);
		}
		return f;

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.img_frg_search)
			onBoSearch();
		else if (v.getId() == R.id.img_title_right)
			onBoAdd();
		else if (v.getId() == R.id.show_body)
			onBoShowBody();
		else if (v.getId() == R.id.show_head)
			onBoShowHead();
	}

	/**
	 * Without button rights every code counts as visible; with them a code is visible only when it
	 * appears in the cached list, and a missing list hides everything.
	 */
	private boolean isBtnVisible(String btnCode) {
		boolean isvisible = true;
		if ("Y".equals(curbodymenuVO.getIsbuttonpower())) {
			// 如果配置按钮
			ButtonListVO btnListVO = btnMap.get(curbodymenucode);
			if (btnListVO != null && btnListVO.getBtnVOs() != null) {
				for (int i = 0; i < btnListVO.getBtnVOs().length; i++) {
					if (btnCode.equals(btnListVO.getBtnVOs()[i].getBtncode()))
						return isvisible;
				}
				isvisible = false;
			} else
				isvisible = false;
		}
		return isvisible;
	}

	private boolean isRightBtnVisible(String menucode) {
		return false;
	}

	private boolean isSearchBtnVisible(String menucode) {
		return false;
	}

	/**
	 ** 更新添加按钮状态
	 */
	private void updateImgAddStatus() {
		// Both visibility checks return false for any code, so the add and search icons are always
		// hidden on this screen.
		if (isRightBtnVisible(curbodymenucode))
			imgAdd.setVisibility(View.VISIBLE);
		else
			imgAdd.setVisibility(View.GONE);
		if (isSearchBtnVisible(curbodymenucode))
			imgsearch.setVisibility(View.VISIBLE);
		else
			imgsearch.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 comes from the add card started by onBoAdd: the head layout is cleared and
		// rebuilt, and cart selection is dropped only when the rebuild succeeds.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			LinearLayout headlayout = (LinearLayout) findViewById(R.id.head_cardlayout);
			if (headlayout != null) {
				headlayout.removeAllViews();
			}
			try {
				billPanelWrapper = null;
				initBillUI();
				initEventListener();
				setDefaultData();
			} catch (Exception e) {
				ToastUtil.showToast(this, PubTools.dealException(e));
				return;
			}
			TrolleyMan.unSelectAllMaterial();
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			try {
				Serializable headVO = data.getExtras().getSerializable("headVO");
				if (headVO != null && headVO instanceof ArrayList<?>) {
					currentVO = (Serializable) ((ArrayList<?>) headVO).get(0);
				} else
					currentVO = headVO;
				setCardData(getCurrentVO());
				setHeadListData();
			} catch (Exception e) {
				ToastUtil.showToast(this, PubTools.dealException(e));
			}
		}
	}

	@Override
	protected void initBillUI() {
		// Only clears the views of the head card items; the base class's own UI construction is
		// not invoked here.
		BillItem[] headCardShowItems = getCardItems();
		for (int i = 0; i < headCardShowItems.length; i++) {
			headCardShowItems[i].clearView();
		}
	}

	protected void onBoSearch() {
		Intent intent = new Intent(this, QueryTemplet.class);
		if (intent != null) {
			intent.putExtra("maintable", "Y");
			intent.putExtra("pmenucode", pmenucode);
			intent.putExtra("menuVO", curbodymenuVO);
			intent.putExtra("btnListVO", btnMap.get(curbodymenuVO.getMenucode()));
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Opens the dialog-style card when the parent menu's uistyle ends with "C-D", otherwise the
	 * plain card, for a new bill with billstatus -1 and operatestatus 1.
	 */
	protected void onBoAdd() {
		requestCode = 1;
		Class c = CardActivity.class;
		if (!BillTools.isNull(curmenuVO.getUistyle()) && curmenuVO.getUistyle().endsWith("C-D")) {
			c = CardActivityDialog.class;
		}
		Intent intent = new Intent(fragmentMap.get(curbodymenucode).getActivity(), c);
		intent.putExtra("pmenucode", pmenucode);
		intent.putExtra("menuVO", curbodymenuVO);
		intent.putExtra("btnListVO", btnMap.get(curbodymenuVO.getMenucode()));
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		startActivityForResult(intent, 1);

	}

	/**
	 * 
	 * @param menucode
	 *            子功能节点编码
	 * @return 返回子节点对应的标签
	 */
	@Override
	protected String getTabCode(String menucode) {
		// Takes everything after the first underscore; for example "X_body" gives indexOf 1, start
		// 2 and tab code "body", while a code without underscore gives index 0 and is returned
		// whole.
		int index = menucode.indexOf("_") + 1;
		String tabcode = menucode.substring(index);
		return tabcode;
	}

	/**
	 ** 更新按钮状态
	 */
	@Override
	protected void updateButtonStatus() throws Exception {
		super.updateButtonStatus();
		// Body row editing is always hidden here, and the head/body toggle buttons are shown once
		// the child menu list has loaded.
		findViewById(R.id.edit_body).setVisibility(View.GONE);
		if (menuListVO != null) {
			findViewById(R.id.show_head).setVisibility(View.VISIBLE);
			findViewById(R.id.show_body).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * 归集子页面数据
	 */
	@Override
	protected void onBoSave() throws Exception {
		// Every child menu's fragment must be a BaseFragement; its rows become aggVO's table under
		// the tab code, and its deleted rows go into delListMap under the same tab code before the
		// base save runs.
		for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
			String tabcode = getTabCode(menuListVO.getMenuVOs()[i].getMenucode());
			BaseFragement reqsaledtBFrg = (BaseFragement) getFragment(menuListVO.getMenuVOs()[i].getMenucode());
			HashMap<String, Object>[] bvos = reqsaledtBFrg.getData().toArray(new HashMap[0]);
			if (aggVO instanceof BillVO)
				((BillVO) aggVO).setTableVO(tabcode, bvos);
			if (reqsaledtBFrg.getDeleteListData() != null && reqsaledtBFrg.getDeleteListData().size() > 0) {
				ArrayList<HashMap<String, Object>> bodyDataList = new ArrayList<>();
				for (int p = 0; p < reqsaledtBFrg.getDeleteListData().size(); p++) {
					bodyDataList.add((HashMap) reqsaledtBFrg.getDeleteListData().get(p));
				}
				delListMap.put(tabcode, bodyDataList);
			}
		}
		super.onBoSave();
	}

	@Override
	protected void initEventListener() throws Exception {
		super.initEventListener();
		findViewById(R.id.show_body).setOnClickListener(this);
		findViewById(R.id.show_head).setOnClickListener(this);

		android.widget.ListView mListView = (android.widget.ListView) findViewById(R.id.frg_list);
		// A tap on the head summary row opens that head in a separate card for editing, and errors
		// are shown as a toast instead of being thrown.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					onHeadListClick(position);
				} catch (Exception e) {
					ToastUtil.showToast(getContext(), PubTools.dealException(e));
				}
			}
		});
	}

	protected void onHeadListClick(int position) throws Exception {
		// With bill status -1 an operate status of 3 is lowered to 2; any other bill status forces
		// 3.
		if (-1 == getBillStatus()) {
			if (getOperatestatus() == 3)
				setOperatestatus(2);
		} else {
			setOperatestatus(3);
		}
		Intent intent = new Intent(this, CardActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("operatestatus", 2);
		bundle.putInt("billstatus", getBillStatus());
		bundle.putString("pmenucode", pmenucode);
		bundle.putSerializable("menuVO", curmenuVO);
		bundle.putSerializable("aggVO", getVOFromUI());
		// Request code 2 returns through onActivityResult to refresh the head; 11 is used when
		// this screen was opened from "DEFEDITBODY".
		int requestCode = 2;
		bundle.putSerializable("FROM", from);
		if (from != null && from.equals("DEFEDITBODY"))
			requestCode = 11;
		bundle.putSerializable("bigDataItems", getBigDataItems());
		// The opened card is given only one button, DEFEDITCOMPLET, so the only action there is to
		// finish the edit.
		ButtonListVO btnListVO = new ButtonListVO();
		ButtonVO btnVO = new ButtonVO();
		btnVO.setBtncode("DEFEDITCOMPLET");
		btnVO.setBtnname("编辑完成");
		btnListVO.setBtnVOs(new ButtonVO[] { btnVO });
		bundle.putSerializable("btnListVO", btnListVO);
		bundle.putSerializable("maintable", maintable);
		intent.putExtras(bundle);
		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			ToastUtil.showToast(getContext(), PubTools.dealException(e));
		}
	}

	/**
	 * Toggles the tab strip and the fragment container together so they are always both shown or
	 * both hidden.
	 */
	protected void onBoShowBody() {
		if (findViewById(R.id.tabscroll).getVisibility() == View.VISIBLE) {
			findViewById(R.id.tabscroll).setVisibility(View.GONE);
			findViewById(R.id.frg_tabview).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tabscroll).setVisibility(View.VISIBLE);
			findViewById(R.id.frg_tabview).setVisibility(View.VISIBLE);
		}
	}

	protected void onBoShowHead() {
		if (findViewById(R.id.head_cardlayout).getVisibility() == View.VISIBLE) {
			findViewById(R.id.head_cardlayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.head_cardlayout).setVisibility(View.VISIBLE);
		}
	}

	protected void onBoTrack() {
	}

	/**
	 * Builds an add/edit dialog from the body items that are shown on the card, resetting each
	 * item's view and registering this activity as its edit listener before applying defaults and
	 * editability.
	 */
	private AlertDialog getBodyAddLineDLG() {
		AlertDialog d = null;
		BillItem[] bodyItems = getBillData().getBodyItems();
		TableLayout tablelayout = new TableLayout(getContext());
		tablelayout.setFocusable(true);
		tablelayout.setFocusableInTouchMode(true);
		tablelayout.setPadding(10, 10, 10, 10);
		if (bodyItems != null && bodyItems.length != 0) {
			for (int i = 0; i < bodyItems.length; i++) {
				if (bodyItems[i].getIscardshow()) {
					TableRow row = new TableRow(getContext());
					row.setGravity(Gravity.CENTER);
					row.setPadding(5, 5, 5, 5);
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
				updateViewStatus(bodyItems); // 更新表体栏目可编辑性
			} catch (Exception e) {
				ToastUtil.showToast(getContext(), PubTools.dealException(e));
				// On failure while applying defaults no dialog is built and null is returned.
				return d;
			}
			d = new AlertDialog.Builder(getContext()).setView(scroll)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Writes the Dialog superclass's private mShowing flag by
								// reflection; true lets the button's automatic dismissal close the
								// dialog.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								Log.e("co", e.toString());
							}

						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							BillItem[] bodyItems = getBillData().getBodyItems();
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
								// Pending cell edits are committed first so the not-null check and
								// getVO see the values just typed.
								stopCellEditing(bodyItems);

								doDataNotNullCheck(bodyItems); // 非空校验
								BaseFragement f = (BaseFragement) getFragment(curbodymenucode); // 获取表体页面
								// In add mode the new row goes to the top of the current
								// fragment's list, or is spread into it when getVO returns a list;
								// in edit mode it replaces the fragment's current row after
								// buffered values are filled in.
								if (requestCode == 1) {
									Serializable headVO = getVO(bodyItems);
									BillTools.setAttributeValue(headVO, "vostatus", 2);
									if (headVO instanceof ArrayList)
										f.getListData().addAll((ArrayList) headVO);
									else {
										BillTools.recoverBigData(curmenuVO.getMenucode(), currentRow, headVO,
												f.getBigDataItems());
										if (f.getListData().size() == 0)
											f.getListData().add(headVO);
										else
											f.getListData().add(0, headVO);
									}
									f.updateListData();
								} else if (requestCode == 2) {
									Serializable headVO = getVO(bodyItems);
									// headVO是新录入的数据
									fillDataFromBuffer(headVO, f.getCurrentVO());
									if (headVO != null) {
										BillTools.recoverBigData(curmenuVO.getMenucode(), currentRow, headVO,
												f.getBigDataItems());
										f.getListData().set(f.getCurrentRow(), headVO);
										f.updateListData();
									}
								}
								clear(bodyItems);
							} catch (Exception e) {
								ToastUtil.showToast(getContext(), PubTools.dealException(e));
								try {
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
									field.setAccessible(true);
									// Setting mShowing to false makes the automatic dismissal skip
									// closing, so a failed check or save keeps the dialog open for
									// correction.
									field.set(dialog, false);
								} catch (Exception e1) {
									ToastUtil.showToast(getContext(), PubTools.dealException(e1));
								}
							}
						}
					}).create();
			d.setCanceledOnTouchOutside(false);
		}
		return d;
	}

	public boolean onBoSelectMaterial(MaterialVO materialVO) {
		boolean astmeas = false;
		boolean mainmeas = false;
		// astmeas means the sale unit is the assist unit and mainmeas means it is the main unit;
		// they decide whether the package quantity is written to nastnum or nnum.
		if (materialVO.getHeadvo().getCsaleunitid_name().equals(materialVO.getHeadvo().getCastunitid_name()))
			astmeas = true;
		if (materialVO.getHeadvo().getCsaleunitid_name().equals(materialVO.getHeadvo().getMeasdoc_name()))
			mainmeas = true;
		try {
			// Starts from default body values so each material's row is built fresh rather than
			// from the previous material's values.
			BillItem[] bodyItems = getBillData().getBodyItems();
			setDefaultData(bodyItems);
			boolean flag = false;
			for (int i = 0; i < bodyItems.length; i++) {
				if (bodyItems[i].getIscardshow() && bodyItems[i].getIsedit()) {
					// Only the first editable, card-shown reference item of data type 5 or 0
					// receives the material; its code, name and pk are put into the reference
					// cache so the item can display them.
					if ((bodyItems[i].getDatatype() == 5
							|| bodyItems[i].getDatatype() == 0)
							&& !BillTools.isNull(bodyItems[i].getRefdata())) {
						if (!flag) {
							MDefDocVO mDefDocVO = new MDefDocVO();
							mDefDocVO.setCode(materialVO.getHeadvo().getCode());
							mDefDocVO.setName(materialVO.getHeadvo().getName());
							mDefDocVO.setPk(materialVO.getHeadvo().getPk_material());
							RefCacheData.getInstance(getContext()).setRefVO(bodyItems[i].getRefdata(), mDefDocVO);
							bodyItems[i].setValue(materialVO.getHeadvo().getPk_material());
							flag = true;
						}
					}
					if ((bodyItems[i].getItemcode().equals("nnum") && mainmeas)
							|| (bodyItems[i].getItemcode().equals("nastnum") && astmeas)) {
						bodyItems[i].setValue(TrolleyMan.getMaterialAssistVO(materialVO).getPakagenum());
						// Firing afterEdit with a body edit event makes the usual quantity
						// recalculations run as if the user had typed the package quantity.
						BillEditEvent e = new BillEditEvent(bodyItems[i].getComponent());
						e.setItem(bodyItems[i]);
						e.setKey(bodyItems[i].getItemcode());
						e.setValue(bodyItems[i].getValueObject());
						e.setPos(BillItem.BODY);
						afterEdit(e);
					}
				}
				// inputnum receives the package quantity whether or not it is shown or editable,
				// and without an afterEdit call.
				if (bodyItems[i].getItemcode().equals("inputnum")) {
					bodyItems[i].setValue(TrolleyMan.getMaterialAssistVO(materialVO).getPakagenum());
				}
			}
			HashMap<String, Object> vomap = getVO(bodyItems);
			if (materialVO.getPriceVO() != null) {
				HashMap<String, Object> priceVO = materialVO.getPriceVO();
				String[] pkeys = priceVO.keySet().toArray(new String[0]);
				for (int i = 0; i < pkeys.length; i++) {
					// Price map values fill only keys that are missing or empty in the row, so
					// values computed from the bill items win; vdef29 always takes the material's
					// own price.
					if (!vomap.containsKey(pkeys[i]) || BillTools.isNull(vomap.get(pkeys[i])))
						vomap.put(pkeys[i], priceVO.get(pkeys[i]));
				}
				vomap.put("vdef29", materialVO.getHeadvo().getNprice());
			} else {
				if (!BillTools.isNull(materialVO.getHeadvo().getNprice()))
					vomap.put("vdef29", materialVO.getHeadvo().getNprice());
				// Without a price map the row's nqtorigtaxprice, when present, is copied back onto
				// the material as its price, and it must hold a Double.
				if (vomap.containsKey("nqtorigtaxprice"))
					materialVO.getHeadvo().setNprice((Double) vomap.get("nqtorigtaxprice"));
			}
			// An empty nnum falls back to the cart's total quantity for the material.
			if (BillTools.isNull(vomap.get("nnum"))) {
				MaterialAssistVO materialAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
				if (!BillTools.isNull(materialAssistVO))
					vomap.put("nnum", materialAssistVO.getTotalnum());
			}

			BillTools.setAttributeValue(vomap, "vostatus", 2);
			BillTools.setAttributeValue(vomap, "vbmemo", materialVO.getHeadvo().getVbmemo());
			// The finished row replaces any earlier row for the same material pk in the cart; true
			// reports success, while failures are toasted and return false.
			TrolleyMan.putBodyVO(materialVO.getHeadvo().getPk_material(), vomap);
			return true;
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
		return false;
	}

	/**
	 * Does nothing unless the cart already holds a row for this material; the stored row is loaded
	 * into the items so the recalculation starts from its current values.
	 */
	public void onBoNumChange(MaterialVO materialVO) {
		HashMap<String, Object> voMap = TrolleyMan.getBodyVO(materialVO.getHeadvo().getPk_material());
		if (voMap != null) {
			boolean astmeas = false;
			boolean mainmeas = false;
			if (materialVO.getHeadvo().getCsaleunitid_name().equals(materialVO.getHeadvo().getCastunitid_name()))
				astmeas = true;
			if (materialVO.getHeadvo().getCsaleunitid_name().equals(materialVO.getHeadvo().getMeasdoc_name()))
				mainmeas = true;
			BillItem[] bodyItems = getBillData().getBodyItems();
			initBillItemValue(bodyItems, voMap);
			// Only the first matching quantity item is set and recalculated, because the loop
			// breaks after it.
			for (int i = 0; i < bodyItems.length; i++) {
				// 前端触发重算
				if ((bodyItems[i].getItemcode().equals("nnum") && mainmeas)
						|| (bodyItems[i].getItemcode().equals("nastnum") && astmeas)
						|| (bodyItems[i].getItemcode().equals("inputnum"))) {
					bodyItems[i].setValue(TrolleyMan.getMaterialAssistVO(materialVO).getPakagenum());
					BillEditEvent e = new BillEditEvent(bodyItems[i].getComponent());
					e.setItem(bodyItems[i]);
					e.setKey(bodyItems[i].getItemcode());
					e.setValue(bodyItems[i].getValueObject());
					e.setPos(BillItem.BODY);
					afterEdit(e);
					break;
				}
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

	private void initBillItemValue(BillItem[] bodyItems, HashMap<String, Object> voMap) {
		for (int i = 0; i < bodyItems.length; i++) {
			bodyItems[i].setValue(voMap.get(bodyItems[i].getItemcode()));
		}
	}

	@Override
	protected void excuteEventAfterEdit(BillItem item, String event) throws Exception {
		// Any head edit can change body defaults or prices, so all selected materials are rebuilt
		// and the first child menu's fragment list, cast to MallFragement, is refreshed.
		ArrayList<MaterialVO> selectedList = TrolleyMan.getAllSelectedMaterial();
		if (selectedList != null && selectedList.size() > 0) {
			for (int i = 0; i < selectedList.size(); i++) {
				onBoSelectMaterial(selectedList.get(i));
			}
		}
		String menucode = menuListVO.getMenuVOs()[0].getMenucode();
		MallFragement mfrg = (MallFragement) getFragment(menucode);
		mfrg.updateListData();
	}

	/**
	 ** 初始化单据模版
	 * 
	 * @throws Exception
	 */
	@Override
	protected void initBodyBillTemplet() throws Exception {
		super.initBodyBillTemplet();
		queryBillListTemplet();
	}

	/**
	 * The cache key is the "_head" menu code followed by the bill type; on a miss the LIST
	 * template is fetched and its list and total templates are cached separately, each only when
	 * non-empty.
	 */
	protected void queryBillListTemplet() throws Exception {

		MenuVO menuVO = new MenuVO();
		menuVO.setPk_billtype(curmenuVO.getPk_billtype());
		menuVO.setMenucode(curmenuVO.getMenucode() + "_head");
		menuVO.setFunccode(curmenuVO.getFunccode());
		if (VOTableCache.billListTempletMap.containsKey(menuVO.getMenucode() + menuVO.getPk_billtype())) {
			VOTableCache.billListTempletMap.get(menuVO.getMenucode() + menuVO.getPk_billtype());
		} else {
			BillListTempletVO bltmpletVO = (BillListTempletVO) HttpClientUtil.post(menuVO, "BILLTEMPLET", "LIST");
			if (bltmpletVO != null && !BillTools.isNull(bltmpletVO.getListHtmlTemplet()))
				VOTableCache.billListTempletMap.put(menuVO.getMenucode() + menuVO.getPk_billtype(), bltmpletVO.getListHtmlTemplet());
			if (bltmpletVO != null && !BillTools.isNull(bltmpletVO.getListTotalHtmlTemplet()))
				VOTableCache.billListTotalTempletMap.put(menuVO.getMenucode() + menuVO.getPk_billtype(), bltmpletVO.getListTotalHtmlTemplet());
		}
	}

	@Override
	public void onBoCommitOrder() {
		// Saves only when mustCheck passes and the cart has at least one selected material; save
		// errors go to an error message instead of propagating.
		boolean flag = mustCheck();
		if (flag) {

			if (TrolleyMan.getAllSelectedMaterial().size() == 0) {
				ToastUtil.showToast(getContext(), "未选择产品");
			} else {
				try {
					onBoSave();
				} catch (Exception e) {
					ToastUtil.showErrorMsg(this, PubTools.dealException(e));
				}
			}
		}

	}

	@Override
	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		// Returns no button list for this screen.
		return null;
	}

	@Override
	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
		// Returns no registered button list for this screen.
		return null;
	}

	@Override
	public void onBoBack() {
		finish();
	}

	@Override
	protected void afterSave() throws Exception {
		super.afterSave();
		// Only selected materials that carry a pk_cardata are sent to the server; when none do,
		// the selection is cleared at once.
		ArrayList<MaterialVO> materialList = new ArrayList<MaterialVO>();
		ArrayList<MaterialVO> materialVOs = TrolleyMan.getAllSelectedMaterial();
		for (int i = 0; i < materialVOs.size(); i++) {
			if (!BillTools.isNull(materialVOs.get(i).getHeadvo().getPk_cardata()))
				materialList.add(materialVOs.get(i));
		}
		if (materialList.size() > 0)
			tempcarsave(materialList);
		else
			TrolleyMan.clearSelectedMaterial();

	}

	/**
	 * Posts the chosen materials as one bill whose head takes org and customer from the first row;
	 * each body row gets vostatus 3, and results are "S" or "F/" plus a message.
	 */
	protected void tempcarsave(final ArrayList<MaterialVO> materialList) {
		AsyncTask<Object, Void, String> asyncTask = new AsyncTask<Object, Void, String>() {
			@SuppressWarnings("unchecked")
			protected String doInBackground(Object... param) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String, Object> headVO = new HashMap<>();
					vo.setHeadVO(headVO);
					ArrayList<HashMap<String, Object>> selData = PubTools.getTempcarsaveData((ArrayList<MaterialVO>) param[0]);
					if (selData == null || selData.size() == 0)
						return "F/未选择数据";
					// 所选物料须属于同一销售组织和客户
					String key = null;
					for (int i = 0; i < selData.size(); i++) {
						HashMap<String, Object> selVO = selData.get(i);
						// The key joins org and customer as strings, so a row whose pair differs
						// from the first row's aborts the whole post before anything is sent.
						String tempKey = "" + selVO.get("pk_org") + selVO.get("pk_customer");
						if (i == 0) {
							key = tempKey;
							headVO.put("pk_saleorg", selVO.get("pk_org"));
							headVO.put("pk_customer", selVO.get("pk_customer"));
						}
						selVO.put("vostatus", 3);
						if (!key.equals(tempKey))
							return "F/请选择相同销售组织和客户的物料";
					}
					vo.setTableVO("body", selData.toArray(new HashMap[0]));
					qbVO.setQueryVOs(new BillVO[] { vo });
					HttpClientUtil.post(qbVO, "SHOPPING", "TEMPCARSAVE");
				} catch (Exception e) {
					return "F/" + PubTools.dealException(e);
				}

				return "S";
			}

			protected void onPostExecute(String s) {

				// On success each sent material's pk_cardata is cleared and the cart selection is
				// emptied; any other result string is shown as it is.
				if (s.equals("S")) {
					ToastUtil.showToast(getContext(), "删除成功");
					for (int i = 0; i < materialList.size(); i++) {
						materialList.get(i).getHeadvo().setPk_cardata(null);
					}
					TrolleyMan.clearSelectedMaterial();
				} else {
					ToastUtil.showToast(getContext(), s);
				}

			}
		};
		asyncTask.execute(materialList);
	}
}
