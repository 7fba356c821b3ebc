/*
 * Plain holder for one step of an approval history: approver, state, note, handling time and
 * elapsed time, all as text.
 */
package hd.vo.muap.approve;

import java.io.Serializable;

/**
 * 审批流程信息
 */
public class WorkFlowNoteInfoVO implements Serializable {

	private String checkname;// 审批人
	private String approvestate;// 审批状态
	private String checknote;// 批语
	/**
	 * Date and duration are preformatted strings that nothing here parses, so sorting by them
	 * compares text, not time.
	 */
	private String dealdate;// 处理时间
	private String totaltime;// 耗时

	public String getCheckname() {
		return checkname;
	}
	public void setCheckname(String checkname) {
		this.checkname = checkname;
	}
	public String getApprovestate() {
		return approvestate;
	}
	public void setApprovestate(String approvestate) {
		this.approvestate = approvestate;
	}
	public String getChecknote() {
		return checknote;
	}
	public void setChecknote(String checknote) {
		this.checknote = checknote;
	}
	public String getDealdate() {
		return dealdate;
	}
	public void setDealdate(String dealdate) {
		this.dealdate = dealdate;
	}
	public String getTotaltime() {
		return totaltime;
	}
	public void setTotaltime(String totaltime) {
		this.totaltime = totaltime;
	}
}
