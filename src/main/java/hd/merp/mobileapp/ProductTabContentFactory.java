/*
 * Creates the content view of each main tab from a menu entry. Each tab gets a vertical
 * LinearLayout that initTabModule fills with one view, picked by the entry's UI style, name and
 * menu code. Entries whose style starts with "WEB" get a WebLinearLayout, and if single sign-on
 * values are missing for the keys named in the style, a dialog first asks for them and saves them.
 * The context must be the hosting Activity; getMainActivity casts it to MainActivity.
 */
package hd.merp.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.v4.WebLinearLayout;
import hd.vo.muap.pub.MenuVO;

import java.lang.reflect.Field;

public class ProductTabContentFactory implements TabHost.TabContentFactory {
	Context context = null;
	ProgressDialog vPD = null;

	public ProductTabContentFactory(Context context) {
		this.context = context;
	}

	/**
	 * The tag-based variant from TabHost.TabContentFactory; its initTabModule does nothing, so it
	 * returns an empty layout.
	 */
	public View createTabContent(String tag) {
		LinearLayout vlayout = new LinearLayout(this.context);
		vlayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams vlayoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		vlayout.setLayoutParams(vlayoutparams);

		initTabModule(tag, vlayout);		

		return vlayout;
	}

	/**
	 * Builds the layout and fills it from the menu entry; for a web entry whose sign-on values are
	 * missing, the layout stays empty until the user confirms the sign-on dialog.
	 */
	public View createTabContent(MenuVO menuVO) {
		
		LinearLayout vlayout = new LinearLayout(this.context);
		vlayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams vlayoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		vlayout.setLayoutParams(vlayoutparams);
		initTabModule(menuVO, vlayout);

		
		return vlayout;
	}
	
    /**
     * Casts the stored context, so it throws ClassCastException unless the factory was built with
     * a MainActivity.
     */
    public MainActivity getMainActivity(){
    	return (MainActivity)this.context;
    }

	public Context getContext() {
		return this.context;
	}

	
	/**
	 * Picks the tab's view: web styles first, then names containing the literal checked below,
	 * then fixed menu codes, and for every other entry a TAB style gives ERPBusinessView and any
	 * other style gives ERPBusinessPlanView.
	 */
	public void initTabModule(MenuVO productMenuVO,LinearLayout vlayout) {
	
		// The null check guards only this test; the name and code checks below call methods on
		// getMenuname and getMenucode with no null check.
		if(productMenuVO.getUistyle()!=null && productMenuVO.getUistyle().startsWith("WEB")){
			initWebView(productMenuVO,vlayout);
		}else{
		
			// Any entry whose name contains this literal gets a BusinessMallView, whatever its
			// menu code.
			if(productMenuVO.getMenuname().indexOf("商城") >=0){
				vlayout.addView(new BusinessMallView(getContext(),productMenuVO));
			}else{
			
				// Menu codes map to views one to one, e.g. "HMH9" gives the MyView profile tab and
				// "HMA6" gives MallTrolleyView.
				if(productMenuVO.getMenucode().equals("HMH9")){
					vlayout.addView(new MyView(getContext(),productMenuVO));
				}else if(productMenuVO.getMenucode().equals("HMH8")){
					vlayout.addView(new LinkManView(getContext(),productMenuVO));
				}else if(productMenuVO.getMenucode().equals("HMH2")){
					vlayout.addView(new MessageView(getContext(),productMenuVO));
				}else if(productMenuVO.getMenucode().equals("HMA4")){
					vlayout.addView(new MallHomePageView(getContext(),productMenuVO));
				}else if(productMenuVO.getMenucode().equals("HMA5")){
					vlayout.addView(new MallGoodsClassView(getContext(),productMenuVO));
				}else if(productMenuVO.getMenucode().equals("HMA6")){
					vlayout.addView(new MallTrolleyView(getContext(),productMenuVO));
				}else if(productMenuVO.getMenucode().equals("HMH6")){
					vlayout.addView(new InvoiceView(getContext(),productMenuVO));
				}else{
					// Compares by "TAB".equals, so a null UI style falls into the plan-view
					// branch.
					if("TAB".equals(productMenuVO.getUistyle())) vlayout.addView(new ERPBusinessView(getContext(),productMenuVO));
					else vlayout.addView(new ERPBusinessPlanView(getContext(),productMenuVO));
				}
			}
		}
	}
	

