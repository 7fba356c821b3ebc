/*
 * Title bar built in code with a left button, a centered title and a right group of two buttons.
 * Each is a padded white TextView with a fixed id, so screens can find it with findViewById. The
 * buttons stay hidden until setLeftButton or setRightButton gives them text, colour, a listener
 * and an optional pressed background; the title is visible from the start.
 */
package hd.muap.ui.pub;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hd.merp.muap.R;

/**
 * 标题栏：左按钮(img_title_back)、居中标题(tv_title)、右侧按钮(img_title_more、img_title_right)
 */
public class HeaderView extends RelativeLayout {

	private TextView leftView;
	private TextView titleView;
	private TextView rightView;

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// pad is 10dp in pixels, and the bar is at least five pads tall. Example: at density 2,
		// pad is 20 px and the minimum height is 100 px.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		setMinimumHeight(pad * 5);
		setBackgroundResource(R.color.theme_title_color);
		leftView = createButton(R.id.img_title_back, pad);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		addView(leftView, lp);
		titleView = createButton(R.id.tv_title, pad);
		titleView.setVisibility(View.VISIBLE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(titleView, lp);
		LinearLayout right = new LinearLayout(context);
		// The more button keeps no field and has no setter here; it is reached by its id.
		right.addView(createButton(R.id.img_title_more, pad), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		rightView = createButton(R.id.img_title_right, pad);
		right.addView(rightView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		addView(right, lp);
	}

	private TextView createButton(int id, int pad) {
		TextView v = new TextView(getContext());
		v.setId(id);
		v.setGravity(Gravity.CENTER);
		v.setPadding(pad, 0, pad, 0);
		v.setTextColor(getResources().getColor(R.color.white));
		v.setVisibility(View.GONE);
		return v;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setLeftButton(int[] bgs, String text, View.OnClickListener l, int colorid) {
		setButton(leftView, bgs, text, l, colorid);
	}

	public void setRightButton(int[] bgs, String text, View.OnClickListener l, int colorid) {
		setButton(rightView, bgs, text, l, colorid);
	}

	/**
	 * bgs[0]为常态背景，bgs[1]为按下背景
	 */
	private void setButton(TextView v, int[] bgs, String text, View.OnClickListener l, int colorid) {
		// With fewer than two backgrounds the current background is kept.
		if (bgs != null && bgs.length > 1) {
			StateListDrawable d = new StateListDrawable();
			// The pressed state is added first because a StateListDrawable uses the first matching
			// entry, and the empty state set matches every state.
			d.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(bgs[1]));
			d.addState(new int[] {}, getResources().getDrawable(bgs[0]));
			v.setBackgroundDrawable(d);
		}
		v.setText(text);
		// colorid is a colour resource id, not a colour value.
		v.setTextColor(getResources().getColor(colorid));
		v.setOnClickListener(l);
		v.setVisibility(View.VISIBLE);
	}
}
