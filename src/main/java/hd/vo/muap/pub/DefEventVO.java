/*
 * Carries the result of a custom event back to the caller: an action keyword plus the payload that
 * action uses, such as bill data, a reference return value, selected documents, a query condition,
 * script text, a URL or menu, and a hint message. Nothing in the class links the action to the
 * payload fields. Any mix of them may be set, and the ones left unset stay null.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

public class DefEventVO implements Serializable{
	private String action;//动作：oper/query/saveafterquery/redirect/form/<script></script>
	private BillVO vo;//保存后界面数据vo
	private RetDefDocVO retDefDocVO;//参照返回值vo
	private MDefDocVO[] selectDocVOs;//dialog选中vo数组
	private String dialogtitle;// dialog title
	private ConditionAggVO conAggVO;// 查询条件CondtionAggVO
	private String content;//JS CODE
	/**
	 * vos is separate from vo: setVos leaves vo as it was, so a reader may need to check both.
	 */
	private BillVO[] vos;//保存后界面数据vo'无缓存的情况
	/**
	 * url and menuVO are separate targets; setting one leaves the other unchanged.
	 */
	private String url;// oldui：url 绝对路径
	private MenuVO menuVO;//new ui：url
	private String hintmsg;//提示信息
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public MenuVO getMenuVO() {
		return menuVO;
	}
	public void setMenuVO(MenuVO menuVO) {
		this.menuVO = menuVO;
	}
	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public BillVO getVo() {
		return vo;
	}
	public void setVo(BillVO vo) {
		this.vo = vo;
	}
	public RetDefDocVO getRetDefDocVO() {
		return retDefDocVO;
	}
	public void setRetDefDocVO(RetDefDocVO retDefDocVO) {
		this.retDefDocVO = retDefDocVO;
	}
	public MDefDocVO[] getSelectDocVOs() {
		return selectDocVOs;
	}
	public void setSelectDocVOs(MDefDocVO[] selectDocVOs) {
		this.selectDocVOs = selectDocVOs;
	}
	public String getDialogtitle() {
		return dialogtitle;
	}
	public void setDialogtitle(String dialogtitle) {
		this.dialogtitle = dialogtitle;
	}
	public ConditionAggVO getConAggVO() {
		return conAggVO;
	}
	public void setConAggVO(ConditionAggVO conAggVO) {
		this.conAggVO = conAggVO;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public BillVO[] getVos() {
		return vos;
	}
	public void setVos(BillVO[] vos) {
		this.vos = vos;
	}
	public String getHintmsg() {
		return hintmsg;
	}
	public void setHintmsg(String hintmsg) {
		this.hintmsg = hintmsg;
	}
	
}
