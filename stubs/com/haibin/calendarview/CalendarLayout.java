// Stand-in for haibin's calendarview CalendarLayout: a vertical LinearLayout around the CalendarView
// and the content below it; it never collapses to a week.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public boolean isExpand() {
		return true;
	}
}
