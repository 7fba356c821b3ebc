/*
 * Renders each confirmed-order item as a row showing name, spec, gift flag, unit price, amount,
 * quantities, remark and picture. getView treats each list element as a MaterialVO, fetches its
 * assist data from TrolleyMan and fills a recycled ViewHolder. The list is handed to
 * BillListAdapter, but getCount, getItem and getList read this class's own field. setData swaps
 * that field and then calls notifyDataSetChanged. A list element that is not a MaterialVO makes
 * getView throw ClassCastException.
 */
package hd.muap.pub.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 确认订单商品列表适配器
 */

public class OrderConfirmListAdpator extends BillListAdapter {




    protected LayoutInflater li;// 子layout
    protected ArrayList<Serializable> list;// 数据集合
    protected Context context;
    ProgressDialog vPD = null;

    public OrderConfirmListAdpator(MenuVO menuVO, Context context, ArrayList<Serializable> list) {
        super(menuVO, context, list);
        this.list = list;
        // LayoutInflater.from is static, so calling it through li works even while li is still
        // null.
        li = li.from(context);

        this.context = context;

    }

    @Override
    public int getCount() {

        // A null list gives zero rows, so setData(null) empties the view instead of crashing.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {

        return list.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to it appear after the
     * next notify.
     */
    public void setData(ArrayList<Serializable> list1) {
         this.list =  list1;
        this.notifyDataSetChanged();
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A null convertView means a new row: the view lookups run once and are cached in the tag
        // for reuse.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.orderconfirm_list_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.materialpic);
            holder.nameView = (TextView) convertView.findViewById(R.id.materialname);
            holder.zpflagView = (ImageView) convertView.findViewById(R.id.zpflag);
            holder.numView = (TextView) convertView.findViewById(R.id.num);
            holder.priceView = (TextView) convertView.findViewById(R.id.materialprice);
            holder.materialassitnum = (TextView)convertView.findViewById(R.id.materialassitnum);
            holder.materialassitnum2 = (TextView)convertView.findViewById(R.id.materialassitnum2);
            holder.specView = (TextView) convertView.findViewById(R.id.materialspec);
            holder.moneyView = (TextView) convertView.findViewById(R.id.money);
            holder.vbnoteView = (EditText) convertView.findViewById(R.id.vbnote);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MaterialVO materialVO = (MaterialVO) list.get(position);
        MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
        holder.nameView.setText(materialVO.getHeadvo().getName());
        if (!BillTools.isNull(materialVO.getHeadvo().getMaterialspec())) {
            holder.specView.setText(materialVO.getHeadvo().getMaterialspec());
        }else {

            holder.specView.setText("");
        }

        // The gift flag shows only when the item has a non-empty body array.
        if (materialVO.getBodyvos()!=null &&materialVO.getBodyvos().length!=0){
            holder.zpflagView.setVisibility(View.VISIBLE);
        }else{
            holder.zpflagView.setVisibility(View.GONE);
        }

        //单价：有辅助信息单价时按换算率折算，否则取商品上的报价

        Double price = materialVO.getHeadvo().getNprice();
        // An assist price is turned into a per-unit price by dividing by the conversion rate and
        // rounding half-up to 2 places, e.g. 10 / 3 = 3.333… gives 3.33.
        if (mAssistVO.getNprice()!=null){
            price = mAssistVO.getNprice()/materialVO.getHeadvo().getHsl();
            price= BigDecimal.valueOf(price).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        }
        // By default the amount uses the total assist quantity; a non-empty total quantity then
        // takes over.
        Double money = BillTools.getDouble(price) * mAssistVO.getTotalassistnum();

        if (!BillTools.isNull(mAssistVO.getTotalnum())){
            money = BillTools.getDouble(price) * mAssistVO.getTotalnum();
        }

        //定价单位是辅计量单位时按辅数量计价，是主计量单位时按数量计价
        if (!BillTools.isNull(materialVO.getHeadvo().getCqtunitid())){
            // The pricing unit picks the quantity. If it matches the assist unit, the total assist
            // quantity is used. If it matches the main unit, the total quantity is used when set.
            // Any other unit keeps the earlier amount. E.g. price 3.33 with assist qty 2 gives
            // 6.66, and with qty 6 gives 19.98.
            if (materialVO.getHeadvo().getCqtunitid().equals(materialVO.getHeadvo().getCastunitid())){

                money = BillTools.getDouble(price) * mAssistVO.getTotalassistnum();

            }else if (materialVO.getHeadvo().getCqtunitid().equals(materialVO.getHeadvo().getPk_measdoc())){
                if (!BillTools.isNull(mAssistVO.getTotalnum()))
                   money  = BillTools.getDouble(price)* mAssistVO.getTotalnum();
            }
        }
        holder.moneyView.setText("金额:¥" + PubTools.format(money, 2));
        if(price!=null){
            holder.priceView.setVisibility(View.VISIBLE);
        }else{
            holder.priceView.setVisibility(View.GONE);
        }
        // A null price prints as 0, though the view was just hidden in that case.
        holder.priceView.setText("单价:￥" + ( price==null?0:price));
        holder.materialassitnum.setText(mAssistVO.getTotalassistnum() + " " + materialVO.getHeadvo().getCastunitid_name());
        holder.materialassitnum2.setText(mAssistVO.getTotalnum() + " " + materialVO.getHeadvo().getMeasdoc_name());

        // Hides the assist quantity when the sales unit name equals the assist unit name. The next
        // check does the same for the main quantity.
        if (materialVO.getHeadvo().getCsaleunitid_name() != null
                && materialVO.getHeadvo().getCsaleunitid_name().equals(materialVO.getHeadvo().getCastunitid_name())){
            holder.materialassitnum.setVisibility(View.GONE);
        }else{
            holder.materialassitnum.setVisibility(View.VISIBLE);
        }
        if (materialVO.getHeadvo().getCsaleunitid_name() != null
                && materialVO.getHeadvo().getCsaleunitid_name().equals(materialVO.getHeadvo().getMeasdoc_name())){
            holder.materialassitnum2.setVisibility(View.GONE);
        }else{
            holder.materialassitnum2.setVisibility(View.VISIBLE);
        }

        // Falls back to the material's own unit name when the sales unit name is empty.
        String measname = materialVO.getHeadvo().getCsaleunitid_name();
        if (BillTools.isNull(measname)){
            measname = materialVO.getHeadvo().getMeasdoc_name();
        }
        holder.numView.setText("×" + mAssistVO.getPakagenum() + "(" + measname + ")");  //（数量单位），销售单位为空时取物料的单位作为单位
        holder.vbnoteView.setText( materialVO.getHeadvo().getVbmemo());  //备注写上


        try {

            // Only the first picture is used. A path not starting with http gets the server URL
            // plus /appimg/ in front. Disk caching is off, so the image is fetched again on each
            // bind.
            if (!BillTools.isNull(materialVO.getHeadvo().getPictureurl())) {
                String img_url = materialVO.getHeadvo().getPictureurl()[0];
                if (!img_url.startsWith("http")) {
                    img_url = ClientEnvironment.getInstance().getUrl()
                            + "/appimg/" + img_url;
                }

                Glide.with(context).load(img_url).error(R.drawable.default_pic).diskCacheStrategy(DiskCacheStrategy.NONE).into(
                        holder.imageView);


            }else{
                Glide.with(context).load(R.drawable.default_pic).into(holder.imageView);

            }
        } catch (Exception e) {
            // A failure here is only printed, and the row is still returned without its picture.
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public ArrayList<Serializable> getList() {
        return list;
    }


    /**
     * Holds the view lookups of one row so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView imageView ;           //商品图片
        TextView nameView;            // 商品名称
        TextView specView;            // 商品规格
        TextView moneyView;           //商品总价
        TextView priceView;//单价
        ImageView zpflagView ;        //商品是否带赠品的标志
        TextView materialassitnum;  //商品辅数量
        TextView materialassitnum2;  //商品数量
        TextView numView;             //商品件数（单位）

        EditText vbnoteView;  //商品备注信息
    }

}
