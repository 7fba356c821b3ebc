/*
 * Callback contract for handling the return after a schedule confirmation.
 */
package hd.muap.itf.pub;

public interface IScheduleConfirm {
	void onBoConfirmBack();
}
