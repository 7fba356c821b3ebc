/*
 * LinearLayout that shows every adapter row as a child view, with no scrolling or recycling. It
 * rebuilds its children only when the adapter reports a data change, so nothing appears after
 * setAdapter until the adapter calls notifyDataSetChanged.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class LinnearListView extends LinearLayout {
	private ListAdapter adapter;
	DataSetObserver mDataSetObserver =null;
	public LinnearListView(Context context) {
		super(context);
		
	}
	public LinnearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	public LinnearListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	public ListAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(ListAdapter adapter) {
		// The observer is moved off the old adapter so that adapter stops rebuilding this view.
		// The new adapter must be non-null, since it is registered without a check.
		if(this.adapter!=null&&this.mDataSetObserver!=null){
			this.adapter.unregisterDataSetObserver(mDataSetObserver);
		}
		this.adapter = adapter;
		this.mDataSetObserver = new LinnearListDataSetObserver(this);
		this.adapter.registerDataSetObserver(mDataSetObserver);
	}
	class LinnearListDataSetObserver extends DataSetObserver{
		LinnearListView listView =null;
		public LinnearListDataSetObserver(LinnearListView linnearListView){
			this.listView =linnearListView;
		}
		@Override
		public void onChanged() {
			super.onChanged();
			// Each change removes all children and calls getView with a null convertView, so every
			// row view is created anew.
			listView.removeAllViews();
			int count = getAdapter().getCount();
				for(int i=0;i<count;i++){
					final View view = LinnearListView.this.getAdapter().getView(i, null, listView);
					listView.addView(view);
				}
		}
		
	}
}
