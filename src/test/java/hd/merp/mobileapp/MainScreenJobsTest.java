/*
 * Exercises the main screen's tabs after login: module grids that start functions, unread message
 * counts, the contacts tree, and web pages that sign their URLs or record what was read. Started
 * activities are read back as intents from the shadow, not run. restart rebuilds the test server
 * on an edited copy of its bundled data, so one test can change what a tab points to.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.vo.muap.pub.MDefDocVO;
import hd.merp.server.ErpServer;
import hd.muap.ui.bill.v4.BaseFragmentActivity;
import hd.muap.ui.bill.v4.WebLinearLayout;
import hd.muap.ui.view.UIRefPane;

/** J9–J12: module function grids, messages, contacts, web pages. */
public class MainScreenJobsTest extends AppTestBase {

	/**
	 * Matches by prefix so a title carrying an unread count is still found; returns the full text,
	 * or null if no tab matches.
	 */
	static String title(MainActivity main, String name) {
		RadioGroup bar = (RadioGroup) main.findViewById(R.id.productbar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((RadioButton) bar.getChildAt(i)).getText().toString().startsWith(name))
				return ((RadioButton) bar.getChildAt(i)).getText().toString();
		return null;
	}

	@Test
	public void moduleGridOpensFunctions() throws Exception {
		MainActivity main = login();
		View plan = tab(main, "业务");
		tap(plan, "费用报销");
		// Taking the next started intent also removes it, so the next check sees only later
		// starts.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BaseFragmentActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("4A01M", i.getStringExtra("pmenucode"));
		assertEquals("Y", i.getStringExtra("maintable"));
		// level C: a popup grid with the group's functions
		tap(plan, "更多单据");
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		tap(pop, "报销查询");
		assertEquals("4A01Q", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("pmenucode"));
		// TAB product: module buttons at the bottom switch the grids
		View tabView = tab(main, "办公");
		ViewGroup bar = (ViewGroup) tabView.findViewById(R.id.buttonbar);
		// The module buttons load after the tab opens; two are expected.
		waitUntil(() -> bar.getChildCount() == 2);
		bar.getChildAt(1).performClick();
		tap(tabView, "待办");
		i = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("WK01T", i.getStringExtra("pmenucode"));
		assertEquals("MSG", i.getStringExtra("FROM"));
	}

	@Test
	public void messagesCountAndOpenWorkList() throws Exception {
		MainActivity main = login();
		assertEquals("消息(1)", title(main, "消息"));
		View msg = tab(main, "消息");
		GridView g = tap(msg, "待办消息");
		// pos is a one-element array handed to grid; its first slot is then read as the item's
		// position in the grid.
		int[] pos = new int[1];
		grid(msg, "待办消息", pos);
		View item = g.getAdapter().getView(pos[0], null, g);
		assertEquals("1", ((TextView) item.findViewById(R.id.tabUnread)).getText().toString());
		// Peek leaves the intent queued, so next(main) below can still take it.
		Intent i = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals("MSG", i.getStringExtra("FROM"));
		BaseFragmentActivity list = next(main);
		RadioGroup funs = (RadioGroup) list.findViewById(R.id.tab_fun);
		waitUntil(() -> funs.getChildCount() == 1);
		// the user submits his own reimbursement bill: a second work item arrives for him
		HashMap<String, Object> commit = new HashMap<String, Object>();
		commit.put("billid", "4A0101");
		// One approver, the logged-in user's pk, so the new work item goes to him.
		commit.put("dspVOs", new Object[] { java.util.Collections.singletonMap("pk", "U001") });
		HttpClientUtil.post(commit, "APWORK", "SAVE");
		// back on the list from a card: the counts are fetched again (USER/MSGCOUNT)
		shadowOf(list).callOnActivityResult(1, Activity.RESULT_OK, null);
		waitUntil(() -> "待办消息(2)".equals(((RadioButton) funs.getChildAt(0)).getText().toString()));
		// The main screen gets a cancel result; its tab title must still show the new count.
		shadowOf(main).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
		assertEquals("消息(2)", title(main, "消息"));
	}

	@Test
	public void contactsCompanyDepartmentPeople() throws Exception {
		MainActivity main = login();
		View v = tab(main, "通讯录");
		ListView depts = (ListView) v.findViewById(R.id.deptlistview);
		waitUntil(() -> depts.getAdapter() != null);
		assertEquals(3, depts.getAdapter().getCount());
		depts.performItemClick(null, 1, 1);
		PsnViewActivity psn = next(main);
		assertEquals("销售部", ((TextView) psn.findViewById(R.id.tv_title)).getText().toString());
		ListView people = views(psn.getWindow().getDecorView(), ListView.class).get(0);
		waitUntil(() -> people.getAdapter() != null);
		assertEquals("张强  13900000002", people.getAdapter().getItem(0));
		assertEquals(2, people.getAdapter().getCount());
		// another company picked in the company field's drop-down: its departments
		UIRefPane corp = (UIRefPane) v.findViewById(R.id.corpinfo);
		corp.requestFocus();
		assertEquals(2, corp.getAdapter().getCount());
		// The item view is built with a throwaway FrameLayout as parent, and item 1 picks the
		// second company.
		corp.getOnItemClickListener().onItemClick(null, ((ListAdapter) corp.getAdapter()).getView(1, null, new FrameLayout(main)), 1, 1);
		waitUntil(() -> depts.getAdapter().getCount() == 1);
		assertEquals("华南销售部", ((MDefDocVO) depts.getAdapter().getItem(0)).getName());
		// the first again from the down button
		v.findViewById(R.id.downbutton).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d).clickOnItem(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Choosing item 0 and confirming brings back the first company's three departments.
		waitUntil(() -> depts.getAdapter().getCount() == 3);
	}

