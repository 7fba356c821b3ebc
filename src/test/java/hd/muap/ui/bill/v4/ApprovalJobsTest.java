/*
 * Drives the app's list screens through Robolectric: each test logs in, opens a menu's list, and
 * waits for its rows before acting on them. Actions go through the row long-press menu, the
 * server's 选择 question, the approval dialog and the person pickers. Each of these is found as the
 * latest shown dialog, so every step must wait for its dialog before the next click. Results are
 * checked by toasts, by the ibillstatus head field of the rows, and by what other users see in
 * their WK01 lists. Server state carries through each test, so a bill committed early in a test is
 * approved later in the same test.
 */
package hd.muap.ui.bill.v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import hd.merp.mobileapp.MainActivity;
import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.ui.view.SearchDialog;
import hd.vo.muap.pub.BillVO;
import hd.muap.ui.bill.CardGroupRecyclerActivity;
import hd.muap.ui.bill.LinkApproveActivity;

/** J17–J21: list actions by long press, approval of work items, batch, custom buttons, work-item card. */
public class ApprovalJobsTest extends ApprovalSteps {

	/**
	 * Walks 4A01M's bills through the long-press menu. 4A0101 is saved after a declined commit,
	 * then committed, approved by the admin from WK01 and recalled. 4A0102 is unapproved and then
	 * deleted.
	 */
	@Test
	public void j17CommitRecallUnapproveDeleteFromTheList() throws Exception {
		MainActivity main = login();
		BaseFragement f = openList(main, "4A01M");
		// The list loads asynchronously, so every count check polls with waitUntil instead of
		// asserting at once.
		waitUntil(() -> f.getData().size() == 3);
		// 4A0101 is free; over budget the server asks first: after "否" a card save stores the edit
		shadowOf(longPress(f, 0)).clickOnItem(0);
		// The negative button on the server's question leaves the bill uncommitted, and the direct
		// SAVE post below returns status -1 to confirm it.
		selectDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		BillVO bill = (BillVO) f.getData().get(0);
		// The edit is put on the list's row object and posted straight through HttpClientUtil,
		// without the card screen.
		bill.getHeadVO().put("vreason", "北京出差(改)");
		assertEquals(-1, ((BillVO) HttpClientUtil.post(bill, "4A01", "SAVE")).getHeadVO().get("ibillstatus"));
		// "继续" commits it; its approver is asked again, "继续" opens the approval dialog
		shadowOf(longPress(f, 0)).clickOnItem(0);
		// The positive button commits the bill, and the row's status becomes 3.
		selectDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("提交成功");
		assertEquals(3, head(f.getData().get(0), "ibillstatus"));
		// The admin's WK01 list now holds two items. Approving row 1 again goes through the
		// server's question before the approval dialog opens.
		BaseFragement wk = openList(main, "WK01");
		waitUntil(() -> wk.getData().size() == 2);
		shadowOf(longPress(wk, 1)).clickOnItem(0);
		selectDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		approveDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("批准成功");
		// With the bill approved, the first menu entry on row 0 is the recall, which brings the
		// status back to -1.
		shadowOf(longPress(f, 0)).clickOnItem(0);
		waitToast("收回 成功");
		assertEquals(-1, head(f.getData().get(0), "ibillstatus"));
		// 4A0102 is approved: unapprove it, then delete it after confirming
		shadowOf(longPress(f, 1)).clickOnItem(0);
		waitToast("取消审批 成功");
		// After unapproval, entry 1 is the delete. Its confirmation is a plain AlertDialog, not
		// the 选择 question, so selectDialog is not used.
		shadowOf(longPress(f, 1)).clickOnItem(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("删除 成功");
		// The refresh reloads from the server. The wait checks both the count and that the second
		// row is no longer 4A0102.
		f.onBoRefresh();
		waitUntil(() -> f.getData().size() == 2 && !"4A0102".equals(head(f.getData().get(1), "PK")));
	}

	/**
	 * Commits 4B01M's only bill to an approver picked in a SearchDialog. User li then approves it
	 * on to a person from the dispatch list, so the admin's WK01 list must reach two items.
	 */
	@Test
	public void j17CommitToPickedApprover() throws Exception {
		BaseFragement f = openList(login(), "4B01M");
		waitUntil(() -> f.getData().size() == 1);
		// the picker cancelled, a card save stores the bill, uncommitted
		shadowOf(longPress(f, 0)).clickOnItem(0);
		// The picker appears asynchronously. Cancelling it leaves the bill uncommitted, as the
		// SAVE post returning -1 shows.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SearchDialog);
		((SearchDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(-1, ((BillVO) HttpClientUtil.post(f.getData().get(0), "4B01", "SAVE")).getHeadVO().get("ibillstatus"));
		shadowOf(longPress(f, 0)).clickOnItem(0);
		// isShowing is awaited too, because the latest dialog may still be the picker cancelled in
		// the first attempt.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SearchDialog && ShadowDialog.getLatestDialog().isShowing());
		SearchDialog d = (SearchDialog) ShadowDialog.getLatestDialog();
		ListView people = views(d.getWindow().getDecorView(), ListView.class).get(0);
		// performItemClick needs a row view, so getView builds one for adapter position 1, the
		// second person listed.
		people.performItemClick(people.getAdapter().getView(1, null, people), 1, 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("提交成功");
		assertEquals(3, head(f.getData().get(0), "ibillstatus"));
		// A new login switches the user, and li's WK01 list holds only the bill just committed,
		// matched by its vbillno.
		BaseFragement li = openList(login("li", "123456"), "WK01");
		waitUntil(() -> li.getData().size() == 1);
		assertEquals("QJ2026120001", head(li.getData().get(0), "vbillno"));
		// li approves it on to a person of the server's dispatch list (指派)
		shadowOf(longPress(li, 0)).clickOnItem(0);
		AlertDialog ap = approveDialog();
		// The dispatch button opens a second SearchDialog over the approval dialog. ap keeps the
		// approval dialog so its positive button can still be clicked after the picker closes.
		ap.findViewById(R.id.dispatchbtn).performClick();
		d = (SearchDialog) ShadowDialog.getLatestDialog();
		people = views(d.getWindow().getDecorView(), ListView.class).get(0);
		people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("批准成功");
		BaseFragement admin = openList(login(), "WK01");
		waitUntil(() -> admin.getData().size() == 2);
	}

	/**
	 * The admin approves the single WK01 item, whose menu offers only 审批. zhang, next in the flow,
	 * then rejects BX2026120003 to its maker, first picking and clearing a rejectee to check that
	 * the clear works.
	 */
	@Test
	public void j18ApproveWorkItemPassesItToTheNextApprover() throws Exception {
		BaseFragement f = openList(login(), "WK01");
		waitUntil(() -> f.getData().size() == 1);
		AlertDialog menu = longPress(f, 0);
		assertArrayEquals(new CharSequence[] { "审批" }, shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(0);
		approveDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("批准成功");
		f.onBoRefresh();
		waitUntil(() -> f.getData().isEmpty());
		// the flow's next approver has it now, and rejects it to its maker
		BaseFragement z = openList(login("zhang", "123456"), "WK01");
		waitUntil(() -> z.getData().size() == 1);
		assertEquals("BX2026120003", head(z.getData().get(0), "vbillno"));
		shadowOf(longPress(z, 0)).clickOnItem(0);
		AlertDialog d = approveDialog();
		d.findViewById(R.id.rejectbtn).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);// whom to: the one picked shows
		TextView to = (TextView) d.findViewById(R.id.rejecter);
		assertTrue(to.isShown() && to.getText().toString().startsWith("制单人:"));
		// 清除选择 takes the person back; picked again, the bill goes back to its maker
		d.findViewById(R.id.rejectbtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// waitIdle lets the clear run before the rejecter text and the fragment's dispatch VOs are
		// checked.
		waitIdle();
		assertEquals("", to.getText().toString());
		assertNull(z.getApproveInfoVO().getDspVOs());
		d.findViewById(R.id.rejectbtn).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// With the maker picked again, the positive button sends the rejection, and the row's
		// status becomes -1.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("驳回成功");
		assertEquals(-1, head(z.getData().get(0), "ibillstatus"));
	}

	/**
	 * Batch-approves the admin's single work item after a refused batch transfer. It then follows
	 * the list's one custom button, 已办, to the done list, where the approved item shows.
	 */
	@Test
	public void j19BatchApproveAndJ20LinkedMenuShowsItDone() throws Exception {
		MainActivity main = login();
		BaseFragement f = openList(main, "WK01");
		waitUntil(() -> f.getData().size() == 1);
		AbstractFragmentActivity a = (AbstractFragmentActivity) f.getActivity();
		// Batch mode shows the row checkboxes and selectAll, and the batch action buttons are
		// found by their view tags.
		a.findViewById(R.id.img_title_batch).performClick();
		((CheckBox) f.view.findViewById(R.id.selectAll)).setChecked(true);
		// a batch 改派 names nobody: the server refuses it, and the row stays listed
		f.view.findViewWithTag("BATCH.APPROVE").performClick();
		AlertDialog t = approveDialog();
		t.findViewById(R.id.transferbtn).performClick();
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("请选择人员");
		BaseFragement again = openList(main, "WK01");
		waitUntil(() -> again.getData().size() == 1);
		// f still has its row ticked from selectAll, so the second batch approval acts on it
		// without ticking again.
		f.view.findViewWithTag("BATCH.APPROVE").performClick();
		// switching 整改 back to 批准 leaves the rows as picked
		AlertDialog d = approveDialog();
		d.findViewById(R.id.rectificationbtn).performClick();
		d.findViewById(R.id.apbtn).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("批准成功");
		waitUntil(() -> f.getData().isEmpty());
		// the one custom button of the list takes the title's "更多" place and opens its linked menu
		TextView more = (TextView) a.findViewById(R.id.img_title_more);
		assertEquals("已办", more.getText().toString());
		more.performClick();
		// next(a) is the activity started from a. list waits for its fragment and adapter, and
		// getMenuVO confirms that it is WK_DONE.
		BaseFragement done = list((AbstractFragmentActivity) next(a));
		waitUntil(() -> done.getData().size() == 1);
		assertEquals("WK_DONE", done.getMenuVO().getPk_billtype());
		assertEquals("BX2026120003", head(done.getData().get(0), "vbillno"));
	}

	/**
	 * Batch-approves one ticked bill of 4A01M while checking that the others keep their status,
	 * then batch-deletes another bill.
	 */
	@Test
	public void j19BatchApproveAndDeleteSelectedRows() throws Exception {
		BaseFragement f = openList(login(), "4A01M");
		waitUntil(() -> f.getData().size() == 3);
		f.getActivity().findViewById(R.id.img_title_batch).performClick();
		// in a bill list a batch approval takes the bill picked, and only that one
		((CheckBox) f.mListView.getAdapter().getView(3, null, f.mListView).findViewById(R.id.select)).setChecked(true);
		f.view.findViewWithTag("BATCH.APPROVE").performClick();
		approveDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("批准成功");
		waitUntil(() -> f.getData().size() == 3 && Integer.valueOf(2).equals(head(f.getData().get(2), "ibillstatus")));
		assertEquals(-1, head(f.getData().get(0), "ibillstatus"));
		// Position 1 is row 0, 4A0101. After the batch delete, two rows remain and 4A0102 becomes
		// the first.
		View row = f.mListView.getAdapter().getView(1, null, f.mListView);
		((CheckBox) row.findViewById(R.id.select)).setChecked(true);
		f.view.findViewWithTag("BATCH.DELETE").performClick();
		waitToast("批量处理成功");
		waitUntil(() -> f.getData().size() == 2);
		assertEquals("4A0102", head(f.getData().get(0), "PK"));
	}

	/**
	 * Opens the work item's card by a row click and checks the bill, detail and flow text in its
	 * recycler. It then opens 审批流程 from 更多 to check the history list and the flow chart.
	 */
	@Test
	public void j21WorkItemCardWithBillAndFlow() throws Exception {
		BaseFragement f = openList(login(), "WK01");
		waitUntil(() -> f.getData().size() == 1);
		// Position 1 with a null view is the first data row, matching the row + 1 offset that
		// longPress uses.
		f.mListView.getOnItemClickListener().onItemClick(f.mListView, null, 1, 0);
		final CardGroupRecyclerActivity card = waitNext(f.getActivity());
		waitUntil(() -> card.findViewById(R.id.recyclerView) != null && ((RecyclerView) card.findViewById(R.id.recyclerView)).getAdapter() != null);
		RecyclerView rv = (RecyclerView) card.findViewById(R.id.recyclerView);
		// RecyclerView creates item views only during layout, so an exact tall measure and layout
		// binds the items before texts() reads them.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 8000);
		String shown = texts(rv, new StringBuilder()).toString();
		// The failure message includes all the collected text, joined by '|' in texts(), to show
		// what was actually there.
		for (String t : new String[] { "BX2026120003", "采购办公用品", "打印纸", "流程", "张经理", "提交" })
			assertTrue(t + " in " + shown, shown.contains(t));
		// history and flow chart: "更多" → 审批流程
		card.findViewById(R.id.img_title_more).performClick();
		AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence[] items = shadowOf(more).getItems();
		// 审批流程 is expected as the last entry of the menu, so its index is taken from the item
		// count.
		assertEquals("审批流程", items[items.length - 1].toString());
		shadowOf(more).clickOnItem(items.length - 1);
		LinkApproveActivity la = next(card);
		assertEquals(1, ((ListView) la.findViewById(R.id.frg_list)).getAdapter().getCount());
		// The flow chart is loaded into the WebView as HTML holding an inline base64 PNG, and the
		// shadow keeps the last loaded data for this check.
		String img = shadowOf((WebView) la.findViewById(R.id.wfimagewebview)).getLastLoadDataWithBaseURL().data;
		assertTrue(img.startsWith("<img src=\"data:image/png;base64,iVBOR"));
	}
}
