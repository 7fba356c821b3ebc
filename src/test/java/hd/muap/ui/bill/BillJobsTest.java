/*
 * Walks the generic bill framework through the jobs a user does. It opens a bill list and pages it
 * by pulling, uses the query template in its dialog and card forms, quick search and query
 * schemes, creates a bill directly and by reference, and edits a card with pictures and body
 * lines. BillScreens holds the shared gestures. list() opens a menu and waits for rows, card()
 * waits for the card the app starts and keeps its intent in started, and saveBack() saves and
 * returns the card's result to its opener through receiveResult with that intent. Every card step
 * therefore goes through card() before saveBack(), and tests with nested cards restore started by
 * hand. List positions are offset by one, because position 0 is the pull header.
 */
package hd.muap.ui.bill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import hd.merp.mobileapp.AppTestBase;
import hd.merp.mobileapp.MainActivity;
import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.ui.bill.v4.BaseFragement;
import hd.muap.ui.bill.v4.BaseFragmentActivity;
import hd.muap.ui.view.AddPicLinearLayout;
import hd.muap.ui.view.UIComboBox;
import hd.vo.muap.pub.BillVO;

/** The generic bill jobs J13-J16 as a user goes them. */
public class BillJobsTest extends BillScreens {

	@Test
	public void j13OpenBillListAndPage() throws Exception {
		MainActivity main = login();
		list(main, "办公", "4A01T", 3);// another menu of the bill type first: its template is cached
		for (int i = 0; i < 8; i++) {// 8 more bills: 11 in all, more than the server's page of 10
			BillVO b = new BillVO();
			b.setHeadVO(new java.util.HashMap<String, Object>());
			b.getHeadVO().put("vreason", "差旅" + i);
			// Each bill is posted straight to the server as a SAVE of bill type 4A01, without
			// going through any screen.
			HttpClientUtil.post(b, "4A01", "SAVE");
		}
		final BaseFragmentActivity a = list(main, "业务", "4A01M", 10);
		// Row 0 holds 差旅7, the bill saved last of the eight.
		assertTrue(row(a, 0).contains("差旅7"));
		pull(a, -400);// pull up: page 2
		// Pulling up appends the second page, which holds only the eleventh bill.
		waitUntil(() -> list(a).getData().size() == 11);
		// Row 10, the last of the 11, is BX2026120003, one of the bills that existed before the
		// test.
		assertTrue(row(a, 10).contains("BX2026120003"));
		pull(a, 400);// pull down: page 1 again
		// A refresh replaces the list with page 1 alone, so the count drops back from 11 to 10.
		waitUntil(() -> list(a).getData().size() == 10);
	}

	@Test
	public void j14QueryTemplet() throws Exception {
		final BaseFragmentActivity a = list(login(), "业务", "4A01M", 3);
		click(a, R.id.searchpic);
		// The query template view is the first child of the dialog's content frame.
		final QueryTempletView q = (QueryTempletView) ((ViewGroup) ShadowDialog.getLatestDialog().getWindow().findViewById(android.R.id.content)).getChildAt(0);
		// The template's search button is built asynchronously, so the test waits for it before
		// clicking.
		waitUntil(() -> q.findViewById(R.id.search) != null);
		q.findViewById(R.id.search).performClick();
		// Searching with the required department empty is refused with this toast, and no query is
		// made.
		assertEquals("字段 【部门】 不能为空！", toast());
		pick(item(q.getBillData().getHeadItems(), "pk_deptdoc"), "D01");
		choose(item(q.getBillData().getHeadItems(), "ibillstatus"), "审批通过");
		q.findViewById(R.id.search).performClick();
		// Department D01 together with status 审批通过 leaves exactly one bill.
		waitUntil(() -> list(a).getData().size() == 1);
		assertEquals("BX2026120002", head(list(a).getData().get(0)).get("vbillno"));
		// quick search: text → like, from page 1
		TextView quick = (TextView) ((ViewGroup) a.findViewById(R.id.default_search)).findViewById(R.id.item_component);
		quick.requestFocus();
		quick.setText("0003");
		// Focus leaving the field is what starts the quick search; the wait that follows shows its
		// result.
		quick.clearFocus();
		waitUntil(() -> list(a).getData().size() == 1 && "BX2026120003".equals(head(list(a).getData().get(0)).get("vbillno")));
		// query scheme: 招待费 at once
		RadioGroup scheme = (RadioGroup) a.findViewById(R.id.queryscheme);
		assertEquals(View.VISIBLE, scheme.getVisibility());
		// Child 2 of the scheme group is the scheme the comment above names.
		scheme.getChildAt(2).performClick();
		waitUntil(() -> list(a).getData().size() == 1 && "BX2026120002".equals(head(list(a).getData().get(0)).get("vbillno")));
	}

