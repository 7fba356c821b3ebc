// Stand-in for nalan's SwipeItemLayout: a list item whose first child is the content and whose later
// children are menu buttons, laid out to its right and revealed by dragging the item to the left.
package com.nalan.swipeitem.recyclerview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeItemLayout extends ViewGroup {

	public SwipeItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int menuWidth() {
		int w = 0;
		for (int i = 1; i < getChildCount(); i++)
			w += getChildAt(i).getMeasuredWidth();
		return w;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View content = getChildAt(0);
		measureChild(content, widthMeasureSpec, heightMeasureSpec);
		int w = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
		int h = content.getMeasuredHeight();
		for (int i = 1; i < getChildCount(); i++) {
			measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = i == 0 ? r - l : child.getMeasuredWidth();
			child.layout(x, 0, x + w, b - t);
			x += w;
		}
	}

	/** A recycled row comes back closed. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		scrollTo(0, 0);
	}

	private void settle(boolean open) {
		ObjectAnimator.ofInt(this, "scrollX", open ? menuWidth() : 0).setDuration(200).start();
	}

	/** Drags the SwipeItemLayout rows of a RecyclerView sideways; one row is open at a time. */
	public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {

		private final int touchSlop;
		private SwipeItemLayout item, open;
		private float downX, downY;
		private int downScroll;
		private boolean dragging;

		public OnSwipeItemTouchListener(Context context) {
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
				View child = rv.findChildViewUnder(e.getX(), e.getY());
				item = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
				if (open != null && open != item) {
					open.settle(false);
					open = null;
				}
				downX = e.getX();
				downY = e.getY();
				downScroll = item == null ? 0 : item.getScrollX();
				dragging = false;
			} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && item != null) {
				float dx = e.getX() - downX;
				dragging = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY);
				if (dragging)
					rv.getParent().requestDisallowInterceptTouchEvent(true);
			}
			return dragging;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
			int x = Math.max(0, Math.min(item.menuWidth(), downScroll - (int) (e.getX() - downX)));
			if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
				item.scrollTo(x, 0);
			} else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				boolean isOpen = x > item.menuWidth() / 2;
				item.settle(isOpen);
				open = isOpen ? item : null;
				dragging = false;
			}
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	}
}
