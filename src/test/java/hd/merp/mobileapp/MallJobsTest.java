/*
 * Walks the mall screens as a user would under Robolectric: choosing sale org and customer,
 * browsing goods classes, filling the trolley, saving it to the test server, asking prices, and
 * committing orders. The stored result is then read back from the server's private bills and
 * trolley fields by reflection. The shared helpers chain in a fixed order: org before customer,
 * class tab before goods list, trolley before price inquiry and order list. TrolleyMan and the
 * trolley screens keep static state across tests, so resetMall runs before each one.
 */
package hd.merp.mobileapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hd.merp.mallapp.TrolleyActivity;
import hd.merp.mallapp.TrolleyMultiGroupActivity;
import hd.merp.muap.R;
import hd.merp.server.ErpServer;
import hd.muap.ui.bill.CardActivity;
import hd.muap.ui.bill.CardListMallActivity;
import hd.muap.ui.bill.ListMallActivity;
import hd.muap.ui.bill.MallGoodsActivity;
import hd.muap.ui.bill.MallGoodsMultiGroupSearchActivity;
import hd.muap.ui.bill.MallGoodsSearchActivity;
import hd.muap.ui.bill.v4.BaseFragmentActivity;
import hd.vo.muap.pub.MenuVO;
import hd.muap.ui.bill.MallTrolleyConfirmActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.SearchDialog;
import hd.muap.ui.view.UIRefPane;
import hd.vo.muap.pub.BillVO;
import hd.muap.pub.adapter.MaterialListAdpator;
import hd.muap.ui.view.LinnearListView;
import hd.vo.muap.pub.TrolleyMan;

/** The mall jobs (J25-J33) as a user goes them. */
public class MallJobsTest extends AppTestBase {

	/**
	 * Idling the main looper first lets screens left over from the previous test draw their last
	 * frame before the trolley they show is emptied.
	 */
	@Before
	public void clearTrolley() throws Exception {
		// the screens of the test before draw their last frame on the goods they show
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		resetMall();
	}

