/*
 * Shows a bill card whose body tables appear as groups in one RecyclerView instead of separate tab
 * pages. During setup the body menu list is rebuilt and a list template is fetched and cached for
 * each body menu. The intent's menu codes then pick the current body menu, and the RecyclerView
 * gets a BillGroupRecyclerAdapter over the bill data, the current BillVO and the workflow notes.
 * Toolbar clicks open the query screen or a new body-line card, or toggle the head and body
 * panels, and showBodyCardData opens one row's card. onLoadMore re-queries the bill in the
 * background, appends the returned rows of one body table to the current BillVO and asks the
 * adapter to refresh that group.
 */
package hd.muap.ui.bill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import hd.merp.muap.R;
import hd.muap.pub.adapter.BillGroupRecyclerAdapter;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.view.LinearRepeatLayout;
import hd.muap.vo.billtemplet.BillListTempletVO;
import hd.muap.vo.pub.bill.BillGroupRecyclerVO;
import hd.muap.vo.pub.bill.GroupActionVO;
import hd.vo.muap.approve.WorkFlowNoteInfoListVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CardGroupRecyclerActivity extends CardActivity {

    /**
     * Code from the intent's "menucode" extra; it is the key isBtnVisible uses in btnMap and is
     * passed to the new card in onBoAdd.
     */
    protected String curbodymenucode = null;

    /**
     * Set to 1 by onBoAdd; inside onActivityResult a parameter with the same name hides this
     * field.
     */
    protected int requestCode = -1;

    /**
     * Stays null when menuListVO is null; onBoSearch then sends a null "menuVO", and onBoAdd falls
     * back to btnListVO for buttons.
     */
    protected MenuVO curbodymenuVO;//当前子表MenuVO
    /**
     * Shown in onLoadMore's onPreExecute and dismissed in its onPostExecute.
     */
    protected Dialog vPD;

    /**
     * Assigned in initBodyViews; onLoadMore casts its adapter to BillGroupRecyclerAdapter, so
     * initBodyViews must have run before any load-more call.
     */
    RecyclerView mRecyclerView = null;
    /**
     * 子表按钮权限Map
     */
    protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();

    @Override
    protected int getContentViewID() {
        return R.layout.cardgrouprecyclerview;
    }

    @Override
    protected void initSelfData() throws Exception {
        // The parent's setup runs first, then the body menu list is rebuilt so loadFunMenu can
        // choose the current body menu from it.
        super.initSelfData();
        constructBodyMenuListVO();
        loadFunMenu();// 初始化标签卡
    }

    @Override
    protected void initBodyBillTemplet() throws Exception {
        // After the parent prepares body templates, each body menu's list template is fetched so
        // group rendering can find it in VOTableCache.
        super.initBodyBillTemplet();
        constructBodyMenuListVO();
        if (menuListVO != null) {
            for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
                MenuVO menuVO = menuListVO.getMenuVOs()[i];
                queryBillListTemplet(menuVO);
            }
        }
    }

    /**
     * 根据批量表头的menuVO查询列表模板
     *
     * @param menuVO
     */
    protected void queryBillListTemplet(MenuVO menuVO) throws Exception {
        // The cache key is the menu code plus the bill type, with "MSG" added for message-opened
        // bills, e.g. menu "A01" with type "X" from a message gives "A01XMSG".
        String billtype = menuVO.getPk_billtype();
        if (fromMsg) {
            billtype += "MSG";
        }
        // The server is queried only when this key is not yet cached.
        if (VOTableCache.billListTempletMap.containsKey(menuVO.getMenucode() + billtype)) {
            VOTableCache.billListTempletMap.get(menuVO.getMenucode() + billtype);
        } else {
            BillListTempletVO newTempletVO;
            // Message-opened bills request the approval template "APBILLTEMPLET", all others
            // "BILLTEMPLET"; both ask for the "LIST" form.
            if (fromMsg) {
                newTempletVO = (BillListTempletVO) HttpClientUtil.post(menuVO, "APBILLTEMPLET", "LIST");
            } else {
                newTempletVO = (BillListTempletVO) HttpClientUtil.post(menuVO, "BILLTEMPLET", "LIST");
            }
            // A null reply or an empty HTML template is not cached, so the next call with this key
            // asks the server again.
            if (newTempletVO != null && !BillTools.isNull(newTempletVO.getListHtmlTemplet())) {
                VOTableCache.billListTempletMap.put(menuVO.getMenucode() + billtype, newTempletVO.getListHtmlTemplet());
            }
        }
    }

    /**
     * 初始化标签卡
     *
     */
    private void loadFunMenu() {
        if(this.getIntent() != null) {
            // Both codes come from the intent extras.
            pmenucode = BillTools.getString(getIntent().getExtras().get("pmenucode"));
            curbodymenucode = BillTools.getString(getIntent().getExtras().get("menucode"));

            MenuVO curmenuVO = new MenuVO();
            curmenuVO.setMenucode(pmenucode);
            // With an explicit body menu code, the last menu whose code matches wins, and
            // curbodymenuVO is left as it was if none matches; without a code the first body menu
            // is taken.
            if (!BillTools.isNull(curbodymenucode) && menuListVO != null) {
                for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
                    if (menuListVO.getMenuVOs()[i].getMenucode().equals(curbodymenucode)) {
                        curbodymenuVO = menuListVO.getMenuVOs()[i];
                    }
                }
            } else if (menuListVO != null) {
                curbodymenuVO = menuListVO.getMenuVOs()[0];
            }
            initBtnPower(curbodymenuVO);
        }
        // Runs even without an intent, so the list view is built on every call.
        initBodyViews();
    }

    private void initBtnPower(MenuVO menuVO) {
    }

    /**
     * 初始化表体
     */
    protected void initBodyViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter gets fromMsg, the bill data, the body menu list, the current BillVO and
        // whatever workflow notes queryApproveVO last stored.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new BillGroupRecyclerAdapter(this,fromMsg, getBillData(), menuListVO, ((BillVO) getCurrentVO()), wfNoteInfoListVOs));
        mRecyclerView.getAdapter().notifyDataSetChanged();
        initFunMenuView();
    }

    /**
     * Left empty, so the parent's own UI building does not run here; the RecyclerView from
     * initBodyViews takes its place.
     */
    @Override
    protected void initBillUI() {
    }

    /**
     * 按页签编码初始化表头卡片
     * @param tabCode
     * @param headlayout
     */
    public void initHeadView(String tabCode, LinearRepeatLayout headlayout) {
        // Clears the layout and re-adds, in template order, the items of the given head tab that
        // are marked for card display.
        if (headlayout != null) {
            headlayout.removeAllViews();
            BillItem[] items = getBillData().getHeadTabItem(tabCode);
            for (int i = 0; i < items.length; i++) {
                if (items[i].getIscardshow()) {
                    // Items with data type 3 get this activity as their context before their view
                    // is added.
                    if (items[i].getDatatype() == 3) {
                        items[i].setContext(this);
                    }
                    // An Android view may have only one parent, so if the item view still sits in
                    // an old LinearLayout, that whole layout is emptied first and addView does not
                    // throw.
                    if (items[i].getItemView().getParent() != null) {
                        if (items[i].getItemView().getParent() instanceof LinearLayout) {
                            ((LinearLayout) items[i].getItemView().getParent()).removeAllViews();
                        }
                    }
                    headlayout.addView(items[i].getItemView());
                }
            }
        }
    }

    @Override
    protected Serializable queryApproveVO(String billid, String billtype) throws Exception {
        // Workflow notes are fetched for approveVO before the parent query, so wfNoteInfoListVOs
        // is refreshed on every re-query, including those from onLoadMore.
        wfNoteInfoListVOs = (WorkFlowNoteInfoListVO) HttpClientUtil.post(approveVO, "APWORK", "WKNOTEINFO");

        return super.queryApproveVO(billid, billtype);
    }

    private void initFunMenuView(){
    }

    private void initFunfragmentMap() {
    }

    @Override
    public void onClick(View v) {
        // Search, add-line and the two expand toggles are handled here; any other view id goes to
        // the parent's handler.
        if (v.getId() == R.id.img_frg_search) {
            onBoSearch();
        }else if(v.getId() == R.id.bodyaddline){ //表体新增
            onBoAdd();
        }else if (v.getId() == R.id.show_body) {//表体收缩放大
            onBoShowBody();
        }else if (v.getId() == R.id.show_head) {//表头收缩放大
            onBoShowHead();
        }else{
            super.onClick(v);
        }

    }

    /**
     * 当前表体按钮权限验证
     *
     * @param btnCode
     * @return
     */
    protected boolean isBtnVisible(String btnCode) {
        // Uses the current body menu's buttons, or the bill-level btnListVO when there are none;
        // true only when a button code equals btnCode exactly.
        ButtonListVO listVO = btnMap.get(curbodymenucode);
        if (listVO == null || listVO.getBtnVOs() == null) {
            listVO = btnListVO;
        }
        if (listVO != null && listVO.getBtnVOs() != null) {
            for (int i = 0; i < listVO.getBtnVOs().length; i++) {
                if (btnCode.equals(listVO.getBtnVOs()[i].getBtncode())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 控制添加按钮
     */
    private boolean isRightBtnVisible(String menucode) {
        // Add-line is shown only when ADDLINE is permitted and the bill status is -1, the same
        // status onBoAdd hands to the new card.
        boolean visible = isBtnVisible("ADDLINE") && getBillStatus()==-1;
        return visible;
    }

    /**
     * 控制查询按钮图标
     *
     * @param menucode
     * @return
     */
    protected boolean isSearchBtnVisible(String menucode) {
        // Always false, so no body menu shows the search icon.
        return false;
    }


    private void updateImgAddStatus() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 查询
     *
     */
    protected void onBoSearch() {
        // Opens the query template flagged as the main table, with request code 3.
        Intent intent = new Intent(this, QueryTemplet.class);
        if (intent != null) {
            intent.putExtra("maintable", "Y");
            intent.putExtra("pmenucode", pmenucode);
            intent.putExtra("menuVO", curbodymenuVO);
            intent.putExtra("btnListVO", curbodymenuVO == null ? null : btnMap.get(curbodymenuVO.getMenucode()));
            startActivityForResult(intent, 3);
        }
    }

    /**
     * 表体添加按钮
     *
     */
    protected void onBoAdd() {
        requestCode = 1;
        Class clazz = CardActivity.class;
        // Only a uistyle ending in "C-D" opens the dialog card, e.g. "X-C-D" gives
        // CardActivityDialog but "X-D" gives CardActivity, unlike getCardActivityClass where any
        // trailing "D" is enough.
        if (!BillTools.isNull(curmenuVO.getUistyle()) && curmenuVO.getUistyle().endsWith("C-D")) {
            clazz = CardActivityDialog.class;
        }
        Intent intent = new Intent(this, clazz);
        intent.putExtra("pmenucode", pmenucode);
        intent.putExtra("menucode", curbodymenucode);
        intent.putExtra("menuVO", curbodymenuVO);
        // Buttons come from btnMap for the body menu, or from the bill-level btnListVO when no
        // entry exists.
        intent.putExtra("btnListVO", curbodymenuVO == null || btnMap.get(curbodymenuVO.getMenucode()) == null ? btnListVO : btnMap.get(curbodymenuVO.getMenucode()));
        intent.putExtra("billstatus", -1);
        intent.putExtra("operatestatus", 1);
        startActivityForResult(intent, 1);
    }

    /**
     * 表体展开收缩按钮
     *
     */
    protected void onBoShowBody() {
        // The tab strip and its container are hidden or shown together, keyed on the strip's
        // current visibility.
        if (findViewById(R.id.tabscroll).getVisibility() == View.VISIBLE) {
            findViewById(R.id.tabscroll).setVisibility(View.GONE);
            findViewById(R.id.frg_tabview).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tabscroll).setVisibility(View.VISIBLE);
            findViewById(R.id.frg_tabview).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 表头展开收缩按钮
     *
     */
    protected void onBoShowHead() {
        // Toggles the head card layout between visible and gone.
        if (findViewById(R.id.head_cardlayout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.head_cardlayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.head_cardlayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 表体追溯按钮
     *
     */
    protected void onBoTrack() {

    }

    @Override
    protected String getTabCode(String menucode) {
        // Returns the text after the first underscore, e.g. "M01_body1" gives "body1"; with no
        // underscore indexOf returns -1 and the whole code comes back.
        int indexTabcode = menucode.indexOf("_");
        String tabcode = menucode.substring(indexTabcode + 1);

        return tabcode;
    }

    @Override
    protected void updateButtonStatus() throws Exception {
        super.updateButtonStatus();

        updateImgAddStatus();

        // After the parent's update, the edit_body view is hidden every time.
        setViewStatus(findViewById(R.id.edit_body), View.GONE);
    }

    @Override
    public Serializable getBillVOFromUI() throws Exception {
        return super.getBillVOFromUI();
    }

    @Override
    protected void onBoSave() throws Exception {
    }

    @Override
    protected void clearDeleteData() {
    }

    /**
     * 初始化公用单据事件
     *
     * @throws Exception
     */
    @Override
    protected void initEventListener() throws Exception {
        super.initEventListener();
        // Adds the two expand toggles to the listeners the parent registers.
        findViewById(R.id.show_body).setOnClickListener(this);
        findViewById(R.id.show_head).setOnClickListener(this);
    }

    @Override
    protected void fillEventAggVO() {
    }

    @Override
    protected void updateByCurrentVO() throws Exception {
        super.updateByCurrentVO();
    }


    @Override
    protected void updateBodyListData(String menuecode,
                                      HashMap<String, Object>[] bodyVOs, boolean isDelete)
            throws Exception {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showBodyCardData(BillGroupRecyclerVO vo) {
        MenuVO menuVO = vo.getMenuVO();
        // The row's VO goes in as "headVO" along with the current operate and bill status, the
        // parent menu code, big-data items and the bill-level buttons; "FROM" is always "MSG" and
        // "maintable" "N" marks a body-row click.
        Intent intent = new Intent(context, getCardActivityClass(menuVO));
        Bundle bundle = new Bundle();
        bundle.putSerializable("headVO", vo.getVo());
        bundle.putInt("operatestatus", getOperatestatus());
        bundle.putInt("billstatus", getBillStatus());
        bundle.putString("pmenucode", curmenuVO.getMenucode());
        bundle.putSerializable("menuVO", menuVO);
        bundle.putSerializable("FROM", "MSG");
        bundle.putSerializable("bigDataItems", getBigDataItems());
        bundle.putSerializable("btnListVO", btnListVO);
        bundle.putSerializable("maintable", "N");//是否主表点击
        intent.putExtras(bundle);
        // Started with request code 2 through the context cast to Activity; any failure to start
        // is shown as a toast.
        try {
            ((Activity) context).startActivityForResult(intent, 2);
        } catch (Exception e) {
            ToastUtil.showToast(context, PubTools.dealException(e));
        }
    }

    /**
     * 获取卡片界面类，根据表体列表模型
     *
     * @param menuVO
     * @return
     */
    protected Class getCardActivityClass(MenuVO menuVO) {
        Class clazz = CardActivity.class;
        // Any uistyle ending in "D", "C-D" included, selects the dialog card.
        if (!BillTools.isNull(menuVO.getUistyle()) && menuVO.getUistyle().endsWith("D")) {
            clazz = CardActivityDialog.class;
        }
        return clazz;
    }

    @Override
    protected Serializable getDefBtnActionBillVO(String btncode) throws Exception {
        return getCurrentVO();
    }

    /**
     * 处理自定义UI刷新数据操作，加载更多
     *
     * @param actionVO
     * @param pagenum
     */
    public void onLoadMore(GroupActionVO actionVO, int pagenum) {
        // The page number is stored before the background query starts.
        pageNum = pagenum;
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                vPD = PubTools.show(CardGroupRecyclerActivity.this, "", "正在查询", true, false);
            }

            @Override
            protected String doInBackground(Void... params) {
                // "S" means rows were appended, "S/0" means no rows came back for this tab, and
                // any other value is the error text from dealException.
                String res = "S";
                try {
                    // The whole bill is queried again, which also refreshes the workflow notes
                    // through queryApproveVO.
                    BillVO vo = (BillVO) queryApproveVO(approveVO.getBillid(), approveVO.getPk_billtype());//调用编辑查询数据
                    String tabCode = getTabCode(actionVO.getMenuVO().getMenucode());
                    if (vo.getTableVO(tabCode) != null) {
                        ArrayList<HashMap<String, Object>> lst = new ArrayList<>();
                        // Existing rows come first and the returned ones follow, e.g. 20 shown
                        // plus 10 returned gives 30 rows in the table.
                        HashMap<String, Object>[] rowcode = ((BillVO) getCurrentVO()).getTableVO(tabCode);
                        if (rowcode != null) {
                            lst.addAll(Arrays.asList(rowcode));
                        }
                        lst.addAll(Arrays.asList(vo.getTableVO(tabCode)));
                        ((BillVO) getCurrentVO()).setTableVO(tabCode, lst.toArray(new HashMap[0]));
                    } else {
                        res = "S/0";
                    }
                } catch (Exception e) {
                    res = PubTools.dealException(e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                if ("S".equals(result)) {
                    // Even on "S", a null currentVO is reported as no data found instead of
                    // refreshing the list.
                    if (currentVO == null) {
                        ToastUtil.showToast(CardGroupRecyclerActivity.this, "根据单据ID未查询到数据，请检查用户权限");
                    } else {
                        try {
                            // Only the group named by actionVO is refreshed; any exception is
                            // shown as a toast.
                            BillGroupRecyclerAdapter adapter = (BillGroupRecyclerAdapter) (mRecyclerView.getAdapter());
                            adapter.update(actionVO);
                        } catch (Exception e) {
                            ToastUtil.showToast(CardGroupRecyclerActivity.this, PubTools.dealException(e));
                        }
                    }
                } else {
                    if ("S/0".equals(result)) {
                        ToastUtil.showToast(CardGroupRecyclerActivity.this, "没有更多数据");
                    } else {
                        ToastUtil.showToast(CardGroupRecyclerActivity.this, result);
                    }
                }
                // Dismissed on every path, so the dialog never stays open after the task.
                vPD.dismiss();
            }
        };
        task.execute();
    }
}
