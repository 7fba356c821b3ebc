/*
 * Flattens one bill into a single list of mixed objects for a RecyclerView: a head card per head
 * tab, then for each body menu a title, its first rows and a load-more row, then the approval flow
 * notes. getItemViewType maps each object's class to a view type, and onCreateViewHolder and
 * onBindViewHolder build and fill the matching holder. Head tabs each get their own view type so
 * their holders know which tab to lay out. Row taps and load-more taps come back to this adapter,
 * which hands them to the hosting CardGroupRecyclerActivity. update pages further rows in place
 * from aggVO, or asks the activity to fetch more once the local rows are used up.
 */
package hd.muap.pub.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.bill.CardGroupRecyclerActivity;
import hd.muap.ui.view.LinearRepeatLayout;
import hd.muap.vo.pub.bill.BillData;
import hd.muap.vo.pub.bill.BillGroupHeadVO;
import hd.muap.vo.pub.bill.BillGroupRecyclerVO;
import hd.muap.vo.pub.bill.GroupActionVO;
import hd.vo.muap.approve.WorkFlowNoteInfoListVO;
import hd.vo.muap.approve.WorkFlowNoteInfoVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分组列表对RecyclerView的适配器
 */
public class BillGroupRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Body menus, one section each; when null, no body sections are added.
     */
    private MenuListVO menuListVO = null;
    /**
     * The bill whose head data and body tables are shown; body rows are read from it by tab code.
     */
    private BillVO aggVO = null;
    /**
     * The flat list behind the adapter; an element's class decides its view type: String title,
     * BillGroupHeadVO head, BillGroupRecyclerVO body row, GroupActionVO load-more row,
     * WorkFlowNoteInfoVO flow note.
     */
    private List<Object> objects = null;
    /**
     * Head tab i uses view type HEAD + i (10, 11, ...), which stays above the fixed types 1 to 4;
     * onCreateViewHolder relies on this for its viewType >= HEAD test.
     */
    private int HEAD = 10, ITEM_TITLE = 1, ITEM_CONTENT = 2, FLOW_CONTENT = 3, ACTION_BUTTON = 4;
    private WorkFlowNoteInfoListVO wfNoteInfoListVOs = null;
    /**
     * Page size: the number of rows shown per body section at first, and the number added by each
     * update.
     */
    private Integer num = 10;
    private Boolean fromMsg = false;
    private BillData billData = null;

    /**
     * Maps each head view type to its tab code, so a head holder created for a view type knows
     * which tab to lay out.
     */
    private HashMap<Integer, String> headViewTypeTabCodeMap = new HashMap<Integer, String>();
    protected Context context;

    public BillGroupRecyclerAdapter(Context context, Boolean fromMsg, BillData billData, MenuListVO menuListVO, BillVO aggVO, WorkFlowNoteInfoListVO wfNoteInfoListVOs) {
        super();
        this.context = context;
        this.fromMsg = fromMsg;
        this.billData = billData;
        this.menuListVO = menuListVO;
        this.aggVO = aggVO;
        this.wfNoteInfoListVOs = wfNoteInfoListVOs;
        initData();
    }

    //页面显示的数据
    private void initData() {
        this.objects = new ArrayList<>();
        //添加主页卡数据
        for(int i = 0; i<billData.getHeadTabCodeList().size(); i++){
            String tabCode = billData.getHeadTabCodeList().get(i);
            // The first head tab gets no title row; each later tab is preceded by its display
            // name, e.g. tabs A and B give [head A, name B, head B].
            if(i != 0){
                this.objects.add(billData.getHeadTabCodeNameMap().get(tabCode));
            }
            BillGroupHeadVO ghVO = new BillGroupHeadVO();
            ghVO.setTabCode(tabCode);
            ghVO.setVo(aggVO);
            ghVO.setViewType(HEAD + i);
            headViewTypeTabCodeMap.put(ghVO.getViewType(), tabCode);
            this.objects.add(ghVO);
        }
        /**
         * 添加表体数据
         */
        if (this.menuListVO != null) {
            for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
                MenuVO menuVO = menuListVO.getMenuVOs()[i];
                this.objects.add(menuVO.getMenuname());
                HashMap<String, Object>[] bodyVOs = null;
                if (aggVO != null) {
                    // The body table is found by the part of the menu code after the first
                    // underscore (see getTabCode).
                    bodyVOs = aggVO.getTableVO(getTabCode(menuVO.getMenucode()));
                }
                List<BillGroupRecyclerVO> tmplist = new ArrayList<>();
                // A menu with no rows still keeps its title row but gets no rows and no load-more
                // row.
                if (bodyVOs != null && bodyVOs.length > 0) {
                    // Only the first num rows go in at first; e.g. 25 rows with num 10 add rows 0
                    // to 9.
                    for (int j = 0; j < bodyVOs.length && j < num; j++) {
                        BillGroupRecyclerVO vo = new BillGroupRecyclerVO();
                        vo.setMenuVO(menuVO);
                        vo.setVo(bodyVOs[j]);
                        this.objects.add(vo);
                    }
                    // A load-more row is added only when rows exceed num; exactly 10 rows give
                    // none. With 25 rows it starts at page 1 with a total of 25.
                    if (bodyVOs.length > num) {
                        GroupActionVO actionVO = new GroupActionVO();
                        actionVO.setMenuVO(menuVO);
                        actionVO.setPagenum(1);
                        actionVO.setTotalcount(bodyVOs.length);
                        this.objects.add(actionVO);
                    }
                }
            }
        }
        /**
         * 添加流程数据
         */
        if (wfNoteInfoListVOs != null && wfNoteInfoListVOs.getWfNoteInfoVOs() != null) {
            // The flow section has a fixed title and is added only when the note array is present.
            this.objects.add("流程");
            // An empty total time on the first note is replaced by a zero duration text so the row
            // never shows blank.
            if(BillTools.isNull(wfNoteInfoListVOs.getWfNoteInfoVOs()[0].getTotaltime())){
                wfNoteInfoListVOs.getWfNoteInfoVOs()[0].setTotaltime("0天0时0分0秒");
            }
            for (int i = 0; i < wfNoteInfoListVOs.getWfNoteInfoVOs().length; i++) {
                this.objects.add(wfNoteInfoListVOs.getWfNoteInfoVOs()[i]);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        if (viewType == ITEM_TITLE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aty_group_title, parent, false);
            holder = new ViewHolderTitle(view);
        } else if (viewType == ITEM_CONTENT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false);
            holder = new ViewHolderContent(view, this);
        } else if (viewType == FLOW_CONTENT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_linkapprove_list_item, parent, false);
            holder = new ViewHolderFlow(view);
        } else if (viewType >= HEAD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardheadview, parent, false);
            // The tab code found for this view type goes to the holder, which has the activity
            // build that tab's head view.
            holder = new ViewHolderHead(view, context, headViewTypeTabCodeMap.get(viewType));
        } else if (viewType == ACTION_BUTTON) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aty_group_action, parent, false);
            holder = new ViewHolderAction(view, this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderTitle) {
            ViewHolderTitle h = (ViewHolderTitle) holder;
            h.titleview.setText(getItem(position).toString());
        } else if (holder instanceof ViewHolderContent) {
            ViewHolderContent h = (ViewHolderContent) holder;
            BillGroupRecyclerVO groupRecyclerVO = (BillGroupRecyclerVO) getItem(position);
            try{
                MenuVO menuVO = groupRecyclerVO.getMenuVO();
                // A cached template with "@" placeholders is filled in directly; a missing
                // template, or one with no "@", falls back to default HTML built from the tab's
                // card-visible items.
                String str = VOTableCache.getListHtmlTemplet(menuVO, fromMsg);
                if (BillTools.isNull(str) || !str.contains("@")) {
                    String menucode = menuVO.getMenucode();
                    int index = menucode.indexOf("_");
                    // Same tab code rule as getTabCode: the text after the first underscore.
                    String tabcode = menucode.substring(index + 1);
                    BillItem[] bodyitems = billData.getTabItem(tabcode);
                    int count = 0;
                    StringBuffer strbuf = new StringBuffer();
                    for (int i = 0; i < bodyitems.length; i++) {
                        if (bodyitems[i].getIscardshow() != null && bodyitems[i].getIscardshow() == true) {
                            Object value = BillTools.getAttributeValue(groupRecyclerVO.getVo(), bodyitems[i].getItemcode());
                            // The row's value is stored on the shared BillItem first, and then its
                            // show value is read back for this row.
                            bodyitems[i].setValue(value);
                            // Names and values are HTML-encoded so characters such as < and &
                            // appear as text rather than as markup.
                            String itemname1 = TextUtils.htmlEncode(BillTools.getString(bodyitems[i].getItemname()));
                            String itemvalue1 = TextUtils.htmlEncode(BillTools.getString(bodyitems[i].getShowValue()));
                            String sstr = "<p style=\"margin:4px\">\n" +
                                    "<span style=\"font-size:12px;line-height:1;\">" + itemname1 + "：</span>" +
                                    "<span style=\"font-size:12px;color:#999999;line-height:1;\">" + itemvalue1 + "</span>\n" +
                                    "</p>";
                            strbuf.append(sstr);
                            count++;
                            // The default layout shows at most three card-visible items per row.
                            if (count == 3) {
                                break;
                            }
                        }
                    }
                    str = strbuf.toString();
                    h.webview.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
                } else {
                    // Placeholders have the form @code@, so after splitting on "@" the codes sit
                    // at the odd indices, e.g. "<b>@name@</b>@qty@" splits into ["<b>", "name",
                    // "</b>", "qty"] and indices 1 and 3 are replaced.
                    String[] split = str.split("@");
                    for (int i = 1; i < split.length; i += 2) {
                        Object value = BillTools.getAttributeValue(groupRecyclerVO.getVo(), split[i]);
                        String showValue = TextUtils.htmlEncode(BillTools.getString(value));
                        str = str.replace("@" + split[i] + "@", showValue);
                    }
                    h.webview.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
                }
            }catch (Exception e) {
                // Template or value errors appear as a toast; the row's WebView is not loaded on
                // that path.
                ToastUtil.showToast(context, PubTools.dealException(e));
            }
        } else if (holder instanceof ViewHolderFlow) {
            ViewHolderFlow h = (ViewHolderFlow) holder;
            WorkFlowNoteInfoVO infoVO = (WorkFlowNoteInfoVO) getItem(position);
            String shortname;
            // The avatar text for a three-character name drops the first character ("ABC" gives
            // "BC"). Otherwise it is up to the first two characters.
            if(infoVO.getCheckname().length() == 3){
                shortname = infoVO.getCheckname().substring(1);
            }else{
                shortname = infoVO.getCheckname().substring(0, Math.min(2, infoVO.getCheckname().length()));
            }
            h.checkmansignView.setText(shortname);
            h.checkmanView.setText(infoVO.getCheckname());
            h.approvestateView.setText(infoVO.getApprovestate());
            h.dealtimeView.setText(infoVO.getDealdate());
            h.totaltimeView.setText(infoVO.getTotaltime());
            h.checknoteView.setText(infoVO.getChecknote());
            // The connecting line is shown only when the next item is also a flow note, so the
            // last note has none; the first check keeps position + 1 inside the list.
            if (position != getItemCount() - 1 && getItem(position + 1) instanceof WorkFlowNoteInfoVO) {
                h.linklineView.setVisibility(View.VISIBLE);
            } else {
                h.linklineView.setVisibility(View.GONE);
            }
        } else if(holder instanceof ViewHolderHead){
            ViewHolderHead h = (ViewHolderHead) holder;
            // The head content is built once, when the holder is created, so binding only requests
            // a new layout.
            h.headview.requestLayout();
        } else if (holder instanceof ViewHolderAction) {
            ViewHolderAction h = (ViewHolderAction) holder;
            GroupActionVO actionVO = (GroupActionVO) getItem(position);
            // Shows how many rows are loaded, e.g. page 1 of 25 gives 10, page 2 gives 20, page 3
            // gives min(30, 25) = 25.
            int curnum = Math.min(actionVO.getPagenum() * num, actionVO.getTotalcount());
            // The tag carries the action object so the adapter's onClick knows which section to
            // extend.
            h.actionview.setTag(actionVO);
            h.curview.setText("当前" + curnum + "条");
            h.totalview.setText("共" + actionVO.getTotalcount() + "条");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A head item returns its own stored view type (HEAD + tab index) rather than a fixed one.
        return objects.get(position) instanceof String ? ITEM_TITLE :
                objects.get(position) instanceof BillGroupRecyclerVO ? ITEM_CONTENT :
                        objects.get(position) instanceof WorkFlowNoteInfoVO ? FLOW_CONTENT :
                                objects.get(position) instanceof BillGroupHeadVO ? ((BillGroupHeadVO)objects.get(position)).getViewType() :
                                        objects.get(position) instanceof GroupActionVO ? ACTION_BUTTON : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return (objects == null ? 0 : objects.size());
    }

    /**
     * Returns the text after the first underscore, e.g. "X_Y_Z" gives "Y_Z"; with no underscore,
     * indexOf gives -1, so the whole code comes back.
     */
    protected String getTabCode(String menucode) {
        int index = menucode.indexOf("_") + 1;
        String tabcode = menucode.substring(index);
        return tabcode;
    }

    protected Object getItem(int pos) {
        return objects.get(pos);
    }

    private static class ViewHolderTitle extends RecyclerView.ViewHolder {
        private TextView titleview;

        private ViewHolderTitle(View itemView) {
            super(itemView);
            titleview = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }

    private static class ViewHolderContent extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AdapterView.OnItemClickListener itemClickListener;
        private WebView webview;

        private ViewHolderContent(View itemView, AdapterView.OnItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            webview = (WebView) itemView.findViewById(R.id.webview);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // No AdapterView exists here, so parent is null; the adapter position lets onItemClick
            // find the row object.
            itemClickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
        }
    }

    private static class ViewHolderFlow extends RecyclerView.ViewHolder {
        TextView checkmansignView;
        TextView checkmanView;
        TextView approvestateView;
        TextView dealtimeView;
        TextView totaltimeView;
        TextView checknoteView;
        TextView linklineView;

        private ViewHolderFlow(View itemView) {
            super(itemView);
            checkmansignView = (TextView) itemView.findViewById(R.id.checkmansign);
            checkmanView = (TextView) itemView.findViewById(R.id.checkman);
            approvestateView = (TextView) itemView.findViewById(R.id.approvestate);
            dealtimeView = (TextView) itemView.findViewById(R.id.dealtime);
            totaltimeView = (TextView) itemView.findViewById(R.id.totaltime);
            checknoteView = (TextView) itemView.findViewById(R.id.checknote);
            linklineView = (TextView) itemView.findViewById(R.id.linkline);
        }
    }

    private static class ViewHolderHead extends RecyclerView.ViewHolder{
        private LinearRepeatLayout headview;
        private Context context;

        /**
         * Casts the context to CardGroupRecyclerActivity and has it fill the head layout for this
         * tab, so the adapter must be created with that activity as its context.
         */
        private ViewHolderHead(View itemView, Context context,  String tabCode) {
            super(itemView);
            this.context = context;
            headview = (LinearRepeatLayout) itemView.findViewById(R.id.head_cardlayout);
            ((CardGroupRecyclerActivity)context).initHeadView(tabCode, headview);
        }
    }

    /**
     * 加载更多
     */
    private static class ViewHolderAction extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView actionview;
        private TextView totalview;
        private TextView curview;
        private View.OnClickListener clickListener;

        private ViewHolderAction(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            actionview = (TextView) itemView.findViewById(R.id.tv_action);
            totalview = (TextView) itemView.findViewById(R.id.totalnumber);
            curview = (TextView) itemView.findViewById(R.id.curnumber);

            actionview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwards the clicked action view, whose tag holds the GroupActionVO, to the
            // adapter's onClick.
            clickListener.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only content holders call this, so the item at this position is always a body row
        // object.
        BillGroupRecyclerVO vo = (BillGroupRecyclerVO) getItem(position);
        ((CardGroupRecyclerActivity) context).showBodyCardData(vo);
    }

    @Override
    public void onClick(View v) {
        GroupActionVO actionVO = (GroupActionVO) v.getTag();
        update(actionVO);
    }

    private void onLoadMore(GroupActionVO actionVO, int pagenum) {
        // Outside CardGroupRecyclerActivity the request for more rows is dropped.
        if (context instanceof CardGroupRecyclerActivity) {
            ((CardGroupRecyclerActivity) context).onLoadMore(actionVO, pagenum);
        }
    }

    public void update(GroupActionVO actionVO) {
        // Pages in further local rows for one section. E.g. 25 rows at page 1: start 10, end 20,
        // so rows 10 to 19 are added and the page becomes 2; then 20 to 25, page 3; then start 30
        // > end 25 gives the no-more toast.
        HashMap<String, Object>[] bodyVOs = aggVO.getTableVO(getTabCode(actionVO.getMenuVO().getMenucode()));
        int start = actionVO.getPagenum() * num;
        int end = Math.min((actionVO.getPagenum() + 1) * num, bodyVOs.length);
        int index = objects.indexOf(actionVO);

        if (start < end) {
            for (int i = start; i < end; i++) {
                BillGroupRecyclerVO vo = new BillGroupRecyclerVO();
                vo.setMenuVO(actionVO.getMenuVO());
                vo.setVo(bodyVOs[i]);
                // Each row is inserted where the action row stood, and index moves past it, so the
                // rows keep their order and the action row ends up after them.
                objects.add(index, vo);
                notifyItemInserted(index);
                index++;
            }
            // The total is reread from the current table, and notifyItemChanged at the action
            // row's new index redraws its counts.
            actionVO.setTotalcount(bodyVOs.length);
            actionVO.setPagenum(actionVO.getPagenum() + 1);
            notifyItemChanged(index);
        } else if (start == end) {
            onLoadMore(actionVO, actionVO.getPagenum() + 1);
        } else {
            ToastUtil.showToast(context, "没有更多数据");
        }
    }

}
