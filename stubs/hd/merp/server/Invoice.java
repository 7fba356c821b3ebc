/*
 * Stands in for the ERP server's invoice wallet (recognition, verification, folders, combined tickets): part of ErpServer.
 */
package hd.merp.server;

import static hd.merp.server.ErpServer.L;
import static hd.merp.server.ErpServer.R;
import static hd.merp.server.ErpServer.S;
import static hd.merp.server.ErpServer.head;
import static hd.merp.server.ErpServer.m;
import static hd.merp.server.ErpServer.map;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "unchecked", "rawtypes" })
class Invoice {

	static final List<String> ACTIONS = Arrays.asList("DEFCHECK", "PJDELETE", "BXDELETE", "COMBX.SAVE", "REMOVE.SAVE", "SAVE", "DELETE");
	static final String[] TYPES = { "01", "增值税专用发票", "04", "增值税普通发票", "10", "增值税电子普通发票", "32", "电子发票(普通发票)" };

	static Object[] handle(ErpServer s, ErpServer.Req r) throws Exception {
		String a = r.act;
		switch (a) {
		case "FPSCAN":
			return R(ErpServer.BILL, scan(s, r, S(r.data)));
		case "FPPHOTO":
			byte[] jpg = Base64.getMimeDecoder().decode(S(r.data));
			Map b = scan(s, r, ErpServer.readQR(jpg));
			File f = new File(new File(new File(s.root, "upload"), S(head(b).get("PK"))), r.userid + ".jpg");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), jpg);
			return R(ErpServer.BILL, b);
		case "FPMANUAL":
			Map d = map(r.data);
			return R(ErpServer.BILL, check(s, invoice(s, r, null, S(d.get("fpcode")), S(d.get("fpno")), S(d.get("fpdate")).replace("-", ""),
					S(d.get("fpmny")), S(d.get("fpcheckcode")))));
		case "FPQUERY":
			List l = new ArrayList();
			if (r.bt.equals("FP02")) {
				Map<String, Map> g = new LinkedHashMap<String, Map>();
				for (Map x : mine(s, r))
					if (S(head(x).get("vbdef04")).length() > 0) {
						String k = S(head(x).get("vbdef04"));
						g.putIfAbsent(k, m("PK", k, "vbdef04", k, "name", k, "jshj", 0.0));
						g.get(k).put("jshj", Math.round(((Double) g.get(k).get("jshj") + Double.parseDouble("0" + S(head(x).get("jshj")))) * 100) / 100.0);
					}
				for (Map x : g.values())
					l.add(m("headVO", x));
			} else {
				l.add(m("headVO", m("PK", "DEF", "name", "默认票夹")));
				for (Map x : s.folders)
					if (S(x.get("note")).equals(r.userid))
						l.add(m("headVO", m("PK", x.get("PK"), "name", x.get("name"))));
			}
			return R(ErpServer.QB, m("queryVOs", l));
		case "PJDELETE":
			String pj = S(head(map(r.data)).get("PK"));
			s.folders.removeIf(x -> pj.equals(x.get("PK")));
			for (Map x : mine(s, r))
				if (pj.equals(head(x).get("name")))
					head(x).put("name", "DEF");
			return null;
		}
		List vos = map(r.data) != null && map(r.data).containsKey("queryVOs") ? L(map(r.data).get("queryVOs")) : Arrays.asList(r.data);
		for (Object o : vos) {
			Map b = (Map) o, h = head(b);
			String pk = S(h.get("PK"));
			Map old = s.bills.get(pk);
			if (a.equals("DEFCHECK")) {
				check(s, b);
				if (old != null)
					check(s, old);
			} else if (a.equals("DELETE")) {
				File dir = new File(new File(s.root, "upload"), pk);
				File[] fs = dir.listFiles();
				for (int i = 0; fs != null && i < fs.length; i++)
					fs[i].delete();
				if (s.bills.remove(pk) == null && !dir.delete())
					throw new Exception("发票不存在或已删除");
			} else if (a.equals("SAVE")) {
				for (Map x : mine(s, r))
					if (x != old && S(head(x).get("fpcode")).equals(S(h.get("fpcode"))) && S(head(x).get("fpno")).equals(S(h.get("fpno"))))
						throw new Exception("发票" + h.get("fpno") + "已在票夹中");
				h.put("pk_billtype", "FP01");
				h.putIfAbsent("name", "DEF");
				h.put("cuserid", r.userid);
				h.put("checkflag", "查验通过".equals(h.get("checkresult")) ? "Y" : "N");
				s.bills.put(pk, b);
			} else if (old == null && !a.equals("BXDELETE"))
				throw new Exception("发票不存在或已删除");
			else if (a.equals("BXDELETE")) {
				for (Map x : mine(s, r))
					if (S(head(x).get("vbdef04")).equals(S(h.get("vbdef04"))))
						head(x).remove("vbdef04");
			} else if (a.equals("COMBX.SAVE"))
				head(old).put("vbdef04", h.get("vbdef04"));
			else if (a.equals("REMOVE.SAVE"))
				head(old).put("name", h.get("name"));
		}
		return a.equals("DEFCHECK") || a.equals("SAVE") ? R(vos.size() == 1 ? ErpServer.BILL : ErpServer.QB, vos.size() == 1 ? vos.get(0) : r.data)
				: null;
	}

	static List<Map> mine(ErpServer s, ErpServer.Req r) {
		List<Map> l = new ArrayList<Map>();
		for (Map b : s.bills.values())
			if ("FP01".equals(head(b).get("pk_billtype")) && S(head(b).get("cuserid")).equals(r.userid))
				l.add(b);
		return l;
	}

	/** QR text of a Chinese e-invoice: 01,type,code,number,amount,yyyyMMdd,checkcode,crc. */
	static Map scan(ErpServer s, ErpServer.Req r, String qr) throws Exception {
		String[] f = qr.split(",");
		if (f.length < 7 || !f[0].equals("01"))
			throw new Exception("不是发票二维码:" + qr);
		return invoice(s, r, f[1], f[2], f[3], f[5], f[4], f[6]);
	}

	static Map invoice(ErpServer s, ErpServer.Req r, String type, String code, String no, String date, String mny, String check) {
		String tn = null;
		for (int i = 0; i < TYPES.length; i += 2)
			if (TYPES[i].equals(type))
				tn = TYPES[i + 1];
		String d = date.length() == 8 ? date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6) : date;
		return m("headVO", m("PK", "FP" + (++s.seq), "pk_billtype", "FP01", "fptype", type, "fptype_name", tn, "fpcode", code, "fpno", no, "fpdate", d,
				"dbilldate", d, "jshj", mny, "fpmny", mny, "fpcheckcode", check, "checkflag", "N", "checkresult", "未查验", "name", "DEF",
				"cuserid", r.userid), "bodyVOsMap", m());
	}

	/** Verifies against the invoices the data file knows: code and number, then amount or check code. */
	static Map check(ErpServer s, Map b) {
		Map h = head(b);
		Map k = null;
		for (Object o : L(s.D.get("invoicedb"))) {
			Map x = (Map) o;
			if (S(x.get("fpcode")).equals(S(h.get("fpcode"))) && S(x.get("fpno")).equals(S(h.get("fpno"))))
				k = x;
		}
		String cc = S(h.get("fpcheckcode"));
		boolean ok = k != null && (cc.length() >= 6 && S(k.get("fpcheckcode")).endsWith(cc.substring(cc.length() - 6))
				|| Math.abs(Double.parseDouble("0" + S(h.get("fpmny"))) - Double.parseDouble(S(k.get("fpmny")))) < 0.01);
		if (ok)
			for (Object f : k.keySet())
				h.putIfAbsent(f, k.get(f));
		h.put("checkflag", ok ? "Y" : "N");
		h.put("checkresult", k == null ? "查无此票" : ok ? "查验通过" : "发票信息不一致");
		return b;
	}
}
