/*
 * Serializable reply of a reference lookup: an array of reference document rows, kept as given.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 参照返回值
 */
public class RetDefDocVO implements Serializable {

	private MDefDocVO[] defdocvos;

	public MDefDocVO[] getDefdocvos() {
		return defdocvos;
	}
	public void setDefdocvos(MDefDocVO[] defdocvos) {
		this.defdocvos = defdocvos;
	}
}
