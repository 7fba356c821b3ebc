/*
 * Wraps one ButtonVO array, held by reference and null until set.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 按钮列表
 */
public class ButtonListVO implements Serializable {

	private ButtonVO[] btnVOs;

	public ButtonVO[] getBtnVOs() {
		return btnVOs;
	}
	public void setBtnVOs(ButtonVO[] btnVOs) {
		this.btnVOs = btnVOs;
	}
}