	/** The card-screen query template, from the schedule screen's search, returns its conditions. */
	@Test
	public void j14CardQueryTemplet() throws Exception {
		final Activity s = open(login(), "我的", "SCH01");
		waitUntil(() -> s.findViewById(R.id.tv_search) != null && s.findViewById(R.id.tv_search).getVisibility() == View.VISIBLE);
		click(s, R.id.tv_search);
		// The schedule screen's search starts the QueryTemplet activity, which next() takes.
		final QueryTemplet q = next(s);
		waitUntil(() -> q.findViewById(R.id.search) != null && q.findViewById(R.id.search).getVisibility() == View.VISIBLE);
		choose(item(q.getBillData().getHeadItems(), "vtype"), "会议");
		click(q, R.id.search);
		// Searching finishes the template activity and puts the conditions into its result intent.
		assertTrue(q.isFinishing());
		ArrayList<?> cons = (ArrayList<?>) shadowOf(q).getResultIntent().getSerializableExtra("conListVO");
		assertEquals(1, cons.size());
		hd.vo.muap.pub.ConditionVO c = (hd.vo.muap.pub.ConditionVO) cons.get(0);
		// Field, operator and value joined give "head.vtype=会议", so the condition is an equality
		// on the head field vtype.
		assertEquals("head.vtype=会议", c.getField() + c.getOperate() + c.getValue());
	}

