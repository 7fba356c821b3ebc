/*
 * Confirms a shopping-trolley order. The activity shows a header card inherited from CardActivity
 * above a tab area that holds one MallConfirmFragement per menu; it prices the selected trolley
 * materials on the server and saves the result as a sales order. Startup runs initSelfData (menu
 * list, then button rights and fragment setup for the first menu) and then setData, which starts
 * the price inquiry; the reply becomes currentVO, fills the card and has its per-material prices
 * copied into the trolley materials. Selecting a material or changing its quantity runs the body
 * bill items through afterEdit and stores the resulting row map in TrolleyMan, keyed by material
 * pk. Saving posts the on-screen header with the priced body rows, and a reply starting with
 * "SELECT" can resend the save with a confirmation flag.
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
import android.widget.Toast;

import hd.merp.muap.R;
import hd.muap.itf.pub.IMallOrder;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MallTrolleyConfirmActivity extends CardActivity implements IMallOrder {

    /**
     * Code of the tab now shown; it is set from curbodymenuVO at start and on each successful tab
     * switch, and it is the key into fragmentMap and btnMap.
     */
    protected String curbodymenucode =null;

    protected MenuVO curbodymenuVO;

    /**
     * Stays -1 until onBoAdd sets it to 1; the add-line dialog reads it to choose between
     * inserting new rows (1) and replacing the current row (2).
     */
    protected int requestCode = -1;

    protected FragmentManager mFragmentManager;

    protected FragmentTransaction mFragmentTransaction;

    /**
     * Progress dialog for the price inquiry; it is created in onPreExecute and dismissed in
     * onPostExecute.
     */
    protected Dialog vPD;

    protected TextView imgAdd = null;// 新增按钮

    protected TextView imgsearch = null;// 查询按钮

    /**
     * Fragments cached per menu code by getFragment, so going back to a tab reuses the same
     * instance and its list data.
     */
    protected HashMap<String, Fragment> fragmentMap = new HashMap<String, Fragment>();

    /**
     * Button-rights lists per menu code. An entry is added only for menus whose isbuttonpower is
     * "Y", and only when the server returns a non-null list; a missing entry makes isBtnVisible
     * report false.
     */
    protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();

    protected int getContentViewID() {
        return R.layout.cardmallview;
    }

    /**
     * Order matters: the body menu list must exist before loadFunMenu reads its first entry.
     */
    @Override
    protected void initSelfData() throws Exception {
        super.initSelfData();

        constructBodyMenuListVO();
        loadFunMenu();

    }

    /**
     * The price inquiry starts only after the base class has set its data, since getQueryPriceVO
     * reads the header from the UI.
     */
    @Override
    protected void setData() throws Exception {
        super.setData();
        queryPrice();
    }

    /**
     * The first menu is the initial tab. Its button rights and fragment are set up before any view
     * is bound, because initBodyViews reads curbodymenuVO.
     */
    private void loadFunMenu() throws Exception {

        curbodymenuVO = menuListVO.getMenuVOs()[0];

        initBtnPower(curbodymenuVO);

        initBodyViews();

    }

    /**
     * Gets or creates the fragment for the menu and fetches its button rights from the server when
     * the menu has isbuttonpower "Y". It then hands the menu, the rights, the parent menu code and
     * the operate status to the fragment and marks it with maintable "F". The post is a blocking
     * network call, so tab switches run this method in doInBackground. When rights are off or the
     * server returns null, the fragment receives a null button list.
     */
    private void initBtnPower(MenuVO menuVO) throws Exception {
        ButtonListVO btnListVO = null;

        Fragment fragment = getFragment(menuVO.getMenucode());
        AbstractFragment f = null;
        if (fragment instanceof AbstractFragment) {
            f = (AbstractFragment) fragment;
        }

        if ("Y".equals(menuVO.getIsbuttonpower())) {

            btnListVO = (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");

            if (btnListVO != null)
                btnMap.put(menuVO.getMenucode(), btnListVO);

        }

        if (f != null) {
            f.setMenuVO(menuVO);
            f.setBtnListVO(btnListVO);// 查节点按钮

            f.setPmenucode(pmenucode);
            f.setOperatestatus(operatestatus);
            f.setMaintable("F");
        }

    }

    /**
     * Binds the add and search title buttons and puts the current tab's fragment into frg_tabview
     * in one committed transaction. It then builds the tab bar and passes any "data" extra to the
     * fragment through doLinkQueryAction.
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

        initFunMenuView();

        if (getIntent() != null) {
            Serializable vo = (Serializable) getIntent().getExtras().get("data");
            Fragment f = getFragment(curbodymenucode);
            if (f instanceof AbstractFragment && vo != null) {
                AbstractFragment af = (AbstractFragment) f;
                af.doLinkQueryAction(vo);
            }
        }

    }

    /**
     * Builds one radio button per menu and hides the group when there is only one menu. Each
     * button's id is its array index, so checkedId can be used directly as an index into
     * getMenuVOs() in the listener; changing these ids would break tab switching.
     */
    private void initFunMenuView() {
        RadioGroup rg = (RadioGroup) findViewById(R.id.tab_fun);
        if (menuListVO.getMenuVOs().length == 1)
            rg.setVisibility(View.GONE);
        else
            rg.setVisibility(View.VISIBLE);
        for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
            RadioButton rb = (RadioButton) LayoutInflater.from(getBaseContext()).inflate(
                    R.layout.tabmenu_radiobutton, null);
            rb.setVisibility(View.VISIBLE);
            rb.setText(menuListVO.getMenuVOs()[i].getMenuname());

            if (menuListVO.getMenuVOs()[i].getMenucode().equals(curbodymenucode)) {
                rb.setChecked(true);
            }

            rb.setId(i);
            rg.addView(rb);
            // The listener belongs to the group, so each pass through the loop replaces it; the
            // last one set handles every button, and all the instances behave the same.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, final int checkedId) {

                    // Button rights are fetched off the main thread. Any failure comes back as the
                    // message from PubTools.dealException and leaves the current tab unchanged.
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void[] params) {

                            MenuVO menuVO = menuListVO.getMenuVOs()[checkedId];
                            try {
                                initBtnPower(menuVO);

                            } catch (Exception e) {
                                return PubTools.dealException(e);
                            }
                            return "S";
                        }

                        // On "S" the new tab's fragment is put in place here, on the main thread.
                        // The buttons are refreshed whatever the result.
                        @Override
                        protected void onPostExecute(String result) {

                            if (!"S".equals(result)) {
                                ToastUtil.showToast(MallTrolleyConfirmActivity.this, result);
                            } else {
                                curbodymenuVO = menuListVO.getMenuVOs()[checkedId];
                                curbodymenucode = curbodymenuVO.getMenucode();
                                Fragment fragment = getFragment(curbodymenucode);
                                if (fragment != null) {
                                    // Each switch starts a new transaction because a
                                    // FragmentTransaction that has been committed cannot be used
                                    // again.
                                    mFragmentTransaction = mFragmentManager.beginTransaction();
                                    mFragmentTransaction.replace(R.id.frg_tabview, fragment);
                                    mFragmentTransaction.commit();
                                }
                            }
                            updateImgAddStatus();
                        }

                    }.execute();

                }
            });
        }
    }

    private void initFunfragmentMap() {

    }

    /**
     * Creates fragments lazily. The first request for a menu code builds a MallConfirmFragement
     * over the current aggVO and caches it, and later requests return that same instance. Every
     * menu code therefore gets the same fragment class, built with whatever aggVO held at first
     * creation.
     */
    protected Fragment getFragment(String menucode) {
        Fragment f = fragmentMap.get(menucode);
        if (f == null) {

            f = new MallConfirmFragement(aggVO);
            fragmentMap.put(menucode, f);

        }
        return f;
    }

    public void onClick(View v) {
        super.onClick(v);
        // Dispatches by view id after the base class has handled the click.
        if (v.getId() == R.id.img_frg_search) {
            onBoSearch();
        } else if (v.getId() == R.id.img_title_right) {
            onBoAdd();
        }
    }

    /**
     * 按钮控制
     */
    private boolean isBtnVisible(String btnCode) {
        // When the current menu does not use button rights, every code counts as visible.
        // Otherwise a code is visible only if the cached list for the current tab contains it: for
        // example, a list holding ADD and EDIT makes "ADD" visible and "DEL" hidden, and a missing
        // list hides every code.
        boolean flag = true;
        if ("Y".equals(curbodymenuVO.getIsbuttonpower())) {

            ButtonListVO btnListVO = btnMap.get(curbodymenucode);

            if (btnListVO == null || btnListVO.getBtnVOs() == null) {
                flag = false;
            } else {
                flag = false;
                for (int i = 0; i < btnListVO.getBtnVOs().length; i++) {
                    if (btnCode.equals(btnListVO.getBtnVOs()[i].getBtncode())) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 新增按钮
     */
    private boolean isRightBtnVisible(String menucode) {
        return false;
    }

    /**
     * 查询按钮
     */
    private boolean isSearchBtnVisible(String menucode) {
        return false;
    }

    /**
     * Shows or hides the title buttons from the two predicates for the current tab; since both
     * predicates return false, both buttons are set to GONE after every call.
     */
    private void updateImgAddStatus() {

        if (isRightBtnVisible(curbodymenucode)) {
            imgAdd.setVisibility(View.VISIBLE);
        } else {
            imgAdd.setVisibility(View.GONE);
        }

        if (isSearchBtnVisible(curbodymenucode)) {
            imgsearch.setVisibility(View.VISIBLE);
        } else {
            imgsearch.setVisibility(View.GONE);
        }
    }

    /**
     * Only the result of onBoAdd (request code 1) with RESULT_OK is handled. The header card is
     * removed and rebuilt, with billPanelWrapper cleared first so that initBillUI creates a new
     * one, and defaults are applied again. Trolley selections are cleared only when the rebuild
     * succeeds; on failure the error is shown and the selections stay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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

        }

    }

    /**
     * Opens the query template for the current tab with its menu and button rights. The result
     * comes back under request code 3, which onActivityResult here does not act on.
     */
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
     * Opens a new card for the current tab in add mode (billstatus -1, operatestatus 1) under
     * request code 1, and records 1 in requestCode so the add-line dialog inserts rows. A ui style
     * ending in "C-D", such as "X-C-D", opens CardActivityDialog instead. The current tab's
     * fragment must already be in fragmentMap, because its activity is the intent context.
     */
    protected void onBoAdd() {
        requestCode = 1;
        Class c = CardActivity.class;
        if (!BillTools.isNull(curmenuVO.getUistyle()) )
			  if(curmenuVO.getUistyle().endsWith( "C-D" ))
				  c = CardActivityDialog.class;
        Intent intent = new Intent(fragmentMap.get(curbodymenucode).getActivity(), c);
        intent.putExtra("pmenucode", pmenucode);
        intent.putExtra("menuVO", curbodymenuVO);
        intent.putExtra("btnListVO", btnMap.get(curbodymenuVO.getMenucode()));
        intent.putExtra("billstatus", -1);
        intent.putExtra("operatestatus", 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Returns the text after the first underscore: "SO_body" gives "body" and "A_B_C" gives "B_C".
     * Without an underscore, indexOf yields -1, the index becomes 0 and the whole code is
     * returned.
     */
    protected String getTabCode(String menucode) {
        int index = menucode.indexOf("_") + 1;
        String tabcode = menucode.substring(index);
        return tabcode;
    }

    /**
     * The body edit panel stays hidden on this screen; the head and body display areas are shown
     * once the menu list exists.
     */
    @Override
    protected void updateButtonStatus() throws Exception {
        super.updateButtonStatus();
        findViewById(R.id.edit_body).setVisibility(View.GONE);
        if (menuListVO != null) {
            findViewById(R.id.show_head).setVisibility(View.VISIBLE);
            findViewById(R.id.show_body).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the bill to save from the header fields on screen and the "body" table of currentVO.
     * That table holds the priced rows returned by the last inquiry.
     */
    @Override
    protected Serializable getBillChangeVOFromUI() throws Exception {
        BillVO mAggVO = new BillVO();
        mAggVO.setHeadVO(getVOFromUI());
        mAggVO.setTableVO("body", ((BillVO) getCurrentVO()).getTableVO("body"));
        return mAggVO;
    }

    /**
     * Finishes any open cell edit and runs the mandatory-field check, then posts the bill as
     * SALEORDER/WRITE in the background behind a "saving" progress dialog.
     */
    @Override
    protected void onBoSave() throws Exception {
        stopCellEditing();

        if (mustCheck()) {
            mpDialog = PubTools.show(context, "", "正在保存", true, false);
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String s = null;
                    try {
                        BillVO billvo = (BillVO) getBillChangeVOFromUI();

                        // A confirmation given in the "SELECT" dialog is sent with this one save
                        // and then reset to null, so later saves ask again.
                        if (checkpassflag != null && checkpassflag) {
                            billvo.getHeadVO().put("checkpassflag", true);
                            checkpassflag = null;
                        }

                        HttpClientUtil.post(billvo, "SALEORDER", "WRITE");
                        s = "S";
                    } catch (Exception e) {
                        s = PubTools.dealException(e);
                    }

                    return s;
                }

                @Override
                protected void onPostExecute(String result) {
                    mpDialog.dismiss();

                    // A reply beginning with "SELECT" asks the user to confirm. Its six-character
                    // prefix is cut off and the rest is shown as the question. "Continue" sets
                    // checkpassflag to true and calls onBoSave again; "No" sets it to false and
                    // nothing is resent.
                    if (result != null && result.startsWith("SELECT")) {
                        TextView content = new TextView(getContext());
                        content.setText(result.substring(6));
                        AlertDialog dialog = new AlertDialog.Builder(MallTrolleyConfirmActivity.this)
                                .setTitle("选择").setView(content)
                                .setPositiveButton("继续", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {
                                            Field field = dialog.getClass().getSuperclass()
                                                    .getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            // 将mShowing变量设为true，使对话框可以关闭
                                            field.set(dialog, true);

                                            checkpassflag = true;
                                            onBoSave();

                                        } catch (Exception e) {
                                            Log.e("co", e.toString());
                                        }

                                    }
                                }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        checkpassflag = false;

                                        try {
                                            Field field = dialog.getClass().getSuperclass()
                                                    .getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            // 将mShowing变量设为true，使对话框可以关闭
                                            field.set(dialog, true);

                                        } catch (Exception e) {
                                            Log.e("co", e.toString());
                                        }

                                    }
                                }).create();
                        dialog.show();
                    } else if ("S".equals(result)) {
                        ToastUtil.showToast(context, "保存成功");

                        try {
                            afterSave();
                        } catch (Exception e) {
                            ToastUtil.showToast(context, PubTools.dealException(e));
                        }
                    } else {
                        ToastUtil.showToast(context, result);
                    }
                }

            }.execute();
        }

    }

    /**
     * Builds a dialog with one row per body item marked for card display; each item is wired to
     * this activity's edit listener and filled with default values. Returns null when there are no
     * body items, or when setting defaults or view states fails. Touching outside the dialog does
     * not close it.
     */
    private AlertDialog getBodyAddLineDLG() {
        AlertDialog d = null;
        final BillItem[] bodyItems = getBillData().getBodyItems();
        TableLayout tablelayout = new TableLayout(getContext());
        tablelayout.setFocusable(true);
        tablelayout.setFocusableInTouchMode(true);
        tablelayout.setPadding(10, 10, 10, 10);

        // 拉入字段显示。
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
                updateViewStatus(bodyItems);
            } catch (Exception e) {
                ToastUtil.showToast(getContext(), PubTools.dealException(e));
                return d;
            }

            d = new AlertDialog.Builder(getContext()).setView(scroll)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                        "mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为true，使对话框可以关闭
                                field.set(dialog, true);

                            } catch (Exception e) {
                                Log.e("co", e.toString());
                            }

                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        // The positive button closes the dialog only when cell editing stops and
                        // the not-null check passes. Any exception shows its message and keeps the
                        // dialog open with the entered values.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            BillItem[] bodyItems = getBillData().getBodyItems();

                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                        "mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为true，使对话框可以关闭
                                field.set(dialog, true);

                                stopCellEditing(bodyItems);

                                doDataNotNullCheck(bodyItems);

                                BaseFragement f = (BaseFragement) getFragment(curbodymenucode);

                                // With requestCode 1, vostatus is set to 2 and the rows are added:
                                // a list result is appended at the end, while a single row has its
                                // big-data fields restored and is put first. With requestCode 2,
                                // the fragment's current row is replaced. Any other value adds
                                // nothing, but the items are still cleared.
                                if (requestCode == 1) {

                                    Serializable headVO = getVO(bodyItems);

                                    BillTools.setAttributeValue(headVO, "vostatus", 2);

                                    if (headVO instanceof ArrayList) {
                                        f.getListData().addAll((ArrayList) headVO);
                                    } else {
                                        BillTools.recoverBigData(curmenuVO.getMenucode(),
                                                currentRow, headVO, f.getBigDataItems());
                                        if (f.getListData().size() == 0) {
                                            f.getListData().add(headVO);
                                        } else {
                                            f.getListData().add(0, headVO);
                                        }
                                    }

                                    f.updateListData();
                                } else if (requestCode == 2) {
                                    Serializable headVO = getVO(bodyItems);

                                    fillDataFromBuffer(headVO, f.getCurrentVO());
                                    if (headVO != null) {
                                        BillTools.recoverBigData(curmenuVO.getMenucode(),
                                                currentRow, headVO, f.getBigDataItems());
                                        f.getListData().set(f.getCurrentRow(), headVO);
                                        f.updateListData();
                                    }
                                }

                                clear(bodyItems);
                            } catch (Exception e) {
                                ToastUtil
                                        .showToast(getContext(), PubTools.dealException(e));
                                try {
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 将mShowing变量设为false，使对话框保持打开
                                    field.set(dialog, false);

                                } catch (Exception e1) {
                                    ToastUtil.showToast(getContext(), PubTools
                                            .dealException(e1));
                                }
                            }
                        }
                    }).create();
            d.setCanceledOnTouchOutside(false);
        }
        return d;
    }

    /**
     * Turns a selected material into a priced body row. After the mandatory check, defaults are
     * set on the body items. The first shown, editable reference item of datatype 5 gets the
     * material pk, and "nnum" gets the package number and is passed through afterEdit so dependent
     * fields are recomputed. The collected map, with vostatus 2, is stored in TrolleyMan under the
     * material pk. Returns false, after showing the error, when the check fails or any step
     * throws.
     */
    public boolean onBoSelectMaterial(MaterialVO materialVO) {

        boolean processflag = false;
        boolean pkmaterialsetflag = false;
        if (!mustCheck()) {
            return false;
        } else {
            try {

                BillItem[] bis = getBillData().getBodyItems();
                setDefaultData(bis);

                for (int j = 0; j < bis.length; j++) {
                    if (bis[j].getIscardshow() && bis[j].getIsedit()) {
                        // pkmaterialsetflag gives the pk to the first matching reference item
                        // only; later datatype-5 items keep their defaults.
                        if (bis[j].getDatatype()==5 && !BillTools.isNull(bis[j].getRefdata()) && !pkmaterialsetflag) {
                            bis[j].setValue(materialVO.getHeadvo().getPk_material());
                            pkmaterialsetflag = true;
                        }
                        if (bis[j].getItemcode().equals("nnum")) {
                            bis[j].setValue(TrolleyMan.getMaterialAssistVO(materialVO).getPakagenum());
                            BillEditEvent e = new BillEditEvent(bis[j].getComponent());
                            e.setItem(bis[j]);
                            e.setKey(bis[j].getItemcode());
                            e.setValue(bis[j].getValueObject());
                            e.setPos(BillItem.BODY);
                            afterEdit(e);
                        }
                    }
                }

                HashMap<String, Object> vomap = getVO(bis);
                BillTools.setAttributeValue(vomap, "vostatus", 2);

                // The value must be a Double or null. Anything else throws ClassCastException,
                // which is caught below and makes the method return false.
                materialVO.getHeadvo().setNprice((Double) vomap.get("nqtorigtaxprice"));

                TrolleyMan.putBodyVO(materialVO.getHeadvo().getPk_material(), vomap);

                processflag = true;
            } catch (Exception e) {
                ToastUtil.showToast(this, PubTools.dealException(e));
                processflag = false;
            }
            return processflag;

        }
    }

    /**
     * Applies a quantity change to a material already in the trolley. Its stored row map is loaded
     * back into the body items, "nnum" is set from the package number and passed through
     * afterEdit, and the recomputed map replaces the stored one. Nothing happens when no row is
     * stored for the material's pk.
     */
    public void onBoNumChange(MaterialVO materialVO) {

        HashMap<String, Object> vomap = TrolleyMan.getBodyVO(materialVO.getHeadvo().getPk_material());
        if (vomap != null) {
            BillItem[] bis = getBillData().getBodyItems();
            // Every body item is set from the map, and any item whose code is missing from it
            // receives null.
            initBillItemValue(bis, vomap);

            for (int i = 0; i < bis.length; i++) {
                if (bis[i].getItemcode().equals("nnum")) {
                    bis[i].setValue(TrolleyMan.getMaterialAssistVO(materialVO).getPakagenum());
                    BillEditEvent e = new BillEditEvent(bis[i].getComponent());
                    e.setItem(bis[i]);
                    e.setKey(bis[i].getItemcode());
                    e.setValue(bis[i].getValueObject());
                    e.setPos(BillItem.BODY);
                    afterEdit(e);
                    // Only the first "nnum" item is updated.
                    break;
                }
            }
            try {
                HashMap<String, Object> newvomap = getVO(bis);

                BillTools.setAttributeValue(newvomap, "vostatus", 2);

                TrolleyMan.putBodyVO(materialVO.getHeadvo().getPk_material(), newvomap);
            } catch (Exception e) {
                ToastUtil.showToast(this, PubTools.dealException(e));
            }

        }

    }

    private void initBillItemValue(BillItem[] bis, HashMap<String, Object> vomap) {
        for (int i = 0; i < bis.length; i++) {
            bis[i].setValue(vomap.get(bis[i].getItemcode()));
        }
    }

    /**
     * After any edit, every selected material is priced again through onBoSelectMaterial so its
     * stored row reflects the new header values, and then the first menu's fragment is refreshed.
     * The item and event arguments are not read.
     */
    protected void excuteEventAfterEdit(BillItem item, String event) throws Exception {

        ArrayList<MaterialVO> selectedList = TrolleyMan.getAllSelectedMaterial();
        if (selectedList != null && selectedList.size() > 0) {
            for (int i = 0; i < selectedList.size(); i++)
                onBoSelectMaterial(selectedList.get(i));
        }

        String menucode = menuListVO.getMenuVOs()[0].getMenucode();

        MallFragement mfrg = (MallFragement) getFragment(menucode);

        mfrg.updateListData();

    }

    /**
     * Saves only when the mandatory check passes and at least one material is selected; with no
     * selection it shows a "no product selected" toast.
     */
    @Override
    public void onBoCommitOrder() {
        boolean flag = mustCheck();
        if (flag) {
            if (TrolleyMan.getAllSelectedMaterial().size() == 0) {
                ToastUtil.showToast(getContext(), "未选择产品");
            } else {
                try {
                    onBoSave();
                } catch (Exception e) {
                    ToastUtil.showToast(this, PubTools.dealException(e));
                }

            }
        }

    }

    /**
     * Returns null for any menu; this screen fetches button rights in initBtnPower.
     */
    protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
        return null;
    }

    protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
        return null;
    }

    /**
     * Builds the inquiry request: the header comes from the UI, plus one body map per selected
     * material, converted from its head VO, with cmaterialvid set to the material pk.
     */
    protected BillVO getQueryPriceVO() throws Exception {
        BillVO vo = new BillVO();
        vo.setHeadVO(getVOFromUI());

        ArrayList< MaterialVO> listMaterialVO = TrolleyMan.getAllSelectedMaterial();

        ArrayList<HashMap<String, Object>> bodyList = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < listMaterialVO.size(); i++) {
            MaterialVO materialVO = listMaterialVO.get(i);

            MaterialAssistVO materialAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);

            HashMap<String, Object> bodyVO = BillTools.transObjectToMap(materialVO.getHeadvo());

            Double hsl1 = materialVO.getHeadvo().getHsl();
            Double hsl2 = materialVO.getHeadvo().getHsl2();
            if (hsl1 == null)
                hsl1 = Double.valueOf(1);
            if (hsl2 == null)
                hsl2 = Double.valueOf(1);

            // The quantity is the package count times both conversion rates, with a missing rate
            // taken as 1: 3 packages with hsl 12 and hsl2 null give nnum 36.0. Materials without
            // an assist VO get no nnum from this line.
            if (materialAssistVO != null)
                bodyVO.put("nnum", Double.valueOf(materialAssistVO.getPakagenum() * hsl1 * hsl2));

            bodyVO.put("cmaterialvid", materialVO.getHeadvo().getPk_material());

            bodyList.add(bodyVO);
        }

        // An empty selection gives an empty body array.
        vo.setTableVO("body", bodyList.toArray(new HashMap[0]));

        return vo;
    }

    /**
     * For each selected material, copies "norigtaxprice" from the first currentVO body row whose
     * "pk_material" matches into the material's nprice, then refreshes the current tab's list. A
     * material with no matching row keeps its price.
     */
    protected void updateMaterialPrice() throws Exception {

        ArrayList< MaterialVO> listMaterialVO = TrolleyMan.getAllSelectedMaterial();

        HashMap<String, Object>[] bodyVOs = ((BillVO) getCurrentVO()).getTableVO("body");

        for (int i = 0; i < listMaterialVO.size(); i++) {
            MaterialVO materialVO = listMaterialVO.get(i);
            for (int j = 0; j < bodyVOs.length; j++) {
                if (materialVO.getHeadvo().getPk_material().equals(
                        bodyVOs[j].get("pk_material"))) {
                    BillTools.setAttributeValue(materialVO.getHeadvo(), "nprice", bodyVOs[j]
                            .get("norigtaxprice"));

                    break;
                }
            }

        }

        MallConfirmFragement f = (MallConfirmFragement) getFragment(curbodymenucode);
        f.updateListData();
    }

    /**
     * 询价
     */
    protected void queryPrice() {
        // Shows an "inquiring" progress dialog, posts the request as TROLLEY/INQUIRY off the main
        // thread and keeps the reply as currentVO.
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
                vPD = PubTools.show(MallTrolleyConfirmActivity.this, "", "正在询价", true, false);
            }

            @Override
            protected String doInBackground(Void... params) {
                String s = null;

                try {

                    Serializable result = (Serializable) HttpClientUtil.post(getQueryPriceVO(),
                            "TROLLEY", "INQUIRY");
                    currentVO = result;
                    // The priced VO is also put in this activity's result under "headVO" with
                    // RESULT_OK, so the caller receives it when the screen finishes.
                    Intent intent = new Intent();
                    intent.putExtra("headVO", getCurrentVO());
                    setResult(RESULT_OK, intent);

                    s = "S";
                } catch (Exception e) {
                    Log.e("co", e.toString());
                    s = PubTools.dealException(e);
                }

                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                vPD.dismiss();
                // On success the card is filled from the reply before prices are copied, since
                // updateMaterialPrice reads currentVO's body. A failure is shown as a long toast.
                if (result.equals("S")) {

                    try {
                        setCardData(getCurrentVO());
                        updateMaterialPrice();
                    } catch (Exception e) {
                        ToastUtil.showToast(getContext(),
                                PubTools.dealException(e));
                    }

                } else {
                    Toast.makeText(MallTrolleyConfirmActivity.this, result,
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
