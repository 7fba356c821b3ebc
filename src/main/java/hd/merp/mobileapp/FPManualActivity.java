/*
 * Activity for entering an invoice's code, number, date, amount and check code by hand and posting
 * them to the server in the background. onCreate reads the MenuVO passed under "menuVO", sets up
 * the date field's ref pane and routes the confirm button to onClick. onBoConfirm reads the form
 * through getFPManualVO and stops at the first rule that fails, with a toast. Otherwise it runs an
 * AsyncTask that shows a progress dialog, posts the form under the menu's bill type with action
 * "FPMANUAL", returns any non-null reply to the caller as "headVO" with RESULT_OK, and finishes on
 * success.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.view.UIRefPane;
import hd.vo.muap.invoice.FPManualVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;

public class FPManualActivity extends BaseActivity2 {
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; it stays null until the first
	 * submission.
	 */
	protected Dialog vPD = null;// 对话框
	protected MenuVO curmenuVO = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() returns null when the launching intent has no extras, so this activity must
		// be started with the "menuVO" extra.
		this.curmenuVO = (MenuVO) this.getIntent().getExtras()
				.getSerializable("menuVO");
		this.initBaseUI();

		TextView vtitle = (TextView) findViewById(R.id.tv_title);
		vtitle.setText("手工识别");

		UIRefPane vrefPane = (UIRefPane) findViewById(R.id.item_component3);
		vrefPane.setRefNodeName("日历");
		BillItem item = new BillItem(this);
		item.setDatatype(3);
		vrefPane.setInputType(0);
		vrefPane.setBillItem(item);

		Button confirmBtn = (Button) findViewById(R.id.confirm);
		// The activity is the listener itself, and onClick picks the action by view id.
		confirmBtn.setOnClickListener(this);
	}

	@Override
	protected View createContentView() throws Exception {
		return this.getLayoutInflater().inflate(R.layout.fpmanual, null);
	}

	@Override
	public void onClick(View v) {
		// The base class sees every click first; only the confirm id leads to submission.
		super.onClick(v);
		if (v.getId() == R.id.confirm) {
			onBoConfirm();
		}
	}

	/**
	 * Builds a new VO from the five form fields on every call, so it always reflects what is on
	 * screen at that moment.
	 */
	protected FPManualVO getFPManualVO() {
		FPManualVO fpManualVO = new FPManualVO();

		TextView fpcodeView = (TextView) findViewById(R.id.item_component);
		fpManualVO.setFpcode(BillTools.getString(fpcodeView.getText()));

		TextView fpnoView = (TextView) findViewById(R.id.item_component2);
		fpManualVO.setFpno(BillTools.getString(fpnoView.getText()));

		TextView fpdateView = (TextView) findViewById(R.id.item_component3);
		fpManualVO.setFpdate(BillTools.getString(fpdateView.getText()));

		TextView fpmnyView = (TextView) findViewById(R.id.item_component4);
		fpManualVO.setFpmny(BillTools.getDouble(fpmnyView.getText()));

		TextView fpcheckcodeView = (TextView) findViewById(R.id.item_component5);
		fpManualVO.setFpcheckcode(BillTools.getString(fpcheckcodeView.getText()));

		return fpManualVO;
	}

	protected void onBoConfirm() {
		FPManualVO fpManualVO = getFPManualVO();
		// The checks run in order: code, number, date. The first empty field shows its toast and
		// returns, so each tap gives at most one message.
		if (BillTools.isNull(fpManualVO.getFpcode())) {
			ToastUtil.showToast(this, "发票代码不能为空！");
			return;
		}
		if (BillTools.isNull(fpManualVO.getFpno())) {
			ToastUtil.showToast(this, "发票号码不能为空！");
			return;
		}
		if (BillTools.isNull(fpManualVO.getFpdate())) {
			ToastUtil.showToast(this, "开票日期不能为空！");
			return;
		}
		// Either a check code or a non-zero amount must be given. An empty check code with amount
		// 0 or an unparsed amount is rejected; an empty check code with amount 120.5 passes.
		if (BillTools.isNull(fpManualVO.getFpcheckcode())) {
			if (fpManualVO.getFpmny() == null
					|| fpManualVO.getFpmny().doubleValue() == 0) {
				ToastUtil.showToast(this, "请输入金额或者校验码！");
				return;
			}
		}

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(FPManualActivity.this, "", "正在手工识别",
						true, false);
			}

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					// The form is read again on the worker thread instead of reusing fpManualVO,
					// so the posted values are those in the fields when the task runs.
					Serializable result = (Serializable) HttpClientUtil.post(
							getFPManualVO(), curmenuVO.getPk_billtype(),
							"FPMANUAL");
					if (result != null) {
						Intent intent = new Intent();
						intent.putExtra("headVO", result);
						// The result is set only for a non-null reply; a null reply still counts
						// as success below but leaves the caller's result unset.
						setResult(RESULT_OK, intent);
					}
					// "S/" is the success marker checked in onPostExecute; on failure the text
					// from dealException is returned and shown as the toast.
					return "S/";
				} catch (Exception e) {
					Log.e("co", e.toString());
					return PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				vPD.dismiss();
				if (result != null
						&& result.startsWith("S/")) {
					ToastUtil.showToast(FPManualActivity.this, "识别成功");
					// Finishing hands the result set in doInBackground back to the launching
					// screen.
					FPManualActivity.this.finish();
				} else {
					ToastUtil.showToast(FPManualActivity.this, result);
				}
			}
		};
		task.execute();
	}
}
