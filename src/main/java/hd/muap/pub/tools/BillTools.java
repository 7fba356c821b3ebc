/*
 * Provides static helpers for VO data. Attribute get and set work on a BillVO (through its head
 * VO), on a Map, or on a bean through public getters and setters matched ignoring case, falling
 * back to declared fields, with string values converted to the target type. Other helpers test for
 * blank and numeric values, make deep copies by serialization, and compute column totals. Two
 * static maps hold objects passed between screens and big row fields parked while a card is open.
 */
package hd.muap.pub.tools;

import android.app.Activity;
import android.os.Build;

import hd.muap.vo.field.IVOField;
import hd.vo.muap.pub.BillVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @desc     单据数据工具：VO/Map属性读写、空值与数值判断、复制、合计、大数据暂存
 */
public class BillTools {

	//页面间传递的大对象
	private static HashMap<String, Object> dataMap = new HashMap<String, Object>();

	//列表行中暂存的大数据（图片等），key：菜单编码+行号
	private static HashMap<String, HashMap<String, Object>> bigDataMap = new HashMap<String, HashMap<String, Object>>();

	/**
	 * Only null and whitespace-only text count as null, so 0 or an empty array is not null.
	 */
	public static boolean isNull(Object o) {
		if (o == null)
			return true;
		if (o instanceof CharSequence)
			return o.toString().trim().length() == 0;
		return false;
	}

	public static boolean isNumber(String s) {
		// Accepts an optional minus sign, digits and an optional fraction: "-12.5" passes, but
		// "1.", ".5" and "+1" do not.
		return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
	}

	public static String getString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static Double getDouble(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		// a lone decimal point (a decimal keyboard's half-typed amount) is no amount, as empty is
		if (isNull(o) || ".".equals(o.toString().trim()))
			return 0.0;
		// Text is trimmed before parsing, so " 3.50 " gives 3.5, and non-numeric text throws
		// NumberFormatException.
		return Double.valueOf(o.toString().trim());
	}

	/**
	 * Unlike getDouble, null throws NullPointerException, and "2.5" throws NumberFormatException.
	 */
	public static int getInt(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		return Integer.parseInt(o.toString().trim());
	}

