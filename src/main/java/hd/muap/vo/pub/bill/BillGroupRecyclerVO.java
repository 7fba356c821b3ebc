/*
 * Plain pair of a MenuVO and one row payload; both start null and are stored as given.
 */
package hd.muap.vo.pub.bill;

import hd.vo.muap.pub.MenuVO;
import java.io.Serializable;

/**
 * 分组列表单据行
 */
public class BillGroupRecyclerVO implements Serializable {

	private MenuVO menuVO;
	private Serializable vo;

	public MenuVO getMenuVO() {
		return menuVO;
	}
	public void setMenuVO(MenuVO menuVO) {
		this.menuVO = menuVO;
	}
	public Serializable getVo() {
		return vo;
	}
	public void setVo(Serializable vo) {
		this.vo = vo;
	}
}
