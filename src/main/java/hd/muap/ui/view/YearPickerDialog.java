/*
 * Dialog with a single number picker for years 1900 to 2100, started at the given year, whose OK
 * button reports the chosen year through a DatePickerDialog.OnDateSetListener.
 */
package hd.muap.ui.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * 年份选择: 确定时以 (年, 0, 1) 回调 onDateSet.
 */
public class YearPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private DatePickerDialog.OnDateSetListener listener;
	private NumberPicker yearPicker;

	public YearPickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		super(context);
		this.listener = listener;
		yearPicker = new NumberPicker(context);
		yearPicker.setMinValue(1900);
		yearPicker.setMaxValue(2100);
		yearPicker.setValue(year);
		setView(yearPicker);
		setButton(BUTTON_POSITIVE, "确定", this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The view argument is null, so the listener must not touch it; month 0 is January in
		// Calendar numbering, so the date passed is the first day of the chosen year.
		listener.onDateSet(null, yearPicker.getValue(), 0, 1);
	}
}
