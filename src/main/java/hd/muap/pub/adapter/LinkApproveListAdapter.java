/*
 * Shows the approval history of a workflow as a timeline list, one row per note in a
 * WorkFlowNoteInfoListVO. Each row shows a two-character badge taken from the approver's name, the
 * approver, state, deal time, total time and note. The connecting line is hidden on the last row,
 * and an empty total time on the first row is shown as a zero duration.
 */
package hd.muap.pub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.vo.muap.approve.WorkFlowNoteInfoListVO;
import hd.vo.muap.approve.WorkFlowNoteInfoVO;
import hd.vo.muap.pub.MenuVO;

/**
 * 审批列表显示
 */
public class LinkApproveListAdapter extends BaseAdapter {

	/**
	 * Holds the note array that getCount and getItem read; setData replaces it and refreshes the
	 * list.
	 */
	protected WorkFlowNoteInfoListVO list;
	protected Context context;
	protected MenuVO menuVO = null;
	protected LayoutInflater li;

	public LinkApproveListAdapter(MenuVO _menuVO, Context _context,
			WorkFlowNoteInfoListVO _list) {
		context = _context;
		list = _list;
		menuVO = _menuVO;
		li = LayoutInflater.from(_context);
	}

	@Override
	public int getCount() {
		// A null list or a null note array both count as zero rows.
		return (list == null || list.getWfNoteInfoVOs() == null) ? 0 : list
				.getWfNoteInfoVOs().length;
	}

	@Override
	public Object getItem(int position) {
		return getList().getWfNoteInfoVOs()[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setData(WorkFlowNoteInfoListVO list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.group_linkapprove_list_item, null);
			holder = new ViewHolder();
			holder.checkmansignView= (TextView) convertView
					.findViewById(R.id.checkmansign);
			holder.checkmanView= (TextView) convertView
					.findViewById(R.id.checkman);
			holder.approvestateView= (TextView) convertView
					.findViewById(R.id.approvestate);
			holder.dealtimeView= (TextView) convertView
					.findViewById(R.id.dealtime);
			holder.totaltimeView= (TextView) convertView
					.findViewById(R.id.totaltime);
			holder.checknoteView= (TextView) convertView
					.findViewById(R.id.checknote);
			holder.linklineView= (TextView) convertView
					.findViewById(R.id.linkline);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getItem indexes the note array directly, so position must be below getCount.
		WorkFlowNoteInfoVO infoVO =(WorkFlowNoteInfoVO) (getItem(position));
		
		String shortname="";
		// The badge for a three-character name is its last two characters, so "ABC" gives "BC".
		// Other names use up to the first two, so the name must be non-null.
		if(infoVO.getCheckname().length()==3){
			shortname = infoVO.getCheckname().substring(1);
		}else{
			shortname = infoVO.getCheckname().substring(0, Math.min(2, infoVO.getCheckname().length()));
		}
		holder.checkmansignView.setText(shortname);
		holder.checkmanView.setText(infoVO.getCheckname());
		holder.approvestateView.setText(infoVO.getApprovestate());
		holder.dealtimeView.setText(infoVO.getDealdate());
		holder.totaltimeView.setText(infoVO.getTotaltime());
		holder.checknoteView.setText(infoVO.getChecknote());
		// Hides the connector below the final entry so the timeline ends at the last note.
		if(  position== getCount()-1){//最后一行
			holder.linklineView.setVisibility(View.GONE);
		}else{
			holder.linklineView.setVisibility(View.VISIBLE);
		}
		// Only the first row gets the zero-duration text; later rows with an empty total time keep
		// the empty value.
		if(position==0&&BillTools.isNull(infoVO.getTotaltime())){
			holder.totaltimeView.setText("0天0时0分0秒");
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView checkmansignView; 
		TextView checkmanView;
		TextView approvestateView;
		TextView dealtimeView;
		TextView totaltimeView;
		TextView checknoteView;
		TextView linklineView;
	}

	public WorkFlowNoteInfoListVO getList() {
		return list;
	}


}
