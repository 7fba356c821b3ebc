/*
 * Turns a Uri picked by the user into a local file path. A file Uri gives its path directly.
 * Otherwise the content resolver is queried for an existing _data path. Failing that, the content
 * is copied into the app cache dir under its display name, or under the current time in
 * milliseconds when there is none.
 */
package hd.muap.pub.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * @desc     选择文件返回的Uri转为文件路径
 */
public class FileChooseUtil {

	private Context context;

	private FileChooseUtil(Context context) {
		this.context = context;
	}

	public static FileChooseUtil getInstance(Context context) {
		return new FileChooseUtil(context);
	}

	public String getChooseFileResultPath(Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String name = null;
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int i = cursor.getColumnIndex("_data");
				// The _data column counts only when it names a file that exists; a null or missing
				// path falls through to the copy.
				if (i >= 0 && cursor.getString(i) != null && new File(cursor.getString(i)).exists()) {
					String path = cursor.getString(i);
					cursor.close();
					return path;
				}
				i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (i >= 0)
					name = cursor.getString(i);
			}
			cursor.close();
		}
		if (name == null)
			name = "" + System.currentTimeMillis();
		// getName strips any folder part, so a display name like a/b.pdf lands directly in the
		// cache dir as b.pdf.
		name = new File(name).getName();
		//无法取得路径时复制到缓存目录
		File file = new File(context.getCacheDir(), name);
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 FileOutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			// Any failure opening or copying the stream yields null rather than an exception.
			return null;
		}
		return file.getAbsolutePath();
	}
}
