/*
 * Shows the mall signing trolley list in a LinnearListView with select-all and confirm controls.
 * onCreateView inflates the layout, creates the adapter, registers the view with TrolleyMan, wires
 * listeners and loads the bill template. initData queries rows in the background through the
 * inherited queryByCondition into getListData, and updateListData copies them into the adapter.
 * Confirm is handed to the hosting CardListMallActivity.
 */
package hd.muap.ui.bill;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.adapter.MallSignAdpator;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.view.LinnearListView;
import hd.muap.ui.view.UIComboBox;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The lint suppression covers the constructor taking aggVO, which Android's own fragment
 * re-creation does not call.
 */
@SuppressLint("ValidFragment")
public class MallSignFragement extends BaseFragement implements CompoundButton.OnCheckedChangeListener {

	private LinnearListView linnearlistView;
	private UIComboBox selectdept;
	private UIComboBox selectclass;

	public MallSignFragement() {
		super();
	}

	public MallSignFragement(Serializable aggVO) {
		super(aggVO);
	}

	@Override
	protected BillListAdapter createListAdapter() {
		BillListAdapter adpator = new MallSignAdpator(getMenuVO(), getContext(),
				(ArrayList<Serializable>) getAdapterListData());
		return adpator;
	}

	@Override
	protected void initBillTemplet() {
		super.initBillTemplet();
	}

	@Override
	protected void afterInitData() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view field must be assigned first, because initViews and initEventListener look up
		// their children on it.
		view = inflater.inflate(R.layout.mall_signtrolley, null);
		initViews();
		initEventListener();
		// 加载模板
		initBillTemplet();
		return this.view;
	}

	@Override
	protected void initEventListener() {
		((CheckBox) view.findViewById(R.id.selectAll)).setOnCheckedChangeListener(this);
		view.findViewById(R.id.confirm).setOnClickListener(this);
	}

	@Override
	protected void initViews() {
		this.adapter = createListAdapter();
		this.linnearlistView = (LinnearListView) view.findViewById(R.id.material_list);
		this.linnearlistView.setAdapter(adapter);
		// TrolleyMan is given this fragment's root view so it can show totals there.
		TrolleyMan.setCardView(view);
	}

	@Override
	protected void initSelfData() {
		// Loads only once; the flag is set as soon as the task starts, not when it finishes.
		if (isInitData() && !hasInitData()) {
			initData();
			hasInitData = true;
		}
	}

	@Override
	protected void initData() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				int num = 0;
				try {
					// A fresh load resets to page 1 and clears old rows, while a load-more appends
					// to them.
					if (!loadMore) {
						pageNum = 1;
						getListData().clear();
					}
					Serializable[] resVO = queryByCondition();
					// A null reply, an empty array, or a null first element adds nothing and
					// leaves the count at 0.
					if (resVO != null && resVO.length > 0 && resVO[0] != null) {
						num = resVO.length;
						getListData().addAll(Arrays.asList(resVO));
					}
				} catch (Exception e) {
					return PubTools.dealException(e);
				}
				return "S/" + num;
			}

			@Override
			protected void onPostExecute(String result) {
				// A failure is toasted, but the list is still refreshed with whatever rows remain.
				if (result == null || result.indexOf("S/") < 0) {
					ToastUtil.showToast(getContext(), result);
				}
				try {
					// 更新列表数据
					updateListData();
				} catch (Exception e) {
					ToastUtil.showToast(getActivity(),
							PubTools.dealException(e));
				}
				// Resets loadMore so the next load starts fresh unless a caller sets it again.
				loadMore = false;
			}
		}.execute();
	}

	@Override
	protected void updateListData() throws Exception {
		// In head mode the operate status becomes 3 when rows exist and 0 when the list is empty.
		if (headBody() == 0) {
			if ((getAdapterListData() != null) && (getAdapterListData().size() > 0)) {
				setOperatestatus(3);
			} else {
				setOperatestatus(0);
			}
		}
		if (adapter == null) {
			adapter = createListAdapter();
			this.linnearlistView.setAdapter(adapter);
		} else {
			// The existing adapter is kept and its contents are replaced with a fresh copy of the
			// rows.
			adapter.getList().clear();
			adapter.getList().addAll(getAdapterListData());
		}
		adapter.notifyDataSetChanged();
		initBodyFilterCondition();
	}

	/**
	 * Forwards the select-all state to the adapter, which createListAdapter always builds as a
	 * MallSignAdpator.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		((MallSignAdpator) adapter).onBoSelectAll(isChecked);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.confirm) {
			onBoConfirmTrolley();
		}

	}

	protected void onBoConfirmTrolley() {
		// The call is ignored when the host is not a CardListMallActivity.
		if (getContext() instanceof CardListMallActivity) {
			try {
				((CardListMallActivity) getContext()).onBoConfirm();
			} catch (Exception e) {
				ToastUtil.showToast(getContext(),
						PubTools.dealException(e));
			}
		}
	}

	@Override
	protected BillItem[] createFilterItem() {
		// The two filter items pair keys with names by index, so both arrays must keep the same
		// length and order.
		String[] keys = new String[] { "maclassnameN", "maclassnameY" };
		String[] itemname = new String[] { "\u9009\u62e9\u90e8\u95e8", "\u9009\u62e9\u5206\u7c7b" };
		ArrayList<BillItem> list = new ArrayList<BillItem>();
		for (int k = 0; k < keys.length; k++) {
			BillItem item1 = new BillItem(getContext());
			item1.setItemcode(keys[k]);
			item1.setItemname(itemname[k]);
			list.add(item1);
		}
		return list.toArray(new BillItem[] {});
	}

	@Override
	protected ArrayList<Serializable> getAdapterListData() {
		// Returns a copy, so clearing the adapter's list in updateListData does not empty
		// getListData before it is re-added.
		ArrayList<Serializable> adpList = new ArrayList<Serializable>();
		adpList.addAll(getListData());
		return adpList;
	}

}
