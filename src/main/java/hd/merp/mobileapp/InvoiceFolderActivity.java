/*
 * Screen for creating an invoice folder. The name field is prefilled with the current date and
 * time. Saving checks that the name is not empty, then posts a FPpjVO to the FPBD service in the
 * background behind a progress dialog. On success it returns RESULT_OK to the caller and closes;
 * on failure it shows the error message.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.CODateFormat;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MenuVO;

import java.util.Date;

import nc.vo.muap.fpbd02.FPpjVO;

/**
 * 新增发票夹
 * */
public class InvoiceFolderActivity extends BaseActivity2 {

	protected Dialog vPD;
	private MenuVO menuVO = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBaseUI();

		if (getIntent() != null) {
			String title = getIntent().getStringExtra("title");
			getTitleView().setText(title);
			getTitleView().setTextColor(Color.WHITE);
			// The menu passed by the caller is kept but is not used by the save.
			menuVO = (MenuVO) getIntent().getSerializableExtra("menuVO");
		}

		// 默认以当前时间填充发票夹名称
		EditText fpj_date = (EditText) findViewById(R.id.fpj_text);
		// The default name is a timestamp such as "2000-01-31 14:05:09", so the user can save
		// without typing a name.
		CODateFormat dateF = new CODateFormat("yyyy-MM-dd HH:mm:ss");
		fpj_date.setText(dateF.format(new Date()));

	}

	@Override
	protected void initEventListener() throws Exception {
		super.initEventListener();
		findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	protected View createContentView() throws Exception {
		return getLayoutInflater().inflate(R.layout.invoicefolder, null);
	}

	@Override
	protected int getContentViewID() {

		return R.layout.fpyz_base_activity;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.save:
			onSave();
			break;

		default:
			break;
		}
	}

	protected void onSave() {

		String name = ((EditText) findViewById(R.id.fpj_text)).getText()
				.toString();
		// An empty name stops the save with a prompt and no request is sent.
		if (BillTools.isNull(name)) {// 填写发票夹名称
			ToastUtil.showToast(this, "请填写发票夹名称");
		} else {

			new AsyncTask<String, Void, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Non-cancelable progress dialog; onPostExecute closes it on both success and
					// failure.
					vPD = PubTools.show(InvoiceFolderActivity.this, "",
							"正在保存", true, false);
				}

				@Override
				protected String doInBackground(String... params) {
					try {
						FPpjVO fPpjVO = new FPpjVO();
						fPpjVO.setName(name);
						// The note field carries the current user's id and pk_org carries the
						// client's organisation.
						fPpjVO.setNote(ClientEnvironment.getInstance()
								.getUserID());
						fPpjVO.setPk_org(ClientEnvironment.getInstance()
								.getPk_org());

						HttpClientUtil.post(fPpjVO, "FPBD", "ADD");
						// "S" marks success; any exception is turned into a readable message by
						// PubTools.dealException and returned instead.
						return "S";
					} catch (Exception e) {
						Log.e("co", e.toString());
						return PubTools.dealException(e);
					}
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					vPD.dismiss();
					if (result.equals("S")) {
						ToastUtil.showToast(InvoiceFolderActivity.this, "保存成功");
						// RESULT_OK lets the calling screen know a folder was added before this
						// one finishes.
						InvoiceFolderActivity.this.setResult(RESULT_OK);
						InvoiceFolderActivity.this.finish();

					} else {
						ToastUtil.showToastLong(InvoiceFolderActivity.this,
								result);
					}
				}
			}.execute(name);
		}
	}
}
