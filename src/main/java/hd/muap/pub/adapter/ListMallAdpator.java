/*
 * Shows a list of goods rows, each holding either a MaterialVO or a HashMap that is turned into a
 * MaterialVO on every read, with a picture, name, price, due/received label, gift rules, a check
 * box and a quantity field with plus and minus buttons. getView binds each row, records its holder
 * by position and tags each control with a letter plus the position, so onClick and onFocusChange
 * can find the row again. Text typed into a quantity field reaches onTextChanged, which writes
 * vostatus, inputnum and nassistnum back into the list item at currentEditRow. For that reason
 * currentEditRow must point at the row first, which happens through focus, through
 * addNum/minusNum, or when a focused field is rebound. When the host context is a
 * CardMallActivity, addNum and minusNum notify it after changing a quantity.
 */
package hd.muap.pub.adapter;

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
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialHVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 商家商品列表适配器
 */
public class ListMallAdpator extends BillListAdapter implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {
	
	protected LayoutInflater li;
	
	/**当前正在输入编辑框*/
	protected EditText currentEditText = null;
	/**当前正在输入的编辑框索引*/
	protected Integer currentEditRow = -1;
	
	/**价格缓存数组**/
	protected ArrayList<TextView> priceList = new ArrayList<TextView>();
	
	/** 绑定当前对象*/
	HashMap<Integer,ViewHolder> viewHolderMap = new HashMap();
	
	ProgressDialog vPD = null;
	
	public ListMallAdpator(MenuVO menuVO,Context context, ArrayList<Serializable> list) {
		super(menuVO,context, list);
		this.li = LayoutInflater.from(context);
		viewHolderMap.clear();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		Object obj = list.get(position);
		// Map items are converted again on each call, so a map row yields a newly built MaterialVO
		// every time.
		return changeToMaterialVO(obj);
	}
	
