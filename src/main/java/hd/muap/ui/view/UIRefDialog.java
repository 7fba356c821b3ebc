/*
 * Dialog that shows a Spinner passed in by the caller above an OK button. On OK it passes the
 * spinner's selected position to OnRefSetListener.onRefSet(int) and closes, and the title falls
 * back to a default prompt when null. Of the three onRefSet overloads, this class calls only the
 * int one.
 */
package hd.muap.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.Serializable;

/**
 * 下拉选择框: 显示传入的 Spinner, 确定时把选中的位置交给 OnRefSetListener.
 */
public class UIRefDialog extends Dialog implements View.OnClickListener {

	private Spinner spinner;
	private OnRefSetListener listener;

	public UIRefDialog(Context context, Spinner spinner, OnRefSetListener listener, String title) {
		super(context);
		this.spinner = spinner;
		this.listener = listener;
		setTitle(title == null ? "请选择" : title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// addView throws IllegalStateException if the spinner already has a parent, so it must not
		// be attached to another layout.
		layout.addView(spinner);
		Button ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(this);
		layout.addView(ok);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		// getSelectedItemPosition gives AdapterView.INVALID_POSITION (-1) when nothing is
		// selected, for example with an empty adapter.
		listener.onRefSet(spinner.getSelectedItemPosition());
		dismiss();
	}

	public interface OnRefSetListener {
		void onRefSet(int index);

		void onRefSet(String[] pks);

		void onRefSet(Serializable[] vos) throws Exception;
	}
}
