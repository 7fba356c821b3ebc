/*
 * Builds a two-choice chooser that starts either the camera or an image picker for a result, and
 * needs an Activity context to do so. The camera choice checks the CAMERA permission through
 * EasyPermissions. Once the permission is granted, it records a fresh JPEG path on the host and
 * launches the camera with request code 95. The album choice launches a multi-select image picker
 * with code 96. When a BillItem is given, its item code is registered with PubTools under the
 * matching request code before either launch.
 */
package hd.muap.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import hd.merp.mobileapp.MainActivity;
import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.bill.v4.AbstractFragment;
import hd.muap.ui.bill.v4.BaseFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SwitchImageDialog extends AlertDialog.Builder {

	private File photoFile;
	/**
	 * Grows by one path per camera launch; the latest path is handed to the activity or
	 * fragment.
	 */
	public List<String> takeImgPath;
	
	/**
	 * Optional; when null, no request key is registered for either choice.
	 */
	private BillItem billItem = null;

	public SwitchImageDialog(Context context) {
		super(context);
		init(context);
	}

	public SwitchImageDialog(Context context, BillItem billItem) {
		super(context);
		this.billItem = billItem;
		init(context);
	}
	
	public SwitchImageDialog(Context context, BillItem billItem,int themeResId){
		super(context, themeResId);
		this.billItem = billItem;
		init(context);
	}

	/**
	 * The launch casts the Context to Activity. The new path is also stored on a MainActivity, or
	 * on the current AbstractFragment of a BaseFragmentActivity; other hosts get no copy.
	 */
	private void openCamera(Context context) {

		if (takeImgPath == null) {
			takeImgPath = new ArrayList<String>();
		}

		// 启动相机程序
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is named by the current millisecond count and placed in the external storage
		// root.
		photoFile = new File(Environment.getExternalStorageDirectory(),System.currentTimeMillis() + ".jpg");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri mCameraTempUri = FileProvider.getUriForFile(context,
					context.getPackageName() + ".fileprovider", photoFile);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempUri);// 存储文件引用
		} else {
			Uri imageUri = Uri.fromFile(photoFile);
			System.out.println(photoFile + "--------");
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}

		takeImgPath.add(photoFile.getAbsolutePath());

		// takeImgPath never shrinks, so the latest entry is the path of this launch.
		if (context instanceof MainActivity) {
			((MainActivity)context).photoPath = takeImgPath.get(takeImgPath.size() - 1);
		}else if (context instanceof BaseFragmentActivity) {
			Fragment fragment = ((BaseFragmentActivity) context).getCurrentFragment();
			if (fragment instanceof AbstractFragment) {
				  ((AbstractFragment) fragment).photoPath = takeImgPath.get(takeImgPath.size() - 1);
			}
		}

		((Activity) context).startActivityForResult(openCameraIntent, 95);

	}
	
	private void init(final Context context){
		setTitle(context.getString(R.string.picsource));
		setNegativeButton(context.getString(R.string.cancel), null);
		setItems(new String[] {
				context.getString(R.string.photo),
				context.getString(R.string.album), },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into the items array: 0 is the photo entry, 1 the
						// album entry.
						switch (which) {
						case 0:
							try {
								// 假如权限列表有多个，可以使用","分隔，或者用数组uath1,...authn
								String[] perms = {"android.permission.CAMERA"};
								if (billItem != null)
									PubTools.putRequestKey(95, billItem.getItemcode());
								// Without the permission, only the request is made and the camera
								// is not opened here, although the key for code 95 is already
								// registered.
								if (!EasyPermissions.hasPermissions(context,perms)) {
									// 如果没有申请过这个权限,或者权限已经被拒绝了,这里就会去申请
									// 这个函数会去申请权限，并且有必要的话会弹出框提示用户给与权限
									EasyPermissions.requestPermissions(context, "必要的权限", 0, perms);
								}else{
									openCamera(context);
								}
							} catch (Exception e) {
								// Any exception thrown inside this branch, including a failed
								// Activity cast in openCamera, is shown as a toast.
								ToastUtil.showToast(context, PubTools.dealException(e));
							}
							
							break;
						case 1:
							Intent openAlbumIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							// Asks the picker to allow several images at once, limited to image
							// MIME types.
							openAlbumIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
							openAlbumIntent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							
							if (billItem != null)
								PubTools.putRequestKey(96, billItem.getItemcode());
							((Activity) context).startActivityForResult(
									openAlbumIntent, 96);
							break;
						default:
							break;
						}
					}
				});
		create().setCanceledOnTouchOutside(true);
	}

	/**
	 * Returns the latest camera target only if a file now exists there. Before any launch, or when
	 * nothing was written, it returns null.
	 */
	public String getImgPath() {
		if (photoFile != null && photoFile.exists()) {
			return photoFile.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Converts the URI in a picker result into a file path through PubTools, so data must be
	 * non-null.
	 */
	public String getUriPath(Intent data, Activity activity) {
		Uri imgUri = data.getData();
		return PubTools.getRealPathFromUri(activity, imgUri);
	}

}
