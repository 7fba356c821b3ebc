/*
 * Plain holder for one person a task can be reassigned to: key, code and display name, stored and
 * returned as given.
 */
package hd.vo.muap.approve;

import java.io.Serializable;

/**
 * 改派人
 */
public class TransferVO implements Serializable {

	private String pk;// 主键
	private String code;// 编码
	private String name;// 名称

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
}
