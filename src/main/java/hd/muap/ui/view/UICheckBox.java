/*
 * Check box that reports each user click as an afterEdit event built from its bound BillItem: the
 * item's code, position, tab code and value object. The click handler is registered only by
 * addBillEditListener, so onClick runs only after the listener and item have been stored there.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import hd.muap.ui.bill.BillEditEvent;
import hd.muap.ui.bill.BillEditListener;
import hd.muap.ui.bill.BillItem;

/**
 * 复选框: 用户点击后发 afterEdit, 值为 "Y"/"N".
 */
public class UICheckBox extends CheckBox implements View.OnClickListener {

	BillEditListener editListener = null;

	BillItem billItem = null;

	public UICheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addBillEditListener(BillEditListener l, BillItem item) {
		editListener = l;
		billItem = item;
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		BillEditEvent evt = new BillEditEvent(this);
		evt.setKey(billItem.getItemcode());
		evt.setItem(billItem);
		evt.setPos(billItem.getPos());
		evt.setTabCode(billItem.getTabcode());
		// The click has already toggled the box, so the previous value is the opposite state:
		// checked now means it was "N" before.
		evt.setOldValue(isChecked() ? "N" : "Y");
		evt.setValue(billItem.getValueObject());
		editListener.afterEdit(evt);
	}
}
