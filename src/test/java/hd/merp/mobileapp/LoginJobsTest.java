/*
 * Follows the login jobs as a user does them: password and SMS-code login, auto-login from the
 * welcome screen, language choice, account-set choice, and a walk over the main screen's tabs.
 * Each test checks the result in saved preferences, in the ClientEnvironment singleton and on
 * screen. tabTitles reads the bottom bar and is reused by LoginRulesTest.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.ClientEnvironment;

/** J5–J8: log in, language, account set, main tabs; as the user goes through the app's screens. */
public class LoginJobsTest extends AppTestBase {

	/**
	 * The titles in bar order, with any unread suffix such as "(1)".
	 */
	static List<String> tabTitles(MainActivity main) {
		RadioGroup bar = (RadioGroup) main.findViewById(R.id.productbar);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++)
			l.add(((RadioButton) bar.getChildAt(i)).getText().toString());
		return l;
	}

	@Test
	public void passwordLogin() throws Exception {
		MainActivity main = login("zhang", "123456");
		assertEquals("zhang", main.getIntent().getStringExtra("username"));
		assertEquals("U002", prefs().getString("USER_PK", null));
		assertEquals("ORG01", prefs().getString("CORP_PK", null));
		assertEquals("ORG01", ClientEnvironment.getInstance().getPk_org());
		assertEquals("N", prefs().getString("AUTO_LOGIN", null));
		assertEquals(11, tabTitles(main).size());
	}

	@Test
	public void smsCodeLogin() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.checkcodelogin);
		assertEquals(View.GONE, login.findViewById(R.id.linepwd).getVisibility());
		type(login, R.id.username, "li");
		type(login, R.id.phonenumber, "13800000003");
		click(login, R.id.getcheckcode);
		waitUntil(() -> "验证码发送成功".equals(toast()));
		// The code is read from the test server's record of sent codes, so no phone is needed.
		type(login, R.id.checkcode, server.smsCodes.get("li"));
		click(login, R.id.login);
		waitNext(login);
		assertEquals("U003", ClientEnvironment.getInstance().getUserID());
		// The code is removed once used, so it works only one time.
		assertFalse(server.smsCodes.containsKey("li"));
	}

	@Test
	public void autoLoginFromWelcome() throws Exception {
		LoginActivity login = loginScreen();
		type(login, R.id.username, "admin");
		type(login, R.id.password, "123456");
		click(login, R.id.autologin);
		click(login, R.id.login);
		waitNext(login);
		assertEquals("123456", prefs().getString("USER_PASSWORD", null));
		// the app starts again
		ClientEnvironment.ce = null;
		PubTools.setProductVO(null);
		Activity welcome = Robolectric.buildActivity(hd.merp.mobiledhmapp.WelcomeActivity.class).setup().get();
		MainActivity main = waitNext(welcome);
		assertEquals("U001", ClientEnvironment.getInstance().getUserID());
		assertEquals(11, tabTitles(main).size());
	}

	@Test
	public void chooseLanguage() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.multilanguage);
		shadowOf(listDialog()).clickOnItem(1);
		assertEquals("english", prefs().getString("LANGUAGE_CODE", null));
		assertEquals("English", prefs().getString("LANGUAGE_NAME", null));
		assertEquals("english", ClientEnvironment.getInstance().getLangCode());
		assertEquals("English", ((TextView) login.findViewById(R.id.multilanguage)).getText().toString());
		// A new login screen shows the remembered language, so the choice is read back from
		// preferences.
		LoginActivity again = loginScreen();
		assertEquals("English", ((TextView) again.findViewById(R.id.multilanguage)).getText().toString());
	}

	@Test
	public void switchAccountSet() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.account);
		confirmItem(1);
		assertEquals("002", prefs().getString("ACCOUNT_CODE", null));
		assertEquals("测试帐套", ((TextView) login.findViewById(R.id.account)).getText().toString());
		login(login, "admin", "123456");
		assertEquals("002", ClientEnvironment.getInstance().getAccount().getAccountcode());
		assertEquals("002", prefs().getString("ACCOUNT_CODE", null));
		// Each account set gets its own database file, named after its code.
		assertTrue(app.getDatabasePath("muap_002.db").exists());
	}

	@Test
	public void browseMainTabs() throws Exception {
		MainActivity main = login();
		RadioGroup bar = (RadioGroup) main.findViewById(R.id.productbar);
		ViewGroup content = (ViewGroup) main.findViewById(R.id.maincontent);
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			bar.getChildAt(i).performClick();
			// Wall-clock wait, so each tab has 500 ms to build its content before it is inspected.
			final long end = System.currentTimeMillis() + 500; // as a user looks at the tab
			waitUntil(() -> System.currentTimeMillis() > end);
			// The tab's view is taken as the first child of the content's first child, and its
			// class name is recorded.
			View v = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			seen.add(((RadioButton) bar.getChildAt(i)).getText() + "=" + v.getClass().getSimpleName());
		}
		assertEquals(Arrays.asList("我的=MyView", "业务(1)=ERPBusinessPlanView", "办公(1)=ERPBusinessView", "通讯录=LinkManView",
				"消息(1)=MessageView", "首页=MallHomePageView", "分类=MallGoodsClassView", "购物车=MallTrolleyView",
				"发票=InvoiceView", "移动商城=BusinessMallView", "门户=WebLinearLayout"), seen);
	}
}
