/*
 * Serializable invoice-folder record with its organization key, name and note; all three are free
 * strings, null until set, and nothing checks them.
 */
package nc.vo.muap.fpbd02;

import java.io.Serializable;

/**
 * 发票夹
 */
public class FPpjVO implements Serializable {

	private String pk_org;// 组织
	private String name;// 名称
	private String note;// 备注

	public String getPk_org() {
		return pk_org;
	}
	public void setPk_org(String pk_org) {
		this.pk_org = pk_org;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
}
