/*
 * Card view that shows one BillVO's head fields, laid out from the bill template cached for the
 * menu's bill type. init inflates the layout, builds BillData and a BillPanelWrapper from that
 * template, loads the UI, puts each visible head item's view into head_cardlayout, fills the
 * values from fpVO and sets each item's editability from its own flag. Any failure in these steps
 * becomes a toast. getFpVOFromUI reads the items back into a map-based head VO that carries the
 * shown bill's PK, and updateData swaps in a new bill and refills the items. The template must
 * already be in VOTableCache, and the context must be an Activity.
 */
package hd.merp.mobileapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.bill.BillPanelWrapper;
import hd.muap.ui.view.UIComboBox;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.HashMap;

public class FPResultView extends LinearLayout implements View.OnClickListener {
	protected Dialog vPD = null;// 对话框
	protected MenuVO curmenuVO = null;
	/**
	 * The bill being shown; getFpVOFromUI copies its PK into what it returns.
	 */
	protected BillVO fpVO = null;
	protected BillData billdata = null;// 卡片对象
	protected BillPanelWrapper billPanelWrapper = null;

	public FPResultView(Context context, MenuVO menuVO, BillVO fpVO) {
		super(context);
		this.curmenuVO = menuVO;
		this.fpVO = fpVO;
		init();
	}

	protected void init() {
		addView(this.inflate(getContext(), R.layout.fpresultview, null),
				new ViewGroup.LayoutParams(-1, -1));

		this.billdata = new BillData();
		this.billdata.setBilltempletVO(VOTableCache.billTempletMap
				.get(curmenuVO.getPk_billtype()));
		// The cast runs outside the try below, so a context that is not an Activity throws here
		// instead of showing a toast.
		billPanelWrapper = new BillPanelWrapper((Activity) getContext(),
				billdata);

		try {
			// These four steps share one try, so the first one to fail skips the rest and its
			// message is shown as a toast.
			billPanelWrapper.loadUI();
			initBillUI();
			this.setCardData(fpVO);
			updateViewStatus();
		} catch (Exception e) {
			ToastUtil.showToast(getContext(), PubTools.dealException(e));
		}
	}

