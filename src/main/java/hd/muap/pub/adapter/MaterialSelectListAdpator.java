/*
 * Renders a read-only, numbered list of products, each row showing name, spec, price and, when the
 * item is in the TrolleyMan cart, its package count with the sale unit. Rows are recycled through
 * ViewHolder, and each bound holder is recorded in viewHolderMap by position.
 */
package hd.muap.pub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MaterialSelectListAdpator extends BillListAdapter {

	HashMap<Integer, ViewHolder> viewHolderMap = new HashMap<Integer, ViewHolder>();

	protected LayoutInflater li;

	public MaterialSelectListAdpator(MenuVO menuVO, Context context, ArrayList<Serializable> list) {
		super(menuVO, context, list);
		this.li = li;
		li = LayoutInflater.from(context);
		viewHolderMap.clear();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void setData(ArrayList<Serializable> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.goods_selectlist_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.materialname);
			holder.numView = (TextView) convertView.findViewById(R.id.num);
			holder.priceView = (TextView) convertView.findViewById(R.id.materialprice);
			holder.specView = (TextView) convertView.findViewById(R.id.materialspec);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Holders are recycled, so one holder may be stored under several positions.
		viewHolderMap.put(position, holder);

		holder.numView.setTag("N" + position);

		// 设置主视图
		MaterialVO materialVO = (MaterialVO) list.get(position);
		MaterialAssistVO materialAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);

		// The int sum is taken before string concatenation, so position 0 shows "1、" plus the
		// name.
		holder.nameView.setText(position + 1 + "、" + materialVO.getHeadvo().getName());
		if (!BillTools.isNull(materialVO.getHeadvo().getMaterialspec())) {
			holder.specView.setText(materialVO.getHeadvo().getMaterialspec());
		} else {
			holder.specView.setText("");
		}

		holder.priceView.setText("￥"
				+ (materialVO.getHeadvo().getNprice() == null ? 0 : materialVO.getHeadvo().getNprice()
						.doubleValue()));

		// No branch here hides the price; only the visible case is set.
		if (materialVO.getHeadvo().getNprice() != null) {
			holder.priceView.setVisibility(View.VISIBLE);
		}

		// The count is a Double and prints with its fraction, e.g. "(2.0" plus the sale unit and
		// ")"; items not in the cart show an empty field.
		if (materialAssistVO != null) {
			String pakagenum = "(" + materialAssistVO.getPakagenum()
					+ materialVO.getHeadvo().getCsaleunitid_name() + ")";
			holder.numView.setText(pakagenum);
		} else {
			holder.numView.setText("");
		}
		return convertView;
	}

	@Override
	public ArrayList<Serializable> getList() {
		return list;
	}

	/**
	 * Caches the four text views each row fills.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView numView;
		TextView priceView;
		TextView specView;
	}

}
