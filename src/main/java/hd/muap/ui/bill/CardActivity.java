/*
 * Shows one bill record as a card and saves it or hands it back to the caller. onCreate reads the
 * intent extras; a background task then loads the template, button rights and, for approval
 * messages, the bill itself. Back on the UI thread it builds the layout, places the card items and
 * wires listeners, and a second background task fills the reference cache before the values are
 * shown. Edits come back through the BillEditListener callbacks and run the item formulas, which
 * can set other items, build reference filters, raise events or start timers. aggVO holds the
 * whole bill and currentVO holds the record on screen; server results replace both.
 */
package hd.muap.ui.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.itf.pub.ITimer;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.CODateFormat;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.itf.IBillUIData;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.AddPicLinearLayout;
import hd.muap.ui.view.UIComboBox;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.muap.vo.formula.FormulaActuators;
import hd.muap.vo.formula.Timer;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.approve.MApproveVO;
import hd.vo.muap.approve.WorkFlowNoteInfoListVO;
import hd.vo.muap.pub.AttachmentVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.DefEventVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 单据卡片。按菜单单据类型加载单据模板(BILLTEMPLET/QUERY，缓存于VOTableCache)，
 * 卡片项目显示在head_cardlayout；maintable为Y时保存提交服务器(单据类型/SAVE)，
 * 否则将录入的行以headVO返回调用界面。操作状态：1新增 2修改 3浏览 4参照新增。
 */
public class CardActivity extends Activity implements View.OnClickListener, BillEditListener, ITimer, IBillUIData {

