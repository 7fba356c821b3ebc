/*
 * Stands in for the ERP server's mall services (classes, goods, trolley, prices, orders): part of ErpServer.
 */
package hd.merp.server;

import static hd.merp.server.ErpServer.L;
import static hd.merp.server.ErpServer.R;
import static hd.merp.server.ErpServer.S;
import static hd.merp.server.ErpServer.head;
import static hd.merp.server.ErpServer.m;
import static hd.merp.server.ErpServer.map;
import static hd.merp.server.ErpServer.qb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "unchecked", "rawtypes" })
class Mall {

	static Object[] handle(ErpServer s, ErpServer.Req r) throws Exception {
		Map D = s.D, d = map(r.data);
		String a = r.act;
		switch (r.bt) {
		case "BASCLASS":
			return R("hd.vo.mall.basclass.MBasClassListVO", m("basClassVOs", D.get("classes")));
		case "MATERIAL":
			if (a.equals("QUERY")) {
				if (d != null && d.containsKey("conditionVOs")) {
					String org = ErpServer.cond(d).get("pk_org"), cu = null;
					for (Object u : L(D.get("usercust")))// the home page sells to the user's first customer of the org
						if (cu == null && S(((Map) u).get("cuserid")).equals(r.userid) && S(((Map) u).get("pk_saleorg")).equals(org))
							cu = S(((Map) u).get("pk_customer"));
					List l = new ArrayList();
					for (Object o : mats(s, "ALL", org))
						l.add(m("headvo", hvo(s, (Map) o, org, cu), "name", ((Map) o).get("name")));
					return R("hd.vo.muap.pub.MaterialListVO", m("materialVOs", l));
				}
				String org = S(d.get("pk_saleorg")).length() > 0 ? S(d.get("pk_saleorg")) : S(d.get("pk_org"));
				List l = new ArrayList();
				for (Object o : mats(s, S(d.get("pk_basclass")), org))
					l.add(mvo(s, (Map) o, org, null));
				return R("hd.vo.mall.basclass.MaterialListVO", m("materialVOs", l));
			}
			if (a.equals("COMMONQUERY")) {
				List rows = new ArrayList();
				for (Map c : s.common)
					if (c.get("cuserid").equals(r.userid) && S(c.get("pk_customer")).equals(S(d.get("pk_customer")))) {
						Map x = mvo(s, mat(s, S(c.get("pk_material"))), S(c.get("pk_saleorg")), S(c.get("pk_customer")));
						x.put("pk_comaterial", c.get("pk_comaterial"));
						x.put("showorder", c.get("showorder"));
						rows.add(x);
					}
				rows.sort((x, y) -> Integer.parseInt("0" + S(((Map) x).get("showorder"))) - Integer.parseInt("0" + S(((Map) y).get("showorder"))));
				return qb(m("headVO", m(), "bodyVOsMap", m("body", rows)));
			}
			if (a.equals("COMMONSAVE")) {
				int vs = Integer.parseInt(S(d.get("vostatus")));
				Map c = ErpServer.find(s.common, "pk_comaterial", S(d.get("pk_comaterial")));
				if (vs == 2) {
					d.put("cuserid", r.userid);
					d.put("pk_comaterial", "CM" + (++s.seq));
					d.put("showorder", String.valueOf(s.common.size() + 1));
					s.common.add(d);
				} else if (c != null && vs == 3)
					s.common.remove(c);
				else if (c != null)
					c.put("showorder", d.get("showorder"));
				return new Object[1];
			}
			break;
		case "CLASSLIMIT":
			Map<String, String> c = ErpServer.cond(d);
			List rows = new ArrayList();
			for (Object o : L(D.get("usercust"))) {
				Map u = (Map) o;
				if (!S(u.get("cuserid")).equals(c.get("cuserid")))
					continue;
				Map org = ErpServer.find(L(D.get("orgs")), "pk_org", S(u.get("pk_saleorg"))), cu = cust(s, S(u.get("pk_customer")));
				String on = S(org.get("name")), cn = S(cu.get("name")), of = S(c.get("orgs")), cf = S(c.get("cust"));
				if (c.containsKey("pk_saleorg") && !c.get("pk_saleorg").equals(u.get("pk_saleorg")) || !on.contains(of) || !(cn + cu.get("code")).contains(cf))
					continue;
				rows.add(m("pk_saleorg", org.get("pk_org"), "pk_saleorg_code", org.get("code"), "pk_saleorg_name", on, "pk_customer", cu.get("pk_customer"),
						"pk_customer_code", cu.get("code"), "pk_customer_name", cn));
			}
			return qb(m("headVO", m(), "bodyVOsMap", m("bd_usercust", rows)));
		case "SHOPPING":
			return shopping(s, r, d);
		case "TROLLEY":
			inquiry(s, d);
			return R(ErpServer.BILL, d);
		case "30":// the order saved as a bill is priced as SALEORDER prices it
			if (a.equals("SAVE"))
				inquiry(s, d);
			break;
		case "SALEORDER":
			Map h = head(d);
			double total = inquiry(s, d), credit = Double.parseDouble(S(cust(s, S(h.get("pk_customer"))).get("credit")));
			if (total > credit && !"true".equals(S(h.get("checkpassflag"))))
				throw new Exception("SELECT 订单金额" + Math.round(total * 100) / 100.0 + "超出客户信用额度" + credit + "，是否继续？");
			h.put("ntotalmny", total);
			Map b = s.store(r, "30", d, null);
			s.commit(r, b, null);
			return new Object[1];
		}
		return null;
	}

