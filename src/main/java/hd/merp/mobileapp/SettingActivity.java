/*
 * Lets the user edit three server connection profiles in an inflated layout and saves each as a
 * key=value file in app-private storage ("setting", "setting2", "setting3"). The constructor
 * inflates the layout and calls setDefautData, which loads the three files in order into the
 * widgets. onOk, called from outside, writes all three files back, pushes the selected profile
 * into the ClientEnvironment singleton and stores its number under "select" in the default shared
 * preferences. Only IP, port and the selector radio are per profile; timeout, offline, encrypt and
 * the http/https pair are single shared widgets.
 */
package hd.merp.mobileapp;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A LinearLayout rather than an Activity; it is its own click listener for the https radio (p2)
 * and the select button.
 */
public class SettingActivity extends LinearLayout implements View.OnClickListener
{
	public SettingActivity(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		// The -1 values are MATCH_PARENT, so the inflated layout fills this view in both
		// directions.
		addView(inflate(getContext(), R.layout.address, null), new ViewGroup.LayoutParams(-1, -1));
		findViewById(R.id.selectbtn).setOnClickListener(this) ;
		findViewById(R.id.p2).setOnClickListener(this) ;
		// Any exception thrown while loading is shown as a short toast instead of escaping the
		// constructor.
		try
		{
			setDefautData();
		}
		catch (Exception e)
		{
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void setDefautData()
	{
		// Order matters: each reader overwrites the shared protocol radios and offline checkbox,
		// and also the timeout field when its file has that key, so the values from setting3 are
		// what finally shows.
		readAddress();
		readAddress2();
		readAddress3();
		RadioButton rb = (RadioButton) findViewById(R.id.address);
		RadioButton rb2 = (RadioButton) findViewById(R.id.address2);
		RadioButton rb3 = (RadioButton) findViewById(R.id.address3);
		// Fallback when neither file 2 nor file 3 has rb=Y, for example on first run with no files
		// at all, so one profile is always selected after loading.
		if (!rb2.isChecked() && !rb3.isChecked())
			rb.setChecked(true);
	}

	/**
	 * Fills the first profile's IP and port and its selector radio, plus the shared widgets; it is
	 * the only reader that sets the encrypt checkbox.
	 */
	private void readAddress()
	{
		FileInputStream input = null;
		try {
			// A missing file is only logged and loading goes on with an empty Properties. The
			// widgets then get defaults: http checked, offline, encrypt and radio unchecked. The
			// text fields are left as they were.
			input = this.getContext().openFileInput("setting");
		}catch(FileNotFoundException e)
		{
			Log.e("co", e.toString());
		}
		Properties prop = new Properties();
		if(input != null)
		{
			try {
				prop.load(input);
			}catch(IOException e)
			{
				Log.e("co", e.toString());
				// On a read error the finally block still closes the stream, and the return leaves
				// every widget unchanged.
				return;
			}finally
			{
				closeInput(input);
			}
		}
		
		RadioButton rb = (RadioButton) findViewById(R.id.address);
		EditText serverip = (EditText)findViewById(R.id.serverip);
		EditText serverport = (EditText)findViewById(R.id.serverport);
		EditText timeout = (EditText)findViewById(R.id.timeout);
		CheckBox offline = (CheckBox)findViewById(R.id.offline);
		CheckBox ecrypt = (CheckBox)findViewById(R.id.ecrypt);
		RadioButton p_http = (RadioButton)findViewById(R.id.p1) ;
		RadioButton p_https = (RadioButton)findViewById(R.id.p2) ;
		// A stored protocol other than exactly "http" or "https" leaves both radios as they were.
		if(prop.get("protocol") != null)
		{
			if(prop.get("protocol").equals("http"))
				p_http.setChecked(true) ;
			else if(prop.get("protocol").equals("https"))
				p_https.setChecked(true) ;
		}
		else
			p_http.setChecked(true) ;
		if(prop.get("ip") != null)
			serverip.setText(prop.get("ip").toString());
		if(prop.get("port") != null)
			serverport.setText(prop.get("port").toString());
		if(prop.get("timeout") != null)
			timeout.setText(prop.get("timeout").toString());
		Object offlinevalue = prop.get("offline");
		// Only the exact string "Y" checks the box; "y", "N" or a missing key all uncheck it.
		if(offlinevalue != null && offlinevalue.equals("Y"))
			offline.setChecked(true);
		else
			offline.setChecked(false);
		Object ecryptvalue = prop.get("ecrypt");
		if(ecryptvalue != null && ecryptvalue.equals("Y"))
			ecrypt.setChecked(true);
		else
			ecrypt.setChecked(false);
		Object rbvalue = prop.get("rb");
		if(rbvalue != null && rbvalue.equals("Y"))
			rb.setChecked(true);
		else
			rb.setChecked(false);
	}
	
	/**
	 * Same steps as readAddress, but for the second profile's IP, port and radio; it does not
	 * touch the encrypt checkbox.
	 */
	private void readAddress2()
	{
		FileInputStream input = null;
		try {
			input = this.getContext().openFileInput("setting2");
		}catch(FileNotFoundException e)
		{
			Log.e("co", e.toString());
		}
		Properties prop = new Properties();
		if(input != null)
		{
			try {
				prop.load(input);
			}catch(IOException e)
			{
				Log.e("co", e.toString());
				return;
			}finally
			{
				closeInput(input);
			}
		}
		
		RadioButton rb = (RadioButton) findViewById(R.id.address2);
		EditText serverip = (EditText)findViewById(R.id.serverip2);
		EditText serverport = (EditText)findViewById(R.id.serverport2);
		// Timeout and offline are the same shared widgets readAddress just filled, so values
		// present in setting2 replace those from setting.
		EditText timeout = (EditText)findViewById(R.id.timeout);
		CheckBox offline = (CheckBox)findViewById(R.id.offline);
		RadioButton p_http = (RadioButton)findViewById(R.id.p1) ;
		RadioButton p_https = (RadioButton)findViewById(R.id.p2) ;
		if(prop.get("protocol") != null)
		{
				if(prop.get("protocol").equals("http"))
					p_http.setChecked(true) ;
				else if(prop.get("protocol").equals("https"))
					p_https.setChecked(true) ;
		}
		else
			p_http.setChecked(true) ;
		if(prop.get("ip") != null)
			serverip.setText(prop.get("ip").toString());
		if(prop.get("port") != null)
			serverport.setText(prop.get("port").toString());
		if(prop.get("timeout") != null)
			timeout.setText(prop.get("timeout").toString());
		Object offlinevalue = prop.get("offline");
		if(offlinevalue != null && offlinevalue.equals("Y"))
			offline.setChecked(true);
		else
			offline.setChecked(false);
		Object rbvalue = prop.get("rb");
		if(rbvalue != null && rbvalue.equals("Y"))
			rb.setChecked(true);
		else
			rb.setChecked(false);
	}
	
	/**
	 * Third-profile reader; it runs last in setDefautData, so its protocol, offline flag and any
	 * timeout decide the final state of the shared widgets.
	 */
	private void readAddress3()
	{
		FileInputStream input = null;
		try {
			input = this.getContext().openFileInput("setting3");
		}catch(FileNotFoundException e)
		{
			Log.e("co", e.toString());
		}
		Properties prop = new Properties();
		if(input != null)
		{
			try {
				prop.load(input);
			}catch(IOException e)
			{
				Log.e("co", e.toString());
				return;
			}finally
			{
				closeInput(input);
			}
		}
		
		RadioButton rb = (RadioButton) findViewById(R.id.address3);
		EditText serverip = (EditText)findViewById(R.id.serverip3);
		EditText serverport = (EditText)findViewById(R.id.serverport3);
		EditText timeout = (EditText)findViewById(R.id.timeout);
		CheckBox offline = (CheckBox)findViewById(R.id.offline);
		RadioButton p_http = (RadioButton)findViewById(R.id.p1) ;
		RadioButton p_https = (RadioButton)findViewById(R.id.p2) ;
		if(prop.get("protocol") != null)
		{
				if(prop.get("protocol").equals("http"))
					p_http.setChecked(true) ;
				else if(prop.get("protocol").equals("https"))
					p_https.setChecked(true) ;
		}
		else
			p_http.setChecked(true) ;
		if(prop.get("ip") != null)
			serverip.setText(prop.get("ip").toString());
		if(prop.get("port") != null)
			serverport.setText(prop.get("port").toString());
		if(prop.get("timeout") != null)
			timeout.setText(prop.get("timeout").toString());
		Object offlinevalue = prop.get("offline");
		if(offlinevalue != null && offlinevalue.equals("Y"))
			offline.setChecked(true);
		else
			offline.setChecked(false);
		Object rbvalue = prop.get("rb");
		if(rbvalue != null && rbvalue.equals("Y"))
			rb.setChecked(true);
		else
			rb.setChecked(false);
	}

	/**
	 * A failure to close is only logged; the properties have already been loaded by then.
	 */
	private void closeInput(FileInputStream input)
	{
		try {
			input.close();
		}catch(IOException e)
		{
			Log.e("co", e.toString());
		}
	}

	/**
	 * Rewrites all three files from the current widgets on every call, with each profile's rb flag
	 * recording whether it is the selected one. Several things stop the remaining steps: a failed
	 * validation, a non-numeric port or timeout, or a file error. In that case later files are not
	 * written and "select" is not stored.
	 */
	public void onOk() throws Exception
	{
		RadioButton rb = (RadioButton) findViewById(R.id.address);
		RadioButton rb2 = (RadioButton) findViewById(R.id.address2);
		RadioButton rb3 = (RadioButton) findViewById(R.id.address3);
		saveAddress("setting", rb.isChecked());
		saveAddress2("setting2", rb2.isChecked());
		saveAddress3("setting3", rb3.isChecked());
		// Stays 1 when no selector radio is checked.
		int select = 1 ;
		if(rb.isChecked())
			select = 1 ;
		else if(rb2.isChecked())
			select = 2 ;
		else if(rb3.isChecked())
			select = 3 ;
		// commit writes the preference synchronously before onOk returns.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("select", select).commit() ;
	}

	/**
	 * Writes one profile file. The validation and the ClientEnvironment update run only when
	 * rbvalue says this profile is the selected one.
	 */
	private void saveAddress(String filename, boolean rbvalue)throws Exception
	{
		EditText serverip = (EditText)findViewById(R.id.serverip);
		EditText serverport = (EditText)findViewById(R.id.serverport);
		EditText timeout = (EditText)findViewById(R.id.timeout);
		CheckBox offline = (CheckBox)findViewById(R.id.offline);
		CheckBox ecrypt = (CheckBox)findViewById(R.id.ecrypt);
		String ipvalue = serverip.getText().toString().trim() ;
		String portvalue = serverport.getText().toString().trim() ;
		String timeoutvalue = timeout.getText().toString( ).trim();
		boolean offlinevalue = offline.isChecked() ;
		boolean ecryptvalue = ecrypt.isChecked() ;
		if(rbvalue)
		{
			if(!offlinevalue)
			{
				// The check is skipped when offline is checked, so an offline profile may be saved
				// with empty IP and port. The exception is thrown before the file is opened, so
				// the old file content stays.
				if(ipvalue == null || ipvalue.trim().length() == 0 || portvalue == null || portvalue.trim().length() == 0)
					throw new Exception(getResources().getString(R.string.ipportnotnull)) ;
			}
			if(serverip.getText() != null)
				ClientEnvironment.getInstance().setServerIP(serverip.getText().toString().trim()) ;
			if(serverport.getText() != null && serverport.getText().toString().trim().length() > 0)
				ClientEnvironment.getInstance().setServerPort(Integer.valueOf(serverport.getText().toString().trim())) ;
			ClientEnvironment.getInstance().setOffline(offlinevalue);
			ClientEnvironment.getInstance().setEncrypt(ecryptvalue) ;
			if(timeoutvalue != null && timeoutvalue.trim().length() > 0)
				ClientEnvironment.getInstance().setTimeout(Integer.valueOf(timeoutvalue));
		}
		
		RadioButton p_http = (RadioButton)findViewById(R.id.p1) ;
		RadioButton p_https = (RadioButton)findViewById(R.id.p2) ;
		String protocolvalue = "http" ;
		if(p_http.isChecked())
			protocolvalue = "http" ;
		else if(p_https.isChecked())
			protocolvalue = "https" ;
		// Runs whether or not this profile is selected; all three save calls pass it the same
		// value from the shared radios.
		ClientEnvironment.getInstance().setProtocol(protocolvalue) ;
		// MODE_PRIVATE replaces any existing file of that name rather than appending.
		FileOutputStream settingOut = this.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
		String str =  "protocol=" + protocolvalue + "\n\rip=" + ipvalue + "\n\rport=" + portvalue;
		// A blank timeout writes no timeout key, so the next load leaves the timeout field
		// untouched.
		if(timeoutvalue != null && timeoutvalue.trim().length() > 0)
			str += "\n\rtimeout=" + timeoutvalue ;
		if(offlinevalue)
			str += "\n\roffline=Y" ;
		else
			str += "\n\roffline=N" ;
		if(ecryptvalue)
			str += "\n\recrypt=Y" ;
		else
			str += "\n\recrypt=N" ;
		if(rbvalue)
			str += "\n\rrb=Y" ;
		else
			str += "\n\rrb=N" ;
		// The cloud URL is taken from the environment and saved; none of the readers here restore
		// it.
		str += "\n\rcloudurl=" + ClientEnvironment.getInstance().getAppCloudUrl() ;
		// Each char is narrowed to its low 8 bits, which matches the ISO 8859-1 decoding
		// Properties.load(InputStream) applies; for example 'A' (65) stays byte 65.
		byte[] bbtyte = new byte[str.length()];
		for(int i = 0; i < bbtyte.length; i++)
			bbtyte[i] = (byte)str.charAt(i);
		settingOut.write(bbtyte);
		settingOut.flush();
		settingOut.close();
		
	}
	
	/**
	 * Same as saveAddress but with the second profile's IP and port fields. Timeout, offline,
	 * encrypt and protocol come from the shared widgets, so all three files get identical values
	 * for them.
	 */
	private void saveAddress2(String filename, boolean rbvalue) throws Exception
	{
		RadioButton button = (RadioButton) findViewById(R.id.address2);
		EditText serverip = (EditText)findViewById(R.id.serverip2);
		EditText serverport = (EditText)findViewById(R.id.serverport2);
		EditText timeout = (EditText)findViewById(R.id.timeout);
		CheckBox offline = (CheckBox)findViewById(R.id.offline);
		CheckBox ecrypt = (CheckBox)findViewById(R.id.ecrypt);
		String ipvalue = serverip.getText().toString().trim() ;
		String portvalue = serverport.getText().toString().trim() ;
		String timeoutvalue = timeout.getText().toString( ).trim();
		boolean offlinevalue = offline.isChecked() ;
		boolean ecryptvalue = ecrypt.isChecked() ;
		if(rbvalue)
		{
			if(!offlinevalue)
			{
				// The IP/port check applies only when this profile is selected and offline is
				// unchecked; it throws before setting2 is opened.
				if(ipvalue == null || ipvalue.trim().length() == 0 || portvalue == null || portvalue.trim().length() == 0)
					throw new Exception(getResources().getString(R.string.ipportnotnull)) ;
			}
			if(serverip.getText() != null)
				ClientEnvironment.getInstance().setServerIP(serverip.getText().toString().trim()) ;
			if(serverport.getText() != null && serverport.getText().toString().trim().length() > 0)
				ClientEnvironment.getInstance().setServerPort(Integer.valueOf(serverport.getText().toString().trim())) ;
			ClientEnvironment.getInstance().setOffline(offlinevalue);
			ClientEnvironment.getInstance().setEncrypt(ecryptvalue) ;
			if(timeoutvalue != null && timeoutvalue.trim().length() > 0)
				ClientEnvironment.getInstance().setTimeout(Integer.valueOf(timeoutvalue));
		}
	
		RadioButton p_http = (RadioButton)findViewById(R.id.p1) ;
		RadioButton p_https = (RadioButton)findViewById(R.id.p2) ;
		String protocolvalue = "http" ;
		if(p_http.isChecked())
			protocolvalue = "http" ;
		else if(p_https.isChecked())
			protocolvalue = "https" ;
		ClientEnvironment.getInstance().setProtocol(protocolvalue) ;
		FileOutputStream settingOut = this.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
		String str =  "protocol=" + protocolvalue + "\n\rip=" + ipvalue + "\n\rport=" + portvalue;
		if(timeoutvalue != null && timeoutvalue.trim().length() > 0)
			str += "\n\rtimeout=" + timeoutvalue ;
		
		if(offlinevalue)
			str += "\n\roffline=Y" ;
		else
			str += "\n\roffline=N" ;
		
		if(ecryptvalue)
			str += "\n\recrypt=Y" ;
		else
			str += "\n\recrypt=N" ;
		
		if(rbvalue)
			str += "\n\rrb=Y" ;
		else
			str += "\n\rrb=N" ;
		// As in saveAddress, the cloud URL is read from ClientEnvironment at save time, not from
		// any widget.
		str += "\n\rcloudurl=" + ClientEnvironment.getInstance().getAppCloudUrl() ;
		
		byte[] bbtyte = new byte[str.length()];
		for(int i = 0; i < bbtyte.length; i++)
			bbtyte[i] = (byte)str.charAt(i);
		settingOut.write(bbtyte);
		settingOut.flush();
		settingOut.close();
	}
	
	/**
	 * Third-profile writer, using serverip3 and serverport3; otherwise the same steps and file
	 * format as saveAddress.
	 */
	private void saveAddress3(String filename, boolean rbvalue) throws Exception
	{
		EditText serverip = (EditText)findViewById(R.id.serverip3);
		EditText serverport = (EditText)findViewById(R.id.serverport3);
		EditText timeout = (EditText)findViewById(R.id.timeout);
		CheckBox offline = (CheckBox)findViewById(R.id.offline);
		CheckBox ecrypt = (CheckBox)findViewById(R.id.ecrypt);
		String ipvalue = serverip.getText().toString().trim() ;
		String portvalue = serverport.getText().toString().trim() ;
		String timeoutvalue = timeout.getText().toString( ).trim();
		boolean offlinevalue = offline.isChecked() ;
		boolean ecryptvalue = ecrypt.isChecked() ;
		if(rbvalue)
		{
			if(!offlinevalue)
			{
				// Reached only when the third radio is selected, since rbvalue comes from
				// rb3.isChecked() in onOk.
				if(ipvalue == null || ipvalue.trim().length() == 0 || portvalue == null || portvalue.trim().length() == 0)
					throw new Exception(getResources().getString(R.string.ipportnotnull)) ;
			}
			if(serverip.getText() != null)
				ClientEnvironment.getInstance().setServerIP(serverip.getText().toString().trim()) ;
			if(serverport.getText() != null && serverport.getText().toString().trim().length() > 0)
				ClientEnvironment.getInstance().setServerPort(Integer.valueOf(serverport.getText().toString().trim())) ;
			ClientEnvironment.getInstance().setOffline(offlinevalue);
			ClientEnvironment.getInstance().setEncrypt(ecryptvalue) ;
			if(timeoutvalue != null && timeoutvalue.trim().length() > 0)
				ClientEnvironment.getInstance().setTimeout(Integer.valueOf(timeoutvalue));
		}
	
		RadioButton p_http = (RadioButton)findViewById(R.id.p1) ;
		RadioButton p_https = (RadioButton)findViewById(R.id.p2) ;
		String protocolvalue = "http" ;
		if(p_http.isChecked())
			protocolvalue = "http" ;
		else if(p_https.isChecked())
			protocolvalue = "https" ;
		ClientEnvironment.getInstance().setProtocol(protocolvalue) ;
		// Called last in onOk, so it only runs if the first two saves succeeded.
		FileOutputStream settingOut = this.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
		String str =  "protocol=" + protocolvalue + "\n\rip=" + ipvalue + "\n\rport=" + portvalue;
		if(timeoutvalue != null && timeoutvalue.trim().length() > 0)
			str += "\n\rtimeout=" + timeoutvalue ;
		if(offlinevalue)
			str += "\n\roffline=Y" ;
		else
			str += "\n\roffline=N" ;
		if(ecryptvalue)
			str += "\n\recrypt=Y" ;
		else
			str += "\n\recrypt=N" ;
		if(rbvalue)
			str += "\n\rrb=Y" ;
		else
			str += "\n\rrb=N" ;
		str += "\n\rcloudurl=" + ClientEnvironment.getInstance().getAppCloudUrl() ;
		
		byte[] bbtyte = new byte[str.length()];
		for(int i = 0; i < bbtyte.length; i++)
			bbtyte[i] = (byte)str.charAt(i);
		settingOut.write(bbtyte);
		settingOut.flush();
		settingOut.close();
	}


	/**
	 * Only two views register this listener in init: the https radio p2 and the select button.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.p2)
		{
			RadioButton p2 = (RadioButton)v  ;
			// Puts 443 into the port field of whichever profile is selected; choosing http again
			// does not restore the earlier port.
			if(p2.isChecked())
			{
				RadioButton rb = (RadioButton) findViewById(R.id.address);
				RadioButton rb2 = (RadioButton) findViewById(R.id.address2);
				RadioButton rb3 = (RadioButton) findViewById(R.id.address3);
				EditText serverport = (EditText)findViewById(R.id.serverport);
				EditText serverport2 = (EditText)findViewById(R.id.serverport2);
				EditText serverport3 = (EditText)findViewById(R.id.serverport3);
				if(rb.isChecked())
					serverport.setText("443") ;
				else if(rb2.isChecked())
					serverport2.setText("443") ;
				else if(rb3.isChecked())
					serverport3.setText("443") ;
				
			}
		}
		else
		{
			// Any click other than p2 is the select button, the only other view given this
			// listener.
			EditText editText = (EditText) findViewById(R.id.corpcode) ;
			String corpcode = editText.getText().toString();
			// An empty code only shows a prompt toast and returns without further checks.
			if(BillTools.isNull(corpcode)) {
				ToastUtil.showToast(getContext(),"请输入企业代码！");
			}else
			{
				// The pattern accepts one or more ASCII letters only; for example "abc" passes,
				// while "ab1" or "ab c" fails. A passing code only triggers a toast, and nothing
				// is saved or sent.
				Pattern p = Pattern.compile("^[a-zA-Z]+$");
				boolean flag = p.matcher(corpcode).matches();
				if(flag) {
					ToastUtil.showToast(getContext(),"云服务正在开发中！");
				}
				else {
					ToastUtil.showToast(getContext(),"客户代码只能为字母！");
				}

			}
		}
	}
}
