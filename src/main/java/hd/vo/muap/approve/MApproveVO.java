/*
 * Plain holder for a bill awaiting approval. It pairs the bill type key with its display name,
 * alongside the bill key, organisation, workflow, approval status and a pass flag, and stores
 * values unchanged.
 */
package hd.vo.muap.approve;

import java.io.Serializable;

/**
 * 审批单据
 */
public class MApproveVO implements Serializable {

	private String billid;// 单据主键
	private String pk_billtype;// 单据类型
	private String billtype;// 单据类型名称
	private String pk_org;// 组织
	private String workflowid;// 流程
	/**
	 * Kept as text; this class gives no list of allowed values.
	 */
	private String approvestatus;// 单据状态
	/**
	 * Primitive, so false until set, unlike the nullable strings around it.
	 */
	private boolean checkpassflag;

	public String getBillid() {
		return billid;
	}
	public void setBillid(String billid) {
		this.billid = billid;
	}
	public String getPk_billtype() {
		return pk_billtype;
	}
	public void setPk_billtype(String pk_billtype) {
		this.pk_billtype = pk_billtype;
	}
	public String getBilltype() {
		return billtype;
	}
	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}
	public String getPk_org() {
		return pk_org;
	}
	public void setPk_org(String pk_org) {
		this.pk_org = pk_org;
	}
	public String getWorkflowid() {
		return workflowid;
	}
	public void setWorkflowid(String workflowid) {
		this.workflowid = workflowid;
	}
	public String getApprovestatus() {
		return approvestatus;
	}
	public void setApprovestatus(String approvestatus) {
		this.approvestatus = approvestatus;
	}
	public boolean getCheckpassflag() {
		return checkpassflag;
	}
	public void setCheckpassflag(boolean checkpassflag) {
		this.checkpassflag = checkpassflag;
	}
}
