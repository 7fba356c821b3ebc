/*
 * A LinearLayout version of the manual invoice form, built to be embedded in another screen rather
 * than started as an activity. The constructors store the menu and, if given, a ButtonListVO, then
 * call init, which inflates the same layout and wires the confirm button. Validation is the same
 * as in the activity. When the server replies with a BillVO, the background task keeps it in
 * sbresult and calls loadTemplet, which caches the bill template for the menu's bill type if it is
 * not already cached. Back on the UI thread, showResult opens FpsbResultActivity with that reply
 * and with the buttons whose codes start with "FPMANUAL.", stripped of that prefix.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.vo.muap.invoice.FPManualVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;

public class FPManualView extends LinearLayout implements View.OnClickListener {

	protected Dialog vPD = null;// 对话框
	protected MenuVO curmenuVO = null;
	/**
	 * Holds the server's BillVO reply in a one-element array for showResult. It is never cleared
	 * between submissions, so a later reply that is not a BillVO leaves the earlier value in
	 * place.
	 */
	private BillVO sbresult[] = null;
	/**
	 * Null when the two-argument constructor is used, and in that case showResult opens nothing.
	 */
	private ButtonListVO btnListVO = null;

	public FPManualView(Context context, MenuVO menuVO) {
		super(context);
		this.curmenuVO = menuVO;
		init();
	}

	public FPManualView(Context context, MenuVO menuVO, ButtonListVO btnListVO) {
		super(context);
		this.curmenuVO = menuVO;
		this.btnListVO = btnListVO;
		init();
	}

	protected void init() {
		// -1 is MATCH_PARENT, so the inflated form fills this view in both directions.
		addView(this.inflate(getContext(), R.layout.fpmanual, null),new ViewGroup.LayoutParams(-1, -1));

		UIRefPane vrefPane = (UIRefPane) findViewById(R.id.item_component3);
		vrefPane.setRefNodeName("日历");
		BillItem item = new BillItem(getContext());
		item.setDatatype(3);
		vrefPane.setInputType(0);
		vrefPane.setBillItem(item);

		Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// There is no super call here; only the confirm button's id is handled.
		if (v.getId() == R.id.confirm) {
			onBoConfirm();
		}
	}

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
		if (BillTools.isNull(fpManualVO.getFpcode())) {
			ToastUtil.showToast(getContext(), "发票代码不能为空！");
			return;
		}
		if (BillTools.isNull(fpManualVO.getFpno())) {
			ToastUtil.showToast(getContext(), "发票号码不能为空！");
			return;
		}
		if (BillTools.isNull(fpManualVO.getFpdate())) {
			ToastUtil.showToast(getContext(), "开票日期不能为空！");
			return;
		}
		// A check code or a non-zero amount is required. For example, an empty check code with
		// amount 0 stops here, while an empty check code with amount 88 goes on to the post.
		if (BillTools.isNull(fpManualVO.getFpcheckcode())) {
			if (fpManualVO.getFpmny() == null
					|| fpManualVO.getFpmny().doubleValue() == 0) {
				ToastUtil.showToast(getContext(), "请输入金额或者校验码！");
				return;
			}
		}

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "正在手工识别",
						true, false);
			}

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					Serializable result = (Serializable) HttpClientUtil.post(
							getFPManualVO(), curmenuVO.getPk_billtype(),
							"FPMANUAL");
					if (result != null) {
						Intent intent = new Intent();
						intent.putExtra("headVO", result);
						// Only BillVO replies are kept for display; any other non-null reply still
						// reports success but leaves nothing new to show.
						if (result instanceof BillVO) {
							sbresult = new BillVO[] { (BillVO) result };
							// The template lookup runs here on the worker thread, so its network
							// call does not block the UI. If it throws, onPostExecute gets the
							// error text instead of "S/".
							loadTemplet();
						}
					}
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
					ToastUtil.showToast(getContext(), "识别成功");
					try {
						// Runs on the UI thread after the success toast; any exception from
						// opening the result screen becomes a toast.
						showResult("FPMANUAL");
					} catch (Exception e) {
						ToastUtil.showToast(getContext(), PubTools.dealException(e));
					}
				} else {
					ToastUtil.showToast(getContext(), result);
				}
			}
		};
		task.execute();
	}

	/**
	 * Queries only when the cache has no template for this bill type. A null query result is not
	 * stored, so the next call queries again.
	 */
	public void loadTemplet() throws Exception {
		if (VOTableCache.billTempletMap.get(curmenuVO.getPk_billtype()) == null) {
			BillTempletVO cardvo = queryBillTemplet();
			if (cardvo != null) {
				VOTableCache.billTempletMap.put(curmenuVO.getPk_billtype(),
						cardvo);
			}
		}
	}

	/**
	 * Matches templates whose pk_billtypecode equals the menu's bill type, posts the condition
	 * with "BILLTEMPLET"/"QUERY" and casts the reply to BillTempletVO.
	 */
	protected BillTempletVO queryBillTemplet() throws Exception {

		ConditionAggVO conAggVO = new ConditionAggVO();

		ConditionVO conVO = new ConditionVO();
		conVO.setField("pk_billtypecode");
		conVO.setOperate("=");
		conVO.setDatatype(0);
		conVO.setValue(curmenuVO.getPk_billtype());

		ConditionVO orgconVO = new ConditionVO();
		orgconVO.setField("pk_org");
		orgconVO.setOperate("=");
		orgconVO.setDatatype(0);
		orgconVO.setValue(ClientEnvironment.getInstance().getPk_org());

		conAggVO.setConditionVOs(new ConditionVO[] { conVO });

		BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(
				conAggVO, "BILLTEMPLET", "QUERY");

		return billTempletVO;
	}

	protected void showResult(String action) throws Exception {

		// Does nothing unless a result was stored and a button list was passed in.
		if (sbresult != null && sbresult.length > 0 && btnListVO != null) {
			ButtonListVO newbtnListVO = new ButtonListVO();
			ArrayList<ButtonVO> listBtnVO = new ArrayList<ButtonVO>();
			// Keeps only the buttons for this action. With action "FPMANUAL", the code
			// "FPMANUAL.SAVE" is cloned and renamed to "SAVE" (substring from 8 + 1 = 9), while
			// "OTHER.SAVE" is dropped. The clone leaves btnListVO's own codes unchanged.
			for (int i = 0; i < btnListVO.getBtnVOs().length; i++) {
				if (btnListVO.getBtnVOs()[i].getBtncode().startsWith(
						action + ".")) {
					ButtonVO btnVO = (ButtonVO) BillTools.clone(btnListVO
							.getBtnVOs()[i]);
					btnVO.setBtncode(btnListVO.getBtnVOs()[i].getBtncode()
							.substring(action.length() + 1));
					listBtnVO.add(btnVO);
				}
			}
			newbtnListVO.setBtnVOs(listBtnVO.toArray(new ButtonVO[0]));

			// The result screen gets its title, the menu, the results and the filtered buttons as
			// extras, and is started from this view's context.
			Intent intent = new Intent(getContext(), FpsbResultActivity.class);
			intent.putExtra("title", "验票结果");
			intent.putExtra("menuVO", curmenuVO);
			intent.putExtra("aggVOs", sbresult);
			intent.putExtra("btnListVO", newbtnListVO);
			getContext().startActivity(intent);
		}
	}
}
