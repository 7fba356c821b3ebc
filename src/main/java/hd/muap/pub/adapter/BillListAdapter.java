/*
 * Shows a list of bill rows, each rendered as HTML in a web view, with an optional checkbox for
 * batch selection and a text filter. getView turns each item into a header map, fills an HTML
 * template from it (or builds up to three labelled fields from the cached bill definition), and
 * reads the map's "select" flag into the checkbox. Checkbox changes write that flag back into the
 * same map, so the selection survives view recycling. The filter keeps an unfiltered snapshot and
 * swaps the shown list for its results, and setData resets that snapshot.
 */
package hd.muap.pub.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.view.MyWebView;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单据列表显示
 */
public class BillListAdapter extends BaseAdapter implements OnCheckedChangeListener,Filterable {

	/**
	 * Rows currently shown; after filtering this is replaced by the filter result, so getItem,
	 * getView and onCheckedChanged index into the filtered rows.
	 */
	protected ArrayList<Serializable> list;
	protected Context context;
	/**
	 * Bill definition looked up in VOTableCache by the menu's bill type; stays null when menuVO is
	 * null or the cache has no entry, which makes getView keep the template HTML as it is.
	 */
	protected BillData billData;
	protected MenuVO menuVO = null;
	protected Boolean fromMsg = false;
	protected Boolean batch = false;
	protected boolean showflag = false;

	public BillListAdapter(MenuVO _menuVO, Context _context,
			ArrayList<Serializable> _list) {
		context = _context;
		fromMsg = fromMsg;
		list = _list;
		menuVO = _menuVO;
		if (menuVO != null) {
			BillData billdata = VOTableCache.billDataMap.get(menuVO
					.getPk_billtype());
			billData = billdata;
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Clearing mUnfilteredData makes the next filter pass snapshot this new list instead of the
	 * old one.
	 */
	public void setData(ArrayList<Serializable> list) {
		this.list = list;
		mUnfilteredData = null;
		notifyDataSetChanged();
	}

	public void setBatch(boolean isbatch) {
		batch = isbatch;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.frg_list_item, null);
			holder = new ViewHolder();
			holder.selectView = (CheckBox) convertView.findViewById(R.id.select);
			holder.showView = (TextView) convertView.findViewById(R.id.show);
			holder.selectView.setOnCheckedChangeListener(this);
			holder.webview=(MyWebView)convertView.findViewById(R.id.webview);
			holder.webview.setFocusable(false);//不能获取焦点
			holder.webview.setClickable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The tag must be set before setChecked below, because setChecked fires onCheckedChanged,
		// which parses this tag (e.g. "S5" gives row 5); a recycled view would otherwise write the
		// flag into its previous row.
		holder.selectView.setTag("S" + position);
		// Items are either a BillVO, whose header map is used, or a HashMap used directly; any
		// other type leaves vo null.
		Serializable svo = list.get(position);
		Serializable vo = null;
		if (svo instanceof BillVO) {
			vo = ((BillVO) svo).getHeadVO();
		} else if (svo instanceof HashMap) {
			vo = svo;
		}

		if(showflag){
			holder.showView.setVisibility(View.VISIBLE);
		}
		try {
			 // A per-row "listhtml" attribute takes precedence over the menu's list template.
			 String html=BillTools.getString(BillTools.getAttributeValue(vo, "listhtml"));
			 
			 if(BillTools.isNull(html)){
				 html=VOTableCache.getListHtmlTemplet(menuVO, fromMsg);
			 }
			 
			 // Without "@" placeholders there is nothing to substitute, so the labelled-field
			 // layout is built from the bill definition if one is cached.
			 if(BillTools.isNull(html)||!html.contains("@")){
				  if(billData!=null){
					   String menucode = menuVO.getMenucode();
						BillItem[] bodyitems=null;
						// A menucode without "_" uses the head items; e.g. "bill_detail" uses the
						// items of tab "detail".
						int index = menucode.indexOf("_");
						if (index == -1) {// 主表
							bodyitems=billData.getHeadItems();
						}
						else{
							String tabcode = menucode
									.substring(index + 1);
							bodyitems=billData.getTabItem(tabcode);
						}
						int count=0;
						StringBuffer strbuf=new StringBuffer();
						// Only items flagged for card display are shown, and the loop stops once
						// three have been added.
						for(int i=0;i<bodyitems.length;i++){
							if(bodyitems[i].getIscardshow()!=null&&bodyitems[i].getIscardshow()){
								Object value = BillTools.getAttributeValue(vo, bodyitems[i].getItemcode());
								bodyitems[i].setValue(value);
								String itemName=bodyitems[i].getItemname();
								// Values are HTML-escaped so that characters such as "<" in data
								// cannot alter the row markup.
								String itemValue=TextUtils.htmlEncode(BillTools.getString(bodyitems[i].getShowValue()));
								String sstr="<p style=\"margin:4px\">\n" +
										"<span style=\"font-size:12px;line-height:1;\">"+itemName+"：</span>" +
										"<span style=\"font-size:12px;color:#999999;line-height:1;\">" +
										itemValue+
												"</span>\n" +
												"</p>";
								strbuf.append(sstr);
								count++;
							}if(count==3){
								break;
							}
						}
						html=strbuf.toString();
						holder.webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					}
					else{
						holder.webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					}
			 }
			 else{
				 // Splitting "No: @vbillcode@ / @status@" on "@" gives ["No: ", "vbillcode", " /
				 // ", "status"], so odd indices are attribute keys and each "@key@" is replaced by
				 // the escaped value.
				 String[] split = html.split("@");
				 for(int i=1;i<split.length;i+=2){
					 String value=TextUtils.htmlEncode(BillTools.getString(BillTools.getAttributeValue(vo, split[i])));
					 html=html.replace("@"+split[i]+"@",value);
				 }
				 holder.webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			 }
			 
			 // The checkbox state comes from the row's "select" flag, which onCheckedChanged
			 // maintains; any value other than "Y" shows as unchecked.
			 if (batch) {
					holder.selectView.setVisibility(View.VISIBLE);
					Object selectValue=BillTools.getAttributeValue(vo, "select");
					if("Y".equals(selectValue)){
						holder.selectView.setChecked(true);
					}
					else{
						 holder.selectView.setChecked(false);
					}	
				}else{
					holder.selectView.setVisibility(View.GONE);
				} 
		} catch (Exception e) {
			ToastUtil.showToast(context,
					PubTools.dealException(e));
		}
		return convertView;
	}

	

	static class ViewHolder {
		MyWebView webview;
		CheckBox selectView;
		TextView showView;
	}

	public ArrayList<Serializable> getList() {
		return list;
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Records the selection in the row's header map as "select" = "Y" or "N"; getView reads the
	 * same key back when batch mode is on.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int position = Integer.parseInt(buttonView.getTag().toString()
				.substring(1));
		HashMap<String,Object> vo = null;
		Serializable svo = list.get(position);
		if (svo instanceof BillVO) {
			vo = ((BillVO) svo).getHeadVO();
		} else if (svo instanceof HashMap) {
			vo = (HashMap<String,Object>) svo;
		}
		if (isChecked) {// 选中
			vo.put("select", "Y");
		} else {
			vo.put("select", "N");
		}
	}
	
    /**
     * Snapshot of the full list taken on the first filter pass, so later filters always search all
     * rows rather than the previous result.
     */
    protected ArrayList<Serializable> mUnfilteredData;
	protected BillFilter mFilter;
	 
	
	@Override
	public Filter getFilter() {
		if (mFilter == null) {
            mFilter = new BillFilter();
        }
        return mFilter;
	}
	
	 /**
     * Filters the list by conditions of the form key:value separated by "@";
     * an item is kept when every condition's value is contained (ignoring case)
     * in the item's attribute of that key.
     */
    private class BillFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<Serializable>(list);
            }

