/*
 * Backs a list screen where each row is a material line whose received quantities can be entered
 * in main and assistant units. Rows are held either as MaterialVO or as raw HashMaps, and getItem
 * turns a map into a fresh MaterialVO on every call; the first call for a map also records its
 * original nnum and nassistnum as oldnnum and oldnassistnum. getView binds a row and tags each
 * control with a type prefix plus the row position. onClick and onFocusChange decode that tag into
 * edittype and currentEditRow, which onTextChanged then uses to write entered amounts, totals and
 * the subtotal back into the backing list element. Selection changes and quantity edits end in
 * calcNumber, which refreshes the count and money totals in the hosting Activity.
 */
package hd.muap.pub.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.bill.CardMallActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MaterialHVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click, text, check and focus listener for every row, so each callback has to
 * recover its row and field from view tags and from the shared edit state held in the fields
 * below.
 */
public class MallSignAdpator extends BillListAdapter implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {
    protected LayoutInflater li;
    /**
     * The quantity box targeted by the last plus/minus press or focus gain; addNum and minusNum
     * read and write it.
     */
    protected EditText currentEditText = null;
    /**
     * Row whose edits onTextChanged applies; stays -1 until a field gets focus or a plus/minus
     * button is pressed, and onTextChanged does nothing while it is -1.
     */
    protected Integer currentEditRow = -1;
    protected ArrayList<TextView> priceList = new ArrayList<>();
    /**
     * Maps a position to the holder last bound to it by getView; because holders are recycled,
     * several positions may point at the same holder, which is why onBoSelectAll checks the
     * checkbox tag before using an entry.
     */
    HashMap<Integer, ViewHolder> viewHolderMap = new HashMap<Integer, ViewHolder>();
    ProgressDialog vPD = null;
    /**
     * First letter of the tag of the control being edited: N for main quantity, A for assistant
     * quantity, P for price, V for the note; onTextChanged branches on it.
     */
    protected String edittype = "";
    /**
     * This map and numMap hold the entered assistant and main quantities keyed by pk_material
     * rather than by position, so the numbers shown in a recycled row follow the material; a
     * missing key is shown as 0.0.
     */
    HashMap<String, Double> assnumMap = new HashMap<>();
    HashMap<String, Double> numMap = new HashMap<>();

    /**
     * Hands menu, context and rows to BillListAdapter and builds an inflater from the given
     * context.
     */
    public MallSignAdpator(MenuVO menu, Context con, ArrayList<Serializable> list) {
        super(menu, con, list);
        li = this.li;
        li = LayoutInflater.from(con);
        viewHolderMap.clear();
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are converted on each call, so callers in this class can cast the result to
        // MaterialVO.
        Object obj = list.get(position);
        return changeToMaterialVO((Serializable) obj);
    }