	protected void initBillUI() {
		// 留出主表容器
		LinearLayout headlayout = (LinearLayout) findViewById(R.id.head_cardlayout);
		// If the container is missing, no views are added, but values and edit states are still
		// applied to the items afterwards.
		if (headlayout != null) {
			headlayout.removeAllViews();// 首先清除

			headlayout.setScrollContainer(true);

			// 取得主表的子面板数组
			BillItem[] headCardShowItems = this.getCardItems();
			for (int i = 0; i < headCardShowItems.length; i++) {
				// Every item's old view is cleared, hidden ones included, before items with
				// iscardshow false are skipped.
				headCardShowItems[i].clearView();// 首先清除
				if (!headCardShowItems[i].getIscardshow()) {// 卡片不显示的子面板不考虑
					continue;
				}

				// Items of datatype 3 get this view's context before their view is built and
				// added.
				if (headCardShowItems[i].getDatatype() == 3) {
					headCardShowItems[i].setContext(getContext());
				}
				headlayout.addView(headCardShowItems[i].getItemView());
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm) {
			onBoConfirm();
		}
	}

	protected void onBoConfirm() {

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
					Serializable result = null;
					if (result != null) {
						Intent intent = new Intent();
						intent.putExtra("headVO", result);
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
				} else {
					ToastUtil.showToast(getContext(), result);
				}
			}
		};
		task.execute();
	}

	/**
	 * Sets every head item, hidden ones included, from the attribute of vo named by that item's
	 * code. It does nothing when there are no items.
	 */
	protected void setCardData(Serializable vo) throws Exception {
		BillItem[] items = this.getCardItems();
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				items[i].setValue(BillTools.getAttributeValue(vo,
						items[i].getItemcode()));
			}
		}
	}

	protected BillItem[] getCardItems() {
		BillItem[] items = billdata.getHeadItems();
		return items;
	}

	/**
	 * 根据规则更新界面状态
	 * 
	 */
	protected void updateViewStatus() throws Exception {
		this.updateViewStatus(getCardItems());
	}

	/**
	 * Always passes true, so each item's editability comes from its own isedit flag.
	 */
	protected void updateViewStatus(BillItem[] items) throws Exception {
		this.setEnabled(items, true);
	}

	/**
	 * 设置指定字段的编辑状态
	 * 
	 * @param items
	 *            BillItem[]
	 * @param isenbale
	 *            boolean
	 */
	public void setEnabled(BillItem[] items, boolean isenbale)
			throws Exception {
		// With true, each item takes its isedit value. With false, every item is made read-only
		// and its tempedit is also set to false.
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++) {
			items[i].setEditable(isenbale ? items[i].getIsedit()
					.booleanValue() : isenbale);
			if (!isenbale) {
				// 控制编辑性
				items[i].setTempedit(new Boolean(isenbale));
			}
		}

	}

	/**
	 * Wraps the map from getVO as the head and copies fpVO's PK, so the returned bill refers to
	 * the same record as the one shown.
	 */
	public BillVO getFpVOFromUI() throws Exception{
		BillVO mAggVO = new BillVO();

		// 设置主表VO
		mAggVO.setHeadVO(this.getVO(this.getCardItems()));
		// 加入主键
		BillTools.setAttributeValue(mAggVO, "PK", BillTools.getAttributeValue(fpVO, "PK"));
		return mAggVO;
	}

	/**
	 * Returns a map keyed by item code. An item of datatype 5 with a selected reference also adds
	 * code+"_name" and code+"_code" from that reference, and datatype 6 adds code+"_name" from the
	 * combo box text. For example, item "cust" with a reference selected yields keys cust,
	 * cust_name and cust_code.
	 */
	protected HashMap<String, Object> getVO(BillItem[] items) throws Exception {
		HashMap<String, Object> vo = new HashMap<String, Object>();

		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				Object obj = null;
				try {
					obj = items[i].getValueObject();
					if (items[i].getDatatype() == 5) {
						// 如果没有参照值，且item英文的属性对象存在，则设置为空。如果不存在，则不设置。
						UIRefPane refpane = (UIRefPane) items[i]
								.getComponent();
						String namevalue = null;
						if (BillTools
								.isNull(refpane.getCurrentRefVO())) {
							// The map is new on each call, so this key exists only if an earlier
							// item in this loop wrote it; then it is reset to null.
							if (vo.containsKey(items[i].getItemcode() + "_name")) {
								BillTools.setAttributeValue(vo, items[i]
										.getItemcode()
										+ "_name", namevalue);
							}
						} else {
							namevalue = refpane.getCurrentRefVO().getName();
							String codevalue = refpane.getCurrentRefVO()
									.getCode();
							BillTools.setAttributeValue(vo, items[i]
									.getItemcode() + "_name", namevalue);
							BillTools.setAttributeValue(vo, items[i]
									.getItemcode() + "_code", codevalue);
						}
					} else if (items[i].getDatatype() == 6) {
						String namevalue = BillTools.getString(((UIComboBox) items[i]
								.getComponent()).getText());
						BillTools.setAttributeValue(vo, items[i].getItemcode()
								+ "_name", namevalue);
					}
					// Every item's own value is written last, whatever its datatype.
					BillTools.setAttributeValue(vo, items[i].getItemcode(),
							obj);
				} catch (Exception e) {
					PubTools.dealException(e);
				}
			}
		}
		return vo;
	}

	/**
	 * Replaces the shown bill and refills the item values; edit states are not applied again.
	 */
	public void updateData(BillVO vo) throws Exception {
		this.fpVO = vo;
		this.setCardData(fpVO);
	}
}
