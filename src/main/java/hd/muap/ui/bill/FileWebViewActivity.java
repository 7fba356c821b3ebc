/*
 * Displays one attachment, received as the "ATTVO" intent extra, inside a WebView whose title bar
 * shows the file name. Image attachments are wrapped in an inline img page, and any other
 * attachment is loaded from its view URL. The left and right buttons follow the WebView's
 * back/forward history: updateButton runs once at startup and again after every page finishes
 * loading. Leaving the screen first posts the attachment with "FILE"/"VIEWDELETE" on a background
 * thread, and finish() runs only after that post returns or fails.
 */
package hd.muap.ui.bill;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity2;
import hd.vo.muap.pub.AttachmentVO;

public class FileWebViewActivity extends BaseActivity2 {
	WebView pdfwebView;
	
	AttachmentVO mCatalogVO= null;// 预览的附件
	protected Button leftbutton = null, rightbutton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must hold an AttachmentVO, because the title, initData and onBoBack all
		// dereference mCatalogVO without a null check.
		mCatalogVO = (AttachmentVO) getIntent().getSerializableExtra("ATTVO");
		initBaseUI();
		((TextView)findViewById(R.id.tv_title)).setText(mCatalogVO.getFilename());
		pdfwebView = (WebView) findViewById(R.id.pdfwebView);
		pdfwebView.getSettings().setJavaScriptEnabled(true);
		pdfwebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		pdfwebView.getSettings().setSupportZoom(true);
		pdfwebView.getSettings().setBuiltInZoomControls(true);
		pdfwebView.setInitialScale(100);  
		pdfwebView.getSettings().setLoadWithOverviewMode(true);
		pdfwebView.removeJavascriptInterface("searchBoxJavaBridge_");
		pdfwebView.removeJavascriptInterface("accessibility");
		pdfwebView.removeJavascriptInterface("accessibilityTraversal");
		 // Returning true after loadUrl keeps followed links inside this WebView, so each one
		 // enters its history and the back/forward buttons can reach it.
		 pdfwebView.setWebViewClient(new WebViewClient() {
			 @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				 return true;
			}
			 
			 @Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				updateButton();
			}
		});
		leftbutton = (Button) findViewById(R.id.leftbtn);
		rightbutton = (Button) findViewById(R.id.rightbtn);
		leftbutton.setOnClickListener(this);
		rightbutton.setOnClickListener(this);
		// On this first call the history is still empty, so both buttons start out GONE.
		updateButton();
		initData();
	}
	
	/**
	 * 图片附件以img标签显示，其他附件直接加载地址
	 */
	private void initData(){
		try {
			
			if(mCatalogVO.getDownurl()!=null&&(mCatalogVO.getDownurl().toLowerCase().contains(".gif")||mCatalogVO.getDownurl().toLowerCase().contains(".jpeg")||
			mCatalogVO.getDownurl().toLowerCase().contains(".png")||mCatalogVO.getDownurl().toLowerCase().contains(".jpg")||
			mCatalogVO.getDownurl().toLowerCase().contains(".bmp")||
			mCatalogVO.getFilename().toLowerCase().endsWith(".gif")||mCatalogVO.getFilename().toLowerCase().endsWith(".jpeg")||
			mCatalogVO.getFilename().toLowerCase().endsWith(".png")||mCatalogVO.getFilename().toLowerCase().endsWith(".jpg")||
			mCatalogVO.getFilename().toLowerCase().endsWith(".bmp"))
			) {
				// 转义地址，避免破坏img标签
				String src=mCatalogVO.getDownurl().replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;");
				// max-width:100% shrinks wide images to the view width, and height:auto keeps
				// their aspect ratio.
				String str="<img src=\""+src+"\" style=\"max-width:100%;height:auto\"/>";
				pdfwebView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
			}else {
				// Non-image files load from getUrl, not from the download URL used for images.
				pdfwebView.loadUrl(mCatalogVO.getUrl());
			}
			
		} catch (Exception e) {
			// Any exception, such as a null file name during the extension checks, becomes a
			// toast, and the WebView stays empty.
			ToastUtil.showToast(this,PubTools.dealException(e));
		}
	}
	
	@Override
	protected View createContentView() throws Exception {
		return getLayoutInflater().inflate(R.layout.activity_pdfwebview, null);
	}

	/**
	 * 退出
	 */
	@Override
	protected void onBoBack() {
		// The post runs off the UI thread and its exceptions are swallowed, so onPostExecute
		// always reaches finish() on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpClientUtil.post(mCatalogVO, "FILE", "VIEWDELETE");
				} catch (Exception e) {}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				finish();
			}
		}.execute();
	}
	
	/**
	 * 更新图标
	 */
	protected void updateButton(){
		// Each button is shown and enabled only when history exists in its direction; GONE also
		// removes it from the layout.
		if(pdfwebView.canGoBack()){
			leftbutton.setVisibility(View.VISIBLE);
			leftbutton.setEnabled(true);
		}
		else{
			leftbutton.setVisibility(View.GONE);
			leftbutton.setEnabled(false);
		}
		if(pdfwebView.canGoForward()){
			rightbutton.setVisibility(View.VISIBLE);
			rightbutton.setEnabled(true);
		}
		else{
			rightbutton.setVisibility(View.GONE);
			rightbutton.setEnabled(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// History is re-checked at click time, so a stale visible button does nothing.
		if(v==leftbutton){//后退
			if(pdfwebView.canGoBack())
				pdfwebView.goBack();
		}
		if(v==rightbutton){
			if(pdfwebView.canGoForward())
				pdfwebView.goForward();
		}
	}
	
	/**
	 * 重设图片大小
	 */
	private void imgReset() {
	    // Injected script that forces every img on the current page to full width and auto height,
	    // so small images are stretched as well as large ones shrunk.
	    pdfwebView.loadUrl("javascript:(function(){" +
	            "var objs = document.getElementsByTagName('img'); " +
	            "for(var i=0;i<objs.length;i++) " +
	            "{"
	            + "var img = objs[i];  " +
	            "img.style.maxWidth = '100%'; img.style.width = '100%';img.style.height = 'auto'; " +
	            "}" +
	            "})()");
	}
}
