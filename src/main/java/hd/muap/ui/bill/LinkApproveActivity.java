/*
 * Shows the approval history of a bill: onCreate reads a WorkFlowNoteInfoListVO from the intent
 * extra "infoListVO", lists its notes through LinkApproveListAdapter and draws its base64 workflow
 * image in a WebView. The list and the WebView share one screen area, and two radio buttons decide
 * which is visible through onCheckedChanged.
 */
package hd.muap.ui.bill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.adapter.LinkApproveListAdapter;
import hd.muap.pub.tools.BillTools;
import hd.muap.ui.pub.BaseActivity2;
import hd.vo.muap.approve.WorkFlowNoteInfoListVO;

public class LinkApproveActivity extends BaseActivity2 implements CompoundButton.OnCheckedChangeListener{
    /**
     * Set from the intent in onCreate, then read by both the list adapter and the image code.
     */
    protected WorkFlowNoteInfoListVO wfNoteInfoListVOs=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent!=null) {
            // The intent extras must hold a WorkFlowNoteInfoListVO under "infoListVO"; the cast
            // fails on any other type.
            wfNoteInfoListVOs = (WorkFlowNoteInfoListVO) ((intent.getExtras()).get("infoListVO"));
        }

        initBaseUI();

        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(R.string.linkapprove);

        RadioButton rb1 = (RadioButton)findViewById(R.id.apinfo);
        RadioButton rb2 = (RadioButton)findViewById(R.id.apwfimage);
        rb1.setOnCheckedChangeListener(this);
        rb2.setOnCheckedChangeListener(this);
        // Checking rb1 after both listeners are attached lets onCheckedChanged set the starting
        // state, list visible and image hidden, whenever this changes the button's state.
        rb1.setChecked(true);

        android.widget.ListView lv = findViewById(R.id.frg_list);

        LinkApproveListAdapter pljadt = new LinkApproveListAdapter(null,this,wfNoteInfoListVOs);
        lv.setAdapter(pljadt);
        pljadt.notifyDataSetChanged();

        WebView webview = findViewById(R.id.wfimagewebview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webview.setInitialScale(100);
        webSettings.setLoadWithOverviewMode(true);

        // JavaScript is enabled above, so these interfaces that older WebView versions expose are
        // removed from the page.
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.removeJavascriptInterface("accessibility");
        webview.removeJavascriptInterface("accessibilityTraversal");
        // Any link the page follows loads inside this WebView instead of opening another app.
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        String imgstr = wfNoteInfoListVOs.getWfimage();
        if(!BillTools.isNull(imgstr)){
            // The image is embedded as a PNG data URI with a width cap, so no network request is
            // needed; an empty image string leaves the WebView blank.
            String str = "<img src=\"data:image/png;base64,"+imgstr+"\" style=\"max-width:100%;height:auto\"/>";
            webview.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
        }
    }


    @Override
    protected View createContentView() throws Exception{
        return inflater.inflate(R.layout.linkapprove_list, null);
    }

    /**
     * Unchecked events are ignored; each checked button shows its own view and hides the other.
     * The views are looked up by id on every call, so the method does not rely on the locals in
     * onCreate.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        View lv = findViewById(R.id.frg_list);
        View wfimagewebview = findViewById(R.id.wfimagewebview);

        if(isChecked){
            if(buttonView.getId()==R.id.apinfo){
                lv.setVisibility(View.VISIBLE);
                wfimagewebview.setVisibility(View.GONE);
            }else if(buttonView.getId()==R.id.apwfimage){
                lv.setVisibility(View.GONE);
                wfimagewebview.setVisibility(View.VISIBLE);
            }
        }
    }
}
