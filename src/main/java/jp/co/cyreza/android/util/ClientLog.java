package jp.co.cyreza.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.cyreza.smartattack.android.SAApplication;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.api.PostClientLogTask;

/**
 * 操作ログの出力クラス
 * <p>
 * One instance is created and held by SAApplication (getLogWriter). Each call appends one line
 * "timestamp\tlevel\tscreen\taction\tdetail" to a file in the app's files directory; line breaks
 * inside a field are written as "\n". send() uploads the lines written so far and removes them
 * from the file once the server answers 201. Writes may come from worker threads, so the
 * instance methods are synchronized.
 */
public class ClientLog {

	/** ログファイル名 */
	private static final String FILE_NAME = "client.log";

	private static final String LEVEL_INFO = "INFO";
	private static final String LEVEL_WARN = "WARN";
	private static final String LEVEL_ERROR = "ERROR";
	private static final String LEVEL_FATAL = "FATAL";
	private static final String LEVEL_LOCATION = "LOCATION";

	private final File mFile;

	private Writer mWriter;

	/** 送信中か */
	private boolean mSending = false;

	public ClientLog(Context context) {
		mFile = new File(context.getFilesDir(), FILE_NAME);
	}

	/**
	 * ログファイルを開く（追記）
	 */
	public synchronized void init() {
		if (mWriter != null) {
			return;
		}
		try {
			mWriter = new OutputStreamWriter(new FileOutputStream(mFile, true), "UTF-8");
		} catch (IOException e) {
			// Without a file, the log is not written; the app keeps running.
			mWriter = null;
		}
	}

	/**
	 * ログファイルを閉じる
	 */
	public synchronized void close() {
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException e) {
			}
			mWriter = null;
		}
	}

	/**
	 * 異常終了のログ（ExceptionHandlerから呼ばれる）
	 */
	public void fatal(String message) {
		write(LEVEL_FATAL, "", "", message);
	}

	public static void i(Context context, String screen, String action, String detail) {
		log(context, LEVEL_INFO, screen, action, detail);
	}

	public static void w(Context context, String screen, String action, String detail) {
		log(context, LEVEL_WARN, screen, action, detail);
	}

	public static void e(Context context, String screen, String action, String detail) {
		log(context, LEVEL_ERROR, screen, action, detail);
	}

	/**
	 * 位置情報のログ（detail は "緯度,経度"）
	 */
	public static void location(Context context, String screen, String action, String detail) {
		log(context, LEVEL_LOCATION, screen, action, detail);
	}

	/**
	 * 溜まったログをサーバへ送信する（UIスレッドから呼ぶ）
	 * Nothing is sent when the log is empty or a send is still running. On failure the lines stay
	 * in the file for the next send.
	 */
	public static void send(Context context) {
		final ClientLog log = getInstance(context);
		if (log == null) {
			return;
		}
		final String text = log.startSending();
		if (text == null) {
			return;
		}
		new PostClientLogTask(context, text, new PostClientLogTask.OnEventListener() {
			@Override
			public void onPreExceute() {
			}

			@Override
			public void onPostExceute() {
			}

			@Override
			public void onSuccess() {
				log.finishSending(text, true);
			}

			@Override
			public void onFails(StatusCode status) {
				log.finishSending(text, false);
			}
		}).execute();
	}

	private static ClientLog getInstance(Context context) {
		if (context == null) {
			return null;
		}
		Context app = context.getApplicationContext();
		if (app instanceof SAApplication) {
			return ((SAApplication) app).getLogWriter();
		}
		return null;
	}

	private static void log(Context context, String level, String screen, String action, String detail) {
		ClientLog log = getInstance(context);
		if (log != null) {
			log.write(level, screen, action, detail);
		}
	}

	private synchronized void write(String level, String screen, String action, String detail) {
		if (mWriter == null) {
			return;
		}
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
		line.append('\t').append(level);
		line.append('\t').append(escape(screen));
		line.append('\t').append(escape(action));
		line.append('\t').append(escape(detail));
		line.append('\n');
		try {
			mWriter.write(line.toString());
			mWriter.flush();
		} catch (IOException e) {
			// ログ出力の失敗は無視する
		}
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\r", "").replace("\n", "\\n").replace("\t", " ");
	}

	/**
	 * 送信するログを取り出す。送信するものがなければnull
	 */
	private synchronized String startSending() {
		if (mSending) {
			return null;
		}
		String text = read();
		if (text == null || text.length() == 0) {
			return null;
		}
		mSending = true;
		return text;
	}

	/**
	 * 送信完了。成功時は送信した分をファイルから取り除く（送信中に追記された行は残す）
	 */
	private synchronized void finishSending(String sent, boolean success) {
		mSending = false;
		if (!success) {
			return;
		}
		String current = read();
		if (current == null || !current.startsWith(sent)) {
			return;
		}
		String rest = current.substring(sent.length());
		boolean reopen = mWriter != null;
		close();
		try {
			FileOutputStream out = new FileOutputStream(mFile, false);
			try {
				out.write(rest.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
		if (reopen) {
			init();
		}
	}

	private String read() {
		if (!mFile.exists()) {
			return "";
		}
		try {
			FileInputStream in = new FileInputStream(mFile);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