	static List mats(ErpServer s, String cls, String org) {
		List l = new ArrayList();
		for (Object o : L(s.D.get("materials"))) {
			Map x = (Map) o;
			String pc = S(ErpServer.find(L(s.D.get("classes")), "pk_basclass", S(x.get("pk_basclass"))).get("pk_parent"));
			if ((cls.length() == 0 || cls.equals("ALL") || cls.equals(x.get("pk_basclass")) || cls.equals(pc))
					&& (org == null || org.length() == 0 || L(x.get("orgs")).contains(org)))
				l.add(x);
		}
		return l;
	}

	static Map mat(ErpServer s, String pk) {
		return ErpServer.find(L(s.D.get("materials")), "pk_material", pk);
	}

	static Map cust(ErpServer s, String pk) {
		Map c = ErpServer.find(L(s.D.get("customers")), "pk_customer", pk);
		return c == null ? m("credit", "0") : c;
	}

	/** Price list: the row for org + customer wins over org only, over the material's list price. */
	static double[] price(ErpServer s, String pk, String org, String cust) {
		double[] p = { Double.parseDouble(S(mat(s, pk).get("nprice"))), 0 };
		p[1] = p[0];
		int best = -1;
		for (Object o : L(s.D.get("prices"))) {
			Map x = (Map) o;
			int score = (S(x.get("pk_saleorg")).equals(org) ? 1 : x.get("pk_saleorg") == null ? 0 : -9)
					+ (S(x.get("pk_customer")).equals(cust) ? 2 : x.get("pk_customer") == null ? 0 : -9);
			if (pk.equals(x.get("pk_material")) && score > best) {
				best = score;
				p[0] = Double.parseDouble(S(x.get("price")));
				p[1] = Double.parseDouble(S(x.get("policyprice")));
			}
		}
		return p;
	}

	static Map mvo(ErpServer s, Map x, String org, String cust) {
		Map v = new LinkedHashMap(x);
		v.remove("orgs");
		v.remove("hsl");
		v.put("nprice", price(s, S(x.get("pk_material")), org, cust)[0]);
		v.put("pk_material_name", x.get("name"));
		v.put("pictureurl", x.get("code") + ".png");
		return v;
	}

	static Map hvo(ErpServer s, Map x, String org, String cust) {
		Map cl = ErpServer.find(L(s.D.get("classes")), "pk_basclass", S(x.get("pk_basclass")));
		return m("pk_material", x.get("pk_material"), "code", x.get("code"), "name", x.get("name"), "materialspec", x.get("spec"),
				"materialtype", x.get("type"), "pk_marbasclass", x.get("pk_basclass"), "marbasclass_name", cl.get("name"),
				"pk_measdoc", x.get("cunitid"), "measdoc_name", x.get("cunitid_name"), "castunitid", x.get("castunitid"),
				"castunitid_name", x.get("castunitid_name"), "csaleunitid", x.get("csaleunitid"), "csaleunitid_name", x.get("csaleunitid_name"),
				"hsl2", x.get("hsl"), "scale", x.get("scale"), "vpicture", x.get("code") + ".png", "pictureurl", new Object[] { x.get("code") + ".png" }, "nprice", price(s, S(x.get("pk_material")), org, cust)[0], "pk_org", org, "pk_customer", cust);
	}

