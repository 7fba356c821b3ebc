/*
 * Shows one product's modules as a single scrolling list, with each module's title above its
 * content. It inflates main_plan and starts a Glide load of the product's theme image from the
 * server. A background task then fetches the module list, taking it from the cache first and
 * otherwise over HTTP, and also loads and caches each module's menu list. On the UI thread it
 * adds, for each module, a header TextView and the content view built by ERPTabContentFactory to
 * planlist. moduleviewMap keys those content views by menu code, so each code gets only one.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import hd.merp.muap.R;
import hd.muap.pub.tools.HalfType;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.util.HashMap;

public class ERPBusinessPlanView extends LinearLayout implements View.OnClickListener{
	
	Dialog vPD = null;
	LinearLayout planlist = null; //模块列表按钮容器
	MenuVO[] tabVOs = null;//模块节点VO列表
	/**
	 * Keyed by module menu code. If tabVOs holds a code twice, the second header is still added
	 * but no second content view is created for it.
	 */
	HashMap<String,View> moduleviewMap = new HashMap<String,View>();//tabview列表
	ERPTabContentFactory tabContentFactory = null;
	
	MenuVO productVO = null;//产品菜单节点VO
	ImageView producttheme = null;//主题图片
	/**
	 * This constructor leaves productVO null, so init stops after finding the views and loads
	 * neither the image nor the modules.
	 */
	public ERPBusinessPlanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	public ERPBusinessPlanView(Context context, MenuVO vo) {
		super(context);
		productVO = vo;
		init();
	}
	
	private void init(){
		// The inflated layout has to be attached before the findViewById calls below, because they
		// search this view's children.
		addView(inflate(getContext(),R.layout.main_plan, null) , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		planlist = (LinearLayout) findViewById(R.id.plan_list);
		
		producttheme = (ImageView) findViewById(R.id.producttheme);
		if(productVO==null){
			return;
		}
		// The name comes from the menu code, e.g. code "01" gives "01_TH.png", which is fetched
		// from the server's /appimg/ path.
		String filename = productVO.getMenucode()+"_TH.png";
		SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
		    @Override
		    public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
		    	// When a bitmap arrives, its corners are rounded with radius 10 on all four sides
		    	// and it is set as the background.
		    	if(bitmap==null){
		    		producttheme.setVisibility(View.GONE);
		    	}else{
		    		producttheme.setVisibility(View.VISIBLE);
		    		Bitmap roundBitmap = PubTools.getRoundCornerImage(bitmap, 10, HalfType.ALL);
		    		Drawable image = new BitmapDrawable(getResources(), roundBitmap);
		    		producttheme.setBackgroundDrawable(image);
		    	}
		    }
		};
		
		// The image stays hidden until Glide delivers a bitmap, so a failed load shows no empty
		// frame.
		producttheme.setVisibility(View.GONE);
		String urlString_TH = ClientEnvironment.getInstance().getUrl()+"/appimg/"+ filename;
		// DiskCacheStrategy.NONE keeps the image out of Glide's disk cache, so it is downloaded
		// again each time this view is built.
		Glide.with(getContext()).load(urlString_TH).asBitmap().diskCacheStrategy( DiskCacheStrategy.NONE ).into(target);
		
		// The factory must exist before initModule runs, because onPostExecute reaches
		// setCurrentTab, which uses it.
		tabContentFactory = new ERPTabContentFactory(getContext());
		try {
			initModule();	
		} catch (Exception e) {
			Toast.makeText(getContext(), PubTools.dealException(e),Toast.LENGTH_SHORT).show();
		}
	}	
	
	/**
	 * The network work runs in doInBackground, off the UI thread. The catch in init only sees
	 * errors thrown while starting the task; failures in the background are logged and yield null
	 * or a partial result.
	 */
	private void initModule() throws Exception{
		new AsyncTask<Void,Void,MenuVO[]>(){
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected MenuVO[] doInBackground(Void... params) {
				MenuVO[] vos = null;
				try {
					// The cached module list is tried first. A list fetched with "MODULE"/"QUERY"
					// is not stored back here.
					MenuListVO vo = PubTools.getModuleListVO(productVO.getMenucode());
					if(vo==null){
						vo = (MenuListVO)HttpClientUtil.post(productVO, "MODULE", "QUERY");
					}
					vos = vo.getMenuVOs();
					if(vos!=null){
						for(int i=0;i<vos.length;i++){
							// Loading each module's menu list here means the factory's later
							// PubTools.getMenuListVO lookup for the same code finds it in the
							// cache.
							MenuListVO vo1 = PubTools.getMenuListVO(vos[i].getMenucode());
							if(vo1==null){
								vo1 = (MenuListVO)HttpClientUtil.post(vos[i], "MENU", "QUERY");
								PubTools.putModule(vos[i].getMenucode(), vo1);
							}
						}
					}
				} catch (Exception e) {
					// An exception stops the loop part way, but vos may already be set, so the
					// modules are still shown.
					Log.e("co", e.toString());
				}
				return vos;
			}

			@Override
			protected void onPostExecute(MenuVO[] result) {
				super.onPostExecute(result);
				// After the toast, initTabView still runs; it does nothing when given null.
				if (result == null) {
					Toast.makeText(getContext(), "加载模块列表失败", Toast.LENGTH_SHORT).show();
				}
				initTabView(result);
			}
			
		}.execute();
	}
	
	/**
	 * Children are appended in the order header0, content0, divider, header1, content1, and so on,
	 * so each module's content sits right under its title.
	 */
	protected void initTabView(MenuVO[] vos) {
		tabVOs = vos;
		if(tabVOs!=null&&tabVOs.length>0){
			for(int i=0;i<tabVOs.length;i++){	
				MenuVO sysTypeVO = tabVOs[i];
				TextView tabView = new TextView(getContext());
				tabView.setTextSize(16);
				tabView.getPaint().setFakeBoldText(true);
				tabView.setText(sysTypeVO.getMenuname());
				tabView.setMinHeight(PubTools.dip2px(getContext(), 50));
				tabView.setPadding(20, 30, 20 ,0);
				tabView.setBackgroundColor(getResources().getColor(R.color.white));
				tabView.setSingleLine();
				tabView.setOnClickListener(this);

				// In offline mode the headers are drawn grey.
				if(ClientEnvironment.getInstance().isOffline()){
					tabView.setTextColor(Color.GRAY);
				}
				
				if(i>0){
					TextView splitline = new TextView(getContext());
					splitline.setMaxHeight(1);
					splitline.setMinHeight(1);
					splitline.setBackgroundColor(getResources().getColor(R.color.split_line_color));
					planlist.addView(splitline);
				}
				planlist.addView(tabView);
				// This only creates the content view and appends it; nothing is selected or
				// hidden.
				setCurrentTab(i);
			}
		}
	}
    
	private void setCurrentTab(final int index) {
		if(!moduleviewMap.containsKey(tabVOs[index].getMenucode())){
			final View tabView = tabContentFactory.createTabContent(tabVOs[index].getMenucode());
			planlist.addView(tabView);
			moduleviewMap.put(tabVOs[index].getMenucode(), tabView);
		}
	}

	@Override
	public void onClick(View v) {
	}
}
