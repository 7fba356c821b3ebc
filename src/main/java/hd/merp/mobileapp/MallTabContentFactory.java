/*
 * Maps mall tab tags to layouts, with the tags MALL01 to MALL04 getting their own layout and any
 * other tag getting the home page layout. The setCurrentTab method builds one ListView per product
 * menu code inside viewFlipper, caches it in productviewMap by menu code, and flips to it.
 */
package hd.merp.mobileapp;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import hd.merp.muap.R;
import hd.muap.ui.bill.ListView;
import hd.vo.muap.pub.MenuListVO;

import java.util.HashMap;

public class MallTabContentFactory extends ERPTabContentFactory {
	
	
	private MenuListVO productVO = null; 
	
	
	ViewFlipper viewFlipper = null ;
	
	HashMap<String,View> productviewMap = new HashMap<String, View>();

	 
	public MallTabContentFactory(Context context) {
		super(context);

	}

	/**
	 * Tag must not be null, since equals is called on it.
	 */
	protected int getViewID(String tag) {
		int id = 0 ; 
		if(tag.equals("MALL01"))
		{
			id = R.layout.mall_homepage;
		}
		else if(tag.equals("MALL02"))
		{
			id = R.layout.mall_order;
	
		}
		else if(tag.equals("MALL03"))
		{
			id = R.layout.mall_shopping;
		
		
		}
		else if(tag.equals("MALL04"))
		{
			id = R.layout.mall_my;
		}
		else
		{
			id = R.layout.mall_homepage;
		}
		return id;
	}

	@Override
	public void createTabModule(String tag, MenuListVO funcVOs,
			LinearLayout vlayout) {

	}
	
	
	/**
	 * Reads productVO's menu entry at index and uses viewFlipper, so both must be set and index in
	 * range.
	 */
	private void setCurrentTab(int index) {
		if(!productviewMap.containsKey(productVO.getMenuVOs()[index].getMenucode())){
			
			ListView tabView = new ListView(context);
			tabView.setMenuVO(productVO.getMenuVOs()[index]);
			tabView.setPmenucode("MALL03");
			tabView.setOperatestatus(3);
			tabView.setMaintable("Y");
			viewFlipper.addView(tabView);
			productviewMap.put(productVO.getMenuVOs()[index].getMenucode(), tabView);
			
			// The view is created after it is added to the flipper and the cache, so a repeat call
			// for the same code only flips.
			tabView.createView();
		}
		
		viewFlipper.setDisplayedChild((viewFlipper.indexOfChild(productviewMap.get(productVO.getMenuVOs()[index].getMenucode()))));

	}

}
