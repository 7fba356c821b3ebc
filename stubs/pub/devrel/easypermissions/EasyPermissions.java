// Stand-in for EasyPermissions (pub.devrel:easypermissions): runtime permission requests on the platform calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

	public interface PermissionCallbacks {
		void onPermissionsGranted(int requestCode, List<String> perms);

		void onPermissionsDenied(int requestCode, List<String> perms);
	}

	public static boolean hasPermissions(Context context, String... perms) {
		for (String p : perms) {
			if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/** The rationale is not shown: the system dialog is asked for at once. */
	public static void requestPermissions(Context host, String rationale, int requestCode, String... perms) {
		// The library also accepts fragments; here any non-Activity host fails this cast.
		ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, PermissionCallbacks callbacks) {
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			(grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
		}
		if (!granted.isEmpty())
			callbacks.onPermissionsGranted(requestCode, granted);
		if (!denied.isEmpty())
			callbacks.onPermissionsDenied(requestCode, denied);
	}
}
