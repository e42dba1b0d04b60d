/*
 * Logs an uncaught exception with heap, system memory and stack trace details through the
 * application's log writer. It then hands the exception to whichever default handler existed when
 * this class was loaded. The crash flag is static and set on first use, so only the first crash in
 * the process is logged, yet every call still reaches the previous handler.
 */
package jp.co.cyreza.android.util;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

import jp.co.cyreza.smartattack.android.SAApplication;

/**
 * 例外(Force Close) のハンドリングクラス<br />
 */
public class ExceptionHandler implements UncaughtExceptionHandler {
	private static Context mContext = null;
	private static MemoryInfo sMemoryInfo = new MemoryInfo();
	/**
	 * Captured during class initialization, which happens before any instance can be created and
	 * installed, so this holds the previous handler rather than this one.
	 */
	private static final UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private static volatile boolean mCrashing = false;

	public ExceptionHandler( Context context ) {
		mContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();

		try {
			if (!mCrashing) {
				// Later crashes skip straight to the previous handler.
				mCrashing = true;

				// Logging
				StringBuilder message = new StringBuilder();
				{
					message.append( "### UNCATCHED EXCEPTION ###\n" );
					message.append( "Runtime Memory:\n" );

					// Each section has its own catch so one failed measurement still leaves the
					// rest of the message.
					try {
						// ヒープの使用状況
						message.append(String.format(
								" total: %dKB, free: %dKB, used: %dKB",
								Runtime.getRuntime().totalMemory() / 1024,
								Runtime.getRuntime().freeMemory() / 1024,
								(Runtime.getRuntime().totalMemory() - Runtime
										.getRuntime().freeMemory()) / 1024));
					} catch (Exception e2) {}

					try {
						// メモリの使用状況
						((ActivityManager) mContext
								.getSystemService(Context.ACTIVITY_SERVICE))
								.getMemoryInfo(sMemoryInfo);
						message.append(String.format(" availMem: %dKB, lowMemory: %b\n", sMemoryInfo.availMem / 1024, sMemoryInfo.lowMemory));
					} catch (Exception e2) {}

					message.append( "StackTrace:\n" );

					try {
						// スタックトレースのダンプ
						StringWriter stringWriter = new StringWriter();
						PrintWriter printWriter = new PrintWriter(stringWriter);
						ex.printStackTrace(printWriter);
						printWriter.flush();
						message.append( String.format( " %s\n", stringWriter.toString() ) );
					} catch( Exception e2 ) {}

					((SAApplication)mContext).getLogWriter().fatal(message.toString());
				}

			}
		} catch (Exception e2) {
		} finally {
			// Runs even when logging throws, so the previous handler always gets the exception.
			sDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
