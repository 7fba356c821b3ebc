/*
 * Shows invoice records in a grouped recycler list with pull-to-refresh, swipeable rows and a
 * select-all box, and runs actions on the rows the user has ticked. Two specific menu codes query
 * the server with a dedicated action, and other menus use the base query. Each reload rebuilds the
 * grouped adapter from the base list data. Moving and merging open a dialog, write a chosen value
 * onto every ticked record, post them together and reload on success. doAction posts ticked
 * records one at a time and writes each server reply back into its row, with all network work in
 * AsyncTasks that share the base progress dialog field.
 */
package hd.muap.ui.bill.v4;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.nalan.swipeitem.recyclerview.SwipeItemLayout;

import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.adapter.PJGroupRecyclerAdapter;
import hd.muap.pub.adapter.PJListAdapter;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.view.SearchDialog;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.pub.bill.BillGroupRecyclerVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class InvoicePJFragement extends BaseFragement implements CompoundButton.OnCheckedChangeListener,SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Null until the first updateListData call, which replaces it on every reload.
	 */
	PJGroupRecyclerAdapter pjGroupRecyclerAdapter=null;

  public InvoicePJFragement(MenuVO menuVO, ButtonListVO buttonListVO, Serializable aggVO, Serializable[] aggVOs,
      ConditionAggVO conAggVO,boolean isbatch) {
    super(menuVO, buttonListVO, aggVO, aggVOs, conAggVO,isbatch);
  }

  public InvoicePJFragement(MenuVO menuVO, Serializable aggVO, Serializable[] aggVOs, ConditionAggVO conAggVO) {
    super(menuVO,aggVO,aggVOs,conAggVO);
  }

  /**
   * The layout is inflated before initViews and initEventListener run, because both look up views
   * inside it.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     view = inflater.inflate(R.layout.invoice_pj_frg_list, null);
    initViews();
    initEventListener();
    return view;
  }
  
  @Override
  protected void initEventListener() {
  	super.initEventListener();
  	// Load-more is turned off, so new data comes only from pull-to-refresh, which calls initData
  	// through onRefresh.
  	mListView.setOnLoadMoreListener(null);
	  SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		swipeLayout.setOnRefreshListener(this);
		RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		// Registers the swipe library's touch listener so rows can be swiped open.
		mRecyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(getContext()));
	}
  
  
	@Override
  protected BillListAdapter createListAdapter() {
		return new PJListAdapter(getMenuVO(), getContext(), getAdapterListData());
  }
  
  @Override
  protected Serializable[] queryByCondition() throws Exception {
    Serializable resvo[] = null;
    // Only these two menu codes post the condition with the FPQUERY action; any other menu falls
    // back to the base query.
    if (getMenuVO().getMenucode().equals("HMH60200")||getMenuVO().getMenucode().equals("HMH60210")) {
      ConditionAggVO aggVO = getQueryCondition();
      QueryBillVO resultVOs = (QueryBillVO)HttpClientUtil.post(aggVO, getBillType(),"FPQUERY");
      if (resultVOs == null) {
        resvo = null;
      }
      else {
        // When this screen is not the main table, the rows are the body records of the first
        // returned bill, looked up by this menu's tab code; if no bills come back, the result
        // stays null.
        if (!"Y".equals(getMaintable())) {
          String menucode = getMenuVO().getMenucode();
          String tabcode = getTabCode(menucode);
          if (resultVOs.getQueryVOs() != null && resultVOs.getQueryVOs().length > 0)
            resvo = (Serializable[])resultVOs.getQueryVOs()[0].getBodyVOsMap().get(tabcode);
        }
        else {
          // Main-table screens list the returned head bills directly.
          resvo = resultVOs.getQueryVOs();

        }
      }
    }
    else {
      resvo = super.queryByCondition();
    }
      return resvo;
  }
  
  /**
   * Builds a fresh layout manager and grouped adapter from the current list data on every reload
   * instead of updating the previous ones, and passes on the batch flag.
   */
  protected void updateListData() throws Exception {
	  RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
	  mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
	  pjGroupRecyclerAdapter=new PJGroupRecyclerAdapter(getContext(),view,getMenuVO(),getListData());
	  pjGroupRecyclerAdapter.setBatch(isbatch);
	  mRecyclerView.setAdapter(pjGroupRecyclerAdapter);
	  mRecyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The select-all box can fire before the first load creates the adapter, and the null check
    // ignores it then.
    if(pjGroupRecyclerAdapter!=null) {
      pjGroupRecyclerAdapter.selectAll(isChecked);
    }
  }
 

	@Override
  public void onClick(View v) {
		// Buttons are told apart by their tag. The merge and move tags are handled here, other
		// tagged clicks go to the base class, and views with no tag are ignored.
		Object tag=v.getTag();
		if(tag!=null ) {
			if(tag.equals("COMBX")) {
				onUnionInvoice();
				return;
			}

			if(tag.equals("REMOVE")) {
				onRemove();
				return;
			}
     super.onClick(v);
		}
  }


	protected  void onRemove() {
		// Lists the cached entries under the given key so the user can pick a target; confirming
		// with nothing picked does nothing.
		final SearchDialog d = new SearchDialog(getContext(), R.style.MyDialog2);
		d.setTitle(  getResources().getString(R.string.selectpj));
		List<HashMap<String, String>> listmap =RefCacheData.getInstance(getContext()).getMapList("票夹名",null,false);
		d.initSearchView(listmap, null);
		d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final MDefDocVO docVO = d.getSelectDocVO();
						if (docVO != null) {
							new AsyncTask<Void, Void, String>() {
								protected void onPreExecute() {
									super.onPreExecute();
									vPD = PubTools.show(getContext(), getResources().getString(R.string.hint), "正在移动", true, false);
								}

								protected String doInBackground(Void... params) {
									String s;
									try {
										QueryBillVO queryBillVO = new QueryBillVO();
										// Ticked records come from the grouped adapter, not the
										// base list; an empty selection turns into an error
										// message shown as a toast.
										ArrayList<Serializable> list=pjGroupRecyclerAdapter.getSelectedVOList();
										if(list.size()==0) {
											throw  new Exception(getString(R.string.unselectdata));
										}
										ArrayList<BillVO> listhbp=new ArrayList<>();
										for(int i=0;i<list.size();i++) {
											BillVO vo=(BillVO)list.get(i);
											// Writes the picked entry's primary key into each
											// record's name attribute, then sends all of them in
											// one QueryBillVO.
											BillTools.setAttributeValue(vo,"name",docVO.getPk());
											listhbp.add(vo);
										}
										queryBillVO.setQueryVOs(listhbp.toArray(new BillVO[0]));
										HttpClientUtil.post((Serializable) queryBillVO, getBillType(), "REMOVE.SAVE");
										// S marks success; any other string is the error text from
										// dealException and is shown unchanged.
										s="S";
									} catch (Exception e) {
										s= PubTools.dealException(e);
									}
									return s;
								}

								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									vPD.dismiss();
									if (result.equals("S")) {
										Toast.makeText(getContext(), "移动成功", Toast.LENGTH_LONG).show();
										// Reloads the list so it shows the server's state after
										// the move.
										initData();
									} else {
										Toast.makeText(getContext(),   result, Toast.LENGTH_LONG).show();
									}
								}
							}.execute();
						}
					}
				});
		d.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		d.show();

	}
	protected void onUnionInvoice() {
		// Builds the merge dialog from its own layout. Reflection on the mShowing field, looked up
		// on the superclass of the dialog's runtime class, is what lets a failed check keep the
		// dialog open after the button is pressed.
		View appdlgview = View.inflate(getContext(), R.layout.unionvoicedlg, null);
		AlertDialog appdlg = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert)
				.setView(appdlgview)
				.setTitle(getResources().getString(R.string.unionvoicetitle))
		    .setPositiveButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Restores the flag first, so a dialog held open by an earlier failed
							// check can close once the input is valid; if the lookup fails, the
							// error is only logged.
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为true，使对话框可以正常关闭
							field.set(dialog, true);
						} catch (Exception e1) {
							Log.e("co",e1.toString());
						}
						UIRefPane hbp_ref= (UIRefPane) appdlgview.findViewById(R.id.hbp_ref);
						String hbp_pk=hbp_ref.getRefPk();
						EditText hbp_text=(EditText)appdlgview.findViewById(R.id.hbp_text);
						String hbp_str=hbp_text.getText().toString();
						String hint="";
						// A merge needs either an existing merge record picked in the reference
						// field or a new name typed in. The hint is shown only when both are
						// empty.
						if(BillTools.isNull(hbp_pk)&&BillTools.isNull(hbp_str)) {
							hint="请输入合并票名称或者选择一个已有合并票";
						}
						if(hint.length()>0) {
							try {
								// With the flag false, the dialog's own dismiss after this click
								// does nothing, so the dialog stays up and the user can correct
								// the input.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								// 将mShowing变量设为false，表示对话框已关闭
								field.set(dialog, false);
							} catch (Exception e1) {
								Log.e("co",e1.toString());

							}
							ToastUtil.showToast(getContext(), hint );
						}else{
							new AsyncTask<Void, Void, String>() {
								protected void onPreExecute() {
									super.onPreExecute();
									vPD = PubTools.show(getContext(), getResources().getString(R.string.hint), "正在合并", true, false);
								}

								protected String doInBackground(Void... params) {
									String s;
									try {
										QueryBillVO queryBillVO = new QueryBillVO();
										// A typed name wins over the picked reference: with text A
										// and a picked key p1, A is sent.
										String hbp =hbp_str;
										if(BillTools.isNull(hbp)) {
											hbp=hbp_pk;
										}
										ArrayList<Serializable> list=pjGroupRecyclerAdapter.getSelectedVOList();
										if(list.size()==0) {
											throw  new Exception(getString(R.string.unselectdata));
										}
										ArrayList<BillVO> listhbp=new ArrayList<>();
										for(int i=0;i<list.size();i++) {
											BillVO vo=(BillVO)list.get(i);
											// Each ticked record gets that value in vbdef04, and
											// all of them are posted together with the COMBX.SAVE
											// action.
											BillTools.setAttributeValue(vo,"vbdef04",hbp);
											listhbp.add(vo);
										}
										queryBillVO.setQueryVOs(listhbp.toArray(new BillVO[0]));
										HttpClientUtil.post((Serializable) queryBillVO, getBillType(), "COMBX.SAVE");
										s="S";
									} catch (Exception e) {
										s= PubTools.dealException(e);
									}
									return s;
								}

								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									vPD.dismiss();
									if (result.equals("S")) {
										Toast.makeText(getContext(), "合并成功", Toast.LENGTH_LONG).show();
										initData();
									} else {
										Toast.makeText(getContext(),   result, Toast.LENGTH_LONG).show();
									}
								}
							}.execute();
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Cancel also restores the flag, so the dialog can close even after a failed
					// check left it set to false.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					// 将mShowing变量设为true，使对话框可以正常关闭
					field.set(dialog, true);
				} catch (Exception e) {
					Log.e("co",e.toString());
				}
			}
		}).create();
		appdlg.show();
	}

  /**
   * The isbatch parameter, not the field, decides between posting every ticked row and posting
   * only the current row.
   */
  public void doAction(final String action,final String actionName,final boolean isbatch) {
    new AsyncTask<Void, Void, String>() {

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        String str = "正在"  + actionName;
        vPD = PubTools.show(getActivity(), "", "" + str, true, false);
      }

      @Override
      protected String doInBackground(Void... params) {
        String res;
        try {
            // Runs only when headBody() returns 0; otherwise nothing is posted and the task still
            // reports success.
            if (headBody() == 0) {
              Serializable resVO;
              if (isbatch) {
                boolean hasselect=false;
                // Walks every adapter item, skips entries that are not group records, and posts
                // each record whose select attribute is Y on its own. An error partway therefore
                // leaves the earlier rows already sent.
                for (int i = 0; i < pjGroupRecyclerAdapter.getItemCount(); i++) {
                  if(pjGroupRecyclerAdapter.getItem(i) instanceof BillGroupRecyclerVO){
                    Serializable vo=((BillGroupRecyclerVO) pjGroupRecyclerAdapter.getItem(i)).getVo();
                    Object select = BillTools.getAttributeValue(vo,"select");
                    if ("Y".equals(select)) {
                      hasselect=true;
                      resVO=(Serializable)HttpClientUtil.post((Serializable)vo,getBillType(),action);
                      // For any action other than DELETE, the reply replaces the row's record, and
                      // a QueryBillVO reply contributes its first bill. Select is set back to Y so
                      // updateSelectData still treats the row as ticked.
                      if ( !"DELETE".equals(action) && resVO != null) {
                        if(resVO instanceof QueryBillVO){
                          Serializable realVO=((QueryBillVO)resVO).getQueryVOs()[0];
                          BillTools.setAttributeValue(realVO,"select","Y");
                          ((BillGroupRecyclerVO)pjGroupRecyclerAdapter.getItem(i)).setVo(realVO);
                        }else{
                          BillTools.setAttributeValue(resVO,"select","Y");
                          ((BillGroupRecyclerVO)pjGroupRecyclerAdapter.getItem(i)).setVo(resVO);
                        }
                      }
                    }
                  }
                }
                if(!hasselect){
                  throw  new Exception(getString(R.string.unselectdata));
                }
              }
              else {
                // Posts a clone of the current record. DELETE removes its row from the list data
                // and sets currentRow to -1 so no row is current; other actions store a non-null
                // reply in its place.
                Serializable vo = getCurrentVOClone();
                resVO = (Serializable) HttpClientUtil.post(vo, getBillType(), action);
                if ("DELETE".equals(action)) {
                	getListData().remove(currentRow);
                	currentRow=-1;
                } else {
                  if (resVO != null) {
                  	getListData().set(currentRow, resVO);
                  }
                }
              }
            }
            res = "S";
        }
        catch (Exception e) {
          // The exception message becomes the result and is shown as a toast.
          res = e.getMessage();
        }
        return res;
      }

      protected void onPostExecute(String result) {
      	super.onPostExecute(result);
        if ("S".equals(result)) {
          try {
            // On success, the adapter drops ticked rows for DELETE or refreshes them for other
            // actions; the progress dialog is closed in every case.
            if("DELETE".equals(action)){
              pjGroupRecyclerAdapter.deleteSelectData();
            }else {
              pjGroupRecyclerAdapter.updateSelectData();
            }
            String str = actionName + "成功";
            Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
          } catch (Exception e) {
            ToastUtil.showToast(getActivity(), e.toString());
          }
        }
        else {
          Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        }
        vPD.dismiss();
      }
    }.execute();
  }


	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads the whole list through the base loader.
		initData();
	}

	@Override
	protected void afterLoadMore(String result) {
		// Clears the pull-to-refresh spinner after the base class finishes its post-load work.
		super.afterLoadMore(result);
		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		swipeLayout.setRefreshing(false);
	}
}
