/*
 * Serializable carrier bundling a menu entry with its query conditions and paging counters.
 */
package hd.muap.vo.pub.bill;

import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;

public class GroupActionVO implements Serializable{
	private MenuVO menuVO = null;
	private ConditionAggVO conAggVO;
	/**
	 * Both counters start at 0, not null, so unboxing them before any set gives zero rather than
	 * an exception.
	 */
	private Integer totalcount = 0;
	private Integer pagenum = 0;
	public MenuVO getMenuVO() {
		return menuVO;
	}
	public void setMenuVO(MenuVO menuVO) {
		this.menuVO = menuVO;
	}
	public Integer getTotalcount() {
		return totalcount;
	}
	public void setTotalcount(Integer totalcount) {
		this.totalcount = totalcount;
	}
	public Integer getPagenum() {
		return pagenum;
	}
	public void setPagenum(Integer pagenum) {
		this.pagenum = pagenum;
	}
	public ConditionAggVO getConAggVO() {
		return conAggVO;
	}
	public void setConAggVO(ConditionAggVO conAggVO) {
		this.conAggVO = conAggVO;
	}
}
