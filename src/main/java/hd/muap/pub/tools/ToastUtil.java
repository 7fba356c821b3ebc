/*
 * Shows messages to the user: two methods post a toast that fades by itself, short or long, and
 * one opens a modal error dialog that stays until the user closes it.
 */
package hd.muap.pub.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * @desc     提示信息
 */
public class ToastUtil {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	//错误信息需用户确认
	public static void showErrorMsg(Context context, String msg) {
		// Passing null as the button listener means the button only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle("错误").setMessage(msg)
				.setPositiveButton("确定", null).show();
	}
}
