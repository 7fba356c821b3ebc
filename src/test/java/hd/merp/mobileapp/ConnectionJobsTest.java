/*
 * Drives four end-to-end jobs through the app's real screens against the server replacement the
 * base class starts: accepting the privacy policy, choosing an address and account set on first
 * run, using the login screen's settings dialog with a second, encrypted address, and working
 * offline. Each test follows the screens in the order the app opens them, using next or waitNext.
 * It then checks what the app stored: shared preferences, the setting, setting2 and setting3
 * Properties files, and the per-account database file.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import hd.merp.muap.R;
import hd.muap.ui.bill.WebViewActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.pub.MainApplication;

/** Jobs J1-J4: privacy policy, first-run address and account set, the login screen's settings, offline work. */
public class ConnectionJobsTest extends AppTestBase {

	/**
	 * Reads one of the app's private files as Java Properties; openFileInput throws if the app
	 * never wrote that file.
	 */
	Properties props(String file) throws Exception {
		Properties p = new Properties();
		FileInputStream in = app.openFileInput(file);
		p.load(in);
		in.close();
		return p;
	}

	/**
	 * The welcome screen's policy dialog: the neutral button opens the policy page but leaves the
	 * dialog up, so the positive press afterwards still works on the same dialog d.
	 */
	@Test
	public void j1AcceptPrivacyPolicy() throws Exception {
		WelcomeActivity w = Robolectric.buildActivity(hd.merp.mobiledhmapp.WelcomeActivity.class).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		press(d, DialogInterface.BUTTON_NEUTRAL);
		// Taking the policy intent off the queue here is what lets next(w) below get the address
		// screen's intent instead.
		Intent policy = shadowOf(w).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
		assertEquals("隐私政策", policy.getStringExtra("title"));
		press(d, DialogInterface.BUTTON_POSITIVE);
		// Acceptance is stored as "Y" under PRIVATEPOLICY, the same key loginScreen presets to
		// skip this step.
		assertEquals("Y", prefs().getString("PRIVATEPOLICY", null));
		assertTrue(next(w) instanceof AddressSettingActivity);
	}

	/**
	 * First run with no setting file: the address typed on the address screen is saved, and the
	 * server's account list comes up in a dialog.
	 */
	@Test
	public void j2FirstRunAddressAndAccountSet() throws Exception {
		WelcomeActivity w = Robolectric.buildActivity(hd.merp.mobiledhmapp.WelcomeActivity.class).setup().get();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		AddressSettingActivity a = next(w);
		type(a, R.id.serverip, "127.0.0.1");
		type(a, R.id.serverport, "" + server.getPort());
		type(a, R.id.timeout, "20");
		click(a, R.id.ok);
		// Index 1 is the second account set the server lists, which the asserts below show is 002,
		// 测试帐套.
		confirmItem(1);
		assertTrue(next(a) instanceof LoginActivity);
		assertEquals("002", prefs().getString("ACCOUNT_CODE", null));
		assertEquals("测试帐套", prefs().getString("ACCOUNT_NAME", null));
		Properties p = props("setting");
		// The typed timeout of 20 is saved, and offline is written as N because the offline box
		// was never clicked.
		assertEquals("http|127.0.0.1|" + server.getPort() + "|20|N",
				p.get("protocol") + "|" + p.get("ip") + "|" + p.get("port") + "|" + p.get("timeout") + "|" + p.get("offline"));
		// Choosing an account set creates that set's own database, named muap_ plus the account
		// code.
		assertTrue(app.getDatabasePath("muap_002.db").exists());
	}

	/**
	 * The first address gets port 1 and the second points at the server; the asserts that follow
	 * show the app ends up on the second address (select 2) and logs in through it.
	 */
	@Test
	public void j3LoginSettingsSecondAddressEncrypted() throws Exception {
		writeSetting();
		((MainApplication) app).init();
		prefs().edit().putString("ACCOUNT_CODE", "001").commit();
		LoginActivity login = startLogin();
		click(login, R.id.img_title_back);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.serverport)).setText("1");
		d.findViewById(R.id.address2).performClick();
		((TextView) d.findViewById(R.id.serverip2)).setText("127.0.0.1");
		((TextView) d.findViewById(R.id.serverport2)).setText("" + server.getPort());
		d.findViewById(R.id.ecrypt).performClick();
		press(d, DialogInterface.BUTTON_POSITIVE);
		confirmItem(1);
		assertEquals("002", prefs().getString("ACCOUNT_CODE", null));
		// The default of 1 passed to getInt means this passes only if 2 was actually stored.
		assertEquals(2, prefs().getInt("select", 1));
		// Each address file has its own rb flag, and only setting2, the chosen one, has Y; the
		// first address keeps the typed port 1.
		assertEquals("1|N", props("setting").get("port") + "|" + props("setting").get("rb"));
		Properties p = props("setting2");
		assertEquals(server.getPort() + "|Y|Y", p.get("port") + "|" + p.get("ecrypt") + "|" + p.get("rb"));
		assertEquals("N", props("setting3").get("rb"));
		assertTrue(login(login, "admin", "123456") instanceof MainActivity);
		// After a login over the encrypted address, the environment holds an AES key.
		assertTrue(ClientEnvironment.getInstance().getAessecretkey() != null);
	}

	/** Names of the modules the 办公 tab lists (asked from the server, or offline from the local log). */
	List<String> officeModules(MainActivity main) throws Exception {
		// Checking the tab starts the module load; the button bar is filled later, so the loop
		// waits until it has children, or fails after waitUntil's 60 seconds.
		tab(main, "办公");
		final ViewGroup buttons = (ViewGroup) main.findViewById(R.id.buttonbar);
		waitUntil(() -> buttons.getChildCount() > 0);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < buttons.getChildCount(); i++)
			l.add(((TextView) buttons.getChildAt(i)).getText().toString());
		return l;
	}

	/**
	 * The first login is online, and its replies are what the second, offline login is expected to
	 * replay once the server is stopped.
	 */
	@Test
	public void j4WorkOfflineFromKeptAnswers() throws Exception {
		List<String> online = officeModules(login());
		// The order is checked too, because the offline list is compared with this list as a
		// whole.
		assertEquals("[日常, 审批]", online.toString());
		server.stop();
		// The whole setting file is rewritten, still pointing at the stopped server's port, now
		// with offline=Y.
		writeSetting("offline=Y");
		// Clearing the static instance makes getInstance build a new environment instead of
		// reusing the one from the online login.
		ClientEnvironment.ce = null;
		((MainApplication) app).init();
		MainActivity main = login(startLogin(), "admin", "123456");
		assertTrue(ClientEnvironment.getInstance().isOffline());
		assertEquals(online, officeModules(main));
	}
}
