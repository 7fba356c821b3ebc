/*
 * Serializable record for one material as a list or order line would need it: identity and
 * classification keys, descriptive text, a picture link, unit keys with their names, a conversion
 * rate, a price, quantities and several free-form extra fields. Each field is written and read
 * only through a plain getter and setter, with no checks or conversions. Every field therefore
 * starts as null, vbmemo explicitly so. Numeric amounts are boxed Double, so a missing value can
 * stay null, but unboxing an unset one throws NullPointerException.
 */
package hd.vo.mall.basclass;

import java.io.Serializable;

public class MaterialVO implements Serializable {

    // 编码
    private java.lang.String code;
    // 名称
    private java.lang.String name;
    // 分类主键
    private java.lang.String pk_basclass;
    // 物料主键
    private java.lang.String pk_material;
    // 规格
    private java.lang.String spec;
    // 型号
    private java.lang.String type;
    // 图片
    private java.lang.String pictureurl;
    // 单位名称
    private java.lang.String measname;
    // 辅助单位名称
    private java.lang.String assmeasname;
    // 换算率
    private java.lang.String measrate;
    // 单价
    private java.lang.Double nprice;

    /**
     * Unlabelled numeric extra field, stored and returned unchanged as a boxed Double, so it may
     * be null.
     */
    private java.lang.Double def1;

    // 销售单位
    private String csaleunitid;

    // 销售单位 name
    private String csaleunitid_name;
    // 默认数量
    private Double defaultnum;

    // 详情
    private java.lang.String vbmemo = null;

    // 是否可改
    private java.lang.String fixedflag;
    // 常用商品id
    private java.lang.String pk_comaterial;

    /**
     * Name text kept apart from pk_material; setting one does not update the other, so callers
     * must set both.
     */
    private java.lang.String pk_material_name;

    /**
     * Key string stored as given; no other member of this class reads it.
     */
    private java.lang.String pk_cardata;

    /**
     * Quantity paired with castunitid; nothing here uses measrate to derive it from nnum or nnum
     * from it.
     */
    private java.lang.Double nastnum;

    /**
     * Quantity paired with cunitid; a caller that changes either nastnum or nnum must update the
     * other itself, because no setter derives one from the other.
     */
    private java.lang.Double nnum;

    /**
     * Unit key whose display name is held separately in castunitid_name; the two are not linked,
     * so setting one leaves the other as it was.
     */
    private java.lang.String castunitid;

    private java.lang.String castunitid_name;

    /**
     * Same split as castunitid: the key and cunitid_name are independent fields that the caller
     * keeps consistent.
     */
    private java.lang.String cunitid;

    private java.lang.String cunitid_name;

    // 备注
    private java.lang.String vnote;

    // 物料自定义项29
    private java.lang.String vdef29;

    // 物料自定义项26
    private java.lang.String vdef26;

    // 排序号
    private java.lang.String showorder;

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

    public java.lang.String getPk_material() {
        return pk_material;
    }

    public void setPk_material(java.lang.String pk_material) {
        this.pk_material = pk_material;
    }

    public java.lang.String getSpec() {
        return spec;
    }

    public void setSpec(java.lang.String spec) {
        this.spec = spec;
    }

    public java.lang.String getType() {
        return type;
    }

    public void setType(java.lang.String type) {
        this.type = type;
    }

    public java.lang.String getPictureurl() {
        return pictureurl;
    }

    public void setPictureurl(java.lang.String pictureurl) {
        this.pictureurl = pictureurl;
    }

    public java.lang.String getMeasname() {
        return measname;
    }

    public void setMeasname(java.lang.String measname) {
        this.measname = measname;
    }

    public java.lang.String getAssmeasname() {
        return assmeasname;
    }

    public void setAssmeasname(java.lang.String assmeasname) {
        this.assmeasname = assmeasname;
    }

    /**
     * The rate is returned as text, not a number; a caller that needs arithmetic must parse it,
     * for example with Double.parseDouble, which throws on null or non-numeric text.
     */
    public java.lang.String getMeasrate() {
        return measrate;
    }

