/*
 * Pages through a list of views the caller builds. instantiateItem attaches the view for a
 * position and returns that same view as the page key, isViewFromObject compares keys by identity,
 * and destroyItem detaches the view again.
 */
package hd.merp.mobileapp.adaptor;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 按给定的页面视图翻页, getItem 返回该页的视图.
 */
public class FpyzPagerAdapter extends PagerAdapter {

	private ArrayList<View> views;

	public FpyzPagerAdapter(ArrayList<View> views) {
		// The caller's list is stored as given, so later changes to it are seen by getCount and
		// getItem.
		this.views = views;
	}

	public View getItem(int position) {
		return views.get(position);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Android throws if a view with a parent is added, so the view must be detached before it
		// is instantiated again.
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
