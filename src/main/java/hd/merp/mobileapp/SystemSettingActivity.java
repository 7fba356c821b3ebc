/*
 * Settings screen with three actions: editing the user's mobile number, saving and testing single
 * sign-on credentials against an OA web login, and logging out. Clicks on the three rows reach
 * onClick, which hands off to phoneNumber, ssoSetting or onBoLogout. Both edit dialogs flip
 * Dialog's private mShowing flag by reflection in their button handlers so that rejected input
 * keeps the dialog open. ssoSetting drives an off-screen WebView whose client and JavaScript
 * bridge report the login outcome as toasts; the activity owns that WebView and destroys it when
 * it is replaced and in onDestroy. Logout sends a background request, then clears the cache and
 * returns to LoginActivity whatever the server answered.
 */
package hd.merp.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MPsnDocVO;
import hd.vo.muap.pub.MUserVO;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

public class SystemSettingActivity extends BaseActivity2 
{
	/**
	 * Text of the phone dialog's field, written by the confirm handler on the UI thread and read
	 * afterwards by the background task in phoneNumber.
	 */
	private String newpwdStr=null;
	/**
	 * The single hidden login page used by ssoSetting; kept in a field so the next attempt and
	 * onDestroy can destroy it.
	 */
	private WebView webloginview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		initBaseUI();
		
