/*
 * Plain holder for a group header entry in a grouped list: an id, a view type code, an expanded
 * flag and the payload object the header stands for.
 */
package hd.muap.vo.pub.bill;

import java.io.Serializable;

/**
 * 分组标题行
 */
public class BillGroupPJVO implements Serializable {

	private String id;
	private Integer viewType;
	/**
	 * Starts true, so a new group counts as expanded until setExpand(false) is called.
	 */
	private boolean expand = true;
	private Serializable vo;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Integer getViewType() {
		return viewType;
	}
	public void setViewType(Integer viewType) {
		this.viewType = viewType;
	}
	public boolean getExpand() {
		return expand;
	}
	public void setExpand(boolean expand) {
		this.expand = expand;
	}
	public Serializable getVo() {
		return vo;
	}
	public void setVo(Serializable vo) {
		this.vo = vo;
	}
}
