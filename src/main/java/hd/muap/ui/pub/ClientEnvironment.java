/*
 * Holds process-wide client state through a lazily created singleton: server address, user,
 * account and organization, encryption keys and the offline flag. Server settings come from a
 * properties file read by initSetting, which getServerIP calls on its own when no IP is set yet.
 * Endpoint URLs and per-server file paths are built from protocol, IP and port. initHttps trusts
 * one stored certificate for HTTPS and needs setContext to have been called first.
 */
package hd.muap.ui.pub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.vo.muap.pub.MAccountVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MOrgVO;
import hd.vo.muap.pub.MUserVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class ClientEnvironment {

	private String aessecretkey;
	private BigInteger modulus;
	private BigInteger publicexponent;
	private BigInteger clientmodulus;
	private BigInteger clientpublicexponent;
	private String packagename;
	/**
	 * Static and written from outside; nothing here sets it.
	 */
	public static String fileDir = null;
	private boolean encrypt;
	private String id;

	public String getProtocol() {
		return protocol;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Defaults to plain http until a setting file supplies "protocol".
	 */
	private String protocol = "http";

	/**
	 * Loads ssl/<package>/<ip>_<port>/server.crt under the app files directory and registers an
	 * https scheme on the configured server port. That scheme trusts only this certificate through
	 * an in-memory PKCS12 store from the "BC" provider. A missing file throws with the localized
	 * sslhint text, and the stream is closed even if parsing fails.
	 */
	public void initHttps(HttpClient httpClient) throws Exception {
		String dir = "ssl";
		String path = context.getFilesDir() + "/" + dir + "/"
				+ ClientEnvironment.getInstance().getFilePath();
		File file = new File(path + "/server.crt");
		if (!file.exists()) {
			throw new Exception(context.getString(R.string.sslhint));
		}
		InputStream ins = new FileInputStream(file);
		try {
			CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
			Certificate cer = cerFactory.generateCertificate(ins);
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			keyStore.load(null, null);
			// The empty store holds this single certificate entry, which becomes the trust anchor
			// for the socket factory.
			keyStore.setCertificateEntry("trust", cer);
			SSLSocketFactory socketFactory = new SSLSocketFactory(keyStore);
			Scheme sch = new Scheme("https", socketFactory, getServerPort());
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);
		} finally {
			ins.close();
		}
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	private String serverIP = null;
	private int serverPort;
	private Context context=null;

	private MUserVO userVO = null;

	private String pk_org = null;
	private MDefDocVO mainorgvo=null;
	private MDefDocVO custvo=null;
	private MOrgVO orgVO = null;
	private MOrgVO[] orgVOs = null;

	/**
	 * Created on the first getInstance call and replaced only by assignment to this public field.
	 */
	public static ClientEnvironment ce = null;

	private Date date = null;

	/**
	 * Replaced by the "timeout" value of a setting file.
	 */
	private int timeout = 5;

	private boolean offline = false;

	private MAccountVO account;
	private MAccountVO[] accounts;

	private String localIP;

	private String localMac;

	private String langCode = "simpch";

	private String appCloudUrl = "http://203.0.113.20:8095/service/~muap/hd.muap.pub.internet.MobileService";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Lazy creation without synchronization, so the first call is expected to come from one
	 * thread.
	 */
	public static ClientEnvironment getInstance() {
		if (ce == null) {
			ce = new ClientEnvironment();
		}
		return ce;
	}

	public String getServerIP() {
		// A blank IP triggers loading of the first setting file; if that file is absent, null is
		// still returned.
		if (BillTools.isNull(serverIP)) {
			initSetting(null, 1);
		}
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public MUserVO getUserVO() {
		return userVO;
	}

	public void setUserVO(MUserVO userVO) {
		this.userVO = userVO;
	}

	/**
	 * A date set with setDate pins the business date; otherwise each call returns the current
	 * time.
	 */
	public Date getDate() {
		Date d;
		if (this.date != null) {
			d = this.date;
		} else {
			Calendar cal = Calendar.getInstance();
			d = cal.getTime();
		}
		return d;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public MAccountVO[] getAccounts() {
		return accounts;
	}

	public void setAccounts(MAccountVO[] accounts) {
		this.accounts = accounts;
	}

	public MAccountVO getAccount() {
		return account;
	}

	public void setAccount(MAccountVO account) {
		this.account = account;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public String getLocalMac() {
		return localMac;
	}

	public void setLocalMac(String localMac) {
		this.localMac = localMac;
	}

	public String getUrl() {
		return (getProtocol() + "://" + getServerIP() + ":" + getServerPort());
	}

	public String getPostUrl() {
		return (getUrl() + "/service/~muap/hd.muap.pub.internet.MobileService");
	}
	
	public String getHWPostUrl() {
		return (getUrl() + "/service/~muap/hd.muap.pub.internet.HWMobileService");
	}
	

	public String getFilePostUrl() {
		return (getUrl() + "/service/~muap/hd.muap.pub.internet.FileService");
	}

	public MOrgVO getOrgVO() {
		return orgVO;
	}

	public void setOrgVO(MOrgVO orgVO) {
		this.orgVO = orgVO;
	}

	public MOrgVO[] getOrgVOs() {
		return orgVOs;
	}

	public void setOrgVOs(MOrgVO[] orgVOs) {
		this.orgVOs = orgVOs;
	}

	public String getPk_org() {
		return pk_org;
	}

	public void setPk_org(String pk_org) {
		this.pk_org = pk_org;
	}

	/**
	 * Returns null when no user is set, instead of throwing.
	 */
	public String getUserID() {
		return BillTools.isNull(getUserVO()) ? null : getUserVO().getCuserid();
	}

	/**
	 * Reads one properties file, under /data/data/<package>/files when path is blank. select 2 and
	 * 3 choose setting2 and setting3, and any other value uses "setting". A missing or unreadable
	 * file is only logged, and every value stays as it was.
	 */
	public void initSetting(String path, int select) {
		String packagename = getPackagename();
		if (BillTools.isNull(path)) {
			path = "/data/data/" + packagename + "/files";
		}
		String file = "setting";
		if (select == 1) {
			file = "setting";
		} else if (select == 2) {
			file = "setting2";
		} else if (select == 3) {
			file = "setting3";
		}
		FileInputStream input;
		try {
			input = new FileInputStream(path + "/" + file);
		} catch (FileNotFoundException e) {
			Log.e("co", e.toString());
			return;
		}

		Properties prop = new Properties();

		try {
			prop.load(input);
		} catch (IOException e) {
			Log.e("co", e.toString());
			return;
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				Log.e("co", e.toString());
			}
		}

		if (prop.getProperty("protocol") != null && prop.getProperty("protocol").trim().length() > 0) {
			ClientEnvironment.getInstance().setProtocol(prop.getProperty("protocol"));
		}
		if (prop.getProperty("ip") != null && prop.getProperty("ip").trim().length() > 0) {
			ClientEnvironment.getInstance().setServerIP(prop.getProperty("ip"));
		}

		if (prop.getProperty("port") != null && prop.getProperty("port").trim().length() > 0) {
			// A non-numeric port or timeout throws NumberFormatException, which is not caught
			// here.
			ClientEnvironment.getInstance().setServerPort(Integer.valueOf(prop.getProperty("port")));
		}

		if (prop.getProperty("timeout") != null && prop.getProperty("timeout").trim().length() > 0) {
			ClientEnvironment.getInstance().setTimeout(Integer.valueOf(prop.getProperty("timeout")));
		}

		String offline = prop.getProperty("offline");
		// Offline and encryption are reset to false whenever the key is absent or not exactly "Y",
		// so each load overwrites them.
		if (offline != null && offline.equals("Y")) {
			ClientEnvironment.getInstance().setOffline(true);
		} else {
			ClientEnvironment.getInstance().setOffline(false);
		}

		if (prop.getProperty("cloudurl") != null && prop.getProperty("cloudurl").trim().length() > 0) {
			// This one value is written on this instance rather than through getInstance, unlike
			// the others.
			appCloudUrl = prop.getProperty("cloudurl");
		}

		String ecrypt = prop.getProperty("ecrypt");
		if (ecrypt != null && ecrypt.equals("Y")) {
			ClientEnvironment.getInstance().setEncrypt(true);
		} else {
			ClientEnvironment.getInstance().setEncrypt(false);
		}

	}

	/**
	 * Fills the user, account and organization key from saved preferences only where they are
	 * still unset, so values from a live login are kept. Missing keys yield empty strings, not
	 * null.
	 */
	public void initEnvironment(SharedPreferences spf) {
		if (ClientEnvironment.getInstance().getUserVO() == null) {
			String usercode = spf.getString("USER_CODE", "");
			String username = spf.getString("USER_NAME", "");
			String userpk = spf.getString("USER_PK", "");
			MUserVO userVO = new MUserVO();
			userVO.setCuserid(userpk);
			userVO.setUsercode(usercode);
			userVO.setUsername(username);
			ClientEnvironment.getInstance().setUserVO(userVO);
		}

		// 设置账户信息
		if (ClientEnvironment.getInstance().getAccount() == null) {
			MAccountVO accountVO = new MAccountVO();
			String accountcode = spf.getString("ACCOUNT_CODE", "");
			String accountname = spf.getString("ACCOUNT_NAME", "");
			accountVO.setAccountcode(accountcode);
			accountVO.setAccountname(accountname);
			ClientEnvironment.getInstance().setAccount(accountVO);
		}

		if (BillTools.isNull(ClientEnvironment.getInstance().getPk_org())) {
			String pk_org = spf.getString("CORP_PK", "");
			ClientEnvironment.getInstance().setPk_org(pk_org);
		}
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
	}

	public BigInteger getPublicexponent() {
		return publicexponent;
	}

	public void setPublicexponent(BigInteger publicexponent) {
		this.publicexponent = publicexponent;
	}

	public String getAessecretkey() {
		return aessecretkey;
	}

	public void setAessecretkey(String aessecretkey) {
		this.aessecretkey = aessecretkey;
	}

	public BigInteger getClientmodulus() {
		return clientmodulus;
	}

	public void setClientmodulus(BigInteger clientmodulus) {
		this.clientmodulus = clientmodulus;
	}

	public BigInteger getClientpublicexponent() {
		return clientpublicexponent;
	}

	public void setClientpublicexponent(BigInteger clientpublicexponent) {
		this.clientpublicexponent = clientpublicexponent;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getFilePath() {
		// Returns "<package>/<ip>_<port>", which keeps per-server files such as the certificate in
		// initHttps apart.
		return getPackagename() + "/" + getServerIP() + "_" + getServerPort();
	}

	public String getFilePrefix() {
		return getServerIP() + "_"
				+ getServerPort() + "_";
	}

	/**
	 * The message count is stored as text in the user's def4; blank gives 0. A user must be set,
	 * and the text must be numeric.
	 */
	public int getMsgCount() {
		String msgcount = getUserVO().getDef4();
		return BillTools.isNull(msgcount) ? 0 : Integer.parseInt(msgcount);
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public String getLangCode() {
		return langCode;
	}

	public String getAppCloudUrl() {
		return appCloudUrl;
	}

	/**
	 * @return the mainorgvo
	 */
	public MDefDocVO getMainorgVO() {
		return mainorgvo;
	}

	/**
	 * @param mainorgvo the mainorgvo to set
	 */
	public void setMainorgVO(MDefDocVO mainorgvo) {
		this.mainorgvo = mainorgvo;
	}

	/**
	 * @return the custvo
	 */
	public MDefDocVO getCustVO() {
		return custvo;
	}

	/**
	 * @param custvo the custvo to set
	 */
	public void setCustVO(MDefDocVO custvo) {
		this.custvo = custvo;
	}

}
