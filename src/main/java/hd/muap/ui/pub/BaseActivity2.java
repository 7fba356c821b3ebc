/*
 * Base for function screens with a title bar above the subclass content. initBaseUI either builds
 * a default header with a white back button or inflates the layout from getContentViewID. It then
 * appends createContentView below the header, sets the result as content and wires the back
 * control. Back taps and the system back key both go to onBoBack, which finishes the activity
 * unless overridden.
 */
package hd.muap.ui.pub;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;

/**
 * 功能界面基类：标题栏(返回、标题、右侧按钮)在上，createContentView()的内容在下。
 * getContentViewID()给出的布局只含标题栏，内容追加在其根布局之后。
 */
public abstract class BaseActivity2 extends Activity implements View.OnClickListener {

	protected LayoutInflater inflater = null;
	private View contentView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
	}

	protected void initBaseUI() {
		try {
			ViewGroup root;
			// With 0 the default HeaderView is used; its left button carries the img_title_back
			// id, so the back wiring below finds it too.
			if (getContentViewID() == 0) {
				LinearLayout l = new LinearLayout(this);
				l.setOrientation(LinearLayout.VERTICAL);
				HeaderView header = new HeaderView(this, null);
				header.setLeftButton(null, "返回", this, R.color.white);
				l.addView(header);
				root = l;
			} else {
				// A custom layout's root must be a ViewGroup to take the content view.
				root = (ViewGroup) inflater.inflate(getContentViewID(), null);
			}
			contentView = createContentView();
			root.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setContentView(root);
			// Runs after setContentView so findViewById can reach the title bar.
			initEventListener();
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}

	/**
	 * 标题栏布局，0为默认标题栏
	 */
	protected int getContentViewID() {
		return 0;
	}

	protected abstract View createContentView() throws Exception;

	public View getContentView() {
		return contentView;
	}

	public TextView getTitleView() {
		return (TextView) findViewById(R.id.tv_title);
	}

	protected void initEventListener() throws Exception {
		View back = findViewById(R.id.img_title_back);
		// Layouts without a back control are allowed.
		if (back != null) {
			back.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_title_back) {
			onBoBack();
		}
	}

	@Override
	public void onBackPressed() {
		onBoBack();
	}

	protected void onBoBack() {
		finish();
	}
}
