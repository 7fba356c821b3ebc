/*
 * Groups one material's header record, its gift rows, a selection flag and a price map. TrolleyMan
 * keys and stores these objects through headvo.
 */
package hd.vo.muap.pub;

import java.io.Serializable;
import java.util.HashMap;

//物料信息
public class MaterialVO implements Serializable {

    public String select;

    public MaterialHVO headvo;

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public MaterialGiftVO[] bodyvos;
    public String name;

    public MaterialHVO getHeadvo() {
        return headvo;
    }

    /**
     * Reads the name from headvo rather than from the name field, so headvo must be set before
     * this is called.
     */
    public String getName() {
        return headvo.getName();
    }


    public void setHeadvo(MaterialHVO headvo) {
        this.headvo = headvo;
    }

    public MaterialGiftVO[] getBodyvos() {
        return bodyvos;
    }

    public void setBodyvos(MaterialGiftVO[] bodyvos) {
        this.bodyvos = bodyvos;
    }

    //价格体系
    public HashMap<String, Object> priceVO = null;

    /**
     * TrolleyMan.clearSelectedMaterial sets this map to null when the line leaves the trolley.
     */
    public HashMap<String, Object> getPriceVO() {
        return priceVO;
    }

    public void setPriceVO(HashMap<String, Object> priceVO) {
        this.priceVO = priceVO;
    }
}
