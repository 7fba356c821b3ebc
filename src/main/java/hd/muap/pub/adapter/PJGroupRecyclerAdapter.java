/*
 * Drives a RecyclerView over one flat row list that mixes group rows, document rows, approval-flow
 * rows, head rows and "load more" action rows, and it picks each row's layout from the class of
 * its row object. Which first rows the constructor builds depends on the menu code. Checking a
 * group row queries the server in the background and inserts that group's document rows plus an
 * action row under it. Unchecking the group row removes them again. The view holders tag each
 * event with a type letter and the adapter position, then hand it to the adapter. Every change to
 * the selection flags ends by recomputing the selected total and count into the host view.
 */
package hd.muap.pub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.CardGroupRecyclerActivity;
import hd.muap.ui.bill.CardListActivity;
import hd.muap.ui.view.LinearRepeatLayout;
import hd.muap.vo.pub.bill.BillGroupHeadVO;
import hd.muap.vo.pub.bill.BillGroupPJVO;
import hd.muap.vo.pub.bill.BillGroupRecyclerVO;
import hd.muap.vo.pub.bill.GroupActionVO;
import hd.vo.muap.approve.WorkFlowNoteInfoVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The adapter is its own item-click, click and checked-change listener. Holders forward their
 * events here, and the first character of the tagged view decides which branch handles them.
 */
public class PJGroupRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdapterView.OnItemClickListener, View.OnClickListener,CompoundButton.OnCheckedChangeListener{
    protected Context context;
    /**
     * Source entries as passed in by the caller. Only the reference is stored, so delete() and
     * deleteSelectData() remove entries from the caller's own list.
     */
    private ArrayList<Serializable> pjlist = null;
    /**
     * Flat row list whose indexes are the adapter positions. Each insert or removal on it is
     * followed by the matching notify call, so the RecyclerView stays in step.
     */
    private List<Object> objects = null;//这是列表数据
    /**
     * Any view type at or above this value is treated as a head row. The type itself comes from
     * BillGroupHeadVO.getViewType() and is also the key into headViewTypeTabCodeMap.
     */
    private int HEAD = 10; //卡头id自已分配10是一个分界点
    private int ITEM_TITLE = 1;//发票对象类型item 标题头
    private int ITEM_CONTENT = 2;//发票对象类型item 内容
    private int FLOW_CONTENT = 3;//单据对象 审批流

    private int ACTION_BUTTON = 4; //点击更多
    /**
     * Page size. It is used both for the "current" count shown in the action row and for the
     * running total stored when a page loads.
     */
    private Integer num = 10; //每页加载10条数据
    private HashMap<Integer, String> headViewTypeTabCodeMap = new HashMap<Integer, String>();

    private MenuVO menuVO = null;
    protected Boolean batch = false;
    protected View view=null;
    protected Dialog vPD;

    public PJGroupRecyclerAdapter(Context context,View view,MenuVO menuVO,ArrayList<Serializable> pjlist) {
        this.context = context;
        this.view = view;
        this.pjlist = pjlist;
        this.menuVO=menuVO;
        initData();
    }
    /**
     * Builds the first rows from pjlist. For the two listed menu codes, each entry becomes a
     * collapsed group row. For any other code, each entry becomes a document row, and one action
     * row follows the last of them with page 1 and a total equal to the entry count. For example,
     * three entries give four rows. An empty pjlist gives no rows at all, and no action row
     * either.
     */
    private void initData(){
        objects=new ArrayList<>();
        for(int i = 0; i < pjlist.size(); i++) {
            if(getMenuVO().getMenucode().equals("HMH60200")||getMenuVO().getMenucode().equals("HMH60210")){
                BillGroupPJVO ghVO = new BillGroupPJVO();
                ghVO.setVo(pjlist.get(i));
                ghVO.setViewType(ITEM_TITLE);
                objects.add(ghVO);
            }
            else {
                BillGroupRecyclerVO ghVO = new BillGroupRecyclerVO();
                ghVO.setVo(pjlist.get(i));
                ghVO.setMenuVO(getMenuVO());
                objects.add(ghVO);
                if(i == pjlist.size()-1) {
                    GroupActionVO actionVO = new GroupActionVO();
                    actionVO.setMenuVO(menuVO);
                    actionVO.setPagenum(1);
                    actionVO.setTotalcount(pjlist.size());
                    objects.add(actionVO);
                }
            }
        }
    }

