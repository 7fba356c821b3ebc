/*
 * Renders a product search list in which each row shows name, spec, price, gift text, assist-unit
 * totals, a quantity field with plus and minus buttons, a memo field and a selection checkbox, and
 * writes the user's changes into the shared TrolleyMan cart. Rows are recycled through ViewHolder.
 * getView records each holder in viewHolderMap by position and tags every interactive widget with
 * a letter plus that position, so the click, check, focus and text callbacks parse the tag to find
 * their row. Focus and the plus/minus buttons set edittype and currentEditRow, which onTextChanged
 * reads to treat typed text as a quantity or as a memo. Quantity changes go through
 * calcTotalassistnum(String), which recomputes the row totals and the cart's total money.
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

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.ui.bill.CardMallActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MaterialListSearchAdpator extends BillListAdapter implements View.OnClickListener, TextWatcher,
		CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

	/**
	 * The field and row last focused or changed by plus/minus; -1 means no row, and onTextChanged
	 * ignores text while it stays -1.
	 */
	protected EditText currentEditText = null;
	protected Integer currentEditRow = -1;

	protected ArrayList<TextView> priceList = new ArrayList<TextView>();

	/**
	 * Position to the holder last bound there; a recycled holder can sit under several positions,
	 * and only the latest bound row is what it shows.
	 */
	HashMap<Integer, ViewHolder> viewHolderMap = new HashMap<Integer, ViewHolder>();

	ProgressDialog vPD = null;

	/**
	 * "N" while the quantity field is edited, "V" for the memo field; set by onFocusChange, addNum
	 * and minusNum, and read by onTextChanged.
	 */
	protected String edittype = "";
	protected LayoutInflater li;

	public MaterialListSearchAdpator(MenuVO menuVO, Context context, ArrayList<Serializable> list) {
		super(menuVO, context, list);
		this.li = li;
		li = LayoutInflater.from(context);
		viewHolderMap.clear();
		// Empties the shared checkbox list, which getView adds to once for each newly inflated
		// row.
		TrolleyMan.getListSelectView().clear();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Listeners are attached only at inflation; they all point at this adapter, so recycled
		// rows keep working once their tags are reset below.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.goods_list_item, null);
			holder = new ViewHolder();
			holder.rselectView = (RelativeLayout) convertView.findViewById(R.id.rselect);
			holder.selectView = (CheckBox) convertView.findViewById(R.id.select);
			holder.rselectView.setOnClickListener(this);
			holder.imageView = (ImageView) convertView.findViewById(R.id.materialpic);
			holder.nameView = (TextView) convertView.findViewById(R.id.materialname);
			// 赠品标识
			holder.zpflagView = (ImageView) convertView.findViewById(R.id.zpflag);
			holder.numView = (EditText) convertView.findViewById(R.id.num);
			holder.vbnoteView = (EditText) convertView.findViewById(R.id.vbnote);
			holder.numView.setOnFocusChangeListener(this);
			holder.vbnoteView.setOnFocusChangeListener(this);
			holder.priceView = (TextView) convertView.findViewById(R.id.materialprice);
			holder.materialassitnum = (TextView) convertView.findViewById(R.id.materialassitnum);
			holder.materialassitnum2 = (TextView) convertView.findViewById(R.id.materialassitnum2);
			holder.measView = (TextView) convertView.findViewById(R.id.measname);
			// 组包赠品标识
			holder.zpDetailView = (TextView) convertView.findViewById(R.id.zpdetail);
			holder.specView = (TextView) convertView.findViewById(R.id.materialspec);

			holder.addView = (Button) convertView.findViewById(R.id.add);
			holder.minusView = (Button) convertView.findViewById(R.id.minus);

			holder.addView.setOnClickListener(this);

			holder.minusView.setOnClickListener(this);

			convertView.setTag(holder);

			TrolleyMan.getListSelectView().add(holder.selectView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		viewHolderMap.put(position, holder);

		// Tags are a kind letter plus the position, e.g. "A3" for row 3's add button; the
		// callbacks take the first character and parse the rest as the row.
		holder.selectView.setTag("S" + position);
		holder.numView.setTag("N" + position);
		holder.addView.setTag("A" + position);
		holder.minusView.setTag("M" + position);
		holder.rselectView.setTag("R" + position);
		holder.vbnoteView.setTag("V" + position);

		// 设置主视图
		MaterialVO materialVO = (MaterialVO) list.get(position);
		MaterialAssistVO materialAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
		// The listener is detached while the cart state is restored, so binding a recycled row
		// does not fire onCheckedChanged and add the item or drop it from the cart.
		holder.selectView.setOnCheckedChangeListener(null);
		if (materialAssistVO != null) {
			holder.selectView.setChecked(materialAssistVO.getSelected());
		} else {
			holder.selectView.setChecked(false);
		}
		holder.selectView.setOnCheckedChangeListener(this);

		holder.nameView.setText(materialVO.getHeadvo().getName());
		if (!BillTools.isNull(materialVO.getHeadvo().getMaterialspec())) {
			holder.specView.setText(materialVO.getHeadvo().getMaterialspec());
		} else {
			holder.specView.setText("");
		}

		if (materialVO.getBodyvos() != null && materialVO.getBodyvos().length != 0) {
			// 赠品标识
			holder.zpflagView.setVisibility(View.VISIBLE);
			holder.zpDetailView.setVisibility(View.VISIBLE);
			String zpmsg = "";
			// One line per gift body, e.g. "买 10 箱 赠  X 1 个", with lines joined by newlines and no
			// trailing one.
			for (int i = 0; i < materialVO.getBodyvos().length; i++) {
				zpmsg += "买 " + materialVO.getBodyvos()[i].getNsalenum() + " "
						+ materialVO.getHeadvo().getMeasdoc_name() + " 赠  "
						+ materialVO.getBodyvos()[i].getName() + " "
						+ materialVO.getBodyvos()[i].getNnum() + " "
						+ materialVO.getBodyvos()[i].getMeasdoc_name();
				if (i != materialVO.getBodyvos().length - 1) {
					zpmsg += "\n";
				}
			}
			holder.zpDetailView.setText(zpmsg);

		} else {
			holder.zpflagView.setVisibility(View.GONE);
			holder.zpDetailView.setVisibility(View.GONE);
		}

		// Watchers come off before the fields are filled, so the setText calls below are not taken
		// as user input.
		holder.numView.removeTextChangedListener(this);
		holder.vbnoteView.removeTextChangedListener(this);

		// onTextChanged acts on currentEditRow, so this points it at the row whose field holds focus.
		if (holder.numView.hasFocus() || holder.vbnoteView.hasFocus()) {
			currentEditRow = position;
			currentEditText = holder.numView.hasFocus() ? holder.numView : holder.vbnoteView;
		}

		// A null price prints as 0.0, but the view is then hidden.
		holder.priceView.setText("￥"
				+ (materialVO.getHeadvo().getNprice() == null ? 0 : materialVO.getHeadvo().getNprice()
						.doubleValue()));
		if (materialVO.getHeadvo().getNprice() != null) {
			holder.priceView.setVisibility(View.VISIBLE);
		} else {
			holder.priceView.setVisibility(View.GONE);
		}

		holder.vbnoteView.setText(materialVO.getHeadvo().getVbmemo());
		String salemeas = materialVO.getHeadvo().getCsaleunitid_name();
		if (BillTools.isNull(salemeas)) {
			salemeas = materialVO.getHeadvo().getMeasdoc_name();
		}
		holder.measView.setText(salemeas);

		MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
		if (mAssistVO != null) {
			holder.materialassitnum
					.setText(mAssistVO.getTotalassistnum() + " "
							+ materialVO.getHeadvo().getCastunitid_name());
			holder.materialassitnum2.setText(mAssistVO.getTotalnum() + " "
					+ materialVO.getHeadvo().getMeasdoc_name());
		} else {
			holder.materialassitnum.setText("");
			holder.materialassitnum2.setText("");
		}
		/**
		 * 判断辅单位显示
		 */

		if (materialVO.getHeadvo().getCastunitid_name()
				.equals(materialVO.getHeadvo().getCsaleunitid_name())) {
			holder.materialassitnum.setVisibility(View.GONE);

		} else {
			if ((materialVO.getHeadvo().getHsl() == null || materialVO.getHeadvo().getHsl().doubleValue() == 1)
					&& (materialVO.getHeadvo().getHsl2() == null || materialVO.getHeadvo().getHsl2().doubleValue() == 1)) {
				holder.materialassitnum.setVisibility(View.GONE);

			} else {
				holder.materialassitnum.setVisibility(View.VISIBLE);
			}

		}

		// The second total is hidden when the assist unit equals the main unit, or when hsl2 is
		// null or 1.
		if (materialVO.getHeadvo().getCastunitid_name()
				.equals(materialVO.getHeadvo().getMeasdoc_name())) {
			holder.materialassitnum2.setVisibility(View.GONE);

		} else {
			if (materialVO.getHeadvo().getHsl2() == null || materialVO.getHeadvo().getHsl2().doubleValue() == 1) {
				holder.materialassitnum2.setVisibility(View.GONE);

			} else {
				holder.materialassitnum2.setVisibility(View.VISIBLE);
			}

		}

		// The quantity field shows the cart's package count, or "0" for an item not in the cart.
		if (materialAssistVO != null) {
			String pakagenum = "" + materialAssistVO.getPakagenum();
			holder.numView.setText(pakagenum);
		} else {
			holder.numView.setText("0");
		}

		holder.numView.addTextChangedListener(MaterialListSearchAdpator.this);
		holder.vbnoteView.addTextChangedListener(MaterialListSearchAdpator.this);

		// The first picture URL is used; names not starting with "http" get the server URL and
		// "/appimg/" in front, and default_pic is shown on a load error or when there is no
		// picture. Exceptions are only logged, so the row is still returned.
		try {
			if (!BillTools.isNull(materialVO.getHeadvo().getPictureurl())) {
				String img_url = materialVO.getHeadvo().getPictureurl()[0];
				if (!img_url.startsWith("http"))
					img_url = ClientEnvironment.getInstance().getUrl() + "/appimg/" + img_url;
				Glide.with(context).load(img_url).error(R.drawable.default_pic).into(holder.imageView);
			} else {
				Glide.with(context).load(R.drawable.default_pic).into(holder.imageView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public ArrayList<Serializable> getList() {
		return list;
	}

	@Override
	public void onClick(View view) {

		// Buttons route on tag letter A or M; a tap on the row layout flips its checkbox, which
		// then runs onCheckedChanged.
		if (view instanceof Button) {
			String tag = ((Button) view).getTag().toString();
			String first = tag.charAt(0) + "";
			int position = Integer.parseInt(tag.substring(1));
			if (first.equals("A")) {
				addNum(position);
			} else if (first.equals("M")) {
				minusNum(position);
			}
		} else if (view instanceof RelativeLayout) {
			String tag = ((RelativeLayout) view).getTag().toString();
			String first = tag.charAt(0) + "";
			Integer.parseInt(tag.substring(1));
			// 点击整行时切换勾选状态
			CheckBox check = (CheckBox) view.findViewById(R.id.select);
			if (check.isChecked()) {
				check.setChecked(false);
			} else {
				check.setChecked(true);
			}
		}

	}

	/**
	 * Raises the row's package count by the product's scale, taking the cart's count over the
	 * field text when it is set; e.g. cart 2.0 and scale 0.5 give 2.5. TrolleyMan.add runs before
	 * calcTotalassistnum, which only stores the count when getMaterialAssistVO returns an object.
	 */
	private void addNum(int position) {
		MaterialVO materialVO = (MaterialVO) getItem(position);
		ViewHolder vHolder = viewHolderMap.get(position);
		EditText numView = vHolder.numView;
		String text = numView.getText().toString();
		if (".".equals(text)) {
			text = "0";
		}
		MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
		if (mAssistVO != null && mAssistVO.getPakagenum() != null) {
			text = mAssistVO.getPakagenum() + "";
		}
		Double num;
		edittype = "N";
		// calcTotalassistnum works on currentEditRow, so it must point at this row first.
		currentEditRow = position;
		currentEditText = numView;
		TrolleyMan.add(materialVO, true);

		// 按商品的包装比例递增
		Double par = materialVO.getHeadvo().getScale();

		if (text != null && text.length() > 0) {
			num = Double.parseDouble(text) + par;
		} else {
			num = par;
		}

		calcTotalassistnum(num + "");// 计算总辅数量、总数量
		notifyDataSetChanged();
	}

	/**
	 * Lowers the count by scale and, at or below zero, removes the item from the cart and clamps
	 * to 0; e.g. 1.0 with scale 1 gives 0 and removal. When the starting count is 0, no totals are
	 * recalculated, the list is not refreshed and the activity is not notified.
	 */
	private void minusNum(int position) {
		MaterialVO materialVO = (MaterialVO) getItem(position);
		ViewHolder vHolder = viewHolderMap.get(position);
		EditText numView = vHolder.numView;

		String text = numView.getText().toString();
		if (".".equals(text)) {
			text = "0";
		}
		MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
		if (mAssistVO != null && mAssistVO.getPakagenum() != null) {
			text = mAssistVO.getPakagenum() + "";
		}

		edittype = "N";
		Double num = 1.0;
		// 按商品的包装比例递减
		Double par = materialVO.getHeadvo().getScale();
		Double text1 = 0.0;
		if (text != null && text.length() > 0) {
			text1 = Double.parseDouble(text);
			num = text1 - par;
		}

		if (num <= 0) {
			TrolleyMan.remove(materialVO);
			num = 0.0;
		}

		if (text1 != 0) {
			currentEditRow = position;
			currentEditText = numView;
			// 计算总辅数量、总数量
			calcTotalassistnum(num + "");
			notifyDataSetChanged();
			if (context instanceof CardMallActivity) {
				((CardMallActivity) context).onBoNumChange(materialVO);
			}
		}

	}

	/**
	 * 根据主数量，计算总辅数量、总数量
	 *
	 * @param materialVO
	 * @param mAssistVO
	 * @param index
	 */
	private void calcTotalassistnum(MaterialVO materialVO, MaterialAssistVO mAssistVO, int index) {
		// Null rates count as 1; e.g. 3 packages with hsl2 12 and hsl 2 give totalnum 36 and
		// totalassistnum 72.
		Double hsl2 = materialVO.getHeadvo().getHsl2();
		Double hsl = materialVO.getHeadvo().getHsl();
		if (hsl2 == null)
			hsl2 = 1.0;
		if (hsl == null)
			hsl = 1.0;

		Double num = mAssistVO.getPakagenum();
		Double totalassistnum = num * hsl2 * hsl;
		Double totalnum = num * hsl2;
		mAssistVO.setTotalassistnum(totalassistnum);
		mAssistVO.setTotalnum(totalnum);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// For a quantity, an empty or lone "." text is skipped; otherwise the item is put in the
		// cart, totals are recomputed, and a value of 0 removes it again. For a memo, the text
		// goes to this row's item and to the cart's copy found by the org plus material key.
		if (currentEditRow != -1) {
			MaterialVO materialVO = (MaterialVO) getItem(currentEditRow);
			if (edittype.equals("N")) {
				if (!BillTools.isNull(s)) {
					if (!".".equals(s.toString().trim())) {
						Double d = Double.parseDouble(s.toString());
						TrolleyMan.add(materialVO, true);
						calcTotalassistnum(s.toString());
						if (d == 0)
							TrolleyMan.remove(materialVO);
					}
				}
			} else if (edittype.equals("V")) {
				// 数量界面备注修改，先刷新数量界面的表体，然后刷新购物车的表体
				materialVO.getHeadvo().setVbmemo(s.toString());
				String key = materialVO.getHeadvo().getPk_org() + materialVO.getHeadvo().getPk_material();
				MaterialVO tmaterialVO = TrolleyMan.getSelectMaterialByKey(key);
				if (tmaterialVO != null) {
					tmaterialVO.getHeadvo().setVbmemo(s.toString());
				}

			}
		}
	}

	/**
	 * 计算总数量、总辅数量
	 */
	private void calcTotalassistnum(String num) {

		// Reads currentEditRow, so callers set it first. An empty string keeps the stored package
		// count but still recomputes. The money total is then refreshed on the activity's
		// R.id.button view, so the context must be an Activity.
		MaterialVO materialVO = (MaterialVO) getItem(currentEditRow);
		MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
		if (mAssistVO != null) {
			if (num.toString().length() > 0) {
				mAssistVO.setPakagenum(Double.parseDouble(num.toString()));
			}

			calcTotalassistnum(materialVO, mAssistVO, currentEditRow);

			viewHolderMap
					.get(currentEditRow)
					.materialassitnum
					.setText(mAssistVO.getTotalassistnum()
							+ materialVO.getHeadvo().getCastunitid_name());
			viewHolderMap
					.get(currentEditRow)
					.materialassitnum2
					.setText(mAssistVO.getTotalnum() + materialVO.getHeadvo().getMeasdoc_name());
		}
		View btnView = ((Activity) getContext()).findViewById(R.id.button);
		TrolleyMan.calcTotalMoney(btnView);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking notifies CardMallActivity, adds the item and appends "/unit" to the price
		// label; unchecking calls add with false. The cart total is recalculated either way.
		String tag = buttonView.getTag().toString();
		int position = Integer.parseInt(tag.substring(1));
		MaterialVO materialVO = (MaterialVO) getItem(position);
		if (isChecked) {
			if (context instanceof CardMallActivity) {
				((CardMallActivity) context).onBoSelectMaterial(materialVO);
			}

			TrolleyMan.add(materialVO, true);

			viewHolderMap
					.get(position)
					.priceView
					.setText("￥"
							+ (materialVO.getHeadvo().getNprice() == null ? 0 : materialVO
									.getHeadvo().getNprice().doubleValue()) + "/"
							+ materialVO.getHeadvo().getMeasdoc_name());

		} else {
			TrolleyMan.add(materialVO, false);

		}
		TrolleyMan.calcTotalMoney();

	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Acts only on gaining focus; the cursor is moved to the end of the field's text.
		if (hasFocus && view instanceof EditText) {

			String tag = ((EditText) view).getTag().toString();
			String first = tag.charAt(0) + "";
			int position = Integer.parseInt(tag.substring(1));
			if (first.equals("N") || first.equals("V")) {
				edittype = first;
				currentEditText = (EditText) view;
				currentEditRow = position;
				currentEditText.setSelection(currentEditText.getText().toString().length());
			}
		}

	}

	/**
	 * Caches a row's widget lookups so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		CheckBox selectView;
		ImageView imageView;
		TextView nameView;
		EditText numView;
		EditText vbnoteView;
		TextView priceView;
		TextView measView;
		TextView materialassitnum;
		TextView materialassitnum2;
		// 组包赠品部分信息
		TextView zpDetailView;

		TextView specView;
		RelativeLayout rselectView;

		// 赠品标识
		ImageView zpflagView;

		Button addView;

		Button minusView;

	}

}
