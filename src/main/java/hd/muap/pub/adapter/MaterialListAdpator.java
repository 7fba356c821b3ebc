/*
 * Lists material rows for a shopping-style screen and keeps their quantities, memos and selection
 * in step with the cart held by TrolleyMan. getView binds each MaterialVO to a recycled row and
 * shows its name, spec, gift rules, price, units, assist quantity and picture. The adapter is
 * itself the click, check, focus and text listener for every row, and each interactive view
 * carries a tag made of a one-letter kind plus the row position, which the handlers parse. Gaining
 * focus, or pressing plus or minus, sets the shared edittype, currentEditRow and currentEditText.
 * onTextChanged later reads these to decide whether new text changes the cart quantity and totals
 * or the memo. viewHolderMap lets handlers reach a row's views from the position parsed out of a
 * tag.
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
import hd.muap.ui.bill.CardMallActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 物料 适配 类
 */
public class MaterialListAdpator extends BillListAdapter implements View.OnClickListener,TextWatcher,
		CompoundButton.OnCheckedChangeListener,View.OnFocusChangeListener {

	/**
	 * Set by focus changes and by plus and minus; addNum and minusNum write the new quantity
	 * through it, and that write fires onTextChanged.
	 */
	protected EditText currentEditText = null; //当前编辑的数量框 
	
	/**
	 * -1 means no row has been chosen yet, and while it stays -1 onTextChanged ignores every edit.
	 */
	protected Integer currentEditRow = -1;
	
	protected ArrayList<TextView> priceList = new ArrayList<TextView>();
	
	/**
	 * Filled by getView under the position just bound; addNum, minusNum, onCheckedChanged and the
	 * quantity recalculation look up a row's views here.
	 */
	HashMap<Integer, ViewHolder> viewHolderMap = new HashMap<Integer, ViewHolder>();
	
	ProgressDialog vPD = null;
	
	/**
	 * "N" routes typed text to the quantity logic and "V" to the memo; it is copied from the
	 * focused box's tag prefix, and plus and minus force it to "N".
	 */
	protected String edittype = ""; //数量填写 ，备注填写
	
	protected LayoutInflater li;

	/**
	 * 构造方法
	 * 
	 * @param mainView
	 * @param context
	 * @param list
	 */
	public MaterialListAdpator(MenuVO mainView, Context context,
			ArrayList<Serializable> list) {
		super(mainView, context, list);
		this.li = this.li;
		this.li = LayoutInflater.from(context);
		// getView registers each newly inflated checkbox in TrolleyMan's select list, so clearing
		// here leaves that list holding only this adapter's views.
		viewHolderMap.clear();
		//购物车加载控件
		TrolleyMan.getListSelectView().clear();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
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
	public void setData(ArrayList<Serializable> data) {
		this.list = data;
		this.notifyDataSetChanged(); //通知界面修改数据
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//convertView 复用查找流程
		ViewHolder holder = null;
		// Only a newly inflated row gets its listeners wired; a recycled row keeps them and is
		// only rebound below.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.goods_list_item, null);
			holder = new ViewHolder();
			holder.rselectView = (RelativeLayout) convertView.findViewById(R.id.rselect);
			holder.selectView = (CheckBox) convertView.findViewById(R.id.select);
			holder.rselectView.setOnClickListener(this);
			holder.selectView.setOnCheckedChangeListener(this);
			holder.imageView = (ImageView) convertView.findViewById(R.id.materialpic);// 图片
			holder.nameView = (TextView) convertView.findViewById(R.id.materialname);// 名称 
			holder.zpflagView = (ImageView) convertView.findViewById(R.id.zpflag);// 赠品
			holder.numView = (EditText) convertView.findViewById(R.id.num);//数量
			holder.vbnoteView = (EditText) convertView.findViewById(R.id.vbnote);//备注
			holder.numView.setOnFocusChangeListener(this);//填写数量
			holder.vbnoteView.setOnFocusChangeListener(this);//备注
			holder.priceView = (TextView) convertView.findViewById(R.id.materialprice);// 价格
			holder.materialassitnum = (TextView) convertView.findViewById(R.id.materialassitnum);// 包装数量
			holder.measView = (TextView) convertView.findViewById(R.id.measname);
			holder.zpDetailView = (TextView) convertView.findViewById(R.id.zpdetail);// 赠品详情
			holder.specView = (TextView) convertView.findViewById(R.id.materialspec);// 规格型号
			holder.addView = (Button) convertView.findViewById(R.id.add);// 加号
			holder.minusView = (Button) convertView.findViewById(R.id.minus);// 减号
			holder.addView.setOnClickListener(this);
			holder.minusView.setOnClickListener(this);
			convertView.setTag(holder);
			
			// Added only when a row is inflated, so the shared list has one entry per created row,
			// not one per position.
			TrolleyMan.getListSelectView().add(holder.selectView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		viewHolderMap.put(position, holder);
		//对添加、删除、数量赋上参数
		holder.selectView.setTag("S" + position);
		holder.numView.setTag("N" + position);
		holder.addView.setTag("A" + position);
		holder.minusView.setTag("M" + position);
		holder.rselectView.setTag("R" + position);
		holder.vbnoteView.setTag("V" + position);

		MaterialVO materialVO = (MaterialVO) list.get(position);
		MaterialAssistVO materialAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
		// The listener is detached while the stored state is restored, so this setChecked does not
		// reach onCheckedChanged and change the cart.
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

		// 判断显示添加
		if (materialVO.getBodyvos() == null || materialVO.getBodyvos().length == 0) {
			holder.zpflagView.setVisibility(View.GONE);
			holder.zpDetailView.setVisibility(View.GONE);
		} else {
			holder.zpflagView.setVisibility(View.VISIBLE);
			holder.zpDetailView.setVisibility(View.VISIBLE);
			String zpmsg = "";
			for (int i = 0; i < materialVO.getBodyvos().length; i++) {
				// Each body row becomes one line: buy nsalenum of the head unit, get the gift's
				// name, nnum and its unit, e.g. "买 10 <unit> 赠 <gift> 1 <unit>". Lines are joined
				// by "\n" with none after the last.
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
		}
		//将TextWatch 设置成null,防止数据错乱 ；
		holder.numView.removeTextChangedListener(this);
		holder.vbnoteView.removeTextChangedListener(this);
		// A null price is written as ￥0.0 but the price view is hidden.
		if (materialVO.getHeadvo().getNprice() != null) {
			holder.priceView.setText("￥" + materialVO.getHeadvo().getNprice().doubleValue());
			holder.priceView.setVisibility(View.VISIBLE);
		} else {
			holder.priceView.setText("￥" + 0.0);
			holder.priceView.setVisibility(View.GONE);
		}
		
		// Cart entries are keyed by org pk plus material pk; the memo comes from the cart copy, so
		// an item not in the cart shows an empty memo.
		String key = materialVO.getHeadvo().getPk_org()+materialVO.getHeadvo().getPk_material();
		MaterialVO mVO = TrolleyMan.getSelectMaterialByKey(key);
 		if (null != mVO){
 			holder.vbnoteView.setText(mVO.getHeadvo().getVbmemo());
 		} else {
 			holder.vbnoteView.setText("");
 		}

		// Falls back to the base unit name when the sale unit name is empty.
		String salemeas = materialVO.getHeadvo().getCsaleunitid_name();
		if (BillTools.isNull(salemeas)) {
			salemeas = materialVO.getHeadvo().getMeasdoc_name();
		}
		holder.measView.setText(salemeas);

		MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);

		if (mAssistVO != null) {
			holder.materialassitnum.setText(mAssistVO.getTotalassistnum() + " "
					+ materialVO.getHeadvo().getCastunitid_name());
		} else {
			holder.materialassitnum.setText("");
		}

		// The assist quantity is hidden when pack and sale units match; otherwise it shows only if
		// a conversion rate is set and is not 1.
		if (materialVO.getHeadvo().getCastunitid_name().equals(materialVO.getHeadvo().getCsaleunitid_name())) {
			holder.materialassitnum.setVisibility(View.GONE);
		} else {
			if ((materialVO.getHeadvo().getHsl() != null && materialVO.getHeadvo().getHsl().doubleValue() != 1)
					|| (materialVO.getHeadvo().getHsl2() != null && materialVO.getHeadvo().getHsl2().doubleValue() != 1)) {
				holder.materialassitnum.setVisibility(View.VISIBLE);
			} else {
				holder.materialassitnum.setVisibility(View.GONE);
			}
		}

		// 数量显示包装单位的数值
		if (materialAssistVO != null) {
			// Shows the pack count as a Double, so 3 appears as "3.0".
			String pakagenum =  ""+materialAssistVO.getPakagenum();
			holder.numView.setText(pakagenum);
		} else {
			holder.numView.setText("0");
		}
		holder.numView.addTextChangedListener(this); //重新恢复监听器
		holder.vbnoteView.addTextChangedListener(this); //重新恢复监听器
		// 设置图片，首先判断net链接是否存在，不存在显示默认图片
		try {
			// Only the first picture URL is used; a bare file name is joined as server URL +
			// "/appimg/" + name. Disk caching is off, and a failed load shows default_pic.
			if (!BillTools.isNull(materialVO.getHeadvo().getPictureurl())) {
				String img_url = materialVO.getHeadvo().getPictureurl()[0];
				if (!img_url.startsWith("http")) {
					img_url = ClientEnvironment.getInstance().getUrl() + "/appimg/" + img_url;// 如果url仅仅是文件名，那么拼接;
				}
				Glide.with(context).load(img_url)
					.error(R.drawable.default_pic)
					.diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
			} else {
				Glide.with(context).load(R.drawable.default_pic).into(holder.imageView);
			}
		}catch (Exception e) {
			// Any exception from the image step is only printed, and the row is still returned.
			e.printStackTrace();
		}
		return convertView;
	}
	
	@Override
	public ArrayList<Serializable> getList() {
		return list;
	}
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView imageView;
		RelativeLayout rselectView;
		CheckBox selectView;
		TextView nameView;
		TextView measView;
		ImageView zpflagView;
		TextView zpDetailView;
		TextView priceView;
		TextView specView;
		TextView materialassitnum;
		EditText numView;
		EditText vbnoteView;
		Button addView;
		Button minusView;
	}

	@Override
	public void onClick(View v) {
		// Buttons dispatch on tag prefix "A" or "M"; a tap on the row container flips its
		// checkbox, and that change then runs onCheckedChanged.
		if (v instanceof Button) {
			String tag = ((Button) v).getTag().toString();
			String btntype = "" + tag.charAt(0);
			int position = Integer.parseInt(tag.substring(1));
			if (btntype.equals("A")) {
				addNum(position);
			} else if (btntype.equals("M")) {
				minusNum(position);
			}
		}else if (v instanceof RelativeLayout) {
			String tag = ((RelativeLayout) v).getTag().toString();
			String btntype = "" +  tag.charAt(0);
			int position = Integer.parseInt(tag.substring(1));
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.select);
			if (checkBox.isChecked()){
				checkBox.setChecked(false);
			}else {
				checkBox.setChecked(true);
			}
		}
	}

	/**
	 * 增加数量
	 * 
	 * @param position
	 */
	private void addNum(int position) {
		// Adds one scale step to the shown quantity: box "2.0" with scale 0.5 becomes "2.5", and
		// an empty box becomes the scale itself. A lone "." counts as 0.
		EditText et_num = viewHolderMap.get(position).numView;
		String numString = et_num.getText().toString();
		if(".".equals(numString)){
			numString ="0";
		}
		edittype="N";
		currentEditRow = position;
		currentEditText = et_num;
		MaterialVO materialVO = (MaterialVO) getItem(position);
		// The cart entry must exist before setText, because the setText below runs onTextChanged,
		// and that recalculation reads this material's cart data.
		TrolleyMan.add(materialVO,true);
		Double scale = 1.0;
		scale = materialVO.getHeadvo().getScale();
		if (numString != null && numString.length() > 0) {
			Double beforenum = Double.parseDouble(numString);
			beforenum += scale;
			scale = beforenum;
		}
		currentEditText.setText(scale + "");
	}

	/**
	 * 减少数量
	 * 
	 * @param position
	 */
	private void minusNum(int position) {
		// Subtracts one scale step: "1.0" with scale 0.5 gives "0.5", while "0.5" with scale 1
		// gives -0.5, which is clamped to 0 and removes the item from the cart.
		EditText et_num = viewHolderMap.get(position).numView;
		String numString = et_num.getText().toString();
		if(".".equals(numString)){
			numString ="0";
		}
		edittype="N";
		Double num = 1.0;
		MaterialVO materialVO = (MaterialVO) getItem(position);
		Double scale = materialVO.getHeadvo().getScale();
		Double beforenum = 0.0;
		if (numString != null && numString.length() > 0) {
			beforenum = Double.parseDouble(numString);
			num = beforenum - scale;
		}
		if (num <= 0) {
			TrolleyMan.remove(materialVO);
			num = 0.0;
		}
		// When the box held 0, or was empty, the box is left unchanged and the current row is not
		// moved.
		if (beforenum!=0){
			currentEditRow = position;
			currentEditText = et_num;
			//设置加减号的数量
			currentEditText.setText(num + "");
			if (context instanceof CardMallActivity) {
				CardMallActivity cardMallActivity = (CardMallActivity) context;
				// The hosting CardMallActivity is told of the new quantity only on this minus
				// path.
				cardMallActivity.onBoNumChange(materialVO);
			}
			
		}
	}
	
	/**
	 * 计算包装数量
	 * 
	 * @param materialvo
	 * @param materialassist
	 * @param position
	 */
	private void calcTotalassistnum(MaterialVO materialvo,
			MaterialAssistVO materialassist, int position) {
		// Null conversion rates count as 1. Example: pack count 2, hsl2 10, hsl 6 gives totalnum
		// 20 and totalassistnum 120.
		Double hsl2 = materialvo.getHeadvo().getHsl2();
		Double hsl = materialvo.getHeadvo().getHsl();
		if (hsl2 == null) {
			hsl2 = 1.0;
		}
		if (hsl == null) {
			hsl = 1.0;
		}
		Double num = materialassist.getPakagenum();
		
		Double totalassistnum = num * hsl2 * hsl;
		
		materialassist.setTotalassistnum(totalassistnum);
		materialassist.setTotalnum(num * hsl2);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Routing depends on the row and edit type recorded by focus, plus or minus, not on which
		// view produced the text.
		if (currentEditRow != -1) {
			MaterialVO materialVO = (MaterialVO) getItem(currentEditRow);
			if (edittype.equals("N")){
				// An empty box or a lone "." is skipped, so partly typed numbers are not parsed.
				if (BillTools.isNull(s) || ".".equals(s.toString().trim())){
					return;
				}
				Double d = Double.parseDouble(s.toString());
			
				//只要监听数量有改变，就放入购物车  除非数量改成0，才从购物车中删除
				TrolleyMan.add(materialVO,true);
				calcTotalassistnum(s.toString());
						
				if (d == 0.0){
					TrolleyMan.remove(materialVO);
				}
			}else if (edittype.equals("V")) {
				// The memo is stored on the list item and, when present, on the cart copy found by
				// the same org-plus-material key.
				materialVO.getHeadvo().setVbmemo(s.toString());
				String key = materialVO.getHeadvo().getPk_org()
						+ materialVO.getHeadvo().getPk_material();
				MaterialVO vo = TrolleyMan.getSelectMaterialByKey(key);
				if (null != vo) {
					vo.getHeadvo().setVbmemo(s.toString());
				}
			}
		}	
	}
	
	/**
	 * Called right after TrolleyMan.add, so the cart entry for the current row is expected to
	 * exist. An empty string keeps the stored pack count.
	 */
	private void calcTotalassistnum(String s){
			MaterialVO materialVO = (MaterialVO) getItem(currentEditRow);
			MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
			if (s.toString().length()>0){
				mAssistVO.setPakagenum(Double.parseDouble(s.toString()));			
				} 
			calcTotalassistnum(materialVO, mAssistVO, currentEditRow);
			viewHolderMap.get(currentEditRow).materialassitnum
			.setText(mAssistVO.getTotalassistnum() + materialVO.getHeadvo().getCastunitid_name());
			// The cart icon is looked up in the hosting activity, so the adapter's context must be
			// an Activity here.
			View btnView = ((Activity)this.getContext()).findViewById(R.id.button);//购物车图标
			TrolleyMan.setCardView(btnView);
			//修改数量重新计算总金额
			TrolleyMan.calcTotalMoney();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The position comes from the "S"-prefixed checkbox tag.
		String tag = buttonView.getTag().toString();
		int position = Integer.parseInt(tag.substring(1));
		MaterialVO materialVO = (MaterialVO) getItem(position);
		if (isChecked) {
			if (context instanceof CardMallActivity) {
				CardMallActivity cardMallActivity = (CardMallActivity) context;
				cardMallActivity.onBoSelectMaterial(materialVO);
			}
			TrolleyMan.add(materialVO,true);
			// On selection the price gains a unit suffix, e.g. "￥12.5/<unit>", with a null price
			// written as 0.0.
			viewHolderMap.get(position).priceView.setText("￥" + (materialVO.getHeadvo().getNprice() == null ? 0.0
					: materialVO.getHeadvo().getNprice().doubleValue()) + "/" + materialVO.getHeadvo().getMeasdoc_name());
		}else {
			// Unchecking keeps the call to add but passes false.
			TrolleyMan.add(materialVO,false);
		}
		// Totals are recomputed for both checking and unchecking.
		TrolleyMan.calcTotalMoney();
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Acts only on gaining focus: it records the kind and row so later typing is routed
		// correctly, and moves the caret to the end of the text.
		if (hasFocus && v instanceof EditText){
			String tag = ((EditText) v).getTag().toString();
			String ttag = "" + tag.charAt(0);
			int position = Integer.parseInt(tag.substring(1));
			if (ttag.equals("N") || ttag.equals("V")){
				edittype = ttag;
				currentEditText = (EditText) v;
				currentEditRow = position;
				currentEditText.setSelection(currentEditText.getText().toString().length());
			}
			
		}
	}
}
