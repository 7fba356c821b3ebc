/*
 * Serializable reference to an organization: its key, the key of its version, and its code and
 * name. The fields are independent strings, and nothing ties pk_vid to pk_org or checks either
 * one.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 组织
 */
public class MOrgVO implements Serializable {

	private String pk_org;// 组织主键
	private String pk_vid;// 组织版本
	private String code;// 编码
	private String name;// 名称

	public String getPk_org() {
		return pk_org;
	}
	public void setPk_org(String pk_org) {
		this.pk_org = pk_org;
	}
	public String getPk_vid() {
		return pk_vid;
	}
	public void setPk_vid(String pk_vid) {
		this.pk_vid = pk_vid;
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
}
