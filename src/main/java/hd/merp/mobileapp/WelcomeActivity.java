/*
 * Runs the splash screen on app start. It loads the saved server settings from the private file
 * "setting", asks once for privacy-policy consent, and then either opens AddressSettingActivity or
 * prepares local state and schedules a login after a delay. The login runs in AuthTask, which
 * calls checkonOk off the UI thread. When a user code and password are saved and auto-login is on,
 * checkonOk replays the login request and fills ClientEnvironment, the local database and the
 * shared preferences. The result then sends the user to MainActivity or LoginActivity.
 */
package hd.merp.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.muap.R;
import hd.muap.android.db.DataBaseHelper;
import hd.muap.itf.pub.IDBOperate;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.MOSLocator;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.WebViewActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.pub.MainApplication;
import hd.vo.muap.pub.MAccountVO;
import hd.vo.muap.pub.MLoginInfoVO;
import hd.vo.muap.pub.MOrgVO;
import hd.vo.muap.pub.MUserVO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class WelcomeActivity extends Activity {
	private static final int START_LOGIN = 0;      
	/**
	 * Captured once when the activity object is built; checkonOk stores it as the session date, so
	 * the date is the moment the splash screen was created, not the moment the login finished.
	 */
	private Date dlogindate = Calendar.getInstance().getTime();
	/**
	 * True only when the "setting" properties file holds an "ip" key; set in onCreate and read by
	 * both init and the delayed handler.
	 */
	private boolean addressSet=false;
 	private Handler mHandler = new Handler(){  
		public void handleMessage(Message msg) {  
			// Only START_LOGIN messages are acted on; the address flag is checked again here, so a
			// missing address still routes to AddressSettingActivity instead of logging in.
			if(msg.arg1==START_LOGIN) {
				if(addressSet){
					login();
				}else{
                    Intent loginIntent = new Intent(WelcomeActivity.this, AddressSettingActivity.class);
                    startActivity(loginIntent);
				}	
			}
			super.handleMessage(msg); 
        }  
    };
 	
 	
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// requestFeature has to come before setContentView, otherwise the window content is
		// already installed and the call fails.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(getContentViewID());
		closeAndroidPDialog();
		FileInputStream input=null;
		try {
			// When the file does not exist the exception is only logged and input stays null,
			// which leaves prop empty and addressSet false.
			input = openFileInput("setting");
		} catch (FileNotFoundException e) {
			Log.e("co",e.toString());
		}
		Properties prop=new Properties();
		if(input!=null){
			try {
				prop.load(input);
			} catch (IOException e) {
				Log.e("co",e.toString());
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("co",e.toString());
				}
			}
		}
		if(prop.get("ip")!=null){
			addressSet=true;
		}
		String privatepolicy="N";
		// The consent flag is read only when the settings file opened; with no file, privatepolicy
		// stays "N" and the dialog is shown even if consent was stored earlier.
		if(input!=null) privatepolicy=getSharedPref().getString("PRIVATEPOLICY", "N");
		if(privatepolicy.equals("Y")){
			init(addressSet);
		}else{
			showPrivatePolicy();
		}
	}
	
  	/**
  	 * Initialises the application, then, if an address exists, loads local account data, shows the
  	 * welcome image and posts the delayed login. Otherwise it goes straight to address setup.
  	 */
  	protected void init(boolean addressSet){
 		((MainApplication)getApplication()).init();
		if(addressSet){
            try{
                // Errors here are shown as a toast and do not stop the splash flow, so the login
                // is still scheduled.
                initSelfData();
            }catch(Exception e){
                ToastUtil.showToast(this, PubTools.dealException(e));
            }
			ImageView imageView = (ImageView)findViewById(R.id.welcome);
			if(imageView!=null){
				// The image is fetched from the configured server with disk caching off, so a
				// changed server image shows on the next launch; on failure the bundled welcome
				// drawable is used.
				String urlString=ClientEnvironment.getInstance().getUrl()+"/appimg/welcome.png";
				Glide.with(this)
						.load(urlString)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.error(R.drawable.welcome)
						.into(imageView);
			}
			Message msg = new Message();  
			msg.arg1 = START_LOGIN;
			// The login starts 3000 ms after init, giving the splash image time to display.
			mHandler.sendMessageDelayed(msg, 3000);
		}else{
            Intent loginIntent = new Intent(this, AddressSettingActivity.class);
            startActivity(loginIntent);
		}
	}
	
	protected void showPrivatePolicy() {
		String title = getString(R.string.privatepolicy);
		String message="请你务必审慎阅读，充分理解\"隐私政策\"的各项条款。你可阅读《隐私政策》了解详细信息。如你同意，请点击\"同意\"，并开始接受我们的服务。";
		AlertDialog d = new AlertDialog.Builder(this,R.style.MyDialog2).setTitle(title)
			.setItems(new String[]{message}, null)
			.setPositiveButton(getString(R.string.aggree), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// commit writes synchronously, so the consent is stored before init runs.
						getSharedPref().edit().putString("PRIVATEPOLICY", "Y").commit();
						init(addressSet);
					}
				})
			.setNegativeButton(getString(R.string.unaggree), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						finish();
					}
				}).setNeutralButton(title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// keep the dialog open after this button is clicked
					try{
						// The private mShowing flag of the dialog's superclass is cleared by
						// reflection; if that fails, a toast is shown and the policy page still
						// opens.
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, false);
					}catch (Exception e){
						ToastUtil.showToast(WelcomeActivity.this,PubTools.dealException(e));
						Log.e("co",e.toString());
					}
					Intent loginIntent = new Intent(WelcomeActivity.this, WebViewActivity.class);
					loginIntent.putExtra("title", "隐私政策");
					loginIntent.putExtra("URL", "http://203.0.113.10:8095/privatepolicy.html");
					startActivity(loginIntent);
				}
			})
			.create();
	   d.setCanceledOnTouchOutside(false);//使除了dialog以外的地方不能被点击
	   d.show();
	}
	
    protected int getContentViewID() {
        return R.layout.activity_welcome;
}  
    
    
	protected void onResume() {
		super.onResume();
	}
	
	
	protected void login(){
		WelcomeActivity.AuthTask task = new WelcomeActivity.AuthTask();
		task.execute();
	}
	
	/**
	 * Returns "S" when the saved-credential login succeeded, "F" when auto-login is off or no
	 * credentials are saved, or the text from PubTools.dealException on error.
	 */
	class AuthTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String returnValue; 
			try{
				if(getSharedPref().getString("AUTO_LOGIN", "N").equals("Y")){
					boolean logflag=checkonOk();
					if(!logflag)
						returnValue="F";
					else
						returnValue="S";
				}else{
					returnValue="F";
				}
			}catch(Exception e){
				returnValue=PubTools.dealException(e);
			}
			return returnValue;
		}

		@Override 
		protected void onPostExecute(String result) {
			// Any result other than "S", including an error text, opens LoginActivity, so a failed
			// auto-login falls back to manual login without a message.
			if("S".equals(result)) {
				Intent intent = new Intent();
				startMainActivity(intent);
			} else {
				Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(loginIntent);
			}
		}
	}

	private void initSetting() {
		// Defaults to 1 when no "select" value has been stored.
		int select = getSharedPref().getInt("select", 1);
		ClientEnvironment.getInstance().initSetting(getFilesDir().getAbsolutePath(), select);
	}
	
	/**
	 * Returns false without any network call when either saved field is empty. Otherwise it logs
	 * in and returns true, and any server-side failure is thrown as an exception.
	 */
	protected boolean checkonOk() throws Exception{
		boolean hasSavedLogin;
		String uvalue=getSharedPref().getString("USER_CODE", "");
		String pvalue=getSharedPref().getString("USER_PASSWORD", "");
		if(BillTools.isNull(uvalue)||BillTools.isNull(pvalue)){
			hasSavedLogin=false;
		}else{
			hasSavedLogin=true;
			PubTools.initRSAKey();
			MUserVO loginUserVO = new MUserVO();
			loginUserVO.setUsercode(uvalue);
			loginUserVO.setPassword(pvalue);
			// The saved password is sent as stored; initRSAKey is called first so the key is ready
			// for the request.
			MLoginInfoVO loginInfoVO = (MLoginInfoVO) HttpClientUtil.post(loginUserVO, "USER", "LOGIN");
			MUserVO userVO=loginInfoVO.getUserVO();
			if(userVO==null){
				throw new Exception("用户不存在");
			}
			MOrgVO[] corpVOs = loginInfoVO.getOrgVOs();
			if(corpVOs==null||corpVOs.length==0)
				throw new Exception("根据当前用户未获取有权限的公司！");
			//本地和登录公司一样时，取本地上次保存公司
			int p=0;
			// Keeps the previously chosen organisation only for the same user. Example: orgs [A,
			// B, C], saved CORP_PK B and a matching user code give p=1; a different user or an
			// unmatched key leaves p=0.
			String oldUser=getSharedPref().getString("USER_CODE", "");
			String oldCorp=getSharedPref().getString("CORP_PK", "");
			if(oldUser.equals(userVO.getUsercode())){
				for(int i=0;i<corpVOs.length;i++){
					if(corpVOs[i].getPk_org().equals(oldCorp)){
						p=i;
						break;
					}
				}
			}
			ClientEnvironment.getInstance().setOrgVOs(corpVOs);
			ClientEnvironment.getInstance().setOrgVO(corpVOs[p]);
			ClientEnvironment.getInstance().setDate(dlogindate);
			ClientEnvironment.getInstance().setPk_org(corpVOs[p].getPk_org());
			ClientEnvironment.getInstance().setUserVO(userVO);
		 
			IDBOperate dboperate=(IDBOperate) MOSLocator.getInstance().lookuplocal(IDBOperate.class.getName());
			// Single quotes in the user id are doubled so the value stays one SQL string literal;
			// the old row for this user is deleted before the fresh one is inserted.
			String condition = "cuserid = '" + String.valueOf(userVO.getCuserid()).replace("'", "''") + "'";
			dboperate.delete(MUserVO.class.getName(), condition);
			dboperate.insertVO(userVO);
			// Removes organisation rows whose dr is null or 0, then reinserts copies that carry
			// only the key, code and name.
			dboperate.delete(MOrgVO.class.getName(),"isnull(dr,0)=0");
			MOrgVO[] corp=new MOrgVO[corpVOs.length];
			for(int i=0;i<corpVOs.length;i++){
				corp[i]=new MOrgVO();
				corp[i].setPk_org(corpVOs[i].getPk_org());
				corp[i].setCode(corpVOs[i].getCode());
				corp[i].setName(corpVOs[i].getName());
			}
			dboperate.insertVO(corp);

			PubTools.setProductVO(loginInfoVO.getProductVO());
			PubTools.setModuleMap(loginInfoVO.getModuleVOMap());
			PubTools.setMenuMap(loginInfoVO.getMenuVOMap());
			PubTools.setFuncMap(loginInfoVO.getFuncVOMap());
			PubTools.setMsgCountVO(loginInfoVO.getMsgCountVO());

			getSharedPref().edit().putString("USER_CODE", userVO.getUsercode()).commit();
			getSharedPref().edit().putString("USER_NAME", userVO.getUsername()).commit();
			getSharedPref().edit().putString("USER_PK", userVO.getCuserid()).commit();
			getSharedPref().edit().putString("USER_PASSWORD", userVO.getPassword()).commit();
			getSharedPref().edit().putString("CORP_PK", ClientEnvironment.getInstance().getPk_org()).commit();
			// getAccount must already be set; initSelfData does this in init before the login is
			// scheduled.
			getSharedPref().edit().putString("ACCOUNT_CODE", ClientEnvironment.getInstance().getAccount().getAccountcode()).commit();
			getSharedPref().edit().putString("ACCOUNT_NAME", ClientEnvironment.getInstance().getAccount().getAccountname()).commit();
		}
		return hasSavedLogin;
	}
	
	public SharedPreferences getSharedPref() {
		return ((MainApplication)getApplication()).getSharedPref();
	}

	
	private void startMainActivity(Intent intent) {
	   	intent.setClass(this, MainActivity.class);
	   	startActivity(intent);
	}
	
	/**
	 * Builds the current account from the saved preferences, falling back to the OFFLINE account
	 * when no code is stored. It then publishes the account list and opens the writable database
	 * so the helper creates or upgrades it.
	 */
	protected void initSelfData() throws Exception {
		initSetting();
		MAccountVO accountVO = new MAccountVO();
		String accountcode = getSharedPref().getString("ACCOUNT_CODE", "");
		String accountname = getSharedPref().getString("ACCOUNT_NAME", "");
		if(accountcode==null||accountcode.trim().length()==0){
			accountcode="OFFLINE";
			accountname="单机帐套";
			ClientEnvironment.getInstance().setOffline(true);
		}
		accountVO.setAccountcode(accountcode);
		accountVO.setAccountname(accountname);
		ClientEnvironment.getInstance().setAccount(accountVO);
		
		// Example: ACCOUNT_CODE "A01" while ClientEnvironment is already offline gives accounts
		// [A01, OFFLINE]; an empty code gives only [OFFLINE].
		if(!accountcode.equals("OFFLINE")&&ClientEnvironment.getInstance().isOffline()){
			MAccountVO accountVO2=new MAccountVO();
			accountVO2.setAccountcode("OFFLINE");
			accountVO2.setAccountname("单机帐套");
			ClientEnvironment.getInstance().setAccounts(new MAccountVO[]{accountVO,accountVO2});
			ClientEnvironment.getInstance().setOffline(true);
		}else{
			ClientEnvironment.getInstance().setAccounts(new MAccountVO[]{accountVO});
		}
		getDataBaseHelper().getWritableDatabase();

	}
	public DataBaseHelper getDataBaseHelper() {
		return ((MainApplication)getApplication()).getDataBaseHelper();
	}
	
	// suppresses the hidden API warning dialog shown by Android P
	private  void closeAndroidPDialog() {
		try {
			// Looks up the hidden PackageParser$Package constructor and makes it accessible; any
			// failure is passed to dealException and ignored.
			Class aClass = Class.forName("android.content.pm.PackageParser$Package");
			Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
			declaredConstructor.setAccessible(true);
		} catch (Exception e) {
			PubTools.dealException(e);
		}
		try {
			// Sets mHiddenApiWarningShown on the current ActivityThread through reflection; the
			// result of dealException is discarded, so failures are silent.
			Class cls = Class.forName("android.app.ActivityThread");
			Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
			declaredMethod.setAccessible(true);
			Object activityThread = declaredMethod.invoke(null);
			Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
			mHiddenApiWarningShown.setAccessible(true);
			mHiddenApiWarningShown.setBoolean(activityThread, true);
		} catch (Exception e) {
			PubTools.dealException(e);
		}
	}

}
