/*
 * Renders each list item as a small HTML page in a web view, using the list template of the menu
 * from VOTableCache. Every @field@ placeholder in the template is replaced by that field's
 * HTML-escaped value. For a BillVO item the values come from its head VO, and a HashMap item is
 * read directly.
 */
package hd.muap.pub.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.view.MyWebView;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MallListAdapter extends BillListAdapter {

	public MallListAdapter(MenuVO menuVO,Context context, ArrayList<Serializable> list) {
		super(menuVO,context, list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.frg_list_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.webview = (MyWebView) convertView.findViewById(R.id.webview);
			// Without focus and click handling, taps go to the list row rather than the web view.
			viewHolder.webview.setFocusable(false);    //默认不获取焦点
			viewHolder.webview.setClickable(false);
			viewHolder.webview.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Serializable obj = null;
		Serializable svo = list.get(position);
		// Items of any other type leave obj null.
		if(svo instanceof BillVO){
			obj = ((BillVO)svo).getHeadVO();
		}else if(svo instanceof HashMap){
			obj = svo;
		}
		String  html = "";
		 
		try {
			html = VOTableCache.getListHtmlTemplet(this.menuVO,false);
			// 模板中 @字段名@ 替换为对应字段值
			String[] vals = html.split("@");
			// Splitting on @ puts the field names at odd indexes, e.g. "<b>@name@</b> @code@"
			// gives ["<b>", "name", "</b> ", "code"], so names sit at 1 and 3.
			for (int i = 1; i < vals.length; i+=2) {
				String string = vals[i];
				String tempval = TextUtils.htmlEncode(BillTools.getString(BillTools.getAttributeValue(obj, string)));
				// Replaces every occurrence of that placeholder at once.
				html = html.replace("@"+string+"@", tempval);
			}
		} catch (Exception e) {
			// If the template cannot be read, html stays empty; a later failure keeps the
			// replacements done so far.
			ToastUtil.showToast(context,PubTools.dealException(e));
		}
		
		viewHolder.webview.loadDataWithBaseURL(null,html, "text/html", "utf-8", null); 
			
		return convertView;
	}
}
