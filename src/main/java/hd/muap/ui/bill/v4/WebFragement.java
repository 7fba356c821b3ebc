/*
 * Shows a configured web page inside a fragment, with back, forward and refresh buttons whose
 * enabled state follows the WebView history. The menu's uistyle string is split into a target URL
 * and optional login and logout URLs. With a login URL, a hidden login WebView posts credentials
 * first, and its page-finished callback then loads the target page. Without one, the target loads
 * directly, or with a signed query built from a server code when the menu has a secret. A
 * JavaScript bridge named "handler" lets detail pages report title and URL to the server as a
 * browse trace.
 */
package hd.muap.ui.bill.v4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.UIWebView;
import hd.vo.muap.pub.MBrowerTraceVO;
import hd.vo.muap.pub.MenuVO;

import java.net.URI;
import java.net.URL;

/**
 * Menu data arrives through the two-argument constructor rather than fragment arguments. A
 * fragment rebuilt by the system through the no-argument constructor has null menuVO, and initData
 * would then throw.
 */
@SuppressLint("ValidFragment")
public class WebFragement extends Fragment implements DownloadListener,View.OnClickListener,UIWebView.OnScrollListener{

	/**
	 * Cached by getContext on first use.
	 */
	private Activity context;
	private WebView webview=null;
	private WebView webloginview = null;
	private MenuVO menuVO=null;
	private MenuVO pmenuVO=null;
	
	protected String username;
	protected String password;
	/**
	 * Cleared once the login page has finished and the target page load starts.
	 */
	protected boolean loadflag=true;
	protected String desturl=null;
	protected String loginurl=null;
	protected Button leftbutton=null;
	protected Button rightbutton=null;
	protected Button refreshbutton=null;
	private View view=null;
		
	public WebFragement() {
		super();
	}
	
	public WebFragement(MenuVO menuVO,MenuVO pmenuVO) {
		super();
		this.menuVO = menuVO;
		this.pmenuVO = pmenuVO;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Inflated with a null root, so layout params from the XML root are not applied against
		// container.
		view= inflater.inflate(R.layout.webcontent, null);
		webview=(WebView) view.findViewById(R.id.webcontent);	
		webloginview = (WebView) view.findViewById(R.id.weblogin);
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true); 
		webview.getSettings().setBuiltInZoomControls(true); 
		webview.getSettings().setDisplayZoomControls(false); 
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadsImagesAutomatically(true);
		webview.getSettings().setDomStorageEnabled(true);
		// Starts at 50 percent zoom; with wide viewport and built-in zoom the user can enlarge it.
		webview.setInitialScale(50);
		
		webloginview.getSettings().setJavaScriptEnabled(true);
		// These names are interfaces that older Android WebViews register on their own; removing
		// them leaves "handler" as the only bridge on the main view.
		webloginview.removeJavascriptInterface("searchBoxJavaBridge_");
		webloginview.removeJavascriptInterface("accessibility");
		webloginview.removeJavascriptInterface("accessibilityTraversal");
		
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.removeJavascriptInterface("accessibility");
        webview.removeJavascriptInterface("accessibilityTraversal");
		
		webview.setDownloadListener(this);
		webview.addJavascriptInterface(new Handler(), "handler");
		if(webview instanceof UIWebView) {
		((UIWebView)webview).setListener(this);
		}
		
