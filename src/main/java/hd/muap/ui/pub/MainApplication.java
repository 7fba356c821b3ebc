/*
 * Application subclass whose init sets up process-wide state: it stores the install id, package
 * name and context in ClientEnvironment, starts the push and map SDKs, creates an RSA key pair and
 * applies the saved language. onCreate does none of this, so init must be called before
 * getInstance or anything that reads ClientEnvironment is used. It also hands out one
 * DataBaseHelper per account and caches the default SharedPreferences.
 */
package hd.muap.ui.pub;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.baidu.mapapi.SDKInitializer;
import com.huawei.android.hms.agent.HMSAgent;

import hd.muap.android.db.DataBaseHelper;
import hd.muap.pub.tools.Installation;
import hd.muap.pub.tools.PubTools;
import hd.vo.connector.encode.RSAEncode;
import hd.vo.muap.pub.MLanguageVO;

import java.util.HashMap;

public class MainApplication extends Application 
{	
	HashMap<String, DataBaseHelper> dbhelperMap=new HashMap<String, DataBaseHelper>();
	//app上下文
	protected static Application mAppContext;

	/**
	 * Returns null until init has run, because only init assigns mAppContext.
	 */
	public static Application getInstance () {
	    return mAppContext;
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

    //初始化信息
	public void init() {
    	String id = Installation.id(this);
    	ClientEnvironment.getInstance().setId(id);
    	ClientEnvironment.getInstance().setPackagename(getPackageName());
    	ClientEnvironment.getInstance().setContext(this);
    	mAppContext=this;
    	if(Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")){
	    	HMSAgent.init(this);
    	}else{
	    	HMSAgent.init(this);
    	}
    	SDKInitializer.initialize(getApplicationContext()); 
    	
    	
		// A key-generation failure is passed to PubTools.dealException, and init goes on to the
		// language setup.
		try {
			RSAEncode.generateKeyPair(this);
		} catch (Exception e) {
			PubTools.dealException(e);
		}
	    // These defaults apply when no language has been saved in the default preferences.
	    String language_code=getSharedPref().getString("LANGUAGE_CODE", "simpchn");
	    String language_name=getSharedPref().getString("LANGUAGE_NAME", "简体中文");
	    MLanguageVO mLanguageVO=new MLanguageVO();
	    mLanguageVO.setCode(language_code);
	    mLanguageVO.setName(language_name);
		PubTools.setLanguage(this, mLanguageVO);
	}

	/**
	 * 获取dbhelper
	 */
	public DataBaseHelper getDataBaseHelper(){
		String account;
		// Helpers are cached per account code and created on first request. With no account logged
		// in the key is the string "null", so every call made without an account shares one
		// helper.
		if(ClientEnvironment.getInstance().getAccount()==null){
			account="null";
		}else{
			account=ClientEnvironment.getInstance().getAccount().getAccountcode();
		}
		if(dbhelperMap.get(account)==null){
	    	dbhelperMap.put(account, new DataBaseHelper(this));
		}
		return dbhelperMap.get(account);
	}
    
    
	private SharedPreferences spf;

    public SharedPreferences getSharedPref() {
        if (spf == null)
            spf = PreferenceManager.getDefaultSharedPreferences(this);
        return spf;
    }

}
