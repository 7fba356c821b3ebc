/*
 * Serializable unread counts keyed by menu code; the getter returns the stored map itself, so
 * changes made through it show through.
 */
package hd.vo.muap.pub;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 消息提醒
 */
public class MsgCountVO implements Serializable {

	private HashMap<String, Integer> countMap;// 菜单编码->未读数

	public HashMap<String, Integer> getCountMap() {
		return countMap;
	}
	public void setCountMap(HashMap<String, Integer> countMap) {
		this.countMap = countMap;
	}
}
