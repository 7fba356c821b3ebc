/*
 * An invoice verification screen: a two-page ViewPager holds a manual-entry view and a
 * check-results view, and the scan, camera and album controls each launch another activity. Each
 * of those activities returns through onActivityResult, which tells them apart by request codes
 * 15, 95 and 96. Photos are encoded and posted in two steps (FPPHOTO, then DEFCHECK), while scan
 * text is posted once (FPSCAN), each on an AsyncTask that shows vPD as a progress dialog. A
 * successful call fills sbresult and caches the bill template for the menu's bill type. showResult
 * then opens FpsbResultActivity with code 20, and a CLOSE answer from it triggers onBoBack.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.zxing.activity.CaptureActivity;

import hd.merp.mobileapp.adaptor.FpyzPagerAdapter;
import hd.merp.muap.R;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.pub.BaseActivity2;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ButtonVO;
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

/**
 * 发票验真
 */
public class FpyzActivity extends BaseActivity2{

	/**
	 * Target file for the latest camera capture, recreated on every openCamera call.
	 */
	private File photoFile;
	/**
	 * Grows by one path per camera launch and is created lazily; only its last entry is ever read.
	 */
	public List<String> takeImgPath;
	private MenuVO menuVO = null;
	/**
	 * Fallback path for onBoFPPhoto when the result intent has no image URI; once set by a camera
	 * launch it is never cleared.
	 */
	public String photoPath;
	/**
	 * Holds the encoded form of the most recently processed image, overwritten for each image in a
	 * batch.
	 */
	protected String photoBase64Str = null;
	ViewPager viewPager = null;
	//验真结果
	private BillVO[] sbresult = null;
	/**
	 * Button list from the launching intent; showResult filters it by source prefix and opens
	 * nothing while it is null.
	 */
	private ButtonListVO btnListVO = null;
	
	/**
	 * Shared by both tasks, so the task started last owns the dialog that each onPostExecute
	 * dismisses.
	 */
	protected Dialog vPD;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBaseUI();
		// menuVO must arrive in the intent, because every server call and the template cache key
		// read its pk_billtype.
		if (getIntent() != null) {
			String title = getIntent().getStringExtra("title");
			getTitleView().setText(title);
			getTitleView().setTextColor(Color.WHITE);  
			menuVO = (MenuVO) getIntent().getSerializableExtra("menuVO");
			btnListVO = (ButtonListVO) getIntent().getSerializableExtra("btnListVO");
		}
		
		//加载手动录入界面
		FPManualView fpManualView = new FPManualView(this,menuVO,btnListVO);
		// Page order matters: index 0 is the manual view and index 1 the results view, matching
		// the setCurrentItem calls in onClick.
		ArrayList<View> list =new ArrayList<View>();//item数据集合
 		list.add(fpManualView);
 		//加载查验结果页面
 		InvoiceCheckView invoiceCheckView = new InvoiceCheckView(this,PubTools.getMenuVO("HMH60220"));
 		list.add(invoiceCheckView);
 		
