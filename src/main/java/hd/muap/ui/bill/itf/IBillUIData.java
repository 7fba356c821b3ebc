/*
 * Declares one call that builds a serializable bill from the screen's current input, and may
 * throw.
 */
package hd.muap.ui.bill.itf;

import java.io.Serializable;

public interface IBillUIData {

	public Serializable getBillVOFromUI() throws Exception;

}
