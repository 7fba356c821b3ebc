/*
 * Base screen laid out as a vertical stack of header bar, status text and subclass content.
 * Subclasses call initBaseUI after onCreate. It builds the stack, sets it as content, then calls
 * setTopView, so setTopView can fill a header that is already attached. Any exception while
 * building is shown as a toast instead of ending the screen.
 */
package hd.muap.ui.pub;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import hd.muap.android.db.DataBaseHelper;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;

/**
 * 带标题栏(HeaderView)的界面基类：标题栏、状态栏、子类内容视图
 */
public abstract class BaseActivity extends Activity {

	protected LayoutInflater inflater = null;
	private HeaderView headerView = null;
	private TextView statusView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before any content is set, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
	}

	/**
	 * 组装界面：标题栏、状态栏、内容
	 */
	public void initBaseUI() {
		try {
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			// This order fixes the layout: header, status line, then content filling the rest.
			root.addView(getHeaderView());
			root.addView(getStatusView());
			root.addView(createContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setContentView(root);
			setTopView();
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}

	/**
	 * Created once and reused, so calls made before or after initBaseUI return the same view.
	 */
	public HeaderView getHeaderView() {
		if (headerView == null) {
			headerView = new HeaderView(this, null);
		}
		return headerView;
	}

	public TextView getStatusView() {
		if (statusView == null) {
			statusView = new TextView(this);
		}
		return statusView;
	}

	public SharedPreferences getSharedPref() {
		// Assumes the application class is MainApplication.
		return ((MainApplication) getApplication()).getSharedPref();
	}

	public DataBaseHelper getDataBaseHelper() {
		return ((MainApplication) getApplication()).getDataBaseHelper();
	}

	/**
	 * 设置标题栏
	 */
	protected abstract void setTopView() throws Exception;

	/**
	 * 内容视图
	 */
	protected abstract View createContentView() throws Exception;
}
