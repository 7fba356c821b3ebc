/*
 * Shows an order-confirmation screen for the materials selected in TrolleyMan. Each initSelfData
 * call recomputes the total package count and total money from those materials. It writes both
 * totals into the layout and shows the materials through a fresh OrderConfirmListAdpator. The
 * commit button forwards to a host implementing IMallOrder. getData turns the same selection into
 * one body VO per material, looked up in TrolleyMan by material key.
 */
package hd.muap.ui.bill;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.itf.pub.IMallOrder;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.adapter.OrderConfirmListAdpator;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.vo.muap.pub.MaterialAssistVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class MallConfirmFragement extends BaseFragement implements CompoundButton.OnCheckedChangeListener {


	public MallConfirmFragement() {
		super();

	}

	public MallConfirmFragement(Serializable aggVO) {
		super(aggVO);

	}

	@Override
	protected BillListAdapter createListAdapter() {
		// Used by initViews; initData later shows a separate adapter built the same way over the
		// selected materials.
		return new OrderConfirmListAdpator(getMenuVO(), getContext(), getAdapterListData());
	}


	@Override
	protected void afterInitData() {

	}

    private ListView linnearlistView;
	List<HashMap<String, String>> listMaterial = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.orderconfirm, null);
		
		initViews();
		initEventListener();
		initBillTemplet();
		
	
	return view;
	}

	@Override
	protected void initEventListener() {
		view.findViewById(R.id.commit).setOnClickListener(this);
	}

	@Override
	protected void initViews() {


		adapter = createListAdapter();

		linnearlistView = (ListView) view.findViewById(R.id.material_list);
		linnearlistView.setAdapter(adapter);

	}

	@Override
	protected void initSelfData() {
	
		// There is no one-time guard here, unlike the trolley fragments, so the totals and list
		// are rebuilt from the current selection on every call.
		initData();

	}

	@Override
	protected void initData() {

		// sum collects package counts and sumMoney collects line amounts. The count is shown
		// without decimals when it is whole (3.0 as 3), and the money is shown with "¥" and two
		// decimal places.
		double sum = 0;
		Double sumMoney = 0.00;
		ArrayList<MaterialVO> selectedMaterial = TrolleyMan.getAllSelectedMaterial();

		for(int i=0; i<selectedMaterial.size();i++){
			MaterialVO materialVO = selectedMaterial.get(i);
			MaterialAssistVO mAssistVO = TrolleyMan.getMaterialAssistVO(materialVO);
			Double totalassistnum = mAssistVO.getTotalassistnum();

			// The unit price defaults to the head price. An assist price, when present, overrides
			// it after division by the head hsl: an assist price of 12 with hsl 6 gives 2.
			Double price = materialVO.getHeadvo().getNprice();
			if (mAssistVO.getNprice() != null) {
				price = mAssistVO.getNprice() / materialVO.getHeadvo().getHsl();
			}


			// The line amount is worked out in stages, each overriding the last. The default is
			// totalassistnum times price.
			Double money = BillTools.getDouble(totalassistnum) * BillTools.getDouble(price);

			// A non-empty totalnum replaces that default with totalnum times price.
			if (!BillTools.isNull(mAssistVO.getTotalnum())) {
				money = BillTools.getDouble(mAssistVO.getTotalnum()) * BillTools.getDouble(price);
			}

			// When cqtunitid is set, matching castunitid goes back to totalassistnum times price,
			// and matching pk_measdoc uses totalnum times price. With price 2, totalassistnum 3
			// and totalnum 18, these give 6 and 36. Any other unit keeps the earlier amount.
			if (!BillTools.isNull(materialVO.getHeadvo().getCqtunitid())) {
				if (materialVO.getHeadvo().getCqtunitid().equals(materialVO.getHeadvo().getCastunitid())) {
					money = BillTools.getDouble(totalassistnum) * BillTools.getDouble(price);
				} else if (materialVO.getHeadvo().getCqtunitid().equals(materialVO.getHeadvo().getPk_measdoc())) {
					if (!BillTools.isNull(mAssistVO.getTotalnum())) {
						money = mAssistVO.getTotalnum() * BillTools.getDouble(price);
					}
				}
			}
			sumMoney += money;

			Double pakagenum = mAssistVO.getPakagenum();
			if (pakagenum != null) {
				// Package counts are summed as doubles. Package counts of 1.5 and 1.5 sum to 3.
				sum += pakagenum;
			}

		}

		((TextView)view.findViewById(R.id.totalnum)).setText(sum == (int) sum ? (int) sum + "" : sum + "");
		((TextView)view.findViewById(R.id.tv_total)).setText("¥" + PubTools.format(sumMoney, 2));

		ArrayList<Serializable> list = new ArrayList<>();
		if (selectedMaterial != null && selectedMaterial.size() > 0) {
			list.addAll(selectedMaterial);
		}
		// This local adapter shadows the field, so material_list now shows this instance rather
		// than the one created in initViews.
		OrderConfirmListAdpator adapter = new OrderConfirmListAdpator(getMenuVO(), getContext(),
				list);
		ListView mListView = (ListView) view.findViewById(R.id.material_list);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void updateListData() throws Exception {
		// When headBody() is 0, the status is 3 with rows present and 0 without them; the field
		// adapter is then refilled and notified.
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
		for (int i = 0; i < TrolleyMan.getListSelectView().size(); i++) {
			TrolleyMan.getListSelectView().get(i).setChecked(isChecked);
		}

		for (int i = 0; i < TrolleyMan.getAllMaterial().size(); i++) {
			TrolleyMan.getMaterialAssistVO(TrolleyMan.getAllMaterial().get(i)).setSelected(isChecked);
		}

		// The total is recalculated after all row checkboxes and selected flags have been updated.
		TrolleyMan.calcTotalMoney();
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);
		if (v.getId() == R.id.commit) {
			onBoCommitOrder();

		}
	}

	protected void onBoCommitOrder() {
		// The commit does nothing unless the hosting context implements IMallOrder.
		if (getContext() instanceof IMallOrder) {
			((IMallOrder) getContext()).onBoCommitOrder();
		}

	}

	/**
	 * Returns one entry per selected material, in selection order, by asking TrolleyMan for the
	 * body VO keyed by the material's pk_material.
	 */
	@Override
	public ArrayList<Serializable> getData() {
		ArrayList<Serializable> list = new ArrayList<Serializable>();
		ArrayList<MaterialVO> materialList = TrolleyMan.getAllSelectedMaterial();
		for (int i = 0; i < materialList.size(); i++) {
			MaterialVO materialVO = materialList.get(i);
			list.add(TrolleyMan.getBodyVO(materialVO.getHeadvo().getPk_material()));
		}

		return list;
	}

}
