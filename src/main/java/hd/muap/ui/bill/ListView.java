/*
 * Lists the first page of bills for one menu and opens a CardActivity for the tapped bill. The
 * setters must be called before createView, because its background task reads menuVO. That task
 * fetches and caches the list template when it is absent, then queries page 1 and fills the list
 * that the adapter shows and onItemClick indexes into.
 */
package hd.muap.ui.bill;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.vo.billtemplet.BillListTempletVO;
import hd.muap.vo.field.BillField;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 菜单的单据列表(第一页)，点击行打开单据卡片
 */
public class ListView extends LinearLayout implements AdapterView.OnItemClickListener {

	private MenuVO menuVO = null;
	private String pmenucode = null;
	private String maintable = null;
	private int operatestatus = 0;
	/**
	 * Filled on the background thread before onPostExecute sets the adapter.
	 */
	private ArrayList<Serializable> list = new ArrayList<Serializable>();

	public ListView(Context context) {
		super(context);
	}

	public void setMenuVO(MenuVO menuVO) {
		this.menuVO = menuVO;
	}

	public void setPmenucode(String pmenucode) {
		this.pmenucode = pmenucode;
	}

	public void setMaintable(String maintable) {
		this.maintable = maintable;
	}

	public void setOperatestatus(int operatestatus) {
		this.operatestatus = operatestatus;
	}

	/**
	 * 先取列表模板，再按菜单查询第一页数据
	 */
	public void createView() {
		// Each call adds another inner list and appends to the same rows, so call this once.
		final android.widget.ListView listView = new android.widget.ListView(getContext());
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView.setOnItemClickListener(this);
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				try {
					// The template is cached under menucode plus pk_billtype, and only when the
					// server returns a non-empty one. A failed or empty fetch is tried again on
					// the next call.
					if (VOTableCache.getListHtmlTemplet(menuVO, false) == null) {
						BillListTempletVO templetVO = (BillListTempletVO) HttpClientUtil.post(menuVO, "BILLTEMPLET", "LIST");
						if (templetVO != null && !BillTools.isNull(templetVO.getListHtmlTemplet())) {
							VOTableCache.billListTempletMap.put(menuVO.getMenucode() + menuVO.getPk_billtype(), templetVO.getListHtmlTemplet());
						}
					}
					// The only query condition sent is pagenum = 1.
					ConditionVO conVO = new ConditionVO();
					conVO.setField("pagenum");
					conVO.setOperate("=");
					conVO.setValue("1");
					ConditionAggVO conAggVO = new ConditionAggVO();
					conAggVO.setConditionVOs(new ConditionVO[] { conVO });
					QueryBillVO resVO = (QueryBillVO) HttpClientUtil.post(conAggVO, menuVO.getPk_billtype(), "QUERY_" + menuVO.getMenucode());
					if (resVO != null && resVO.getQueryVOs() != null) {
						list.addAll(Arrays.asList(resVO.getQueryVOs()));
					}
				} catch (Exception e) {
					return PubTools.dealException(e);
				}
				// "S" marks success; any other result is an error message to show.
				return "S";
			}

			protected void onPostExecute(String result) {
				if (!"S".equals(result)) {
					ToastUtil.showToast(getContext(), result);
				}
				// The adapter is set even after an error and shows whatever rows were loaded.
				listView.setAdapter(new BillListAdapter(menuVO, getContext(), list));
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes list directly, which holds because the inner list has no header rows.
		Serializable vo = list.get(position);
		Object billstatus = BillTools.getAttributeValue(vo, BillField.getInstance().getField_billstatus());
		Intent intent = new Intent(getContext(), CardActivity.class);
		intent.putExtra("pmenucode", pmenucode);
		intent.putExtra("menuVO", menuVO);
		intent.putExtra("maintable", maintable);
		intent.putExtra("operatestatus", operatestatus);
		// A bill without a status is passed as -1.
		intent.putExtra("billstatus", billstatus == null ? "-1" : billstatus.toString());
		intent.putExtra("headVO", vo);
		intent.putExtra("CURRENTROW", position);
		getContext().startActivity(intent);
	}
}
