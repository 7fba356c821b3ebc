/*
 * Serializable value holder that links a customer, a material and a sales organization by their
 * key strings, with a display order, its own key and an integer status. The fields are public and
 * also have plain getters and setters, so callers can read or write either way with the same
 * effect. Nothing is checked on the way in.
 */
package hd.vo.mall.basclass;

import java.io.Serializable;

public class CommonMaterialVO implements Serializable {

    public String pk_customer;

    public String pk_material;

    public String pk_saleorg;

    /**
     * The display order is held as a String, so sorting on it compares text unless a caller
     * converts it first.
     */
    public String showorder;

    // 主键
    public String pk_comaterial;

    /**
     * Boxed Integer, so the status stays null until set and the getter returns it unchanged;
     * unboxing an unset value throws NullPointerException.
     */
    public Integer vostatus;

    public Integer getVostatus() {
        return vostatus;
    }

    public void setVostatus(Integer vostatus) {
        this.vostatus = vostatus;
    }

    public String getPk_customer() {
        return pk_customer;
    }

    public void setPk_customer(String pk_customer) {
        this.pk_customer = pk_customer;
    }

    public String getPk_material() {
        return pk_material;
    }

    public void setPk_material(String pk_material) {
        this.pk_material = pk_material;
    }

    public String getPk_saleorg() {
        return pk_saleorg;
    }

    public void setPk_saleorg(String pk_saleorg) {
        this.pk_saleorg = pk_saleorg;
    }

    public String getShoworder() {
        return showorder;
    }

    public void setShoworder(String showorder) {
        this.showorder = showorder;
    }

    public String getPk_comaterial() {
        return pk_comaterial;
    }

    public void setPk_comaterial(String pk_comaterial) {
        this.pk_comaterial = pk_comaterial;
    }

}
