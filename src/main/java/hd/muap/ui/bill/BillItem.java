/*
 * Describes one field of a bill card and builds its Android views on demand: setters hold the
 * field's metadata (datatype, refdata, edit and required flags, decimal length, colours), and
 * getItemView, getItemQueryView or getFilterView inflate a layout into the single cached itemView,
 * from which the label and input component are then looked up. The datatype code picks the layout,
 * how createComponent prepares the widget, and how setValue and getValueObject convert between
 * stored values and widget state. Since the three view getters share itemView, whichever runs
 * first fixes the layout until clearView drops the cache. Decimal fields register this object as
 * their TextWatcher, so onTextChanged limits what can be typed.
 */
package hd.muap.ui.bill;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.view.AddPicLinearLayout;
import hd.muap.ui.view.BillHeadCardLayout;
import hd.muap.ui.view.UICheckBox;
import hd.muap.ui.view.UIComboBox;
import hd.muap.ui.view.UIRefPane;
import hd.muap.ui.view.UITextField;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * 卡片项的定义
 * 
 */
public class BillItem implements Serializable, TextWatcher {
	/**
	 * Position codes 0, 1 and 2, the kind of value held in pos.
	 */
	public static int HEAD = 0;
	public static int BODY = 1;
	public static int TAIL = 2;

	/**
	 * The context is used by every method that inflates a layout, reads resources or converts dp
	 * to pixels.
	 */
	public BillItem(Context c) {
		this.context = c;
	}

	public String getDef15() {
		return def15;
	}

	public void setDef15(String def15) {
		this.def15 = def15;
	}

	public String getDef14() {
		return def14;
	}

	public void setDef14(String def14) {
		this.def14 = def14;
	}

	public String getDef13() {
		return def13;
	}

	public void setDef13(String def13) {
		this.def13 = def13;
	}

	public String getDef11() {
		return def11;
	}

	public void setDef11(String def11) {
		this.def11 = def11;
	}

	public String getDef10() {
		return def10;
	}

	public void setDef10(String def10) {
		this.def10 = def10;
	}

	public String getDef7() {
		return def7;
	}

	public void setDef7(String def7) {
		this.def7 = def7;
	}

	public String getDef6() {
		return def6;
	}

	public void setDef6(String def6) {
		this.def6 = def6;
	}

	public String getDef5() {
		return def5;
	}

	public void setDef5(String def5) {
		this.def5 = def5;
	}

	public String getDef1() {
		return def1;
	}

	public void setDef1(String def1) {
		this.def1 = def1;
	}

	/**
	 * Built lazily; createLabel reads from getItemView, so the label belongs to whichever item
	 * view was inflated first.
	 */
	public TextView getLabel() {
		if (label == null) {
			label = createLabel();
		}
		return label;
	}

	/**
	 * Returns null if the inflated layout has no item_label. A non-blank def5 must be a colour
	 * string Color.parseColor accepts, such as "#FF0000", or it throws; otherwise the label is
	 * black.
	 */
	public TextView createLabel() {
		TextView l = (TextView) getItemView().findViewById(R.id.item_label);
		if (l != null) {
			l.setText(getItemname());
			if (!BillTools.isNull(this.getDef5())) {
				l.setTextColor(Color.parseColor(this.getDef5()));
			} else {
				l.setTextColor(Color.BLACK);
			}
			
		}

		return l;
	}

	/**
	 * Cached like the label, so the first call also runs the type-specific setup in
	 * createComponent and later calls return that same view.
	 */
	public View getComponent() {
		if (component == null) {
			component = createComponent();
		}
		return component;
	}
	
	
	public View getItemView() {
		if (itemView == null) {
			// itemView is assigned before getLabel and getComponent run because both call back
			// into getItemView; with the assignment after them, each callback would find itemView
			// still null and inflate again without end.
			itemView=createItemView();
			getLabel();
			getComponent();	// 防止控件没有初始化
		}
		return itemView;
	}
	
	/**
	 * 查询界面item, 比编辑状态多了一个查询条件
	 * 
	 * @return
	 */
	public View getItemQueryView() {
		// Shares itemView with getItemView, so if the edit view was built first no query layout is
		// inflated and getOperate finds no spinner.
		if (itemView == null) {
			itemView = createItemQueryView();
			getLabel();
			getComponent();	// 防止控件没有初始化
			
		}
		return itemView;
	}
	
