/*
 * Builds the "my" tab for one menu entry: a profile header with the user's name, organisation and
 * avatar, an embedded business-plan panel, and buttons for logout, update check, about page,
 * password change, settings and avatar. init() fills the view once from ClientEnvironment and
 * routes every button to this view's onClick, which hands off to one action method per button. The
 * network actions (update check, password change, logout) run in AsyncTasks whose results come
 * back as short strings, "S" or an "S/" prefix for success and otherwise a message from
 * PubTools.dealException. The logout and password tasks share the vPD progress dialog field.
 */
package hd.merp.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.mobileapp.aboutus.AboutUsActivity;
import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.SwitchImageDialog;
import hd.vo.muap.pub.CheckVersionVO;
import hd.vo.muap.pub.MLanguageVO;
import hd.vo.muap.pub.MUserVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.lang.reflect.Field;

/**
 * The context passed in must be an Activity for checkUpdate and logout, which cast it to reach the
 * application and to finish the screen.
 */
public class MyView extends LinearLayout implements View.OnClickListener {
	
	public MyView(Context context) {
		super(context);
	}

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Menu entry handed on to the embedded ERPBusinessPlanView; it stays null when one of the two
	 * framework constructors is used.
	 */
	MenuVO productVO =null;

	/**
	 * Only this constructor calls init(), so a MyView built by the other two constructors stays
	 * empty and has no click handlers.
	 */
	public MyView(Context context, MenuVO productVO) {
		super(context);
		this.productVO= productVO;
		init();
	}
	

	/**
	 * Progress dialog shown by whichever background task is running, then dismissed in that task's
	 * onPostExecute.
	 */
	Dialog vPD = null;
	
	ImageView headerView= null;
	Bitmap bitmap = null;

	
	/**
	 * Applies the saved language, inflates R.layout.myview to fill this view, fills the profile
	 * header and wires the six buttons, in that order, since the findViewById calls only find
	 * children once the layout is added.
	 */
	private void init() {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(getContext()); 
		// Falls back to "simpchn" and its display name when no language has been stored yet.
		String language_code =	share.getString("LANGUAGE_CODE", "simpchn");
		String language_name =	share.getString("LANGUAGE_NAME", "简体中文");
		
	
		MLanguageVO mLanguageVO = new MLanguageVO();
		mLanguageVO.setCode(language_code);
		mLanguageVO.setName(language_name);
		
		PubTools.setLanguage(getContext(), mLanguageVO);
		
		
		View mainview = inflate(getContext(),R.layout.myview, null);
		addView(mainview,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		LinearLayout funview = (LinearLayout)findViewById(R.id.funview);
		// The function area holds an ERPBusinessPlanView built from the same menu entry as this
		// view.
		funview.addView(new ERPBusinessPlanView(getContext(),productVO));
		
		findViewById(R.id.bg_my);
		
		TextView usernameView = (TextView)findViewById(R.id.username);
		usernameView.setText(ClientEnvironment.getInstance().getUserVO().getUsername());
		
		TextView corpinfoView = (TextView)findViewById(R.id.corpinfo);
		corpinfoView.setText(ClientEnvironment.getInstance().getOrgVO().getName());

		headerView = (ImageView) findViewById(R.id.header);
		
		// The avatar URL is the server base URL plus "/upload/user/" and the user id with ".jpg",
		// e.g. user id "u1" gives ".../upload/user/u1.jpg".
		String filename = ClientEnvironment.getInstance().getUserID() + ".jpg";
    	// Glide loads this URL below with disk and memory caching both off, so each build of the
    	// view fetches the current image; if the load fails, default_head is shown instead.
    	String img_url = ClientEnvironment.getInstance().getUrl()+"/upload/user/"+filename;  
		
		//加载图片
		Glide.with(MyView.this.getContext())
	          .load(img_url)
	          .diskCacheStrategy(DiskCacheStrategy.NONE)//禁用磁盘缓存 
	          .skipMemoryCache(true)//禁用内存缓存
	          .error(R.drawable.default_head)
	          .into(headerView);	

		
		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.checkupdate).setOnClickListener(this);
		findViewById(R.id.checkversion).setOnClickListener(this);
		findViewById(R.id.modifypwd).setOnClickListener(this);
		findViewById(R.id.syssetting).setOnClickListener(this);
		findViewById(R.id.header).setOnClickListener(this);
	}
	
    /**
     * Dispatches on the clicked view's id to one action method; a view with any other id does
     * nothing.
     */
    @Override
	public void onClick(View view) {
		if(view.getId()==R.id.logout){
	    	onBoLogout();
	    	return;
	    }
    	if(view.getId()==R.id.checkversion){
    		checkVersion();
	    	return;
	    }	
    	
    	if(view.getId()==R.id.checkupdate){
    		checkUpdate();
	    	return;
	    }
    	if(view.getId()==R.id.modifypwd){
    		onBoChangePWD();
	    	return;
	    }	
    
    	if(view.getId()==R.id.syssetting){
    		systemSetting();
	    	return;
	    }
    	
    	if(view.getId()==R.id.header){
    		onBoScanFace();
	    	return;
	    }	
    	
 
    }

 


