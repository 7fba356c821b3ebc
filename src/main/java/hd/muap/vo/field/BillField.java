/*
 * Single instance, created when the class loads, that returns the shared bill status field name
 * constant from IVOField.
 */
package hd.muap.vo.field;

/**
 * 单据公共字段名
 */
public class BillField {

	private static BillField instance = new BillField();

	public static BillField getInstance() {
		return instance;
	}

	public String getField_billstatus() {
		return IVOField.BILLSTATUS;
	}
}