	/**
	 * Uses the same itemView cache but does not build the label or component; the combo box shows
	 * the item name as its hint.
	 */
	public View getFilterView(){
		if (itemView == null) {
			itemView = View.inflate(getContext(), R.layout.filteritem, null);
			UIComboBox com = (UIComboBox) itemView.findViewById(R.id.item_component);
			com.setHint(getItemname());
		}
		return itemView;
	}

	public Object getFilterValue() {
		// Reads whatever text the filter combo box holds, building the filter view on the first
		// call.
		UIComboBox com = (UIComboBox) this.getFilterView().findViewById(R.id.item_component);
		return com.getText();
	}

	/**
	 * 获取查询条件
	 * 
	 * @return
	 */
	public String getOperate() {
		// The spinner holds localized operator names, so the selection is matched against each
		// string resource and mapped to its operator symbol. Returns null when there is no spinner
		// or the selected name matches none of them.
		Spinner sp = (Spinner) getItemQueryView().findViewById(
				R.id.opertate);
		if (sp != null) {
			String op_name = sp.getSelectedItem().toString();
			if (op_name.equals(getContext().getString(R.string.equal))) {
				return "=";
			} else if (op_name.equals(getContext().getString(R.string.notless))) {
				return ">=";
			} else if (op_name
					.equals(getContext().getString(R.string.notgreater))) {
				return "<=";
			} else if (op_name.equals(getContext().getString(R.string.greater))) {
				return ">";
			} else if (op_name.equals(getContext().getString(R.string.less))) {
				return "<";
			} else if (op_name.equals(getContext().getString(R.string.unequal))) {
				return "!=";
			} else if (op_name.equals(getContext().getString(R.string.contain))) {
				return "like";
			}
		}
		return null;
	}

	public void setOperate(String op) {
		Spinner sp = (Spinner) getItemQueryView().findViewById(
				R.id.opertate);
		// The spinner's items are the display names from R.array.operate, so op must be such a
		// name rather than a symbol like "="; when nothing matches, the selection is left
		// unchanged.
		int count=sp.getAdapter().getCount();
		for(int i=0;i<count;i++){
			Object obj=sp.getItemAtPosition(i);
			if(op.equals(obj)){
				sp.setSelection(i);
				break;
			}
		}
	}

