package hd.merp.mobiledhmapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hd.merp.muap.R;
import hd.merp.server.ErpServer;

/**
 * The program's start under Robolectric as its host: starts the ERP server replacement, launches the
 * manifest's launcher on a new install and points the app's own `setting` file at the server; then it
 * acts as the user on the screens the app opens (accepts the privacy policy and the first account
 * set, logs in as admin) and prints each screen and the main screen's tabs.
 * Port: -Dport=N (default a free one).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ErpServer server = ErpServer.start(Integer.getInteger("port", 0));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");

		// a new install: the privacy policy first, then the app asks for the server address
		Activity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("screen: " + a.getClass().getName());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FileOutputStream out = app.openFileOutput("setting", Context.MODE_PRIVATE);
		out.write(("protocol=http\nip=127.0.0.1\nport=" + server.getPort() + "\ncloudurl=http://127.0.0.1:" + server.getPort()
				+ "/service/~muap/hd.muap.pub.internet.MobileService\n").getBytes("UTF-8"));
		out.close();
		while (true) {
			Intent next = null;
			for (int i = 0; i < 300 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(a).getNextStartedActivity();
				Dialog d = ShadowDialog.getLatestDialog();
				if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) {
					System.out.println("choose: " + ((AlertDialog) d).getListView().getAdapter().getItem(0));
					((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
				Thread.sleep(20);
			}
			if (next == null)
				break;
			a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("screen: " + a.getClass().getName());
			if (a instanceof hd.merp.mobileapp.LoginActivity) {
				while (a.findViewById(R.id.login) == null || !a.findViewById(R.id.login).hasOnClickListeners())
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				((TextView) a.findViewById(R.id.username)).setText("admin");
				((TextView) a.findViewById(R.id.password)).setText("123456");
				a.findViewById(R.id.login).performClick();
			}
		}
		RadioGroup tabs = (RadioGroup) a.findViewById(R.id.productbar);
		for (int i = 0; tabs != null && i < tabs.getChildCount(); i++)
			System.out.println("tab: " + ((RadioButton) tabs.getChildAt(i)).getText());
		server.stop();
	}
}
