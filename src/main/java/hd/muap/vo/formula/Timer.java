/*
 * Calls back.timer(action) on the main thread's Looper every period milliseconds, rescheduling
 * only after a true return. setBack must be called before start, since run uses back without a
 * check. An exception goes to PubTools.dealException and ends the repetition, and each start makes
 * a new Handler, so calling it twice runs two chains.
 */
package hd.muap.vo.formula;

import android.os.Handler;
import android.os.Looper;

import hd.muap.itf.pub.ITimer;
import hd.muap.pub.tools.PubTools;

/**
 * 公式 timer(毫秒, "动作") 返回的定时器: 每隔 period 毫秒回调 back.timer(action),
 * 回调返回 false 或抛异常时停止.
 */
public class Timer implements Runnable {

	private long period;
	private String action;
	private ITimer back;
	private Handler handler;

	public Timer(long period, String action) {
		this.period = period;
		this.action = action;
	}

	public void setBack(ITimer back) {
		this.back = back;
	}

	public void start() {
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(this, period);
	}

	public void run() {
		try {
			if (back.timer(action)) {
				handler.postDelayed(this, period);
			}
		} catch (Exception e) {
			PubTools.dealException(e);
		}
	}
}
