/*
 * Shows a list of bill rows and drives approval, batch actions and submission of those rows
 * against the server. initData either loads the body rows of a bill passed in or queries the
 * server, and updateListData binds the result to the list view through a single adapter. For
 * approval, onBoApprove queries dispatch information, builds one reusable dialog with
 * initApproveUI and initDefApproveUI, and doApproveAction posts the ApproveInfoVO built from the
 * dialog's choices. Submission runs onBoCommitDispatch, then the dispatch picker if the server
 * offers people, then onBoCommit. The approval state (approveVO, the dialog and the chosen reject,
 * transfer, add-approver and dispatch people) is shared by these paths and is tied to the current
 * row's primary key.
 */
package hd.muap.ui.bill.v4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.CardActivity;
import hd.muap.ui.bill.CardActivityDialog;
import hd.muap.ui.bill.CardGroupRecyclerActivity;
import hd.muap.ui.bill.CardListActivity;
import hd.muap.ui.bill.CardListMallActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.MyListView;
import hd.muap.ui.view.SearchDialog;
import hd.muap.vo.field.BillField;
import hd.vo.muap.approve.AddAssignVO;
import hd.vo.muap.approve.ApproveInfoListVO;
import hd.vo.muap.approve.ApproveInfoVO;
import hd.vo.muap.approve.CustomTxtNoteVO;
import hd.vo.muap.approve.DispatchListVO;
import hd.vo.muap.approve.DispatchVO;
import hd.vo.muap.approve.MApproveVO;
import hd.vo.muap.approve.RejectVO;
import hd.vo.muap.approve.TransferVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment listens for check changes both on the list's select-all box and on the approval
 * dialog's radio buttons, and onCheckedChanged tells them apart by reference or view id.
 */
@SuppressLint("ValidFragment")
public class BaseFragement extends AbstractFragment implements CompoundButton.OnCheckedChangeListener {
	
	 
	private BillListAdapter adapter = null;//列表适配器
	
	/**
	 * Parent bill handed in by the caller. When it is set, initData shows its body rows directly,
	 * getBillStatus reads its head, and dealQueryCondition limits queries to rows whose parent key
	 * equals its primary key.
	 */
	private Serializable aggVO = null;
	
	/**
	 * Rows already queried by the caller. queryByCondition returns them for the first page instead
	 * of asking the server, and onActivityResult ignores RESULT_OK results while this is set.
	 */
	private Serializable[] aggVOs = null;
	
	/**
	 * Query conditions from the caller, appended by dealQueryCondition only when no parent bill
	 * was given.
	 */
	private ConditionAggVO conAggVO = null;
	
	/**
	 * Created on first use by getDeleteListData, so callers never receive null.
	 */
	private ArrayList<Serializable> deleteList = null;
	
	/**
	 * Approval request for one bill. Its billid is compared with the current row's primary key to
	 * decide whether the dialog and the choices made in it can be reused.
	 */
	protected MApproveVO approveVO = null;
	
	DispatchListVO dispatchListVOs = null;//推荐签批意见、签批账号、常用签批意见
	
	private RejectVO selectRejectVO = null;//选中的驳回账号
	
	private TransferVO selectTransferVO = null;//选中的转发人账号
	
	/**
	 * People chosen for adding an approver. Null means no choice has been made, and the unselect
	 * button resets it to null.
	 */
	private AddAssignVO[] selectAddApproverVOs = null;
	
	private DispatchVO[] dispatchVOs = null;//指派信息信息
	
	/**
	 * Dispatch people chosen in the picker. A confirm replaces the whole list, and onBoCommit uses
	 * its emptiness to choose between the approval-service save and the plain bill save.
	 */
	private ArrayList<DispatchVO> selectedDispatchVOsList = new ArrayList<DispatchVO>();//选中的指派人
	
	ArrayList<Integer> dispatchSelectedIndex = new  ArrayList<Integer>();
	
	/**
	 * Holds the multi-select dialog opened last by the add-approver or dispatch picker; their
	 * confirm buttons read the selection back through this field.
	 */
	protected SearchDialog d = null;
		
	/**
	 * Kept between calls so a repeated approval of the same row shows the same dialog. Set to null
	 * whenever the row changes or a batch/single switch happens.
	 */
	private AlertDialog appdlg = null;//审批对话框
	
	/**
	 * Approval dialog content, inflated once by initApproveUI. The reject, transfer and
	 * add-approver pickers all write the chosen names into its rejecter text field.
	 */
	private View appdlgview = null;
	
	private RadioButton apbtn = null;//同意
	
	private RadioButton unapbtn = null;//不同意
	
	private RadioButton rejectbtn = null;//驳回
	
	private RadioButton rectificationbtn = null;//整改
	
	private RadioButton transferbtn = null;//转发
	
	private RadioButton addapproverbtn = null;//加签
	
	private Button dispatchbtn = null;//选择指派人
	
	private Button termnote = null;//常用审批语
	
	private EditText apcontent = null;//审批意见
			
	public BaseFragement() {
		super();
	}
	 
	public BaseFragement(MenuVO menuVO) {
		super(menuVO);
	}
	
	/**
	 * Uses the no-menu constructor, so only the parent bill is set here.
	 */
	public BaseFragement(Serializable aggVO) {
		this();
		this.aggVO = aggVO;
	}
	
	public BaseFragement(MenuVO menuVO,Serializable aggVO,ConditionAggVO conAggVO) {
		this(menuVO);
		this.aggVO = aggVO;
		this.conAggVO = conAggVO;
	}
	
	public BaseFragement(MenuVO menuVO,Serializable aggVO,Serializable[] aggVOs,ConditionAggVO conAggVO) {
		this(menuVO);
		this.aggVO = aggVO;
		this.aggVOs = aggVOs;
		this.conAggVO = conAggVO;
	}
	
	/**
	 * isbatch decides whether updateListData shows the batch button bar and lets the adapter show
	 * rows in batch mode.
	 */
	public BaseFragement(MenuVO menuVO,Serializable aggVO,Serializable[] aggVOs,ConditionAggVO conAggVO,boolean isbatch) {
		this(menuVO);
		this.aggVO = aggVO;
		this.aggVOs = aggVOs;
		this.conAggVO = conAggVO;
		this.isbatch = isbatch;
	}
	
	/**
	 * The button list given here is the one initBatchButton reads to create the BATCH. buttons.
	 */
	public BaseFragement(MenuVO menuVO,ButtonListVO buttonListVO,Serializable aggVO,Serializable[] aggVOs,ConditionAggVO conAggVO,boolean isbatch) {
		this(menuVO);
		this.aggVO = aggVO;
		this.aggVOs = aggVOs;
		this.conAggVO = conAggVO;
		this.isbatch = isbatch;
		this.btnListVO = buttonListVO;
	}
	@Override
	protected void initData() {
		// When the parent bill carries rows for this menu's tab, they are shown without a query:
		// the list is cleared, filled, bound, and the pull and load-more states of the list are
		// ended with loadMore off. If there are no such rows, super.initData runs only when the
		// bill's body map is empty and the operate status is not 1. So a bill with other tabs
		// filled, or status 1, shows an empty list without querying.
		if(aggVO != null) {
			if(aggVO instanceof BillVO) {//查询出的传入的单值VO 
				BillVO billVO = (BillVO)aggVO;
				// The tab code comes from the menu code, for example "MU001_body" gives the table
				// "body".
				Serializable[] bodyVOs = billVO.getTableVO(getTabCode(getMenuVO().getMenucode()));
				if(bodyVOs != null && bodyVOs.length > 0) {
					getListData().clear();
					getListData().addAll(Arrays.asList(bodyVOs));
					try {
						updateListData();
					} catch (Exception e) {
						ToastUtil.showToast(getContext(), e.toString());
					}
					mListView.onRefreshComplete();
					mListView.onLoadMoreComplete(false);
					loadMore = false;
				} else if(billVO.getBodyVOsMap().size() <= 0 && 1 != getOperatestatus())
						super.initData();
			} else 
					super.initData();
		} else 
				super.initData();
	}
	
