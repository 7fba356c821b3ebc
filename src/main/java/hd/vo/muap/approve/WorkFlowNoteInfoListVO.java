/*
 * Serializable carrier for the notes of a workflow together with one image string. Both fields are
 * public and start null, and the accessors read and write those same fields.
 */
package hd.vo.muap.approve;

import java.io.Serializable;

public class WorkFlowNoteInfoListVO implements Serializable {

    public WorkFlowNoteInfoVO[] wfNoteInfoVOs = null;

    /**
     * Image held as a plain String; this class sets no format or encoding for it and passes it
     * through unchanged.
     */
    public String wfimage = null;

    public WorkFlowNoteInfoVO[] getWfNoteInfoVOs() {
        return wfNoteInfoVOs;
    }

    public void setWfNoteInfoVOs(WorkFlowNoteInfoVO[] wfNoteInfoVOs) {
        this.wfNoteInfoVOs = wfNoteInfoVOs;
    }

    public String getWfimage() {
        return wfimage;
    }

    public void setWfimage(String wfimage) {
        this.wfimage = wfimage;
    }
}
