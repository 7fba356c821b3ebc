/*
 * WebView for html in list rows. Returning false from onTouchEvent leaves every touch unhandled,
 * so the touch goes back to the enclosing row and the page itself cannot be scrolled or clicked.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 列表行内显示 html 的 WebView: 不处理触摸, 点击和长按交给列表行.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
