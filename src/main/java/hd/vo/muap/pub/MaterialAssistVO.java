/*
 * Holds helper values for a material: organisation, material and customer keys, quantities, a
 * selection flag, price-related identifiers and a unit price. Unlike the other beans here, it is
 * not Serializable. The two total setters pass the value through PubTools.format, so the getter
 * returns that result and not the raw argument. Every other setter stores its value as given.
 */
package hd.vo.muap.pub;

import hd.muap.pub.tools.PubTools;

public class MaterialAssistVO {
	private String pk_org;
	private String pk_material;
	private String pk_customer;
	private Double totalnum;
	private Double totalassistnum;
	private Double pakagenum;
	/**
	 * This starts as false rather than null, so an untouched instance reads as unselected.
	 */
	private Boolean selected = false;
	private String cpriceformid;
	private String cpricepolicyid;
	private String cpriceitemid;
	private String cpriceitemtableid;
	private Double nprice;

	public String getPk_org() {
		return pk_org;
	}

	public void setPk_org(String pk_org) {
		this.pk_org = pk_org;
	}

	public String getPk_material() {
		return pk_material;
	}

	public void setPk_material(String pk_material) {
		this.pk_material = pk_material;
	}

	public Double getPakagenum() {
		return pakagenum;
	}

	public void setPakagenum(Double pakagenum) {
		this.pakagenum = pakagenum;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public Double getTotalassistnum() {
		return totalassistnum;
	}

	public void setTotalassistnum(Double totalassistnum) {
		// format is called with 6 here but with 2 in setTotalnum. The fields are private, so these
		// setters are the only way either total changes, and every stored total has gone through
		// format.
		this.totalassistnum = PubTools.format(totalassistnum, 6);
	}

	public String getCpriceformid() {
		return cpriceformid;
	}

	public void setCpriceformid(String cpriceformid) {
		this.cpriceformid = cpriceformid;
	}

	public String getCpricepolicyid() {
		return cpricepolicyid;
	}

	public void setCpricepolicyid(String cpricepolicyid) {
		this.cpricepolicyid = cpricepolicyid;
	}

	public String getCpriceitemid() {
		return cpriceitemid;
	}

	public void setCpriceitemid(String cpriceitemid) {
		this.cpriceitemid = cpriceitemid;
	}

	public String getCpriceitemtableid() {
		return cpriceitemtableid;
	}

	public void setCpriceitemtableid(String cpriceitemtableid) {
		this.cpriceitemtableid = cpriceitemtableid;
	}

	public Double getNprice() {
		return nprice;
	}

	public void setNprice(Double nprice) {
		this.nprice = nprice;
	}

	public Double getTotalnum() {
		return totalnum;
	}

	public void setTotalnum(Double totalnum) {
		this.totalnum = PubTools.format(totalnum, 2);
	}

	public String getPk_customer() {
		return pk_customer;
	}

	public void setPk_customer(String pk_customer) {
		this.pk_customer = pk_customer;
	}
}
