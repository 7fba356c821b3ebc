/*
 * Lists map-report rows through BillListAdapter using the report's own BillData. The markers on
 * the map are drawn by ReportMapFragement.
 */
package hd.muap.pub.adapter;

import android.content.Context;

import hd.muap.ui.bill.v4.ReportMapFragement;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 地图报表的列表: 行按报表自己的模板(billData)显示; 地图标记由 ReportMapFragement 画.
 */
public class ReportMapListAdaptor extends BillListAdapter {

	public ReportMapListAdaptor(ReportMapFragement fragement, BillData billData, MenuVO menuVO, Context context,
			ArrayList<Serializable> list) {
		super(menuVO, context, list);
		// Assigned after super(...) returns, so the parent constructor runs before billData is
		// replaced.
		this.billData = billData;
	}
}