	@Override
	protected int getBillStatus() {
		// The status field name comes from BillField. The value is read from the parent bill's
		// head if there is one, else from the current row's head if the row is a BillVO, else from
		// the row object itself.
		String field = BillField.getInstance().getField_billstatus();
		Serializable vo = null;
		if(aggVO != null && aggVO instanceof BillVO) {
			vo = ((BillVO)aggVO).getHeadVO();
		} else if(getCurrentVO() != null &&getCurrentVO() instanceof BillVO) {
			vo = ((BillVO)getCurrentVO()).getHeadVO();
		} else 
			vo = getCurrentVO();
		// -1 is returned when the value cannot be read or converted; the exception is only logged.
		int i = -1;
		try {
			 i = BillTools.getInt(BillTools.getAttributeValue(vo, field));
		} catch (Exception e) {
			Log.d("co",e.toString());
		}
		
		return i;
	}
	
	@Override
	protected String getPrimaryKey() {
		String primaryKey = null;
		try {
			// Any failure is passed to PubTools.dealException and null is returned, so callers
			// that call equals on the key fail when no key is found.
			primaryKey = BillTools.getPrimaryKey(getCurrentVO());
		} catch (Exception e) {
			PubTools.dealException(e);
		}
		return primaryKey;
	}

	@Override
	protected Serializable getCurrentVOClone() {
		// Returns the row object held in the list at the current row; no copy is made here, so
		// changes made through it change the list data.
		return getListData().get(getCurrentRow());
	}

	@Override
	protected Class getCardActivityClass() {
		// c stays null unless a branch assigns it, and the B-L/B-M branch returns it while still
		// null, so callers must handle a null class.
		Class c = null ;
		Class c1 = CardActivity.class ;
		// Bill types starting with WK or OA always open CardGroupRecyclerActivity, whatever the
		// uistyle.
		if (getIntentMenuVO().getPk_billtype().startsWith("WK") || getIntentMenuVO().getPk_billtype().startsWith("OA")){
			 c1 = CardGroupRecyclerActivity.class ;
			 c = c1 ;
		}else {
			// An empty uistyle, as judged by BillTools.isNull, keeps the CardActivity default.
			if (!BillTools.isNull(getIntentMenuVO().getUistyle())) {
				if (getIntentHeadBody() == 0) {
					// The checks run in order and the first match wins. For example "APLK-X" gives
					// CardGroupRecyclerActivity, "C-1" enters the C branch, "XSD" gives
					// CardActivityDialog, "B-L" returns null, and "R-T" or any other style
					// starting with R gives BaseFragmentActivity.
					if (getIntentMenuVO().getUistyle().startsWith("APLK")) {
						c1 = CardGroupRecyclerActivity.class ;
					} else if (getIntentMenuVO().getUistyle().startsWith("C") || getIntentMenuVO().getUistyle().startsWith("B-C")) {
						// A specific menu name and function code pair opens the mall list screen
						// before any show style is looked at.
						if(getIntentMenuVO().getMenuname().equals("签收单") && getIntentMenuVO().getFunccode().equals("MUJ00309")){
							 c1 = CardListMallActivity.class;
						}else if (!BillTools.isNull(getIntentMenuVO().getShowstyle()) && !"CARD".equals(getIntentMenuVO().getShowstyle())){
							if ("LIST".equals(getMenuVO().getShowstyle()) && getMenuVO().getMenucode().equals(getIntentMenuVO().getMenucode())) {
								c1 = CardListActivity.class ;
							}else if(getIntentMenuVO().getShowstyle().equals("LIST")){
								c1 = BaseFragmentActivity.class ;
							}
						}else{
							// An unset or CARD show style opens CardListActivity.
							c1 = CardListActivity.class ;
						}
					}else if (getIntentMenuVO().getUistyle().endsWith("SD")) {
						c1 = CardActivityDialog.class;
					}else if (getIntentMenuVO().getUistyle().endsWith("B-L")||getIntentMenuVO().getUistyle().endsWith("B-M")){
						return c ;
					}else if(getIntentMenuVO().getUistyle().startsWith("R-T")||getIntentMenuVO().getUistyle().startsWith("R-M")||
							getIntentMenuVO().getUistyle().startsWith("R")) {
						c1 = BaseFragmentActivity.class;
					}
				} else {
					// For a non-zero head/body flag only two cases change the default: a uistyle
					// ending in D opens the dialog activity, and one starting with R opens
					// BaseFragmentActivity.
					if (getIntentMenuVO().getUistyle().endsWith("D")) {
						c1 = CardActivityDialog.class;
					}else if(getIntentMenuVO().getUistyle().startsWith("R-T")||getIntentMenuVO().getUistyle().startsWith("R-M")||
							getIntentMenuVO().getUistyle().startsWith("R")) {
						c1 = BaseFragmentActivity.class;
					}
				}
			}
			c= c1 ;
		} 
		return c ;
	}
	
	@Override
	protected String getBillType() throws Exception {
		return getMenuVO().getPk_billtype();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the container's layout parameters are not
		// applied to the root view.
		view = inflater.inflate(getListViewID(), null);
		 
		// initViews must run first because initEventListener looks up views in the inflated
		// layout, such as the select-all box.
		initViews();
		initEventListener();
		return view;
	}
	
	/**
	 * 获得列表layout的id 
	 * */
	protected int getListViewID() {
		return R.layout.frg_list;
	}
	
	protected void initViews() {
		// mListView must be set before any updateListData call, which binds the adapter to it.
		mListView = (MyListView) view.findViewById(R.id.frg_list);
		initBatchButton();
		try {
			// Any failure while applying the button registrations is shown as a toast rather than
			// stopping view creation.
			updateButtonByBtnReg();
		} catch (Exception e) {
			ToastUtil.showToast(getContext(), PubTools.dealException(e));
		}
	}
	
	private void initBatchButton() {
		LinearLayout button = (LinearLayout) view.findViewById(R.id.button);
		ButtonListVO btnListVO = getBtnListVO();
		if(btnListVO != null&&btnListVO.getBtnVOs()!=null) {
			for(int i=0; i<btnListVO.getBtnVOs().length; i++) {
				// Only buttons whose code starts with "BATCH." are added here. The code is kept as
				// the tag so that onClick can dispatch on it, and each button is added to the bar
				// with id button.
				if(btnListVO.getBtnVOs()[i].getBtncode().startsWith("BATCH.")) {
					Button btn = (Button) View.inflate(getContext(), R.layout.button, null);
					btn.setText(btnListVO.getBtnVOs()[i].getBtnname());
					btn.setTag(btnListVO.getBtnVOs()[i].getBtncode());
					btn.setOnClickListener(this);
					button.addView(btn);
				}
			}
		}
	}
	
	protected BillListAdapter createListAdapter() {
		// The adapter is given getAdapterListData(), the same list updateListData later refills
		// when the adapter already exists.
		return  new BillListAdapter(getMenuVO(),getContext(), getAdapterListData());
	}
	
	@Override
	protected void initEventListener() {
		super.initEventListener();
		CheckBox selectView = (CheckBox)view.findViewById(R.id.selectAll);
		// The layout may have no select-all box, so the listener is set only when it is found.
		if(selectView != null)selectView.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Views without a tag are ignored. "BATCH.APPROVE" opens the batch approval dialog, and
		// any other BATCH. code becomes a server action.
		Object tag = v.getTag();
		if(tag != null) {
			if(tag.equals("BATCH.APPROVE"))
				onBoBatchApprove();
			else if(tag.toString().startsWith("BATCH.")){
				// Every dot is removed, so "BATCH.DELETE" is sent as "BATCHDELETE".
				String batchaction = tag.toString().replace(".", "");
				doBatchAction(batchaction);
			}
		} 
	}
	
