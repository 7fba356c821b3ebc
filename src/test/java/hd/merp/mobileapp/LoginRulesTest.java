/*
 * Checks the rules behind the login jobs: bad passwords and SMS codes are refused, a user with no
 * permitted org can neither log in nor auto-login, the org remembered for a user is picked again,
 * and unread counts appear in tab titles. loginError centres the refusals: it presses login, waits
 * for the error dialog and returns its message.
 */
package hd.merp.mobileapp;

import static hd.merp.mobileapp.LoginJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import hd.merp.muap.R;
import hd.muap.ui.pub.ClientEnvironment;

/** Rules J5–J8 rest on: refused logins, users without an org, the remembered org, unread counts. */
public class LoginRulesTest extends AppTestBase {

	/** Waits for the error dialog of a refused login; returns its message. */
	String loginError(LoginActivity login) throws Exception {
		// The wait matches only a showing dialog titled with the error string. The dialog is
		// dismissed before returning, so the next call cannot match the same one; no screen may
		// have been started.
		click(login, R.id.login);
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && app.getString(R.string.error).equals(String.valueOf(shadowOf(d).getTitle()));
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = String.valueOf(shadowOf(d).getMessage());
		d.dismiss();
		assertNull(shadowOf(login).getNextStartedActivity());
		return msg;
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LoginActivity login = loginScreen();
		type(login, R.id.username, "admin");
		type(login, R.id.password, "654321");
		assertEquals("用户名或密码错误", loginError(login));
		type(login, R.id.username, "nobody");
		type(login, R.id.password, "123456");
		assertEquals("用户名或密码错误", loginError(login));
		// After both refusals no user is held in the environment.
		assertNull(ClientEnvironment.getInstance().getUserVO());
	}

	@Test
	public void smsCodeRules() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.checkcodelogin);
		type(login, R.id.username, "admin");
		click(login, R.id.getcheckcode);
		assertEquals("手机号不能为空！", toast());
		type(login, R.id.phonenumber, "13800000002");
		click(login, R.id.getcheckcode);
		waitUntil(() -> "手机号与用户不符".equals(toast()));
		// A phone number that does not match the user leaves no code on the server.
		assertFalse(server.smsCodes.containsKey("admin"));
		type(login, R.id.phonenumber, "13800000001");
		click(login, R.id.getcheckcode);
		waitUntil(() -> "验证码发送成功".equals(toast()));
		String code = server.smsCodes.get("admin");
		// Chooses a six-digit code that surely differs from the one sent, so the login fails on
		// the code alone.
		type(login, R.id.checkcode, code.equals("000000") ? "000001" : "000000");
		assertEquals("用户名或密码错误", loginError(login));
		// back to the password
		click(login, R.id.pwdlogin);
		waitUntil(() -> login.findViewById(R.id.linepwd).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, login.findViewById(R.id.linecheckcode).getVisibility());
	}

	@Test
	public void userWithoutOrgIsRefused() throws Exception {
		LoginActivity login = loginScreen();
		type(login, R.id.username, "wang");
		type(login, R.id.password, "123456");
		assertEquals("根据当前用户未获取有权限的公司！", loginError(login));
		// auto-login of such a user falls back to the login screen
		prefs().edit().putString("AUTO_LOGIN", "Y").putString("USER_CODE", "wang").putString("USER_PASSWORD", "123456").commit();
		Activity welcome = Robolectric.buildActivity(hd.merp.mobiledhmapp.WelcomeActivity.class).setup().get();
		assertTrue(waitNext(welcome) instanceof LoginActivity);
	}

	@Test
	public void rememberedOrgIsChosenAtLogin() throws Exception {
		// The remembered org only counts for the user code saved with it.
		prefs().edit().putString("USER_CODE", "admin").putString("CORP_PK", "ORG02").commit();
		login("admin", "123456");
		assertEquals("ORG02", ClientEnvironment.getInstance().getPk_org());
		assertEquals("华南销售公司", ClientEnvironment.getInstance().getOrgVO().getName());
		assertEquals(2, ClientEnvironment.getInstance().getOrgVOs().length);
		// another user does not take over admin's org
		login("zhang", "123456");
		assertEquals("ORG01", ClientEnvironment.getInstance().getPk_org());
		// The other user's org replaces the saved one.
		assertEquals("ORG01", prefs().getString("CORP_PK", null));
	}

	@Test
	public void unreadCountsInTabTitles() throws Exception {
		assertEquals(Arrays.asList("我的", "业务(1)", "办公(1)", "通讯录", "消息(1)", "首页", "分类", "购物车", "发票",
				"移动商城", "门户"), tabTitles(login("admin", "123456")));
		// A user with nothing unread has no "(n)" in any title.
		for (String t : tabTitles(login("zhang", "123456")))
			assertFalse(t, t.contains("("));
	}
}
