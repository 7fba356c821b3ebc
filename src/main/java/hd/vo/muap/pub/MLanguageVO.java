/*
 * Serializable code and name of one language; both are plain strings, stored without checks and
 * null until set.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 语言
 */
public class MLanguageVO implements Serializable {

	private String code;// 语言编码
	private String name;// 语言名称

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
