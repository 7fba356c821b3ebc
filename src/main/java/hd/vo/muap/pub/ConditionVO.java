/*
 * Holds one serializable query condition: a field, an operator string and a value, all as text,
 * plus an int data type. Nothing is validated, so an unset datatype reads as 0 and unset strings
 * read as null.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 查询条件
 */
public class ConditionVO implements Serializable {

	private String field;// 字段
	private String operate;// 操作符 =,like,>=...
	private String value;// 值
	private int datatype;// 数据类型

	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getOperate() {
		return operate;
	}
	public void setOperate(String operate) {
		this.operate = operate;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public int getDatatype() {
		return datatype;
	}
	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}
}
