/*
 * Plain holder for two HTML template strings, one for list rows and one for the totals row; both
 * start null and are stored and returned unchanged.
 */
package hd.muap.vo.billtemplet;

import java.io.Serializable;

/**
 * 列表模板
 */
public class BillListTempletVO implements Serializable {

	private String listHtmlTemplet;// 列表html模板
	private String listTotalHtmlTemplet;// 合计html模板

	public String getListHtmlTemplet() {
		return listHtmlTemplet;
	}
	public void setListHtmlTemplet(String listHtmlTemplet) {
		this.listHtmlTemplet = listHtmlTemplet;
	}
	public String getListTotalHtmlTemplet() {
		return listTotalHtmlTemplet;
	}
	public void setListTotalHtmlTemplet(String listTotalHtmlTemplet) {
		this.listTotalHtmlTemplet = listTotalHtmlTemplet;
	}
}
