/*
 * Application-wide setup and foreground tracking. onCreate loads the sqlcipher native library,
 * installs the uncaught-exception handler and the log writer, then passes the device ANDROID_ID to
 * the migration of three databases and to the shared DbAdapter that activities obtain through
 * getDbAdapter. On API 14 and later a lifecycle callback counts started activities to keep
 * mAppStatus current and, in lion mode, logs the user out when the app comes back to the
 * foreground.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.ExceptionHandler;
import jp.co.cyreza.smartattack.android.db.DatabaseMigrator;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.net.Client;

/**
 * Applicationクラス
 * 
 *
 */
public class SAApplication extends Application {

    /**
     * Order matters: isForground treats every constant after BACKGROUND as foreground, so
     * BACKGROUND must stay first.
     */
    public enum AppStatus {
        BACKGROUND, RETURN_TO_FORGROUND, FOREGROUND
    }

    /**
     * DB接続用アダプター
     */
    private DbAdapter mAdapter;

    private AppStatus mAppStatus;
    
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static SAApplication sInstance;
    
    public static synchronized SAApplication getInstance() {
    	return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("sqlcipher");
        sInstance = this;
        if (Build.VERSION.SDK_INT >= 14) {
            registLifecycleCallbacks();
        }

        // 例外処理を設定する
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		// ログ出力クラスを初期化する
		mClientLog = new ClientLog(this);
		mClientLog.init();

        String androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

        // アプリケーション起動ログ（DB暗号化キーとなるAndroidIdは出力しない）
		ClientLog.i(this, TAG, "\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u8d77\u52d5", "");

        // DBのチェック（AndroidIdをキーとして利用する）
        DatabaseMigrator.checkAndMigrateDatabase(
                this,
                "smartattack",
                androidId);
        // All three migrations finish before DbAdapter is created and opened below, and all use
        // the same ANDROID_ID value the adapter receives.
        DatabaseMigrator.checkAndMigrateDatabase(
                this,
                "sapicture",
                androidId);
        DatabaseMigrator.checkAndMigrateDatabase(
                this,
                "savoice",
                androidId);

        mAdapter = new DbAdapter(this, androidId);
        mAdapter.open();

        Settings.init(this);
    }

    @Override
    public void onTerminate() {
		ClientLog.i(this, TAG, "\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u7d42\u4e86", "");
        mAdapter.close();
		// ログライターを閉じる
		mClientLog.close();
        super.onTerminate();
    }


	/**
	 * DBアダプタを取得する
	 * 
	 * @return DBアダプタ
	 */
	public DbAdapter getDbAdapter() {
		return mAdapter;
	}

    public class SAActivityLiecycleCallbacks implements
            ActivityLifecycleCallbacks {
        /**
         * Count of activities between onStart and onStop; 0 means no activity of this app is
         * started.
         */
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            running++;

            // notify that app is in foreground
            if (running == 1) {
                mAppStatus = AppStatus.RETURN_TO_FORGROUND;
                if (Settings.isLionMode(activity) && Settings.isLogged(activity)) {
                    if (Settings.getNotLogoutEvent(activity)) {
                        Settings.setNotLogoutEvent(activity, false);
                    } else {
                        Client.logout(activity);
                    }
                }
            } else if (running > 1) {
                mAppStatus = AppStatus.FOREGROUND;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Going from 2 to 1 leaves the status at FOREGROUND; only reaching 0 marks the app as
            // in the background.
            running--;
            // notify that app is in background
            if (running == 0) {
                mAppStatus = AppStatus.BACKGROUND;
            }
        }
    }

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    public boolean isForground() {
        // mAppStatus is null before the first activity start and on devices below API 14, where no
        // callbacks are registered, and both cases report false. RETURN_TO_FORGROUND has ordinal
        // 1, greater than 0, so it reports true.
        return mAppStatus != null && mAppStatus.ordinal() > AppStatus.BACKGROUND.ordinal();
    }

    private void registLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new SAActivityLiecycleCallbacks());
    }
    
	/**
	 * ログライター
	 */
	private ClientLog mClientLog;
	
	/**
	 * ログライターを取得する
	 */
	public ClientLog getLogWriter() {
		return mClientLog;
	}

	/** タグ */
	private static final String TAG = "SAApplication";

}
