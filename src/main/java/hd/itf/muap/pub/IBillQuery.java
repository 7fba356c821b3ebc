/*
 * Declares one no-argument query action, onBoQuery, for classes that load bills.
 */
package hd.itf.muap.pub;

/**
 * 单据查询
 */
public interface IBillQuery {

	void onBoQuery();
}
