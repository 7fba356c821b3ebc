/*
 * Checks what the invoice screens refuse: QR text and photos that are not invoices, incomplete
 * manual entry, and saving an invoice already in the wallet. Each test starts on the verification
 * screen through verify and expects an error toast with no further screen or change on the server.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.MenuVO;

/** Rules the invoice jobs rest on: what is not an invoice, incomplete manual entry, a duplicate. */
@Config(qualifiers = "h2000dp")
public class InvoiceRulesTest extends AppTestBase {

	/** The verification screen, as the wallet's tile opens it. */
	FpyzActivity verify() throws Exception {
		// Opens the screen with the same extras the wallet passes: the HMH60010 menu, its name as
		// title, and its buttons from BTNREG.
		login();
		MenuVO mv = PubTools.getMenuVO("HMH60010");
		return start(FpyzActivity.class, new Intent(app, FpyzActivity.class).putExtra("title", mv.getMenuname()).putExtra("menuVO", mv)
				.putExtra("btnListVO", (ButtonListVO) HttpClientUtil.post(mv, "BTNREG", "QUERY")));
	}

	@Test
	public void notAnInvoiceShowsServerError() throws Exception {
		FpyzActivity yz = verify();
		click(yz, R.id.scan_view);
		answer(yz, 15, new Intent().putExtra("result", "https://example.com/pay?id=1"));
		waitUntil(() -> toast().contains("不是发票二维码"));
		// a photo without any QR code
		File f = new File(app.getCacheDir(), "blank.jpg");
		// An all-black 200 by 200 JPEG, so the photo holds no QR code at all.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
		click(yz, R.id.album_view);
		answer(yz, 96, new Intent().setData(Uri.fromFile(f)));
		waitUntil(() -> toast().contains("未识别到发票二维码"));
		// Neither refusal may open a result screen.
		assertNull(shadowOf(yz).getNextStartedActivity());
	}

	@Test
	public void manualEntryNeedsEveryField() throws Exception {
		FpyzActivity yz = verify();
		click(yz, R.id.confirm);
		assertEquals("发票代码不能为空！", toast());
		type(yz, R.id.item_component, "044031900111");
		type(yz, R.id.item_component2, "12345678");
		click(yz, R.id.confirm);
		assertEquals("开票日期不能为空！", toast());
		type(yz, R.id.item_component3, "2026-12-01");
		click(yz, R.id.confirm);
		// An empty amount and an empty check code together are refused, before any server call.
		assertEquals("请输入金额或者校验码！", toast());
		assertNull(shadowOf(yz).getNextStartedActivity());
	}

	@Test
	public void duplicateInvoiceIsRefused() throws Exception {
		FpyzActivity yz = verify();
		click(yz, R.id.scan_view);
		answer(yz, 15, new Intent().putExtra("result", InvoiceJobsTest.QR2));
		FpsbResultActivity res = waitNext(yz, FpsbResultActivity.class);
		click(res, R.id.save);
		waitUntil(() -> ShadowToast.showedToast("发票87654321已在票夹中"));
		// The save is refused, so the default folder keeps only its seeded invoice.
		assertEquals(1, InvoiceJobsTest.defaultFolder());
	}
}
