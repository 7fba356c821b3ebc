/*
 * Shows the bill card as a dialog. It applies a Holo light dialog theme before the card is built,
 * then widens the window to full width and fits its height to the content.
 */
package hd.muap.ui.bill;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * 以对话框形式显示的单据卡片
 */
public class CardActivityDialog extends CardActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		super.onCreate(savedInstanceState);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
