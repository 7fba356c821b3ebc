/*
 * Static helpers shared across the client. Login results fill the static product, module, menu and
 * function caches and the message counts, which menu lookups, badges and navigation then read;
 * these are plain statics with no locking. Navigation picks an Activity class from a menu's UI
 * style and starts it, handing large data over through BillTools. Settings, accounts and SSO
 * values persist in app files and the default SharedPreferences, and downloads and images go under
 * per-server storage folders. The rest format numbers, hash strings, copy template properties into
 * card items and build cart rows.
 */
package hd.muap.pub.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.haibin.calendarviewproject.PersonScheduleActivity;

import hd.muap.ui.bill.BillItem;
import hd.muap.ui.bill.CardActivity;
import hd.muap.ui.bill.CardActivityDialog;
import hd.muap.ui.bill.CardListActivity;
import hd.muap.ui.bill.CardMallActivity;
import hd.muap.ui.bill.MallGoodsActivity;
import hd.muap.ui.bill.v4.BaseFragmentActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.pub.MainApplication;
import hd.muap.vo.billtemplet.BillTempletBVO;
import hd.vo.connector.encode.RSAEncode;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.DefEventVO;
import hd.vo.muap.pub.MAccountVO;
import hd.vo.muap.pub.MLanguageVO;
import hd.vo.muap.pub.MLoginInfoVO;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialHVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.MsgCountVO;
import hd.vo.muap.pub.RSAPublicKeyVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * @desc     公共工具：登录信息与菜单缓存、界面跳转、设置与帐套、图片文件、格式化
 */
public class PubTools {

	private static MLoginInfoVO loginInfoVO = null;
	private static MenuListVO productVO = null;
	/**
	 * The three menu maps are never null, because their setters replace null with an empty map, so
	 * lookups need no null check.
	 */
	private static HashMap<String, MenuListVO> moduleMap = new HashMap<String, MenuListVO>();
	private static HashMap<String, MenuListVO> menuMap = new HashMap<String, MenuListVO>();
	private static HashMap<String, MenuListVO> funcMap = new HashMap<String, MenuListVO>();
	/**
	 * Null until counts arrive; until then getMsgCount and updateAppBadge treat every count as
	 * zero.
	 */
	private static MsgCountVO msgCountVO = null;
	//拍照/相册请求码对应的卡片项
	private static HashMap<Integer, String> requestKeyMap = new HashMap<Integer, String>();

	/*************************** 登录信息与菜单 ***************************/

	public static void saveLoginInfo(MLoginInfoVO vo) {
		loginInfoVO = vo;
	}

	public static void setProductVO(MenuListVO vo) {
		productVO = vo;
	}

	public static void setModuleMap(HashMap<String, MenuListVO> map) {
		moduleMap = map == null ? new HashMap<String, MenuListVO>() : map;
	}

	public static void setMenuMap(HashMap<String, MenuListVO> map) {
		menuMap = map == null ? new HashMap<String, MenuListVO>() : map;
	}

	public static void setFuncMap(HashMap<String, MenuListVO> map) {
		funcMap = map == null ? new HashMap<String, MenuListVO>() : map;
	}

	public static void setMsgCountVO(MsgCountVO vo) {
		msgCountVO = vo;
	}

	//登录返回的产品菜单
	public static MenuListVO getProductVO() {
		return productVO;
	}

	/**
	 * Searches only the product list's own menus, not the module or function maps; returns null
	 * when productVO is unset or no code matches.
	 */
	public static MenuVO getProductVO(String menucode) {
		return findMenu(productVO, menucode);
	}

	//产品下的模块
	public static MenuListVO getModuleListVO(String productcode) {
		return moduleMap.get(productcode);
	}

	//模块下的菜单，或分组菜单下的功能
	public static MenuListVO getMenuListVO(String menucode) {
		// menuMap wins when both maps hold the same code; funcMap is consulted only on a miss.
		MenuListVO vo = menuMap.get(menucode);
		return vo != null ? vo : funcMap.get(menucode);
	}

