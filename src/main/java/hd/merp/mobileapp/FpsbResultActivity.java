/*
 * Shows the recognised invoices handed in by the starting intent as swipeable pages, one per bill,
 * and lets the user preview, check, save, delete, merge and rename the invoice image of each. The
 * bill array, the pager's views and a map from each bill's PK to its image path are kept in step
 * by index: page i is built from bill i, and that page's view is read back whenever data goes to
 * the server. Server work runs in AsyncTasks that show a shared progress dialog and post through
 * HttpClientUtil with the menu's bill type and an action code. Each task returns S or an error
 * text and refreshes the views on the main thread. Selecting a page reloads its counter, type
 * label and image, and records the image path that preview and rename later use.
 */
package hd.merp.mobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.mobileapp.adaptor.FpyzPagerAdapter;
import hd.merp.muap.R;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.FileWebViewActivity;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.UIRefPane;
import hd.vo.muap.pub.AttachmentVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the pager's page-change callbacks so that selecting a page reloads its header and
 * image, and extends the inherited onClick dispatch for the action buttons. The intent must carry
 * at least one bill, because onCreate builds the pages from the bill array and loads the first
 * page's header directly.
 */
public class FpsbResultActivity extends BaseActivity2 implements ViewPager.OnPageChangeListener {

    protected String                photoBase64Str  = null;
    /**
     * Menu entry from the intent; its bill type is the target of every bill request sent from this
     * screen.
     */
    private MenuVO                  menuVO          = null;
    /**
     * Pager showing one FPResultView per bill; its current item selects the bill that the
     * single-page actions (check, rename, preview) work on.
     */
    ViewPager                       viewPager       = null;
    /**
     * Bills shown in the pager, one per page and in page order, so entry i belongs to adapter item
     * i. Check and save overwrite single entries with the server's reply, doDelete replaces the
     * whole array with an empty one, and the header and image code read the PK and fplx head
     * values from it.
     */
    private BillVO[]                sbresult        = null;
    /**
     * Button registrations from the intent; updateButtonByBtnReg shows, labels and colours only
     * the buttons whose tag matches a code listed here.
     */
    protected ButtonListVO          btnListVO       = null;
    /**
     * Origin code from the intent extra FROM; afterSave recognises only FPSB and FPYZ when
     * choosing the follow-up options.
     */
    protected String                from            = null;
    /**
     * Text field of the rename dialog, looked up each time the dialog opens and read by its
     * confirm listener.
     */
    private EditText                renameView      = null;
    /**
     * New attachment name without extension, copied from the rename field before the rename
     * request runs. It starts as the user id, which is also the name loadFpTitle and onViewFp use
     * for a page's image by default.
     */
    private String                  renameStr       = ClientEnvironment.getInstance().getUserID();
    /**
     * Relative path of the image being renamed, in the form PK/name.jpg. It is captured when the
     * rename dialog opens and sent as the attachment's relative path.
     */
    private String                  oldfilepath     = null;
    /**
     * Maps each bill's PK, as a string, to the image's relative path on the server. An entry is
     * created the first time a page's header is loaded or its image is previewed, using the user
     * id as the name, and replaced after a successful rename. For example, PK 1001 and user u1
     * give 1001/u1.jpg, which becomes 1001/inv.jpg after renaming to inv.
     */
    private HashMap<String, String> filepathMap     = new HashMap<String, String>();
    public String                   photoPath;
    private File                    file;
    /**
     * Progress dialog shared by every background task here; each task's onPreExecute stores a new
     * one in this field and its onPostExecute dismisses whatever the field holds at that moment.
     */
    protected Dialog                vPD;
    public List<String>             takeImgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class builds its screen before this method looks up the pager and the header
        // views by id.
        super.onCreate(savedInstanceState);
        this.initBaseUI();
        // Reads the title, the serialised menu, the bill array, the button registrations and the
        // origin from the starting intent.
        if (this.getIntent() != null) {
            String title = this.getIntent().getStringExtra("title");
            this.getTitleView().setText(title);
            this.getTitleView().setTextColor(Color.WHITE);
            this.menuVO = (MenuVO) this.getIntent().getSerializableExtra("menuVO");
            this.sbresult = (BillVO[]) this.getIntent().getSerializableExtra("aggVOs");
            this.btnListVO = (ButtonListVO) this.getIntent().getSerializableExtra("btnListVO");
            this.from = this.getIntent().getStringExtra("FROM");
        }
        // Builds one FPResultView per bill in array order, so page i edits bill i; getViewPageVO
        // relies on this to read edited values back by index. Without an aggVOs extra the array
        // stays null and this loop throws.
        ArrayList<View> list = new ArrayList<View>();
        for (int i = 0; i < this.sbresult.length; i++) {
            FPResultView resultView = new FPResultView(this, this.menuVO, this.sbresult[i]);
            list.add(resultView);
        }
        // The adapter holds the view list and hands the views back through getItem, which the code
        // below casts to FPResultView.
        FpyzPagerAdapter pagerAdapter = new FpyzPagerAdapter(list);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // loadFpTitle is otherwise called only from onPageSelected and after a delete, so the
        // first page's header and image are loaded here. It reads bill 0, so at least one bill is
        // needed.
        this.loadFpTitle(0);
        try {
            // Button setup errors, such as a colour string Color.parseColor cannot read or a bar
            // child that is not a Button, are caught here and shown as a toast instead of stopping
            // onCreate. Buttons handled before the error keep the state they were given.
            this.updateButtonByBtnReg();
        } catch (Exception e) {
            ToastUtil.showToast(this, PubTools.dealException(e));
        }
    }

    @Override
    protected void initEventListener()
                                       throws Exception {
        super.initEventListener();
        // Registers this activity as the click listener for the invoice image and the five action
        // buttons; onClick routes each id to its handler, and tapping the image opens the
        // full-size preview.
        this.findViewById(R.id.fpimage).setOnClickListener(this);
        this.findViewById(R.id.save).setOnClickListener(this);
        this.findViewById(R.id.checkinvoice).setOnClickListener(this);
        this.findViewById(R.id.delete).setOnClickListener(this);
        this.findViewById(R.id.unioninvoice).setOnClickListener(this);
        this.findViewById(R.id.renameinvoice).setOnClickListener(this);
    }

    @Override
    protected View createContentView()
                                      throws Exception {
        return this.getLayoutInflater().inflate(R.layout.fpsbresultview, null);
    }

    @Override
    protected int getContentViewID() {
        return R.layout.fpyz_base_activity;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; ids not matched below get no further action
        // here.
        super.onClick(v);
        if (v.getId() == R.id.fpimage) {
            this.onViewFp();
        }
        else if (v.getId() == R.id.save) {
            this.onSave();
        }
        else if (v.getId() == R.id.checkinvoice) {
            this.onCheck();
        }
        else if (v.getId() == R.id.delete) {
            this.onDelete();
        }
        else if (v.getId() == R.id.unioninvoice) {
            this.onUnionInvoice();
        }
        else if (v.getId() == R.id.renameinvoice) {
            this.onBoRename();
        }
    }

    /**
     * Opens a dialog prefilled with the current page's image name and, on confirm, asks the server
     * to rename that attachment, then stores the new path for this bill. The old path comes from
     * filepathMap, which loadFpTitle fills when a page is shown.
     */
    protected void onBoRename() {
        // After a delete the bill array is empty and there is no page to rename.
        if (this.sbresult.length == 0)
            return;
        View appdlgview = View.inflate(this, R.layout.filerenamedlg, null);
        this.renameView = (EditText) appdlgview.findViewById(R.id.rename);
        int position = this.viewPager.getCurrentItem();
        Object pk = this.sbresult[position].getHeadVO().get("PK");
        this.oldfilepath = this.filepathMap.get(pk);
        // The stored path has the form PK/name.jpg. Taking the part after the slash and dropping
        // .jpg gives the editable name, for example u1 from 1001/u1.jpg.
        String oldfilename = this.oldfilepath.split("/")[1].replace(".jpg", "");
        this.renameView.setText(oldfilename);
        // Both listeners set the dialog's private mShowing flag through reflection. An AlertDialog
        // button dismisses the dialog after its listener returns, so clearing the flag on invalid
        // input keeps the dialog open where a plain listener could not.
        AlertDialog appdlg = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert).setView(appdlgview).setTitle(this.getResources().getString(R.string.rename))
                                                                                                            .setPositiveButton(this.getResources().getString(R.string.confirm),
                                                                                                                               new DialogInterface.OnClickListener() {

                                                                                                                                   // Resets the flag first so that a dialog left open
                                                                                                                                   // by an earlier rejected name can close on this
                                                                                                                                   // attempt. If the reflection fails, the error is
                                                                                                                                   // only logged and the dialog closes as usual, even
                                                                                                                                   // when the name is then rejected.
                                                                                                                                   @Override
                                                                                                                                   public void onClick(DialogInterface dialog, int which) {
                                                                                                                                       // mShowing 为 true 时对话框可以正常关闭
                                                                                                                                       try {
                                                                                                                                           Field field = dialog.getClass()
                                                                                                                                                               .getSuperclass()
                                                                                                                                                               .getDeclaredField("mShowing");
                                                                                                                                           field.setAccessible(true);
                                                                                                                                           field.set(dialog, true);
                                                                                                                                       }
                                                                                                                                       catch (Exception e1) {
                                                                                                                                           Log.e("co", e1.toString());
                                                                                                                                       }
                                                                                                                                       // An empty name sets a hint. The dialog is then kept
                                                                                                                                       // open by clearing the flag, the hint is shown as a
                                                                                                                                       // toast, and no request is sent.
                                                                                                                                       String hint = "";
                                                                                                                                       if (FpsbResultActivity.this.renameView
                                                                                                                                                                                 .getText()
                                                                                                                                                                                 .toString()
                                                                                                                                                                                 .length() == 0
                                                                                                                                           || FpsbResultActivity.this.renameView
                                                                                                                                                                                 .getText()
                                                                                                                                                                                 .toString()
                                                                                                                                                                                 .length() == 0)
                                                                                                                                           hint = "输入的附件名称不能为空";
                                                                                                                                       if (hint.length() > 0) {
                                                                                                                                           try {
                                                                                                                                               Field field = dialog.getClass()
                                                                                                                                                                   .getSuperclass()
                                                                                                                                                                   .getDeclaredField("mShowing");
                                                                                                                                               field.setAccessible(true);
                                                                                                                                               // mShowing 为 false 时对话框保持打开
                                                                                                                                               field.set(dialog, false);
                                                                                                                                           }
                                                                                                                                           catch (Exception e1) {
                                                                                                                                               Log.e("co", e1.toString());
                                                                                                                                           }
                                                                                                                                           ToastUtil.showToast(FpsbResultActivity.this,
                                                                                                                                                               hint);
                                                                                                                                       }
                                                                                                                                       else {
                                                                                                                                           // The name is copied into the field before the task
                                                                                                                                           // starts, because doInBackground and onPostExecute
                                                                                                                                           // read it from there.
                                                                                                                                           FpsbResultActivity.this.renameStr = FpsbResultActivity.this.renameView
                                                                                                                                                                                                                .getText()
                                                                                                                                                                                                                .toString();
                                                                                                                                           // The rename runs off the main thread; its result
                                                                                                                                           // string is S on success or the exception's message
                                                                                                                                           // otherwise.
                                                                                                                                           new AsyncTask<Void, Void, String>() {

                                                                                                                                               protected void onPreExecute() {
                                                                                                                                                   super.onPreExecute();
                                                                                                                                                   String message = "正在重命名附件";
                                                                                                                                                   vPD = PubTools.show(FpsbResultActivity.this,
                                                                                                                                                                       "", message,
                                                                                                                                                                       true, false);
                                                                                                                                               }

                                                                                                                                               @Override
                                                                                                                                               protected String doInBackground(Void... params) {
                                                                                                                                                   // S is the success marker checked in onPostExecute;
                                                                                                                                                   // any exception below replaces it with the error
                                                                                                                                                   // text.
                                                                                                                                                   String status = "S";
                                                                                                                                                   try {
                                                                                                                                                       String action = "RENAME";
                                                                                                                                                       // The request carries the old relative path and the
                                                                                                                                                       // new file name with .jpg appended. For example,
                                                                                                                                                       // relative path 1001/u1.jpg and file name inv.jpg
                                                                                                                                                       // are posted to the FILE target with the RENAME
                                                                                                                                                       // action.
                                                                                                                                                       AttachmentVO attVOClone = new AttachmentVO();
                                                                                                                                                       attVOClone.setRelativepath(FpsbResultActivity.this.oldfilepath);
                                                                                                                                                       String suffix = ".jpg";
                                                                                                                                                       attVOClone.setFilename(FpsbResultActivity.this.renameStr
                                                                                                                                                                              + suffix);
                                                                                                                                                       HttpClientUtil.post(attVOClone,
                                                                                                                                                                           "FILE",
                                                                                                                                                                           action);
                                                                                                                                                   }
                                                                                                                                                   catch (Exception e) {
                                                                                                                                                       // The exception's message becomes the result; an
                                                                                                                                                       // exception without a message gives null, which is
                                                                                                                                                       // not treated as success.
                                                                                                                                                       status = e.getMessage();
                                                                                                                                                   }

                                                                                                                                                   return status;
                                                                                                                                               };

                                                                                                                                               @Override
                                                                                                                                               protected void onPostExecute(String result) {
                                                                                                                                                   super.onPostExecute(result);
                                                                                                                                                   // Only a successful rename updates the map, so after
                                                                                                                                                   // a failed request later previews and image loads
                                                                                                                                                   // keep using the old name.
                                                                                                                                                   if ("S".equals(result)) {
                                                                                                                                                       try {
                                                                                                                                                           int position = FpsbResultActivity.this.viewPager
                                                                                                                                                                                                              .getCurrentItem();
                                                                                                                                                           Object pk = FpsbResultActivity.this.sbresult[position]
                                                                                                                                                                                                               .getHeadVO()
                                                                                                                                                                                                               .get("PK");
                                                                                                                                                           // Rebuilds the path under the same PK folder with
                                                                                                                                                           // the new name; the next loadFpTitle or onViewFp for
                                                                                                                                                           // this page then requests the renamed file.
                                                                                                                                                           FpsbResultActivity.this.filepathMap.put(pk.toString(),
                                                                                                                                                                                                   pk + "/"
                                                                                                                                                                                                       + FpsbResultActivity.this.renameStr
                                                                                                                                                                                                       + ".jpg");
                                                                                                                                                           String message = "附件重命名成功";
                                                                                                                                                           Toast.makeText(FpsbResultActivity.this,
                                                                                                                                                                          message,
                                                                                                                                                                          Toast.LENGTH_SHORT)
                                                                                                                                                                .show();
                                                                                                                                                       }
                                                                                                                                                       catch (Exception e) {
                                                                                                                                                           ToastUtil.showToast(FpsbResultActivity.this,
                                                                                                                                                                               e.toString());
                                                                                                                                                       }
                                                                                                                                                   }
                                                                                                                                                   else {
                                                                                                                                                       Toast.makeText(FpsbResultActivity.this,
                                                                                                                                                                      result,
                                                                                                                                                                      Toast.LENGTH_SHORT)
                                                                                                                                                            .show();
                                                                                                                                                   }
                                                                                                                                                   // The progress dialog is dismissed on both outcomes,
                                                                                                                                                   // after the result toast has been queued.
                                                                                                                                                   FpsbResultActivity.this.vPD.dismiss();
                                                                                                                                               }
                                                                                                                                           }.execute();
                                                                                                                                       }
                                                                                                                                   }
                                                                                                                               })
                                                                                                            .setNegativeButton(this.getResources().getString(R.string.cancel),
                                                                                                                               new DialogInterface.OnClickListener() {

                                                                                                                                   // Cancelling restores the flag so the dialog can
                                                                                                                                   // close even if an earlier confirm with an empty
                                                                                                                                   // name had cleared it.
                                                                                                                                   @Override
                                                                                                                                   public void onClick(DialogInterface dialog, int which) {
                                                                                                                                       // mShowing 为 true 时对话框可以正常关闭
                                                                                                                                       try {
                                                                                                                                           Field field = dialog.getClass()
                                                                                                                                                               .getSuperclass()
                                                                                                                                                               .getDeclaredField("mShowing");
                                                                                                                                           field.setAccessible(true);
                                                                                                                                           field.set(dialog, true);
                                                                                                                                       }
                                                                                                                                       catch (Exception e) {
                                                                                                                                           Log.e("co", e.toString());
                                                                                                                                       }
                                                                                                                                   }
                                                                                                                               }).create();
        appdlg.show();
    }

    /**
     * Sends the current page's edited bill to the server with the DEFCHECK action, then replaces
     * that page's bill and refills its view with what the server returns.
     */
    protected void onCheck() {
        // The page index is captured before the task starts, so the result is written back to the
        // page the check began on even if the user swipes while it runs.
        final int index = this.viewPager.getCurrentItem();
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
                String message = FpsbResultActivity.this.getString(R.string.being) + " 验票";
                FpsbResultActivity.this.vPD = PubTools.show(FpsbResultActivity.this, "", message, true, false);
            }

            @Override
            protected String doInBackground(Void... params) {
                String status = "S";
                try {
                    // The values sent come from the page's view, not from the bill array, so edits
                    // not yet saved are included.
                    Serializable vo = FpsbResultActivity.this.getViewPageVO();
                    // 传递VO 等待返回
                    Serializable billVO = (Serializable) HttpClientUtil.post(vo, FpsbResultActivity.this.menuVO.getPk_billtype(), "DEFCHECK");
                    // A null reply leaves the stored bill unchanged, and so does a reply of any
                    // other type. A QueryBillVO reply contributes only its first bill. The array
                    // entry is replaced on the background thread and the view is refilled in
                    // onPostExecute.
                    if (billVO != null) {
                        if (billVO instanceof BillVO) {
                            FpsbResultActivity.this.sbresult[index] = (BillVO) billVO;
                        }
                        else
                            if (billVO instanceof QueryBillVO) {
                                FpsbResultActivity.this.sbresult[index] = ((QueryBillVO) billVO).getQueryVOs()[0];
                            }
                    }
                }
                catch (Exception e) {
                    status = e.getMessage();
                }

                return status;
            };

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The result S marks success; any other value is the error text and is shown as a
                // toast.
                if ("S".equals(result)) {
                    String message = " 验票" + FpsbResultActivity.this.getString(R.string.success);
                    ToastUtil.showToast(FpsbResultActivity.this, message);
                    // The page view is fetched from the adapter at the captured index and refilled
                    // from the new bill. A failure while refilling is shown as a toast, after the
                    // success toast, without changing the outcome.
                    FPResultView fpResultView = (FPResultView) ((FpyzPagerAdapter) FpsbResultActivity.this.viewPager.getAdapter()).getItem(index);
                    try {
                        fpResultView.updateData(FpsbResultActivity.this.sbresult[index]);
                    }
                    catch (Exception e) {
                        ToastUtil.showToast(FpsbResultActivity.this, PubTools.dealException(e));
                    }
                }
                else {
                    ToastUtil.showToast(FpsbResultActivity.this, result);
                }
                // Dismissed on both outcomes, after the result toast.
                FpsbResultActivity.this.vPD.dismiss();
            }
        }.execute();

    }

    /**
     * Saves every page, sending one SAVE request per bill in page order, then refreshes all page
     * views and offers follow-up choices.
     */
    protected void onSave() {
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
                String message = FpsbResultActivity.this.getString(R.string.being) + " 保存";
                FpsbResultActivity.this.vPD = PubTools.show(FpsbResultActivity.this, "", message, true, false);
            }

            @Override
            protected String doInBackground(Void... params) {
                String status = "S";
                try {
                    // Requests run one after another. The first exception ends the loop, so bills
                    // before it have already been replaced by the server's replies while the later
                    // ones are not sent. The page views are refilled only when every request
                    // succeeded.
                    for (int i = 0; i < FpsbResultActivity.this.sbresult.length; i++) {
                        // Each request carries the page's current UI values rather than the stored
                        // bill.
                        Serializable vo = FpsbResultActivity.this.getViewPageVO(i);
                        // 传递VO 等待返回
                        Serializable billVO = (Serializable) HttpClientUtil.post(vo, FpsbResultActivity.this.menuVO.getPk_billtype(), "SAVE");
                        // As in onCheck, a BillVO reply replaces the entry directly, a QueryBillVO
                        // reply gives its first bill, and a null or other reply keeps the previous
                        // entry.
                        if (billVO != null) {
                            if (billVO instanceof BillVO) {
                                FpsbResultActivity.this.sbresult[i] = (BillVO) billVO;
                            }
                            else
                                if (billVO instanceof QueryBillVO) {
                                    FpsbResultActivity.this.sbresult[i] = ((QueryBillVO) billVO).getQueryVOs()[0];
                                }
                        }
                    }
                }
                catch (Exception e) {
                    // Any failure turns the whole save into an error result, and the text is shown
                    // by onPostExecute.
                    status = e.getMessage();
                }
                return status;
            };

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if ("S".equals(result)) {
                    String message = " 保存" + FpsbResultActivity.this.getString(R.string.success);
                    ToastUtil.showToast(FpsbResultActivity.this, message);
                    // Each view is refilled from its saved bill. If one view fails, a toast is
                    // shown and the loop goes on with the next page.
                    for (int i = 0; i < FpsbResultActivity.this.sbresult.length; i++) {
                        FPResultView fpResultView = (FPResultView) ((FpyzPagerAdapter) FpsbResultActivity.this.viewPager.getAdapter()).getItem(i);
                        try {
                            fpResultView.updateData(FpsbResultActivity.this.sbresult[i]);
                        }
                        catch (Exception e) {
                            ToastUtil.showToast(FpsbResultActivity.this, PubTools.dealException(e));
                        }
                    }
                    // The follow-up dialog opens only after every page has been refilled, and
                    // before the progress dialog is dismissed below.
                    FpsbResultActivity.this.afterSave();
                }
                else {
                    ToastUtil.showToast(FpsbResultActivity.this, result);
                }
                FpsbResultActivity.this.vPD.dismiss();
            }
        }.execute();
    }

    /**
     * Offers two follow-up choices after a successful save. The first item calls onBoBack, and the
     * second returns RESULT_OK with the extra OPERATE set to CLOSE and finishes this screen.
     */
    protected void afterSave() {
        String[] items = null;
        // The first item's label depends on the origin: FPSB offers to continue recognition and
        // FPYZ to continue checking, and both offer a return to the invoices. Any other origin
        // leaves items null, so the dialog shows only its title and the cancel button.
        if ("FPSB".equals(this.from)) {
            items = new String[] { "继续识别", "返回发票" };
        }
        else
            if ("FPYZ".equals(this.from)) {
                items = new String[] { "继续验票", "返回发票" };
            }
        new AlertDialog.Builder(this, R.style.MyDialog2).setTitle("保存成功").setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped item's position in the list above.
                if (which == 0) {
                    // 继续识别
                    FpsbResultActivity.this.onBoBack();
                }
                else
                    if (which == 1) {
                        // 返回
                        Intent intent = new Intent();
                        // The caller receives this extra with the activity result.
                        intent.putExtra("OPERATE", "CLOSE");
                        FpsbResultActivity.this.setResult(RESULT_OK, intent);
                        FpsbResultActivity.this.finish();
                    }
                dialog.dismiss();
            }
        }).setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            // Cancel only closes the dialog; the screen stays open with the saved data.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Asks for confirmation before deleting. Only the confirm button starts doDelete; cancel
     * passes a null listener and just closes the dialog.
     */
    protected void onDelete() {
        new AlertDialog.Builder(this, R.style.MyDialog2).setTitle(this.getString(R.string.hint)).setItems(new String[] { this.getString(R.string.isdelete) }, null)
                                                        .setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                FpsbResultActivity.this.doDelete();
                                                            }
                                                        }).setNegativeButton(this.getString(R.string.cancel), null)
                                                        .show();
    }

    /**
     * Reads one page's bill from its view as currently edited. Position must be a valid adapter
     * index. The cast to FPResultView holds because onCreate filled the adapter only with those
     * views.
     */
    protected BillVO getViewPageVO(int position)
                                                throws Exception {
        FPResultView fpResultView = (FPResultView) ((FpyzPagerAdapter) this.viewPager.getAdapter()).getItem(position);
        return fpResultView.getFpVOFromUI();
    }

    /**
     * Same as above for the page the pager is now showing.
     */
    protected BillVO getViewPageVO()
                                    throws Exception {
        return this.getViewPageVO(this.viewPager.getCurrentItem());
    }

    /**
     * Collects the edited bills of all pages in page order. The count comes from the bill array,
     * which matches the adapter's page count because onCreate builds both from the same array.
     */
    protected BillVO[] getAllPageVO()
                                     throws Exception {
        ArrayList<BillVO> list = new ArrayList<BillVO>();
        // Any page whose view fails to produce a bill aborts the whole collection with that
        // exception.
        for (int i = 0; i < this.sbresult.length; i++) {
            list.add(this.getViewPageVO(i));
        }
        return list.toArray(new BillVO[0]);
    }

    /**
     * Deletes every page's bill in one DELETE request and, on success, empties the bill array and
     * the pager.
     */
    protected void doDelete() {
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
                String message = FpsbResultActivity.this.getString(R.string.being) + " 删除";
                FpsbResultActivity.this.vPD = PubTools.show(FpsbResultActivity.this, "", message, true, false);
            }

            @Override
            protected String doInBackground(Void... params) {
                String status = "S";
                try {
                    // All bills go in one QueryBillVO, so the server receives the whole set at
                    // once; the values are read from the page views.
                    QueryBillVO vo = new QueryBillVO();
                    vo.setQueryVOs(FpsbResultActivity.this.getAllPageVO());
                    HttpClientUtil.post(vo, FpsbResultActivity.this.menuVO.getPk_billtype(), "DELETE");
                }
                catch (Exception e) {
                    status = e.getMessage();
                }

                return status;
            };

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // On success the bill array is replaced with an empty one and the pager gets a
                // fresh empty adapter, so no pages are left after a successful delete. Rename and
                // preview then return early because the array is empty.
                if ("S".equals(result)) {
                    try {
                        String message = " 删除" + FpsbResultActivity.this.getString(R.string.success);
                        ToastUtil.showToast(FpsbResultActivity.this, message);

                        int index = FpsbResultActivity.this.viewPager.getCurrentItem();
                        ArrayList<BillVO> list = new ArrayList<BillVO>();
                        // 更新 所有的billvo数据
                        FpsbResultActivity.this.sbresult = list.toArray(new BillVO[0]);
                        // Views already attached to the pager are removed before the empty adapter
                        // is set.
                        FpsbResultActivity.this.viewPager.removeAllViews();
                        FpsbResultActivity.this.viewPager.setAdapter(new FpyzPagerAdapter(new ArrayList<View>()));
                        // With no bills left, loadFpTitle(-1) shows the counter as 第0/0张 and
                        // clears the type label; the image view keeps its last picture.
                        if (list.size() == 0) {
                            FpsbResultActivity.this.loadFpTitle(-1);
                        }
                        else {
                            FpsbResultActivity.this.loadFpTitle(Math.min(index, list.size() - 1));
                        }
                    }
                    catch (Exception e) {
                        ToastUtil.showToast(FpsbResultActivity.this, e.toString());
                    }
                }
                else {
                    ToastUtil.showToast(FpsbResultActivity.this, result);
                }
                FpsbResultActivity.this.vPD.dismiss();
            }
        }.execute();
    }

    /**
     * Asks for a merge-invoice name or an existing merge invoice, then tags every page's bill with
     * it and saves them together with the COMBX.SAVE action. The dialog uses the same mShowing
     * reflection as the rename dialog to stay open while neither input is given.
     */
    protected void onUnionInvoice() {
        View appdlgview = View.inflate(this, R.layout.unionvoicedlg, null);
        AlertDialog appdlg = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert).setView(appdlgview).setTitle(this.getResources().getString(R.string.unionvoicetitle))
                                                                                                            .setPositiveButton(this.getResources().getString(R.string.confirm),
                                                                                                                               new DialogInterface.OnClickListener() {

                                                                                                                                   // Lets the dialog close unless the check below
                                                                                                                                   // clears the flag again; a reflection failure is
                                                                                                                                   // only logged.
                                                                                                                                   @Override
                                                                                                                                   public void onClick(DialogInterface dialog, int which) {
                                                                                                                                       // mShowing 为 true 时对话框可以正常关闭
                                                                                                                                       try {
                                                                                                                                           Field field = dialog.getClass()
                                                                                                                                                               .getSuperclass()
                                                                                                                                                               .getDeclaredField("mShowing");
                                                                                                                                           field.setAccessible(true);
                                                                                                                                           field.set(dialog, true);
                                                                                                                                       }
                                                                                                                                       catch (Exception e1) {
                                                                                                                                           Log.e("co", e1.toString());
                                                                                                                                       }
                                                                                                                                       // hbp_ref supplies the key of a chosen existing
                                                                                                                                       // merge invoice and hbp_text a typed name; at least
                                                                                                                                       // one of them must be present.
                                                                                                                                       UIRefPane hbp_ref = (UIRefPane) appdlgview.findViewById(R.id.hbp_ref);
                                                                                                                                       String hbp_pk = hbp_ref.getRefPk();
                                                                                                                                       EditText hbp_text = (EditText) appdlgview.findViewById(R.id.hbp_text);
                                                                                                                                       String hbp_str = hbp_text.getText()
                                                                                                                                                                .toString();
                                                                                                                                       String hint = "";
                                                                                                                                       // When both are empty, the dialog stays open with a
                                                                                                                                       // hint; either one on its own is enough to go on.
                                                                                                                                       if (BillTools.isNull(hbp_pk)
                                                                                                                                           && BillTools.isNull(hbp_str))
                                                                                                                                           hint = "请输入合并票名称或者选择一个已有合并票";
                                                                                                                                       if (hint.length() > 0) {
                                                                                                                                           try {
                                                                                                                                               Field field = dialog.getClass()
                                                                                                                                                                   .getSuperclass()
                                                                                                                                                                   .getDeclaredField("mShowing");
                                                                                                                                               field.setAccessible(true);
                                                                                                                                               // mShowing 为 false 时对话框保持打开
                                                                                                                                               field.set(dialog, false);
                                                                                                                                           }
                                                                                                                                           catch (Exception e1) {
                                                                                                                                               Log.e("co", e1.toString());
                                                                                                                                           }
                                                                                                                                           ToastUtil.showToast(FpsbResultActivity.this,
                                                                                                                                                               hint);
                                                                                                                                       }
                                                                                                                                       else {
                                                                                                                                           // Merging runs off the main thread and reports S on
                                                                                                                                           // success or the processed error text.
                                                                                                                                           new AsyncTask<Void, Void, String>() {

                                                                                                                                               protected void onPreExecute() {
                                                                                                                                                   super.onPreExecute();
                                                                                                                                                   FpsbResultActivity.this.vPD = PubTools.show(FpsbResultActivity.this,
                                                                                                                                                                                               FpsbResultActivity.this.getResources()
                                                                                                                                                                                                                     .getString(R.string.hint),
                                                                                                                                                                                               "正在合并", true, false);
                                                                                                                                               }

                                                                                                                                               @Override
                                                                                                                                               protected String doInBackground(Void... params) {
                                                                                                                                                   String status = "S";
                                                                                                                                                   try {
                                                                                                                                                       QueryBillVO queryBillVO = new QueryBillVO();
                                                                                                                                                       // A typed name takes precedence over the chosen key.
                                                                                                                                                       // Typing A while key P1 is chosen sends A; with no
                                                                                                                                                       // text, P1 is sent.
                                                                                                                                                       String hbp = hbp_str;
                                                                                                                                                       if (BillTools.isNull(hbp))
                                                                                                                                                           hbp = hbp_pk;
                                                                                                                                                       ArrayList<BillVO> listhbp = new ArrayList<BillVO>();
                                                                                                                                                       for (int i = 0; i < FpsbResultActivity.this.sbresult.length; i++) {
                                                                                                                                                           // Each page's edited bill gets the merge value in
                                                                                                                                                           // its vbdef04 attribute; the stored bill array is
                                                                                                                                                           // not changed by this.
                                                                                                                                                           BillVO vo = FpsbResultActivity.this.getViewPageVO(i);
                                                                                                                                                           // 设置合并票信息
                                                                                                                                                           BillTools.setAttributeValue(vo,
                                                                                                                                                                                       "vbdef04",
                                                                                                                                                                                       hbp);
                                                                                                                                                           listhbp.add(vo);
                                                                                                                                                       }
                                                                                                                                                       // All tagged bills go in one request.
                                                                                                                                                       queryBillVO.setQueryVOs(listhbp.toArray(new BillVO[0]));
                                                                                                                                                       // Posted to the menu's bill type with the COMBX.SAVE
                                                                                                                                                       // action; the reply is not read.
                                                                                                                                                       HttpClientUtil.post(queryBillVO,
                                                                                                                                                                           FpsbResultActivity.this.menuVO.getPk_billtype(),
                                                                                                                                                                           "COMBX.SAVE");
                                                                                                                                                   }
                                                                                                                                                   catch (Exception e) {
                                                                                                                                                       // Unlike the other tasks, failures here are turned
                                                                                                                                                       // into text by PubTools.dealException before being
                                                                                                                                                       // shown.
                                                                                                                                                       status = PubTools.dealException(e);
                                                                                                                                                   }
                                                                                                                                                   return status;
                                                                                                                                               };

                                                                                                                                               @Override
                                                                                                                                               protected void onPostExecute(String result) {
                                                                                                                                                   super.onPostExecute(result);
                                                                                                                                                   // The progress dialog is dismissed before the result
                                                                                                                                                   // toast; the bill array and the page views are left
                                                                                                                                                   // unchanged on either outcome.
                                                                                                                                                   FpsbResultActivity.this.vPD.dismiss();
                                                                                                                                                   if (result.equals("S"))
                                                                                                                                                       Toast.makeText(FpsbResultActivity.this,
                                                                                                                                                                      "合并成功",
                                                                                                                                                                      Toast.LENGTH_LONG)
                                                                                                                                                            .show();
                                                                                                                                                   else
                                                                                                                                                       Toast.makeText(FpsbResultActivity.this,
                                                                                                                                                                      result,
                                                                                                                                                                      Toast.LENGTH_LONG)
                                                                                                                                                            .show();
                                                                                                                                               }
                                                                                                                                           }.execute();
                                                                                                                                       }
                                                                                                                                   }
                                                                                                                               })
                                                                                                            .setNegativeButton(this.getResources().getString(R.string.cancel),
                                                                                                                               new DialogInterface.OnClickListener() {

                                                                                                                                   // Cancel restores the flag so the dialog can close
                                                                                                                                   // even if an earlier empty confirm cleared it.
                                                                                                                                   @Override
                                                                                                                                   public void onClick(DialogInterface dialog, int which) {
                                                                                                                                       // mShowing 为 true 时对话框可以正常关闭
                                                                                                                                       try {
                                                                                                                                           Field field = dialog.getClass()
                                                                                                                                                               .getSuperclass()
                                                                                                                                                               .getDeclaredField("mShowing");
                                                                                                                                           field.setAccessible(true);
                                                                                                                                           field.set(dialog, true);
                                                                                                                                       }
                                                                                                                                       catch (Exception e) {
                                                                                                                                           Log.e("co", e.toString());
                                                                                                                                       }
                                                                                                                                   }
                                                                                                                               }).create();

        appdlg.show();
    }

    /**
     * Opens the current page's invoice image in FileWebViewActivity, passing an AttachmentVO with
     * the file name and a direct download URL.
     */
    protected void onViewFp() {
        // After a delete no page exists to preview.
        if (this.sbresult.length == 0)
            return;
        int position = this.viewPager.getCurrentItem();
        String account = ClientEnvironment.getInstance().getAccount().getAccountcode();
        String userid = ClientEnvironment.getInstance().getUserID();
        Object pk = this.sbresult[position].getHeadVO().get("PK");
        // Builds the default path PK/userid.jpg and stores it the first time. If the map already
        // has an entry, such as one written by a rename, that path is used instead.
        String filepath = pk + "/" + userid + ".jpg";
        if (!this.filepathMap.containsKey(pk))
            this.filepathMap.put(pk.toString(), filepath);
        else
            filepath = this.filepathMap.get(pk);
        // The part after the slash is the file name, for example u1.jpg from 1001/u1.jpg. Name and
        // path are URL-encoded in the query, so the slash in the path is sent as %2F; account,
        // user id and PK are added as they are.
        String filename = filepath.split("/")[1];
        // 跳转到附件预览页面
        String url = ClientEnvironment.getInstance().getFilePostUrl() + "?operate=directdownload&account=" + account + "&userid=" + userid + "&filename=" + Uri.encode(filename) + "&path=" + Uri.encode(filepath)
                     + "&fileroot=" + pk;
        Intent intent = new Intent();
        AttachmentVO attVO2 = new AttachmentVO();
        attVO2.setFilename(filename);
        attVO2.setDownurl(url);
        intent.setClass(this, FileWebViewActivity.class);
        // FileWebViewActivity reads the attachment from the ATTVO extra.
        intent.putExtra("ATTVO", attVO2);
        this.startActivity(intent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Each newly selected page refreshes the counter, the type label and the image.
     */
    @Override
    public void onPageSelected(int position) {
        this.loadFpTitle(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Fills the header for one page: a 1-based counter, the invoice type from the head value fplx,
     * and the invoice image loaded from the server. Position -1 stands for no pages and only
     * resets the counter and the type label.
     */
    protected void loadFpTitle(int position) {
        TextView tabIndicator = (TextView) this.findViewById(R.id.tabIndicator);
        TextView fptype = (TextView) this.findViewById(R.id.fptype);
        // With position -1 the counter reads 第0/0张, since position + 1 is 0.
        if (position == -1) {
            tabIndicator.setText("第" + (position + 1) + "/0张");
            fptype.setText("");
        }
        else {
            // The counter is 1-based: position 0 of three bills shows 第1/3张.
            tabIndicator.setText("第" + (position + 1) + "/" + this.sbresult.length + "张");
            // A null type leaves the label with whatever text it had before, such as the previous
            // page's type.
            Object fplx = this.sbresult[position].getHeadVO().get("fplx");
            if (!BillTools.isNull(fplx))
                fptype.setText(fplx.toString());
            // 加载图片
            String account = ClientEnvironment.getInstance().getAccount().getAccountcode();
            String userid = ClientEnvironment.getInstance().getUserID();
            // Uses the same path logic as onViewFp, so this header image and the preview ask for
            // the same file, including a renamed one; the first visit to a page stores its default
            // path.
            Object pk = this.sbresult[position].getHeadVO().get("PK");
            String filepath = pk + "/" + userid + ".jpg";
            if (!this.filepathMap.containsKey(pk))
                this.filepathMap.put(pk.toString(), filepath);
            else
                filepath = this.filepathMap.get(pk);
            String filename = filepath.split("/")[1];
            // The download URL has the same form as in onViewFp: the file service address with
            // account, user id, encoded file name and path, and the PK as file root.
            String url = ClientEnvironment.getInstance().getFilePostUrl() + "?operate=directdownload&account=" + account + "&userid=" + userid + "&filename=" + Uri.encode(filename) + "&path=" + Uri.encode(filepath)
                         + "&fileroot=" + pk;
            ImageView fpimage = (ImageView) this.findViewById(R.id.fpimage);
            // Glide loads the image asynchronously into the header view without using its disk
            // cache, and shows the imagebill drawable if loading fails.
            Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.imagebill).into(fpimage);
        }
    }

    /**
     * Matches each button in the button bar to the registered button list by tag and button code.
     * Matched buttons get the registered name and colours and become visible; unmatched ones are
     * hidden, and without any registrations every button is hidden.
     */
    protected void updateButtonByBtnReg()
                                         throws Exception {
        LinearLayout buttonbar = (LinearLayout) this.findViewById(R.id.buttonbar);
        if (buttonbar != null) {
            // Does nothing if the layout has no button bar.
            for (int childIndex = 0; childIndex < buttonbar.getChildCount(); childIndex++) {
                // Every child of the bar is cast to Button; any other view type throws, and the
                // exception reaches the toast in onCreate.
                Button btn = (Button) buttonbar.getChildAt(childIndex);
                // A missing or empty registration list hides the button through the final else
                // branch.
                if (this.btnListVO != null && this.btnListVO.getBtnVOs() != null && this.btnListVO.getBtnVOs().length != 0) {
                    // The inner loop stops at the first registration whose code equals the
                    // button's tag. If it reaches the last entry without a match, the button is
                    // hidden. With registrations SAVE and DELETE, a button tagged CHECK misses at
                    // index 0, then misses at index 1, which is the last, and becomes GONE.
                    for (int i = 0; i < this.btnListVO.getBtnVOs().length; i++) {
                        if (btn.getTag() != null && btn.getTag().equals(this.btnListVO.getBtnVOs()[i].getBtncode())) {
                            btn.setText(this.btnListVO.getBtnVOs()[i].getBtnname());
                            btn.setVisibility(View.VISIBLE);
                            String bkcolor = this.btnListVO.getBtnVOs()[i].getBackgroundcolor();
                            String forecolor = this.btnListVO.getBtnVOs()[i].getForegroundcolor();
                            // A background colour replaces the button's background with a
                            // rectangle drawable of 30 dp corner radius. Color.parseColor throws
                            // on strings it cannot read, which ends the whole method.
                            if (!BillTools.isNull(bkcolor)) {
                                GradientDrawable drawable = new GradientDrawable();
                                drawable.setShape(GradientDrawable.RECTANGLE);
                                drawable.setCornerRadius(PubTools.dip2px(this, 30.0F));
                                drawable.setColor(Color.parseColor(bkcolor));
                                btn.setBackground(drawable);
                            }
                            // The text colour is applied only when one is given; otherwise the
                            // layout's colour stays.
                            if (!BillTools.isNull(forecolor))
                                btn.setTextColor(Color.parseColor(forecolor));
                            break;
                        }
                        else
                            if (i == this.btnListVO.getBtnVOs().length - 1) // 否则，如果按钮注册没有的话，那么就隐藏按钮
                                btn.setVisibility(View.GONE);
                    }
                }
                else
                    btn.setVisibility(View.GONE);
            }
        }
    }

}
