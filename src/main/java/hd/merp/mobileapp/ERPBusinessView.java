/*
 * Shows one product's modules as tabs: a bar of buttons in buttonbar and a ViewFlipper that shows
 * one module's content at a time. init inflates main and sets the theme image from a stored file.
 * A background task then fetches the module list over HTTP while a progress dialog is shown.
 * initTabView builds one button per module and selects the first one. Clicking a button selects
 * its tab. Content views are created by ERPTabContentFactory on the first selection and kept in
 * moduleviewMap by menu code.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.util.HashMap;

public class ERPBusinessView extends LinearLayout implements View.OnClickListener{
	
	Dialog vPD = null;
	ViewFlipper tabcontent = null; //产品菜单子节点容器
	LinearLayout buttonbar = null; //模块列表按钮容器
	MenuVO[] tabVOs = null;//模块节点VO列表
	HashMap<String,View> moduleviewMap = new HashMap<String,View>();//tabview列表
	ERPTabContentFactory tabContentFactory = null;
	
	MenuVO productVO = null;//产品菜单节点VO
	
	public ERPBusinessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * When productVO is null, init stops after finding the bar and the flipper.
	 */
	public ERPBusinessView(Context context, MenuVO vo) {
		super(context);
		productVO = vo;
		init();
	}
	
	private void init(){
		addView(inflate(getContext(),R.layout.main, null) , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		buttonbar = (LinearLayout) findViewById(R.id.buttonbar);
		tabcontent = (ViewFlipper) findViewById(R.id.tabcontent);
		if(productVO==null){
			return;
		}
		
		// The image is read through PubTools.getDrawable from "download" under the name
		// "<menucode>_TH.png". A null result hides the view; an exception leaves it unchanged.
		ImageView producttheme = (ImageView) findViewById(R.id.producttheme);
		String filename = productVO.getMenucode()+"_TH.png";
		Drawable image;
		try {
			image = PubTools.getDrawable(getContext(), "download", filename);
			if(image!=null){
				producttheme.setBackgroundDrawable(image);
			}else{
				producttheme.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The factory must exist before initModule, because the first selection in onPostExecute
		// creates content through it.
		tabContentFactory = new ERPTabContentFactory(getContext());
		try {
			initModule();	
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
	}	
	
	private void initModule() throws Exception{
		new AsyncTask<Void,Void,MenuVO[]>(){
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A modal progress dialog is kept in vPD so that onPostExecute can dismiss it.
				vPD = PubTools.show(getContext(), "", "\u6b63\u5728\u52a0\u8f7d\u6a21\u5757\u5217\u8868", true, false);
			}

			@Override
			protected MenuVO[] doInBackground(Void... params) {
				MenuVO[] vos = null;
				try {
					// This view does not look in the cache; it posts the query on every build. If
					// the post returns null, getMenuVOs throws, the exception is logged, and null
					// is returned.
					MenuListVO vo = (MenuListVO)HttpClientUtil.post(productVO, "MODULE", "QUERY");
					vos = vo.getMenuVOs();
				} catch (Exception e) {
					Log.e("co", e.toString());
				}
				return vos;
			}

			@Override
			protected void onPostExecute(MenuVO[] result) {
				super.onPostExecute(result);
			    // The dialog is dismissed before any toast, whether or not loading succeeded.
			    vPD.dismiss();
			    if (result == null) {
			    	Toast.makeText(getContext(), "加载模块列表失败", Toast.LENGTH_SHORT).show();
			    }
			    initTabView(result);
			}
			
		}.execute();
	}
	
	/**
	 * Buttons are added in array order, so a button's child index in buttonbar equals its index in
	 * tabVOs. onClick depends on this.
	 */
	protected void initTabView(MenuVO[] vos) {
		tabVOs = vos;
		if(tabVOs!=null&&tabVOs.length>0){
			for(int i=0;i<tabVOs.length;i++){	
				MenuVO sysTypeVO = tabVOs[i];
				TextView tabView = new TextView(getContext());
				tabView.setTextSize(15);
				tabView.setText(sysTypeVO.getMenuname());
				tabView.setMinHeight(PubTools.dip2px(getContext(), 50));
				tabView.setPadding(10, 10, 20 , 10);
				tabView.setGravity(Gravity.CENTER);
				tabView.setSingleLine();
				tabView.setOnClickListener(this);
				buttonbar.addView(tabView);
			}
			// With a single module there is nothing to switch between, so the bar is hidden.
			if(tabVOs.length==1){//如果只有一个模块，则不显示底部栏
				buttonbar.setVisibility(View.GONE);
			}else{
				buttonbar.setVisibility(View.VISIBLE);
			}
			// Only module 0's content is built now; the others are built the first time they are
			// clicked.
			setCurrentTab(0);
		}
	}
    
	@SuppressWarnings("deprecation")
	private void setCurrentTab(final int index) {
		// Content is created only on the first selection and reused after that.
		if(!moduleviewMap.containsKey(tabVOs[index].getMenucode())){
			final View tabView = tabContentFactory.createTabContent(tabVOs[index].getMenucode());
			tabcontent.addView(tabView);
			moduleviewMap.put(tabVOs[index].getMenucode(), tabView);
		}
		// The flipper's children follow the order in which they were created, not tab order. For
		// example, clicking tabs 0, 2, 1 gives children [0, 2, 1], so tab 1 is child 2. For that
		// reason the child index is looked up from the cached view.
		tabcontent.setDisplayedChild(tabcontent.indexOfChild(moduleviewMap.get(tabVOs[index].getMenucode())));
		// Every button is restyled: the selected one gets the focus drawable and the theme color,
		// and the rest get the unfocused drawable and black text.
		for(int i=0;i<buttonbar.getChildCount();i++){
			if(i!=index){
				buttonbar.getChildAt(i).setBackgroundResource(R.drawable.shape_unfoucs_bottom);
				((TextView)buttonbar.getChildAt(i)).setTextColor(Color.BLACK);
			}else{
				buttonbar.getChildAt(i).setBackgroundResource(R.drawable.shape_foucs_bottom);
				((TextView)buttonbar.getChildAt(i)).setTextColor(getContext().getResources().getColor(R.color.theme_color));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The clicked view's position in the bar gives the module index.
		int index = buttonbar.indexOfChild(v);
		setCurrentTab(index);
	}
}
