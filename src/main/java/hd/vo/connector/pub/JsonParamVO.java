/*
 * Plain request and reply envelope: a JSON payload as text, plus strings naming its class, bill
 * type, action, device, account, user and check code, with status and message describing the
 * result. All fields are Strings that start null and are stored without checks.
 */
package hd.vo.connector.pub;

import java.io.Serializable;

/**
 * 请求/返回参数
 */
public class JsonParamVO implements Serializable {

	/**
	 * Held as raw JSON text; this class does no parsing, so datatype is the only hint of what the
	 * text maps to.
	 */
	private String data;// 数据(json)
	private String datatype;// 数据类名
	private String billtype;// 单据类型
	private String action;// 动作
	private String devtype;// 设备类型
	private String devid;// 设备号
	private String account;// 账套
	private String userid;// 用户
	private String checkcode;// 校验码
	/**
	 * Nothing here enforces S or F, and a new object has status null, which is neither.
	 */
	private String status;// S成功 F失败
	private String message;// 信息

	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getDatatype() {
		return datatype;
	}
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}
	public String getBilltype() {
		return billtype;
	}
	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getDevtype() {
		return devtype;
	}
	public void setDevtype(String devtype) {
		this.devtype = devtype;
	}
	public String getDevid() {
		return devid;
	}
	public void setDevid(String devid) {
		this.devid = devid;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getCheckcode() {
		return checkcode;
	}
	public void setCheckcode(String checkcode) {
		this.checkcode = checkcode;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