            // An empty or null constraint restores the full snapshot.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Serializable> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
            	String prefixString = prefix.toString();
            	String[]split=prefixString.split("@");
                
                final ArrayList<Serializable> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();
                
                final ArrayList<Serializable> newValues =
                    new ArrayList<Serializable>(count);

                for (int i = 0; i < count; i++) {
                	Serializable item = unfilteredValues.get(i);
                    if (item != null) {
                    	for(int j=0,len=split.length;j<len;j++){
                    		String cond=split[j];
                    		// A condition without ":" has no value, so it is treated as the empty
                    		// string, which any non-null attribute contains.
                    		String[] keyvalue = cond.split(":");
                    		String itemValue=null;
                    		try {
                    			itemValue =BillTools.getString(BillTools.getAttributeValue(item, keyvalue[0]));
							} catch (Exception e) {
								PubTools.dealException(e);
							}
                            if(itemValue!=null){
                            	String[] words = {keyvalue.length > 1 ? keyvalue[1] : ""};
                            	final int wordCount = words.length;
                            	boolean flag=false;
                            	for (int k = 0; k < wordCount; k++) {
                            		final String word = words[k];
                            		// A failed match ends the check of this item without adding
                            		// it.
                            		if (itemValue.toLowerCase().indexOf(
                            				word.toLowerCase()) < 0) {
                            			//未匹配到此关键字
                            			flag=true;
                            			break;
                            		}
                            		// The item is added only when the last condition matches,
                            		// after the earlier ones have not broken out.
                            		if(j==len-1){//执行到了已经匹配完成的最后一个关键字才保存数据
                            			newValues.add(item);
                            			flag=true;//跳出外层循环
                            			break;
                            		}
                            	}
                            	if(flag){
                            		break;
                            	}
                            	}
                    		}
                    	}
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
        	list = (ArrayList<Serializable>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

	public void setShowflag(boolean showflag) {
		this.showflag = showflag;
	}
	
}
