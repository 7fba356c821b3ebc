/*
 * Shows a shopping screen that loads materials for one sales organization in a background query.
 * It displays them in a filterable recycler list, then passes the shopper on to a trolley screen
 * or an order-confirmation screen. onCreate reads the menu, organization and origin extras, and
 * initData starts the load, which fetches button permissions before posting the material query.
 * When the load finishes, the list view is built, added to the flipper, and the shared trolley
 * total is recalculated. Text typed in the search box filters the adapter built last, and results
 * from the trolley and confirmation screens update the shared TrolleyMan state.
 */
package hd.muap.ui.bill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import hd.merp.mallapp.TrolleyActivity;
import hd.merp.mallapp.TrolleyMultiGroupActivity;
import hd.merp.muap.R;
import hd.muap.pub.adapter.MaterialListRecyclerAdpator;
import hd.muap.pub.adapter.MaterialSelectListAdpator;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.LinnearListView;
import hd.vo.mall.basclass.MBasClassListVO;
import hd.vo.mall.basclass.MBasClassVO;
import hd.vo.mall.basclass.MaterialListVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MallGoodsMultiGroupSearchActivity extends Activity implements View.OnClickListener, PopupWindow.OnDismissListener, TextWatcher{
	private ViewFlipper vf_material;
	protected MenuVO curmenuVO ;
	protected MenuVO pmenuVO = null;
	protected MenuListVO menuListVO = null;
	protected MenuVO productVO = null;
	private HashMap<Integer, View> topviewMap = new HashMap<Integer, View>();
	/**
	 * Material list views keyed by the class key they were loaded for, filled after each
	 * successful load.
	 */
	private HashMap<String, View> materialviewMap = new HashMap<String, View>();
	private MBasClassListVO bclistVO;
	private HashMap<String, MBasClassVO> bcvoMap = new HashMap<String, MBasClassVO>();
	/**
	 * Query results keyed by class key; written on the background thread and read on the UI thread
	 * by constructMaterialView.
	 */
	private HashMap<String, MaterialListVO> mlistvoMap = new HashMap<String, MaterialListVO>();
	/**
	 * Adapter of the most recently built list; search filtering and the refresh after a confirmed
	 * order both act on it, and it stays null until the first load completes.
	 */
	MaterialListRecyclerAdpator adpator = null;
	private  Dialog vPD = null;
	/**
	 * Organization from the MAINORG extra; when it is blank the query falls back to the client
	 * environment's organization.
	 */
	private String mainorg = null;
	/**
	 * Origin code from the FROM extra; the value "HMA5" reroutes confirm to the trolley and
	 * selects the multi-group trolley screen.
	 */
	private String from = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		BillTools.initSystemBar(this, R.color.theme_color);
		if (getIntent().getExtras() != null) {
			curmenuVO = (MenuVO) getIntent().getExtras().getSerializable("menuVO");
			pmenuVO = (MenuVO) getIntent().getSerializableExtra("pmenuVO");
			menuListVO = (MenuListVO) getIntent().getSerializableExtra("menu");
			btnListVO = (ButtonListVO) getIntent().getExtras().getSerializable("btnListVO");
			mainorg = getIntent().getExtras().getString("MAINORG");
			from = getIntent().getExtras().getString("FROM");
			// productVO is looked up by the fixed code "HMA6" and later drives button-permission
			// loading; it is set only when the intent carries extras.
			productVO = PubTools.getProductVO("HMA6");
		}
		// The layout must be set before initViews, since every findViewById there depends on it.
		setContentView(R.layout.activity_mall_goods_multigroup_search);
		initViews();
		initData();
	}
	
	protected void initViews() {
		vf_material = (ViewFlipper) findViewById(R.id.vf_material);

		if (curmenuVO != null){
			TextView titleView = ((TextView)findViewById(R.id.tv_title));
			if (titleView != null){
				titleView.setText(curmenuVO.getMenuname());
				// In offline mode the title is greyed out.
				if (ClientEnvironment.getInstance().isOffline()){
					titleView.setTextColor(Color.GRAY);
				}
			}
		}
		TextView moreview = (TextView)findViewById(R.id.img_title_more);
		// The title's "more" slot is repurposed as the trolley button, with its caption replaced.
		moreview.setText("购物车");
		moreview.setVisibility(View.VISIBLE);
		moreview.setOnClickListener(this);
		
		findViewById(R.id.img_title_back).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.selectlist).setOnClickListener(this);
		EditText search = (EditText) findViewById(R.id.search);
		// Every keystroke in the search box re-filters the current list through onTextChanged.
		search.addTextChangedListener(this);
	}

	protected void initData() {
		// Loads with the key "ALL", which also becomes the key under which the result and its view
		// are stored.
		initTopClassView("ALL");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_title_more) {
			onBoMore();
		} else if(v.getId() == R.id.img_title_back){
			onBoBack();
		} else if(v.getId() == R.id.save){

		} else if(v.getId() == R.id.confirm){
			// When opened from "HMA5", confirm goes through the trolley first; that screen's OK
			// result then leads to onBoConfirm via onActivityResult.
			if ("HMA5".equals(from)){
				onBoMore();
			}else{
				onBoConfirm();
			}
		} else if(v.getId() == R.id.selectlist){
			onBoSelectList();
		}
	}

	/**
	 * Shows the trolley's selected materials in a popup positioned relative to the header and the
	 * bottom button bar.
	 */
	protected void onBoSelectList() {
		View materialView = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.goods_selectlistview, null);
		LinnearListView llistview = (LinnearListView) materialView.findViewById(R.id.material_list);
		ArrayList<Serializable> materialList = new ArrayList<Serializable> ();
		//数据
		materialList.addAll(TrolleyMan.getAllSelectedMaterial());
		MaterialSelectListAdpator adpator = new MaterialSelectListAdpator( curmenuVO,this,materialList);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();
		View btn = findViewById(R.id.button);
		View headerview = findViewById(R.id.headerview);
        PopupWindow popupWindow = new PopupWindow(
                materialView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDismissListener(this);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(btn.getWidth());
        // Sizes the popup from the button bar's top edge: for a bar at y=1200, the height is 600
        // and the drop-down offset below the header is 1200-600=600.
        popupWindow.setHeight((int)btn.getY()/2);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_bg_normal_white));
        popupWindow.showAsDropDown(headerview, 0, (int)btn.getY()-popupWindow.getHeight());
		// The window is dimmed to 0.7 alpha while the popup is open; onDismiss restores it to 1.
		WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.alpha=0.7f;
        getWindow().setAttributes(lp);
	}

	@Override
	public void onDismiss() {
         WindowManager.LayoutParams lp=getWindow().getAttributes();
         lp.alpha=1f;
         getWindow().setAttributes(lp);
	}

	protected void onBoMore() {
		// Uses request code 14; an OK result from this screen chains into onBoConfirm.
		Intent intent = new Intent(this, TrolleyActivity.class);
		if ("HMA5".equals(from)){
			  intent = new Intent(this, TrolleyMultiGroupActivity.class);
		}
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);	
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		// The menuVO extra is passed only for menus of level "F".
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		intent.putExtra("FROM", from);
		intent.putExtra("MAINORG", mainorg);
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		startActivityForResult(intent, 14, null);
	}
	
	public void onBoConfirm() {
		// Looks up the CONFIRM button in the permission list loaded in the background.
		ButtonVO btnVO = PubTools.getButtonVO(btnListVO,"CONFIRM");
		Intent intent = new Intent(this, ListMallActivity.class);
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);	
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		if (btnVO != null){
			MenuVO menuVO= new MenuVO();
			menuVO.setFunccode(btnVO.getFunccode());
			menuVO.setPk_billtype(btnVO.getFunccode());
			menuVO.setMenucode(btnVO.getLinkmenu());
			menuVO.setMenuname("订单确认");
			// When a CONFIRM button exists, this synthetic menu replaces any menuVO extra set
			// above for level "F" menus.
			intent.putExtra("menuVO", menuVO);
		}
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		// Uses request code 18; an OK result means an order was confirmed.
		startActivityForResult(intent, 18);
	}
	
	public void onBoBack() {
		  finish();
	}

	/**
	 * 初始化顶级分类视图
	 */
	private void initTopClassView(final String pk_basclass) {

		// Shows a progress dialog, runs the permission and material queries off the UI thread,
		// then builds the view or shows the error as a toast.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				vPD = PubTools.show(MallGoodsMultiGroupSearchActivity.this, "", "正在加载数据", true,
						false);

			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Runs before the material query; an exception from either is turned into a
					// message by dealException and returned instead of the success marker.
					initBtnPower(productVO);
					//按照基础分类分类主键进行查询
					MBasClassVO mBasClassVO = new MBasClassVO();
					mBasClassVO.setPk_basclass(pk_basclass);
					// The chosen organization is used as both the owning and the sales
					// organization of the query.
					if(!BillTools.isNull(mainorg)) {
						mBasClassVO.setPk_org(mainorg);
						mBasClassVO.setPk_saleorg(mainorg);
					} else {
						mBasClassVO.setPk_org(ClientEnvironment.getInstance().getPk_org());
						mBasClassVO.setPk_saleorg(ClientEnvironment.getInstance().getPk_org());
					}

					MaterialListVO mlistVO = 
					(MaterialListVO) HttpClientUtil.post(mBasClassVO, "MATERIAL", "QUERY");
					// A null result leaves no map entry, so constructMaterialView then builds an
					// empty list.
					if (mlistVO != null){
						mlistvoMap.put(pk_basclass, mlistVO);
					}
				}catch (final Exception e){
					return PubTools.dealException(e);
				}
				// The success marker carries the key, for example "S/ALL", which onPostExecute
				// cuts back to "ALL" with substring(2).
				return "S/" + pk_basclass;
			}

			protected void onPostExecute(String result) {
				vPD.dismiss();
				if (result != null && result.startsWith("S/")) {
					String pk_basclass = result.substring(2);
					View view = constructMaterialView(pk_basclass); 
					if (view != null){
						vf_material.addView(view);
						materialviewMap.put(pk_basclass, view);
						int index = vf_material.indexOfChild(view);
						// Switches the flipper to the newly added view.
						vf_material.setDisplayedChild(index);
					}

					View btnView = findViewById(R.id.button);
					// Recomputes the trolley total into the bottom button bar.
					TrolleyMan.calcTotalMoney(btnView);
				} else {
					ToastUtil.showToast(MallGoodsMultiGroupSearchActivity.this, result);
				}	
			}

		}.execute();

	}

	/**
	 * 构造物料显示视图
	 */
	protected View constructMaterialView(String pk_basclass) {
		// Inflates a recycler list and fills it with the stored materials converted to trolley
		// materials; it reassigns the adpator field, so later filtering and refreshes target this
		// list.
		View materialView = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.goods_search_multigrouplistview, null);
        RecyclerView llistview = (RecyclerView) materialView.findViewById(R.id.material_list);
        llistview.setLayoutManager(new LinearLayoutManager(this));
		ArrayList<Serializable> materialList = new ArrayList<Serializable> ();
		if (mlistvoMap.get(pk_basclass) != null){
			materialList.addAll(Arrays.asList(PubTools.changeToTrolleyMaterial(mlistvoMap.get(pk_basclass).getMaterialVOs())));
		}

		adpator = new MaterialListRecyclerAdpator(curmenuVO, this, findViewById(R.id.button), materialList);
		// Turns on the adapter's BmultimeasEdit flag for this list.
		adpator.setBmultimeasEdit(true);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();
		return materialView;
	}

	public void finish() {
		super.finish();
	}

	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from the trolley (14) proceeds to confirmation; a confirmed order (18)
		// empties the trolley and redraws the list.
		if (requestCode == 14 && resultCode == RESULT_OK) {
			onBoConfirm();
		}else if (requestCode == 18 && resultCode == RESULT_OK) {
			// The trolley is cleared and rebound to the button bar before its total is
			// recalculated.
			TrolleyMan.clear();
             View btnView = findViewById(R.id.button);
             TrolleyMan.setCardView(btnView);
             TrolleyMan.calcTotalMoney();
             if (adpator != null)
                 adpator.notifyDataSetChanged();
		}else{
             // Any other result, including a cancel, still rebinds the button bar and recalculates
             // the total, since the other screen may have changed the trolley.
             View btnView = findViewById(R.id.button);
             TrolleyMan.setCardView(btnView);
             TrolleyMan.calcTotalMoney();
		}
	}
	
	/**
	 * Button lists cached by menu code.
	 */
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();
	protected ButtonListVO btnListVO;

	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (adpator != null){
			// Empty text passes the raw sequence to clear the filter; otherwise the filter
			// receives a "name:" prefix, so typing "abc" filters with "name:abc".
			if (BillTools.isNull(s)){
				adpator.getFilter().filter(s);
			}else{
				adpator.getFilter().filter("name:"+s);
			}
		}
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * A menu with button power "Y" loads its power buttons; otherwise registered buttons are
     * loaded, because isUseBtnReg returns true here unless a subclass overrides it.
     */
    private  void initBtnPower(MenuVO menuVO) throws Exception{
        if ("Y".equals(menuVO.getIsbuttonpower())) {
        	btnListVO = queryPowerBtnListVO(menuVO);
            if (btnListVO != null){
                btnMap.put(menuVO.getMenucode(), btnListVO);
            }

        } else if (isUseBtnReg()) {
            btnListVO = queryRegBtnListVO(menuVO);
            if (btnListVO != null){
                btnMap.put(menuVO.getMenucode(), btnListVO);
            }
        }

    }
	protected boolean isUseBtnReg(){
		return true;
	}
    protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO)
            throws Exception {
		// The server is queried only when btnListVO is still null; a list already received through
		// the btnListVO extra is reused.
		return btnListVO == null ? (ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY") : btnListVO;
	}

	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO)
			throws Exception {
		return btnListVO == null ? (ButtonListVO) HttpClientUtil.post(menuVO, "BTNREG", "QUERY") : btnListVO;
	}

}
