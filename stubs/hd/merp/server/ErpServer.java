/*
 * Stands in for the ERP server the app talks to (MobileService, FileService, /appimg, /upload):
 * a small in-memory replacement on the JDK's HTTP server, seeded from data.json beside this class.
 */
package hd.merp.server;

import hd.vo.connector.encode.AESUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ErpServer {

	static final String P = "hd.vo.muap.pub.", BILL = P + "BillVO", QB = P + "QueryBillVO", ML = P + "MenuListVO";
	static final int PAGE = 10;
	static final ObjectMapper OM = new ObjectMapper();
	static {
		SerializationConfig cfg = OM.getSerializationConfig();
		cfg.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		OM.setSerializationConfig(cfg);
		OM.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
	}

	HttpServer http;
	File root;
	Map D;
	KeyPair rsa;
	int seq = 1000;
	final Random rnd = new Random();
	final Map<String, String> aesKeys = new HashMap<String, String>();
	final Map<String, Map> bills = new LinkedHashMap<String, Map>();
	final List<Map> works = new ArrayList<Map>(), notes = new ArrayList<Map>(), trolley = new ArrayList<Map>(),
			common = new ArrayList<Map>(), folders = new ArrayList<Map>();
	public final List<Map> traces = new ArrayList<Map>();
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	final java.util.Set<String> committing = new java.util.HashSet<String>(), sessions = new java.util.HashSet<String>();
	final Map<String, Map> menus = new LinkedHashMap<String, Map>();
	final Map<String, String> parents = new HashMap<String, String>(), btnsOf = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		ErpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "127.0.0.1");
		System.out.println("ERP server on port " + s.getPort() + ", files in " + s.root);
	}

	public static ErpServer start(int port) throws Exception {
		return start(port, null, "127.0.0.1");
	}

	public static ErpServer start(int port, String dir, String host) throws Exception {
		ErpServer s = new ErpServer();
		s.root = dir != null ? new File(dir) : Files.createTempDirectory("erp").toFile();
		System.setProperty("java.awt.headless", "true");
		File df = new File(s.root, "data.json");
		InputStream in = ErpServer.class.getResourceAsStream("data.json");
		if (df.exists() || in == null)
			in = new java.io.FileInputStream(df.exists() ? df : new File("stubs/hd/merp/server/data.json"));
		s.D = OM.readValue(in, Map.class);
		in.close();
		s.init();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		s.rsa = g.generateKeyPair();
		s.http = HttpServer.create(new InetSocketAddress(host, port), 0);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	void init() throws Exception {
		Map fs = map(D.get("files"));
		for (Object k : fs == null ? new ArrayList() : fs.keySet()) {
			File f = new File(new File(root, "upload"), S(k));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), S(fs.get(k)).getBytes("UTF-8"));
		}
		for (Object o : L(D.get("menus"))) {
			String[] f = (o + "|||||||||").split("\\|", -1);
			Map m = m("menucode", f[0], "menuname", f[1], "uistyle", nz(f[3]), "pk_billtype", nz(f[4]), "level", nz(f[5]),
					"isbuttonpower", nz(f[7]), "showstyle", nz(f[8]), "funccode", f[9].length() > 0 ? f[9] : nz(f[4]), "secrect", nz(f[10]));
			menus.put(f[0], m);
			parents.put(f[0], f[2]);
			if (f[6].length() > 0)
				btnsOf.put(f[0], f[6]);
		}
		for (Object b : L(D.get("bills")))
			bills.put(S(head((Map) b).get("PK")), (Map) b);
		works.addAll(L(D.get("works")));
		notes.addAll(L(D.get("history")));
	}

	// ---------------------------------------------------------------- transport

	void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("MobileService"))
				mobile(ex);
			else if (path.endsWith("FileService"))
				fileService(ex);
			else {
				File f = new File(root, URLDecoder.decode(path, "UTF-8"));
				if (!path.contains("..") && f.isFile())
					send(ex, 200, Files.readAllBytes(f.toPath()));
				else
					send(ex, 404, new byte[0]);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, String.valueOf(t).getBytes("UTF-8"));
			} catch (Exception e) {
			}
		}
	}

	void send(HttpExchange ex, int code, byte[] b) throws Exception {
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	/** One request of the app: the context the handlers read. */
	class Req {
		String bt, act, userid, base, checkcode;
		Object data;
		Map user;
	}

	void mobile(HttpExchange ex) throws Exception {
		Map req = OM.readValue(readAll(ex.getRequestBody()), Map.class), rep = new LinkedHashMap();
		String data = (String) req.get("data"), alg = ex.getRequestHeaders().getFirst("algorithm"), key = null;
		RSAPublicKeySpec client = null;
		try {
			if ("RSA".equals(alg)) {
				data = new String(rsa(Cipher.DECRYPT_MODE, rsa.getPrivate(), Base64.getMimeDecoder().decode(data)), "UTF-8");
				client = new RSAPublicKeySpec(new BigInteger(ex.getRequestHeaders().getFirst("modulus")),
						new BigInteger(ex.getRequestHeaders().getFirst("publicexponent")));
			} else if ("AES".equals(alg)) {
				key = aesKeys.get(S(req.get("checkcode")));
				if (key == null)
					throw new Exception("会话已失效，请重新登录");
				data = new AESUtils(key).decryptData(data);
			}
			Req r = new Req();
			r.bt = S(req.get("billtype"));
			r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
			r.act = S(req.get("action"));
			r.userid = (String) req.get("userid");
			r.checkcode = S(req.get("checkcode"));
			r.data = data == null ? null : OM.readValue(data, Object.class);
			r.user = sessions.contains(r.userid) ? find(L(D.get("users")), "cuserid", r.userid) : null;
			Object[] res = handle(r);
			rep.put("status", "Y");
			if (res != null) {
				String json = OM.writeValueAsString(res[1]);
				if (client != null) {
					String k = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
					aesKeys.put(hex(MessageDigest.getInstance("MD5").digest(k.getBytes("UTF-8"))), k);
					rep.put("checkcode", Base64.getEncoder().encodeToString(
							rsa(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(client), k.getBytes("UTF-8"))));
					json = new AESUtils(k).encryptData(json);
				} else if (key != null)
					json = new AESUtils(key).encryptData(json);
				rep.put("data", json);
				rep.put("datatype", res[0]);
			}
		} catch (Exception e) {
			rep.put("status", "F");
			rep.put("message", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		send(ex, 200, OM.writeValueAsBytes(rep));
	}

	static byte[] rsa(int mode, java.security.Key k, byte[] b) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(mode, k);
		return c.doFinal(b);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	void fileService(HttpExchange ex) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		String qs = ex.getRequestURI().getRawQuery();
		if (qs != null)
			for (String kv : qs.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		for (String h : new String[] { "operate", "path", "filename" })
			if (!q.containsKey(h) && ex.getRequestHeaders().getFirst(h) != null)
				q.put(h, URLDecoder.decode(ex.getRequestHeaders().getFirst(h), "UTF-8"));
		File f = new File(new File(new File(root, "upload"), nz(q.get("path"))), nz(q.get("filename")));
		if (!"upload".equals(q.get("operate")) && f.getParentFile().isFile())
			f = f.getParentFile();
		if (f.getPath().contains(".."))
			send(ex, 200, "非法路径".getBytes("UTF-8"));
		else if ("upload".equals(q.get("operate"))) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), readAll(ex.getRequestBody()));
			send(ex, 200, new byte[0]);
		} else if (f.isFile())
			send(ex, 200, Files.readAllBytes(f.toPath()));
		else
			send(ex, 404, new byte[0]);
	}

	// ---------------------------------------------------------------- dispatch

	Object[] handle(Req r) throws Exception {
		String bt = r.bt, a = r.act;
		if (!bt.equals("ACCOUNT") && !bt.equals("RSAKEY") && !bt.equals("APP") && !bt.equals("PHONE")
				&& !(bt.equals("USER") && a.equals("LOGIN")) && r.user == null)
			throw new Exception("用户未登录");
		switch (bt) {
		case "ACCOUNT":
			return R(P + "MAccountListVO", m("accountVOs", D.get("accounts")));
		case "RSAKEY":
			RSAPublicKey k = (RSAPublicKey) rsa.getPublic();
			return R(P + "RSAPublicKeyVO", m("modulus", k.getModulus(), "publicexponent", k.getPublicExponent()));
		case "USER":
			return user(r);
		case "PHONE":
			if (a.equals("GETCHECKCODE")) {
				Map u = find(L(D.get("users")), "usercode", S(map(r.data).get("usercode")));
				if (u == null || !S(u.get("def5")).equals(S(map(r.data).get("def5"))))
					throw new Exception("手机号与用户不符");
				smsCodes.put(S(u.get("usercode")), String.format("%06d", rnd.nextInt(1000000)));
				System.out.println("SMS code for " + u.get("usercode") + ": " + smsCodes.get(u.get("usercode")));
			}
			return null;
		case "APP":
			if (a.equals("LANGUAGE"))
				return R(P + "MLanguageListVO", m("languageVOs", D.get("languages")));
			Map v = map(D.get("version"));
			boolean newer = Integer.parseInt(S(v.get("versioncode"))) > Integer.parseInt("0" + S(map(r.data).get("versioncode")).replaceAll("\\D", ""));
			return R(P + "CheckVersionVO", newer ? m("downurl", v.get("downurl")) : null);
		case "PSN":
			r.user.put("def5", map(r.data).get("mobile"));
			return null;
		case "BTRACE":
			traces.add(map(r.data));
			return null;
		case "MODULE":
		case "MENU":
			return R(ML, m("menuVOs", children(S(map(r.data).get("menucode")))));
		case "FUNC":
			String mc = S(map(r.data).get("menucode"));
			List fl = children(mc);
			if (fl.isEmpty() && menus.containsKey(mc))
				fl.add(menus.get(mc));
			return fl.isEmpty() ? null : R(ML, m("menuVOs", fl));
		case "BTNPOWER":
		case "BTNREG":
			return R(P + "ButtonListVO", m("btnVOs", buttons(map(r.data), r.user)));
		case "BILLTEMPLET":
		case "APBILLTEMPLET":
			return a.equals("QUERY") ? R("hd.muap.vo.billtemplet.BillTempletVO", templet(cond(r.data).get("pk_billtypecode")))
					: R("hd.muap.vo.billtemplet.BillListTempletVO", listTemplet(map(r.data)));
		case "BDOC":
			Map<String, String> c = cond(r.data);
			if (c.containsKey("pk")) {
				List l = new ArrayList();
				String[] ts = c.get("doctype").split("@"), pks = c.get("pk").split("@");
				for (int i = 0; i < ts.length && i < pks.length; i++)
					l.add(find(docs(ts[i], null), "pk", pks[i]));
				l.removeAll(java.util.Collections.singleton(null));
				return R(P + "RetDefDocVO", m("defdocvos", l));
			}
			List l = docs(c.get("doctype"), c.get("pk_org"));
			for (Object o : conds(r.data)) {
				String f = S(((Map) o).get("field")), val = S(((Map) o).get("value"));
				for (Object x : new ArrayList(l))
					if (!f.equals("pk_org") && ((Map) x).containsKey(f) && val.length() > 0 && !val.equals(((Map) x).get(f)))
						l.remove(x);
			}
			return R(P + "RetDefDocVO", m("defdocvos", l));
		case "APWORK":
			return apwork(r);
		case "FILE":
			return file(r, map(r.data));
		case "FPBD":
			Map fd = map(r.data);
			fd.put("PK", "FPBD" + (++seq));
			fd.put("pk", fd.get("PK"));
			fd.put("code", fd.get("PK"));
			fd.put("showvalue", fd.get("name"));
			folders.add(fd);
			return null;
		}
		Object[] mall = Mall.handle(this, r);
		if (mall != null)
			return mall[0] == null ? null : mall;
		return bill(r);
	}

	static Object[] R(String type, Object o) {
		return new Object[] { type, o };
	}

	static Object[] qb(Map b) {
		return R(QB, m("queryVOs", new Object[] { b }));
	}

	// ---------------------------------------------------------------- session

	Object[] user(Req r) throws Exception {
		Map d = map(r.data);
		if (r.act.equals("LOGIN")) {
			Map u = find(L(D.get("users")), "usercode", S(d.get("usercode")));
			String code = u == null ? null : smsCodes.get(S(u.get("usercode")));
			if (u == null || !(S(u.get("password")).equals(S(d.get("password"))) || code != null && code.equals(d.get("def11"))))
				throw new Exception("用户名或密码错误");
			smsCodes.remove(S(u.get("usercode")));
			r.user = u;
			sessions.add(S(u.get("cuserid")));
			Map mods = new HashMap(), mns = new HashMap(), fns = new HashMap();
			List prods = children("");
			for (Object p : prods) {
				String pc = S(((Map) p).get("menucode"));
				List ml = children(pc);
				mods.put(pc, m("menuVOs", ml));
				for (Object mo : ml) {
					String moc = S(((Map) mo).get("menucode"));
					List el = children(moc);
					mns.put(moc, m("menuVOs", el));
					for (Object me : el) {
						String mec = S(((Map) me).get("menucode"));
						List fl = children(mec);
						if (!fl.isEmpty())
							fns.put(mec, m("menuVOs", fl));
					}
				}
			}
			Map ret = new LinkedHashMap(u);
			List orgs = new ArrayList(L(D.get("orgs")));
			if (u.containsKey("orgs"))
				orgs.removeIf(o -> !L(u.get("orgs")).contains(((Map) o).get("pk_org")));
			return R(P + "MLoginInfoVO", m("userVO", ret, "orgVOs", orgs, "productVO", m("menuVOs", prods), "moduleVOMap", mods,
					"menuVOMap", mns, "funcVOMap", fns, "msgCountVO", msgCount(r)));
		}
		if (r.act.equals("UPDATE")) {
			r.user.put("password", d.get("password"));
			return R(P + "MUserVO", r.user);
		}
		if (r.act.equals("MSGCOUNT"))
			return R(P + "MsgCountVO", msgCount(r));
		if (r.act.equals("GETCODE"))
			return R("java.lang.String", Long.toHexString(rnd.nextLong()));
		if (r.act.equals("LOGOUT")) {
			sessions.remove(r.userid);
			aesKeys.remove(r.checkcode);
		}
		return null;
	}

	Map msgCount(Req r) {
		Map<String, Integer> cm = new HashMap<String, Integer>();
		int n = 0;
		for (Map w : works)
			if (w.get("cuserid").equals(r.user.get("cuserid")) && "N".equals(w.get("done")))
				n++;
		for (String mc : menus.keySet())
			if ("WK_TODO".equals(menus.get(mc).get("pk_billtype")))
				for (String c = mc; c != null && c.length() > 0; c = parents.get(c))
					cm.put(c, n);
		return m("countMap", cm);
	}

	// ---------------------------------------------------------------- menus, buttons, templates, docs

	List children(String code) {
		List l = new ArrayList();
		for (String mc : menus.keySet())
			if (parents.get(mc).equals(code))
				l.add(menus.get(mc));
		return l;
	}

	List buttons(Map menu, Map user) {
		String mc = S(menu.get("menucode"));
		String set = btnsOf.get(mc);
		for (String c = parents.get(mc); set == null && c != null; c = parents.get(c))
			set = btnsOf.get(c);
		if (set == null && mc.contains("_"))
			set = "body";
		List l = new ArrayList();
		if (set == null)
			return l;
		Map names = map(D.get("btnnames")), sets = map(D.get("btnsets"));
		for (String b : S(sets.get(sets.containsKey(set + "@" + user.get("usercode")) ? set + "@" + user.get("usercode") : set)).split(",")) {
			String[] f = (b + "::::").split(":", -1);
			String name = f[1].length() > 0 ? f[1] : S(names.get(f[0].substring(f[0].indexOf('.') + 1)));
			l.add(m("btncode", f[0], "btnname", name, "linkmenu", nz(f[2]), "defaction", nz(f[3]), "funccode", f[4].length() > 0 ? f[4] : menu.get("funccode"),
					"pk_billtype", menu.get("pk_billtype"), "menuname", menu.get("menuname")));
		}
		return l;
	}

	/** Template of a bill type; aliases share one, "<bt>QT" query templates fall back to the bill's. */
	Map tpl(String bt) {
		Map ts = map(D.get("templets"));
		Map t = map(ts.get(S(map(D.get("alias")).get(bt)).length() > 0 ? map(D.get("alias")).get(bt) : bt));
		return t == null && bt.endsWith("QT") ? tpl(bt.substring(0, bt.length() - 2)) : t;
	}

	Map templet(String bt) throws Exception {
		Map t = tpl(S(bt));
		if (t == null)
			throw new Exception("没有找到单据模板:" + bt);
		List items = new ArrayList();
		addItems(items, 0, "head", "表头", L(t.get("head")));
		Map body = map(t.get("body"));
		Map bl = new LinkedHashMap();
		if (body != null)
			for (Object k : body.keySet()) {
				String[] tn = S(k).split("\\|");
				addItems(items, 1, tn[0], tn[1], L(body.get(k)));
				bl.put(tn[0], m("listHtmlTemplet", map(t.get("blist")) == null ? null : map(t.get("blist")).get(tn[0])));
			}
		return m("billTempletHVO", m("pk_billtypecode", bt, "pk_billtemplet", bt), "billTempletBVOs", items,
				"headListTempletVO", m("listHtmlTemplet", t.get("list"), "listTotalHtmlTemplet", t.get("total")), "bodyListTempletMap", bl);
	}

	/** Item: code|name|datatype|flags|refdata|defaultvalue|editformulas|conditionmust; flags Q query, M must, E read-only, H hidden in card, N not in list, S quick search, R scheme. */
	void addItems(List items, int pos, String tab, String tabname, List src) {
		for (Object o : src) {
			String[] f = (o + "||||||").split("\\|", -1);
			String fl = f[3];
			items.add(m("pk_billtemplet_b", tab + "." + f[0], "pos", pos, "tabcode", tab, "tabname", tabname, "itemcode", f[0], "itemname", f[1],
					"datatype", Integer.valueOf(f[2]), "refdata", nz(f[4]), "defaultvalue", nz(f[5]), "isedit", !fl.contains("E"),
					"ismust", fl.contains("M"), "iscardshow", !fl.contains("H"), "islistshow", !fl.contains("N"), "isquery", fl.contains("Q"),
					"isdefaultquery", fl.contains("Q"), "orderindex", items.size(), "decimallength", "2".equals(f[2]) ? 2 : null, "def9", fl.contains("S") ? "Y" : null,
					"def11", fl.contains("R") ? "Y" : null, "def2", fl.contains("M") && fl.contains("Q") ? "Y" : null,
					"editformulas", nz(f[6]), "conditionmust", nz(f[7])));
		}
	}

	Map listTemplet(Map menu) throws Exception {
		String mc = S(menu.get("menucode")), bt = S(menu.get("pk_billtype")), tab = null;
		int i = mc.indexOf('_');
		if (!menus.containsKey(mc) && i > 0) {
			tab = mc.substring(i + 1);
			if (bt.length() == 0 && menus.containsKey(mc.substring(0, i)))
				bt = S(menus.get(mc.substring(0, i)).get("pk_billtype"));
		} else if (menus.containsKey(mc) && bt.length() == 0)
			bt = S(menus.get(mc).get("pk_billtype"));
		Map t = tpl(bt);
		if (t == null)
			throw new Exception("没有找到列表模板:" + mc);
		if (tab != null && !tab.equals("head"))
			return m("listHtmlTemplet", map(t.get("blist")) == null ? null : map(t.get("blist")).get(tab));
		return m("listHtmlTemplet", t.get("list"), "listTotalHtmlTemplet", t.get("total"));
	}

	List docs(String type, String org) {
		List l = new ArrayList();
		if ("票夹名".equals(type))
			l.addAll(folders);
		for (Map b : "合并票".equals(type) ? bills.values() : new ArrayList<Map>()) {
			String k = S(head(b).get("vbdef04"));
			if (k.length() > 0 && find(l, "pk", k) == null)
				l.add(m("pk", k, "code", k, "name", k, "showvalue", k));
		}
		for (Object o : L(map(D.get("docs")).get(type)))
			if (org == null || ((Map) o).get("pk_org") == null || org.equals(((Map) o).get("pk_org")))
				l.add(o);
		return l;
	}

	// ---------------------------------------------------------------- bills

	Object[] bill(Req r) throws Exception {
		String a = r.act, bt = r.bt;
		if (a.startsWith("QUERY_"))
			return R(QB, m("queryVOs", query(r, a.substring(6))));
		if (a.startsWith("FP") || bt.startsWith("FP") && Invoice.ACTIONS.contains(a))
			return Invoice.handle(this, r);
		Map d = map(r.data);
		if (a.endsWith("OK") && !a.equals("OPERATEOK")) {
			Map src = find(d);
			if (src == null)
				throw new Exception("来源单据不存在");
			Map nb = copy(src);
			Map h = head(nb);
			h.put("csourcebillid", h.remove("PK"));
			h.put("vsourcebillno", h.get("vbillno"));
			h.put("vsourcebilltype", h.get("pk_billtype"));
			h.put("pk_billtype", bt);
			h.remove("vbillno");
			status(h, -1);
			for (Object rows : bodies(nb).values())
				for (Object row : L(rows)) {
					((Map) row).remove("PK");
					((Map) row).put("vostatus", 2);
				}
			return qb(nb);
		}
		String src = S(map(D.get("refsrc")).get(bt + "." + a));
		if (src.length() > 0) {
			List l = new ArrayList();
			for (Map b : bills.values())
				if (src.equals(head(b).get("pk_billtype")) && "1".equals(S(head(b).get("ibillstatus"))))
					l.add(b);
			return R(QB, m("queryVOs", l));
		}
		if (a.equals("OPERATE")) {
			Map op = map(map(D.get("operate")).get(head(d).get("pk_billtype") + "." + head(d).get("vtype")));
			return op == null ? null : R(P + "DefEventVO", m("action", op.get("action"), "dialogtitle", op.get("dialogtitle"), "vo", d,
					"retDefDocVO", m("defdocvos", docs(S(op.get("doc")), null)), "menuVO", menus.get(S(op.get("menu")))));
		}
		if (a.equals("OPERATEOK")) {
			Map b = find(d.get("vo"));
			Object sel = L(d.get("selectDocVOs")).isEmpty() ? null : ((Map) L(d.get("selectDocVOs")).get(0)).get("name");
			if (b != null)
				head(b).put("vstatus", sel);
			return null;
		}
		if (a.startsWith("DEFFILE"))
			return file(r, m("relativepath", S(head(d).get("PK")), "pk_billtype", bt));
		if (d != null && d.containsKey("menuVO") && !d.containsKey("headVO"))
			return null;
		if (d != null && d.containsKey("queryVOs")) {
			for (Object o : L(d.get("queryVOs")))
				action(r, bt, a, (Map) o);
			return R(QB, d);
		}
		return R(d != null && d.containsKey("headVO") ? BILL : "java.util.HashMap", action(r, bt, a, d));
	}

	/** A row as the lists send it: a BillVO or a plain head map. */
	Map find(Object row) {
		Map h = head(map(row));
		return h == null ? null : bills.get(S(h.get("PK")));
	}

	Object action(Req r, String bt, String a, Map row) throws Exception {
		Map b = find(row);
		boolean plain = row != null && !row.containsKey("headVO");
		if (a.equals("WRITE") || a.equals("SAVE") && (b == null || !committing.remove(S(head(b).get("PK"))))) {
			if (b != null && !"-1".equals(S(head(b).get("ibillstatus"))))
				throw new Exception("单据已提交，不能修改");
			b = store(r, bt, row, b);
			return plain ? head(b) : b;
		}
		if (b == null)
			throw new Exception("单据不存在或已被删除");
		Map h = head(b);
		int st = Integer.parseInt(S(h.get("ibillstatus")));
		if (a.equals("SAVE")) {
			if (st != -1)
				throw new Exception("单据已提交");
			commit(r, b, null);
		} else if (a.equals("UNSAVEBILL")) {
			if (st != 3 && st != 2)
				throw new Exception("单据不是提交态，不能收回");
			closeWorks(h.get("PK"));
			status(h, -1);
		} else if (a.equals("DELETE")) {
			if (st != -1)
				throw new Exception("只能删除自由态单据");
			bills.remove(S(h.get("PK")));
		} else if (a.equals("APPROVE")) {
			closeWorks(h.get("PK"));
			status(h, 1);
		} else if (a.equals("UNAPPROVE")) {
			status(h, -1);
		} else if (a.startsWith("DEF") || a.contains(".DEF")) {
			h.put("vlastaction", a);
		} else
			throw new Exception("不支持的操作:" + bt + "/" + a);
		return plain ? h : b;
	}

	/** Stores a bill from a card: new rows get keys, rows with vostatus 3 go. */
	Map store(Req r, String bt, Map row, Map old) {
		Map b = row.containsKey("headVO") ? copy(row) : m("headVO", new LinkedHashMap(row), "bodyVOsMap", new LinkedHashMap());
		Map h = head(b);
		if (old == null) {
			String pk = bt + (++seq);
			h.put("PK", pk);
			h.put("pk_billtype", bt);
			h.put("vbillno", nz(S(h.get("vbillno"))) == null ? bt + new SimpleDateFormat("yyyyMMdd").format(new Date()) + seq : h.get("vbillno"));
			h.put("coperatorid", r.user.get("cuserid"));
			h.put("coperatorid_name", r.user.get("username"));
			h.putIfAbsent("pk_org", map(L(D.get("orgs")).get(0)).get("pk_org"));
			h.putIfAbsent("dbilldate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			status(h, -1);
		} else {
			Map n = new LinkedHashMap(head(old));
			n.putAll(h);
			b.put("headVO", h = n);
			status(h, -1);
		}
		Map bodies = bodies(b);
		for (Object tab : bodies.keySet()) {
			List keep = new ArrayList();
			for (Object o : L(bodies.get(tab))) {
				Map x = (Map) o;
				if ("3".equals(S(x.get("vostatus"))))
					continue;
				if (x.get("PK") == null)
					x.put("PK", tab + "" + (++seq));
				x.put("PPK", h.get("PK"));
				x.put("vostatus", 0);
				keep.add(x);
			}
			bodies.put(tab, keep);
		}
		if (old != null)
			for (Object tab : bodies(old).keySet())
				if (!bodies.containsKey(tab))
					bodies.put(tab, bodies(old).get(tab));
		h.remove("vostatus");
		bills.remove(S(h.get("PK")));
		Map n = new LinkedHashMap();
		n.put(S(h.get("PK")), b);
		n.putAll(bills);
		bills.clear();
		bills.putAll(n);
		return b;
	}

	static void status(Map h, int s) {
		h.put("ibillstatus", s);
		h.put("vbillstatus", s);
		h.put("approvestatus", s);
		h.put("billstatus", s);
	}

	List query(Req r, String mc) throws Exception {
		List<Map> all = new ArrayList<Map>(), cs = conds(r.data);
		Map<String, String> cm = cond(r.data);
		int page = cm.containsKey("pagenum") ? Math.max(1, Integer.parseInt(cm.get("pagenum"))) : 1;
		String ym = cm.get("yearmonth");
		for (Map c : cs)
			if (bills.containsKey(S(c.get("value"))) && !menus.containsKey(mc) || S(c.get("value")).contains("@"))
				return parentQuery(r, mc, S(c.get("value")));
		if (r.bt.startsWith("WK")) {
			for (Map w : works)
				if (w.get("cuserid").equals(r.user.get("cuserid")) && (r.bt.equals("WK_TODO") == "N".equals(w.get("done"))))
					all.add(workRow(w));
		} else if (r.bt.startsWith("FP")) {
			for (Map b : Invoice.mine(this, r))
				if (!r.bt.equals("FP03") || "N".equals(head(b).get("checkflag")))
					all.add(b);
		} else
			for (Map b : bills.values())
				if (r.bt.equals(head(b).get(head(b).containsKey("rpttype") ? "rpttype" : "pk_billtype")))
					all.add(b);
		List<Map> hit = new ArrayList<Map>();
		for (Map b : all)
			if (matches(head(b), cs))
				hit.add(b);
		if (ym != null) {
			Map<String, Map> marks = new LinkedHashMap<String, Map>();
			for (Map b : hit) {
				String day = S(head(b).get("dbilldate"));
				if (day.startsWith(ym)) {
					String mk = S(head(b).get("vtype"));
					marks.putIfAbsent(mk, m("headVO", m("days", new ArrayList(), "marker", mk)));
					((List) head(marks.get(mk)).get("days")).add(day);
				}
			}
			return new ArrayList(marks.values());
		}
		int from = (page - 1) * PAGE;
		return from >= hit.size() ? new ArrayList() : hit.subList(from, Math.min(hit.size(), from + PAGE));
	}

	/** Body-tab query with the parent key: the parent bill carries the rows; "<org>@<date>" is a schedule day. */
	List parentQuery(Req r, String mc, String ppk) {
		List l = new ArrayList();
		if (ppk.contains("@")) {
			String tab = mc.substring(mc.indexOf('_') + 1), day = ppk.substring(ppk.indexOf('@') + 1);
			List rows = new ArrayList();
			for (Map b : bills.values())
				if (r.bt.equals(head(b).get("pk_billtype")) && day.equals(head(b).get("dbilldate")))
					rows.add(head(b));
			l.add(m("headVO", m("PK", ppk), "bodyVOsMap", m(tab, rows)));
		} else
			l.add(bills.get(ppk));
		return l;
	}

	static boolean matches(Map h, List<Map> cs) {
		for (Map c : cs) {
			String f = S(c.get("field")), v = S(c.get("value")).replace("%", "").replace("'", "").trim(), op = S(c.get("operate")).trim().toLowerCase();
			if (f.contains("."))
				f = f.substring(f.indexOf('.') + 1);
			// a bill without an org belongs to every org, as documents do
			if (v.length() == 0 || f.equals("pagenum") || f.equals("yearmonth") || f.equals("pk_org") && !h.containsKey(f))
				continue;
			String x = S(h.get(f));
			boolean ok = op.equals("like") ? x.contains(v) || S(h.get(f + "_name")).contains(v)
					: op.equals(">=") ? x.compareTo(v) >= 0 : op.equals("<=") ? x.compareTo(v) <= 0
					: op.equals("in") ? v.contains(x) : op.equals("<>") || op.equals("!=") ? !x.equals(v) : x.equals(v);
			if (!ok)
				return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- approvals

	List<String> flow(String bt) {
		return (List<String>) map(D.get("flows")).get(bt);
	}

	void commit(Req r, Map b, List dsp) throws Exception {
		Map h = head(b);
		List<String> to = new ArrayList<String>();
		if (dsp != null)
			for (Object d : dsp)
				to.add(S(((Map) d).get("pk")));
		else if (flow(S(h.get("pk_billtype"))) != null)
			to.add(flow(S(h.get("pk_billtype"))).get(0));
		status(h, to.isEmpty() ? 1 : 3);
		note(r, h, "提交", "");
		for (String u : to)
			work(r, h, u);
	}

	void work(Req r, Map h, String u) {
		works.add(m("PK", "WK" + (++seq), "cuserid", u, "senderid", r.user.get("cuserid"), "sendername", r.user.get("username"),
				"billid", h.get("PK"), "done", "N", "senddate", now()));
	}

	void note(Req r, Map h, String state, String text) {
		notes.add(m("billid", h.get("PK"), "checkname", r.user.get("username"), "approvestate", state, "checknote", text, "dealdate", now(),
				"totaltime", "0分钟"));
	}

	List<Map> open(Object billid) {
		List<Map> l = new ArrayList<Map>();
		for (Map w : works)
			if (S(billid).equals(w.get("billid")) && "N".equals(w.get("done")))
				l.add(w);
		return l;
	}

	void closeWorks(Object billid) {
		for (Map w : open(billid))
			w.put("done", "X");
	}

	Map workRow(Map w) {
		Map b = bills.get(S(w.get("billid")));
		Map h = new LinkedHashMap(head(b));
		h.put("billid", h.get("PK"));
		h.put("workflowid", w.get("PK"));
		h.put("PK", w.get("PK"));
		h.put("billtype", menuName(S(h.get("pk_billtype"))));
		h.put("sendername", w.get("sendername"));
		h.put("senddate", w.get("senddate"));
		return m("headVO", h, "bodyVOsMap", bodies(b));
	}

	String menuName(String bt) {
		for (Map m : menus.values())
			if (bt.equals(m.get("pk_billtype")))
				return S(m.get("menuname"));
		return bt;
	}

	Object[] apwork(Req r) throws Exception {
		String a = r.act;
		Map d = map(r.data);
		if (a.equals("BATCHAPPROVE")) {
			for (Object o : L(d.get("approveInfoVOs")))
				approve(r, (Map) o);
			return null;
		}
		if (a.startsWith("BATCH")) {
			for (Object o : L(r.data)) {
				Map b = find(o);
				if (b != null)
					action(r, S(head(b).get("pk_billtype")), a.substring(5), b);
			}
			return null;
		}
		if (d.containsKey("conditionVOs"))
			d.put("billid", cond(d).get("billid"));
		Map b = resolve(d);
		if (a.equals("QUERYBILL"))
			return R(BILL, b);
		Map h = head(b);
		List users = L(D.get("users")), people = new ArrayList();
		for (Object u : users)
			if (!((Map) u).get("cuserid").equals(r.user.get("cuserid")))
				people.add(m("pk", ((Map) u).get("cuserid"), "code", ((Map) u).get("usercode"), "name", ((Map) u).get("username")));
		if (a.equals("COMMITDISPATCH") && !"-1".equals(S(h.get("ibillstatus"))))
			throw new Exception("单据已提交");
		boolean pick = map(D.get("dispatch")).containsKey(S(h.get("pk_billtype")));
		Object lim = map(D.get("budget")) == null ? null : map(D.get("budget")).get(S(h.get("pk_billtype")));
		if (a.endsWith("DISPATCH") && lim != null && !Boolean.TRUE.equals(d.get("checkpassflag"))
				&& Double.parseDouble("0" + S(h.get("ntotalmny"))) > ((Number) lim).doubleValue())
			throw new Exception("SELECT金额" + h.get("ntotalmny") + "超出预算" + lim + (a.equals("DISPATCH") ? "，是否继续审批？" : "，是否继续提交？"));
		if (a.equals("COMMITDISPATCH")) {
			if (!pick)// with people to pick, the commit comes as APWORK/SAVE
				committing.add(S(h.get("PK")));
			return R("hd.vo.muap.approve.DispatchListVO", m("dspVOs", pick ? people : null, "desc", "请选择审批人"));
		}
		if (a.equals("DISPATCH")) {
			List rej = new ArrayList();
			Map maker = find(users, "cuserid", S(h.get("coperatorid")));
			if (maker != null)
				rej.add(m("pk", maker.get("cuserid"), "code", maker.get("usercode"), "name", "制单人:" + maker.get("username")));
			return R("hd.vo.muap.approve.DispatchListVO", m("hideRectification", false, "rejectVOs", rej, "transferVOs", people,
					"addAssignVOs", people, "dspVOs", pick ? people : null, "customTxtNoteVOs", D.get("notes"), "desc", h.get("vbillno")));
		}
		if (a.equals("SAVE")) {
			committing.remove(S(h.get("PK")));
			commit(r, b, L(d.get("dspVOs")));
			return R(BILL, b);
		}
		if (a.equals("APPROVE")) {
			approve(r, d);
			Map w = find(works, "PK", S(d.get("workflowid")));
			return R(BILL, w != null ? workRow(w) : b);
		}
		if (a.equals("UNAPPROVE")) {
			int st = Integer.parseInt(S(h.get("ibillstatus")));
			if (st != 1 && st != 0)
				throw new Exception("单据未审批完成，不能弃审");
			status(h, -1);
			note(r, h, "弃审", "");
			return R(BILL, b);
		}
		if (a.equals("WKNOTEINFO")) {
			List l = new ArrayList();
			for (Map n : notes)
				if (n.get("billid").equals(h.get("PK")))
					l.add(n);
			return R("hd.vo.muap.approve.WorkFlowNoteInfoListVO", m("wfNoteInfoVOs", l.isEmpty() ? null : l, "wfimage", flowImage(l)));
		}
		throw new Exception("不支持的操作:APWORK/" + a);
	}

	/** A work-item row names its work item as the bill id: the bill behind it, with the item as workflowid. */
	Map resolve(Map d) throws Exception {
		Map w = find(works, "PK", S(d.get("billid")));
		if (w != null) {
			d.put("workflowid", w.get("PK"));
			d.put("billid", w.get("billid"));
		}
		Map b = bills.get(S(d.get("billid")));
		if (b == null)
			throw new Exception("单据不存在或已被删除");
		return b;
	}

	void approve(Req r, Map ai) throws Exception {
		Map h = head(resolve(ai)), w = null;
		for (Map x : open(h.get("PK")))
			if (x.get("cuserid").equals(r.user.get("cuserid")))
				w = x;
		if (w == null)
			throw new Exception("当前用户没有该单据的待办");
		String s = S(ai.get("state")), note = S(ai.get("approvenote"));
		List dsp = L(ai.get("dspVOs"));
		if ((s.equals("3") || s.equals("4")) && dsp.isEmpty())// a refused 改派/加签 changes nothing
			throw new Exception("请选择人员");
		w.put("done", "Y");
		String[] names = { "批准", "不批准", "驳回", "改派", "加签", "整改" };
		note(r, h, names[Integer.parseInt(s.length() == 0 ? "0" : s)], note);
		if (s.equals("0")) {
			List<String> f = flow(S(h.get("pk_billtype")));
			int i = f == null ? -1 : f.indexOf(S(r.user.get("cuserid")));
			if (!dsp.isEmpty())
				for (Object o : dsp)
					work(r, h, S(((Map) o).get("pk")));
			else if (f != null && i >= 0 && i + 1 < f.size())
				work(r, h, f.get(i + 1));
			status(h, open(h.get("PK")).isEmpty() ? 1 : 2);
		} else if (s.equals("1"))
			status(h, 0);
		else if (s.equals("2") || s.equals("5")) {
			closeWorks(h.get("PK"));
			status(h, -1);
		} else {
			for (Object o : dsp)
				work(r, h, S(((Map) o).get("pk")));
			status(h, 2);
		}
	}

	String flowImage(List l) throws Exception {
		BufferedImage im = new BufferedImage(160, 40 + 50 * l.size(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, im.getWidth(), im.getHeight());
		for (int i = 0; i < l.size(); i++) {
			g.setColor(new Color(0x3F88C5));
			g.fillRoundRect(20, 10 + 50 * i, 120, 30, 10, 10);
			if (i > 0)
				g.drawLine(80, 50 * i - 10, 80, 10 + 50 * i);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(im, "png", bo);
		return Base64.getEncoder().encodeToString(bo.toByteArray());
	}

	// ---------------------------------------------------------------- files

	Object[] file(Req r, Map at) throws Exception {
		File dir = new File(new File(root, "upload"), S(at.get("relativepath")));
		if (dir.getPath().contains(".."))
			throw new Exception("非法路径");
		String a = r.bt.equals("FILE") ? r.act : "QUERY";
		if (a.equals("QUERY")) {
			List l = new ArrayList();
			File[] fs = dir.listFiles();
			if (fs != null) {
				Arrays.sort(fs);
				for (File f : fs)
					l.add(attachment(r.base, at, f));
			}
			return R(P + "AttachmentListVO", m("attachmentVOs", l));
		}
		if (a.equals("VIEWDELETE"))
			return null;
		String old = S(at.get("pk_file"));
		File f = old.length() > 0 ? new File(new File(root, "upload"), old) : dir;
		if (a.equals("DELETE"))
			f = new File(dir, S(at.get("filename")));
		if (!f.isFile())
			throw new Exception("文件不存在");
		if (a.equals("DELETE"))
			f.delete();
		else if (a.equals("RENAME"))
			f.renameTo(new File(f.getParentFile(), S(at.get("filename"))));
		return null;
	}

	Map attachment(String base, Map at, File f) {
		String rel = S(at.get("relativepath")), name = f.getName(), path = rel.length() > 0 ? rel + "/" + name : name;
		int dot = name.lastIndexOf('.');
		return m("filename", name, "postfix", dot < 0 ? "" : name.substring(dot + 1), "filetype", f.isDirectory() ? "folder" : "file",
				"filesize", String.valueOf(f.length()), "isdirectory", f.isDirectory(), "parentdirectory", rel,
				"relativepath", f.isDirectory() ? path : rel, "modifydate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())),
				"url", base + "/upload/" + path, "downurl", base + "/upload/" + path, "fileroot", "upload", "pk_billtype", at.get("pk_billtype"), "pk_file", path);
	}

	// ---------------------------------------------------------------- helpers

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Map m(Object... kv) {
		Map m = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				m.put(kv[i], kv[i + 1]);
		return m;
	}

	static Map map(Object o) {
		return o instanceof Map ? (Map) o : null;
	}

	static List L(Object o) {
		return o instanceof List ? (List) o : new ArrayList();
	}

	static String S(Object o) {
		return o == null ? "" : o.toString();
	}

	static String nz(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	static Map head(Map b) {
		return b == null ? null : b.containsKey("headVO") ? (Map) b.get("headVO") : b;
	}

	static Map bodies(Map b) {
		if (!(b.get("bodyVOsMap") instanceof Map))
			b.put("bodyVOsMap", new LinkedHashMap());
		return (Map) b.get("bodyVOsMap");
	}

	static Map copy(Map b) {
		try {
			return OM.readValue(OM.writeValueAsString(b), Map.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Map find(List l, String k, String v) {
		for (Object o : l)
			if (o instanceof Map && v != null && v.equals(S(((Map) o).get(k))))
				return (Map) o;
		return null;
	}

	static List<Map> conds(Object d) {
		return L(map(d) == null ? null : map(d).get("conditionVOs"));
	}

	/** ConditionAggVO as field → value (field part after a dot as well). */
	static Map<String, String> cond(Object d) {
		Map<String, String> c = new HashMap<String, String>();
		for (Object o : conds(d)) {
			String f = S(((Map) o).get("field"));
			c.put(f, S(((Map) o).get("value")));
			c.put(f.substring(f.indexOf('.') + 1), S(((Map) o).get("value")));
		}
		return c;
	}

	/** zxing reads the QR code of a photo. */
	static String readQR(byte[] jpeg) throws Exception {
		final BufferedImage im = ImageIO.read(new ByteArrayInputStream(jpeg));
		if (im == null)
			throw new Exception("图片格式不正确");
		final int w = im.getWidth(), h = im.getHeight();
		final byte[] lum = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int p = im.getRGB(x, y);
				lum[y * w + x] = (byte) (((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000);
			}
		LuminanceSource src = new LuminanceSource(w, h) {
			public byte[] getRow(int y, byte[] row) {
				if (row == null || row.length < w)
					row = new byte[w];
				System.arraycopy(lum, y * w, row, 0, w);
				return row;
			}

			public byte[] getMatrix() {
				return lum;
			}
		};
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
		} catch (com.google.zxing.NotFoundException e) {
			throw new Exception("未识别到发票二维码");
		}
	}
}
