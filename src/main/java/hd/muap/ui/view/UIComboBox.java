/*
 * Turns an EditText into a read-only drop-down: text cannot be typed, and a click opens a
 * PopupWindow list of the strings from setItems. Gaining focus records the old value and sends
 * beforeEdit, and losing focus sends afterEdit. Picking a row sets the text and sends valueSet.
 * Clicks open the list, and events are sent, only after addBillEditListener has supplied both a
 * listener and a BillItem.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import hd.merp.muap.R;
import hd.muap.ui.bill.BillEditEvent;
import hd.muap.ui.bill.BillEditListener;
import hd.muap.ui.bill.BillItem;

public class UIComboBox extends EditText implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Captured on focus gain and sent as the old value in afterEdit and valueSet events.
	 */
	Object oldValue = null;

	BillEditListener editListener = null;

	BillItem billItem = null;

	String[] items = null;

	PopupWindow popupWindow = null;

	public UIComboBox(Context context) {
		super(context);
		// TYPE_NULL keeps the soft keyboard from editing the text, so values come only from the
		// list.
		setInputType(InputType.TYPE_NULL);
	}

	public UIComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_NULL);
	}

	public UIComboBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setInputType(InputType.TYPE_NULL);
	}

	public void addBillEditListener(BillEditListener l, BillItem item) {
		editListener = l;
		billItem = item;
		setOnClickListener(this);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			if (billItem != null)
				oldValue = billItem.getValueObject();
			else
				oldValue = getText();
			fireBeforeEditEvent();
			// An empty box opens its list as soon as it gains focus, without waiting for a tap.
			if (getText() == null || getText().toString().length() == 0) 
				onClick(this);
		} else {
			fireAfterEditEvent();
		}
	}

	protected void fireBeforeEditEvent() {
		if (editListener != null && billItem != null) {
			BillEditEvent evt = new BillEditEvent(this);
			evt.setKey(billItem.getItemcode());
			evt.setItem(billItem);
			evt.setPos(billItem.getPos());
			evt.setTabCode(billItem.getTabcode());
			evt.setValue(billItem.getValueObject());
			editListener.beforeEdit(evt);
		}
	}

	protected void fireAfterEditEvent() {
		if (editListener != null && billItem != null) {
			BillEditEvent evt = new BillEditEvent(this);
			evt.setKey(billItem.getItemcode());
			evt.setItem(billItem);
			evt.setPos(billItem.getPos());
			evt.setTabCode(billItem.getTabcode());
			evt.setOldValue(oldValue);
			evt.setValue(billItem.getValueObject());
			editListener.afterEdit(evt);
		}
	}

	protected void fireValueSetEvent() {
		if (editListener != null && billItem != null) {
			BillEditEvent evt = new BillEditEvent(this);
			evt.setKey(billItem.getItemcode());
			evt.setItem(billItem);
			evt.setPos(billItem.getPos());
			evt.setTabCode(billItem.getTabcode());
			evt.setOldValue(oldValue);
			evt.setValue(billItem.getValueObject());
			editListener.valueSet(evt);
		}
	}

	public void setItems(String[] items) {
		this.items = items;
	}

	/**
	 * The popup is built once and cached. setItems must therefore be called before the first open,
	 * and later calls do not change the list. Its width is the view's width at that moment.
	 */
	private PopupWindow getPopupWindow() {
		if (popupWindow == null) {
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(),
					R.layout.simple_spinner_item, items);
			aa.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			ListView listView = new ListView(getContext());
			listView.setAdapter(aa);
			listView.setOnItemClickListener(this);
			popupWindow = new PopupWindow(listView,
					getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_bg_normal_graywhite));
		}
		return popupWindow;
	}

	@Override
	public void onClick(View v) {
		getPopupWindow().showAsDropDown(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes items directly, because the adapter was built from that same array.
		setText(items[position]);
		getPopupWindow().dismiss();
		fireValueSetEvent();
	}

}
