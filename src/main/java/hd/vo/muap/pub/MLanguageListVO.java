/*
 * Wraps an array of language records so it can be passed as one serializable object.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

public class MLanguageListVO implements Serializable {
	private MLanguageVO[] languageVOs;

	public MLanguageVO[] getLanguageVOs() {
		return languageVOs;
	}

	public void setLanguageVOs(MLanguageVO[] languageVOs) {
		this.languageVOs = languageVOs;
	}
	

}