	/**
	 * Set to this in onCreate, before any background work starts.
	 */
	protected Activity context = null;
	protected String pmenucode = null;// 上级菜单编码
	protected MenuVO curmenuVO = null;// 当前菜单
	protected MenuListVO menuListVO = null;// 表体页签菜单
	protected ButtonListVO btnListVO = null;// 按钮权限
	protected BillPanelWrapper billPanelWrapper = null;// 单据面板
	/**
	 * Either a BillVO, whose head feeds the card items, or a plain row map; falls back to
	 * currentVO when the intent carries no aggVO.
	 */
	protected Serializable aggVO = null;// 单据数据
	/**
	 * For approval messages this is replaced by the bill queried in the background; after a save
	 * or custom button it holds the server result.
	 */
	protected Serializable currentVO = null;// 列表传入的当前行
	protected MApproveVO approveVO = null;// 消息传入的审批信息
	/**
	 * When non-null, the More menu gets one extra last entry that opens LinkApproveActivity with
	 * this list.
	 */
	protected WorkFlowNoteInfoListVO wfNoteInfoListVOs = null;
	protected String maintable = null;// Y为单据主表
	protected String from = null;// 来源:MSG、EDITROW、DEFEDITBODY
	protected boolean fromMsg = false;
	/**
	 * Never read directly by the rest of the class: getOperatestatus returns 3 instead whenever
	 * billstatus is not -1.
	 */
	protected int operatestatus = 0;
	protected int currentRow = -1;
	/**
	 * Sent as the pagenum condition when the approval bill is queried; 1 asks for the first body
	 * page.
	 */
	protected int pageNum = 1;
	protected Boolean checkpassflag = null;
	/**
	 * One progress dialog shared by the init, save and custom button tasks; each task dismisses it
	 * in onPostExecute.
	 */
	protected Dialog mpDialog = null;
	/**
	 * Keyed by tab code; these rows are added to the tab's live rows when the submit bill is
	 * built, and cleared only after a successful save.
	 */
	protected HashMap<String, ArrayList<HashMap<String, Object>>> delListMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();// 表体删除行
	/**
	 * -1 keeps the card editable; any other value forces browse state through getOperatestatus.
	 */
	private int billstatus = -1;
	private String[] bigDataItems = null;
	/**
	 * Rows stored by add-continue; on save or complete the row on screen is added and all are
	 * returned, while back returns them without it.
	 */
	private ArrayList<HashMap<String, Object>> addList = new ArrayList<HashMap<String, Object>>();// 继续新增的行
	/**
	 * Set by the first Timer that a formula returns, so later Timer results are not started again;
	 * timer() reports it.
	 */
	private boolean timerflag = false;
	private String mainorg = null;// 商城订单：购物车传入的销售组织
	private String maincust = null;// 商城订单：购物车传入的客户

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which runs later in the init task's onPostExecute.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			pmenucode = b.getString("pmenucode");
			curmenuVO = (MenuVO) b.getSerializable("menuVO");
			btnListVO = (ButtonListVO) b.getSerializable("btnListVO");
			maintable = (String) b.getSerializable("maintable");
			aggVO = b.getSerializable("aggVO");
			currentVO = b.getSerializable("headVO");
			from = (String) b.getSerializable("FROM");
			fromMsg = "MSG".equals(from);
			// toInt accepts a missing or text extra: "2" gives 2, while null or "abc" gives the
			// default 0.
			operatestatus = toInt(b.get("operatestatus"), 0);
			// 审批消息传入的billstatus为审批状态字符串
			billstatus = toInt(b.get("billstatus"), -1);
			currentRow = b.getInt("CURRENTROW", -1);
			bigDataItems = (String[]) b.getSerializable("bigDataItems");
			mainorg = b.getString("MAINORG");
			maincust = b.getString("MAINCUST");
		}
		// A MApproveVO passed as headVO only identifies the bill; the real record is fetched in
		// the background task below.
		if (currentVO instanceof MApproveVO) {
			approveVO = (MApproveVO) currentVO;
		}
		// All server calls run in doInBackground; views are built only after they succeed, on the
		// UI thread.
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				mpDialog = PubTools.show(CardActivity.this, "", getString(R.string.initui), true, false);
			}

			protected String doInBackground(Void... params) {
				try {
					initBillTemplet();
					// Rights are queried only when the caller passed none; an Isbuttonpower of Y
					// selects the BTNPOWER service, otherwise BTNREG.
					if (btnListVO == null) {
						btnListVO = "Y".equals(curmenuVO.getIsbuttonpower()) ? queryPowerBtnListVO(curmenuVO) : queryRegBtnListVO(curmenuVO);
					}
					if (approveVO != null) {
						currentVO = queryApproveVO(approveVO.getBillid(), approveVO.getPk_billtype());
					}
					// Without an explicit bill, the passed or queried current record serves as the
					// whole bill.
					if (aggVO == null) {
						aggVO = currentVO;
					}
				} catch (Exception e) {
					// Errors become a message string, and only "S" means success, so any other
					// result is shown and the card stays empty.
					return PubTools.dealException(e);
				}
				return "S";
			}

			protected void onPostExecute(String result) {
				mpDialog.dismiss();
				if (!"S".equals(result)) {
					ToastUtil.showToast(CardActivity.this, result);
					return;
				}
				try {
					// The content view must exist before findViewById works. Items are placed
					// before listeners are attached, and initBillData is asynchronous, so values
					// arrive after this block returns.
					setContentView(getContentViewID());
					initViews();
					initBillUI();
					initSelfData();
					initEventListener();
					initBillData();
				} catch (Exception e) {
					ToastUtil.showToast(CardActivity.this, PubTools.dealException(e));
				}
			}
		}.execute();
	}

	/**
	 * Parses the trimmed toString; a null (the NullPointerException is caught) or unparsable value
	 * yields def, e.g. " 3 " gives 3 and "x" gives def.
	 */
	private static int toInt(Object o, int def) {
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 模板按单据类型缓存，每个卡片用模板新建自己的单据项目
	 */
	private void initBillTemplet() throws Exception {
		// The template is fetched at most once per bill type and kept in a static cache; a null
		// response is not cached, so the next card asks again.
		if (VOTableCache.billTempletMap.get(getBillType()) == null) {
			BillTempletVO billTempletVO = queryBillTemplet();
			if (billTempletVO != null) {
				VOTableCache.billTempletMap.put(getBillType(), billTempletVO);
			}
		}
		// Each card still builds its own panel and items from the shared template; this runs on
		// the background thread.
		billPanelWrapper = createBillPanelWrapper();
		initBodyBillTemplet();
	}

	protected BillPanelWrapper createBillPanelWrapper() throws Exception {
		// BillData is bound to this activity as its IBillUIData and registered under the bill
		// type, replacing the entry of any earlier card of that type.
		BillData billData = new BillData();
		billData.setBilltempletVO(VOTableCache.billTempletMap.get(getBillType()));
		billData.setBillUIData(this);
		BillPanelWrapper wrapper = new BillPanelWrapper(this, billData);
		wrapper.initUI();
		VOTableCache.billDataMap.put(getBillType(), billData);
		return wrapper;
	}

	/**
	 * 表体模板的附加处理，后台线程执行
	 */
	protected void initBodyBillTemplet() throws Exception {
	}

	protected BillTempletVO queryBillTemplet() throws Exception {
		ConditionAggVO conAggVO = new ConditionAggVO();
		// The template is selected by bill type code and login org, and posted to service
		// BILLTEMPLET with action QUERY.
		conAggVO.setConditionVOs(new ConditionVO[] { getConditionVO("pk_billtypecode", curmenuVO.getPk_billtype()),
				getConditionVO("pk_org", ClientEnvironment.getInstance().getPk_org()) });
		return (BillTempletVO) HttpClientUtil.post(conAggVO, "BILLTEMPLET", "QUERY");
	}

	/**
	 * Builds an equality condition with datatype 0; every server query in this class is made of
	 * these.
	 */
	private ConditionVO getConditionVO(String field, String value) {
		ConditionVO conVO = new ConditionVO();
		conVO.setField(field);
		conVO.setOperate("=");
		conVO.setDatatype(0);
		conVO.setValue(value);
		return conVO;
	}

	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		return (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");
	}

	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
		return (ButtonListVO) HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
	}

	/**
	 * 按单据ID查询审批单据，pagenum为表体分页
	 */
	protected Serializable queryApproveVO(String billid, String billtype) throws Exception {
		ConditionAggVO conAggVO = new ConditionAggVO();
		conAggVO.setConditionVOs(new ConditionVO[] { getConditionVO("billid", billid), getConditionVO("pk_billtype", billtype),
				getConditionVO("pagenum", "" + pageNum) });
		return (Serializable) HttpClientUtil.post(conAggVO, "APWORK", "QUERYBILL");
	}

	protected int getContentViewID() {
		return R.layout.cardview;
	}

	protected void initViews() {
		TextView title = (TextView) findViewById(R.id.tv_title);
		// Layouts without tv_title, or a card without a menu, simply keep the title empty.
		if (title != null && curmenuVO != null) {
			title.setText(curmenuVO.getMenuname());
		}
	}

	protected void initBillUI() {
		LinearLayout headlayout = (LinearLayout) findViewById(R.id.head_cardlayout);
		BillItem[] items = getCardItems();
		// Only items flagged for card display are added, in template order.
		if (headlayout != null && items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].getIscardshow()) {
					View view = items[i].getItemView();
					// A View can have only one parent, and addView throws IllegalStateException
					// otherwise, so the view is detached from any earlier layout first.
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					headlayout.addView(view);
				}
			}
		}
	}

	/**
	 * 子类初始化
	 */
	protected void initSelfData() throws Exception {
	}

	protected void initEventListener() throws Exception {
		// Ids that the current layout lacks are skipped, so subclasses may use reduced layouts.
		int[] ids = { R.id.img_title_back, R.id.save, R.id.edit_complet, R.id.add_continue, R.id.img_title_more };
		for (int i = 0; i < ids.length; i++) {
			View v = findViewById(ids[i]);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		BillItem[] items = getCardItems();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				// Every card item, shown or not, reports its edits to this activity.
				items[i].addBillEditListener(this);
			}
		}
	}

	/**
	 * 先缓存参照数据，再显示
	 */
	protected void initBillData() {
		// A failed reference prefetch is only shown as a toast; setData and the status updates
		// still run.
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				try {
					initRefCacheData();
				} catch (Exception e) {
					return PubTools.dealException(e);
				}
				return "S";
			}

			protected void onPostExecute(String result) {
				try {
					if (!"S".equals(result)) {
						ToastUtil.showToast(CardActivity.this, result);
					}
					setData();
					updateViewStatus();
					updateButtonStatus();
				} catch (Exception e) {
					ToastUtil.showToast(CardActivity.this, PubTools.dealException(e));
				}
			}
		}.execute();
	}

	/**
	 * 一次请求缓存当前数据中尚未缓存的参照，单据类型和主键以@连接
	 */
	private void initRefCacheData() throws Exception {
		BillItem[] items = getCardItems();
		String doctype = null;
		String pk = null;
		// The loop does nothing when there is no current record.
		for (int i = 0; items != null && getCurrentVO() != null && i < items.length; i++) {
			Object obj = BillTools.getAttributeValue(getCurrentVO(), items[i].getItemcode());
			// Only reference items (datatype 5) whose value is set and not yet cached are
			// collected.
			if (items[i].getDatatype() == 5 && !BillTools.isNull(obj)
					&& !RefCacheData.getInstance(this).hasCache(items[i].getRefdata(), obj.toString())) {
				// e.g. two items with refdata A and B holding p1 and p2 give doctype "A@B" and pk
				// "p1@p2", with positions matching.
				doctype = doctype == null ? items[i].getRefdata() : doctype + "@" + items[i].getRefdata();
				pk = pk == null ? obj.toString() : pk + "@" + obj;
			}
		}
		// No request is made when everything is already cached.
		if (doctype != null) {
			ConditionAggVO conAggVO = new ConditionAggVO();
			conAggVO.setConditionVOs(new ConditionVO[] { getConditionVO("doctype", doctype),
					getConditionVO("pk_org", ClientEnvironment.getInstance().getPk_org()), getConditionVO("pk", pk) });
			RefCacheData.getInstance(this).initRefData(conAggVO);
		}
	}

	/**
	 * 显示单据数据；新增、参照新增时设默认值
	 */
	protected void setData() throws Exception {
		// With no bill yet, the current record is used; if that is also null, an empty BillVO
		// (head) or row map (body) is created and the card keeps its cleared values.
		if (aggVO == null) {
			aggVO = getCurrentVO();
		}
		if (aggVO != null) {
			if (currentVO == null) {
				currentVO = aggVO;
			}
			// A BillVO shows its head on the card, and a plain map is shown as it is.
			setCardData(aggVO instanceof BillVO ? ((BillVO) aggVO).getHeadVO() : aggVO);
		} else {
			aggVO = headBody() == 0 ? new BillVO() : new HashMap<String, Object>();
		}
		// Defaults run for add (1) and reference add (4); a set billstatus turns the state into 3,
		// so defaults are skipped then.
		if (getOperatestatus() == 4 || getOperatestatus() == 1) {
			setDefaultData();
		}
		// 商城订单表头的销售组织、客户
		String[][] mall = { { "pk_saleorg", mainorg }, { "pk_customer", maincust } };
		for (int i = 0; i < mall.length; i++) {
			BillItem item = getCardItem(null, mall[i][0]);
			if (item != null && mall[i][1] != null) {
				item.setValue(mall[i][1]);
			}
		}
		// 扫码新增的表体行
		if ("DEFEDITBODY".equals(from) && getIntent().getStringExtra("SCANKEY") != null) {
			BillItem item = getCardItem(null, getIntent().getStringExtra("SCANKEY"));
			if (item != null) {
				item.setValue(getIntent().getStringExtra("SCANRESULT"));
				executeFormula(item);
			}
		}
	}

	protected void setCardData(Serializable vo) throws Exception {
		BillItem[] items = getCardItems();
		// Every item, hidden ones included, is set from the attribute named by its item code.
		for (int i = 0; items != null && i < items.length; i++) {
			items[i].setValue(BillTools.getAttributeValue(vo, items[i].getItemcode()));
		}
	}

	/**
	 * Items without a default keep their current value here.
	 */
	protected void setDefaultData() throws Exception {
		setDefaultData(getCardItems(), false);
	}

	/**
	 * This variant also clears every item that has no default.
	 */
	protected void setDefaultData(BillItem[] items) throws Exception {
		setDefaultData(items, true);
	}

	/**
	 * 有默认值的执行默认值公式(参照新增时已有值的不覆盖)，setnullvalue时其余项清空
	 */
	private void setDefaultData(BillItem[] items, boolean setnullvalue) throws Exception {
		// In reference add (4) an item that already holds a value keeps it; in other states the
		// default formula overwrites it. e.g. state 4 with value "x" is left alone, while state 1
		// runs the formula.
		for (int i = 0; items != null && i < items.length; i++) {
			if (!BillTools.isNull(items[i].getDefaultvalue())) {
				if (BillTools.isNull(items[i].getValueObject()) || getOperatestatus() != 4) {
					executeFormula(items[i], items[i].getDefaultvalue());
				}
			} else if (setnullvalue) {
				items[i].setValue(null);
			}
		}
	}

	/**
	 * 卡片项目：主表为表头项目，否则为菜单对应页签的表体项目
	 */
	protected BillItem[] getCardItems() {
		// Head items when maintable is Y; otherwise the items of the tab named after the first "_"
		// in the menu code, e.g. "M01_b1" gives tab "b1".
		return headBody() == 0 ? getBillData().getHeadItems() : getBillData().getTabItem(getTabCode(curmenuVO.getMenucode()));
	}

	/**
	 * tabcode为空取卡片项目，没有此页签时取表头
	 */
	protected BillItem getCardItem(String tabcode, String itemKey) {
		// When the tab has no items, or tabcode is unknown, the search falls back to the head
		// items.
		BillItem[] items = tabcode == null ? getCardItems() : getBillData().getTabItem(tabcode);
		if (items == null || items.length == 0) {
			items = getBillData().getHeadItems();
		}
		for (int i = 0; items != null && i < items.length; i++) {
			// itemKey must be non-null, since equals is called on it; the first item with that
			// code wins.
			if (itemKey.equals(items[i].getItemcode())) {
				return items[i];
			}
		}
		return null;
	}

	public BillData getBillData() {
		// Valid only after initBillTemplet has built the wrapper in the background task.
		return billPanelWrapper.getBillData();
	}

	/**
	 * 由单据模板的表体页签构造表体菜单(菜单编码_页签代码)
	 */
	protected void constructBodyMenuListVO() {
		ArrayList<String> tabcodes = getBillData().getBodyTabCodeList();
		if (tabcodes == null || tabcodes.size() == 0) {
			return;
		}
		MenuVO[] menuVOs = new MenuVO[tabcodes.size()];
		for (int i = 0; i < menuVOs.length; i++) {
			menuVOs[i] = new MenuVO();
			// Menu code is parent code + "_" + tab code, e.g. "M01" and "b1" give "M01_b1", which
			// getTabCode splits back.
			menuVOs[i].setMenucode(curmenuVO.getMenucode() + "_" + tabcodes.get(i));
			menuVOs[i].setMenuname(getBillData().getBodyTabCodeNameMap().get(tabcodes.get(i)));
			menuVOs[i].setPk_billtype(curmenuVO.getPk_billtype());
			menuVOs[i].setFunccode(curmenuVO.getFunccode());
			menuVOs[i].setUistyle(curmenuVO.getUistyle());
		}
		// A non-null menu list shows the head and body toggles and lets head formulas write into
		// body rows.
		menuListVO = new MenuListVO();
		menuListVO.setMenuVOs(menuVOs);
	}

	protected String getTabCode(String menucode) {
		// Text after the first "_"; with no "_", indexOf gives -1 and the whole code is returned.
		return menucode.substring(menucode.indexOf("_") + 1);
	}

	protected int headBody() {
		// 0 means the card edits the head, 1 means it edits a body row.
		return "Y".equals(maintable) ? 0 : 1;
	}

	protected void updateViewStatus() throws Exception {
		updateViewStatus(getCardItems());
		// The More button is shown only when there are custom buttons or approval info; nothing
		// here hides it again.
		if (getDefButtons().size() > 0 || wfNoteInfoListVOs != null) {
			setViewStatus(findViewById(R.id.img_title_more), View.VISIBLE);
		}
	}

	/**
	 * 浏览态不可编辑；编辑性公式结果为N时不可编辑
	 */
	protected void updateViewStatus(BillItem[] items) throws Exception {
		for (int i = 0; items != null && i < items.length; i++) {
			// Editable only outside browse state with isedit true; a null isedit counts as not
			// editable.
			boolean edit = getOperatestatus() != 3 && items[i].getIsedit() != null && items[i].getIsedit();
			if (edit && !BillTools.isNull(items[i].getConditionedit())) {
				// A conditional edit formula that yields N locks an item that would otherwise be
				// editable.
				edit = !isFormulaValue(items[i], items[i].getConditionedit(), "N");
			}
			items[i].setEditable(edit);
		}
	}

	protected void updateButtonStatus() throws Exception {
		// A DEFEDITCOMPLET right swaps Save for Complete, which returns the row without calling
		// the server.
		boolean complet = PubTools.getButtonVO(btnListVO, "DEFEDITCOMPLET") != null;
		boolean edit = getOperatestatus() != 3;
		setViewStatus(findViewById(R.id.save), edit && !complet ? View.VISIBLE : View.GONE);
		setViewStatus(findViewById(R.id.edit_complet), complet ? View.VISIBLE : View.GONE);
		// Add-continue appears only when adding a body row.
		setViewStatus(findViewById(R.id.add_continue), getOperatestatus() == 1 && headBody() == 1 ? View.VISIBLE : View.GONE);
		// 有表体页签时可收起表头、表体
		setViewStatus(findViewById(R.id.show_head), menuListVO != null ? View.VISIBLE : View.GONE);
		setViewStatus(findViewById(R.id.show_body), menuListVO != null ? View.VISIBLE : View.GONE);
		// These views are always hidden on this card.
		int[] ids = { R.id.edit_body, R.id.search, R.id.commitbtn, R.id.uncommitbtn };
		for (int i = 0; i < ids.length; i++) {
			setViewStatus(findViewById(ids[i]), View.GONE);
		}
	}

	protected void updateByCurrentVO() throws Exception {
		// Called after a custom button returns a record: the bill becomes that record and the
		// card, edit states and buttons are redrawn.
		aggVO = getCurrentVO();
		setCardData(aggVO instanceof BillVO ? ((BillVO) aggVO).getHeadVO() : aggVO);
		updateViewStatus();
		updateButtonStatus();
	}

	protected void setViewStatus(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * 拍照(95)/相册(96)的结果交给发起请求的图片项目
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PubTools maps the request code back to the item that started it; unmapped codes are
		// ignored.
		String itemKey = PubTools.getRequestKey(requestCode);
		BillItem item = itemKey == null ? null : getCardItem(null, itemKey);
		if (item != null && item.getComponent() instanceof AddPicLinearLayout) {
			((AddPicLinearLayout) item.getComponent()).setActivityResult(requestCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Exceptions, such as a failed mandatory check, are shown as a toast and leave the
			// card open.
			if (v.getId() == R.id.img_title_back) {
				onBoBack();
			} else if (v.getId() == R.id.save) {
				onBoSave();
			} else if (v.getId() == R.id.edit_complet) {
				// Focus is cleared before the values are checked and read.
				stopCellEditing();
				doDataNotNullCheck();
				returnRows();
			} else if (v.getId() == R.id.add_continue) {
				onBoAddContinue();
			} else if (v.getId() == R.id.img_title_more) {
				onBoMore();
			}
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}

	@Override
	public void onBackPressed() {
		// Hardware back behaves like the title back icon.
		onBoBack();
	}

	public void onBoBack() {
		// Rows stored by add-continue are still returned, but the row on screen is dropped; with
		// none stored no result is set, so the caller sees RESULT_CANCELED.
		if (addList.size() > 0) {
			Intent intent = new Intent();
			intent.putExtra("headVO", addList);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * 保存：主表提交服务器，表体行返回调用界面
	 */
	protected void onBoSave() throws Exception {
		// onSaveCheck throws on an empty mandatory field, and onClick shows that message.
		stopCellEditing();
		if (!onSaveCheck()) {
			return;
		}
		// Body row cards never call the server; they hand their rows back to the caller.
		if (!"Y".equals(maintable)) {
			returnRows();
			return;
		}
		// The bill, including deleted body rows, is gathered on the UI thread before the task
		// starts.
		final Serializable billVO = getDefBtnActionBillVO("SAVE");
		mpDialog = PubTools.show(this, "", "正在保存", true, false);
		new AsyncTask<Void, Void, Object>() {
			protected Object doInBackground(Void... params) {
				try {
					Object vo = HttpClientUtil.post(billVO, getBillType(), "SAVE");
					// A null server response counts as success with the submitted bill as the
					// result.
					return vo == null ? billVO : vo;
				} catch (Exception e) {
					return PubTools.dealException(e);
				}
			}

			protected void onPostExecute(Object result) {
				mpDialog.dismiss();
				// A String result is the error message from dealException.
				if (result instanceof String) {
					ToastUtil.showToast(CardActivity.this, (String) result);
					return;
				}
				currentVO = (Serializable) result;
				aggVO = currentVO;
				// Deleted rows are dropped only after success, so a failed save sends them again.
				clearDeleteData();
				ToastUtil.showToast(CardActivity.this, "保存成功");
				try {
					// By default afterSave returns the saved record and closes the card.
					afterSave();
				} catch (Exception e) {
					ToastUtil.showToast(CardActivity.this, PubTools.dealException(e));
				}
			}
		}.execute();
	}

	/**
	 * Returns true whenever the mandatory check does not throw.
	 */
	protected boolean onSaveCheck() throws Exception {
		doDataNotNullCheck();
		return true;
	}

	/**
	 * 保存后把单据以headVO返回列表
	 */
	protected void afterSave() throws Exception {
		returnVO(getCurrentVO());
	}

	/**
	 * Returns the rows kept by 保存新增 together with the row on screen, or that row alone.
	 */
	private void returnRows() throws Exception {
		// e.g. two add-continue presses and then save return a list of three rows; without
		// add-continue, only the single row.
		HashMap<String, Object> row = getRowFromUI();
		if (addList.size() > 0) {
			addList.add(row);
			returnVO(addList);
		} else {
			returnVO(row);
		}
	}

	/**
	 * The result always travels under "headVO", whether one row, a list or a bill, and the card
	 * closes.
	 */
	private void returnVO(Serializable vo) {
		Intent intent = new Intent();
		intent.putExtra("headVO", vo);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 表体继续新增：暂存本行，清空后重设默认值
	 */
	protected void onBoAddContinue() throws Exception {
		stopCellEditing();
		// The row is validated before it is stored, so invalid rows never enter addList.
		doDataNotNullCheck();
		addList.add(getRowFromUI());
		// Clearing sets every card item to null, then the defaults are applied again for the next
		// row.
		clear(getCardItems());
		setDefaultData();
	}

	/**
	 * 界面行数据，保留原行的其它字段；新行vostatus为2，修改行为1
	 */
	private HashMap<String, Object> getRowFromUI() throws Exception {
		HashMap<String, Object> row = getVOFromUI();
		// In add state no earlier record is merged, so the row holds only card values.
		Serializable old = getOperatestatus() == 1 ? null : getCurrentVO();
		fillDataFromBuffer(row, old);
		Object status = BillTools.getAttributeValue(old, "vostatus");
		// e.g. an earlier vostatus of "2" (a row not yet saved) stays 2, 0 or 1 becomes 1, and a
		// row in add state gets 2.
		row.put("vostatus", old == null || "2".equals(String.valueOf(status)) ? 2 : 1);
		return row;
	}

	/**
	 * 把buffer中headVO没有的字段补到headVO
	 */
	@SuppressWarnings("unchecked")
	protected void fillDataFromBuffer(Serializable headVO, Serializable buffer) {
		// For a whole bill only its head supplies extra fields.
		if (buffer instanceof BillVO) {
			buffer = ((BillVO) buffer).getHeadVO();
		}
		// If either side is not a HashMap, nothing is copied.
		if (headVO instanceof HashMap && buffer instanceof HashMap) {
			HashMap<String, Object> head = (HashMap<String, Object>) headVO;
			HashMap<String, Object> old = (HashMap<String, Object>) buffer;
			for (String key : old.keySet()) {
				// Card values win; only keys missing from the card row are copied, which keeps
				// hidden fields such as keys.
				if (!head.containsKey(key)) {
					head.put(key, old.get(key));
				}
			}
		}
	}

	protected HashMap<String, Object> getVOFromUI() throws Exception {
		return getVO(getCardItems());
	}

	/**
	 * 界面单据：表头取界面值，表体取aggVO
	 */
	public Serializable getBillVOFromUI() throws Exception {
		// Body row cards and plain map bills return just the card values.
		if (!(aggVO instanceof BillVO)) {
			return getVOFromUI();
		}
		HashMap<String, Object> head = getVOFromUI();
		// Hidden head fields of the loaded bill are kept, and aggVO's head is replaced in place,
		// so aggVO itself now reflects the card.
		fillDataFromBuffer(head, aggVO);
		((BillVO) aggVO).setHeadVO(head);
		return aggVO;
	}

	/**
	 * 提交用单据：界面单据加上表体删除行
	 */
	@SuppressWarnings("unchecked")
	protected Serializable getBillChangeVOFromUI() throws Exception {
		Serializable vo = getBillVOFromUI();
		if (!(vo instanceof BillVO)) {
			return vo;
		}
		// A new BillVO keeps the deleted rows out of aggVO's own table arrays.
		BillVO billVO = new BillVO();
		billVO.setHeadVO(((BillVO) vo).getHeadVO());
		if (((BillVO) vo).getBodyVOsMap() != null) {
			billVO.getBodyVOsMap().putAll(((BillVO) vo).getBodyVOsMap());
		}
		// e.g. a tab with 3 live rows and 1 deleted row submits 4 rows, the deleted ones last.
		for (String tabcode : delListMap.keySet()) {
			ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			if (billVO.getTableVO(tabcode) != null) {
				rows.addAll(Arrays.asList(billVO.getTableVO(tabcode)));
			}
			rows.addAll(delListMap.get(tabcode));
			billVO.setTableVO(tabcode, rows.toArray(new HashMap[0]));
		}
		return billVO;
	}

	protected void clearDeleteData() {
		delListMap.clear();
	}

	/**
	 * 保存和自定义按钮动作提交的单据
	 */
	protected Serializable getDefBtnActionBillVO(String btnCode) throws Exception {
		// btnCode is not used here, so every button submits the same bill.
		return getBillChangeVOFromUI();
	}

	/**
	 * 卡片上的自定义按钮(DEF*、页签代码.DEF*)
	 */
	private ArrayList<ButtonVO> getDefButtons() {
		ArrayList<ButtonVO> list = new ArrayList<ButtonVO>();
		// Runs over every button right and keeps only the custom ones.
		for (int i = 0; btnListVO != null && btnListVO.getBtnVOs() != null && i < btnListVO.getBtnVOs().length; i++) {
			String code = btnListVO.getBtnVOs()[i].getBtncode();
			// DEFFILE*.xxx为附件界面的按钮
			if ((code.startsWith("DEF") && !code.equals("DEFEDITCOMPLET") || code.contains(".DEF")) && !code.matches("DEFFILE[^.]*\\..*")) {
				list.add(btnListVO.getBtnVOs()[i]);
			}
		}
		return list;
	}

	private void onBoMore() {
		final ArrayList<ButtonVO> btns = getDefButtons();
		// 审批消息卡片另有“审批流程”
		String[] items = new String[btns.size() + (wfNoteInfoListVOs != null ? 1 : 0)];
		for (int i = 0; i < btns.size(); i++) {
			items[i] = btns.get(i).getBtnname();
		}
		if (wfNoteInfoListVOs != null) {
			items[btns.size()] = getString(R.string.linkapprove);
		}
		new AlertDialog.Builder(this, R.style.MyDialog2).setTitle("更多").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Indexes below the button count map to buttons, and the extra last entry opens
				// the approval flow.
				if (which < btns.size()) {
					onBoElse(btns.get(which));
				} else {
					startActivity(new Intent(CardActivity.this, LinkApproveActivity.class).putExtra("infoListVO", wfNoteInfoListVOs));
				}
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * 有关联菜单的打开菜单，否则提交单据到单据类型/按钮编码，返回的单据刷新卡片
	 */
	private void onBoElse(final ButtonVO btnVO) {
		try {
			// The bill's primary key becomes the attachment folder under root "upload".
			if (btnVO.getBtncode().startsWith("DEFFILE")) {// 附件：单据主键为附件目录
				AttachmentVO atVO = new AttachmentVO();
				atVO.setRelativepath(getPrimaryKey());
				atVO.setFileroot("upload");
				atVO.setPk_billtype(getBillType());
				startActivity(new Intent(this, FileManageActivity.class).putExtra("btnListVO", btnListVO).putExtra("billstatus", getBillStatus())
						.putExtra("ATVO", atVO).putExtra("BTNPRE", btnVO.getBtncode()).putExtra("aggVO", aggVO).putExtra("menuVO", curmenuVO));
				return;
			}
			// A linked menu is opened with the QUERY action, and no bill is submitted.
			if (!BillTools.isNull(btnVO.getLinkmenu())) {
				DefEventVO defEventVO = new DefEventVO();
				defEventVO.setMenuVO(PubTools.getMenuVO(btnVO.getLinkmenu()));
				defEventVO.setAction("QUERY");
				PubTools.openMenu(this, defEventVO);
				return;
			}
			stopCellEditing();
			// The bill is built before the progress dialog opens, so a check failure here stops
			// the action.
			final Serializable vo = getDefBtnActionBillVO(btnVO.getBtncode());
			mpDialog = PubTools.show(this, "", btnVO.getBtnname(), true, false);
			new AsyncTask<Void, Void, Object>() {
				protected Object doInBackground(Void... params) {
					try {
						// The service is the bill type and the action is the button code.
						return HttpClientUtil.post(vo, getBillType(), btnVO.getBtncode());
					} catch (Exception e) {
						return PubTools.dealException(e);
					}
				}

				protected void onPostExecute(Object result) {
					mpDialog.dismiss();
					try {
						if (result instanceof String) {
							ToastUtil.showToast(CardActivity.this, (String) result);
						} else if (result != null) {
							currentVO = (Serializable) result;
							updateByCurrentVO();
						}
					} catch (Exception e) {
						ToastUtil.showToast(CardActivity.this, PubTools.dealException(e));
					}
				}
			}.execute();
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}

	/**
	 * A non-throwing form of the mandatory check: the message is toasted and false is returned.
	 */
	protected boolean mustCheck() {
		try {
			doDataNotNullCheck();
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
			return false;
		}
		return true;
	}

	protected void doDataNotNullCheck() throws Exception {
		doDataNotNullCheck(getCardItems());
	}

	/**
	 * 必输项为空(下拉框-1为“选择”项，除非参照数据含=-1)或条件必输公式结果为Y时抛出
	 */
	protected void doDataNotNullCheck(BillItem[] items) throws Exception {
		for (int i = 0; items != null && i < items.length; i++) {
			Object value = items[i].getValueObject();
			boolean isnull = BillTools.isNull(value)
					|| items[i].getDatatype() == 6 && value instanceof Integer && (Integer) value == -1 && !String.valueOf(items[i].getRefdata()).contains("=-1");
			// The check stops at the first failing item in card order.
			if (items[i].getIsmust() != null && items[i].getIsmust() && isnull) {
				throw new Exception("字段 【" + items[i].getItemname() + "】 不能为空！");
			}
			// The condition formula runs before isnull is tested, so it is evaluated for every
			// item that has one, even when that item has a value.
			if (!BillTools.isNull(items[i].getConditionmust()) && isFormulaValue(items[i], items[i].getConditionmust(), "Y") && isnull) {
				throw new Exception("字段 【" + items[i].getItemname() + "】 不能为空！");
			}
		}
	}

	/**
	 * 条件公式结果是否为value(可带引号)
	 */
	private boolean isFormulaValue(BillItem item, String formula, String value) throws Exception {
		// A new actuator is used per call, filled by parseFormulas with the current values.
		FormulaActuators fa = new FormulaActuators();
		parseFormulas(fa, item, formula);
		Object res = fa.excuteFormula(formula);
		// e.g. for value N, a result of N or "N" with quotes both match.
		return value.equals(res) || ("\"" + value + "\"").equals(res);
	}

	public void stopCellEditing() throws Exception {
		stopCellEditing(getCardItems());
	}

	public void stopCellEditing(BillItem[] items) throws Exception {
		for (int i = 0; items != null && i < items.length; i++) {
			// Only shown items are tested for focus.
			if (items[i].getIscardshow() && items[i].getComponent().isFocused()) {
				items[i].getComponent().clearFocus();
			}
		}
	}

	/**
	 * Hidden items are cleared too, so defaults must be applied again afterwards.
	 */
	protected void clear(BillItem[] items) {
		for (int i = 0; items != null && i < items.length; i++) {
			items[i].setValue(null);
		}
	}

	/**
	 * 按项目编码组装数据，参照另存_name、_code，下拉框另存_name
	 */
	protected HashMap<String, Object> getVO(BillItem[] items) throws Exception {
		HashMap<String, Object> vo = new HashMap<String, Object>();
		for (int i = 0; items != null && i < items.length; i++) {
			String code = items[i].getItemcode();
			// A reference item with no selected reference keeps only its value, without _name or
			// _code.
			if (items[i].getDatatype() == 5) {
				UIRefPane refpane = (UIRefPane) items[i].getComponent();
				if (refpane.getCurrentRefVO() != null) {
					vo.put(code + "_name", refpane.getCurrentRefVO().getName());
					vo.put(code + "_code", refpane.getCurrentRefVO().getCode());
				}
			} else if (items[i].getDatatype() == 6) {
				// Combo boxes also store their display text.
				vo.put(code + "_name", BillTools.getString(((UIComboBox) items[i].getComponent()).getText()));
			}
			// The value is always stored under the item code, even when null.
			vo.put(code, items[i].getValueObject());
		}
		return vo;
	}

	public Context getContext() {
		return this;
	}

	public Serializable getCurrentVO() {
		return currentVO;
	}

	public String[] getBigDataItems() {
		return bigDataItems;
	}

	protected String getBillType() {
		return curmenuVO.getPk_billtype();
	}

	protected int getBillStatus() {
		return billstatus;
	}

	protected String getPrimaryKey() {
		return BillTools.getPrimaryKey(getCurrentVO());
	}

	/**
	 * 非自由态的单据只能浏览
	 */
	public int getOperatestatus() {
		// e.g. billstatus 1 gives 3 whatever operatestatus holds.
		return getBillStatus() != -1 ? 3 : operatestatus;
	}

	public void setOperatestatus(int operatestatus) {
		this.operatestatus = operatestatus;
	}

	/**
	 * 扫码编辑的表体行卡片关闭后由列表通知
	 */
	public void onScanActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 公式中$event事件的处理，子类重写
	 */
	protected void excuteEventAfterEdit(BillItem item, String event) throws Exception {
	}

	/**
	 * 表头公式给表体项目赋值前，把表体页签数据归集到aggVO
	 */
	protected void fillEventAggVO() {
	}

	/**
	 * 用bodyVOs刷新表体页签数据
	 */
	protected void updateBodyListData(String menuecode, HashMap<String, Object>[] bodyVOs, boolean isDelete) throws Exception {
	}

	/**
	 * Called back by the Timer started in executeFormula; the action runs as an event with a null
	 * item, and the return value is true once a timer has started.
	 */
	public boolean timer(String action) throws Exception {
		excuteEventAfterEdit(null, action);
		return timerflag;
	}

	public boolean beforeEdit(BillEditEvent e) {
		try {
			// Only reference items run their filter formula before editing; its $filter parts set
			// the pane's query conditions.
			if (e.getItem().getDatatype() == 5) {
				executeFormula(e.getItem(), e.getItem().getFilter());
			}
		} catch (Exception ee) {
			ToastUtil.showToast(this, PubTools.dealException(ee));
			// Returning false blocks the edit.
			return false;
		}
		return true;
	}

	public boolean afterEdit(BillEditEvent e) {
		try {
			// An event without an item runs no formulas and is accepted.
			if (e.getItem() != null) {
				executeFormula(e.getItem());
			}
		} catch (Exception ee) {
			ToastUtil.showToast(this, PubTools.dealException(ee));
			return false;
		}
		return true;
	}

	public boolean valueSet(BillEditEvent e) {
		// Every value set is accepted.
		return true;
	}

	public void bodyRowChange(BillEditEvent e) {
	}

	protected void executeFormula(BillItem item) throws Exception {
		// Runs the item's edit formulas, the same path afterEdit uses.
		executeFormula(item, item.getEditformulas());
	}

	/**
	 * 公式以;分隔，形如“目标->表达式”或“表达式”(结果赋给本项)；
	 * 目标$filter为参照过滤条件，$event为事件
	 */
	protected void executeFormula(BillItem item, String editformulas) throws Exception {
		if (BillTools.isNull(editformulas)) {
			return;
		}
		FormulaActuators fa = new FormulaActuators();
		// Each part is "target->expr" or just "expr"; e.g. "amount->price*num" assigns price*num
		// to item amount.
		String[] formulas = editformulas.split(";");
		ArrayList<ConditionVO> listconVO = new ArrayList<ConditionVO>();
		for (int i = 0; i < formulas.length; i++) {
			if (BillTools.isNull(formulas[i])) {
				continue;
			}
			String[] ss = formulas[i].split("->");
			// The expression is the last part after "->"; all '#' and '@' characters are removed
			// from it.
			String formula = ss[ss.length - 1].replaceAll("#", "").replaceAll("@", "");
			try {
				// $event parts get no variable values before they run.
				if (!ss[0].equals("$event")) {
					parseFormulas(fa, item, formula);
				}
				Object res = fa.excuteFormula(formula);
				// A Timer starts once, then the method returns, so later formulas and the filter
				// step are skipped.
				if (res instanceof Timer) {
					if (!timerflag) {
						timerflag = true;
						((Timer) res).setBack(this);
						((Timer) res).start();
					}
					return;
				} else if (res != null && res.toString().length() > 1 && res.toString().startsWith("\"") && res.toString().endsWith("\"")) {
					res = res.toString().substring(1, res.toString().length() - 1);
				}
				// Any part count other than two assigns the result to the edited item.
				if (ss.length != 2) {
					item.setValue(res);
				} else if (ss[0].equals("$filter")) {
					// For "$filter->f", f is both the formula evaluated and the condition field.
					listconVO.add(getConditionVO(ss[1], BillTools.getString(res)));
				} else if (ss[0].equals("$event")) {
					excuteEventAfterEdit(item, ss[1]);
				} else if (ss[0].indexOf(".") > 0) {
					String[] split = ss[0].split("\\.");
					setFormulaValueToItem(item, getCardItem(split[0], split[1]), res);
				} else {
					BillItem item2 = getCardItem(null, ss[0]);
					// The target is searched on the card (with its head fallback) first, then in
					// the edited item's tab.
					setFormulaValueToItem(item, item2 == null ? getCardItem(item.getTabcode(), ss[0]) : item2, res);
				}
			} catch (Exception ee) {
				ToastUtil.showToast(this, PubTools.dealException(ee));
			}
		}
		// Filters apply only to reference items and replace the pane's conditions; with none, its
		// current conditions stay.
		if (item.getDatatype() == 5 && listconVO.size() > 0) {
			ConditionAggVO conAggVO = new ConditionAggVO();
			conAggVO.setConditionVOs(listconVO.toArray(new ConditionVO[0]));
			((UIRefPane) item.getComponent()).setConditionAggVO(conAggVO);
		}
	}

	/**
	 * 表头项目给表体项目赋值时，逐行装入表体项目、赋值、再取回该行
	 */
	private void setFormulaValueToItem(BillItem item, BillItem item2, Object value) throws Exception {
		if (item2 == null) {
			return;
		}
		// Direct assignment unless a head item writes into a body item while body tabs exist.
		if (item.getPos() != BillItem.HEAD || item2.getPos() != BillItem.BODY || menuListVO == null) {
			item2.setValue(value);
			return;
		}
		// The subclass gathers tab data into aggVO first; without a BillVO nothing is written.
		fillEventAggVO();
		if (!(aggVO instanceof BillVO)) {
			return;
		}
		BillItem[] tabItems = getBillData().getTabItem(item2.getTabcode());
		HashMap<String, Object>[] bodyVOs = ((BillVO) aggVO).getTableVO(item2.getTabcode());
		// Each row is loaded into the tab items, given the value, read back and merged; afterwards
		// the tab items hold the last row.
		for (int j = 0; bodyVOs != null && j < bodyVOs.length; j++) {
			Object status = bodyVOs[j].get("vostatus");
			for (int k = 0; k < tabItems.length; k++) {
				tabItems[k].setValue(bodyVOs[j].get(tabItems[k].getItemcode()));
			}
			item2.setValue(value);
			HashMap<String, Object> row = getVO(tabItems);
			fillDataFromBuffer(row, bodyVOs[j]);
			// A null or 0 status becomes 1 (modified); others, such as 2, are kept.
			row.put("vostatus", status == null || "0".equals(status.toString()) ? 1 : status);
			bodyVOs[j] = row;
		}
		// Every tab menu for the target tab is refreshed; the loop is skipped when there are no
		// rows.
		for (int i = 0; bodyVOs != null && i < menuListVO.getMenuVOs().length; i++) {
			if (getTabCode(menuListVO.getMenuVOs()[i].getMenucode()).equals(item2.getTabcode())) {
				updateBodyListData(menuListVO.getMenuVOs()[i].getMenucode(), bodyVOs, false);
			}
		}
	}

	/**
	 * 为公式变量取值：系统变量、$参照属性、[页签.]项目[.$参照属性]、项目值
	 */
	protected void parseFormulas(FormulaActuators fa, BillItem item, String formula) throws Exception {
		// Every variable the actuator finds gets a value, and variables that match nothing get
		// null.
		fa.parseFormulas(formula);
		String[] vars = fa.getAllVariables();
		ClientEnvironment env = ClientEnvironment.getInstance();
		for (int i = 0; i < vars.length; i++) {
			String var = vars[i];
			Object o = null;
			if (var.equals("CUR_LOGINDATE") || var.equals("CUR_YEARMONTH")) {// 登录日期
				o = CODateFormat.getDateFormat().format(env.getDate());
			} else if (var.equals("CUR_GROUP")) {// 当前集团
				o = env.getUserVO().getDef7();
			} else if (var.equals("CUR_ORG")) {// 当前组织
				o = env.getPk_org();
			} else if (var.equals("OP_STATUS")) {// 当前操作状态
				o = getOperatestatus();
			} else if (var.equals("LOGIN_USER_PK")) {// 当前登录用户
				o = env.getUserID();
			} else if (var.equals("LOGIN_USER_NAME")) {
				o = env.getUserVO().getUsername();
			} else if (var.equals("CUR_DEPTDOC")) {// 当前部门
				o = env.getUserVO().getPk_deptdoc();
			} else if (var.equals("CUR_PSNDOC")) {// 当前员工
				o = env.getUserVO().getPk_psndoc();
			} else if (var.equals("CUR_PSNORG")) {// 当前人员组织
				o = env.getUserVO().getPk_psnorg();
			} else if (var.equals("CUR_YEAR")) {
				o = Calendar.getInstance().get(Calendar.YEAR) + "";
			} else if (var.equals("CUR_MONTH")) {
				// Calendar.MONTH starts at 0, hence +1: January gives "1".
				o = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
			} else if (var.equals("CUR_DATETIME") || var.equals("CUR_TIME")) {
				o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
				if (var.equals("CUR_TIME")) {
					// The first 11 characters are the date and its space, so only HH:mm:ss
					// remains.
					o = o.toString().substring(11);
				}
			} else if (var.startsWith("$")) {// 本参照的属性
				// "$attr" reads an attribute of the edited reference item's selected reference;
				// for other items it stays null.
				if (item.getDatatype() == 5) {
					o = BillTools.getAttributeValue(((UIRefPane) item.getComponent()).getCurrentRefVO(), var.substring(1));
				}
			} else if (var.indexOf(".") > 0) {
				String[] split = var.split("\\.");
				String tabcode = null;
				String itemkey = split[0];
				String refkey = null;
				// "tab.item" gives tab and item, "item.$attr" gives card item and attribute, and
				// "tab.item.$attr" gives all three.
				if (split.length == 3 || !split[1].startsWith("$")) {
					tabcode = split[0];
					itemkey = split[1];
				}
				if (split.length == 3 || split[1].startsWith("$")) {
					refkey = split[split.length - 1];
				}
				BillItem item2 = getCardItem(tabcode, itemkey);
				// An attribute part without "$" falls through to the item's plain value.
				if (item2 != null && refkey != null && refkey.startsWith("$")) {
					o = BillTools.getAttributeValue(((UIRefPane) item2.getComponent()).getCurrentRefVO(), refkey.substring(1));
				} else if (item2 != null) {
					o = item2.getValueObject();
				}
			} else {
				// A plain name looks on the card first, then in the edited item's tab.
				BillItem item2 = getCardItem(null, var);
				if (item2 == null) {
					item2 = getCardItem(item.getTabcode(), var);
				}
				if (item2 != null) {
					o = item2.getValueObject();
				}
			}
			fa.setVariableValue(var, o);
		}
	}
}
