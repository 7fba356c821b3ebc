/*
 * Single-line reference field that lets a bill item pick a value from cached reference documents,
 * from a fixed comma-separated list, or from date, time, timestamp, YearPickerDialog or
 * MonthPickerDialog pickers. Focus drives the flow: gaining focus fires the before-edit event and
 * opens a dropdown, a multi-select SearchDialog or a picker. Losing focus runs afterEdit to turn
 * the typed text back into a pk, then fires the after-edit event to the BillEditListener. The
 * refPk field is shared by all paths, holding either a document pk or formatted date/time text.
 * Any setRefPk call also fires a value-set event.
 */
package hd.muap.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import hd.merp.muap.R;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.CODateFormat;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillEditEvent;
import hd.muap.ui.bill.BillEditListener;
import hd.muap.ui.bill.BillItem;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MDefDocVO;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class UIRefPane extends AutoCompleteTextView implements   DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener,UIRefDialog.OnRefSetListener,View.OnClickListener,DialogInterface.OnClickListener{
	/**
	 * Document pk for reference fields. The date, time and timestamp paths store their formatted
	 * text here too, so getRefPk, getSelectedDate and getSelectedTime all return this one value.
	 */
	private String refPk;
	private MDefDocVO   currentRefVO;
	
	/**
	 * Captured by fireBeforeEditEvent and setRefPk, then sent as the old value of both the
	 * after-edit and the value-set events.
	 */
	String oldValue = null;//原参照的值
	
	private String refNodeName=null;
	private Boolean isStrictCheck=true;//是否严格检查

	private String strWherePart=null;

	
	
    /**
     * Seeds every picker in dealDateDialog. onDateSet and onDateTimeSet write the pick back, so a
     * later picker with no stored value opens at the last date picked.
     */
    Calendar   dateAndTime=Calendar.getInstance();  //用于参照这儿的日期时间
    
    /**
     * True once initRefData has installed the adapter. clear(), setConditionAggVO, focus gain and
     * a search reset it to force a reload. While it is false and no conditions exist, setRefPk
     * narrows its lookup to the pk.
     */
    private boolean binitdata=false;
    private String docType=null;
    
    private ConditionAggVO conAggVO=null;
    
    private BillEditListener editListener = null;
	private BillItem billItem = null;
    
    /**
     * Created only by the timestamp branch of dealDateDialog; its button handlers read this field
     * at click time.
     */
    private PopupWindow popupWindow =null;

	public UIRefPane(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	/**
	 * Only this constructor reads the docType XML attribute and registers the view as its own
	 * click listener. Views built through the other two constructors have no doc type until
	 * setDocType or setRefData is called.
	 */
	public UIRefPane(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta=context.obtainStyledAttributes(attrs,R.styleable.uirefpane);
		String name=ta.getString(R.styleable.uirefpane_docType);
		ta.recycle();
		setDocType(name);
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.setOnClickListener(this);
		
	}

	public UIRefPane(Context context) {
		super(context);
	}
	
	


    
    /**
     * 获得 参照主键
     * @return
     */
    public String getRefPk()
    {
    	
		return refPk;
	}
	/**
	 *设置 参照主键，根据主键把参照名称显示在 相应的文本框内
	 * @param refPk
	 */
	public void setRefPk(String refPk)
	{
		// Recorded before overwriting so the value-set event fired at the end carries the previous
		// pk.
		oldValue = getRefPk();
		this.refPk = refPk;
		if(refPk==null||refPk.trim().length()==0)//为空
		{
			setText("");
		}
		else{
			
			// The two special doc types (see isSpecialRef) have no document VO, so the raw value
			// is shown as text.
			if(getDocType()!=null&& (getDocType().equals("\u5e74")||getDocType().equals("\u6708")))//个性化处理
			{
				setText(refPk);
			}
			else
			{
				// A cache lookup happens only when the cached VO is missing or has a different pk.
				// showMultiDialog sets a VO whose pk equals the joined pk before calling here, so
				// that case skips the lookup.
				if(getCurrentRefVO()==null||!getCurrentRefVO().getPk().equals(refPk))
				{
					if(refPk!=null&&refPk.trim().length()>0)
					{
						ConditionAggVO conditionAggVO=getConditionAggVO();
						// Before the adapter is loaded and with no configured conditions, the
						// query is narrowed to pk = refPk. Otherwise the configured conditions are
						// passed unchanged.
						if(!binitdata&&conditionAggVO==null)
						{
							  conditionAggVO=new ConditionAggVO();
							  ConditionVO conVO=new ConditionVO();
							  conVO.setField("pk");
							  conVO.setOperate("=");
							  conVO.setValue(refPk);
							  conditionAggVO.setConditionVOs(new ConditionVO[]{conVO});
						}
						MDefDocVO refVO=RefCacheData.getInstance(getContext()).getRefVO(getDocType(), refPk,conditionAggVO);
						 setCurrentRefVO(refVO);
					}
				}
				if(getCurrentRefVO()!=null)
				{
					String showvalue=getRefShowValue();
					setText(showvalue);
				}
				else
				{
					// Lookup failed. In strict mode both the text and the pk are cleared; in loose
					// mode the raw pk is shown as text and kept.
					if(getIsStrictCheck())//严格检查
				    {
					    setText("");
					    this.refPk=null;
					}
					else{
						setText(refPk);
					}
				}
			}
		}
		
		// Fired on every call, including clears and failed strict lookups.
		fireValueSetEvent();
	}
	
	/*
	 * 获得参照显示值
	 */
    public String getRefShowValue()
    {
    	// Requires currentRefVO to be non-null. The bill item's refshowtype picks code, name, or
    	// "code name"; for example, type 2 with code "01" and name "A" gives "01 A". With no bill
    	// item or any other type, the VO's own showvalue is used.
    	String showvalue;
		if(billItem!=null&&billItem.getRefshowtype()==0)//只显示编码
		{
			showvalue=getCurrentRefVO().getCode();
		}
		else if(billItem!=null&&billItem.getRefshowtype()==1)//只显示名称
		{
			showvalue=getCurrentRefVO().getName();
		}
		else if(billItem!=null&&billItem.getRefshowtype()==2)
		{
			showvalue=getCurrentRefVO().getCode()+" "+getCurrentRefVO().getName();
		}
		else
		{
			showvalue=getCurrentRefVO().getShowvalue();
		}
		return showvalue;
    }

	/**
	 * Alias for setDocType.
	 */
	public void setRefData(String refdata)
	{
		setDocType(refdata);
	}
	
	
	public MDefDocVO getCurrentRefVO() {
		return currentRefVO;
	}
	/**
	 * 设置当前参照的vo
	 * @param currentRefVO
	 */
	public void setCurrentRefVO(MDefDocVO currentRefVO) {
		this.currentRefVO = currentRefVO;
	}

	public String getRefNodeName() {
		return refNodeName;
	}

	public void setRefNodeName(String refNodeName) {
		this.refNodeName = refNodeName;
	}

	
	/**
	 * Focus-loss path. If the text is empty, the pk is first cleared through setRefPk(null), which
	 * itself fires a value-set event. The view's own afterEdit then normalizes the state, and the
	 * listener's result is returned to onFocusChanged. With no listener it returns true.
	 */
	protected boolean fireAfterEditEvent(){
        if (this.getText()==null||this.getText().toString()==null||this.getText().toString().length()==0){
        	setRefPk(null);
        }
		BillEditEvent evt = new BillEditEvent(this);
		evt.setItem(getBillItem());
		evt.setKey(getBillItem() == null ? null : getBillItem().getItemcode());
        evt.setOldValue(oldValue);
        evt.setTabCode(getBillItem() == null ? null : getBillItem().getTabcode());
        evt.setPos(getBillItem() == null ? BillItem.HEAD : getBillItem().getPos());

        if (this.getText()==null||this.getText().toString()==null||this.getText().toString().length()==0)
        	evt.setValue(null);
        else
        	evt.setValue(getRefPk());
        
		// The event's value was captured above, before afterEdit changes refPk, so the listener
		// receives the pre-normalization pk while the view already shows the normalized state.
		afterEdit(evt);
		

		if (editListener != null) {
			return editListener.afterEdit(evt);
		} else {
			return true;
		}
	}
	
	/**
	 * Datatypes 3 and 15 store the value as a date, 8 as a time, and 6 leaves it untouched. Every
	 * other type goes through the reference rules below.
	 */
	public void afterEdit(BillEditEvent e)
	{
		//设置日期和时间
		if(e.getItem()!=null&&e.getItem().getDatatype()==3)
		{
			setSelectedDate((String)e.getValue());
		}
		else if(e.getItem()!=null&&e.getItem().getDatatype()==15)
		{
			setSelectedDate((String)e.getValue());
		}
		else if(e.getItem()!=null&&e.getItem().getDatatype()==8)//时间
		{
			setSelectedTime((String)e.getValue());
		}
		else if(e.getItem()!=null&&e.getItem().getDatatype()==6)
		{
			
		}
		else
		{
			if(getDocType()!=null&&(getDocType().equals("\u5e74")||getDocType().equals("\u6708")))
			{
				setRefPk((String)e.getValue());
			}
			else
			{
				if(e.getValue()==null)
				{
					if(getIsStrictCheck())//是否进行严格检查
					{
						// A strict field with no value resolves the typed text to a pk by name
						// through the cache. Blank text leaves pk null, which clears the field.
						String pk=null;
						if(getText().toString()!=null&&getText().toString().trim().length()>0)
						pk=RefCacheData.getInstance(getContext()).getDocPKByName(getDocType(),getConditionAggVO(),getText().toString());
						setRefPk(pk);
					}
					else{

						setRefPk(getText().toString());
					}
				}
				else{
					if(getIsStrictCheck())
					{
						// If the text no longer equals the VO's display value, the user edited it
						// by hand, so the pk is dropped. This relies on currentRefVO being set.
						if(!getRefShowValue().equals(getText().toString()))
							setRefPk(null);
					}
					else{
						setRefPk(e.getValue().toString());
					}
				}
			}
		}
	}
	
	

	public Boolean getIsStrictCheck() {
		return isStrictCheck;
	}
	/**
	 * 是否严格检查
	 * @param isStrictCheck
	 */
	public void setIsStrictCheck(Boolean isStrictCheck) {
		this.isStrictCheck = isStrictCheck;
	}
	public String getStrWherePart() {
		return strWherePart;
	}

	public void setStrWherePart(String strWherePart) {
		this.strWherePart = strWherePart;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
	    // monthOfYear is zero-based like Calendar.MONTH, so it is stored as is. For the two
	    // special doc types, only the first four or seven characters of the formatted date are
	    // kept.
	    dateAndTime.set(Calendar.YEAR, year);
		dateAndTime.set(Calendar.MONTH, monthOfYear);
		dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		String date=CODateFormat.getDateFormat().format(dateAndTime.getTime());
		if(getDocType()!=null&&getDocType().equals("\u5e74"))
		{
			date=date.substring(0,4);
		}
		else if(getDocType()!=null&&getDocType().equals("\u6708"))
		{
			date=date.substring(0,7);
		}
		setSelectedDate(date);
		// Dropping focus routes through onFocusChanged, so the after-edit event fires with the new
		// value.
		clearFocus();
	}
	
	public String getSelectedDate()
	{
		return refPk;
	}
	/**
	 * Writes refPk directly and fires no value-set event, unlike setRefPk.
	 */
	public void setSelectedDate(String selectedDate)
	{
		refPk=selectedDate;
		if(selectedDate==null)
			setText("");
		else
			setText(selectedDate);
	}
	
	public String getSelectedTime()
	{
		return refPk;
	}
	public void setSelectedTime(String selectedTime)
	{
		refPk=selectedTime;
		if(selectedTime==null)
			setText("");
		else
			setText(selectedTime);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Gaining focus fires the before-edit event and then opens a list. Losing focus fires the
		// after-edit path.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		boolean flag;
		if (focused) {
			flag = fireBeforeEditEvent();
			// A vetoed before-edit returns before any dropdown or dialog opens.
			if (!flag) {
				return;
			}
		} else {
			flag = fireAfterEditEvent();
			if (!flag) {
				return;
			}
		}
		
		if (focused) {
			// Non-special types reset the load flag, so the reference list is reloaded on each
			// focus gain.
			if(!isSpecialRef()){
			binitdata=false;
			initRefData();}
			// The parent, cast to LinearLayout, decides which bill item flag applies: 3 children
			// read def15, 2 read def14, and any other count keeps "0". A flag of "1" opens the
			// multi-select dialog; anything else opens the dropdown.
			int childcount = ((LinearLayout)getParent()).getChildCount();
			String type="0";
			if(childcount==3){
				type = getBillItem().getDef15();
			}else if(childcount==2){
				type = getBillItem().getDef14();
			}
			if("1".equals(type)){
				showMultiDialog();
			}else{
				showDropDown();
			}
		}
	}

	/**
	 * Installs the cached document list as the adapter, once per load flag.
	 */
	public void initRefData()
	{
		if(getBillItem()!=null){
			
			// The dropdown matches the item row's width and is shifted left by the label's width
			// so it sits under the whole row.
			setDropDownWidth(getBillItem().getItemView().getWidth());//设置宽度
			setDropDownHorizontalOffset(-getBillItem().getLabel().getWidth());//设置向前移动几个像素
		}
		// Runs only for plain document references: no refNodeName, and either no bill item or
		// datatype 5.
		if(this.refNodeName==null||this.refNodeName.trim().length()==0)
		{
		if(getBillItem()==null||getBillItem().getDatatype()
				==5){
		if(!binitdata)  //不是时间日期的处理方式
		{
			binitdata=true;
			String from[] = new String[] { "pk", "showvalue","code","name" };
	        int to[] = new int[] { R.id.spinner_listitem_id, R.id.spinner_listitem_name ,R.id.spinner_listitem_extra1,
	        		R.id.spinner_listitem_extra2};
	        boolean iscache=true;
			// Caching is off when def6 is "N" or there is no bill item; the flag is passed to
			// getMapList.
			if(getBillItem()==null||"N".equals(getBillItem().getDef6()))
				iscache=false;
			
	        COSimpleAdapter adapter = new COSimpleAdapter(getContext(), RefCacheData.getInstance(getContext()).getMapList(
	        		getDocType(),getConditionAggVO(),iscache), R.layout.spinner_list_item, from, to);
	        
	        setAdapter(adapter);
			
			
			
	        setThreshold(0);//这儿设置后就不用重新showDownDropList了
			setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String itemid=((TextView)view.findViewById(R.id.spinner_listitem_id)).getText().toString();
					((TextView)view.findViewById(R.id.spinner_listitem_name)).getText().toString();
					((TextView)view.findViewById(R.id.spinner_listitem_extra1)).getText().toString();
					((TextView)view.findViewById(R.id.spinner_listitem_extra2)).getText().toString();
					// Setting the pk and then dropping focus makes the after-edit event carry the
					// chosen pk.
					setRefPk(itemid);
					clearFocus();
					// 隐藏输入法
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
				}
	        });
		}
		}
		}
	}
	
	  public BillItem getBillItem() {
			return billItem;
		}

		/**
		 * Reads getDocType, so setDocType must come first for the special types to suppress the
		 * keyboard. addBillEditListener assigns billItem without this input-type step.
		 */
		public void setBillItem(BillItem billItem) {
			this.billItem = billItem;
			//日期、时间及年月参照不弹出键盘
			if(billItem.getDatatype()==3||billItem.getDatatype()==8
					||billItem.getDatatype()==15||"\u5e74".equals(getDocType())||"\u6708".equals(getDocType()))
				setInputType(InputType.TYPE_NULL);
		}

	@Override
	public void onRefSet(int indexp){
		if(billItem.getRefdata()==null||billItem.getRefdata().length()==0){
			setText("");
			return;
		}
		String datas[] = billItem.getRefdata().split(",");
		String s = datas[0];
		Object o = null; 
		if(s.equals("S")){
			o = datas[indexp+1];
		}else if(s.equals("SI")){
			o=Integer.parseInt(datas[indexp+1].split("=")[1]);
		}else{
			o=indexp;
		}
		billItem.setValue(o);
	}
		/**
		 * Seconds are forced to 0. The "yyyy-MM-dd HH:mm:ss" text goes into refPk, which
		 * dealDateDialog later parses by fixed character positions.
		 */
		private void onDateTimeSet(DatePicker dpview, TimePicker tpview) {
			int year =dpview.getYear();
			int month = dpview.getMonth();
			int day = dpview.getDayOfMonth();
			
			int hour = tpview.getCurrentHour();
			int minute =tpview.getCurrentMinute();
			
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, month); //月从0含
			dateAndTime.set(Calendar.DAY_OF_MONTH, day);

			dateAndTime.set(Calendar.HOUR_OF_DAY, hour);
			dateAndTime.set(Calendar.MINUTE, minute);
			dateAndTime.set(Calendar.SECOND, 0);
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String datetimestr=format.format(dateAndTime.getTime());
			setSelectedDate(datetimestr);
			clearFocus();
		}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		String time="";
		if(hourOfDay<10)
			time="0"+hourOfDay+":";
		else
			time=hourOfDay+":";
		
		if(minute<10)
			time+="0"+minute+":";
		else
			time+=minute+":";
			
		
		time+="00";
		setSelectedTime(time);
		clearFocus();
	}

	@Override
	public void onClick(View v) {
		if(refNodeName!=null)
		{
			if(refNodeName.equals("\u4e0b\u62c9")){
				String refdata = billItem.getRefdata();
				if(refdata!=null&&refdata.trim().length()>0){
					Spinner spin = new Spinner(getContext());
					String split[] = refdata.split(",");
					ArrayList<String> listdata = new ArrayList<String>();
					// "S" lists every token after the marker, and "SI" lists the text before '='
					// in each token. Otherwise every token, including the first, is listed; this
					// matches onRefSet(int), which then stores the bare index.
					if(split[0].equals("S")){
						for(int i=1;i<split.length;i++){
							listdata.add(split[i]);
						}
					}
					else if(split[0].equals("SI")){
						for(int i=1;i<split.length;i++){
							String spdata[] = split[i].split("=");
							listdata.add(spdata[0]);
						}
					}else{
						for(int i=0;i<split.length;i++){
							listdata.add(split[i]);
						}
					}
					ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,listdata.toArray(new String[0]));
					aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spin.setAdapter(aa);
					// This view is passed as the dialog's OnRefSetListener; onRefSet(int) above
					// turns the chosen index into a value.
					UIRefDialog refDialog = new UIRefDialog(getContext(), spin,this, null);
					refDialog.show();
				}
			}
			else{
				// Every other node name is handled as a date/time picker.
				dealDateDialog();
			}
		}else if("\u5e74".equals(getDocType())||"\u6708".equals(getDocType())){
			dealDateDialog();
		}
		else{
			int childcount = ((LinearLayout)getParent()).getChildCount();
			String type="0";
			if(childcount==3){
				type = getBillItem().getDef15();
			}else if(childcount==2){
				type = getBillItem().getDef14();
			}
			if("1".equals(type)){
				showMultiDialog();
			}else{
				showDropDown();
			}
		}
	}
	
	private void showMultiDialog(){
		// Loads the same map list as the dropdown, using the same def6 caching rule, and
		// preselects the current entries.
		boolean iscache=true;
		if(getBillItem()==null||"N".equals(getBillItem().getDef6()))
			iscache=false;
		List<HashMap<String, String>> listmap = RefCacheData.getInstance(getContext()).getMapList(getDocType(),getConditionAggVO(),iscache) ;
		final SearchDialog d = new SearchDialog(getContext(),R.style.MyDialog2);
		// The search-button listener is attached only when caching is on; it shows a toast when
		// the search text is empty.
		if (iscache) {
			d.setBacksearchListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String searchtext = d.getSearchText();
					if (BillTools.isNull(searchtext)) {
						ToastUtil.showToast(getContext(), "\u8bf7\u8f93\u5165\u641c\u7d22\u5185\u5bb9");
					}
				}
			});
		}
		ArrayList<MDefDocVO> docVOList = new ArrayList<MDefDocVO>();
		// The current VO holds comma-joined codes, names and pks built by the confirm handler
		// below. They are split back into one VO per entry, so "p1,p2" yields two preselected VOs.
		if(getCurrentRefVO()!=null){
			//获得已选的参照
			String[] codes = getCurrentRefVO().getCode().split(",");
			String[] names = getCurrentRefVO().getName().split(",");
			String[] pks = getCurrentRefVO().getPk().split(",");
			for(int i=0;i<pks.length;i++){
				MDefDocVO refdocVO = new MDefDocVO();
				if(codes!=null&&codes.length>0){
					refdocVO.setCode(codes[i]);
				}
				if(names!=null&&names.length>0){
					refdocVO.setName(names[i]);
				}
				refdocVO.setPk(pks[i]);
				refdocVO.setShowvalue(names[i]);
				docVOList.add(refdocVO);
			}
		}
		d.setTitle(getBillItem().getItemname());
		d.setMultiSelect(true);
		d.initSearchView(listmap,docVOList.size()==0?null:docVOList.toArray(new MDefDocVO[0]));
		d.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MDefDocVO[] docVOs = d.getSelectDocVOs();
						if(docVOs!=null){
							String code = "";
							String name = "";
							String pk="";
							// Joins the selections with commas and no trailing comma; pks p1, p2,
							// p3 become "p1,p2,p3". Codes and names are joined the same way.
							for(int i=0;i<docVOs.length;i++){
								if(i==docVOs.length-1){
									code+=docVOs[i].getCode();
									name+=docVOs[i].getName();
									pk+=docVOs[i].getPk();
								}
								else{
									code+=docVOs[i].getCode()+",";
									name+=docVOs[i].getName()+",";
									pk+=docVOs[i].getPk()+",";
								}
							}
							MDefDocVO refdocVO = new MDefDocVO();
							refdocVO.setCode(code);
							refdocVO.setName(name);
							refdocVO.setPk(pk);
							refdocVO.setShowvalue(name);
							// The VO is set before setRefPk so that setRefPk's pk comparison
							// matches and skips the cache lookup.
							setCurrentRefVO(refdocVO);
							setRefPk(pk);
							clearFocus();
						}
						try {
							// Looks up mShowing declared two superclasses above the dialog's
							// runtime class. Any failure only shows a toast.
							Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField(
									"mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为true，使对话框可以关闭
							field.set(dialog, true);			
						} catch (Exception e) {
							ToastUtil.showToast(getContext(), PubTools.dealException(e));
						}
					}
				});
		d.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField(
									"mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为true，使对话框可以关闭
							field.set(dialog, true);			
						} catch (Exception e) {
							ToastUtil.showToast(getContext(), PubTools.dealException(e));
						}
						
					}
				});
		d.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.clear),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clears the dialog's selection and the field's value and pk.
						d.clear();
						setCurrentRefVO(null);
						setRefPk(null);
						try {
							Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField(
									"mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为false，使对话框保持显示
							field.set(dialog, false);	
						} catch (Exception e) {
							ToastUtil.showToast(getContext(), PubTools.dealException(e));
						}
					}
				});
		d.show();
	}
		/**
		 * 重载弹出框，参照无数据时给出提示
		 * @see android.widget.AutoCompleteTextView#showDropDown()
		 */
		@Override
		public void showDropDown() {
			// Shows a toast when the adapter is empty, but the dropdown is still shown.
			if(getAdapter()!=null)
			{
				int count=getAdapter().getCount();
				if(count==0)
				{
					ToastUtil.showToast(getContext(), "\u53c2\u7167\u6ca1\u6709\u6570\u636e");//提示
				}
				super.showDropDown();
			}
			else
			{
				// Fields without an adapter (date, time, fixed-list and the special doc types)
				// fall through to the picker dialogs.
				super.showDropDown();
				dealDateDialog();
			}
		}
		
		/**
		 * 是不是日期和时间中的特殊参照类型，这些类型没有refVO，getCurrentRefVO()返回null
		 * @return
		 */
		private boolean isSpecialRef()
		{
			if("\u5e74".equals(getDocType())||"\u6708".equals(getDocType()))
				return true;
			else
				return false;
		}
	
	private void dealDateDialog()
	{
		int year=dateAndTime.get(Calendar.YEAR);
		int month=dateAndTime.get(Calendar.MONTH);
		int day=dateAndTime.get(Calendar.DAY_OF_MONTH);
		int hour=dateAndTime.get(Calendar.HOUR_OF_DAY);
		int minute=dateAndTime.get(Calendar.MINUTE);
		int second=dateAndTime.get(Calendar.SECOND);
		// A stored value is parsed by fixed positions; an empty one leaves the calendar's values
		// in place.
		String date=getSelectedDate();
		if(refNodeName!=null)
		{
			if(refNodeName.equals("\u65e5\u5386"))
			{
				if(!BillTools.isNull(date))
				{
					// Characters 0-3 give the year, 5-6 the month (minus one for Calendar's
					// zero-based months), and 8-9 the day.
					year=Integer.parseInt(date.substring(0, 4));
					month=Integer.parseInt(date.substring(5, 7))-1;
					day=Integer.parseInt(date.substring(8, 10));
				}
				DatePickerDialog datePickerDialog=new DatePickerDialog(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert , this, year, month, day);
				// The neutral button is wired to this view's onClick(DialogInterface, int), which
				// clears the value.
				datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.clear), this);
				datePickerDialog.show();
			}
			else if(refNodeName.equals("\u65f6\u95f4"))
			{
				if(!BillTools.isNull(date))
				{
					hour=Integer.parseInt(date.substring(0, 2));
					minute=Integer.parseInt(date.substring(3, 5));
				}
				TimePickerDialog timePickerDialog=new TimePickerDialog(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert, this, hour, minute, true);
				timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.clear), this);
				timePickerDialog.show();
			}
			else if(refNodeName.equals("\u65f6\u95f4\u6233"))
			{
				if(!BillTools.isNull(date))
				{
					year=Integer.parseInt(date.substring(0, 4));
					month=Integer.parseInt(date.substring(5, 7))-1;
					day=Integer.parseInt(date.substring(8, 10));
					// Characters 11-12 give the hour and 14-15 the minute, matching the pattern
					// written by onDateTimeSet.
					hour=Integer.parseInt(date.substring(11, 13));
					minute=Integer.parseInt(date.substring(14, 16));
					second=Integer.parseInt(date.substring(17, 19));
				}
				
				View view = LayoutInflater.from(getContext()).inflate(R.layout.datetimepicker, null);
				DatePicker  datePicker=(DatePicker)view.findViewById(R.id.datePicker);
				datePicker.init(year, month, day, null);
				
				TimePicker timePicker=(TimePicker)view.findViewById(R.id.timePicker);
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);
				timePicker.setIs24HourView(true);
				
				// These handlers read the popupWindow field, which is assigned below before any
				// click can happen.
				view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								setSelectedDate(null);
								popupWindow.dismiss();
							}
						});
				view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										DatePicker  datePicker=(DatePicker)popupWindow.getContentView().findViewById(R.id.datePicker);
										TimePicker timeicker=(TimePicker)popupWindow.getContentView().findViewById(R.id.timePicker);
										onDateTimeSet(datePicker, timeicker);
										popupWindow.dismiss();
									}
				});
				
				view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										popupWindow.dismiss();
									}
				});
				
				// Full width and anchored at the bottom centre. The background drawable together
				// with outside-touchable lets a touch outside the window close it.
				popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gray_white)));
				popupWindow.setOutsideTouchable(true);          
				popupWindow.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}
		else if("\u5e74".equals(getDocType())){
			YearPickerDialog datePickerDialog=new YearPickerDialog(getContext(), this, year, month, day);
			datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.clear), this);
			datePickerDialog.show();
		}
		else if("\u6708".equals(getDocType())){
			MonthPickerDialog datePickerDialog=new MonthPickerDialog(getContext(), this, year, month, day);
			datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.clear), this);
			datePickerDialog.show();
		}
	
	}
	
	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}
	
	
	public ConditionAggVO getConditionAggVO() {
		return conAggVO;
	}

	/**
	 * 设置查询条件
	 * @param conAggVO
	 */
	public void setConditionAggVO(ConditionAggVO conAggVO) {
		// Resets the load flag so the next initRefData queries with the new conditions.
		this.conAggVO = conAggVO;
		clear();
	}
	
	/**
	 * 重置初始化标记，下次使用时按查询条件重新加载数据
	 */
	public void clear(){
		binitdata=false;
	}
	
	
    /**
     * The value is null whenever the text is empty, even if refPk is set. With no listener the
     * result is true.
     */
    protected boolean fireValueSetEvent(){
        boolean valueSet;

		if (editListener != null) {
			BillEditEvent evt = new BillEditEvent(this);
			evt.setItem(getBillItem());
			evt.setKey(getBillItem() == null ? null : getBillItem().getItemcode());
	        evt.setOldValue(oldValue);
	        if (this.getText()==null||this.getText().toString()==null||this.getText().toString().length()==0)
	        	evt.setValue(null);
	        else
	        evt.setValue(getRefPk());
			valueSet = editListener.valueSet(evt);
		} else {
			valueSet = true;
		}
		return valueSet;
	}
    
  public void addBillEditListener(BillEditListener l,BillItem billItem) {
		// Assigns billItem directly, bypassing setBillItem's input-type handling.
		editListener = l;
		this.billItem = billItem;
	}
  
  
	protected boolean fireBeforeEditEvent(){
		
		// Records the pk at edit start; the later after-edit and value-set events report it as
		// their old value.
		oldValue = getRefPk();
		boolean beforeEdit ;
		if (editListener != null) {
			BillEditEvent evt = new BillEditEvent(this);
			evt.setValue(oldValue);
			evt.setItem(getBillItem());
			evt.setKey(getBillItem() == null ? null : getBillItem().getItemcode());
			evt.setPos(getBillItem() == null ? BillItem.HEAD : getBillItem().getPos());
			evt.setTabCode(getBillItem() == null ? null : getBillItem().getTabcode());
			beforeEdit = editListener.beforeEdit(evt);
		} else {
			beforeEdit = true;
		}
		return beforeEdit;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) { //按钮点击事件
        // Only the neutral "clear" buttons register this listener; they clear the value and drop
        // focus so the after-edit event fires.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
        	setSelectedDate(null);
        	clearFocus();
        }
    }

	@Override
	public void onRefSet(Serializable[] vos) throws Exception {
		
	}

	@Override
	public void onRefSet(String[] pks) {
		
	}
	
	
	@Override
	public void onEditorAction(int actionCode) {
		super.onEditorAction(actionCode);
		// For example, searching "ab" with existing conditions sets any SCON condition to "ab", or
		// appends SCON = "ab". With no conditions, a new aggregate holding only that SCON
		// condition is created.
		if(actionCode==EditorInfo.IME_ACTION_SEARCH)//搜索编辑状态
		{
			String s = getText().toString();
			if(s != null && s.length() > 0)
			{
				ArrayList<ConditionVO> listcon = new ArrayList<ConditionVO>();
				if(conAggVO!=null){
					ConditionVO[] convos = conAggVO.getConditionVOs();
					boolean found=false;
					// Existing conditions are copied into the new list. An SCON entry is updated
					// in place; otherwise a new one is added after the last entry.
					for(int i=0;i<convos.length;i++){
						listcon.add(convos[i]);
						if(convos[i].getField().equals("SCON")){
							convos[i].setValue(s);
							found=true;
						}
						if(i==convos.length-1&&!found){
							ConditionVO conVO = new ConditionVO();
							conVO.setDatatype(0);
							conVO.setOperate("=");
							conVO.setField("SCON");
							conVO.setValue(s);
							listcon.add(conVO);
						}
					}
				}else{
					conAggVO = new ConditionAggVO();
					ConditionVO conVO = new ConditionVO();
					conVO.setDatatype(0);
					conVO.setOperate("=");
					conVO.setField("SCON");
					conVO.setValue(s);
					listcon.add(conVO);
				}
				// The same aggregate is kept, so later loads and lookups keep using the search
				// condition.
				conAggVO.setConditionVOs(listcon.toArray(new ConditionVO[0]));
			
				// Clears the load flag so the adapter is rebuilt with the search condition, then
				// the results are shown.
				binitdata = false; // 重新加载数据
				initRefData();
				showDropDown();
			}
		}
	}
}
