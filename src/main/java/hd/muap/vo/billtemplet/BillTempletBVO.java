/*
 * Holds one field definition of a bill template as plain properties: where the field sits
 * (position and tab), how it is labelled and typed, and whether it is editable, required or shown
 * on card, list or query views. It also carries the field's default, filter, formula and plugin
 * strings. Every getter returns the stored reference and every setter overwrites it, so each field
 * starts as null. Number and flag fields use boxed Integer and Boolean types, so callers must test
 * for null before unboxing.
 */
package hd.muap.vo.billtemplet;

import java.io.Serializable;

/**
 * 单据模板行
 */
public class BillTempletBVO implements Serializable {

	private String pk_billtemplet;// 模板主键
	private String pk_billtemplet_b;// 模板行主键
	/**
	 * Boxed, so a row may carry no position at all; nothing here limits the value to 0 or 1.
	 */
	private Integer pos;// 0表头 1表体
	private String tabcode;// 页签编码
	private String tabname;// 页签名称
	private String itemcode;// 字段编码
	private String itemname;// 显示名称
	/**
	 * Numeric code stored as given; this class attaches no meaning or range to it.
	 */
	private Integer datatype;// 数据类型
	/**
	 * One string held as is; this class does not split it into entries.
	 */
	private String refdata;// 参照或下拉框数据
	/**
	 * This and the other Boolean flags have three states: true, false and null for unset. if
	 * (getIsedit()) throws NullPointerException when the flag is unset, while
	 * Boolean.TRUE.equals(getIsedit()) reads unset as false.
	 */
	private Boolean isedit;// 编辑性
	private Boolean ismust;// 必输性
	private Boolean iscardshow;// 卡片显示
	private Boolean islistshow;// 列表显示
	private Boolean isquery;// 查询条件
	private Boolean isdefaultquery;// 默认查询条件
	/**
	 * Sorting rows by this needs a rule for null, since unboxing a missing value throws.
	 */
	private Integer orderindex;// 排序号
	/**
	 * Null when unset, so code that rounds to this many places needs its own fallback in that
	 * case.
	 */
	private Integer decimallength;// 小数位
	/**
	 * Boxed like the other numbers, so null when the template gives no value.
	 */
	private Integer beanwidth;
	private Integer beanheight;
	private Boolean blayouttonextline;// 新起一行显示
	private Boolean istemepletshow;
	private Boolean isstrictcheck;// 精确匹配
	/**
	 * Integer code; the allowed values are not defined in this class.
	 */
	private Integer refshowtype;// 参照显示方式
	/**
	 * Held as text whatever datatype says, so conversion to a number, date or flag is left to
	 * whoever reads it.
	 */
	private String defaultvalue;// 默认值
	private String filter;// 过滤条件
	/**
	 * These expression and formula fields are raw strings; nothing here parses or checks them.
	 */
	private String conditionedit;// 编辑性表达式
	private String conditionmust;// 必输性表达式
	private String editformulas;// 编辑公式
	private String showformulas;// 显示公式
	/**
	 * Plain text, not resolved or loaded by this class.
	 */
	private String defplugin;// 处理插件
	/**
	 * The def fields are spare string slots; only those with trailing comments have a stated use,
	 * and this class treats all of them alike.
	 */
	private String def1;
	private String def2;// 查询必输
	private String def3;// 查询过滤
	private String def4;// 查询默认值
	private String def5;// 标签颜色
	private String def6;// 多行显示
	private String def7;
	private String def9;// 查询模板字段
	private String def10;
	private String def11;// 查询方案
	private String def13;
	private String def14;
	private String def15;

