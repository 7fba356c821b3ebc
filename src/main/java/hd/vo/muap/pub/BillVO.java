/*
 * Aggregate bill in which headVO maps field names to values and bodyVOsMap maps tab codes to
 * arrays of row maps. headVO starts null while bodyVOsMap starts empty, so getTableVO returns null
 * for an unknown tab and setTableVO replaces any rows already stored under that tab.
 */
package hd.vo.muap.pub;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 单据聚合VO：表头为字段名->值，表体按页签编码存放多行
 */
public class BillVO implements Serializable {

	private HashMap<String, Object> headVO;// 表头
	/**
	 * Must stay non-null, since getTableVO and setTableVO use it directly.
	 */
	private HashMap<String, HashMap<String, Object>[]> bodyVOsMap = new HashMap<String, HashMap<String, Object>[]>();// 页签编码->表体行

	public HashMap<String, Object> getHeadVO() {
		return headVO;
	}
	public void setHeadVO(HashMap<String, Object> headVO) {
		this.headVO = headVO;
	}
	public HashMap<String, HashMap<String, Object>[]> getBodyVOsMap() {
		return bodyVOsMap;
	}
	public void setBodyVOsMap(HashMap<String, HashMap<String, Object>[]> bodyVOsMap) {
		this.bodyVOsMap = bodyVOsMap;
	}
	public HashMap<String, Object>[] getTableVO(String tabcode) {
		return bodyVOsMap.get(tabcode);
	}
	public void setTableVO(String tabcode, HashMap<String, Object>[] bodyVOs) {
		bodyVOsMap.put(tabcode, bodyVOs);
	}
}
