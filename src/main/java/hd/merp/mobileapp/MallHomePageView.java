/*
 * Builds a product home page with a theme image and a material list. The image is fetched with
 * Glide from the server's appimg folder, named after the product's menu code, and is shown with
 * rounded corners only once a bitmap arrives. The materials for the current org are queried on an
 * AsyncTask and cached in mlistvoMap under that org's pk. The task returns the marker "S/" on
 * success, which leads to initMaterialView; otherwise the returned text is shown as a toast.
 */
package hd.merp.mobileapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import hd.merp.muap.R;
import hd.muap.pub.adapter.MaterialListAdpator;
import hd.muap.pub.tools.HalfType;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.LinnearListView;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MaterialListVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MallHomePageView extends LinearLayout {
	
	
	
	MenuVO productVO = null ; 
	ImageView producttheme = null;
	
	/**
	 * Holds a single material list per org pk; a later query for the same org replaces the earlier
	 * entry.
	 */
	private HashMap<String , MaterialListVO > mlistvoMap = new HashMap<String,MaterialListVO>();
    
	public MallHomePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MallHomePageView(Context context) {
		super(context);
	}
	
	public MallHomePageView(Context context, MenuVO productVO)
	{
		super(context);
		this.productVO = productVO ; 
		init();
	}
    
    private void init()
    {
		View view = inflate(getContext(), R.layout.mall_homepage , null);
		this.addView(view , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		//显示产品主题图片
		producttheme = (ImageView)view.findViewById(R.id.producttheme);
		// For a menu code P01 the name becomes P01_TH.png.
		String filename = productVO.getMenucode()+"_TH.png";
		
		SimpleTarget target = new SimpleTarget<Bitmap>(){

			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
				 if(bitmap == null)
				 {
					 producttheme.setVisibility(View.GONE);
				 }
				 else
				 {
				 	 producttheme.setVisibility(View.VISIBLE);
					 //设置圆角
					 int rad = 10 ; //圆角
					 // Radius 10 with HalfType.ALL rounds every corner before the bitmap is set as
					 // the view's background.
					 HalfType halftype = HalfType.ALL ;
					 bitmap = PubTools.getRoundCornerImage(bitmap, rad,halftype);
					 Drawable image = new BitmapDrawable(MallHomePageView.this.getResources(),bitmap);
					 producttheme.setBackgroundDrawable(image);
				 }
			}
		};  
		// Stays hidden until Glide delivers a bitmap, so a failed load leaves no image area.
		producttheme.setVisibility(View.GONE);
		String urlString_TH = ClientEnvironment.getInstance().getUrl() + "/appimg/" + filename;
		// DiskCacheStrategy.NONE keeps the image out of Glide's disk cache.
		Glide.with(getContext()).load(urlString_TH).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(target);
		
		initData();
    }

    protected void initData() {
		AsyncTask<Void, Void, String> asyntask = new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				String s ;
				try
				{
					ConditionAggVO conAggVO = new ConditionAggVO();
					ConditionVO conVO = new ConditionVO();
					conVO.setField("pk_org");
					conVO.setOperate("=");
					conVO.setValue( ClientEnvironment.getInstance().getPk_org());
					conAggVO.setConditionVOs(new ConditionVO[]{conVO});
					// A null result is not stored, yet "S/" is still returned, so initMaterialView
					// finds no entry and leaves the list empty.
					MaterialListVO mlistVO = (MaterialListVO)HttpClientUtil.post(conAggVO, "MATERIAL", "QUERY");
					if(mlistVO != null)
					{
                       mlistvoMap.put(ClientEnvironment.getInstance().getPk_org(),mlistVO);
					}
					s =  "S/";
				}catch(Exception ex)
				{
					// The text from dealException becomes the toast message in onPostExecute.
					s = PubTools.dealException(ex);
				}
				return s ;
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				if(s!=null&&s.startsWith("S/"))
				{
					initMaterialView();
				}
				else
				{
					ToastUtil.showToast(getContext(), s);
				}
			}};
			asyntask.execute();
	}

	protected void initMaterialView() {
		
		LinnearListView  llistview = (LinnearListView)findViewById(R.id.material_list);
		MaterialListAdpator adpator = null; 
		ArrayList<Serializable> materialList = new ArrayList<Serializable> ();
		// The org pk is read again here; if it changed since the query, the lookup is null and the
		// method returns.
		MaterialListVO mlistVO = mlistvoMap.get(ClientEnvironment.getInstance().getPk_org());
		if(mlistVO == null)
		{
			return;
		}
		// Copies the material array into a list of Serializable items for the adaptor, which also
		// receives productVO.
		materialList.addAll(Arrays.asList(mlistVO.getMaterialVOs()));
		adpator = new MaterialListAdpator(productVO , this.getContext() , materialList);
		llistview.setAdapter(adpator);
		adpator.notifyDataSetChanged();
	}

}
