/*
 * Supplies Gallery cells for a list of image paths. Paths containing ICoConstant.imgUrlPath load
 * through FinalBitmap, showing the logo until they arrive; other paths are sized by
 * PubTools.setImgSize.
 */
package hd.muap.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import hd.itf.muap.pub.ICoConstant;
import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class GalleryImageAdapter extends BaseAdapter { 
	/**
	 * The constructor replaces this empty list with the caller's list and keeps that reference, so
	 * the caller's later changes show after a refresh.
	 */
	private List<String> imgLists = new ArrayList<String>();
	private Context context;
    private FinalBitmap fb;

    public GalleryImageAdapter(List<String> imgLists,Context context) { 
    	this.imgLists = imgLists;
        this.context = context;  
        fb = FinalBitmap.create(context);//初始化FinalBitmap模块  
		fb.configLoadingImage(R.drawable.logo);  
    }   
    
    @Override 
    public int getCount() { 
        return imgLists.size(); 
    } 
  
    @Override 
    public Object getItem(int position) { 
        return imgLists.get(position); 
    } 
  
    @Override 
    public long getItemId(int position) { 
        // Item ids are positions, so they are not stable across list changes.
        return position; 
    } 
  
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) { 
    	ImageView iv;  
        // Only new views get layout params and scaling; recycled views keep the ones set when they
        // were created.
        if(convertView==null){ 
            iv = new ImageView(context);  
            int w = PubTools.dip2px(context, 100.0F); 
            iv.setLayoutParams(new Gallery.LayoutParams(w,w));  
            iv.setScaleType(ImageView.ScaleType.FIT_XY);//填充满整个图片区域  
        }else{  
            iv = (ImageView) convertView;  
        } 
        String imgPath = imgLists.get(position);
        // Remote paths are handed to FinalBitmap, while every other path gets a bitmap of the same
        // 100 dp square size.
        if(imgPath.contains(ICoConstant.imgUrlPath)){
        	fb.display(iv, imgPath); 
        }else{
        	int w = PubTools.dip2px(context, 100.0F);  
        	iv.setImageBitmap(PubTools.setImgSize(context,imgPath,w,w));
        }
        
        return iv;
    }
 
}
