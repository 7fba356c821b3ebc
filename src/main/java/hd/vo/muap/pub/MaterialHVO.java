/*
 * Serializable header record for one material line, holding identity keys, display names, unit ids
 * and names, conversion factors, prices, order quantities and picture data. Most fields are public
 * and also have plain getters and setters. showorder, nnum, nastnum, pk_cardata, pk_comaterial and
 * cqtunitid are private and reachable only through their accessors. Two unit-name getters fall
 * back to the main unit name when unset. TrolleyMan builds its trolley key from pk_org,
 * pk_customer and pk_material, derives package and total quantities from nnum, nastnum, hsl and
 * hsl2, and prices lines with nprice and cqtunitid.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

public class MaterialHVO implements Serializable {

    public String code;
    public String name;
    public String materialspec;
    public String materialtype;
    public String marbasclass_name;
    public String measdoc_name;
    /**
     * Assist unit id. TrolleyMan.calcTotalMoney prices a line by its assist total when cqtunitid
     * equals this value.
     */
    public String castunitid;
    public String castunitid_name;
    /**
     * Sale unit id. Its name, from getCsaleunitid_name, decides in TrolleyMan.createAssistVO
     * whether nastnum or nnum seeds the package count.
     */
    public String csaleunitid;
    public String csaleunitid_name;

    //数量转换公式，计算出辅计量数量
    public Double hsl = 1.0;

    //数量转换公式，计算出辅计量数量
    public Double hsl2 = 1.0;

    //SCALE DEFAULT 1
    public Double scale = 1.0;

    private String showorder;

    /**
     * Unit price used by TrolleyMan.calcTotalMoney, where null counts as 0. Clearing or
     * unselecting a trolley line sets it back to null.
     */
    public Double nprice;
    public String pk_marbasclass;
    public String pk_measdoc;
    /**
     * pk_org, pk_customer and pk_material are concatenated in that order by TrolleyMan.getKey, and
     * a null part becomes the text "null" in the key.
     */
    public String pk_org;
    public String org_name;
    public String pk_material;
    public String biove;
    public String pk_brand;
    public String brand_name;
    public String vpicture;
    public String pk_customer;
    public String pk_customer_name;

    /**
     * These memo and quantity fields start null, and the quantities are held as strings, so no
     * numeric check happens here.
     */
    public String vbmemo = null;
    public String nshouldassistnum = null;
    public String nhasassistnum = null;
    public String nshouldnum = null;
    public String nhasnum = null;
    public String deptname = null;

    public String pk_custclass;
    /**
     * Defaults to 1.0 rather than null, so getNmin returns 1.0 until setNmin is called.
     */
    public Double nmin = 1.0;
    public String fixedflag = null;

    /**
     * Boxed Boolean with no default, so getExistgift returns null, not false, until it is set.
     */
    public Boolean existgift;

    public Double npolicyprice;
    public Double norigtaxmny = null;

    public String[] pictureurl;

    /**
     * Main-unit quantity. TrolleyMan.createAssistVO takes it as the package count when the sale
     * unit name equals measdoc_name.
     */
    private Double nnum;
    /**
     * Assist-unit quantity. It is taken as the package count when the sale unit name equals the
     * assist unit name, and that comparison is checked before the main-unit one.
     */
    private Double nastnum;
    private String pk_cardata;
    private String pk_comaterial;
    /**
     * Compared by calcTotalMoney with castunitid and pk_measdoc to choose between the assist total
     * and the main total. When it is unset, the default amount rule applies.
     */
    private String cqtunitid;

    public String getCqtunitid() {
		return cqtunitid;
	}

	public void setCqtunitid(String cqtunitid) {
		this.cqtunitid = cqtunitid;
	}

	public String getPk_cardata() {
		return pk_cardata;
	}

	public void setPk_cardata(String pk_cardata) {
		this.pk_cardata = pk_cardata;
	}

	public String getPk_comaterial() {
		return pk_comaterial;
	}

	public void setPk_comaterial(String pk_comaterial) {
		this.pk_comaterial = pk_comaterial;
	}

	public Double getNorigtaxmny() {
        return norigtaxmny;
    }

    public void setNorigtaxmny(Double norigtaxmny) {
        this.norigtaxmny = norigtaxmny;
    }

    public String getFixedflag() {
        return fixedflag;
    }

    public void setFixedflag(String fixedflag) {
        this.fixedflag = fixedflag;
    }

    public Double getNmin() {
        return nmin;
    }

    public void setNmin(Double nmin) {
        this.nmin = nmin;
    }

    public String getDeptname() {
        return deptname;
    }

    public void setDeptname(String deptname) {
        this.deptname = deptname;
    }

    public Double getScale() {
        return scale;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public String getPk_custclass() {
        return pk_custclass;
    }

    public void setPk_custclass(String pk_custclass) {
        this.pk_custclass = pk_custclass;
    }

    public String getPk_material() {
        return pk_material;
    }

    public void setPk_material(String pk_material) {
        this.pk_material = pk_material;
    }

    public String getBiove() {
        return biove;
    }

    public void setBiove(String biove) {
        this.biove = biove;
    }

    public String getPk_org() {
        return pk_org;
    }

    public void setPk_org(String pk_org) {
        this.pk_org = pk_org;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMaterialspec() {
        return materialspec;
    }

    public void setMaterialspec(String materialspec) {
        this.materialspec = materialspec;
    }

    public String getMaterialtype() {
        return materialtype;
    }

    public void setMaterialtype(String materialtype) {
        this.materialtype = materialtype;
    }

    public String getPk_marbasclass() {
        return pk_marbasclass;
    }

    public void setPk_marbasclass(String pk_marbasclass) {
        this.pk_marbasclass = pk_marbasclass;
    }

    public String getMarbasclass_name() {
        return marbasclass_name;
    }

    public void setMarbasclass_name(String marbasclass_name) {
        this.marbasclass_name = marbasclass_name;
    }

    public String getPk_measdoc() {
        return pk_measdoc;
    }

    public void setPk_measdoc(String pk_measdoc) {
        this.pk_measdoc = pk_measdoc;
    }

    public String getMeasdoc_name() {
        return measdoc_name;
    }

    public void setMeasdoc_name(String measdoc_name) {
        this.measdoc_name = measdoc_name;
    }

    public String getCastunitid() {
        return castunitid;
    }

    public void setCastunitid(String castunitid) {
        this.castunitid = castunitid;
    }

    public String getCastunitid_name() {
        // Falls back to measdoc_name when unset. So with both the sale and assist names null, the
        // two getters return the same text, they compare equal in TrolleyMan.createAssistVO, and
        // nastnum is used.
        return castunitid_name == null ? this.getMeasdoc_name() : castunitid_name;
    }

    public void setCastunitid_name(String castunitid_name) {
        this.castunitid_name = castunitid_name;
    }

    public String getCsaleunitid() {
        return csaleunitid;
    }

    public void setCsaleunitid(String csaleunitid) {
        this.csaleunitid = csaleunitid;
    }

    public String getCsaleunitid_name() {
        // Same fallback. For example, measdoc_name "box" with no sale name gives "box", which
        // createAssistVO first matches against the assist name and then against the main name.
        return csaleunitid_name == null ? this.getMeasdoc_name() : csaleunitid_name;
    }

    public void setCsaleunitid_name(String csaleunitid_name) {
        this.csaleunitid_name = csaleunitid_name;
    }

    public Double getHsl() {
        return hsl;
    }

    public void setHsl(Double hsl) {
        this.hsl = hsl;
    }

    public Double getHsl2() {
        return hsl2;
    }

    public void setHsl2(Double hsl2) {
        this.hsl2 = hsl2;
    }

    public Double getNprice() {
        return nprice;
    }

    public void setNprice(Double nprice) {
        this.nprice = nprice;
    }

    public String getPk_brand() {
        return pk_brand;
    }

    public void setPk_brand(String pk_brand) {
        this.pk_brand = pk_brand;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getVpicture() {
        return vpicture;
    }

    public void setVpicture(String vpicture) {
        this.vpicture = vpicture;
    }

    public Boolean getExistgift() {
        return existgift;
    }

    public void setExistgift(Boolean existgift) {
        this.existgift = existgift;
    }

    public String[] getPictureurl() {
        return pictureurl;
    }

    public void setPictureurl(String[] pictureurl) {
        // Stores the given array reference itself, so later changes to that array show through
        // getPictureurl.
        this.pictureurl = pictureurl;
    }

    public String getVbmemo() {
        return vbmemo;
    }

    public void setVbmemo(String vbmemo) {
        this.vbmemo = vbmemo;
    }

    public String getNshouldassistnum() {
        return nshouldassistnum;
    }

    public void setNshouldassistnum(String nshouldassistnum) {
        this.nshouldassistnum = nshouldassistnum;
    }

    public String getNhasassistnum() {
        return nhasassistnum;
    }

    public void setNhasassistnum(String nhasassistnum) {
        this.nhasassistnum = nhasassistnum;
    }

    public String getNshouldnum() {
        return nshouldnum;
    }

    public void setNshouldnum(String nshouldnum) {
        this.nshouldnum = nshouldnum;
    }

    public String getNhasnum() {
        return nhasnum;
    }

    public void setNhasnum(String nhasnum) {
        this.nhasnum = nhasnum;
    }

    public Double getNpolicyprice() {
        return npolicyprice;
    }

    public void setNpolicyprice(Double npolicyprice) {
        this.npolicyprice = npolicyprice;
    }

    public String getPk_customer() {
        return pk_customer;
    }

    public void setPk_customer(String pk_customer) {
        this.pk_customer = pk_customer;
    }

    public String getPk_customer_name() {
        return pk_customer_name;
    }

    public void setPk_customer_name(String pk_customer_name) {
        this.pk_customer_name = pk_customer_name;
    }

    public Double getNastnum() {
        return nastnum;
    }

    public void setNastnum(Double nastnum) {
        this.nastnum = nastnum;
    }

    public Double getNnum() {
        return nnum;
    }

    public void setNnum(Double nnum) {
        this.nnum = nnum;
    }

    public String getShoworder(){
            return showorder;
    }
    public void setShoworder(String showorder){
            this.showorder = showorder;
    }
}
