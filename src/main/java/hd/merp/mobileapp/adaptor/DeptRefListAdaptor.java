/*
 * Adapts the department list of a RetDefDocVO to a ListView, one TextView per MDefDocVO showing
 * its name. getItem returns the MDefDocVO itself.
 */
package hd.merp.mobileapp.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.RetDefDocVO;

/**
 * 所选公司下的部门列表: 每行是一个部门 MDefDocVO, 显示部门名称.
 */
public class DeptRefListAdaptor extends BaseAdapter {

	private Context context;
	private MDefDocVO[] deptVOs;

	public DeptRefListAdaptor(Context context, RetDefDocVO retVO, MDefDocVO corpVO) {
		this.context = context;
		// A null result or null list becomes an empty array, so getCount is 0 and the list shows
		// no rows.
		this.deptVOs = retVO == null || retVO.getDefdocvos() == null ? new MDefDocVO[0] : retVO.getDefdocvos();
	}

	@Override
	public int getCount() {
		return deptVOs.length;
	}

	@Override
	public Object getItem(int position) {
		return deptVOs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as a TextView, so it must be one that this adapter created.
		TextView v = (TextView) convertView;
		if (v == null) {
			v = new TextView(context);
			// Padding is set only when a view is first created, because recycled views already
			// have it.
			v.setPadding(20, 25, 20, 25);
		}
		v.setText(deptVOs[position].getName());
		return v;
	}
}