	@Test
	public void webPagesSsoSignedUrlAndTrace() throws Exception {
		MainActivity main = login();
		// grid item with a secret: USER/GETCODE, then the signed URL
		Activity web = open(main, "业务", "单点应用");
		waitUntil(() -> web.findViewById(R.id.webcontent) != null);
		WebView wv = (WebView) web.findViewById(R.id.webcontent);
		waitUntil(() -> String.valueOf(shadowOf(wv).getLastLoadedUrl()).contains("&token="));
		// The loaded URL starts with "about:blank&". The prefix is stripped and a dummy host
		// added, so Uri can parse the query.
		Uri u = Uri.parse("http://x/?" + shadowOf(wv).getLastLoadedUrl().substring("about:blank&".length()));
		assertEquals("admin", u.getQueryParameter("usercode"));
		assertTrue(u.getQueryParameter("code").length() > 0);
		// The token must equal the signature over the grid item's secret, the user code and the
		// timestamp sent in the URL.
		assertEquals(PubTools.signature(new String[] { "S3CRET", "admin", u.getQueryParameter("timestamp") }), u.getQueryParameter("token"));
		// an OA bulletin page reports what was read: BTRACE/WRITE
		Object handler = shadowOf(wv).getJavascriptInterface("handler");
		// The page script's interface method is called by reflection with a title and a bulletin
		// URL; the server is expected to record one trace.
		java.lang.reflect.Method show = handler.getClass().getMethod("show", String.class, String.class);
		show.setAccessible(true);
		show.invoke(handler, "标题:月度通知<br>内容", "http://oa/showBulletionDetial");
		waitUntil(() -> server.traces.size() == 1);
		Map t = server.traces.get(0);
		assertEquals("月度通知", t.get("vtitle"));
		assertEquals("单点应用", t.get("vclassname"));
		assertEquals("U001", t.get("cuserid"));
	}

	/** Restarts the server replacement on a copy of its data with texts replaced (from, to, ...). */
	static ErpServer restart(ErpServer old, String... fromTo) throws Exception {
		// Stops the old server before starting a new one on a copy of its data.
		old.stop();
		File dir = Files.createTempDirectory("erp").toFile();
		String d = new String(ErpServer.class.getResourceAsStream("data.json").readAllBytes(), "UTF-8");
		for (int i = 0; i < fromTo.length; i += 2) {
			// Every text to replace must exist, so a stale replacement fails here instead of doing
			// nothing. Pairs are read two at a time, so an odd count throws.
			assertTrue(d.contains(fromTo[i]));
			d = d.replace(fromTo[i], fromTo[i + 1]);
		}
		Files.write(new File(dir, "data.json").toPath(), d.getBytes("UTF-8"));
		return ErpServer.start(0, dir.getPath(), "127.0.0.1");
	}

	@Test
	public void webProductTabAsksSsoOnce() throws Exception {
		// The portal tab's web target gets a query parameter made of placeholders, so opening the
		// tab asks for the values.
		server = restart(server, "HMW|门户||WEB-about:blank", "HMW|门户||WEB-about:blank?u=oa.username@oa.username@oa.password");
		MainActivity main = login();
		ViewGroup v = (ViewGroup) tab(main, "门户");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "输入的参数不能为空".equals(toast()));
		// Empty values are refused and no web view is added.
		assertEquals(0, v.getChildCount());
		((TextView) d.findViewById(R.id.newpwd)).setText("wang");
		((TextView) d.findViewById(R.id.newpwd2)).setText("pw1");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> v.getChildCount() == 1);
		assertEquals("about:blank?u=wang", shadowOf(views(v, WebView.class).get(0)).getLastLoadedUrl());
		// saved: the next main screen opens the page without asking
		MainActivity again = start(MainActivity.class, new Intent(app, MainActivity.class));
		ViewGroup v2 = (ViewGroup) tab(again, "门户");
		assertTrue(v2.getChildAt(0) instanceof WebLinearLayout);
		// The same dialog is still the latest, so the second main screen asked nothing.
		assertSame(d, ShadowDialog.getLatestDialog());
	}
}
