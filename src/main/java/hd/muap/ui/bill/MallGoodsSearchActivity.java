/*
 * Lets the user search and pick goods for a mall order, backed by a cached material list. onCreate
 * reads the menu, button, org and source values from the intent, builds the header and search box,
 * and then initTopClassView runs a background task. That task loads button permissions and posts a
 * MATERIAL query for the class key "ALL", caches the reply in mlistvoMap, and shows a filterable
 * list page in the ViewFlipper. Header buttons open the trolley screen (request 14) or the order
 * list (request 18), and onActivityResult chains or resets TrolleyMan when they return OK.
 */
package hd.muap.ui.bill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import hd.merp.mallapp.TrolleyActivity;
import hd.merp.mallapp.TrolleyMultiGroupActivity;
import hd.merp.muap.R;
import hd.muap.pub.adapter.MaterialListSearchAdpator;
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

public class MallGoodsSearchActivity extends Activity implements View.OnClickListener,PopupWindow.OnDismissListener,TextWatcher{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除应用的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置为输入法不挡住当前界面
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		BillTools.initSystemBar(this, R.color.theme_color);
		// When there are no extras, the menu fields, org and source stay null, and productVO is
		// only looked up by its fixed code inside this branch.
		if (getIntent().getExtras() != null) {
			curmenuVO = (MenuVO) getIntent().getExtras().getSerializable("menuVO");
			pmenuVO = (MenuVO) getIntent().getSerializableExtra("pmenuVO");
			menuListVO = (MenuListVO) getIntent().getSerializableExtra("menu");
			btnListVO = (ButtonListVO) getIntent().getExtras().getSerializable("btnListVO");
			mainorg = getIntent().getExtras().getString("MAINORG");
			from = getIntent().getExtras().getString("FROM");
			productVO = PubTools.getProductVO("HMA6");
		}
		// The layout must be set before initViews, because every findViewById there relies on it.
		setContentView(R.layout.activity_mall_goods_search);
		initViews();
		initData();
	}

	/**
	 * 初始化界面内容
	 */
	protected void initViews() {
		vf_material = (ViewFlipper) findViewById(R.id.vf_material);
		if (curmenuVO != null) {
			TextView tv = (TextView) findViewById(R.id.tv_title);
			if (tv != null) {
				tv.setText(curmenuVO.getMenuname());
				// An offline client environment shows the title in grey.
				if (ClientEnvironment.getInstance().isOffline())
					tv.setTextColor(Color.GRAY);
			}
		}
		// 购物车入口
		TextView tv_more = (TextView) findViewById(R.id.img_title_more);
		tv_more.setText("\u8d2d\u7269\u8f66");
		tv_more.setVisibility(View.VISIBLE);
		tv_more.setOnClickListener(this);
		findViewById(R.id.img_title_back).setOnClickListener(this);
		// 初始化按钮点击事件
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.selectlist).setOnClickListener(this);
		((EditText)findViewById(R.id.search)).addTextChangedListener(this);
	}

	/**
	 * 初始化数据
	 */
	protected void initData() {
		// Loads the key "ALL"; the same key is used for the cached list and for the view stored in
		// materialviewMap.
		initTopClassView("ALL");
	}

	/**
	 * 按钮事件分发
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_title_more) {
			onBoMore();
		} else if (v.getId() == R.id.img_title_back) {
			onBoBack();
		} else if (v.getId() == R.id.save) {

		} else if (v.getId() == R.id.confirm) {
			// When the screen was opened from "HMA5", confirm goes through the multi-group trolley
			// screen instead of straight to the order list.
			if("HMA5".equals(from))
				onBoMore();
			else 
				onBoConfirm();
		} else if (v.getId() == R.id.selectlist) {
			onBoSelectList();
		}
	}
	
	/**
	 * 已选列表
	 */
	protected void onBoSelectList() {
		// The popup content is rebuilt on each click from a fresh copy of TrolleyMan's selected
		// materials, so it reflects the current selection.
		View materialView = LayoutInflater.from(getBaseContext()).inflate(R.layout.goods_selectlistview, null);
		LinnearListView llistview = (LinnearListView) materialView.findViewById(R.id.material_list);
		ArrayList<Serializable> materialList = new ArrayList<>();
		materialList.addAll(TrolleyMan.getAllSelectedMaterial());
		MaterialSelectListAdpator adpator = new MaterialSelectListAdpator(curmenuVO, this, materialList);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();
		View btn = findViewById(R.id.button);
		View headerview = findViewById(R.id.headerview);
		// 创建一个矩形的弹出窗体
		PopupWindow popupWindow = new PopupWindow(materialView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setOnDismissListener(this);
		popupWindow.setTouchable(true);// 设置弹出窗体可触摸
		popupWindow.setOutsideTouchable(true);
		// The popup takes the width of the bottom button bar and half of its Y position as height.
		// For example, a bar at y=1200 gives height 600, and the drop-down offset becomes
		// 1200-600=600 below the header.
		popupWindow.setWidth(btn.getWidth());
		popupWindow.setHeight((int) (btn.getY())/2);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_bg_normal_white));// 要为popWindow设置一个背景才有效
		// 设置popupWindow显示的位置
		popupWindow.showAsDropDown(headerview, 0,(int)btn.getY()-popupWindow.getHeight());		
		// 弹出时调暗当前窗口
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window is dimmed to 0.7 while the popup is shown; onDismiss restores it to 1.
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onDismiss() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1f;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * 点击右上角
	 */
	protected void onBoMore() {
		// Request code 14 is matched in onActivityResult, where an OK result continues to
		// onBoConfirm.
		Intent intent = new Intent(this, TrolleyActivity.class);
		if("HMA5".equals(from))
			intent = new Intent(this, TrolleyMultiGroupActivity.class);
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		// The current menu is passed as menuVO only for level "F" menus.
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		intent.putExtra("FROM", from);
		intent.putExtra("MAINORG", mainorg);
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		startActivityForResult(intent, 14, null);
	}
	/**
	 * 生成订单
	 */
	public void onBoConfirm() {
		// btnListVO is filled by initBtnPower during the background load or comes from the intent;
		// without a CONFIRM button, the order list gets the current menu.
		ButtonVO btnVO = PubTools.getButtonVO(btnListVO, "CONFIRM");
		Intent intent = new Intent(this, ListMallActivity.class);
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		// A CONFIRM button replaces menuVO with a menu built from its funccode and linkmenu,
		// overriding the level "F" value set above.
		if (btnVO != null) {
			MenuVO menuVO = new MenuVO();
			menuVO.setFunccode(btnVO.getFunccode());
			menuVO.setPk_billtype(btnVO.getFunccode());
			menuVO.setMenucode(btnVO.getLinkmenu());
			menuVO.setMenuname("\u8ba2\u5355\u786e\u8ba4");
			intent.putExtra("menuVO", menuVO);
		}
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		// Request code 18 is matched in onActivityResult, which clears the trolley after an OK
		// result.
		startActivityForResult(intent, 18);
	}

	/**
	 * 返回
	 */
	public void onBoBack() {
		finish();
	}

	private MBasClassListVO bclistVO;

	protected MenuVO pmenuVO = null;
	protected MenuListVO menuListVO = null;

	// 按钮VO
	protected ButtonListVO btnListVO;
	protected MenuVO productVO = null;

	protected MenuVO curmenuVO;
	// 顶部TopView列表
	private HashMap<Integer, View> topviewMap = new HashMap<Integer, View>();
	// 物料类型视图分类Map
	private HashMap<String, View> materialviewMap = new HashMap<String, View>();
	// 物料业务类型分类Map
	private HashMap<String, MBasClassVO> bcvoMap = new HashMap<String, MBasClassVO>();
	// 物料列表Map
	private HashMap<String, MaterialListVO> mlistvoMap = new HashMap<String, MaterialListVO>();

	/**
	 * Holds the adapter of the most recently built list page; the search filter and the post-order
	 * refresh both act on it.
	 */
	MaterialListSearchAdpator adpator = null;

	private ViewFlipper vf_material;

	/**
	 * 加载视图界面
	 * 
	 * @param pk_basclass
	 *            加载的数据KEY
	 */
	private void initTopClassView(final String pk_basclass) {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
		// views are touched only in the first and last.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				vPD = PubTools.show(MallGoodsSearchActivity.this, "", "\u6b63\u5728\u52a0\u8f7d\u6570\u636e", true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// 初始化按钮权限
					initBtnPower(productVO);
					//查询物料列表
					MBasClassVO mBasClassVO = new MBasClassVO();
					mBasClassVO.setPk_basclass(pk_basclass);
					// The org from the intent wins; without it, both org fields fall back to the
					// client environment's org.
					if(!BillTools.isNull(mainorg)){
						mBasClassVO.setPk_org(mainorg);
						mBasClassVO.setPk_saleorg(mainorg);
					}else {
						mBasClassVO.setPk_org(ClientEnvironment.getInstance().getPk_org());
						mBasClassVO.setPk_saleorg(ClientEnvironment.getInstance().getPk_org());
					}
					// A null reply leaves the map without this key, so constructMaterialView later
					// builds an empty list.
					MaterialListVO mlistVO = (MaterialListVO) HttpClientUtil.post(mBasClassVO, "MATERIAL", "QUERY");
					if (mlistVO != null) {
						//扩充查询数据Map
						mlistvoMap.put(pk_basclass, mlistVO);
					} 
				}catch (Exception e) {
					// The error becomes a message string without the "S/" prefix, which
					// onPostExecute shows as a toast.
					return PubTools.dealException(e);
				}
				// Success is encoded with the key: "S/ALL" is later cut back to "ALL" by
				// substring(2).
				return "S/" + pk_basclass;
			}

			@Override
			protected void onPostExecute(String result) {
				vPD.dismiss();
				if(result != null && result.startsWith("S/")){
					String pk_basclass = result.substring(2);
					View materialview = constructMaterialView(pk_basclass);
					if (materialview != null) {
						// Each call adds a new child to the flipper and then shows it by its
						// index.
						vf_material.addView(materialview);
						materialviewMap.put(pk_basclass, materialview);
						int index = vf_material.indexOfChild(materialview);
						vf_material.setDisplayedChild(index);
					}
					View btnView = findViewById(R.id.button);
					// Trolley totals are recalculated into the button bar once the list is
					// visible.
					TrolleyMan.calcTotalMoney(btnView);
				}else {
					ToastUtil.showToast(MallGoodsSearchActivity.this, result);
				}
			}

		}.execute();

	}

	/**
	 * 加载物料列表视图
	 * 
	 * @param pk_basclass
	 *            物料分类主键
	 */
	protected View constructMaterialView(String pk_basclass) {
		// 加载listview控件
		View materialView = LayoutInflater.from(getBaseContext()).inflate(R.layout.goods_search_listview, null);
		ListView llistview = (ListView) materialView.findViewById(R.id.material_list);
        ArrayList<Serializable> materialList = new ArrayList<Serializable>();
        // Only cached materials are converted to trolley items; a missing entry yields an empty
        // list.
        if(mlistvoMap.get(pk_basclass)!=null){
            materialList.addAll(Arrays.asList(PubTools.changeToTrolleyMaterial(mlistvoMap.get(pk_basclass).getMaterialVOs())));
        }
		// The field is replaced, so later text filtering targets this newest list.
		adpator = new MaterialListSearchAdpator(curmenuVO, MallGoodsSearchActivity.this, materialList);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();
		return materialView;
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 14 && resultCode == RESULT_OK) {
			onBoConfirm();
		} else if (requestCode == 18 && resultCode == RESULT_OK) {
			// After an order returns OK, the trolley is emptied, rebound to the button bar and
			// re-totalled, and the list is redrawn so selections clear.
			TrolleyMan.clear();//清空所有产品信息
			View btnView = findViewById(R.id.button);
			TrolleyMan.setCardView(btnView);
			TrolleyMan.calcTotalMoney();
			if (adpator != null)
				adpator.notifyDataSetChanged();
		}
	}

	// 加载进度对话框
	private Dialog vPD = null;
	private String mainorg = null;
	private String from = null;
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (adpator != null) {
			// Empty text passes through unchanged to reset the filter; any other text is prefixed,
			// e.g. "abc" becomes "name:abc".
			if (BillTools.isNull(s)) {
				adpator.getFilter().filter(s);
			} else {
				adpator.getFilter().filter("name:"+s);
			}
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	//按钮权限
	protected HashMap<String, ButtonListVO> btnMap = new HashMap<String, ButtonListVO>();
	/**
	 * Menus flagged "Y" query permitted buttons and all others query registered buttons; either
	 * result is stored under the menu code.
	 */
	private void initBtnPower(MenuVO menuVO) throws Exception {
		if ("Y".equals(menuVO.getIsbuttonpower())) {
			btnListVO = queryPowerBtnListVO(menuVO);
			if (btnListVO != null)
				btnMap.put(menuVO.getMenucode(), btnListVO);
		} else if (isUseBtnReg()) {
			btnListVO = queryRegBtnListVO(menuVO);
			if (btnListVO != null)
				btnMap.put(menuVO.getMenucode(), btnListVO);
		}
	}
	
	/**
	 * Returns true here, so the registered-button query runs for every menu not flagged "Y"; being
	 * protected, subclasses can override it.
	 */
	protected boolean isUseBtnReg() {
		return true;
	}
	// 加载注册按钮
	protected ButtonListVO queryRegBtnListVO(MenuVO menuVO) throws Exception {
			// An existing btnListVO, e.g. one passed in the intent, is reused, and the server is
			// queried only when none is set.
			return btnListVO !=null?btnListVO:(ButtonListVO) HttpClientUtil.post(menuVO, "BTNREG", "QUERY");
	}
	
	protected ButtonListVO queryPowerBtnListVO(MenuVO menuVO) throws Exception {
		return btnListVO !=null?btnListVO:(ButtonListVO) HttpClientUtil.post(menuVO, "BTNPOWER", "QUERY");
	}
 

}
