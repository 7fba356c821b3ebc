/*
 * Serializable record for one classification entry: code, name, its own key, a parent key, a
 * display value, and keys for the organization, material and sales organization. Every field is a
 * String reached only through plain accessors, with no defaults or checks, so each one starts as
 * null.
 */
package hd.vo.mall.basclass;

import java.io.Serializable;

public class MBasClassVO implements Serializable {

    // 编号
    private java.lang.String code;
    // 名称
    private java.lang.String name;
    // id/pk
    private java.lang.String pk_basclass;

    /**
     * Parent key kept as a plain string; nothing in this class links it to another instance or
     * checks it against pk_basclass, so any tree built from these records is built by the caller.
     */
    private java.lang.String pk_parent;

    // 显示信息
    private java.lang.String showvalue;
    // 组织id
    private java.lang.String pk_org;
    // 物料id
    private java.lang.String pk_material;
    // 销售组织id
    private java.lang.String pk_saleorg;

    /**
     * Each accessor pair below stores or returns its field unchanged; there is no trimming,
     * copying or validation.
     */
    public java.lang.String getCode() {
        return code;
    }

    public void setCode(java.lang.String code) {
        this.code = code;
    }

    public java.lang.String getName() {
        return name;
    }

    public void setName(java.lang.String name) {
        this.name = name;
    }

    public java.lang.String getPk_basclass() {
        return pk_basclass;
    }

    public void setPk_basclass(java.lang.String pk_basclass) {
        this.pk_basclass = pk_basclass;
    }

    public java.lang.String getPk_parent() {
        return pk_parent;
    }

    public void setPk_parent(java.lang.String pk_parent) {
        this.pk_parent = pk_parent;
    }

    public java.lang.String getShowvalue() {
        return showvalue;
    }

    public void setShowvalue(java.lang.String showvalue) {
        this.showvalue = showvalue;
    }

    public java.lang.String getPk_org() {
        return pk_org;
    }

    public void setPk_org(java.lang.String pk_org) {
        this.pk_org = pk_org;
    }

    public java.lang.String getPk_material() {
        return pk_material;
    }

    public void setPk_material(java.lang.String pk_material) {
        this.pk_material = pk_material;
    }

    public java.lang.String getPk_saleorg() {
        return pk_saleorg;
    }

    public void setPk_saleorg(java.lang.String pk_saleorg) {
        this.pk_saleorg = pk_saleorg;
    }

}
