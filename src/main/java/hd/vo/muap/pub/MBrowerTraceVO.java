/*
 * Serializable record of one browsing step: which user, by id and display name, opened which
 * screen, given by its class name, its title and its address. All five fields are plain strings
 * with no checks, and unset ones stay null.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 浏览轨迹
 */
public class MBrowerTraceVO implements Serializable {

	private String cuserid;// 用户
	private String vusername;// 用户名称
	private String vclassname;// 界面类名
	private String vtitle;// 标题
	private String vurl;// 地址

	public String getCuserid() {
		return cuserid;
	}
	public void setCuserid(String cuserid) {
		this.cuserid = cuserid;
	}
	public String getVusername() {
		return vusername;
	}
	public void setVusername(String vusername) {
		this.vusername = vusername;
	}
	public String getVclassname() {
		return vclassname;
	}
	public void setVclassname(String vclassname) {
		this.vclassname = vclassname;
	}
	public String getVtitle() {
		return vtitle;
	}
	public void setVtitle(String vtitle) {
		this.vtitle = vtitle;
	}
	public String getVurl() {
		return vurl;
	}
	public void setVurl(String vurl) {
		this.vurl = vurl;
	}
}
