/*
 * Text field that turns focus changes into edit events for its bound BillItem. Gaining focus
 * records the item's current value and calls beforeEdit, and losing focus calls afterEdit with
 * that recorded value as the old value. Both values come from billItem.getValueObject(), not from
 * the field's text, so old and new differ only if the item's value changed in between.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import hd.muap.ui.bill.BillEditEvent;
import hd.muap.ui.bill.BillEditListener;
import hd.muap.ui.bill.BillItem;

/**
 * 文本输入框: 获得焦点时发 beforeEdit, 失去焦点时发 afterEdit(带编辑前的值).
 */
public class UITextField extends EditText {

	Object oldValue = null;

	BillEditListener editListener = null;

	BillItem billItem = null;

	public UITextField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addBillEditListener(BillEditListener l, BillItem item) {
		editListener = l;
		billItem = item;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Focus changes before addBillEditListener has been called produce no events.
		if (editListener == null || billItem == null)
			return;
		BillEditEvent evt = new BillEditEvent(this);
		evt.setKey(billItem.getItemcode());
		evt.setItem(billItem);
		evt.setPos(billItem.getPos());
		evt.setTabCode(billItem.getTabcode());
		evt.setValue(billItem.getValueObject());
		if (focused) {
			oldValue = evt.getValue();
			editListener.beforeEdit(evt);
		} else {
			// Uses the value saved on the last focus gain; if no gain has happened since
			// construction, the old value is null.
			evt.setOldValue(oldValue);
			editListener.afterEdit(evt);
		}
	}
}
