/*
 * Drives the invoice features through the screens of a logged-in app, backed by the test server.
 * It covers the wallet's folders and combined tickets, recognition of photographed QR codes,
 * verification by hand, scan or photo, review of one result, and capture from the bill list. The
 * helpers read state back from views: text flattens a view tree into space-separated text, rows
 * applies it to each visible list row, and listRows counts the bill list's data rows. Direct
 * HttpClientUtil calls seed data and check what the screens stored. The default folder is expected
 * to start with the QR2 invoice only; QR1 and defaultFolder are shared with InvoiceRulesTest.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.bill.v4.BaseFragmentActivity;
import hd.muap.ui.view.SearchDialog;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

/** Invoice wallet, recognition, verification and capture (jobs J34-J38). */
@Config(qualifiers = "h2000dp")
public class InvoiceJobsTest extends AppTestBase {

	/** The main screen's 发票 tab: the invoice wallet. */
	static MainActivity wallet(MainActivity main) {
		tab(main, "发票");
		return main;
	}

	/**
	 * Looked up again on every call rather than kept, so callers always see the list's current
	 * children after it is rebuilt.
	 */
	static RecyclerView list(MainActivity main) {
		return (RecyclerView) main.findViewById(R.id.recyclerView);
	}

	/** Text of the list's rows, one line each. */
	static String rows(MainActivity main) {
		// With no list on screen the loop guard stops at once and the result is the empty string,
		// so contains checks simply stay false while waiting.
		RecyclerView rv = list(main);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; rv != null && i < rv.getChildCount(); i++)
			sb.append(text(rv.getChildAt(i))).append('\n');
		return sb.toString();
	}

	/**
	 * Depth-first and recursive: each TextView adds its text plus one trailing space, and views
	 * that are neither TextView nor ViewGroup add nothing. Checks such as contains("584.07 ") rely
	 * on that space to match the end of a value.
	 */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/**
	 * The row is an index among the RecyclerView's visible children, not an adapter position. A
	 * row with no expand box throws a NullPointerException.
	 */
	static void expand(MainActivity main, int row) {
		((CheckBox) list(main).getChildAt(row).findViewById(R.id.expand)).setChecked(true);
	}

	/** Ticks the shown invoice rows and presses the list button with that code. */
	static void selectAndPress(MainActivity main, String code) {
		// Rows with no select box, such as folder headers, are skipped, so only invoice rows get
		// ticked. If no button in the bar carries the tag, findViewWithTag returns null and the
		// click throws.
		for (int i = 0; i < list(main).getChildCount(); i++)
			if (list(main).getChildAt(i).findViewById(R.id.select) != null)
				((CheckBox) list(main).getChildAt(i).findViewById(R.id.select)).setChecked(true);
		main.findViewById(R.id.button).findViewWithTag(code).performClick();
	}

	@Test
	public void j34Wallet() throws Exception {
		MainActivity main = wallet(login());
		// The object returned by FPSCAN is sent straight back as the SAVE payload. This adds the
		// QR1 invoice to the default folder through the server, not the screens, so that folder
		// then holds two.
		HttpClientUtil.post(HttpClientUtil.post(QR1, "FP01", "FPSCAN"), "FP01", "SAVE");
		waitUntil(() -> rows(main).contains("默认票夹"));
		click(main, R.id.v_addfpj);
		InvoiceFolderActivity fa = next(main);
		type(fa, R.id.fpj_text, "差旅票夹");
		click(fa, R.id.save);
		waitUntil(fa::isFinishing);
		// The folder screen has finished, so main is handed RESULT_OK as if it had returned. The
		// next wait expects the new folder's row to appear after this.
		shadowOf(main).receiveResult(new Intent(app, InvoiceFolderActivity.class), Activity.RESULT_OK, null);
		waitUntil(() -> rows(main).contains("差旅票夹"));
		// the default folder holds the seeded invoice and the scanned one; "more" finds no second page
		expand(main, 0);
		waitUntil(() -> rows(main).contains("当前2条"));
		((View) list(main).getChildAt(3).findViewById(R.id.tv_action)).performClick();
		waitUntil(() -> toast().endsWith(" 0"));
		// move them to the new folder
		selectAndPress(main, "REMOVE");
		// The move dialog lists the folders. Each item is built afresh from the adapter with a
		// null convertView so its text can be matched, and that view is passed to
		// performItemClick.
		SearchDialog d = (SearchDialog) ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.searchList);
		for (int i = 0; i < lv.getCount(); i++)
			if (text(lv.getAdapter().getView(i, null, lv)).contains("差旅票夹"))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Besides the toast, this waits for a second child with an expand box, so the expand on
		// row 1 below hits a folder row and not a stale one.
		waitUntil(() -> ShadowToast.showedToast("移动成功") && list(main).getChildCount() > 1 && list(main).getChildAt(1).findViewById(R.id.expand) != null);
		waitIdle();
		expand(main, 1);
		waitUntil(() -> rows(main).contains("当前2条"));
		// deleting the folder puts its invoices back into the default one
		list(main).getChildAt(1).findViewById(R.id.delete).performClick();
		waitUntil(() -> !rows(main).contains("差旅票夹"));
		// Checked right after the folder row has gone, so the two invoice rows must have vanished
		// together with their folder.
		assertFalse(rows(main).contains("当前2条"));// its open rows went with it
		expand(main, 0);
		waitUntil(() -> rows(main).contains("当前2条"));
		// combine them into a ticket: the 报销单 tab lists it with its total, cancelling empties the tab
		selectAndPress(main, "COMBX");
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ad.findViewById(R.id.hbp_text)).setText("北京差旅");
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowToast.showedToast("合并成功"));
		waitIdle();
		// the combine dialog lists the existing combined tickets; the pick is sent as the ticket
		expand(main, 0);
		waitUntil(() -> rows(main).contains("当前2条"));
		selectAndPress(main, "COMBX");
		ad = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("合并报销", shadowOf(ad).getTitle().toString());
		UIRefPane ref = ad.findViewById(R.id.hbp_ref);
		// The ref pane's adapter is read only after it takes focus. One entry is expected: the
		// ticket made by the first combine.
		ref.requestFocus();
		assertEquals(1, ref.getAdapter().getCount());
		// The listener is called directly with a null parent and a fresh item view. Afterwards the
		// pane's ref pk equals the ticket's name.
		ref.getOnItemClickListener().onItemClick(null, ref.getAdapter().getView(0, null, (android.view.ViewGroup) ref.getParent()), 0, 0);
		assertEquals("北京差旅", ref.getRefPk());
		// Clearing the toasts makes the next showedToast match only this second combine; otherwise
		// the first one's toast would satisfy the wait at once.
		ShadowToast.reset();
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowToast.showedToast("合并成功"));
		((RadioGroup) main.findViewById(R.id.tab_fun)).check(1);
		// 584.07 is 64.07 plus 520.00, the fifth fields of QR1 and QR2. The two invoices are
		// counted once, although they were combined twice.
		waitUntil(() -> rows(main).contains("北京差旅") && rows(main).contains("584.07 "));
		list(main).getChildAt(0).findViewById(R.id.delete).performClick();
		waitUntil(() -> !rows(main).contains("北京差旅"));
	}

	/**
	 * Comma-separated QR payloads. j36 types QR2's third, fourth, sixth and fifth fields into the
	 * verify form, and j38 types QR1's third, fourth, sixth and seventh into the manual form.
	 */
	static final String QR1 = "01,10,044031900111,12345678,64.07,20261201,12345678901234567890,A1B2",
			QR2 = "01,04,144031900222,87654321,520.00,20261120,09876543210987654321,X";

	static String screen(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	@Test
	public void j35Recognize() throws Exception {
		MainActivity main = wallet(login());
		click(main, R.id.fpsb_text);
		FpsbActivity sb = waitNext(main, FpsbActivity.class);
		click(sb, R.id.album);
		// In these tests, request code 96 carries album picks, 15 carries scan results and 17
		// carries manual entry.
		answer(sb, 96, photo(QR1));
		FpsbResultActivity res = waitNext(sb, FpsbResultActivity.class);
		// The screen text is the assertion message, so a failure shows what was on screen.
		assertTrue(screen(res), screen(res).contains("12345678") && screen(res).contains("第1/1张"));
		assertEquals("FPSB", res.getIntent().getStringExtra("FROM"));
		// deleting the result, never saved, drops it
		click(res, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The counter drops to zero of zero, so the unsaved result is gone and nothing else is
		// shown.
		waitUntil(() -> screen(res).contains("第0/0张"));
		click(sb, R.id.photo);
		shoot(sb, QR2);
		FpsbResultActivity res2 = waitNext(sb, FpsbResultActivity.class);
		assertTrue(screen(res2), screen(res2).contains("87654321"));
	}

	/**
	 * Builds a one-condition query, field = value, wrapped in the aggregate the server's QUERY
	 * actions take.
	 */
	static ConditionAggVO cond(String field, String value) {
		ConditionVO c = new ConditionVO();
		c.setField(field);
		c.setOperate("=");
		c.setValue(value);
		ConditionAggVO a = new ConditionAggVO();
		a.setConditionVOs(new ConditionVO[] { c });
		return a;
	}

	/** The invoices of the wallet's default folder, as the server lists them. */
	static int defaultFolder() throws Exception {
		// Counts the default folder straight from the server, so the count does not depend on what
		// any screen has loaded.
		return ((QueryBillVO) HttpClientUtil.post(cond("name", "DEF"), "FP01", "QUERY_HMH60200")).getQueryVOs().length;
	}

	/** Rows of the (v4 or old) bill list inside a screen. */
	static int listRows(Activity a) {
		// Returns -1 when there is no list or no adapter yet, which is distinct from an empty list
		// at 0.
		ListView lv = (ListView) a.findViewById(R.id.frg_list);
		ListAdapter ad = lv == null ? null : lv.getAdapter();
		// A HeaderViewListAdapter is unwrapped so header and footer views are not counted as rows.
		return ad == null ? -1 : ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter().getCount() : ad.getCount();
	}

	@Test
	public void j36Verify() throws Exception {
		MainActivity main = wallet(login());
		click(main, R.id.fpyz_text);
		FpyzActivity yz = waitNext(main, FpyzActivity.class);
		// These four values match QR2's fields, so verification finds an invoice the server knows.
		type(yz, R.id.item_component, "144031900222");
		type(yz, R.id.item_component2, "87654321");
		type(yz, R.id.item_component3, "2026-11-20");
		type(yz, R.id.item_component4, "520");
		click(yz, R.id.confirm);
		FpsbResultActivity res = waitNext(yz, FpsbResultActivity.class);
		assertTrue(screen(res), screen(res).contains("查验通过"));
		// scanned: not checked yet; saved, it shows on the unchecked page after a pull
		click(yz, R.id.scan_view);
		// The scan result comes back as raw QR text in the "result" extra.
		answer(yz, 15, new Intent().putExtra("result", QR1));
		FpsbResultActivity scanned = waitNext(yz, FpsbResultActivity.class);
		assertTrue(screen(scanned), screen(scanned).contains("未查验"));
		click(scanned, R.id.save);
		// The expected toast text starts with a space.
		waitUntil(() -> ShadowToast.showedToast(" 保存成功"));
		click(yz, R.id.unchecked_view);
		ListView lv = (ListView) yz.findViewById(R.id.frg_list);
		// Simulates a pull-down on the list: DOWN at y 10, then MOVE and UP at y 600, with x fixed
		// at 10. The list is expected to refresh and show the saved invoice.
		for (int[] y : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } })
			lv.onTouchEvent(MotionEvent.obtain(0, 0, y[0], 10, y[1], 0));
		waitUntil(() -> listRows(yz) == 1);
		// photos are recognised, then checked: two album pictures, then each camera shot
		click(yz, R.id.album_view);
		// Two URIs in one ClipData stand for a multi-select from the album, so the result shows
		// the first of two.
		ClipData two = ClipData.newRawUri("", Uri.fromFile(qrFile(QR1)));
		two.addItem(new ClipData.Item(Uri.fromFile(qrFile(QR2))));
		Intent picked = new Intent();
		picked.setClipData(two);
		answer(yz, 96, picked);
		res = waitNext(yz, FpsbResultActivity.class);
		assertTrue(screen(res), screen(res).contains("查验通过") && screen(res).contains("第1/2张"));
		click(yz, R.id.photo_view);
		shoot(yz, QR2);
		res = waitNext(yz, FpsbResultActivity.class);
		assertTrue(screen(res), screen(res).contains("87654321"));
		click(yz, R.id.photo_view);
		shoot(yz, QR1);
		res = waitNext(yz, FpsbResultActivity.class);
		// The last shot shows only QR1's number, so the previous shot's result is not kept on this
		// screen.
		assertTrue(screen(res), screen(res).contains("12345678") && !screen(res).contains("87654321"));
	}

	@Test
	public void j37ReviewResults() throws Exception {
		login();
		MenuVO mv = PubTools.getMenuVO("HMH60000");
		// Puts the FP01 template in the shared cache, since the result screen is opened directly
		// here and not from the wallet.
		VOTableCache.billTempletMap.put("FP01", (BillTempletVO) HttpClientUtil.post(cond("pk_billtypecode", "FP01"), "BILLTEMPLET", "QUERY"));
		// The QR1 image, base64 without line breaks, is sent to FPPHOTO. The recognised BillVO
		// that comes back becomes the screen's only result.
		String jpg = android.util.Base64.encodeToString(Files.readAllBytes(qrFile(QR1).toPath()), android.util.Base64.NO_WRAP);
		Intent in = new Intent(app, FpsbResultActivity.class).putExtra("title", "识别结果").putExtra("menuVO", mv).putExtra("FROM", "FPSB")
				.putExtra("aggVOs", new BillVO[] { (BillVO) HttpClientUtil.post(jpg, "FP01", "FPPHOTO") })
				.putExtra("btnListVO", (ButtonListVO) HttpClientUtil.post(mv, "BTNREG", "QUERY"));
		FpsbResultActivity res = start(FpsbResultActivity.class, in);
		click(res, R.id.renameinvoice);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.rename)).setText("北京发票");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowToast.showedToast("附件重命名成功"));
		click(res, R.id.save);
		waitUntil(() -> ShadowToast.showedToast(" 保存成功"));
		// Two invoices: the seeded one plus the result just saved.
		assertEquals(2, defaultFolder());
		// A dialog is expected to still be open after saving. If there is none, this throws.
		ShadowDialog.getLatestDialog().dismiss();
		// checked once saved: the wallet keeps the result, 未查验 lists nothing
		click(res, R.id.checkinvoice);
		waitUntil(() -> screen(res).contains("查验通过"));
		// Once checked, the saved invoice is no longer listed by the FP03 query.
		assertEquals(0, ((QueryBillVO) HttpClientUtil.post(cond("name", "DEF"), "FP03", "QUERY_HMH60220")).getQueryVOs().length);
		click(res, R.id.unioninvoice);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.hbp_text)).setText("北京差旅");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowToast.showedToast("合并成功"));
		assertEquals(1, ((QueryBillVO) HttpClientUtil.post(cond("vbdef04", "北京差旅"), "FP02", "QUERY_HMH60210")).getQueryVOs().length);
		click(res, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen(res).contains("第0/0张"));
		// Deleting a saved result also removes it from the server, so only the seeded invoice
		// remains.
		assertEquals(1, defaultFolder());
	}

	@Test
	public void j38CaptureInList() throws Exception {
		MainActivity main = wallet(login());
		click(main, R.id.searchView);
		Activity list = waitNext(main, BaseFragmentActivity.class);
		// The list must show the capture buttons and its one seeded row before anything is added.
		waitUntil(() -> list.findViewById(R.id.fp_scan).isShown() && listRows(list) == 1);
		ListView lv = (ListView) list.findViewById(R.id.frg_list);// the wallet cached the template: the row has its layout still
		// The row's WebView is expected to have been given HTML that contains the seeded invoice's
		// number.
		assertTrue(shadowOf((WebView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("87654321"));
		click(list, R.id.fp_scan);
		answer(list, 15, new Intent().putExtra("result", QR1));
		waitUntil(() -> listRows(list) == 2);
		click(list, R.id.fp_photo);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		shoot(list, QR1);
		waitUntil(() -> listRows(list) == 3);
		click(list, R.id.fp_manual);
		FPManualActivity fm = waitNext(list, FPManualActivity.class);
		type(fm, R.id.item_component, "044031900111");
		type(fm, R.id.item_component2, "12345678");
		type(fm, R.id.item_component3, "2026-12-01");
		// With only "." as the amount and no check code, the form refuses to send; filling
		// item_component5 below is what lets it through.
		type(fm, R.id.item_component4, ".");
		click(fm, R.id.confirm);
		assertEquals("请输入金额或者校验码！", toast());
		type(fm, R.id.item_component5, "12345678901234567890");
		click(fm, R.id.confirm);
		waitUntil(fm::isFinishing);
		// The manual screen's own result intent is handed back to the list, and one more row is
		// expected.
		answer(list, 17, shadowOf(fm).getResultIntent());
		waitUntil(() -> listRows(list) == 4);
	}
}
