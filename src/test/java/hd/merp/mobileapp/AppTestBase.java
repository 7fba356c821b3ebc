package hd.merp.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import hd.merp.muap.R;
import hd.merp.server.ErpServer;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.pub.MainApplication;
import hd.muap.ui.view.UIRefPane;
import hd.vo.muap.pub.MenuVO;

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

	/** Waits until `from` starts an activity of class c (passing over others), and starts it. */
	protected <T extends Activity> T waitNext(Activity from, Class<T> c) throws Exception {
		Intent[] in = new Intent[1];
		waitUntil(() -> {
			for (Intent i; in[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
					in[0] = i;
			return in[0] != null;
		});
		return Robolectric.buildActivity(c, in[0]).setup().get();
	}

	/** Answers the activity that `from` started for a result with request code `code`; returns its intent. */
	protected Intent answer(Activity from, int code, Intent data) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		shadowOf(from).getNextStartedActivity();
		shadowOf(from).receiveResult(r.intent, Activity.RESULT_OK, data);
		return r.intent;
	}

	/** A photo of a QR code, as a picked album image. */
	protected static Intent photo(String qr) throws Exception {
		return new Intent().setData(Uri.fromFile(qrFile(qr)));
	}

	protected static File qrFile(String qr) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 360, 360);
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(360, 360, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 360; x++)
			for (int y = 0; y < 360; y++)
				b.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + ".jpg");
		javax.imageio.ImageIO.write(b, "jpg", f);
		return f;
	}

	/** One external storage for the JVM: the file provider keeps the roots it met first. */
	@Before
	public void storage() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(new File(System.getProperty("java.io.tmpdir"), "sdcard").toPath()));
	}

	/** Answers the camera (request 95) as a camera app does: writes the photo through the uri handed to it. */
	protected void shoot(Activity a, String qr) throws Exception {
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(a).getNextStartedActivityForResult()).requestCode != 95)
			;
		shadowOf(a).getNextStartedActivity();
		try (OutputStream o = app.getContentResolver().openOutputStream(r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			o.write(Files.readAllBytes(qrFile(qr).toPath()));
		}
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
	}

	protected SharedPreferences prefs() {
		return ((MainApplication) app).getSharedPref();
	}

	/** Presses a dialog button (its handler runs on the main looper). */
	protected void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list dialog the app shows last, once its items are there. */
	protected AlertDialog listDialog() throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the app's list dialog (account sets) and confirms item `which`. */
	protected void confirmItem(int which) throws Exception {
		AlertDialog d = listDialog();
		shadowOf(d).clickOnItem(which);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	/** The views of class c in the tree under v. */
	protected static <T> List<T> views(View v, Class<T> c) {
		List<T> l = new ArrayList<T>();
		if (c.isInstance(v))
			l.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				l.addAll(views(((ViewGroup) v).getChildAt(i), c));
		return l;
	}

	/** Checks the product tab whose title starts with name; returns the tab's content. */
	protected static View tab(MainActivity main, String name) {
		RadioGroup bar = (RadioGroup) main.findViewById(R.id.productbar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((RadioButton) bar.getChildAt(i)).getText().toString().startsWith(name)) {
				bar.check(bar.getChildAt(i).getId());
				return ((ViewGroup) main.findViewById(R.id.maincontent)).getChildAt(0);
			}
		throw new AssertionError("no tab " + name);
	}

	/** The grid under root that holds the menu with this code or name, and its position there. */
	protected static GridView grid(View root, String menu, int[] pos) {
		for (GridView g : views(root, GridView.class))
			for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++) {
				MenuVO m = (MenuVO) g.getAdapter().getItem(i);
				if (menu.equals(m.getMenucode()) || menu.equals(m.getMenuname())) {
					pos[0] = i;
					return g;
				}
			}
		return null;
	}

	/** Waits for the grid item of the menu under root and taps it. */
	protected GridView tap(View root, String menu) throws Exception {
		int[] pos = new int[1];
		waitUntil(() -> grid(root, menu, pos) != null);
		GridView g = grid(root, menu, pos);
		g.performItemClick(null, pos[0], 0);
		return g;
	}

	/** Product tab → the grid item of the menu → the screen the app opens. */
	protected <T extends Activity> T open(MainActivity main, String tab, String menu) throws Exception {
		tap(tab(main, tab), menu);
		return waitNext(main);
	}

	/** Picks the row with pk from a reference's drop-down. */
	protected static void pick(BillItem i, String pk) {
		UIRefPane ref = (UIRefPane) i.getComponent();
		ref.requestFocus();
		for (int p = 0; p < ref.getAdapter().getCount(); p++)
			if (pk.equals(((Map<?, ?>) ref.getAdapter().getItem(p)).get("pk")))
				ref.getOnItemClickListener().onItemClick(null, ((ListAdapter) ref.getAdapter()).getView(p, null, new FrameLayout(ref.getContext())), p, p);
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

	/** Starts the login screen and waits until it takes input. */
	protected LoginActivity startLogin() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		waitUntil(() -> login.findViewById(R.id.login) != null && login.findViewById(R.id.login).hasOnClickListeners());
		return login;
	}

	/** The login screen on account set 001, as the app shows it after the address setting. */
	protected LoginActivity loginScreen() throws Exception {
		writeSetting();
		((MainApplication) app).init();
		prefs().edit().putString("ACCOUNT_CODE", "001").putString("ACCOUNT_NAME", "演示帐套").putString("PRIVATEPOLICY", "Y").commit();
		return startLogin();
	}

	/** Logs in on the login screen; returns the screen the app opens. */
	protected <T extends Activity> T login(LoginActivity login, String user, String password) throws Exception {
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		click(login, R.id.login);
		return waitNext(login);
	}

	/** Log in as a user of account set 001 through the login screen; returns the main screen. */
	protected MainActivity login(String user, String password) throws Exception {
		return login(loginScreen(), user, password);
	}

	protected MainActivity login() throws Exception {
		return login("admin", "123456");
	}
}
