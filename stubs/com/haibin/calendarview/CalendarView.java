// Stand-in for haibin's calendarview CalendarView: a month grid of day cells with scheme marks and a
// selected day, a ‹ › row to page months, and a twelve-month grid for a year (showYearSelectLayout).
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface OnDateSelectedListener {
		void onDateSelected(Calendar calendar, boolean isClick);
	}

	public interface OnDateLongClickListener {
		void onDateLongClick(Calendar calendar);
	}

	public interface OnMonthChangeListener {
		void onMonthChange(int year, int month);
	}

	public interface OnYearChangeListener {
		void onYearChange(int year);
	}

	private final java.util.Calendar today = java.util.Calendar.getInstance();
	private final TextView prev, title, next;
	private final LinearLayout dayGrid, monthGrid;
	private final TextView[] dayCells, monthCells;
	private final Map<Integer, Calendar> schemes = new HashMap<Integer, Calendar>();
	private int showYear, showMonth, selected;
	private boolean yearMode;
	private OnDateSelectedListener selectedListener;
	private OnDateLongClickListener longClickListener;
	private OnMonthChangeListener monthListener;
	private OnYearChangeListener yearListener;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TextView[] nav = cells(1, 3, this);
		prev = nav[0];
		title = nav[1];
		next = nav[2];
		prev.setText("‹");
		next.setText("›");
		TextView[] week = cells(1, 7, this);
		for (int i = 0; i < 7; i++) {
			week[i].setText("日一二三四五六".substring(i, i + 1));
		}
		dayGrid = new LinearLayout(context);
		dayGrid.setOrientation(VERTICAL);
		dayCells = cells(6, 7, dayGrid);
		monthGrid = new LinearLayout(context);
		monthGrid.setOrientation(VERTICAL);
		monthCells = cells(4, 3, monthGrid);
		for (int i = 0; i < 12; i++) {
			monthCells[i].setText((i + 1) + "月");
		}
		addView(dayGrid);
		addView(monthGrid);
		showYear = getCurYear();
		showMonth = getCurMonth();
		selected = key(showYear, showMonth, getCurDay());
		refresh();
	}

	private TextView[] cells(int rows, int cols, LinearLayout into) {
		TextView[] cells = new TextView[rows * cols];
		int height = (int) (40 * getResources().getDisplayMetrics().density);
		for (int r = 0; r < rows; r++) {
			LinearLayout row = new LinearLayout(getContext());
			for (int c = 0; c < cols; c++) {
				TextView cell = new TextView(getContext());
				cell.setGravity(Gravity.CENTER);
				cell.setOnClickListener(this);
				cell.setOnLongClickListener(this);
				row.addView(cell, new LayoutParams(0, height, 1));
				cells[r * cols + c] = cell;
			}
			into.addView(row);
		}
		return cells;
	}

	private static int key(int year, int month, int day) {
		return year * 10000 + month * 100 + day;
	}

	private static Calendar calendar(int key) {
		Calendar c = new Calendar();
		c.setYear(key / 10000);
		c.setMonth(key / 100 % 100);
		c.setDay(key % 100);
		return c;
	}

	private void refresh() {
		title.setText(showYear + "年" + (yearMode ? "" : showMonth + "月"));
		dayGrid.setVisibility(yearMode ? GONE : VISIBLE);
		monthGrid.setVisibility(yearMode ? VISIBLE : GONE);
		GregorianCalendar first = new GregorianCalendar(showYear, showMonth - 1, 1);
		int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - 1;
		int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		int now = key(getCurYear(), getCurMonth(), getCurDay());
		for (int i = 0; i < dayCells.length; i++) {
			TextView cell = dayCells[i];
			int day = i - offset + 1;
			boolean inMonth = day >= 1 && day <= days;
			int k = key(showYear, showMonth, day);
			cell.setTag(inMonth ? k : null);
			// Days outside the shown month stay blank, and clicking them does nothing in this
			// stub, whereas the library by default fills those cells with the neighbouring months'
			// days.
			SpannableStringBuilder text = new SpannableStringBuilder(inMonth ? String.valueOf(day) : "");
			Calendar scheme = inMonth ? schemes.get(k) : null;
			if (scheme != null && scheme.getMark() != null) {
				int start = text.length();
				text.append("\n").append(scheme.getMark());
				text.setSpan(new ForegroundColorSpan(scheme.getSchemeColor()), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new RelativeSizeSpan(0.7f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			cell.setText(text);
			cell.setTextColor(k == now ? Color.RED : Color.DKGRAY);
			cell.setTypeface(null, k == now ? Typeface.BOLD : Typeface.NORMAL);
			cell.setBackgroundColor(inMonth && k == selected ? 0xFFB3D9FF : Color.TRANSPARENT);
		}
	}

	private void select(int key, boolean isClick) {
		selected = key;
		refresh();
		if (selectedListener != null)
			selectedListener.onDateSelected(calendar(key), isClick);
	}

	/** Shows a month and selects today in it, else its first day. */
	private void showMonth(int year, int month) {
		yearMode = false;
		showYear = year;
		showMonth = month;
		if (monthListener != null)
			monthListener.onMonthChange(year, month);
		select(year == getCurYear() && month == getCurMonth() ? key(year, month, getCurDay()) : key(year, month, 1), false);
	}

	@Override
	public void onClick(View v) {
		int step = v == prev ? -1 : v == next ? 1 : 0;
		if (yearMode && step != 0) {
			showYear += step;
			refresh();
			if (yearListener != null)
				yearListener.onYearChange(showYear);
		} else if (step != 0) {
			// Paging has no earliest or latest month in this stub, unlike the library's
			// CalendarView, which keeps paging within its configured minimum and maximum years.
			int m = showYear * 12 + showMonth - 1 + step;
			showMonth(m / 12, m % 12 + 1);
		} else if (v.getTag() != null) {
			select((Integer) v.getTag(), true);
		} else {
			for (int i = 0; i < 12; i++) {
				if (v == monthCells[i])
					showMonth(showYear, i + 1);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (longClickListener == null || v.getTag() == null)
			return false;
		longClickListener.onDateLongClick(calendar((Integer) v.getTag()));
		return true;
	}

	public int getCurYear() {
		return today.get(java.util.Calendar.YEAR);
	}

	public int getCurMonth() {
		return today.get(java.util.Calendar.MONTH) + 1;
	}

	public int getCurDay() {
		return today.get(java.util.Calendar.DAY_OF_MONTH);
	}

	public void scrollToCurrent() {
		if (yearMode || showYear != getCurYear() || showMonth != getCurMonth())
			showMonth(getCurYear(), getCurMonth());
		else
			select(key(showYear, showMonth, getCurDay()), false);
	}

	public void showYearSelectLayout(int year) {
		yearMode = true;
		showYear = year;
		refresh();
	}

	public void setSchemeDate(List<Calendar> list) {
		schemes.clear();
		if (list != null) {
			for (Calendar c : list)
				schemes.put(key(c.getYear(), c.getMonth(), c.getDay()), c);
		}
		refresh();
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		selectedListener = listener;
	}

	/** A long press never selects the day: the app always passes preventLongPressedSelected true. */
	public void setOnDateLongClickListener(OnDateLongClickListener listener, boolean preventLongPressedSelected) {
		longClickListener = listener;
	}

	public void setOnMonthChangeListener(OnMonthChangeListener listener) {
		monthListener = listener;
	}

	public void setOnYearChangeListener(OnYearChangeListener listener) {
		yearListener = listener;
	}
}
