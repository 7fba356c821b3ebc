/*
 * Adapter for reference lists that binds each row map to TextViews and can narrow the shown rows
 * by text. data holds all rows and shown holds the current subset. setData resets both; the filter
 * builds a new subset on its worker thread and swaps it in on the UI thread before notifying.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 参照列表: 每行把 from 中各键的值显示到 to 中对应的 TextView. 过滤时保留任一显示值包含输入文字(不分大小写)的行.
 */
public class COSimpleAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private List<HashMap<String, String>> data;
	private List<HashMap<String, String>> shown;
	private int resource;
	private String[] from;
	private int[] to;
	private Filter filter;

	public COSimpleAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
		this.context = context;
		this.resource = resource;
		this.from = from;
		this.to = to;
		setData(data);
	}

	public void setData(List<HashMap<String, String>> data) {
		// A null list becomes empty. setData does not notify the view, so callers refresh it
		// themselves.
		this.data = data == null ? new ArrayList<HashMap<String, String>>() : data;
		this.shown = this.data;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, resource, null);
		}
		HashMap<String, String> row = shown.get(position);
		// The length of to drives the loop, so from needs at least as many keys as to has ids; a
		// key missing from the row shows empty text.
		for (int i = 0; i < to.length; i++) {
			((TextView) convertView.findViewById(to[i])).setText(row.get(from[i]));
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<HashMap<String, String>> list = data;
					// A null or empty constraint restores all rows. Example: typing ab keeps a row
					// whose name is ABC.
					if (constraint != null && constraint.length() > 0) {
						String s = constraint.toString().toLowerCase();
						list = new ArrayList<HashMap<String, String>>();
						for (HashMap<String, String> row : data) {
							for (String key : from) {
								String v = row.get(key);
								if (v != null && v.toLowerCase().contains(s)) {
									list.add(row);
									// Stops at the first matching key so each row is added once.
									break;
								}
							}
						}
					}
					FilterResults results = new FilterResults();
					results.values = list;
					results.count = list.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Only shown is replaced; filtering never changes data.
					shown = (List<HashMap<String, String>>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
