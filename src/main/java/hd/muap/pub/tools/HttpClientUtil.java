/*
 * Turns a business call into a JSON request, sends it and turns the reply back into a Java object.
 * The public overloads all lead to the five-argument post, which builds a JsonParamVO and then
 * either hands it to a local IMBusiAction when offline or passes it to the private transport post.
 * The transport encrypts, signs and sends the request, and the caller then decrypts and
 * deserializes the reply. Keys live in the shared ClientEnvironment singleton, and a USER/LOGIN
 * reply stores the AES session key there. Only after that do later calls encrypt their data with
 * AES.
 */
package hd.muap.pub.tools;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import hd.muap.itf.pub.IMBusiAction;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.connector.encode.AESUtils;
import hd.vo.connector.encode.RSAEncode;
import hd.vo.connector.pub.JsonParamVO;

import java.math.BigInteger;
import java.net.ConnectException;
import java.security.MessageDigest;
import java.security.spec.RSAPublicKeySpec;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * @desc     网络连接
 *
 */
public class HttpClientUtil {

	/**
	 * Sends a prepared request to the default URL through the transport method only, so encryption
	 * and signing apply but the reply's data is neither decrypted nor converted to a typed object.
	 */
	public static JsonParamVO post(JsonParamVO reqVO) throws Exception {
		return post(ClientEnvironment.getInstance().getPostUrl(), reqVO);
	}


	@SuppressWarnings("rawtypes")
	public static Object post(String url, Object data, String billtype,
							  String action) throws Exception {
		// A null datatype lets the five-argument method fill it in from the data's class.
		return post(url, data, billtype, null, action);
	}

