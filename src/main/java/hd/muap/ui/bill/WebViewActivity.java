/*
 * Shows either a web address or a block of HTML passed in the starting intent, with the title from
 * the same intent, inside one WebView. onCreate configures the view and attaches a client. That
 * client keeps link navigation inside the view and refreshes the back and forward buttons after
 * each page finishes. onCreate then hands the content to initData. updateButton and onClick tie
 * the two buttons to the WebView history.
 */
package hd.muap.ui.bill;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity2;

/**
 * 加载网页地址或HTML内容的页面
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity2{

	WebView pdfwebView;
	/**
	 * Filled from the HTML and URL intent extras; either may be absent.
	 */
	String html =null,url = null;
	protected Button leftbutton= null,rightbutton = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("URL");
		html =  getIntent().getStringExtra("HTML");
		String title = getIntent().getStringExtra("title");
		
		initBaseUI();
		((TextView) findViewById(R.id.tv_title)).setText(title);

		pdfwebView=(WebView) findViewById(R.id.pdfwebView);
		
		pdfwebView.getSettings().setJavaScriptEnabled(true);
		pdfwebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		pdfwebView.getSettings().setSupportZoom(true); 
		pdfwebView.getSettings().setBuiltInZoomControls(true); 
		pdfwebView.getSettings().setDomStorageEnabled(true); 
		pdfwebView.getSettings().setLoadsImagesAutomatically(true); 
		pdfwebView.setInitialScale(100);
		pdfwebView.getSettings().setLoadWithOverviewMode(true);
		// 移除可能存在的安全隐患
		pdfwebView.removeJavascriptInterface("searchBoxJavaBridge_");
		pdfwebView.removeJavascriptInterface("accessibility");// 可以用来访问Accessibility Nodes，并进行一系列查询功能
		pdfwebView.removeJavascriptInterface("accessibilityTraversal");
		
		pdfwebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView's
				// history, which the back and forward buttons depend on.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Rerun after each finished page so the buttons follow the history as it changes.
				updateButton();
			}
		});
		leftbutton = (Button)findViewById(R.id.leftbtn);
		rightbutton = (Button)findViewById(R.id.rightbtn);
		leftbutton.setOnClickListener(this);
		rightbutton.setOnClickListener(this);
		// The first call happens before any page loads, while the history is empty, so both
		// buttons start hidden.
		updateButton();

		initData();
	}

	
	private void initData(){
		
		try{
			if(!BillTools.isNull(html)){
				// With a null base URL, relative links in the HTML have no base to resolve
				// against.
				pdfwebView.loadDataWithBaseURL(null,html, "text/html", "utf-8", null);
			}
			
			// When both extras are present, the URL load is issued after the HTML one.
			if(!BillTools.isNull(url)){
			     pdfwebView.loadUrl(url);
			}
		}catch(Exception e){
			// An exception from loading is shown as a toast instead of escaping onCreate.
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
		
	}
	
	@Override
	protected View createContentView() throws Exception {
		return getLayoutInflater().inflate(R.layout.activity_pdfwebview, null);

	}
	@Override
	protected void onBoBack() {
		finish();
	}

	protected void updateButton() {
		// Each button is both hidden and disabled when its direction has no history.
		if (pdfwebView.canGoBack()) {
			leftbutton.setVisibility(View.VISIBLE);
			leftbutton.setEnabled(true);
		} else {
			leftbutton.setVisibility(View.GONE);
			leftbutton.setEnabled(false);
		}
		if (pdfwebView.canGoForward()) {
			rightbutton.setVisibility(View.VISIBLE);
			rightbutton.setEnabled(true);
		} else {
			rightbutton.setVisibility(View.GONE);
			rightbutton.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Inherited click handling runs first; the two navigation buttons are then matched by
		// identity.
		super.onClick(v);
		if (v == leftbutton) {
			if (pdfwebView.canGoBack()) {
				pdfwebView.goBack();
			}
		} else if (v == rightbutton) {
			if (pdfwebView.canGoForward()) {
				pdfwebView.goForward();
			}
		} 
	}

	// 让页面中的图片宽度自适应屏幕
	private void imgReset() {
		// The injected script sets every img element to full width with automatic height, so
		// images scale to the view width.
		pdfwebView.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName('img'); "
				+ "for(var i=0;i<objs.length;i++) " 
				+ "{"
				+ "var img = objs[i];  " 
				+ "img.style.maxWidth = '100%'; img.style.width = '100%';img.style.height = 'auto'; " 
				+ "}" + "})()");
	}
}
