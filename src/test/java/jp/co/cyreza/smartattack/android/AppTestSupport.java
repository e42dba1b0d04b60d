package jp.co.cyreza.smartattack.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/** Steps the tests share: the replacement server, the app pointed at it by its ini link, login. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** The replacement server with the sample data, on a free port of this machine. */
	public static StubServer startServer() throws IOException {
		return StubServer.start(0, new File("stubs/server/sample-data.json"));
	}

	/** Robolectric reports no free disk space unless told; the app warns below 20 MB. */
	public static void giveDiskSpace() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
	}

	/**
	 * Runs the main looper while the app's background tasks (server calls) finish: at least half a
	 * second, then until the looper and AsyncTask's pool have stayed idle and no progress dialog (which
	 * the app shows while its own threads work) has been showing for a few rounds (60 s at most).
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long start = System.currentTimeMillis();
		int quiet = 0;
		while (System.currentTimeMillis() - start < 60000) {
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle()
					&& !(dialog instanceof ProgressDialog && dialog.isShowing());
			quiet = idle ? quiet + 1 : 0;
			if (quiet >= 4 && System.currentTimeMillis() - start >= 500) {
				break;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	public static String iniLink(StubServer server) {
		return "sat://jp.co.cyreza.SmartAttack/?cmd=ini&u=127.0.0.1&c=demo&s=plain&p=" + server.getPort();
	}

	/** Starts the app from its launcher with the given sat:// link and lets it run. */
	public static SmartAttackClient launch(String link) {
		giveDiskSpace();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.setClass(RuntimeEnvironment.getApplication(), SmartAttackClient.class);
		SmartAttackClient client = Robolectric.buildActivity(SmartAttackClient.class, intent).setup().get();
		settle();
		return client;
	}

	/** The next screen the app started (implicit intents resolved to this app), or null. */
	public static Intent nextStarted() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
				if (info == null) {
					continue; // another app's screen, e.g. a permission request
				}
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
			return intent;
		}
		return null;
	}

	/** Skips started screens until one of the class, and returns its intent (null if none). */
	public static Intent nextStarted(Class<? extends Activity> cls) {
		Intent intent;
		while ((intent = nextStarted()) != null) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Types the account and password on the login screen and presses its button. */
	public static void typeLogin(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		settle();
	}

	/** Points the app at the server by its ini link and opens the login screen. */
	public static LoginActivity setUpAndOpenLogin(StubServer server) {
		launch(iniLink(server));
		Intent toLogin = nextStarted(LoginActivity.class);
		return open(LoginActivity.class, toLogin);
	}

	/** The whole way from the launcher to the calendar as the sample user yamada. */
	public static CalendarActivity loginToCalendar(StubServer server) {
		LoginActivity login = setUpAndOpenLogin(server);
		typeLogin(login, "yamada", "yamada123");
		return open(CalendarActivity.class, nextStarted(CalendarActivity.class));
	}
}
