/*
 * Wraps one AttachmentVO array, kept by reference rather than copied, and null until set.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 附件列表
 */
public class AttachmentListVO implements Serializable {

	private AttachmentVO[] attachmentVOs;

	public AttachmentVO[] getAttachmentVOs() {
		return attachmentVOs;
	}
	public void setAttachmentVOs(AttachmentVO[] attachmentVOs) {
		this.attachmentVOs = attachmentVOs;
	}
}
