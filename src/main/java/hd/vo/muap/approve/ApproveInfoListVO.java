/*
 * Holds an array of ApproveInfoVO records, stored and returned by reference; unlike the other list
 * holders here, it does not implement Serializable.
 */
package hd.vo.muap.approve;

public class ApproveInfoListVO {

    private ApproveInfoVO[] approveInfoVOs;

    public ApproveInfoVO[] getApproveInfoVOs() {
        return approveInfoVOs;
    }

    public void setApproveInfoVOs(ApproveInfoVO[] approveInfoVOs) {
        this.approveInfoVOs = approveInfoVOs;
    }

}