	@Test
	public void j15CreateBill() throws Exception {
		final BaseFragmentActivity a = list(login(), "业务", "4A01M", 3);
		click(a, R.id.img_title_right);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);// 新增
		CardActivity c = card(a);
		// A new card starts with the status 自由.
		assertEquals("自由", ((TextView) item(c, "ibillstatus").getComponent()).getText().toString());
		type(item(c, "vreason"), "深圳参展");
		type(item(c, "ntotalmny"), "1500");
		pick(item(c, "pk_deptdoc"), "D02");
		pick(item(c, "pk_psndoc"), "P02");
		saveBack(a, c);
		assertEquals("保存成功", toast());
		// The saved bill is at the top of the list at once, before any refresh.
		assertEquals(4, list(a).getData().size());
		assertEquals("深圳参展", head(list(a).getData().get(0)).get("vreason"));
		pull(a, 400);
		// After the refresh, the server's copy of the row carries pk_psndoc_name 张强 for the person
		// picked as P02.
		waitUntil(() -> list(a).getData().size() == 4 && "张强".equals(head(list(a).getData().get(0)).get("pk_psndoc_name")));
	}

	/** ADD.REF: pick an approved claim in the linked menu, its copy opens as a new card. */
	@Test
	public void j15ReferenceAdd() throws Exception {
		final BaseFragmentActivity a = list(login(), "业务", "4A01M", 3);
		click(a, R.id.img_title_right);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);// 参照报销
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The intent is kept before next() takes it, because ref's result must later be sent to a
		// under this same intent.
		Intent pickIntent = shadowOf(a).peekNextStartedActivity();
		final BaseFragmentActivity ref = next(a);
		// The reference list shows a single bill to pick.
		waitUntil(() -> list(ref) != null && list(ref).getData().size() == 1);
		tap((ListView) ref.findViewById(R.id.frg_list), 0);// its card hands the row back with 完成
		CardActivity pick = card(ref);
		assertEquals(View.VISIBLE, pick.findViewById(R.id.edit_complet).getVisibility());
		click(pick, R.id.edit_complet);
		// card(ref) has set started to the intent ref used to open pick, so the 完成 result goes
		// back to ref.
		shadowOf(ref).receiveResult(started, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertTrue(ref.isFinishing());
		shadowOf(a).receiveResult(pickIntent, shadowOf(ref).getResultCode(), shadowOf(ref).getResultIntent());
		CardActivity c = card(a);
		// A card opened from a reference has operate status 4, while an existing bill opened for
		// editing has 2.
		assertEquals(4, c.getOperatestatus());
		assertEquals("招待客户", item(c, "vreason").getValueObject());
		pick(item(c, "pk_psndoc"), "P03");
		saveBack(a, c);
		assertEquals(4, list(a).getData().size());
		// The new bill keeps the picked bill's number in vsourcebillno.
		assertEquals("BX2026120002", head(list(a).getData().get(0)).get("vsourcebillno"));
	}

	@Test
	public void j16EditBillCard() throws Exception {
		final BaseFragmentActivity a = list(login(), "业务", "4A01M", 3);
		tap((ListView) a.findViewById(R.id.frg_list), 0);
		CardActivity c = card(a);
		assertEquals(2, c.getOperatestatus());
		assertEquals("北京出差", item(c, "vreason").getValueObject());
		type(item(c, "vreason"), "北京出差(改)");
		AddPicLinearLayout pic = (AddPicLinearLayout) item(c, "vpicture").getComponent();// 票据照片: a camera shot, an album picture
		pic.findViewById(R.id.gallery_add_pic).performClick();
		// Entry 0 of the add-picture dialog takes a camera shot and entry 1 picks from the album,
		// answered with request code 96.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shoot(c, "票据1");
		pic.findViewById(R.id.gallery_add_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answer(c, 96, photo("票据2"));
		assertEquals(2, pic.getImgLists().size());
		saveBack(a, c);
		assertEquals(3, list(a).getData().size());
		assertEquals("北京出差(改)", head(list(a).getData().get(0)).get("vreason"));
		pull(a, 400);
		waitUntil(() -> list(a).getData().size() == 3 && "北京出差(改)".equals(head(list(a).getData().get(0)).get("vreason")));
		// After the refresh, the server's copy holds both pictures in its vpicture list.
		assertEquals(2, ((List<?>) head(list(a).getData().get(0)).get("vpicture")).size());
		tap((ListView) a.findViewById(R.id.frg_list), 0);
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// Reopening the card shows the two stored pictures again.
		assertEquals(2, ((AddPicLinearLayout) item(card(a), "vpicture").getComponent()).getImgLists().size());
	}

	@Test
	public void j16CardListAddBodyLine() throws Exception {
		final BaseFragmentActivity a = list(login(), "业务", "4B01M", 1);
		tap((ListView) a.findViewById(R.id.frg_list), 0);
		final CardListActivity c = (CardListActivity) card(a);
		// Kept aside because the body-line cards opened below overwrite started; it is restored
		// before the card's own save.
		Intent toList = started;
		// The body list is the fragment with the tag "4B01M_detail" inside the card.
		final hd.muap.ui.bill.BaseFragement body = (hd.muap.ui.bill.BaseFragement) c.getFragment("4B01M_detail");
		waitUntil(() -> body.getData().size() == 2);
		assertEquals(View.VISIBLE, c.findViewById(R.id.bodyaddline).getVisibility());
		click(c, R.id.bodyaddline);
		CardActivity line = card(c);
		// The date dialog is filled with the 23rd of December 2026.
		date(item(line, "ddate"), 2026, 12, 23);
		type(item(line, "nhours"), "4");
		type(item(line, "vnote"), "补半天");
		saveBack(c, line);
		assertEquals(3, body.getData().size());
		// tap(…, 2) clicks list position 3, the third body row.
		tap((ListView) body.getView().findViewById(R.id.frg_list), 2);// edit a body row
		line = card(c);
		assertEquals("2026-12-22", item(line, "ddate").getValueObject());
		type(item(line, "vnote"), "调休");
		saveBack(c, line);
		assertEquals("调休", ((Map<?, ?>) body.getData().get(2)).get("vnote"));
		ListView bl = (ListView) body.getView().findViewById(R.id.frg_list);// long press → 删除 the 12-21 row
		// The raw position 2 passed here is, after the header, data row 1, not the row edited
		// above.
		bl.getOnItemLongClickListener().onItemLongClick(bl, null, 2, 2);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitUntil(() -> body.getData().size() == 2);
		started = toList;
		saveBack(a, c);
		pull(a, 400);
		// The refresh shows whether the server stored two detail rows, in the order checked below.
		waitUntil(() -> list(a).getData().size() == 1 && ((BillVO) list(a).getData().get(0)).getTableVO("detail").length == 2);
		assertEquals("补半天", ((BillVO) list(a).getData().get(0)).getTableVO("detail")[0].get("vnote"));
		assertEquals("调休", ((BillVO) list(a).getData().get(0)).getTableVO("detail")[1].get("vnote"));
	}
}

/** Screens of the bill framework driven as a user drives them. */
abstract class BillScreens extends AppTestBase {
	/**
	 * Intent of the last card opened through card(); saveBack() returns the result under it, so it
	 * must be the intent that card's opener used.
	 */
	Intent started;