	/**
	 * Writes into menuMap, not moduleMap, so getMenuListVO finds the entry but getModuleListVO
	 * does not.
	 */
	public static void putModule(String menucode, MenuListVO vo) {
		menuMap.put(menucode, vo);
	}

	public static void putFunc(String menucode, MenuListVO vo) {
		funcMap.put(menucode, vo);
	}

	/**
	 * Searches the product list first, then every list in moduleMap, menuMap and funcMap in that
	 * order, and stops at the first match; within each map the order follows HashMap iteration.
	 */
	public static MenuVO getMenuVO(String menucode) {
		MenuVO vo = getProductVO(menucode);
		// Copies all the values into one list so a single loop can stop as soon as vo is set.
		ArrayList<MenuListVO> lists = new ArrayList<MenuListVO>(moduleMap.values());
		lists.addAll(menuMap.values());
		lists.addAll(funcMap.values());
		for (int i = 0; vo == null && i < lists.size(); i++) {
			vo = findMenu(lists.get(i), menucode);
		}
		return vo;
	}

	/**
	 * Linear scan by exact menucode. A null list, a null menu array and null entries are skipped,
	 * and a null menucode never matches.
	 */
	private static MenuVO findMenu(MenuListVO list, String menucode) {
		if (list == null || list.getMenuVOs() == null)
			return null;
		for (MenuVO vo : list.getMenuVOs()) {
			if (vo != null && vo.getMenucode() != null && vo.getMenucode().equals(menucode))
				return vo;
		}
		return null;
	}

	/**
	 * Returns zero when no counts are loaded, the map is null, or the code is absent.
	 */
	public static int getMsgCount(String menucode) {
		if (msgCountVO == null || msgCountVO.getCountMap() == null)
			return 0;
		Integer count = msgCountVO.getCountMap().get(menucode);
		return count == null ? 0 : count;
	}

	//华为桌面图标角标：未读消息总数
	public static void updateAppBadge(String packageName, Context context) {
		// Runs only on devices whose manufacturer matches the checked name, ignoring case;
		// elsewhere it does nothing.
		if (!Build.MANUFACTURER.equalsIgnoreCase("HUAWEI"))
			return;
		int count = 0;
		if (msgCountVO != null && msgCountVO.getCountMap() != null) {
			// The badge number is the sum of all menu counts, with null entries counting as zero;
			// counts 3, null and 4 give 7.
			for (Integer i : msgCountVO.getCountMap().values()) {
				count += i == null ? 0 : i;
			}
		}
		Bundle extra = new Bundle();
		extra.putString("package", packageName);
		// The launcher needs the class name of the launch Activity alongside the package.
		extra.putString("class", context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName());
		extra.putInt("badgenumber", count);
		// Calls the launcher content provider's change_badge method, passing package, class and
		// badgenumber in the extras Bundle.
		context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
	}

	/**
	 * Returns the first button whose code equals btncode, so btncode must not be null because
	 * equals is called on it. Returns null for a null list or when nothing matches.
	 */
	public static ButtonVO getButtonVO(ButtonListVO listVO, String btncode) {
		if (listVO == null || listVO.getBtnVOs() == null)
			return null;
		for (ButtonVO vo : listVO.getBtnVOs()) {
			if (btncode.equals(vo.getBtncode()))
				return vo;
		}
		return null;
	}

	/*************************** 界面跳转 ***************************/

	/**
	 * 菜单打开的界面：菜单020103或B-M为商城卡片，MALL为商品选购，SCHEDULE为日程，
	 * 显示风格CARD直接打开卡片，其余为列表（报表、网页由列表界面按风格区分）
	 */
	public static Class<?> getIntentClass(MenuVO vo, String uistyle) {
		// An explicit uistyle overrides the menu's own. A null one falls back to the menu's style
		// and then to an empty string, so the later string checks never see null.
		if (uistyle == null)
			uistyle = vo.getUistyle() == null ? "" : vo.getUistyle();
		// The checks run in this order and the first hit wins: a MALL style on menu 020103 still
		// opens CardMallActivity.
		if ("020103".equals(vo.getMenucode()) || uistyle.equals("B-M"))
			return CardMallActivity.class;
		if (uistyle.startsWith("MALL"))
			return MallGoodsActivity.class;
		if (uistyle.startsWith("SCHEDULE"))
			return PersonScheduleActivity.class;
		// Only a CARD show style reaches getCardClass; every other style opens the list screen.
		if ("CARD".equals(vo.getShowstyle()))
			return getCardClass(uistyle);
		return BaseFragmentActivity.class;
	}

