/*
 * Describes one edit of a bill item as an EventObject: the source component, plus the item, key,
 * tab code, row position and the new and old values. Callers fill these fields through setters
 * after construction.
 */
package hd.muap.ui.bill;

import java.util.EventObject;

/**
 * 单据项目编辑事件：来源控件、项目、页签、行号、新旧值
 */
public class BillEditEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private BillItem item;
	private String key;
	private String tabCode;
	private int pos;
	private Object value;
	private Object oldValue;

	/**
	 * EventObject throws IllegalArgumentException on a null source, so every event needs a
	 * non-null source component.
	 */
	public BillEditEvent(Object source) {
		super(source);
	}

	public BillItem getItem() {
		return item;
	}

	public void setItem(BillItem item) {
		this.item = item;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTabCode(String tabCode) {
		this.tabCode = tabCode;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setOldValue(Object oldValue) {
		this.oldValue = oldValue;
	}
}
