/*
 * Checks the rules under the connection jobs by calling the app's classes directly instead of
 * going through screens. A PubTools.saveSetting round trip is read back by initSetting, and both
 * address screens reject an empty address. HttpClientUtil carries login and menu calls under
 * RSA/AES with session checks, and offline mode replays kept replies. The helpers must run in
 * order: env prepares settings and account set 001, postLogin puts the logged-in user into the
 * environment, and only then can menus be queried.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.pub.MainApplication;
import hd.vo.muap.pub.MAccountVO;
import hd.vo.muap.pub.MLoginInfoVO;
import hd.vo.muap.pub.MUserVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

/** Rules under J1-J4: settings file round trip, address errors, the RSA/AES exchange, the offline answers. */
public class ConnectionRulesTest extends AppTestBase {

	/** The app's environment as the login screen leaves it: settings read, account set 001 chosen. */
	ClientEnvironment env(String... setting) throws Exception {
		// Writes the setting file to the app's files dir, the same folder initSetting reads below.
		writeSetting(setting);
		((MainApplication) app).init();
		ClientEnvironment ce = ClientEnvironment.getInstance();
		ce.initSetting(app.getFilesDir().getAbsolutePath(), 1);
		MAccountVO account = new MAccountVO();
		account.setAccountcode("001");
		// Only the code is set; the tests use account set 001 for every server call.
		ce.setAccount(account);
		return ce;
	}

	/**
	 * Sends a USER/LOGIN call; on a rejected login post throws an exception whose message is the
	 * server's text, which fails compares.
	 */
	MLoginInfoVO postLogin(String user, String password) throws Exception {
		MUserVO vo = new MUserVO();
		vo.setUsercode(user);
		vo.setPassword(password);
		MLoginInfoVO info = (MLoginInfoVO) HttpClientUtil.post(vo, "USER", "LOGIN");
		// Reached only on success, so a failed login leaves the previous user in the environment;
		// the LOGOUT call later sends this stored user.
		ClientEnvironment.getInstance().setUserVO(info.getUserVO());
		return info;
	}

	/**
	 * Asks the server for the children of a menu code and joins their codes with spaces, in reply
	 * order; for example HMA01 gives "4A01T 4B01T", and trim drops the last space.
	 */
	String menus(String menucode) throws Exception {
		MenuVO vo = new MenuVO();
		vo.setMenucode(menucode);
		StringBuilder sb = new StringBuilder();
		for (MenuVO m : ((MenuListVO) HttpClientUtil.post(vo, "MENU", "QUERY")).getMenuVOs())
			sb.append(m.getMenucode()).append(' ');
		return sb.toString().trim();
	}

	void fails(String message, Call call) {
		try {
			call.run();
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail("no error: " + message);
		} catch (Exception e) {
			// The message must match exactly, so the offline "密码错误" and the online "用户名或密码错误" are
			// told apart.
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Like Runnable, but its run may throw checked exceptions, so lambdas that call post fit it.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * The ecrypt=Y line written first is still read back as encrypted after saveSetting, which is
	 * given no encryption argument; its last argument sets offline.
	 */
	@Test
	public void saveSettingIsReadBackByInitSetting() throws Exception {
		writeSetting("ecrypt=Y");
		PubTools.saveSetting(app, "https", "127.0.0.2", "8443", "15", true);
		ClientEnvironment ce = ClientEnvironment.getInstance();
		ce.initSetting(app.getFilesDir().getAbsolutePath(), 1);
		assertEquals("https://127.0.0.2:8443", ce.getUrl());
		// The timeout is passed as the string "15" and read back as the int 15.
		assertEquals(15, ce.getTimeout());
		assertTrue(ce.isOffline());
		assertTrue(ce.isEncrypt());
		// A second save with an empty timeout and offline false switches the URL and the offline
		// flag back.
		PubTools.saveSetting(app, "http", "127.0.0.1", "" + server.getPort(), "", false);
		ce.initSetting(app.getFilesDir().getAbsolutePath(), 1);
		assertEquals("http://127.0.0.1:" + server.getPort(), ce.getUrl());
		assertFalse(ce.isOffline());
	}

	@Test
	public void addressNeedsIpAndPortUnlessOffline() throws Exception {
		((MainApplication) app).init();
		AddressSettingActivity a = start(AddressSettingActivity.class, new Intent(app, AddressSettingActivity.class));
		// Clicking p2 fills the port field with 443, as the assert right after checks.
		click(a, R.id.p2);
		assertEquals("443", ((TextView) a.findViewById(R.id.serverport)).getText().toString());
		click(a, R.id.ok);
		assertEquals(app.getString(R.string.ipportnotnull), toast());
		// A rejected address must not write a setting file at all.
		assertFalse(new File(app.getFilesDir(), "setting").exists());
		// With offline checked, the empty IP and the 443 port are accepted, and the account list
		// holds only the single local set.
		click(a, R.id.offline);
		click(a, R.id.ok);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, d.getListView().getAdapter().getCount());
		assertEquals("单机帐套", d.getListView().getAdapter().getItem(0));
		press(d, DialogInterface.BUTTON_POSITIVE);
		// The local set is stored under the account code OFFLINE.
		assertEquals("OFFLINE", prefs().getString("ACCOUNT_CODE", null));
		assertTrue(next(a) instanceof LoginActivity);
		// the login screen's settings dialog checks the chosen address the same way, before writing it
		writeSetting();
		click(startLogin(), R.id.img_title_back);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.serverip)).setText("");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.ipportnotnull), toast());
		Properties p = new Properties();
		p.load(app.openFileInput("setting"));
		// The rejected dialog leaves the file as writeSetting wrote it, so the IP is still
		// 127.0.0.1.
		assertEquals("127.0.0.1", p.get("ip"));
	}

	@Test
	public void encryptedLoginThenAesCalls() throws Exception {
		ClientEnvironment ce = env("ecrypt=Y");
		// Fetches the server's RSA key into the environment; without this call the modulus stays
		// null and the encrypted login below has no key.
		PubTools.initRSAKey();
		assertNotNull(ce.getModulus());
		fails("用户名或密码错误", () -> postLogin("admin", "bad"));
		assertEquals("系统管理员", postLogin("admin", "123456").getUserVO().getUsername());
		// A successful encrypted login leaves an AES key in the environment for the later calls.
		assertNotNull(ce.getAessecretkey());
		assertEquals("4A01T 4B01T", menus("HMA01"));
		HttpClientUtil.post(ce.getUserVO(), "USER", "LOGOUT");
		// After LOGOUT the same query is refused with the session-expired message instead of
		// returning menus.
		fails("会话已失效，请重新登录", () -> menus("HMA01"));
		// A replaced key is also answered with the session-expired message.
		ce.setAessecretkey("another key");
		fails("会话已失效，请重新登录", () -> menus("HMA01"));
	}

	@Test
	public void offlineAnswersAreTheRepliesKeptOnline() throws Exception {
		ClientEnvironment ce = env();
		postLogin("admin", "123456");
		String online = menus("HMA01");
		server.stop();
		// Stopping the server first shows that the replies below come from what was kept during
		// the online calls, not from the network.
		ce.setOffline(true);
		assertEquals(online, menus("HMA01"));
		// The offline login returns the kept user U001 when the password matches.
		assertEquals("U001", postLogin("admin", "123456").getUserVO().getCuserid());
		// A wrong password and an unknown user get different offline messages, so the offline
		// check tells the two cases apart.
		fails("密码错误", () -> postLogin("admin", "654321"));
		fails("用户不存在", () -> postLogin("zhang", "123456"));
	}
}
