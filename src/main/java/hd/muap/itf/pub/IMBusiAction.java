/*
 * Declares local business handling: processAction answers a request from stored data, and saveLog
 * records one request together with its response.
 */
package hd.muap.itf.pub;

import hd.vo.connector.pub.JsonParamVO;

/**
 * 本地业务处理：联机时记录请求和应答，离线时按记录应答
 */
public interface IMBusiAction {

	/**
	 * 返回应答数据对象（与联机post的返回相同）
	 */
	Object processAction(JsonParamVO reqVO) throws Exception;

	void saveLog(String userid, String billtype, String action, String datatype,
			String jsondata, String resdataType, String resdata) throws Exception;

}
