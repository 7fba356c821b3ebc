/*
 * Shows a server-backed list of bill rows in a fragment, with paged loading, a menu of actions
 * chosen by bill status, opening of a detail ("card") screen and invoice photo or scan
 * recognition. initEventListener wires the list view and starts initBillTemplet, which loads the
 * list template in the background and, on success, lets initSelfData run the first initData.
 * initData asks the subclass's queryByCondition for one page, fills the shared list, and
 * afterLoadMore hands it to updateListData. A long press sets currentRow and opens showPopuMenu,
 * whose choice runs doAction; a tap runs loadBigData and then opens the card screen for a result.
 * onActivityResult merges results from the card, query, scan and photo screens back into the list,
 * and each background task replaces and dismisses the shared vPD progress dialog.
 */
package hd.muap.ui.bill.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import hd.itf.muap.pub.IBillQuery;
import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.MyListView;
import hd.muap.vo.billtemplet.BillListTempletVO;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.vo.muap.approve.MApproveVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Subclasses supply the bill type, status, primary key, card activity class, current-row clone,
 * page query and list redraw (updateListData); this class drives when each of them is called. The
 * fields currentRow, list and vPD are shared by every listener and background task.
 */
public abstract class AbstractFragment  extends Fragment implements IBillQuery,
                        View.OnClickListener {
    /**
     * menuVO must be set for queryBillListTemplet, getCardIntent and onActivityResult, which read
     * it without a null check.
     */
    public AbstractFragment(MenuVO menuVO) {
        this();
        this.menuVO = menuVO;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so one is needed even
     * though menuVO then stays null.
     */
    public AbstractFragment() {
    }

    /**
     * 是否加载更多数据
     */
    protected boolean loadMore = false;
    /**
     * 加载更多查询，当前页码
     */
    protected int pageNum = 0;
    /**
     * 移动端按钮描述
     */
    protected String[] btns = null;
    /**
     * 按钮对应的动作编码
     */
    protected String[] actions = null;
    /**
     * VO数组List
     */
    protected ArrayList<Serializable> list = null;

    /**
     * 当前行
     */
    protected int currentRow = -1;

    /**
     * 当前登录上级菜单主键
     */
    private String panrentpk = null;
    /**
     * 当前登录上级菜单编码
     */
    private String pmenucode = null;
    /**
     * 当前菜单VO
     */
    private MenuVO menuVO = null;
    /**
     * 按钮注册VO
     */
    protected ButtonListVO btnListVO = null;
    /**
     * 界面是否已初始化
     */
    private Boolean hasInitData = false;
    /**
     * 自定义查询条件
     */
    private ArrayList<ConditionVO> listConVO = new ArrayList<ConditionVO>();

    /**
     * Shared progress dialog: each task that shows one overwrites this field, and the task later
     * dismisses whatever the field then holds.
     */
    protected Dialog vPD;
    /**
     * 视图
     */
    protected View view;
    /**
     * 返回状态，用于判断是否可以修改
     */
    private int operatestatus = 0;

    /**
     * 待删除List
     */
    private ArrayList<Serializable> deleteList = null;
    /**
     * 主表或者子表
     */
    protected String maintable = null;
    /**
     * 是否来在消息界面的跳转
     */
    protected boolean fromMsg = false;
    /**
     * 宿主Activity
     */
    private Activity context;

    /**
     * 取得主键字段名，用于大数据list修改数据
     */
    protected  String getPkFieldName(){
        // Default name of the key field; loadBigData uses it as the condition field with
        // getPrimaryKey as its value.
        return "PK";
    }

    /**
     * 大字段数据项目
     * @return
     */
    protected String[] getBigDataItems() {
        // Scans the card template cached for this bill type and keeps the item codes of body items
        // that are shown on the card and have datatype 10. If the template is not cached, holds no
        // such item, or throws, the three default names below are returned instead. Example: two
        // matching items "a" and "b" give {"a","b"}.
        try{
            BillTempletVO billTempletVO = VOTableCache.billTempletMap.get(getBillType());
            ArrayList<String> imageList = new ArrayList<String>();
            if(billTempletVO!=null&&billTempletVO.getBillTempletBVOs()!=null){
                for(int i=0;i<billTempletVO.getBillTempletBVOs().length;i++){
                    // getIscardshow returns a Boolean, so the null check must come first; unboxing
                    // a null would throw.
                    if(billTempletVO.getBillTempletBVOs()[i].getIscardshow()!=null
                            &&billTempletVO.getBillTempletBVOs()[i].getIscardshow()
                            &&billTempletVO.getBillTempletBVOs()[i].getDatatype()==10){
                        imageList.add(billTempletVO.getBillTempletBVOs()[i].getItemcode());
                    }
                }
            }
            if(imageList.size()>0)
                return imageList.toArray(new String[0]);
        }catch (Exception e){
            PubTools.dealException(e);
        }
        return new String[]{"image","image2","image3"};
    }

    /**
     * Subclasses must assign this before calling initEventListener, otherwise no listener is
     * attached and no template is loaded.
     */
    protected MyListView mListView;

    /**
     * Attaches the long-press, click, pull-to-refresh and load-more listeners, then starts the
     * template load that leads to the first data query.
     */
    protected void initEventListener() {
        if(mListView!=null) {
            mListView.setItemsCanFocus(true);
            /**
             * 长按菜单响应函数
             */
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    // Converts the list-view position to an index in getListData by subtracting
                    // one; position 1 becomes row 0.
                    currentRow = position - 1;
                    try {
                        showPopuMenu();

                    } catch (Exception e) {
                        ToastUtil.showToast(getContext(), e.toString());
                    }
                    // Returning true consumes the long press, so the item click listener does not
                    // also fire.
                    return true;
                }
            });
            /**
             * 单击列表响应函数
             */
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A plain tap also sets currentRow first, because loadBigData and
                    // getCardIntent read the row through getCurrentVO.
                    currentRow = position - 1;
                    onClick();
                }
            });

            /**
             * list下拉监听
             */
            mListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onBoRefresh();
                }
            });
            /**
             * list上拉监听
             */
            mListView
                    .setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
                        @Override
                        public void OnLoadMore() {
                            // With no rows yet, a pull up acts as a fresh query; otherwise the
                            // next page is appended. Example: after one page (pageNum 1), pulling
                            // up sets pageNum 2 and loadMore true, so initData keeps the existing
                            // rows.
                            if (getListData().size() == 0) {
                                loadMore = false;
                                pageNum = 0;
                            } else {
                                loadMore = true;
                                pageNum++;
                            }
                            initData();
                        }

                    });
            /**
             * 初始化单据模板
             */
            initBillTemplet();
        }
    }

    /**
     * With loadMore false, initData resets pageNum to 1 and clears the list before querying, so
     * setting 0 here is overridden.
     */
    protected void onBoRefresh() {
        loadMore = false;
        pageNum = 0;
        initData();
    }

    /**
     * Posts a single condition, pk_billtypecode equal to the bill type, to the BILLTEMPLET service
     * with action QUERY and casts the reply to the card template.
     */
    protected BillTempletVO queryBillTemplet() throws Exception {
        ConditionAggVO conAggVO = new ConditionAggVO();
        ConditionVO conVO = new ConditionVO();
        conVO.setField("pk_billtypecode");
        conVO.setOperate("=");
        conVO.setDatatype(0);
        conVO.setValue(getBillType());
        ConditionVO orgconVO = new ConditionVO();
        orgconVO.setField("pk_org");
        orgconVO.setOperate("=");
        orgconVO.setDatatype(0);
        orgconVO.setValue(ClientEnvironment.getInstance().getPk_org());
        conAggVO.setConditionVOs(new ConditionVO[]{conVO});
        BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(conAggVO,
                "BILLTEMPLET", "QUERY");
        return billTempletVO;
    }

    /**
     * 查询单据模板
     *
     * @throws Exception
     */
    protected void queryBillListTemplet() throws Exception {
        // The list-template cache key is the menu code joined directly to the bill type, e.g.
        // "M01" and "BT1" give "M01BT1"; on a hit no network request is made.
        if (VOTableCache.billListTempletMap.containsKey(
                menuVO.getMenucode() + menuVO.getPk_billtype())) {

            VOTableCache.billListTempletMap.get(menuVO.getMenucode() +
                    menuVO.getPk_billtype());
        } else {
            // For ui styles starting with "B", the full card template is fetched once per bill
            // type and cached. Each menu takes its list HTML from it, fetched or cached.
            if (!BillTools.isNull(menuVO.getUistyle()) && menuVO.getUistyle().startsWith("B")) {
                BillTempletVO billTempletVO = VOTableCache.billTempletMap.get(getBillType());
                // The card template cache is keyed by bill type alone, so menus of the same bill
                // type share one fetched template.
                if (billTempletVO == null) {
                    billTempletVO = (BillTempletVO) queryBillTemplet();
                    VOTableCache.billTempletMap.put(getBillType(), billTempletVO);
                }
                // Uses the list HTML carried inside the card template when it has one, and only
                // otherwise asks the server for the list template.
                if (billTempletVO.getHeadListTempletVO() != null
                        && !BillTools.isNull(billTempletVO.getHeadListTempletVO().getListHtmlTemplet())) {
                    VOTableCache.billListTempletMap.put(
                            menuVO.getMenucode() + menuVO.getPk_billtype(),
                            billTempletVO.getHeadListTempletVO().getListHtmlTemplet());
                } else {
                    BillListTempletVO bltmpletVO = (BillListTempletVO) HttpClientUtil.post(
                            menuVO, "BILLTEMPLET",
                            "LIST");
                    // A null or empty reply is not cached, so the next call to this method
                    // requests it again.
                    if (bltmpletVO != null && !BillTools.isNull(bltmpletVO.getListHtmlTemplet())) {
                        VOTableCache.billListTempletMap.put(menuVO.getMenucode() +
                                menuVO.getPk_billtype(), bltmpletVO.getListHtmlTemplet());
                    }
                }
            } else {
                // Menus whose ui style is empty or does not start with "B" always request the list
                // template through BILLTEMPLET/LIST.
                BillListTempletVO bltmpletVO = (BillListTempletVO) HttpClientUtil.post(
                        menuVO, "BILLTEMPLET",
                        "LIST");
                if (bltmpletVO != null && !BillTools.isNull(bltmpletVO.getListHtmlTemplet())) {
                    VOTableCache.billListTempletMap.put(menuVO.getMenucode() +
                            menuVO.getPk_billtype(), bltmpletVO.getListHtmlTemplet());
                }
            }
        }
    }

    /**
     * Loads the list template off the UI thread because queryBillListTemplet may post to the
     * server; "S" marks success and any other result is an error text shown as a toast.
     */
    protected void initBillTemplet() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                vPD = PubTools.show(getContext(), "",
                        getString(R.string.initui), true, false);
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    queryBillListTemplet();
                    return "S";
                } catch (Exception e) {
                    Log.e("co", e.toString());
                    return PubTools.dealException(e);
                }

            }

            @Override
            protected void onPostExecute(String result) {
                vPD.dismiss();
                if (!"S".equals(result)) {
                    ToastUtil.showToast(getContext(), result);
                } else {
                    // The first data query starts only after the template is available, since
                    // initData runs queryByCondition on top of it.
                    initSelfData();
                }
            }

        }.execute();
    }

    /**
     * Runs the first query at most once per fragment instance; a subclass can return false from
     * isInitData to skip the automatic load.
     */
    protected void initSelfData() {
        if (isInitData() && !hasInitData()) {
            initData();
            hasInitData = true;
        }
    }

    protected boolean isInitData() {
        return true;
    }

    private boolean hasInitData() {
        return hasInitData;
    }

    protected abstract String getPrimaryKey();

    protected abstract int getBillStatus();

    protected abstract String getBillType() throws Exception;

    protected abstract Class getCardActivityClass();

    protected abstract Serializable getCurrentVOClone();

    /**
     * Builds the long-press menu: setBtnPopMenu picks labels and action codes from the bill
     * status, then only actions whose code is registered in btnListVO are kept. Nothing is shown
     * when no buttons are registered or none survive the filter.
     */
    protected void showPopuMenu() throws Exception {
        int vbillstatus = getBillStatus();

        btns = null;
        actions = null;
        setBtnPopMenu(vbillstatus);

        // For a status setBtnPopMenu does not map, btns and actions stay null and the menu
        // ends here.
        if (btns == null || actions == null) return;

        if (getBtnListVO() == null || getBtnListVO().getBtnVOs() == null ||
                getBtnListVO().getBtnVOs().length == 0) {
            ToastUtil.showToast(getContext(), "没有分配按钮权限");
            return;
        }
        // Maps each registered button code to its name; only the keys are used below, as a
        // membership test.
        HashMap<String, String> btnMap = new HashMap<String, String>();
        int i = 0;
        for (i = 0; i < getBtnListVO().getBtnVOs().length; i++) {
            btnMap.put(getBtnListVO().getBtnVOs()[i].getBtncode(),
                    getBtnListVO().getBtnVOs()[i].getBtnname());
        }
        //显示按钮
        ArrayList<String> btnNameList = new ArrayList<String>();
        ArrayList<String> btnActionList = new ArrayList<String>();
        // Keeps btns and actions index-aligned while filtering. Example: actions {"SAVE","DELETE"}
        // with only DELETE registered leave btns {delete label} and actions {"DELETE"}.
        for (i = 0; i < btns.length; i++) {
            if (btnMap.containsKey(actions[i])) {
                btnNameList.add(btns[i]);
                btnActionList.add(actions[i]);
            }
        }
        // The filtered arrays replace the fields, so the dialog index "which" and doAction both
        // refer to the filtered order.
        if (btnNameList.size() > 0) {
            btns = btnNameList.toArray(new String[0]);
        } else return;
        if (btnActionList.size() > 0) {
            actions = btnActionList.toArray(new String[0]);
        } else return;

        new AlertDialog.Builder(getActivity(), R.style.MyDialog2).setTitle(getString(R.string.select))
                .setItems(
                        btns,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // DELETE first asks for confirmation through onBoDelete; every
                                // other chosen action runs at once.
                                if (actions[which].equals("DELETE")) {
                                    //确认后删除
                                    onBoDelete(which);
                                } else {
                                    //执行动作
                                    doAction(which);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();
    }

    /**
     * 刷新列表数据
     * @throws Exception
     */
    protected abstract void updateListData() throws Exception;


    /**
     * 删除单据
     */
    public void onBoDelete(final int which) {
        // Confirmation dialog; the positive button runs doAction with the menu index "which", not
        // the dialog's own which2.
        new AlertDialog.Builder(getActivity(), R.style.MyDialog2)
                .setTitle(getString(R.string.hint))
                .setItems(new String[]{getString(R.string.isdelete)}, null)
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which2) {
                                doAction(which);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * 提交
     */
    protected void onBoCommitDispatch() {

    }

    /**
     * 审批
     */
    protected void onBoApprove() {

    }

    /**
     * 设置Popmenu按钮
     */
    protected void setBtnPopMenu(int vbillstatus) throws Exception {
        // For head rows (maintable "Y"), statuses 2 and 3 offer uncommit and approve, 0 and 1
        // offer unapprove, and -1 offers commit and delete. For body rows only status -1 maps, to
        // DELLINE; any other status leaves btns and actions null.
        if (headBody() == 0) {
            //表头：按单据状态设置可用按钮
            if (vbillstatus == 3) {
                btns = new String[]{getString(R.string.uncommit), getString(R.string.approve)};
                actions = new String[]{"UNSAVEBILL", "APPROVE"};
            } else if (vbillstatus == 1 || vbillstatus == 0) {
                btns = new String[]{getString(R.string.unapprove)};
                actions = new String[]{"UNAPPROVE"};
            } else if (vbillstatus == -1) {
                btns = new String[]{getString(R.string.commit), getString(R.string.delete)};
                actions = new String[]{"SAVE", "DELETE"};
            } else if (vbillstatus == 2) {
                btns = new String[]{getString(R.string.uncommit), getString(R.string.approve)};
                actions = new String[]{"UNSAVEBILL", "APPROVE"};
            }
        } else if (vbillstatus == -1) {
            //表体：只允许删行
            btns = new String[]{getString(R.string.delete)};
            actions = new String[]{"DELLINE"};
        }
    }

    /**
     * 执行动作
     */
    public void doAction(final int which) {
        // SAVE and APPROVE are handed to overridable hooks (empty here) with no background task;
        // all other actions run in the task below.
        if (actions[which].equals("SAVE")) {
            //提交
            onBoCommitDispatch();
        } else if (actions[which].equals("APPROVE")) {
            //审批
            onBoApprove();
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The progress text uses btns[which], so btns must still hold the filtered
                    // labels from showPopuMenu.
                    String message = getString(R.string.being) + " " + btns[which];
                    vPD = PubTools.show(getActivity(), "", message, true, false);
                }

                @Override
                protected String doInBackground(Void... params) {
                    //处理交互后动态更新

                    Serializable vo = getCurrentVOClone();
                    // The row copy comes from getCurrentVOClone, so it is what gets posted for
                    // head actions.
                    MApproveVO approveVO = null;
                    Serializable resVO = null;
                    try {
                        String action = actions[which];

                        // Head rows: UNAPPROVE posts an approval VO holding the primary key and
                        // bill type to APWORK; any other action posts the row copy to the service
                        // named by the bill type with the action code.
                        if (headBody() == 0) {
                            if (action.equals("UNAPPROVE")) {
                                approveVO = new MApproveVO();
                                approveVO.setBillid(getPrimaryKey());
                                approveVO.setPk_billtype(getBillType());
                                resVO = (Serializable) HttpClientUtil.post(
                                        approveVO, "APWORK", "UNAPPROVE");
                            }else {
                                resVO = (Serializable) HttpClientUtil.post(vo,
                                        getBillType(), action);
                            }
                        } else {
                            // Body rows make no server call: the key field name is looked up by
                            // menu code, and a row with a key is marked vostatus 3 and queued in
                            // getDeleteListData, while a row without a key is only dropped
                            // locally.
                            Object pk = BillTools.getAttributeValue((Serializable) getListData().get(getCurrentRow()), VOTableCache.getPkFieldNameByMenuCode(getMenuVO().getMenucode()));
                            //非新增时，才记录table_name，行号，用于子界面，缓存表体删除VO
                            if (!BillTools.isNull(pk)) {
                                BillTools.setAttributeValue((Serializable) getListData().get(getCurrentRow()), "vostatus", 3);
                                getDeleteListData().add((Serializable) getListData().get(getCurrentRow()));
                            }
                        }

                        // DELETE and DELLINE remove the row and reset currentRow to -1 so
                        // getCurrentVO returns null; other actions replace the row with the server
                        // reply when one comes back.
                        if ("DELETE".equals(action) ||
                                "DELLINE".equals(action)) {
                            getListData().remove(currentRow);
                            currentRow = -1;
                        } else {
                            if (resVO != null)
                                getListData().set(currentRow, resVO);
                        }

                        return "S";
                    } catch (Exception e) {
                        // Any failure returns the exception message, which onPostExecute shows
                        // instead of the success toast.
                        return e.getMessage();
                    }

                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if ("S".equals(result)) {
                        try {
                            // The list view is redrawn only on success; the row changes made in
                            // the background become visible here.
                            updateListData();
                            String message = btns[which] + " "
                                    + getString(R.string.success);
                            ToastUtil.showToast(getActivity(), message);
                        } catch (Exception e) {
                            ToastUtil.showToast(getActivity(), e.toString());
                        }

                    } else {
                        ToastUtil.showToast(getActivity(), result);
                    }
                    vPD.dismiss();
                }
            }.execute();
        }

    }

    /**
     * Lazily creates the shared row list, so callers never receive null; every row operation in
     * this class reads and writes this one list.
     */
    protected ArrayList<Serializable> getListData() {
        if (this.list == null) {
            this.list = new ArrayList<Serializable>();
        }
        return this.list;
    }

    /**
     * 按条件查询数据
     *
     * @return
     */
    protected abstract Serializable[] queryByCondition() throws Exception;

    /**
     * 数据加载完成后调用
     */
    protected void afterInitData() {
    }

    @Override
    public Context getContext() {
        if (context == null) {
            context = getActivity();
        }
        return context;
    }

    protected int getCurrentRow() {
        return currentRow;
    }
    /**
     * Returns null when no row is selected (currentRow -1), otherwise the row at currentRow.
     */
    protected Serializable getCurrentVO(){
        return getCurrentRow()==-1?null:(Serializable)getListData().get(getCurrentRow());
    }

    /**
     * Page condition with field "pagenum" and the page as text, e.g. pageNum 2 gives value "2";
     * getQueryCondition adds it last.
     */
    protected ConditionVO getPageCondition() {
        ConditionVO con4 = new ConditionVO();
        con4.setField("pagenum");
        con4.setOperate("=");
        con4.setValue(pageNum + "");
        return con4;
    }

    public MenuVO getMenuVO() {
        return this.menuVO;
    }

    public ButtonListVO getBtnListVO() {
        return btnListVO;
    }

    public void setBtnListVO(ButtonListVO btnListVO) {
        this.btnListVO = btnListVO;
    }

    /**
     * Returns a new list holding the same row objects, so an adapter can keep it while getListData
     * is cleared and refilled.
     */
    protected ArrayList<Serializable> getAdapterListData() {
        ArrayList<Serializable> adpList = new ArrayList<Serializable>();
        adpList.addAll(getListData());
        return adpList;
    }

    /**
     * Appends the row without redrawing; the caller is expected to call updateListData.
     */
    public void doLinkQueryAction(Serializable vo) {
        getListData().add(vo);
    }

    /**
     * 加载大数据
     */
    protected void loadBigData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (getBigDataItems() != null && getPkFieldName() != null) {
                        ConditionAggVO conAggVO = new ConditionAggVO();
                        ConditionVO con = new ConditionVO();
                        con.setField(getPkFieldName());
                        con.setOperate("=");
                        con.setValue(getPrimaryKey());
                        conAggVO.setConditionVOs(new ConditionVO[]{con});
                        if(!BillTools.isLoadBigData(getCurrentVO(), getBigDataItems()))
                            BillTools.clearBigData(getMenuVO().getMenucode(), currentRow , getCurrentVO(),getBigDataItems());
                    }
                    return "S";
                } catch (Exception e) {
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // This task shows no dialog of its own, so it dismisses the one vPD last held.
                vPD.dismiss();
                if ("S".equals(result)) {
                    afterLoadBigData();
                } else {
                    ToastUtil.showToast(context, result);
                }

            }
        }.execute();
    }

    /**
     * Hook for subclasses to send a different menu to the card screen than this fragment's own.
     */
    protected MenuVO getIntentMenuVO() {
        return menuVO;
    }

    protected int getIntentHeadBody() {
        return headBody();
    }

    /**
     * Packs the card screen's extras: status, menu, current row, big-data item names, table flag
     * and buttons. Returns null when no card class is defined or when building an approval VO
     * fails.
     */
    protected Intent getCardIntent() {
        Intent intent = null;
        Class cardClass = getCardActivityClass();
        if (cardClass == null) return intent;
        intent = new Intent(getActivity(), cardClass);
        Bundle bundle = new Bundle();
        bundle.putInt("operatestatus", getOperatestatus());
        bundle.putInt("billstatus", getBillStatus());
        bundle.putString("pmenucode", getPmenucode());
        bundle.putSerializable("menuVO", getIntentMenuVO());
        bundle.putSerializable("pmenuVO", getIntentMenuVO());

        // For bill types starting with "WK" or "OA", a BillVO row is turned into an MApproveVO by
        // copying each head field by name, and the bundle's menuVO is swapped for a clone carrying
        // that approval's bill type and name, while pmenuVO keeps the original. Any other row is
        // passed as is; both cases are marked FROM MSG.
        if (getIntentMenuVO().getPk_billtype().startsWith("WK") || getIntentMenuVO().getPk_billtype().startsWith("OA")) {
            Serializable vo = getCurrentVO();
            if (vo instanceof BillVO){
                HashMap<String,Object> headVO=((BillVO)vo).getHeadVO();
                MApproveVO appVO=new MApproveVO();
                Object[] attrs=headVO.keySet().toArray();
                try{
                    for(int i=0;i<attrs.length;i++){
                        BillTools.setAttributeValue(appVO, String.valueOf(attrs[i]), headVO.get(attrs[i]));
                    }
                    MenuVO menuVOClone=(MenuVO)BillTools.clone(getIntentMenuVO());
                    menuVOClone.setPk_billtype(appVO.getPk_billtype());
                    menuVOClone.setMenuname(appVO.getBilltype());
                    bundle.putSerializable("menuVO",menuVOClone);
                }catch (Exception e){
                    ToastUtil.showToast(getContext(),PubTools.dealException(e));
                    return null;
                }
                bundle.putSerializable("headVO", appVO);
                // These overwrite the earlier billstatus and operatestatus entries with the
                // approval status and 3.
                bundle.putSerializable("billstatus", appVO.getApprovestatus());
                bundle.putSerializable("operatestatus", 3);
            }else bundle.putSerializable("headVO", vo);
            bundle.putSerializable("FROM","MSG");
        } else bundle.putSerializable("headVO", (Serializable)getCurrentVO());

        //来源于消息
        if (fromMsg)
            bundle.putSerializable("FROM","MSG");
        bundle.putSerializable("bigDataItems", getBigDataItems());
        bundle.putSerializable("maintable", getMaintable());
        // The APLK ui style sends the row as aggVO and no button list; every other style sends
        // btnListVO.
        if("APLK".equals(getIntentMenuVO().getUistyle())){
            bundle.putSerializable("FROM","MSG");
            bundle.putSerializable("aggVO", (Serializable)getCurrentVO());
        }else
            bundle.putSerializable("btnListVO", getBtnListVO());
        // The selected row index goes along, so results for request code 2 can be matched to
        // currentRow.
        bundle.putInt("CURRENTROW", getCurrentRow());
		intent.putExtras(bundle);
        return intent;
    }

    /**
     * Sets operatestatus before building the intent: for bill status -1 an operatestatus of 3
     * becomes 2 and others stay; every other bill status sets 3. The card opens with request code
     * 2, handled in onActivityResult.
     */
    protected void afterLoadBigData() {

        if (-1 == getBillStatus()) {
            if (getOperatestatus() == 3) {
                setOperatestatus(2);
            }
        } else {
            setOperatestatus(3);
        }
        Intent intent = getCardIntent();
        if (intent != null && getCardActivityClass() != null)
            try {
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                ToastUtil.showToast(getContext(), PubTools.dealException(e));
            }
    }

    /**
     * A row tap goes through loadBigData, which then opens the card screen.
     */
    protected void onClick() {
        loadBigData();
    }


    /**
     * 查询列表数据
     */
    protected void initData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                vPD = PubTools.show(getContext(), "",
                        getString(R.string.querying), true, false);
            }

            @Override
            protected String doInBackground(Void... params) {
                int num = 0;
                try {
                    queryBillListTemplet();
                    //非加载更多时，从第一页重新查询
                    if (!loadMore) {
                        // This also overrides the pageNum 0 set by onBoRefresh and onQueryOK, so a
                        // fresh query always asks for page 1.
                        pageNum = 1;
                        getListData().clear();
                    }
                    Serializable[] resVO = queryByCondition();
                    // Rows are added only when the first element is non-null; an array starting
                    // with null counts as empty.
                    if (resVO != null && resVO.length > 0 && resVO[0] != null) {
                        num = resVO.length;
                        getListData().addAll(Arrays.asList(resVO));
                    }
                } catch (Exception e) {
                    return PubTools.dealException(e);
                }
                // Success text carries the row count, e.g. "S/20" for 20 rows; afterLoadMore reads
                // the number after "S/".
                return "S/" + num;
            }

            @Override
            protected void onPostExecute(String result) {
                // afterLoadMore redraws the list and dismisses the dialog before the afterInitData
                // hook runs.
                afterLoadMore(result);
                afterInitData();
            }
        }.execute();
    }

    @Override
    public void onBoQuery() {
        showQueryDLG();
    }

    protected int getQueryLayoutID() {
        return 0;
    }

    private void showQueryDLG() {
        // Subclasses must return a query activity class from getQueryActivityClass for this to
        // open a screen.
        Intent intent = new Intent(getContext(),
                getQueryActivityClass());
        intent.putExtra("menuVO", menuVO);
        startActivityForResult(intent, 3);
    }

    /**
     * 返回查询Activity 自定义查询用到
     */
    protected Class getQueryActivityClass() {
        return null;
    }

    /**
     * 初始化查询对话框控件
     */
    protected void initQueryConditionView(View popView) {

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 查询确定，重新加载数据
     *
     * @throws Exception
     */

    public void onQueryOK() throws Exception {
        // Starts a fresh query; initData turns pageNum into 1 because loadMore is false.
        pageNum = 0;
        initData();
    }

    public void setQueryCondition(ArrayList<ConditionVO> listConVO)
            throws Exception {
        // Keeps the given list itself; null is allowed because getQueryCondition checks it.
        this.listConVO = listConVO;
    }

    /**
     * 组装查询条件：自定义条件加分页条件
     */
    protected ConditionAggVO getQueryCondition() throws Exception {
        // Combines the custom conditions with the page condition placed last. Example: two custom
        // conditions give an array of three, with "pagenum" at index 2.
        ConditionAggVO aggVO = new ConditionAggVO();
        ArrayList<ConditionVO> conList = new ArrayList<ConditionVO>();
        ArrayList<ConditionVO> conditionList = dealQueryCondition();
        if (conditionList != null && conditionList.size() > 0) {
            conList.addAll(conditionList);
        }
        ConditionVO con4 = getPageCondition();
        if (con4 != null) {
            conList.add(con4);
        }
        aggVO.setConditionVOs(conList.toArray(new ConditionVO[0]));
        return aggVO;
    }

    /**
     * Hook for subclasses to adjust the custom conditions before each query.
     */
    protected ArrayList<ConditionVO> dealQueryCondition() throws Exception {
        return listConVO;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // For request codes 1 and 17, an ArrayList result is appended at the end and a single
            // VO is put at the top.
            if ((requestCode == 1 || requestCode == 17) && resultCode == Activity.RESULT_OK) {
                /**内部新增 传进来的是ArrayList*/
              Serializable   headVO = data.getExtras().getSerializable("headVO");
                // An ArrayList result means several rows were created at once; a single row is
                // passed to BillTools.recoverBigData with the current row index first.
                if (headVO instanceof ArrayList) {
                    getListData().addAll((ArrayList) headVO);
                } else {
                    BillTools.recoverBigData(getMenuVO().getMenucode(), getCurrentRow(), headVO, getBigDataItems());
                    if (getListData().size() == 0)
                        getListData().add(headVO);
                    else
                        getListData().add(0, headVO);
                }
                updateListData();
            } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                Serializable headVO = null;
                // Bill types starting with "WK" skip this branch. Otherwise a returned row
                // replaces the opened row, and with no row returned in offline mode the opened row
                // is removed.
                if(getBillType()==null||!getBillType().startsWith("WK")){
                    if ( data.getExtras() != null)
                        headVO = data.getExtras().getSerializable("headVO");
                    if (headVO != null) {
                        BillTools.recoverBigData(getMenuVO().getMenucode(), getCurrentRow(), headVO, getBigDataItems());
                        getListData().set(currentRow, headVO);
                        updateListData();
                    } else if (ClientEnvironment.getInstance().isOffline()) {
                        getListData().remove(currentRow);
                        updateListData();
                    }
                }
            } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
                // The query screen returns its conditions as "conListVO"; onQueryOK then reloads
                // from page 1.
                listConVO = (ArrayList) data.getExtras().getSerializable(
                        "conListVO");
                onQueryOK();
            } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
                onBoRefresh();
            } else if (requestCode == 2 && resultCode == 1) {

                // Result code 1 from the card screen removes the opened row and clears the
                // selection.
                getListData().remove(getCurrentRow());
                currentRow = -1;
                updateListData();
            } else if(requestCode==12&&resultCode == Activity.RESULT_OK) {
                onBoBatch();
            }else if(requestCode==13&&resultCode == Activity.RESULT_OK){
                onBoUnBatch();
            }else if (requestCode == 15 && resultCode == Activity.RESULT_OK){
                if (data != null){
                    // Only a non-blank scan text is sent for recognition.
                    String scanResult =   data.getExtras().getString("result");
                    if (scanResult != null && scanResult.trim().length() > 0){
                        onBoFPScan(scanResult);
                    }
                }
            }else if(requestCode==95 && resultCode == Activity.RESULT_OK){
                // Request codes 95 and 96 both go to photo recognition.
                onBoFPPhoto(data);
            }else if(requestCode==96 && resultCode == Activity.RESULT_OK){
                onBoFPPhoto(data);
            }else{
            	 // Any other outcome, such as a cancelled card screen, passes the current row to
            	 // BillTools.recoverBigData.
            	 Serializable vo = null;
                 if("Y".equals(maintable)&&getCurrentVO() instanceof BillVO){
                     vo = ((BillVO) getCurrentVO()).getHeadVO();
                 }
                 if(vo==null)
             		vo = (Serializable)getCurrentVO();
                BillTools.recoverBigData(getMenuVO().getMenucode(), currentRow , getCurrentVO(),getBigDataItems());
            }

        } catch (Exception e1) {
            // Every failure above ends as a toast with the exception message.
            ToastUtil.showToast(getContext(), e1.getMessage());
        }

    }

    protected void onBoBatch() throws Exception {

    }

    protected void onBoUnBatch() throws Exception {
    }

    /**
     * 发票拍照
     */
    public String photoPath;
    /**
     * Picks the image paths: photoPath by default, replaced by the single Uri or every ClipData
     * item in the result. Each image is decoded, encoded by PubTools.bitmap2Base with 1024 * 1024L
     * as its second argument, and posted to FPPHOTO under the bill type.
     */
    protected void onBoFPPhoto(final Intent data ) {
        String[] filepath;
        if(photoPath != null){
            filepath = new String[]{photoPath};
        }
        else {
            filepath = null;
        }
        if (data != null && (data.getData() != null || data.getClipData() != null)) {
            try {
                Uri imgUri = data.getData();
                if (imgUri == null) {
                    ClipData cdata = data.getClipData();
                    ArrayList<String> listpath = new ArrayList<String>();
                    // Multiple picked images arrive as ClipData with getData null, so each item's
                    // Uri is resolved to a file path.
                    for (int i = 0; i < cdata.getItemCount(); i++) {
                        imgUri = cdata.getItemAt(i).getUri();
                        listpath.add(PubTools.getRealPathFromUri(getContext(), imgUri));
                    }
                    filepath = listpath.toArray(new String[0]);

                } else
                    filepath = new String[]{PubTools.getRealPathFromUri(getContext(), imgUri)};
            } catch (Exception e) {
                ToastUtil.showToast(getContext(), PubTools.dealException(e));
                return;
            }
        }

        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                vPD = PubTools.show(getContext(), "",
                        "正在识别发票", true, false);
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    for (int i = 0; i < params.length; i++) {
                        Bitmap bitmap = BitmapFactory.decodeFile(params[i]);
                        // The field holds only the last encoded image when several are sent.
                        photoBase64Str = PubTools.bitmap2Base(bitmap, 1024 * 1024L);
                        Serializable result = (Serializable) HttpClientUtil.post(photoBase64Str, getBillType(), "FPPHOTO");
                        if (result != null) {
                            // A QueryBillVO reply is unpacked into rows; on a non-empty list each
                            // is inserted at the top in turn, so {A, B} ends up as B, A ahead of
                            // the old rows, while an empty list gets A, B in order.
                            if (result instanceof QueryBillVO) {
                                BillVO[] vos = ((QueryBillVO) result).getQueryVOs();
                                if (getListData().size() > 0) {
                                    for (int p = 0; p < vos.length; p++)
                                        getListData().add(0, vos[p]);
                                } else
                                    for (int p = 0; p < vos.length; p++)
                                        getListData().add(vos[p]);
                            } else if (getListData().size() > 0)
                                getListData().add(0, result);
                            else
                                getListData().add(result);
                        }
                    }
                    return "S";
                } catch (Exception e) {
                    Log.e("co", e.toString());
                    return PubTools.dealException(e);
                }

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                vPD.dismiss();
                if (result.equals("S")) {
                    // The toast tells the user that recognition finishes later, so results may
                    // only appear after a refresh.
                    ToastUtil.showToastLong(getContext(), "提交成功，图片识别需要2-3分钟，请稍后刷新查看结果！");
                    try {
                        updateListData();
                    } catch (Exception e) {
                        ToastUtil.showToastLong(getContext(), PubTools.dealException(e));
                    }
                } else {
                    ToastUtil.showToastLong(getContext(), result);
                }
            }
        }.execute(filepath);
    }

    /**
     * 发票扫码
     */

    protected void onBoFPScan(final String scanResult) {
        // Posts the scanned text to FPSCAN under the bill type and puts any returned row at the
        // top of the list.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                vPD = PubTools.show(getContext(), "",
                        "正在识别发票", true, false);
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Serializable result = (Serializable) HttpClientUtil.post(scanResult, getBillType(), "FPSCAN");
                    if (result != null) {
                        if (getListData().size() > 0)
                            getListData().add(0, result);
                        else
                            getListData().add(result);

                    }
                    return "S";
                } catch (Exception e) {
                    Log.e("co", e.toString());
                    return PubTools.dealException(e);
                }

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                vPD.dismiss();
                if (result.equals("S")) {
                    ToastUtil.showToastLong(getContext(), "识别成功");
                    try {
                        updateListData();
                    } catch (Exception e) {
                        ToastUtil.showToastLong(getContext(), PubTools.dealException(e));
                    }
                } else {
                    ToastUtil.showToastLong(getContext(), result);
                }
            }
        }.execute();
    }

    public String getPmenucode() {
        return pmenucode;
    }

    public void setPmenucode(String pmenucode) {
        this.pmenucode = pmenucode;
    }

    public String getPanrentpk() {
        return panrentpk;
    }

    public int getOperatestatus() {
        return operatestatus;
    }

    public void setOperatestatus(int operatestatus) {
        this.operatestatus = operatestatus;
    }

    /**
     * 0 means head (maintable "Y"); anything else, including null, means body and selects the body
     * branches in setBtnPopMenu and doAction.
     */
    protected int headBody() {
        return "Y".equals(maintable) ? 0 : 1;
    }

    /**
     * Lazily created list of removed body rows that have a key, filled by doAction for DELLINE.
     */
    public ArrayList<Serializable> getDeleteListData() {
        if (deleteList == null) {
            deleteList = new ArrayList<Serializable>();
        }
        return deleteList;
    }

    public String getMaintable() {
        return maintable;
    }

    public void setMaintable(String maintable) {
        this.maintable = maintable;
    }

    public boolean isFromMsg() {
        return fromMsg;
    }

    public void setFromMsg(boolean fromMsg) {
        this.fromMsg = fromMsg;
    }


    protected String photoBase64Str=null;
    protected boolean isbatch=Boolean.FALSE;


    /**
     * 根据按钮注册信息更新按钮栏
     */
    protected void updateButtonByBtnReg() throws Exception {
        // For each child of the button bar, shows the button whose tag equals a registered code,
        // with its name and colours, and hides all others. With no registered buttons every child
        // is hidden; view must be set and every child must be a Button.
        LinearLayout buttonbar = (LinearLayout) view.findViewById(R.id.button);
        if (buttonbar != null)
            for (int n = 0; n < buttonbar.getChildCount(); n++) {
                Button btn = ((Button) buttonbar.getChildAt(n));
                if (btnListVO == null || btnListVO.getBtnVOs() == null ||
                        btnListVO.getBtnVOs().length == 0) {
                    btn.setVisibility(View.GONE);

                } else {
                    for (int i = 0; i < btnListVO.getBtnVOs().length; i++) {
                        // On a match the loop breaks; a button is hidden only after the last
                        // registered code has been checked without a match.
                        if (btn.getTag() != null && btn.getTag().equals(btnListVO.getBtnVOs()[i].getBtncode())) {
                            btn.setText(btnListVO.getBtnVOs()[i].getBtnname());
                            btn.setVisibility(View.VISIBLE);
                            String bkcolor = btnListVO.getBtnVOs()[i].getBackgroundcolor();
                            String forecolor = btnListVO.getBtnVOs()[i].getForegroundcolor();
                            if (!BillTools.isNull(bkcolor)) {
                                GradientDrawable drawable = new GradientDrawable();
                                drawable.setShape(GradientDrawable.RECTANGLE);
                                drawable.setCornerRadius(PubTools.dip2px(context, 30.0F));
                                // Color.parseColor throws IllegalArgumentException on an unknown
                                // colour string, which ends this method with an exception.
                                drawable.setColor(Color.parseColor(bkcolor));
                                btn.setBackground(drawable);
                            }
                            if (!BillTools.isNull(forecolor)) {
                                btn.setTextColor(Color.parseColor(forecolor));
                            }

                            break;
                        } else if (i == btnListVO.getBtnVOs().length - 1)
                            btn.setVisibility(View.GONE);
                    }
                }

            }
    }

    protected void afterLoadMore(String result){
		  // Success text "S/20" yields "20" through substring(2); any other text is shown as the
		  // error.
		  if (result != null && result.indexOf("S/") >= 0 ) {
              ToastUtil.showToast(getContext(), "查询成功,数据 "+ result.substring(2)+" 条");
          }else
              ToastUtil.showToast(getContext(),result);

		try {
			updateListData();
		} catch (Exception e) {
			ToastUtil.showToast(getActivity(), PubTools.dealException(e));
		}
		if(mListView!=null){
			 // Ends both the pull-down and load-more indicators, whichever started the query.
			 mListView.onRefreshComplete();
             mListView.onLoadMoreComplete(false);
		}

		// Resetting loadMore makes the next query start from page 1 unless another pull up sets it
		// again.
		loadMore=false;
		try{
				// Dismissal is guarded so a dialog failure is passed to PubTools.dealException
				// instead of ending the callback.
				vPD.dismiss();
		}catch(Exception e){
			PubTools.dealException(e);
		}
	}
}
