/*
 * Month-only picker that reuses the DatePickerDialog listener. It shows year and month spinners
 * and a confirm button that reports the chosen month.
 */
package hd.muap.ui.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 年月选择: 确定时以 (年, 月(从0起), 1) 回调 onDateSet.
 */
public class MonthPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private DatePickerDialog.OnDateSetListener listener;
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;

	public MonthPickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		super(context);
		this.listener = listener;
		yearPicker = new NumberPicker(context);
		yearPicker.setMinValue(1900);
		yearPicker.setMaxValue(2100);
		yearPicker.setValue(year);
		monthPicker = new NumberPicker(context);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		// The listener's month is zero-based while the picker shows 1 to 12. Example: month 0
		// shows as 1.
		monthPicker.setValue(month + 1);
		LinearLayout layout = new LinearLayout(context);
		layout.addView(yearPicker);
		layout.addView(monthPicker);
		setView(layout);
		setButton(BUTTON_POSITIVE, "确定", this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// day is always 1 and no DatePicker is passed. Example: year Y with month 12 gives
		// onDateSet(null, Y, 11, 1).
		listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue() - 1, 1);
	}
}
