/*
 * Serializable pair of code and name for one account set; ConnectionRulesTest sets only the code
 * before it makes server calls.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 账套
 */
public class MAccountVO implements Serializable {

	private String accountcode;// 账套编码
	private String accountname;// 账套名称

	public String getAccountcode() {
		return accountcode;
	}
	public void setAccountcode(String accountcode) {
		this.accountcode = accountcode;
	}
	public String getAccountname() {
		return accountname;
	}
	public void setAccountname(String accountname) {
		this.accountname = accountname;
	}
}
