/*
 * Shows a bill card inside a LinearLayout and returns its edited values to the view or activity
 * that opened it. Construction loads the bill template in the background, caches it and its
 * BillData, and builds the UI. postInit then runs on the UI thread to inflate the layout, add the
 * head item views and attach listeners. showData preloads reference data off the UI thread, then
 * fills the items from the current VO and applies defaults. Edit events run item formulas through
 * executeFormula and parseFormulas, which read and write other items, set reference filters, or
 * start a Timer that calls back through timer(). On confirm, required fields are checked and a map
 * of the card item values is passed to a MallTrolleyView source view or a
 * TrolleyMultiGroupActivity context.
 */
package hd.muap.ui.bill;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import hd.merp.mallapp.TrolleyMultiGroupActivity;
import hd.merp.mobileapp.MallTrolleyView;
import hd.merp.muap.R;
import hd.muap.itf.pub.ITimer;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.CODateFormat;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.UIComboBox;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.muap.vo.formula.FormulaActuators;
import hd.muap.vo.formula.Timer;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Subclasses customize the card through protected hooks that are empty or fixed here:
 * getContentViewID, initViews, updateViewStatus, updateButtonStatus, getBillStatus,
 * updateBodyListData and fillEventAggVO.
 */
public class CardCellView extends LinearLayout implements ITimer,
		View.OnClickListener, BillEditListener {

	/**
	 * Created lazily by getBillPanelWrapper, which the background template load first calls; it
	 * wraps whatever billData holds at that moment.
	 */
	protected BillPanelWrapper billPanelWrapper;// 单据面板接口

	/**
	 * When set, queryPowerBtnListVO and queryRegBtnListVO return it instead of posting a query to
	 * the server.
	 */
	protected ButtonListVO btnListVO;
	private ArrayList<ConditionVO> listConVO = new ArrayList<ConditionVO>();

	/**
	 * Assigned in the background template load, so it is null until that task has run;
	 * getCardItems and the other item accessors depend on it.
	 */
	protected BillData billData = null;// 单据模版VO
	/**
	 * "Y" makes headBody return HEAD, so the card shows head items and always gets a fresh
	 * BillData; any other value shows the body tab derived from the menu code and reuses the
	 * cached BillData for the bill type.
	 */
	protected String maintable = "Y";
	/**
	 * initBillUI sets this to 1, and setData applies defaults only in states 1 and 4;
	 * getOperatestatus reports 3 instead whenever getBillStatus is not -1.
	 */
	protected int operatestatus = 0;// 操作状态
	/**
	 * HEAD and BODY are compared both with headBody() and with BillItem.getPos() in
	 * setFormulaValueToItem.
	 */
	protected int HEAD = 0;
	protected int BODY = 1;
	/**
	 * Set when a formula returns a Timer, so that only the first Timer is started; nothing in this
	 * class resets it, and timer() returns it to the Timer callback.
	 */
	protected boolean timerflag = false;
	/**
	 * While null, a head formula that targets a body item changes nothing in
	 * setFormulaValueToItem.
	 */
	protected MenuListVO menuListVO = null;
	/**
	 * The whole record being edited; setData takes it from getCurrentVO or, if there is none,
	 * creates an empty BillVO (head mode) or HashMap (body mode).
	 */
	protected Serializable aggVO = null;

	/**
	 * Progress dialog shown while the template loads and dismissed in onPostExecute.
	 */
	protected Dialog vPD = null;

	/**
	 * When true, "MSG" is appended to the bill type used as the cache key, so message data keeps
	 * its own template and BillData entries.
	 */
	protected boolean fromMsg = false;// 是否来自于消息的数据
	protected Serializable currentVO = null;
	protected View sourceView = null;
	protected MenuVO curmenuVO;

	/**
	 * The template load starts at once, so the view has no children until postInit runs on the UI
	 * thread.
	 */
	public CardCellView(Context context, View sourceView, MenuVO curmenuVO) {
		super(context);
		this.curmenuVO = curmenuVO;
		this.sourceView = sourceView;
		initBillTemplet();
	}

	private void initBillTemplet() {
		// 先取模板对象
		new AsyncTask<Void, Void, String>() {
			// Runs on the UI thread before the background work and shows a blocking progress
			// dialog.
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", getContext().getString(
						R.string.initui), true, false);
			};

			protected String doInBackground(Void... params) {
				// "S" marks success; any other value is an error message that postInit shows as a
				// toast.
				String s = "S";
				try {
					String billtype = getBillType();
					if (fromMsg)
						billtype += "MSG";
					// With the default queryBillTemplet, which reads the cache under the plain
					// bill type, a missing "XMSG" entry is filled from the "X" entry if one
					// exists; a null result is not cached.
					if (VOTableCache.billTempletMap.get(billtype) == null) {
						BillTempletVO billTempletVO = queryBillTemplet();
						if (billTempletVO != null)
							VOTableCache.billTempletMap.put(billtype,
									billTempletVO);
					}
					// The main table always replaces the cached BillData with a new one. Other
					// cards reuse the cached one, so every card for the same key shares one
					// BillData and its items.
					if ("Y".equals(maintable)) {
						billData = new BillData();
						billData.setBilltempletVO(VOTableCache.billTempletMap
								.get(billtype));
						VOTableCache.billDataMap.put(billtype, billData);
					} else {
						billData = VOTableCache.billDataMap.get(billtype);
						if (billData == null) {
							billData = new BillData();
							billData.setBilltempletVO(VOTableCache.billTempletMap
									.get(billtype));
							VOTableCache.billDataMap.put(billtype, billData);
						}
					}
					// initUI runs only when a template was found; the result still stays "S" when
					// it was not.
					if (billData.getBilltempletVO() != null) {
						getBillPanelWrapper().initUI();
					}
				} catch (Exception e) {
					// Any failure is logged and converted into a message string, which becomes the
					// task result.
					Log.e("co", e.toString());
					s = PubTools.dealException(e);
				}
				return s;
			}

			protected void onPostExecute(String result) {
				// Runs on the UI thread, where dismissing the dialog and building views are
				// allowed.
				vPD.dismiss();
				try {
					postInit(result);
				} catch (Exception e) {
					ToastUtil.showToast(getContext(),
							PubTools.dealException(e));
				}
			}
		}.execute(new Void[0]);

	}

	private void postInit(String result) throws Exception {
		// 装单据模板xml
		addView(LayoutInflater.from(getContext()).inflate(
				getContentViewID(), null));
		initViews();
		if (!"S".equals(result)) {
			ToastUtil.showToast(getContext(), result);
		} else {
			// 单据模板
			initBillUI();
			// 侦听器信息
			initEventListener();
			initBillData();
		}
	}

	protected void initBillData() {
		showData();

	}

	/**
	 * Reference data is loaded in the background because initRefCacheData may query the server.
	 * Filling the items and updating the view and button states waits until that finishes, on the
	 * UI thread.
	 */
	private void showData() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
			};

			protected String doInBackground(Void[] params) {
				String s = "S";
				try {
					initRefCacheData();
				} catch (Exception e) {
					s = PubTools.dealException(e);
				}
				return s;
			}

			protected void onPostExecute(String result) {
				if ("S".equals(result)) {
					try {
						setData();
						updateViewStatus();
						updateButtonStatus();
					} catch (Exception e) {
						ToastUtil.showToast(getContext(),
								PubTools.dealException(e));
					}
				} else
					ToastUtil.showToast(getContext(), result);
			}
		}.execute(new Void[0]);

	}

	/**
	 * When aggVO is a BillVO, only its head VO is written into the items. currentVO is set to
	 * aggVO the first time so that later reference lookups see it. Defaults are applied after the
	 * values, so in state 1 or 4 a default formula can overwrite a loaded value.
	 */
	protected void setData() throws Exception {
		if (aggVO == null)
			aggVO = getCurrentVO();
		if (aggVO != null) {
			Serializable vo = aggVO;
			if (vo instanceof BillVO)
				vo = ((BillVO) vo).getHeadVO();
			if (currentVO == null)
				currentVO = aggVO;
			setCardData(vo);
		} else {
			if (headBody() == HEAD)
				aggVO = new BillVO();
			else
				aggVO = new HashMap<String, Object>();
		}
		if (getOperatestatus() == 4 || getOperatestatus() == 1) {
			setDefaultData();
		}
	}

	/**
	 * Passes false, so items without a default keep their current value.
	 */
	protected void setDefaultData() throws Exception {
		BillItem[] items = getCardItems();
		setDefaultData(items, false);
	}

	/**
	 * Passes true, so items without a default are cleared to null.
	 */
	protected void setDefaultData(BillItem[] items) throws Exception {
		setDefaultData(items, true);
	}

	protected void setDefaultData(BillItem[] items, boolean setnullvalue)
			throws Exception {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				// 如果有默认值，设值
				if (!BillTools.isNull(items[i].getDefaultvalue())) {
					new FormulaActuators();
					// An item that already has a value gets its default formula in every state
					// except 4; for example, in state 1 a loaded value is overwritten by its
					// default.
					if (!BillTools.isNull(items[i].getValueObject())) {
						// 已有值时，状态4下不设默认值
						if (getOperatestatus() != 4) {
							executeFormula(items[i], items[i].getDefaultvalue());
						}
					} else {
						executeFormula(items[i], items[i].getDefaultvalue());
					}
				} else {
					if (setnullvalue)
						items[i].setValue(null);
				}
			}
		}
		return;
	}

	/**
	 * Each item takes the attribute of vo whose name equals its item code.
	 */
	protected void setCardData(Serializable vo) throws Exception {
		BillItem[] items = getCardItems();
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				items[i].setValue(BillTools.getAttributeValue(vo,
						items[i].getItemcode()));
			}
		}
		return;
	}

	/**
	 * Collects all reference items (datatype 5) whose value is not yet in RefCacheData and loads
	 * them with one request. The doctype and pk fields carry "@"-joined lists that line up by
	 * position, e.g. refs A=p1 and B=p2 give doctype "A@B" and pk "p1@p2".
	 */
	protected void initRefCacheData() throws Exception {
		ConditionAggVO conAggVO = new ConditionAggVO();
		ConditionVO[] conVOs = new ConditionVO[3];
		// 组单据类型
		conVOs[0] = new ConditionVO();
		conVOs[0].setField("doctype");
		conVOs[0].setOperate("=");
		// 组织
		conVOs[1] = new ConditionVO();
		conVOs[1].setField("pk_org");
		conVOs[1].setOperate("=");
		conVOs[1].setValue(ClientEnvironment.getInstance().getPk_org());

		conVOs[2] = new ConditionVO();
		conVOs[2].setField("pk");
		conVOs[2].setOperate("=");
		BillItem[] items = getCardItems();
		String doctype = null;
		String pk = null;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].getDatatype() == 5) {// 参照
					Object obj = null;
					// Values come from the current VO when there is one; otherwise they come from
					// the item's default token.
					if (getCurrentVO() != null)
						obj = BillTools.getAttributeValue(getCurrentVO(),
								items[i].getItemcode());
					else {
						if (!BillTools.isNull(items[i].getDefaultvalue())) {
							String defaultvalue = items[i].getDefaultvalue();
							// Known tokens map to values from the client environment; any other
							// default counts only if it is exactly 20 characters long, in which
							// case it is used as a literal key, and otherwise obj stays null.
							if (defaultvalue.equals("CUR_GROUP"))
								obj = ClientEnvironment.getInstance()
										.getUserVO().getDef7();
							else if (defaultvalue.equals("CUR_ORG"))
								obj = ClientEnvironment.getInstance()
										.getPk_org();
							else if (defaultvalue.equals("CUR_ORG_V"))
								obj = ClientEnvironment.getInstance()
										.getOrgVO().getPk_vid();
							else if (defaultvalue.equals("LOGIN_USER_PK"))
								obj = ClientEnvironment.getInstance()
										.getUserID();
							else if (defaultvalue.equals("CUR_DEPTDOC"))
								obj = ClientEnvironment.getInstance()
										.getUserVO().getPk_deptdoc();
							else if (defaultvalue.equals("CUR_PSNDOC"))
								obj = ClientEnvironment.getInstance()
										.getUserVO().getPk_psndoc();
							else if (defaultvalue.equals("CUR_PSNORG"))
								obj = ClientEnvironment.getInstance()
										.getUserVO().getPk_psnorg();
							else if (defaultvalue.length() == 20)
								obj = defaultvalue;
						}
					}
					// Items whose key is already cached are skipped, so the request holds only the
					// missing ones.
					if (!BillTools.isNull(obj)
							&& !RefCacheData.getInstance(getContext())
									.hasCache(items[i].getRefdata(),
											obj.toString())) {
						if (doctype == null) {
							doctype = items[i].getRefdata();
						} else {
							doctype = doctype + "@" + items[i].getRefdata();
						}
						if (pk == null) {
							pk = obj.toString();
						} else {
							pk = pk + "@" + obj;
						}
					}
				}
			}
			// The request is sent only when at least one key is missing; an error from it goes to
			// dealException and loading continues.
			if (doctype != null && pk != null) {
				conVOs[0].setValue(doctype);
				conVOs[2].setValue(pk);

				conAggVO.setConditionVOs(conVOs);
				try {
					RefCacheData.getInstance(getContext())
							.initRefData(conAggVO);
				} catch (Exception e) {
					PubTools.dealException(e);
				}
			}
		}
	}

	protected Serializable getCurrentVO() {
		return currentVO;
	}

	/**
	 * The layout must contain R.id.cancel and R.id.confirm, because initEventListener attaches
	 * click listeners to both without a null check.
	 */
	protected int getContentViewID() {
		return R.layout.carddialogview_confirm;
	}

	protected void initViews() {
	}

	/**
	 * The card registers itself as edit listener on its own card items and on every body item of
	 * the BillData, so their edits reach beforeEdit and afterEdit.
	 */
	protected void initEventListener() throws Exception {
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		// 设置表头侦听
		BillItem[] items = getCardItems();
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				items[i].addBillEditListener(this);
			}
		}
		// 设置表体侦听
		items = getBillData().getBodyItems();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i].addBillEditListener(this);
			}
		}
	}

	protected void updateButtonStatus() throws Exception {
	}

	protected void updateViewStatus() throws Exception {
	}

	/**
	 * Only head items flagged for card display are added, and only when the layout has
	 * head_cardlayout; this happens whatever headBody returns.
	 */
	protected void initBillUI() {
		setOperatestatus(1);
		LinearLayout headlayout = (LinearLayout) findViewById(R.id.head_cardlayout);
		if (headlayout != null) {
			headlayout.setScrollContainer(true);
			BillItem[] headItems = getBillData().getHeadItems();
			if (headItems != null)
				for (int i = 0; i < headItems.length; i++) {
					if (headItems[i].getIscardshow()) {
						headlayout.addView(headItems[i].getItemView());
					}
				}
		}
	}

	/**
	 * Checks the card items first, then all body items; the first missing value throws.
	 */
	protected void doDataNotNullCheck() throws Exception {
		BillItem[] items = getCardItems();
		doDataNotNullCheck(items);
		items = getBillData().getBodyItems();
		doDataNotNullCheck(items);
	}

	public void onClick(View v) {
		try {
			// Confirm goes ahead only after mustCheck passes; cancel needs no check.
			if (v.getId() == R.id.confirm) {
				if (mustCheck()) {
					onBoConfirm();
				}
			} else if (v.getId() == R.id.cancel) {
				onBoCancel();
			}
		} catch (Exception e) {
			ToastUtil.showToast(getContext(), PubTools.dealException(e));
		}
	}

	protected void onBoConfirm() throws Exception {
		// The source view takes precedence over the context; when neither matches, confirm and
		// cancel do nothing.
		if (sourceView != null && sourceView instanceof MallTrolleyView) {
			((MallTrolleyView) sourceView).onPriceSelectOK(getVOFromUI());
		} else if (getContext() instanceof TrolleyMultiGroupActivity) {
			((TrolleyMultiGroupActivity) getContext())
					.onPriceSelectOK(getVOFromUI());
		}
	}

	protected void onBoCancel() {
		if (sourceView != null && sourceView instanceof MallTrolleyView) {
			((MallTrolleyView) sourceView).onPriceSelectCancel();
		} else if (getContext() instanceof TrolleyMultiGroupActivity) {
			((TrolleyMultiGroupActivity) getContext()).onPriceSelectCancel();
		}
	}

	/**
	 * Only the card items are read, so the result holds head items in head mode and the current
	 * tab items in body mode.
	 */
	protected HashMap<String, Object> getVOFromUI() throws Exception {
		BillItem[] items = getCardItems();
		HashMap<String, Object> vo = getVO(items);
		return vo;
	}

	protected String getBillType() {
		return curmenuVO.getPk_billtype();
	}

	protected BillTempletVO queryBillTemplet() throws Exception {
		BillTempletVO billTempletVO = VOTableCache.billTempletMap.get(curmenuVO
				.getPk_billtype());
		return billTempletVO;
	}

	/**
	 * -1 means no approval state; a subclass that returns any other value makes getOperatestatus
	 * report 3.
	 */
	protected int getBillStatus() {
		return -1;
	}

	public BillPanelWrapper getBillPanelWrapper() {
		if (billPanelWrapper == null) {
			billPanelWrapper = createBillPanelWrapper();
		}
		return billPanelWrapper;
	}

	public BillPanelWrapper createBillPanelWrapper() {
		return new BillPanelWrapper(getContext(), getBillData());
	}

	public BillData getBillData() {
		return billData;
	}

	/**
	 * Turns a validation exception into a toast and a false result, so onBoConfirm is skipped.
	 */
	protected boolean mustCheck() {
		boolean b = true;
		try {
			doDataNotNullCheck();
		} catch (Exception e) {
			b = false;
			ToastUtil.showToast(getContext(), PubTools.dealException(e));
		}
		return b;
	}

	/**
	 * A required item fails when its value is null. For a combo box (datatype 6), the Integer
	 * value -1 also fails unless the item's refdata contains "=-1", meaning -1 is a real option. A
	 * conditional-must formula is evaluated with its variables bound, and a result of Y or "Y"
	 * throws, whatever the item's own value.
	 */
	protected void doDataNotNullCheck(BillItem[] items) throws Exception {
		FormulaActuators fa = new FormulaActuators();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].getIsmust() != null && items[i].getIsmust()) {
					if (BillTools.isNull(items[i].getValueObject())) {
						throw new Exception("字段 【" + items[i].getItemname()
								+ "】 不能为空！");
					} else if (items[i].getDatatype() == 6) {// 下拉框
																// 的默认值为第一个下拉项（也可为空）需要对ordinal进行 判断参照引用为“选择”项值为-1
						if (items[i].getValueObject() instanceof Integer) {
							if (((Integer) items[i].getValueObject()) == -1
									&& !items[i].getRefdata().contains("=-1")) {
								throw new Exception("字段 【"
										+ items[i].getItemname() + "】 不能为空！");
							}
						} else {
							if (BillTools.isNull(items[i].getValueObject())) {
								throw new Exception("字段 【"
										+ items[i].getItemname() + "】 不能为空！");
							}
						}
					}
				}
				// 条件必输公式
				if (!BillTools.isNull(items[i].getConditionmust())) {
					// 条件必输
					parseFormulas(fa, items[i], items[i].getConditionmust());
					Object value = fa.excuteFormula(items[i]
							.getConditionmust());
					if (value != null && (value.equals("Y") || value.equals("\"Y\""))) {
						throw new Exception("字段 【" + items[i].getItemname()
								+ "】 不能为空！");
					}
				}
			}
		}
	}

	/**
	 * Head mode returns the head items; body mode returns the tab named by the part of the menu
	 * code after its first underscore.
	 */
	protected BillItem[] getCardItems() {
		BillItem[] items = null;
		switch (headBody()) {
		case 0:
			items = getBillData().getHeadItems();
			break;
		case 1:
			items = getBillData().getTabItem(getTabCode(curmenuVO.getMenucode()));
			break;
		}
		return items;
	}

	/**
	 * A null tabcode searches the card items, and an unknown or empty tab falls back to the head
	 * items. The chosen array must be non-null; the result is null when no item code matches.
	 */
	protected BillItem getCardItem(String tabcode, String itemKey) {
		BillItem item = null;
		BillItem[] items = null;
		if (tabcode == null) {
			items = getCardItems();
		} else {
			items = getBillData().getTabItem(tabcode);
			if (items == null || items.length == 0) {// 没有这个表体页签的时候，取表头
				items = getBillData().getHeadItems();
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (itemKey.equals(items[i].getItemcode())) {
				item = items[i];
				break;
			}
		}
		return item;
	}

	/**
	 * Clears focus from any shown item component that has it, so a focused editor gives up focus.
	 */
	public void stopCellEditing(BillItem[] headTailItems) throws Exception {
		if (headTailItems != null) {
			for (int i = 0; i < headTailItems.length; i++) {
				if (headTailItems[i].getIscardshow()) {
					View view = headTailItems[i].getComponent();
					if (view.isFocused()) {
						view.clearFocus();
					}
				}
			}
		}
		return;
	}

	public void stopCellEditing() throws Exception {
		BillItem[] headTailItems = getCardItems();
		stopCellEditing(headTailItems);
	}

	/**
	 * Takes the text after the first underscore, e.g. "M01_body1" gives "body1"; with no
	 * underscore indexOf returns -1, so the whole code is returned.
	 */
	protected String getTabCode(String menucode) {
		int index = menucode.indexOf("_") + 1;
		String tabcode = menucode.substring(index);
		return tabcode;
	}

	protected int headBody() {
		return "Y".equals(maintable) ? 0 : 1;
	}

	public boolean beforeEdit(BillEditEvent e) {
		boolean b;
		try {
			// For reference items, the filter formula runs before editing so the pane gets its
			// $filter conditions before it opens.
			if (e.getItem().getDatatype() == 5) {
				executeFormula(e.getItem(), e.getItem().getFilter());
			}
			b = true;
		} catch (Exception ee) {
			b = false;
			ToastUtil.showToast(getContext(), PubTools.dealException(ee));
		}
		return b;
	}

	public boolean afterEdit(BillEditEvent e) {
		boolean b;
		try {
			if (e.getItem() != null) {
				BillItem item = e.getItem();
				// Runs the item's edit formulas after each change; a failure shows a toast and
				// returns false.
				executeFormula(item);
				e.getItem().getDefplugin();
			}
			b = true;
		} catch (Exception ee) {
			b = false;
			ToastUtil.showToast(getContext(), PubTools.dealException(ee));
		}
		return b;
	}

	public void bodyRowChange(BillEditEvent e) {
	}

	/**
	 * Every value change is accepted.
	 */
	public boolean valueSet(BillEditEvent e) {
		return true;
	}

	protected void executeFormula(BillItem item, String formulas[])
			throws Exception {
		if (formulas == null || formulas.length == 0) {
			return;
		}
		for (int i = 0; i < formulas.length; i++) {
			executeFormula(item, formulas[i]);
		}
	}

	protected void executeFormula(BillItem item) throws Exception {
		executeFormula(item, item.getEditformulas());
	}

	/**
	 * The formulas string holds segments separated by ";", each written "target->expression"; #
	 * and @ are removed from the expression. A segment without "->" writes its result to the item
	 * itself. For a target such as "price", the value goes to the card item price, or else to that
	 * item in the editing item's tab. Errors in one segment are shown and the next segment still
	 * runs.
	 */
	protected void executeFormula(BillItem item, String editformulas)
			throws Exception {
		if (editformulas == null || editformulas.trim().length() == 0) {
			return;
		}
		FormulaActuators fa = new FormulaActuators();
		String formulas[] = editformulas.split(";");
		ArrayList<ConditionVO> listconVO = new ArrayList<ConditionVO>();
		for (int i = 0; i < formulas.length; i++) {
			if (formulas[i] == null || formulas[i].trim().length() <= 0) {
				continue;
			}
			String ss[] = formulas[i].split("->");
			String formula = ss[ss.length - 1];
			formula = formula.replaceAll("#", "");
			formula = formula.replaceAll("@", "");
			// $event segments skip variable binding and only dispatch to excuteEvent.
			if (!ss[0].equals("$event")) {
				parseFormulas(fa, item, formula);
			}
			try {
				Object res = fa.excuteFormula(formula);
				// 后台处理时返回的时间标记类
				if (res != null) {
					// The first Timer gets this card as callback and is started. Any Timer result
					// returns at once, so later segments and the filter step below are skipped.
					if (res instanceof Timer) {
						// 回调处理以后的几个置换等动作
						if (!timerflag) {
							((Timer) res).setBack(this);
							timerflag = true;
							((Timer) res).start();
						}
						return;
					} else if (res != null && res.toString().startsWith("\"")
							&& res.toString().endsWith("\"")) {
						res = res.toString().substring(1,
								res.toString().length() - 1);
					}
				}
				if (ss.length == 2) {
					// 参照需要过滤
					if (ss[0].equals("$filter")) {
						ConditionVO conVO = new ConditionVO();
						conVO.setField(ss[1]);
						conVO.setDatatype(0);
						conVO.setOperate("=");
						conVO.setValue(BillTools.getString(res));
						listconVO.add(conVO);
					} else if (ss[0].equals("$event")) {
						excuteEvent(ss[1]);
					} else {
						// 带页签的另外处理
						if (ss[0].indexOf(".") > 0) {
							String[] ss0_split = ss[0].split("\\.");
							BillItem item2 = getCardItem(ss0_split[0], ss0_split[1]);
							setFormulaValueToItem(item, item2, res);
						} else {// 没有页签的为表头
							BillItem item2 = getCardItem(null, ss[0]);
							if (item2 == null) {
								// 当前页签
								item2 = getCardItem(item.getTabcode(), ss[0]);
							}
							setFormulaValueToItem(item, item2, res);
						}
					}
				} else {
					item.setValue(res);
				}
			} catch (Exception ee) {
				ToastUtil.showToast(getContext(), PubTools.dealException(ee));
			}
		}
		// Filter conditions are applied only to reference items, and they replace the pane's whole
		// condition set.
		if (item != null && item.getDatatype() == 5
				&& listconVO.size() > 0) {
			UIRefPane refpane = (UIRefPane) item.getComponent();

			ConditionAggVO conAggVO = new ConditionAggVO();
			conAggVO.setConditionVOs((ConditionVO[]) listconVO
					.toArray(new ConditionVO[0]));
			refpane.setConditionAggVO(conAggVO);
		}
		return;
	}

	/**
	 * A head formula that targets a body item is applied to every row of that item's tab. Each row
	 * is loaded into the shared tab items, the target item is set, and the row is read back, so
	 * item2 must belong to that tab's item array. A row's vostatus is kept when nonzero and
	 * otherwise set to 1, e.g. 0 becomes 1 and 2 stays 2. Every other case just sets item2.
	 */
	protected void setFormulaValueToItem(BillItem item, BillItem item2,
			Object value) throws Exception {
		if (item != null && item.getPos() == HEAD
				&& item2 != null && item2.getPos() == BODY) {
			if (menuListVO != null) {
				fillEventAggVO();
				for (int i = 0; i < menuListVO.getMenuVOs().length; i++) {
					HashMap<String, Object>[] bodyVOs;
					ArrayList<HashMap<String, Object>> bodyList = new ArrayList<HashMap<String, Object>>();
					// Rows come only from a BillVO aggregate; a HashMap aggregate gets no
					// propagation.
					if (aggVO instanceof BillVO) {
						String tabcode = getTabCode(menuListVO.getMenuVOs()[i]
								.getMenucode());
						bodyVOs = ((BillVO) aggVO).getTableVO(tabcode);

						if (bodyVOs == null) {
							continue;
						}
						if (tabcode.equals(item2.getTabcode())) {
							for (int j = 0; j < bodyVOs.length; j++) {
								Integer status = (Integer) BillTools
										.getAttributeValue(bodyVOs[j],
												"vostatus");
								setData(getBillData().getTabItem(tabcode),
										bodyVOs[j]);
								item2.setValue(value);
								bodyVOs[j] = getVO(getBillData().getTabItem(
										tabcode));
								if (status != null
										&& status.intValue() != 0) {
									bodyVOs[j].put("vostatus",
											status);
								} else {
									bodyVOs[j].put("vostatus",
											1);
								}
							}
							// The hook receives the rewritten rows; here it does nothing.
							updateBodyListData(
									menuListVO.getMenuVOs()[i].getMenucode(),
									bodyVOs, false);
						}
					}
				}
			}
		} else {
			if (item2 != null) {
				item2.setValue(value);
			}
		}
	}

	/**
	 * The cached list, when present, avoids a server round trip.
	 */
	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		if (btnListVO != null)
			return btnListVO;
		else
			return (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER",
					"QUERY");
	}

	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
		if (btnListVO != null)
			return btnListVO;
		else
			return (ButtonListVO) HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
	}

	protected void setViewStatus(View btnView, int visibility) {
		if (btnView != null)
			btnView.setVisibility(visibility);
	}

	/**
	 * Binds every variable of the parsed formula. Environment tokens come from ClientEnvironment
	 * or the clock. "$x" reads attribute x of the item's selected reference VO. "item.$x",
	 * "tab.item" and "tab.item.$x" address other items. A plain name is looked up in the card
	 * items, then in the item's tab. A variable that cannot be resolved is bound to null.
	 */
	protected void parseFormulas(FormulaActuators fa, BillItem item,
			String formula) throws Exception {
		fa.parseFormulas(formula);
		String[] vars = fa.getAllVariables();
		for (int i = 0; i < vars.length; i++) {
			Object o = null;
			if (vars[i].equals("CUR_LOGINDATE")) {// 系统日期
				o = CODateFormat.getDateFormat().format(
						ClientEnvironment.getInstance().getDate());
			} else if (vars[i].equals("CUR_GROUP")) {// 当前集团
				o = ClientEnvironment.getInstance().getUserVO().getDef7();
			} else if (vars[i].equals("CUR_ORG")) {// 当前组织
				o = ClientEnvironment.getInstance().getPk_org();
			} else if (vars[i].equals("OP_STATUS")) {// 当前操作状态
				o = getOperatestatus();
			} else if (vars[i].equals("LOGIN_USER_PK")) {// 当前登陆用户
				o = ClientEnvironment.getInstance().getUserID();
			} else if (vars[i].equals("LOGIN_USER_NAME")) {// 当前登陆用户
				o = ClientEnvironment.getInstance().getUserVO().getUsername();
			} else if (vars[i].equals("CUR_DEPTDOC")) {// 当前部门
				o = ClientEnvironment.getInstance().getUserVO().getPk_deptdoc();
			} else if (vars[i].equals("CUR_PSNDOC")) {// 当前员工
				o = ClientEnvironment.getInstance().getUserVO().getPk_psndoc();
			} else if (vars[i].equals("CUR_PSNORG")) {// 当前人员组织
				o = ClientEnvironment.getInstance().getUserVO().getPk_psnorg();
			} else if (vars[i].equals("CUR_YEAR")) {// 当前年
				o = Calendar.getInstance().get(Calendar.YEAR) + "";
			} else if (vars[i].equals("CUR_MONTH")) {// 当前月
				// Calendar months start at 0, so March gives 2 and this returns "3".
				o = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
			} else if (vars[i].equals("CUR_YEARMONTH")) {// 当前年月
				o = CODateFormat.getDateFormat().format(
						ClientEnvironment.getInstance().getDate());
			} else if (vars[i].equals("CUR_DATETIME")) {// 当前日期+时间
				o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(Calendar.getInstance().getTime());
			} else if (vars[i].equals("CUR_TIME")) {// 当前时间
				// Index 11 skips "yyyy-MM-dd " and leaves "HH:mm:ss".
				o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(Calendar.getInstance().getTime()).substring(11);

			} else if (vars[i].startsWith("$")) {// 参照字段
				// Only reference items have a current ref VO; for other items the variable stays
				// null.
				if (item.getDatatype() == 5) {
					o = BillTools.getAttributeValue(((UIRefPane) item
							.getComponent()).getCurrentRefVO(),
							vars[i].substring(1));
				}
			} else if (vars[i].indexOf(".") > 0) {
				String tabcode = null;
				String itemkey = null;
				String refkey = null;
				String[] split = vars[i].split("\\.");
				if (split.length == 2) {
					if (split[1].startsWith("$")) {
						itemkey = split[0];
						refkey = split[1];
					} else {
						tabcode = split[0];
						itemkey = split[1];
					}
				} else if (split.length == 3) {
					if (split[2].startsWith("$")) {
						tabcode = split[0];
						itemkey = split[1];
						refkey = split[2];
					} else {
						tabcode = split[0];
						itemkey = split[1];
						refkey = split[2];
					}
				}
				BillItem item2 = getCardItem(tabcode, itemkey);
				if (item2 == null) {
					o = null;
				} else if (!BillTools.isNull(refkey) && refkey.startsWith("$")) {
					o = BillTools
							.getAttributeValue(((UIRefPane) item2
									.getComponent()).getCurrentRefVO(), refkey
									.substring(1));
				} else {
					o = item2.getValueObject();
				}
			} else {
				BillItem item2 = getCardItem(null, vars[i]);
				if (item2 == null) {
					BillItem item3 = getCardItem(item.getTabcode(), vars[i]);
					item2 = item3;
				}
				if (item2 != null) {
					o = item2.getValueObject();
				}
			}
			fa.setVariableValue(vars[i], o);
		}
	}

	protected void clear() {
		// Clears the card items and then every body item of the BillData.
		BillItem[] items = getCardItems();
		clear(items);
		items = getBillData().getBodyItems();
		clear(items);
	}

	protected void clear(BillItem[] items) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i].setValue(null);
			}
		}
		return;
	}

	// 返回当前状态
	public int getOperatestatus() {
		// An approval state always reports 3, whatever setOperatestatus stored.
		if (getBillStatus() != -1) {// 审批状态恒为审批态
			return 3;
		}
		return operatestatus;
	}

	// 设置当前界面状态
	public void setOperatestatus(int operatestatus) {
		this.operatestatus = operatestatus;
	}

	/**
	 * Callback from a started Timer; the returned timerflag is true once any Timer has been
	 * started.
	 */
	public boolean timer(String action) throws Exception {
		excuteEvent(action);
		return timerflag;
	}

	protected void excuteEvent(String formula) throws Exception {
		if (formula.indexOf(".") > 0) {
			String tabcode = null;
			String itemkey = null;
			String refkey = null;
			String[] split = formula.split("\\.");
			if (split.length == 2) {
				itemkey = split[0];
				refkey = split[1];
			} else if (split.length == 3) {
				tabcode = split[0];
				itemkey = split[1];
				refkey = split[2];
			}
			getCardItem(tabcode, itemkey);
		}
	}

	/**
	 * Keys missing from data set the item to null; items must be non-null.
	 */
	protected void setData(BillItem[] items, HashMap<String, Object> data) {
		for (int i = 0; i < items.length; i++) {
			items[i].setValue(data.get(items[i].getItemcode()));
		}
	}

	/**
	 * Every item's value goes under its item code. Reference items also add code_name and
	 * code_code from the selected ref VO, e.g. item "cust" gives cust, cust_name and cust_code.
	 * With no selection, an existing cust_name key is set to null. Combo boxes add code_name with
	 * the displayed text. An error on one item is reported and that item skipped.
	 */
	protected HashMap<String, Object> getVO(BillItem[] items) throws Exception {
		HashMap<String, Object> vo = new HashMap<String, Object>();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				try {

					Object obj = items[i].getValueObject();
					if (items[i].getDatatype() == 5) {
						UIRefPane refpane = (UIRefPane) items[i]
								.getComponent();
						String namevalue = null;
						String codevalue = null;
						if (BillTools.isNull(refpane.getCurrentRefVO())) {
							if (vo.containsKey(items[i].getItemcode()
									+ "_name")) {
								BillTools.setAttributeValue(
										vo,
										items[i].getItemcode()
												+ "_name",
										namevalue);
							}
						} else {
							namevalue = refpane.getCurrentRefVO().getName();
							codevalue = refpane.getCurrentRefVO().getCode();

							BillTools.setAttributeValue(vo, items[i]
									.getItemcode() + "_name",
									namevalue);
							BillTools.setAttributeValue(vo, items[i]
									.getItemcode() + "_code",
									codevalue);
						}
					} else if (items[i].getDatatype() == 6) {
						String namevalue = BillTools
								.getString(((UIComboBox) items[i]
										.getComponent()).getText());
						BillTools.setAttributeValue(
								vo,
								items[i].getItemcode()
										+ "_name",
								namevalue);
					}
					BillTools.setAttributeValue(vo, items[i].getItemcode(), obj);
				} catch (Exception e) {
					PubTools.dealException(e);
				}
			}
		}
		return vo;
	}

	/**
	 * Hook called with the rewritten rows after a head formula changed a body item; it does
	 * nothing here.
	 */
	protected void updateBodyListData(String menuecode,
			HashMap<String, Object>[] bodyVOs, boolean isDelete)
			throws Exception {
	}

	// 填充事件参数VO
	protected void fillEventAggVO() {
	}

}
