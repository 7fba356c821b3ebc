/*
 * Checks TrolleyMan's bookkeeping directly on hand-built goods, then two screen rules: goods of
 * different sale orgs or customers can't be confirmed together, and the class tab needs a sale org
 * before search or customer. resetMall runs before each test, so no trolley state carries over
 * from MallJobsTest.
 */
package hd.merp.mobileapp;

import static hd.merp.mobileapp.MallJobsTest.row;
import static org.junit.Assert.*;

import android.view.View;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import hd.merp.muap.R;
import hd.vo.muap.pub.MaterialHVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.TrolleyMan;

/** The rules the mall jobs rest on: the trolley's sums, one org + customer per order, required choices. */
public class MallRulesTest extends AppTestBase {

	@Before
	public void clearTrolley() throws Exception {
		MallJobsTest.resetMall();
	}


	/**
	 * Builds goods for the given org, customer and material with the box as sale and assist unit,
	 * 24 bottles a box at 2.0; boxes may be null, which makes a row the trolley leaves out of the
	 * selection.
	 */
	static MaterialVO goods(String org, String cust, String mat, Double boxes) {
		MaterialHVO h = new MaterialHVO();
		h.setPk_org(org);
		h.setPk_customer(cust);
		h.setPk_material(mat);
		h.setCsaleunitid_name("箱");
		h.setCastunitid_name("箱");
		h.setCastunitid("XIANG");
		h.setMeasdoc_name("瓶");
		h.setNastnum(boxes);
		h.setHsl(24.0);
		h.setNprice(2.0);
		MaterialVO vo = new MaterialVO();
		vo.setHeadvo(h);
		return vo;
	}

	@Test
	public void trolleyCountsBoxesAndPricesByQuotingUnit() {
		MaterialVO a = goods("O1", "C1", "M1", 2.0), none = goods("O1", "C1", "M2", null);
		TrolleyMan.add(a, true);
		TrolleyMan.add(none, true);
		TrolleyMan.add(goods("O1", "C1", "M1", 5.0), true);
		// The key is org, customer and material joined with nothing between them.
		assertEquals("O1C1M1", TrolleyMan.getKey(a));
		assertEquals(2, TrolleyMan.getAllMaterial().size());
		// the same org + customer + goods keeps its first count; a row without boxes is left out
		assertEquals(1, TrolleyMan.getAllSelectedMaterial().size());
		assertEquals(2.0, TrolleyMan.getMaterialAssistVO(a).getPakagenum(), 0);
		View card = View.inflate(app, R.layout.mall_shopping_multigroup, null);
		// With totalnum 10.0 and no quoting unit: 10.0 × 2.0 = 20.0.
		TrolleyMan.getMaterialAssistVO(a).setTotalnum(10.0);
		TrolleyMan.getAllSelectedMaterial().get(0).getHeadvo().setCqtunitid(null);
		TrolleyMan.calcTotalMoney(card);
		// priced by the main quantity unless the quoting unit is the box
		assertEquals("¥20.0", ((android.widget.TextView) card.findViewById(R.id.tv_total)).getText().toString());
		// The quoting unit XIANG matches castunitid, and the total becomes 2.0 boxes × 24 × 2.0 =
		// 96.0.
		TrolleyMan.getAllSelectedMaterial().get(0).getHeadvo().setCqtunitid("XIANG");
		TrolleyMan.calcTotalMoney(card);
		assertEquals("¥96.0", ((android.widget.TextView) card.findViewById(R.id.tv_total)).getText().toString());
		// Clearing the selection also empties the held goods.
		TrolleyMan.clearSelectedMaterial();
		assertEquals(0, TrolleyMan.getAllMaterial().size());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void goodsOfTwoOrgsOrCustomersAreNotOrderedTogether() throws Exception {
		List<Map> saved = MallJobsTest.serverTrolley(server);
		// Two saved rows with the same customer and different orgs, so they form two groups.
		String[][] rows = { { "ORG01", "CU01", "M001", "CAR1" }, { "ORG02", "CU01", "M003", "CAR2" } };
		for (String[] r : rows) {
			Map m = new HashMap();
			m.put("cuserid", "U001");
			m.put("pk_saleorg", r[0]);
			m.put("pk_customer", r[1]);
			m.put("pk_material", r[2]);
			m.put("pk_cardata", r[3]);
			m.put("nastnum", 1.0);
			saved.add(m);
		}
		View tv = tab(login(), "购物车");
		final RecyclerView list = (RecyclerView) tv.findViewById(R.id.material_list);
		// Each of the two groups shows a header and one goods row.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
		// Rows 1 and 3 are the goods rows of the two groups.
		row(list, 1).findViewById(R.id.rselect).performClick();
		row(list, 3).findViewById(R.id.rselect).performClick();
		assertEquals(2, TrolleyMan.getAllSelectedMaterial().size());
		tv.findViewById(R.id.confirm).performClick();
		assertEquals("请选择相同销售组织和客户的物料", toast());
	}

	@Test
	public void classTabAsksForOrgAndCustomerFirst() throws Exception {
		View v = tab(login(), "分类");
		v.findViewById(R.id.search).performClick();
		// Without a sale org, search and customer each refuse with their own toast.
		assertEquals("请选择销售组织！", toast());
		v.findViewById(R.id.customer).performClick();
		assertEquals("请先选择销售组织", toast());
	}
}
