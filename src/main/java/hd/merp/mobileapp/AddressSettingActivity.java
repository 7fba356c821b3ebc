/*
 * Edits the server connection settings. It loads protocol-independent values (ip, port, timeout,
 * offline) from the private properties file "setting" into the form. On OK, once storage and
 * camera permissions are held, it copies the form into the ClientEnvironment singleton and saves
 * it through PubTools.saveSetting. It then loads the account list, from local storage when offline
 * or by a background ACCOUNT QUERY post when online. The user picks an account in a dialog, which
 * stores the choice and opens LoginActivity. The account field is shared between showAccount and
 * the dialog callbacks.
 */
package hd.merp.mobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MAccountListVO;
import hd.vo.muap.pub.MAccountVO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import pub.devrel.easypermissions.EasyPermissions;

public class AddressSettingActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the account-loading task.
	 */
	private Dialog vPD;
	/**
	 * Entry currently highlighted in the account dialog; its code is used to preselect the same
	 * account when the list is shown again, and it is null until the first list arrives.
	 */
	private MAccountVO account = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base layout must exist before init and initEventListener look up views.
		initBaseUI();
		init();
		initEventListener();
	}

	private void init() {
		getStatusView();
		findViewById(R.id.ok).setVisibility(View.VISIBLE);
		try {
			setDefautData();
		} catch (Exception e) {
			Toast.makeText(AddressSettingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	protected void initEventListener() {
		findViewById(R.id.p2).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		EditText serverip = (EditText) findViewById(R.id.serverip);
		// When a non-blank IP was restored from the settings file, the OK path runs straight away,
		// so a configured device goes directly to account selection.
		if (serverip.getText() != null && serverip.getText().toString().trim().length() > 0)
			onClick(findViewById(R.id.ok));
	}

	public void setDefautData() {
		FileInputStream input;
		try {
			// On first run the file does not exist, so the method returns and the fields keep
			// their layout defaults.
			input = openFileInput("setting");
		} catch (FileNotFoundException e) {
			Log.e("co", e.toString());
			return;
		}
		Properties prop = new Properties();
		if (input != null) {
			try {
				// If loading fails partway, the keys read so far are still applied below; the
				// stream is closed in every case.
				prop.load(input);
			} catch (IOException e) {
				Log.e("co", e.toString());
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("co", e.toString());
				}
			}
		}
		EditText serverip = (EditText) findViewById(R.id.serverip);
		EditText serverport = (EditText) findViewById(R.id.serverport);
		EditText timeout = (EditText) findViewById(R.id.timeout);
		CheckBox offline = (CheckBox) findViewById(R.id.offline);
		// Only the keys ip, port, timeout and offline are read, and a missing key leaves its field
		// unchanged.
		if (prop.get("ip") != null)
			serverip.setText(prop.get("ip").toString());
		if (prop.get("port") != null)
			serverport.setText(prop.get("port").toString());
		if (prop.get("timeout") != null)
			timeout.setText(prop.get("timeout").toString());
		Object offlineprop = prop.get("offline");
		String offlinevalue = offlineprop != null ? offlineprop.toString() : null;
		// Only the exact value "Y" checks the box; any other value or a missing key unchecks it.
		if (offlinevalue != null && offlinevalue.equals("Y"))
			offline.setChecked(true);
		else {
			offline.setChecked(false);
		}
	}

	public void onOk() throws Exception {
		RadioButton p_http = (RadioButton) findViewById(R.id.p1);
		RadioButton p_https = (RadioButton) findViewById(R.id.p2);
		EditText serverip = (EditText) findViewById(R.id.serverip);
		EditText serverport = (EditText) findViewById(R.id.serverport);
		EditText timeout = (EditText) findViewById(R.id.timeout);
		CheckBox offline = (CheckBox) findViewById(R.id.offline);
		String protocol = "http";
		String ipvalue = serverip.getText().toString().trim();
		String portvalue = serverport.getText().toString().trim();
		String timeoutvalue = timeout.getText().toString().trim();
		boolean offlinevalue = offline.isChecked();
		// IP and port are required only when offline is unchecked. For example, an IP of three
		// spaces trims to an empty string and raises the ipportnotnull message.
		if (!offlinevalue && (ipvalue == null || ipvalue.trim().length() == 0 || portvalue == null || portvalue.trim().length() == 0))
			throw new Exception(getResources().getString(R.string.ipportnotnull));
		// If neither radio button is checked, protocol stays http.
		if (p_http.isChecked())
			protocol = "http";
		else if (p_https.isChecked())
			protocol = "https";

		// 设置Client环境信息
		ClientEnvironment.getInstance().setProtocol(protocol);
		if (serverip.getText() != null)
			ClientEnvironment.getInstance().setServerIP(serverip.getText().toString().trim());
		if (serverport.getText() != null && serverport.getText().toString().trim().length() > 0)
			ClientEnvironment.getInstance().setServerPort(Integer.valueOf(serverport.getText().toString().trim()));
		ClientEnvironment.getInstance().setOffline(offlinevalue);
		if (timeoutvalue != null && timeoutvalue.trim().length() > 0)
			ClientEnvironment.getInstance().setTimeout(Integer.valueOf(timeoutvalue));

		// 写入配置文件
		PubTools.saveSetting(this, protocol, ipvalue, portvalue, timeoutvalue, offlinevalue);
	}

	@Override
	protected void setTopView() throws Exception {
		getHeaderView().setTitle(getResources().getString(R.string.address));
		getHeaderView().setBackgroundResource(R.color.theme_title_color);
	}

	@Override
	protected View createContentView() throws Exception {
		return inflater.inflate(R.layout.activity_address, null);
	}

	@Override
	public void onClick(View v) {
		// Checking the https radio fills in port 443; choosing http does not change the port back.
		if (v.getId() == R.id.p2) {
			RadioButton p2 = (RadioButton) v;
			if (p2.isChecked())
				((EditText) findViewById(R.id.serverport)).setText("443");
		} else {
			// Any other click, in practice the OK button, needs both permissions before the
			// settings are applied.
			String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
			if (EasyPermissions.hasPermissions(this, perms)) {
				try {
					onOk();
					checkConnection();
				} catch (Exception e) {
					ToastUtil.showToast(AddressSettingActivity.this, PubTools.dealException(e));
				}
			} else {
				// The request is asynchronous: the answer reaches onRequestPermissionsResult, and
				// EasyPermissions then calls onPermissionsGranted or onPermissionsDenied.
				EasyPermissions.requestPermissions(this, "必要的权限", 0, perms);
			}
		}
	}

	public void checkConnection() throws Exception {
		// Offline, the saved accounts are read synchronously on the UI thread with no progress
		// dialog.
		if (ClientEnvironment.getInstance().isOffline()) {
			MAccountVO[] offlineAccountVO = PubTools.getAccount();
			ClientEnvironment.getInstance().setAccounts(offlineAccountVO);
			showAccount(ClientEnvironment.getInstance().getAccounts());
		} else {
			new AsyncTask<Void, Void, Object>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					vPD = PubTools.show(AddressSettingActivity.this, "", "正在加载账套", true, false);
				}

				@Override
				protected Object doInBackground(Void... params) {
					Object o = null;
					// 初始化用户信息
					ClientEnvironment.getInstance().setAccount(null);
					ClientEnvironment.getInstance().setUserVO(null);
					try {
						MAccountVO[] account;
						// Over https, the server certificate is downloaded into "ssl" and the RSA
						// key is initialised before the query is posted.
						if (ClientEnvironment.getInstance().getProtocol().equals("https"))
							PubTools.downLoadFile(ClientEnvironment.getInstance().getUrl() + "/appimg/server.crt", "ssl",
									true);
						PubTools.initRSAKey();
						MAccountListVO accountList =
								(MAccountListVO) HttpClientUtil.post(null, "ACCOUNT", "QUERY");
						account = accountList.getAccountVOs();
						o = account;
					} catch (Exception e) {
						// Errors become a message string, so the result is either an account array
						// or text, which onPostExecute tells apart with instanceof.
						o = PubTools.dealException(e);
					}

					return o;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					vPD.dismiss();
					if (result != null && result instanceof MAccountVO[]) {
						try {
							// The fetched list is stored locally so offline mode can later load it
							// with PubTools.getAccount. If saving fails, a toast is shown but the
							// list is still displayed.
							PubTools.saveAccount((MAccountVO[]) result);
						} catch (Exception e) {
							ToastUtil.showToast(AddressSettingActivity.this, PubTools.dealException(e));
						}
						showAccount((MAccountVO[]) result);
					} else {
						// An error message is appended here. If the server returned no accounts,
						// the result is null and the text ends in "null".
						Toast.makeText(AddressSettingActivity.this, "未获取帐套信息" + result, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}

	protected void showAccount(final MAccountVO[] accounts) {
		// A null or empty list shows no dialog and leaves the selection unchanged.
		if (accounts != null && accounts.length > 0) {
			String[] items = new String[accounts.length];
			int index = 0;
			// The first account is preselected on first use; afterwards the previous code is
			// matched. For example, with a previous code of 02 and a list of 01, 02, 03, the index
			// is 1. An unmatched code falls back to index 0.
			if (account == null)
				account = accounts[0];
			String current_account = account.getAccountcode();
			for (int i = 0; i < items.length; i++) {
				items[i] = accounts[i].getAccountname();
				if (accounts[i].getAccountcode().equals(current_account))
					index = i;
			}
			account = accounts[index];
			// The preselected account is set in the environment before the user confirms.
			ClientEnvironment.getInstance().setAccount(account);
			// The OFFLINE account code switches offline mode on; nothing here switches it back
			// off.
			if (account.getAccountcode().equals("OFFLINE"))
				ClientEnvironment.getInstance().setOffline(true);
			AlertDialog d =
					new AlertDialog.Builder(this).setTitle("选择帐套").setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Tapping a row only updates the field; the environment and
							// preferences change only on confirm.
							account = accounts[which];
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							ClientEnvironment.getInstance().setAccount(account);
							// Each key is written in its own edit, and each commit writes
							// synchronously.
							getSharedPref().edit().putString("ACCOUNT_CODE", account.getAccountcode()).commit();
							getSharedPref().edit().putString("ACCOUNT_NAME", account.getAccountname()).commit();
							if (account.getAccountcode().equals("OFFLINE"))
								ClientEnvironment.getInstance().setOffline(true);
							getDataBaseHelper().getWritableDatabase();//初始化DataBaseHelper中的方法
							Intent loginIntent = new Intent(AddressSettingActivity.this, LoginActivity.class);
							startActivity(loginIntent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						// Cancel only closes the dialog. The preselected account set earlier stays
						// in the environment.
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			d.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 将请求结果传递EasyPermission库处理
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.i("Loginactivity", "获取成功的权限" + perms);
		try {
			// Repeats the same steps as an OK click once permission arrives.
			onOk();
			checkConnection();
		} catch (Exception e) {
			ToastUtil.showToast(AddressSettingActivity.this, PubTools.dealException(e));
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// 一些权限被拒绝了
		Log.i("Loginactivity", "获取失败的权限" + perms);
	}
}
