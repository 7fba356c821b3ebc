/*
 * Runs the account and company selection screen, which has OK and quit buttons. OK runs the check
 * hook, which returns true in this class, and then starts MainActivity. It passes on the username
 * and logindate extras it received, plus the text of the items selected in the account and corp
 * spinners. Subclasses can fill the spinners in initSelfData through initComBox and can veto OK by
 * overriding checkonOk.
 */
package hd.merp.mobileapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import hd.merp.muap.R;

/**
 * 选择账套设置
 */
public class AccountCorpActivity extends Activity implements View.OnClickListener {

	Button okBtn = null;
	Button quitBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any failure while building the screen is shown as a toast instead of crashing, and
			// the activity stays open with whatever was set up.
			init();
		} catch (Exception e) {
			Toast.makeText(AccountCorpActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void init() throws Exception {
		// The layout must be set first, because initEventListener looks up the buttons by id and
		// would get null without it.
		initUI();
		initEventListener();
		initSelfData();
	}

	private void initEventListener() {
		okBtn = (Button) this.findViewById(R.id.ok);
		quitBtn = (Button) this.findViewById(R.id.quit);
		okBtn.setOnClickListener(this);
		quitBtn.setOnClickListener(this);
	}

	private void initUI() {
		setContentView(R.layout.accountcorp);
	}

	/**
	 * Empty hook. It runs after the layout and listeners exist, so an override can look up
	 * spinners and fill them with initComBox.
	 */
	protected void initSelfData() throws Exception {
	}

	protected void initComBox(int id, String[] items) {
		Spinner spin = (Spinner) findViewById(id);
		// Each string becomes one spinner row, and the selected row's toString is what
		// startMainActivity forwards.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(aa);
	}

	@Override
	public void onClick(View v) {
		try {
			// The clicked view is compared with the two stored buttons, and clicks from any other
			// view do nothing.
			if (v.equals(okBtn)) {
				onOk();
			} else if (v.equals(quitBtn)) {
				onQuit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(AccountCorpActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 点击确定
	 * 
	 */
	protected void onOk() throws Exception {
		boolean flag = checkonOk();
		if (flag) {
			startMainActivity();
		}
	}

	protected void onQuit() {
		finish();
	}

	/**
	 * 提交前检查数据
	 * 
	 * @return 通过返回true,不通过返回false
	 */
	protected boolean checkonOk() throws Exception {

		return true;
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// If the launching intent lacks these extras, the values are null and are forwarded as
		// null.
		String usernameStr = this.getIntent().getStringExtra("username");
		String logindateStr = this.getIntent().getStringExtra("logindate");
		Spinner account = (Spinner) findViewById(R.id.account);
		Spinner corp = (Spinner) findViewById(R.id.corp);
		intent.putExtra("logindate", logindateStr);
		intent.putExtra("username", usernameStr);
		// getSelectedItem returns null for an empty spinner, so toString then throws a
		// NullPointerException, which onClick shows as a toast.
		intent.putExtra("account", account.getSelectedItem().toString());
		intent.putExtra("corp", corp.getSelectedItem().toString());
		startActivity(intent);
	}

}
