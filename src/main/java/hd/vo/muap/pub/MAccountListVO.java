/*
 * Serializable wrapper carrying an array of account sets; the array reference is kept as given.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 账套列表
 */
public class MAccountListVO implements Serializable {

	private MAccountVO[] accountVOs;

	public MAccountVO[] getAccountVOs() {
		return accountVOs;
	}
	public void setAccountVOs(MAccountVO[] accountVOs) {
		this.accountVOs = accountVOs;
	}
}