    /**
     * Only changes a flag that content rows read when they are bound. Nothing is notified, so rows
     * already on screen keep their checkbox visibility until they are rebound.
     */
    public void setBatch(boolean isbatch) {
        batch=isbatch;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;
        // The view type values come from getItemViewType(). Head types are tested after the three
        // small fixed values, and the action button value is below HEAD, so it never falls into
        // the head branch.
        if (viewType == ITEM_TITLE){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frg_list_item_pj, parent, false);
            holder = new ViewHolderTitle(view, this);
        }else if (viewType == ITEM_CONTENT){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frg_list_item, parent, false);
            // The adapter is passed twice, once as the item-click listener and once as the
            // checked-change listener.
            holder = new ViewHolderContent(view, this, this);
        }else if (viewType == FLOW_CONTENT){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_linkapprove_list_item, parent, false);
            holder = new ViewHolderFlow(view);
        }else if (viewType >= HEAD){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardheadview, parent, false);
            // The context must be a CardGroupRecyclerActivity, because the head holder casts it in
            // order to build its layout.
            holder = new ViewHolderHead(view, context,headViewTypeTabCodeMap.get(viewType));
        }else if (viewType == ACTION_BUTTON) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pj_group_action, parent, false);
            holder = new ViewHolderAction(view, this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolderTitle) {
            ViewHolderTitle h = (ViewHolderTitle) holder;
            try {
                BillGroupPJVO groupPJVO = ((BillGroupPJVO) getItem(position));
                Serializable vo = groupPJVO.getVo();

                //选择框
                Object selt = BillTools.getAttributeValue(groupPJVO.getVo(), "select");
                // The listener is detached before the box is checked. This stops a recycled row
                // from firing onCheckedChanged during the bind, which would send the group query
                // again and insert its rows a second time.
                if ("Y".equals(selt)) {
                    h.expandView.setOnCheckedChangeListener(null);
                    h.expandView.setChecked(true);
                    h.expandView.setOnCheckedChangeListener(h);
                } else {
                    h.expandView.setChecked(false);
                }

                // Cycles the group icon through drawables pj1 to pj7 by the entry's place in
                // pjlist. For example, index 0 gives pj1, index 6 gives (7 % 7 = 0) pj7, and index
                // 7 gives pj1 again. An entry not found in pjlist (index -1) gives 0 and so shows
                // pj7.
                int pjindex = 0;
                if (((pjlist.indexOf(vo) + 1) % 7) == 0) {
                    pjindex = 7;
                } else {
                    pjindex = (pjlist.indexOf(vo) + 1) % 7;
                }
                h.fpjimgView.setImageResource(context.getResources().getIdentifier("pj" + pjindex, "drawable", context.getPackageName()));

                Object attributeValue = BillTools.getAttributeValue(vo, "name");
                Object vbdef04 = BillTools.getAttributeValue(vo, "vbdef04");
                h.delBtnView.setVisibility(View.VISIBLE);
                // When the row has no "name" but has "vbdef04", the display name is looked up in
                // RefCacheData. If the lookup is empty, a message built from the vbdef04 value is
                // shown instead.
                if (BillTools.isNull(attributeValue) && !BillTools.isNull(vbdef04)) {
                    attributeValue = RefCacheData.getInstance(context).getDocName("合并票", vbdef04.toString(), null);
                    if (BillTools.isNull(attributeValue)) {
                        attributeValue = vbdef04 + "在合并票档案中不存在";
                    }
                }
                // If no name could be found at all, placeholder text is shown and the delete
                // button is hidden, since the row has nothing to delete.
                if (BillTools.isNull(attributeValue)) {
                    attributeValue = "未做合并票";
                    h.delBtnView.setVisibility(View.GONE);
                }
                h.pjnameView.setText(BillTools.getString(attributeValue));
                h.totalmnyView.setText(BillTools.getString(BillTools.getAttributeValue(vo, "jshj")));
                String code = BillTools.getString(BillTools.getAttributeValue(vo, "code"));
                // A non-empty "code" is shown with a count suffix. Under menu HMH60200, such a row
                // also loses its delete button.
                if (!BillTools.isNull(code)) {
                    h.totalnumView.setText(code + "笔");
                    if (getMenuVO().getMenucode().equals("HMH60200")) {
                        h.delBtnView.setVisibility(View.GONE);
                    }
                } else {
                    h.totalnumView.setText("");
                }
            } catch (Exception e) {
                PubTools.dealException(e);
            }
        }else if (holder instanceof ViewHolderContent) {
            ViewHolderContent h = (ViewHolderContent) holder;
            BillGroupRecyclerVO groupRecyclerVO = (BillGroupRecyclerVO) getItem(position);

            try {
                //判断是否显示选择框
                if(batch){
                    ((ViewHolderContent) holder).selectView.setVisibility(View.VISIBLE);
                    Object selt= BillTools.getAttributeValue(groupRecyclerVO.getVo(),"select");
                    if("Y".equals(selt)){
                        ((ViewHolderContent) holder).selectView.setChecked(true);
                    }
                    else {
                        ((ViewHolderContent) holder).selectView.setChecked(false);
                    }
                }
                else {
                    ((ViewHolderContent) holder).selectView.setVisibility(View.GONE);
                }

                MenuVO menuVO = groupRecyclerVO.getMenuVO();

                // The list template marks fields as @field@. After splitting on "@", the odd
                // indexes are the field names. For example, "<b>@billno@</b>: @jshj@ yuan" splits
                // into ["<b>","billno","</b>: ","jshj"," yuan"], so indexes 1 and 3 are replaced.
                String str = VOTableCache.getListHtmlTemplet(menuVO, false);
                //初始化模板
                if(!BillTools.isNull(str) && str.contains("@")) {
                    String[] split = str.split("@");
                    for(int i = 1; i < split.length; i+=2) {
                        String value = BillTools.getString(BillTools.getAttributeValue(groupRecyclerVO.getVo(), split[i]));
                        // Each value is HTML-encoded before it goes into the markup.
                        // quoteReplacement keeps any "$" or "\" in the value from being read as a
                        // regex group reference by replaceAll.
                        str = str.replaceAll("@" + split[i] + "@", Matcher.quoteReplacement(TextUtils.htmlEncode(value)));
                    }
                    ((ViewHolderContent) holder).webview.loadDataWithBaseURL(null,str,"text/html","utf-8",null);
                }
            } catch (Exception e) {
                ToastUtil.showToast(context, PubTools.dealException(e));
            }
        }
        else if (holder instanceof ViewHolderFlow){
            ViewHolderFlow h = (ViewHolderFlow) holder;
            WorkFlowNoteInfoVO infoVO = (WorkFlowNoteInfoVO) getItem(position);
            String shortname=null;
            // Builds the avatar text from the approver name. A three-character name drops its
            // first character ("ABC" gives "BC"). Any other name keeps at most its first two
            // characters.
            if(infoVO.getCheckname().length()==3){
                shortname=infoVO.getCheckname().substring(1);
            }
            else{
                shortname=infoVO.getCheckname().substring(0,Math.min(2,infoVO.getCheckname().length()));
            }
            h.checkmansignView.setText(shortname);
            h.checkmanView.setText(infoVO.getCheckname());
            h.approvestateView.setText(infoVO.getApprovestate());
            h.dealtimeView.setText(infoVO.getDealdate());
            h.totaltimeView.setText(infoVO.getTotaltime());
            h.checknoteView.setText(infoVO.getChecknote());
        }
        else if(holder instanceof ViewHolderHead) {
            ViewHolderHead h = (ViewHolderHead) holder;
            h.headview.requestLayout();
        }
        else if(holder instanceof ViewHolderAction){
            ViewHolderAction h = (ViewHolderAction) holder;
            GroupActionVO actionVO = (GroupActionVO) getItem(position);
            // Shows how many rows are loaded so far, capped by the total. For example, page 2 with
            // a total of 17 gives min(20, 17) = 17. The VO is stored on the clickable view so that
            // onClick can read the paging state back.
            int curnum = Math.min(actionVO.getPagenum()*num, actionVO.getTotalcount()); //当前个数
            h.actionview.setTag(actionVO);
            h.curview.setText("当前" + curnum + "条");
            h.totalview.setText("共" + actionVO.getTotalcount() + "条");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Maps each row object's class to a view type. Head rows supply their own type, which is
        // expected to be at or above HEAD so that onCreateViewHolder routes them to the head
        // layout.
        return objects.get(position) instanceof BillGroupPJVO?ITEM_TITLE:
                objects.get(position) instanceof BillGroupRecyclerVO?ITEM_CONTENT:
                        objects.get(position) instanceof WorkFlowNoteInfoVO?FLOW_CONTENT:
                                objects.get(position) instanceof BillGroupHeadVO?((BillGroupHeadVO)objects.get(position)).getViewType(): //如果是卡头
                                        objects.get(position) instanceof GroupActionVO?ACTION_BUTTON:
                                                super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return objects == null ? 0 : objects.size();
    }

    /**
     * Returns the part after the first "_". For example, "ABC_x" gives "x". With no "_", indexOf
     * returns -1, the index becomes 0, and the whole code is returned.
     */
    protected String getTabCode(String menucode) {
        int index = menucode.indexOf("_")+1;
        String tabcode = menucode.substring(index);
        return tabcode;
    }

    public Object getItem(int pos) {
        return objects.get(pos);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only content holders call this, so the row at this position is assumed to be a document
        // row.
        BillGroupRecyclerVO vo=(BillGroupRecyclerVO)getItem(position);
        onClick(vo,position);
    }

    @Override
    public void onClick(View v) {

        // Only the group row's delete button reaches here as a Button. Its tag is "D" plus the
        // adapter position, so the first character is stripped off before parsing.
        if(v instanceof Button)
        {
           int position=Integer.parseInt(v.getTag().toString().substring(1));
           delete(position);
        }
        else {

            // Any other click comes from an action row, whose tag holds its GroupActionVO. The
            // earlier query conditions are copied, except the old page number, and the next page's
            // number is appended. The action row built by the no-argument initData() has no
            // conditions, so its query carries only the page number.
            GroupActionVO actionVO = (GroupActionVO) v.getTag();
            ConditionAggVO conditionAggVO = new ConditionAggVO();
            ArrayList<ConditionVO> listCon = new ArrayList<ConditionVO>();

            if (actionVO.getConAggVO() != null) {
                for (int i = 0; i < actionVO.getConAggVO().getConditionVOs().length; i++) {
                    if (!actionVO.getConAggVO().getConditionVOs()[i].getField().equals("pagenum")) {
                        listCon.add(actionVO.getConAggVO().getConditionVOs()[i]);
                    }
                }
            }
            ConditionVO con4 = getPageCondition(actionVO.getPagenum() + 1);
            listCon.add(con4);
            conditionAggVO.setConditionVOs(listCon.toArray(new ConditionVO[0]));
            // The action row's own index is passed as the insert position. The new page then goes
            // in where the action row stands, and the action row is pushed below it.
            initData(getListData().indexOf(actionVO), conditionAggVO, actionVO.getPagenum() + 1);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Tags are "S" plus position for document-row checkboxes and "E" plus position for
        // group-row boxes.
        String tag=buttonView.getTag().toString(); //首字符为类型，其后为位置
        int position=Integer.parseInt(tag.substring(1));
        if(tag.startsWith("S")) { //当前选中的是单据行
            HashMap<String, Object> vo = null;
            // The flag is written into the head map of a BillVO, or into the map itself. This is
            // the same place that BillTools.getAttributeValue later reads "select" from.
            Serializable svo = ((BillGroupRecyclerVO) getItem(position)).getVo();
            if (svo instanceof BillVO) {
                vo = ((BillVO) svo).getHeadVO();
            } else if (svo instanceof HashMap) {
                vo = (HashMap<String, Object>) svo;
            }
            if (isChecked) {
                vo.put("select", "Y");
            } else {
                vo.put("select", "N");
            }
            calcSelectMnyAndNum();
        }
        else {
            HashMap<String, Object> vo = null;
            Serializable svo = ((BillGroupPJVO) getItem(position)).getVo();
            if (svo instanceof BillVO) {
                vo = ((BillVO) svo).getHeadVO();
            } else if (svo instanceof HashMap) {
                vo = (HashMap<String, Object>) svo;
            }

            // Collapsing counts the document and action rows after the group row, stopping at the
            // next group row, and removes them from the back so earlier indexes do not shift
            // mid-loop. For example, a group row at 3 with rows 4 to 8 and the next group at 9
            // gives a count of 5, and indexes 8 down to 4 are removed.
            if (!isChecked){
                vo.put("select", "N");
                int start = position  + 1;
                int count = 0;
                int i = position + 1;
                for (; i < getListData().size(); i++) {
                    if (getListData().get(i) instanceof BillGroupRecyclerVO || getListData().get(i) instanceof GroupActionVO) {
                        count++;
                    } else if (getListData().get(i) instanceof BillGroupPJVO) {
                        break;
                    }
                }
                if (count > 0) {
                    for (i = start + count - 1; i >= start; i--) {
                        getListData().remove(i);
                    }
                    notifyItemRangeRemoved(start, count);
                }
                calcSelectMnyAndNum();
                return;
            }
            vo.put("select", "Y");
            ConditionVO conditionVO = new ConditionVO();
            ConditionAggVO conditionAggVO = new ConditionAggVO();
            // Under menu HMH60210, the group's documents are matched on its "vbdef04" value.
            // Otherwise they are matched on the group's "PK" value through the "name" field. In
            // both cases page 1 is requested.
            if(menuVO.getMenucode().equals("HMH60210")){
                conditionVO.setField("vbdef04");
                conditionVO.setOperate("=");
                conditionVO.setValue(BillTools.getString(vo.get("vbdef04")));
            }else {
                conditionVO.setField("name");
                conditionVO.setOperate("=");
                conditionVO.setValue(BillTools.getString(vo.get("PK")));
            }

            conditionAggVO.setConditionVOs(new ConditionVO[]{conditionVO,getPageCondition(1)});
            initData(position, conditionAggVO, 1);
        }
    }
    /**
     * Posts the conditions with the menu's bill type and a "QUERY_" action built from the menu
     * code. A null response gives null rather than an empty array.
     */
    protected Serializable[] queryByCondition(final ConditionAggVO aggVO) throws Exception {
        QueryBillVO resultVOs = (QueryBillVO) HttpClientUtil.post(aggVO,menuVO.getPk_billtype(),"QUERY_"+menuVO.getMenucode());
        return resultVOs == null ? null : resultVOs.getQueryVOs();
    }

    protected ConditionVO getPageCondition(int pagenum) {
        //追加分页的条件
        ConditionVO con4 = new ConditionVO();
        // The page number travels as an ordinary condition named "pagenum". onClick removes this
        // condition before adding the next one.
        con4.setField("pagenum");
        con4.setOperate("=");
        con4.setValue(""+pagenum);
        return con4;
    }
    /**
     * Loads one page of document rows in the background and splices it into the list. The progress
     * dialog is kept in the shared vPD field and dismissed when the task finishes. The background
     * step returns "S/" plus the row count on success, or the message from dealException on
     * failure. onPostExecute tells the two cases apart by that prefix.
     */
    protected void initData(final int position, final ConditionAggVO conAggVO, final int pagenum) {
        new AsyncTask<Void, Void, String>() {
            private Serializable[] resVO;

            @Override
            protected void onPreExecute() {
                vPD = PubTools.show(context, "",
                        context.getString(R.string.querying), true,
                        false);
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    int qnum = 0;
                    resVO = queryByCondition(conAggVO);
                    // The count stays 0 when the response is null or empty, or when its first
                    // element is null. In that case nothing is inserted, and the toast reports 0.
                    if (resVO != null && resVO.length > 0 && resVO[0] != null) {
                        qnum = resVO.length;
                    }

                    return "S/" + qnum;
                } catch (final Exception e) {
                    return PubTools.dealException(e);
                }
            }

            @Override
            protected void onPostExecute(final String result) {
                vPD.dismiss();
                if (result == null || result.indexOf("S/") < 0) {
                    ToastUtil.showToast(context, result);
                } else {
                    ToastUtil.showToast(context, context.getString(R.string.querysuccesshint) + " " + result.substring(2));
                    if (Integer.parseInt(result.substring(2)) > 0) {
                        int qnum = resVO.length;
                        for (int i = 0; i < resVO.length; i++) {
                            BillGroupRecyclerVO contentVO = new BillGroupRecyclerVO();
                            contentVO.setMenuVO(menuVO);
                            contentVO.setVo(resVO[i]);
                            // For page 1, position is the group row, so rows go directly below it.
                            // For later pages, position is the old action row, so rows go in at
                            // its index and push it down.
                            if (pagenum > 1) {
                                getListData().add(position + i, contentVO);
                            } else {
                                getListData().add((position + 1) + i, contentVO);
                            }
                        }
                        GroupActionVO actionVO = new GroupActionVO();
                        actionVO.setMenuVO(menuVO);
                        actionVO.setPagenum(pagenum);
                        // The total assumes every earlier page was full. For example, a page-2
                        // result of 7 rows gives 10 + 7 = 17.
                        actionVO.setTotalcount((pagenum - 1) * num + qnum);
                        actionVO.setConAggVO(conAggVO);
                        // On a later page, the old action row now sits at position + qnum and is
                        // replaced. For example, with the action row at 12 and 10 results, rows 12
                        // to 21 are new and the row at 22 is overwritten. On page 1 that index
                        // holds the last new document row, so a fresh action row is added after
                        // it.
                        if (getListData().size() > position + qnum &&  getListData().get(position + qnum) instanceof GroupActionVO) {
                            getListData().set(position + qnum, actionVO);
                        } else {
                            getListData().add(position + qnum + 1, actionVO);
                        }
                        if (pagenum > 1) {
                            notifyItemRangeInserted(position, Integer.parseInt(result.substring(2)));
                            notifyItemChanged(position + Integer.parseInt(result.substring(2)));
                        } else {
                            // On page 1, the inserted range starts below the group row and counts
                            // the documents plus the new action row. For example, a group at 2
                            // with 3 results inserts rows 3 to 6.
                            notifyItemRangeInserted((position + 1), Integer.parseInt(result.substring(2)) + 1);
                        }
                    }
                }
            }
        }.execute();
    }

    protected List<Object> getListData(){
        return objects;
    }

    /**
     * Opens the card screen for a document row. A failed start is shown as a toast rather than
     * thrown.
     */
    protected void onClick(final BillGroupRecyclerVO vo, final int position) {
        Intent intent = getCardIntent(vo.getVo(), position);
        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                ToastUtil.showToast(context, PubTools.dealException(e));
            }
        }
    }

    protected Intent getCardIntent(final Serializable vo, final int position) {
        Class c = CardListActivity.class;
        Intent intent = null;
        if (c == null) {

        } else {
            // The same menu is passed both as the menu and as the parent menu. The row's data goes
            // in as the head VO, and the adapter position goes in as the current row.
            intent = new Intent(context, c);
            Bundle bundle = new Bundle();
            bundle.putString("pmenucode", menuVO.getMenucode());
            bundle.putSerializable("menuVO", menuVO);
            bundle.putSerializable("pmenuVO", menuVO);
            bundle.putSerializable("headVO", vo);
            bundle.putSerializable("maintable","Y");
            bundle.putInt("CURRENTROW", position);
            intent.putExtras(bundle);
        }
        return intent;
    }

    /**
     * Checking writes "Y", while unchecking removes the key instead of writing "N". Both states
     * read as unselected, because every reader compares with "Y". Each document row is rebound,
     * and the totals are computed once at the end.
     */
    public void selectAll(boolean isChecked){
        HashMap<String, Object> vo = null;
        for(int i = 0; i < getItemCount(); i++) {
            if(getItem(i) instanceof  BillGroupRecyclerVO) {
                Serializable svo = ((BillGroupRecyclerVO) getItem(i)).getVo();
                if (svo instanceof BillVO) {
                    vo = ((BillVO) svo).getHeadVO();
                } else if (svo instanceof HashMap) {
                    vo = (HashMap<String, Object>) svo;
                }
                if (isChecked) {
                    vo.put("select", "Y");
                } else {
                    vo.remove("select");
                }
                notifyItemChanged(i);
            }
        }
        calcSelectMnyAndNum();
    }

    /**
     * Collects only document rows whose "select" is "Y". Group rows are never included, whatever
     * their own flag.
     */
    public ArrayList<Serializable> getSelectedVOList() throws Exception {
        ArrayList<Serializable> list = new ArrayList<>();
        for(int i = 0; i < getItemCount(); i++) {
            if(getItem(i) instanceof  BillGroupRecyclerVO) {
                Serializable svo = ((BillGroupRecyclerVO) getItem(i)).getVo();
                Object selt = BillTools.getAttributeValue(svo, "select");
                if("Y".equals(selt)){
                    list.add(svo);
                }
            }
        }
        return list;
    }

    /**
     * Rebinds only the selected document rows, so their templates and checkboxes are refreshed
     * from the current data.
     */
    public void updateSelectData() throws Exception {
        for(int i = 0; i < getItemCount(); i++) {
            if(getItem(i) instanceof  BillGroupRecyclerVO) {
                Object selt = BillTools.getAttributeValue(((BillGroupRecyclerVO) getItem(i)).getVo(), "select");
                if ("Y".equals(selt)) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Removes the selected document rows from the list, and the matching entry from pjlist,
     * without calling the server. The loop walks from the end so that removing index i never
     * shifts a row still to be visited.
     */
    public void deleteSelectData() throws Exception {
        for(int i = getItemCount() - 1; i >= 0 ; i--) {
            if(getItem(i) instanceof  BillGroupRecyclerVO) {
                Serializable svo = ((BillGroupRecyclerVO) getItem(i)).getVo();
                Object select = BillTools.getAttributeValue(svo, "select");
                if ("Y".equals(select)) {
                    for (int j = pjlist.size() - 1; j >= 0; j--) {
                        if (svo.equals(pjlist.get(j))) {
                            pjlist.remove(j);
                            break;
                        }
                    }
                    getListData().remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
    }
    /**
     * Sends a group row to the server with action BXDELETE under menu HMH60210, or PJDELETE
     * otherwise. On success it drops the row locally. The local "num" is always 0, and only the
     * "S/" prefix of the result is checked.
     */
    protected void delete(final int position){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                vPD = PubTools.show(context, "",
                        context.getString(R.string.delete), true,
                        false);
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    int num = 0;
                    BillGroupPJVO pjVO =(BillGroupPJVO)getItem(position);
                    String action;
                    if(menuVO.getMenucode().equals("HMH60210")){
                        action="BXDELETE";
                    }else {
                        action="PJDELETE";
                    }
                    HttpClientUtil.post(pjVO.getVo(), menuVO.getPk_billtype(), action);
                    return "S/" + num;
                } catch (final Exception e) {
                    return PubTools.dealException(e);
                }
            }

            @Override
            protected void onPostExecute(final String result) {
                vPD.dismiss();
                if (result == null || result.indexOf("S/") < 0) {
                    ToastUtil.showToast(context,result);
                } else {
                    ToastUtil.showToast(context, context.getString(R.string.deletesuccesshint));
                    BillGroupPJVO pjVO = (BillGroupPJVO) getItem(position);
                    for (int i = 0; i < pjlist.size(); i++) {
                        if (pjVO.getVo().equals(pjlist.get(i))) {
                            pjlist.remove(i);
                            break; //删除数据
                        }
                    }
                    // The count starts at 1 for the group row itself and grows over the expanded
                    // rows beneath it. For example, a group at 5 with three documents and an
                    // action row gives a count of 5, and indexes 9 down to 5 are removed.
                    int count = 1;
                    while (position + count < getListData().size() && (getListData().get(position + count) instanceof BillGroupRecyclerVO || getListData().get(position + count) instanceof GroupActionVO)) {
                        count++;
                    }
                    for (int i = position + count - 1; i >= position; i--) {
                        getListData().remove(i);
                    }
                    notifyItemRangeRemoved(position, count);
                    calcSelectMnyAndNum();
                }
            }
        }.execute();
    }

    public MenuVO getMenuVO() {
        return menuVO;
    }

    /**
     * Sums "jshj" and counts the rows over the document rows flagged "Y". For example, selected
     * rows with 100.5 and 20 give a sum of 120.5 and a count of 2. The results are written into
     * two views found in the host view from the constructor, so that view must contain both ids.
     */
    protected void calcSelectMnyAndNum(){
        int sumnum=0;
        Double summny=0d;
        HashMap<String, Object> vo = null;
        for(int i = 0; i < getItemCount(); i++) {
            if(getItem(i) instanceof  BillGroupRecyclerVO) {
                Serializable svo = ((BillGroupRecyclerVO) getItem(i)).getVo();
                if (svo instanceof BillVO) {
                    vo = ((BillVO) svo).getHeadVO();
                } else if (svo instanceof HashMap) {
                    vo = (HashMap<String, Object>) svo;
                }
                Object selt=vo.get("select");
                if("Y".equals(selt))
                {
                    summny=summny+BillTools.getDouble(vo.get("jshj"));
                    sumnum=sumnum+1;
                }
            }
        }
        TextView totalselectmny=view.findViewById(R.id.totalselectmny);
        TextView totalselectnum=view.findViewById(R.id.totalselectnum);
        totalselectmny.setText("￥"+ PubTools.format(summny,2));
        totalselectnum.setText(sumnum+"张");
    }

    /**
     * 合并票维护
     */
    private static class ViewHolderTitle extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {
        PJGroupRecyclerAdapter recyclerAdapter;
        ImageView fpjimgView;
        CheckBox expandView;
        TextView pjnameView;
        TextView totalmnyView;
        TextView totalnumView;
        Button delBtnView;
        /**
         * Finds the row's views once. The delete button's text is set from the menu name for the
         * two listed menu codes. Any other code keeps the layout's own text.
         */
        private ViewHolderTitle(View itemView, PJGroupRecyclerAdapter recyclerAdapter) {
            super(itemView);
            this.recyclerAdapter = recyclerAdapter;
            fpjimgView = itemView.findViewById(R.id.fpjimg);
            expandView = itemView.findViewById(R.id.expand);

            pjnameView=itemView.findViewById(R.id.fpjname);
            totalmnyView=itemView.findViewById(R.id.totalmny);
            totalnumView=itemView.findViewById(R.id.totalnum);
            delBtnView=itemView.findViewById(R.id.delete);
            String btnname = null;
            if (recyclerAdapter.getMenuVO().getMenucode().equals("HMH60200")) {
                btnname = "删除" + recyclerAdapter.getMenuVO().getMenuname();
            } else if (recyclerAdapter.getMenuVO().getMenucode().equals("HMH60210")) {
                btnname = "取消" + recyclerAdapter.getMenuVO().getMenuname();
            }
            if (!BillTools.isNull(btnname)) {
                delBtnView.setText(btnname);
            }

            expandView.setOnCheckedChangeListener(this);
            delBtnView.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The current adapter position is tagged just before forwarding, because a recycled
            // holder may now show a different row than when it was created.
            buttonView.setTag("E"+getAdapterPosition());
            recyclerAdapter.onCheckedChanged(buttonView, isChecked);
        }

        @Override
        public void onClick(View v) {
            // The tag is set on the delete button, which is the only view this listener is
            // attached to. The adapter's onClick then sees a Button and takes the delete branch.
            delBtnView.setTag("D"+getAdapterPosition());
            recyclerAdapter.onClick(v);
        }
    }

    private static class ViewHolderHead extends RecyclerView.ViewHolder {
        private LinearRepeatLayout headview;
        private Context context;
        /**
         * The activity fills the head layout once, when the holder is created. Binding later only
         * asks it to lay out again.
         */
        private ViewHolderHead(View itemView, Context context, String tabCode) {
            super(itemView);
            this.context = context;
            headview = itemView.findViewById(R.id.head_cardlayout);
            ((CardGroupRecyclerActivity) context).initHeadView(tabCode, headview);
        }
    }

    /**
     * 审批流程
     */
    private static class ViewHolderFlow extends RecyclerView.ViewHolder {
        /**
         * Views of one approval-flow row. They are found once and filled in onBindViewHolder().
         */
        TextView checkmansignView,checkmanView,approvestateView,dealtimeView,totaltimeView,checknoteView;
        private ViewHolderFlow(View itemView) {
            super(itemView);
            checkmansignView = itemView.findViewById(R.id.checkmansign);
            checkmanView = itemView.findViewById(R.id.checkman);
            approvestateView=itemView.findViewById(R.id.approvestate);
            dealtimeView=itemView.findViewById(R.id.dealtime);
            totaltimeView=itemView.findViewById(R.id.totaltime);
            checknoteView=itemView.findViewById(R.id.checknote);
        }
    }


    /**
     * 单据列表
     */
    private static class ViewHolderContent extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private AdapterView.OnItemClickListener itemClickListener;
        private CompoundButton.OnCheckedChangeListener itemCheckListener;
        private WebView webview;
        private CheckBox selectView;
        /**
         * The whole row is clickable and forwards to onItemClick() with a null parent. The
         * checkbox forwards with an "S" tag.
         */
        private ViewHolderContent(View itemView, AdapterView.OnItemClickListener itemClickListener, CompoundButton.OnCheckedChangeListener itemCheckListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            this.itemCheckListener = itemCheckListener;
            webview = itemView.findViewById(R.id.webview);
            itemView.setOnClickListener(this);
            selectView = itemView.findViewById(R.id.select);
            selectView.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(null,v,getAdapterPosition(),getItemId());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            buttonView.setTag("S"+getAdapterPosition());
            itemCheckListener.onCheckedChanged(buttonView,isChecked);
        }
    }
    private static class ViewHolderAction extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View.OnClickListener clickListener;
        private TextView actionview;
        private TextView totalview;
        private TextView curview;
        /**
         * Only the tv_action view is clickable. The adapter's onClick() takes the paging branch
         * for any view that is not a Button, and reads that view's tag as the GroupActionVO.
         */
        private ViewHolderAction(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            actionview = itemView.findViewById(R.id.tv_action);
            totalview = itemView.findViewById(R.id.totalnumber);
            curview = itemView.findViewById(R.id.curnumber);
            actionview.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            clickListener.onClick(v);
        }
    }
}
