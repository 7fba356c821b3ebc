/*
 * ListView with pull-to-refresh and pull-to-load-more, driven by its own touch handling. Each drag
 * is measured from its start point, with a 60dp threshold. Releasing a long pull at the top calls
 * the refresh listener, and releasing a long upward drag at the bottom calls the load listener.
 * The refreshing and loading flags block repeat calls until the owner calls onRefreshComplete or
 * onLoadMoreComplete. The footer also holds a WebView with the totalView id.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hd.merp.muap.R;

/**
 * 列表: 在顶部下拉松开后刷新, 在底部上拉松开后加载更多. 表头行是刷新提示, 表尾是加载提示和合计(totalView).
 */
public class MyListView extends ListView {

	private TextView refreshHint;
	private TextView loadHint;
	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private boolean refreshing = false;
	private boolean loading = false;
	/**
	 * Y of the current gesture's start, or -1 when none is recorded.
	 */
	private float startY = -1;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshHint = hint(context);
		refreshHint.setVisibility(View.GONE);
		LinearLayout head = new LinearLayout(context);
		head.addView(refreshHint);
		addHeaderView(head, null, false);
		loadHint = hint(context);
		WebView total = new WebView(context);
		total.setId(R.id.totalView);
		LinearLayout foot = new LinearLayout(context);
		foot.setOrientation(LinearLayout.VERTICAL);
		foot.addView(total);
		foot.addView(loadHint);
		addFooterView(foot, null, false);
		// Hides the load hint until a load listener is set.
		onLoadMoreComplete(false);
	}

	private TextView hint(Context context) {
		TextView v = new TextView(context);
		v.setGravity(Gravity.CENTER);
		v.setPadding(0, 20, 0, 20);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return v;
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener l) {
		loadMoreListener = l;
		onLoadMoreComplete(false);
	}

	public void onRefreshComplete() {
		refreshing = false;
		refreshHint.setVisibility(View.GONE);
	}

	/**
	 * end 为 true 表示没有更多数据.
	 */
	public void onLoadMoreComplete(boolean end) {
		loading = false;
		loadHint.setText(end ? "没有更多数据了" : "上拉加载更多");
		loadHint.setVisibility(loadMoreListener == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Threshold in pixels. Example: at density 2 it is 120 px.
		float pull = 60 * getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// If the down event was not seen here, the first move becomes the start.
			if (startY < 0)
				startY = ev.getY();
			if (!refreshing && refreshListener != null && getFirstVisiblePosition() == 0
					&& ev.getY() - startY > 0) {
				refreshHint.setVisibility(View.VISIBLE);
				refreshHint.setText(ev.getY() - startY > pull ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A positive dy means a downward drag.
			float dy = startY < 0 ? 0 : ev.getY() - startY;
			startY = -1;
			if (!refreshing && refreshHint.getVisibility() == View.VISIBLE) {
				// A cancel or a short pull hides the hint without refreshing.
				if (dy > pull && ev.getAction() == MotionEvent.ACTION_UP) {
					refreshing = true;
					refreshHint.setText("正在刷新...");
					refreshListener.onRefresh();
				} else {
					refreshHint.setVisibility(View.GONE);
				}
			} else if (dy < -pull && !loading && loadMoreListener != null
					&& getLastVisiblePosition() >= getCount() - 1) {
				// Reached only when no refresh hint shows: an upward drag past the threshold while
				// the last row, footer included, is visible.
				loading = true;
				loadHint.setText("正在加载...");
				loadMoreListener.OnLoadMore();
			}
			break;
		}
		// Always passes the event on so normal scrolling still works.
		return super.onTouchEvent(ev);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void OnLoadMore();
	}
}
