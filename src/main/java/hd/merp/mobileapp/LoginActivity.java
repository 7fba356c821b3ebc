/*
 * Runs the login screen. Once storage write access is granted, it restores the saved language,
 * user, auto-login flag and account from shared preferences into the singleton ClientEnvironment,
 * then wires up the form's click handling. The account list comes from the server in
 * checkConnection, or from local storage when offline, and the user picks one in showAccount.
 * Settings, language and SMS check-code requests run as AsyncTasks that show and dismiss the
 * shared progress dialog vPD. Pressing login runs CheckRun on a worker thread: it posts the
 * credentials through checkonOk, fills ClientEnvironment and preferences, and reports to
 * checkHandler before opening the main screen.
 */
package hd.merp.mobileapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MAccountListVO;
import hd.vo.muap.pub.MAccountVO;
import hd.vo.muap.pub.MLanguageListVO;
import hd.vo.muap.pub.MLanguageVO;
import hd.vo.muap.pub.MLoginInfoVO;
import hd.vo.muap.pub.MOrgVO;
import hd.vo.muap.pub.MUserVO;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own listener for clicks, date picks and EasyPermissions callbacks, so
 * onClick decides what to do from the view it receives.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, EasyPermissions.PermissionCallbacks {

	/**
	 * Progress dialog shared by the background steps. Each step assigns a new one in onPreExecute
	 * or loginProc and dismisses it when done, so this field holds only the most recent dialog.
	 */
	private Dialog vPD;

	private Button loginBtn = null;
	private EditText loginDate = null;

	/**
	 * Set only in onDateSet. Until the user picks a date it stays null, and checkonOk passes that
	 * value to ClientEnvironment.setDate.
	 */
	private Date dlogindate = null;

	// 日历控件
	private Calendar dateAndTime = Calendar.getInstance();

	/**
	 * Account highlighted in the selection dialog. showAccount seeds it from the current choice,
	 * radio clicks replace it, and only the confirm button stores it.
	 */
	private MAccountVO account = null;
	/**
	 * Written on the background thread in onMultilanguage and read by its onPostExecute and by the
	 * item click listener, both of which index into its language array.
	 */
	private MLanguageListVO languageListVO = null;
	// 登陆校验Handler
	Handler checkHandler = new Handler() {
		// The handler is created on the main thread, so messages from CheckRun are handled here on
		// the UI thread. obj is the error text, or null on success, and showErrorMsg shows an
		// alert only when it is non-null.
		public void handleMessage(android.os.Message msg) {
			vPD.dismiss();
			showErrorMsg((String) msg.obj);
		}
	};

	// 登陆校验线程
	final CheckRun checkrun = new CheckRun();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			// init runs now only if storage write access is already held; otherwise it runs later
			// from onPermissionsGranted.
			if (EasyPermissions.hasPermissions(this, perms)) {
				init();
			} else {
				// Request code 0. The result comes back through onRequestPermissionsResult into
				// the EasyPermissions callbacks at the end of the class.
				EasyPermissions.requestPermissions(this, "必要的权限", 0, perms);
			}
		} catch (Exception e) {
			ToastUtil.showToast(this, "手机存储访问权限未启用！");
		}
	}

	private void init() throws Exception {
		// The language defaults to simpchn when none was saved, and it is applied before any view
		// text is built.
		String language_code = getSharedPref().getString("LANGUAGE_CODE",
				"simpchn");
		String language_name = getSharedPref().getString("LANGUAGE_NAME",
				"简体中文");
		MLanguageVO mLanguageVO = new MLanguageVO();
		mLanguageVO.setCode(language_code);
		mLanguageVO.setName(language_name);
		PubTools.setLanguage(this, mLanguageVO);
		// The background step does no work and returns "S". The task serves to show the connection
		// progress dialog and then build the UI on the main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(LoginActivity.this, "",
						getString(R.string.connection), true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				return "S";
			}

			@Override
			protected void onPostExecute(String result) {
				vPD.dismiss();
				if (!"S".equals(result)) {
					ToastUtil.showToast(LoginActivity.this, result);
				}
				try {
					// Order matters: initUI looks up loginBtn and loginDate, initEventListener
					// attaches listeners to them, and initSelfData fills loginDate. The database
					// is opened last.
					initBaseUI();
					initUI();
					initEventListener();
					initSelfData();
					initDataBase();
				} catch (Exception e) {
					ToastUtil.showToast(LoginActivity.this,
							PubTools.dealException(e));
				}
			}
		}.execute();
	}

	protected void initUI() {
		loginBtn = (Button) findViewById(R.id.login);
		loginDate = (EditText) findViewById(R.id.logindate);

		// The logo is fetched from the configured server URL with disk caching off, so a changed
		// image appears on the next load. The launcher icon is shown if loading fails.
		String urlString = ClientEnvironment.getInstance().getUrl()
				+ "/appimg/login_logo.png";
		Glide.with(this).load(urlString)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.error(R.drawable.ic_launcher)
				.into((ImageView) findViewById(R.id.login_logo));
	}

	/**
	 * Fills the spinner with plain string items using the platform's stock spinner and dropdown
	 * layouts.
	 */
	protected void initComBox(int id, String[] items) {

		Spinner spin = (Spinner) findViewById(id);

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(aa);

	}

	protected void initSelfData() throws Exception {
		// initSetting runs first so ClientEnvironment has the files directory and the saved
		// selection before accounts are set.
		initSetting();
		EditText username = ((EditText) findViewById(R.id.username));
		username.setText(getSharedPref().getString("USER_CODE", ""));
		String autologin = getSharedPref().getString("AUTO_LOGIN", "N");
		CheckBox autoLoginView = ((CheckBox) findViewById(R.id.autologin));
		// The saved AUTO_LOGIN flag is applied only while the box is unchecked, so a box that is
		// already checked stays checked.
		if (!autoLoginView.isChecked()) {
			if (autologin.equals("Y"))
				autoLoginView.setChecked(true);
			else
				autoLoginView.setChecked(false);
		}

		MAccountVO accountVO = new MAccountVO();
		String accountcode = getSharedPref().getString("ACCOUNT_CODE", "");
		String accountname = getSharedPref().getString("ACCOUNT_NAME", "");
		// No saved account code means offline mode: the account becomes the built-in OFFLINE
		// account and the offline flag is set.
		if (accountcode == null || accountcode.trim().length() == 0) {
			accountcode = "OFFLINE";
			accountname = "单机帐套";
			ClientEnvironment.getInstance().setOffline(true);
		}
		accountVO.setAccountcode(accountcode);
		accountVO.setAccountname(accountname);
		ClientEnvironment.getInstance().setAccount(accountVO);
		// When a real account was saved but the environment is already offline, both that account
		// and the OFFLINE account are offered. Otherwise the list holds only the current account.
		if (!accountcode.equals("OFFLINE")
				&& ClientEnvironment.getInstance().isOffline()) {

			MAccountVO offlineAccountVO = new MAccountVO();
			offlineAccountVO.setAccountcode("OFFLINE");
			offlineAccountVO.setAccountname("单机帐套");
			ClientEnvironment.getInstance().setAccounts(
					new MAccountVO[] { accountVO, offlineAccountVO });
			ClientEnvironment.getInstance().setOffline(true);
		} else {
			ClientEnvironment.getInstance().setAccounts(
					new MAccountVO[] { accountVO });

		}

		// Shows the date held in dateAndTime, which is set when the activity is constructed, in
		// yyyy-MM-dd form.
		loginDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(dateAndTime
				.getTime()));
		// TYPE_NULL keeps the soft keyboard away, so the field changes only through the date
		// picker opened by its click listener.
		loginDate.setInputType(InputType.TYPE_NULL);
		getStatusView().setTextColor(getResources().getColor(R.color.theme_color));

		// Re-reads the saved language name, with the same default as init, for the language label
		// when the layout has one.
		String language_code = getSharedPref().getString("LANGUAGE_CODE",
				"simpchn");
		String language_name = getSharedPref().getString("LANGUAGE_NAME",
				"简体中文");
		TextView languageView = ((TextView) findViewById(R.id.multilanguage));
		if (languageView != null)
			languageView.setText(language_name);

		// The account label falls back to the generic account string when no account name was
		// saved.
		if (findViewById(R.id.account) != null) {
			((TextView) findViewById(R.id.account)).setText(getSharedPref()
					.getString("ACCOUNT_NAME",
							getResources().getString(R.string.account)));
		}

	}

	private void initEventListener() {

		// The login button, date field, clear button and auto-login box are used without a null
		// check. Views further down may be absent from the layout, so each is checked first.
		loginBtn.setOnClickListener(this);

		loginDate.setOnClickListener(this);
		findViewById(R.id.clearuser).setOnClickListener(this);
		findViewById(R.id.autologin).setOnClickListener(this);

		if (findViewById(R.id.multilanguage) != null)
			findViewById(R.id.multilanguage).setOnClickListener(this);
		if (findViewById(R.id.setting) != null)
			findViewById(R.id.setting).setOnClickListener(this);
		if (findViewById(R.id.account) != null)
			findViewById(R.id.account).setOnClickListener(this);
		if (findViewById(R.id.groupregister) != null)
			findViewById(R.id.groupregister).setOnClickListener(this);
		if (findViewById(R.id.getcheckcode) != null)
			findViewById(R.id.getcheckcode).setOnClickListener(this);
		if (findViewById(R.id.pwdlogin) != null)
			findViewById(R.id.pwdlogin).setOnClickListener(this);
		if (findViewById(R.id.checkcodelogin) != null)
			findViewById(R.id.checkcodelogin).setOnClickListener(this);// 验证码登录
		if (findViewById(R.id.username) != null) {
			// The clear-username button is visible only while the username field has focus.
			findViewById(R.id.username).setOnFocusChangeListener(
					new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								findViewById(R.id.clearuser)
										.setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.clearuser).setVisibility(
										View.GONE);
							}
						}
					});
		}

	}

	private void initSetting() {
		// The saved selection index defaults to 1 when nothing was stored.
		int select = getSharedPref().getInt("select", 1);
		ClientEnvironment.getInstance().initSetting(
				getFilesDir().getAbsolutePath(), select);
	}

	private void initDataBase() throws Exception {
		// Asks the helper for a writable database so it is open before use; failures propagate to
		// the caller.
		getDataBaseHelper().getWritableDatabase();
	}

	@Override
	public void onClick(View v) {

		try {

			// Any exception from a handler, such as the empty-field checks in onGetCheckCode, is
			// caught below and shown as a toast.
			if (v.equals(loginBtn)) {
				onOk();
			} else if (v.equals(loginDate)) {
				onLoginDate();
			} else if (v.getId() == R.id.clearuser) {
				((EditText) findViewById(R.id.username)).setText(null);
			} else if (v.getId() == R.id.autologin) {
				CheckBox autoLoginView = ((CheckBox) findViewById(R.id.autologin));
				// Unchecking auto-login also deletes the saved USER_PASSWORD entry.
				if (autoLoginView != null && autoLoginView.isChecked()) {
					getSharedPref().edit().putString("AUTO_LOGIN", "Y")
							.commit();
				} else {
					getSharedPref().edit().putString("AUTO_LOGIN", "N")
							.commit();
					getSharedPref().edit().remove("USER_PASSWORD").commit();// 清空密码
				}
			} else if (v.getId() == R.id.groupregister) {
				// Opens organisation registration by class name.
				Intent intent = new Intent();
				intent.setClassName(this, OrgRegisterActivity.class.getName());
				startActivity(intent);
			} else if (v.getId() == R.id.multilanguage) {
				onMultilanguage();
			} else if (v.getId() == R.id.getcheckcode) {
				onGetCheckCode();
			} else if (v.getId() == R.id.pwdlogin) {
				onPwdLogin();
			} else if (v.getId() == R.id.checkcodelogin) {
				onCheckcodeLogin();
			} else if (v.getId() == R.id.setting) {
				onBoAddress();
			} else if (v.getId() == R.id.account) {
				onAccount();
			}

		} catch (Exception ex) {
			ToastUtil.showToast(this, PubTools.dealException(ex));
		}

	}

	protected void onAccount() {
		// Keeps the current environment account as the preselected entry, then fetches and shows
		// the account list.
		if (ClientEnvironment.getInstance().getAccount() != null)
			account = ClientEnvironment.getInstance().getAccount();
		try {
			checkConnection();
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}

	protected void onPwdLogin() throws Exception {
		// Posts to PHONE/PHONECODE with no payload. Only if the call succeeds does the form switch
		// to the password row and offer the check-code link.
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				String s = null;
				try {
					HttpClientUtil.post(null, "PHONE", "PHONECODE");
					s = "S";
				} catch (Exception e) {
					s = PubTools.dealException(e);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String s) {
				if (!"S".equals(s)) {
					ToastUtil.showToast(LoginActivity.this, s);
				} else {
					findViewById(R.id.linepwd).setVisibility(View.VISIBLE);
					findViewById(R.id.linegetcheckcode)
							.setVisibility(View.GONE);
					findViewById(R.id.linecheckcode).setVisibility(View.GONE);
					findViewById(R.id.checkcodelogin).setVisibility(
							View.VISIBLE);
					findViewById(R.id.pwdlogin).setVisibility(View.GONE);
				}
			}
		}.execute();

	}

	protected void onCheckcodeLogin() throws Exception {
		// Switches to check-code entry: it hides the password row, shows the phone and code rows,
		// and swaps which toggle link is visible.
		findViewById(R.id.linepwd).setVisibility(View.GONE);
		findViewById(R.id.linegetcheckcode).setVisibility(View.VISIBLE);
		findViewById(R.id.linecheckcode).setVisibility(View.VISIBLE);
		findViewById(R.id.checkcodelogin).setVisibility(View.GONE);
		findViewById(R.id.pwdlogin).setVisibility(View.VISIBLE);
	}

	protected void onGetCheckCode() throws Exception {

		final EditText username = ((EditText) findViewById(R.id.username));
		EditText phonenumber = ((EditText) findViewById(R.id.phonenumber));
		// Both checks throw, and onClick turns the message into a toast before any request is
		// made.
		if (BillTools.isNull(username.getText())) {
			throw new Exception("用户名不能为空！");
		}
		if (BillTools.isNull(phonenumber.getText())) {
			throw new Exception("手机号不能为空！");
		}

		final MUserVO userVO = new MUserVO();
		userVO.setUsercode(username.getText().toString());
		// The phone number travels in the user VO's def5 field.
		userVO.setDef5(phonenumber.getText().toString());
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(LoginActivity.this, "",
						getString(R.string.querying), true, false);
			}

			@Override
			protected String doInBackground(String... params) {
				String s = null;
				try {
					HttpClientUtil.post(userVO, "PHONE", "GETCHECKCODE");
					s = "S";
				} catch (Exception e) {
					s = PubTools.dealException(e);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String s) {
				vPD.dismiss();
				if (!"S".equals(s)) {
					ToastUtil.showToast(LoginActivity.this, s);
				} else {
					ToastUtil.showToast(LoginActivity.this, "验证码发送成功");

				}
			}
		}.execute();
	}

	protected void onMultilanguage() {
		// Fetches the server's language list in the background, then offers it as a single-choice
		// dialog.
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(LoginActivity.this, "",
						getString(R.string.querying), true, false);
			}

			@Override
			protected String doInBackground(String... params) {
				String s = null;
				try {
					languageListVO = (MLanguageListVO) HttpClientUtil.post(
							null, "APP", "LANGUAGE");
					s = "S";
				} catch (Exception e) {
					s = PubTools.dealException(e);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String s) {
				vPD.dismiss();
				if (!"S".equals(s)) {
					ToastUtil.showToast(LoginActivity.this, s);
				} else if (languageListVO != null) {
					// Preselects the entry whose code equals the current language code. For codes
					// [simpchn, english] with english current, index becomes 1; it stays 0 when
					// nothing matches.
					int index = 0;
					String[] itmes = new String[languageListVO.getLanguageVOs().length];
					for (int i = 0; i < languageListVO.getLanguageVOs().length; i++) {
						itmes[i] = languageListVO.getLanguageVOs()[i].getName();
						if (languageListVO.getLanguageVOs()[i].getCode()
								.equals(ClientEnvironment.getInstance()
										.getLangCode()))
							index = i;
					}
					AlertDialog dialog = new AlertDialog.Builder(
							LoginActivity.this, R.style.MyDialog2)
							.setTitle(R.string.languageselect)
							.setSingleChoiceItems(itmes, index,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Applying a language also updates the label and
											// clears VOTableCache, so table data cached under the
											// old language is dropped.
											dialog.dismiss();
											PubTools.setLanguage(
													LoginActivity.this,
													languageListVO
															.getLanguageVOs()[which]);
											TextView langView = ((TextView) findViewById(R.id.multilanguage));
											if (langView != null) {
												langView.setText(languageListVO
														.getLanguageVOs()[which]
														.getName());
											}
											VOTableCache.clear();
										}
									}).create();
					dialog.show();
				}
			}
		}.execute();

	}

	protected void onLoginDate() {
		// The picker opens on the last chosen date and reports back through onDateSet, since this
		// activity is the listener.
		new DatePickerDialog(this, this, dateAndTime.get(Calendar.YEAR),
				dateAndTime.get(Calendar.MONTH),
				dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
	}

	// 鉴权
	protected boolean checkonOk() throws Exception {
		// Runs on the CheckRun thread, so it may block on the network call below. Every failure is
		// thrown for CheckRun to report.
		EditText username = ((EditText) findViewById(R.id.username));
		EditText password = ((EditText) findViewById(R.id.password));
		EditText checkcode = ((EditText) findViewById(R.id.checkcode));
		CheckBox autoLoginView = ((CheckBox) findViewById(R.id.autologin));

		String uvalue = username.getText().toString();
		String pvalue = password.getText().toString();
		String ccvalue = checkcode.getText().toString();

		MUserVO loginUserVO = new MUserVO();
		loginUserVO.setUsercode(uvalue);
		loginUserVO.setPassword(pvalue);
		// The check code travels in def11, alongside the password, in the same LOGIN request.
		loginUserVO.setDef11(ccvalue);
		MLoginInfoVO loginInfoVO = (MLoginInfoVO) HttpClientUtil.post(
				loginUserVO, "USER", "LOGIN");
		MUserVO userVO = loginInfoVO.getUserVO();

		// A reply without a user, or without any organisation, aborts the login with a message.
		if (userVO == null)
			throw new Exception("用户不存在");

		MOrgVO[] corpVOs = loginInfoVO.getOrgVOs();
		if (corpVOs == null || corpVOs.length == 0)
			throw new Exception("根据当前用户未获取有权限的公司！");

		String oldUser = getSharedPref().getString("USER_CODE", "");
		String oldCorp = getSharedPref().getString("CORP_PK", "");

		// The organisation index defaults to the first entry. When the same user logs in again,
		// the previously saved org is reused: for orgs [A, B, C] with saved CORP_PK equal to B, p
		// becomes 1.
		int p = 0;

		if (oldUser.equals(userVO.getUsercode())) {
			for (int i = 0; i < corpVOs.length; i++) {
				if (corpVOs[i].getPk_org().equals(oldCorp)) {
					p = i;
					break;
				}
			}
		}

		// Fills the shared environment with the chosen org, the login date and the user before the
		// login info and maps are saved.
		ClientEnvironment.getInstance().setOrgVOs(corpVOs);
		ClientEnvironment.getInstance().setOrgVO(corpVOs[p]);
		ClientEnvironment.getInstance().setDate(dlogindate);
		ClientEnvironment.getInstance().setPk_org(corpVOs[p].getPk_org());
		ClientEnvironment.getInstance().setUserVO(userVO);

		PubTools.saveLoginInfo(loginInfoVO);

		PubTools.setProductVO(loginInfoVO.getProductVO());

		PubTools.setModuleMap(loginInfoVO.getModuleVOMap());
		PubTools.setMenuMap(loginInfoVO.getMenuVOMap());
		PubTools.setFuncMap(loginInfoVO.getFuncVOMap());
		PubTools.setMsgCountVO(loginInfoVO.getMsgCountVO());

		// Each preference is committed separately. CORP_PK and the account values come from the
		// environment fields set above.
		getSharedPref().edit().putString("USER_CODE", userVO.getUsercode())
				.commit();
		getSharedPref().edit().putString("USER_NAME", userVO.getUsername())
				.commit();
		getSharedPref().edit().putString("USER_PK", userVO.getCuserid())
				.commit();
		getSharedPref().edit()
				.putString("CORP_PK", ClientEnvironment.getInstance().getPk_org())
				.commit();
		getSharedPref()
				.edit()
				.putString("ACCOUNT_CODE",
						ClientEnvironment.getInstance().getAccount()
								.getAccountcode()).commit();
		getSharedPref()
				.edit()
				.putString("ACCOUNT_NAME",
						ClientEnvironment.getInstance().getAccount()
								.getAccountname()).commit();
		// The password stored is the one returned in the server's user VO, and it is stored only
		// when auto-login is checked.
		if (autoLoginView != null && autoLoginView.isChecked()) {
			getSharedPref().edit().putString("AUTO_LOGIN", "Y").commit();
			getSharedPref().edit()
					.putString("USER_PASSWORD", userVO.getPassword()).commit();
		} else {
			getSharedPref().edit().putString("AUTO_LOGIN", "N").commit();
		}
		// Every failure throws, so whenever this method returns, it returns true.
		return true;
	}

	protected void onOk() throws Exception {

		// Login is refused with a toast until a non-blank account code is selected.
		if (ClientEnvironment.getInstance().getAccount() == null
				|| ClientEnvironment.getInstance().getAccount().getAccountcode() == null
				|| ClientEnvironment.getInstance().getAccount()
						.getAccountcode().trim().length() == 0) {
			ToastUtil.showToast(this, "请选择帐套！");
			return;
		}
		checkUpdate();
	}

	protected void loginProc() {
		// checkHandler and showErrorMsg dismiss this progress dialog when the worker reports.
		Thread checkthread = new Thread(checkrun);
		checkthread.start();
		vPD = PubTools.show(this, "", getString(R.string.logining), true, false);
	}

	/**
	 * The alert shows the text stored in checkrun; msg only decides whether an alert appears. The
	 * progress dialog is dismissed either way.
	 */
	protected void showErrorMsg(String msg) {

		if (msg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error));
			builder.setPositiveButton(getString(R.string.confirm), null);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(checkrun.getErrorMsg());
			builder.show();
		}
		vPD.dismiss();
	}

	/**
	 * Same alert as showErrorMsg, but with the given text and without touching the progress
	 * dialog.
	 */
	protected void showHintMsg(String msg) {

		if (msg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setPositiveButton("确定", null);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(msg);
			builder.show();
		}

	}

	private void startAccountCorpActivity() {
		boolean isstartMain = true;

		Intent intent = new Intent();
		EditText username = ((EditText) findViewById(R.id.username));
		// Passes the displayed login date and the username to the next screen as extras.
		intent.putExtra("logindate", loginDate.getText().toString());
		intent.putExtra("username", username.getText().toString());

		if (ClientEnvironment.getInstance().isOffline()) {
			isstartMain = true;
		}

		// When isstartMain holds, MainActivity opens with an empty account and the group label as
		// corp. The login screen is finished in both branches, so back does not return to it.
		if (isstartMain) {
			intent.putExtra("account", "");
			intent.putExtra("corp", getString(R.string.group));
			startMainActivity(intent);
		} else {
			intent.setClass(this, AccountCorpActivity.class);
			startActivity(intent);
		}
		finish();
	}

	private void startMainActivity(Intent intent) {
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	protected void onQuit() {
		this.finish();
	}

	/**
	 * 日期选择
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored
		// unchanged. Picking the third month gives monthOfYear 2, and the text shows 03 as the
		// month.
		dateAndTime.set(Calendar.YEAR, year);
		dateAndTime.set(Calendar.MONTH, monthOfYear);
		dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		loginDate.setText(new SimpleDateFormat("yyyy-MM-dd")
				.format(dateAndTime.getTime()));
		// This is the only place that sets the date handed to the environment at login.
		dlogindate = dateAndTime.getTime();
	}

	/**
	 * Worker for one login attempt. flag starts at 0 and ends at 1 on success or -1 on failure,
	 * and errorMsg holds the handled exception text.
	 */
	class CheckRun implements Runnable {
		int flag = 0;
		String errorMsg = null;

		@Override
		public void run() {
			try {
				// Records the device's IP and Wi-Fi MAC address in the environment before
				// authenticating.
				ClientEnvironment.getInstance().setLocalIP(getLocalIP());
				ClientEnvironment.getInstance().setLocalMac(
						getLocalMacAddress());

				initDataBase();
				boolean checkflag = checkonOk();
				if (checkflag) {
					flag = 1;
				} else {
					flag = -1;
				}
			} catch (Exception ex) {

				// On failure, the error text is sent to checkHandler, which closes the progress
				// dialog and shows the text.
				flag = -1;
				errorMsg = PubTools.dealException(ex);
				Message msg = checkHandler.obtainMessage();
				msg.obj = getErrorMsg();
				checkHandler.removeCallbacks(checkrun);
				checkHandler.sendMessage(msg);

			}

			// On success, a message with a null obj closes the progress dialog without an alert,
			// and then the next screen is started.
			if (getFlag() == 1) {
				Message msg = checkHandler.obtainMessage();
				errorMsg = null;
				msg.obj = getErrorMsg();
				checkHandler.removeCallbacks(checkrun);
				checkHandler.sendMessage(msg);
				startAccountCorpActivity();
			}

		}

		public int getFlag() {
			return flag;
		}

		public String getErrorMsg() {
			return errorMsg;
		}

	}

	@Override
	protected View createContentView() throws Exception {
		// The root layout is inflated without a parent.
		return inflater.inflate(R.layout.login_app, null);
	}

	@Override
	protected void setTopView() throws Exception {
		getHeaderView().setBackgroundResource(R.color.theme_title_color);
		// The header's left button, labelled with the settings string, opens the same settings
		// dialog as the setting view.
		getHeaderView().setLeftButton(new int[]{R.drawable.tran_top_btn,R.drawable.tran_top_btn}, getResources().getString(R.string.setting), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBoAddress();
			}
		}, R.color.black);

	}

	/**
	 * Popup menu with address, cache-clearing and registration entries. Constructing it also shows
	 * it below the anchor.
	 */
	class SettingPopu extends PopupWindow implements View.OnClickListener {

		public SettingPopu(RelativeLayout view, View anchor, Context context) {
			super(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			view.findViewById(R.id.address).setOnClickListener(this);
			view.findViewById(R.id.undbinstall).setOnClickListener(this);
			view.findViewById(R.id.register).setOnClickListener(this);
			// An empty background drawable, together with outside touch enabled, lets a tap
			// outside close the popup.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setOutsideTouchable(true);
			this.update();
			this.showAsDropDown(anchor, 0, 0);
		}

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.address) {
				onBoAddress();
			} else if (v.getId() == R.id.undbinstall) {

				// Cache clearing needs online mode and a selected account. If either is missing, a
				// toast is shown and nothing is cleared.
				if (ClientEnvironment.getInstance().isOffline()) {
					Toast.makeText(LoginActivity.this, "离线模式，不能清理缓存！",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (ClientEnvironment.getInstance().getAccount() == null
						|| ClientEnvironment.getInstance().getAccount()
								.getAccountcode() == null
						|| ClientEnvironment.getInstance().getAccount()
								.getAccountcode().trim().length() == 0) {
					Toast.makeText(LoginActivity.this, "未选择帐套，无法清理！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				getDataBaseHelper().clear();
				Toast.makeText(LoginActivity.this, "缓存清理完成！",
						Toast.LENGTH_SHORT).show();
			} else if (v.getId() == R.id.register) {
				String title = "用户注册";
				if (ClientEnvironment.getInstance().isOffline())
					title = title + "-离线";
				// The register dialog's buttons set the dialog's private mShowing field by
				// reflection to control whether a click closes the dialog.
				final RegisterView regiserView = new RegisterView(
						LoginActivity.this);
				AlertDialog d = new AlertDialog.Builder(LoginActivity.this)
						.setView(regiserView)
						.setTitle(title)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {

										try {
											regiserView.register();
											// After a successful register, mShowing is set to true
											// so the automatic dismiss after the click closes the
											// dialog.
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											Toast.makeText(LoginActivity.this,
													PubTools.dealException(e),
													Toast.LENGTH_SHORT).show();
											// On failure, mShowing is set to false so the dismiss
											// that follows the click skips the dialog and it stays
											// open for correction. A failed reflection lookup is
											// only logged.
											try {
												Field field = dialog
														.getClass()
														.getSuperclass()
														.getDeclaredField(
																"mShowing");
												field.setAccessible(true);
												field.set(dialog, false);
											} catch (Exception e1) {
												Log.e("co", e1.toString());
											}
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// Cancel sets mShowing back to true so the dialog can
											// close, even after a failed register left it false.
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											Log.e("co", e.toString());
										}
									}
								}).create();
				d.show();
			}
			// The popup closes after every click except the two early returns above.
			dismiss();
		}
	}

	protected void onBoAddress() {
		// Settings view shown inside a dialog. Confirm saves the settings, refetches the accounts
		// and reloads the logo, in that order.
		final SettingActivity settingView = new SettingActivity(this);
		AlertDialog address = new AlertDialog.Builder(this, R.style.MyDialog2)
				.setView(settingView)
				.setTitle(getResources().getString(R.string.setting))
				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// If settingView.onOk throws, neither the connection check nor the
								// logo reload runs; the error is shown as a toast.
								try {
									settingView.onOk();
									checkConnection();
									reloadLogo();
								} catch (Exception e) {
									Toast.makeText(LoginActivity.this,
											PubTools.dealException(e),
											Toast.LENGTH_SHORT).show();
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		address.show();
	}

	protected void reloadLogo() {
		// Downloads both logo images in the background and ignores failures. It then shows the
		// saved login logo, or hides the view when the logo could not be read.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String urlString = ClientEnvironment.getInstance().getUrl()
						+ "/appimg/login_logo.png";
				String urlString2 = ClientEnvironment.getInstance().getUrl()
						+ "/appimg/logo.png";
				try {
					PubTools.downLoadFile(getBaseContext(), urlString, true);
					PubTools.downLoadFile(getBaseContext(), urlString2, true);
				} catch (Exception e) {

				}
				return null;
			}

			protected void onPostExecute(Void result) {
				try {
					Bitmap bitmap = PubTools.getBitMap(getBaseContext(),
							"login_logo.png", false);
					if (bitmap != null) {
						((ImageView) findViewById(R.id.login_logo))
								.setImageBitmap(bitmap);
						findViewById(R.id.login_logo).setVisibility(
								View.VISIBLE);
					} else {
						findViewById(R.id.login_logo).setVisibility(View.GONE);
					}
				} catch (Exception e) {
					ToastUtil.showToast(LoginActivity.this,
							PubTools.dealException(e));
				}
			}
		}.execute();
	}

	/**
	 * onOk reaches loginProc only through this method, which starts the login thread directly.
	 */
	protected void checkUpdate() {
		loginProc();
	}

	private void showUpdateDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("发现新版本， 点击更新！");
		alert.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(LoginActivity.this, DownApk.class);
				String ip = ClientEnvironment.getInstance().getServerIP();
				String port = "" + ClientEnvironment.getInstance().getServerPort();
				String urlstr = "http://" + ip + ":" + port + "/mobileapp.apk";
				intent.putExtra("url", urlstr);
				startService(intent);
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), null).create().show();
	}

	public void checkConnection() throws Exception {
		// Offline, accounts are read from local storage and shown at once. Online, the account
		// list is queried in the background and saved before the selection dialog opens.
		if (ClientEnvironment.getInstance().isOffline()) {
			MAccountVO[] offlineAccountVO = PubTools.getAccount();
			ClientEnvironment.getInstance().setAccounts(offlineAccountVO);
			showAccount(ClientEnvironment.getInstance().getAccounts());
		} else {
			new AsyncTask<Void, Void, Object>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					vPD = PubTools.show(LoginActivity.this, "",
							getString(R.string.querying), true, false);
				}

				@Override
				protected Object doInBackground(Void... params) {
					// Account and user are cleared during the query, and the previous account is
					// restored if anything fails, so a failed check keeps the old selection.
					MAccountVO oldAccount = ClientEnvironment.getInstance().getAccount();
					ClientEnvironment.getInstance().setAccount(null);
					ClientEnvironment.getInstance().setUserVO(null);
					Object o = null;
					try {
						// With https, the server certificate is downloaded first, before the keys
						// are initialised and the query is sent.
						if (ClientEnvironment.getInstance().getProtocol()
								.equals("https")) {
							String url = ClientEnvironment.getInstance()
									.getUrl() + "/appimg/server.crt";
							PubTools.downLoadFile(url, "ssl", true);
						}

						PubTools.initRSAKey();// 初始化秘钥

						MAccountListVO accountList = (MAccountListVO) HttpClientUtil
								.post(null, "ACCOUNT", "QUERY");
						MAccountVO[] account = accountList.getAccountVOs();
						o = account;
					} catch (Exception e) {
						ClientEnvironment.getInstance().setAccount(oldAccount);
						o = PubTools.dealException(e);
					}
					return o;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					vPD.dismiss();
					// The background result is either the account array or an error string.
					// Anything else, including null, ends in a toast that includes the result.
					if (result == null || !(result instanceof MAccountVO[])) {
						Toast.makeText(LoginActivity.this,
								"未获取帐套信息" + result, Toast.LENGTH_SHORT)
								.show();
					} else {
						try {
							// A failed save is reported, but the selection dialog still opens.
							PubTools.saveAccount((MAccountVO[]) result);
						} catch (Exception e) {
							ToastUtil.showToast(LoginActivity.this,
									PubTools.dealException(e));
						}
						showAccount((MAccountVO[]) result);
					}
				}
			}.execute();
		}
	}

	protected void showAccount(final MAccountVO[] accounts) {
		// A null or empty list shows nothing.
		if (accounts != null && accounts.length > 0) {
			int index = 0;
			String[] items = new String[accounts.length];
			// The current account's code is matched against the list: with codes [A, B, OFFLINE]
			// and B current, index is 1. With no current account, the first entry is used. An
			// unmatched code falls back to 0, and with repeated codes the last match wins.
			if (account == null)
				account = accounts[0];
			String current_account = account.getAccountcode();

			for (int i = 0; i < items.length; i++) {
				items[i] = accounts[i].getAccountname();
				if (accounts[i].getAccountcode().equals(current_account)) {
					index = i;
				}
			}

			// The preselected account is applied before the dialog shows, so cancelling still
			// leaves it as the environment account.
			account = accounts[index];
			ClientEnvironment.getInstance().setAccount(account);
			if (account.getAccountcode().equals("OFFLINE")) {
				ClientEnvironment.getInstance().setOffline(true);
			}
			AlertDialog d = new AlertDialog.Builder(this, R.style.MyDialog2)
					.setTitle(R.string.selectaccount)
					.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Radio clicks change only the highlighted account; nothing is stored
							// until confirm.
							account = accounts[which];
						}
					})
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Confirm stores the choice in the environment and in preferences,
							// switches to offline for OFFLINE, updates the label and opens the
							// database again.
							ClientEnvironment.getInstance().setAccount(account);

							getSharedPref()
									.edit()
									.putString("ACCOUNT_CODE",
											account.getAccountcode()).commit();
							getSharedPref()
									.edit()
									.putString("ACCOUNT_NAME",
											account.getAccountname()).commit();

							if (account.getAccountcode().equals("OFFLINE")) {
								ClientEnvironment.getInstance().setOffline(true);
							}

							if (findViewById(R.id.account) != null) {
								((TextView) findViewById(R.id.account))
										.setText(account.getAccountname());
							}
							try {
								initDataBase();
							} catch (Exception e) {
								ToastUtil.showToast(LoginActivity.this,
										PubTools.dealException(e));
							}

						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			d.show();
		}

	}

	public String getLocalMacAddress() {
		// Returns whatever MAC address the Wi-Fi connection info reports.
		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	public String getLocalIP() {
		String s = null;
		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		// With Wi-Fi enabled, the address comes from WifiInfo as an int with the first octet in
		// the low byte: 0x0101A8C0 yields 192.168.1.1. A zero address leaves the result null. With
		// Wi-Fi off, the network interfaces are scanned instead.
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo info = wifi.getConnectionInfo();
			int ipAddress = info.getIpAddress();
			if (ipAddress != 0) {
				s = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
						+ ((ipAddress >> 16) & 0xFF) + "."
						+ (ipAddress >> 24 & 0xFF);
			}
		} else {
			s = getHostIp();
		}
		return s;
	}

	public String getHostIp() {
		try {

			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}

		} catch (Exception e) {
			Log.e("co", e.toString());
		}
		return "127.0.0.1";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwards the grant results to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
				grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.i("Loginactivity", "获取成功的权限" + perms);
		try {
			// Setup proceeds only if storage write access is among the granted permissions;
			// otherwise a toast says it is required.
			if (!perms.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
				throw new Exception("必须开启存储权限！");
			}
			init();
		} catch (Exception e) {
			ToastUtil.showToast(LoginActivity.this, PubTools.dealException(e));
		}

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// On denial, only a log entry is written and setup does not run.
		Log.i("Loginactivity", "获取失败的权限" + perms);
	}

}
