/*
 * Holds template caches in static maps that clear() empties together. Bill templates and BillData
 * are looked up by whatever key callers use. List HTML templates use a key of menu code plus bill
 * type, with "MSG" appended for message lists.
 */
package hd.muap.pub.data;

import hd.muap.vo.billtemplet.BillTempletVO;
import hd.muap.vo.field.IVOField;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.MenuVO;

import java.util.HashMap;

/**
 * 模板缓存：单据模板、BillData按单据类型；列表html模板按 菜单编码+单据类型(+MSG)
 */
public class VOTableCache {

	public static HashMap<String, BillTempletVO> billTempletMap = new HashMap<String, BillTempletVO>();

	public static HashMap<String, String> billListTempletMap = new HashMap<String, String>();

	public static HashMap<String, String> billListTotalTempletMap = new HashMap<String, String>();

	public static HashMap<String, BillData> billDataMap = new HashMap<String, BillData>();

	private static String getKey(MenuVO menuVO, boolean fromMsg) {
		// Parts are joined without a separator, so menu code M1 and bill type T1 give "M1T1", or
		// "M1T1MSG" when fromMsg is set.
		return menuVO.getMenucode() + menuVO.getPk_billtype() + (fromMsg ? "MSG" : "");
	}

	public static String getListHtmlTemplet(MenuVO menuVO, boolean fromMsg) {
		return billListTempletMap.get(getKey(menuVO, fromMsg));
	}

	public static String getListTotalHtmlTebemplet(MenuVO menuVO, boolean fromMsg) {
		return billListTotalTempletMap.get(getKey(menuVO, fromMsg));
	}

	/**
	 * 各表行主键均为PK
	 */
	public static String getPkFieldNameByMenuCode(String menucode) {
		// The menu code is ignored, and every menu gets IVOField.PK.
		return IVOField.PK;
	}

	/**
	 * 子表行上的父表主键均为PPK
	 */
	public static String getParentPkFieldNameByMenuCode(String menucode) {
		// The menu code is ignored, and every menu gets IVOField.PPK.
		return IVOField.PPK;
	}

	public static void clear() {
		billTempletMap.clear();
		billListTempletMap.clear();
		billListTotalTempletMap.clear();
		billDataMap.clear();
	}
}