	/**
	 * Map keys are matched exactly, while bean getters and fields match ignoring case, so "pk_org"
	 * finds getPk_org or getPK_ORG.
	 */
	public static Object getAttributeValue(Object vo, String name) {
		if (vo instanceof BillVO)
			vo = ((BillVO) vo).getHeadVO();
		if (vo == null || name == null)
			return null;
		if (vo instanceof Map)
			return ((Map<?, ?>) vo).get(name);
		try {
			// The first no-argument method whose name matches get + name, in getMethods order, is
			// used, including inherited public ones.
			for (Method m : vo.getClass().getMethods()) {
				if (m.getParameterTypes().length == 0 && m.getName().equalsIgnoreCase("get" + name))
					return m.invoke(vo);
			}
			// Without a getter, the field is read directly, which finds private fields, and an
			// unknown name gives null.
			Field f = getField(vo.getClass(), name);
			return f == null ? null : f.get(vo);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Values are converted to the setter or field type; a name with neither does nothing, and
	 * reflection errors come back as RuntimeException.
	 */
	@SuppressWarnings("unchecked")
	public static void setAttributeValue(Object vo, String name, Object value) {
		if (vo instanceof BillVO)
			vo = ((BillVO) vo).getHeadVO();
		if (vo == null || name == null)
			return;
		if (vo instanceof Map) {
			((Map<String, Object>) vo).put(name, value);
			return;
		}
		try {
			for (Method m : vo.getClass().getMethods()) {
				if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase("set" + name)) {
					m.invoke(vo, convert(value, m.getParameterTypes()[0]));
					return;
				}
			}
			Field f = getField(vo.getClass(), name);
			if (f != null)
				f.set(vo, convert(value, f.getType()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Searches up to and including Object and returns the first field whose name matches ignoring
	 * case.
	 */
	private static Field getField(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equalsIgnoreCase(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		return null;
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value))
			return value;
		// Strings are trimmed before conversion, so a String target receives the trimmed text.
		String s = value.toString().trim();
		if (type == String.class)
			return s;
		// Empty text becomes null for non-String targets, and null passed to a primitive setter
		// throws, which surfaces as a RuntimeException.
		if (s.length() == 0)
			return null;
		// Parsing through BigDecimal accepts decimals, and "2.9" becomes 2 because intValue drops
		// the fraction.
		if (type == Integer.class || type == int.class)
			return new BigDecimal(s).intValue();
		if (type == Double.class || type == double.class)
			return Double.valueOf(s);
		// Only Y or true, ignoring case, give true, so "N" or "1" give false.
		if (type == Boolean.class || type == boolean.class)
			return "Y".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
		if (type == BigDecimal.class)
			return new BigDecimal(s);
		// Other target types get the value unchanged and depend on the setter accepting it.
		return value;
	}

	public static String getPrimaryKey(Object vo) {
		Object pk = getAttributeValue(vo, IVOField.PK);
		return pk == null ? null : pk.toString();
	}

	/**
	 * Deep-copies by serializing and reading back, so every object reachable from o must be
	 * Serializable, or a RuntimeException is thrown.
	 */
	public static Serializable clone(Serializable o) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(o);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			return (Serializable) in.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 合计：keys各字段求和，types为1时取整，其余按scales位数四舍五入；sumVO为空时返回HashMap
	 */
	public static Serializable total(ArrayList<Serializable> vos, String[] keys, Integer[] types, Integer[] scales, Serializable sumVO) {
		// keys, types and scales are parallel arrays read by the same index i. Blank values are
		// skipped and others are summed through getDouble, and a null list gives zero totals.
		if (sumVO == null)
			sumVO = new HashMap<String, Object>();
		for (int i = 0; i < keys.length; i++) {
			double sum = 0;
			for (int j = 0; vos != null && j < vos.size(); j++) {
				Object v = getAttributeValue(vos.get(j), keys[i]);
				if (!isNull(v))
					sum += getDouble(v);
			}
			// Type 1 truncates, so values 1.5 and 2.7 total 4; a null type or any other type is
			// formatted with scales[i].
			if (types[i] != null && types[i] == 1)
				setAttributeValue(sumVO, keys[i], (int) sum);
			else
				setAttributeValue(sumVO, keys[i], PubTools.format(sum, scales[i]));
		}
		return sumVO;
	}

	/**
	 * Keys are shared across the whole app, so a put replaces any earlier object, which stays
	 * referenced until it is removed.
	 */
	public static void put(String key, Object o) {
		dataMap.put(key, o);
	}

	public static Object get(String key) {
		return dataMap.get(key);
	}

	public static void remove(String key) {
		dataMap.remove(key);
	}

	/**
	 * 行中的大数据字段是否已载入（有值），已载入的随行带到卡片
	 */
	public static boolean isLoadBigData(Serializable vo, String[] items) {
		for (int i = 0; items != null && i < items.length; i++) {
			if (!isNull(getAttributeValue(vo, items[i])))
				return true;
		}
		return false;
	}

	/**
	 * 打开卡片前将行中的大数据字段移入暂存并清空，避免界面间传递过大
	 */
	public static void clearBigData(String menucode, int row, Serializable vo, String[] items) {
		// Only non-blank fields are moved, and each is cleared on the VO after being saved.
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; items != null && i < items.length; i++) {
			Object v = getAttributeValue(vo, items[i]);
			if (!isNull(v)) {
				map.put(items[i], v);
				setAttributeValue(vo, items[i], null);
			}
		}
		// Menu code M1 and row 3 give key "M13", and an entry is stored even when nothing was
		// moved, replacing any earlier one.
		bigDataMap.put(menucode + row, map);
	}

	/**
	 * 卡片返回后将暂存的大数据放回空着的字段
	 */
	public static void recoverBigData(String menucode, int row, Serializable vo, String[] items) {
		// remove makes each parked entry usable once.
		HashMap<String, Object> map = bigDataMap.remove(menucode + row);
		for (int i = 0; map != null && items != null && i < items.length; i++) {
			// Only fields that are still blank are restored, so values set on the card are kept.
			if (map.containsKey(items[i]) && isNull(getAttributeValue(vo, items[i])))
				setAttributeValue(vo, items[i], map.get(items[i]));
		}
	}

	/**
	 * Class c needs an accessible no-argument constructor, and its instances must be Serializable;
	 * a null array gives an empty list.
	 */
	public static ArrayList<Serializable> transMapToObject(HashMap<String, Object>[] maps, Class<?> c) throws Exception {
		ArrayList<Serializable> list = new ArrayList<Serializable>();
		for (int i = 0; maps != null && i < maps.length; i++) {
			Object o = c.newInstance();
			for (Map.Entry<String, Object> e : maps[i].entrySet()) {
				setAttributeValue(o, e.getKey(), e.getValue());
			}
			list.add((Serializable) o);
		}
		return list;
	}

	public static HashMap<String, Object> transObjectToMap(Object o) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			for (Method m : o.getClass().getMethods()) {
				String n = m.getName();
				// Only getters named get plus at least one character and taking no arguments are
				// read, so is-style boolean getters are left out.
				if (n.startsWith("get") && n.length() > 3 && m.getParameterTypes().length == 0 && !n.equals("getClass")) {
					Object v = m.invoke(o);
					// Null values are skipped, and the key lowers the letter after get, so
					// getPk_org gives "pk_org".
					if (v != null)
						map.put(Character.toLowerCase(n.charAt(3)) + n.substring(4), v);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return map;
	}

	@SuppressWarnings("deprecation")
	public static void initSystemBar(Activity activity, int colorRes) {
		// Status bar colour needs API 21, so older devices are left unchanged.
		if (Build.VERSION.SDK_INT >= 21)
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
	}
}
