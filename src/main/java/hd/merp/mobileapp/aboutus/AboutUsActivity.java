/*
 * Shows an about screen with a title, the installed version name and tappable rows that open a
 * website, the phone dialer, a download page, a privacy policy page or a version check. onCreate
 * sets up the base UI and then initView, which binds every row to this activity's onClick; onClick
 * then dispatches on the view id. checkUpdate reads the local versionCode and posts it from a
 * background task to the app cloud service. The task hands its outcome to the UI thread as one
 * string: "S/" plus a URL, "F", or an error message.
 */
package hd.merp.mobileapp.aboutus;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.WebViewActivity;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.CheckVersionVO;

public class AboutUsActivity extends BaseActivity2 implements
		View.OnClickListener {
	private RelativeLayout rl_wechat, rl_website, rl_phone, rl_privatepolicy, rl_score;
	private TextView tv_wechat, tv_website, tv_phone;

	@Override
	protected View createContentView() throws Exception {
		return inflater.inflate(R.layout.activity_aboutus, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBaseUI();
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.about);

		
		initView();
	}

	private void initView() {
		rl_wechat = (RelativeLayout) findViewById(R.id.rl_wechat);
		rl_website = (RelativeLayout) findViewById(R.id.rl_website);
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		rl_privatepolicy = (RelativeLayout) findViewById(R.id.rl_privatepolicy);
		rl_score = (RelativeLayout) findViewById(R.id.rl_score);
		tv_wechat = (TextView) findViewById(R.id.tv_wechat);
		tv_website = (TextView) findViewById(R.id.tv_website);
		tv_phone = (TextView) findViewById(R.id.tv_phone);

		rl_wechat.setOnClickListener(this);
		rl_website.setOnClickListener(this);
		rl_phone.setOnClickListener(this);
		// The check-version row is looked up only to attach the listener; onClick tells it apart
		// by its id, so no field is kept.
		findViewById(R.id.rl_checkversion).setOnClickListener(this);
		rl_privatepolicy.setOnClickListener(this);
		rl_score.setOnClickListener(this);

		String version;
		// If the package lookup fails, only a toast is shown and the version text keeps whatever
		// the layout holds.
		try {
			PackageInfo packageInfo = getApplication()
					.getApplicationContext().getPackageManager().getPackageInfo(
							getPackageName(), 0);
			version = packageInfo.versionName;
			TextView tv_version = (TextView) findViewById(R.id.tv_version);
			tv_version.setText(version);
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		
		}
	}

	@Override
	public void onClick(View v) {
		 if (v.getId() == R.id.img_title_back) {  
			onBoBack();
		} else if (v.getId() == R.id.rl_wechat) {
			return;
		} else if (v.getId() == R.id.rl_website) {

			String link = tv_website.getText().toString().trim();
			String url = "http://" + link;
			Uri u = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, u);
			startActivity(intent);
		} else if (v.getId() == R.id.rl_score) {

			String link = getString(R.string.downloadurl);
			String url = link;
			Uri u = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, u);
			startActivity(intent);
		} else if (v.getId() == R.id.rl_phone) {
			String phone = tv_phone.getText().toString().trim();
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call
			// itself.
			Intent intent01 = new Intent(Intent.ACTION_DIAL);
			intent01.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri data = Uri.parse("tel:" + phone);
			intent01.setData(data);
			startActivity(intent01);
		} else if (v.getId() == R.id.rl_checkversion) {
			checkUpdate();
		} else if (v.getId() == R.id.rl_privatepolicy) {
            // The privacy policy page opens in the app's own WebViewActivity, which receives its
            // title and address as the "title" and "URL" extras.
            Intent loginIntent = new Intent(this, WebViewActivity.class);
            loginIntent.putExtra("title", "隐私政策"); // 设置WebView標題
            loginIntent.putExtra("URL", "http://203.0.113.10:8095/privatepolicy.html");
            startActivity(loginIntent);
		}
	}

	protected void checkUpdate() {

		// The check is refused with a toast unless the current user's def2 has a value; the same
		// value is later sent as custkey.
		if (BillTools.isNull(ClientEnvironment.getInstance().getUserVO().getDef2())) {

			ToastUtil.showToast(this, getResources().getString(R.string.checkcustkey));
			return;
		}
		PackageInfo packageInfo = null;
		try {
			packageInfo = getApplication().getApplicationContext().getPackageManager().
					getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
// versionCode and the package string are captured in final locals so the anonymous task can read
// them off the UI thread.
final int	localVersion = packageInfo.versionCode;
		// Dots become underscores in the device type, e.g. package a.b.c is sent as
		// "ANDROID_a_b_c".
		final String pkg = getPackageName().replace( ".","_" );
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String s;
				try {
					CheckVersionVO versionVO = new CheckVersionVO();
					versionVO.setDevtype("ANDROID_" + pkg);
					versionVO.setVersioncode("" + localVersion);
					if (ClientEnvironment.getInstance().getUserVO() != null) {
						versionVO.setCustkey(ClientEnvironment.getInstance().getUserVO().getDef2());
					}
					CheckVersionVO vo = (CheckVersionVO) HttpClientUtil.post(ClientEnvironment.getInstance().getAppCloudUrl(), versionVO, "APP", "CHECKVERSION");
					// A null reply means no newer version ("F"); otherwise the download URL is
					// prefixed with "S/" so onPostExecute can tell it apart from an error text.
					s = vo == null ? "F" : "S/" + vo.getDownurl();
				} catch (Exception e) {
					s = PubTools.dealException(e);
				}

				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result.startsWith("S/")) {
					// substring(2) drops the "S/" marker and leaves only the download URL, which
					// is opened with ACTION_VIEW.
					String down_url = result.substring(2);
					Uri down_u = Uri.parse(down_url);
					Intent down_intent = new Intent(Intent.ACTION_VIEW, down_u);
					startActivity(down_intent);

				} else if ("F".equals(result)) {

					ToastUtil.showToast(AboutUsActivity.this, getResources().getString(R.string.lastversion));
				} else {
					// Any other result is the message produced by PubTools.dealException and is
					// shown as is.
					ToastUtil.showToast(AboutUsActivity.this, result);
				}
			}
		}.execute();
	}

}
