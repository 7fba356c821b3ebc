/*
 * Serializable holder for a version check: the device type, current version code and customer key
 * describe the installed app, and downurl says where a newer version can be fetched. Accessors
 * store and return values without checks, and unset fields stay null.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 版本检查
 */
public class CheckVersionVO implements Serializable {

	private String devtype;// 设备类型
	private String versioncode;// 当前版本号
	private String custkey;// 客户标识
	private String downurl;// 新版本下载地址

	public String getDevtype() {
		return devtype;
	}
	public void setDevtype(String devtype) {
		this.devtype = devtype;
	}
	public String getVersioncode() {
		return versioncode;
	}
	public void setVersioncode(String versioncode) {
		this.versioncode = versioncode;
	}
	public String getCustkey() {
		return custkey;
	}
	public void setCustkey(String custkey) {
		this.custkey = custkey;
	}
	public String getDownurl() {
		return downurl;
	}
	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}
}
