/*
 * Builds the main screen as a bar of radio buttons, one per product menu returned by
 * PubTools.getProductVO, above a FrameLayout that holds the tab contents. ProductTabContentFactory
 * creates a tab's content the first time its button is checked, and productViews keeps that view
 * for later selections. Tab titles show unread message counts and are refreshed when request code
 * 0 returns. Other activity results either upload a new head image on an AsyncTask, from a
 * captured photo (95) or a picked one (96), or refresh invoice tabs (97).
 */
package hd.merp.mobileapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

/**
 * 主界面：登录返回的每个产品菜单一个页签，页签内容由 ProductTabContentFactory 生成
 */
public class MainActivity extends FragmentActivity {

	/** 拍照头像的文件路径，由 SwitchImageDialog 设置 */
	public String photoPath = null;

	/**
	 * productVOs and productViews are parallel arrays, and the radio button with id i + 1 stands
	 * for index i in both.
	 */
	private RadioGroup productbar = null;
	private MenuVO[] productVOs = new MenuVO[0];
	private View[] productViews = new View[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		productbar = (RadioGroup) findViewById(R.id.productbar);
		final FrameLayout content = (FrameLayout) findViewById(R.id.maincontent);
		final ProductTabContentFactory factory = new ProductTabContentFactory(this);
		MenuListVO productListVO = PubTools.getProductVO();
		if (productListVO != null && productListVO.getMenuVOs() != null)
			productVOs = productListVO.getMenuVOs();
		productViews = new View[productVOs.length];
		for (int i = 0; i < productVOs.length; i++) {
			RadioButton rb = new RadioButton(this);
			// Ids are index plus one, so onCheckedChanged maps checkedId back to the array index
			// by subtracting one.
			rb.setId(i + 1);
			// Width 0 with weight 1 makes every button take an equal share of the bar.
			productbar.addView(rb, new RadioGroup.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// 页签内容在第一次选中时创建，选中的排在最前，其余隐藏但不移除
		productbar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checkedId outside 1..productVOs.length would index past the arrays, so only
				// the buttons added above may be checked.
				int i = checkedId - 1;
				if (productViews[i] == null)
					productViews[i] = factory.createTabContent(productVOs[i]);
				else {
					// The view is removed here and re-added below at index 0, so a view is never
					// added twice.
					content.removeView(productViews[i]);
					// 再次选中商城的购物车、分类页签时按购物车重新显示
					View tab = ((ViewGroup) productViews[i]).getChildAt(0);
					if (tab instanceof MallTrolleyView)
						((MallTrolleyView) tab).reselect();
					else if (tab instanceof MallGoodsClassView)
						((MallGoodsClassView) tab).reselect();
				}
				content.addView(productViews[i], 0);
				// Views that are not selected are set to GONE, not removed, so each created tab
				// keeps its state while hidden.
				for (View v : productViews)
					if (v != null)
						v.setVisibility(v == productViews[i] ? View.VISIBLE : View.GONE);
			}
		});
		// Titles can only be set after the buttons exist, because updateTabTitles reaches them
		// through productbar.getChildAt(i).
		updateTabTitles();
		// check(1) fires the listener, which creates the first tab's content; with no products
		// nothing is selected and no content is built.
		if (productVOs.length > 0)
			productbar.check(1);
	}

	/** 页签标题显示未读数 */
	private void updateTabTitles() {
		for (int i = 0; i < productVOs.length; i++) {
			// The count is appended only when positive, so a menu named Mail with 3 unread shows
			// "Mail(3)", and with 0 it shows "Mail".
			String title = productVOs[i].getMenuname();
			int count = PubTools.getMsgCount(productVOs[i].getMenucode());
			if (count > 0)
				title = title + "(" + count + ")";
			((RadioButton) productbar.getChildAt(i)).setText(title);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 refreshes the titles whatever the result code is.
		if (requestCode == 0) {
			updateTabTitles();
		} else if (requestCode == 95 && resultCode == RESULT_OK) {
			uploadHead(photoPath);
		} else if (requestCode == 96 && resultCode == RESULT_OK && data != null) {
			// The picked image arrives as a content Uri and is turned into a file path; a null
			// path makes uploadHead return without doing anything.
			uploadHead(PubTools.getRealPathFromUri(this, data.getData()));
		} else if (requestCode == 97 && resultCode == RESULT_OK) {
			// 新增了发票夹，刷新发票页签的票夹列表
			for (View v : productViews)
				if (v != null && ((ViewGroup) v).getChildAt(0) instanceof InvoiceView)
					((InvoiceView) ((ViewGroup) v).getChildAt(0)).refresh();
		}
	}

	/** 上传头像到 upload/user/<用户>.jpg，与附件上传的方式相同 */
	private void uploadHead(final String filepath) {
		if (filepath == null)
			return;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// The file is decoded and re-encoded through PubTools.bitmap2Byte with a size
					// argument of 1024 * 256 = 262144 before sending.
					Bitmap bitmap = BitmapFactory.decodeFile(filepath);
					byte[] bitdata = PubTools.bitmap2Byte(bitmap, 1024 * 256);
					ClientEnvironment ce = ClientEnvironment.getInstance();
					HttpURLConnection conn = (HttpURLConnection) new URL(ce.getFilePostUrl()).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					// The upload target and identity travel as request headers, and the body
					// carries only the raw image bytes.
					conn.addRequestProperty("path", URLEncoder.encode("user", "utf-8"));
					// The file name depends only on the user id, so every upload for one user uses
					// the same name and the same URL loaded in onPostExecute.
					conn.addRequestProperty("filename", ce.getUserID() + ".jpg");
					conn.addRequestProperty("account", ce.getAccount().getAccountcode());
					conn.addRequestProperty("userid", ce.getUserID());
					conn.addRequestProperty("fileroot", URLEncoder.encode("user", "utf-8"));
					conn.addRequestProperty("operate", "upload");
					try {
						// The request body is written and closed before the response is read,
						// which is the order HttpURLConnection needs for a POST.
						OutputStream os = conn.getOutputStream();
						try {
							os.write(bitdata);
						} finally {
							os.close();
						}
						InputStream in = conn.getInputStream();
						try {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int len;
							while ((len = in.read(buffer)) != -1)
								bos.write(buffer, 0, len);
							String result = new String(bos.toByteArray(), "utf-8");
							// A blank response counts as success "S", and any other text is
							// returned as it is and shown as a message unless it is exactly "S".
							return result.trim().length() > 0 ? result : "S";
						} finally {
							in.close();
						}
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					// Any failure, whether decoding, network or server, becomes a message string,
					// so onPostExecute only ever receives text.
					return PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (!"S".equals(result)) {
					ToastUtil.showToast(MainActivity.this, result);
					return;
				}
				// The header view may not be in this layout, so the reload is skipped when
				// findViewById returns null.
				ImageView headerView = (ImageView) findViewById(R.id.header);
				if (headerView != null)
					Glide.with(MainActivity.this)
							.load(ClientEnvironment.getInstance().getUrl() + "/upload/user/" + ClientEnvironment.getInstance().getUserID() + ".jpg")
							.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
							.error(R.drawable.default_head).into(headerView);
			}
		}.execute();
	}
}
