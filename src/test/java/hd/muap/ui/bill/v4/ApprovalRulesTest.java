package hd.muap.ui.bill.v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hd.merp.mobileapp.AppTestBase;
import hd.merp.mobileapp.MainActivity;
import hd.merp.muap.R;
import hd.muap.ui.view.SearchDialog;
import hd.vo.muap.pub.BillVO;

/** Rules of J17–J19: the long-press menu by status and grant, confirmations, required targets, server messages. */
public class ApprovalRulesTest extends ApprovalSteps {

	@Test
	public void popupOffersTheActionsOfTheStatusThatAreGranted() throws Exception {
		MainActivity main = login();
		// a work item not approved (0) is offered for unapproval in its bill list
		BaseFragement wk = openList(main, "WK01");
		waitUntil(() -> wk.getData().size() == 1);
		shadowOf(longPress(wk, 0)).clickOnItem(0);
		AlertDialog d = approveDialog();
		d.findViewById(R.id.unapbtn).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("不批准成功");
		BaseFragement f = openList(main, "4A01M");
		waitUntil(() -> f.getData().size() == 3);
		String[][] offered = { { "提交", "删除" }, { "取消审批" }, { "取消审批" } };
		for (int i = 0; i < 3; i++)
			assertArrayEquals(offered[i], shadowOf(longPress(f, i)).getItems());
		// the order list grants no UNAPPROVE: an approved order offers nothing
		BaseFragement so = openList(main, "30M");
		waitUntil(() -> so.getData().size() > 0);
		AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, head(so.getData().get(0), "ibillstatus"));
		assertTrue(longPress(so, 0) == last);
	}

	@Test
	public void deleteAsksFirstAndCancelKeepsTheBill() throws Exception {
		BaseFragement f = openList(login(), "4A01M");
		waitUntil(() -> f.getData().size() == 3);
		shadowOf(longPress(f, 0)).clickOnItem(1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertArrayEquals(new CharSequence[] { "确定删除吗？" }, shadowOf(ask).getItems());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		refresh(f, 3);
		assertEquals("4A0101", head(f.getData().get(0), "PK"));
	}

	@Test
	public void transferAndAddApproverNeedAPersonAndBatchNeedsRows() throws Exception {
		BaseFragement f = openList(login(), "WK01");
		waitUntil(() -> f.getData().size() == 1);
		shadowOf(longPress(f, 0)).clickOnItem(0);
		AlertDialog d = approveDialog();
		d.findViewById(R.id.transferbtn).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("未选择转发人，不能审批");
		d.findViewById(R.id.addapproverbtn).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("未选择加签人，不能审批");
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		f.getActivity().findViewById(R.id.img_title_batch).performClick();
		f.view.findViewWithTag("BATCH.APPROVE").performClick();
		approveDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("未选择数据！");
		refresh(f, 1);
		// a person picked for one bill is not taken for the next: 4A0103's transfer person, then 4A0101 committed
		BaseFragement b = openList(login(), "4A01M");
		waitUntil(() -> b.getData().size() == 3);
		shadowOf(longPress(b, 2)).clickOnItem(1);
		d = approveDialog();
		d.findViewById(R.id.transferbtn).performClick();
		SearchDialog people = (SearchDialog) ShadowDialog.getLatestDialog();
		ListView lv = views(people.getWindow().getDecorView(), ListView.class).get(0);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(longPress(b, 0)).clickOnItem(0);
		selectDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("提交成功");
		shadowOf(longPress(b, 0)).clickOnItem(1);
		d = approveDialog();
		d.findViewById(R.id.transferbtn).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("未选择转发人，不能审批");
	}

	@Test
	public void serverMessagesReachTheUser() throws Exception {
		// li has no work item for the submitted bill: the server's refusal is shown
		BaseFragement f = openList(login("li", "123456"), "4A01M");
		waitUntil(() -> f.getData().size() == 3);
		shadowOf(longPress(f, 2)).clickOnItem(1);
		approveDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("当前用户没有该单据的待办");
		assertEquals(3, head(f.getData().get(2), "ibillstatus"));
		// over budget: "否" leaves the bill free
		shadowOf(longPress(f, 0)).clickOnItem(0);
		AlertDialog ask = selectDialog();
		assertTrue(texts(ask.getWindow().getDecorView(), new StringBuilder()).toString().contains("金额1200.0超出预算1000，是否继续提交？"));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		refresh(f, 3);
		assertEquals(-1, head(f.getData().get(0), "ibillstatus"));
	}
}

/** The user's steps on the list screens, shared with ApprovalJobsTest. */
abstract class ApprovalSteps extends AppTestBase {
	/** Main screen → 业务 tab → grid item of the menu → the list it opens, loaded. */
	BaseFragement openList(MainActivity main, String menucode) throws Exception {
		return list(open(main, "业务", menucode));
	}

	BaseFragement list(final AbstractFragmentActivity a) throws Exception {
		waitUntil(() -> a.curmenuVO != null && a.getCurrentFragment() instanceof BaseFragement && ((BaseFragement) a.getCurrentFragment()).mListView != null
				&& ((BaseFragement) a.getCurrentFragment()).mListView.getAdapter() != null);
		return (BaseFragement) a.getCurrentFragment();
	}

	/** Waits for a toast with this text (later toasts may cover it), then forgets the toasts shown. */
	void waitToast(String text) throws Exception {
		try {
			waitUntil(() -> ShadowToast.showedToast(text));
		} catch (AssertionError e) {
			assertEquals(text, toast());
		}
		ShadowToast.reset();
	}

	/** Waits for the approval dialog (layout approvedlg) to show. */
	AlertDialog approveDialog() throws Exception {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.apbtn) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static StringBuilder texts(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
			sb.append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), sb);
		return sb;
	}

	static Object head(Serializable row, String f) {
		return ((BillVO) row).getHeadVO().get(f);
	}

	/** Long press on a row: the popup menu's entries. */
	static AlertDialog longPress(BaseFragement f, int row) {
		f.mListView.getOnItemLongClickListener().onItemLongClick(f.mListView, null, row + 1, 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Pull-down refresh; waits until the server's rows are shown again. */
	void refresh(BaseFragement f, int rows) throws Exception {
		ShadowToast.reset();
		f.onBoRefresh();
		waitToast("查询成功,数据 " + rows + " 条");
	}

	/** Waits for the server's "SELECT…" question. */
	AlertDialog selectDialog() throws Exception {
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && "选择".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