	/**
	 * Left empty, so tag-based content has no children.
	 */
	public void initTabModule(String tag,LinearLayout vlayout) {
	
	}
	
	/**
	 * A web style of the form "WEB@user@pass" names sign-on keys; without "@" the web view is
	 * added at once.
	 */
	protected void initWebView(final MenuVO vo,final LinearLayout vlayout) {
		if(vo.getUistyle().contains("@")){
			try{
				String username = null;
				String password = null;
				// Splitting "WEB@u@p" gives ["WEB","u","p"], so username is "u" and password "p";
				// "WEB@u" leaves password null.
				String[] splits = vo.getUistyle().split("@");
				if(splits.length>=2){
					username = splits[1];
				}
				if(splits.length>=3){
					password = splits[2];
				}
				
				// Looks up stored sign-on values for the two keys; values[0] pairs with username
				// and values[1] with password.
				String[] values = PubTools.getSSO(new String[]{username,password});
				// && binds tighter than ||, so the dialog appears when a named username key has no
				// value or a named password key has no value.
				if(!BillTools.isNull(username) && BillTools.isNull(values[0]) 
						|| !BillTools.isNull(password) &&  BillTools.isNull(values[1])){
					View appdlgview = View.inflate(getContext(),R.layout.ssodlg, null);

					final EditText newpwd = (EditText)appdlgview.findViewById(R.id.newpwd);
					final EditText newpwd2 = (EditText)appdlgview.findViewById(R.id.newpwd2);
					
					final String usernamestr = username;
					final String passwordstr = password;
					
					// The dialog collects the two missing values; confirm keeps it open on error
					// via mShowing, and cancel closes it without adding any view.
					AlertDialog appdlg = new AlertDialog.Builder(getContext())
					.setView(appdlgview)
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) {  

					        // mShowing is toggled by reflection to control whether the button click closes the dialog
					        try {
					            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
					            field.setAccessible(true);
					            field.set(dialog, true);
					        } catch (Exception e1) {
					            Log.e("co", e1.toString());
					        } 
							
							String hint = "";
					    	
					    	// Both fields must be non-empty; the only check is for emptiness.
					    	if(newpwd.getText().toString().length()==0 || newpwd2.getText().toString().length()==0){
					    		hint ="输入的参数不能为空";
					    	}
					    	
					    	if(hint.length()>0){

						        try {
						            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
						            field.setAccessible(true);
						            field.set(dialog, false);
						        } catch (Exception e1) {
						            Log.e("co", e1.toString());
						        }
						        
								ToastUtil.showToast(ProductTabContentFactory.this.getContext(), hint);
						    	return;
					    	}
					    	
					    	try{
					    		// Saves the entered values under the username and password keys in
					    		// the same order, then adds the web view.
					    		PubTools.saveSSO(new String[] {usernamestr,passwordstr},  new String[] {newpwd.getText().toString(),newpwd2.getText().toString()});
					    		
					    		WebLinearLayout web = new WebLinearLayout(ProductTabContentFactory.this.getContext(),vo);
								vlayout.addView(web);	

					    	}catch(Exception e){

						        // If saving or building the web view throws, the dialog stays open
						        // and the error is shown as a toast.
						        try {
						            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
						            field.setAccessible(true);
						            field.set(dialog, false);
						        } catch (Exception e1) {
						            Log.e("co", e1.toString());
						        }
						        
								ToastUtil.showToast(ProductTabContentFactory.this.getContext(), PubTools.dealException(e));
						    	return;
					    	}

						}
					})
					.setNegativeButton("取消",  new DialogInterface.OnClickListener(){
			
						@Override
						public void onClick(DialogInterface dialog, int which) {
					        // Setting mShowing to true lets cancel close the dialog even after a
					        // failed confirm had set it to false.
					        try {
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
					
				}else{

					// Stored values exist for every named key, so the web view is added without a
					// prompt.
					WebLinearLayout web = new WebLinearLayout(getContext(),vo);
					vlayout.addView(web);
				
				}
				
			}catch(Exception e){
				// Any exception while reading the style or the stored values shows a toast and
				// leaves the layout empty.
				ToastUtil.showToast(ProductTabContentFactory.this.getContext(), PubTools.dealException(e));
		    	return;
			}
			
		}else{
			WebLinearLayout web = new WebLinearLayout(getContext(),vo);
			vlayout.addView(web);
		}
		
	}
	
}
