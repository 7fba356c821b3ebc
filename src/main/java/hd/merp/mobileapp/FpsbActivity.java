/*
 * Lets the user pick a camera shot, gallery images or PDF files, sends each image or PDF page to
 * the server for recognition, and opens FpsbResultActivity with the bills returned. Each click
 * starts a picker with startActivityForResult using request code 95 (camera), 96 (gallery) or 8
 * (PDF). onActivityResult sends codes 95 and 96 to onBoFPPhoto and code 8 to upLoadFile. Both run
 * an AsyncTask that base64-encodes each image, posts it with menuVO's bill type and gathers the
 * bills into sbresult. showResult then starts the result screen with code 20, and a CLOSE reply
 * ends this screen through onBoBack.
 */
package hd.merp.mobileapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.FileChooseUtil;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.WebViewActivity;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class FpsbActivity extends BaseActivity2 {

	protected Dialog vPD;//对话框
	/**
	 * Overwritten for every image the background tasks encode, so after a run it holds only the
	 * last image sent.
	 */
	protected String photoBase64Str = null;//存放照片的base64

	
	private MenuVO menuVO = null;
	
	/**
	 * Bills from the latest recognition run, read by showResult; reset on each click so a run that
	 * returns no bills does not reopen the previous ones.
	 */
	private BillVO[] sbresult = null;
	private ButtonListVO btnListVO = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBaseUI();
		// menuVO supplies the bill type used by every post and template query below, so the upload
		// tasks depend on this extra being present.
		if (super.getIntent() != null) {
			String title = super.getIntent().getStringExtra("title");
			super.getTitleView().setText(title);
			this.menuVO = (MenuVO) super.getIntent().getSerializableExtra("menuVO");
			this.btnListVO = (ButtonListVO) super.getIntent().getSerializableExtra("btnListVO");
		}
	}

	@Override
	protected View createContentView() throws Exception {
		// 加载布局
		return getLayoutInflater().inflate(R.layout.fpsbview, null);
	}

	@Override
	protected void initEventListener() throws Exception {
		super.initEventListener();
		findViewById(R.id.photo).setOnClickListener(this);
		findViewById(R.id.album).setOnClickListener(this);
		findViewById(R.id.pdf).setOnClickListener(this);

		// The title bar's right-hand text view becomes a "说明" button; onClick routes it to onDesc.
		TextView descView = (TextView)findViewById(R.id.img_title_right);
		descView.setOnClickListener(this);
		descView.setVisibility(View.VISIBLE);
		descView.setText("说明");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Cleared before dispatch because the tasks only assign sbresult when at least one bill
		// comes back.
		sbresult = null;
		if (v.getId() == R.id.photo) {
			onPhoto();
		} else if (v.getId() == R.id.album) {
			onAlbum();
		} else if(v.getId() == R.id.pdf) {
			onPdf();
		} else if(v.getId() == R.id.img_title_right) {
			onDesc();
		}
	}

	private void onDesc()
	{
		Intent intent = new Intent(this, WebViewActivity.class);
		// The help page lives under the server base URL from ClientEnvironment and opens in
		// WebViewActivity.
		String url = ClientEnvironment.getInstance().getUrl() + "/dist/app/views/invoice-explain/invoice-explain.html";
		intent.putExtra("URL",url);
		intent.putExtra("title","说明");
		startActivity(intent);
	}

	private void onPdf()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("application/pdf");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// With multiple selection the picker may return several files through ClipData instead of
		// getData, which onActivityResult handles for code 8.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
		startActivityForResult(intent,8);
	}
	
	private void onAlbum()
	{
		Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
		openAlbumIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
		// 使用隐式意图，调用系统图库
		// 设置这些属性或数据，根据给定类型数据的内容自动启动最佳的。
		// 也就是根据MIME来选择。（MIME就是HTTP/1.1协议中的Contene-Type）
		openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(openAlbumIntent, 96);
	}
	
	private void onPhoto()
	{
		try {
			String[] perms = { Manifest.permission.CAMERA };
			// The camera opens only once CAMERA is granted; otherwise EasyPermissions asks with
			// request code 0 and this click ends without opening it.
			if (EasyPermissions.hasPermissions(FpsbActivity.this, perms)) {// 已经授权了
				openCamera(this);
			} else {// 未授权
				EasyPermissions.requestPermissions(
						FpsbActivity.this,
						"必要的权限",
						0, perms);
			}
		}
		catch(Exception e)  {
			//非正常异常
			ToastUtil.showToast(FpsbActivity.this, PubTools.dealException(e));
		}
	}
	
	public String photoPath;
	public List<String> takeImgPath;
	private File imageFile; //图片地址

	private void openCamera(Context context)
	{
		// takeImgPath is emptied so it only ever holds the path of the shot being taken now.
		if (takeImgPath == null) {
			takeImgPath = new ArrayList<String>();
		} else {
			takeImgPath.clear();
		}

		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The file in the external storage root is named after the current time in milliseconds,
		// so successive shots get distinct names.
		imageFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis()+".jpg");
		if (Build.VERSION.SDK_INT >= 24) {
			Uri mCameraTempUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
			//设置拍照后的图片路径参数
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempUri);
		}
		else {
			//创建一个带有文件路径信息的Uri，用于指示系统相机拍摄完成的照片的保存位置
			Uri imageUri = Uri.fromFile(imageFile);//imageUri是一个Uri对象,设置拍照后的图片路径参数
			System.out.println(imageFile+"--------");
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}

		takeImgPath.add(imageFile.getAbsolutePath());
		// The camera writes into this file rather than returning a URI, so onBoFPPhoto falls back
		// on photoPath when the result intent carries no data.
		photoPath = takeImgPath.get(0);

		((Activity) context).startActivityForResult(openCameraIntent,95);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 95 && resultCode == Activity.RESULT_OK) {
			onBoFPPhoto(data);
		} else if (requestCode == 96 && resultCode == Activity.RESULT_OK) {
			onBoFPPhoto(data);
		} else if(resultCode == Activity.RESULT_OK && requestCode == 8) {
			// A single pick arrives as getData; a multiple pick leaves it null and lists the URIs
			// in ClipData, which are resolved to paths and uploaded together.
			Uri uri = data.getData();
			if (uri != null) {
				String filepath = FileChooseUtil.getInstance(this).getChooseFileResultPath(uri);
				upLoadFile(filepath);
			}
			else {
				ClipData cdata = data.getClipData();
				String[] fpaths = new String[cdata.getItemCount()];
				for (int i=0;i<cdata.getItemCount();i++)
				{
					ClipData.Item item = cdata.getItemAt(i);
					uri = item.getUri();
					fpaths[i] = FileChooseUtil.getInstance(this).getChooseFileResultPath(uri);
				}

				upLoadFile(fpaths);
			}
		}
		else if(resultCode == Activity.RESULT_OK && requestCode == 20) {
			// Code 20 is the result screen started by showResult; an OPERATE extra equal to
			// "CLOSE" also closes this screen.
			if(data!= null && data.getStringExtra("OPERATE").equals("CLOSE"))
			{
				onBoBack();
			}
		}

	}
	
	protected void onBoFPPhoto(Intent data) {
		try {
			Uri imgUri = null;
			String[] filepath = null;
			// The camera file is the default; a gallery result below replaces it with the chosen
			// images' paths.
			if (photoPath != null){
				filepath = new String[]{photoPath};
			}

			if (data != null && (data.getData() != null || data.getClipData() != null)) {
				imgUri = data.getData();  //得到图片路径
				if (imgUri == null) {
					ClipData cdata = data.getClipData();

					ArrayList<String> listpath = new ArrayList<>();
					for (int i=0;i<cdata.getItemCount();i++)
					{
						ClipData.Item item = cdata.getItemAt(i);
						imgUri  = item.getUri();
						listpath.add(PubTools.getRealPathFromUri(this,imgUri));
					}

					filepath = listpath.toArray(new String[0]);
				}
				else {
					filepath = new String[]{PubTools.getRealPathFromUri(this,imgUri)};
				}
			}

            // Copied to a final local so the anonymous task can be started with it.
            final String[] fpaths = filepath;

			// onPreExecute shows the progress dialog, doInBackground posts each image, and
			// onPostExecute dismisses the dialog and reports the outcome.
			new AsyncTask<String, Void, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					vPD = PubTools.show(FpsbActivity.this, "", "正在识别发票",true, false);
				}

				@Override
				protected String doInBackground(String... params) {

					try {
						ArrayList<BillVO> listbillVO = new ArrayList<BillVO>();
						for (int i = 0; i < params.length; i++) {
							// Each path is decoded and encoded separately, so N chosen images make
							// N posts.
							Bitmap bitmap = BitmapFactory.decodeFile(params[i]);
							photoBase64Str = PubTools.bitmap2Base(bitmap, 1048576L);
							// Posted with action "FPPHOTO"; a null reply adds nothing to the list.
							Serializable result = (Serializable) HttpClientUtil.post(photoBase64Str, menuVO.getPk_billtype(),"FPPHOTO"); //单据
							if(result != null) {
								// The template is fetched only while this bill type has no cache
								// entry and is stored only when non-null, so a failed query is
								// retried on the next result.
								if(VOTableCache.billTempletMap.get(menuVO.getPk_billtype()) == null) {
									BillTempletVO btvo = queryBillTemplet();
									if(btvo != null) {
										VOTableCache.billTempletMap.put(menuVO.getPk_billtype(), btvo);
									}
								}

								// A reply is either a QueryBillVO holding several bills or one
								// BillVO; for example, two images returning 3 and 1 bills give
								// sbresult of length 4.
								if(result instanceof  QueryBillVO) {
									listbillVO.addAll(Arrays.asList(((QueryBillVO)result).getQueryVOs()));
								}
								else {
									listbillVO.add((BillVO)result);
								}
							}
						}

						if(listbillVO.size()>0) {
							sbresult = listbillVO.toArray(new BillVO[]{});
						}
						// "S" is returned even when no bill came back; onPostExecute then still
						// toasts success, but showResult opens nothing because sbresult stays
						// null.
						return "S";
					} catch (Exception e) {
						Log.e("co",e.toString());
						// Any failure ends the whole run and its message becomes the result
						// string, which onPostExecute shows in a long toast.
						return PubTools.dealException(e);
					}
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					vPD.dismiss();
					// Anything other than "S" is an error message from doInBackground.
					if (result.equals("S")) {
						ToastUtil.showToast(FpsbActivity.this, "识别成功");
						showResult();
					}
					else
					{
						ToastUtil.showToastLong(FpsbActivity.this, result);
					}
				}
			}.execute(fpaths);
		}
		catch(Exception e){
			ToastUtil.showToast(FpsbActivity.this, PubTools.dealException(e));
		}

	}

	protected void showResult()
	{
		// The result screen opens only when the last run produced at least one bill.
		if (sbresult!=null && sbresult.length>0){
			Intent intent = new Intent(FpsbActivity.this, FpsbResultActivity.class);
			intent.putExtra("title","识别结果");
			intent.putExtra("menuVO", menuVO);
			intent.putExtra("aggVOs", sbresult);
			intent.putExtra("btnListVO",btnListVO);
			intent.putExtra("FROM","FPSB");
			// Request code 20 matches the branch in onActivityResult that handles the result
			// screen's CLOSE reply.
			startActivityForResult(intent, 20);
		}
	}

	/**
	 * Paths come from the PDF picker, one per chosen file.
	 */
	protected void upLoadFile(final String... filepath)
	{
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(FpsbActivity.this, "", "正在上传", true, false);
			}

			@Override
			protected String doInBackground(String... filepath) {

				try {
					ArrayList<BillVO> listbillVO = new ArrayList<BillVO>();

					for (int i = 0; i < filepath.length; i++) {
						// 将PDF的每一页转换为图片后逐页识别
						ArrayList<Bitmap> bitmapList = PubTools.pdfToBitmap(getResources(), new File(filepath[i]));

						for (int j = 0; j < bitmapList.size(); j++) {
							photoBase64Str = PubTools.bitmap2Base(bitmapList.get(j), 1048576L);
							Serializable result = (Serializable) HttpClientUtil.post(photoBase64Str, menuVO.getPk_billtype(),"FPPHOTO"); //单据
							if (result != null ) {

								// Same template caching as in onBoFPPhoto: query only while this
								// bill type has no cache entry, and store only a non-null
								// template.
								if(VOTableCache.billTempletMap.get(menuVO.getPk_billtype()) == null) {
									BillTempletVO btvo = queryBillTemplet();
									if(btvo != null) {
										VOTableCache.billTempletMap.put(menuVO.getPk_billtype(), btvo);
									}
								}

								// Bills from all pages are collected into one list.
								if(result instanceof  QueryBillVO) {
									listbillVO.addAll(Arrays.asList(((QueryBillVO)result).getQueryVOs()));
								}else {
									listbillVO.add((BillVO) result);
								}
							}


						}
					}

					if(listbillVO.size()>0) {
						sbresult = listbillVO.toArray(new BillVO[]{});
					}
					// As with images, "S" is returned even when no page produced a bill.
					return "S";
				} catch (Exception e) {
					Log.e("co", e.toString());
					return PubTools.dealException(e);
				}

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				vPD.dismiss();
				if (result.equals("S")) {
					Toast.makeText(FpsbActivity.this, "识别成功", Toast.LENGTH_LONG).show();
					showResult();
				} else {
					Toast.makeText(FpsbActivity.this, result, Toast.LENGTH_LONG).show();
				}
			}
		}.execute(filepath);
	}

	/**
	 * Requests the bill template whose pk_billtypecode equals menuVO's bill type, using operator
	 * "=" and datatype 0, through the BILLTEMPLET QUERY post; callers cache the returned template.
	 */
	protected BillTempletVO queryBillTemplet() throws Exception
	{//查询模板
		ConditionAggVO conAggVO = new ConditionAggVO();
		ConditionVO conVO = new ConditionVO();
		conVO.setField("pk_billtypecode");
		conVO.setOperate("=");
		conVO.setDatatype(0);
		conVO.setValue(menuVO.getPk_billtype());

		ConditionVO orgconVO = new ConditionVO();
		orgconVO.setField("pk_org");
		orgconVO.setOperate("=");
		orgconVO.setDatatype(0);
		orgconVO.setValue(ClientEnvironment.getInstance().getPk_org());

		conAggVO.setConditionVOs(new ConditionVO[]{conVO});
		BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(conAggVO, "BILLTEMPLET", "QUERY");
		return billTempletVO;
	}

}
