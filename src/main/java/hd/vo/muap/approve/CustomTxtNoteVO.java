/*
 * Plain holder for a saved approval phrase with its note type and default marker.
 */
package hd.vo.muap.approve;

import java.io.Serializable;

/**
 * 常用批语
 */
public class CustomTxtNoteVO implements Serializable {

	private String note;// 常用语
	/**
	 * A primitive that reads 0 until set, while isdefault below is a Boolean that stays null until
	 * set.
	 */
	private int notetype;// 批语类型
	private Boolean isdefault;// 是否默认

	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getNotetype() {
		return notetype;
	}
	public void setNotetype(int notetype) {
		this.notetype = notetype;
	}
	public Boolean getIsdefault() {
		return isdefault;
	}
	public void setIsdefault(Boolean isdefault) {
		this.isdefault = isdefault;
	}
}