	public String getPk_billtemplet() {
		return pk_billtemplet;
	}
	public void setPk_billtemplet(String pk_billtemplet) {
		this.pk_billtemplet = pk_billtemplet;
	}
	public String getPk_billtemplet_b() {
		return pk_billtemplet_b;
	}
	public void setPk_billtemplet_b(String pk_billtemplet_b) {
		this.pk_billtemplet_b = pk_billtemplet_b;
	}
	/**
	 * Getters and setters from here on are pure field access with no defaults, copies or
	 * validation, so a value read back is exactly the one last set.
	 */
	public Integer getPos() {
		return pos;
	}
	public void setPos(Integer pos) {
		this.pos = pos;
	}
	public String getTabcode() {
		return tabcode;
	}
	public void setTabcode(String tabcode) {
		this.tabcode = tabcode;
	}
	public String getTabname() {
		return tabname;
	}
	public void setTabname(String tabname) {
		this.tabname = tabname;
	}
	public String getItemcode() {
		return itemcode;
	}
	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}
	public String getItemname() {
		return itemname;
	}
	public void setItemname(String itemname) {
		this.itemname = itemname;
	}
	public Integer getDatatype() {
		return datatype;
	}
	public void setDatatype(Integer datatype) {
		this.datatype = datatype;
	}
	public String getRefdata() {
		return refdata;
	}
	public void setRefdata(String refdata) {
		this.refdata = refdata;
	}
	public Boolean getIsedit() {
		return isedit;
	}
	public void setIsedit(Boolean isedit) {
		this.isedit = isedit;
	}
	public Boolean getIsmust() {
		return ismust;
	}
	public void setIsmust(Boolean ismust) {
		this.ismust = ismust;
	}
	public Boolean getIscardshow() {
		return iscardshow;
	}
	public void setIscardshow(Boolean iscardshow) {
		this.iscardshow = iscardshow;
	}
	public Boolean getIslistshow() {
		return islistshow;
	}
	public void setIslistshow(Boolean islistshow) {
		this.islistshow = islistshow;
	}
	public Boolean getIsquery() {
		return isquery;
	}
	public void setIsquery(Boolean isquery) {
		this.isquery = isquery;
	}
	public Boolean getIsdefaultquery() {
		return isdefaultquery;
	}
	public void setIsdefaultquery(Boolean isdefaultquery) {
		this.isdefaultquery = isdefaultquery;
	}
	public Integer getOrderindex() {
		return orderindex;
	}
	public void setOrderindex(Integer orderindex) {
		this.orderindex = orderindex;
	}
	public Integer getDecimallength() {
		return decimallength;
	}
	public void setDecimallength(Integer decimallength) {
		this.decimallength = decimallength;
	}
	public Integer getBeanwidth() {
		return beanwidth;
	}
	public void setBeanwidth(Integer beanwidth) {
		this.beanwidth = beanwidth;
	}
	public Integer getBeanheight() {
		return beanheight;
	}
	public void setBeanheight(Integer beanheight) {
		this.beanheight = beanheight;
	}
	public Boolean getBlayouttonextline() {
		return blayouttonextline;
	}
	public void setBlayouttonextline(Boolean blayouttonextline) {
		this.blayouttonextline = blayouttonextline;
	}
	public Boolean getIstemepletshow() {
		return istemepletshow;
	}
	public void setIstemepletshow(Boolean istemepletshow) {
		this.istemepletshow = istemepletshow;
	}
	public Boolean getIsstrictcheck() {
		return isstrictcheck;
	}
	public void setIsstrictcheck(Boolean isstrictcheck) {
		this.isstrictcheck = isstrictcheck;
	}
	public Integer getRefshowtype() {
		return refshowtype;
	}
	public void setRefshowtype(Integer refshowtype) {
		this.refshowtype = refshowtype;
	}
	public String getDefaultvalue() {
		return defaultvalue;
	}
	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}
	public String getFilter() {
		return filter;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	public String getConditionedit() {
		return conditionedit;
	}
	public void setConditionedit(String conditionedit) {
		this.conditionedit = conditionedit;
	}
	public String getConditionmust() {
		return conditionmust;
	}
	public void setConditionmust(String conditionmust) {
		this.conditionmust = conditionmust;
	}
	public String getEditformulas() {
		return editformulas;
	}
	public void setEditformulas(String editformulas) {
		this.editformulas = editformulas;
	}
	public String getShowformulas() {
		return showformulas;
	}
	public void setShowformulas(String showformulas) {
		this.showformulas = showformulas;
	}
	public String getDefplugin() {
		return defplugin;
	}
	public void setDefplugin(String defplugin) {
		this.defplugin = defplugin;
	}
	public String getDef1() {
		return def1;
	}
	public void setDef1(String def1) {
		this.def1 = def1;
	}
	public String getDef2() {
		return def2;
	}
	public void setDef2(String def2) {
		this.def2 = def2;
	}
	public String getDef3() {
		return def3;
	}
	public void setDef3(String def3) {
		this.def3 = def3;
	}
	public String getDef4() {
		return def4;
	}
	public void setDef4(String def4) {
		this.def4 = def4;
	}
	public String getDef5() {
		return def5;
	}
	public void setDef5(String def5) {
		this.def5 = def5;
	}
	public String getDef6() {
		return def6;
	}
	public void setDef6(String def6) {
		this.def6 = def6;
	}
	public String getDef7() {
		return def7;
	}
	public void setDef7(String def7) {
		this.def7 = def7;
	}
	public String getDef9() {
		return def9;
	}
	public void setDef9(String def9) {
		this.def9 = def9;
	}
	public String getDef10() {
		return def10;
	}
	public void setDef10(String def10) {
		this.def10 = def10;
	}
	public String getDef11() {
		return def11;
	}
	public void setDef11(String def11) {
		this.def11 = def11;
	}
	public String getDef13() {
		return def13;
	}
	public void setDef13(String def13) {
		this.def13 = def13;
	}
	public String getDef14() {
		return def14;
	}
	public void setDef14(String def14) {
		this.def14 = def14;
	}
	public String getDef15() {
		return def15;
	}
	public void setDef15(String def15) {
		this.def15 = def15;
	}
}
