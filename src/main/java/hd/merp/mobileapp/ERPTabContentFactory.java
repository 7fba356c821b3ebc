/*
 * Builds the content view for a menu code: an empty vertical layout that a background task later
 * fills with a grid of function entries. The list comes from the cache or from an HTTP "FUNC" or
 * "MENU" query. A tap on an item is dispatched by its uistyle and level: it opens a web or app
 * activity, opens a URI, or shows a popup submenu whose content comes from createTabContent again.
 * The popup dims the activity window, and onDismiss restores it. The popupWindow field holds the
 * most recent popup.
 */
package hd.merp.mobileapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

public class ERPTabContentFactory implements TabHost.TabContentFactory, PopupWindow.OnDismissListener, View.OnClickListener {
	/**
	 * The context is cast to MainActivity when starting activities and showing popups, so it has
	 * to be that activity.
	 */
	public ERPTabContentFactory(Context context){
		super();
		this.context = context;
	}

	Context context = null;
	Dialog vPD = null;
	PopupWindow popupWindow = null;
	/**
	 * Returns at once with no children. The grid is added when the background load finishes, so
	 * the caller can place the view in its layout before the data arrives.
	 */
	public View createTabContent(final String tag) {
		LinearLayout vlayout = new LinearLayout(context);
		vlayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams vlayoutparams = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT);
		vlayout.setLayoutParams(vlayoutparams);
		initTabModule(tag, vlayout);
		return vlayout;
	}
	
	/**
	 * Throws ClassCastException if the context is not a MainActivity.
	 */
	public MainActivity getMainActivity(){
		return (MainActivity) context;
	}
	
	public Context getContext(){
		return context;
	}
	
	public void initTabModule(final String tag,final LinearLayout vlayout){
		new AsyncTask<Void,Void,Object>(){
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(ClientEnvironment.getInstance().isOffline()){
				}
			}

			@Override
			protected Object doInBackground(Void... params) {
				// The cache is checked first. On a miss, a level "C" node is queried with "FUNC"
				// and stored through putFunc; any other node is queried with "MENU" and not
				// stored.
				MenuListVO vo = PubTools.getMenuListVO(tag);
				MenuVO tabVO = PubTools.getMenuVO(tag);
				try {
					if(vo==null){
						if(tabVO!=null&&"C".equals(tabVO.getLevel())){
							MenuVO productVO = new MenuVO();
							productVO.setMenucode(tag);
							vo = (MenuListVO)HttpClientUtil.post(productVO, "FUNC", "QUERY");
							PubTools.putFunc(tag, vo);
						}else{
							MenuVO productVO = new MenuVO();
							productVO.setMenucode(tag);
							vo = (MenuListVO)HttpClientUtil.post(productVO, "MENU", "QUERY");
						}
					}
					return vo;
				} catch (Exception e) {
					Log.e("co", PubTools.dealException(e));
					String s= PubTools.dealException(e);
					// A failure returns the error text as a String, so onPostExecute tells success
					// from failure by the result's type.
					return s;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if(vPD!= null){
					vPD.dismiss();
				}
				// Any result that is not a MenuListVO, null included, goes to the toast branch,
				// and no grid is added.
				if(result!=null&&result instanceof MenuListVO){
					createTabModule(tag, (MenuListVO)result, vlayout);
				}else{
					ToastUtil.showToast(context, BillTools.getString(result));
				}
			}
			
		}.execute();
	}
	
	/**
	 * 创建模块组件
	 */
	
	public void createTabModule(final String tag,MenuListVO funcVOs,final LinearLayout vlayout){
		// The grid is appended to the layout that createTabContent already returned.
		View view = View.inflate(getContext(), R.layout.modules, null);
		GridView gview = (GridView) view.findViewById(R.id.homepage_gridview);
		HomePageAdapter adapter = new HomePageAdapter(funcVOs,getContext());
		gview.setAdapter(adapter);
		vlayout.addView(view);
		gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MenuVO vo = (MenuVO)parent.getAdapter().getItem(position);
				if(vo!=null){
					// Checks run in this order: a "WEB" prefix, then an "APP-" prefix, then the
					// node's level. A null uistyle falls through to the level check.
					if(vo.getUistyle()!=null&&vo.getUistyle().startsWith("WEB")){
						try {
							Intent intent = getIntent(vo);
							getMainActivity().startActivityForResult(intent, 0);
						}catch(Exception e){
							ToastUtil.showToast(getContext(), PubTools.dealException(e));
						}
					}else if(vo.getUistyle()!=null&&vo.getUistyle().startsWith("APP-")){
						// For example, "APP-IOS-x#ANDROID-hd.merp.Foo" becomes
						// "IOS-x#ANDROID-hd.merp.Foo" and splits into ["IOS-x",
						// "ANDROID-hd.merp.Foo"]. Only the first "ANDROID-" segment is used, which
						// gives "hd.merp.Foo". With no such segment the tap does nothing.
						String[] url_split = vo.getUistyle().substring(4).split("#");
						for(int p=0;p<url_split.length;p=p+1){
							if(url_split[p].startsWith("ANDROID-")){
								String classname = url_split[p].substring(8);
								try {
									// A name starting with "hd.merp" is launched as an explicit
									// activity with getIntent's extras. Any other value is parsed
									// as a URI and opened with ACTION_VIEW in a new task.
									if(classname.startsWith("hd.merp")){
										Intent intent = getIntent(vo);
										intent.setClassName(getContext(), classname);
										getMainActivity().startActivityForResult(intent, 0);
									}else{
										Uri u = Uri.parse(classname);
										Intent intent = new Intent(Intent.ACTION_VIEW,u);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getMainActivity().startActivityForResult(intent, 0);
									}
								} catch (Exception e) {
									ToastUtil.showToast(getContext(), PubTools.dealException(e));
								}
								break;
							}
						}
					}else{
						// A level "C" node opens a popup. Its content is built through
						// createTabContent, so "C" entries inside it can open further popups.
						if("C".equals(vo.getLevel())){
							showDialogMenu(vo);
						}else{
							try {
								Intent intent = getIntent(vo);
								getMainActivity().startActivityForResult(intent, 0);
							} catch (Exception e) {
								ToastUtil.showToast(getContext(), PubTools.dealException(e));
							}
						}
					}
				}
			}
		});
	}
	
	protected void showDialogMenu(final MenuVO menuVO) {
		View view = createTabContent(menuVO.getMenucode());
		View popview = View.inflate(getContext(), R.layout.popumenu, null);
		ScrollView scrollView = (ScrollView)popview.findViewById(R.id.scrollview);
		scrollView.addView(view);
		TextView titleView = (TextView)popview.findViewById(R.id.title);
		titleView.setText(menuVO.getMenuname());
		titleView.setGravity(Gravity.CENTER);
		titleView.getPaint().setFakeBoldText(true);
		titleView.setTextSize(18);
		titleView.setPadding(5, 5, 5, 5);
		((TextView)popview.findViewById(R.id.close)).setOnClickListener(this);
		WindowManager m = getMainActivity().getWindowManager();
	    Display d = m.getDefaultDisplay();  //为获取屏幕宽、高  
		// The popup is as wide as the display and 0.618 of its height; for example, a height of
		// 1920 gives (int)1186.56 = 1186.
		popupWindow = new PopupWindow(popview,
			d.getWidth(),
			(int)(d.getHeight()*0.618));
		popupWindow.setOnDismissListener(this);
		// The close button's tag holds this popup, so onClick closes the right one even after the
		// popupWindow field has been replaced by a later popup.
		popview.findViewById(R.id.close).setTag(popupWindow);
		popupWindow.setOutsideTouchable(true);
	    popupWindow.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.item_bg_normal_white));    
		// The popup is anchored through the activity's productbar view, which must exist in the
		// current layout.
		popupWindow.showAtLocation((View) getMainActivity().findViewById(R.id.productbar),Gravity.BOTTOM,0,0);
		WindowManager.LayoutParams lp = getMainActivity().getWindow().getAttributes();  
		// The window is dimmed to alpha 0.7 while the popup is open; onDismiss sets it back to 1.
		lp.alpha = 0.7f;  
		getMainActivity().getWindow().setAttributes(lp);            
	}  
	
	@Override
	public void onDismiss() {
		WindowManager.LayoutParams lp = getMainActivity().getWindow().getAttributes();  
		lp.alpha = 1f;  
		getMainActivity().getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.close){
			// The tag is used when it holds a PopupWindow; otherwise the popup in the field is
			// used.
			PopupWindow w = v.getTag() instanceof PopupWindow ? (PopupWindow)v.getTag() : popupWindow;
			if(w!=null){
				w.dismiss();
			}
		}
	}
	
	/**
	 * The target class comes from PubTools.getIntentClass. The menu code, name and VO are always
	 * added, with "maintable" set to "Y".
	 */
	protected Intent getIntent(MenuVO vo){
		Intent intent = new Intent(getContext(), PubTools.getIntentClass(vo, null));
		intent.putExtra("pmenucode", vo.getMenucode());
		intent.putExtra("pmenuname", vo.getMenuname());
		intent.putExtra("pmenuVO", vo);
		intent.putExtra("maintable", "Y");
		intent.putExtra("title", vo.getMenuname());
		// The "menuVO" extra is added only for level "F" nodes.
		if("F".equals(vo.getLevel())){
			intent.putExtra("menuVO", vo);
		}
		// For this menu code, billstatus -1 and operatestatus 1 are also added.
		if(vo.getMenucode().equals("020103")){
			intent.putExtra("billstatus", -1);
			intent.putExtra("operatestatus", 1);
		}
		// A bill type starting with "WK_" adds FROM=MSG.
		if(vo.getPk_billtype()!=null&&vo.getPk_billtype().startsWith("WK_")){
			intent.putExtra("FROM", "MSG");
		}
		return intent;
	}
}
