/*
 * Shows a shopping-trolley list screen built on BaseFragement. onCreateView inflates the
 * mall_trolley layout and attaches a ListMallAdpator over the adapter list data. The first
 * initSelfData call runs an AsyncTask that fills the list data from queryByCondition and then
 * refreshes the adapter on the UI thread. The select-all checkbox pushes its state into the shared
 * TrolleyMan selection and recomputes the total. The confirm button hands off to the host
 * CardListMallActivity.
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
import hd.muap.pub.adapter.ListMallAdpator;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.view.LinnearListView;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Lint flags fragments with non-default constructors because the system recreates fragments
 * through the no-argument one; the aggVO constructor is why this check is suppressed.
 */
@SuppressLint("ValidFragment")
public class ListMallFragement extends BaseFragement implements CompoundButton.OnCheckedChangeListener {

	public ListMallFragement() {
		super();

	}

	public ListMallFragement(Serializable aggVO) {
		super(aggVO);

	}

	@Override
	protected BillListAdapter createListAdapter() {
		return new ListMallAdpator(getMenuVO(), getContext(), getAdapterListData());
	}
	@Override
	protected void initBillTemplet() {
		super.initBillTemplet();
	}

	@Override
	protected void afterInitData() {

	}

    private LinnearListView linnearlistView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.mall_trolley, null);

		// All three init steps read the view field, so it must be assigned first; initViews also
		// sets adapter and linnearlistView, which updateListData relies on later.
		initViews();
		initEventListener();
		initBillTemplet();

		return view;
	}

	@Override
	protected void initEventListener() {
		CheckBox selectAll = (CheckBox) view.findViewById(R.id.selectAll);
		selectAll.setOnCheckedChangeListener(this);

		view.findViewById(R.id.confirm).setOnClickListener(this);
	}

	@Override
	protected void initViews() {


		adapter = createListAdapter();

		linnearlistView = (LinnearListView) view.findViewById(R.id.material_list);
		linnearlistView.setAdapter(adapter);

        TrolleyMan.setCardView(view);
	}

	@Override
	protected void initSelfData() {
		// This one-time guard sets hasInitData as soon as the task is launched, before the
		// background query finishes, so a second call cannot start a second load.
		if (isInitData() && !hasInitData()) {
			initData();
			hasInitData = true;
		}

	}

	@Override
	protected void initData() {


		// doInBackground returns "S/" plus the row count on success, or the PubTools.dealException
		// message on failure; onPostExecute tells the two apart by that prefix.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				int num;
				try {
					num = 0;
					// On a fresh load the page resets to 1 and old rows are cleared, so results
					// replace the list; with loadMore set they are appended instead.
					if (!loadMore) {
						pageNum = 1;
						getListData().clear();
					}

					Serializable[] resVO = queryByCondition();
					// A result whose first element is null counts as empty, so num stays 0 and
					// nothing is added, and the return is "S/0".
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

				// A result such as "S/0" is silent; only an error message or null is toasted.
				if (result == null || result.indexOf("S/") < 0) {
					ToastUtil.showToast(getContext(), result);
				}

				try {
					// The list is refreshed even after a failed query, so cleared or earlier rows
					// are what the user sees.
					updateListData();
				} catch (Exception e) {
					ToastUtil.showToast(getActivity(), PubTools.dealException(e));
				}

				// loadMore is reset so that the next initData call is a fresh load again.
				loadMore = false;

			}
		};
		task.execute();
	}

	@Override
	protected void updateListData() throws Exception {
		// When headBody() is 0, the operate status is 3 if the adapter has rows and 0 otherwise.
		if ((headBody()) == 0) {
			if (getAdapterListData() != null && getAdapterListData().size() > 0) {

				setOperatestatus(3);
			} else {

				setOperatestatus(0);
			}
		}

		// An adapter is rebuilt only if none exists; otherwise its list is refilled in place so
		// that the attached instance stays the same. Both paths end in notifyDataSetChanged.
		if (adapter == null) {
			adapter = createListAdapter();
			linnearlistView.setAdapter(adapter);
		} else {
			adapter.getList().clear();
			adapter.getList().addAll(getAdapterListData());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Select-all first sets every registered row checkbox, then every material's selected
		// flag. The total is recalculated only after both loops, so it sees the new flags.
		for (int i = 0; i < TrolleyMan.getListSelectView().size(); i++) {
			TrolleyMan.getListSelectView().get(i).setChecked(isChecked);
		}

		for (int i = 0; i < TrolleyMan.getAllMaterial().size(); i++) {
			TrolleyMan.getMaterialAssistVO(TrolleyMan.getAllMaterial().get(i)).setSelected(isChecked);
		}

		TrolleyMan.calcTotalMoney();
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);
		if (v.getId() == R.id.confirm) {
			onBoConfirmTrolley();

		}
	}

	protected void onBoConfirmTrolley() {
		// The click does nothing unless the host is a CardListMallActivity; errors from
		// onBoConfirm become a toast instead of propagating.
		if (getContext() instanceof CardListMallActivity) {
			try {
				((CardListMallActivity) getContext()).onBoConfirm();
			} catch (Exception e) {
				ToastUtil.showToast(getContext(), PubTools.dealException(e));
			}
		}
	}
}
