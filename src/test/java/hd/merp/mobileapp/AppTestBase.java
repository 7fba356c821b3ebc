package hd.merp.mobileapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import hd.merp.muap.R;
import hd.merp.server.ErpServer;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.pub.MainApplication;

/**
 * Test helper: starts the ERP server replacement on a free 127.0.0.1 port for each test, points
 * the app's own setting file at it, and drives the app's screens as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ErpServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = ErpServer.start(0);
		app = RuntimeEnvironment.getApplication();
		ClientEnvironment.ce = null;
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.READ_PHONE_STATE);
	}

	/** Lets the app's background work of this test end here, not in the next test. */
	@After
	public void stopServer() throws Exception {
		waitIdle();
		server.stop();
	}

	/** Waits until the app's background tasks have ended and their results are shown. */
	protected void waitIdle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's own `setting` file (java Properties), pointing at the server replacement. */
	protected void writeSetting(String... extra) throws Exception {
		StringBuilder sb = new StringBuilder("protocol=http\nip=127.0.0.1\nport=" + server.getPort()
				+ "\ncloudurl=http://127.0.0.1:" + server.getPort()
				+ "/service/~muap/hd.muap.pub.internet.MobileService\n");
		for (String e : extra)
			sb.append(e).append('\n');
		FileOutputStream out = app.openFileOutput("setting", Context.MODE_PRIVATE);
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
	}

	protected <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the activity that `from` asked for last, with the app's own intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Waits, running the main looper, until the app's background work makes cond true. */
	protected void waitUntil(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (Boolean.TRUE.equals(cond.call()))
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits until `from` starts another activity, and starts it. */
	protected <T extends Activity> T waitNext(final Activity from) throws Exception {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Log in as a user of account set 001 through the login screen; returns the main screen. */
	protected MainActivity login(String user, String password) throws Exception {
		writeSetting();
		((MainApplication) app).init();
		((MainApplication) app).getSharedPref().edit().putString("ACCOUNT_CODE", "001")
				.putString("ACCOUNT_NAME", "演示帐套").putString("PRIVATEPOLICY", "Y").commit();
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		waitUntil(() -> login.findViewById(R.id.login) != null && login.findViewById(R.id.login).hasOnClickListeners());
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		click(login, R.id.login);
		return waitNext(login);
	}

	protected MainActivity login() throws Exception {
		return login("admin", "123456");
	}
}
