/*
 * Callback contract for a component that commits a mall order when asked.
 */
package hd.muap.itf.pub;

public interface IMallOrder {
	void onBoCommitOrder();

}
