/*
 * Drives the app's 我的 tab as a user would: profile and avatar upload, password change and its
 * local checks, the SSO and phone settings, logout, the About us rows and the version check. Each
 * test logs in, reaches a screen through tab(), next() or the latest dialog, and then checks
 * toasts, started intents, the ClientEnvironment user record or the test server's own answers.
 * Server state carries across calls within a test. The uploaded avatar is seen by polling its URL,
 * a changed phone number comes back on the next login, and after logout a post is refused as not
 * logged in. versionCheckRules restarts the server with altered response text before it logs in.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import hd.merp.mobileapp.aboutus.AboutUsActivity;
import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.pub.MainApplication;
import hd.muap.ui.bill.WebViewActivity;

/** J39–J44: the "my" tab, password, settings, log out, about us, version check. */
public class MeJobsTest extends AppTestBase {

	/**
	 * Casts Robolectric's most recent dialog, so it must be called after the click that opens the
	 * dialog. If the latest dialog is not an AlertDialog, the cast throws ClassCastException.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Finds the field by id inside the dialog's own views; an id the dialog lacks gives a
	 * NullPointerException.
	 */
	static void set(AlertDialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	/**
	 * Asks the test server directly on the loopback address and returns only the HTTP status. This
	 * lets a test see whether a file exists on the server (404 before the avatar upload, 200
	 * after) without going through the app's client.
	 */
	int status(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		return c.getResponseCode();
	}

	@Test
	public void myTabProfileAndAvatarUpload() throws Exception {
		MainActivity main = login();
		View me = tab(main, "我的");
		assertEquals("系统管理员", ((TextView) me.findViewById(R.id.username)).getText().toString());
		assertEquals("示例集团总部", ((TextView) me.findViewById(R.id.corpinfo)).getText().toString());
		// The avatar must be absent at the start, so the 200 awaited later can only come from this
		// upload.
		assertEquals(404, status("/upload/user/U001.jpg"));
		me.findViewById(R.id.header).performClick();
		// Takes entry 1 of the header's choice dialog; the test then answers it with a file URI,
		// as a picker would.
		shadowOf(dialog()).clickOnItem(1);
		File jpg = new File(app.getCacheDir(), "head.jpg");
		FileOutputStream out = new FileOutputStream(jpg);
		// A 40x40 bitmap compressed as JPEG at quality 90 gives the app a real jpg file to read
		// and send.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Returns the file as the activity result for request code 96 on the main screen.
		answer(main, 96, new Intent().setData(Uri.fromFile(jpg)));
		// The upload finishes asynchronously, so the test polls the server until the file for user
		// U001 is served.
		waitUntil(() -> status("/upload/user/U001.jpg") == 200);
	}

	@Test
	public void changePassword() throws Exception {
		View me = tab(login(), "我的");
		me.findViewById(R.id.modifypwd).performClick();
		AlertDialog d = dialog();
		set(d, R.id.oldpwd, "123456");
		set(d, R.id.newpwd, "654321");
		set(d, R.id.newpwd2, "654321");
		// The positive button runs the checks and the server call; success is seen only through
		// the toast awaited next.
		press(d, AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> "修改成功".equals(toast()));
		// The local user record holds the new password, and the login that follows with 654321
		// shows the server took it too.
		assertEquals("654321", ClientEnvironment.getInstance().getUserVO().getPassword());
		login("admin", "654321");
	}

	@Test
	public void systemSettingsSsoAndPhone() throws Exception {
		MainActivity main = login();
		tab(main, "我的").findViewById(R.id.syssetting).performClick();
		SystemSettingActivity set = next(main);
		// The SSO dialog reuses the newpwd and newpwd2 fields for the user name and the password.
		click(set, R.id.ssosetting);
		set(dialog(), R.id.newpwd, "wang");
		set(dialog(), R.id.newpwd2, "pw1");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The values saved by the dialog are read back through PubTools.getSSO under the keys
		// oa.username and oa.password, in that order.
		assertArrayEquals(new String[] { "wang", "pw1" }, PubTools.getSSO(new String[] { "oa.username", "oa.password" }));
		click(set, R.id.phonenumber);
		// The phone dialog opens prefilled with the number the server returned at login.
		assertEquals("13800000001", ((TextView) dialog().findViewById(R.id.newpwd)).getText().toString());
		set(dialog(), R.id.newpwd, "13912345678");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("更新成功！", toast());
		// the server keeps the number: the next login returns it
		login();
		// The phone number lives in the user record's def5 field.
		assertEquals("13912345678", ClientEnvironment.getInstance().getUserVO().getDef5());
	}

	@Test
	public void logoutClearsCachesAndShowsLogin() throws Exception {
		MainActivity main = login();
		// Seeds the list-template cache so that the test can see the logout empty it.
		VOTableCache.billListTempletMap.put("4A01M", "<tr/>");
		tab(main, "我的").findViewById(R.id.logout).performClick();
		LoginActivity login = waitNext(main);
		assertTrue(main.isFinishing());
		assertTrue(VOTableCache.billListTempletMap.isEmpty());
		assertNotNull(login);
		// the server ended the session: a call with the user's id is refused as before login
		try {
			HttpClientUtil.post(null, "USER", "MSGCOUNT");
			// fail() throws AssertionError, which the catch of Exception does not take, so a post
			// that succeeds still fails the test.
			fail();
		} catch (Exception e) {
			assertEquals("用户未登录", e.getMessage());
		}
	}

	@Test
	public void aboutUsRows() throws Exception {
		MainActivity main = login();
		tab(main, "我的").findViewById(R.id.checkversion).performClick();
		AboutUsActivity about = next(main);
		click(about, R.id.rl_website);
		Intent i = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://" + ((TextView) about.findViewById(R.id.tv_website)).getText().toString().trim(), i.getDataString());
		click(about, R.id.rl_phone);
		assertEquals(Intent.ACTION_DIAL, shadowOf(about).getNextStartedActivity().getAction());
		click(about, R.id.rl_privatepolicy);
		i = shadowOf(about).getNextStartedActivity();
		// The privacy policy opens the app's WebViewActivity with the title passed as the extra
		// "title".
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("隐私政策", i.getStringExtra("title"));
	}

	@Test
	public void checkVersionOffersDownload() throws Exception {
		// the login screen's settings dialog rewrites the setting file; the app then starts anew from it
		LoginActivity login = loginScreen();
		// The title's back image opens the login screen's settings dialog; the positive press and
		// confirmItem(0) confirm it.
		click(login, R.id.img_title_back);
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		confirmItem(0);
		// Clearing the ClientEnvironment singleton makes init() build it again from the rewritten
		// setting file.
		ClientEnvironment.ce = null;
		((MainApplication) app).init();
		MainActivity main = login(startLogin(), "admin", "123456");
		tab(main, "我的").findViewById(R.id.checkupdate).performClick();
		// The version check answers asynchronously, so the test waits for its dialog to be shown
		// before pressing it.
		waitUntil(() -> dialog() != null && dialog().isShowing());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://localhost/mobileapp.apk", i.getDataString());
		// from About us the download opens at once
		tab(main, "我的").findViewById(R.id.checkversion).performClick();
		AboutUsActivity about = next(main);
		click(about, R.id.rl_checkversion);
		// From About us no dialog comes first; the test only waits for the started download
		// intent.
		waitUntil(() -> shadowOf(about).peekNextStartedActivity() != null);
		assertEquals("http://localhost/mobileapp.apk", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void passwordRulesCheckedLocally() throws Exception {
		View me = tab(login(), "我的");
		me.findViewById(R.id.modifypwd).performClick();
		AlertDialog d = dialog();
		String[][] cases = { { "111111", "654321", "654321", "输入的原密码不正确" }, { "123456", "", "", "输入的新密码不能为空" },
				{ "123456", "654321", "654320", "两次输入的新密码不一致" } };
		for (String[] c : cases) {
			set(d, R.id.oldpwd, c[0]);
			set(d, R.id.newpwd, c[1]);
			set(d, R.id.newpwd2, c[2]);
			press(d, AlertDialog.BUTTON_POSITIVE);
			assertEquals(c[3], toast());
		}
		assertEquals("123456", ClientEnvironment.getInstance().getUserVO().getPassword());
		login("admin", "123456");
	}

	@Test
	public void versionCheckRules() throws Exception {
		// admin has no customer key; the server's version is not newer than the app's
		server = MainScreenJobsTest.restart(server, "\"def2\":\"CUST001\",\"def5\":\"13800000001\"", "\"def5\":\"13800000001\"",
				"\"versioncode\":\"2\"", "\"versioncode\":\"0\"");
		MainActivity admin = login();
		tab(admin, "我的").findViewById(R.id.checkversion).performClick();
		AboutUsActivity about = next(admin);
		click(about, R.id.rl_checkversion);
		// With no customer key the refusal toast is already there on return from the click, with
		// no wait.
		assertEquals("请检查客户密钥", toast());
		MainActivity main = login("zhang", "123456");
		tab(main, "我的").findViewById(R.id.checkversion).performClick();
		AboutUsActivity about2 = next(main);
		click(about2, R.id.rl_checkversion);
		// This check goes to the server, hence the wait; the assertion after it shows that no
		// download was started.
		waitUntil(() -> "已是最新版本".equals(toast()));
		assertNull(shadowOf(about2).getNextStartedActivity());
	}

	@Test
	public void settingsErrorPaths() throws Exception {
		MainActivity main = login();
		tab(main, "我的").findViewById(R.id.syssetting).performClick();
		SystemSettingActivity set = next(main);
		click(set, R.id.phonenumber);
		set(dialog(), R.id.newpwd, "");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// An empty number is refused locally with this toast, and the dialog stays open for
		// another try.
		assertEquals("输入的参数不能为空", toast());
		assertTrue(dialog().isShowing());
		// log out while the server is unreachable: the error is shown, the login screen still follows
		server.stop();
		click(set, R.id.logout);
		LoginActivity login = waitNext(set);
		// A toast other than the earlier one shows that the failure was reported, while the
		// settings screen still finishes and the login screen opens.
		assertNotEquals("输入的参数不能为空", toast());
		assertTrue(set.isFinishing());
		assertNotNull(login);
	}
}
