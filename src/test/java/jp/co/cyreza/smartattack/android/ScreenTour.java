package jp.co.cyreza.smartattack.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app from its launcher SmartAttackClient (with the link given as -Dsat, if any) and
 * follows the screens it opens, writing a PNG of each under target/screens. With -Duser and
 * -Dpassword it also logs in on the login screen. Run by the README's start command, not by the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenTour {

	private final File mDir = new File("target/screens");
	private int mShot;

	@Test
	public void tour() throws Exception {
		mDir.mkdirs();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartAttackClient.class);
		String sat = System.getProperty("sat");
		if (sat != null && sat.length() > 0) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(sat));
		}
		boolean loggedIn = false;
		for (int i = 0; i < 8 && intent != null; i++) {
			Activity activity = start(intent);
			settle();
			shoot(activity);
			if (!loggedIn && activity instanceof LoginActivity && System.getProperty("user") != null) {
				loggedIn = true;
				((EditText) activity.findViewById(R.id.account)).setText(System.getProperty("user"));
				((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
				((Button) activity.findViewById(R.id.button_login)).performClick();
				settle();
				shoot(activity);
			}
			intent = nextScreen();
		}
	}

	/** The next screen of the app that was started, skipping intents for other apps (permission requests). */
	private static Intent nextScreen() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
				if (info == null) {
					continue;
				}
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
			return intent;
		}
		return null;
	}

	private Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets the main looper and the app's background tasks (server calls) run for a while. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
	}

	private void shoot(Activity activity) throws Exception {
		String name = String.format("%02d-%s", ++mShot, activity.getClass().getSimpleName());
		write(activity.getWindow().getDecorView(), name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			write(dialog.getWindow().getDecorView(), name + "-dialog");
		}
	}

	private void write(View view, String name) throws Exception {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(mDir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
