/*
 * Background service that downloads an APK from the "url" extra into the download folder on
 * external storage, or into the internal files folder when external storage is not mounted.
 * Progress is shown by a bar placed inside a toast. When the download finishes, the package
 * installer is launched, through FileProvider on Android 7.0 and later or a file URI on earlier
 * versions.
 */
package hd.merp.mobileapp;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import hd.muap.ui.pub.ClientEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownApk extends IntentService {
	/**
	 * Static and computed when the class loads; onHandleIntent may overwrite it with the internal
	 * path, and later downloads in the same process keep that value.
	 */
	public static String appPath = Environment.getExternalStorageDirectory() + File.separator + "download" + File.separator + ClientEnvironment.getInstance().getPackagename();
	public static String apkName = "mobileapp.apk";

	String urlstr = null;
	ProgressBar pb = null;
	Toast toast = null;

	public DownApk() {
		// Gives each instance a distinct worker thread name.
		super("downApk" + System.currentTimeMillis());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		toast = Toast.makeText(this, "正在下载", Toast.LENGTH_SHORT);
		// Relies on the toast's default view being a LinearLayout, and puts the bar in as its
		// second child.
		LinearLayout ll = (LinearLayout) toast.getView();
		ll.addView(pb, 1);
		// Alpha 100 out of 255 makes the toast background partly transparent.
		ll.getBackground().setAlpha(100);
		toast.setGravity(Gravity.RIGHT | Gravity.TOP, 0, 0);
	}

	/**
	 * 安装
	 */
	public void install() {
		File f = new File(appPath, apkName);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// From 7.0 on, sharing a file URI outside the app throws, so a content URI is used. Its
		// authority is the package name plus ".fileprovider", and the read grant lets the
		// installer open the file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
					getPackageName() + ".fileprovider", f);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		urlstr = intent.getStringExtra("url");
		URL url;
		try {
			url = new URL(urlstr);
			// The length comes from a separate connection and is -1 when the server does not send
			// one.
			int max = url.openConnection().getContentLength();
			InputStream inReader = url.openStream();
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				appPath = getFilesDir().getAbsolutePath();
			}
			File downloadDir = new File(appPath);
			if (!downloadDir.exists())
				downloadDir.mkdirs();
			File apkFile = new File(appPath, apkName);
			if (apkFile.exists()) {
				// Removes any earlier APK before the new one is written.
				apkFile.delete();
			}
			OutputStream outWriter = new FileOutputStream(apkFile);
			int temp, progress = 0;
			byte[] buf = new byte[1024 * 40];
			toast.show();
			pb.setMax(max);
			while ((temp = inReader.read(buf)) != -1) {
				// Progress holds the running byte count; for example, reads of 40960 and then 1000
				// bytes give 41960.
				DownApk.this.pb.setProgress(progress += temp);
				outWriter.write(buf, 0, temp);
			}
			outWriter.flush();
			outWriter.close();
			inReader.close();
			DownApk.this.pb.setProgress(max);
			toast.cancel();
			// Installation only happens after a complete write; any exception is printed and
			// nothing is installed.
			install();
			stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
