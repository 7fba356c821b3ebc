/*
 * Base list fragment for bill screens: it loads a list template into VOTableCache, then pages
 * server query results into one shared row list that subclasses draw in updateListData.
 * initEventListener wires the list gestures and starts initBillTemplet, whose background template
 * query leads to initSelfData and then initData, whose "S/n" result goes to afterLoadMore for the
 * toast, redraw and dialog close. A tap goes through onClick, loadBigData and afterLoadBigData to
 * open a card activity; a long press shows a permission-filtered action menu that runs doAction.
 * onActivityResult merges returned rows back by request code. The row list, currentRow, pageNum
 * and loadMore are read and written both on the UI thread and inside AsyncTask background work.
 */
package hd.muap.ui.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import hd.itf.muap.pub.IBillQuery;
import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.view.MyListView;
import hd.muap.vo.billtemplet.BillListTempletVO;
import hd.vo.muap.approve.MApproveVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class AbstractFragment extends Fragment implements IBillQuery,
		View.OnClickListener {

	/**
	 * Root view of the fragment; updateButtonByBtnReg looks up the button bar in it, so it must be
	 * set before that method runs.
	 */
	protected View view;
	protected MyListView mListView;
	/**
	 * True while a load-more query runs; initData keeps the existing rows only when it is set, and
	 * afterLoadMore clears it again.
	 */
	protected boolean loadMore = false;
	/**
	 * Page counter: 0 means not paged yet. It is sent to the server through getPageCondition, and
	 * in body mode it also counts the ten-row pages shown from the local list.
	 */
	protected int pageNum = 0;
	/**
	 * btns and actions are parallel arrays: btns[i] is the label for action code actions[i].
	 * showPopuMenu filters both in step, and doAction(int) indexes both with the same position.
	 */
	protected String[] btns = null;
	protected String[] actions = null;
	/**
	 * Backing row list, created lazily by getListData and shared by paging, actions and activity
	 * results.
	 */
	protected ArrayList<Serializable> list = null;
	/**
	 * Selected row index into the list, -1 for none; the list listeners set it to position - 1 so
	 * the first data row after the list's header is 0.
	 */
	protected int currentRow = -1;
	private String pmenucode = null;
	private MenuVO menuVO = null;
	protected ButtonListVO btnListVO = null;
	/**
	 * One progress dialog shared by every async operation; each one replaces it when it starts and
	 * dismisses it when it ends.
	 */
	protected Dialog vPD;
	protected Boolean hasInitData = false;
	/**
	 * Query conditions set by setQueryCondition or returned from the query page (request 3);
	 * dealQueryCondition returns them as they are.
	 */
	private ArrayList<ConditionVO> listConVO = new ArrayList<ConditionVO>();
	/**
	 * Operate status passed to the card activity in afterLoadBigData.
	 */
	private int operatestatus = 0;
	/**
	 * First visible position from the previous onScroll call, kept for the next comparison.
	 */
	private int lastVisibleItemPosition = -1;
	/**
	 * Rows removed from the list that already had a primary key; they are marked vostatus 3 before
	 * being queued here.
	 */
	private ArrayList<Serializable> deleteList = null;
	/**
	 * "Y" selects head mode in headBody(); any other value, null included, selects body mode.
	 */
	private String maintable = null;
	/**
	 * Outer scroll view when this list is nested in a card page; the touch and scroll listeners
	 * toggle its touch interception.
	 */
	private ScrollView cardlistscrollview = null;
	protected boolean fromMsg = false;
	/**
	 * Origin tag passed to the card as "FROM"; "DEFEDITBODY" makes afterLoadBigData use request
	 * code 11.
	 */
	protected String from = null;
	/**
	 * Context given to the constructor, or the activity cached by getContext on first use.
	 */
	private Activity context;
	/**
	 * Activity set by onScanEdit; onActivityResult forwards request 11 to it when it is a
	 * CardActivity.
	 */
	protected Activity activity = null;
	/**
	 * When non-empty, getCurrentVO reads the selected row from the adapter's list instead of
	 * getListData.
	 */
	protected BillItem[] filterItem = null;
	protected boolean isbatch = Boolean.FALSE;//是否批量操作
	public AbstractFragment() {
		super();
	}

	/**
	 * menuVO must be set before the template query runs, because queryBillListTemplet builds its
	 * cache key from it; the other constructors leave it null until setMenuVO is called.
	 */
	public AbstractFragment(MenuVO menuVO) {
		this();
		this.menuVO = menuVO;
	}

	/**
	 * Used when the list is embedded in a card page, so the touch listeners can coordinate with
	 * the outer scroll view.
	 */
	public AbstractFragment(Activity context, ScrollView cardlistscrollview) {
		this();
		this.context = context;
		this.cardlistscrollview = cardlistscrollview;
	}

	/**
	 * 设置是否从消息中心打开
	 * 
	 * @param fromMsg
	 */
	public void setFromMsg(boolean fromMsg) {
		this.fromMsg = fromMsg;
	}

	/**
	 * 获取主键字段名
	 * 
	 * @return
	 */
	protected String getPkFieldName() {
		// Field name used as the condition field in loadBigData.
		return "PK";
	}

	/**
	 * 获取大数据项目名称表
	 * 
	 * @return
	 */
	protected String[] getBigDataItems() {
		// Attribute names treated as big data; they are passed to recoverBigData and clearBigData
		// and to the card activity as "bigDataItems".
		return new String[] { "image", "image2", "image3" };
	}

	/**
	 * 初始化所有事件
	 */
	protected void initEventListener() {
		// Without a list view nothing is wired and the template load never starts.
		if (mListView != null) {
			mListView.setItemsCanFocus(true);
			mListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							currentRow = position - 1;
							try {
								showPopuMenu();
							} catch (Exception e) {
								ToastUtil
										.showToast(getContext(), PubTools.dealException(e));
							}
							return true;
						}
					});
			// A short tap selects the row and opens it through onClick and loadBigData.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					currentRow = position - 1;
					onClick();
				}
			});
			// Pull-to-refresh restarts from the first page; initData then clears the list because
			// loadMore is false.
			mListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadMore = false;
					pageNum = 0;
					initData();
				}
			});
			mListView.setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
				@Override
				public void OnLoadMore() {
					// loadMore must be true before initData runs so that the new page is appended
					// instead of replacing the rows.
					loadMore = true;
					pageNum++;
					//表头直接查询；表体数据已全部取完时再查询，否则显示已有数据
					if (headBody() == 0) {
						// In head mode every load-more goes to the server; getPageCondition sends
						// the incremented pageNum.
						initData();
					} else {
						// In body mode rows are shown ten per page from the local list, so the
						// server is asked again only when every fetched row is already on screen.
						// For example, 20 rows and pageNum now 3 gives (3-1)*10 == 20, so the
						// query runs; 45 rows and pageNum now 2 reports max(min(45-10,10),0) = 10
						// without a query.
						if ((pageNum - 1) * 10 == getListData().size()) {
							initData();
						} else {
							int num = Math.max(Math.min(getListData().size()
									- ((pageNum - 1) * 10), 10), 0);
							afterLoadMore("S/" + num);
						}
					}
				}
			});
			mListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					//列表能上下滚动时，由ListView处理滚动，禁止外层滚动条拦截事件
					if (cardlistscrollview != null
							&& (mListView.canScrollList(1) || mListView
									.canScrollList(-1))) {
						cardlistscrollview
								.requestDisallowInterceptTouchEvent(true);
					}
					// Returning false leaves the event to the list's own handling; the listener
					// only adjusts the outer view.
					return false;
				}
			});
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// 当第一个条目是0，且向上拖到第一条的顶部，改变Intercept事件
					if (firstVisibleItem == 0) {
						View firstVisibleItemView = mListView.getChildAt(0);
						if (firstVisibleItemView != null
								&& firstVisibleItemView.getTop() == 0) {
							if (cardlistscrollview != null
									&& (mListView.canScrollList(1) || mListView
											.canScrollList(-1))) {
								// At the very top of a scrollable list, touch interception is
								// given back to the outer scroll view so the page can scroll
								// again.
								cardlistscrollview
										.requestDisallowInterceptTouchEvent(false);
							}
						}
					} else if (firstVisibleItem + visibleItemCount == totalItemCount) {
						View lastVisibleItemView = mListView.getChildAt(mListView
								.getChildCount() - 1);
						if (lastVisibleItemView != null
								&& lastVisibleItemView.getBottom() == mListView
										.getHeight()) {
						}
					}
					if (firstVisibleItem < lastVisibleItemPosition) {// 上滑
					} else if (firstVisibleItem > lastVisibleItemPosition) {// 下滑
					}
					// Stored so the next onScroll call can compare its first visible position
					// against this one.
					lastVisibleItemPosition = firstVisibleItem;
				}
			});
			// The template load begins only after all listeners are attached; when it succeeds it
			// triggers the first data load.
			initBillTemplet();
		}
	}

	/**
	 * 查询单据列表模板
	 * 
	 * @throws Exception
	 */
	protected void queryBillListTemplet() throws Exception {

		// The cache key is menucode concatenated with pk_billtype; on a cache hit the method
		// returns without a server call.
		if (VOTableCache.billListTempletMap.containsKey(menuVO.getMenucode()
				+ menuVO.getPk_billtype())) {
			VOTableCache.billListTempletMap.get(menuVO.getMenucode()
					+ menuVO.getPk_billtype());
		} else {
			// On a miss the menu VO is posted to the server with "BILLTEMPLET" and "LIST" to fetch
			// the templates.
			BillListTempletVO bltmpletVO = (BillListTempletVO) HttpClientUtil
					.post(menuVO, "BILLTEMPLET", "LIST");
			// Only a non-empty list template is cached, so an empty answer leads to another server
			// query on the next call.
			if (bltmpletVO != null
					&& !BillTools.isNull(bltmpletVO.getListHtmlTemplet())) {
				VOTableCache.billListTempletMap.put(menuVO.getMenucode()
						+ menuVO.getPk_billtype(), bltmpletVO
						.getListHtmlTemplet());
			}
			if (bltmpletVO != null
					&& !BillTools.isNull(bltmpletVO.getListTotalHtmlTemplet())) {
				// The totals template goes into a separate map under the same key and is used for
				// the totals row.
				VOTableCache.billListTotalTempletMap.put(menuVO.getMenucode()
						+ menuVO.getPk_billtype(), bltmpletVO
						.getListTotalHtmlTemplet());
			}
		}

	}

	/**
	 * 初始化单据模板 原则先加载模板，之后加数据。
	 */
	protected void initBillTemplet() {
		// Runs the template query off the UI thread; "S" marks success and leads to initSelfData,
		// while any other result is shown as a toast and no data is loaded.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void[] params) {
				String s;
				try {
					queryBillListTemplet();
					s = "S";
				} catch (Exception e) {
					Log.e("co",e.toString());
					s = PubTools.dealException(e);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!"S".equals(result)) {
					ToastUtil.showToast(getContext(), result);
				} else {
					initSelfData();
				}
			}
		}.execute();
	}

	/**
	 * 初始化数据
	 */
	protected void initSelfData() {
		// Loads data at most once; the flag is set as soon as initData is scheduled, not when its
		// query finishes.
		if (isInitData() && !hasInitData()) {
			initData();
			hasInitData = true;
		}
	}

	/**
	 * 是否初始化，子类需要重写
	 * 
	 * @return 默认true
	 */
	protected boolean isInitData() {
		return true;
	}

	/**
	 * 是否已经初始化
	 * 
	 * @return 默认false
	 */
	protected boolean hasInitData() {
		return hasInitData;
	}

	/**
	 * 单据状态（初始化，保存，审批，关闭）
	 */
	protected abstract int getBillStatus();

	/**
	 * 单据类型
	 * 
	 * @return 单据类型，各子类实现。
	 * @throws Exception
	 */
	protected abstract String getBillType() throws Exception;

	/**
	 * 显示单据列表按钮的popuwindow。默认一致，按钮和action根据billFormate调整
	 */
	protected void showPopuMenu() throws Exception {
		int vbillstatus = getBillStatus();

		// Cleared first so that a status with no branch in setBtnPopMenu leaves them null and no
		// menu appears.
		btns = null;
		actions = null;
		setBtnPopMenu(vbillstatus);
		if(btns == null || actions == null){
			return;
		}
		//判断按钮权限
		if(getBtnListVO() == null || getBtnListVO().getBtnVOs() == null || getBtnListVO().getBtnVOs().length==0){
			ToastUtil.showToast(getContext(), "没有分配按钮权限");
		}else{
			// Maps each granted button code to its name; only the keys are used below.
			HashMap<String,String> btnMap = new HashMap<String,String>();
			for(int i=0;i<getBtnListVO().getBtnVOs().length;i++){
				btnMap.put(getBtnListVO().getBtnVOs()[i].getBtncode(), getBtnListVO().getBtnVOs()[i].getBtnname());
			}
			ArrayList<String> btnNameList = new ArrayList<String>();
			ArrayList<String> btnActionList = new ArrayList<String>();
			// Keeps only the label and action pairs whose action code is granted, e.g. btns
			// {"提交","删除"} with actions {"SAVE","DELETE"} and only DELETE granted gives btns {"删除"}
			// and actions {"DELETE"}.
			for(int i=0;i<btns.length;i++){
				if(btnMap.containsKey(actions[i])){
					btnNameList.add(btns[i]);
					btnActionList.add(actions[i]);
				}
			}
			// When no action is granted, the method returns without a dialog or a message.
			if(btnNameList==null || btnNameList.size() <= 0){
				return;
			}
			
			btns = btnNameList.toArray(new String[0]);
			if(btnActionList == null || btnActionList.size() <= 0){
				return;
			}
			
			actions = btnActionList.toArray(new String[0]);

			new AlertDialog.Builder(getActivity(), R.style.MyDialog2)
					.setTitle("选项")
					.setItems(btns, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only DELETE asks for confirmation; other actions, DELLINE included,
							// run at once.
							if (actions[which].equals("DELETE")) {
								new AlertDialog.Builder(getActivity(),
										android.R.style.Theme_Material_Light_Dialog_Alert)
										.setTitle("提示")
										.setMessage("确认删除？")
										.setPositiveButton(
												"确认",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which2) {
														// Uses the index chosen in the outer menu, not the
														// confirm dialog's button index.
														doAction(which);
													}
												})
										.setNegativeButton("取消", null).show();
							} else {
								doAction(which);
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}

	}

	/**
	 * 执行按钮动作
	 * 
	 * @param which
	 */
	public void doAction(final int which) {
		// Runs the menu action at index which; btns and actions must still hold the filtered
		// arrays the menu was built from.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				String str = "正在" + btns[which];
				vPD = PubTools.show(getActivity(), "", "" + str, true, false);
			}

			@Override
			protected String doInBackground(Void[] params) {
				String s;
				// The clone of the current row is taken before the try, so a failure there is not
				// turned into a result message.
				Serializable vo = getCurrentVOClone();
				try {
					String action = actions[which];
					Serializable resVO = null;
					// In head mode the clone is posted with the bill type and action code, and the
					// server reply replaces the row. In body mode no request is sent: whatever the
					// action, a row that already has a primary key is marked vostatus 3 and queued
					// in the delete list.
					if (headBody() == 0) {
						resVO = (Serializable) HttpClientUtil.post(vo,
								getBillType(), action);
					} else {
						Object pk = BillTools
								.getAttributeValue(
										getListData().get(getCurrentRow()),
										VOTableCache
												.getPkFieldNameByMenuCode(getMenuVO()
														.getMenucode()));
						if (!BillTools.isNull(pk)) {
							BillTools.setAttributeValue(getListData().get(
									getCurrentRow()),
									"vostatus",
									3);
							getDeleteListData().add(
									getListData().get(getCurrentRow()));
						}
					}
					// Deleting a row also clears the selection, because currentRow would otherwise
					// point at the next row.
					if ("DELETE".equals(action) || "DELLINE".equals(action)) {
						getListData().remove(currentRow);
						currentRow = -1;
					}else{
						if(resVO!=null){
							getListData().set(currentRow , resVO);
						}
					}
					s = "S";
				} catch (Exception e) {
					// The exception message becomes the toast text in onPostExecute.
					s = e.getMessage();
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Only "S" leads to a redraw through updateListData.
				if ("S".equals(result)) {
					try {
						updateListData();
						String str = btns[which] + "成功";
						Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						ToastUtil.showToast(getActivity(),e.toString());
					}
				} else {
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT)
							.show();
				}
				// The dialog is dismissed on both success and failure.
				vPD.dismiss();
			}
		}.execute();
	}

	public void doAction(final String action, final String actionName,
			final boolean isbatch) {
		// Named-action variant used by toolbar-style callers; its isbatch parameter hides the
		// field of the same name.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				String str = "正在" + actionName;
				vPD = PubTools.show(getActivity(), "", "" + str, true, false);
			}

			@Override
			protected String doInBackground(Void[] params) {
				String s;
				try {
					// Only head mode does anything here; in body mode the task returns "S" and
					// just redraws.
					if (headBody() == 0) {
						 Serializable resVO;
						if (isbatch) {
							boolean hasselect = false;
							// Walks backwards so that removing row i does not shift rows still to
							// be visited, e.g. with rows 1 and 3 selected, row 3 goes first and
							// row 1 keeps its index.
							for (int i = getListData().size() - 1; i >= 0; --i) {
								Object select = BillTools.getAttributeValue(
										getListData().get(i), "select");
								// A row takes part in the batch only when its "select" attribute
								// equals "Y".
								if ("Y".equals(select)) {
									hasselect = true;
									resVO = (Serializable) HttpClientUtil.post(
											getListData().get(i), getBillType(),
											action);
									if ("DELETE".equals(action)
											) {
										getListData().remove(
												getListData().get(i));
									} else {
										if (resVO != null) {
											// A QueryBillVO reply is unwrapped to its first query
											// VO before replacing the row.
											if (resVO instanceof QueryBillVO) {
												getListData()
														.set(i, ((QueryBillVO) resVO)
																.getQueryVOs()[0]);
											} else {
												getListData().set(i, resVO);
											}
										}
									}
								}
							}
							// A batch with nothing selected fails with the "unselectdata" string,
							// which becomes the toast.
							if (!hasselect) {
								throw new Exception(
										getString(R.string.unselectdata));
							}
						} else {
							// Single-row path: posts a clone of the selected row and replaces or
							// removes that row as in doAction(int).
							Serializable vo = getCurrentVOClone();
							resVO = (Serializable) HttpClientUtil.post(vo,
									getBillType(), action);
							if ("DELETE".equals(action)
									) {
								getListData().remove(currentRow);
								currentRow = -1;
							} else{
								if(resVO != null){
									getListData().set(currentRow, resVO);
								}
							}
						}

					}
					s = "S";
				} catch (Exception e) {
					s = e.getMessage();
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if ("S".equals(result)) {
					try {
						updateListData();
						String str = actionName + "成功";
						Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						ToastUtil.showToast(getActivity(),e.toString());
					}
				} else {
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT)
							.show();
				}
				vPD.dismiss();
			}
		}.execute();
	}

	/**
	 * 响应页面返回结果
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Serializable headVO;
		try {
			// Requests 1 and 10 return new rows: a list is appended at the end, and a single VO
			// gets its big data restored and is inserted at the top.
			if ((requestCode == 1 || requestCode == 10)
					&& resultCode == Activity.RESULT_OK) {
				headVO = data.getExtras().getSerializable(
						"headVO");
				if (headVO instanceof ArrayList) {
					getListData().addAll((ArrayList<Serializable>) headVO);
				} else {
					BillTools.recoverBigData(getMenuVO().getMenucode(),
							getCurrentRow(), headVO, getBigDataItems());
					if (getListData().size() == 0) {
						getListData().add(headVO);
					} else {
						getListData().add(0, headVO);
					}
				}
				updateListData();
			} else if ((requestCode == 2 || requestCode == 11)
					&& resultCode == Activity.RESULT_OK) {
				headVO = data.getExtras().getSerializable(
						"headVO");
				if (headVO != null) {
					BillTools.recoverBigData(getMenuVO().getMenucode(),
							getCurrentRow(), headVO, getBigDataItems());
					getListData().set(currentRow, headVO);
					updateListData();
				}
				// Request 11 comes from the scan-edit path and is also passed on to the card
				// activity that started it.
				if (requestCode == 11 && activity != null
						&& activity instanceof CardActivity) {
					((CardActivity)activity).onScanActivityResult(requestCode,resultCode,data);
				}
			} else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
				// The query page returns its conditions, and onQueryOK restarts the query from the
				// first page.
				listConVO = (ArrayList<ConditionVO>) data.getExtras()
						.getSerializable("conListVO");
				onQueryOK();
			} else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			    // Requests 12 and 13 switch batch mode on and off before calling the subclass
			    // hooks.
			    isbatch = Boolean.TRUE;
				onBoBatch();
			} else if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
			    isbatch = Boolean.FALSE;
				onBoUnBatch();
			} else {
				// Every other result, a cancelled one included, only restores the big data of the
				// current row.
				BillTools.recoverBigData(getMenuVO().getMenucode(),
						getCurrentRow(), getCurrentVO(), getBigDataItems());
			}
		} catch (Exception e) {
			// Any failure while merging, such as missing extras, is shown as a toast instead of
			// being thrown.
			ToastUtil.showToast(getContext(),
					PubTools.dealException(e));
		}
	}

	/**
	 * 更新列表数据
	 * 
	 * @throws Exception
	 */
	protected abstract void updateListData() throws Exception;

	/**
	 * 汇总计算
	 * 
	 * @throws Exception
	 */
	protected void updateListTotalData() throws Exception {
		// The totals template holds @key@ placeholders; the attributes named between the @ signs
		// are summed over all rows and written back into the HTML.
		String listtotaltemplet = VOTableCache.getListTotalHtmlTebemplet(
				menuVO, fromMsg);
		if (!BillTools.isNull(listtotaltemplet)) {
			ArrayList<String> sumkeyslist = new ArrayList<String>();
			ArrayList<Integer> sumkeystypelist = new ArrayList<Integer>();
			ArrayList<Integer> sumkeyscalelist = new ArrayList<Integer>();
			ArrayList<Serializable> voList = new ArrayList<Serializable>();
			if (getListData() != null && getListData().size() > 0) {
				for (int i = 0; i < getListData().size(); i++) {
					// BillVO rows contribute their head map, so the totals cover header fields
					// only.
					if (getListData().get(i) instanceof BillVO) {
						voList.add(((BillVO) getListData().get(i)).getHeadVO());
					} else {
						voList.add(getListData().get(i));
					}
				}
			}
			Serializable sumVO = null;
			WebView webview = (WebView) mListView.findViewById(R.id.totalView);
			String str = listtotaltemplet;
			try {
				if (!BillTools.isNull(str)) {
					// Splitting on "@" puts the keys at the odd indexes, e.g. "合计 @amount@ 元"
					// gives ["合计 ", "amount", " 元"], so "amount" is the only key.
					String[] split = str.split("@");
					for (int i = 1; i < split.length; i += 2) {
						sumkeyslist.add(split[i]);
						// Every key gets the same type and scale value, 2, in the parallel arrays
						// passed to BillTools.total.
						sumkeystypelist.add(2);
						sumkeyscalelist.add(2);
					}
					if (sumkeyslist != null && sumkeyslist.size() > 0) {
						sumVO = BillTools.total(voList,
								sumkeyslist
										.toArray(new String[sumkeyslist.size()]),
								sumkeystypelist
										.toArray(new Integer[sumkeyslist.size()]),
								sumkeyscalelist
										.toArray(new Integer[sumkeyslist.size()]),
								null);
					}

					for (int i = 1; i < split.length; i += 2) {
						String value = BillTools.getString(BillTools
								.getAttributeValue(sumVO, split[i]));
						// Each placeholder is replaced by the string form of the summed attribute
						// read from sumVO.
						str = str.replaceAll("@" + split[i] + "@", value);
					}
					// The filled HTML is shown in the totalView WebView found inside the list
					// view.
					webview.loadDataWithBaseURL(null, str, "text/html",
							"utf-8", null);
				}
			} catch (Exception e) {
				ToastUtil.showToast(context, PubTools.dealException(e));
			}
		}
	}

	/**
	 * 读取数据库中的数据并更新到页面
	 */
	protected void initData() {

		// Background query that fills the list; its result is either "S/<row count>" or an error
		// message, and both go to afterLoadMore.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				vPD = PubTools.show(getContext(), "", "正在查询", true, false);
			}

			@Override
			protected String doInBackground(Void[] params) {
				String s;
				try {
					int num = 0;
					// The template check is repeated here; on a cache hit it makes no server call.
					queryBillListTemplet();
					// A fresh query resets pageNum to 1 and clears the list; a load-more keeps
					// both, so the new page is appended.
					if (!loadMore) {
						pageNum = 1;
						getListData().clear();
					}
					Serializable[] resVO = queryByCondition();
					// Rows count only when the first element is non-null, e.g. 10 rows give
					// "S/10", and an empty reply gives "S/0".
					if (resVO != null && resVO.length > 0 && resVO[0] != null) {
						num = resVO.length;
						getListData().addAll(Arrays.asList(resVO));
					}
					return "S/" + num;
				} catch (Exception e) {
					// The error text is returned in place of "S/n", and afterLoadMore shows it
					// unchanged.
					s = PubTools.dealException(e);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				afterLoadMore(result);
			}
		}.execute();

	}

	/**
	 * 根据查询条件查询
	 * 
	 * @return
	 * @throws Exception
	 */
	protected abstract Serializable[] queryByCondition() throws Exception;

	protected void afterLoadMore(String result) {
		// A result containing "S/" means success; substring(2) takes the count, e.g. "S/7" gives
		// "7".
		if (result != null && result.indexOf("S/") >= 0) {
			// 显示查询数据
			ToastUtil.showToast(getContext(), "查询成功,数据 " + result.substring(2)
					+ " 条");
		} else {
			ToastUtil.showToast(getContext(), result);
		}
		try {
			// The list is redrawn even after a failed query, so the rows already loaded stay
			// visible.
			updateListData();
		} catch (Exception e) {
			ToastUtil.showToast(getContext(), PubTools.dealException(e));
		}
		if (mListView != null) {
			// Stops both the pull-to-refresh and the load-more indicators of the list.
			mListView.onRefreshComplete();
			mListView.onLoadMoreComplete(false);
		}
		loadMore = false;
		try {
			// The body-mode load-more path calls this method without opening a dialog, so vPD may
			// be null or one that was already dismissed; the try keeps that from breaking the
			// flow.
			vPD.dismiss();
		} catch (Exception e) {
			PubTools.dealException(e);
		}

	}

	protected void afterInitData() {

	}

	@Override
	public Context getContext() {
		// A context given to the constructor takes priority; otherwise the hosting activity is
		// cached on first use.
		if (context == null) {
			context = getActivity();
		}
		return context;
	}

	/**
	 * 当前行
	 * 
	 * @return
	 */
	protected int getCurrentRow() {
		return currentRow;
	}

	/**
	 * 当前VO对象 子类实现。
	 * 
	 * @return
	 */
	protected abstract Serializable getCurrentVOClone();

	protected Serializable getCurrentVO() {
		Serializable serializable = null;
		// With no selection there is no current row, so callers receive null.
		if (getCurrentRow() == -1) {
			return null;
		}
		// With filter items set, the rows on screen can differ from getListData, so the index is
		// read from the BillListAdapter wrapped by the list's HeaderViewListAdapter.
		if (filterItem != null && filterItem.length > 0) {
			HeaderViewListAdapter headViewadapter = (HeaderViewListAdapter) mListView
					.getAdapter();
			BillListAdapter adapter = (BillListAdapter) headViewadapter
					.getWrappedAdapter();
			serializable = (Serializable) adapter.getList().get(getCurrentRow());
		} else {
			serializable = getListData().get(getCurrentRow());
		}
		return serializable;
	}

	/**
	 * 当前页对应查询条件
	 * 
	 * @return
	 */
	protected ConditionVO getPageCondition() {

		// Sends the page number as a "pagenum = n" condition; getQueryCondition appends it after
		// the user's conditions.
		ConditionVO pageCon = new ConditionVO();
		pageCon.setField("pagenum");
		pageCon.setOperate("=");
		pageCon.setValue("" + pageNum);
		return pageCon;
	}

	/**
	 * 显示数据集合 这里子类需要做很大改动。
	 * 
	 * @return
	 */
	protected ArrayList<Serializable> getListData() {
		// Created on first use; every method works on this one instance unless a subclass
		// overrides it.
		if (list == null) {
			list = new ArrayList<Serializable>();
		}
		return list;
	}

	public MenuVO getMenuVO() {
		return menuVO;
	}

	public void setMenuVO(MenuVO menuVO) {
		this.menuVO = menuVO;
	}

	public ButtonListVO getBtnListVO() {
		return btnListVO;
	}

	public void setBtnListVO(ButtonListVO btnListVO) {
		this.btnListVO = btnListVO;
	}

	/**
	 * 设置按钮和对应action
	 * 
	 * @param vbillstatus
	 * @throws Exception
	 */
	protected void setBtnPopMenu(int vbillstatus) throws Exception {
		// 以下按钮及其逻辑子类需重写
		if (headBody() == 0) {
			// Head mode maps the bill status values 3, 1 or 0, -1 and 2 to label and action pairs;
			// any other value leaves both arrays null.
			if (vbillstatus == 3) {
				btns = new String[] { "收回", "审批" };
				actions = new String[] { "UNSAVEBILL",
						"APPROVE" };
			} else if (vbillstatus == 1
					|| vbillstatus == 0) {
				btns = new String[] { "弃审" };
				actions = new String[] { "UNAPPROVE" };
			} else if (vbillstatus == -1) {
				btns = new String[] { "提交", "删除" };
				actions = new String[] { "SAVE",
						"DELETE" };
			} else if (vbillstatus == 2) {
				btns = new String[] { "收回", "审批" };
				actions = new String[] { "UNSAVEBILL",
						"APPROVE" };
			}
		} else {
			// Body mode offers only a line delete, and only for status -1.
			if (vbillstatus == -1) {
				btns = new String[] { "删除" };
				actions = new String[] { "DELLINE" };
			}
		}
	}

	/**
	 * 获取参与适配器拼装的内容
	 * 
	 * @return
	 */
	protected ArrayList<Serializable> getAdapterListData() {
		ArrayList<Serializable> adpList = new ArrayList<Serializable>();
		// Head mode shows every loaded row; body mode shows the first pageNum × 10 rows of the
		// local list.
		if (headBody() == 0) {
			adpList.addAll(getListData());
		} else {
			if (fromMsg) {
				// Rows opened from a message start at one page when no page has been set yet.
				if (pageNum == 0 && getListData().size() > 0) {// 默认值
					pageNum = 1;
				}
			} else {
				if (pageNum == 0 || pageNum == 1) {
					if (getListData().size() > 0) {
						// Pages needed to show every row, capped at 10, e.g. 23 rows give 2 +
						// min(3,1) = 3 pages, and 105 rows give 11, which is capped to 10, so 100
						// rows are shown.
						pageNum = ((getListData().size() / 10))
								+ Math.min(
										(getListData().size()
												% 10), 1);
						if (pageNum > 10) {
							pageNum = 10;
						}
					}
				}
			}
			// The end index never exceeds the list size, e.g. 3 pages of 23 rows give min(30, 23)
			// = 23.
			int index = Math.min(pageNum * 10, getListData()
					.size());
			adpList.addAll(getListData().subList(0, index));
		}
		return adpList;
	}

	/**
	 * 联查查询
	 */
	public void doLinkQueryAction(Serializable vo) {
		// Appends the linked VO without redrawing; the caller must call updateListData.
		getListData().add(vo);
	}

	/**
	 * 加载当前行大数据，完成后打开卡片
	 */
	protected void loadBigData() {
		// The dialog is opened on the UI thread before the task starts; it also fills the context
		// field used in onPostExecute.
		vPD = PubTools.show(getContext(), "", "正在加载", true, false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void[] params) {
				String s;
				try {
					if (getBigDataItems() != null && getPkFieldName() != null) {
						ConditionAggVO conAggVO = new ConditionAggVO();
						ConditionVO con = new ConditionVO();
						con.setField(getPkFieldName());
						con.setOperate("=");
						con.setValue(getPrimaryKey());
						conAggVO.setConditionVOs(new ConditionVO[] { con });
						// If BillTools.isLoadBigData reports false for the current row,
						// BillTools.clearBigData is called for that row.
						if (!BillTools.isLoadBigData(getCurrentVO(),
								getBigDataItems())) {
							BillTools.clearBigData(getMenuVO().getMenucode(),
									getCurrentRow(), getCurrentVO(),
									getBigDataItems());
						}
					}
					s = "S";
				} catch (Exception e) {
					s = PubTools.dealException(e);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				vPD.dismiss();
				if ("S".equals(result)) {
					// The card activity is opened only after the big-data step succeeds.
					afterLoadBigData();
					ToastUtil.showToast(context, "加载成功");
				} else {
					ToastUtil.showToast(context, result);
				}

			}
		}.execute();
	}

	/**
	 * 加载大数据后做的动作
	 * 打开单据查看
	 */
	protected void afterLoadBigData() {
		// 响应跳转到cardactivity事件。各子类重写。
		if (getCardActivityClass() != null) {
			// Collects everything the card activity reads: statuses, menu, current row VO, origin,
			// big-data names, buttons, main-table flag and row index.
			Intent intent = new Intent(getActivity(), getCardActivityClass());
			Bundle bundle = new Bundle();
			bundle.putInt("operatestatus", getOperatestatus());
			bundle.putInt("billstatus", getBillStatus());
			bundle.putString("pmenucode", getPmenucode());
			bundle.putSerializable("menuVO", menuVO);
			// For bill types starting with "WK", a BillVO head map is copied into an MApproveVO,
			// and a cloned menu carries that VO's bill type and name; billstatus and operatestatus
			// are then overwritten with the approve status and 3.
			if(menuVO.getPk_billtype().startsWith("WK")){
				Serializable vo = getCurrentVO();
				if(vo instanceof BillVO){
					HashMap<String,Object> headVO = ((BillVO)vo).getHeadVO();
					MApproveVO appVO = new MApproveVO();
					String[] attrs = headVO.keySet().toArray(new String[0]);
					try {
						for (int i = 0; i < attrs.length; i++) {
							BillTools.setAttributeValue(appVO, attrs[i], headVO.get(attrs[i]));
						}
						MenuVO menuVOClone = (MenuVO) BillTools.clone(menuVO);
						menuVOClone.setPk_billtype(appVO.getPk_billtype());
						menuVOClone.setMenuname(appVO.getBilltype());
						bundle.putSerializable("menuVO", menuVOClone);
					} catch (Exception e) {
						ToastUtil.showToast(getContext(), PubTools.dealException(e));
						// If copying fails, the card is not opened.
						return;
					}
					
					bundle.putSerializable("headVO", appVO);
					bundle.putSerializable("billstatus", appVO.getApprovestatus());
					bundle.putSerializable("operatestatus", 3);
				}else{
					bundle.putSerializable("headVO", vo);
				}
				bundle.putSerializable("FROM", "MSG");
			}else{
				// Ordinary rows pass the current VO, and "EDITROW" becomes the default origin; it
				// stays in the field for later taps.
				bundle.putSerializable("headVO", getCurrentVO());
				if(from==null){
					from="EDITROW";
				}
			}
			// Request code 2 marks an ordinary edit; "DEFEDITBODY" switches to 11, which
			// onActivityResult also forwards to the scanning CardActivity.
			int requestCode = 2;
			if (fromMsg) {
				bundle.putSerializable("FROM", "MSG");
			} else {
				// An origin already set by the "WK" branch is kept; otherwise the field value,
				// possibly null, is sent.
				if (!bundle.containsKey("FROM")) {
					bundle.putSerializable("FROM", from);
				}
				if(from!=null && from.equals("DEFEDITBODY")){
					requestCode=11;
				}
			}
			bundle.putSerializable("bigDataItems", getBigDataItems());
			bundle.putSerializable("btnListVO", getBtnListVO());
			bundle.putSerializable("maintable", getMaintable());
			bundle.putInt("CURRENTROW", getCurrentRow());
			intent.putExtras(bundle);
			try {
				startActivityForResult(intent, requestCode);
			} catch (Exception e) {
				ToastUtil.showToast(getContext(),
						PubTools.dealException(e));
			}
		}
	}

	/**
	 * 当前而对应的主键 子类可重写
	 * 
	 * @return
	 */
	protected abstract String getPrimaryKey();

	/**
	 * 当前页对应的Activity 子类可重写
	 * 
	 * @return
	 */
	protected abstract Class getCardActivityClass();

	/**
	 * 单击事件
	 */
	protected void onClick() {
		// A row tap first goes through the big-data step, which then opens the card.
		loadBigData();
	}
	/**
	 * 扫一扫
	 * 打开卡片页自身
	 */
	protected void onScanEdit(Activity activity,String from,int index ) {
		// Selects row index as if it had been tapped; with from "DEFEDITBODY" the card result
		// returns as request 11 and is forwarded to this activity.
		this.activity = activity;
		this.from = from;
		currentRow = index;
		onClick();
	}

	/**
	 * 查询事件
	 */
	@Override
	public void onBoQuery() {
		showQueryDLG();
	}

	/**
	 * 查询条件的layoutid
	 * 
	 * @return 默认0
	 */
	protected int getQueryLayoutID() {
		return 0;
	}

	/**
	 * 显示查询页面
	 */
	private void showQueryDLG() {
		// Opens the query page with request code 3; subclasses must supply its class, because the
		// default is null.
		Intent intent = new Intent(getContext(), getQueryActivityClass());
		intent.putExtra("menuVO", menuVO);
		startActivityForResult(intent, 3);
	}

	/**
	 * 获取查询页面跳转的Activity
	 * 
	 * @return 默认为空
	 */
	protected Class getQueryActivityClass() {
		return null;
	}

	/**
	 * 初始化窗体上查询条件项
	 * 
	 * @param popView
	 */
	protected void initQueryConditionView(View popView) {
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 查询成功 默认为直接刷新
	 */
	public void onQueryOK() throws Exception {
		// Restarts paging; initData sets pageNum to 1 and clears the list unless a load-more is
		// still in progress.
		pageNum = 0;
		initData();
	}

	/**
	 * 设置查询界面的查询条件
	 */
	public void setQueryCondition(ArrayList<ConditionVO> listConVO)
			throws Exception {
		this.listConVO = listConVO;
	}

	/**
	 * 遍历所有查询条件 界面展示上处理查询条件
	 */
	protected ConditionAggVO getQueryCondition() throws Exception {
		// Builds the server condition set as the processed user conditions followed by the page
		// condition, which is left out when getPageCondition returns null.
		ConditionAggVO aggVO = new ConditionAggVO();
		ArrayList<ConditionVO> conList = new ArrayList<ConditionVO>();
		ArrayList<ConditionVO> conditionList = dealQueryCondition();
		if (conditionList != null && conditionList.size() > 0) {
			conList.addAll(conditionList);
		}
		ConditionVO pageCon = getPageCondition();
		if (pageCon != null) {
			conList.add(pageCon);
		}
		aggVO.setConditionVOs(conList.toArray(new ConditionVO[0]));
		return aggVO;
	}

	/**
	 * 遍历所有查询条件 界面展示上处理查询条件
	 * 
	 * @return
	 */
	protected ArrayList<ConditionVO> dealQueryCondition() throws Exception {
		// 处理查询条件根据实际业务单据编写
		return listConVO;
	}

	public String getPmenucode() {
		return pmenucode;
	}

	public void setPmenucode(String pmenucode) {
		this.pmenucode = pmenucode;
	}

	public int getOperatestatus() {
		return operatestatus;
	}

	public void setOperatestatus(int operatestatus) {
		this.operatestatus = operatestatus;
	}

	/**
	 * 单据是表头还是表体 0 - 表头， 1 - 表体
	 */
	protected int headBody() {
		// 0 means head mode with server-side paging; 1 means body mode with local ten-row paging
		// and line deletes.
		return "Y".equals(maintable) ? 0 : 1;
	}

	/**
	 * 需要删除的数据clear
	 * 
	 * @return
	 */
	public ArrayList<Serializable> getDeleteListData() {
		// Created on first use; the rows collected here stay until the owner of this list clears
		// it.
		if (deleteList == null) {
			deleteList = new ArrayList<Serializable>();
		}
		return deleteList;
	}

	public String getMaintable() {
		return maintable;
	}

	public void setMaintable(String maintable) {
		this.maintable = maintable;
	}

	/**
	 * 删除所有行
	 * 
	 * @throws Exception
	 */
	public void delAllRows() throws Exception {
		int rowCount = getListData().size();
		for (int i = 0; i < rowCount; i++) {
			// 根据表头，表体调整成正确的数据
			currentRow = i;
			Object pk = BillTools.getAttributeValue(
					getListData().get(getCurrentRow()),
					VOTableCache.getPkFieldNameByMenuCode(getMenuVO()
							.getMenucode()));
			// Only rows that already have a primary key are marked vostatus 3 and queued for
			// deletion; all rows then leave the list.
			if (!BillTools.isNull(pk)) {
				BillTools.setAttributeValue(getListData().get(getCurrentRow()),
						"vostatus", 3);
				getDeleteListData().add(getListData().get(getCurrentRow()));

			}

		}
		getListData().clear();
		// Only a non-empty list resets the selection and redraws; an empty one leaves currentRow
		// unchanged.
		if(rowCount>0){
			currentRow = -1;
			updateListData();
		}
	}

	/**
	 * 获取模板的Code，主要是菜单tab处理
	 * 
	 * @param menucode
	 * @return
	 */
	protected String getTabCode(String menucode) {
		// Returns the text after the first "_", e.g. "M01_T2" gives "T2"; with no "_" indexOf
		// returns -1, so the whole code comes back.
		int index = menucode.indexOf("_") + 1;
		String tabcode = menucode.substring(index);
		return tabcode;
	}

	/**
	 * 批量处理
	 */
	protected void onBoBatch() throws Exception {

	}

	protected void onBoUnBatch() throws Exception {

	}

	/**
	 * 根据按钮注册动态修改按钮
	 * @throws Exception 
	 */
	protected void updateButtonByBtnReg() throws Exception {
		// Every child of the button bar is cast to Button; each one is shown only when its tag
		// matches a registered button code, and it is hidden otherwise.
		LinearLayout buttonbar = (LinearLayout) view.findViewById(R.id.button);
		if(buttonbar!=null){
			for(int n=0;n<buttonbar.getChildCount();n++){
				Button btn = (Button)buttonbar.getChildAt(n);
				if(btnListVO!=null&&btnListVO.getBtnVOs()!=null&&btnListVO.getBtnVOs().length!=0){
					for(int i=0;i<btnListVO.getBtnVOs().length;i++){
						// A match applies the registered name and shows the button; the break
						// skips the hide check below.
						if(btn.getTag()!=null && btn.getTag().equals(btnListVO.getBtnVOs()[i].getBtncode())){
							btn.setText(btnListVO.getBtnVOs()[i].getBtnname());
							btn.setVisibility(View.VISIBLE);
							String bkcolor = btnListVO.getBtnVOs()[i].getBackgroundcolor();
							String forecolor = btnListVO.getBtnVOs()[i].getForegroundcolor();
							if(!BillTools.isNull(bkcolor)){
								GradientDrawable drawable = new GradientDrawable();
								drawable.setShape(GradientDrawable.RECTANGLE);
								drawable.setCornerRadius(7);
								// Color.parseColor throws IllegalArgumentException for an unknown
								// color string, and this method passes it on to the caller.
								drawable.setColor(Color.parseColor(bkcolor));
								btn.setBackground(drawable);
							}
							if(!BillTools.isNull(forecolor)){
								btn.setTextColor(Color.parseColor(forecolor));
							}
						   break;
						}
						// Reaching the last registration without a match hides the button.
						if(i==btnListVO.getBtnVOs().length-1){
							btn.setVisibility(View.GONE);
						}
					}
				}else{
					// With no registered buttons every button in the bar is hidden.
					btn.setVisibility(View.GONE);
				}
			}
		}
	
	}
}
