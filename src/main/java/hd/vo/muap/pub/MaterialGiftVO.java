/*
 * Describes one material in a product combination: its keys, code, name and specs, three units
 * with their names and the two conversion rates between them, sale and stock quantities, and
 * picture data. All fields are public. Every getter and setter stores or returns the value
 * unchanged and does no unit conversion or rounding.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 
 * <p>description:产品组合</p>
 */
public class MaterialGiftVO implements Serializable{
	public String pk_material;
	/**
	 * The combination key sits beside the material key, and nothing here checks that the pair
	 * exists or is unique.
	 */
	public String pk_gift;
	public String castunitid;//主数量单位PK
	public String castunitid_name;//主数量单位Name
	/**
	 * hsl and hsl2 are only stored; no code here multiplies or divides by them. Applying them to
	 * nsalenum or nnum is left to callers, and a null rate must be handled there.
	 */
	public Double hsl;//主数量单位与计量单位换算率
	public String csaleunitid;//销售单位PK
	public String csaleunitid_name;//销售单位Name
	public Double hsl2;//计量单位与销售单位换算率
	public String code;//物料编码
	public String name;//物料名称
	public String materialspec;//规格型号
	public String materialtype;//物料型号
	public String pk_measdoc;//计量单位PK
	public String measdoc_name;//计量单位NAME
	/**
	 * Both quantities are boxed Doubles with no sign or range check, so null, zero and negative
	 * values are kept as given.
	 */
	public Double nsalenum;//销售数量
	public Double nnum;//原库存数量— 支持库存查询
	/**
	 * vpicture and pictureurl are set separately; filling one does not produce the other.
	 */
	public String vpicture;//图片-原图压缩
	public String pictureurl;//图片地址
	public String getPk_material() {
		return pk_material;
	}
	public void setPk_material(String pk_material) {
		this.pk_material = pk_material;
	}
	public String getPk_gift() {
		return pk_gift;
	}
	public void setPk_gift(String pk_gift) {
		this.pk_gift = pk_gift;
	}
	public String getCastunitid() {
		return castunitid;
	}
	public void setCastunitid(String castunitid) {
		this.castunitid = castunitid;
	}
	public String getCastunitid_name() {
		return castunitid_name;
	}
	public void setCastunitid_name(String castunitid_name) {
		this.castunitid_name = castunitid_name;
	}
	public Double getHsl() {
		return hsl;
	}
	public void setHsl(Double hsl) {
		this.hsl = hsl;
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
	public Double getHsl2() {
		return hsl2;
	}
	public void setHsl2(Double hsl2) {
		this.hsl2 = hsl2;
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
	public Double getNsalenum() {
		return nsalenum;
	}
	public void setNsalenum(Double nsalenum) {
		this.nsalenum = nsalenum;
	}
	public Double getNnum() {
		return nnum;
	}
	public void setNnum(Double nnum) {
		this.nnum = nnum;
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
	public String getVpicture() {
		return vpicture;
	}
	public void setVpicture(String vpicture) {
		this.vpicture = vpicture;
	}
	public String getPictureurl() {
		return pictureurl;
	}
	public void setPictureurl(String pictureurl) {
		this.pictureurl = pictureurl;
	}
	
}
