/*
 * Serializable wrapper for an array of MaterialVO records; the array reference is stored and
 * returned as given and may be null.
 */
package hd.vo.mall.basclass;

import java.io.Serializable;

public class MaterialListVO implements Serializable {

    private MaterialVO[] materialVOs;

    public MaterialVO[] getMaterialVOs() {
        return materialVOs;
    }

    public void setMaterialVOs(MaterialVO[] materialVOs) {
        this.materialVOs = materialVOs;
    }

}
