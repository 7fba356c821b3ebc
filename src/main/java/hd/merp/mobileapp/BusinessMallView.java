/*
 * Custom layout for a product's modules. It inflates mall_main and, in the background, posts
 * productVO as a MODULE QUERY. It then adds one text tab per returned module to the button bar.
 * Tapping a tab shows that module's content, which MallTabContentFactory creates on first use and
 * which is cached by menu code and held in a ViewFlipper. The header title follows the selected
 * tab.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.HeaderView;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.util.HashMap;

public class BusinessMallView extends LinearLayout implements View.OnClickListener {
	Dialog vPD = null;
	ViewFlipper tabcontent = null;
	LinearLayout buttonbar = null;
	MenuVO[] tabVOs = null;
	/**
	 * Cache keyed by menu code, so each content view is created and added to the flipper once, and
	 * tabs with the same code share one view.
	 */
	HashMap<String, View> moduleviewMap = new HashMap<String, View>();
	ERPTabContentFactory tabContentFactory = null;
	MenuVO productVO = null;
	private HeaderView headerView = null;

	/**
	 * When built from XML, productVO stays null, so the module query posts null.
	 */
	public BusinessMallView(Context context, AttributeSet attrs) {// inflate布局
		super(context, attrs);
		init();
	}

	public BusinessMallView(Context context, MenuVO productVO) {// 手动创建
		super(context);
		this.productVO = productVO;
		init();
	}

	// 初始化加载xml布局文件,执行自定义View的内容
	private void init() {
		// 将layout转为view对象
		addView(inflate(getContext(), R.layout.mall_main, null), new ViewGroup.LayoutParams(-1, -1));
		// These ids live in the inflated layout, so they resolve only after addView.
		buttonbar = (LinearLayout) findViewById(R.id.buttonbar);
		tabcontent = (ViewFlipper) findViewById(R.id.tabcontent);
		tabContentFactory = new MallTabContentFactory(getContext());
		try {
			setTopView(); // 初始化头部
			initModule(); // 加载子系统类型
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	// 加载子系统
	private void initModule() throws Exception {
		// The network call runs in doInBackground, and the tabs are built in onPostExecute on the
		// UI thread.
		new AsyncTask<Void, Void, MenuVO[]>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(getContext(), "", "正在加载模块列表", true, false);
			}

			@Override
			protected MenuVO[] doInBackground(Void... params) {
				MenuVO[] vos = null;
				try {
					MenuListVO vo = (MenuListVO) HttpClientUtil.post(productVO, "MODULE", "QUERY");
					vos = vo.getMenuVOs();
				} catch (Exception e) {
					// Failures are logged and null is returned, which triggers the failure toast.
					Log.e("co", e.toString());
				}
				return vos;
			}

			@Override
			protected void onPostExecute(MenuVO[] result) {
				super.onPostExecute(result);
				vPD.dismiss();
				if (result == null) {
					Toast.makeText(getContext(), "加载模块列表失败", Toast.LENGTH_SHORT).show();
				}
				// Called even when the result is null; initTabView then adds no tabs.
				initTabView(result);
			}
		}.execute();
	}

	protected void initTabView(MenuVO[] vos) {
		tabVOs = vos;
		// With null or no modules, tabVOs is still stored but no tab is selected.
		if (vos != null && vos.length > 0) {
			for (int i = 0; i < vos.length; i++) {
				MenuVO sysTypeVO = vos[i];
				TextView tabView = new TextView(getContext());
				tabView.setTextSize(15);
				tabView.setText(sysTypeVO.getMenuname());
				// Converts 50 dp to pixels for the device's screen density.
				tabView.setMinHeight(PubTools.dip2px(getContext(), 50));
				tabView.setPadding(10, 10, 20, 10);
				tabView.setGravity(Gravity.CENTER);
				tabView.setSingleLine();
				tabView.setOnClickListener(this);
				buttonbar.addView(tabView);
			}
			setCurrentTab(0);
		}
	}

	// 切换子系统
	private void setCurrentTab(int index) {
		getHeaderView().setTitle(tabVOs[index].getMenuname());
		if (!moduleviewMap.containsKey(tabVOs[index].getMenucode())) {
			// Content is created lazily, the first time a tab is selected.
			View tabView = tabContentFactory.createTabContent(tabVOs[index].getMenucode());
			tabcontent.addView(tabView);
			moduleviewMap.put(tabVOs[index].getMenucode(), tabView);
		}
		// The cached view's position in the flipper picks the child to show; this works because
		// each view was added only once.
		tabcontent.setDisplayedChild(tabcontent.indexOfChild(moduleviewMap.get(tabVOs[index].getMenucode())));
		// Every tab is restyled, so only the selected one shows the focused background and theme
		// colour.
		for (int i = 0; i < buttonbar.getChildCount(); i++) {
			if (i != index) {
				buttonbar.getChildAt(i).setBackgroundResource(R.drawable.shape_unfoucs_top);
				((TextView) buttonbar.getChildAt(i)).setTextColor(Color.BLACK);
			} else {
				buttonbar.getChildAt(i).setBackgroundResource(R.drawable.shape_foucs_top);
				((TextView) buttonbar.getChildAt(i)).setTextColor(getContext().getResources().getColor(R.color.theme_color));
			}
		}
	}

	// 按键点击事件监听
	@Override
	public void onClick(View v) {
		// Tabs were added in tabVOs order, so the child position of the tapped view is the module
		// index.
		int index = buttonbar.indexOfChild(v);
		setCurrentTab(index);
	}

	// 获取头部布局动态添加
	protected HeaderView getHeaderView() {
		// The header is looked up once and then reused.
		if (headerView == null) {
			headerView = (HeaderView) findViewById(R.id.top_title);
		}
		return headerView;
	}

	protected void setTopView() throws Exception {
		// Both header buttons get the same drawable for each state and click handlers that do
		// nothing.
		getHeaderView().setRightButton(new int[] {R.drawable.tran_top_btn, R.drawable.tran_top_btn}, getResources().getString(R.string.message),
				new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				}, R.color.white);
		getHeaderView().setLeftButton(new int[] {R.drawable.tran_top_btn, R.drawable.tran_top_btn}, getResources().getString(R.string.scan),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}, R.color.white);
	}
}
