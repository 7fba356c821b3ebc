/*
 * Serializable wrapper for an array of MBasClassVO records; the setter stores the array reference
 * as given and the getter returns it, null included.
 */
package hd.vo.mall.basclass;

import java.io.Serializable;

public class MBasClassListVO implements Serializable {

    private MBasClassVO[] basClassVOs;

    public MBasClassVO[] getBasClassVOs() {
        return basClassVOs;
    }

    public void setBasClassVOs(MBasClassVO[] basClassVOs) {
        this.basClassVOs = basClassVOs;
    }

}