	public View createItemQueryView() {
		// Inflates the query layout for this datatype and fills its operator spinner from
		// R.array.operate using the myspinner row layout.
		View item = View.inflate(this.getContext(), this.getItemQueryViewID(),
				null);
		// 查询时操作符的处理
		Spinner spinner = (Spinner) item.findViewById(R.id.opertate);
		String[] operates = context.getResources().getStringArray(
				R.array.operate);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.myspinner,operates);
		spinner.setAdapter(adapter);
		// For datatype 0 the last entry of the operator array is preselected.
		if (getDatatype() == 0) { // 文本类型默认选最后一个操作符
			spinner.setSelection(operates.length - 1);
		}
		return item;
	}

	public View createItemView() {
		View item = View
				.inflate(this.getContext(), this.getItemViewID(), null);
		return item;
	}

	/**
	 * Maps the datatype code to an edit layout: 0, 9 and unknown codes use the text layout, and
	 * the other listed codes each have their own layout.
	 */
	public int getItemViewID() {
		int id;
		switch (getDatatype()) {
		case 0:
			id = R.layout.billitem_text;
			break;
		case 9:
			id = R.layout.billitem_text;
			break;
		case 5:
			id = R.layout.billitem_ref;
			break;	
		case 1:
			id = R.layout.billitem_integer;
			break;
		case 2:
			id = R.layout.billitem_decimal;
			break;
		case 6:
			id = R.layout.billitem_combox;
			break;
		case 3:
			id = R.layout.billitem_date;
			break;
		case 15:
			id = R.layout.billitem_datetime;
			break;
		case 4:
			id = R.layout.billitem_checkbox;
			break;
		case 8:
			id = R.layout.billitem_time;
			break;
		case 13:
			id = R.layout.billitem_password;
			break;
		case 10:
			id = R.layout.billitem_image;
			break;
		default:
			id = R.layout.billitem_text;
			break;
		}
		return id;
	}

	/**
	 * Same mapping for query layouts, except that 9 gets a textarea layout and 7 shares the ref
	 * layout with 5.
	 */
	public int getItemQueryViewID() {
		int id;
		switch (getDatatype()) {
		case 0:
			id = R.layout.query_billitem_text;
			break;
		case 9:
			id = R.layout.query_billitem_textarea;
			break;
		case 5:
		case 7:
			id = R.layout.query_billitem_ref;
			break;
		case 1:
			id = R.layout.query_billitem_integer;
			break;
		case 2:
			id = R.layout.query_billitem_decimal;
			break;
		case 6:
			id = R.layout.query_billitem_combox;
			break;
		case 3:
			id = R.layout.query_billitem_date;
			break;
		case 15:
			id = R.layout.query_billitem_datetime;
			break;
		case 4:
			id = R.layout.query_billitem_checkbox;
			break;
		case 8:
			id = R.layout.query_billitem_time;
			break;
		case 13:
			id = R.layout.query_billitem_password;
			break;
		case 10:
			id = R.layout.query_billitem_image;
			break;
		default:
			id = R.layout.query_billitem_text;
			break;
		}

		return id;
	}

	public View createComponent() {
		// The component is looked up in the cached item view, so calling this again returns the
		// same view and repeats the setup below on it.
		View com = getItemView().findViewById(R.id.item_component);
		int width =0;
		int height;
		// A bean width over 20 is taken as a width in dp; otherwise it counts columns, adding the
		// gaps and one label width for each extra column. Because getBeanwidth returns 1, the else
		// branch runs and width = getDefautwidth() + 0 × (gaps + label width). Height is 45dp in
		// pixels times getBeanheight(), so bean height 2 gives 90dp.
		if(getBeanwidth()>20) {
		    width = PubTools.dip2px(getContext(),getBeanwidth());
			height = getDefaultheight() * getBeanheight();// 控件的高度(默认45dp)
		}else {
			width = getDefautwidth() * getBeanwidth() + (getBeanwidth() - 1) *((BillHeadCardLayout.distance + BillHeadCardLayout.space)+this.getLabel().getWidth());// 控件的宽度(默认200dp)
			height = getDefaultheight() * getBeanheight();// 控件的高度(默认45dp)
		}
		switch (getDatatype()) {
		case 0:
			break;

		case 9:
			break;

		// The item watches its own text so onTextChanged can enforce the decimal rules.
		case 2:
			((EditText)com).addTextChangedListener(this);
			break;

		case 6:
			// Nothing is set when refdata is null or blank.
			String refdata1 = this.getRefdata();
			if (refdata1 != null && refdata1.trim().length() > 0) {
				String[] s = refdata1.split(",");
				ArrayList<String> listdata=new ArrayList<String>();
				// refdata is a comma list whose first entry can be a prefix. "S,A,B" yields A and
				// B; "SI,Yes=1,No=0" or "SX,..." yields the names before "=", Yes and No; a list
				// with no prefix such as "A,B" uses every entry.
				if (s[0].equals("S")) {
					for(int i=1;i<s.length;i++){
						listdata.add(s[i]);	
					}
				} else if (s[0].equals("SI") || s[0].equals("SX")) {
					for (int i = 1; i < s.length; i++) {
						String[] s1 = s[i].split("=");
						listdata.add(s1[0]);
					}
				}else{
					for(int i=0;i<s.length;i++){
						listdata.add(s[i]);	
					}
				}
				// An empty entry is put first so the combo offers a blank choice.
				listdata.add(0,"");
				((UIComboBox) com).setItems(listdata.toArray(new String[]{}));
			}
			break;

		case 5:
			((UIRefPane) com).setBillItem(this);
			((UIRefPane) com).setRefData(this.getRefdata());
			// def6 defaults to "Y"; only "N" forces a single-line ref pane whose keyboard action
			// is Search.
			if("N".equals(this.getDef6())){ // 编目是否多行显示
				((UIRefPane)com).setSingleLine();
				((UIRefPane)com).setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			}
			break;
		// Date (3), timestamp (15) and time (8) items reuse UIRefPane, each with a fixed node name
		// and a back reference to this item.
		case 3:
			((UIRefPane) com).setRefNodeName("日历");
			((UIRefPane) com).setBillItem(this);
			break;
		case 15:
			((UIRefPane) com).setRefNodeName("时间戳");
			((UIRefPane) com).setBillItem(this);
			break;
		case 4:
			break;
		case 8:
			((UIRefPane) com).setRefNodeName("时间");
			((UIRefPane) com).setBillItem(this);
			break;
		case 10:
			((AddPicLinearLayout) com).setBillItem(this);
			break;
		default:
			break;
		}
		// An editable required text field shows a red "*" hint while it is empty.
		if (com instanceof EditText && this.getIsedit() && this.getIsmust()) {
			((EditText) com).setHint("*");
			((EditText) com).setHintTextColor(Color.RED);
		}
		return com;
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public void clearView() {
		// Only the card views are dropped; tableCellEditorComponent stays cached.
		itemView=null;
		label = null;
		component = null;
	}

	public String getTabcode() {
		return tabcode;
	}

	public void setTabcode(String tabcode) {
		this.tabcode = tabcode;
	}

	public String getTabname() {
		return tabname;
	}

	public void setTabname(String tabname) {
		this.tabname = tabname;
	}

	public void setLabel(TextView label) {
		this.label = label;
	}

	public String getItemcode() {
		return itemcode;
	}

	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}

	public String getItemname() {
		return itemname;
	}

	public void setItemname(String itemname) {
		this.itemname = itemname;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public Boolean getIsedit() {
		// A null isedit reads as false.
		return isedit == null ? false : isedit;
	}

	public void setIsedit(Boolean isedit) {
		this.isedit = isedit;
	}

	public Boolean getTempedit() {
		return tempedit;
	}

	public void setTempedit(Boolean tempedit) {
		this.tempedit = tempedit;
	}

	public String getRefdata() {
		return refdata;
	}

	public void setRefdata(String refdata) {
		this.refdata = refdata;
	}

	public void setEditable(boolean enabled) {
		// Builds the item view and component first if they do not yet exist.
		this.getComponent().setEnabled(enabled);
	}

	public void setVisibility(int visibility) {
		this.getItemView().setVisibility(visibility);
	}

	public void setValue(Object obj) {
		// Values are routed through updateComponent, which converts them according to datatype.
		updateComponent(obj);
	}

	/**
	 * 更新控件状态
	 * @param obj
	 */
	@SuppressWarnings("deprecation")
	private void updateComponent(Object obj) {
		// Any exception, such as a non-numeric decimal or a date string shorter than 10
		// characters, is passed to PubTools.dealException and not rethrown, so the widget may be
		// left unchanged.
		try {
			if (obj == null || obj.toString().trim().length() <= 0) {
				// Null or blank values clear the widget in a type-specific way; image items (10)
				// keep their content.
				if (this.getDatatype() == 5) {
					((UIRefPane) getComponent()).setRefPk(null);
				} else if (this.getDatatype() == 6) {
					((UIComboBox) getComponent()).setText(null);
				} else if (this.getDatatype() == 4) { // 如果控件的类型是CHECKBOX
					((CheckBox) getComponent()).setChecked(false);
				} else if(this.getDatatype()== 9){  // 可录入时读入空字符串
					((UITextField) getComponent()).setText("");
				}else if(this.getDatatype() == 3 || this.getDatatype() == 15){
					((UIRefPane) getComponent()).setSelectedDate(null);
				}else if(this.getDatatype() == 8){
					((UIRefPane)getComponent()).setSelectedTime(null);
				}else if(getDatatype() == 10){
					// 图片控件不清空
				}else {
					((EditText) getComponent()).setText("");
				}
				
			} else { // 不为空
				// Dates (3) keep only the first 10 characters, dropping any time part; timestamps
				// (15) pass the whole string.
				if (this.getDatatype() == 5) {
					((UIRefPane) getComponent()).setRefPk(obj.toString());
				} else if (this.getDatatype() == 3) {
					((UIRefPane) getComponent()).setSelectedDate(obj.toString().substring(0, 10));
				}else if (this.getDatatype() == 8) {
					((UIRefPane) getComponent()).setSelectedTime(obj.toString());
				}else if (this.getDatatype() == 15) {
					((UIRefPane) getComponent()).setSelectedDate(obj.toString());	// 设置时间
				} else if (this.getDatatype() == 6) { // 若为下拉框(没有主键,只用名称)
					// Combo values are mapped through refdata. "S" and plain lists map a value to
					// the entry at that position of the split array. "SI" and "SX" match on the
					// part after "=".
					String s;
					String[] s1;
					// n stays -1 when nothing matches, which leads to an empty combo below.
					int n = -1;
					if (this.getRefdata() != null && this.getRefdata().length() != 0) {
						s1 = this.getRefdata().split(",");
						s = s1[0];
						if (s.equals("S")) {
							// The prefix sits at index 0, so the index is shifted down by one.
							// With "S,A,B" and value "B", indexOf gives 2, n becomes 1 and s1[2] =
							// "B" is shown. obj is compared with equals, so it must be a String
							// equal to an entry.
							n = Arrays.asList(s1).indexOf(obj);
							if (n > 0) {
								n = n - 1;
							}
						} else if (s.equals("SI")) {
							for (int i = 1; i < s1.length; i++) {
								String[] m = s1[i].split("=");
								// The value goes through double and is cut to int, so "1.0" or 1.0
								// both match "Yes=1". Without a match the loop ends and n remains
								// -1.
								int data = (int) Double.parseDouble(obj.toString());
								if (Integer.parseInt(m[1].toString()) == data) {
									((UIComboBox) getComponent()).setText(m[0]);
									return;
								}
							}
						} else if (s.equals("SX")) {
							for (int i = 1; i < s1.length; i++) {
								String[] m = s1[i].split("=");
								// Matches the text after "=" exactly as a string; without a match
								// n remains -1.
								if (m[1].toString().equals(obj.toString())) {
									((UIComboBox) getComponent()).setText(m[0]);
									return;
								}
							}
						} else {
							// Without an S, SI or SX prefix, a value v shows s1[v]. For example,
							// refdata "A,B,C" with value 2 shows "C", and value 0 shows "A".
							n = Integer.parseInt(obj.toString());
							((UIComboBox) getComponent()).setText(n == -1 ? null : s1[n]);
							return;
						}
						// Reached by "S" values and by SI or SX values that found no entry.
						if (n == -1) {
							((UIComboBox) getComponent()).setText(null);
						} else {
							((UIComboBox) getComponent()).setText(s1[n + 1]);
						}
					} else {
						((UIComboBox) getComponent()).setText(null);
					}
				} else if (this.getDatatype() == 4) {
					// Besides Boolean, only the strings "Y" and "N" change the box; any other
					// value leaves it as it was.
					if (obj instanceof Boolean) { // Boolean变量需要用instanceof而不是toString()
						((CheckBox) getComponent()).setChecked(((Boolean) obj).booleanValue());
					} else {
						if(obj.toString().equals("Y")){
							((CheckBox) getComponent()).setChecked(true);
						}
						if(obj.toString().equals("N")){
							((CheckBox) getComponent()).setChecked(false);
						}
					}
				} else if(getDatatype()==9){
					((UITextField) getComponent()).setText(obj.toString());
				} else if(getDatatype() == 10){
					((AddPicLinearLayout) getComponent()).setValue(obj);
				} else if(getDatatype() == 2){
					// The number is rounded to decimallength places by PubTools.format and the
					// text shown comes from PubTools.getThMark.
					Double dd=null;
					if(obj instanceof Double){
						dd = PubTools.format((Double)obj,this.getDecimallength());
					}else{
						dd = PubTools.format(Double.parseDouble(obj.toString()),this.getDecimallength());
					}
					NumberFormat format=NumberFormat.getInstance();
					format.setGroupingUsed(false);	// 不使用组分隔符,这里没起作用
					((EditText) getComponent()).setText(PubTools.getThMark(dd, this.getDecimallength()));
				}else {
					((EditText) getComponent()).setText(obj.toString());
				}
			}
		} catch (Exception e) {
			PubTools.dealException(e);
		}
	}

	/**
	 * 将卡片中输入的内容转成相应数据类型的对象
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public Object getValueObject() {
		// The inverse of setValue. If a parse throws, the exception goes to PubTools.dealException
		// and whatever object held at that moment is returned; for integer and decimal items that
		// is the text string, not null.
		Object object = null;
		try {
			if (datatype == 5) {
				object = ((UIRefPane) getComponent()).getRefPk();
			} else if (datatype == 1) {
				object = ((EditText) getComponent()).getText().toString();
				// Blank integer text gives null rather than 0.
				if (object == null || object.toString().trim().length() <= 0) {
					object = null;
				} else {
					object = Integer.valueOf(object.toString());
				}
			} else if (datatype == 3 || datatype == 15) {
				UIRefPane item = ((UIRefPane) getComponent());
				// An empty selected date gives null, not an empty string.
				if(BillTools.isNull(item.getSelectedDate())){
					object = null;
				}else{
					object = item.getSelectedDate();
				}
				
			} else if (datatype == 8) {
				UIRefPane numberpicker = ((UIRefPane) getComponent());
				object = numberpicker.getSelectedTime();
			} else if (datatype == 6) {
				UIComboBox sp = ((UIComboBox) getComponent());
				Editable obj = sp.getText();
				// An empty combo gives null whatever the refdata.
				if(BillTools.isNull(obj)){
					object = null;
				} else if (this.getRefdata() != null
						&& this.getRefdata().length() != 0) {
					int n;
					String[] s;
					String s1 = this.getRefdata();
					s = s1.split(",");
					String ss = s[0];
					// The index is taken in the full split array, prefix included.
					n = Arrays.asList(s).indexOf(obj.toString());
					if (ss.equals("S")) {
						// For "S" the entry at that index is the shown text itself, so "B" in
						// "S,A,B" comes back as "B".
						if (n == -1) {
							object = null;
						} else {
							object	=  s[n];
						}
					} else if (ss.equals("SI")) {
						// SI returns the Integer after "=", so "Yes" in "SI,Yes=1,No=0" gives 1;
						// with no match object stays null.
						for (int i = 1; i < s.length; i++) {
							String[] m = s[i].split("=");
							if (m[0].equals(obj.toString())) {
								return Integer.parseInt(m[1].toString());
							}
						}
					} else if (ss.equals("SX")) {
						// SX returns the string after "=" for the shown name; with no match object
						// stays null.
						for (int i = 1; i < s.length; i++) {
							String[] m = s[i].split("=");
							if (m[0].equals(obj.toString())) {
								return m[1].toString();
							}
						}
					} else  {
						// With no prefix the position is returned as an Integer, so "C" in "A,B,C"
						// gives 2 and unlisted text gives -1. This mirrors setValue, which shows
						// s1[v] for value v.
						object	=  n;
					}
				} else {
					object = null;
				}
			} else if (this.getDatatype() == 4) {
				CheckBox cb = (CheckBox) getComponent();
				// Returns the strings "Y" and "N", the forms updateComponent accepts.
				if (cb.isChecked()) {
					object = "Y";
				} else {
					object = "N";
				}
			} else if(this.getDatatype() == 2){
				object = ((EditText) getComponent()).getText().toString();
				if (object != null && object.toString().trim().length() > 0) {
					// Commas are removed before parsing, so "1,234.50" gives 1234.5; blank text
					// gives null.
					object = object.toString().replaceAll(",", "");	// 去掉逗号
					object = Double.valueOf(object.toString());
				}else{
					object = null;
				}
			} else if(this.getDatatype() == 9){
				object=((UITextField)getComponent()).getText().toString();
			} else if(getDatatype() == 10){
				object = ((AddPicLinearLayout) getComponent()).getValue();
			} else {
				object = ((EditText) getComponent()).getText().toString();
			}
		} catch (Exception e) {
			PubTools.dealException(e);
		}
		return object;
	}

	public String getConditionedit() {
		return conditionedit;
	}

	public void setConditionedit(String conditionedit) {
		this.conditionedit = conditionedit;
	}

	public String getConditionmust() {
		return conditionmust;
	}

	public void setConditionmust(String cnditionmust) {
		this.conditionmust = cnditionmust;
	}

	public Boolean getIsmust() {
		return ismust;
	}

	public void setIsmust(Boolean ismust) {
		this.ismust = ismust;
	}

	public void addBillEditListener(BillEditListener l) {
		// Each type is hooked on the widget class that createComponent set up; types 9, 10 and 13
		// get no listener. For ref, date, timestamp and time items the table cell editor is hooked
		// as well; unless setTableCellEditorComponent supplied another view, that editor came from
		// createComponent and so is the same view as getComponent().
		if (getDatatype() == 0) {
			((UITextField) getComponent()).addBillEditListener(l, this);
		} else if (getDatatype() == 6) {
			((UIComboBox) getComponent()).addBillEditListener(l, this);
		} else if (getDatatype() == 4) {
			((UICheckBox) getComponent()).addBillEditListener(l, this);
		} else if (getDatatype() == 5 || getDatatype() == 3 || getDatatype() == 15 || getDatatype() == 8) {
			((UIRefPane) getComponent()).addBillEditListener(l, this);
			((UIRefPane) getTableCellEditorComponent()).addBillEditListener(l, this);	// listtable中cell的editor也需监听
		}else if(getDatatype() == 2){
			((UITextField) getComponent()).addBillEditListener(l, this);
		}else if(getDatatype() == 1){
			((UITextField) getComponent()).addBillEditListener(l, this);
		} else if(getDatatype() == 16){
			((UITextField) getComponent()).addBillEditListener(l, this);
		}
	}

	public Boolean getIscardshow() {
		return iscardshow;
	}

	public void setIscardshow(Boolean iscardshow) {
		this.iscardshow = iscardshow;
	}

	public Boolean getIslistshow() {
		return islistshow;
	}

	public void setIslistshow(Boolean islistshow) {
		this.islistshow = islistshow;
	}

	public String getEditformulas() {
		return editformulas;
	}

	public void setEditformulas(String editformulas) {
		this.editformulas = editformulas;
	}

	public String getShowformulas() {
		return showformulas;
	}

	public void setShowformulas(String showformulas) {
		this.showformulas = showformulas;
	}

	public int getBeanwidth() {
		// Always 1, whatever setBeanwidth stored, so createComponent treats each item as one
		// column wide.
		return 1; // 默认的
	}

	public void setBeanwidth(int beanwidth) {
		this.beanwidth = beanwidth;
	}

	public int getBeanheight() {
		// A bean height of 0 (the int default) counts as 1.
		return beanheight == 0 ? 1 : beanheight;	//默认的
	}

	public void setBeanheight(int beanheight) {
		this.beanheight = beanheight;
	}

	public Boolean getBlayouttonextline() {
		// A null flag reads as false.
		return blayouttonextline == null ? new Boolean(false)
				: blayouttonextline;
	}

	public void setBlayouttonextline(Boolean blayouttonextline) {
		this.blayouttonextline = blayouttonextline;
	}

	public Boolean getIsdefaultquery() {
		return isdefaultquery;
	}

	public void setIsdefaultquery(Boolean isdefaultquery) {
		this.isdefaultquery = isdefaultquery;
	}

	public Boolean getIsquery() {
		return isquery;
	}

	public void setIsquery(Boolean isquery) {
		this.isquery = isquery;
	}

	public Integer getOrderindex() {
		return orderindex;
	}

	public void setOrderindex(Integer orderindex) {
		this.orderindex = orderindex;
	}

	public String getPk_billtemplet() {
		return pk_billtemplet;
	}

	public void setPk_billtemplet(String pk_billtemplet) {
		this.pk_billtemplet = pk_billtemplet;
	}

	public String getPk_billtemplet_b() {
		return pk_billtemplet_b;
	}

	public void setPk_billtemplet_b(String pk_billtemplet_b) {
		this.pk_billtemplet_b = pk_billtemplet_b;
	}

	public Boolean getIstemepletshow() {
		return istemepletshow;
	}

	public void setIstemepletshow(Boolean istemepletshow) {
		this.istemepletshow = istemepletshow;
	}

	public boolean isEnabled() {
		// Reads the enabled state from the component, building the views first if needed.
		return getComponent().isEnabled();
	}

	public Boolean getIsstrictcheck() {
		return isstrictcheck;
	}

	public void setIsstrictcheck(Boolean isstrictcheck) {
		this.isstrictcheck = isstrictcheck;
	}
	
	public Context getContext(){
		return context;
	}
	public void setContext(Context c){
		this.context=c;
	}
	
	public View getTableCellEditorComponent() {
		// Created on first use by createComponent, which returns the item_component of the cached
		// item view.
		if (tableCellEditorComponent == null) {
			tableCellEditorComponent = createComponent();
		}
		return tableCellEditorComponent;
	}

	public void setTableCellEditorComponent(View tableCellEditorComponent) {
		this.tableCellEditorComponent = tableCellEditorComponent;
	}

	// 获得控件默认的宽度(默认200dp)
	public int getDefautwidth() {
		// Converts the 200dp default to pixels for the current context.
		return PubTools.dip2px(getContext(), defautwidth);	// 得到的是像素
	}
	
	// 获得控件默认的高度
	public int getDefaultheight() {
		// Converts the 45dp default to pixels for the current context.
		return PubTools.dip2px(getContext(), defaultheight);
	}

	public Integer getDecimallength() {
		return decimallength;
	}

	public void setDecimallength(Integer decimallength) {
		this.decimallength=decimallength;
	}

	public Integer getRefshowtype() {
		return refshowtype;
	}

	public void setRefshowtype(Integer refshowtype) {
		this.refshowtype=refshowtype;
	}

	public String getDefplugin() {
		return defplugin;
	}

	public void setDefplugin(String defplugin) {
		this.defplugin=defplugin;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue=defaultvalue;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter=filter;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Digits past decimallength are cut: with 2 places, "3.14159" has 5 digits after the point
		// at index 1, so it becomes subSequence(0, 1 + 2 + 1) = "3.14". Setting the text fires
		// this method again, but the shorter text passes the checks, so it stops.
		if(s.toString().contains(".")){
            if(s.length()-1-s.toString().indexOf(".")>getDecimallength()) {  
                s = s.toString().subSequence(0, s.toString().indexOf(".")+getDecimallength()+1);  
                ((EditText) getComponent()).setText(s);  
                ((EditText) getComponent()).setSelection(s.length()); 
            }  
        }  
        // A lone "." becomes "0." with the cursor after it at index 2.
        if(s.toString().trim().substring(0).equals(".")){
            s= "0"+s;  
                ((EditText) getComponent()).setText(s);  
                ((EditText) getComponent()).setSelection(2); 
        }  
  
        // A leading zero may only be followed by ".", so typing "05" collapses the text back to
        // "0".
        if(s.toString().startsWith("0")&&s.toString().trim().length()>1){  
            if(!s.toString().substring(1, 2).equals(".")){ 
                ((EditText) getComponent()).setText(s.subSequence(0, 1));  
                ((EditText) getComponent()).setSelection(1);  
                return;  
            }  
        }  
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * EditText components return their shown text, such as a formatted decimal; other components
	 * return getValueObject's converted value.
	 */
	public Object getShowValue(){
		Object value = null;
		View com = getComponent();
		if(com instanceof EditText){
			value = ((EditText)com).getText();
		} else {
			value = this.getValueObject();
		}
		return value;
	}

	public void setMenucode(String m) {
		this.menucode=m;
	}

	public String getMenucode() {
		return this.menucode;
	}

	/**
	 * Selects the layout, the component setup and the value conversion; the codes used here are 0,
	 * 1, 2, 3, 4, 5, 6, 8, 9, 10, 13 and 15, and 7 and 16 appear only in the query layout and
	 * listener code.
	 */
	private int datatype; // 数据类型
	// 属于BillData中的字段
	private String tabcode;
	private String tabname;
	private String itemcode;// Columnname:数据库列名或变量名(标识本身)
	private String itemname;// Detail:标题名称
	private int pos;// Pos:TAIL,HEAD
	private Boolean isedit = false;// 编辑性
	private Boolean tempedit = null;// 临时编辑性
	/**
	 * Comma list read by createComponent, updateComponent and getValueObject, optionally led by
	 * "S", "SI" or "SX".
	 */
	private String refdata;// 参照或下拉框数据
	private String conditionedit;// 编辑性的逻辑表达式
	private String conditionmust;// 必输性的逻辑表达式
	private Boolean ismust = false;// 必输性
	private Boolean iscardshow = false;
	private Boolean islistshow = false;
	private String editformulas;
	private String showformulas;

	private int beanwidth;
	private int beanheight;

	private Boolean blayouttonextline = false;// 是否新起一行显示

	private Integer orderindex = 0;// 列表的时候的排序索引号

	private Boolean isquery = false;// 查询用条件字段
	private Boolean isdefaultquery = false;

	private Boolean istemepletshow = false;// 是否在模板编辑界面上显示

	/**
	 * Used for rounding in setValue and for the typing limit in onTextChanged.
	 */
	private Integer decimallength = 2;// 小数位长度
	private String defplugin = null;// 处理插件

	private Boolean isstrictcheck = true;// 是否精确匹配

	private Integer refshowtype = 1;// 编目界面显示方式

	private String pk_billtemplet;
	private String pk_billtemplet_b;
	private String defaultvalue;// 默认值
	private String filter;// 过滤条件
	
	private String menucode;	// 区分单据的标示
	
	/**
	 * Cached input widget from item_component, built by getComponent.
	 */
	private View component;
	private View tableCellEditorComponent;
	
	private TextView label; // 卡片模板中显示名称(不公开)

	private Context context;

	private int defautwidth=200;// 默认宽度(dp)

	private int defaultheight=45;// 默认高度(dp)

	/**
	 * Shared by getItemView, getItemQueryView and getFilterView; cleared by clearView.
	 */
	private View itemView=null;// 卡片模板中的标签和组件(不公开)
	
	private String def1=null;// 用于界面操作的标识
	private String def5=null;// 标签颜色
	/**
	 * Read by createComponent for ref items: "N" makes the pane single-line.
	 */
	private String def6="Y";// 是否显示多行(只对编目有效)
	private String def7="N";
	private String def10="N";
	private String def11="N";
	private String def13="N";
	private String def14="0";
	private String def15="0";
	
}
