/*
 * Serializable description of the actions offered at an approval step and the data each action
 * needs. It holds hide switches for approve, decline, reject, reassign, add-signer, copy and
 * rectification, button labels for most of these, an option array per action, custom text inputs,
 * next-step handlers and a free description. Defaults mean a fresh instance has every hide flag
 * false except hideRectification, the Chinese default labels set, and all arrays null until a
 * producer fills them. The accessors store and return values unchanged.
 */
package hd.vo.muap.approve;

import java.io.Serializable;

public class DispatchListVO implements Serializable {

    /**
     * Boxed Boolean defaulting to false; the setter accepts null and stores it, so code that
     * unboxes this flag must allow for null.
     */
    private Boolean hidePass = false;

    /**
     * hidePass and hideNoPass are independent, and nothing here stops both from being true at
     * once.
     */
    private Boolean hideNoPass = false;

    private Boolean hideReject = false;// 驳回功能
    private Boolean hideTransfer = false;// 改派功能
    private Boolean hideAddAssign = false;// 加签功能
    /**
     * Copy-sender has a hide flag and an option array but, unlike the other actions, no label
     * field.
     */
    private Boolean hideCopySender = false;// 抄送功能
    /**
     * The only hide flag that defaults to true, so rectification stays hidden unless a producer
     * sets this to false.
     */
    private Boolean hideRectification = true;// 整改功能

    /**
     * Default labels; a setter call replaces just that one label, and passing null replaces the
     * default with null.
     */
    private String passText = "批准";
    private String nopassText = "不批准";

    private String rejectText = "驳回";
    private String transferText = "改派";
    private String addassignText = "加签";
    private String rectificationText = "整改";

    /**
     * Option arrays start null rather than empty, so readers must check for null before iterating;
     * setting a hide flag to false does not fill the matching array.
     */
    private RejectVO[] rejectVOs = null;// 驳回信息
    private TransferVO[] transferVOs = null;// 改派信息
    private AddAssignVO[] addAssignVOs = null;// 加签信息
    private CopySenderVO[] copySenderVOs = null;// 抄送信息

    private CustomTxtNoteVO[] customTxtNoteVOs = null;// 自定义输入框

    // 下一环节处理人
    private DispatchVO[] dspVOs = null;

    /**
     * Free text with no default; it is null until set, and no other member reads it.
     */
    private String desc;

    public Boolean getHidePass() {
        return hidePass;
    }

    public void setHidePass(Boolean hidePass) {
        this.hidePass = hidePass;
    }

    public Boolean getHideNoPass() {
        return hideNoPass;
    }

    public void setHideNoPass(Boolean hideNoPass) {
        this.hideNoPass = hideNoPass;
    }

    public Boolean getHideReject() {
        return hideReject;
    }

    public void setHideReject(Boolean hideReject) {
        this.hideReject = hideReject;
    }

    public Boolean getHideTransfer() {
        return hideTransfer;
    }

    public void setHideTransfer(Boolean hideTransfer) {
        this.hideTransfer = hideTransfer;
    }

    public Boolean getHideAddAssign() {
        return hideAddAssign;
    }

    public void setHideAddAssign(Boolean hideAddAssign) {
        this.hideAddAssign = hideAddAssign;
    }

    public Boolean getHideCopySender() {
        return hideCopySender;
    }

    public void setHideCopySender(Boolean hideCopySender) {
        this.hideCopySender = hideCopySender;
    }

    public RejectVO[] getRejectVOs() {
        return rejectVOs;
    }

    public void setRejectVOs(RejectVO[] rejectVOs) {
        this.rejectVOs = rejectVOs;
    }

    public TransferVO[] getTransferVOs() {
        return transferVOs;
    }

    public void setTransferVOs(TransferVO[] transferVOs) {
        this.transferVOs = transferVOs;
    }

    public AddAssignVO[] getAddAssignVOs() {
        return addAssignVOs;
    }

    public void setAddAssignVOs(AddAssignVO[] addAssignVOs) {
        this.addAssignVOs = addAssignVOs;
    }

    public CopySenderVO[] getCopySenderVOs() {
        return copySenderVOs;
    }

    public void setCopySenderVOs(CopySenderVO[] copySenderVOs) {
        this.copySenderVOs = copySenderVOs;
    }

    public CustomTxtNoteVO[] getCustomTxtNoteVOs() {
        return customTxtNoteVOs;
    }

    public void setCustomTxtNoteVOs(CustomTxtNoteVO[] customTxtNoteVOs) {
        this.customTxtNoteVOs = customTxtNoteVOs;
    }

    public DispatchVO[] getDspVOs() {
        return dspVOs;
    }

    public void setDspVOs(DispatchVO[] dspVOs) {
        this.dspVOs = dspVOs;
    }

    public String getPassText() {
        return passText;
    }

    public void setPassText(String passText) {
        this.passText = passText;
    }

    public String getNopassText() {
        return nopassText;
    }

    public void setNopassText(String nopassText) {
        this.nopassText = nopassText;
    }

    public String getRejectText() {
        return rejectText;
    }

    public void setRejectText(String rejectText) {
        this.rejectText = rejectText;
    }

    public String getTransferText() {
        return transferText;
    }

    public void setTransferText(String transferText) {
        this.transferText = transferText;
    }

    public String getAddassignText() {
        return addassignText;
    }

    public void setAddassignText(String addassignText) {
        this.addassignText = addassignText;
    }

    public Boolean getHideRectification() {
        return hideRectification;
    }

    public void setHideRectification(Boolean hideRectification) {
        this.hideRectification = hideRectification;
    }

    public String getRectificationText() {
        return rectificationText;
    }

    public void setRectificationText(String rectificationText) {
        this.rectificationText = rectificationText;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