	/** Opens the bill list of menu mc and waits for its first n rows. */
	BaseFragmentActivity list(MainActivity main, String tab, String mc, final int n) throws Exception {
		final BaseFragmentActivity a = open(main, tab, mc);
		// Waits for exactly n rows, so n must match what the server returns for the menu.
		waitUntil(() -> list(a) != null && list(a).getData().size() == n);
		return a;
	}

	static BaseFragement list(BaseFragmentActivity a) {
		// The list fragment sits in frg_tabview; findFragmentById returns null until it is
		// attached, which list() checks for.
		return (BaseFragement) a.getSupportFragmentManager().findFragmentById(R.id.frg_tabview);
	}

	/** The html the list shows for row i. */
	static String row(BaseFragmentActivity a, int i) {
		ListView l = (ListView) a.findViewById(R.id.frg_list);
		// Adapter position i + 1 skips the pull header; each row renders html into a WebView, and
		// the data last loaded into it is returned.
		View v = l.getAdapter().getView(i + 1, null, l);
		return shadowOf((android.webkit.WebView) v.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	/** Pulls the list down (dy > 0, refresh) or up (dy < 0, next page). */
	static void pull(BaseFragmentActivity a, float dy) {
		ListView l = (ListView) a.findViewById(R.id.frg_list);
		// A pull down starts at y=10 and ends at 10+400=410; a pull up starts at 500 and ends at
		// 500-400=100.
		float y = dy > 0 ? 10 : 500;
		// Down, move and up are sent at 0, 10 and 20 ms, all at x=50, as one drag.
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
		l.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y + dy, 0));
		l.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	/** Taps list row i (the list's first position is its pull-down header). */
	static void tap(ListView l, int i) {
		// Both the position and the id passed are i + 1.
		l.performItemClick(null, i + 1, i + 1);
	}

	/** The card the app opened, once its template and data are shown. */
	CardActivity card(final Activity from) throws Exception {
		// peek leaves the intent in place, so next() can still start the card from it.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		started = shadowOf(from).peekNextStartedActivity();
		final CardActivity c = next(from);
		// The card counts as ready once commitbtn exists and is GONE.
		waitUntil(() -> c.findViewById(R.id.commitbtn) != null && c.findViewById(R.id.commitbtn).getVisibility() == View.GONE);
		return c;
	}

	static BillItem item(CardActivity c, String code) {
		// The null first argument is passed to getCardItem as it stands.
		return c.getCardItem(null, code);
	}

	/**
	 * Linear search by item code; it returns null when no item matches, and a null item code
	 * throws.
	 */
	static BillItem item(BillItem[] items, String code) {
		for (BillItem i : items)
			if (i.getItemcode().equals(code))
				return i;
		return null;
	}

	/** Types into a text field as a user does: focus, text, focus leaves. */
	static void type(BillItem i, String text) {
		// Focus goes first and then leaves, because the card reacts when focus leaves; the
		// formulas checked in BillRulesTest run after type().
		i.getComponent().requestFocus();
		((TextView) i.getComponent()).setText(text);
		i.getComponent().clearFocus();
	}

	/** Chooses an entry of a combo box as a user does. */
	static void choose(BillItem i, String text) {
		UIComboBox cb = (UIComboBox) i.getComponent();
		cb.requestFocus();
		// Entries of the refdata are split on commas. The loop starts at 1, skipping entry 0, and
		// compares the part of each entry before '='. On a match it clicks the combo position p,
		// so refdata entries and combo positions must line up, and each matching entry gets
		// clicked.
		String[] r = i.getRefdata().split(",");
		for (int p = 1; p < r.length; p++)
			if (r[p].split("=")[0].equals(text))
				cb.onItemClick(null, null, p, p);
		cb.clearFocus();
	}

	/** Picks a date in the item's date dialog. */
	static void date(BillItem i, int y, int m, int d) {
		i.getComponent().requestFocus();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The dialog's months are zero-based, so 12 becomes 11.
		dp.updateDate(y, m - 1, d);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the callbacks posted by the positive button before the test
		// reads the value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves the card, and hands its result back to the screen that opened it. */
	void saveBack(Activity back, final CardActivity c) throws Exception {
		click(c, R.id.save);
		// The save reaches the server first, so the card finishes only later.
		waitUntil(() -> c.isFinishing());
		shadowOf(back).receiveResult(started, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	static Map<String, Object> head(Object row) {
		return ((BillVO) row).getHeadVO();
	}
}
