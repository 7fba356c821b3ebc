/*
 * Plain holder for one approval action on a bill: organisation, bill type, bill key, workflow,
 * note, pass flag, the chosen state code and any dispatch targets. Fields are stored and returned
 * with no checks.
 */
package hd.vo.muap.approve;

import java.io.Serializable;

/**
 * 审批信息
 */
public class ApproveInfoVO implements Serializable {

	private String pk_org;// 组织
	private String pk_billtype;// 单据类型
	private String billid;// 单据主键
	private String workflowid;// 流程
	private String approvenote;// 批语
	/**
	 * Primitive, so it reads false until set.
	 */
	private boolean checkpassflag;
	/**
	 * A text code, so compare it with "0" rather than 0; nothing here restricts it to the listed
	 * values.
	 */
	private String state;// 0批准 1不批准 2驳回 3改派 4加签 5整改
	private DispatchVO[] dspVOs;// 指派人

	public String getPk_org() {
		return pk_org;
	}
	public void setPk_org(String pk_org) {
		this.pk_org = pk_org;
	}
	public String getPk_billtype() {
		return pk_billtype;
	}
	public void setPk_billtype(String pk_billtype) {
		this.pk_billtype = pk_billtype;
	}
	public String getBillid() {
		return billid;
	}
	public void setBillid(String billid) {
		this.billid = billid;
	}
	public String getWorkflowid() {
		return workflowid;
	}
	public void setWorkflowid(String workflowid) {
		this.workflowid = workflowid;
	}
	public String getApprovenote() {
		return approvenote;
	}
	public void setApprovenote(String approvenote) {
		this.approvenote = approvenote;
	}
	public boolean getCheckpassflag() {
		return checkpassflag;
	}
	public void setCheckpassflag(boolean checkpassflag) {
		this.checkpassflag = checkpassflag;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public DispatchVO[] getDspVOs() {
		return dspVOs;
	}
	/**
	 * Keeps the caller's array itself, so later changes to that array show through here.
	 */
	public void setDspVOs(DispatchVO[] dspVOs) {
		this.dspVOs = dspVOs;
	}
}
