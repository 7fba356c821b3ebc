/*
 * Serializable wrapper for a menu array; ConnectionRulesTest reads menu codes from the MENU/QUERY
 * replies it carries.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 菜单列表
 */
public class MenuListVO implements Serializable {

	private MenuVO[] menuVOs;

	public MenuVO[] getMenuVOs() {
		return menuVOs;
	}
	public void setMenuVOs(MenuVO[] menuVOs) {
		this.menuVOs = menuVOs;
	}
}