 		FpyzPagerAdapter pagerAdapter = new FpyzPagerAdapter(list);
		viewPager = (ViewPager) findViewById(R.id.viewpager); 
		viewPager.setAdapter(pagerAdapter);
		
	}
	
	@Override
	protected void initEventListener() throws Exception {
		super.initEventListener();
		// Each of the five actions has an icon view and a label view, and both are routed to
		// onClick.
		findViewById(R.id.manual_view).setOnClickListener(this);
		findViewById(R.id.manual_text).setOnClickListener(this);
		findViewById(R.id.scan_view).setOnClickListener(this);
		findViewById(R.id.scan_text).setOnClickListener(this);
		findViewById(R.id.photo_view).setOnClickListener(this);
		findViewById(R.id.photo_text).setOnClickListener(this);
		findViewById(R.id.unchecked_view).setOnClickListener(this);
		findViewById(R.id.unchecked_text).setOnClickListener(this);
		findViewById(R.id.album_view).setOnClickListener(this);
		findViewById(R.id.album_text).setOnClickListener(this);
	}
	
	//加载布局文件
	@Override
	protected View createContentView() throws Exception {
		return getLayoutInflater().inflate(R.layout.fpyzview, null);
	}
	
	@Override
	protected int getContentViewID() {
		return R.layout.fpyz_base_activity;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Cleared before every action so that showResult only sees results produced by the current
		// check.
		sbresult = null;
		if (v.getId() == R.id.scan_view || v.getId() == R.id.scan_text) {
			// 扫码
			Intent zXingIntent = new Intent(FpyzActivity.this,
					CaptureActivity.class);
			// Request code 15 selects the scan branch in onActivityResult.
			startActivityForResult(zXingIntent, 15);
		} else if (v.getId() == R.id.photo_view || v.getId() == R.id.photo_text) {
			onPhoto();
		} else if (v.getId() == R.id.album_view || v.getId() == R.id.album_text) {
			onAlbum();//从相册获取
		} else if (v.getId() == R.id.unchecked_view || v.getId() == R.id.unchecked_text ) {
			viewPager.setCurrentItem(1);
		}else if (v.getId() == R.id.manual_view || v.getId() == R.id.manual_text ) {
			viewPager.setCurrentItem(0);
		}
	}
	
	/**
	 * 从相册获取图片（可多选）
	 */
	private void onAlbum() {
		Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// Allowing multiple picks means the picker may return ClipData instead of a single data
		// URI; onBoFPPhoto handles both forms.
		openAlbumIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
		// Request code 96 sends the picked images to onBoFPPhoto.
		startActivityForResult(openAlbumIntent, 96);
	}
	
	private void onPhoto() {
		try {
			String[] perms = { Manifest.permission.CAMERA };
			// When the permission is missing it is only requested, so after granting it the user
			// must tap the photo action again to open the camera.
			if (EasyPermissions.hasPermissions(this, perms)) {
				openCamera(this);
			} else {
				EasyPermissions.requestPermissions(this, "必要的权限", 0, perms);
			}
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}
	
	
	// 启动相机
	private void openCamera(Context context) {
		if (takeImgPath == null)
			takeImgPath = new ArrayList<String>();
		// 指定调用相机拍照后照片的储存路径
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Named by the current time in milliseconds, for example <millis>.jpg, in the root of
		// external storage.
		photoFile = new File(Environment.getExternalStorageDirectory(),
				System.currentTimeMillis() + ".jpg");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri mCameraTempUri = FileProvider.getUriForFile(context,
					context.getPackageName() + ".fileprovider", photoFile);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempUri);
		} else {
			Uri imageUri = Uri.fromFile(photoFile);
			System.out.println(photoFile + "--------");
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
		// 加入到集合中
		takeImgPath.add(photoFile.getAbsolutePath());
		// photoPath takes the photo just taken.
		photoPath = takeImgPath.get(takeImgPath.size() - 1);
		((Activity) context).startActivityForResult(openCameraIntent, 95);
	}
	

	// 接收返回的图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera (95) and album (96) results share onBoFPPhoto; for the camera, the picture is
		// found through photoPath.
		if (requestCode == 95 && resultCode == RESULT_OK) {
			onBoFPPhoto(data);
		} else if (requestCode == 96 && resultCode == RESULT_OK) {
			// 处理图片
			onBoFPPhoto(data);
		} else if (requestCode == 15 && resultCode == RESULT_OK) {
			if (data != null) {
				// CaptureActivity returns the decoded text in the "result" extra; empty or
				// whitespace-only text is ignored.
				String scanResult = data.getExtras().getString("result");
				if (scanResult != null && scanResult.trim().length() > 0) {
					// 处理扫描结果
					onBoFPScan(scanResult);
				}
			}
		}else if (resultCode == RESULT_OK && requestCode == 20 && data != null) {
			 // Code 20 comes from FpsbResultActivity, and this branch expects an OPERATE extra in
			 // its reply.
			 if (data.getStringExtra("OPERATE").equals("CLOSE")) {
				//关闭窗口
				onBoBack();
			}
		}
	}

	protected void onBoFPPhoto(Intent data) {
		String[] filepath;
		try {
			// Starts from the camera path; any URIs in the intent replace it, and with neither the
			// array stays null.
			if (photoPath != null) {
				filepath = new String[] { photoPath };
			} else {
				filepath = null;
			}
		    if (data != null && (data.getData() != null || data.getClipData() != null)) {
				Uri imgUri = data.getData();
				// A single pick arrives as getData and several as ClipData, each resolved to a
				// file path. Three picked images therefore give three paths and three rounds of
				// server calls.
				if (imgUri == null) {
					ClipData cdata = data.getClipData();
					ArrayList<String> listpath = new ArrayList();
					for (int i = 0; i < cdata.getItemCount(); i++) {
						imgUri = cdata.getItemAt(i).getUri();
						listpath.add(PubTools.getRealPathFromUri(this, imgUri));
					}
					filepath = listpath.toArray(new String[0]);
				} else {
					filepath = new String[] { PubTools.getRealPathFromUri(this,
							imgUri) };
				}
		     }
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
			return;
		}
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(FpyzActivity.this, "", "正在验票", true,
						false);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					// The results of every image are gathered, so each reaches showResult.
					ArrayList<BillVO> results = new ArrayList<BillVO>();
					for (int i = 0; i < params.length; i++) {
						Bitmap bitmap = BitmapFactory.decodeFile(params[i]);
						photoBase64Str = PubTools.bitmap2Base(bitmap, 1 * 1024 * 1024L);
						
						// The FPPHOTO reply is posted unchanged as the DEFCHECK request, so
						// verification works on whatever the first call returns.
						Serializable result = (Serializable) HttpClientUtil.post(photoBase64Str, menuVO.getPk_billtype(), "FPPHOTO");
						
						//调用验真
						Serializable result1 = (Serializable) HttpClientUtil.post(result, menuVO.getPk_billtype(), "DEFCHECK");

						// A null reply adds nothing, a QueryBillVO adds all its query VOs, and any
						// other reply is cast to a single BillVO. The template is cached before
						// the results screen needs it.
						if (result1 != null) {
						    loadTemplet();
						        if (result1 instanceof QueryBillVO) {
						    	    results.addAll(Arrays.asList(((QueryBillVO)result1).getQueryVOs()));
						        }else {
						        	results.add((BillVO)result1);
						        }
							
						  }
					   }
					// Written on the background thread; onPostExecute runs on the UI thread only
					// after doInBackground returns, so showResult reads the finished array.
					sbresult = results.toArray(new BillVO[0]);
					return "S";
				} catch (Exception e) {
					Log.e("co", e.toString());
					// The error text is returned in place of "S" and shown as a long toast.
					return PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(String aResult) {
				super.onPostExecute(aResult);
				vPD.dismiss();
				// "S" is the success marker; any other string is an error message.
				if (aResult.equals("S")) {
					ToastUtil.showToast(FpyzActivity.this, "验票成功");
					
					try {
						showResult("FPPHOTO");
					} catch (Exception e) {
						ToastUtil.showToast(FpyzActivity.this, PubTools.dealException(e));
					}
				} else {
					ToastUtil.showToastLong(FpyzActivity.this, aResult);
				}
			}
		};
		task.execute(filepath);

	}

	protected void onBoFPScan(final String scanResult) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				vPD = PubTools.show(FpyzActivity.this, "", "正在验票", true,
						false);
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// A single call: the reply is sorted like a DEFCHECK reply but replaces
					// sbresult instead of appending to it. A null reply leaves sbresult null, so
					// the success toast appears but showResult opens nothing.
					Serializable result = (Serializable) HttpClientUtil.post(scanResult, menuVO.getPk_billtype(), "FPSCAN");
					if (result != null) {
					    loadTemplet();
					        if (result instanceof QueryBillVO) {
					    	    sbresult = ((QueryBillVO)result).getQueryVOs();
					        }else {
					        	sbresult = new BillVO[]{(BillVO)result};
					        }
					}

					return "S";
				} catch (Exception e) {
					Log.e("co", e.toString());
					return PubTools.dealException(e);
				}
			}

			@Override
			protected void onPostExecute(String aResult) {
				super.onPostExecute(aResult);
				vPD.dismiss();
				if (aResult.equals("S")) {
					ToastUtil.showToastLong(FpyzActivity.this, "验票成功");
					
					try {
						showResult("FPSCAN");
					} catch (Exception e) {
						ToastUtil.showToast(FpyzActivity.this, PubTools.dealException(e));
					}
					
				} else {
					ToastUtil.showToastLong(FpyzActivity.this, aResult);
				}
			}
		};
		task.execute();
	}

	/**
	 * 显示验票结果
	 * @param aFrom 验票来源
	 * @throws Exception
	 */
	protected void showResult(String aFrom) throws Exception{
		// The result screen opens only when there is at least one result and a button list.
		if ((sbresult!=null && sbresult.length>0) && btnListVO!=null) {
			ButtonListVO newbtnListVO = new ButtonListVO();
			ArrayList<ButtonVO> listBtnVO = new ArrayList<>();
			for (int i=0;i<btnListVO.getBtnVOs().length;i++) {
				// Keeps only buttons whose code starts with the source plus a dot, and strips that
				// prefix from a clone so the original list is left unchanged. With aFrom "FPSCAN",
				// "FPSCAN.SAVE" becomes "SAVE" and "FPPHOTO.SAVE" is dropped.
				if (btnListVO.getBtnVOs()[i].getBtncode().startsWith(aFrom+".")) {
					ButtonVO btnVO = (ButtonVO)BillTools.clone(btnListVO.getBtnVOs()[i]);
					btnVO.setBtncode(btnListVO.getBtnVOs()[i].getBtncode().substring(aFrom.length()+1));
					listBtnVO.add(btnVO);
				}
			}
			newbtnListVO.setBtnVOs(listBtnVO.toArray(new ButtonVO[0]));
		
			Intent intent = new Intent(FpyzActivity.this, FpsbResultActivity.class);
			intent.putExtra("title", "验票结果");
			intent.putExtra("menuVO", menuVO);
			intent.putExtra("aggVOs", sbresult);
			intent.putExtra("btnListVO", newbtnListVO);
			intent.putExtra("FROM", "FPYZ");
			// Request code 20 routes the result screen's CLOSE reply back to onActivityResult.
			startActivityForResult(intent,20);
		}
	}


	public void loadTemplet() throws Exception {
		BillTempletVO billTempletVO;
		// The static cache means the template is queried once per bill type; a null query result
		// is not stored, so it is queried again on the next call.
		if (VOTableCache.billTempletMap.get(menuVO.getPk_billtype()) == null) {
			if ((billTempletVO = queryBillTemplet()) != null) {
				VOTableCache.billTempletMap.put(menuVO.getPk_billtype(), billTempletVO);
			}
		}
	}
	
	/**
	 * Builds an equality condition with datatype 0 on pk_billtypecode for the menu's bill type,
	 * posts it as BILLTEMPLET/QUERY, and casts the reply to BillTempletVO.
	 */
	protected BillTempletVO queryBillTemplet() throws Exception {
		//模版查询
		ConditionAggVO conAggVO = new ConditionAggVO();
		ConditionVO conVO = new ConditionVO();
		conVO.setField("pk_billtypecode");
		conVO.setOperate("=");
		conVO.setDatatype(0);
		conVO.setValue(menuVO.getPk_billtype());
		//组织条件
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
