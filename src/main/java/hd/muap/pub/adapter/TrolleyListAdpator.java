/*
 * Shopping-cart list adapter that draws one row per MaterialVO, with a selection checkbox,
 * picture, name, spec, unit, gift lines, prices and editable quantity, protocol price and note
 * fields, and keeps the cart held by TrolleyMan in step with user input. The adapter itself is the
 * single listener for clicks, checks, focus and text changes on every row. Each control's tag
 * holds a letter plus the row position, so the shared handlers can tell which row and which
 * control fired. Focus or a +/- press sets currentEditRow, currentEditText and edittype first, and
 * onTextChanged then applies typed text to that row. After each change the item's unit amounts and
 * the bottom money total are recomputed, and a CardMallActivity host is notified.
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

/**购物车列表适配器
 */
public class TrolleyListAdpator extends BillListAdapter implements View.OnClickListener, TextWatcher,CompoundButton.OnCheckedChangeListener,View.OnFocusChangeListener{
	/**
	 * The EditText that last gained focus or was stepped by a +/- button; getView compares it with
	 * each bound holder to move currentEditRow when a recycled row shows it again.
	 */
	protected EditText currentEditText = null;
	/**
	 * Row that onTextChanged and calcTotalassistnum(String) act on; -1 means no field has been
	 * focused or stepped yet, and onTextChanged then ignores the text.
	 */
	protected Integer currentEditRow = -1;
	protected ArrayList<TextView> priceList=new ArrayList<TextView>();
	protected View bottomtotalView=null;
	/**
	 * Maps a position to the holder last bound to it in getView; the click, check and text
	 * handlers find a row's views here, so a position never displayed has no entry.
	 */
	HashMap<Integer,ViewHolder> viewHolderMap=new HashMap<Integer,ViewHolder>();
	ProgressDialog vPD = null;
    protected LayoutInflater li;
	/**
	 * Kind of field being edited, taken from a tag prefix: "N" quantity, "V" note, "P" protocol
	 * price; while it is empty, onTextChanged matches no branch and does nothing.
	 */
	protected String edittype="";
	