	/**
	 * 批量操作 
	 * 
	 * */
	protected void doBatchAction(final String batchaction) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "批量处理中", true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				String rs =null;
				// The marked BillVO rows are posted to the APWORK service with the action name. A
				// result starting with "S/" marks success, and any other string is an error text
				// to show.
				Object apinfoVO = getBatchListVO();
				if(apinfoVO == null) {
					rs = "未选择数据！";
				}else
				try {
					HttpClientUtil.post(apinfoVO, "APWORK", batchaction);
					rs = "S/";
				} catch (Exception e) {
					Log.e("co",e.toString());
					rs =  PubTools.dealException(e);
				}
				return rs;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				vPD.dismiss();
				// On success the list is refreshed from the server, so rows changed by the batch
				// action are reloaded.
				if(result != null && result.startsWith("S/")) {
					ToastUtil.showToast(getContext(), "批量处理成功");
					onBoRefresh();
				}else
					ToastUtil.showToast(getContext(), result);
			}

		}.execute();
	}
	
	@Override
	protected void updateListData() throws Exception {
		// For a head list the operate status follows the data: 3 when there are rows and 0 when
		// the list is empty.
		if(headBody() == 0) {
			if (getAdapterListData() !=null && getAdapterListData().size() > 0) {
				setOperatestatus(3);
			} else {
				setOperatestatus(0);
			}
		}
		// The adapter is created and bound once. Later calls refill its own list from
		// getAdapterListData and redraw it, so the adapter's list must not be the same object as
		// the data list or the clear would empty both.
		if (adapter == null) {
			adapter = createListAdapter();
			mListView.setAdapter(adapter);
		} else {
			adapter.getList().clear();
			adapter.getList().addAll(getAdapterListData());
		}
		// The button bar and the adapter's batch mode are both set from isbatch on every call, so
		// toggling the flag and calling this method is enough to switch modes.
		if(isbatch) 
			 view.findViewById(R.id.buttonbar).setVisibility(View.VISIBLE);
		else
			 view.findViewById(R.id.buttonbar).setVisibility(View.GONE);
		adapter.setBatch(isbatch);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 *更新列表数据 
	 * */
	public void reupdateListData() throws Exception {
		// Dropping the adapter makes updateListData create and bind a new one instead of refilling
		// the old one.
		adapter = null;
		updateListData();
	}
	 
	@Override
	protected void afterInitData() {
		super.afterInitData();
	}

	/**
	 * 获得已有查询数据的 
	 * */
	@Override
	protected Serializable[] queryByCondition() throws Exception {
		Serializable[] serializables = null;
				
		// Preloaded rows are returned only for page 1. For later pages the result is null, so
		// paging does not repeat the same rows.
		if(aggVOs != null ) {
			if(pageNum <= 1)
				serializables = aggVOs;
		}else {
			ConditionAggVO aggVO = getQueryCondition();
			// The query action name is QUERY_ followed by the menu code, for example
			// QUERY_MU001_body for menu code MU001_body.
			QueryBillVO resultVOs = (QueryBillVO) HttpClientUtil.post(aggVO , getBillType(), "QUERY_"+getMenuVO().getMenucode());
			if (resultVOs != null) {
				// For a body table only the first returned bill is used, and its rows are taken
				// from the body map under the tab code. A result without bills leaves the result
				// null.
				if(!"Y".equals(getMaintable())) {
					String menucode = getMenuVO().getMenucode();				 
					String tabcode = getTabCode(menucode);
					if (resultVOs.getQueryVOs() != null && resultVOs.getQueryVOs().length > 0)
						serializables  = (Serializable[]) resultVOs.getQueryVOs()[0].getBodyVOsMap().get(tabcode);							
				}else{		 
					serializables = resultVOs.getQueryVOs();
				}					
			}	
		}
		return serializables;
	}
	
	protected String getTabCode(String menucode) {
		// Everything after the first underscore is the tab code: "MU001_body" gives index 6 and
		// "body". Without an underscore indexOf gives -1, the index becomes 0, and the whole menu
		// code is returned.
		int index = menucode.indexOf("_") + 1;
		String tabcode = menucode.substring(index);
		return tabcode;
	}
	
	public void setData(ArrayList<Serializable> voList) {
		// Appends the given rows and hands the adapter list to the adapter. The adapter must
		// already exist from an earlier updateListData call, or this throws a
		// NullPointerException.
		getListData().addAll(voList);
		adapter.setData(getAdapterListData());
	}
	
	public ArrayList<Serializable> getData() {
		return getListData();
	}


	@Override
	public ArrayList<Serializable> getDeleteListData() {
		if(deleteList == null) {
			deleteList = new ArrayList<Serializable>();
		}
		return deleteList;
	}
	@Override
	protected ArrayList<ConditionVO> dealQueryCondition() throws Exception {
		ArrayList<ConditionVO> list = super.dealQueryCondition();
		if(aggVO != null) {
			// For a body table the inherited conditions are dropped, so only the parent key
			// condition below applies.
			if(!"Y".equals(maintable))
				list.clear();
			// The parent key field name is looked up per menu code, and the parent bill's primary
			// key becomes an equality condition with data type 0.
			String parentPKField = VOTableCache.getParentPkFieldNameByMenuCode(getMenuVO().getMenucode());
			String pk = null;
			if(aggVO instanceof BillVO)
				pk = BillTools.getPrimaryKey(((BillVO)aggVO).getHeadVO());		
			else
				pk = BillTools.getPrimaryKey(aggVO);
			ConditionVO vo = new ConditionVO();
			vo.setField(parentPKField);
			vo.setOperate(" = ");
			vo.setValue(pk);
			vo.setDatatype(0);
			list.add(vo);			
		} else if(conAggVO != null && conAggVO.getConditionVOs() != null && conAggVO.getConditionVOs().length > 0){
			// Caller conditions are added after the inherited ones, and no pk_org condition is
			// added in this branch.
			list.addAll(Arrays.asList(conAggVO.getConditionVOs()));
		}else{
			// Without a parent bill or caller conditions, a pk_org condition with the client's
			// organization is added unless some condition's field name already contains "pk_org".
			// This is a substring match, so a field such as "pk_org_v" also counts.
			boolean flag = false;
			if(list.size()>0){
				for(int i=0;i<list.size();i++){
					if(list.get(i).getField().contains("pk_org")){
						flag=true;//表示已存在pk_org条件	
					}
				}
			}
			if(flag==false){
				ConditionVO  vo = new ConditionVO();
				vo.setField("pk_org");
				vo.setOperate(" = ");
				vo.setValue(ClientEnvironment.getInstance().getPk_org());
				vo.setDatatype(0);
				list.add(vo);	
			}
		}
		return list;
	}
	
	@Override
	protected void onBoBatch() throws Exception {
		super.onBoBatch();
		// The bar is shown here, and updateListData sets its visibility again from isbatch, so
		// both steps agree.
		view.findViewById(R.id.buttonbar).setVisibility(View.VISIBLE);
		isbatch = true;
		updateListData();
	}
	
	@Override
	protected void onBoUnBatch() throws Exception {
		super.onBoUnBatch();
		view.findViewById(R.id.buttonbar).setVisibility(View.GONE);
		isbatch = false;
		updateListData();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Choosing approve or reject copies that button's label into the note field, replacing any
		// text typed so far. The other radio buttons leave the note unchanged.
		if(buttonView == apbtn) {
			if(isChecked) {
				apcontent.setText(apbtn.getText());
			}
		}else if(buttonView == rejectbtn) {
			if(isChecked) {
				apcontent.setText(rejectbtn.getText());
			}
		}else if(buttonView.getId() == R.id.selectAll) {//全选（仅审批）
			// Only the select-all box marks or clears "select" in each row's head map and then
			// redraws the list; the other choices of the approval dialog leave the rows as picked.
			ArrayList<Serializable> listdata = getAdapterListData();
			for(int i=0; i<listdata.size(); i++) {
				HashMap<String, Object> vo = null;
				Serializable svo = list.get(i);
				if(svo instanceof BillVO) {
					vo = ((BillVO)svo).getHeadVO();
				}else if(svo instanceof HashMap)
					vo = (HashMap<String, Object>) svo;
					
				if(isChecked) {
					vo.put("select", "Y");
				}else {
					vo.remove("select");
				}
			}
			
			try {
				updateListData();
			} catch (Exception e) {
				ToastUtil.showToast(getContext(), PubTools.dealException(e));
			}
		}
		
	}
	@Override
	protected void onBoApprove() {
		// The approval dialog is reused for the same row. Showing it again does not run the
		// dispatch query again, and earlier choices and selections stay as they were. Another row
		// or a batch dialog starts anew. A new dialog starts with no person picked and no dispatch list.
		if(approveVO == null || !getPrimaryKey().equals(approveVO.getBillid())) {
			approveVO = null;
			appdlg = null;
			appdlgview = null;
		}
		if(appdlg != null) {
			appdlg.show();
		}else {
			selectRejectVO = null;
			selectTransferVO = null;
			selectAddApproverVOs = null;
			selectedDispatchVOsList.clear();
			dispatchVOs = null;
			new AsyncTask<Void, Void, String>() {
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					vPD = PubTools.show(getContext(), "", "正在查询审批流", true, false);
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						// approveVO is kept for the same row, so the checkpassflag set in the
						// SELECT dialog carries over into the retry.
						if(approveVO == null) {
							approveVO = new MApproveVO();
							
							approveVO.setBillid(getPrimaryKey());
							approveVO.setPk_billtype(getBillType());
							approveVO.setApprovestatus(""+getBillStatus());
						}
						// A null return from the background step means the dispatch query
						// succeeded. A string starting with SELECT asks the user to confirm, and
						// any other string is an error message.
						dispatchListVOs = (DispatchListVO) HttpClientUtil.post(approveVO, "APWORK", "DISPATCH");
						if (dispatchListVOs != null)
							dispatchVOs = dispatchListVOs.getDspVOs();
					} catch (Exception e) {
						Log.e("co",e.toString());
						return PubTools.dealException(e) ;
					} 
					return null ;
				}
				
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					vPD.dismiss();
					// The text after the six characters of "SELECT" is shown in a scrollable
					// dialog. Because appdlg is still null, pressing 继续 runs onBoApprove again
					// with checkpassflag set and repeats the query.
					if (result != null && result.startsWith("SELECT")) {
						ScrollView sv = new ScrollView(getContext());
						final TextView content = new TextView(getContext());
						sv.addView(content);
						content.setText(result.substring(6));

						new AlertDialog.Builder(getContext(),
								android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("选择").setView(sv)
								.setPositiveButton("继续", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The dialog's private mShowing flag is set through
										// reflection on the direct superclass of the dialog's
										// runtime class. If the field is not found there, the
										// exception is only logged.
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											Log.e("co",e.toString());
										}
										approveVO.setCheckpassflag(true);
										onBoApprove();
									}
								}).setNegativeButton("否", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										approveVO.setCheckpassflag(false);
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											Log.e("co",e.toString());
										}
									}
								}).create().show();
					} else if (result != null) {
										Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
					else {
						// The view is inflated only once per dialog, so the labels and visibility
						// set by initDefApproveUI below replace those from earlier queries.
						if(appdlgview == null)
							initApproveUI();	
						// The dispatch picker button becomes visible only when the server returned
						// dispatch people and approve is the chosen action; initApproveUI leaves
						// it hidden otherwise.
						if(dispatchVOs != null && dispatchVOs.length > 0 && apbtn.isChecked()) {
							dispatchbtn.setVisibility(View.VISIBLE);
						}								
						initDefApproveUI();
						appdlg = new AlertDialog.Builder(getContext(),R.style.MyDialog2).setView(appdlgview).setPositiveButton("确定",new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (Exception e) {
										Log.e("co",e.toString());
									}
									String checkmsg = null;
									// The checks run in order and a later failing check overwrites
									// the earlier message. For example, transfer checked with no
									// transfer person and no dispatch list gives "未选择转发人，不能审批".
									if(transferbtn.isChecked()) {//指定了转发账号
										if(selectTransferVO == null) {
											checkmsg = "未选择转发人，不能审批";
										}
									}
									if(addapproverbtn.isChecked()) {//指定了加签账号
										if(selectAddApproverVOs == null) {
											checkmsg = "未选择加签人，不能审批";
										}
									}
									
									// Dispatch people are required only for approve and only when
									// the server offered some.
									if(dispatchVOs != null && dispatchVOs.length > 0 && selectedDispatchVOsList.size() == 0 && apbtn.isChecked()) {
										checkmsg = "未选择指派信息，不能审批";
									}
									
									// On a failed check mShowing is set to false after the
									// message, and the next click sets it to true again before
									// checking.
									if(checkmsg != null) {
										Toast.makeText(getContext(), checkmsg, Toast.LENGTH_SHORT).show();
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, false);
										} catch (Exception e) {
											ToastUtil.showToast(getContext(), PubTools.dealException(e));
										}
										
									}else {
										// The dialog content has passed the checks, so the
										// single-row approval is posted with the current choices.
										doApproveAction(false);
									}
								}
							}).setNegativeButton("取消",new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
													Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													field.set(dialog, true);
												} catch (Exception e) {
													Log.e("co",e.toString());
												}
								}
							}).create();
						
							appdlg.show();
						}
				}
			}.execute();
		}
	}
	
	/**
	 * 批量审批
	 * */
	protected void onBoBatchApprove() {
		if(approveVO != null) {//单行审批的对话框不用于批量
			approveVO = null;
			appdlg = null;
			appdlgview = null;
		}
		// The batch dialog is kept in appdlg while approveVO stays null, so the next batch
		// approval shows it again, and a later single-row approval discards it.
		if(appdlg != null) {
			appdlg.show();
		}else {
							
			if(appdlgview == null)
				initApproveUI();	
						
			// No dispatch query runs for batch approval and initDefApproveUI is not called, so
			// labels and visibility are those set by initApproveUI, and confirm goes straight to
			// doApproveAction(true).
			appdlg = new AlertDialog.Builder(getContext(),R.style.MyDialog2).setView(appdlgview).setPositiveButton("确定",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								Log.e("co",e.toString());
							}
							String checkmsg = null;
						
						if(checkmsg != null) {
							Toast.makeText(getContext(), checkmsg, Toast.LENGTH_SHORT).show();
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								ToastUtil.showToast(getContext(), PubTools.dealException(e));
							}
							
						}else {
							doApproveAction(true);
						}
					}
				}).setNegativeButton("取消",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
										Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (Exception e) {
										Log.e("co",e.toString());
									}
					}
				}).create();
			
				appdlg.show();
		}
	}
	
	public void initApproveUI() {
		// Builds the approval dialog content: dispatch, common-note and disapprove controls start
		// hidden, approve starts checked, and the note starts as "批准".
		appdlgview = View.inflate(getContext(), R.layout.approvedlg, null);
		apbtn = (RadioButton) appdlgview.findViewById(R.id.apbtn);
		unapbtn = (RadioButton) appdlgview.findViewById(R.id.unapbtn);
		rejectbtn = (RadioButton) appdlgview.findViewById(R.id.rejectbtn);
		rectificationbtn = (RadioButton) appdlgview.findViewById(R.id.rectificationbtn);
		transferbtn = (RadioButton) appdlgview.findViewById(R.id.transferbtn);
		addapproverbtn = (RadioButton) appdlgview.findViewById(R.id.addapproverbtn);
		termnote = (Button)appdlgview.findViewById(R.id.termnote);
		dispatchbtn = (Button)appdlgview.findViewById(R.id.dispatchbtn);
		apcontent = (EditText)  appdlgview.findViewById(R.id.apcontent);
		termnote = (Button)appdlgview.findViewById(R.id.termnote);
		dispatchbtn = (Button)appdlgview.findViewById(R.id.dispatchbtn);
		dispatchbtn.setVisibility(View.GONE);
		termnote.setVisibility(View.GONE);
		unapbtn.setVisibility(View.GONE);
		apbtn.setChecked(true);
		apcontent.setText("批准");
		// All six radio buttons report to onCheckedChanged, but only the approve and reject
		// changes alter the note text.
		apbtn.setOnCheckedChangeListener(this);
		unapbtn.setOnCheckedChangeListener(this);
		rejectbtn.setOnCheckedChangeListener(this);
		rectificationbtn.setOnCheckedChangeListener(this);
		transferbtn.setOnCheckedChangeListener(this);
		addapproverbtn.setOnCheckedChangeListener(this);
		// 常用审批语、指派、驳回人、转发人、加签人的选择
		View.OnClickListener selectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == termnote) showTermnoteDlg();
				else if (v == dispatchbtn) showDispatchApproverSelectDlg("APPROVE");
				else if (v == rejectbtn) showRejecterSelectDlg();
				else if (v == transferbtn) showTransferSelectDlg();
				else if (v == addapproverbtn) showAddApproverSelectDlg();
			}
		};
		// Reject, transfer and add-approver are radio buttons that also open a picker on click, so
		// tapping one both checks it and shows its selection dialog.
		for (View v : new View[] { termnote, dispatchbtn, rejectbtn, transferbtn, addapproverbtn })
			v.setOnClickListener(selectListener);
	}
	
	/**
	 * 审批单据
	 * */
	protected void doApproveAction(final boolean batch) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			
				vPD = PubTools.show(getContext(), "", "正在审批单据", true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				ApproveInfoListVO apinfoVO ;
				try {
					// Every ApproveInfoVO in a batch carries the same note from the note field, so
					// checking the first one covers all. With no marked rows the method returns a
					// message instead of posting.
					if(batch) {
						apinfoVO =getApproveInfoListVO();
						if(apinfoVO == null) {
							return "未选择数据！";
						}else if(BillTools.isNull(apinfoVO.getApproveInfoVOs()[0].getApprovenote())) {//判断批语是否为空
							return "审批批语不能为空！";
						}
						HttpClientUtil.post(apinfoVO, "APWORK", "BATCHAPPROVE");
					}else {
						// A single approval posts one ApproveInfoVO. A non-null answer replaces
						// the row at currentRow, and updateListData later redraws it.
						apinfoVO = new ApproveInfoListVO();
						apinfoVO.setApproveInfoVOs(new ApproveInfoVO[] {getApproveInfoVO()});
						Serializable resVO = (Serializable )HttpClientUtil.post(apinfoVO.getApproveInfoVOs()[0], "APWORK", "APPROVE");
						if(resVO != null)
							getListData().set(currentRow, resVO);
					}
				} catch (Exception e) {
					Log.e("co",e.toString());
					return PubTools.dealException(e);
				}
				// The result is "S/" followed by the state code of the first ApproveInfoVO, for
				// example "S/2" after a reject.
				return "S/"+apinfoVO.getApproveInfoVOs()[0].getState();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				vPD.dismiss();
				if(result != null && result.startsWith("S/")) {
					// The state code is mapped back to the label of the matching radio button, so
					// "2" shows the reject button's text followed by 成功. A code outside 0 to 5
					// leaves the label null.
					String state = result.substring(2);
					String hintmsg = null;
					if(state.equals("0")) {
						hintmsg = apbtn.getText().toString();
					}else if(state.equals("1")) {
						hintmsg = unapbtn.getText().toString();
					}else if(state.equals("2")) {
						hintmsg = rejectbtn.getText().toString();
					}else if(state.equals("3")) {
						hintmsg = transferbtn.getText().toString();
					}else if(state.equals("4")) {
						hintmsg = addapproverbtn.getText().toString();
					}else if(state.equals("5")) {
						hintmsg = rectificationbtn.getText().toString();
					}
					
					ToastUtil.showToast(getContext(), hintmsg +"成功");
					// A batch reloads the list from the server; a single approval only redraws the
					// rows already held.
					if(batch) {
						onBoRefresh();
					}
					else
						try {
							updateListData();
						} catch (Exception e) {
							ToastUtil.showToast(getContext(), PubTools.dealException(e));
						}
				}else {
					ToastUtil.showToast(getContext(), result);
					
				}
			}

		}.execute();
	}
	
	
	protected ApproveInfoListVO getApproveInfoListVO() {
		ApproveInfoListVO approveInfoListVO = null;
		// The state comes from the first checked radio button in the order approve, disapprove,
		// reject, transfer, add approver, rectification, and stays "0" if none is checked.
		String state = "0";
		if(apbtn.isChecked())
			state = "0";//批准
		else if(unapbtn.isChecked())
			state = "1";//不批准
		else if(rejectbtn.isChecked())
			state = "2";//驳回条
		else if(transferbtn.isChecked())
			state = "3";//转发
		else if(addapproverbtn.isChecked())
			state = "4";//加签
		else if(rectificationbtn.isChecked())
			state = "5";//整改
		
		ArrayList<ApproveInfoVO> listapinfoVO = new ArrayList<ApproveInfoVO>();
		// Every row in the adapter list is visited and rows without select "Y" are skipped.
		for(int p=0; p<getAdapterListData().size(); p++) {
			Object vo = getAdapterListData().get(p);
			MApproveVO appVO = new MApproveVO();
			// Only rows whose head is marked "select" are included. For rows coming from messages
			// all head attributes are copied into the MApproveVO. If any copy fails, the method
			// returns null at once.
			if(fromMsg) {
				if(vo instanceof BillVO) {
					HashMap<String, Object> headVO = ((BillVO)vo).getHeadVO();
					if(!"Y".equals(headVO.get("select")))
						continue;
					String[] attrs = headVO.keySet().toArray(new String[] {});
					
					for(int i=0; i<attrs.length; i++) {
						try {
							BillTools.setAttributeValue(appVO, attrs[i], headVO.get(attrs[i]));
						} catch (Exception e) {
							ToastUtil.showToast(getContext(), PubTools.dealException(e));
							return approveInfoListVO;
						}
					}					
				}
			}else {
				// For normal rows only the bill id and the menu's bill type are filled in, so
				// workflow id, organization and checkpassflag stay as set by the MApproveVO
				// constructor.
				if(!"Y".equals(BillTools.getAttributeValue(vo, "select")))
					continue;
				appVO.setBillid(BillTools.getPrimaryKey(vo));
				appVO.setPk_billtype(getMenuVO().getPk_billtype());
			}
			
			// One ApproveInfoVO per marked row. Each one takes the same note and state from the
			// dialog.
			ApproveInfoVO apinfoVO = new ApproveInfoVO();
			apinfoVO.setWorkflowid(appVO.getWorkflowid());
			apinfoVO.setPk_org(appVO.getPk_org());
			apinfoVO.setBillid(appVO.getBillid());
			apinfoVO.setPk_billtype(appVO.getPk_billtype());  
			apinfoVO.setApprovenote(apcontent.getText().toString());
			apinfoVO.setCheckpassflag(appVO.getCheckpassflag());
			apinfoVO.setState(state);
			
			listapinfoVO.add(apinfoVO);
		}
		
		// Null is returned when no row was marked, which doApproveAction reports as 未选择数据.
		if(listapinfoVO != null && listapinfoVO.size() != 0) {
			approveInfoListVO = new ApproveInfoListVO();
			approveInfoListVO.setApproveInfoVOs(listapinfoVO.toArray(new ApproveInfoVO[] {}));
		}

		
		return approveInfoListVO;
	}
	
	protected Object getBatchListVO() {
		ArrayList<BillVO> listapinfoVO = new ArrayList<BillVO>();
		for(int p=0; p<getAdapterListData().size(); p++) {
			Object vo = getAdapterListData().get(p);
			// Only BillVO rows whose head has select equal to "Y" are collected. With no marked
			// rows the result is an empty array, not null.
			if(vo instanceof BillVO && "Y".equals(((BillVO)vo).getHeadVO().get("select")))
				listapinfoVO.add((BillVO)vo);					
		}
		return  listapinfoVO.toArray(new BillVO[] {});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With preloaded rows a RESULT_OK return is ignored, so the list is not requeried and the
		// preloaded rows stay on screen. Other results go to the base handling.
		if(aggVOs != null) {
			if(resultCode == Activity.RESULT_OK)
				return ;	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	protected void initDefApproveUI() {
		// Each hide flag from the dispatch query shows or hides its button, so a dialog reused
		// after another query gets the newest setting. Reject is always left visible.
		if(dispatchListVOs != null) {
			if(dispatchListVOs.getHideRectification()) {//整改
				rectificationbtn.setVisibility(View.GONE);
			}else {
				rectificationbtn.setVisibility(View.VISIBLE);
			}
			if(dispatchListVOs.getHideNoPass()) //不同意
				unapbtn.setVisibility(View.GONE);	
			else
				unapbtn.setVisibility(View.VISIBLE);	
			if(dispatchListVOs.getHideTransfer()) //转发
				transferbtn.setVisibility(View.GONE);	
			else
				transferbtn.setVisibility(View.VISIBLE);
			if(dispatchListVOs.getHideAddAssign())  //加签
				addapproverbtn.setVisibility(View.GONE);	
			else
				addapproverbtn.setVisibility(View.VISIBLE);
		}
		if(dispatchListVOs != null) {
			// The server texts replace the button labels, and the approve text becomes the
			// starting note unless a default common note replaces it in the next call.
			apbtn.setText(dispatchListVOs.getPassText());
			unapbtn.setText(dispatchListVOs.getNopassText());
			rejectbtn.setText(dispatchListVOs.getRejectText());
			transferbtn.setText(dispatchListVOs.getTransferText());
			addapproverbtn.setText(dispatchListVOs.getAddassignText());
			apcontent.setText(dispatchListVOs.getPassText());
			setDefaultTermnote(0);
			// Only the visibility of the common-note button for approve notes, type 0, is set
			// here; the list itself is built again when the button is pressed.
			constructTermnoteList(0);
		}
	}
	
	protected void setDefaultTermnote(int notetype) {
		if(dispatchListVOs != null) {
			CustomTxtNoteVO[] customTxtNoteVOs = dispatchListVOs.getCustomTxtNoteVOs();
			if(customTxtNoteVOs != null) {
				// The first note in array order with isdefault true fills the note field with the
				// cursor at its end. If none is flagged, the note stays as it was.
				for(int i=0; i<customTxtNoteVOs.length; i++) {//同意、不同意、驳回
					customTxtNoteVOs[i].getNotetype();
					Boolean isdefault = customTxtNoteVOs[i].getIsdefault();
					if(isdefault != null && isdefault) {
						apcontent.setText(customTxtNoteVOs[i].getNote());
						apcontent.setSelection(apcontent.getText().length());
						return;
					}
				}				
			}
		}
	}
	
	/**
	 * 构造常用语
	 * @param notetype 批语类型
	 * @return 常用语列表
	 * */
	private ArrayList<String> constructTermnoteList(int notetype) {
		ArrayList<String> listTerm = null;
		if(dispatchListVOs == null) {
			termnote.setVisibility(View.GONE);
			return listTerm;
		}else {
			CustomTxtNoteVO[] customTxtNoteVOs = dispatchListVOs.getCustomTxtNoteVOs();
			if(customTxtNoteVOs == null || customTxtNoteVOs.length==0) {
				termnote.setVisibility(View.GONE);
				return listTerm;
			}
			listTerm = new ArrayList<String>();
			// Only notes of the requested type are kept. For example, types [0, 2, 0] with
			// notetype 0 give two notes and make the button visible.
			for(int i=0; i<customTxtNoteVOs.length; i++) {//同意、不同意、驳回、整改
				int type_ = customTxtNoteVOs[i].getNotetype();
				if(type_ != notetype) continue;
				listTerm.add(customTxtNoteVOs[i].getNote());
			}
		
			if(listTerm.size() > 0) {
				termnote.setVisibility(View.VISIBLE);
			}else {
				termnote.setVisibility(View.GONE);
			}
			
		}
		return listTerm;
	}
	
	private void showTermnoteDlg() {
		int notetype = -1;
		// Only approve, disapprove and reject have common notes, as types 0, 1 and 2. Any other
		// choice hides the button and opens nothing.
		if(apbtn.isChecked()) {
			notetype = 0;
		}else if(unapbtn.isChecked()) {
			notetype = 1;
		}else if(rejectbtn.isChecked()) {
			notetype = 2;
		}
		if(notetype == -1) {
			termnote.setVisibility(View.GONE);
			return;
		}
		
		ArrayList<String> listTerm = constructTermnoteList(notetype);
		if(listTerm == null || listTerm.size() == 0) {
			return;
		}
		AlertDialog d = null;
		final String[] items = listTerm.toArray(new String[] {});
		// Picking a note replaces the whole note text.
		d = new AlertDialog.Builder(getContext(),R.style.MyDialog2).setTitle("常用审批语").setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				apcontent.setText(items[which]);
			}
		}).setNegativeButton(getString(R.string.cancel), null).create();
		d.show();
		
	}
	
	private void showRejecterSelectDlg() {
		if(dispatchListVOs == null || dispatchListVOs.getRejectVOs() == null) {
			return ;
		}
		// The list position maps straight back to the server's reject array, because the names are
		// added in the same order.
		RejectVO[] rejectVOs = dispatchListVOs.getRejectVOs();
		ArrayList<String> listTerm = new ArrayList<String>();
		for(int i=0; i<rejectVOs.length; i++) {
			listTerm.add(rejectVOs[i].getName());
		}
		
		if(listTerm == null || listTerm.size() == 0) {
			return ;
		}
		AlertDialog d = null;
		final String[] items = listTerm.toArray(new String[] {});
		 d = new AlertDialog.Builder(getContext(),R.style.MyDialog2).setTitle(getString(R.string.select)).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen reject person is kept for getApproveInfoVO, and the name is shown in
				// the shared rejecter field.
				selectRejectVO = dispatchListVOs.getRejectVOs()[which];
				((EditText)appdlgview.findViewById(R.id.rejecter)).setText(items[which]);
			}
		}).setNeutralButton(getString(R.string.unselect), new DialogInterface.OnClickListener() {//清除选择
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectRejectVO = null;
				((EditText)appdlgview.findViewById(R.id.rejecter)).setText("");
			}
		}).setNegativeButton(getString(R.string.cancel), null).create();
		d.show();
		
	}
	
	private void showTransferSelectDlg() {
		if(dispatchListVOs == null || dispatchListVOs.getTransferVOs() == null) {
			return ;
		}
		TransferVO[] rejectVOs = dispatchListVOs.getTransferVOs();
		ArrayList<String> listTerm = new ArrayList<String>();
		// Each person becomes a map with pk, showvalue ("code name"), code and name for the search
		// dialog.
		List<HashMap<String, String>> listmap = new ArrayList<HashMap<String, String>>();
		for(int i=0; i<rejectVOs.length; i++) {
			listTerm.add(rejectVOs[i].getName());
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pk", rejectVOs[i].getPk());
			map.put("showvalue",rejectVOs[i].getCode()+ " " +rejectVOs[i].getName());
			map.put("code",rejectVOs[i].getCode());
			map.put("name",rejectVOs[i].getName());
			listmap.add(map);
		}
		
		if(listTerm == null || listTerm.size() == 0) {
			return ;
		}
		final String[] items = listTerm.toArray(new String[] {});
		SearchDialog d = new SearchDialog(getContext(),R.style.MyDialog2);
		d.setTitle("选择转发人");
		// An earlier choice is passed in so the dialog opens with that person marked.
		if(selectTransferVO != null) {
			MDefDocVO docVO = new MDefDocVO();
			docVO.setPk(selectTransferVO.getPk());
			docVO.setShowvalue(selectTransferVO.getCode()+" "+selectTransferVO.getName());
			docVO.setName(selectTransferVO.getName());
			docVO.setCode(selectTransferVO.getCode());
			d.initSearchView(listmap, new MDefDocVO[] {docVO});
		}else
			d.initSearchView(listmap, null);
		d.setOnItemClicklistener(new SearchDialog.OnItemClicklistener() {
			
			@Override
			public void onClick(MDefDocVO docVO) {
				// A new TransferVO is built from the picked entry, replacing any earlier choice.
				selectTransferVO = new TransferVO();
				selectTransferVO.setPk(docVO.getPk());
				selectTransferVO.setCode(docVO.getCode());
				selectTransferVO.setName(docVO.getName());
				((EditText)appdlgview.findViewById(R.id.rejecter)).setText(docVO.getName());
				
			}
		});
		d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.unselect), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectTransferVO = null;
				((EditText) appdlgview.findViewById(R.id.rejecter)).setText("");
			}
		});
		d.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				 
			}
		});
		
		d.show();		
	}
	
	private void showAddApproverSelectDlg() {
		if(dispatchListVOs == null || dispatchListVOs.getAddAssignVOs() == null) {
			return ;
		}
		AddAssignVO[] rejectVOs = dispatchListVOs.getAddAssignVOs();
		ArrayList<String> listTerm = new ArrayList<String>();
		List<HashMap<String, String>> listmap = new ArrayList<HashMap<String, String>>();
		for(int i=0; i<rejectVOs.length; i++) {
			listTerm.add(rejectVOs[i].getName());
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pk", rejectVOs[i].getPk());
			map.put("showvalue",rejectVOs[i].getCode()+ " " +rejectVOs[i].getName());
			map.put("code",rejectVOs[i].getCode());
			map.put("name",rejectVOs[i].getName());
			listmap.add(map);
		}
		
		if(listTerm == null || listTerm.size() == 0) {
			return ;
		}
		final String[] items = listTerm.toArray(new String[] {});
		d = new SearchDialog(getContext(),R.style.MyDialog2);
		// Several people can be picked, and an earlier choice is passed in to mark them when the
		// dialog opens.
		d.setMultiSelect(true);
		d.setTitle("选择加签人");
		if(selectAddApproverVOs != null) {
			MDefDocVO[] docVOs = new MDefDocVO[selectAddApproverVOs.length];
			for(int i=0; i<docVOs.length; i++) {
				docVOs[i] = new MDefDocVO();
				docVOs[i].setPk(selectAddApproverVOs[i].getPk());
				docVOs[i].setShowvalue(selectAddApproverVOs[i].getCode()+" "+selectAddApproverVOs[i].getName());
				docVOs[i].setName(selectAddApproverVOs[i].getName());
				docVOs[i].setCode(selectAddApproverVOs[i].getCode());
			}
			d.initSearchView(listmap, docVOs);
		}
		else
			d.initSearchView(listmap, null);
		d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirm replaces the whole choice with the dialog's current selection. An empty
				// selection gives an empty array, not null.
				MDefDocVO[] defDocVOs = d.getSelectDocVOs();
				selectAddApproverVOs = new AddAssignVO[defDocVOs.length];
				String str = "";
				for(int i=0; i<defDocVOs.length; i++) {
					selectAddApproverVOs[i] = new AddAssignVO();
					selectAddApproverVOs[i].setPk(defDocVOs[i].getPk());
					selectAddApproverVOs[i].setCode(defDocVOs[i].getCode());
					selectAddApproverVOs[i].setName(defDocVOs[i].getName());
					// Names are joined with a trailing space each, so picking A and B shows "A B
					// ".
					str += defDocVOs[i].getName()+" ";
				}
				((EditText)appdlgview.findViewById(R.id.rejecter)).setText(str);		
			}
		});
		d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.unselect), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectAddApproverVOs = null;
				((EditText) appdlgview.findViewById(R.id.rejecter)).setText("");
			}
		});
		d.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				 
			}
		});
		
		d.show();		
	}
	
	private void showDispatchApproverSelectDlg(final String action) {
		if(dispatchVOs == null || dispatchVOs.length==0) {
			return ;
		}
		ArrayList<String> listTerm = new ArrayList<String>();
		List<HashMap<String, String>> listmap = new ArrayList<HashMap<String, String>>();
		for(int i=0; i<dispatchVOs.length; i++) {
			listTerm.add(dispatchVOs[i].getName());
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pk", dispatchVOs[i].getPk());
			map.put("showvalue",dispatchVOs[i].getCode()+ " " +dispatchVOs[i].getName());
			map.put("code",dispatchVOs[i].getCode());
			map.put("name",dispatchVOs[i].getName());
			listmap.add(map);
		}
		
		if(listTerm == null || listTerm.size() == 0) {
			return ;
		}
		final String[] items = listTerm.toArray(new String[] {});
		d = new SearchDialog(getContext(),R.style.MyDialog2);
		d.setMultiSelect(true);
		// The title is 指派 followed by the dispatch list's description, which BillTools.getString
		// turns into text.
		d.setTitle("指派"+BillTools.getString(dispatchListVOs.getDesc()));
		// People chosen earlier are marked again when the picker reopens for the same bill.
		if(selectedDispatchVOsList != null && selectedDispatchVOsList.size()>0) {
			MDefDocVO[] docVOs = new MDefDocVO[selectedDispatchVOsList.size()];
			for(int i=0; i<docVOs.length; i++) {
				docVOs[i] = new MDefDocVO();
				docVOs[i].setPk(selectedDispatchVOsList.get(i).getPk());
				docVOs[i].setShowvalue(selectedDispatchVOsList.get(i).getCode()+" "+selectedDispatchVOsList.get(i).getName());
				docVOs[i].setName(selectedDispatchVOsList.get(i).getName());
				docVOs[i].setCode(selectedDispatchVOsList.get(i).getCode());
			}
			d.initSearchView(listmap, docVOs);
		}
		else
			d.initSearchView(listmap, null);
		d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MDefDocVO[] defDocVOs = d.getSelectDocVOs();
				String str = "";
				//当前选择替换上一次的选择
				selectedDispatchVOsList.clear();
				for(int i=0; i<defDocVOs.length; i++) {
					DispatchVO dispatchVO = new DispatchVO();
					dispatchVO.setPk(defDocVOs[i].getPk());
					dispatchVO.setCode(defDocVOs[i].getCode());
					dispatchVO.setName(defDocVOs[i].getName());
					selectedDispatchVOsList.add(dispatchVO);
					str += defDocVOs[i].getName()+" ";
				}
				// In the SAVE flow, confirming also submits the bill; in the APPROVE flow the
				// choice is only stored until the approval dialog is confirmed.
				if("SAVE".equals(action)) {
					onBoCommit();
				}
			}
		});
		d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.unselect), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the choice makes onBoCommit post a plain bill save and makes the
				// approval dialog demand a new choice when dispatch is required.
				selectedDispatchVOsList.clear();
			}
		});
		d.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		d.show();		
	}
	
	@Override
	protected void onBoCommitDispatch() {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "正在查询审批流", true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// A different row gets a new request, and the approval dialog and dispatch
					// choice of the previous bill are dropped. The same row keeps its request, so
					// a checkpassflag set in the SELECT dialog carries into the retry.
					if(approveVO == null || !getPrimaryKey().equals(approveVO.getBillid())) {
						approveVO = new MApproveVO();
						approveVO.setBillid(getPrimaryKey());
						approveVO.setPk_billtype(getBillType());
						approveVO.setApprovestatus("" + getBillStatus());
						// the approval dialog of the bill before is not shown for this one
						appdlg = null;
						appdlgview = null;
						selectedDispatchVOsList.clear();
					}
					// The same dispatch fields as onBoApprove are filled, but through the
					// COMMITDISPATCH action, so a later approval dialog for this row may show
					// labels from this answer.
					dispatchListVOs = (DispatchListVO) HttpClientUtil.post(approveVO, "APWORK", "COMMITDISPATCH");
					if (dispatchListVOs != null)
						dispatchVOs = dispatchListVOs.getDspVOs();
				} catch (Exception e) {
					Log.e("co",e.toString());
					return PubTools.dealException(e) ;
				} 
				return null ;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				vPD.dismiss();
				// As in onBoApprove, pressing 继续 sets checkpassflag and runs the whole
				// commit-dispatch query again.
				if (result != null && result.startsWith("SELECT")) {
					ScrollView sv = new ScrollView(getContext());
					final TextView content = new TextView(getContext());
					sv.addView(content);
					content.setText(result.substring(6));

					new AlertDialog.Builder(getContext(),
							android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("选择").setView(sv)
							.setPositiveButton("继续", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (Exception e) {
										Log.e("co",e.toString());
									}
									approveVO.setCheckpassflag(true);
									onBoCommitDispatch();
								}
							}).setNegativeButton("否", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									approveVO.setCheckpassflag(false);
									try {
										Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (Exception e) {
										Log.e("co",e.toString());
									}
								}
							}).create().show();
				} else if (result != null) {
					Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
				}else {
					// When the server offers dispatch people the user must pick them first, and
					// the picker's confirm calls onBoCommit; otherwise the bill is submitted at
					// once.
					if (dispatchVOs != null && dispatchVOs.length > 0) {
						showDispatchApproverSelectDlg("SAVE");
					}else {
						onBoCommit();
					}
				}
			}
		}.execute();
		
	}
	
	protected void onBoCommit() {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "正在提交单据", true, false);					
			}
			
			@Override
			protected String doInBackground(Void... params) {
				try {
					Serializable result = null;
					// With dispatch people chosen, an ApproveInfoVO built from the dialog state is
					// posted to the approval service's SAVE action; otherwise the current row is
					// posted to its own bill type's SAVE action.
					if(selectedDispatchVOsList != null && selectedDispatchVOsList.size() > 0) {//提交人员信息
						result = (Serializable) HttpClientUtil.post(getApproveInfoVO(), "APWORK", "SAVE");
					}else {
						result = (Serializable) HttpClientUtil.post(getCurrentVO(), getBillType(), "SAVE");
					}
					// The server's answer replaces the current row. A null answer leaves the row unchanged.
					if (result != null)
						getListData().set(getCurrentRow(), result);
				} catch (Exception e) {
					Log.e("co",e.toString());
					return  PubTools.dealException(e);
				}
				return "S";
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				vPD.dismiss();
				// "S" means the save succeeded and the list is redrawn; any other text is the
				// error message shown to the user.
				if (result.equals("S")) {
					Toast.makeText(getContext(), "提交成功", Toast.LENGTH_LONG).show();
					try {
						updateListData();
					} catch (Exception e) {
						Toast.makeText(getContext(), PubTools.dealException(e), Toast.LENGTH_LONG).show();
					}
					
				} else
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
			}
		}.execute();
	};
	
	protected ApproveInfoVO getApproveInfoVO() {
		String state = "0";
		// Every radio button is null-checked because this method is also reached from onBoCommit,
		// where the approval dialog may never have been built. In that case the state stays "0".
		if(apbtn != null && apbtn.isChecked())
			state = "0";//批准
		else if(unapbtn != null && unapbtn.isChecked())
			state = "1";//不批准
		else if(rejectbtn != null && rejectbtn.isChecked())
			state = "2";//驳回条
		else if(transferbtn != null && transferbtn.isChecked())
			state = "3";//转发
		else if(addapproverbtn != null && addapproverbtn.isChecked())
			state = "4";//加签
		else if(rectificationbtn != null && rectificationbtn.isChecked())
			state = "5";//整改
		
		ApproveInfoVO apinfoVO = new ApproveInfoVO();
		
		// When no request exists yet, one is made from the menu's bill type and the current row's
		// key, and it is kept in approveVO for later calls.
		if(approveVO == null) {
			approveVO = new MApproveVO();
			approveVO.setPk_billtype(getMenuVO().getPk_billtype());
			approveVO.setBillid(getPrimaryKey());
		}
		
		apinfoVO.setWorkflowid(approveVO.getWorkflowid());
		// An empty organization or bill type on the request falls back to the client's
		// organization and the menu's bill type.
		if(!BillTools.isNull(approveVO.getPk_org()))
			apinfoVO.setPk_org(approveVO.getPk_org());
		else
			apinfoVO.setPk_org(ClientEnvironment.getInstance().getPk_org());
		apinfoVO.setBillid(approveVO.getBillid());
		if(!BillTools.isNull(approveVO.getPk_billtype()))
			apinfoVO.setPk_billtype(approveVO.getPk_billtype());
		else
			apinfoVO.setPk_billtype(getMenuVO().getPk_billtype());
		if(apcontent != null)
			apinfoVO.setApprovenote(apcontent.getText().toString());
		apinfoVO.setCheckpassflag(approveVO.getCheckpassflag());
		apinfoVO.setState(state);
		
		// Dispatch people are sent first, and the reject, transfer or add-approver choice below
		// replaces them for states 2, 3 and 4.
		if(selectedDispatchVOsList != null && selectedDispatchVOsList.size()!=0) {
			apinfoVO.setDspVOs(selectedDispatchVOsList.toArray(new DispatchVO[] {}));
		}
		
		if(state.equals("2") || state.equals("3") || state.equals("4")) {//驳回、转发、加签
			if(selectRejectVO != null) {
				DispatchVO dspVO = new DispatchVO();
				dspVO.setPk(selectRejectVO.getPk());
				dspVO.setCode(selectRejectVO.getCode());
				dspVO.setName(selectRejectVO.getName());
				apinfoVO.setDspVOs(new DispatchVO[] {dspVO});
			}
			// The three choices are applied in order and the last non-null one wins. For example,
			// state 3 with both a reject person and a transfer person stored sends only the
			// transfer person.
			if(selectTransferVO != null) {
				DispatchVO dspVO = new DispatchVO();
				dspVO.setPk(selectTransferVO.getPk());
				dspVO.setCode(selectTransferVO.getCode());
				dspVO.setName(selectTransferVO.getName());
				apinfoVO.setDspVOs(new DispatchVO[] {dspVO});
			}
			// Every chosen add-approver person becomes one DispatchVO, in the order of the
			// selection.
			if(selectAddApproverVOs != null) {
				DispatchVO[] dspVOs = new DispatchVO[selectAddApproverVOs.length];
				for(int i=0; i<selectAddApproverVOs.length; i++) {
					dspVOs[i] = new DispatchVO();
					dspVOs[i].setPk(selectAddApproverVOs[i].getPk());
					dspVOs[i].setCode(selectAddApproverVOs[i].getCode());
					dspVOs[i].setName(selectAddApproverVOs[i].getName());
				}
				apinfoVO.setDspVOs(dspVOs);
			}
		}
		return apinfoVO;
	}
}
