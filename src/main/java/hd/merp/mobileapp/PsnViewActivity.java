/*
 * Lists the people of one department. The department MDefDocVO arrives as the intent extra
 * "deptVO", and its name becomes the title. A background BDOC/QUERY post filtered on doctype and
 * pk_deptdoc then fills a ListView with one text row per person. While the query runs a progress
 * dialog is shown, and any failure is shown as a toast instead of the list.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity2;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.RetDefDocVO;

/**
 * 部门人员：通讯录中选中部门的人员（姓名、电话）
 */
public class PsnViewActivity extends BaseActivity2 {
	protected Dialog mpDialog;
	private ListView psnListView;
	private MDefDocVO deptVO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// deptVO is set before super.onCreate runs; without the extra it stays null and getName
		// below throws.
		deptVO = (MDefDocVO) getIntent().getSerializableExtra("deptVO");
		super.onCreate(savedInstanceState);
		initBaseUI();
		getTitleView().setText(deptVO.getName());
		onBoQuery();
	}

	@Override
	protected View createContentView() throws Exception {
		psnListView = new ListView(this);
		return psnListView;
	}

	private void onBoQuery() {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				// The dialog is created before the background work starts and is dismissed in
				// onPostExecute on both the success and the error path.
				mpDialog = PubTools.show(PsnViewActivity.this, "", "正在查询", true, false);
			}

			@Override
			protected Object doInBackground(Void... params) {
				ConditionVO con1 = new ConditionVO();
				con1.setField("doctype");
				con1.setOperate("=");
				con1.setValue("人员档案");
				ConditionVO con2 = new ConditionVO();
				con2.setField("pk_deptdoc");
				con2.setOperate("=");
				con2.setValue(deptVO.getPk());
				ConditionAggVO aggVO = new ConditionAggVO();
				aggVO.setConditionVOs(new ConditionVO[] { con1, con2 });
				try {
					// The result is either the server's response object or a message string from
					// dealException, and onPostExecute tells them apart by type.
					return HttpClientUtil.post(aggVO, "BDOC", "QUERY");
				} catch (Exception e) {
					return PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				mpDialog.dismiss();
				if (result instanceof String) {
					ToastUtil.showToast(PsnViewActivity.this, (String) result);
					return;
				}
				ArrayList<String> rows = new ArrayList<String>();
				// A null result or null list leaves the list empty; each row is the name, plus two
				// spaces and def1 when def1 is set, so name A with def1 B shows "A  B".
				if (result != null && ((RetDefDocVO) result).getDefdocvos() != null)
					for (MDefDocVO psnVO : ((RetDefDocVO) result).getDefdocvos())
						rows.add(psnVO.getName() + (psnVO.getDef1() == null ? "" : "  " + psnVO.getDef1()));
				psnListView.setAdapter(new ArrayAdapter<String>(PsnViewActivity.this,
						android.R.layout.simple_list_item_1, rows));
			}
		}.execute();
	}
}