	static Object[] shopping(ErpServer s, ErpServer.Req r, Map d) throws Exception {
		String a = r.act;
		if (a.equals("TEMPCARQUERY")) {
			Map<String, Map> g = new LinkedHashMap<String, Map>();
			for (Map t : s.trolley)
				if (t.get("cuserid").equals(r.userid)) {
					String k = t.get("pk_saleorg") + "/" + t.get("pk_customer");
					if (!g.containsKey(k)) {
						Map org = ErpServer.find(L(s.D.get("orgs")), "pk_org", S(t.get("pk_saleorg")));
						g.put(k, m("headVO", m("pk_saleorg", t.get("pk_saleorg"), "pk_saleorg_name", org == null ? null : org.get("name"),
								"pk_customer", t.get("pk_customer"), "pk_customer_name", cust(s, S(t.get("pk_customer"))).get("name")),
								"bodyVOsMap", m("body", new ArrayList())));
					}
					Map x = mvo(s, mat(s, S(t.get("pk_material"))), S(t.get("pk_saleorg")), S(t.get("pk_customer")));
					for (String f : new String[] { "pk_cardata", "nnum", "nastnum", "vbmemo" })
						if (t.get(f) != null)
							x.put(f, t.get(f));
					((List) ((Map) g.get(k).get("bodyVOsMap")).get("body")).add(x);
				}
			return R(ErpServer.QB, m("queryVOs", new ArrayList(g.values())));
		}
		List vos = L(d.get("queryVOs"));
		if (a.equals("TEMPCARSAVE")) {
			for (Object o : vos) {
				Map h = head((Map) o);
				for (Object x : L(ErpServer.bodies((Map) o).get("body"))) {
					Map row = (Map) x, old = ErpServer.find(s.trolley, "pk_cardata", S(row.get("pk_cardata")));
					if (old != null)
						s.trolley.remove(old);
					if ("3".equals(S(row.get("vostatus"))))
						continue;
					row.remove("vostatus");
					if (old == null)
						row.put("pk_cardata", "CAR" + (++s.seq));
					row.put("cuserid", r.userid);
					row.put("pk_saleorg", h.get("pk_saleorg"));
					row.put("pk_customer", h.get("pk_customer"));
					s.trolley.add(row);
				}
			}
			return R(ErpServer.QB, d);
		}
		if (a.equals("FINDPRICESELECT"))
			return qb(m("headVO", m(), "bodyVOsMap", m("transport", s.D.get("transport"), "trantype", s.D.get("trantype"))));
		if (a.equals("FINDPRICE")) {
			Map h = head((Map) vos.get(0));
			double rate = rate(s, h);
			List rows = new ArrayList();
			for (Object x : L(ErpServer.bodies((Map) vos.get(0)).get("body"))) {
				Map row = (Map) x;
				double[] p = price(s, S(row.get("pk_material")), S(h.get("pk_saleorg")), S(h.get("pk_customer")));
				Map mt = mat(s, S(row.get("pk_material")));
				rows.add(m("pk_material", row.get("pk_material"), "vdef26", String.valueOf(Math.round(p[1] * rate * 100) / 100.0),
						"vdef29", String.valueOf(Math.round(p[0] * rate * 100) / 100.0),
						"cqtunitid", mt.get("castunitid")));
			}
			return qb(m("headVO", h, "bodyVOsMap", m("body", rows)));
		}
		return null;
	}

	/** The price rate of the head's order type (1 without one). */
	static double rate(ErpServer s, Map h) {
		Map tt = ErpServer.find(L(s.D.get("trantype")), "PK", S(h.get("ctrantypeid")));
		return tt == null ? 1 : Double.parseDouble(S(tt.get("rate")));
	}

	/** Fills prices and amounts of an order at the order type's rate; returns the total. */
	static double inquiry(ErpServer s, Map b) {
		Map h = head(b);
		double total = 0, rate = rate(s, h);
		for (Object rows : ErpServer.bodies(b).values())
			for (Object x : L(rows)) {
				Map row = (Map) x;
				Map mt = mat(s, S(row.get(row.get("pk_material") != null ? "pk_material" : "cmaterialvid")));
				if (mt == null)
					continue;
				double p = Math.round(price(s, S(mt.get("pk_material")), S(h.get("pk_saleorg")), S(h.get("pk_customer")))[0] * rate * 100) / 100.0;
				double n = Double.parseDouble("0" + S(row.get("nnum")));
				row.put("pk_material", mt.get("pk_material"));
				row.put("nprice", p);
				row.put("norigtaxprice", p);
				row.put("norigtaxmny", p * n);
				total += p * n;
			}
		h.put("ntotalorigmny", total);
		return total;
	}
}
