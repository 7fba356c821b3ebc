/*
 * Shows one flat list that mixes group header rows (BillGroupPJVO) with material rows
 * (MaterialVO); each header owns the material rows that follow it, up to the next header. The
 * adapter listens to every checkbox, button, text field and focus change in the rows. Each widget
 * carries a tag made of one letter plus the row position, and the handlers split that tag to
 * choose the action and the row. Focus changes and the plus/minus buttons set edittype,
 * currentEditRow and currentEditText; onTextChanged reads these shared fields to update the
 * TrolleyMan cart and the bottom total. Collapsing a header moves its rows into expandMap and
 * expanding puts them back, while server saves run in AsyncTasks that adjust the list in
 * onPostExecute.
 */
package hd.muap.pub.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.CardMallActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.vo.pub.bill.BillGroupPJVO;
import hd.vo.mall.basclass.CommonMaterialVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One adapter instance is also the single listener for all row widgets, so no handler knows its
 * row directly; each one decodes the position from the widget's tag.
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class MaterialListRecyclerAdpator extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener,View.OnFocusChangeListener,Filterable
{
	protected Context context;
	protected LayoutInflater li;
	// Set by onFocusChange and the plus/minus handlers; onTextChanged always edits the material at
	// currentEditRow, and -1 means no row has been chosen yet, so text changes are ignored.
	protected EditText currentEditText = null;
	protected Integer currentEditRow = -1;
	protected ArrayList<TextView> priceList = new ArrayList<TextView>();
	// Maps an adapter position to the content holder last bound at that position; button and text
	// handlers use it to reach the other widgets of the same row.
	HashMap<Integer, ViewHolderContent> viewHolderMap = new HashMap<Integer, ViewHolderContent>();
	ProgressDialog vPD = null;
	// Holds one of "N", "L", "V" or "P" and selects which branch of onTextChanged runs, whichever
	// field actually fired the change.
	protected String edittype = "";
	// Headers and materials in display order; this is the caller's list object, so removals and
	// moves made here also change what the caller holds.
	protected ArrayList<Serializable> list = null;
	private int HEAD = 10;
	// getItemViewType returns only ITEM_TITLE or ITEM_CONTENT, and onCreateViewHolder inflates a
	// layout for just these two values.
	private int ITEM_TITLE = 1;
	private int ITEM_CONTENT = 2;
	private int FLOW_CONTENT = 3;
	private int ACTION_BUTTON = 4;
	private boolean batch = false;

	// Feature flags set through the setters and read during binding; bcommon, delcommon, bselect,
	// bprotoclprice and bpolicyprice only switch views to VISIBLE, so a false flag leaves the
	// layout's own visibility in place.
	private boolean bcommon = false;
	private boolean delcommon = false;
	private boolean bselect = false;
	private boolean bpolicyprice = false;
	private boolean bprotoclprice = false;
	private boolean bzcflag = false;
	private boolean bmultimeasedit = false;
	private boolean bprice = false;
	private View bottomview = null;
	//折叠时移出的分组子项
	protected HashMap<String,ArrayList<Serializable>> expandMap = new HashMap<>();

	
	// The menuVO argument is not read; the list is kept by reference and the inflater is built
	// from the given context.
	public MaterialListRecyclerAdpator(MenuVO menuVO, Context context, View bottomview,ArrayList<Serializable> list) {
		this.list = list;
		this.context = context;
		this.bottomview = bottomview;
		
		this.li = li;
		this.li = LayoutInflater.from(context);
		this.viewHolderMap.clear();
		// Each new ViewHolderContent appends its checkbox to this shared TrolleyMan list, so
		// clearing it here starts the collection fresh for this adapter.
		TrolleyMan.getListSelectView().clear();
	}

	protected Context getContext() {
		return context;
	}

	// No bounds check; callers pass positions decoded from widget tags, which must still match the
	// current list.
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return list == null ? 0 : list.size();
	}

	// Swaps the backing list and redraws every row.
	public void setData(ArrayList<Serializable> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	// Any viewType other than the two handled ones leaves holder null.
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;
		if (viewType == ITEM_TITLE) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goods_list_grouptitle, parent, false);
			holder = new ViewHolderTitle(view,this);
		} else if(viewType == ITEM_CONTENT) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goods_list_item, parent, false);
			holder = new ViewHolderContent(view,this);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder( final RecyclerView.ViewHolder holder, int position) {
		// Both bind helpers receive a null convertView, and their return value is ignored.
		if (holder instanceof ViewHolderTitle) {
			getTitleView(position, null, (ViewHolderTitle)holder);
		} else if (holder instanceof ViewHolderContent) {
			getContentView(position, null, (ViewHolderContent)holder);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The row type depends only on the entry's class: a header gives ITEM_TITLE and any other
		// entry gives ITEM_CONTENT, which getContentView then casts to MaterialVO.
		return (list.get(position) instanceof BillGroupPJVO) ? ITEM_TITLE : ITEM_CONTENT;
	}

	// Fills the header texts from the group's map and tags the select box with "E" and the expand
	// box with "Z", each followed by the position.
	public View getTitleView(int position, View convertView, ViewHolderTitle holder) {
		BillGroupPJVO pjvo = (BillGroupPJVO)getItem(position);
		HashMap<String, Object> map = (HashMap<String, Object>)pjvo.getVo();
		holder.customerView.setText(BillTools.getString(map.get("pk_customer_name")));
        holder.saleorgView.setText(BillTools.getString(map.get("pk_saleorg_name")));
        holder.otherView.setText(BillTools.getString(map.get("other")));
        holder.selectView.setTag("E" + position);
        holder.expandView.setTag("Z" + position);

        // Listeners are detached before the checked states are restored so that rebinding a
        // recycled holder does not fire onCheckedChanged and select or expand a group by mistake.
        holder.selectView.setOnCheckedChangeListener(null);
        holder.expandView.setOnCheckedChangeListener(null);
        // The group select box starts unchecked on every bind; its state is not stored for the
        // group.
        holder.selectView.setChecked(false);
        holder.expandView.setChecked(pjvo.getExpand());
        holder.selectView.setOnCheckedChangeListener(holder);
        holder.expandView.setOnCheckedChangeListener(holder);
       return convertView;
	}

	// Registers the holder under this position, then tags each control with a letter plus the
	// position, for example "N5" for the first quantity field of row 5; the letters are what
	// onClick, onFocusChange and onCheckedChanged dispatch on.
	public View getContentView(int position, View convertView, ViewHolderContent holder) {
		 viewHolderMap.put(position, holder);
         holder.selectView.setTag("S" + position);
         holder.numView.setTag("N" + position);
         holder.addView.setTag("A" + position);
         holder.minusView.setTag("M" + position);

         holder.numView2.setTag("L" + position);
         holder.addView2.setTag("Q" + position);
         holder.minusView2.setTag("X" + position);

         holder.rselectView.setTag("R" + position);
         holder.vbnoteView.setTag("V" + position);
         holder.mcommonView.setTag("C" + position);
         holder.mdelcommonView.setTag("D" + position);
         holder.protlpriceView.setTag("P" + position);
         holder.showorderView.setTag("O" + position);

         //判断一些常用属性显隐
 		if (bcommon)		// 常用品
 			holder.mcommonView.setVisibility(View.VISIBLE);
 		if (delcommon) {	// 移除常用品
 			holder.mdelcommonView.setVisibility(View.VISIBLE);
 			holder.showorderView.setVisibility(View.VISIBLE);
 		}
 		if (bselect)		// 可选择
 			holder.selectView.setVisibility(View.VISIBLE);
 		if(bprotoclprice)	// 协议价
 			holder.linearprotoclpriceView.setVisibility(View.VISIBLE);
 		if (bpolicyprice)	// 政策价
 			holder.linearpolicypriceView.setVisibility(View.VISIBLE);
 		// materialAssistVO is the cart entry for this material, or null when it is not in the
 		// cart.
 		MaterialVO materialVO = (MaterialVO) list.get(position);
 		MaterialAssistVO materialAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
 		if (!BillTools.isNull(materialVO.getHeadvo().getShoworder())) {
 			holder.showorderView.setText(materialVO.getHeadvo().getShoworder());
 		} else {
 			holder.showorderView.setText("");
 		}
 		if (bzcflag && !BillTools.isNull(materialVO.getHeadvo().getPk_cardata())) {
 			holder.zcflagView.setVisibility(View.VISIBLE);
 		} else {
 			holder.zcflagView.setVisibility(View.GONE);
 		}
 		holder.nameView.setText(materialVO.getHeadvo().getName());
 		if(!BillTools.isNull(materialVO.getHeadvo().getMaterialspec())) {
 			holder.specView.setText(materialVO.getHeadvo().getMaterialspec());
 		} else {
 			holder.specView.setText("");
 		}
 		// Builds one text line for each gift body row, joined with newlines and with no trailing
 		// newline; two body rows give two lines.
 		if(materialVO.getBodyvos() != null && materialVO.getBodyvos().length != 0) {
 			holder.zpflagView.setVisibility(View.VISIBLE);
 			holder.zpDetailView.setVisibility(View.VISIBLE);
 			String zpmsg = "";
 			for(int i=0;i<materialVO.getBodyvos().length;i++) {
 				zpmsg += "买 " + materialVO.getBodyvos()[i].getNsalenum() + " " + materialVO.getHeadvo().getMeasdoc_name() + " 赠  " + materialVO.getBodyvos()[i].getName() + " " + materialVO.getBodyvos()[i].getNnum() +" "+ materialVO.getBodyvos()[i].getMeasdoc_name();
 				if(i != materialVO.getBodyvos().length -1) {
 					zpmsg += "\n";
 				}
 			}
 			holder.zpDetailView.setText(zpmsg);
 		} else {
 			holder.zpflagView.setVisibility(View.GONE);
 			holder.zpDetailView.setVisibility(View.GONE);
 		}
 		// The listeners come off before the fields are filled so that setting this row's values
 		// does not trigger onTextChanged for whatever row currentEditRow points at; they are
 		// attached again after the values are set.
 		holder.selectView.setOnCheckedChangeListener(null);
         holder.numView.removeTextChangedListener(this);
         holder.numView2.removeTextChangedListener(this);
         holder.vbnoteView.removeTextChangedListener(this);
         holder.protlpriceView.removeTextChangedListener(this);
         if(materialAssistVO != null) {
         	holder.selectView.setChecked(materialAssistVO.getSelected());
         } else {
         	holder.selectView.setChecked(false);
         }
         // A null price is shown as 0.0.
         holder.priceView.setText("￥"+(materialVO.getHeadvo().getNprice() == null ? 0d : materialVO.getHeadvo().getNprice()));
         holder.policypriceView.setText("￥" + (materialVO.getHeadvo().getNpolicyprice() == null ? 0d : materialVO.getHeadvo().getNpolicyprice()));
         holder.protlpriceView.setText("" + (materialVO.getHeadvo().getNprice() == null ? 0d : materialVO.getHeadvo().getNprice()));
	
         //价格显隐
       if(bprice){
        	if(materialVO.getHeadvo().getNprice() != null){
        		holder.priceView.setVisibility(View.VISIBLE);
        	}else{
        		holder.priceView.setVisibility(View.GONE);
        	}
        }else{
        	holder.priceView.setVisibility(View.GONE);
        }
       	if(bprotoclprice)	// 协议价
 			holder.priceView.setVisibility(View.GONE);

         //留言备注
        if(materialVO != null){
        	holder.vbnoteView.setText(materialVO.getHeadvo().getVbmemo());
        }else {
        	holder.vbnoteView.setText("");
        }
        //销售单位
        String salemeas = materialVO.getHeadvo().getCsaleunitid_name();
		if(BillTools.isNull(salemeas)) {
			salemeas = materialVO.getHeadvo().getMeasdoc_name();
		}
		holder.measView.setText(salemeas);
		// The editable second quantity row appears only when the base unit differs from the sales
		// unit and multi-unit editing is enabled; getMeasdoc_name must not be null for this equals
		// call.
		if(!materialVO.getHeadvo().getMeasdoc_name().equals(salemeas) ) {
			holder.measView2.setText(materialVO.getHeadvo().getMeasdoc_name());
			if(bmultimeasedit) {
				holder.linearnumView2.setVisibility(View.VISIBLE);
			} else {
				holder.linearnumView2.setVisibility(View.GONE);
			}
		} else {
			holder.linearnumView2.setVisibility(View.GONE);
		}
        MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
        if(mAssistVO != null) {
        	holder.materialassitnum.setText(mAssistVO.getTotalassistnum()+" "+materialVO.getHeadvo().getCastunitid_name());
			holder.materialassitnum2.setText(mAssistVO.getTotalnum() + " "+materialVO.getHeadvo().getMeasdoc_name());
        } else {
        	holder.materialassitnum.setText("");
			holder.materialassitnum2.setText("");
        }
        
		// The assist count label is hidden when the assist unit equals the sales unit, or when
		// both hsl and hsl2 are null or 1. For example, hsl 1 with hsl2 null hides it, while hsl
		// 12 shows it.
		if(materialVO.getHeadvo().getCastunitid_name().equals(materialVO.getHeadvo().getCsaleunitid_name())) {
			holder.materialassitnum.setVisibility(View.GONE);
		} else {
			if((materialVO.getHeadvo().getHsl() == null || materialVO.getHeadvo().getHsl().doubleValue() == 1d) && (materialVO.getHeadvo().getHsl2() == null || materialVO.getHeadvo().getHsl2().doubleValue() == 1d)) {
				holder.materialassitnum.setVisibility(View.GONE);
			} else {
				holder.materialassitnum.setVisibility(View.VISIBLE);
			}
		}
		
		// The base-unit total label is hidden when the base unit equals the sales unit or hsl2 is
		// null or 1.
		if(materialVO.getHeadvo().getMeasdoc_name().equals(materialVO.getHeadvo().getCsaleunitid_name())) {
			holder.materialassitnum2.setVisibility(View.GONE);
		} else {
			if(materialVO.getHeadvo().getHsl2() == null || materialVO.getHeadvo().getHsl2().doubleValue() == 1d) {
				holder.materialassitnum2.setVisibility(View.GONE);
			} else {
				holder.materialassitnum2.setVisibility(View.VISIBLE);
			}
			
		}
		
        // When the editable second quantity row is visible, the read-only total would repeat its
        // value, so the label is hidden.
        if(holder.linearnumView2.getVisibility() == View.VISIBLE) {
        	holder.materialassitnum2.setVisibility(View.GONE);
        }
        
        // The first field shows the package count and the second shows the total in base units,
        // left empty when that total is empty; a material not in the cart shows "0" in both.
        if(materialAssistVO != null) {
        	String pakagenum = materialAssistVO.getPakagenum() + "";
        	String num = "";
        	if(!BillTools.isNull(materialAssistVO.getTotalnum())) {
        		num = materialAssistVO.getTotalnum()+"";
        	}
        	holder.numView.setText(pakagenum);
        	holder.numView2.setText(num);
        } else {
        	holder.numView.setText("0");
        	holder.numView2.setText("0");
        }
        
        holder.selectView.setOnCheckedChangeListener(this);
        holder.numView.addTextChangedListener(this);
        holder.numView2.addTextChangedListener(this);
        holder.vbnoteView.addTextChangedListener(this);
        holder.protlpriceView.addTextChangedListener(this);
        
        
		// Uses only the first picture URL and prefixes a relative path with the server URL and
		// "/appimg/". Disk caching is off and default_pic stands in on load errors, and any
		// exception is caught so a bad image does not stop the bind.
		try {
			if(!BillTools.isNull(materialVO.getHeadvo().getPictureurl()))
			{
				String img_url = materialVO.getHeadvo().getPictureurl()[0];
				if(!img_url.startsWith("http"))
				img_url = ClientEnvironment.getInstance().getUrl()+"/appimg/"+img_url;
				Glide.with(context).load(img_url).error(R.drawable.default_pic).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
			}else{
				Glide.with(context).load(R.drawable.default_pic).into(holder.imageView);
			}
			
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

		return convertView;
	}
	
	public ArrayList<Serializable> getList() {
		return list;
	}
	
	// Button clicks dispatch on the first tag letter, with the rest parsed as the position; "B"
	// comes from a header's delete button, whose tag is set at click time.
	@Override
	public void onClick(View v) {
		if(v instanceof Button) {
			String tag = ((Button)v).getTag().toString();
			String first = tag.charAt(0) + "";
			int position  = Integer.parseInt(tag.substring(1));
			if(first.equals("A")) {
				addNum(position);
			}
			else if(first.equals("M")) {
				minusNum(position);
			}
			else if(first.equals("C")) {
				addCommon(position);
			}
			else if(first.equals("D")) {
				delCommon(position);
			}
			else if(first.equals("B")) {
				delSelectData(position);
			}
			else if(first.equals("O")) {
				showOrder(position);
			}
			else if(first.equals("Q")) {
				addNum2(position);
			} 
			else if(first.equals("X")) {
				minusNum2(position);
			}
		}
		else if(v instanceof RelativeLayout){
			String tag = ((RelativeLayout)v).getTag().toString();
			String s = tag.charAt(0) + "";
			int pos  = Integer.parseInt(tag.substring(1));
			CheckBox check = (CheckBox)v.findViewById(R.id.select);
			if(check.isChecked()){
				check.setChecked(false);
			}else{
				check.setChecked(true);
			}
		}
	}
	
	// Opens a dialog with a number field for the common-material sort order. Empty input does
	// nothing, and non-numeric input throws inside the try and is shown as a toast. Cancel only
	// closes the dialog, and touching outside does not dismiss it.
	private void showOrder(final int position) {
		final View orderView = LayoutInflater.from(getContext()).inflate(R.layout.billitem_integer, null);
		((TextView) orderView.findViewById(R.id.item_label)).setVisibility(View.GONE);
		final AlertDialog d = new AlertDialog.Builder(getContext(),R.style.MyDialog2)
				.setTitle("修改排序").setView(orderView)
				.setPositiveButton(getContext().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							EditText textView = (EditText) orderView.findViewById(R.id.item_component);
							if(!BillTools.isNull(textView.getText())) {
								modifyCommonOrder(position, Integer.parseInt(textView.getText().toString()));
							}
							
						} catch (Exception e) {
							ToastUtil.showToast(getContext(), PubTools.dealException(e));
						}
					}
				})

				.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
										}
				}).create();

		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	// position is a header row. The loop scans the following rows up to the next header, collects
	// the selected ones, and notes whether every row in the group was selected.
	private void delSelectData(int position) {
		boolean flag = false;
		boolean allflag = true;
		ArrayList<MaterialVO>delList = new ArrayList<MaterialVO>();
		ArrayList<MaterialVO>materialList = new ArrayList<MaterialVO>();
		for(int i=position+1;i< list.size();i++) {
			Object obj = getItem(i);
			if (obj instanceof BillGroupPJVO) {
				break;
			}
			MaterialVO materialVO = (MaterialVO) obj;
			if(TrolleyMan.isSelected(materialVO)) {
				flag = true;
				delList.add(materialVO);
				if(!BillTools.isNull(materialVO.getHeadvo().getPk_cardata())) {
					materialList.add(materialVO);
				}
			} else {
				allflag = false;
			}
		}
		// Each removed row has its memo, price and price object cleared before leaving the cart
		// and the list.
		for(int i=0;i<delList.size();i++) {
			delList.get(i).getHeadvo().setVbmemo(null);
			delList.get(i).getHeadvo().setNprice(null);
			delList.get(i).setPriceVO(null);
			TrolleyMan.remove(delList.get(i));
			list.remove(delList.get(i));
		}
		if(flag) {
			// The header is removed only when all its rows were selected. Its index is still valid
			// here because every removed row came after it. For example, with a header at 0 and
			// all of rows 1 to 3 selected, the rows go first and then index 0.
			if(allflag) {
				list.remove(position);
			}
			// Rows that carry pk_cardata also exist on the server, so the refresh is delayed until
			// the server save finishes; otherwise the view and total update at once.
			if(materialList.size() > 0) {
				tempcarsave(materialList);
			} else {
				notifyDataSetChanged();
				calcBottomTotal();
			}
		} else {
			ToastUtil.showToast(getContext(), "请选择要删除的数据");
		}
		
	}
	
	// Uses the bottom view passed to the constructor; without one, the context must be an Activity
	// that contains R.id.bottomtotal.
	protected void calcBottomTotal() {
		if(bottomview != null) {
			TrolleyMan.calcTotalMoney(bottomview);
		} else {
			View btnView = (View) ((Activity)getContext()).findViewById(R.id.bottomtotal);
			TrolleyMan.calcTotalMoney(btnView);
		}
	}
	// On a background thread, converts the rows and posts them to SHOPPING/TEMPCARSAVE with
	// vostatus 3 on each row. The result is "S" on success or "F/" plus a message otherwise.
	protected void tempcarsave(final ArrayList<MaterialVO>materialList) {
		AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
			@Override
			protected String doInBackground(Object... param) {
				try {
					QueryBillVO qbVO = new QueryBillVO();
					BillVO vo = new BillVO();
					HashMap<String, Object> headVO = new HashMap<String, Object>();
					vo.setHeadVO(headVO);
					String key = null;
					String msg = "S";
					ArrayList<HashMap<String, Object>> selData = PubTools.getTempcarsaveData((ArrayList<MaterialVO>) param[0]);
					if(selData == null || selData.size() == 0){
						return "F/未选择数据";
					}
					for(int i=0;i<selData.size();i++) {
						HashMap<String,Object> materialVO = selData.get(i);
						// All rows must share the same pk_org and pk_customer; the first row fixes
						// both the key and the header values, and a row with a different key
						// aborts before any post.
						String temp_key = materialVO.get("pk_org")+""+materialVO.get("pk_customer");
						if (i == 0){
							key = temp_key;
							headVO.put("pk_saleorg", materialVO.get("pk_org"));
							headVO.put("pk_customer", materialVO.get("pk_customer"));
						}
						materialVO.put("vostatus", 3);
						
						if(!key.equals(temp_key)){
							msg = "F/请选择相同销售组织和客户的物料";
							return msg;
						}
					}
					
					vo.setTableVO("body", selData.toArray(new HashMap[0]));

					qbVO.setQueryVOs(new BillVO[] { vo });

					HttpClientUtil.post(qbVO, "SHOPPING", "TEMPCARSAVE");
				} catch (Exception e) {
					return "F/"+PubTools.dealException(e);
				}
				return "S";
			}

			@Override
			protected void onPostExecute(String s) {
				// On success pk_cardata is cleared on the removed rows; either way the list and
				// the total are refreshed, since the rows were already removed locally.
				if (s.equals("S")) {
					ToastUtil.showToast(getContext(), "删除成功");
					for(int i=0;i<materialList.size();i++) {
						materialList.get(i).getHeadvo().setPk_cardata(null);
					}
					notifyDataSetChanged();
					calcBottomTotal();
				} else {
					ToastUtil.showToast(getContext(), s);
					notifyDataSetChanged();
					calcBottomTotal();
				}
			}
		};
		task.execute(materialList);

	}

	// Posts the new show order for this common material to MATERIAL/COMMONSAVE with vostatus 1;
	// only after success is the row moved within the list.
	private void modifyCommonOrder(final int position, final int showorder) {
		final MaterialVO materialVO = (MaterialVO) getItem(position);
		final CommonMaterialVO data = new CommonMaterialVO();
		data.setPk_saleorg(ClientEnvironment.getInstance().getMainorgVO().getPk());
		data.setPk_customer(ClientEnvironment.getInstance().getCustVO().getPk());
		data.setPk_material(materialVO.getHeadvo().getPk_material());
		data.setPk_comaterial(materialVO.getHeadvo().getPk_comaterial());
		data.setShoworder("" + showorder);
		data.setVostatus(1);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {	
					HttpClientUtil.post(data, "MATERIAL", "COMMONSAVE");
		        } catch (Exception e) {
		        		return PubTools.dealException(e);
		        }
		        return "S";
			}

	        @Override
	        protected void onPostExecute(String s) {
	            if (s.equals("S")) {
	            	ToastUtil.showToast(getContext(), "修改成功");
	            	materialVO.getHeadvo().setShoworder("" + showorder);
	            	// Searches for the first other row whose numeric show order is at least the
	            	// new value, defaulting to the end of the list. Each row is cast to
	            	// MaterialVO, so the list must hold no headers here.
	            	int endorderpos = getItemCount();
	            	for(int i=0;i<getItemCount();i++) {
	            		if(i == position ) continue;
	            		MaterialVO materialVO = (MaterialVO)getItem(i);
	            		if(!BillTools.isNull(materialVO.getHeadvo().getShoworder()) && BillTools.isNumber(materialVO.getHeadvo().getShoworder())) {
	            			int order = Integer.parseInt(materialVO.getHeadvo().getShoworder());
	            			if(order >= showorder) {
	            				endorderpos = i;
	            				break;
	            			}
	            		}
	            	}
	            	if(position > endorderpos) {
		            	Serializable obj = list.get(position);
		            	list.remove(position);
		            	list.add(endorderpos, obj);
	            	} else if(position < endorderpos) {
		            	Serializable obj = list.get(position); 
		            	if(endorderpos == list.size()) {
		            		list.remove(position);
		            		list.add(obj);
		            	} else {
			            	list.remove(position);
			            	list.add(endorderpos - 1, obj);
		            	}
	            	}
	            	notifyDataSetChanged();
	            } else {
	                ToastUtil.showToast(getContext(), s);
	            }
	        }
	    };
	    task.execute();
	}

	// Posts the material to MATERIAL/COMMONSAVE with vostatus 2; the list is left unchanged and
	// only a toast reports the result.
	private void addCommon(final int position) {
		final MaterialVO materialVO = (MaterialVO) getItem(position);
		final CommonMaterialVO data = new CommonMaterialVO();
		data.setPk_saleorg(ClientEnvironment.getInstance().getMainorgVO().getPk());
		data.setPk_customer(ClientEnvironment.getInstance().getCustVO().getPk());
		data.setPk_material(materialVO.getHeadvo().getPk_material());
		data.setVostatus(2);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {	
					HttpClientUtil.post(data, "MATERIAL", "COMMONSAVE");
		        } catch (Exception e) {
		        		return PubTools.dealException(e);
		        }
		        return "S";
			}

	        @Override
	        protected void onPostExecute(String s) {
	            if (s.equals("S")) {
	            	ToastUtil.showToast(getContext(), "加入成功");
	            } else {
	                ToastUtil.showToast(getContext(), s);
	            }
	        }
	    };
	    task.execute();
	}
	
	// Posts the material with its common-material key and vostatus 3; on success the row at the
	// position captured at click time is removed.
	private void delCommon(final int position) {
		
		final MaterialVO materialVO = (MaterialVO) getItem(position);
		final CommonMaterialVO data = new CommonMaterialVO();
		data.setPk_saleorg(ClientEnvironment.getInstance().getMainorgVO().getPk());
		data.setPk_customer(ClientEnvironment.getInstance().getCustVO().getPk());
		data.setPk_material(materialVO.getHeadvo().getPk_material());
		data.setPk_comaterial(materialVO.getHeadvo().getPk_comaterial());
		data.setVostatus(3);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {	
					HttpClientUtil.post(data, "MATERIAL", "COMMONSAVE");
		        } catch (Exception e) {
		        		return PubTools.dealException(e);
		        }
		        return "S";
			}

	        @Override
	        protected void onPostExecute(String s) {
	            if (s.equals("S")) {
	            	ToastUtil.showToast(getContext(), "移除成功");
	            	list.remove(position);
	            	notifyDataSetChanged();
	            } else {
	                ToastUtil.showToast(getContext(), s);
	            }
	        }
	    };
	    task.execute();
	}

	//按包装量增加数量
	private void addNum(int position) {
		EditText numView = viewHolderMap.get(position).numView;
		numView.requestFocus();
		String text = numView.getText().toString();
		if(".".equals(text)) {
			text = "0";
		}
		edittype = "N";
		currentEditRow = position;
		currentEditText = numView;
		MaterialVO materialVO = (MaterialVO) getItem(position);
		
		Double num = 1d;
		// The cart add runs before the cart entry is looked up and given the new package count.
		TrolleyMan.add(materialVO, true);
		Double hsl = materialVO.getHeadvo().getScale();
		
		if (text!=null && text.length()>0)
			num = Double.parseDouble(text) + hsl;
		else
			num = hsl;
		
		MaterialAssistVO materialAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
		if(materialAssistVO != null) {
			materialAssistVO.setPakagenum(num);
		}
		
		currentEditText.setText(""+num);
	}
	
	// Same stepping on the second field, with edittype "L"; the cart entry is not updated here
	// because the "L" branch of onTextChanged handles it.
	private void addNum2(int position) {
		EditText numView = viewHolderMap.get(position).numView2;
		numView.requestFocus();
		String text = numView.getText().toString();
		if(".".equals(text)) {
			text = "0";
		}
		edittype = "L";
		currentEditRow = position;
		currentEditText = numView;
		MaterialVO materialVO = (MaterialVO) getItem(position);
		
		Double num = 1d;
		TrolleyMan.add(materialVO, true);
		Double hsl = materialVO.getHeadvo().getScale();
		
		if (text!=null && text.length()>0)
			num = Double.parseDouble(text) + hsl;
		else
			num = hsl;
		
		currentEditText.setText(""+num);
	}
	
	//按包装量减少数量
	private void minusNum(int position) {
		EditText numView = viewHolderMap.get(position).numView;
		numView.requestFocus();
		String text = numView.getText().toString();
		if(".".equals(text)) {
			text = "0";
		}
		edittype = "N";
		Double num = 1d;
		MaterialVO materialVO = (MaterialVO) getItem(position);
		Double hsl = materialVO.getHeadvo().getScale();
		
		Double exNum = 0.00d;
		if (text!=null && text.length()>0) {
			exNum = Double.parseDouble(text);
			num = exNum - hsl;
		}
			
		
		
		if (num<=0d) {
			TrolleyMan.remove(materialVO);
			num = 0.00d;
		}
		
		if (exNum!=0.00d)
		{
			currentEditRow = position;
			currentEditText = numView;
			currentEditText.setText(""+num);
			// The hosting CardMallActivity, if any, is told about the new quantity only when the
			// field was actually rewritten.
			if(context instanceof CardMallActivity) {
				((CardMallActivity)context).onBoNumChange(materialVO);
			}
		}
	}
	
	// Same as minusNum, but for the second quantity field with edittype "L".
	private void minusNum2(int position) {
		EditText numView = viewHolderMap.get(position).numView2;
		numView.requestFocus();
		String text = numView.getText().toString();
		if(".".equals(text)) {
			text = "0";
		}
		edittype = "L";

		Double num = 1d;
		MaterialVO materialVO = (MaterialVO) getItem(position);
		Double hsl = materialVO.getHeadvo().getScale();
		
		Double exNum = 0.00d;
		if (text!=null && text.length()>0) {
			exNum = Double.parseDouble(text);
			num = exNum - hsl;
		}
			
		
		
		if (num<=0d) {
			TrolleyMan.remove(materialVO);
			num = 0.00d;
		}
		
		if (exNum!=0.00d)
		{
			currentEditRow = position;
			currentEditText = numView;
			currentEditText.setText(""+num);
			if(context instanceof CardMallActivity) {
				((CardMallActivity)context).onBoNumChange(materialVO);
			}
		}
	
	}

	
	
	// Header holder that forwards its checkbox and delete events to the adapter. Before
	// forwarding, it rewrites the tag with getAdapterPosition, because inserts and removals from
	// expanding or deleting can leave the position set at bind time out of date.
	private static class ViewHolderTitle extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{
		  CheckBox selectView;
	      CheckBox expandView;
	      TextView saleorgView;
	      TextView customerView;
		  TextView otherView;
		  Button delBtnView;
		  MaterialListRecyclerAdpator recyclerAdapter;

		private ViewHolderTitle(View itemView,MaterialListRecyclerAdpator recyclerAdapter) {
			super(itemView);
			this.recyclerAdapter = recyclerAdapter;
			selectView = (CheckBox) itemView.findViewById(R.id.select);
			expandView = (CheckBox) itemView.findViewById(R.id.expand);
			saleorgView = (TextView) itemView.findViewById(R.id.saleorg);
			customerView = (TextView) itemView.findViewById(R.id.customer);
			otherView = (TextView) itemView.findViewById(R.id.other);
			delBtnView = (Button) itemView.findViewById(R.id.delete);

			selectView.setOnCheckedChangeListener(this);
			expandView.setOnCheckedChangeListener(this);
			delBtnView.setOnClickListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView.getId() == R.id.expand) {
                buttonView.setTag("Z" + getAdapterPosition());
				recyclerAdapter.onCheckedChanged(buttonView,isChecked);
            } else if(buttonView.getId() == R.id.select) {
				buttonView.setTag("E" + getAdapterPosition());
				recyclerAdapter.onCheckedChanged(buttonView,isChecked);
			}
		}

		@Override
		public void onClick(View v) {
			delBtnView.setTag("B" + getAdapterPosition());
			recyclerAdapter.onClick(v);
		}
	}
	
	// Row holder that looks up every control and registers the adapter as their click, check and
	// focus listener; the tags these handlers need are set later, in getContentView.
	private static class ViewHolderContent extends RecyclerView.ViewHolder{
	     LinearLayout linearnumView2;		//所在多包装linearlayout
		 RelativeLayout rselectView;		//总RelativeLayout
		 CheckBox selectView;				//加选CheckBox
		 ImageView imageView;				//物料图片
		 TextView nameView;					//物料名称
		 ImageView zpflagView;				//赠品标志
		 EditText numView;					//第一个值
		 EditText numView2;					//第二个值
		 EditText vbnoteView;				//物料备注
		 TextView zcflagView;				//暂存标志
		 EditText protlpriceView;			//协议价
		 TextView policypriceView;			//政策价Textview
		 View linearpolicypriceView;		//政策价Linearlayout
		 View linearprotoclpriceView;		//协议价Linearlayout
		 TextView priceView;				//价格
		 TextView materialassitnum;			//辅单位数量
		 TextView materialassitnum2;		//第二单位数量
		 TextView measView;					//计量单位
		 TextView measView2;				//第二单位
		 TextView zpDetailView;				//赠品明细
		 TextView specView;					//规格
		 Button addView;					//第一个+号
		 Button minusView;					//第一个-号
		 Button addView2;					//第二个+号
		 Button minusView2;					//第二个-号
		 Button mcommonView;				//加入常用品
		 Button mdelcommonView;				//移除常用品
		 TextView showorderView;			//显示排序
		
		 private ViewHolderContent(View convertView,MaterialListRecyclerAdpator listener) {
			 super(convertView);
			 linearnumView2 = (LinearLayout) convertView.findViewById(R.id.linearnum2);
			 rselectView = (RelativeLayout) convertView.findViewById(R.id.rselect);
			 selectView = (CheckBox) convertView.findViewById(R.id.select);
			 rselectView.setOnClickListener(listener);
			 selectView.setOnCheckedChangeListener(listener);
		     imageView = (ImageView) convertView.findViewById(R.id.materialpic);
		     nameView = (TextView) convertView.findViewById(R.id.materialname);
		     zpflagView = (ImageView) convertView.findViewById(R.id.zpflag);
		     numView = (EditText) convertView.findViewById(R.id.num);
		     numView2 = (EditText) convertView.findViewById(R.id.num2);
		     vbnoteView = (EditText) convertView.findViewById(R.id.vbnote);
		     zcflagView = (TextView) convertView.findViewById(R.id.materialzcfalg);
		     protlpriceView = (EditText) convertView.findViewById(R.id.protocolprice);
		     policypriceView = (TextView) convertView.findViewById(R.id.policyprice);
		     linearpolicypriceView = (View) convertView.findViewById(R.id.linearpolicyprice);
		     linearprotoclpriceView = (View) convertView.findViewById(R.id.linearprotocolprice);
	         protlpriceView.setOnFocusChangeListener(listener);
	         numView.setOnFocusChangeListener(listener);
	         numView2.setOnFocusChangeListener(listener);
	         vbnoteView.setOnFocusChangeListener(listener);
		     priceView = (TextView) convertView.findViewById(R.id.materialprice);
		     materialassitnum = (TextView) convertView.findViewById(R.id.materialassitnum);
		     materialassitnum2 = (TextView) convertView.findViewById(R.id.materialassitnum2);
		     measView = (TextView) convertView.findViewById(R.id.measname);
		     measView2 = (TextView) convertView.findViewById(R.id.measname2);
		     zpDetailView = (TextView) convertView.findViewById(R.id.zpdetail);
		     specView = (TextView) convertView.findViewById(R.id.materialspec);
		     addView = (Button) convertView.findViewById(R.id.add);
		     minusView = (Button) convertView.findViewById(R.id.minus);
		     addView2 = (Button) convertView.findViewById(R.id.add2);
		     minusView2 = (Button) convertView.findViewById(R.id.minus2);
		     mcommonView = (Button) convertView.findViewById(R.id.materialcommon);
		     mdelcommonView = (Button) convertView.findViewById(R.id.materialdelcommon);
		     showorderView = (TextView) convertView.findViewById(R.id.showorder);
		     addView.setOnClickListener(listener);
		     minusView.setOnClickListener(listener);
		     addView2.setOnClickListener(listener);
		     minusView2.setOnClickListener(listener);
		     mcommonView.setOnClickListener(listener);
		     mdelcommonView.setOnClickListener(listener);
		     showorderView.setOnClickListener(listener);
             convertView.setTag(this);
             // Each new holder adds its checkbox to the shared TrolleyMan list, which the
             // constructor of the adapter clears.
             TrolleyMan.getListSelectView().add(selectView);
		 }

		}

	//由包装数量计算辅件总数和真实数量
	private void calcTotalassistnum(MaterialVO materialVO,MaterialAssistVO mAssistVO,int position) {
		Double hsl2 = materialVO.getHeadvo().getHsl2();
		Double hsl = materialVO.getHeadvo().getHsl();
		if(hsl2 == null) {
			hsl2 = 1d;
		}
		if(hsl == null) {
			hsl = 1d;
		}
		Double num = mAssistVO.getPakagenum();
		//辅件总数
		Double totalassistnum = num * hsl2 * hsl;
		//真实数量
		Double totalnum = num * hsl2;
		mAssistVO.setTotalassistnum(totalassistnum);
		mAssistVO.setTotalnum(totalnum);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		 // Fires for every watched field, but acts on currentEditRow and edittype, so focus or a
		 // plus/minus click must set them before the text changes.
		 if (currentEditRow == -1) {
	            return;
	        }
	        MaterialVO materialVO = (MaterialVO) getItem(currentEditRow);
	        // Package count edited: the material joins the cart, the totals are recomputed, and
	        // the second field is refreshed. Its watcher is removed during setText because firing
	        // it would run this same branch again and treat the total as a package count.
	        if (edittype.equals("N")) {
	            if (!BillTools.isNull(s) && !".".equals(s.toString().trim())) {
	                Double d = Double.parseDouble(s.toString());
	                TrolleyMan.add(materialVO, true);
	                calcTotalassistnum(s.toString());
	                MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
	                if(mAssistVO != null) {
	                	viewHolderMap.get(currentEditRow).numView2.removeTextChangedListener(this);
		                viewHolderMap.get(currentEditRow).numView2.setText("" + mAssistVO.getTotalnum());
		                viewHolderMap.get(currentEditRow).numView2.addTextChangedListener(this);
	                }
	                
	                // A count of 0 removes the material from the cart after the totals have
	                // already been recomputed.
	                if (d == 0.0)
	                    TrolleyMan.remove(materialVO);
	                return;
	            }
	        } else if(edittype.equals("L")) {
	        	if (!BillTools.isNull(s) && !".".equals(s.toString().trim())) {
	                Double d = Double.parseDouble(s.toString());
	                TrolleyMan.add(materialVO, true);
	                
	                MaterialAssistVO materialAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
	                // With fixedflag "Y", the package count is derived as total / hsl2 (24 with
	                // hsl2 12 gives 2) and written to the first field with its watcher removed.
	                // Otherwise, the typed total is stored directly and the package count is left
	                // unchanged.
	                if("Y".equals(materialVO.getHeadvo().getFixedflag())) {//固定
	                	Double totalassistnum = d * (materialVO.getHeadvo().getHsl() == null ? 1d : materialVO.getHeadvo().getHsl());
	                	Double packagenum = d / (materialVO.getHeadvo().getHsl2() == null ? 1d : materialVO.getHeadvo().getHsl2());
	                	
	                	calcTotalassistnum(packagenum+"");
	                	
	                	viewHolderMap.get(currentEditRow).numView.removeTextChangedListener(this);
		                viewHolderMap.get(currentEditRow).numView.setText("" + packagenum);
		                viewHolderMap.get(currentEditRow).numView.addTextChangedListener(this);
	                } else {//浮动
		                if(materialAssistVO != null) {
		                	materialAssistVO.setTotalnum(d);
		                }
		                viewHolderMap.get(currentEditRow).materialassitnum2.setText(s + materialVO.getHeadvo().getMeasdoc_name());
		                calcBottomTotal();
	                }
	                
	                if (d == 0.0)
	                    TrolleyMan.remove(materialVO);
	                return;
	        	}
	        } else if (edittype.equals("V")) {
	            materialVO.getHeadvo().setVbmemo(s.toString());
	            String key = materialVO.getHeadvo().getPk_org() + materialVO.getHeadvo().getPk_material();
	            MaterialVO vo = TrolleyMan.getSelectMaterialByKey(key);
	            if(vo != null) {
	            	vo.getHeadvo().setVbmemo(s.toString());
	            }
	            return;
	        } else if (edittype.equals("P")) {
	        	if (!BillTools.isNull(s) && !".".equals(s.toString().trim())) {
	        		Double d = Double.parseDouble(s.toString());
	        		materialVO.getHeadvo().setNprice(d);
	        		viewHolderMap.get(currentEditRow).priceView.setText("￥" + s);
	        		calcBottomTotal();
	        	}
	        }
	}
	
	// Needs the cart entry for currentEditRow to exist, which the caller ensures by calling
	// TrolleyMan.add first. Empty text keeps the stored package count, and the two labels and the
	// bottom total are refreshed.
	private void calcTotalassistnum(String s) {
		MaterialVO materialVO = (MaterialVO) getItem(currentEditRow);
		//辅件
		MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
		if (s.toString().length() > 0)
			mAssistVO.setPakagenum(Double.parseDouble(s.toString()));
		calcTotalassistnum(materialVO,mAssistVO,currentEditRow);
		viewHolderMap.get(currentEditRow).materialassitnum.setText(mAssistVO.getTotalassistnum() + materialVO.getHeadvo().getCastunitid_name());
		viewHolderMap.get(currentEditRow).materialassitnum2.setText(mAssistVO.getTotalnum() + materialVO.getHeadvo().getMeasdoc_name());
		calcBottomTotal();
	}
	

	@Override
	public void afterTextChanged(Editable s) {}

	// "E" selects or clears every material after the header up to the next non-material row. For
	// example, with a header at 0, rows 1 to 3, and a header at 4, end is 3 and rows 1 to 3 are
	// rebound. "Z" expands or collapses, and any other letter selects the single row.
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String tag = buttonView.getTag().toString();
		String v = tag.charAt(0) + "";
		int pos = Integer.parseInt(tag.substring(1));
		if(v.equals("E")) {
			int end = list.size() - 1;
			for(int i = pos+1 ; i < list.size();i++) {
				Object obj = getItem(i);
				if (!(obj instanceof MaterialVO)) {
					end = i - 1;
					break;
				}
				selectMaterial(isChecked,i);
			}
			notifyItemRangeChanged(pos+1,end - pos);
		} else if(v.equals("Z")) {
			expand(pos,isChecked);
		} else {
			selectMaterial(isChecked, pos);
		}
	}

	// Checking notifies CardMallActivity, adds the material to the cart and refreshes the row's
	// price label if a holder is registered; unchecking calls add with false. The total is
	// recomputed in both cases.
	private void selectMaterial(boolean isChecked,int pos) {
		MaterialVO materialVO = (MaterialVO)getItem(pos);
		if(isChecked) {
			if(context instanceof CardMallActivity) {
				((CardMallActivity)context).onBoSelectMaterial(materialVO);
			}
			
			TrolleyMan.add(materialVO, true);
			
			if (!BillTools.isNull(viewHolderMap.get(pos)))
				viewHolderMap.get(pos).priceView.setText("￥" + (materialVO.getHeadvo().getNprice() == null? 0d : materialVO.getHeadvo().getNprice()));
		} else {
			TrolleyMan.add(materialVO, false);
		}
		TrolleyMan.calcTotalMoney();
	}
	
	// Only gaining focus matters; a field tagged N, V, P or L becomes the edit target and its
	// cursor moves to the end of the text.
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus) {
			if(v instanceof EditText) {
				String tag = ((EditText) v).getTag().toString();
				String type = tag.charAt(0) + "";
				int pos = Integer.parseInt(tag.substring(1));
				if(type.equals("N") || type.equals("V") || type.equals("P") || type.equals("L") ) {
					edittype = type;
					currentEditText = (EditText) v;
					currentEditRow = pos;
					currentEditText.setSelection(currentEditText.getText().toString().length()); 
				}
			}
		}
	}

	// The filter is created on first use. The unfiltered snapshot is copied from list the first
	// time filtering runs and is reused by every later filter.
	protected BillFilter mFilter;
	protected ArrayList<Serializable> mUnfilteredData;

	@Override
	public Filter getFilter()
	{
		if (mFilter == null)
			mFilter = new BillFilter();
		
		return mFilter;
	}

	private class BillFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The shown list becomes the filtered result, or the full snapshot when the constraint
			// is empty.
			list = (ArrayList<Serializable>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetChanged();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			
			// performFiltering runs on the filter's worker thread and reads only the snapshot, not
			// the live list.
			if (mUnfilteredData == null) {
	            mUnfilteredData = new ArrayList<Serializable>(list);
	        }

	        if (prefix == null || prefix.length() == 0) {
	        	ArrayList<Serializable> list =  mUnfilteredData;
	            results.values = list;
	            results.count = list.size();
	        } else {
	        	 // A constraint such as "name:milk@spec:1l" keeps a row only when each attribute's
	        	 // value contains its value, ignoring case; "Milk powder" with "1L box" passes. An
	        	 // empty value after the colon matches anything. A null attribute skips its
	        	 // condition, but when it is the last condition the row is not added.
	        	 String prefixString = prefix.toString();
	            // 条件格式为 属性:值，多个条件以@分隔
	            String []split = prefixString.split("@");
	            ArrayList<Serializable> unfilteredValues = mUnfilteredData;
	            int count = unfilteredValues.size();

	            ArrayList<Serializable> newValues = new ArrayList<Serializable>(count);
	            for (int i = 0; i < count; i++) {
	            	Serializable h = unfilteredValues.get(i);
	                if (h != null) {
	                	for(int j=0 ; j<split.length; j++){
	                		String str[]=split[j].split(":");
	                		String kk = null;
							try {
								kk = BillTools.getString(BillTools.getAttributeValue(h, str[0]));
							} catch (Exception e) {
								PubTools.dealException(e);
							}

	                		if (kk != null){
	                			boolean result = false;
	                			String words[] = new String[]{str.length > 1 ? str[1] : ""};
	                			int wordCount = words.length;
	                			for (int k=0; k<wordCount; k++) {
	                				String word = words[k];
	                				if (kk.toLowerCase().indexOf(word.toLowerCase()) < 0) {
	                					result = true;
	                					break;
	                				}
	                				if(j == split.length - 1) {
	                					newValues.add(h);
	                					result = true;
	                					break;
	                				}
	                			}
	                			if(result) {
	                				break;
	                			}
	                		}
	                		
	                	}
	                }
	            }
	            
            	
	            results.values = newValues;
	            results.count = newValues.size();
	        }
			return results;
		}
		
		
	}
	
	// Walks from the end toward the start, so rows inserted or removed after a header do not shift
	// the headers still to be visited.
	public void expandAll(boolean isChecked) {
		for (int i = getItemCount() - 1; i >= 0 ; i--) {
			if(getItem(i) instanceof BillGroupPJVO) {
				expand(i, isChecked);
			}
		}
	}

	private void expand(int position, boolean isChecked) {
		int itemCount = 0;
		BillGroupPJVO pjvo = (BillGroupPJVO) getItem(position);
		// Asking for the state the group already has returns at once, which keeps the saved rows
		// from being inserted or removed twice.
		if((isChecked && pjvo.getExpand()) || (!isChecked && !pjvo.getExpand())) {
			return;
		} else {
			pjvo.setExpand(isChecked);
		}
		if (isChecked) {//展开
			if(position + 1 < getItemCount()) {
				// Expanding requires an expandMap entry from an earlier collapse; the entry stays
				// in place after the insert.
				getList().addAll(position + 1,expandMap.get(pjvo.getId()));
			} else {
				getList().addAll(expandMap.get(pjvo.getId()));
			}
			itemCount = expandMap.get(pjvo.getId()).size();
			notifyItemChanged(position);
			notifyItemRangeInserted(position + 1,itemCount);
			// The rows after the inserted block are rebound so that their tags, which embed
			// positions, match their new indexes.
			notifyItemRangeChanged(position + 1 + itemCount, getItemCount() - position - 1 - itemCount);
		} else {//合并
			// The previous saved list is dropped first; otherwise the rows collapsed now would be
			// appended to the rows kept from the last collapse.
			expandMap.remove(pjvo.getId());
			// Every MaterialVO right after the header moves into the map until a header or the end
			// of the list. For example, with a header at 2 and rows 3 to 5, three rows are stored
			// and the later rows shift up by three.
			while (position + 1 < getItemCount() && getItem(position + 1) instanceof MaterialVO ) {
				Serializable obj = (Serializable) getList().remove(position + 1);
				if(expandMap.containsKey(pjvo.getId())) {
					expandMap.get(pjvo.getId()).add(obj);
				} else {
					ArrayList<Serializable> list = new ArrayList<Serializable>();
					list.add(obj);
					expandMap.put(pjvo.getId(), list);
				}
			}
			itemCount = expandMap.get(pjvo.getId()).size();
            notifyItemChanged(position);
            notifyItemRangeRemoved(position + 1,itemCount);
            notifyItemRangeChanged(position + 1, getItemCount() - position - 1);
	    }
	}
	
	// These setters only store the flag, which takes effect on the next bind; no refresh is
	// triggered here.
	public void setBcommon(boolean bcommon) {
		this.bcommon = bcommon;
	}
	public void setDelcommon(boolean delcommon) {
		this.delcommon = delcommon;
	}
	public void setBselect(boolean bselect) {
		this.bselect = bselect;
	}
	public void setBpolicyprice(boolean bpolicyprice) {
		this.bpolicyprice = bpolicyprice;
	}
	public void setBprotoclprice(boolean bprotoclprice) {
		this.bprotoclprice = bprotoclprice;
	}
	public void setBzcflag(boolean bzcflag) {
		this.bzcflag = bzcflag;
	}
	public void setBmultimeasEdit(boolean bmultimeasedit) {
		this.bmultimeasedit = bmultimeasedit;
	}

	public boolean isBprice() {
		return bprice;
	}

	public void setBprice(boolean bprice) {
		this.bprice = bprice;
	}

}