	@SuppressWarnings("rawtypes")
	public static Object post(Object data, String billtype,
			String action) throws Exception {
		// Because data is typed Object, this call resolves to the four-argument overload that
		// takes data first, and that overload supplies the default URL.
		return post(data, billtype, null, action);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object post(Object data, String billtype, String datatype,
							  String action) throws Exception {
		return  post(ClientEnvironment.getInstance().getPostUrl(), data, billtype, datatype, action);



	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object post(String url, Object data, String billtype, String datatype,
							  String action) throws Exception {
		// A null or blank datatype falls back to the runtime class name, so posting an ArrayList
		// sends "java.util.ArrayList"; when data is null the datatype stays as given.
		if((datatype==null||datatype.trim().length()==0)&& data!=null){
			datatype=data.getClass().getName();
		}
		ObjectMapper objmapper = new ObjectMapper();
		SerializationConfig cfg = objmapper.getSerializationConfig();
		cfg.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);// 设置变量为空时，不参于序列化
		objmapper.setSerializationConfig(cfg);
		JsonParamVO reqVO = new JsonParamVO();
		String jsondata = null;
		// Null data leaves the data field null instead of serializing it to the text "null".
		if (data != null) {
			jsondata = objmapper.writeValueAsString(data);
		}
		reqVO.setData(jsondata);
		reqVO.setBilltype(billtype);
		reqVO.setDatatype(datatype);
		reqVO.setAction(action);
		reqVO.setDevtype(PubTools.getDevice());
		reqVO.setDevid(PubTools.getMac());
		// action must be non-null because equals is called on it; CHECKVERSION requests carry no
		// account code or user id.
		if(ClientEnvironment.getInstance().getAccount()!=null&&!action.equals("CHECKVERSION")){
			reqVO.setAccount(ClientEnvironment.getInstance().getAccount().getAccountcode());
		}
		if(ClientEnvironment.getInstance().getUserVO()!=null&&!action.equals("CHECKVERSION")){
			reqVO.setUserid(ClientEnvironment.getInstance().getUserVO().getCuserid());
		}
		
		Object o;
		// In offline mode the local action's result is returned as is, with no network call,
		// decryption or datatype check.
		if (ClientEnvironment.getInstance().isOffline()) {
			IMBusiAction mba = (IMBusiAction) MOSLocator
					.getInstance()
					.lookuplocal(IMBusiAction.class.getName());
			o = mba.processAction(reqVO);
		} else {
			JsonParamVO jsonpVO = post(url ,reqVO);
			if(BillTools.isNull(jsonpVO)){
				o = null;
			}else{
				ObjectMapper objMap = new ObjectMapper();
				objMap.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
				// A status of "F" becomes an exception that carries the server's message.
				if(jsonpVO.getStatus().equals("F")){
					LG.d("zrp","---"+billtype+"----"+datatype+"---action---"+action+"----"+jsonpVO.getMessage());
					throw new Exception(jsonpVO.getMessage());
				}
				String resdata = jsonpVO.getData();
				LG.d("zrp","---data---"+resdata);
				if(!reqVO.getAction().equals("CHECKVERSION")){
					// On login the reply's checkcode holds the RSA-encrypted AES key; decrypting
					// it and storing it in the environment is what turns on AES for every later
					// call.
					if(reqVO.getBilltype().equals("USER") && reqVO.getAction().equals("LOGIN")){
						if(ClientEnvironment.getInstance().isEncrypt()&&ClientEnvironment.getInstance().getPublicexponent()!=null){
							String aessecretkey = RSAEncode.decrypt(jsonpVO.getCheckcode());
							ClientEnvironment.getInstance().setAessecretkey(aessecretkey);
							AESUtils aesUtils = new AESUtils(aessecretkey);
							resdata = aesUtils.decryptData(resdata);
						}
					}else{
						// Other actions decrypt only once a session key exists, so replies before
						// a successful encrypted login are read as plain text.
						if(ClientEnvironment.getInstance().isEncrypt()&&!BillTools.isNull(ClientEnvironment.getInstance().getAessecretkey())){
							String aessecretkey = ClientEnvironment.getInstance().getAessecretkey();
							AESUtils aesUtils = new AESUtils(aessecretkey);
							resdata = aesUtils.decryptData(resdata);
						}
					}
				}
				
				String resdataType = jsonpVO.getDatatype();
				// A missing, blank or literal "null" datatype yields a null result, and no log is
				// written.
				if(resdataType==null||resdataType.equals("null")||resdataType.trim().length()<1){
					o =  null;
				}else{
					// Replies to non-ACCOUNT bill types are logged locally; a logging failure goes
					// to PubTools.dealException and does not abort the call.
					if (!reqVO.getBilltype().equals("ACCOUNT")) {
						IMBusiAction mba = (IMBusiAction) MOSLocator
								.getInstance()
								.lookuplocal(IMBusiAction.class.getName());
						try {
							mba.saveLog(reqVO.getUserid(), billtype,action, datatype, jsondata, resdataType, resdata);
						} catch (Exception e) {
							PubTools.dealException(e);
						}
					}
					// The result class is loaded from the name the server sent, so that class must
					// exist on the client; unknown JSON properties are ignored because of the
					// setting made above.
					o = objMap.readValue(resdata, Class.forName(resdataType));
				}
			}
		}
		return o;
	}

	
	@SuppressWarnings({ "resource", "unchecked" })
	private static JsonParamVO post(String url,JsonParamVO reqVO) throws Exception {
		
		HttpPost post = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();

		if (url.startsWith("https")) {
			ClientEnvironment.getInstance().initHttps(httpClient);
		}
		//socketTimeout，超时断开；connectionTimeout，ping不通断开
		httpClient.getParams().setIntParameter("http.socket.timeout", 180000);
		// Times are in milliseconds: a read may wait up to 3 minutes, a connect up to 30 seconds.
		httpClient.getParams().setIntParameter("http.connection.timeout", 30000);
		post.setHeader("language", ClientEnvironment.getInstance().getLangCode());
		post.setHeader("Content-Type", "application/json");
		if(!reqVO.getAction().equals("CHECKVERSION")){
			// For login, data is encrypted with the server's RSA key, and the client's own public
			// exponent and modulus go out as headers; the caller later RSA-decrypts the reply's
			// checkcode.
			if(reqVO.getBilltype().equals("USER") && reqVO.getAction().equals("LOGIN")){
				if(ClientEnvironment.getInstance().isEncrypt()&&ClientEnvironment.getInstance().getPublicexponent()!=null){
					BigInteger modulus = ClientEnvironment.getInstance().getModulus(); 
					BigInteger publicExponent = ClientEnvironment.getInstance().getPublicexponent();  
					RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
					
					String data = RSAEncode.encrypt(keySpec,reqVO.getData());
					reqVO.setData(data);
					post.setHeader("publicexponent", ""+ClientEnvironment.getInstance().getClientpublicexponent());
					post.setHeader("modulus", ""+ClientEnvironment.getInstance().getClientmodulus());
					post.setHeader("algorithm", "RSA");
				}
			}else{
				// Other actions send AES-encrypted data, and checkcode is set to the hex MD5 of
				// the key, so the digest travels instead of the key.
				if(ClientEnvironment.getInstance().isEncrypt()&&!BillTools.isNull(ClientEnvironment.getInstance().getAessecretkey())){
					AESUtils aesUtils = new AESUtils(ClientEnvironment.getInstance().getAessecretkey());
					String data = aesUtils.encryptData(reqVO.getData());
					reqVO.setData(data);
					String aesKeyDigest = PubTools.printHexBinary(MessageDigest.getInstance("MD5").digest(ClientEnvironment.getInstance().getAessecretkey().getBytes("utf-8")));
					reqVO.setCheckcode(aesKeyDigest);
					post.setHeader("algorithm", "AES");
				}
			}
		}
		ObjectMapper objmapper = new ObjectMapper();
		String json = objmapper.writeValueAsString(reqVO);
		// The signature is the MD5 of the final JSON, taken after the data is encrypted, then
		// RSA-encrypted and hex-encoded. Any change to reqVO after this point would not be covered
		// by it. This runs for every action, CHECKVERSION included, whenever an RSA key is set.
		if(ClientEnvironment.getInstance().isEncrypt()&&ClientEnvironment.getInstance().getPublicexponent()!=null){
			BigInteger modulus = ClientEnvironment.getInstance().getModulus(); 
			BigInteger publicExponent = ClientEnvironment.getInstance().getPublicexponent();  
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
			
			byte[] digest_byte = MessageDigest.getInstance("MD5").digest(json.getBytes("utf-8"));
			post.setHeader("signature", PubTools.printHexBinary(RSAEncode.encrypt(keySpec, digest_byte)));
		}
		LG.d("zrp","--post-----"+json);
		StringEntity entity = new StringEntity(json, "UTF-8"); //解决中文乱码问题  
		post.setEntity(entity); 

		try {
			HttpResponse response;
			try {
				response = httpClient.execute(post);
			} catch (Exception e) {
				// A refused connection becomes a readable network message; other errors are
				// rethrown with only their message.
				if (e instanceof ConnectException) {
					throw new Exception("连接不到服务器，请检查网络!");
				}
				throw new Exception(e.getMessage());
			}
			// Only status 200 is parsed; any other status throws with the response's text.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity2 = response.getEntity();
				return new ObjectMapper().readValue(
						entity2.getContent(), JsonParamVO.class);
			} else {
				throw new Exception(response.toString());
			}
		} finally {
			// The body is read by the return expression before this runs, and every call shuts
			// down its own client.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