    /**
     * A MaterialVO element is returned as is; anything else is cast to a HashMap and copied into a
     * new MaterialVO, so changes made on the returned object are not kept for map rows and lasting
     * edits have to go into the map itself.
     */
    private Object changeToMaterialVO(Serializable obj) {
        if (!(obj instanceof MaterialVO)) {
            HashMap<String, Object> map = (HashMap<String, Object>) obj;
            MaterialVO vo = new MaterialVO();
            MaterialHVO headVO = new MaterialHVO();
            headVO.setPk_material(BillTools.getString(map.get("PK")));
            headVO.setCode(BillTools.getString(map.get("code")));
            headVO.setName(BillTools.getString(map.get("name")));
            headVO.setNprice(BillTools.getDouble(map.get("nqtorigtaxnetprice")));
            headVO.setMeasdoc_name(BillTools.getString(map.get("cunitid")));
            headVO.setCastunitid_name(BillTools.getString(map.get("castunitid")));
            headVO.setMaterialtype(BillTools.getString(map.get("type")));
            headVO.setMaterialspec(BillTools.getString(map.get("spec")));
            headVO.setFixedflag(BillTools.getString(map.get("fixedflag")));
            headVO.setVbmemo(BillTools.getString(map.get("vnotebody")));
            headVO.setNorigtaxmny(BillTools.getDouble(map.get("norigtaxmny")));
            // The main-unit rate is fixed at 1; hsl2 carries the assistant-per-main ratio used
            // when one quantity is derived from the other.
            headVO.setHsl(Double.valueOf(1));
            // vchangerate has the form a/b and gives hsl2 = b / a; for example "1/12" yields 12.0,
            // which later turns 2 main units into 24 assistant units. A value that does not split
            // into exactly two parts leaves hsl2 unset here.
            Object vchangerate = map.get("vchangerate");
            if (!BillTools.isNull(vchangerate)) {
                String[] split = vchangerate.toString().split("/");
                if (split.length == 2) {
                    Double rate = BillTools.getDouble(split[1]) / BillTools.getDouble(split[0]);
                    headVO.setHsl2(rate);
                }
            } else {
                headVO.setHsl2(Double.valueOf(1));
            }
            headVO.setDeptname(BillTools.getString(map.get("maclassnameN")));
            // A map without a select key counts as selected.
            if (!map.containsKey("select"))
                vo.setSelect("Y");
            else
                vo.setSelect(BillTools.getString(map.get("select")));

            // The first conversion copies nassistnum into oldnassistnum; later edits overwrite
            // nassistnum with the old value plus the entered amount, so the has-received label is
            // read from oldnassistnum to keep showing the figure as loaded rather than the edited
            // total.
            if (map.containsKey("oldnassistnum")) {
                if (map.get("nshouldassistnum") != null)
                    headVO.setNshouldassistnum("辅应收：" + BillTools.getString(map.get("nshouldassistnum")));
                else
                    headVO.setNshouldassistnum("辅应收：0");
                if (map.get("oldnassistnum") != null)
                    headVO.setNhasassistnum("辅已收：" + BillTools.getString(map.get("oldnassistnum")));
                else
                    headVO.setNhasassistnum("辅已收：0");
            } else {
                // Runs once per map: afterwards the oldnassistnum key exists, so the baseline is
                // not replaced by edited values on later conversions.
                map.put("oldnassistnum", map.get("nassistnum"));
                if (map.get("nshouldassistnum") != null)
                    headVO.setNshouldassistnum("辅应收：" + BillTools.getString(map.get("nshouldassistnum")));
                else
                    headVO.setNshouldassistnum("辅应收：0");
                if (map.get("nassistnum") != null)
                    headVO.setNhasassistnum("辅已收：" + BillTools.getString(map.get("nassistnum")));
                else
                    headVO.setNhasassistnum("辅已收：0");
            }

            // Same baseline capture for the main quantity: oldnnum keeps the original nnum that
            // onTextChanged adds the entered amount to.
            if (map.containsKey("oldnnum")) {
                if (map.get("nshouldnum") != null)
                    headVO.setNshouldnum("主应收：" + BillTools.getString(map.get("nshouldnum")));
                else
                    headVO.setNshouldnum("主应收：0");
                if (map.get("oldnnum") != null)
                    headVO.setNhasnum("主已收：" + BillTools.getString(map.get("oldnnum")));
                else
                    headVO.setNhasnum("主已收：0");
            } else {
                map.put("oldnnum", map.get("nnum"));
                if (map.get("nshouldnum") != null)
                    headVO.setNshouldnum("主应收：" + BillTools.getString(map.get("nshouldnum")));
                else
                    headVO.setNshouldnum("主应收：0");
                if (map.get("nnum") != null)
                    headVO.setNhasnum("主已收：" + BillTools.getString(map.get("nnum")));
                else
                    headVO.setNhasnum("主已收：0");
            }

            // The picture is looked up on the configured server by material code: the server URL,
            // then /appimg/, then the code and .png, so code M01 ends in /appimg/M01.png.
            String url = ClientEnvironment.getInstance().getUrl() + "/appimg/" + headVO.getCode() + ".png";
            headVO.setPictureurl(new String[]{url});
            vo.setHeadvo(headVO);
            obj = vo;
        }
        return obj;
    }


    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * 设置此adapter的数据集合，同时刷新adapter
     *
     * @param data
     */
    @Override
    public void setData(ArrayList<Serializable> data) {
        // Stores the given reference itself, so getList later returns this same list with the
        // edits written into its elements.
        this.list = data;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Widgets are looked up and listeners attached only when a new row view is inflated; a
        // recycled view gets its holder back from the view tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.mallsign_list_item, null);
            holder = new ViewHolder();
            holder.rselectView = (RelativeLayout) convertView.findViewById(R.id.rselect);
            holder.selectView = (CheckBox) convertView.findViewById(R.id.select);
            holder.rselectView.setOnClickListener(this);
            holder.selectView.setOnCheckedChangeListener(this);
            holder.imageView = (ImageView) convertView.findViewById(R.id.materialpic);
            holder.nameView = (TextView) convertView.findViewById(R.id.materialname);
            holder.zpflagView = (ImageView) convertView.findViewById(R.id.zpflag);
            holder.assnumView = (EditText) convertView.findViewById(R.id.assnum);
            holder.numView = (EditText) convertView.findViewById(R.id.num);

            holder.shouldnumView = (TextView) convertView.findViewById(R.id.shouldnum);
            holder.assshouldnumView = (TextView) convertView.findViewById(R.id.assshouldnum);
            holder.hasnumView = (TextView) convertView.findViewById(R.id.hasnum);
            holder.asshasnumView = (TextView) convertView.findViewById(R.id.asshasnum);
            holder.deptView = (TextView) convertView.findViewById(R.id.deptname);

            holder.assmeasView = (TextView) convertView.findViewById(R.id.assmeasname);
            holder.measView = (TextView) convertView.findViewById(R.id.measname);
            holder.priceView = (TextView) convertView.findViewById(R.id.materialprice);
            holder.vbnoteView = (EditText) convertView.findViewById(R.id.vbnote);
            holder.subTotalView = (TextView) convertView.findViewById(R.id.subtotal);
            holder.assnumView.setOnFocusChangeListener(this);
            holder.numView.setOnFocusChangeListener(this);
            holder.priceView.setOnFocusChangeListener(this);
            holder.vbnoteView.setOnFocusChangeListener(this);
            holder.materialassitnum = (TextView) convertView.findViewById(R.id.materialassitnum);
            holder.zpDetailView = (TextView) convertView.findViewById(R.id.zpdetail);
            holder.specView = (TextView) convertView.findViewById(R.id.materialspec);

            holder.assaddView = (Button) convertView.findViewById(R.id.assadd);
            holder.assminusView = (Button) convertView.findViewById(R.id.assminus);
            holder.addView = (Button) convertView.findViewById(R.id.add);
            holder.minusView = (Button) convertView.findViewById(R.id.minus);
            holder.assaddView.setOnClickListener(this);
            holder.assminusView.setOnClickListener(this);
            holder.addView.setOnClickListener(this);
            holder.minusView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Tags are rewritten on every bind because a recycled holder now belongs to this position;
        // the prefix names the control and the rest is the position, e.g. NN5 is the main quantity
        // box of row 5, which onFocusChange reads as edit type N and row 5.
        viewHolderMap.put(position, holder);
        holder.selectView.setTag("S" + position);//checkbox
        holder.assnumView.setTag("AN" + position); // 辅数量
        holder.numView.setTag("NN" + position);//主数量
        holder.assaddView.setTag("AA" + position);
        holder.assminusView.setTag("AM" + position);
        holder.addView.setTag("NA" + position);
        holder.minusView.setTag("NM" + position);
        holder.rselectView.setTag("R" + position);
        holder.priceView.setTag("PN" + position);
        holder.vbnoteView.setTag("VV" + position);

        //选中
        MaterialVO materialVO = (MaterialVO) getItem(position);

        String select = materialVO.getSelect();
        Boolean checked = false;
        if ("Y".equals(select)) {
            checked = true;
        }
        // The tag was set above first, so if this changes a recycled checkbox's state,
        // onCheckedChanged parses the new position rather than the old one.
        holder.selectView.setChecked(checked);


        // 标题
        holder.nameView.setText(materialVO.getHeadvo().getName());
        holder.specView.setText(materialVO.getHeadvo().getMaterialspec());
        // Gift rows: the flag and detail are hidden when the row has no body lines; otherwise each
        // body vo adds one line of the form buy N unit, get name N unit, joined by newlines.
        if (materialVO.getBodyvos() == null || materialVO.getBodyvos().length == 0) {
            holder.zpflagView.setVisibility(View.GONE);
            holder.zpDetailView.setVisibility(View.GONE);
        } else {
            holder.zpflagView.setVisibility(View.VISIBLE);
            holder.zpDetailView.setVisibility(View.VISIBLE);
            String zpmsg = "";
            for (int i = 0; i < materialVO.getBodyvos().length; i++) {
                zpmsg = zpmsg + "买 " + materialVO.getBodyvos()[i].getNsalenum() + " " + materialVO.getHeadvo().getMeasdoc_name() + " 赠  " + materialVO.getBodyvos()[i].getName() + " " + materialVO.getBodyvos()[i].getNnum() + " " + materialVO.getBodyvos()[i].getMeasdoc_name();
                if (i != materialVO.getBodyvos().length - 1) {
                    zpmsg = zpmsg + "\n";
                }
            }
            holder.zpDetailView.setText(zpmsg);
        }

        //数量

        holder.assnumView.removeTextChangedListener(this);
        // Together with assnumView above, the text listeners are detached while the fields are
        // filled so that binding does not run onTextChanged and write display values into whatever
        // row currentEditRow names.
        holder.numView.removeTextChangedListener(this);
        holder.priceView.removeTextChangedListener(this);
        holder.vbnoteView.removeTextChangedListener(this);
        holder.vbnoteView.setText(materialVO.getHeadvo().getVbmemo());
        holder.priceView.setText((materialVO.getHeadvo().getNprice() == null ? 0.0d : materialVO.getHeadvo().getNprice()) + "");
        holder.subTotalView.setText((materialVO.getHeadvo().getNorigtaxmny() == null ? 0.0d : materialVO.getHeadvo().getNorigtaxmny()) + "");
        // The quantity boxes show the amount being entered, not the running total; nothing entered
        // yet shows 0.0.
        Double pakagenum = assnumMap.get(materialVO.getHeadvo().getPk_material());
        if (pakagenum == null)
            pakagenum = 0d;
        holder.assnumView.setText("" + pakagenum);

        Double num = numMap.get(materialVO.getHeadvo().getPk_material());
        if (num == null)
            num = 0d;

        holder.numView.setText("" + num);

        holder.assmeasView.setText(materialVO.getHeadvo().getCastunitid_name());
        holder.measView.setText(materialVO.getHeadvo().getMeasdoc_name());

        holder.shouldnumView.setText(materialVO.getHeadvo().getNshouldnum());
        holder.hasnumView.setText(materialVO.getHeadvo().getNhasnum());
        holder.assshouldnumView.setText(materialVO.getHeadvo().getNshouldassistnum());
        holder.asshasnumView.setText(materialVO.getHeadvo().getNhasassistnum());
        holder.deptView.setText(materialVO.getHeadvo().getDeptname());

        // Listeners are re-attached only after all texts are set, so only user or button changes
        // reach onTextChanged.
        holder.assnumView.addTextChangedListener(this);
        holder.numView.addTextChangedListener(this);
        holder.priceView.addTextChangedListener(this);
        holder.vbnoteView.addTextChangedListener(this);


        // Images are fetched with disk and memory caching turned off, so every bind loads again; a
        // failed load shows default_pic and any exception is only printed.
        try {
            if (!BillTools.isNull(materialVO.getHeadvo().getPictureurl())) {
                String img_url = materialVO.getHeadvo().getPictureurl()[0];
                Glide.with(context).load(img_url)
                        .error(R.drawable.default_pic)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(holder.imageView);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return convertView;
    }

    @Override
    public ArrayList<Serializable> getList() {
        // Returns the backing list itself, which onTextChanged, onCheckedChanged and onBoSelectAll
        // have written into.
        return list;
    }

    /**
     * Caches a row's widgets; kept in the row view's tag and in viewHolderMap.
     */
    static class ViewHolder {
        RelativeLayout rselectView;
        CheckBox selectView;
        ImageView imageView;
        TextView specView;
        TextView nameView;
        ImageView zpflagView;
        EditText assnumView, numView;
        TextView shouldnumView;
        TextView assshouldnumView;
        TextView hasnumView;
        TextView asshasnumView;
        TextView deptView;
        TextView assmeasView;
        TextView measView;
        TextView materialassitnum;
        TextView priceView, zpDetailView;
        EditText vbnoteView;
        TextView subTotalView;
        Button assaddView, assminusView, addView, minusView;
    }

    /**
     * 处理主/辅数量的加减按钮及选中行的点击
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Button tags carry a two-letter prefix: NA/NM add to or subtract from the main box, AA/AM
        // the assistant box; the first letter becomes edittype so the resulting text change is
        // applied as a main or assistant quantity.
        if (v instanceof Button) {
            String tag = ((Button) v).getTag().toString();
            String type = "" + tag.substring(0, 2);

            int position = Integer.parseInt(tag.substring(2));
            edittype = "" + type.charAt(0);
            if (type.equals("NA")) {
                // currentEditText is set before addNum or minusNum, which read and write that box.
                currentEditText = viewHolderMap.get(position).numView;
                addNum(position);
            } else
                if (type.equals("AA")) {
                currentEditText = viewHolderMap.get(position).assnumView;
                addNum(position);
            } else if (type.equals("NM")) {
                currentEditText = viewHolderMap.get(position).numView;
                minusNum(position);
            } else if (type.equals("AM")) {
                currentEditText = viewHolderMap.get(position).assnumView;
                minusNum(position);
            }
        } else if (v instanceof RelativeLayout) {
            String tag = ((RelativeLayout) v).getTag().toString();
            String type = "" + tag.charAt(0);

            int position = Integer.parseInt(tag.substring(1));
            CheckBox check = (CheckBox) v.findViewById(R.id.select);
            if (check.isChecked()) {
                check.setChecked(false);
            } else
                check.setChecked(true);

        }
    }

    /**
     * Adds one to the box: empty text becomes 1, 2.5 becomes 3.5. currentEditRow is set before
     * setText because setText fires onTextChanged, which writes the new value into that row.
     */
    private void addNum(int position) {

        String text = currentEditText.getText().toString();
        Double num = 1d;
        if (text != null && text.length() > 0) {
            num = Double.parseDouble(text) + 1;
        }
        currentEditRow=position;
        currentEditText.setText("" + PubTools.format(num, 2));
        // After the data is updated, a CardMallActivity host is told about the change with a
        // freshly converted MaterialVO.
        if (context instanceof CardMallActivity) {
            MaterialVO materialVO = (MaterialVO) getItem(position);
            ((CardMallActivity) context).onBoNumChange(materialVO);
        }
    }

    private void minusNum(int position) {
        String text = currentEditText.getText().toString();
        // Empty text counts as 0, the same as in addNum. A result below zero is rejected and the
        // box is left unchanged, so 0 cannot go to -1.
        Double num = -1d;
        if (text != null && text.length() > 0) {
            num = Double.parseDouble(text) - 1;
        }
        if (num < 0) {
           return;
        }
        // As in addNum, the row is set before setText so the triggered onTextChanged updates the
        // right element.
        currentEditRow=position;
        currentEditText.setText("" + PubTools.format(num, 2));
        if (context instanceof CardMallActivity) {
            MaterialVO materialVO = (MaterialVO) getItem(position);
            ((CardMallActivity) context).onBoNumChange(materialVO);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * 文本变化时更新数量、单价或备注，数量变化时重新计算小计
     *
     * @param s      变化的文本，如果是数量则相对原来是数量的累加
     * @param start
     * @param before
     * @param count
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


        // Only acts after a field gains focus or a button is pressed; text set during binding is
        // not seen because the listeners are detached then.
        if (currentEditRow != -1) {
            MaterialVO materialVO = (MaterialVO) getItem(currentEditRow);
            if (edittype.equals("N") || edittype.equals("A")) {
                try {
                    // Main quantity: the stored nnum is the baseline plus the entered amount, and
                    // the subtotal is priced on that total; with oldnnum 3, entry 2 and price 5,
                    // nnum is 5 and norigtaxmny 25.
                    if (edittype.equals("N")) {
                        BillTools.setAttributeValue(list.get(currentEditRow), "inputnum", Double.parseDouble(s.toString()));
                        Double oldnnum = BillTools.getDouble(BillTools.getAttributeValue(list.get(currentEditRow), "oldnnum"));
                        Double nnum = oldnnum + Double.parseDouble(s.toString());
                        BillTools.setAttributeValue(list.get(currentEditRow), "nnum", nnum);
                        numMap.put(materialVO.getHeadvo().getPk_material(), Double.parseDouble(s.toString()));
                        Double subtotal = nnum * materialVO.getHeadvo().getNprice();
                        viewHolderMap.get(currentEditRow).subTotalView.setText("" + PubTools.format(subtotal, 2));
                        BillTools.setAttributeValue(list.get(currentEditRow), "norigtaxmny", subtotal);
                        // When the rate is fixed or both unit names match, the assistant amount
                        // follows from hsl2; with hsl2 12 an entry of 2 writes inputassnum 24 and
                        // nassistnum as oldnassistnum plus 24.
                        if ("Y".equals(materialVO.getHeadvo().getFixedflag()) || materialVO.getHeadvo().getMeasdoc_name().equals(materialVO.getHeadvo().getCastunitid_name())) {
                            Double inputassnum = materialVO.getHeadvo().getHsl2() * Double.parseDouble(s.toString());
                            Double oldnassistnum = BillTools.getDouble(BillTools.getAttributeValue(list.get(currentEditRow), "oldnassistnum"));
                            BillTools.setAttributeValue(list.get(currentEditRow), "nassistnum", oldnassistnum + inputassnum);
                            BillTools.setAttributeValue(list.get(currentEditRow), "inputassnum", inputassnum);

                            assnumMap.put(materialVO.getHeadvo().getPk_material(), inputassnum);
                            // The assistant box is updated with its listener detached so this
                            // programmatic change does not re-enter onTextChanged.
                            viewHolderMap.get(currentEditRow).assnumView.removeTextChangedListener(this);
                            viewHolderMap.get(currentEditRow).assnumView.setText("" + inputassnum);
                            viewHolderMap.get(currentEditRow).assnumView.addTextChangedListener(this);
                        }

                    } else if (edittype.equals("A")) {
                        BillTools.setAttributeValue(list.get(currentEditRow), "inputassnum", Double.parseDouble(s.toString()));
                        Double oldnassistnum = BillTools.getDouble(BillTools.getAttributeValue(list.get(currentEditRow), "oldnassistnum"));
                        Double nassistnum = oldnassistnum + Double.parseDouble(s.toString());
                        BillTools.setAttributeValue(list.get(currentEditRow), "nassistnum", nassistnum);
                        BillTools.setAttributeValue(list.get(currentEditRow), "inputassnum", Double.parseDouble(s.toString()));
                        assnumMap.put(materialVO.getHeadvo().getPk_material(), Double.parseDouble(s.toString()));

                        if ("Y".equals(materialVO.getHeadvo().getFixedflag()) || materialVO.getHeadvo().getMeasdoc_name().equals(materialVO.getHeadvo().getCastunitid_name())) {
                            Double inputnnum = Double.parseDouble(s.toString()) / materialVO.getHeadvo().getHsl2();
                            Double oldnnum = BillTools.getDouble(BillTools.getAttributeValue(list.get(currentEditRow), "oldnnum"));
                            Double nnum = oldnnum + inputnnum;
                            BillTools.setAttributeValue(list.get(currentEditRow), "nnum", nnum);
                            BillTools.setAttributeValue(list.get(currentEditRow), "inputnum", inputnnum);
                            numMap.put(materialVO.getHeadvo().getPk_material(), inputnnum);
                            viewHolderMap.get(currentEditRow).numView.removeTextChangedListener(this);
                            viewHolderMap.get(currentEditRow).numView.setText("" + inputnnum);
                            viewHolderMap.get(currentEditRow).numView.addTextChangedListener(this);

                            Double subtotal = nnum * materialVO.getHeadvo().getNprice();
                            viewHolderMap.get(currentEditRow).subTotalView.setText("" + PubTools.format(subtotal, 2));
                            BillTools.setAttributeValue(list.get(currentEditRow), "norigtaxmny", subtotal);
                        }
                    }
                    // Text that does not parse, such as an emptied box, throws before this point,
                    // so the row data and totals keep their last values.
                    calcNumber();
                } catch (Exception e) {
                    PubTools.dealException(e);
                }
            } else if (edittype.equals("P")) {
                try {
                    BillTools.setAttributeValue(list.get(currentEditRow), "nqtorigtaxnetprice", Double.parseDouble(s.toString()));
                } catch (Exception e) {
                    PubTools.dealException(e);
                }
            } else if (edittype.equals("V")) {
                try {
                    materialVO.getHeadvo().setVbmemo(s.toString());
                    BillTools.setAttributeValue(list.get(currentEditRow), "vnotebody", s.toString());
                } catch (Exception e) {
                    PubTools.dealException(e);
                }
            }

        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus makes this box the edit target: its tag gives the type letter and row, and
        // the cursor is moved to the end of the current text.
        if (hasFocus && v instanceof EditText) {
            String tag = ((EditText) v).getTag().toString();
            String type = "" + tag.substring(0, 2);
            int position = Integer.parseInt(tag.substring(2));
            edittype = "" + type.charAt(0);
            currentEditText = (EditText) v;
            currentEditRow = position;
            currentEditText.setSelection(currentEditText.getText().toString().length());

        }

    }

    /**
     * Bound rows are changed through their checkbox so onCheckedChanged does its usual handling;
     * the tag test skips holders that have been recycled to another position.
     */
    public void onBoSelectAll(boolean checked) {
        for (int i = 0; i < getCount(); i++) {
            // Positions without a holder currently bound to them are updated in the data only.
            ViewHolder holder = viewHolderMap.get(i);
            if (holder != null && ("S" + i).equals(holder.selectView.getTag())) {
                holder.selectView.setChecked(checked);
            } else {
                try {
                    // select drives the display and totals; vostatus is set to 1 or 0 alongside
                    // it.
                    BillTools.setAttributeValue(list.get(i), "select", checked ? "Y" : "N");
                    BillTools.setAttributeValue(list.get(i), "vostatus", checked ? 1 : 0);
                } catch (Exception e) {
                    PubTools.dealException(e);
                }
            }

        }
        // One recount after the loop covers the rows updated only in the data.
        calcNumber();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // calcNumber runs before vostatus is written; it reads only the select flag, which this
        // method does not write.
        super.onCheckedChanged(buttonView, isChecked);
        calcNumber();
        // The checkbox tag is S plus the position, so the number starts at index 1.
        int position = Integer.parseInt(buttonView.getTag().toString().substring(1));
        int status = 1;
        if (!isChecked)
            status = 0;
        try {
            BillTools.setAttributeValue(list.get(position), "vostatus", status);
        } catch (Exception e) {
            PubTools.dealException(e);
        }


    }

    /**
     * Counts rows whose select is Y and sums their norigtaxmny; e.g. three rows with two selected
     * at 10.5 and 4 show 3, 2 and a total of 14.5 formatted to two decimals with a ￥ prefix.
     */
    private void calcNumber() {
        //统计选中明细的条数并计算合计金额
        int count = 0;
        Double totalmoney = 0d;
        for (int i = 0; i < getCount(); i++
                ) {
            MaterialVO materialVO = (MaterialVO) getItem(i);
            String s = materialVO.getSelect();
            if (s != null && s.toString().equals("Y")) {
                count++;
                totalmoney = totalmoney + materialVO.getHeadvo().getNorigtaxmny();
            }
        }
        // The context has to be an Activity whose layout holds these three total views.
        TextView ysView = (TextView) ((Activity) getContext()).findViewById(R.id.tv_total_ys);
        TextView rsView = (TextView) ((Activity) getContext()).findViewById(R.id.tv_total_rs);
        ysView.setText("" + getCount());
        rsView.setText("" + count);
        TextView totalmnyView = (TextView) ((Activity) getContext()).findViewById(R.id.tv_totalmny);
        totalmnyView.setText("￥" + PubTools.format(totalmoney, 2));
    }
}
