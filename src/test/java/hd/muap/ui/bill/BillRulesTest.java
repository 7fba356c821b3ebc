/*
 * Checks the rules the bill jobs rely on. It tests which activity class PubTools.getIntentClass
 * picks from a menu's code, UI style and show style, how the leave template's edit formulas
 * recompute fields, and how a save is refused for an empty required field or for a bill the server
 * has since had committed. screen() builds a bare MenuVO for the mapping; the other tests reuse
 * the BillScreens gestures and check toasts.
 */
package hd.muap.ui.bill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.haibin.calendarviewproject.PersonScheduleActivity;

import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.bill.v4.BaseFragmentActivity;
import hd.vo.muap.approve.MApproveVO;
import hd.vo.muap.pub.MenuVO;

/** The rules the bill jobs rest on: screen per menu kind, card formulas, required fields, server errors. */
public class BillRulesTest extends BillScreens {

	/**
	 * Only the menu code, UI style and show style are set, and getIntentClass gets null as its
	 * second argument.
	 */
	static Class<?> screen(String menucode, String uistyle, String showstyle) {
		MenuVO m = new MenuVO();
		m.setMenucode(menucode);
		m.setUistyle(uistyle);
		m.setShowstyle(showstyle);
		return PubTools.getIntentClass(m, null);
	}

	@Test
	public void intentClassPerMenuKind() {
		assertEquals(BaseFragmentActivity.class, screen("4A01M", "B", null));
		assertEquals(BaseFragmentActivity.class, screen("4B01M", "C", null));
		assertEquals(BaseFragmentActivity.class, screen("RPT01", "R", null));
		assertEquals(BaseFragmentActivity.class, screen("RPT02", "R-T", null));
		assertEquals(BaseFragmentActivity.class, screen("RPT03", "R-M", null));
		assertEquals(BaseFragmentActivity.class, screen("WEB01", "WEB-about:blank", null));
		assertEquals(BaseFragmentActivity.class, screen("WK01", null, null));
		assertEquals(MallGoodsActivity.class, screen("MALL01", "MALL", null));
		assertEquals(PersonScheduleActivity.class, screen("SCH01", "SCHEDULE", null));
		// With the same style "B", menu 020103 gets CardMallActivity while 4A01M gets
		// BaseFragmentActivity, so the menu code also decides.
		assertEquals(CardMallActivity.class, screen("020103", "B", null));
		assertEquals(CardMallActivity.class, screen("M01", "B-M", null));
		// With show style CARD, the card classes are chosen by the UI style: C and B-C give
		// CardListActivity, B-D the dialog card, and B the plain card.
		assertEquals(CardListActivity.class, screen("M02", "C", "CARD"));
		assertEquals(CardListActivity.class, screen("M03", "B-C", "CARD"));
		assertEquals(CardActivityDialog.class, screen("M04", "B-D", "CARD"));
		assertEquals(CardActivity.class, screen("M05", "B", "CARD"));
	}

	/** Edit formulas of the leave template run as the user edits; conditional required on save. */
	@Test
	public void cardFormulas() throws Exception {
		final BaseFragmentActivity a = list(login(), "业务", "4B01M", 1);
		click(a, R.id.img_title_right);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		CardListActivity c = (CardListActivity) card(a);
		pick(item(c, "pk_psndoc"), "P02");// vphone->$def1
		assertEquals("13900000002", item(c, "vphone").getValueObject());
		date(item(c, "dstart"), 2026, 12, 30);
		type(item(c, "ndays"), "3");// dend->dateAdd(dstart,ndays-1,"D");nhours->ndays*8
		// Start 2026-12-30 and 3 days give dend = 12-30 plus (3-1) days = 2027-01-01, and nhours =
		// 3*8 = 24.0.
		assertEquals("2027-01-01", item(c, "dend").getValueObject());
		assertEquals(24.0, item(c, "nhours").getValueObject());
		choose(item(c, "vleavetype"), "事假");// vreason: iif(equal(vleavetype,"事假"),"Y","N")
		click(c, R.id.save);
		// Choosing 事假 makes the reason required, so the save is refused and the card stays open.
		assertEquals("字段 【原因】 不能为空！", toast());
		assertFalse(c.isFinishing());
		click(c, R.id.bodyaddline);
		CardActivity line = card(c);
		type(item(line, "nhours"), "8.04");// nhours->round(nhours,1);vnote->iif(bigger(nhours,8),"含加班","")
		// 8.04 rounds to one decimal as 8.0, which is not bigger than 8, so vnote is empty; 9 is
		// bigger and gives 含加班.
		assertEquals(8.0, item(line, "nhours").getValueObject());
		assertEquals("", item(line, "vnote").getValueObject());
		type(item(line, "nhours"), "9");
		assertEquals("含加班", item(line, "vnote").getValueObject());
	}

	/** An empty required field blocks the save; a server refusal is shown and the card stays open. */
	@Test
	public void saveRefusals() throws Exception {
		final BaseFragmentActivity a = list(login(), "业务", "4A01M", 3);
		click(a, R.id.img_title_right);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		CardActivity c = card(a);
		click(c, R.id.save);
		assertEquals("字段 【部门】 不能为空！", toast());
		assertFalse(c.isFinishing());
		// The first card is closed by hand before a new login and the second part.
		c.finish();
		final BaseFragmentActivity b = list(login(), "业务", "4B01M", 1);
		tap((ListView) b.findViewById(R.id.frg_list), 0);
		final CardActivity d = card(b);
		MApproveVO ap = new MApproveVO();// meanwhile the bill is committed elsewhere
		ap.setBillid("4B0101");
		ap.setPk_billtype("4B01");
		// Posting COMMITDISPATCH and then SAVE for bill 4B0101 commits it on the server, outside
		// the open card.
		HttpClientUtil.post(ap, "APWORK", "COMMITDISPATCH");
		HttpClientUtil.post(ap, "APWORK", "SAVE");
		click(d, R.id.save);
		// The refusal comes from the server's answer, so the test waits for the toast.
		waitUntil(() -> "单据已提交，不能修改".equals(toast()));
		assertFalse(d.isFinishing());
	}
}
