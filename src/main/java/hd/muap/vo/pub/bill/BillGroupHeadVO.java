/*
 * Serializable holder pairing a tab code and an integer view type with an arbitrary serializable
 * payload, so one header group travels with its tab identity.
 */
package hd.muap.vo.pub.bill;

import java.io.Serializable;

public class BillGroupHeadVO implements Serializable{
	private Integer viewType ;
	private String tabCode = null;
	private Serializable vo = null;
	
	public Integer getViewType() {
		return viewType;
	}
	public void setViewType(Integer viewType) {
		this.viewType = viewType;
	}
	public String getTabCode() {
		return tabCode;
	}
	public void setTabCode(String tabCode) {
		this.tabCode = tabCode;
	}
	public Serializable getVo() {
		return vo;
	}
	public void setVo(Serializable vo) {
		this.vo = vo;
	}
	
}
