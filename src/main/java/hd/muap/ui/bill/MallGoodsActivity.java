/*
 * Loads material classes from the server and shows them as a two-level picker, with a product list
 * for each class, backed by a shared cart. onCreate reads the menu objects from the intent, and
 * initData fetches all classes in the background. It then builds left radio buttons for the root
 * classes. Checking one builds or reuses a page of child classes in vf_topclass; checking a child
 * fetches its materials, builds a list page in vf_material, and caches it by class key. TrolleyMan
 * holds the cart across these screens: results for request codes 14 and 18 redraw the cached
 * lists, and finish clears the cart.
 */
package hd.muap.ui.bill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import hd.merp.mallapp.TrolleyActivity;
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
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.TrolleyMan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MallGoodsActivity extends Activity implements View.OnClickListener, PopupWindow.OnDismissListener {
	/**
	 * Holds one child-class page per checked root button, each added on first check and found
	 * later through topviewMap.
	 */
	private ViewFlipper vf_topclass;
	/**
	 * Holds one material list page per child class key, each added once its material query
	 * finishes.
	 */
	private ViewFlipper vf_material;

	/**
	 * These four menu objects come only from intent extras and stay null when the intent has none;
	 * curmenuVO is read without a null check by the query and every navigation handler.
	 */
	protected MenuVO pmenuVO = null;
	protected MenuVO curmenuVO;
	protected MenuListVO menuListVO = null;
	protected ButtonListVO btnListVO;

	private MBasClassListVO bclistVO; // 物料分类对象

	/*
	 * 用来存储view。
	 */
	private HashMap<Integer, View> topviewMap = new HashMap<Integer, View>();
	/**
	 * Keyed by child class key and written only in onPostExecute on the main thread;
	 * onActivityResult walks every entry to redraw its list.
	 */
	private HashMap<String, View> materialviewMap = new HashMap<String, View>();
	/**
	 * Filled in initData's background task so the material query can look up a class by the key
	 * stored in a radio button's tag.
	 */
	private HashMap<String, MBasClassVO> bcvoMap = new HashMap<String, MBasClassVO>();
	/**
	 * Gets an entry only when the material query returns non-null, so constructMaterialView builds
	 * an empty list for a class whose query returned null.
	 */
	private HashMap<String, MaterialListVO> mlistvoMap = new HashMap<String, MaterialListVO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features before setContentView, so this call must stay ahead of
		// that call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		/*
		 * 显示状态栏
		 */
		BillTools.initSystemBar(this, R.color.theme_color);
		if (getIntent().getExtras() != null) {
			curmenuVO = (MenuVO) getIntent().getExtras().getSerializable("menuVO");
			pmenuVO = (MenuVO) getIntent().getSerializableExtra("pmenuVO");
			menuListVO = (MenuListVO) getIntent().getSerializableExtra("menu");
			btnListVO = (ButtonListVO) getIntent().getExtras().getSerializable("btnListVO");
		}

		setContentView(R.layout.activity_mall_goods);

		// Views are bound before the query starts because the query's completion writes into
		// tab_fun1 through initLeftClassView.
		initViews();
		initData();
	}

	protected void initViews() {

		vf_topclass = (ViewFlipper) findViewById(R.id.vf_topclass);
		vf_material = (ViewFlipper) findViewById(R.id.vf_material);

		if (curmenuVO != null) {
			TextView titleView = (TextView) findViewById(R.id.tv_title);
			if (titleView != null) {
				titleView.setText(curmenuVO.getMenuname());
				if (ClientEnvironment.getInstance().isOffline())
					titleView.setTextColor(Color.GRAY);
			}
		}

		findViewById(R.id.img_title_back).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.selectlist).setOnClickListener(this);
		findViewById(R.id.search).setOnClickListener(this);
		// The bottom cart view is handed to TrolleyMan before calcTotalMoney, the same order used
		// again when returning from the cart.
		View btnView = findViewById(R.id.button);
		TrolleyMan.setCardView(btnView);
		TrolleyMan.calcTotalMoney();
	}

	protected void initData() {
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {

				String str = null;
				try {
					// Runs off the main thread and fills bclistVO and bcvoMap, which the main
					// thread reads only after onPostExecute.
					bclistVO = (MBasClassListVO) HttpClientUtil.post(curmenuVO, "BASCLASS", "QUERY");
					if (bclistVO == null || bclistVO.getBasClassVOs() == null)
						str = "物料分类接口返回数据为空";
					else {
						for (int i = 0; i < bclistVO.getBasClassVOs().length; i++) {
							// A duplicate class key overwrites the earlier entry, so the last
							// class with that key wins.
							bcvoMap.put(bclistVO.getBasClassVOs()[i].getPk_basclass(), bclistVO.getBasClassVOs()[i]);
						}
						// The "S/" prefix marks success; on failure the string carries the message
						// from PubTools.dealException, which onPostExecute shows as a toast.
						str = "S/";
					}
				} catch (Exception e) {
					str = PubTools.dealException(e);
				}
				return str;
			};

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null && result.startsWith("S/")) {
					initLeftClassView();
				} else {
					ToastUtil.showToast(MallGoodsActivity.this, result);
				}
			};

		}.execute();
	}

	@Override
	public void onClick(View v) {
		// The title-more and confirm buttons both open the cart, and the save id is accepted but
		// ignored.
		if (v.getId() == R.id.img_title_more) {
			onBoTrolley();
		} else if (v.getId() == R.id.img_title_back) {
			onBoBack();
		} else if (v.getId() == R.id.save) {
		} else if (v.getId() == R.id.confirm) {
			onBoTrolley();
		} else if (v.getId() == R.id.selectlist) {
			onBoSelectList();
		} else if (v.getId() == R.id.search) {
			onBoSearch();
		}
	}

	/**
	 * 方法功能描述：选单表体显示
	 * 
	 */
	protected void onBoSelectList() {
		// Builds a popup listing what TrolleyMan currently reports as selected, drawn from the
		// shared cart rather than from the class lists.
		View materialView = LayoutInflater.from(getBaseContext()).inflate(R.layout.goods_selectlistview, null);
		LinnearListView llistview = (LinnearListView) materialView.findViewById(R.id.material_list);
		ArrayList<Serializable> materialList = new ArrayList<Serializable>();
		materialList.addAll(TrolleyMan.getAllSelectedMaterial());
		MaterialSelectListAdpator adpator = new MaterialSelectListAdpator(this.curmenuVO, this, materialList);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();
		View btn = findViewById(R.id.button);
		// 获取头部线形布局
		View headerview = findViewById(R.id.headerview);

		PopupWindow popupWindow = new PopupWindow(materialView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOnDismissListener(this);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// Width matches the cart bar, and height is half the bar's y; a bar at y=1600 gives height
		// 800 and a vertical offset of 1600-800=800 below the header anchor.
		popupWindow.setWidth((int) (btn.getWidth()));
		popupWindow.setHeight((int) ((btn.getY()) / 2));
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_bg_normal_white));
		// 显示弹窗，底部紧贴按钮上方
		popupWindow.showAsDropDown(headerview, 0, (int) (btn.getY()) - popupWindow.getHeight());
		// PopupWindow出现的时候，将背景调暗
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the activity behind the popup; onDismiss sets alpha back to 1, so the dismiss
		// listener registered above is what undoes this.
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
	}

	/**
	 * 方法功能描述： popupwindow消失时，恢复窗口透明度
	 */
	@Override
	public void onDismiss() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1f;
		getWindow().setAttributes(lp);
	}

	/**
	 * 方法功能描述：购物车。
	 * 
	 */
	protected void onBoTrolley() {
		// Request code 14 routes the result to onActivityResult: OK continues to onBoConfirm, and
		// cancel redraws the cached lists.
		Intent intent = new Intent(this, TrolleyActivity.class);
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		// Only a menu of level "F" also passes itself as menuVO, and other levels pass it only as
		// pmenuVO.
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		startActivityForResult(intent, 14, null);
	}

	public void onBoConfirm() {

		// Uses request code 18, whose OK result clears the cart and redraws every cached list.
		Intent intent = new Intent(this, ListMallActivity.class);
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		startActivityForResult(intent, 18);

	}

	/**
	 * 方法功能描述：搜索商品
	 * 
	 */
	public void onBoSearch() {
		// Shares request code 14 with the cart, so a search result is handled exactly like a cart
		// result.
		Intent intent = new Intent(this, MallGoodsSearchActivity.class);
		intent.putExtra("pmenucode", curmenuVO.getMenucode());
		intent.putExtra("pmenuname", curmenuVO.getMenuname());
		intent.putExtra("pmenuVO", curmenuVO);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", curmenuVO.getMenuname());
		if ("F".equals(curmenuVO.getLevel())) {
			intent.putExtra("menuVO", curmenuVO);
		}
		intent.putExtra("billstatus", -1);
		intent.putExtra("operatestatus", 1);
		startActivityForResult(intent, 14, null);
	}

	public void onBoBack() {
		// Goes through the overridden finish, which empties TrolleyMan before closing.
		this.finish();
	}

	/**
	 * 方法功能描述：构造左边分类树
	 */
	private void initLeftClassView() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.tab_fun1);
		// Only classes whose parent key BillTools.isNull reports as empty become left buttons;
		// children are built later per root.
		for (int i = 0; i < bclistVO.getBasClassVOs().length; i++) {
			if (!BillTools.isNull(bclistVO.getBasClassVOs()[i].getPk_parent()))
				continue;
			RadioButton rb = (RadioButton) LayoutInflater.from(getBaseContext()).inflate(R.layout.goodsclass_left_item, null);
			rb.setVisibility(View.VISIBLE);
			rb.setText(bclistVO.getBasClassVOs()[i].getName());
			// The tag carries the class key, which later selects children and keys the fetched
			// data.
			rb.setTag(bclistVO.getBasClassVOs()[i].getPk_basclass());
			rg.addView(rb);
		}

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				View tab = group.findViewById(checkedId);
				Object obj = tab.getTag();
				// 获取select点击的radiobutton的tag属性隐藏显示pk_basclass show为显示的id。
				if (topviewMap.get(checkedId) == null) {
					initTopClassView(obj.toString(), checkedId);
				} else {
					View view = topviewMap.get(checkedId);
					int flipperIndex = vf_topclass.indexOfChild(view);
					vf_topclass.setDisplayedChild(flipperIndex);
					RadioGroup rg = (RadioGroup) view.findViewById(R.id.tab_fun2);
					// Restores the material page of the child last checked on that root page; if
					// none is checked, vf_material keeps showing whatever it had.
					View rb = rg.findViewById(rg.getCheckedRadioButtonId());
					if (rb != null) {
						View materialView = materialviewMap.get(rb.getTag().toString());
						int mindex = vf_material.indexOfChild(materialView);
						vf_material.setDisplayedChild(mindex);
					}
				}
			}
		});
	}

	/**
	 * 非叶子节点的切换。
	 * 
	 * @param pk_basclass
	 * @param checkedId
	 *            tab.
	 */
	private void initTopClassView(String pk_basclass, int checkedId) {
		View topview = LayoutInflater.from(getBaseContext()).inflate(R.layout.activity_mall_goods_topclass, null);
		RadioGroup rg = (RadioGroup) topview.findViewById(R.id.tab_fun2);
		for (int i = 0; i < bclistVO.getBasClassVOs().length; i++) {
			// Keeps only direct children of the checked root, comparing keys by equals.
			if (!pk_basclass.equals(bclistVO.getBasClassVOs()[i].getPk_parent()))
				continue;
			RadioButton rb = (RadioButton) LayoutInflater.from(getBaseContext()).inflate(R.layout.goodsclass_top_item, null);
			rb.setVisibility(View.VISIBLE);
			rb.setText(bclistVO.getBasClassVOs()[i].getName());
			rb.setTag(bclistVO.getBasClassVOs()[i].getPk_basclass());
			rg.addView(rb);
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final RadioGroup group, int checkedId) {
				final Object obj = group.findViewById(checkedId).getTag();
				// 获取select点击的radiobutton的tag属性隐藏显示pk_basclass
				// show为显示的id。
				if (materialviewMap.containsKey(obj)) {
					View view = materialviewMap.get(obj.toString());
					int flipperIndex = vf_material.indexOfChild(view);
					vf_material.setDisplayedChild(flipperIndex);
				} else {
					// 获得显示区域。
					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void[] params) {
							try {
								// 获得物料分类节点。
								MBasClassVO mBasClassVO = bcvoMap.get(obj.toString());
								// Writes the current org into the shared class object before
								// sending it as the material query body.
								mBasClassVO.setPk_org(ClientEnvironment.getInstance().getPk_org());
								// 获得物料档案数组
								MaterialListVO mlistVO = (MaterialListVO) HttpClientUtil.post(mBasClassVO, "MATERIAL", "QUERY");
								if (mlistVO != null) {
									mlistvoMap.put(obj.toString(), mlistVO);
								}
							} catch (Exception e) {
								return PubTools.dealException(e);
							}
							// Returns the key inside the result so onPostExecute can recover it;
							// for example "S/1001".substring(2) gives "1001".
							return "S/" + obj;
						}

						protected void onPostExecute(String result) {

							if (result != null && result.startsWith("S/")) {
								String pk_basclass = result.substring(2);
								View view = constructMaterialView(pk_basclass);
								if (view != null) {
									// The view is added and cached together, so a later check of
									// this child finds it in materialviewMap.
									vf_material.addView(view);
									materialviewMap.put(pk_basclass, view);
									int flipperIndex = vf_material.indexOfChild(view);
									vf_material.setDisplayedChild(flipperIndex);
								}

							} else {
								ToastUtil.showToast(MallGoodsActivity.this, result);
							}
						};
					}.execute();

				}
			};
		});
		// Cached under the root button's id before the first child is checked, so returning to
		// this root reuses the page.
		this.topviewMap.put(checkedId, topview);
		this.vf_topclass.addView(topview);
		this.vf_topclass.setDisplayedChild(vf_topclass.indexOfChild(topview));
		// Checking the first child fires the listener set above, which loads its materials, so the
		// listener must be in place before this call.
		if (rg.getChildCount() > 0)
			((RadioButton) rg.getChildAt(0)).setChecked(true);
	}

	/**
	 * 
	 * @param pk_basclass
	 *            方法功能描述 :构造列表视图用来显示每一个分类的物料档案。
	 */
	protected View constructMaterialView(final String pk_basclass) {
		View materialView = LayoutInflater.from(getBaseContext()).inflate(R.layout.goods_listview, null);
		RecyclerView llistview = (RecyclerView) materialView.findViewById(R.id.material_list);
		llistview.setLayoutManager(new LinearLayoutManager(this));
		ArrayList<Serializable> materialList = new ArrayList<Serializable>();
		// Materials are converted by PubTools.changeToTrolleyMaterial before reaching the adapter,
		// which receives the cart-ready items.
		if (mlistvoMap.get(pk_basclass) != null)
			materialList.addAll(Arrays.asList(PubTools.changeToTrolleyMaterial(mlistvoMap.get(pk_basclass).getMaterialVOs())));
		MaterialListRecyclerAdpator adpator = new MaterialListRecyclerAdpator(this.curmenuVO, this, null, materialList);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();
		return materialView;
	}

	@Override
	public void finish() {
		// Every close, the back button included, empties the shared cart.
		TrolleyMan.clear();
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 14 && resultCode == RESULT_OK) {
			onBoConfirm();
		} else if (requestCode == 14 && resultCode == RESULT_CANCELED) {
			// Keys are copied to an array first; each cached list then gets its adapter notified
			// so it redraws from the current cart after returning from the cart or search.
			String[] keys = materialviewMap.keySet().toArray(new String[0]);
			View btnView = findViewById(R.id.button);
			TrolleyMan.setCardView(btnView);
			TrolleyMan.calcTotalMoney();
			for (int i = 0; i < keys.length; i++) {
				View materialView = materialviewMap.get(keys[i]);
				RecyclerView llistview = (RecyclerView) materialView.findViewById(R.id.material_list);
				llistview.setLayoutManager(new LinearLayoutManager(this));
				MaterialListRecyclerAdpator adpator = (MaterialListRecyclerAdpator) llistview.getAdapter();
				adpator.notifyDataSetChanged();
			}
		} else if (requestCode == 18 && resultCode == RESULT_OK) {
			// After the confirm screen returns OK the cart is emptied, the total is recomputed on
			// the bar, and every cached list is redrawn.
			TrolleyMan.clear();
			View btnView = findViewById(R.id.button);
			TrolleyMan.setCardView(btnView);
			TrolleyMan.calcTotalMoney();
			String[] keys = materialviewMap.keySet().toArray(new String[0]);
			for (int i = 0; i < keys.length; i++) {
				View materialView = materialviewMap.get(keys[i]);
				RecyclerView llistview = (RecyclerView) materialView.findViewById(R.id.material_list);
				llistview.setLayoutManager(new LinearLayoutManager(this));
				MaterialListRecyclerAdpator adpator = (MaterialListRecyclerAdpator) llistview.getAdapter();
				adpator.notifyDataSetChanged();
			}

		}
	}
}
