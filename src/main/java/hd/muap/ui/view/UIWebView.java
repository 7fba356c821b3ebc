/*
 * WebView that reports the vertical scroll direction to an optional OnScrollListener after the
 * normal scroll handling has run.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 页面向上滚动(内容上移)时回调 onScrollUp, 向下滚动时回调 onScrollDown.
 */
public class UIWebView extends WebView {

	private OnScrollListener listener;

	public UIWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnScrollListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			// A larger top offset means the content moved up (the user scrolled toward the
			// bottom), so onScrollUp fires; equal offsets, as in a purely horizontal scroll, call
			// nothing.
			if (t > oldt) {
				listener.onScrollUp();
			} else if (t < oldt) {
				listener.onScrollDown();
			}
		}
	}

	public interface OnScrollListener {
		void onScrollUp();

		void onScrollDown();
	}
}
