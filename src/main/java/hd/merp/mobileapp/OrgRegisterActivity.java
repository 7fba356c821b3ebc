/*
 * Provides the organisation registration screen, built on BaseActivity2 with a content layout and
 * a titled header. The register button starts an AsyncTask that shows a progress dialog, returns
 * "S" from its background step without any network call, and then dismisses the dialog and shows a
 * toast.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity2;

public class OrgRegisterActivity extends BaseActivity2 {
	/**
	 * Progress dialog created in onPreExecute and dismissed in onPostExecute of the register task.
	 */
	protected Dialog mpDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initBaseUI is called before the title is set, since getTitleView comes from the base UI.
		initBaseUI();

		getTitleView().setText(getResources().getString(R.string.corpregister));
	}
	@Override
	protected View createContentView() throws Exception {
		return inflater.inflate(R.layout.activity_org_register, null);
	}
	
    @Override
    protected void initEventListener() throws Exception {
    	super.initEventListener();
  
    	// Registers this activity as the click handler; other views are left to the base class
    	// through super.onClick.
    	findViewById(R.id.register).setOnClickListener(this);
	}	

    @Override
    public void onClick(View view) {
    	super.onClick(view);
    	
    	// Only the register button triggers the submit; the base class has already handled the
    	// click first.
    	if(view.getId()==R.id.register){
 		    onBoCommitregister();
		   return;
    	}
    	
    }

	private void onBoCommitregister() {
		
		new AsyncTask<Void,Void,String>(){
			@Override
			protected void onPreExecute() {
				mpDialog= PubTools.show(OrgRegisterActivity.this,"","正在提交注册", true, false);
				
			}

			@Override
			protected String doInBackground(Void... params) {
				
				// The background step returns "S" without any other work, so onPostExecute always
				// takes the success branch.
				return "S";
			}	
			
			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				mpDialog.dismiss();
				// On "S", a fixed notice toast is shown; any other result would be shown as the
				// message itself.
				if("S".equals(s)){
					ToastUtil.showToast(OrgRegisterActivity.this,"云服务正在开发中"); 
				}else{
					ToastUtil.showToast(OrgRegisterActivity.this,s); 
				}
			}
			
		}.execute();
		
		
	}

	

}
