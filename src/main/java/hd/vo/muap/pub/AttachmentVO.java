/*
 * Describes one attachment or directory entry for transfer: name, suffix, type, size, location
 * paths, timestamps, download and server links, and the bill type and file key it belongs to. All
 * fields are public. Each field has a plain getter and setter that store and return the value
 * unchanged, with no parsing or checks.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

public class AttachmentVO implements Serializable {
	public String filename;// 文件名称
	public String downurl;//附件下载路径
	public String postfix;// 附件后缀
	public String filetype;// 文件类型
	/**
	 * The size is text, not a number, so callers must parse it themselves; nothing here makes sure
	 * it holds digits.
	 */
	public String filesize;// 大小 BYTE
	/**
	 * This is a boxed Boolean, so it can be null as well as true or false when it was never set,
	 * and unboxing it in a condition can then throw.
	 */
	public Boolean isdirectory;
	public String parentdirectory;// 父目录
	public String relativepath;// 相对目录
	/**
	 * Both dates are free text, and no format is enforced here.
	 */
	public String modifydate;// 修改时间
	public String createdate;// 创建时间
	/**
	 * This is kept apart from downurl: setting one does not fill the other.
	 */
	public String url;// 附件链接地址，指向服务器
	public String fileroot;// 本地路径
	public String pk_billtype;//单据类型
	public String pk_file;//附件主键
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getPostfix() {
		return postfix;
	}
	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}
	public String getFiletype() {
		return filetype;
	}
	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
	public Boolean getIsdirectory() {
		return isdirectory;
	}
	public void setIsdirectory(Boolean isdirectory) {
		this.isdirectory = isdirectory;
	}
	public String getParentdirectory() {
		return parentdirectory;
	}
	public void setParentdirectory(String parentdirectory) {
		this.parentdirectory = parentdirectory;
	}
	public String getRelativepath() {
		return relativepath;
	}
	public void setRelativepath(String relativepath) {
		this.relativepath = relativepath;
	}
	public String getFilesize() {
		return filesize;
	}
	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}
	public String getModifydate() {
		return modifydate;
	}
	public void setModifydate(String modifydate) {
		this.modifydate = modifydate;
	}
	public String getCreatedate() {
		return createdate;
	}
	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getFileroot() {
		return fileroot;
	}
	public void setFileroot(String fileroot) {
		this.fileroot = fileroot;
	}
	public String getPk_billtype() {
		return pk_billtype;
	}
	public void setPk_billtype(String pk_billtype) {
		this.pk_billtype = pk_billtype;
	}
	public String getDownurl() {
		return downurl;
	}
	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}
	public String getPk_file() {
		return pk_file;
	}
	public void setPk_file(String pk_file) {
		this.pk_file = pk_file;
	}

	
}