	@SuppressWarnings("unchecked")
	private Object changeToMaterialVO(Object obj){
		if(!(obj instanceof MaterialVO))
		{
			HashMap<String,Object> hashMap = (HashMap<String,Object>) obj;
			MaterialVO materialVO = new MaterialVO();
			MaterialHVO headvo = new MaterialHVO();
			headvo.setPk_material(BillTools.getString(hashMap.get("PK")));
			headvo.setCode(BillTools.getString(hashMap.get("code")));
			headvo.setName(BillTools.getString(hashMap.get("name")));
			headvo.setNprice(BillTools.getDouble(hashMap.get("nprice")));
			headvo.setMeasdoc_name(BillTools.getString(hashMap.get("cunitid")));
			headvo.setCastunitid_name(BillTools.getString(hashMap.get("castunitid")));
			headvo.setMaterialtype(BillTools.getString(hashMap.get("type")));
			headvo.setMaterialspec(BillTools.getString(hashMap.get("spec")));
			// Both rates are fixed at 1, so calcTotalassistnum would give pakagenum × 1 × 1 for
			// these rows.
			headvo.setHsl(1.0);
			headvo.setHsl2(1.0);
			/**应收已收信息，借用品牌名称字段显示*/
			String xsld = "";
			
			//首次转换时记录原已收数量
			if (hashMap.containsKey("oldnassistnum")){
				// oldnassistnum is only added on the first conversion and never overwritten here;
				// with nassistnum 5 it becomes 5, and after typing 3 nassistnum turns 8 while the
				// label still reads 已收：5.
				xsld = "应收：" + hashMap.get("nshouldassistnum")+" 已收："+hashMap.get("oldnassistnum");
			}else{
				hashMap.put("oldnassistnum", hashMap.get("nassistnum"));
				xsld = "应收：" + hashMap.get("nshouldassistnum")+" 已收："+hashMap.get("nassistnum");
			}
			headvo.setBrand_name(xsld);
			
			// The picture address is the server URL plus /appimg/ and the code, e.g. code A01
			// gives <url>/appimg/A01.png.
			String url = ClientEnvironment.getInstance().getUrl()+ "/appimg/"+headvo.getCode()+".png";
			/**物资图片地址*/
			headvo.setPictureurl(new String[]{url});			
			materialVO.setHeadvo(headvo);
			obj = materialVO;
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public void setData(ArrayList<Serializable> list) {
		// The new list replaces the old one by reference, and the notify call makes the list view
		// rebind its rows.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Listeners are attached only when a row view is inflated; recycled views keep them,
		// because the position is read from the tags that are reset on each bind.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listmall_list_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.rselectView = (RelativeLayout)convertView.findViewById(R.id.rselect);
			viewHolder.selectView = (CheckBox)convertView.findViewById(R.id.select);
			viewHolder.rselectView.setOnClickListener(this);
			viewHolder.selectView.setOnCheckedChangeListener(this);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.materialpic);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.materialname);
			viewHolder.zpflagView = (ImageView) convertView.findViewById(R.id.zpflag);
			viewHolder.numView = (EditText) convertView.findViewById(R.id.num);
			viewHolder.numView.setOnFocusChangeListener(this);
			viewHolder.priceView = (TextView)convertView.findViewById(R.id.materialprice);
			viewHolder.materialassitnum = (TextView)convertView.findViewById(R.id.materialassitnum);
			viewHolder.zpDetailView = (TextView)convertView.findViewById(R.id.zpdetail);
			viewHolder.specView = (TextView)convertView.findViewById(R.id.materialspec);
			viewHolder.addView = (Button) convertView.findViewById(R.id.add);
			viewHolder.minusView = (Button) convertView.findViewById(R.id.minus);
			viewHolder.addView.setOnClickListener(this);
			viewHolder.minusView.setOnClickListener(this);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolderMap.put(position, viewHolder);
		// Each tag is a kind letter followed by the position, e.g. "A7" for the add button of row
		// 7, which onClick and onFocusChange split back apart.
		viewHolder.selectView.setTag("S" + position);
		viewHolder.numView.setTag("N" + position);
		viewHolder.addView.setTag("A" + position);
		viewHolder.minusView.setTag("M" + position);
		viewHolder.rselectView.setTag("R" + position);
		MaterialVO materialvo = (MaterialVO) getItem(position);
		viewHolder.nameView.setText(materialvo.getHeadvo().getName());
		viewHolder.specView.setText(materialvo.getHeadvo().getMaterialspec());
		// Each gift rule adds one line, e.g. "买 10 箱 赠  cup 1 个".
		if (materialvo.getBodyvos() != null
				&& materialvo.getBodyvos().length != 0) {
			viewHolder.zpflagView.setVisibility(View.VISIBLE);
			viewHolder.zpDetailView.setVisibility(View.VISIBLE);
			String zpmsg = "";
			for (int i = 0; i < materialvo.getBodyvos().length; i++) {
				zpmsg += "买 " + materialvo.getBodyvos()[i].getNsalenum() + " "
						+ materialvo.getHeadvo().getMeasdoc_name() + " 赠  "
						+ materialvo.getBodyvos()[i].getName() + " "
						+ materialvo.getBodyvos()[i].getNnum() + " "
						+ materialvo.getBodyvos()[i].getMeasdoc_name();

				// The lines are joined with newlines, with none after the last rule.
				if (i != materialvo.getBodyvos().length - 1) {
					zpmsg += "\n";
				}
			}
			viewHolder.zpDetailView.setText(zpmsg);
		} else {
			viewHolder.zpflagView.setVisibility(View.GONE);
			viewHolder.zpDetailView.setVisibility(View.GONE);
		}
		// The watcher is removed so that the setText below does not fire onTextChanged and write
		// into whichever row currentEditRow points at.
		viewHolder.numView.removeTextChangedListener(this);
		// The field shows the quantity stored for this row, empty when none was entered.
		try {
			Object inputnum = BillTools.getAttributeValue(list.get(position), "inputnum");
			viewHolder.numView.setText(inputnum == null ? "" : "" + BillTools.getDouble(inputnum));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A focused field that is rebound now edits this row, so text changes go here until
		// onFocusChange or addNum/minusNum point them elsewhere.
		if (viewHolder.numView.hasFocus()) {
			this.currentEditRow  = position;
			this.currentEditText = viewHolder.numView;
		}
		// A missing price shows 0.0, e.g. "￥12.5/箱".
		viewHolder.priceView.setText("￥"+(materialvo.getHeadvo().getNprice() == null ? 0.0   :materialvo.getHeadvo().getNprice())+"/"+materialvo.getHeadvo().getMeasdoc_name());
		// The brand name field carries the due/received label built in changeToMaterialVO.
		viewHolder.materialassitnum.setText(materialvo.getHeadvo().getBrand_name());
		// Re-added only after the text is set, so only user edits and addNum/minusNum reach
		// onTextChanged.
		viewHolder.numView.addTextChangedListener(this);
		try {
			if(!BillTools.isNull(materialvo.getHeadvo().getPictureurl()))
			{
				String img_url = materialvo.getHeadvo().getPictureurl()[0];
				// Glide skips both caches, so the picture is fetched again on each bind, and
				// default_pic is shown if loading fails.
				Glide.with(context).load(img_url).error(R.drawable.default_pic).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(viewHolder.imageView);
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
	public void onClick(View v) {
		// Plus and minus buttons are told apart by the first tag letter, A or M.
		if(v instanceof Button)
		{
			String tag = ((Button)v).getTag().toString();
			String flag = tag.charAt(0)+"";
	        int position = Integer.parseInt(tag.substring(1));
			if(flag.equals("A")){
				addNum(position);
			}else if(flag.equals("M")){
				minusNum(position);
			}
		}else if(v instanceof RelativeLayout){
			String tag = ((RelativeLayout)v).getTag().toString();
			String flag = tag.charAt(0)+"";
	        int position = Integer.parseInt(tag.substring(1));
	        CheckBox ch = (CheckBox)v.findViewById(R.id.select);
	        if(ch.isChecked()) ch.setChecked(false);
	        else ch.setChecked(true);
		}
	}
	
	/**
	 * An empty field becomes 1, otherwise the value goes up by one, e.g. "2.0" becomes 3.0; text
	 * that is not a number throws NumberFormatException from parseDouble.
	 */
	private void addNum(int position){
		EditText numView = viewHolderMap.get(position).numView;
		String inputText  = numView.getText().toString();
		Double num = 1d;
		if (inputText != null && inputText.length() > 0) {
			num = Double.parseDouble(inputText) + 1.0;
		}
		// The row is made current before setText, so the watcher stores the new quantity into this
		// row's item.
		this.currentEditRow  = position;
		this.currentEditText = numView;
		currentEditText.setText(""+num);
		//通知外部，购买数量已经发生变化
		if (context instanceof CardMallActivity) {
			// The activity is notified only after onTextChanged has already updated inputnum and
			// nassistnum.
			MaterialVO materialVO = (MaterialVO) getItem(position);
			((CardMallActivity)context).onBoNumChange(materialVO);
		}
	}
	
	
	/**
	 * The value goes down by one, and an empty field becomes -1.
	 */
	private void minusNum(int position){
		EditText numView = viewHolderMap.get(position).numView;
		String inputText  = numView.getText().toString();
		Double num = -1d;
		if (inputText != null && inputText.length() > 0) {
			num = Double.parseDouble(inputText) -1.0;
		}
		// Anything that would go below zero is ignored, e.g. an empty field or "0.0"; "1.0"
		// becomes 0.0, which onTextChanged marks with vostatus 0.
		if(num < 0d) return;
		this.currentEditRow  = position;
		this.currentEditText = numView;
		currentEditText.setText(""+num);
		//通知外部，购买数量已经发生变化
		if (context instanceof CardMallActivity) {
			MaterialVO materialVO = (MaterialVO) getItem(position);
			((CardMallActivity)context).onBoNumChange(materialVO);
		}
	}
	
	/**
	 * 按换算率计算辅数量合计
	 */
	private void calcTotalassistnum(MaterialVO materialVO,MaterialAssistVO mAssistVO,int position) {
		
		Double hsl2 = materialVO.getHeadvo().getHsl2();
		Double hsl  = materialVO.getHeadvo().getHsl();
		if(hsl2==null)hsl2=0d;
		if(hsl==null)hsl=0d;
		
		Double pakagenum = mAssistVO.getPakagenum();
		Double totalassistnum = pakagenum*hsl2*hsl;
		mAssistVO.setTotalassistnum(totalassistnum);
	
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		// Changes are dropped until some row has been made current.
		if(this.currentEditRow == -1) return;
		try {
			// Empty text or a value of zero gives status 0, and any other number gives 1;
			// non-numeric text fails the first parse before anything is written, and the error
			// goes to PubTools.dealException.
			int vostatus = 1;//修改后的状态  0 删除或删除（选择）  1 新增或修改
			if (s == null || s.length() == 0) {
				vostatus = 0;
			} else if (Double.parseDouble(s.toString()) == 0.0) {
				vostatus = 0;
			}
			
			BillTools.setAttributeValue(list.get(this.currentEditRow),"vostatus",vostatus);
			if (s == null || s.length() == 0) {
				// Empty text is stored as quantity 0.
				s = "0";
			}
			BillTools.setAttributeValue(list.get(this.currentEditRow),"inputnum",Double.parseDouble(s.toString()));
			// The received total is the original received amount plus the typed quantity, e.g. 5 +
			// 3 = 8, so retyping replaces the earlier entry instead of adding to it.
			Double oldnassistnum = BillTools.getDouble(BillTools.getAttributeValue(list.get(this.currentEditRow), "oldnassistnum"));
			Double nassistnum = oldnassistnum + Double.parseDouble(s.toString());
			BillTools.setAttributeValue(list.get(this.currentEditRow),"nassistnum",nassistnum);
		} catch (Exception e) {
			PubTools.dealException(e);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only a quantity field gaining focus matters; losing focus leaves currentEditRow on the
		// last row, and the caret is moved to the end of the text.
		if(hasFocus && v instanceof EditText)
		{
			String tag = ((EditText)v).getTag().toString();
			String flag = tag.charAt(0)+"";
	        int position = Integer.parseInt(tag.substring(1));
			if(flag.equals("N")){ 
				this.currentEditText = (EditText) v;
				this.currentEditRow  = position;
				this.currentEditText.setSelection(this.currentEditText.getText().toString().length());
				
			}
		}
	}
	
	/**
	 * One holder per inflated row view, stored as that view's tag and reused when the view is
	 * recycled.
	 */
	static class ViewHolder {
		/** 物资图片*/
		ImageView imageView;
		/** 选择View*/
		CheckBox selectView;
		/**
		 * The area around the check box; a click here toggles it through onClick.
		 */
		RelativeLayout rselectView;
		/** 物资名称*/
		TextView nameView;
		/** 赠品标志*/
		ImageView zpflagView;
		/**规格型号显示*/
		TextView specView;
		/** 物资数量*/
		EditText numView;
		/** 物资价格*/
		TextView priceView;
		/**应收已收信息显示*/
		TextView materialassitnum;
		/** 赠品说明*/
		TextView zpDetailView;
		/** 添加*/
		Button addView;
		/** 减少*/
		Button minusView;
	}

}
