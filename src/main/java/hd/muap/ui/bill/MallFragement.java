/*
 * Builds the shopping-trolley list from cached reference data rather than from a server query. The
 * first initSelfData call reads a map list for a document type from RefCacheData, then starts the
 * background load. In that load, queryByCondition turns each map into a MaterialVO, starts its
 * picture download and registers it with TrolleyMan. onPostExecute then shows the results through
 * a TrolleyListAdpator. Select-all updates the shared TrolleyMan selection and total, and confirm
 * hands off to the host CardMallActivity.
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
import hd.muap.pub.adapter.TrolleyListAdpator;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.LinnearListView;
import hd.vo.muap.pub.MaterialHVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 购物车列表
 * 
 */
@SuppressLint("ValidFragment")
public class MallFragement extends BaseFragement implements CompoundButton.OnCheckedChangeListener {


	public MallFragement() {
		super();

	}

	public MallFragement(Serializable aggVO) {
		super(aggVO);

	}

	@Override
	protected BillListAdapter createListAdapter() {
		return new TrolleyListAdpator(getMenuVO(), getContext(), null, getAdapterListData());
	}
	@Override
	protected void initBillTemplet() {
		super.initBillTemplet();
	}

	@Override
	protected void afterInitData() {

	}

    private LinnearListView linnearlistView;
	List<HashMap<String, String>> listMaterial = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.mall_trolley, null);
		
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
		if (isInitData() && !hasInitData()) {
			// The map list is read on the calling thread before initData starts, so
			// queryByCondition, which runs in the background task, already has listMaterial to
			// convert.
			String docType = "物料基本信息（多版本）-业务员";
			listMaterial = RefCacheData.getInstance(getContext()).getMapList(docType, null, false);
			initData();

			// The flag is set right after the task is launched, so later calls skip both the cache
			// read and the load.
			hasInitData = true;
		}
		
	}

	@Override
	protected void initData() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				int num;
				try {
					num = 0;
					// A fresh load resets the page to 1 and clears the rows; a load-more call
					// keeps them and appends.
					if (!loadMore) {
						pageNum = 1;
						getListData().clear();
					}

					Serializable[] resVO = queryByCondition();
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

				// An "S/<count>" result is silent; an error message or null is toasted. The list
				// is then refreshed in either case, and loadMore is reset.
				if (result == null || result.indexOf("S/") < 0) {
					ToastUtil.showToast(getContext(), result);
				}

				try {
					updateListData();
				} catch (Exception e) {
					ToastUtil.showToast(getActivity(), PubTools.dealException(e));
				}

				loadMore = false;

			}
		};
		task.execute();
	}

	@Override
	protected Serializable[] queryByCondition() throws Exception {
		MaterialVO[] maVOs = null;
		// A null or empty map list returns null, which the background task treats as zero rows and
		// reports as "S/0".
		if (listMaterial != null && listMaterial.size() != 0) {
			maVOs = new MaterialVO[listMaterial.size()];
			for (int i = 0; i < listMaterial.size(); i++) {
				HashMap<String, String> map = listMaterial.get(i);

				maVOs[i] = new MaterialVO();
				MaterialHVO headVO = new MaterialHVO();
				// Fields come from the map keys pk, code, name, def1 (spec) and def4 (unit name);
				// a missing key gives a null field, because HashMap.get returns null.
				headVO.setPk_material(map.get("pk"));
				headVO.setCode(map.get("code"));
				headVO.setName(map.get("name"));
				headVO.setMaterialspec(map.get("def1"));
				headVO.setMeasdoc_name(map.get("def4"));
				// Both hsl values are 1.0, so MallConfirmFragement's division of an assist price
				// by hsl leaves that price unchanged.
				headVO.setHsl(1.0);
				headVO.setHsl2(1.0);
				// The picture URL is the client base URL plus "/appimg/" plus the code plus
				// ".png": code A01 gives base + "/appimg/A01.png". A null code is concatenated as
				// the text "null".
				String url = ClientEnvironment.getInstance().getUrl()+ "/appimg/" + headVO.getCode() + ".png";
				headVO.setPictureurl(new String[]{url});
				maVOs[i].setHeadvo(headVO);
				PubTools.downLoadFile(getContext(), url, true);
				// Each material is registered with TrolleyMan while it is being built, so
				// TrolleyMan holds it before onPostExecute refreshes the adapter.
				TrolleyMan.add(maVOs[i], false);
			}
		}

		return maVOs;
	}

	@Override
	protected void updateListData() throws Exception {
		// When headBody() is 0, the status is 3 with rows and 0 without; the existing adapter is
		// then refilled in place, or created if it is missing.
		if ((headBody()) == 0) {
			if (getAdapterListData() != null && getAdapterListData().size() > 0) {

				setOperatestatus(3);
			} else {

				setOperatestatus(0);
			}
		}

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
		// Select-all sets every registered row checkbox and every material's selected flag, and
		// only then recomputes the total money.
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
		// The click does nothing unless the host is a CardMallActivity; errors from onBoConfirm
		// are shown as a toast.
		if (getContext() instanceof CardMallActivity) {
			try {
				((CardMallActivity) getContext()).onBoConfirm();
			} catch (Exception e) {
				ToastUtil.showToast(getContext(), PubTools.dealException(e));
			}
		}
	}
}
