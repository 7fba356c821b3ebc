/*
 * Thin wrapper that passes debug messages straight to android.util.Log.
 */
package hd.muap.pub.tools;

import android.util.Log;

/**
 * @desc     日志输出
 */
public class LG {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
