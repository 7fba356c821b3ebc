/*
 * Adapts a list of AttachmentVO to rows of two TextViews, with the file name on top and a gray
 * info line below.
 */
package hd.muap.pub.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import hd.vo.muap.pub.AttachmentVO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 附件列表: 每行是一个 AttachmentVO, 显示文件名, 下面一行是"文件夹"或大小和修改时间.
 */
public class FileAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Serializable> list;

	public FileAdapter(Context context, ArrayList<Serializable> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is expected to be one built below, with its two TextViews at children 0
		// and 1.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(20, 15, 20, 15);
			row.addView(new TextView(context));
			TextView info = new TextView(context);
			info.setTextColor(Color.GRAY);
			row.addView(info);
		}
		// Items must be AttachmentVO, or the cast throws. A null isdirectory counts as a file. The
		// info line is the size, then " B  ", then the modify date, so 2048 and date D give "2048
		// B  D", and with neither set it is empty.
		AttachmentVO vo = (AttachmentVO) list.get(position);
		((TextView) row.getChildAt(0)).setText(vo.getFilename());
		((TextView) row.getChildAt(1)).setText(Boolean.TRUE.equals(vo.getIsdirectory()) ? "文件夹"
				: (vo.getFilesize() == null ? "" : vo.getFilesize() + " B  ")
						+ (vo.getModifydate() == null ? "" : vo.getModifydate()));
		return row;
	}
}