	/**
	 * bottomtotalView may be null; totals are then drawn into the host Activity's R.id.bottomtotal
	 * view, which needs context to be an Activity.
	 */
	public  TrolleyListAdpator(MenuVO menuVO,Context context,View bottomtotalView,ArrayList<Serializable> list){
		super(menuVO,context, list);
		li = LayoutInflater.from(context);
		viewHolderMap.clear();
		this.bottomtotalView=bottomtotalView;
		// Empties the checkbox registry kept by TrolleyMan; getView adds each newly inflated
		// checkbox to it.
		TrolleyMan.getListSelectView().clear();
	}
	@Override
	public int getCount() {
		return list == null ? 0:list.size();
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Cache of one row's child views, stored as the row view's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		TextView measnameView;
		RelativeLayout rselectView;
		CheckBox selectView;
		ImageView imageView;
		TextView nameView;
		TextView policypriceView;
		TextView priceView;
		TextView specView;
		TextView materialassitnum;
		TextView materialassitnum2;
		EditText protlpriceView;
		EditText numView;
		Button addView;
		Button minusView;
		EditText vbnoteView;
		TextView zpDetailView;
		ImageView zpflagView;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// Listeners are attached once per inflated view; because they are this adapter, they find
		// the row later from view tags rather than from captured variables.
		if (convertView == null) {
			convertView = View.inflate(context,R.layout.trolley_list_item, null);
			holder = new ViewHolder();
			holder.rselectView=(RelativeLayout)convertView.findViewById(R.id.rselect);
			holder.selectView =(CheckBox)convertView.findViewById(R.id.select);
			holder.rselectView.setOnClickListener(this);
			holder.selectView.setOnCheckedChangeListener(this);
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.materialpic);
			holder.nameView = (TextView) convertView.findViewById(R.id.materialname);
			holder.zpflagView = (ImageView) convertView.findViewById(R.id.zpflag);
			
			holder.numView= (EditText) convertView.findViewById(R.id.num);
			holder.protlpriceView= (EditText) convertView.findViewById(R.id.protocolprice);
			holder.policypriceView= (TextView) convertView.findViewById(R.id.policyprice);
			holder.vbnoteView= (EditText) convertView.findViewById(R.id.vbnote);
			holder.measnameView=(TextView) convertView.findViewById(R.id.measname);
			holder.numView.setOnFocusChangeListener(this);
			holder.protlpriceView.setOnFocusChangeListener(this);
			holder.vbnoteView.setOnFocusChangeListener(this);
			
			holder.priceView = (TextView) convertView.findViewById(R.id.materialprice);
			holder.materialassitnum= (TextView) convertView.findViewById(R.id.materialassitnum);
			holder.materialassitnum2= (TextView) convertView.findViewById(R.id.materialassitnum2);
			holder.zpDetailView= (TextView) convertView.findViewById(R.id.zpdetail);	
			holder.specView= (TextView) convertView.findViewById(R.id.materialspec);
			holder.addView= (Button) convertView.findViewById(R.id.add);
			holder.minusView= (Button) convertView.findViewById(R.id.minus);
			holder.addView.setOnClickListener(this);
			holder.minusView.setOnClickListener(this);
			
			convertView.setTag(holder);
			// Only newly inflated checkboxes are registered, so a recycled view is not added
			// twice.
			TrolleyMan.getListSelectView().add(holder.selectView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Tags are rewritten on every bind because a recycled view may now show another position;
		// "N3", for example, is the quantity field of row 3.
		viewHolderMap.put(position, holder);
		holder.selectView.setTag("S"+position);
		holder.numView.setTag("N"+position);
		holder.addView.setTag("A"+position);
		holder.minusView.setTag("M"+position);
		holder.rselectView.setTag("R"+position);
		holder.vbnoteView.setTag("V"+position);
		holder.protlpriceView.setTag("P"+position);
		MaterialVO materialVO=(MaterialVO)list.get(position);
		// When the state differs from the recycled view's, setChecked fires onCheckedChanged,
		// which passes the same value to TrolleyMan.add and recomputes the totals.
		if(TrolleyMan.getMaterialAssistVO(materialVO)!=null)
			holder.selectView.setChecked(TrolleyMan.getMaterialAssistVO(materialVO).getSelected());
		else
			holder.selectView.setChecked(false);
		
		   holder.nameView.setText(materialVO.getHeadvo().getName());
		   if(!BillTools.isNull(materialVO.getHeadvo().getMaterialspec())){
			   holder.specView.setText(materialVO.getHeadvo().getMaterialspec());
		   }else{
			   holder.specView.setText("");
		   }
		   String measname=materialVO.getHeadvo().getCsaleunitid_name();
			// Falls back to the base measurement unit name when no sales unit name is set.
			if(BillTools.isNull(measname))
				measname=materialVO.getHeadvo().getMeasdoc_name();
			holder.measnameView.setText(measname);
		
        // Gift text gets one "买 … 赠 …" line per body VO; for two bodies the lines are joined by
        // one newline, with none after the last.
        if(materialVO.getBodyvos()==null || materialVO.getBodyvos().length==0){
        	holder.zpflagView.setVisibility(View.GONE);
    		holder.zpDetailView.setVisibility(View.GONE);
        }else{
        	holder.zpflagView.setVisibility(View.VISIBLE);
    		holder.zpDetailView.setVisibility(View.VISIBLE);
    		String zpmsg="";
    		for(int i=0;i<materialVO.getBodyvos().length;i++){
    			zpmsg+="买 "+materialVO.getBodyvos()[i].getNsalenum()+" "+materialVO.getHeadvo().getMeasdoc_name()+" 赠  "+materialVO.getBodyvos()[i].getName()+" "+materialVO.getBodyvos()[i].getNnum()+" "+materialVO.getBodyvos()[i].getMeasdoc_name();
    			if(i!=materialVO.getBodyvos().length-1)
    				zpmsg+="\n";
    		}
    		holder.zpDetailView.setText(zpmsg);
        }
		//采集明细
        holder.numView.removeTextChangedListener(this);
        // The watcher stays detached from these fields while the setText calls below fill them, so
        // binding a row does not run onTextChanged and write display values back into the cart.
        holder.protlpriceView.removeTextChangedListener(this);
		holder.vbnoteView.removeTextChangedListener(this);
        // If the focused field belongs to this holder, it now shows this position, so later typing
        // goes to the right row.
        if(this.currentEditText==holder.numView||this.currentEditText==holder.protlpriceView||this.currentEditText==holder.vbnoteView)
			this.currentEditRow=position;
		if(materialVO.getHeadvo().getNprice()!=null)
			holder.priceView.setVisibility(View.VISIBLE);
		else
			holder.priceView.setVisibility(View.GONE);
		// A null price shows as 0; the protocol price field starts from the same nprice, and
		// editing it writes nprice back.
		holder.priceView.setText("￥"+(materialVO.getHeadvo().getNprice()==null?0:materialVO.getHeadvo().getNprice()));
		holder.policypriceView.setText("￥"+(materialVO.getHeadvo().getNpolicyprice()==null?0:materialVO.getHeadvo().getNpolicyprice()));
		holder.protlpriceView.setText(""+(materialVO.getHeadvo().getNprice()==null?0:materialVO.getHeadvo().getNprice()));
		holder.vbnoteView.setText(materialVO.getHeadvo().getVbmemo());
		{
			MaterialAssistVO mAssistVO=TrolleyMan.getMaterialAssistVO(materialVO);
			if(mAssistVO!=null)
			{
				// Cart amount in the cast unit and in the base unit; each label is hidden below
				// when its unit equals the sales unit.
				holder.materialassitnum.setText(mAssistVO.getTotalassistnum()+" "+materialVO.getHeadvo().getCastunitid_name());
				holder.materialassitnum2.setText(mAssistVO.getTotalnum()+" "+materialVO.getHeadvo().getMeasdoc_name());
			}else
			{
				holder.materialassitnum.setText("");
				holder.materialassitnum2.setText("");
			}
			
		}
		if(materialVO.getHeadvo().getCastunitid_name().equals(materialVO.getHeadvo().getCsaleunitid_name())){
			holder.materialassitnum.setVisibility(View.GONE);
		}else
			holder.materialassitnum.setVisibility(View.VISIBLE);
		if(materialVO.getHeadvo().getMeasdoc_name().equals(materialVO.getHeadvo().getCsaleunitid_name())){
			holder.materialassitnum2.setVisibility(View.GONE);
		}else
			holder.materialassitnum2.setVisibility(View.VISIBLE);
		// The quantity field shows the cart's package number, or "0.00" for an item not in the
		// cart.
		if(TrolleyMan.getMaterialAssistVO(materialVO)!=null)
		{
			String pakagenum=""+TrolleyMan.getMaterialAssistVO(materialVO).getPakagenum();
			holder.numView.setText(pakagenum);
		}else
		{
			holder.numView.setText("0.00");
		}
		
		// Re-attached only after every field of the row has been filled.
		holder.numView.addTextChangedListener(this);
		holder.protlpriceView.addTextChangedListener(this);
		holder.vbnoteView.addTextChangedListener(this);
		try{
			// Only the first picture URL is shown; a name not starting with "http" is resolved
			// under the server URL plus "/appimg/". Disk caching is off and default_pic is shown
			// on a load error.
			if(!BillTools.isNull(materialVO.getHeadvo().getPictureurl())){
				String img_url=materialVO.getHeadvo().getPictureurl()[0];
				if (!img_url.startsWith("http")) {
					img_url = ClientEnvironment.getInstance().getUrl() + "/appimg/" + img_url;
				}

				Glide.with(context)
						.load(img_url)
						.error(R.drawable.default_pic)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.into(holder.imageView);
			}else{
				Glide.with(context).load(R.drawable.default_pic).into(holder.imageView);
			}
		}catch(Exception e){
			// An image failure is printed and the row is still returned.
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
		// Button tags "A" and "M" route to addNum and minusNum; any other button does nothing.
		if(view instanceof Button){
			Button btn=(Button)view;
			//处理数量录入
			String rowstr=btn.getTag().toString();
			String edittype=rowstr.charAt(0)+"";
			int position=Integer.parseInt(rowstr.substring(1));
			if (edittype.equals("A")) {//+
				addNum(position);
				return;
			}
			if (edittype.equals("M")) {//-
				minusNum(position);
				return;
			}
		}
		// A tap on the row's check area toggles its checkbox, which in turn runs onCheckedChanged
		// for that row.
		if(view instanceof RelativeLayout){
			//选中条件
			RelativeLayout relativeLayout = (RelativeLayout) view;
			String rowstr = relativeLayout.getTag().toString();
			String checktype = rowstr.charAt(0) + "";
			int position = Integer.parseInt(rowstr.substring(1));
			CheckBox checkBox =  (CheckBox) view.findViewById(R.id.select);
			if(checkBox.isChecked()){
				checkBox.setChecked(false);
			}else{
				checkBox.setChecked(true);
			}
			return;
		}
	}
	 /**
	  * Reads the row's quantity text, treating a lone "." as 0 and empty text as 0, so "2.0" gives
	  * 3.0 and "" gives 1.0. The edit state is set before setText so that the watcher's
	  * onTextChanged handles the new text as a quantity for this row. Unit amounts, the activity
	  * hook and the totals then run again.
	  */
	 private void addNum(int position) {
		 EditText innumView =viewHolderMap.get(position).numView;
		 String sDouble = innumView.getText().toString();
		 if(".".equals(sDouble)) sDouble = "0";
		 Double dNum = (double) 1;
		if(sDouble != null && sDouble.length() > 0)
			dNum = Double.parseDouble(sDouble)+ 1;
		 edittype="N";
		 this.currentEditRow=position;
		 this.currentEditText=innumView;
		 currentEditText.setText(dNum + "");
		 // Ticking the row lets onCheckedChanged add the item to the cart as selected.
		 if(!viewHolderMap.get(position).selectView.isSelected()){
			 viewHolderMap.get(position).selectView.setChecked(true);
		 }
		 calcTotalassistnum(dNum + "");
       	 // Lets a CardMallActivity host react to the new quantity of this material.
       	 if (context instanceof CardMallActivity) {
       		MaterialVO materialVO=(MaterialVO) this.getItem(position);
       		((CardMallActivity) context).onBoNumChange(materialVO);
			 
		 }
       	 if(bottomtotalView!=null){
    		 TrolleyMan.calcTotalMoney(bottomtotalView);
    	 }else{
 			View btnView = ((Activity)getContext()).findViewById(R.id.bottomtotal);
 			TrolleyMan.calcTotalMoney(btnView);
 	     }
	}
	 /**
	  * Steps the quantity down by 1. Empty text or "0.0" yields -1 and returns at once, so the
	  * quantity never goes below zero. "1.0" gives 0.0, which unchecks the row; onTextChanged has
	  * by then removed the item from the cart for the zero quantity.
	  */
	 private void minusNum(int position){
		 edittype="N";
		 EditText innumView =viewHolderMap.get(position).numView;
		 String sDouble = innumView.getText().toString();
		 if(".".equals(sDouble)) sDouble = "0";
		 Double dNum = (double) -1;
		if(sDouble != null && sDouble.length() > 0)
			dNum = Double.parseDouble(sDouble)- 1;
		if(dNum < 0) return;
		 this.currentEditRow=position;
		 this.currentEditText=innumView;
		 currentEditText.setText(dNum + "");
		 if(dNum == 0){
			 viewHolderMap.get(position).selectView.setChecked(false);
		 }
		 calcTotalassistnum(dNum + "");
       	 if (context instanceof CardMallActivity) {
       		MaterialVO materialVO=(MaterialVO) this.getItem(position);
       		((CardMallActivity) context).onBoNumChange(materialVO);
		 }
       	 if(bottomtotalView!=null){
    		 TrolleyMan.calcTotalMoney(bottomtotalView);
    	 }else{
 			 View btnView = ((Activity)getContext()).findViewById(R.id.bottomtotal);
 			 TrolleyMan.calcTotalMoney(btnView);
 	     }
	 }
	 /**
	  * Derives the cart amounts from the package count and the head's two factors, with null
	  * factors counted as 0. Example: pakagenum 2, hsl2 12, hsl 0.5 gives totalnum 24 and
	  * totalassistnum 12.
	  */
	 private void calcTotalassistnum(MaterialVO materialVO,MaterialAssistVO mAssistVO,int position){
		 Double hsl2=materialVO.getHeadvo().getHsl2();
		 Double hsl=materialVO.getHeadvo().getHsl();
		 if(hsl2==null)hsl2=0d;
		 if(hsl==null)hsl=0d;
		 Double num=mAssistVO.getPakagenum();
		 Double totalassistnum=num*hsl2*hsl;
		 Double	totalnum=num*hsl2;
		 mAssistVO.setTotalassistnum(totalassistnum);
		 mAssistVO.setTotalnum(totalnum);
	 }
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// No field has been focused or stepped yet, so there is no row to update.
		if (currentEditRow == -1) {
			return;//无效操作 终止
		}
		MaterialVO materialVO=(MaterialVO) this.getItem(currentEditRow);
		if(edittype.equals("N")){
			// Blank text or a lone "." while typing is skipped until it parses as a number.
			if (BillTools.isNull(s) || ".".equals(s.toString().trim())) {
				return;//空对象 终止
			}
			Double dobject=(double)0;
			dobject = Double.parseDouble(s.toString());
			{
				calcTotalassistnum(s.toString());
				// A quantity of zero takes the item out of the cart and unchecks its row.
				if (dobject == 0) {//禁止0数量
						TrolleyMan.remove(materialVO);
						viewHolderMap.get(currentEditRow).selectView.setChecked(false);
						}
				  if (context instanceof CardMallActivity) {
						 ((CardMallActivity) context).onBoNumChange(materialVO);
					 }
					if(bottomtotalView!=null){
			    		 TrolleyMan.calcTotalMoney(bottomtotalView);
			    	 }else{
			     			View btnView = ((Activity)getContext()).findViewById(R.id.bottomtotal);
			     			 TrolleyMan.calcTotalMoney(btnView);
			        }
			}
			
		}else if(edittype.equals("V")){
			// The note is stored on the head VO on every keystroke.
			materialVO.getHeadvo().setVbmemo(s.toString());
			
		}else if(edittype.equals("P")){
			// The typed protocol price replaces nprice, updates the row's price label and
			// recomputes the totals.
			if (BillTools.isNull(s) || ".".equals(s.toString().trim())) {
				return;//空对象 终止
			}
			Double dobject=(double)0;
			dobject = Double.parseDouble(s.toString());
			materialVO.getHeadvo().setNprice(dobject);
			viewHolderMap.get(currentEditRow).priceView.setText("￥"+s);
			if(bottomtotalView!=null){
	    		 TrolleyMan.calcTotalMoney(bottomtotalView);
	    	 }else{
	     			View btnView = ((Activity)getContext()).findViewById(R.id.bottomtotal);
	     			 TrolleyMan.calcTotalMoney(btnView);
	        }
		}
	}
	 /**
	  * Works on currentEditRow: the package count changes only for non-empty text, and an item not
	  * in the cart only gets the totals recomputed. The labels set here have no space before the
	  * unit name.
	  */
	 private void calcTotalassistnum(String num){
		 MaterialVO materialVO=(MaterialVO) this.getItem(currentEditRow);
		 MaterialAssistVO mAssistVO=TrolleyMan.getMaterialAssistVO(materialVO);
        	if(mAssistVO!=null){
        	     if(num.toString().length()>0)
        	    	 mAssistVO.setPakagenum(Double.parseDouble(num.toString()));
        		 calcTotalassistnum(materialVO,mAssistVO,currentEditRow);
        		viewHolderMap.get(currentEditRow).materialassitnum.setText(mAssistVO.getTotalassistnum()+materialVO.getHeadvo().getCastunitid_name());
        		viewHolderMap.get(currentEditRow).materialassitnum2.setText(mAssistVO.getTotalnum()+materialVO.getHeadvo().getMeasdoc_name());
        	}
		 View btnView = bottomtotalView!=null?bottomtotalView:((Activity)getContext()).findViewById(R.id.bottomtotal);
    			TrolleyMan.calcTotalMoney(btnView);
	 }
	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		// The tag, e.g. "S4", gives position 4; its first letter is not checked.
		String rowstr=buttonView.getTag().toString();
		int position=Integer.parseInt(rowstr.substring(1));
		MaterialVO materialVO=(MaterialVO) this.getItem(position);
		Double dobject = 0.0;
		// Checking puts the item in the cart as selected, tells a CardMallActivity host, and shows
		// the price per base unit, with a null price shown as 0.
		if(isChecked){
			TrolleyMan.add(materialVO, true);
			EditText innumView =viewHolderMap.get(position).numView;
			String sDouble = innumView.getText().toString();
			if(".".equals(sDouble)) sDouble = "0";
			if(sDouble != null && sDouble.length() > 0)
				dobject =Double.parseDouble(sDouble);
			if (context instanceof CardMallActivity) {
					 ((CardMallActivity) context).onBoSelectMaterial(materialVO);
			}
			viewHolderMap.get(position).priceView.setVisibility(View.VISIBLE);
			viewHolderMap.get(position).priceView.setText("￥"+(materialVO.getHeadvo().getNprice()!=null?materialVO.getHeadvo().getNprice():0)+"/"+materialVO.getHeadvo().getMeasdoc_name());
		}else{
			
			// Unchecking also goes through TrolleyMan.add, with false.
			TrolleyMan.add(materialVO, false);
		}
		// The money total is recomputed for both check and uncheck.
		if(bottomtotalView!=null){
   		 TrolleyMan.calcTotalMoney(bottomtotalView);
   	 }else{
			View btnView = ((Activity)getContext()).findViewById(R.id.bottomtotal);
   			TrolleyMan.calcTotalMoney(btnView);
        }
		

	}
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Only gaining focus matters: the tag prefix sets edittype, the field and its row, and the
		// caret moves to the end so typed digits are appended.
		if(hasFocus){
			//获取行号
			if(view instanceof EditText){
				EditText editText = (EditText) view;
				String rowstr = editText.getTag().toString();
				String newedittype=rowstr.charAt(0)+"";
				int position=Integer.parseInt(rowstr.substring(1));
				if(newedittype.equals("N")||newedittype.equals("V")||newedittype.equals("P")){
					edittype=newedittype;
					currentEditText = (EditText) view;
					currentEditRow = position;
					int len =currentEditText.getText().toString().length();
					currentEditText.setSelection(len);
				}
			}

		}
	}
}
