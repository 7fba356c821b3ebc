/*
 * Describes one button: its code and name, owning node, display style and highlight colours, the
 * status values it is tied to, and its menu, tab and function placement. The fields are private.
 * Every accessor stores or returns the value as given and supplies no default, so each field
 * starts as null.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 按钮定义
 * 
 */
public class ButtonVO implements Serializable {

	private String btncode;// text 按钮编码
	private String btnname;// text 按钮名称
	private String pk_billtype;// text 功能节点编码
	/**
	 * The style is a free string; nothing here limits it to the values named in the field comment.
	 */
	private String showstyle;//text 显示风格：已经包含样式 图标+文字、图标
	private String foregroundcolor;// text 选中前景色
	private String backgroundcolor;// text 选中背景色
	private String bordercolor;// text 选中边框色
	/**
	 * The three status fields are Integer arrays. Each setter keeps the caller's array itself, so
	 * later changes to that array, or to one returned by a getter, show up in this object. The
	 * elements are boxed and may be null.
	 */
	private Integer[] opstatus;// text 操作状态
	private Integer[] billstatus;// text 单据状态
	private Integer[] exdstatus;// text 业务扩展状态
	private String linkmenu;// text 隶属菜单及位置
	private String defaction;// text add/edit/delete
	private String tabcode;// text 所属tab:分配
	private String menuname;// text 所属菜单
	private String funccode;// text 所属功能
	/**
	 * This is stored as text, not as a Boolean, so callers decide which strings mean yes.
	 */
	private String ismenupower;// text 是否菜单权限
	public String getBtncode() {
		return btncode;
	}
	public void setBtncode(String btncode) {
		this.btncode = btncode;
	}
	public String getBtnname() {
		return btnname;
	}
	public void setBtnname(String btnname) {
		this.btnname = btnname;
	}
	public String getForegroundcolor() {
		return foregroundcolor;
	}
	public void setForegroundcolor(String foregroundcolor) {
		this.foregroundcolor = foregroundcolor;
	}
	public String getBackgroundcolor() {
		return backgroundcolor;
	}
	public void setBackgroundcolor(String backgroundcolor) {
		this.backgroundcolor = backgroundcolor;
	}
	public String getBordercolor() {
		return bordercolor;
	}
	public void setBordercolor(String bordercolor) {
		this.bordercolor = bordercolor;
	}
	public Integer[] getOpstatus() {
		return opstatus;
	}
	public void setOpstatus(Integer[] opstatus) {
		this.opstatus = opstatus;
	}
	public Integer[] getBillstatus() {
		return billstatus;
	}
	public void setBillstatus(Integer[] billstatus) {
		this.billstatus = billstatus;
	}
	public Integer[] getExdstatus() {
		return exdstatus;
	}
	public void setExdstatus(Integer[] exdstatus) {
		this.exdstatus = exdstatus;
	}
	public String getLinkmenu() {
		return linkmenu;
	}
	public void setLinkmenu(String linkmenu) {
		this.linkmenu = linkmenu;
	}
	public String getDefaction() {
		return defaction;
	}
	public void setDefaction(String defaction) {
		this.defaction = defaction;
	}
	public String getTabcode() {
		return tabcode;
	}
	public void setTabcode(String tabcode) {
		this.tabcode = tabcode;
	}
	public String getMenuname() {
		return menuname;
	}
	public void setMenuname(String menuname) {
		this.menuname = menuname;
	}
	public String getFunccode() {
		return funccode;
	}
	public void setFunccode(String funccode) {
		this.funccode = funccode;
	}
	public String getIsmenupower() {
		return ismenupower;
	}
	public void setIsmenupower(String ismenupower) {
		this.ismenupower = ismenupower;
	}
	/**
	 * The accessors for pk_billtype and showstyle come after the others, out of field order, but
	 * they behave the same way.
	 */
	public String getPk_billtype() {
		return pk_billtype;
	}
	public void setPk_billtype(String pk_billtype) {
		this.pk_billtype = pk_billtype;
	}
	public String getShowstyle() {
		return showstyle;
	}
	public void setShowstyle(String showstyle) {
		this.showstyle = showstyle;
	}

}