	/**
	 * Opens SystemSettingActivity from this view's context.
	 */
	protected void systemSetting() {
		Intent intent = new Intent();
		intent.setClass(this.getContext(), SystemSettingActivity.class);		
		this.getContext().startActivity(intent);
	}

	/**
	 * Sends the installed versionCode and device type to the app cloud server in the background
	 * and, when the server replies with a version record, offers its download URL in a dialog.
	 */
	protected void checkUpdate() {

		
        PackageInfo packageInfo =null ;
		try {
			packageInfo = ((Activity) getContext()).getApplication().getApplicationContext()
			        .getPackageManager()
			        .getPackageInfo(this.getContext().getPackageName() , 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        final int localVersion =  packageInfo.versionCode;
        
        // Dots in the package name become underscores, e.g. "a.b.c" gives "a_b_c", so the device
        // type sent below is "ANDROID_a_b_c".
        final String pkg =  this.getContext().getPackageName().replace(".", "_");

        new AsyncTask<Void, Void, String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					CheckVersionVO versionVO = new CheckVersionVO();
					versionVO.setDevtype("ANDROID_"+pkg);
					versionVO.setVersioncode(""+localVersion);
					// The customer key comes from the user record's def2 and is sent only when a
					// user is logged in.
					if(ClientEnvironment.getInstance().getUserVO()!=null){
						versionVO.setCustkey(ClientEnvironment.getInstance().getUserVO().getDef2());
					}
					
					versionVO = (CheckVersionVO) HttpClientUtil.post(ClientEnvironment.getInstance().getAppCloudUrl(), versionVO,"APP","CHECKVERSION");
				    // A null reply encodes as "F"; a record encodes as "S/" plus its download URL,
				    // e.g. a URL "x" gives "S/x".
				    return versionVO==null?"F":"S/" + versionVO.getDownurl();
				} catch (Exception e) {
					return PubTools.dealException(e);
				}
			} 

			@Override
			protected void onPostExecute(String result) {
				// Only the "S/" case opens the dialog, and substring(2) strips that prefix; "F"
				// and exception messages are dropped without any notice.
				if(result.startsWith("S/")){
					showUpdateDialog(result.substring(2));
				}
			}
        	
        }.execute();
	}
	
	/**
	 * Shows a dialog that cannot be dismissed by back or outside touch; "download" opens the URL
	 * with an ACTION_VIEW intent, and "cancel" just closes it.
	 */
	private void showUpdateDialog(final String urlstr) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
		alert.setCancelable(false);
		alert.setTitle("发现新版本， 点击下载更新！");
		alert.setPositiveButton("下载",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						Uri down_u = Uri.parse(urlstr);
						Intent down_intent = new Intent("android.intent.action.VIEW", down_u);
						MyView.this.getContext().startActivity(down_intent);
					}
				});
		alert.setNegativeButton("取消",null);

		alert.create().show();
		
	}

	/**
	 * Opens AboutUsActivity.
	 */
	private void checkVersion() {
		Intent intent = new Intent();
		intent.setClass(this.getContext(), AboutUsActivity.class);
		this.getContext().startActivity(intent);
	}

    private EditText oldpwd;
    private EditText newpwd;
    private EditText newpwd2;
    /**
     * Kept in a field so the AsyncTask started from the dialog's click listener can read the new
     * password after validation.
     */
    String newpwd_str = null;
    
	/**
	 * Shows the change-password dialog; on confirm it validates the three fields, and only if they
	 * pass does it send the new password to the server in the background.
	 */
	protected void onBoChangePWD() {

		View appdlgview = View.inflate(getContext(),R.layout.changepwddlg, null);
	
		oldpwd = (EditText)appdlgview.findViewById(R.id.oldpwd);
		newpwd = (EditText)appdlgview.findViewById(R.id.newpwd);
		newpwd2 = (EditText)appdlgview.findViewById(R.id.newpwd2);
		
		AlertDialog appdlg = new AlertDialog.Builder(getContext(), 
				android.R.style.Theme_Material_Light_Dialog_Alert)
		.setView(appdlgview)
		.setTitle(getResources().getString(R.string.modifypwd))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {  

		        // mShowing is toggled by reflection to control whether the button click closes the dialog
		        try {
		            // mShowing is declared on Dialog, the superclass of AlertDialog, hence the
		            // getSuperclass lookup; setting it to true lets the button's automatic dismiss
		            // close the dialog.
		            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
		            field.setAccessible(true);
		            field.set(dialog, true);
		        } catch (Exception e1) {
		            Log.e("co", e1.toString());
		        } 
				
				String hint = "";
				
				
			// The checks run in order and each later failure overwrites the hint, so when several
			// fail only the last is shown, e.g. a wrong old password plus mismatched new ones
			// shows the mismatch message.
			if(!ClientEnvironment.getInstance().getUserVO().getPassword().equals(oldpwd.getText().toString())){
		    		hint ="输入的原密码不正确";
		    	}
		    	if(newpwd.getText().toString().length()==0 || newpwd2.getText().toString().length()==0){
		    		hint ="输入的新密码不能为空";
		    	}
		    	if(!newpwd.getText().toString().equals(newpwd2.getText().toString())){
		    		hint ="两次输入的新密码不一致";
		    	}
		    	
		    	// On any failed check, mShowing is set to false so the automatic dismiss after
		    	// this listener skips the dialog, keeping it open for correction.
		    	if(hint.length()>0){

			        try {
			            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
			            field.setAccessible(true);
			            field.set(dialog, false);
			        } catch (Exception e1) {
			            Log.e("co", e1.toString());
			        }
			        
					ToastUtil.showToast(MyView.this.getContext(), hint);
			    		return;
		    	}
		    	
		    	// Both new fields are equal by now, so the first one's text is the new password.
		    	newpwd_str = newpwd.getText().toString();
		    	
				new AsyncTask<Void,Void,String>(){
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						vPD= PubTools.show(MyView.this.getContext(),getResources().getString(R.string.hint), 
								"正在修改密码", true, false);
					}

					@Override
					protected String doInBackground(Void... params) {
						try{
							MUserVO userVO = new MUserVO();
							userVO.setCuserid(ClientEnvironment.getInstance().getUserVO().getCuserid());
							userVO.setUsercode(ClientEnvironment.getInstance().getUserVO().getUsercode());
							userVO.setPassword(newpwd_str);
			
							// Sends only the user id, code and new password; any exception skips
							// the local updates below and returns the dealException message.
							MUserVO obj = (MUserVO) HttpClientUtil.post(userVO, "USER", "UPDATE");
							
							// The client's copy of the password is updated only after the server
							// call returns without an exception, so the next change is checked
							// against it.
							ClientEnvironment.getInstance().getUserVO().setPassword(userVO.getPassword());
							
							// When the server returns a user record, its def3 is copied into the
							// client's user record.
							if(obj!=null){
								ClientEnvironment.getInstance().getUserVO().setDef3(obj.getDef3());
							}
							
							return "S";
						}catch(Exception e){
							return PubTools.dealException(e);
						}
					}	
					
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						// The progress dialog is dismissed first, then a success or error toast is
						// shown.
						vPD.dismiss();
						if(result.equals("S")){
							Toast.makeText(MyView.this.getContext(), "修改成功", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(MyView.this.getContext(), result, Toast.LENGTH_LONG).show();
						}
					}
					
				}.execute();

			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
		        try {
		            // Sets mShowing back to true so cancel closes the dialog even if a failed
		            // confirm had set it to false.
		            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
		            field.setAccessible(true);
		            field.set(dialog, true);
		        } catch (Exception e) {
		            Log.e("co", e.toString());
		        }
				
			}
		})
		.create();
		appdlg.show();
	
	}
	
	/**
	 * Sends a logout request in the background, then clears the client caches and returns to the
	 * login screen whether or not the request succeeded.
	 */
	private void onBoLogout() {
		new AsyncTask<Void,Void,String>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD= PubTools.show(MyView.this.getContext(),getResources().getString(R.string.hint), getResources().getString(R.string.logout), true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				try{
					MUserVO userVO = new MUserVO();
					userVO.setCuserid(ClientEnvironment.getInstance().getUserVO().getCuserid());
					userVO.setUsercode(ClientEnvironment.getInstance().getUserVO().getUsercode());
	
					HttpClientUtil.post(userVO, "USER", "LOGOUT");
					
					return "S";
				}catch(Exception e){
					// On a failed logout, the RSA key is re-initialised; if that also fails, its
					// error message is returned in place of the logout error.
					try {
						PubTools.initRSAKey();
					} catch (Exception e1) {
						return PubTools.dealException(e1);
					}
					return PubTools.dealException(e);
				}
			}	
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				vPD.dismiss();
				// Success shows nothing, and any other result is shown as a toast before the
				// session teardown below.
				if(result.equals("S")){
				}else{
					Toast.makeText(MyView.this.getContext(), result, Toast.LENGTH_LONG).show();
				}

				// VOTableCache and TrolleyMan are cleared on every outcome so the next user starts
				// without the previous session's data.
				VOTableCache.clear();
				TrolleyMan.clear();
				
				((Activity) MyView.this.getContext()).finish();
				
				Intent i = new Intent(MyView.this.getContext(),LoginActivity.class);
				MyView.this.getContext().startActivity(i);
			}
			
		}.execute();

		
	}
	

	
	/**
	 * Tapping the avatar opens a SwitchImageDialog with no extra argument in the MyDialog2 style.
	 */
	protected void onBoScanFace() {
    	SwitchImageDialog imgDialog = new SwitchImageDialog(getContext(), null, R.style.MyDialog2 );
    	imgDialog.show();
		
	}
	
}
