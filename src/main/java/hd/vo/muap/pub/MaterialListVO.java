/*
 * Serializable wrapper around an array of materials, stored and returned as the same reference.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 物料列表
 */
public class MaterialListVO implements Serializable {

	private MaterialVO[] materialVOs;

	public MaterialVO[] getMaterialVOs() {
		return materialVOs;
	}
	public void setMaterialVOs(MaterialVO[] materialVOs) {
		this.materialVOs = materialVOs;
	}
}
