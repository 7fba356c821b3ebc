/*
 * Serializable holder for the bills a query returns, kept as a single array reference.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 查询结果
 */
public class QueryBillVO implements Serializable {

	private BillVO[] queryVOs;

	public BillVO[] getQueryVOs() {
		return queryVOs;
	}
	public void setQueryVOs(BillVO[] queryVOs) {
		this.queryVOs = queryVOs;
	}
}