		TextView tview = (TextView)(findViewById(R.id.tv_title));
		tview.setText(R.string.syssetting);
	}
	@Override
	protected View createContentView() throws Exception {
		View cview = inflater.inflate(R.layout.systemsetting, null);
		return cview;
	}
	@Override
	protected void initEventListener() throws Exception 
	{
		super.initEventListener();
		// The activity itself is the listener, so every click on these rows arrives in onClick
		// below.
		findViewById(R.id.ssosetting).setOnClickListener(this);
		findViewById(R.id.phonenumber).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) 
	{
		// The base class sees every click first; the id checks then pick one of the three settings
		// actions.
		super.onClick(v);
		if(v.getId() == R.id.ssosetting)
			ssoSetting(); 
		else if(v.getId() == R.id.phonenumber) 
			phoneNumber();
		else if(v.getId() == R.id.logout) 
			onBoLogout();
	}
	protected void phoneNumber()
	{
		try
		{
			View appdlgview= View.inflate(this,R.layout.phonenumberdlg,null);
			final EditText newpwd=(EditText)appdlgview.findViewById(R.id.newpwd);
			// Def5 on the cached user holds the saved mobile number, so the field opens pre-filled
			// when one exists.
			if(ClientEnvironment.getInstance().getUserVO().getDef5()!=null)
			{
				newpwd.setText(ClientEnvironment.getInstance().getUserVO().getDef5());
			}
			final AlertDialog appdlg=new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert).
					setView(appdlgview).setTitle(R.string.phonenumber).setPositiveButton(
					   getResources().getString(R.string.confirm)
					   , new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int whichButton) {
				        	   try
				        	   {
						          // Resetting mShowing to true lets the dismissal that AlertDialog
						          // runs after this click close the dialog normally, even if an
						          // earlier rejected attempt left the flag false.
						          Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						          field.setAccessible(true);
						          field.set(dialog, true);
						       } catch (Exception e) {
							      Log.e("co", e.toString() );
						       }							
				        	   String hint = "";
				        	   newpwdStr = newpwd.getText().toString();
				        	   // An empty field sets the hint, which skips the server request and
				        	   // keeps the dialog open below.
				        	   if(newpwdStr==null||newpwdStr.length()==0)
				        	   {
				        		   hint = "输入的参数不能为空";
				        	   }
			        		   if(hint.length()==0) {
			        			   AsyncTask<Void,Void,String>  aSyncLoginSSO = new AsyncTask<Void,Void,String>()
			        			   {
			        				   @Override
			        				   protected void onPreExecute() 
			        				   {
			        					   super.onPreExecute();
			        				   }
			        				   @Override
			        				   protected String doInBackground(Void... params) 
			        				   {
			        					   // "S" marks success; any other value is the error text
			        					   // from PubTools.dealException, later shown as a toast.
			        					   String retInfo="S";
			        					   MPsnDocVO psnDocVO = new MPsnDocVO();
			        					   psnDocVO.setMobile(newpwdStr);
			        					   try {
		         							   // On a successful write the mobile number is also
		         							   // cached in Def5, so the next dialog shows it.
		         							   HttpClientUtil.post(psnDocVO,"PSN","WRITE");
		         							   ClientEnvironment.getInstance().getUserVO().setDef5(psnDocVO.getMobile());
			        					   }catch(Exception e) 
			        					   {
		         							   retInfo = PubTools.dealException(e);
			        					   }
			        					   return retInfo;
			        				   }
			        				   @Override
			        				   protected void onPostExecute(String result)
			        				   {
			        					   super.onPostExecute(result);
			        				   }
			        			   };
			        			   aSyncLoginSSO.execute();
			        			   String result=null;
			        			   try
			        			   {
				        			   // get() waits for doInBackground to finish, so the result
				        			   // is known before this click handler decides whether the
				        			   // dialog closes.
				        			   result=aSyncLoginSSO.get();
				        			   if(result==null||!result.equals("S"))
				        				   hint = result;
				        			   else
		        					   {
		        						   ToastUtil.showToast(SystemSettingActivity.this, "更新成功！");
		        					   }
			        			   }catch(Exception e)
			        			   {
			        				   hint = PubTools.dealException(e);
			        			   }								
			        		   }
				        	   // With mShowing false, Dialog treats itself as already hidden and
				        	   // skips the automatic dismiss, so the dialog stays up with the
				        	   // entered text while the hint is toasted.
				        	   if(hint.length()>0)
				        	   {
				        		   try
				        		   {
							          Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							          field.setAccessible(true);
							          field.set(dialog, false);
				        		   } catch (Exception e) {
							          Log.e("co", e.toString() );
							       }	
				        		   ToastUtil.showToast(SystemSettingActivity.this, hint);
				        		   return;
				        	   }else
				        	   {
				        		    ClientEnvironment.getInstance().getUserVO().setDef5(newpwd.getText().toString());
				        	   }
						   }
					   })
					   .setNegativeButton(
						       getResources().getString(R.string.cancel)
							   , new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int whichButton) {
						        	   try
						        	   {
										  // Cancel always restores mShowing so the dialog actually
										  // closes after a rejected confirm.
										  Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
										  field.setAccessible(true);
										  field.set(dialog, true);
									   } catch (Exception e) {
										  Log.e("co", e.toString() );
									   }	
									}
							    })
								.create();		
				        appdlg.show();
		}catch(Exception e)
		{
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}
	protected void ssoSetting()
	{
		try
		{
			// Stored values come back in key order: index 0 is the OA user name, index 1 the
			// password.
			String[] sso = PubTools.getSSO(new String[]{"oa.username","oa.password"});
			View appdlgview= View.inflate(this,R.layout.ssodlg,null);
			final EditText newpwd=(EditText)appdlgview.findViewById(R.id.newpwd);
			final EditText newpwd2=(EditText)appdlgview.findViewById(R.id.newpwd2);	
			newpwd.setText(sso[0]);
			newpwd2.setText(sso[1]);
			final AlertDialog appdlg=new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert).
					setView(appdlgview).setTitle(R.string.ssosetting).setPositiveButton(
					   getResources().getString(R.string.confirm)
					   , new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int whichButton) {
				        	   try
				        	   {
						          Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						          field.setAccessible(true);
						          field.set(dialog, true);
						       } catch (Exception e) {
							      Log.e("co", e.toString() );
						       }							
				        	   String hint = "";
				        	   // Both the user name and the password must be non-empty before any
				        	   // login is attempted.
				        	   if(newpwd.getText().toString().length()==0||newpwd2.getText().toString().length()==0)
				        	   {
				        		   hint = "输入的参数不能为空";
				        	   }
				        	   if(hint.length()>0)
				        	   {
				        		   try
				        		   {
							          Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							          field.setAccessible(true);
							          field.set(dialog, false);
				        		   } catch (Exception e) {
							          Log.e("co", e.toString() );
							       }	
				        		   ToastUtil.showToast(SystemSettingActivity.this, hint);
				        		   return;
				        	   }else
				        	   {
				        		   // The one-argument URLEncoder.encode uses the platform default
				        		   // charset; only the query part of this string is later sent as
				        		   // the POST body.
				        		   String loginurl = "http://oa.company.example:"+ClientEnvironment.getInstance().getServerPort()+"/login/proxy?UserAgentFrom=mobile"
					            			+"&com.seeyon.login.error_destination=%2Fportal%2Fm.psml"
					            			+"&org.apache.jetspeed.login.destination=%2Fportal%2Fseeyon%2Fm.psml"
					            			+"&login.username="+URLEncoder.encode(newpwd.getText().toString())
					            			+"&login.password="+URLEncoder.encode(newpwd2.getText().toString())
					            			+"&sub=%E7%99%BB%E5%BD%95";
					           // Destroying the old page first means at most one login WebView
					           // exists for repeated confirms.
					           if(webloginview!=null)
					        	   webloginview.destroy();
					           webloginview = new WebView(SystemSettingActivity.this);
					           webloginview.getSettings().setJavaScriptEnabled(true);
					           webloginview.addJavascriptInterface(new Handler() ,"handler" );
					           webloginview.setWebViewClient(new WebViewClient() {
					            @Override
					            public boolean shouldOverrideUrlLoading(WebView view, String url) {
					            	// Loading redirects in the same view keeps the whole login
					            	// flow inside this hidden WebView instead of an external
					            	// browser.
					            	view.loadUrl(url);
					            	return true;
					            }
					            @Override
					            public void onPageFinished(WebView view, String url) {  
					                super.onPageFinished(view, url);  
					                // A final address ending in showAffairs is treated as a
					                // successful login; the logout address is then loaded, ending
					                // that session.
					                if ( url.endsWith("showAffairs")){
					                	//登录成功
					                	ToastUtil.showToast(SystemSettingActivity.this, "验证成功");
					                	String logouturl = "http://oa.company.example:"+ClientEnvironment.getInstance().getServerPort()+"/login/logout?f=m";
					                	view.loadUrl(logouturl);
					                } else {
				                    	// Every other finished page, the logout page included,
				                    	// passes its body HTML and address to Handler.show for
				                    	// error-text matching.
				                    	view.loadUrl("javascript:window.handler.show(document.body.innerHTML,'"+url+"');"); 
					                }
					            }  
					          });		
								try
								{
									URL aUrl = new URL(loginurl);
									URI uri = aUrl.toURI();
									int port = uri.getPort();
									 if (port == -1)
										 port = 80;
									String posturl = uri.getScheme()+"://"+uri.getHost()+":"+port+uri.getPath();
									// getRawQuery keeps the percent-encoding built above, so the
									// body is already form-encoded.
									webloginview.postUrl(posturl,uri.getRawQuery().getBytes()); 
								}catch(Exception e)
								{
									ToastUtil.showToast(SystemSettingActivity.this, PubTools.dealException(e));
								}
	
				        		try 
				        		{
				        			// Credentials are saved right after the POST is started,
				        			// without waiting for the page result, so they are stored even
				        			// if the OA login later fails; only a save failure keeps the
				        			// dialog open.
				        			PubTools.saveSSO(new String[]{"oa.username","oa.password"}
				        				, new String[]{newpwd.getText().toString(),newpwd2.getText().toString()});
				        		}catch(Exception e)
				        		{
				        			try
									  {
								          Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								          field.setAccessible(true);
								          field.set(dialog, false);
									  } catch (Exception e2) {
								          Log.e("co", e2.toString() );
								       }	
				        		    ToastUtil.showToast(SystemSettingActivity.this, PubTools.dealException(e));
				        		}				        		
				           } 
						   }
					   })
					   .setNegativeButton(
						       getResources().getString(R.string.cancel)
							   , new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int whichButton) {
						        	   try
						        	   {
										  Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
										  field.setAccessible(true);
										  field.set(dialog, true);
									   } catch (Exception e) {
										  Log.e("co", e.toString() );
									   }	
									}
							    })
								.create();		
				        appdlg.show();
			
		}catch(Exception e)
		{
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}		
    class  Handler{  
    	@JavascriptInterface
        public void show(String data, String url){  
            // Matches known error texts in the page body: invalid user name or password, or a
            // locked account; any other page shows nothing.
            if(data!=null&&data.contains("无效的用户名或密码")) {
                ToastUtil.showToast(SystemSettingActivity.this, "无效的用户名或密码");  
            } else if(data!=null&&data.contains("锁定")) {
                ToastUtil.showToast(SystemSettingActivity.this, "用户已锁定"); 
            }
        }  
    	@Override
        @JavascriptInterface
        public String toString(){ 
        	return "handler"; 
        }
    } 
    private Context getContext() {
    	return this;
    }
    @Override
    protected void onDestroy() {
    	// Releases the login WebView and clears the field before the activity goes away.
    	if(webloginview!=null) {
    		webloginview.destroy();
    		webloginview = null;
    	}
    	super.onDestroy();
    }
    private void onBoLogout() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress dialog is stored in vPD so onPostExecute, which also runs on the UI
				// thread, can dismiss it.
				vPD = PubTools.show(getContext(), getResources().getString(R.string.hint)
						, getResources().getString(R.string.logout), true, false);
			}
			@Override
			protected String doInBackground(Void... voids) {
				String result = "S";
				try {
					MUserVO userVO = new MUserVO();
					userVO.setCuserid(ClientEnvironment.getInstance().getUserVO().getCuserid());
					userVO.setUsercode(ClientEnvironment.getInstance().getUserVO().getUsercode());
					HttpClientUtil.post(userVO, "USER", "LOGOUT");
				} catch (Exception e) {
					// After a failed logout request the RSA key is set up again; if that also
					// fails, its error replaces the original one.
					try {
						PubTools.initRSAKey();
					} catch (Exception ex) {
						return PubTools.dealException(ex);
					}
					result = PubTools.dealException(e);
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				vPD.dismiss();
				// A failure is only shown as a toast; the local logout below still runs.
				if(!result.equals("S")) {
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
				}
				// Clearing the VO cache and finishing this screen before opening LoginActivity
				// leaves no cached data from the old session.
				VOTableCache.clear();
				((Activity)getContext()).finish();
				// 重新登录
				Intent loginIntent = new Intent(getContext(), LoginActivity.class);
				getContext().startActivity(loginIntent);
			}
		}.execute();
	}
    /**
     * Progress dialog shared between onPreExecute and onPostExecute of the logout task.
     */
    Dialog vPD = null;
}