    public void setMeasrate(java.lang.String measrate) {
        this.measrate = measrate;
    }

    /**
     * Price as a boxed Double; it is null when never set, so arithmetic on it needs a null check
     * first.
     */
    public java.lang.Double getNprice() {
        return nprice;
    }

    public void setNprice(java.lang.Double nprice) {
        this.nprice = nprice;
    }

    public Double getDef1() {
        return def1;
    }

    public void setDef1(Double def1) {
        this.def1 = def1;
    }

    public String getCsaleunitid() {
        return csaleunitid;
    }

    public void setCsaleunitid(String csaleunitid) {
        this.csaleunitid = csaleunitid;
    }

    public String getCsaleunitid_name() {
        return csaleunitid_name;
    }

    public void setCsaleunitid_name(String csaleunitid_name) {
        this.csaleunitid_name = csaleunitid_name;
    }

    public Double getDefaultnum() {
        return defaultnum;
    }

    public void setDefaultnum(Double defaultnum) {
        this.defaultnum = defaultnum;
    }

    public java.lang.String getVbmemo() {
        return vbmemo;
    }

    public void setVbmemo(java.lang.String vbmemo) {
        this.vbmemo = vbmemo;
    }

    /**
     * Flag held as a String rather than a Boolean, so it carries whatever text the producer sets;
     * nothing here limits its values.
     */
    public java.lang.String getFixedflag() {
        return fixedflag;
    }

    public void setFixedflag(java.lang.String fixedflag) {
        this.fixedflag = fixedflag;
    }

    public java.lang.String getPk_comaterial() {
        return pk_comaterial;
    }

    public void setPk_comaterial(java.lang.String pk_comaterial) {
        this.pk_comaterial = pk_comaterial;
    }

    public java.lang.String getPk_material_name() {
        return pk_material_name;
    }

    public void setPk_material_name(java.lang.String pk_material_name) {
        this.pk_material_name = pk_material_name;
    }

    public java.lang.String getPk_cardata() {
        return pk_cardata;
    }

    public void setPk_cardata(java.lang.String pk_cardata) {
        this.pk_cardata = pk_cardata;
    }

    public java.lang.Double getNastnum() {
        return nastnum;
    }

    public void setNastnum(java.lang.Double nastnum) {
        this.nastnum = nastnum;
    }

    public java.lang.Double getNnum() {
        return nnum;
    }

    public void setNnum(java.lang.Double nnum) {
        this.nnum = nnum;
    }

    public java.lang.String getCastunitid() {
        return castunitid;
    }

    public void setCastunitid(java.lang.String castunitid) {
        this.castunitid = castunitid;
    }

    public java.lang.String getCastunitid_name() {
        return castunitid_name;
    }

    public void setCastunitid_name(java.lang.String castunitid_name) {
        this.castunitid_name = castunitid_name;
    }

    public java.lang.String getCunitid() {
        return cunitid;
    }

    public void setCunitid(java.lang.String cunitid) {
        this.cunitid = cunitid;
    }

    public java.lang.String getCunitid_name() {
        return cunitid_name;
    }

    public void setCunitid_name(java.lang.String cunitid_name) {
        this.cunitid_name = cunitid_name;
    }

    public java.lang.String getVdef26() {
        return vdef26;
    }

    public void setVdef26(java.lang.String vdef26) {
        this.vdef26 = vdef26;
    }

    public java.lang.String getVdef29() {
        return vdef29;
    }

    public void setVdef29(java.lang.String vdef29) {
        this.vdef29 = vdef29;
    }

    public java.lang.String getVnote() {
        return vnote;
    }

    public void setVnote(java.lang.String vnote) {
        this.vnote = vnote;
    }

    /**
     * The sort key is text, so ordering by it is lexical: "10" sorts before "9" unless the values
     * are parsed as numbers.
     */
    public java.lang.String getShoworder() {
        return showorder;
    }

    public void setShoworder(java.lang.String showorder) {
        this.showorder = showorder;
    }
}
