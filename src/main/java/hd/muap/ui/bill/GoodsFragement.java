/*
 * Shows in a list the materials that TrolleyMan reports as selected, with a select-all checkbox
 * and a confirm button. onCreateView inflates the layout, then builds the adapter, wires the
 * listeners and runs the base templet setup. initSelfData loads data at most once: initData
 * queries TrolleyMan on a background thread into getListData, and onPostExecute pushes
 * getAdapterListData into the adapter. Select-all writes the checked state through TrolleyMan's
 * shared lists and then recalculates the total.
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
import hd.muap.pub.adapter.MaterialListAdpator;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.view.LinnearListView;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.Arrays;

@SuppressLint("ValidFragment")
public class GoodsFragement extends  BaseFragement implements CompoundButton.OnCheckedChangeListener {

	/** 购物车商品列表 **/
	private LinnearListView linnearlistView;
	
	public GoodsFragement() {
		super();
	}
	
	public GoodsFragement(Serializable childVO){
		super(childVO);
	}
	

	@Override
	protected BillListAdapter createListAdapter() {
		// The adapter starts from getAdapterListData; later refreshes replace the contents of its
		// list instead of rebuilding it.
		return new MaterialListAdpator(getMenuVO(), getContext(),getAdapterListData());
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
		// The view field must be set first, because initViews and initEventListener look up every
		// widget through it.
		view = inflater.inflate(R.layout.goods_trolley, null);
		initViews();
		initEventListener();
        initBillTemplet();
		return view;
	}
	
	@Override
	protected void initEventListener() {
		((CheckBox)view.findViewById(R.id.selectAll)).setOnCheckedChangeListener(this);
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
		// hasInitData is set right after the task starts, not when it ends, so a repeat call
		// during loading starts no second query.
		if(isInitData()&&!hasInitData()){
			initData();
			hasInitData=true;
			}
	}
	@Override
	protected void initData() {
		new AsyncTask<Void,Void,String>(){
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected String doInBackground(Void... params) {
			int num;
			try {
				num = 0;
				// Without loadMore the page resets to 1 and the list is emptied, so each load
				// replaces the rows instead of appending to them.
				if (!loadMore) {
					pageNum = 1;
					getListData().clear();					
				}
				@SuppressWarnings("rawtypes")
				Serializable[] resVO = queryByCondition();
				// A null array, an empty array or a null first element all count as no rows,
				// leaving num at 0 and the result "S/0".
				if (resVO != null&&resVO.length>0&&resVO[0]!=null) {
					num = resVO.length;
					getListData().addAll(Arrays.asList((Serializable[])resVO));
				}
			} catch (Exception e) {
				return PubTools.dealException(e);
			}
			// For example, three selected materials give "S/3"; the error path instead returns the
			// message text.
			return "S/" + num;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Any result without "S/", including null, is shown as an error, but the list is still
			// refreshed afterward.
			if(result==null||result.indexOf("S/")<0){//查询数据出错
				ToastUtil.showToast(getContext(),result);	
			}
			try{
				updateListData();//更新列表
			}
			catch(Exception e){
				ToastUtil.showToast(getActivity(),PubTools.dealException(e));	
			}
			// Cleared after every load, so the next load starts from page 1 again.
			loadMore=false;//重置加载更多标志
		}
		}.execute();
	}
	
	@Override
	protected Serializable[]  queryByCondition() throws Exception{
		// The data comes from TrolleyMan's current selection rather than a remote query; the
		// MaterialVO[0] argument gives a typed array.
		return TrolleyMan.getAllSelectedMaterial().toArray(new MaterialVO[0]);
	}
	@Override
	protected void updateListData() throws Exception {
		// Only when headBody() is 0 is the status set: 3 if the adapter data has rows, otherwise
		// 0.
		if(headBody()==0){
			if(getAdapterListData()!=null&&getAdapterListData().size()>0){
				setOperatestatus(3);	
			}
			else{
				setOperatestatus(0);
			}
		}
		//更新列表内容
		if(adapter==null){
			adapter = createListAdapter();
			linnearlistView.setAdapter(adapter);
		}
		else{
			adapter.getList().clear();
			adapter.getList().addAll(getAdapterListData());
		}
		//通知适配器更新列表
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// All registered checkboxes are updated first, then each material's selected flag, and
		// only then is the total recomputed from those flags.
		for(int  i=0;i<TrolleyMan.getListSelectView().size();i++)
		{
			TrolleyMan.getListSelectView().get(i).setChecked(isChecked);
		}
		for(int i=0;i<TrolleyMan.getAllMaterial().size();i++)
		{
			TrolleyMan.getMaterialAssistVO(TrolleyMan.getAllMaterial().get(i)).setSelected(isChecked);
		}
		TrolleyMan.calcTotalMoney();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.confirm:
				onBoConfirmTrolley();
				break;
		}
	}
	
	/**
	 * Empty hook that subclasses override to handle the confirm button.
	 */
	protected void onBoConfirmTrolley(){
		
	}
}
