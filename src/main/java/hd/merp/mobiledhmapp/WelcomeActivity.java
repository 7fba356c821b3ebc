/*
 * Welcome screen that reuses the shared welcome activity with this app's own layout.
 */
package hd.merp.mobiledhmapp;

public class WelcomeActivity extends hd.merp.mobileapp.WelcomeActivity {
    
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_welcome;
	}


}
