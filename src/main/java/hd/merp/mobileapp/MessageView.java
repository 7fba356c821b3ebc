/*
 * Lays out the message tab as a vertical LinearLayout that holds a single ERPBusinessPlanView for
 * the given product menu, filling the whole tab.
 */
package hd.merp.mobileapp;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hd.vo.muap.pub.MenuVO;

/**
 * 消息页签：消息产品下的工作项菜单（待办、已办等），带未读数，点开即消息列表
 */
public class MessageView extends LinearLayout {

	public MessageView(Context context, MenuVO productVO) {
		super(context);
		setOrientation(VERTICAL);
		addView(new ERPBusinessPlanView(context, productVO), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
