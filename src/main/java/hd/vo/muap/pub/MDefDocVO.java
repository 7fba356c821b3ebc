/*
 * Serializable row of a user-defined reference document: its primary key, code, name and display
 * text, plus def1, an extra string with no stated meaning. The accessors do no checks, so any
 * field may be null when it is not set.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 自定义档案(参照数据)
 */
public class MDefDocVO implements Serializable {

	private String pk;// 主键
	private String code;// 编码
	private String name;// 名称
	private String showvalue;// 显示值
	private String def1;

	public String getPk() {
		return pk;
	}
	public void setPk(String pk) {
		this.pk = pk;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getShowvalue() {
		return showvalue;
	}
	public void setShowvalue(String showvalue) {
		this.showvalue = showvalue;
	}
	public String getDef1() {
		return def1;
	}
	public void setDef1(String def1) {
		this.def1 = def1;
	}
}