	/**
	 * A C or B-C prefix gives the card list, so CD yields CardListActivity before the D suffix is
	 * tested. XD yields CardActivityDialog, and X yields CardActivity.
	 */
	private static Class<?> getCardClass(String uistyle) {
		if (uistyle.startsWith("C") || uistyle.startsWith("B-C"))
			return CardListActivity.class;
		if (uistyle.endsWith("D"))
			return CardActivityDialog.class;
		return CardActivity.class;
	}

	/**
	 * 打开菜单：ADD打开新增卡片；REFBILLSHOW以vos为选择数据打开列表（结果请求码19）；其余打开菜单界面
	 */
	public static void openMenu(Context context, DefEventVO eventVO) throws Exception {
		// A null menu is reported as a permission error.
		MenuVO vo = eventVO.getMenuVO();
		if (vo == null)
			throw new Exception("没有菜单权限");
		String uistyle = vo.getUistyle() == null ? "" : vo.getUistyle();
		Intent intent;
		int requestCode = -1;
		if ("ADD".equals(eventVO.getAction())) {
			// ADD chooses the class like getIntentClass but without the MALL and SCHEDULE checks,
			// and the dialog variant is swapped for a full CardActivity.
			Class<?> c = ("020103".equals(vo.getMenucode()) || uistyle.equals("B-M")) ? CardMallActivity.class : getCardClass(uistyle);
			if (c == CardActivityDialog.class)
				c = CardActivity.class;
			intent = new Intent(context, c);
			// Unlike the other branch, no menucode, pmenuname or pmenuVO extras are set here, only
			// the shared ones added below.
			intent.putExtra("billstatus", -1);
			intent.putExtra("operatestatus", 1);
		} else {
			boolean ref = "REFBILLSHOW".equals(eventVO.getAction());
			// REFBILLSHOW always opens the list screen, whatever the style.
			intent = new Intent(context, ref ? BaseFragmentActivity.class : getIntentClass(vo, null));
			intent.putExtra("menucode", vo.getMenucode());
			intent.putExtra("pmenuname", vo.getMenuname());
			intent.putExtra("pmenuVO", vo);
			if (ref) {
				//选择数据可能很大，不经Intent传递
				BillTools.put("aggVOs", eventVO.getVos());
				// Only this branch asks for a result; every other launch keeps -1.
				requestCode = 19;
			}
		}
		// These extras apply to both branches and are added after the branch-specific ones.
		intent.putExtra("pmenucode", vo.getMenucode());
		intent.putExtra("menuVO", vo);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", vo.getMenuname());
		// From an Activity the result path is used; Android delivers onActivityResult only for a
		// requestCode of zero or more, so -1 means no result. Any other context needs
		// FLAG_ACTIVITY_NEW_TASK to start an Activity.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, requestCode);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Holds one item code per request code; a later put with the same code replaces the earlier
	 * one.
	 */
	public static void putRequestKey(int requestCode, String itemcode) {
		requestKeyMap.put(requestCode, itemcode);
	}

	/**
	 * Returns null when no item was registered for the code.
	 */
	public static String getRequestKey(int requestCode) {
		return requestKeyMap.get(requestCode);
	}

	/*************************** 设置、帐套、密钥、语言 ***************************/

	public static void saveSetting(Context context, String protocol, String ip, String port, String timeout, boolean offline) throws Exception {
		// Existing properties are loaded first so that keys other than these five survive the
		// rewrite.
		File file = new File(context.getFilesDir(), "setting");
		Properties prop = new Properties();
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				prop.load(in);
			}
		}
		// Properties rejects null values, so every string argument must be non-null.
		prop.setProperty("protocol", protocol);
		prop.setProperty("ip", ip);
		prop.setProperty("port", port);
		prop.setProperty("timeout", timeout);
		// offline is stored as Y or N.
		prop.setProperty("offline", offline ? "Y" : "N");
		FileOutputStream out = new FileOutputStream(file);
		prop.store(out, null);
		out.close();
	}

	public static void saveAccount(MAccountVO[] accounts) throws Exception {
		// Overwrites the account file with the whole array through Java serialization; getAccount
		// reads it back.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(MainApplication.getInstance().getFilesDir(), "account")));
		out.writeObject(accounts);
		out.close();
	}

	//本地保存的帐套及单机帐套
	public static MAccountVO[] getAccount() throws Exception {
		// The result always ends with a built-in OFFLINE account, so it holds at least one element
		// even when no file was saved.
		ArrayList<MAccountVO> list = new ArrayList<MAccountVO>();
		File file = new File(MainApplication.getInstance().getFilesDir(), "account");
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				list.addAll(Arrays.asList((MAccountVO[]) in.readObject()));
			}
		}
		MAccountVO offlineVO = new MAccountVO();
		offlineVO.setAccountcode("OFFLINE");
		offlineVO.setAccountname("单机帐套");
		list.add(offlineVO);
		return list.toArray(new MAccountVO[0]);
	}

	public static String[] getSSO(String[] keys) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// Keys are stored under an SSO_ prefix; a missing key yields null in the same
			// position.
			values[i] = sp.getString("SSO_" + keys[i], null);
		}
		return values;
	}

	public static void saveSSO(String[] keys, String[] values) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).edit();
		// values must be at least as long as keys; commit writes synchronously before returning.
		for (int i = 0; i < keys.length; i++) {
			editor.putString("SSO_" + keys[i], values[i]);
		}
		editor.commit();
	}

	/**
	 * 加密通讯时交换公钥：上送客户端公钥，取回服务器公钥
	 */
	public static void initRSAKey() throws Exception {
		ClientEnvironment ce = ClientEnvironment.getInstance();
		// Does nothing when encryption is off.
		if (!ce.isEncrypt())
			return;
		// The client's public key is recorded in the environment before the request.
		RSAPublicKeyVO clientKey = RSAEncode.getRSAPublicKeyVO(RSAEncode.getPublicKey());
		ce.setClientmodulus(clientKey.getModulus());
		ce.setClientpublicexponent(clientKey.getPublicexponent());
		// The server key and AES key are cleared before the request, so none from an earlier
		// exchange stays set while the new server key is fetched.
		ce.setModulus(null);
		ce.setPublicexponent(null);
		ce.setAessecretkey(null);
		// The server answers the RSAKEY QUERY call with its own public key, which then fills the
		// cleared values.
		RSAPublicKeyVO serverKey = (RSAPublicKeyVO) HttpClientUtil.post(clientKey, "RSAKEY", "QUERY");
		ce.setModulus(serverKey.getModulus());
		ce.setPublicexponent(serverKey.getPublicexponent());
	}

	@SuppressWarnings("deprecation")
	public static void setLanguage(Context context, MLanguageVO vo) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A non-null vo is saved first; a null vo just reapplies the stored choice.
		if (vo != null)
			sp.edit().putString("LANGUAGE_CODE", vo.getCode()).putString("LANGUAGE_NAME", vo.getName()).commit();
		// Defaults to simpchn. The mapping goes by prefix: en gives English, trad gives
		// Traditional Chinese, and anything else gives Simplified Chinese.
		String code = sp.getString("LANGUAGE_CODE", "simpchn");
		ClientEnvironment.getInstance().setLangCode(code);
		Locale locale = code.startsWith("en") ? Locale.ENGLISH : code.startsWith("trad") ? Locale.TRADITIONAL_CHINESE : Locale.SIMPLIFIED_CHINESE;
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		// Changes the locale in place on the context's Resources through the deprecated
		// Configuration.locale and updateConfiguration.
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static String getDevice() {
		return "android";
	}

	public static String getMac() {
		String mac = ClientEnvironment.getInstance().getLocalMac();
		// Falls back to the environment id when BillTools.isNull reports the local MAC as empty.
		return BillTools.isNull(mac) ? ClientEnvironment.getInstance().getId() : mac;
	}

	/*************************** 提示 ***************************/

	public static String dealException(Exception e) {
		// Logs the full stack trace before building the message.
		Log.e("co", "", e);
		// The cause is used only when the outer exception has no message; an
		// InvocationTargetException with a null message therefore yields its target's message.
		Throwable t = e.getCause() != null && e.getMessage() == null ? e.getCause() : e;
		// toString is the fallback when the chosen throwable has no message either.
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}

	public static ProgressDialog show(Context context, String title, String message, boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	/*************************** 文件与图片 ***************************/

	//文件目录：外部存储/dir/包名/服务器_端口；证书(ssl)放在应用私有目录，别的应用改不了
	private static File getDir(String dir) {
		// mkdirs runs on every call so callers can write at once; it does nothing when the folder
		// already exists.
		File file = new File("ssl".equals(dir) ? MainApplication.getInstance().getFilesDir() : Environment.getExternalStorageDirectory(),
				dir + "/" + ClientEnvironment.getInstance().getFilePath());
		file.mkdirs();
		return file;
	}

	/**
	 * 从服务器下载文件到dir目录，文件名取url最后一段；replace为false时已有文件不再下载
	 */
	public static void downLoadFile(String url, String dir, boolean replace) throws Exception {
		// A url ending in a/b/photo.png saves as photo.png; with no slash, the whole url becomes
		// the name.
		File file = new File(getDir(dir), url.substring(url.lastIndexOf('/') + 1));
		if (file.exists() && !replace)
			return;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The timeout is kept in seconds, hence the factor of 1000; only the connect timeout is
		// set.
		conn.setConnectTimeout(ClientEnvironment.getInstance().getTimeout() * 1000);
		// Any status other than 200 throws before a file is created.
		if (conn.getResponseCode() != 200) {
			conn.disconnect();
			throw new Exception("下载失败：" + url);
		}
		try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			file.delete();//不留下载了一半的文件
			throw e;
		} finally {
			// Disconnects on success and on failure alike.
			conn.disconnect();
		}
	}

	public static void downLoadFile(Context context, String url, boolean replace) throws Exception {
		// Downloads into the download folder.
		downLoadFile(url, "download", replace);
	}

	public static String saveFile(String dir, byte[] data, String filename) throws Exception {
		// Creates or overwrites filename in the folder and returns its absolute path.
		File file = new File(getDir(dir), filename);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file.getAbsolutePath();
	}

	public static Bitmap getBitMap(String dir, String filename) {
		File file = new File(getDir(dir), filename);
		// Returns null when the file is missing; decodeFile also returns null for data it cannot
		// decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public static Bitmap getBitMap(Context context, String filename) {
		return getBitMap("download", filename);
	}

	//scale：按屏幕大小缩小
	public static Bitmap getBitMap(Context context, String filename, boolean scale) {
		// Without scale, this is a full-size decode from the download folder.
		if (!scale)
			return getBitMap(context, filename);
		File file = new File(getDir("download"), filename);
		// With scale, the screen size in pixels is the target passed to setImgSize.
		return file.exists() ? setImgSize(context, file.getAbsolutePath(), context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels) : null;
	}

	public static Drawable getDrawable(Context context, String dir, String filename) {
		Bitmap bitmap = getBitMap(dir, filename);
		// Returns null when no bitmap could be loaded.
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	//按目标宽高取样读取图片
	public static Bitmap setImgSize(Context context, String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only width and height and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles sample while halving once more still covers both targets. A 4000x3000 image
		// fitted to 1000x700 tries 2 (2000x1500), then 4 (1000x750), and stops before 8 because
		// 500 is too narrow, so it decodes at about 1000x750.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		// The loop only ever produces powers of two, which the decoder applies directly.
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap getRoundCornerImage(Bitmap bitmap, int radius, HalfType type) {
		// ARGB_8888 keeps an alpha channel, so the cut-off corners come out transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle acts as a mask, and SRC_IN then draws the source only where the
		// mask has pixels.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	//压缩为不超过maxsize字节的JPEG
	public static byte[] bitmap2Byte(Bitmap bitmap, int maxsize) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int quality = 100;
		// Quality steps down from 100 by 10 until the JPEG fits. At 10 the loop stops even if the
		// size is still above maxsize.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		while (bos.size() > maxsize && quality > 10) {
			quality -= 10;
			// reset discards the previous attempt, so the size reflects only the latest
			// compression.
			bos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		}
		return bos.toByteArray();
	}

	public static String bitmap2Base(Bitmap bitmap, long maxsize) {
		// maxsize is narrowed to int, and NO_WRAP gives a single line with no newlines.
		return Base64.encodeToString(bitmap2Byte(bitmap, (int) maxsize), Base64.NO_WRAP);
	}

	public static ArrayList<Bitmap> pdfToBitmap(Resources res, File file) throws Exception {
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		// Opened read-only. Each page is rendered and closed before the next one, because the
		// renderer allows only one open page at a time.
		PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
		int dpi = res.getDisplayMetrics().densityDpi;
		for (int i = 0; i < renderer.getPageCount(); i++) {
			PdfRenderer.Page page = renderer.openPage(i);
			// Page size is in points, 72 per inch, so scaling by dpi/72 renders at screen density;
			// a 612-point page at 480 dpi is 4080 pixels wide.
			Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * dpi / 72, page.getHeight() * dpi / 72, Bitmap.Config.ARGB_8888);
			// Fills the bitmap with white first, because a new bitmap starts transparent.
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			list.add(bitmap);
		}
		renderer.close();
		return list;
	}

	/**
	 * Delegates to FileChooseUtil, so a content Uri may be copied into the cache dir, and null
	 * comes back on failure.
	 */
	public static String getRealPathFromUri(Context context, Uri uri) {
		return FileChooseUtil.getInstance(context).getChooseFileResultPath(uri);
	}

	public static boolean isimage(String filename) {
		// Case-insensitive suffix test, so PHOTO.JPG counts; the file's content is never read.
		String s = filename.toLowerCase();
		return s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png") || s.endsWith(".gif") || s.endsWith(".bmp") || s.endsWith(".webp");
	}

	/*************************** 格式与编码 ***************************/

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives 28
		// px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	//四舍五入到scale位小数
	public static Double format(Double d, Integer scale) {
		// A null value or null scale is passed back unchanged.
		if (d == null || scale == null)
			return d;
		// BigDecimal.valueOf goes through Double.toString, so 2.345 with scale 2 rounds half-up to
		// 2.35 instead of using its binary value.
		return BigDecimal.valueOf(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	//千分位
	public static String getThMark(Double d, Integer scale) {
		// Separators follow the default locale; 1234567.891 with scale 2 prints 1,234,567.89 under
		// an English locale. A null scale keeps NumberFormat's default fraction digits.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		if (scale != null) {
			nf.setMinimumFractionDigits(scale);
			nf.setMaximumFractionDigits(scale);
		}
		return d == null ? "" : nf.format(d);
	}

	public static String printHexBinary(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff turns a negative byte into 0..255 first, so -1 prints as FF.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	//参数排序拼接后SHA1
	public static String signature(String[] arr) throws Exception {
		// Sorts a copy, so the caller's array keeps its order.
		String[] a = arr.clone();
		// Uses plain string order: token, 123 and abc sort to 123, abc, token and are hashed as
		// 123abctoken.
		Arrays.sort(a);
		StringBuilder sb = new StringBuilder();
		for (String s : a) {
			sb.append(s);
		}
		// Hashes the UTF-8 bytes with SHA-1 and returns 40 lowercase hex characters.
		return printHexBinary(MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes("utf-8"))).toLowerCase();
	}

	/*************************** 模板与单据 ***************************/

	//模板项属性按同名get/set复制到卡片项
	public static BillItem createBillItem(BillTempletBVO bvo, Context context) throws Exception {
		BillItem item = new BillItem(context);
		// Each public one-argument setter of BillItem, inherited ones included, is matched to a
		// no-argument getter for the same property on bvo; setters without such a getter are
		// skipped.
		for (Method set : BillItem.class.getMethods()) {
			if (!set.getName().startsWith("set") || set.getParameterTypes().length != 1)
				continue;
			Method get;
			try {
				get = bvo.getClass().getMethod("get" + set.getName().substring(3));
			} catch (NoSuchMethodException e) {
				continue;
			}
			// Null values are never set, so BillItem keeps its defaults for them.
			Object v = get.invoke(bvo);
			Class<?> t = set.getParameterTypes()[0];
			// Boxed values fit primitive setters by comparing the first three letters of the type
			// names: Integer fits int, Double fits double, and Boolean fits boolean.
			if (v != null && (t.isInstance(v) || t.isPrimitive() && v.getClass().getSimpleName().toLowerCase().startsWith(t.getName().substring(0, 3))))
				set.invoke(item, v);
		}
		return item;
	}

	/**
	 * Builds one item per template row in the same order; any reflection failure aborts the whole
	 * array.
	 */
	public static BillItem[] createBillItems(BillTempletBVO[] bvos, Context context) throws Exception {
		BillItem[] items = new BillItem[bvos.length];
		for (int i = 0; i < bvos.length; i++) {
			items[i] = createBillItem(bvos[i], context);
		}
		return items;
	}

	//按keys属性值分组
	public static HashMap<String, ArrayList<Serializable>> getGroupByKeys(String[] keys, Serializable[] vos) {
		HashMap<String, ArrayList<Serializable>> map = new HashMap<String, ArrayList<Serializable>>();
		for (Serializable vo : vos) {
			StringBuilder key = new StringBuilder();
			for (String k : keys) {
				// The group key is the string form of each key attribute, appended in keys order;
				// values A and 01 give the key A01.
				key.append(BillTools.getString(BillTools.getAttributeValue(vo, k)));
			}
			// The first vo with a new key creates its list, and members keep their order from vos.
			if (!map.containsKey(key.toString()))
				map.put(key.toString(), new ArrayList<Serializable>());
			map.get(key.toString()).add(vo);
		}
		return map;
	}

	//按keys属性升序，空值在后
	public static void sortVO(Serializable[] vos, final String[] keys) {
		// Arrays.sort on objects is stable, so vos that are equal on every key keep their relative
		// order.
		Arrays.sort(vos, new Comparator<Serializable>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Serializable o1, Serializable o2) {
				for (String k : keys) {
					// Attribute values must be Comparable with one another, or the cast or
					// compareTo throws.
					Comparable v1 = (Comparable) BillTools.getAttributeValue(o1, k);
					Comparable v2 = (Comparable) BillTools.getAttributeValue(o2, k);
					// A null sorts after any value, and two nulls tie, which moves the comparison
					// on to the next key.
					int c = v1 == null ? (v2 == null ? 0 : 1) : v2 == null ? -1 : v1.compareTo(v2);
					if (c != 0)
						return c;
				}
				return 0;
			}
		});
	}

	/*************************** 商城 ***************************/

	public static MaterialVO changeToTrolleyMaterial(hd.vo.mall.basclass.MaterialVO mvo) {
		MaterialHVO hvo = new MaterialHVO();
		hvo.setCode(mvo.getCode());
		hvo.setName(mvo.getName());
		hvo.setMaterialspec(mvo.getSpec());
		hvo.setMaterialtype(mvo.getType());
		hvo.setPk_marbasclass(mvo.getPk_basclass());
		hvo.setPk_material(mvo.getPk_material());
		hvo.setPk_measdoc(mvo.getCunitid());
		// The unit names fall back to measname and assmeasname when the cunitid names are empty
		// according to BillTools.isNull.
		hvo.setMeasdoc_name(BillTools.isNull(mvo.getCunitid_name()) ? mvo.getMeasname() : mvo.getCunitid_name());
		hvo.setCastunitid(mvo.getCastunitid());
		hvo.setCastunitid_name(BillTools.isNull(mvo.getCastunitid_name()) ? mvo.getAssmeasname() : mvo.getCastunitid_name());
		hvo.setCsaleunitid(mvo.getCsaleunitid());
		hvo.setCsaleunitid_name(mvo.getCsaleunitid_name());
		hvo.setNprice(mvo.getNprice());
		hvo.setFixedflag(mvo.getFixedflag());
		hvo.setVbmemo(mvo.getVbmemo());
		hvo.setPk_comaterial(mvo.getPk_comaterial());
		hvo.setPk_cardata(mvo.getPk_cardata());
		hvo.setNnum(mvo.getNnum());
		hvo.setNastnum(mvo.getNastnum());
		hvo.setShoworder(mvo.getShoworder());
		// 所选销售组织、客户，购物车按其分组
		ClientEnvironment ce = ClientEnvironment.getInstance();
		// The org comes from the selected main org when one is set, otherwise from the
		// environment's pk_org; the customer is set only when one is selected.
		hvo.setPk_org(ce.getMainorgVO() != null ? ce.getMainorgVO().getPk() : ce.getPk_org());
		if (ce.getCustVO() != null)
			hvo.setPk_customer(ce.getCustVO().getPk());
		// The single picture URL fills both vpicture and a one-element pictureurl array.
		if (!BillTools.isNull(mvo.getPictureurl())) {
			hvo.setVpicture(mvo.getPictureurl());
			hvo.setPictureurl(new String[] { mvo.getPictureurl() });
		}
		//换算率 主/辅，如 12/1：每包装的主单位数，主数量=包装数×hsl2
		String rate = mvo.getMeasrate();
		if (!BillTools.isNull(rate)) {
			String[] r = rate.split("/");
			// 12/1 gives 12.0, and a bare 6 gives 6.0. 0/1 gives 0, which leaves hsl2 unset, and a
			// non-numeric part throws NumberFormatException.
			double d = Double.parseDouble(r[0]) / (r.length > 1 ? Double.parseDouble(r[1]) : 1);
			if (d > 0)
				hvo.setHsl2(d);
		}
		MaterialVO vo = new MaterialVO();
		vo.setHeadvo(hvo);
		// name is set directly on the field, in addition to the header's name.
		vo.name = mvo.getName();
		return vo;
	}

	public static MaterialVO[] changeToTrolleyMaterial(hd.vo.mall.basclass.MaterialVO[] mvos) {
		// A null array gives an empty one.
		MaterialVO[] vos = new MaterialVO[mvos == null ? 0 : mvos.length];
		for (int i = 0; i < vos.length; i++) {
			vos[i] = changeToTrolleyMaterial(mvos[i]);
		}
		return vos;
	}

	/**
	 * 购物车暂存行：表头属性，数量取包装数×换算率，已暂存的为修改，否则新增
	 */
	public static ArrayList<HashMap<String, Object>> getTempcarsaveData(ArrayList<MaterialVO> list) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		// A null list yields an empty result.
		for (int i = 0; list != null && i < list.size(); i++) {
			MaterialVO vo = list.get(i);
			// Each row starts as a map of the header's properties.
			HashMap<String, Object> row = BillTools.transObjectToMap(vo.getHeadvo());
			MaterialAssistVO assistVO = TrolleyMan.getMaterialAssistVO(vo);
			// Without assist data or a package count, the row keeps whatever the header map holds
			// for nastnum and nnum.
			if (assistVO != null && assistVO.getPakagenum() != null) {
				// A null hsl or hsl2 counts as 1: 3 packages with hsl null and hsl2 12 give nnum
				// 36.
				Double hsl = vo.getHeadvo().getHsl() == null ? 1 : vo.getHeadvo().getHsl();
				Double hsl2 = vo.getHeadvo().getHsl2() == null ? 1 : vo.getHeadvo().getHsl2();
				row.put("nastnum", assistVO.getPakagenum());
				row.put("nnum", assistVO.getPakagenum() * hsl * hsl2);
			}
			// cmaterialvid carries pk_material.
			row.put("cmaterialvid", vo.getHeadvo().getPk_material());
			// vostatus is 2 when pk_cardata is empty and 1 when it is set.
			row.put("vostatus", BillTools.isNull(vo.getHeadvo().getPk_cardata()) ? 2 : 1);
			rows.add(row);
		}
		return rows;
	}
}
