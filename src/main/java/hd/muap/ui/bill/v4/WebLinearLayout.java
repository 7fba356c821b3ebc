/*
 * Shows a web menu in a JavaScript-enabled WebView whose WebViewClient keeps navigation inside the
 * view. The text after the four-character prefix is split on @. Each key after the URL is looked
 * up with PubTools.getSSO, and every occurrence of it in the URL is replaced, or removed when no
 * value is stored. Example: WEB:page?u=UK@UK puts the stored UK value in place of UK.
 */
package hd.muap.ui.bill.v4;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import hd.muap.pub.tools.PubTools;
import hd.vo.muap.pub.MenuVO;

/**
 * 产品页签中的网页菜单. uistyle 为 "WEB:网址" 或 "WEB:网址@用户名键@密码键", 网址中的键换成本机保存的单点登录值.
 */
public class WebLinearLayout extends LinearLayout {

	public WebLinearLayout(Context context, MenuVO menuVO) {
		super(context);
		WebView webview = new WebView(context);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		addView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		String[] splits = menuVO.getUistyle().substring(4).split("@");
		String url = splits[0].trim();
		if (splits.length > 1) {
			String[] keys = new String[splits.length - 1];
			System.arraycopy(splits, 1, keys, 0, keys.length);
			String[] values = PubTools.getSSO(keys);
			for (int i = 0; i < keys.length; i++) {
				url = url.replace(keys[i], values[i] == null ? "" : values[i]);
			}
		}
		webview.loadUrl(url);
	}
}
