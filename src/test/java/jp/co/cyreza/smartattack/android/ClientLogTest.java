/*
 * Checks the client log file in the app's files directory. Login writes to it, a calendar refresh
 * uploads it and removes what was sent, and a failed upload leaves it in place. Also checks that
 * an uncaught exception is logged as FATAL and handed to the previous handler, that the view-error
 * intent opens the error screen with its title and message, and that a push message reaches the
 * messaging service. logFile gives the file's text, or an empty string when no log has been
 * written yet.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.android.util.ErrorDialogActivity;
import jp.co.cyreza.android.util.ExceptionHandler;
import jp.co.cyreza.smartattack.android.service.SAMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The client log and its upload, uncaught errors, the error screen and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ClientLogTest {

	/**
	 * The application the tests run under; its files directory holds client.log.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();

	private String logFile() throws Exception {
		File file = new File(mApp.getFilesDir(), "client.log");
		// An empty string stands for a missing file, so the contains and startsWith checks below
		// work before anything is logged.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void calendarRefreshUploadsLogAndRemovesWhatWasSent() throws Exception {
		StubServer server = AppTestSupport.startServer();
		try {
			CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
			// Logging in already writes a line to the log, before any refresh.
			assertTrue(logFile().contains("\tINFO\tログイン\tPV\t"));
			shadowOf(calendar).clickMenuItem(R.id.menu_calendar_refresh);
			AppTestSupport.settle();

			// The refresh made exactly one log upload.
			assertEquals(1, server.getClientLogs().size());
			String sent = server.getClientLogs().get(0);
			assertTrue(sent, sent.contains("\tINFO\tSAApplication\tアプリケーション起動\t\n"));
			assertTrue(sent, sent.contains("\tINFO\tカレンダー\t更新ボタン押下\t選択日付="));
			// Lines that went up are gone from the local file after the upload succeeds.
			assertFalse(logFile().contains("アプリケーション起動"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedUploadKeepsLogForNextSend() throws Exception {
		StubServer server = AppTestSupport.startServer();
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		// The server is stopped first, so the upload below cannot connect.
		server.stop();
		String before = logFile();
		jp.co.cyreza.android.util.ClientLog.send(calendar);
		AppTestSupport.settle();
		assertTrue(server.getClientLogs().isEmpty());
		// The old text is kept at the start of the file, and new lines may follow it.
		assertTrue(logFile().startsWith(before));
		assertTrue(before.contains("アプリケーション起動"));
	}

	/**
	 * ExceptionHandler keeps the handler that was the default when it was loaded (in a plain JVM,
	 * none), in a final field that only Unsafe can replace.
	 */
	private static void setDefaultHandler(Thread.UncaughtExceptionHandler handler) throws Exception {
		// theUnsafe is the single Unsafe instance; reflection reads it because its getter refuses
		// ordinary callers.
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		Field field = ExceptionHandler.class.getDeclaredField("sDefaultHandler");
		// Writes straight into the static storage of the final field, which plain reflection
		// cannot change.
		unsafe.putObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), handler);
	}

	@Test
	public void uncaughtErrorIsLoggedAsFatalThenHandedOn() throws Exception {
		// The application installs ExceptionHandler as the JVM-wide default handler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// The current value, kept so the finally block can put it back.
		Thread.UncaughtExceptionHandler platform = ReflectionHelpers.getStaticField(ExceptionHandler.class, "sDefaultHandler");
		// A recording handler takes the place of the stored one, so the test can check what is
		// handed on.
		setDefaultHandler((t, e) -> handedOn.add(e));
		ReflectionHelpers.setStaticField(ExceptionHandler.class, "mCrashing", false);
		try {
			// The exception escapes the worker's run method and goes to the default uncaught
			// handler on that thread. join waits for it before the checks.
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("テスト用の例外");
			});
			worker.start();
			worker.join();
		} finally {
			// Restored even when the thread misbehaves, so later tests see the original handler.
			setDefaultHandler(platform);
		}
		assertEquals(1, handedOn.size());
		assertEquals("テスト用の例外", handedOn.get(0).getMessage());
		String log = logFile();
		// The FATAL line has empty fields in the places where other log lines name a screen and an
		// action.
		assertTrue(log, log.contains("\tFATAL\t\t\t### UNCATCHED EXCEPTION ###"));
		assertTrue(log, log.contains("java.lang.IllegalStateException: テスト用の例外"));
	}

	@Test
	public void errorScreenOpensForViewErrorAndShowsTitleAndMessage() {
		// An implicit intent resolves to an activity only with CATEGORY_DEFAULT, so the category
		// is added.
		Intent intent = new Intent(SAIntent.ACTION_VIEW_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("key_error_title", "通信エラー").putExtra("key_error_msg", "サーバーに接続できませんでした。");
		// The view-error action resolves to the error screen.
		assertEquals(ErrorDialogActivity.class.getName(), mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// Made explicit so Robolectric builds that exact activity.
		intent.setClassName(mApp, ErrorDialogActivity.class.getName());
		ErrorDialogActivity screen = Robolectric.buildActivity(ErrorDialogActivity.class, intent).setup().get();
		assertEquals("通信エラー", screen.getTitle().toString());
		assertEquals("サーバーに接続できませんでした。", ((TextView) screen.findViewById(R.id.error_dialog_msg)).getText().toString());
		// The OK button closes the screen.
		screen.findViewById(R.id.error_dialog_btn_ok).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pushMessageReachesMessagingService() {
		// This is the action a push message is delivered with, limited to this package.
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(mApp.getPackageName());
		assertEquals(SAMessagingService.class.getName(), mApp.getPackageManager().resolveService(event, 0).serviceInfo.name);
		SAMessagingService service = Robolectric.buildService(SAMessagingService.class).create().get();
		Bundle data = new Bundle();
		data.putString("body", "新しい作業が登録されました");
		// The RemoteMessage is built from a bare bundle whose body entry carries the text.
		service.onMessageReceived(new RemoteMessage(data));
		// The service logs the message body under its own tag.
		assertTrue(ShadowLog.getLogsForTag("SAMessagingService").get(0).msg.contains("新しい作業が登録されました"));
	}
}
