/*
 * Serializable user record sent to and received from the server: ConnectionRulesTest fills only
 * usercode and password for a USER/LOGIN call, then reads username and cuserid from the user in
 * the reply. Besides keys for the user, the linked person, the person-organization relation and
 * the department, it carries numbered def fields whose meanings come from their comments: def2,
 * def4, def5, def7 and def11, while def3 has no label. Every field is a String, including the
 * message count in def4, so any use as a number needs parsing. Setters accept any value, null
 * included.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 用户
 */
public class MUserVO implements Serializable {

	private String cuserid;// 用户主键
	private String usercode;// 用户编码
	private String username;// 用户名称
	private String password;// 密码
	private String pk_psndoc;// 人员
	private String pk_psnorg;// 人员组织关系
	private String pk_deptdoc;// 部门
	private String def2;// 客户标识
	private String def3;
	private String def4;// 消息数
	private String def5;// 手机号
	private String def7;// 集团
	private String def11;// 验证码

	public String getCuserid() {
		return cuserid;
	}
	public void setCuserid(String cuserid) {
		this.cuserid = cuserid;
	}
	public String getUsercode() {
		return usercode;
	}
	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPk_psndoc() {
		return pk_psndoc;
	}
	public void setPk_psndoc(String pk_psndoc) {
		this.pk_psndoc = pk_psndoc;
	}
	public String getPk_psnorg() {
		return pk_psnorg;
	}
	public void setPk_psnorg(String pk_psnorg) {
		this.pk_psnorg = pk_psnorg;
	}
	public String getPk_deptdoc() {
		return pk_deptdoc;
	}
	public void setPk_deptdoc(String pk_deptdoc) {
		this.pk_deptdoc = pk_deptdoc;
	}
	public String getDef2() {
		return def2;
	}
	public void setDef2(String def2) {
		this.def2 = def2;
	}
	public String getDef3() {
		return def3;
	}
	public void setDef3(String def3) {
		this.def3 = def3;
	}
	public String getDef4() {
		return def4;
	}
	public void setDef4(String def4) {
		this.def4 = def4;
	}
	public String getDef5() {
		return def5;
	}
	public void setDef5(String def5) {
		this.def5 = def5;
	}
	public String getDef7() {
		return def7;
	}
	public void setDef7(String def7) {
		this.def7 = def7;
	}
	public String getDef11() {
		return def11;
	}
	public void setDef11(String def11) {
		this.def11 = def11;
	}
}
