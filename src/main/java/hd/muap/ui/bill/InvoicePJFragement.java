/*
 * Shows invoice folder bills grouped in a RecyclerView backed by PJGroupRecyclerAdapter, on top of
 * the list, query and action flow inherited from BaseFragement. queryByCondition fetches data for
 * two menu codes with an "FPQUERY" post, and updateListData builds a new group adapter from
 * getListData each time it runs. The "COMBX" and "REMOVE" buttons open dialogs that stamp the
 * selected bills and post them back, and doAction posts generic actions for the current or
 * selected rows. All these paths and the select-all checkbox read pjGroupRecyclerAdapter, so
 * updateListData must have run first. On success, and on pull-to-refresh, initData is called to
 * reload.
 */
package hd.muap.ui.bill;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.nalan.swipeitem.recyclerview.SwipeItemLayout;

import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.adapter.PJGroupRecyclerAdapter;
import hd.muap.pub.adapter.PJListAdapter;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.view.SearchDialog;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.pub.bill.BillGroupRecyclerVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The constructor takes arguments, which lint flags because the framework recreates fragments
 * through a no-argument constructor; the annotation silences that check.
 */
@SuppressLint("ValidFragment")
public class InvoicePJFragement extends BaseFragement implements BillEditListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until updateListData runs, and replaced by a new instance on every call; onRemove,
     * onUnionInvoice and doAction use it without a null check.
     */
    PJGroupRecyclerAdapter pjGroupRecyclerAdapter=null;

    /**
     * Everything goes to BaseFragement; isbatch is later handed to the group adapter in
     * updateListData.
     */
    public InvoicePJFragement(final MenuVO menuVO, ButtonListVO buttonVO, Serializable aggvo, Serializable[] svos, ConditionAggVO cvo,boolean isbatch) {
        super(menuVO,buttonVO,aggvo,svos,cvo,isbatch);
    }

    /**
     * view is assigned before initEventListener runs, because that method looks up the refresh
     * layout and RecyclerView through it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.invoice_pj_frg_list, null);
        initViews();
        initEventListener();
        return view;
    }

    protected void initEventListener(){
        super.initEventListener();
        // Clears the load-more listener on mListView; reloading here goes through the
        // swipe-refresh listener set just below.
        mListView.setOnLoadMoreListener(null);
        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Lets rows built from SwipeItemLayout be swiped open to reveal their item buttons.
        mRecyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(getContext()));
    }

    @Override
    protected BillListAdapter createListAdapter() {
        return new PJListAdapter(getMenuVO(),getContext(),getAdapterListData());
    }

    /**
     * Only menus HMH60200 and HMH60210 use the invoice query; every other menu falls back to the
     * base query.
     */
    @Override
    protected Serializable[] queryByCondition() throws Exception {
        Serializable[] vos = null;
        if(getMenuVO().getMenucode().equals("HMH60200") || getMenuVO().getMenucode().equals("HMH60210") ) {
            ConditionAggVO con = getQueryCondition();
            // Posts the query condition with action "FPQUERY"; a null reply makes the method
            // return null.
            QueryBillVO qvo = (QueryBillVO)HttpClientUtil.post(con,this.getBillType(),"FPQUERY");
            if(qvo==null) {
                vos = null;
            }else {
                // Any maintable value other than "Y", null included, takes the body path: the rows
                // are the body VO array stored under the table code for this menu in the first
                // returned bill. For example, if getTabCode gives "t1", the result is
                // queryVOs[0].getBodyVOsMap().get("t1"); if no bills come back, vos stays null.
                if(!"Y".equals(getMaintable())) {
                    String menucode = getMenuVO().getMenucode();
                    String orgtableCode = getTabCode(menucode);
                    if (qvo.getQueryVOs() != null && qvo.getQueryVOs().length > 0)
                      vos = (Serializable[])qvo.getQueryVOs()[0].getBodyVOsMap().get(orgtableCode);
                }else {
                    // With maintable "Y" the returned bills themselves are the rows.
                    vos = qvo.getQueryVOs();
                }
            }
        }else {
            vos = super.queryByCondition();
        }
        return vos;
    }

    /**
     * When called before the view exists, the layout is inflated here with no container so the
     * RecyclerView can be found.
     */
    protected void updateListData() throws Exception {
        if(view==null){
            onCreateView(LayoutInflater.from(getContext()),null,null);
        }

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter wraps the current getListData, so rows reflect the latest query, and it
        // replaces any adapter set by an earlier call.
        pjGroupRecyclerAdapter = new PJGroupRecyclerAdapter(getContext(),view,getMenuVO(),getListData());
        pjGroupRecyclerAdapter.setBatch(isbatch);
        mRecyclerView.setAdapter(pjGroupRecyclerAdapter);
        (mRecyclerView.getAdapter()).notifyDataSetChanged();

    }

    /**
     * Select-all checkbox; events that arrive before any adapter exists are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(pjGroupRecyclerAdapter!=null){
            pjGroupRecyclerAdapter.selectAll(isChecked);
        }
    }

    /**
     * Routes clicks by view tag: "COMBX" merges, "REMOVE" moves to another folder, and any other
     * tag goes to the base handler. Views without a tag are ignored entirely, not even passed to
     * super.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if(tag!=null){
            if(tag.equals("COMBX")){
                this.onUnionInvoice();
            }else if(tag.equals("REMOVE")){
                onRemove();
            }else{
                super.onClick(v);
            }
        }
    }

    /**
     * Lets the user pick a target folder from the cached reference list and moves every selected
     * bill there by writing the folder pk into each bill's "name" attribute and posting them with
     * "REMOVE.SAVE".
     */
    protected void onRemove() {
        final SearchDialog d = new SearchDialog(getContext(),R.style.MyDialog2);
        d.setTitle(getResources().getString(R.string.selectpj));
        List<HashMap<String,String>> listmap = RefCacheData.getInstance(getContext()).getMapList("票夹名",null,false);
        d.initSearchView(listmap,null);

        d.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //将被移动的参照数据得出
                final MDefDocVO docVO = d.getSelectDocVO();
                // With nothing picked in the dialog, no request is made.
                if(docVO!=null){
                    new AsyncTask<Void, Void, String>() {
                        protected void onPreExecute() {
                            super.onPreExecute();
                            vPD = PubTools.show(getContext(), getResources().getString(R.string.hint), "正在移动",
                                    true, false);
                        }

                        // Runs on a background thread; success is signalled by returning "S", and
                        // any failure, including an empty selection, returns the message from
                        // PubTools.dealException, which onPostExecute shows as a toast.
                        protected String doInBackground(Void... params) {
                            String s;
                            try {
                                QueryBillVO queryBillVO = new QueryBillVO();
                                ArrayList<Serializable> list = pjGroupRecyclerAdapter.getSelectedVOList();
                                if (list.size() == 0) {
                                    throw new Exception(getString(R.string.unselectdata));
                                }

                                ArrayList<BillVO> listhbp = new ArrayList<BillVO>();
                                for (int i = 0; i < list.size(); i++) {
                                    BillVO vo = (BillVO) list.get(i);
                                    BillTools.setAttributeValue(vo, "name", docVO.getPk());
                                    listhbp.add(vo);
                                }
                                // All selected bills go in one QueryBillVO, so the move is sent as
                                // a single request.
                                queryBillVO.setQueryVOs(listhbp.toArray(new BillVO[0]));
                                HttpClientUtil.post(queryBillVO, getBillType(), "REMOVE.SAVE");
                                s = "S";
                            } catch (Exception ex) {
                                s = PubTools.dealException(ex);
                            }
                            return s;
                        }
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            vPD.dismiss();
                            // Only the "S" sentinel counts as success; it triggers initData so the
                            // moved bills drop out of or change in the list.
                            if (result.equals("S")) {
                                Toast.makeText(getContext(), "移动成功", Toast.LENGTH_LONG).show();
                                initData();
                            } else {
                                Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                }
            }
        });

        d.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        d.show();
    }

    /**
     * Asks for a merged-invoice name, typed in hbp_text or picked in hbp_ref, and writes it into
     * vbdef04 of every selected bill before posting them with "COMBX.SAVE". The dialog stays open
     * on invalid input by toggling Dialog's private mShowing field: the button handler runs before
     * the automatic dismiss, and dismiss does nothing while mShowing is false.
     */
    protected void onUnionInvoice() {
        final View appdlgview = View.inflate(getContext(), R.layout.unionvoicedlg,null);
        AlertDialog appdlg = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert).setView(appdlgview).setTitle(getResources().getString(R.string.unionvoicetitle)).
            setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // getSuperclass reaches the Dialog class that declares mShowing. Setting
                        // it to true here lets the automatic dismiss close the dialog, which
                        // matters after an earlier invalid attempt left it false. A reflection
                        // failure is only logged, and the dialog then closes as usual.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                "mShowing"); //获取属性mShowing,在Dialog类中查看属性
                        field.setAccessible(true); //将mShowing变量设为true，按钮点击后对话框可以关闭
                        field.set(dialog, true);
                    } catch (Exception e) {
                        Log.e("co", e.toString());
                    }

                    UIRefPane hbp_ref = (UIRefPane)appdlgview.findViewById(R.id.hbp_ref);
                    String hbp_pk = hbp_ref.getRefPk();

                    EditText hbp_text = (EditText)appdlgview.findViewById(R.id.hbp_text);
                    String hbp_str = hbp_text.getText().toString();
                    String hint="";
                    // Input is rejected only when both the reference pk and the typed text are
                    // empty; either one alone is enough.
                    if(BillTools.isNull(hbp_pk) && BillTools.isNull(hbp_str)) {
                        hint = "请输入合并票名称或者选择一个已有合并票";
                    }

                    if(hint.length()>0) {
                        // 将mShowing设为false，使对话框保持打开
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                    "mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        } catch (Exception e) {
                            Log.e("co", e.toString());
                        }
                        ToastUtil.showToast(getContext(), hint);
                    }else {
                        new AsyncTask<Void, Void, String>() {
                            protected void onPreExecute() {
                                super.onPreExecute();
                                vPD = PubTools.show(getContext(), getResources().getString(R.string.hint), "正在合并", true, false);
                            }

                            protected String doInBackground(Void... params) {
                                String s;
                                try {
                                    QueryBillVO queryBillVO = new QueryBillVO();
                                    // Typed text wins over the picked reference: typed "A" with a
                                    // picked pk P sends "A", while empty text with P sends P.
                                    String hbp = hbp_str;
                                    if(BillTools.isNull(hbp))
                                        hbp=hbp_pk;

                                    ArrayList<Serializable> list = pjGroupRecyclerAdapter.getSelectedVOList();
                                    // With no bills selected, the exception message becomes the
                                    // toast and nothing is posted.
                                    if(list.size()==0){
                                        throw new Exception(getString(R.string.unselectdata));
                                    }

                                    ArrayList<BillVO> listhbp = new ArrayList<BillVO>();
                                    for(int i=0; i<list.size(); i++)
                                    {
                                        BillVO vo = (BillVO)list.get(i);
                                        BillTools.setAttributeValue(vo,"vbdef04",hbp);
                                        listhbp.add(vo);
                                    }
                                    queryBillVO.setQueryVOs(listhbp.toArray(new BillVO[0]));
                                    HttpClientUtil.post(queryBillVO, getBillType(), "COMBX.SAVE");
                                    s = "S";
                                } catch (Exception ex) {
                                    s = PubTools.dealException(ex);
                                }
                                return s;
                            }
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                vPD.dismiss();
                                if (result.equals("S")) {
                                    Toast.makeText(getContext(), "合并成功", Toast.LENGTH_LONG).show();
                                    initData();
                                } else {
                                    Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
                                }
                            }
                        }.execute();
                    }
                }
            }).
            setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                // Restores mShowing so Cancel always closes the dialog, even after a rejected
                // confirm set it to false.
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                "mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);
                    } catch (Exception e) {
                        Log.e("co", e.toString());
                    }
                }
            }).create();

        appdlg.show();
    }


    /**
     * Posts action for the affected bills on a background thread, then updates the group adapter
     * on the UI thread. Nothing is posted unless headBody() is 0, yet the result is still "S" and
     * the success toast still shows. In batch mode each selected row is posted separately, so a
     * failure midway leaves the earlier rows already sent.
     */
    public void doAction(final String action, final String actionName,final boolean isbatch) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String str = "正在" + actionName;
                vPD = PubTools.show(getActivity(), "", "" + str, true, false);
            }

            protected String doInBackground(Void... params) {
                String s;
                try {
                    if (headBody() == 0) {
                        Serializable resVO;
                        if (isbatch) {
                            //判断是否有选中数据
                            boolean hasselect = false;
                            // Only BillGroupRecyclerVO items carry bills; any other adapter items
                            // are skipped, and a row counts as selected when its "select"
                            // attribute is "Y".
                            for (int i = 0; i < pjGroupRecyclerAdapter.getItemCount(); i++) {
                                if (pjGroupRecyclerAdapter.getItem(i) instanceof BillGroupRecyclerVO) {
                                    Serializable vo = ((BillGroupRecyclerVO) pjGroupRecyclerAdapter.getItem(i)).getVo();
                                    Object select = BillTools.getAttributeValue(vo, "select");
                                    if ("Y".equals(select)) {
                                        hasselect = true;
                                        resVO = (Serializable) HttpClientUtil.post(vo, getBillType(), action);
                                        // For actions other than DELETE the reply replaces the
                                        // row's bill; when it is a QueryBillVO, only its first
                                        // bill is used. "select" is set to "Y" again so
                                        // updateSelectData still finds these rows, since the reply
                                        // replaces the bill that carried the flag.
                                        if (!"DELETE".equals(action) && resVO != null) {
                                            if (resVO instanceof QueryBillVO) {
                                                Serializable realVO = ((QueryBillVO) resVO).getQueryVOs()[0];
                                                BillTools.setAttributeValue(realVO, "select", "Y");
                                                ((BillGroupRecyclerVO) pjGroupRecyclerAdapter.getItem(i)).setVo(realVO);
                                            } else {
                                                BillTools.setAttributeValue(resVO, "select", "Y");
                                                ((BillGroupRecyclerVO) pjGroupRecyclerAdapter.getItem(i)).setVo(resVO);
                                            }
                                        }
                                    }
                                }
                            }
                            if (!hasselect)
                                throw new Exception(getString(R.string.unselectdata));
                        } else {
                            // Single mode posts a clone of the current bill and then edits
                            // getListData at currentRow: DELETE removes the row and sets
                            // currentRow to -1, meaning no row is current, and other actions store
                            // the reply in place when it is not null.
                            Serializable vo = getCurrentVOClone();
                            resVO = (Serializable) HttpClientUtil.post(vo, getBillType(), action);
                            if ("DELETE".equals(action)) {
                                getListData().remove(currentRow);
                                currentRow = -1;
                            } else {
                                if (resVO != null) {
                                    getListData().set(currentRow, resVO);
                                }
                            }
                        }
                    }
                    s = "S";
                } catch (Exception ex) {
                    // Unlike onRemove and onUnionInvoice, the raw exception message is returned
                    // here rather than going through PubTools.dealException.
                    s = ex.getMessage();
                }
                return s;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // DELETE removes the selected rows from the adapter and every other action
                // refreshes them; an exception thrown here is shown as a toast instead of the
                // success message.
                if ("S".equals(result)) {
                    try {
                        if ("DELETE".equals(action)) {
                            pjGroupRecyclerAdapter.deleteSelectData();
                        } else {
                            pjGroupRecyclerAdapter.updateSelectData();
                        }
                        String str = actionName + "成功";
                        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ToastUtil.showToast(getActivity(), ex.toString());
                    }
                } else {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }
                // The progress dialog is dismissed on every path, after the toast.
                vPD.dismiss();
            }
        }.execute();

    }


    @Override
    public void onRefresh() {
        initData();
    }

    /**
     * Stops the pull-to-refresh spinner once the base class has handled the load result.
     */
    @Override
    protected void afterLoadMore(String sResult){
        super.afterLoadMore(sResult);
        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setRefreshing(false);
    }


}
