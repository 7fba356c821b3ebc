/*
 * Returns an ID for this install: a random UUID written once to the INSTALLATION file in the app
 * files dir, then read back and cached.
 */
package hd.muap.pub.tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * @desc     本次安装的唯一标识，首次调用时生成并保存在应用文件中
 */
public class Installation {

	/**
	 * Cached after the first read; the synchronized id() stops concurrent first calls from each
	 * writing a file.
	 */
	private static String sID = null;

	public static synchronized String id(Context context) {
		if (sID == null) {
			File file = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				byte[] bytes = new byte[(int) file.length()];
				try (FileInputStream in = new FileInputStream(file)) {
					in.read(bytes);
				}
				sID = new String(bytes);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
