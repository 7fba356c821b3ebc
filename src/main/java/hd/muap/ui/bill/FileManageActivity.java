/*
 * Lists the attachments of a bill or folder and lets the user open subfolders, preview, download,
 * delete, rename and upload files. onCreate reads the bill status, button list, parent attachment,
 * button prefix, bill and menu from the intent extras. It then builds the more popup from the
 * custom buttons and has initFile load the list through HttpClientUtil.post on a background task.
 * Tapping a folder opens another instance of this screen, and tapping a file opens an action
 * dialog whose entries depend on the bill status and on which btnpre + "." + action codes were
 * granted. Uploads go from the system picker through onActivityResult and send each file as a raw
 * POST body with its metadata in headers; any non-blank reply counts as an error, and on success
 * the folder is reloaded. btns, actions, attVO and currentRow are shared by the dialog, doAction
 * and the rename and delete tasks, so showPopuMenu has to fill them before those run.
 */
package hd.muap.ui.bill;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import hd.merp.muap.R;
import hd.muap.pub.adapter.FileAdapter;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.FileChooseUtil;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.AttachmentListVO;
import hd.vo.muap.pub.AttachmentVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
import hd.vo.muap.pub.MenuVO;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FileManageActivity extends BaseActivity2 {
    /**
     * Progress dialog for list loading and preview; vPD serves uploads and server actions.
     */
    protected Dialog mpDialog ;
    ListView listView = null;
    protected ArrayList<Serializable> list = null;
    /**
     * Folder or attachment handed in through the ATVO extra; queries and uploads target it, and
     * its fileroot, relativepath and pk_billtype become the upload headers.
     */
    AttachmentVO pAttVO = null;
    /**
     * Row last tapped or long-pressed; preview, download, delete and rename all act on this
     * object.
     */
    AttachmentVO attVO = null;
    private MorePopu morepopu = null;
    protected ButtonListVO btnListVO;
    private String maintable = "Y";
    protected Dialog vPD = null;
    /**
     * btns holds dialog labels and actions the matching action codes at the same indexes;
     * showPopuMenu narrows both, and doAction and onBoRename later read them by the dialog's which
     * index.
     */
    protected String[] btns = null;
    protected String[] actions = null;
    /**
     * Position of attVO in the list, reset to -1 after a delete removes that row.
     */
    protected int currentRow = -1;
    protected FileAdapter fileadapter = null;
    /**
     * Stays -1 when the extra is missing; setBtnPopMenu gives -1 the full action set.
     */
    private int billstatus = -1;
    /**
     * Button prefix; granted button codes are looked up as btnpre + "." + action, for example
     * "TAB.DELETE" for prefix "TAB".
     */
    private String btnpre = null;
    private BillVO aggVO = null ;
    private MenuVO curmenuVO = null ;
    private EditText renameView = null;
    private String renameStr = null;

    /**
     * The extras are read before initMorePopuView because the popup's buttons come from btnListVO
     * and btnpre, and only then is the list loaded. getExtras() is dereferenced without a check,
     * so the launching intent must carry extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBaseUI();
        TextView tv_title = ((TextView) this.findViewById(R.id.tv_title));
        tv_title.setText(R.string.file);
        listView = (ListView) this.findViewById(R.id.filelistView);
        findViewById(R.id.img_title_more).setVisibility(View.VISIBLE);
        if(getIntent()!=null){
            btnListVO = (ButtonListVO)getIntent().getExtras().getSerializable("btnListVO");
            billstatus = getIntent().getExtras().getInt("billstatus", -1);
            pAttVO = (AttachmentVO) getIntent().getExtras().getSerializable("ATVO");
            btnpre = getIntent().getStringExtra("BTNPRE");
            aggVO = (BillVO)getIntent().getSerializableExtra("aggVO");
            curmenuVO = (MenuVO)getIntent().getSerializableExtra("menuVO");
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // currentRow and attVO are set first so the dialog and any later action see this
                // row; a folder opens a nested instance, a file gets the action dialog.
                currentRow = position;
                attVO = (AttachmentVO) parent.getItemAtPosition(position);
                if (attVO.getIsdirectory()) {
                    onBoFile(attVO);
                } else {
                    try {
                        showPopuMenu();
                    } catch (Exception e) {
                        ToastUtil.showToast(FileManageActivity.this, e.toString());
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int position, long id) {
                // Files behave as on a tap and folders are ignored; returning true consumes the
                // long press so no tap is delivered after it.
                try {
                    currentRow = position;
                    attVO = (AttachmentVO) parent.getItemAtPosition(position);
                    if (!attVO.getIsdirectory())
                        showPopuMenu();
                } catch (Exception e) {
                    ToastUtil.showToast(FileManageActivity.this, e.toString());
                }
                return true;
            }

        });
        // 初始化菜单View
        initMorePopuView();
        // Runs after the popup is built; the load is asynchronous, so the screen appears before
        // any results arrive.
        initFile();
    }

    /**
     * A btnpre starting with DEFFILE, in any case, loads the bill's own files by the bill VO with
     * the menu's bill type and the uppercased btnpre as the action, so curmenuVO must be present
     * then. A folder opened from the list (pAttVO a directory) and any other btnpre query the
     * folder in pAttVO with "FILE"/"QUERY".
     */
    protected void initFile() {
        // pAttVO must also be non-null for this test. Boolean.TRUE.equals counts a null directory
        // flag as not a directory. A nested folder instance receives the same btnpre and so falls
        // through to the folder query.
        if(btnpre!=null&& btnpre.toUpperCase().startsWith("DEFFILE")&&!Boolean.TRUE.equals(pAttVO.getIsdirectory())){
            initFile(aggVO,curmenuVO.getPk_billtype(),btnpre.toUpperCase());
        }else {
            initFile(pAttVO, "FILE", "QUERY");
        }
    }
    @Override
    protected void initEventListener() throws Exception {
        super.initEventListener();
        // The title's more view sends its clicks to onClick, which routes them to onBoMore.
        this.findViewById(R.id.img_title_more).setOnClickListener(this);
    }
    @Override
    protected View createContentView() throws Exception {
        return inflater.inflate(R.layout.filemanage, null);
    }

    /**
     * The background step returns "S", so once the progress dialog closes FileWebViewActivity
     * opens with the button list and a fresh AttachmentVO carrying only the row's filename,
     * fileroot, url and downurl.
     */
    protected void onBoView(final AttachmentVO attVO){
        mpDialog = PubTools.show(this,"","正在预览附件", true,false);
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                return "S";
            }

            @Override
            protected void onPostExecute(String result) {
                mpDialog.dismiss();
                if(!"S".equals(result)){
                    ToastUtil.showToast(FileManageActivity.this, result.toString());
                }else{
                    Intent intent = new Intent();
                    AttachmentVO attVO2 = new AttachmentVO();
                    attVO2.setFilename(attVO.getFilename());
                    attVO2.setFileroot(attVO.getFileroot());
                    attVO2.setUrl(attVO.getUrl());
                    attVO2.setDownurl(attVO.getDownurl());
                    intent.setClass(FileManageActivity.this, FileWebViewActivity.class);
                    intent.putExtra("ATTVO",attVO2);
                    intent.putExtra("btnListVO", btnListVO) ;
                    startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * Posts attVO with billtype and action and sorts the reply by type. A String is an error text,
     * which is also what PubTools.dealException returns on failure. Null means there are no
     * attachments, an AttachmentListVO replaces the list content, and any other type gets a
     * wrong-result toast. mpDialog is reassigned on each call, so only the latest load's dialog is
     * held.
     */
    protected void initFile(final Serializable attVO, final String billtype, final String action) {
        mpDialog = PubTools.show(this,"","正在加载附件", true,false);

        new AsyncTask<Void, Void, Serializable>() {
            @Override
            protected Serializable doInBackground(Void... params) {
                Serializable s =null;
                try {
                    s = (Serializable) HttpClientUtil.post(attVO, billtype, action);
                } catch (Exception e) {
                    s = PubTools.dealException(e);
                }
                return s;
            }

            @Override
            protected void onPostExecute(Serializable result) {
                mpDialog.dismiss();

                if(result!=null&&result instanceof String){
                    ToastUtil.showToast(FileManageActivity.this, result.toString());
                }else if(result==null){
                    ToastUtil.showToast(FileManageActivity.this, "没有附件");
                }else if(result instanceof AttachmentListVO){
                    AttachmentListVO attachmentListVO = (AttachmentListVO) result;
                    if (null != attachmentListVO
                            && attachmentListVO.getAttachmentVOs() != null) {
                        // The shared list is cleared and refilled in place, and a new FileAdapter
                        // over it is set on every successful load.
                        getListData().clear();
                        getListData().addAll(
                                Arrays.asList(attachmentListVO
                                        .getAttachmentVOs()));
                    }
                    fileadapter = new FileAdapter(FileManageActivity.this,list);
                    listView.setAdapter(fileadapter);
                }else{
                    ToastUtil.showToast(FileManageActivity.this, "返回结果类型不正确!");
                }
            }
        }.execute();
    }

    /**
     * Opens another instance of this screen for the folder. Every extra passes on unchanged except
     * ATVO, which becomes the folder, so Back returns one level at a time through the activity
     * stack.
     */
    protected void onBoFile(AttachmentVO attVO) {

        Intent intent = new Intent();
        intent.setClass(this, FileManageActivity.class);
        intent.putExtra("billstatus", billstatus);
        intent.putExtra("btnListVO",btnListVO);
        intent.putExtra("ATVO", attVO) ;
        intent.putExtra("BTNPRE", btnpre) ;
        intent.putExtra("aggVO",aggVO);
        intent.putExtra("menuVO", curmenuVO);
        startActivity(intent);
    }

    /**
     * Sends visitUrl as VIEW data to the named package and class; FLAG_ACTIVITY_NEW_TASK starts it
     * in its own task.
     */
    public void mybtuonClickexcel(String visitUrl, String packageName, String className) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        intent.setClassName(packageName, className);
        intent.setData(Uri.parse(visitUrl));
        startActivity(intent);
    }

    @Override
    protected void onBoBack() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    HttpClientUtil.post(pAttVO, "FILE", "VIEWDELETE");
                } catch (Exception e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                finish();
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId()==R.id.img_title_more){
            onBoMore();
        }
    }

    /**
     * When constructDefButton left a tag on the title view, that single custom button runs at
     * once; otherwise the more popup opens along the bottom of the screen.
     */
    protected void onBoMore() {


        TextView v = (TextView)this.findViewById(R.id.img_title_more);
        if(v.getTag()!=null){
            onBoElse(v.getTag().toString(), v.getText().toString());
        }else{
            morepopu.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }

    }

    /**
     * Builds the popup once and adds the custom buttons into its more container. The showheadinfo,
     * scan and send views share the popup's listener, which acts only on TextViews that carry a
     * tag.
     */
    private void initMorePopuView() {
        View view = getLayoutInflater().inflate(R.layout.file_more_popu, null);

        morepopu = new MorePopu(view, null, this, WindowManager.LayoutParams.FILL_PARENT);

        constructDefButton((LinearLayout)view.findViewById(R.id.more), morepopu);

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.findViewById(R.id.showheadinfo).setOnClickListener(morepopu);
        view.findViewById(R.id.scan).setOnClickListener(morepopu);
        view.findViewById(R.id.send).setOnClickListener(morepopu);

    }

    /**
     * Adds a row for each granted button whose code splits on "." into a tab code equal to btnpre
     * and a code starting with DEF. With btnpre "TAB", "TAB.DEFUPLOAD" passes, "DEFUPLOAD" has no
     * tab code and is skipped, and "TAB.QUERY" fails the prefix. curtabcode.equals runs whenever
     * buttons exist, so btnpre must be non-null then.
     */
    private void constructDefButton(LinearLayout moreView, MorePopu morepopu){
        if(btnListVO!=null&&btnListVO.getBtnVOs()!=null&&btnListVO.getBtnVOs().length>0){
            int count = 0 ;
            String btncode = null ;
            String btnname = null;
            String curtabcode=btnpre;
            for (int i=0;i<btnListVO.getBtnVOs().length;i++){
                String[] btnstr = btnListVO.getBtnVOs()[i].getBtncode().split("\\.");
                String tabcode=null;
                String realbtncode=null;
                if(btnstr.length==2){
                    tabcode = btnstr[0];
                    realbtncode = btnstr[1];
                }else{
                    realbtncode = btnstr[0];
                }
                if(realbtncode.startsWith("DEF")&&curtabcode.equals(tabcode)){
                    // btncode and btnname end up holding the last button that passed the filter.
                    // The tag keeps the full code, which onBoElse compares with btnpre +
                    // ".DEFUPLOAD".
                    btncode = btnListVO.getBtnVOs()[i].getBtncode();
                    btnname = btnListVO.getBtnVOs()[i].getBtnname();
                    //动态添加item
                    TextView defbtnview= new TextView(this);
                    defbtnview.setText(btnname);
                    defbtnview.setTag(btncode);
                    defbtnview.setGravity(Gravity.CENTER);

                    int pix = PubTools.dip2px(this, 10);
                    defbtnview.setPadding(0,pix,0,pix);

                    defbtnview.setOnClickListener(morepopu);
                    // count includes only visible buttons, so a separator is added only once an
                    // earlier button has been shown.
                    if (count>0){
                        TextView grayline = new TextView(this);
                        grayline.setBackgroundColor(0xFFCCCCCC);
                        grayline.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                (int)1));
                        moreView.addView(grayline);
                    }
                    moreView.addView(defbtnview);
                    // Visibility is set after the view is added, and only a visible button raises
                    // count.
                    updateButtonByCurBillStatus(defbtnview, btnListVO.getBtnVOs()[i]);
                    if(defbtnview.getVisibility()==View.VISIBLE){
                        count++;
                    }
                }
            }
            // With exactly one visible button the title view takes the code and name held in
            // btncode and btnname, so a tap on it runs that action through onBoMore without
            // opening the popup.
            if(count==1){
                TextView v = (TextView)this.findViewById(R.id.img_title_more);
                v.setTag(btncode);
                v.setText(btnname);
            }
            //当全部都为隐藏时，上面图标也隐藏
            if (count==0){
                // With buttons present but none visible the title icon is hidden; with no button
                // list at all it keeps the visibility set in onCreate.
                findViewById(R.id.img_title_more).setVisibility(View.GONE);
            }else{
                findViewById(R.id.img_title_more).setVisibility(View.VISIBLE);
            }
        }
    }
    protected void updateButtonByCurBillStatus(View btn, ButtonVO btnVO) {
        if (isVisbaleByBillStatus(btnVO)) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty status list means the button is always visible; otherwise it is visible only
     * when some entry equals the current bill status. For example, statuses {1, 3} with status 3
     * give true, while with status 0 every entry fails and the result is false.
     */
    protected boolean isVisbaleByBillStatus(ButtonVO btnVO) {
        boolean isVisbale = true;
        Integer[] apstatus = btnVO.getBillstatus();
        if (apstatus != null) {
            for (int i = 0; i < apstatus.length; i++) {
                if (apstatus[i] == getBillStatus()) {
                    isVisbale = true;
                    break;
                }
                isVisbale = false;
            }
        }
        return isVisbale;
    }

    /**
     * Codes are compared in their full prefixed form. The upload button opens the system picker
     * for any openable file with multiple selection allowed, and request code 8 is what
     * onActivityResult matches to start the upload.
     */
    protected void  onBoElse(final String btnCode, String btnName) {
        if(btnCode.equals(btnpre+".DEFUPLOAD")){
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 8);
        }else if(btnCode.equals(btnpre+".DEFDOWNLOAD")){

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //拿到所有的附件，然后上传到后台
        super.onActivityResult(requestCode, resultCode, data);
        // A single pick arrives in getData(); a multiple pick leaves it null and fills the
        // ClipData instead.
        if (resultCode == RESULT_OK && requestCode == 8) {
            Uri uri = data.getData();
            if (uri!=null) {
                upLoadFile(uri);
            }else {
                ClipData cdata = data.getClipData();
                if (cdata!=null) {
                    // One slot per picked item, in picker order; all of them are uploaded in a
                    // single task.
                    Uri[] fpaths = new Uri[cdata.getItemCount()];
                    for (int i = 0; i < cdata.getItemCount(); i++) {
                        ClipData.Item item = cdata.getItemAt(i);
                        Uri uri2 = item.getUri();
                        fpaths[i] = uri2;
                    }
                    upLoadFile(fpaths);
                }
            }
        }
    }

    /**
     * Uploads local paths one by one into the current folder, using pAttVO's relativepath when set
     * and its fileroot otherwise. The first exception stops the loop. Files sent before it stay on
     * the server, and the text from PubTools.dealException replaces "S".
     */
    protected void upLoadFile(final String... filepath){
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                vPD = PubTools.show(FileManageActivity.this, "", "正在上传", true, false);
            }

            @Override
            protected String doInBackground(String... filepath) {
                String s;
                try {
                    String path = pAttVO.getFileroot();
                    if (!BillTools.isNull(pAttVO.getRelativepath())) {
                        path = pAttVO.getRelativepath();
                    }
                    for (int i = 0; i < filepath.length; i++) {
                        upload(filepath[i],path);
                    }


                    s = "S";
                } catch (Exception e) {
                    Log.e("co",e.toString());
                    s = PubTools.dealException(e);
                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                vPD.dismiss();
                // "S" is the success marker. Anything else is an error message shown as is. On
                // success the folder uploaded into is reloaded.
                if (result.equals("S")) {
                    Toast.makeText(FileManageActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                    initFile(pAttVO, "FILE", "QUERY");
                } else {
                    Toast.makeText(FileManageActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(filepath);

    }

    /**
     * Same flow as the path version, but for picker URIs, which upload(Uri, String) turns into a
     * name and a content stream.
     */
    protected void upLoadFile(final Uri... filepath){
        new AsyncTask<Uri, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                vPD = PubTools.show(FileManageActivity.this, "", "正在上传", true, false);
            }

            @Override
            protected String doInBackground(Uri... filepath) {
                String s;
                try {
                    String path = pAttVO.getFileroot();
                    if (!BillTools.isNull(pAttVO.getRelativepath())) {
                        path = pAttVO.getRelativepath();
                    }
                    for (int i = 0; i < filepath.length; i++) {
                        upload(filepath[i],path);
                    }

                    s = "S";
                } catch (Exception e) {
                    Log.e("co",e.toString());
                    s = PubTools.dealException(e);
                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                vPD.dismiss();
                // Success reloads with "FILE"/"QUERY" for pAttVO even when this screen was opened
                // with a DEFFILE prefix, so the list then shows pAttVO's folder.
                if (result.equals("S")) {
                    Toast.makeText(FileManageActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                    initFile(pAttVO, "FILE", "QUERY");
                } else {
                    Toast.makeText(FileManageActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(filepath);

    }
    /**
     * Multipart variant of the upload: the same headers, the file as a binary part named "file",
     * and a non-blank reply treated as the server's error text. The finally block closes the file
     * stream and the client even when the request or the error check throws.
     */
    public void upload2(String filepath,String savepath) throws Exception{
        File file = new File(filepath);
        String path = ClientEnvironment.getInstance().getFilePostUrl();

        FileInputStream fileinput = new FileInputStream(file);

        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
        HttpPost httpPost = new HttpPost(path);
        httpPost.setHeader("path",URLEncoder.encode(savepath,"utf-8"));
        httpPost.setHeader("filename",URLEncoder.encode(file.getName(),"utf-8"));
        httpPost.setHeader("account",ClientEnvironment.getInstance().getAccount().getAccountcode());
        httpPost.setHeader("userid",ClientEnvironment.getInstance().getUserID());
        httpPost.setHeader("fileroot",URLEncoder.encode(savepath,"utf-8"));
        httpPost.setHeader("pk_billtype",pAttVO.getPk_billtype());
        httpPost.setHeader("operate","upload");

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("file", fileinput, ContentType.MULTIPART_FORM_DATA, file.getName());// 文件流
        HttpEntity entity = builder.build();// 生成 HTTP POST 实体
        httpPost.setEntity(entity);// 设置请求参数

        HttpResponse response = httpClient.execute(httpPost);// 发起请求 并返回请求的响应
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity != null) {
            String result = EntityUtils.toString(responseEntity, Charset.forName("UTF-8"));
            if(result!=null&&result.trim().length()>0){
                throw new Exception(result);
            }
        }
        } finally {
            fileinput.close();
            httpClient.close();
        }
    }
    /**
     * Sends the file as the raw POST body with its metadata in request headers. path, filename and
     * fileroot are URL-encoded as UTF-8, and fileroot gets the same savepath as path. The reply is
     * read in full: an empty or blank reply means success, and anything else is thrown as the
     * error message.
     */
    public void upload(String filepath,String savepath) throws Exception{
        File file = new File(filepath);
        String path = ClientEnvironment.getInstance().getFilePostUrl();
        URL url = new URL(path);
        byte[] bufdata = new byte[1024];
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        // 60000 ms, a one-minute limit on waiting for reply data.
        conn.setReadTimeout(60000);

        conn.addRequestProperty("path",URLEncoder.encode(savepath,"utf-8"));
        conn.addRequestProperty("filename",URLEncoder.encode(file.getName(),"utf-8"));
        conn.addRequestProperty("account",ClientEnvironment.getInstance().getAccount().getAccountcode());
        conn.addRequestProperty("userid",ClientEnvironment.getInstance().getUserID());
        conn.addRequestProperty("fileroot",URLEncoder.encode(savepath,"utf-8"));
        conn.addRequestProperty("pk_billtype",pAttVO.getPk_billtype());
        conn.addRequestProperty("operate","upload");
        OutputStream os = conn.getOutputStream();
        DataOutputStream doutput = new DataOutputStream(os);
        int len;
        // Non-images are copied in 1024-byte chunks. Images are decoded and re-encoded by
        // PubTools.bitmap2Byte with 1024*256 = 262144 as its second argument, so the bytes sent
        // can differ from the file on disk.
        if(!PubTools.isimage(file.getName())){
            FileInputStream fileinput = new FileInputStream(file);
            try {
                while((len = fileinput.read(bufdata)) != -1){
                    doutput.write(bufdata,0,len);
                }
            } finally {
                fileinput.close();
            }
        }else{
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            byte[] bitdata = PubTools.bitmap2Byte(bitmap,1024*256);
            doutput.write(bitdata);
        }

        // The body must be flushed and closed before getInputStream, which completes the request
        // and waits for the reply.
        doutput.flush();
        doutput.close();
        os.close();
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        while((len =  in.read(buffer)) != -1){
            bos.write(buffer,0,len);
        }
        in.close();
        conn.disconnect();

        byte[] data = bos.toByteArray();
        String result = null;
        if(data!=null&&data.length>0){
            result = new String(data,"utf-8");
        }
        if(result!=null&&result.trim().length()>0){
            //表示后台返回有异常
            throw new Exception(result);
        }
    }
    /**
     * URIs containing "/image" are resolved to a file path, and the name comes from that file.
     * Other URIs take the provider's display name, or else the last segment of the decoded URI
     * string as the name. For example,
     * ".../primary%3ADownload%2Fa.pdf" decodes to ".../primary:Download/a.pdf", giving "a.pdf".
     */
    public void upload(Uri uri,String savepath) throws Exception{
        String filepath=null;
        String filename;
        File file = null;
        // Image URIs are resolved to a real path because the image branch below decodes by path;
        // other URIs are only read through the content resolver, leaving file null.
        if (uri.toString().contains("/image")) {
            filepath = FileChooseUtil.getInstance(this).getChooseFileResultPath(uri);

            file = new File(filepath);
            filename = file.getName();
        }else {
            String[] splituri = URLDecoder.decode(uri.toString(), "utf-8").split("/");
            filename = splituri[splituri.length - 1];
            // The display name replaces the decoded segment only when the provider returns a first
            // row with a non-null value; the cursor is closed in the finally block.
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        filename = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        String path = ClientEnvironment.getInstance().getFilePostUrl();
        URL url = new URL(path);
        byte[] bufdata = new byte[1024];
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        conn.setReadTimeout(60000);

        conn.addRequestProperty("path",URLEncoder.encode(savepath,"utf-8"));
        conn.addRequestProperty("filename",URLEncoder.encode(filename,"utf-8"));
        conn.addRequestProperty("account",ClientEnvironment.getInstance().getAccount().getAccountcode());
        conn.addRequestProperty("userid",ClientEnvironment.getInstance().getUserID());
        conn.addRequestProperty("fileroot",URLEncoder.encode(savepath,"utf-8"));
        conn.addRequestProperty("pk_billtype",pAttVO.getPk_billtype());
        conn.addRequestProperty("operate","upload");
        OutputStream os = conn.getOutputStream();
        DataOutputStream doutput = new DataOutputStream(os);
        int len;
        boolean isimage;
        // A null file means the URI was not an image URI, so its content is always streamed as is;
        // for image URIs the extension test in PubTools.isimage decides.
        if (file==null) {
            isimage = false;
        }else {
            isimage = PubTools.isimage(filename);
        }
        if(!isimage){
            // Content is read through the resolver in 1024-byte chunks and the stream closed in
            // finally; the image branch decodes from filepath instead.
            InputStream fileinput = getContentResolver().openInputStream(uri);
            try {
                while((len = fileinput.read(bufdata)) != -1){
                    doutput.write(bufdata,0,len);
                }
            } finally {
                fileinput.close();
            }
        }else{
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            byte[] bitdata = PubTools.bitmap2Byte(bitmap,1024*256);
            doutput.write(bitdata);
        }

        doutput.flush();
        doutput.close();
        os.close();
        // Reply handling matches upload(String, String): the whole body is buffered, decoded as
        // UTF-8 and thrown when not blank, and upLoadFile shows that text.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        while((len =  in.read(buffer)) != -1){
            bos.write(buffer,0,len);
        }
        in.close();
        conn.disconnect();

        byte[] data = bos.toByteArray();
        String result = null;
        if(data!=null&&data.length>0){
            result = new String(data,"utf-8");
        }
        if(result!=null&&result.trim().length()>0){
            //表示后台返回有异常
            throw new Exception(result);
        }
    }
    //更多
    class MorePopu extends PopupWindow implements android.view.View.OnClickListener {
        /**
         * Focusable popup of the given width and wrap-content height; the background drawable
         * together with setOutsideTouchable lets a touch outside close it.
         */
        public MorePopu(View view, View anchor, Context context,int width) {
            super(view, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            setBackgroundDrawable(new BitmapDrawable());
            setOutsideTouchable(true);
            update();
        }

        @Override
        public void onClick(View v) {
            // Dismisses first so the popup is gone before any action or picker starts; only tagged
            // TextViews reach onBoElse, and errors become a toast.
            dismiss();
            try {
                if(v instanceof TextView){
                    TextView textV = (TextView)v;
                    if(v.getTag()!=null){
                        onBoElse(v.getTag().toString(), textV.getText().toString());
                    }
                }
            } catch (Exception e) {
                ToastUtil.showToast(FileManageActivity.this, PubTools.dealException(e));
            }
        }
    }

    /**
     * Rebuilds btns and actions through setBtnPopMenu, then keeps only entries whose btnpre + "."
     * + action is in the button list and visible for the status. For example, status 0 offers
     * PREVIEW and DOWNLOAD, but with only "TAB.PREVIEW" granted and btnpre "TAB" the dialog lists
     * just 预览. The filtered arrays overwrite the fields so that dialog indexes match actions.
     */
    protected void showPopuMenu() throws Exception{
        int vbillstatus = getBillStatus();
        setBtnPopMenu(vbillstatus);
        // For a status outside -1 to 3 setBtnPopMenu changes nothing, so the arrays keep their
        // last values, or stay null before the first menu and no dialog opens.
        if(btns!=null&&actions!=null){
            if(getBtnListVO()!=null&&getBtnListVO().getBtnVOs()!=null&&getBtnListVO().getBtnVOs().length!=0){
                HashMap<String, ButtonVO> btnMap = new HashMap<String, ButtonVO>();
                int i=0;
                for(i=0;i<getBtnListVO().getBtnVOs().length;i++){
                    btnMap.put(getBtnListVO().getBtnVOs()[i].getBtncode(), getBtnListVO().getBtnVOs()[i]);
                }

                ArrayList<String> btnNameList = new ArrayList<String>();
                ArrayList<String> btnActionList = new ArrayList<String>();
                for(i=0;i<btns.length;i++){
                    if(btnMap.containsKey(btnpre+"."+actions[i])){
                        if(isVisbaleByBillStatus(btnMap.get(btnpre+"."+actions[i]))){
                            btnNameList.add(btns[i]);
                            btnActionList.add(actions[i]);
                        }
                    }
                }

                // When nothing survives the filter the method ends without a dialog or message.
                if(btnNameList.size()>0){
                    btns = btnNameList.toArray(new String[0]);
                    if(btnActionList.size()>0){
                        actions = btnActionList.toArray(new String[0]);
                        String title = attVO.getFilename();

                        new AlertDialog.Builder(this,R.style.MyDialog2)
                                .setTitle(title)
                                .setItems(btns, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // DELETE goes through a confirmation first; every other
                                        // entry runs at once.
                                        if(actions[which].equals("DELETE")){
                                            onBoDelete( which);
                                        }else{
                                            doAction(which);
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }

            }else{
                ToastUtil.showToast(FileManageActivity.this,"没有分配按钮权限");
            }
        }
    }

    /**
     * The which index of the chosen menu entry reaches doAction unchanged on confirm, so btns and
     * actions must not be rebuilt in between; the prompt is a single list item with no listener.
     */
    public void onBoDelete(final int which) {
        new AlertDialog.Builder(FileManageActivity.this,R.style.MyDialog2)
                .setTitle("提示")
                .setItems(new String[]{"确认删除？"},null)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which1) {
                        doAction(which);
                    }
                }).setNegativeButton("取消", null)
                .show();
    }

    /**
     * Statuses 0 and 1 allow only preview and download; statuses -1, 2 and 3 add delete and
     * rename. Labels and codes must stay at matching indexes.
     */
    protected void setBtnPopMenu(int vbillstatus) throws Exception {
        if(vbillstatus==1||vbillstatus==0){
            btns = new String[]{"预览","下载"};
            actions = new String[]{"PREVIEW","DOWNLOAD"};
        }else if(vbillstatus==-1||vbillstatus==3||vbillstatus==2){
            btns = new String[]{"预览","下载","删除","重命名"};
            actions = new String[]{"PREVIEW","DOWNLOAD","DELETE","RENAME"};
        }
    }
    public ButtonListVO getBtnListVO() {

        return btnListVO;
    }
    protected int getBillStatus(){
        return billstatus;
    }

    /**
     * Dispatches on actions[which]: preview and rename open their own screens, download hands a
     * URL to whatever handles VIEW, and every other code, delete included, is posted for attVO
     * under "FILE" in the background.
     */
    public void doAction(final int which) {
        if(actions[which].equals("PREVIEW")){
            onBoView(attVO);
        }else if(actions[which].equals("DOWNLOAD")){
            String posturl = ClientEnvironment.getInstance().getFilePostUrl();
            String account = ClientEnvironment.getInstance().getAccount().getAccountcode();
            String userid = ClientEnvironment.getInstance().getUserID();
            String filename = attVO.getFilename();
            String path = attVO.getRelativepath();
            String fileroot = attVO.getFileroot();
            String pk_billtype = attVO.getPk_billtype();
            // account, userid and pk_billtype are appended as they are, while filename, path and
            // fileroot go through Uri.encode. A non-empty downurl on the attachment replaces the
            // built URL entirely.
            String down_url = posturl + "?operate=directdownload&account=" + account + "&userid=" + userid + "&filename="
                    + Uri.encode(filename) + "&path=" + Uri.encode(path) + "&fileroot=" + Uri.encode(fileroot) + "&pk_billtype=" + pk_billtype;
            if (!BillTools.isNull(attVO.getDownurl())) {
                down_url = attVO.getDownurl();
            }
            Uri down_u = Uri.parse(down_url);
            Intent down_intent = new Intent("android.intent.action.VIEW", down_u);
            startActivity(down_intent);
        }else if(actions[which].equals("RENAME")){
            onBoRename(which);
        }else{
            new AsyncTask<Void, Void, String>(){
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The progress text is 正在 joined with the chosen label, read from btns at the
                    // same index as the action.
                    String str = "正在" + btns[which];
                    vPD = PubTools.show(FileManageActivity.this, "", str, true, false);
                }

                @Override
                protected String doInBackground(Void... params) {
                    String s ;
                    try {
                        String action = actions[which];
                        HttpClientUtil.post(attVO, "FILE", action);

                        s = "S";
                    } catch (Exception e) {
                        // Failures report e.getMessage() rather than PubTools.dealException, and
                        // that text becomes the toast.
                        s = e.getMessage();
                    }
                    return s;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if("S".equals(result)){
                        try {
                            // A row is removed only after the server call returns without error,
                            // on the UI thread right before the adapter is notified.
                            if("DELETE".equals(actions[which])){
                                getListData().remove(currentRow);
                                currentRow = -1;
                            }
                            // notifyDataSetChanged redraws the rows from the shared list; actions
                            // other than delete change nothing locally.
                            updateListData();
                            String str = btns[which]+"成功";
                            Toast.makeText(FileManageActivity.this,str, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            ToastUtil.showToast(FileManageActivity.this, e.toString());
                        }
                    }else{
                        Toast.makeText(FileManageActivity.this, result, Toast.LENGTH_SHORT).show();
                    }
                    // The progress dialog closes after the outcome is shown, on both paths.
                    vPD.dismiss();
                }
            }.execute();
        }
    }

    /**
     * Asks for a new base name and posts a renamed clone of attVO with the rename action, keeping
     * the original extension; on success the whole list is reloaded through initFile().
     */
    protected void onBoRename(final int which2) {
        View appdlgview = View.inflate(this, R.layout.filerenamedlg, null);
        renameView = (EditText)appdlgview.findViewById(R.id.rename);
        AlertDialog appdlg = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert).setView(appdlgview).setTitle(getResources().getString(R.string.rename))
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        try {
                            // The Dialog field mShowing is set by reflection to control whether
                            // the close that follows a button press takes effect. Setting it to
                            // true here lets a valid confirm close the dialog even after an
                            // earlier empty attempt held it open.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            Log.e("co", e.toString());
                        }
                        String hint = "";
                        // Only an empty name is refused; a name made of spaces passes.
                        if(renameView.getText().toString().length()==0|| renameView.getText().toString().length()==0){
                            hint = "输入的附件名称不能为空";
                        }
                        if(hint.length()>0){
                            // 保持对话框不关闭
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, false);
                            } catch (Exception e) {
                                Log.e("co", e.toString());
                            }
                            // The hint is shown while the dialog stays open for another try.
                            ToastUtil.showToast(FileManageActivity.this, hint);
                        }else{
                            //提交到服务器
                            renameStr = renameView.getText().toString();
                            new AsyncTask<Void, Void, String>(){
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    String str = "正在" + btns[which2];
                                    vPD = PubTools.show(FileManageActivity.this, "", str, true, false);
                                }

                                @Override
                                protected String doInBackground(Void... params) {
                                    String s ;
                                    try {
                                        String action = actions[which2];
                                        // The clone carries the new name, so attVO keeps the old
                                        // one until the reload. The suffix starts at the last dot:
                                        // renaming "report.v2.pdf" to "final" sends "final.pdf",
                                        // and a name without a dot gets no suffix.
                                        AttachmentVO attVOClone = (AttachmentVO)BillTools.clone(attVO);
                                        int lastIndexOf = attVO.getFilename().lastIndexOf(".");
                                        String suffix = lastIndexOf >= 0 ? attVO.getFilename().substring(lastIndexOf) : "";
                                        attVOClone.setFilename(renameStr+suffix);
                                        HttpClientUtil.post(attVOClone, "FILE", action);

                                        if("DELETE".equals(action)){
                                            getListData().remove(currentRow);
                                            currentRow = -1;
                                        }
                                        s = "S";
                                    } catch (Exception e) {
                                        s = e.getMessage();
                                    }
                                    return s;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    if("S".equals(result)){
                                        try {
                                            String str = btns[which2]+"成功";
                                            Toast.makeText(FileManageActivity.this, str, Toast.LENGTH_SHORT).show();
                                            // Reloads with the same branch choice as onCreate
                                            // instead of only redrawing, so the list shows the
                                            // name the server now holds.
                                            initFile();
                                        } catch (Exception e) {
                                            ToastUtil.showToast(FileManageActivity.this, e.toString());
                                        }
                                    }else{
                                        Toast.makeText(FileManageActivity.this, result, Toast.LENGTH_SHORT).show();
                                    }
                                    vPD.dismiss();
                                }
                            }.execute();
                        }

                    }
                }).setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sets mShowing back to true so the dialog closes even after an
                        // empty confirm had held it open.
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            Log.e("co", e.toString());
                        }
                    }
                }).create();
        appdlg.show();
    }

    /**
     * 获取页面控件数据集合
     */
    protected ArrayList<Serializable> getListData() {
        // Created on first use; later calls return the same list that the adapter receives, so
        // changes made through it reach notifyDataSetChanged.
        if (null == list) {
            list = new ArrayList<Serializable>();
        }
        return list;
    }
    protected void updateListData() throws Exception {
        // Nothing happens before the first successful load has created the adapter.
        if (fileadapter != null) {
            fileadapter.notifyDataSetChanged();
        }
    }

}
