/*
 * Holds a shared constant: the server-relative folder path used for images.
 */
package hd.itf.muap.pub;

public interface ICoConstant {

	// 服务器图片路径
	String imgUrlPath = "/appimg/";
}
