/*
 * Holds a manually entered invoice's code, number, date, amount and check code as a serializable
 * bean. The fields are public, so the getters and setters are not the only way to read or change
 * them.
 */
package hd.vo.muap.invoice;

import java.io.Serializable;

public class FPManualVO implements Serializable{
public String fpcode;//发票代码
public String fpno;//发票号码
public String fpdate;//发票日期
/**
 * This is a boxed Double, so an amount that was never set reads as null rather than zero.
 */
public Double fpmny;//发票金额
public String fpcheckcode;//发票校验码
public String getFpcode() {
	return fpcode;
}
public void setFpcode(String fpcode) {
	this.fpcode = fpcode;
}
public String getFpno() {
	return fpno;
}
public void setFpno(String fpno) {
	this.fpno = fpno;
}
public String getFpdate() {
	return fpdate;
}
public void setFpdate(String fpdate) {
	this.fpdate = fpdate;
}
public Double getFpmny() {
	return fpmny;
}
public void setFpmny(Double fpmny) {
	this.fpmny = fpmny;
}
public String getFpcheckcode() {
	return fpcheckcode;
}
public void setFpcheckcode(String fpcheckcode) {
	this.fpcheckcode = fpcheckcode;
}


}