		leftbutton=(Button) view.findViewById(R.id.leftbtn);
		rightbutton=(Button) view.findViewById(R.id.rightbtn);
		refreshbutton=(Button) view.findViewById(R.id.refreshbtn);
		leftbutton.setOnClickListener(this);
		rightbutton.setOnClickListener(this);
		refreshbutton.setOnClickListener(this);
		// Runs before any load, so both arrows start disabled because a new WebView has no
		// history.
		updateButton();
		initData();
		return view;
	}
	
	protected void initData() {
		loadflag=true;
		String uistyle=menuVO.getUistyle();
		int loginindex=uistyle.indexOf("LOGIN-");
		int logoutindex=uistyle.indexOf("LOGOUT-");
		if(logoutindex==-1)
		{
			logoutindex=uistyle.length();
		}
		if(loginindex==-1)
		{
		  loginindex=logoutindex;
		}
		else
		{
			loginurl=uistyle.substring(loginindex+6,logoutindex).trim();
		}
		
		desturl=uistyle.substring(4,loginindex).trim();	
		//配置了登录URL时先登录再进入目标页面,否则直接打开目标页面
		if(loginurl!=null && loginurl.trim().length()>0)
		{
			// 设置网页内容由WebView自身来显示  
			webloginview.setWebViewClient(new WebViewClient() {  
			    // 点击网页内的链接后,仍由当前的WebView响应  
			    @Override  
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
			        // Keeps link navigation inside the login view instead of handing it to an
			        // external browser.
			        view.loadUrl(url);  
			        return true;  
			    }  
			    @Override
			    public void onPageFinished(WebView view, String url) {
			    	super.onPageFinished(view, url);
			    	// 对已登陆的页面进行隐藏，并进入目标页面
					if (url.endsWith("showAffairs") || (username != null && username.indexOf("oa.username")==-1)) {
						// Once login has finished, the login view is hidden and the target page
						// loads in the main view, which carries the session cookies.
						webloginview.setVisibility(View.GONE);
						loadflag=false;
						webview.loadUrl(desturl);
					} else {
						webloginview.setVisibility(View.VISIBLE);
					}
			    }
			});  
			
			webview.setWebViewClient(new WebViewClient() {  
			    // 点击网页内的链接后,仍由当前的WebView响应  
			    @Override  
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
			        view.loadUrl(url);  
			        return true;  
			    }  
			    @Override  
			    public void onPageFinished(WebView view, String url) {
			    	// On bulletin detail pages the page HTML and the escaped URL are passed back
			    	// through the "handler" bridge to Handler.show.
			    	if(url.contains("showBulletionDetial")){
			    		view.loadUrl("javascript:window.handler.show(document.body.innerHTML,'"+toJsStringContent(url)+"');");
			    	}
			    	super.onPageFinished(view, url);
			    	// Refreshes the arrow buttons after each finished page, because history
			    	// changes with every navigation.
			    	updateButton();
			    }
			});
			
			// Only the login-configured branch installs this client. Confirms show a native
			// dialog, alerts are accepted silently, and prompts are cancelled, so JavaScript
			// prompt returns null.
			webview.setWebChromeClient(new WebChromeClient(){
				public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				AlertDialog.Builder b2 = new AlertDialog.Builder(getContext())
				.setTitle("请确认").setMessage(message)
				.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(
						DialogInterface dialog,
						int which) {
						result.confirm();
					}
				})
			.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						result.cancel();
					}
			});
				b2.create().show();
				// Returning true tells the WebView the dialog is handled here and that the
				// JsResult will be resolved by a button.
				return true;
				}
				public boolean onJsAlert(WebView view,String url,String message,JsResult result)
				{
				result.confirm();
				return true;
				}
				public boolean onJsPrompt(WebView view,String url,String message,String defaultValue,JsPromptResult result)
				{
				result.cancel();
				return true;
				}
				});
			try {
				URL url= new URL(loginurl);
				URI uri=url.toURI();
				int port=uri.getPort();
				if(port==-1)
				{
					port="https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
				}
				String posturl=uri.getScheme()+"://"+uri.getHost()+":"+port+uri.getPath();
				webloginview.postUrl(posturl, uri.getQuery().getBytes());
			}catch (Exception e) {
				// A malformed login URL is reported as a toast and nothing loads.
				ToastUtil.showToast(getContext(), PubTools.dealException(e));
			}
		}
		else
		{
			// 设置网页内容由WebView自身来显示  
			webview.setWebViewClient(new WebViewClient() {  
			    // 点击网页内的链接后,仍由当前的WebView响应  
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
			
			try {
				// A non-empty menu secret switches to the signed load, which fetches a code from
				// the server asynchronously first.
				String secrect=menuVO.getSecrect();
				if(!BillTools.isNull(secrect))
				{
					loadUrl();
				}
				else
				{
					webview.loadUrl(desturl);
				}
			}catch (Exception e) {
				ToastUtil.showToast(getContext(), PubTools.dealException(e));
			}
		}
	}

	/**
	 * Fetches a code from the server off the UI thread, then loads desturl with code, user code,
	 * timestamp and a signature over secret, user code and timestamp. The "S/" prefix separates a
	 * successful result from an error message in the single String result.
	 */
	protected void loadUrl() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String response;
				try {
					Object codeobj=HttpClientUtil.post(null,"USER","GETCODE");
					response= "S/"+codeobj;
				} catch (Exception e) {
					response=PubTools.dealException(e);
				}
				return response;
			}
		
			@Override
			protected void onPostExecute(String result) {
				if(result!=null && result.startsWith("S/"))
				{
					String usercode=ClientEnvironment.getInstance().getUserVO().getUsercode();
					String timestamp=System.currentTimeMillis()+"";
					String secrect=menuVO.getSecrect();
					try{
						if(!BillTools.isNull(secrect))
						{
							String[] arr={secrect,usercode,timestamp};
							String token=PubTools.signature(arr);
							// The query starts with "&", so it is appended to whatever query
							// desturl already carries. result.substring(2) removes the "S/"
							// marker.
							String query="&code="+result.substring(2)+"&usercode="+usercode+"&timestamp="+timestamp+"&token="+token+"&from=android";
							webview.loadUrl(desturl+query);
						}
					}catch (Exception e) {
						ToastUtil.showToast(getContext(), PubTools.dealException(e));
					}
				}
				else
				{
					// On failure result holds the message from PubTools.dealException, which is
					// shown as is.
					ToastUtil.showToast(getContext(), result);
				}
			}
		};
		task.execute();
	}

	private static String toJsStringContent(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Stays null while the fragment is detached and is retried on the next call, since only a
	 * non-null activity is cached.
	 */
	public Context getContext() {
		if(context==null)
		{
			context=getActivity();
		}
		return context;
	}

	public void logout() {
		// Loads everything after "LOGOUT-", seven characters, to the end of uistyle in the main
		// view.
		int logoutindex=menuVO.getUistyle().indexOf("LOGOUT-");
		if(logoutindex!=-1)
		{
			String logout_url=menuVO.getUistyle().substring(logoutindex+7);
			webview.loadUrl(logout_url);
		}
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// Downloads are not saved; the file URL is percent-encoded as the furl parameter of a
		// fixed preview service and opened in the same view.
		String url2 ="http://203.0.113.10:8088/?furl="+Uri.encode(url);
		webview.loadUrl(url2);
	}

	@Override
	public void onClick(View view) {
		// Buttons are matched by identity against the three stored references.
		if(view==leftbutton)
		{
			if(webview.canGoBack())
			{
				webview.goBack();
			}
		}
		else if(view==rightbutton)
		{
			if(webview.canGoForward())
			{
				webview.goForward();
			}
		}
		else if(view==refreshbutton)
		{
			webview.reload();
		}
	}
	
	protected void updateButton()
	{
		if(webview.canGoBack())
    	{
    		leftbutton.setEnabled(true);
    	}
    	else
    	{
    		leftbutton.setEnabled(false);
    	}
    	if(webview.canGoForward())
    	{
    		rightbutton.setEnabled(true);
    	}
    	else
    	{
    		rightbutton.setEnabled(false);
    	}
	}
	
	/**
	 * Registered on the main view as "handler". Its annotated methods run on a WebView background
	 * thread, not the UI thread.
	 */
	class Handler
	{
		//定义JS需要调用的方法,被JS调用的方法必须加入@JavascriptInterface注解
		@JavascriptInterface
		public void show(String data,final String url)
		{
			// Parsing runs on the bridge thread; only the network post is moved into the
			// AsyncTask.
			final MBrowerTraceVO dataVO=getMBrowerTraceVO(data,url);
			
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Upload errors are swallowed, so a failed trace write is never shown to
						// the user.
						HttpClientUtil.post(dataVO,"BTRACE","WRITE");
					}catch (Exception e) {
					}
					return null;
				}
			};
			task.execute();
		}
		
		@Override
		@JavascriptInterface
		public String toString() {
			// Also exposed to JavaScript, where it returns the bridge name.
			return "handler";
		}
				
	}
	
	protected MBrowerTraceVO getMBrowerTraceVO(String data,String url) {
		// The title is the text between the title marker, skipped together with the character
		// after it, and the first "<br>".
		int start=data.indexOf("标题")+3;
		int end=data.indexOf("<br>");
		String title=data.substring(start, end);
		MBrowerTraceVO dataVO=new MBrowerTraceVO();
		dataVO.setCuserid(ClientEnvironment.getInstance().getUserID());
		dataVO.setVtitle(title);
		dataVO.setVurl(url);
		dataVO.setVclassname(menuVO.getMenuname());
		dataVO.setVusername(ClientEnvironment.getInstance().getUserVO().getUsername());
		return dataVO;
	}
	
	@Override
	public void onScrollUp() {
		// Scrolling up hides the button bar to give the page more room, and scrolling down shows
		// it again.
		view.findViewById(R.id.webbutton).setVisibility(View.GONE);
	}

	@Override
	public void onScrollDown() {
		view.findViewById(R.id.webbutton).setVisibility(View.VISIBLE);
	}

}
