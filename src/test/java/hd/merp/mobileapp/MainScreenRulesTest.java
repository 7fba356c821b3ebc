/*
 * Drives the logged-in main screen under Robolectric to check three rules: the unread badge on a
 * business grid tile, a web menu loading its page unchanged, and what the message list and the
 * contacts tab show once the test server is stopped. Each test starts from login() and reads views
 * back from the screens it opens. The second test stops the server only after the message list has
 * shown its one function tab.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.webkit.WebView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;
import hd.vo.muap.pub.MsgCountVO;

/** Rules under J9–J12: unread badges, plain web menus, server errors on the main screen. */
public class MainScreenRulesTest extends AppTestBase {

	@Test
	public void badgesAndPlainWebMenu() throws Exception {
		MainActivity main = login();
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		// 120 is above 99, and the badge is expected to read "99+" rather than the number.
		counts.put("4A01M", 120);
		MsgCountVO vo = new MsgCountVO();
		vo.setCountMap(counts);
		// The counts are set before the tab is opened, so the grid views made below see them.
		PubTools.setMsgCountVO(vo);
		View plan = tab(main, "业务");
		// One-slot array that grid() fills with the adapter position of the named tile.
		int[] pos = new int[1];
		GridView g = tap(plan, "费用报销");
		grid(plan, "费用报销", pos);
		// getView is called with no convert view, so the badge is read from a freshly bound row
		// rather than from whatever the grid has laid out.
		assertEquals("99+", ((TextView) g.getAdapter().getView(pos[0], null, g).findViewById(R.id.tabUnread)).getText().toString());
		grid(plan, "请假单", pos);
		// 请假单 has no entry in the count map, so its badge stays hidden.
		assertEquals(View.INVISIBLE, g.getAdapter().getView(pos[0], null, g).findViewById(R.id.tabUnread).getVisibility());
		// a web menu without a secret loads its page as it is
		tap(plan, "公司门户");
		Activity web = next(main);
		waitUntil(() -> web.findViewById(R.id.webcontent) != null);
		WebView wv = (WebView) web.findViewById(R.id.webcontent);
		waitUntil(() -> "about:blank".equals(shadowOf(wv).getLastLoadedUrl()));
	}

	@Test
	public void serverDownErrorsShown() throws Exception {
		MainActivity main = login();
		View contacts = tab(main, "通讯录");
		Activity list = open(main, "消息", "待办消息");
		RadioGroup funs = (RadioGroup) list.findViewById(R.id.tab_fun);
		// Waits for the single function tab before stopping the server, so its label already holds
		// the count fetched while the server was up.
		waitUntil(() -> funs.getChildCount() == 1);
		server.stop();
		// A result with request code 1 makes the list refresh against the stopped server; a toast
		// reports the failure while the tab keeps its earlier (1).
		shadowOf(list).callOnActivityResult(1, Activity.RESULT_OK, null);
		waitUntil(() -> toast() != null);
		assertEquals("待办消息(1)", ((RadioButton) funs.getChildAt(0)).getText().toString());
		// contacts: another company while the server is down gives an empty department list
		contacts.findViewById(R.id.downbutton).performClick();
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second company in the chooser, then confirms it with the positive button.
		shadowOf(d).clickOnItem(1);
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		ListView depts = (ListView) contacts.findViewById(R.id.deptlistview);
		waitUntil(() -> depts.getAdapter().getCount() == 0);
	}
}
