/*
 * Lists report rows through BillListAdapter, but with the report's own BillData in place of the
 * inherited template.
 */
package hd.muap.pub.adapter;

import android.content.Context;

import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 报表列表: 按报表自己的模板(billData)显示行, 不用缓存中的单据模板.
 */
public class ReportListAdpter extends BillListAdapter {

	public ReportListAdpter(BillData billData, MenuVO menuVO, Context context, ArrayList<Serializable> list) {
		super(menuVO, context, list);
		// Assigned after super(...) returns, so the parent constructor runs before the report
		// template replaces billData.
		this.billData = billData;
	}
}
