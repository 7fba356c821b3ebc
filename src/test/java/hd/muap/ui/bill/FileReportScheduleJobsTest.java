/*
 * Covers bill attachments, reports and the schedule calendar as a user meets them, plus rules on
 * file menus, upload errors and report drill-down. Attachments go from the card's more menu into
 * FileManageActivity for upload, rename, preview, delete and folders. Reports are a list, a map of
 * visit markers and a table whose row opens a card. The calendar is stepped to December 2026 and
 * its entries are confirmed, given people or opened. The helpers find a BillVO row in any ListView
 * of a window, pick dialog entries by their text, find calendar cells by their first line, and
 * build a file screen after uploading straight to the server.
 */
package hd.muap.ui.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.MapView;
import com.haibin.calendarview.CalendarView;

import hd.merp.mobileapp.AppTestBase;
import hd.merp.mobileapp.MainActivity;
import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.LinnearListView;
import hd.vo.muap.pub.AttachmentVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

/** J22 attachments, J23 reports, J24 schedule calendar. */
public class FileReportScheduleJobsTest extends AppTestBase {

	@Test
	public void attachmentsOfBillCard() throws Exception {
		Activity list = open(login(), "业务", "费用报销");
		// tapRow searches every ListView of the screen for the bill with PK 4A0101 and returns the
		// card it starts.
		CardActivity card = (CardActivity) tapRow(list, "4A0101");
		waitUntil(() -> card.findViewById(R.id.img_title_more) != null && card.findViewById(R.id.img_title_more).isShown());
		click(card, R.id.img_title_more);
		assertEquals(Arrays.asList("打印", "附件"), items((AlertDialog) ShadowDialog.getLatestDialog()));
		chooseItem("附件");
		FileManageActivity fm = next(card);
		ListView lv = fm.findViewById(R.id.filelistView);
		waitUntil(() -> lv.getAdapter() != null);
		// One entry is listed before any upload; the end of the test shows it is the bill's
		// folder.
		assertEquals(1, lv.getAdapter().getCount());
		// upload through the picker (the only file button: on the title)
		click(fm, R.id.img_title_more);
		// answer returns the intent the picker started, so the picker must have been a GET_CONTENT
		// request, answered here for request code 8.
		assertEquals(Intent.ACTION_GET_CONTENT, answer(fm, 8, new Intent().setData(Uri.fromFile(file("plan.txt", "hello")))).getAction());
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		assertEquals("上传成功", toast());
		// The newly uploaded file comes first, at position 0.
		AttachmentVO att = (AttachmentVO) lv.getAdapter().getItem(0);
		assertEquals("plan.txt", att.getFilename());
		// rename, then delete
		lv.performItemClick(null, 0, 0);
		chooseItem("重命名");
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dlg.findViewById(R.id.rename)).setText("plan2");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> lv.getAdapter().getCount() == 2 && "plan2.txt".equals(((AttachmentVO) lv.getAdapter().getItem(0)).getFilename()));
		lv.performItemClick(null, 0, 0);
		chooseItem("预览");
		FileWebViewActivity web = waitNext(fm);
		// Preview loads the file's server URL, made of the upload root, the bill key and the file
		// name.
		assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.pdfwebView)).getLastLoadedUrl().endsWith("/upload/4A0101/plan2.txt"));
		lv.performItemClick(null, 0, 0);
		chooseItem("删除");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "删除成功".equals(toast()));
		assertEquals(1, lv.getAdapter().getCount());
		// the bill's folder lists its own file
		lv.performItemClick(null, 0, 0);
		// Tapping the folder entry starts a second FileManageActivity listing that folder.
		ListView sub = ((FileManageActivity) next(fm)).findViewById(R.id.filelistView);
		waitUntil(() -> sub.getAdapter() != null);
		assertEquals("taxi.txt", ((AttachmentVO) sub.getAdapter().getItem(0)).getFilename());
	}

	@Test
	public void reportListAndMap() throws Exception {
		MainActivity main = login();
		Activity list = open(main, "业务", "销售日报");
		waitUntil(() -> rows(list).size() == 2);
		Activity map = open(main, "业务", "拜访地图");
		// The map's visit markers are TextViews inside the MapView; the two visits give two
		// markers.
		waitUntil(() -> map.findViewById(R.id.mmap) != null && views(map.findViewById(R.id.mmap), TextView.class).size() == 2);
		MapView mv = map.findViewById(R.id.mmap);
		List<TextView> marks = views(mv, TextView.class);
		marks.get(0).performClick();
		assertEquals("华联超市", ((TextView) mv.findViewById(R.id.custname)).getText().toString());
		assertEquals("2026-12-15 09:30:00", ((TextView) mv.findViewById(R.id.signtime)).getText().toString());
		mv.findViewById(R.id.detail).performClick();
		Intent detail = shadowOf(map).peekNextStartedActivity();
		// The detail card opens read-only with operate status 3 and bill status 1, and no button
		// list is passed.
		assertEquals(3, detail.getIntExtra("operatestatus", 0));
		assertEquals(1, detail.getIntExtra("billstatus", 0));
		assertNull(detail.getExtras().get("btnListVO"));
		CardActivity card = next(map);
		waitUntil(() -> card.findViewById(R.id.tv_title) != null);
		assertEquals("RPT0201", ((BillVO) card.getCurrentVO()).getHeadVO().get("PK"));
		marks.get(1).performClick();
		// The second marker's popup hides the detail button.
		assertEquals(View.GONE, mv.findViewById(R.id.detail).getVisibility());
	}

	@Test
	public void scheduleCalendar() throws Exception {
		Activity a = open(login(), "我的", "我的日程");
		waitUntil(() -> a.findViewById(R.id.calendarView) != null);
		CalendarView cv = a.findViewById(R.id.calendarView);
		click(a, R.id.tv_month_day);
		List<TextView> cells = views(cv, TextView.class);
		// y is a local count, not read again from the calendar, so each click must move exactly
		// one year: cell 2 while before 2026, cell 0 after.
		for (int y = cv.getCurYear(); y != 2026; y += y < 2026 ? 1 : -1)
			cells.get(y < 2026 ? 2 : 0).performClick();
		cell(cv, "12月").performClick();
		// A day with schedules gains a second text line, so the wait ends once the 16th has a
		// newline in its text.
		waitUntil(() -> cell(cv, "16").getText().toString().contains("\n"));
		assertTrue(cell(cv, "18").getText().toString().endsWith("培"));
		cell(cv, "16").performClick();
		waitUntil(() -> shows(a).size() == 2);
		a.findViewById(R.id.show).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// A single entry offers these three statuses; position 1 below chooses 推迟.
		assertEquals(Arrays.asList("已完成", "推迟", "取消"), items(d));
		d.getListView().performItemClick(null, 1, 0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BillListAdapter ad = (BillListAdapter) ((LinnearListView) a.findViewById(R.id.frg_list)).getAdapter();
		// The change is shown once the first row's vstatus reads 推迟.
		waitUntil(() -> "推迟".equals(((HashMap) ad.getList().get(0)).get("vstatus")));
		assertTrue(ShadowToast.showedToast("确认成功"));
		// the meeting asks for its people (several; a cancelled pick is dropped), the training opens its menu
		shows(a).get(1).performClick();
		// Waiting for a dialog other than d ensures the people picker has replaced the status
		// dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() != d && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		AlertDialog c = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("王明", "张强", "李芳", "赵磊"), items(c));
		c.getListView().performItemClick(null, 0, 0);
		// The negative button drops the pick, and so does cancel() below; neither changes the row.
		c.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shows(a).get(1).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != c && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
		back.getListView().performItemClick(null, 0, 0);
		back.cancel();// the Back key
		shows(a).get(1).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != back && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		AlertDialog m = (AlertDialog) ShadowDialog.getLatestDialog();
		m.getListView().performItemClick(null, 1, 0);
		m.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only a pick confirmed with the positive button is stored, here 张强 in row 1's vstatus.
		waitUntil(() -> "张强".equals(((HashMap) ad.getList().get(1)).get("vstatus")));
		cell(cv, "18").performClick();
		waitUntil(() -> shows(a).size() == 1);
		shows(a).get(0).performClick();
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// A training entry starts its menu's screen, passing menucode 4A01M.
		assertEquals("4A01M", shadowOf(a).getNextStartedActivity().getStringExtra("menucode"));
	}

	static List<TextView> shows(Activity a) {
		// Collects all TextViews of the window and keeps those with the id show, in view order.
		List<TextView> l = views(a.getWindow().getDecorView(), TextView.class);
		l.removeIf(v -> v.getId() != R.id.show);
		return l;
	}

	// ------------------------------------------------------------ rules

	@Test
	public void fileMenuByBillStatusAndUploadError() throws Exception {
		login();
		ListView done = files("4A0102", 1).findViewById(R.id.filelistView);
		waitUntil(() -> done.getAdapter() != null && done.getCount() == 1);
		done.performItemClick(null, 0, 0);
		// With bill status 1, a file offers only preview and download.
		assertEquals(Arrays.asList("预览", "下载"), items((AlertDialog) ShadowDialog.getLatestDialog()));
		chooseItem("下载");
		Intent down = shadowOf((Activity) done.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, down.getAction());
		assertTrue(down.getDataString().endsWith("/upload/4A0102/memo.txt"));
		FileManageActivity fm = files("4A0103", 3);
		ListView lv = fm.findViewById(R.id.filelistView);
		waitUntil(() -> lv.getAdapter() != null && lv.getCount() == 1);
		lv.performItemClick(null, 0, 0);
		// With bill status 3, delete and rename are offered as well.
		assertEquals(Arrays.asList("预览", "下载", "删除", "重命名"), items((AlertDialog) ShadowDialog.getLatestDialog()));
		// the server's answer body is the upload error
		click(fm, R.id.img_title_more);
		// The file name with ".." is refused by the server, whose answer body 非法路径 is shown as the
		// toast.
		answer(fm, 8, new Intent().setData(Uri.fromFile(file("a..b.txt", "x"))));
		waitUntil(() -> "非法路径".equals(toast()));
		// The refused upload adds no entry, so the list still holds one.
		assertEquals(1, lv.getCount());
	}

	@Test
	public void reportTableDrillDown() throws Exception {
		Activity t = open(login(), "业务", "客户销售表");
		Intent i = tapRow(t, "RPT0101").getIntent();
		assertEquals(CardActivity.class.getName(), i.getComponent().getClassName());
		// The drilled card is given a one-menu list whose menu 30M, of bill type 30, is also
		// passed alone as menuVO.
		MenuVO menu = ((MenuListVO) i.getSerializableExtra("menu")).getMenuVOs()[0];
		assertEquals("30M", menu.getMenucode());
		assertEquals("30", menu.getPk_billtype());
		assertEquals("30M", ((MenuVO) i.getSerializableExtra("menuVO")).getMenucode());
		assertEquals("Y", i.getStringExtra("maintable"));
		assertEquals(3, i.getIntExtra("operatestatus", 0));
		assertEquals("RPT0101", ((BillVO) i.getSerializableExtra("aggVO")).getHeadVO().get("PK"));
	}

	// ------------------------------------------------------------ helpers

	/** The attachment screen of a bill with one file in it, started with the extras its card passes. */
	FileManageActivity files(String pk, int billstatus) throws Exception {
		// Uploads straight to the file URL, with operate, path and filename in request headers and
		// a one-byte body 'm'.
		HttpURLConnection c = (HttpURLConnection) new URL(ClientEnvironment.getInstance().getFilePostUrl()).openConnection();
		c.setDoOutput(true);
		c.addRequestProperty("operate", "upload");
		c.addRequestProperty("path", pk);
		c.addRequestProperty("filename", "memo.txt");
		c.getOutputStream().write('m');
		// Reading the response completes the request before the screen is started.
		c.getInputStream().close();
		MenuVO menu = PubTools.getMenuVO("4A01M");
		AttachmentVO at = new AttachmentVO();
		at.setRelativepath(pk);
		at.setFileroot("upload");
		at.setPk_billtype("4A01");
		BillVO bill = new BillVO();
		bill.setHeadVO(new HashMap<String, Object>(java.util.Collections.singletonMap("PK", pk)));
		// The extras follow the shown keys: the buttons the server returns for menu 4A01M, the
		// bill status, the attachment folder, the button prefix, the bill with only its PK, and
		// the menu.
		return start(FileManageActivity.class, new Intent(app, FileManageActivity.class).putExtra("btnListVO", (Serializable) HttpClientUtil.post(menu, "BTNREG", "QUERY"))
				.putExtra("billstatus", billstatus).putExtra("ATVO", at).putExtra("BTNPRE", "DEFFILE").putExtra("aggVO", bill).putExtra("menuVO", menu));
	}

	static TextView cell(View cv, String text) {
		// Only the text before the first newline is compared, so a day with a schedule line still
		// matches its number; no match throws an AssertionError.
		for (TextView v : views(cv, TextView.class))
			if (v.getText().toString().split("\n")[0].equals(text))
				return v;
		throw new AssertionError("no cell " + text);
	}

	/**
	 * Gathers the BillVO items of every ListView in the window, skipping other items such as
	 * headers.
	 */
	static List<BillVO> rows(Activity a) {
		List<BillVO> l = new ArrayList<BillVO>();
		for (ListView lv : views(a.getWindow().getDecorView(), ListView.class))
			for (int i = 0; i < lv.getCount(); i++)
				if (lv.getItemAtPosition(i) instanceof BillVO)
					l.add((BillVO) lv.getItemAtPosition(i));
		return l;
	}

	/** Taps the list row of the bill `pk` and starts the card the app asks for. */
	Activity tapRow(Activity list, String pk) throws Exception {
		// An array holds the match because the lambda cannot assign local variables; slot 0 is the
		// list and slot 1 the position.
		final Object[] hit = new Object[2];
		waitUntil(() -> {
			for (ListView lv : views(list.getWindow().getDecorView(), ListView.class))
				for (int i = 0; i < lv.getCount(); i++)
					if (lv.getItemAtPosition(i) instanceof BillVO && pk.equals(((BillVO) lv.getItemAtPosition(i)).getHeadVO().get("PK"))) {
						hit[0] = lv;
						hit[1] = i;
						return true;
					}
			return false;
		});
		((AdapterView<?>) hit[0]).performItemClick(null, (Integer) hit[1], 0);
		return waitNext(list);
	}

	void chooseItem(String name) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.getListView();
		// Entries are matched by their toString; a missing name fails with the entries that are
		// there.
		for (int i = 0; i < lv.getCount(); i++)
			if (name.equals(lv.getItemAtPosition(i).toString())) {
				lv.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError(name + " not in " + items(d));
	}

	static List<String> items(AlertDialog d) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getCount(); i++)
			l.add(d.getListView().getItemAtPosition(i).toString());
		return l;
	}

	File file(String name, String text) throws Exception {
		// The file is written in UTF-8 to the app's cache directory, replacing any file of the
		// same name.
		File f = new File(app.getCacheDir(), name);
		FileOutputStream o = new FileOutputStream(f);
		o.write(text.getBytes("UTF-8"));
		o.close();
		return f;
	}
}