	/** Empties the trolley; the trolley screens keep the first user's buttons in static fields. */
	static void resetMall() throws Exception {
		TrolleyMan.clear();
		// Each of the three classes must declare both static fields; if one is missing,
		// getDeclaredField throws NoSuchFieldException and the test fails before it starts.
		for (Class<?> c : new Class<?>[] { TrolleyMultiGroupActivity.class, TrolleyActivity.class, MallTrolleyView.class }) {
			Field f = c.getDeclaredField("loadbtnflag");
			f.setAccessible(true);
			f.set(null, false);
			f = c.getDeclaredField("btnListVO");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@SuppressWarnings("rawtypes")
	Map bills() throws Exception {
		// Reads the server's private bills map by reflection; its values are bill maps with headVO
		// and bodyVOsMap entries, keyed by bill pk as bill() uses.
		Field f = ErpServer.class.getDeclaredField("bills");
		f.setAccessible(true);
		return (Map) f.get(server);
	}

	@SuppressWarnings("rawtypes")
	Map bill(String pk) throws Exception {
		// Returns null when no bill with that pk is stored.
		return (Map) bills().get(pk);
	}

	/** The trolley rows the server holds. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static List<Map> serverTrolley(ErpServer server) throws Exception {
		// The field's own list is returned, so MallRulesTest can add rows to it directly before
		// the trolley tab loads.
		Field f = ErpServer.class.getDeclaredField("trolley");
		f.setAccessible(true);
		return (List<Map>) f.get(server);
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void homePageGoodsIntoTrolley() throws Exception {
		// Org and customer are picked before the home tab is used, so the goods added there fall
		// into that org and customer's group.
		MainActivity main = login("zhang", "123456");
		goodsClasses(main, "示例集团总部", "华联超市");
		View home = tab(main, "首页");
		final LinnearListView list = (LinnearListView) home.findViewById(R.id.material_list);
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
		MaterialListAdpator ad = (MaterialListAdpator) list.getAdapter();
		assertEquals(5, ad.getCount());
		// 洗洁精 steps by the scale its data sets, 0.5
		View row = list.getChildAt(4);
		row.findViewById(R.id.add).performClick();
		row.findViewById(R.id.add).performClick();
		row.findViewById(R.id.minus).performClick();
		assertEquals(1, TrolleyMan.getAllSelectedMaterial().size());
		assertEquals(0.5, TrolleyMan.getMaterialAssistVO(TrolleyMan.getAllSelectedMaterial().get(0)).getPakagenum(), 0);
		// One add on row 0 puts 1 box of it in the trolley as well.
		list.getChildAt(0).findViewById(R.id.add).performClick();
		// the goods show in the trolley tab's group of the sale org and customer and are ordered
		// as the home list showed them: 0.5 box of 6 at 12.0, 1 box of 24 at 1.8
		View tv = tab(main, "购物车");
		final RecyclerView saved = (RecyclerView) tv.findViewById(R.id.material_list);
		// Three items are the group header plus the two goods; names() writes a lone | for the
		// header, which has no materialname view.
		waitUntil(() -> saved.getAdapter() != null && saved.getAdapter().getItemCount() == 3);
		assertEquals("|洗洁精,矿泉水,", names(saved));
		assertEquals("￥1.8", ((TextView) list.getChildAt(0).findViewById(R.id.materialprice)).getText().toString());
		tv.findViewById(R.id.confirm).performClick();
		Map[] o = commit(next(main));
		// 79.2 = 0.5 box × 6 × 12.0 (36.0) + 1 box × 24 × 1.8 (43.2).
		assertEquals("ORG01,CU01,79.2", o[0].get("pk_saleorg") + "," + o[0].get("pk_customer") + "," + o[0].get("ntotalorigmny"));
		// Body row 0 is 洗洁精: 0.5 box × 6 = 3.0 units, and 3.0 × 12.0 = 36.0.
		assertEquals("3.0,12.0,36.0", o[1].get("nnum") + "," + o[1].get("nprice") + "," + o[1].get("norigtaxmny"));
	}

	/** Checks the radio button of `group` whose text is `name`. */
	static void check(View root, int group, String name) {
		ViewGroup g = (ViewGroup) root.findViewById(group);
		// Every child whose text matches gets checked; if none matches, the group is left as it
		// was.
		for (int i = 0; i < g.getChildCount(); i++)
			if (((TextView) g.getChildAt(i)).getText().toString().equals(name))
				((RadioButton) g.getChildAt(i)).setChecked(true);
	}

	/** Picks the row showing `name` in the SearchDialog now open and confirms. */
	void pick(String name) throws Exception {
		// The dialog must be both the latest one and showing before its list is read.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SearchDialog && ShadowDialog.getLatestDialog().isShowing());
		SearchDialog d = (SearchDialog) ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.searchList);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter to read its extra2 text; every matching row
			// is clicked, not only the first.
			View v = lv.getAdapter().getView(i, null, lv);
			if (((TextView) v.findViewById(R.id.spinner_listitem_extra2)).getText().toString().equals(name))
				lv.performItemClick(v, i, i);
		}
		// Confirms even when no row matched.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The HMA5 class tab with sale org and customer chosen, top class 食品饮料 open. */
	View goodsClasses(MainActivity main, String org, String cust) throws Exception {
		final View v = tab(main, "分类");
		final ViewGroup top = (ViewGroup) v.findViewById(R.id.tab_fun1);
		// The top class group must hold its two classes before org and customer are picked.
		waitUntil(() -> top.getChildCount() == 2);
		v.findViewById(R.id.saleorg).performClick();
		pick(org);
		// Idles the looper so the org pick is applied before the customer button is pressed; the
		// customer button refuses without an org, as MallRulesTest checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		v.findViewById(R.id.customer).performClick();
		// The current first top class view is kept so the wait below can tell the group was
		// rebuilt after the customer pick.
		final View old = top.getChildAt(0);
		pick(cust);
		waitUntil(() -> top.getChildCount() == 2 && top.getChildAt(0) != old);
		check(v, R.id.tab_fun1, "食品饮料");
		return v;
	}

	/** The goods list shown in the class tab once it holds `rows` rows (a list other than `old`). */
	RecyclerView goods(View v, final int rows, RecyclerView... old) throws Exception {
		final ViewFlipper f = (ViewFlipper) v.findViewById(R.id.vf_material);
		// Lists from earlier calls come in as old, so a stale list with the same row count is not
		// taken for the new one.
		final List<RecyclerView> not = java.util.Arrays.asList(old);
		// Waits until the flipper's current page holds a list that is not in old and has exactly
		// rows items.
		waitUntil(() -> f.getCurrentView() != null && !not.contains(f.getCurrentView().findViewById(R.id.material_list))
				&& ((RecyclerView) f.getCurrentView().findViewById(R.id.material_list)).getAdapter().getItemCount() == rows);
		return (RecyclerView) f.getCurrentView().findViewById(R.id.material_list);
	}

	/** Row `pos` of a goods list, laid out on a screen tall enough to show every row. */
	static View row(RecyclerView r, int pos) {
		// Measures and lays out the list at 480 by 20000 pixels so a holder is bound for every
		// position; without this, rows off screen have no view holder and
		// findViewHolderForAdapterPosition returns null.
		r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		r.layout(0, 0, 480, 20000);
		return r.findViewHolderForAdapterPosition(pos).itemView;
	}

	static String names(RecyclerView r) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r.getAdapter().getItemCount(); i++) {
			// A header row has no materialname view and adds a lone |; each goods row adds its
			// name and a comma, for example "|洗洁精,矿泉水,".
			TextView t = (TextView) row(r, i).findViewById(R.id.materialname);
			sb.append(t == null ? "|" : t.getText() + ",");
		}
		return sb.toString();
	}

	@Test
	public void pickOrgCustomerAndBrowseClasses() throws Exception {
		View v = goodsClasses(login(), "示例集团总部", "华联超市");
		assertEquals("ORG01", ClientEnvironment.getInstance().getMainorgVO().getPk());
		assertEquals("CU01", ClientEnvironment.getInstance().getCustVO().getPk());
		// The list first shown has no rows; frequentlyBoughtAddReorderRemove keeps this same list
		// as the 我常购买 list.
		goods(v, 0);
		check(v.findViewById(R.id.vf_topclass), R.id.tab_fun2, "饮料");
		RecyclerView r = goods(v, 2);
		assertEquals("矿泉水,橙汁,", names(r));
		row(r, 0).findViewById(R.id.add).performClick();
		// Adding from the class tab's list fills TrolleyMan just as the home list does.
		assertEquals(1, TrolleyMan.getAllSelectedMaterial().size());
		// a customer search that finds no customer of the org leaves the pick list empty
		v.findViewById(R.id.customer).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SearchDialog && ShadowDialog.getLatestDialog().isShowing());
		SearchDialog d = (SearchDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.searchText)).setText("无此客户");
		d.findViewById(R.id.searchbtn).performClick();
		// The dialog taken right after the search click is the busy one; waiting for it to close
		// and then idling lets the empty result reach the pick list.
		android.app.Dialog busy = ShadowDialog.getLatestDialog();
		waitUntil(() -> !busy.isShowing());
		waitIdle();
		assertEquals(0, ((ListView) d.findViewById(R.id.searchList)).getAdapter().getCount());
	}

	@Test
	public void frequentlyBoughtAddReorderRemove() throws Exception {
		View v = goodsClasses(login(), "示例集团总部", "华联超市");
		View classes = v.findViewById(R.id.vf_topclass);
		// Kept so that later goods() calls skip this list.
		RecyclerView common = goods(v, 0);
		check(classes, R.id.tab_fun2, "饮料");
		RecyclerView r = goods(v, 2);
		// materialcommon adds the goods to 我常购买; the toast is reset between the two adds so the
		// second wait sees a fresh 加入成功.
		row(r, 0).findViewById(R.id.materialcommon).performClick();
		waitUntil(() -> "加入成功".equals(toast()));
		ShadowToast.reset();
		row(r, 1).findViewById(R.id.materialcommon).performClick();
		waitUntil(() -> "加入成功".equals(toast()));
		check(classes, R.id.tab_fun2, "我常购买");
		// Passing common and r makes goods() wait for a freshly built 我常购买 list.
		common = goods(v, 2, common, r);
		assertEquals("矿泉水,橙汁,", names(common));
		// The order dialog of the second row gets 0, which moves 橙汁 to the top.
		row(common, 1).findViewById(R.id.showorder).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.item_component)).setText("0");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "修改成功".equals(toast()));
		assertEquals("橙汁,矿泉水,", names(common));
		// Switching to 饮料 and back rebuilds the list, and the new order must survive the rebuild.
		check(classes, R.id.tab_fun2, "饮料");
		check(classes, R.id.tab_fun2, "我常购买");
		common = goods(v, 2, common, r);
		assertEquals("橙汁,矿泉水,", names(common));
		// Removing the first row leaves only 矿泉水, both in the current list and after the next
		// rebuild.
		row(common, 0).findViewById(R.id.materialdelcommon).performClick();
		waitUntil(() -> "移除成功".equals(toast()));
		assertEquals("矿泉水,", names(common));
		check(classes, R.id.tab_fun2, "饮料");
		check(classes, R.id.tab_fun2, "我常购买");
		assertEquals("矿泉水,", names(goods(v, 1, common, r)));
		// another top class and back: the class's 我常购买 list is shown again
		ViewFlipper f = (ViewFlipper) v.findViewById(R.id.vf_material);
		// The page shown now is kept so the wait can tell that 日用百货 replaced it.
		View shown = f.getCurrentView();
		check(v, R.id.tab_fun1, "日用百货");
		waitUntil(() -> f.getCurrentView() != shown);
		check(v, R.id.tab_fun1, "食品饮料");
		assertEquals("矿泉水,", names((RecyclerView) f.getCurrentView().findViewById(R.id.material_list)));
	}

	@Test
	public void searchGoodsOfTheChosenOrg() throws Exception {
		MainActivity main = login();
		View v = goodsClasses(main, "示例集团总部", "华联超市");
		v.findViewById(R.id.search).performClick();
		// The search screen gets the chosen org's pk in the MAINORG extra.
		MallGoodsMultiGroupSearchActivity search = next(main);
		assertEquals("ORG01", search.getIntent().getStringExtra("MAINORG"));
		waitUntil(() -> search.findViewById(R.id.material_list) != null);
		final RecyclerView r = (RecyclerView) search.findViewById(R.id.material_list);
		// All five goods of the org show before the filter is typed.
		waitUntil(() -> r.getAdapter() != null && r.getAdapter().getItemCount() == 5);
		type(search, R.id.search, "橙");
		waitUntil(() -> r.getAdapter().getItemCount() == 1);
		assertEquals("橙汁,", names(r));
		row(r, 0).findViewById(R.id.add).performClick();
		// M002 is 橙汁's material pk, the one goods left after typing 橙.
		assertEquals("M002", TrolleyMan.getAllSelectedMaterial().get(0).getHeadvo().getPk_material());
		click(search, R.id.img_title_more);
		TrolleyMultiGroupActivity trolley = next(search);
		// The trolley opened from the search is marked as coming from HMA5, the class tab.
		assertEquals("HMA5", trolley.getIntent().getStringExtra("FROM"));
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void trolleySaveReloadAndDelete() throws Exception {
		MainActivity main = login();
		View v = goodsClasses(main, "示例集团总部", "华联超市");
		check(v.findViewById(R.id.vf_topclass), R.id.tab_fun2, "饮料");
		RecyclerView r = goods(v, 2);
		row(r, 0).findViewById(R.id.add).performClick();
		row(r, 1).findViewById(R.id.add).performClick();
		v.findViewById(R.id.confirm).performClick();
		TrolleyMultiGroupActivity trolley = next(main);
		final RecyclerView list = (RecyclerView) trolley.findViewById(R.id.material_list);
		// Two goods plus one group header make three rows.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		// img_title_more toggles the list between the header alone and the full list: 3, then 1,
		// then 3 again.
		click(trolley, R.id.img_title_more);
		assertEquals(1, list.getAdapter().getItemCount());
		click(trolley, R.id.img_title_more);
		assertEquals(3, list.getAdapter().getItemCount());
		click(trolley, R.id.tempcarsave);
		waitUntil(() -> "暂存成功".equals(toast()));
		// Saving stores one server row per goods, two here, with the group's customer.
		assertEquals(2, serverTrolley(server).size());
		assertEquals("CU01", serverTrolley(server).get(0).get("pk_customer"));
		// a new session: the trolley tab lists what the server holds
		TrolleyMan.clear();
		View tv = tab(main, "购物车");
		final RecyclerView saved = (RecyclerView) tv.findViewById(R.id.material_list);
		waitUntil(() -> saved.getAdapter() != null && saved.getAdapter().getItemCount() == 3);
		assertEquals("|矿泉水,橙汁,", names(saved));
		// Row 1 is 矿泉水; it is selected, and delete on the header row removes only the selected
		// goods from the server, leaving M002.
		row(saved, 1).findViewById(R.id.rselect).performClick();
		row(saved, 0).findViewById(R.id.delete).performClick();
		waitUntil(() -> "删除成功".equals(toast()));
		assertEquals(1, serverTrolley(server).size());
		assertEquals("M002", serverTrolley(server).get(0).get("pk_material"));
		// shown again, the class tab draws the goods from the trolley and the trolley tab lists
		// what was added since
		tab(main, "分类");
		// r is still the class tab's 饮料 list, so row 0 puts 矿泉水 back, and it is listed after 橙汁.
		row(r, 0).findViewById(R.id.add).performClick();
		tab(main, "购物车");
		waitUntil(() -> "|橙汁,矿泉水,".equals(names(saved)));
		assertEquals("1.0", ((TextView) row(saved, 2).findViewById(R.id.num)).getText().toString());
		// the tab's own bar totals what is picked, as the class tab's bar does
		assertEquals("1.0/¥45.6|1.0/¥45.6", ((TextView) tv.findViewById(R.id.totalnum)).getText() + "/" + ((TextView) tv.findViewById(R.id.tv_total)).getText()
				+ "|" + ((TextView) v.findViewById(R.id.totalnum)).getText() + "/" + ((TextView) v.findViewById(R.id.tv_total)).getText());
	}

	/** The trolley screen opened from the class tab with `boxes` boxes of each of the first `n` drinks. */
	TrolleyMultiGroupActivity trolleyWithDrinks(MainActivity main, String cust, int n, int boxes) throws Exception {
		View v = goodsClasses(main, "示例集团总部", cust);
		check(v.findViewById(R.id.vf_topclass), R.id.tab_fun2, "饮料");
		RecyclerView r = goods(v, 2);
		for (int i = 0; i < n * boxes; i++)
			row(r, i / boxes).findViewById(R.id.add).performClick();
		v.findViewById(R.id.confirm).performClick();
		TrolleyMultiGroupActivity trolley = next(main);
		final RecyclerView list = (RecyclerView) trolley.findViewById(R.id.material_list);
		// n goods plus the group header.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n + 1);
		return trolley;
	}

	/** Asks the prices with the order type and transport the dialog proposes, or with order type row `type`. */
	void findPrice(Activity trolley, final double price, int... type) throws Exception {
		// The findprice button is awaited visible before it is clicked.
		waitUntil(() -> trolley.findViewById(R.id.findprice).getVisibility() == View.VISIBLE);
		click(trolley, R.id.findprice);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.head_cardlayout) != null);
		waitIdle();
		// With no type given the loop is skipped and the dialog's proposed order type and
		// transport stand; each given row t is chosen on the dialog's first UIRefPane by calling
		// its item listener directly.
		for (int t : type) {
			UIRefPane ref = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), UIRefPane.class).get(0);
			ref.requestFocus();
			ref.getOnItemClickListener().onItemClick(null, ref.getAdapter().getView(t, null, null), t, t);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// Polls the first selected goods until its head price equals price; the Double is unboxed,
		// so this compares values.
		waitUntil(() -> TrolleyMan.getAllSelectedMaterial().get(0).getHeadvo().getNprice() != null
				&& TrolleyMan.getAllSelectedMaterial().get(0).getHeadvo().getNprice() == price);
	}

	@Test
	public void priceInquiryByOrderType() throws Exception {
		TrolleyMultiGroupActivity trolley = trolleyWithDrinks(login(), "华联超市", 1, 1);
		// With the proposed order type, 华联超市's 矿泉水 prices at 1.8 with a policy price of 1.7.
		findPrice(trolley, 1.8);
		assertEquals(1.7, TrolleyMan.getAllSelectedMaterial().get(0).getHeadvo().getNpolicyprice(), 0);
		RecyclerView list = (RecyclerView) trolley.findViewById(R.id.material_list);
		waitUntil(() -> "普通订单,自提".equals(((TextView) row(list, 0).findViewById(R.id.other)).getText().toString()));
		// 促销订单 (rate 0.9): the order confirm prices as the inquiry did
		findPrice(trolley, 1.62, 1);
		click(trolley, R.id.confirm);
		final MallTrolleyConfirmActivity confirm = next(trolley);
		waitUntil(() -> confirm.getCurrentVO() != null && ((BillVO) confirm.getCurrentVO()).getTableVO("body") != null);
		// The confirm screen's body price must equal the price the inquiry gave.
		assertEquals(1.62, ((BillVO) confirm.getCurrentVO()).getTableVO("body")[0].get("nprice"));
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void confirmOrderOverCreditAfterAsking() throws Exception {
		// 11 boxes for 街角便利店, whose pk is CU02.
		TrolleyMultiGroupActivity trolley = trolleyWithDrinks(login(), "街角便利店", 1, 11);
		findPrice(trolley, 1.9);
		click(trolley, R.id.confirm);
		final MallTrolleyConfirmActivity confirm = next(trolley);
		assertEquals("CU02", confirm.getIntent().getStringExtra("MAINCUST"));
		waitUntil(() -> confirm.getCurrentVO() != null);
		click(confirm, R.id.commit);
		// The wait also checks the positive button's text, so no other dialog is taken for the ask
		// dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& "继续".equals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// 501.6 = 11 boxes × 24 × 1.9, which is over the limit of 500.0.
		assertTrue(InvoiceJobsTest.text(ask.getWindow().getDecorView()).contains("订单金额501.6超出客户信用额度500.0"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "保存成功".equals(toast()));
		Map order = null;
		// Scans every stored bill for a head with customer CU02; if there are several, the last
		// match wins.
		for (Object b : bills().values())
			if ("CU02".equals(((Map) ((Map) b).get("headVO")).get("pk_customer")))
				order = (Map) ((Map) b).get("headVO");
		assertNotNull(order);
		// After 继续 the order is saved at the full amount despite the credit limit.
		assertEquals(501.6, Double.parseDouble(order.get("ntotalorigmny").toString()), 0.001);
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void signForReceipt() throws Exception {
		final BaseFragmentActivity list = open(login(), "业务", "MUJ00309M");
		waitUntil(() -> list.findViewById(R.id.frg_list) != null && ((ListView) list.findViewById(R.id.frg_list)).getCount() >= 2);
		ListView lv = (ListView) list.findViewById(R.id.frg_list);
		// Taps list position 1, the second entry, to open its sign screen.
		lv.performItemClick(null, 1, 1);
		final CardListMallActivity sign = waitNext(list);
		waitUntil(() -> sign.findViewById(R.id.material_list) != null && ((ViewGroup) sign.findViewById(R.id.material_list)).getChildCount() == 2);
		ViewGroup rows = (ViewGroup) sign.findViewById(R.id.material_list);
		// received 10 and 5: above the received amount, then 0, are refused
		for (String[] t : new String[][] { { "11", "退换数量不应大于已收数量" }, { "0", "输入数量不能为0" }, { "3", "保存成功" } }) {
			for (int i = 0; i < 2; i++) {
				EditText n = (EditText) rows.getChildAt(i).findViewById(R.id.assnum);
				n.requestFocus();
				n.setText(i == 0 ? t[0] : "4");
			}
			click(sign, R.id.confirm);
			waitUntil(() -> t[1].equals(toast()));
		}
		List body = (List) ((Map) bill("433101").get("bodyVOsMap")).get("body");
		Map b0 = (Map) body.get(0);
		// The saved bill 433101 holds inputassnum 3.0 and 4.0, vbdef1 3.0 on row 0, and its
		// received 10.0 unchanged.
		assertEquals("3.0,4.0,3.0,10.0", b0.get("inputassnum") + "," + ((Map) body.get(1)).get("inputassnum") + "," + b0.get("vbdef1") + "," + b0.get("nassistnum"));
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void menuMallAndMallProductTab() throws Exception {
		MainActivity main = login();
		final MallGoodsActivity mall = open(main, "业务", "MALL01");
		// The mall's top class group must hold its two classes before one is chosen.
		waitUntil(() -> ((ViewGroup) mall.findViewById(R.id.tab_fun1)).getChildCount() == 2);
		check(mall.getWindow().getDecorView(), R.id.tab_fun1, "食品饮料");
		RecyclerView r = goods(mall.getWindow().getDecorView(), 2);
		assertEquals("矿泉水,橙汁,", names(r));
		row(r, 1).findViewById(R.id.add).performClick();
		assertEquals(1, TrolleyMan.getAllSelectedMaterial().size());
		click(mall, R.id.confirm);
		// The trolley is started for a result, which is handed back to the mall by hand below.
		assertEquals(TrolleyActivity.class.getName(), shadowOf(mall).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// 结算: the trolley hands OK back and the mall opens the order list; on its head row's card
		// the user picks sale org and customer
		TrolleyActivity trolley = next(mall);
		click(trolley, R.id.confirm);
		// Delivering the trolley's result code to the mall makes it open the order list.
		shadowOf(mall).receiveResult(trolley.getIntent(), shadowOf(trolley).getResultCode(), null);
		ListMallActivity order = waitNext(mall, ListMallActivity.class);
		head(order).performItemClick(null, 0, 0);
		final CardActivity card = next(order);
		waitUntil(() -> card.findViewById(R.id.edit_complet) != null && card.findViewById(R.id.edit_complet).getVisibility() == View.VISIBLE);
		pick(card.getBillData().getHeadItems()[2], "ORG01");// sale org
		pick(card.getBillData().getHeadItems()[3], "CU02");// customer
		click(card, R.id.edit_complet);
		// The card's result intent carries the sale org and customer picks back to the order list.
		shadowOf(order).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		// 1 box of 12 at 3.5
		Map[] o = commit(order);
		// 42.0 = 1 box × 12 × 3.5.
		assertEquals("CU02,42.0", o[0].get("pk_customer") + "," + o[0].get("ntotalorigmny"));
		assertEquals("12.0,3.5,42.0", o[1].get("nnum") + "," + o[1].get("nprice") + "," + o[1].get("norigtaxmny"));
		click(mall, R.id.search);
		final MallGoodsSearchActivity search = waitNext(mall, MallGoodsSearchActivity.class);
		waitUntil(() -> search.findViewById(R.id.material_list) != null && ((ListView) search.findViewById(R.id.material_list)).getChildCount() > 0);
		type(search, R.id.search, "橙");
		waitUntil(() -> ((ListView) search.findViewById(R.id.material_list)).getChildCount() == 1);
		// Finishing the mall empties TrolleyMan, and the 移动商城 tab then hosts a BusinessMallView.
		mall.finish();
		assertEquals(0, TrolleyMan.getAllMaterial().size());
		assertTrue(((ViewGroup) tab(main, "移动商城")).getChildAt(0) instanceof BusinessMallView);
	}

	/** The bill the server stored last (it lists it first). */
	@SuppressWarnings("rawtypes")
	Map last() throws Exception {
		// Takes the first value of the bills map, so it relies on the server's map listing the
		// newest bill first.
		return (Map) bills().values().iterator().next();
	}

	/** The head row list of the order list, once its head and rows are shown. */
	ListView head(final ListMallActivity order) throws Exception {
		// Waits for the commit button and for an adapter on the head list.
		waitUntil(() -> order.findViewById(R.id.commit) != null && ((ListView) order.findViewById(R.id.frg_list)).getAdapter() != null);
		return (ListView) order.findViewById(R.id.frg_list);
	}

	/** Commits the order list; returns the head and first row saved. */
	@SuppressWarnings("rawtypes")
	Map[] commit(ListMallActivity order) throws Exception {
		// head() is called only for its wait.
		head(order);
		click(order, R.id.commit);
		// Any toast ends the wait; the assert then requires it to be 保存成功.
		waitUntil(() -> toast() != null);
		assertEquals("保存成功", toast());
		// Returns the headVO and body row 0 of the newest stored bill.
		return new Map[] { (Map) last().get("headVO"), (Map) ((List) ((Map) last().get("bodyVOsMap")).get("body")).get(0) };
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void confirmButtonOpensOrderList() throws Exception {
		TrolleyMultiGroupActivity trolley = trolleyWithDrinks(login("zhang", "123456"), "华联超市", 1, 2);
		waitUntil(() -> trolley.findViewById(R.id.findprice).getVisibility() == View.VISIBLE);
		click(trolley, R.id.confirm);
		ListMallActivity order = next(trolley);
		MenuVO m = (MenuVO) order.getIntent().getSerializableExtra("menuVO");
		// The order list is opened with menu code M038 and function code 30.
		assertEquals("M038/30", m.getMenucode() + "/" + m.getFunccode());
		// no price inquiry first: the head takes the group's sale org and customer; 2 boxes of 24 at 1.8
		Map[] o = commit(order);
		assertEquals("ORG01,CU01,86.4", o[0].get("pk_saleorg") + "," + o[0].get("pk_customer") + "," + o[0].get("ntotalorigmny"));
		// 2 boxes × 24 = 48.0 units, and 48.0 × 1.8 = 86.4.
		assertEquals("48.0,1.8,86.4", o[1].get("nnum") + "," + o[1].get("nprice") + "," + o[1].get("norigtaxmny"));
	}
}
