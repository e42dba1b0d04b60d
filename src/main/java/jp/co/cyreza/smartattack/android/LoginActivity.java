/*
 * Signs the user in. Account and password are sent with the device's Android ID on a worker
 * thread, the XML reply is parsed into a LoginEx there, and the results are posted back to the
 * main thread through mHandler. Depending on the login status, the user is sent to a password
 * change screen, asked to bind this device, or has the session, account and server flags stored in
 * Settings before moving on. A specific 401 reply switches the server host and retries the login.
 * onResume skips the form while the stored session is still valid, and mIsActive, cleared in
 * onPause, keeps several late callbacks from showing dialogs or navigating.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.regex.Pattern;

import jp.co.cyreza.android.gps.MyLocationClient;
import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.User;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;
import jp.co.cyreza.smartattack.android.net.api.GetContractorsAsyncTask;
import jp.co.cyreza.smartattack.android.net.api.GetServerSettings;
import jp.co.cyreza.smartattack.android.net.api.RegisterDeviceInfoAsyncTask;
import jp.co.cyreza.smartattack.android.net.api.UserDeviceRelationAsyncTask;

import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class LoginActivity extends Activity {

    /**
     * Screen name passed with every ClientLog entry written from this activity.
     */
    private static final String CLIENT_LOG_SCREEN_NAME = "ログイン";

    public static final String KEY_RELOGIN = "key_relogin";
    public static final String KEY_ACCOUNT = "key_account";
    public static final String KEY_VERSION = "key_version";
    public static final String KEY_ACTIVITY_DETAILS = "key_activity_details";

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * worker threads run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Theme applied in onCreate; onResume compares it with the current setting to detect a change.
     */
    private int mTheme;
    /**
     * True from onCreate or onResume until onPause; asynchronous callbacks check it before showing
     * dialogs or navigating.
     */
    private boolean mIsActive;
    private EditText mUser;
    private EditText mPass;
    private Button mLogin;

    /**
     * Created only in onResume in Lion mode and discarded in onPause, so it is null while paused
     * or outside Lion mode.
     */
    private MyLocationClient mLocation;

    /**
     * Immutable result of one login call, built from the response XML; its status string decides
     * which branch loginExecution takes.
     */
    private static class LoginEx {
        private final String mSessionId;
        private final String mSecure;
        private final String mLoginStatus;
        private final User mUser;
        private final Long mAutoLogoutPeriod;
        private final boolean mIsAutoLogout;
        private final boolean mIsSendMiddle;

        /**
         * Walks pull-parser events until the closing loginResponse tag. Returns null for a non-OK
         * response or when the document ends without that tag. Unknown tags are ignored, and a
         * repeated tag keeps its last value. Any parser or number error is rethrown as
         * RuntimeException on the calling thread.
         */
        public static LoginEx parse(final Client.Response response) {
            try {
                if (!response.isOK()) {
                    return null;
                }

                final XmlPullParser parser = response.getXml();
                int event = parser.getEventType();

                // Defaults for missing tags are empty strings and no user; the optional values
                // stay null so the constructor can apply its own defaults.
                String sessionId = "";
                String secure = "";
                String loginStatus = "";
                User user = null;
                Long autoLogoutPeriod = null;
                Boolean autoLogoutFlg = null;
                Boolean isSendMiddleFlg = null;

                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        final String name = parser.getName();
                        if (name.equals("sessionId")) {
                            sessionId = parser.nextText();
                        } else if (name.equals("secure")) {
                            secure = parser.nextText();
                        } else if (name.equals("loginStatus")) {
                            loginStatus = parser.nextText();
                        } else if (name.equals("user")) {
                            user = User.parse(parser);
                        } else if (name.equals("autoLogoutPeriod")) {
                            String text = parser.nextText();
                            if (text != null && text.length() > 0) {
                                // Non-numeric text leaves the period null rather than failing,
                                // e.g. "abc" gives null and "30" gives 30; a digit string too long
                                // for a long still throws from parseLong.
                                autoLogoutPeriod = (isNumber(text) ? Long.valueOf(Long.parseLong(text)) : null);
                            }
                        } else if (name.equals("autoLogoutFlg")) {
                            String text = parser.nextText();
                            if (text != null && text.length() > 0) {
                                // parseBoolean yields true only for "true" in any letter case, so
                                // any other non-empty text becomes false.
                                autoLogoutFlg = Boolean.parseBoolean(text);
                            }
                        } else if (name.equals("sendMiddleFlg")) {
                            String text = parser.nextText();
                            if (text != null && text.length() > 0) {
                                isSendMiddleFlg = Boolean.parseBoolean(text);
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        final String name = parser.getName();
                        // The result is built as soon as loginResponse closes, so elements after
                        // it are never read.
                        if (name.equals("loginResponse")) {
                            return new LoginEx(sessionId, secure, loginStatus, user, autoLogoutPeriod, autoLogoutFlg, isSendMiddleFlg);
                        }
                    }
                    event = parser.next();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return null;
        }

        /**
         * Missing flags get fixed defaults here: auto logout on and send-middle off.
         */
        public LoginEx(final String sessionId, final String secure, final String loginStatus, final User user, final Long autoLogoutPeriod, final Boolean autoLogoutFlg, final Boolean sendMiddleFlg) {
            mSessionId = sessionId;
            mSecure = secure;
            mLoginStatus = loginStatus;
            mUser = user;
            // For example, 30 from the server is stored as 30 * 60 * 1000 = 1,800,000; an absent
            // period stays null.
            if (autoLogoutPeriod != null) {
                // 分をミリ秒に変換
                mAutoLogoutPeriod = autoLogoutPeriod * 60L * 1000L;
            } else {
                mAutoLogoutPeriod = null;
            }
            mIsAutoLogout = (autoLogoutFlg == null ? true : autoLogoutFlg);
            mIsSendMiddle = (sendMiddleFlg == null ? false : sendMiddleFlg);
        }

        public String getSessionId() {
            return mSessionId;
        }

        public String getSecure() {
            return mSecure;
        }

        public String getLoginStatus() {
            return mLoginStatus;
        }

        /**
         * Status "1" sends loginExecution to the password change screen.
         */
        public boolean isPasswordExpired() {
            return mLoginStatus.equals("1");
        }

        /**
         * Status "2" makes loginExecution ask the user to bind this device before the session is
         * kept.
         */
        public boolean isCheckTyingDevice() {
            return mLoginStatus.equals("2");
        }

        public User getUser() {
            return mUser;
        }

        public Long getAutoLogoutPeriod() {
            return mAutoLogoutPeriod;
        }

        public boolean isAutoLogoutFlg() {
            return mIsAutoLogout;
        }

        public boolean isSendMiddleFlg() {
            return mIsSendMiddle;
        }

        /**
         * Matches the whole string as an optional leading minus followed by one or more digits,
         * e.g. "-5" and "30" match while "3.5" and " 30" do not.
         */
        private static boolean isNumber(final String text) {
            return Pattern.compile("\\A[-]?[0-9]+\\z").matcher(text).find();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; the value is kept for the check in onResume.
        mTheme = Settings.getTheme(this);
        setTheme(mTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mIsActive = true;
        mLogin = (Button) findViewById(R.id.button_login);
        mLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ClientLog.i(LoginActivity.this, CLIENT_LOG_SCREEN_NAME, "ログインボタン押下", "");
                login();
            }
        });
        // Starts disabled; the watcher enables it only while both account and password are
        // non-empty.
        mLogin.setEnabled(false);
        final TextWatcher watcher = new TextWatcher() {
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            public void afterTextChanged(final Editable s) {
                mLogin.setEnabled(mUser.length() != 0 && mPass.length() != 0);
            }
        };
        // Both fields are assigned before the watcher is attached, so afterTextChanged always
        // finds them set.
        mUser = (EditText) findViewById(R.id.account);
        mPass = (EditText) findViewById(R.id.password);
        mUser.addTextChangedListener(watcher);
        mPass.addTextChangedListener(watcher);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            final String account = bundle.getString(KEY_ACCOUNT);
            if (account != null && account.length() > 0) {
                // A prefilled account also fires the watcher, and focus moves to the password as
                // the only field left to fill.
                mUser.setText(account);
                mPass.requestFocus();
            }
        }

        // The notification permission is requested at runtime only on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermission();
        }
    }

    /**
     * Returns the raw body of a failed response as text, such as the "7" or "8:..." values that
     * login() checks. Returns null for OK responses, for a missing body or on a read error. It
     * must run before the response is terminated.
     */
    private String getErrorDetailMessage(final Client.Response response) {
        if (!response.isOK() && response.getEntity() != null) {
            try {
                return EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void login() {
        // プログレスダイアログ表示
        final ProgressDialog progress = SAUtils.createSpinnerProgress(LoginActivity.this, R.string.progress_login, true);
        progress.show();

        final Runnable runnable = new Runnable() {
            public void run() {
                // The Android ID is read once and reused later for device binding.
                final String android_id = android.provider.Settings.Secure.getString(getContentResolver(), "android_id");
                final Client.Response response = Client.login(LoginActivity.this, mUser.getText(), mPass.getText(), android_id);
                // Parsing and reading the error body both happen here, before terminate releases
                // the response; the main-thread block below only uses these captured values.
                final LoginEx login = LoginEx.parse(response);
                final String errorDetail = getErrorDetailMessage(response);
                response.terminate();
                // Dialogs and navigation must run on the main thread, so the outcome is posted
                // there.
                mHandler.post(new Runnable() {
                    // メインスレッドの処理
                    public void run() {
                        // プログレスダイアログ消去
                        if (!progress.isShowing()) {
                            // If the progress dialog is no longer showing, the result is dropped
                            // without any message or navigation.
                            return;
                        }
                        progress.dismiss();
                        if (response.isOK() && login != null) {
                            // 前回ログイン時のログインアカウント名
                            String loggedAccount = Settings.getDbAccount(LoginActivity.this);
                            // An empty stored account means there was no earlier login. Only a
                            // different, non-empty earlier account asks for two confirmations
                            // before loginExecution runs: stored "a" with typed "b" asks twice,
                            // while stored "" or "b" proceeds directly.
                            if (loggedAccount.length() != 0 && !loggedAccount.equals(mUser.getText().toString())) {
                                // 過去に使用していたアカウントと違うアカウントで再ログイン時の処理
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SAUtils.showUserChangeReconfirmDelete(LoginActivity.this, R.string.dialog_title_confirm, R.string.reconfirm_user_change_clear, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                loginExecution(login, android_id);
                                            }
                                        });
                                    }
                                };
                                SAUtils.showUserChangeConfirmDelete(LoginActivity.this, R.string.dialog_title_confirm, String.format(getString(R.string.confirm_user_change_clear), mUser.getText()), listener);
                            } else {
                                loginExecution(login, android_id);
                            }
                        } else if (mIsActive) {
                            // アカウントロック
                            if (response.getStatusCode() == HttpStatusCode.UNAUTHORIZED && "7".equals(errorDetail)) {
                                SAUtils.showOnlyCloseButtonDialog(LoginActivity.this, R.string.dialog_title_login, R.string.status_http_account_lock);
                            } else if (response.getStatusCode() == HttpStatusCode.UNAUTHORIZED && errorDetail != null && errorDetail.startsWith("8")) {
                                ClientLog.i(LoginActivity.this, CLIENT_LOG_SCREEN_NAME, "エラー", "シンSA契約企業がゲンSA環境にログインした");
                                // Takes the text between the first and second colon as the new
                                // host, e.g. "8:xyz" gives "xyz"; the body needs a colon or split
                                // leaves no second element.
                                changeHost(errorDetail.split(":")[1]);
                            } else {
                                // Any other failure is reported by status code, including an OK
                                // reply whose XML had no loginResponse.
                                SAUtils.showAlert(LoginActivity.this, R.string.dialog_title_login, response.getStatusCode());
                            }
                        }
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Runs on the main thread after a successful reply. The last branch stores the session at
     * once, the binding branch stores it just before the binding request, and the password-expired
     * branch stores none.
     */
    private void loginExecution(LoginEx login, String android_id) {
        if (login.isPasswordExpired()) {
            // パスワードの有効期限が切れた
            Intent intent = null;
            // Lion mode opens a web page and posts the URL-encoded account and password as a form
            // body; otherwise the native password screen receives them as extras.
            if (Settings.isLionMode(LoginActivity.this)) {
                intent = new Intent(this, SAWebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("key_web_path", "/always-s/mobile/password");
                intent.putExtra("key_web_request_body", "userId=" + Uri.encode(mUser.getText().toString()) + "&password=" + Uri.encode(mPass.getText().toString()));
                intent.putExtra("key_web_view_mode", SAWebViewActivity.SAWebViewMode.PasswordChange);
            } else {
                intent = new Intent(this, PasswordActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("key_account", mUser.getText());
                intent.putExtra("key_password", mPass.getText());
            }
            startActivity(intent);
        } else if (login.isCheckTyingDevice()) {
            // ユーザー端末紐づけチェックが有効であれば
            final String model = android.os.Build.MODEL;
            // ユーザー端末紐づけのダイアログ表示
            SAUtils.showUserDeviceRlationDialog(LoginActivity.this, R.string.dialog_title_device_authentication, new DialogInterface.OnClickListener() {
                // Accepting starts a binding request that carries the Android ID and Build.MODEL;
                // declining shows an error, but only while the screen is active.
                public void onClick(DialogInterface dialog, int which) {
                    // onSuccess repeats the normal login bookkeeping and then navigates. onError
                    // clears the session that was stored just before the request.
                    UserDeviceRelationAsyncTask.OnUserDeviceRelationSuccessListener listener = new UserDeviceRelationAsyncTask.OnUserDeviceRelationSuccessListener() {
                        public void onSuccess() {
                            Settings.setAccount(LoginActivity.this, mUser.getText());
                            Settings.setUserId(LoginActivity.this, login.getUser().getUserId());
                            Settings.setUserPassword(LoginActivity.this, mPass.getText());

                            // LION
                            if (Settings.isLionMode(LoginActivity.this)) {
                                // ログイン応答のタイムアウトを設定
                                Settings.setServerSettingsTimeout(LoginActivity.this, login.getAutoLogoutPeriod());
                            }

                            // ユーザーが変更されていれば初期化処理を実行する
                            if (Settings.userChanged(LoginActivity.this)) {
                                // This log line reads the previous account through getDbAccount,
                                // which is why the block must stay ahead of updateDbAccount below.
                                ClientLog.i(LoginActivity.this, CLIENT_LOG_SCREEN_NAME, "ログイン時DB初期化", "変更前userId=" + Settings.getDbAccount(LoginActivity.this));
                                ((SAApplication) getApplication()).getDbAdapter().init();
                                Settings.initializeUserData(LoginActivity.this);
                            }
                            // ログインアカウント名を更新する
                            Settings.updateDbAccount(LoginActivity.this);
                            if (Settings.isLionMode(LoginActivity.this)) {
                                // ログイン時に位置情報を記録する
                                writeLoginLocationLog();
                            }

                            // Server settings are fetched asynchronously, and navigation does not
                            // wait for them.
                            new GetServerSettings(LoginActivity.this).execute();
                            Settings.setIsAutoLogout(LoginActivity.this, login.isAutoLogoutFlg());
                            Settings.setIsSendMiddle(LoginActivity.this, login.isSendMiddleFlg());

                            if (mIsActive) {
                                moveNext(true);
                            }
                        }

                        public void onError(StatusCode status) {
                            if (mIsActive) {
                                SAUtils.showOnlyCloseButtonDialog(LoginActivity.this, R.string.dialog_title_error, status.getId());
                            }
                            // クライアントでセッション無効化
                            Settings.clearSession(LoginActivity.this);
                        }
                    };
                    // 紐づけ用にセッションIDを設定
                    Settings.setSessionId(LoginActivity.this, login.getSessionId());
                    // 紐づけ実行
                    new UserDeviceRelationAsyncTask(LoginActivity.this, android_id, model, listener).execute();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mIsActive) {
                        SAUtils.showOnlyCloseButtonDialog(LoginActivity.this, R.string.dialog_title_device_authentication, R.string.dialog_msg_device_authentication_error);
                    }
                }
            });
        } else {
            // Session, account, user ID and password are stored before the user-change check and
            // the navigation that follows.
            Settings.setSessionId(LoginActivity.this, login.getSessionId());
            Settings.setAccount(LoginActivity.this, mUser.getText());
            Settings.setUserId(LoginActivity.this, login.getUser().getUserId());
            Settings.setUserPassword(LoginActivity.this, mPass.getText());

            // LION
            if (Settings.isLionMode(LoginActivity.this)) {
                // ログイン応答のタイムアウトを設定
                Settings.setServerSettingsTimeout(LoginActivity.this, login.getAutoLogoutPeriod());
            }

            // アプリ自動終了設定を記録する
            Settings.setIsAutoLogout(LoginActivity.this, login.isAutoLogoutFlg());
            Settings.setIsSendMiddle(LoginActivity.this, login.isSendMiddleFlg());

            // ユーザーが変更されていれば初期化処理を実行する
            if (Settings.userChanged(LoginActivity.this)) {
                // As in the binding path, this log line must run before updateDbAccount so it
                // still reads the previous account.
                ClientLog.i(LoginActivity.this, CLIENT_LOG_SCREEN_NAME, "ログイン時DB初期化", "変更前userId=" + Settings.getDbAccount(LoginActivity.this));
                ((SAApplication) getApplication()).getDbAdapter().init();
                Settings.initializeUserData(LoginActivity.this);
            }
            // ログインアカウント名を更新する
            Settings.updateDbAccount(LoginActivity.this);
            if (Settings.isLionMode(LoginActivity.this)) {
                // ログイン時に位置情報を記録する
                writeLoginLocationLog();
            }

            new GetServerSettings(LoginActivity.this).execute();

            // Navigation is skipped if the screen was paused in the meantime.
            if (mIsActive) {
                moveNext(true);
            }
        }
    }

    /**
     * Logs "latitude,longitude" only when a location client exists and already has a fix;
     * otherwise nothing is written.
     */
    private void writeLoginLocationLog() {
        if (mLocation != null) {
            Location location = mLocation.getLocation();
            if (location != null) {
                ClientLog.location(this, CLIENT_LOG_SCREEN_NAME, "LOCATION", location.getLatitude() + "," + location.getLongitude());
            }
        }
    }


    private void setCopyright() {
        StringBuilder sb = new StringBuilder();
        final String version = getAppVersion();
        if (version.length() > 0) {
            sb.append(getString(R.string.app_name) + ".");
            sb.append(" ");
            sb.append("Ver.");
            sb.append(version);
            sb.append("\n");
        }
        sb.append(getString(R.string.copyright));

        TextView textview = (TextView) findViewById(R.id.version);
        textview.setText(sb);
    }

    /**
     * Returns the package's versionName, or an empty string when the package lookup fails.
     */
    private String getAppVersion() {
        String version = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version = packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    @Override
    public void onResume() {
        super.onResume();

        ClientLog.i(LoginActivity.this, CLIENT_LOG_SCREEN_NAME, "PV", "");

        // A theme only applies when an activity is created, so a changed theme restarts this
        // screen with the same extras.
        if (mTheme != Settings.getTheme(this)) {
            // テーマが変わった場合は本画面をリスタートさせる
            startActivity(new Intent(this, getClass()).putExtras(getIntent()));
            finish();
            return;
        }

        mIsActive = true;
        // A still-valid session skips the form: moveNext(false) goes straight on without
        // registering device info.
        if (!Settings.isExpired(this)) {
            moveNext(false);
        } else {
            // An expired session that is still marked as logged in is logged out through Client
            // before the form is shown.
            if (Settings.isLogged(this)) {
                Client.logout(this);
            }

            setCopyright();
            // Without a stored company ID, the initial settings screen is opened and this activity
            // finishes before location tracking starts.
            if (TextUtils.isEmpty(Settings.getCompanyId(this))) {
                startActivity(new Intent("jp.co.cyreza.smartattack.android.intent.action.INIT_SETTINGS").addCategory(Intent.CATEGORY_DEFAULT));
                finish();
                return;
            }
            if (Settings.isLionMode(this)) {
                // The client lasts only until onPause, which disables and discards it.
                if (mLocation == null) {
                    mLocation = new MyLocationClient(this);
                }
                mLocation.enable();
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared first, so callbacks that arrive from now on skip their dialogs and navigation.
        mIsActive = false;
        if (mLocation != null) {
            mLocation.disable();
            mLocation = null;
        }

        super.onPause();
    }

    /**
     * With true, used after a fresh login, device info is registered and its completion triggers
     * navigation whatever its status. Contractor map settings load in parallel, and their failure
     * is ignored. With false, navigation starts at once.
     */
    private void moveNext(boolean isUpdateDeviceInfo) {
        if (isUpdateDeviceInfo) {
            String token = Settings.getNotificationToken(LoginActivity.this);
            new RegisterDeviceInfoAsyncTask(LoginActivity.this, token, new RegisterDeviceInfoAsyncTask.OnRegisterDeviceInfoFinishedListener() {
                public void onFinished(StatusCode status) {
                    moveNextActivity();
                }
            }).execute();
            new GetContractorsAsyncTask(LoginActivity.this, new GetContractorsAsyncTask.OnGetContractorsFinishedListener() {
                @Override
                public void onFailed(StatusCode status) {}

                @Override
                public void onSuccess(Context context, String customMapUrl, String customMapParameters) {
                    Settings.setCustomMapUrlAndParameters(context, customMapUrl, customMapParameters);
                }
            }).execute();

            // Stamps the current time unless the launching intent set key_update_list to true.
            Bundle bundle = getIntent().getExtras();
            if (bundle == null || (!bundle.getBoolean("key_update_list"))) {
                // key_update_list指定時は更新日時を更新しない
                Settings.setDate(this, System.currentTimeMillis());
            }
        } else {
            moveNextActivity();
        }
    }

    /**
     * Clears stored pictures and voices. A relogin then just finishes, returning to the screen
     * below it; otherwise the configured start screen opens.
     */
    private void moveNextActivity() {
        SAUtils.removePictures(this);
        SAUtils.removeVoices(this);

        final Intent orgIntent = getIntent();
        if (orgIntent.getBooleanExtra(KEY_RELOGIN, false)) {
            finish();
            return;
        }

        Settings.NextActivity next = Settings.getActivity(LoginActivity.this);
        String redirect = null;
        boolean autoReload = false;
        // In Lion mode the calendar is told to reload itself on arrival.
        if (next == Settings.NextActivity.CALENDAR && Settings.isLionMode(this)) {
            // LION
            autoReload = true;
        } else if (next == Settings.NextActivity.LIST || next == Settings.NextActivity.REPORT) {
            // List and report are reached through the calendar: LIST, for example, launches
            // CALENDAR with key_redirect set to the list activity's class name.
            redirect = next.getValue().getName();
            next = Settings.NextActivity.CALENDAR;
        }
        // NEW_TASK with CLEAR_TOP removes any activities above an existing instance of the target.
        final Intent intent = new Intent(LoginActivity.this, next.getValue()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_redirect", redirect);
        // The stored activity details value is passed under the task ID column key.
        intent.putExtra(Task.Column.KEY_TASK_ID.getName(), Settings.getActivityDetails(LoginActivity.this));
        intent.putExtra("key_auto_reload", autoReload);
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Forwards key_update_list, which is false when the caller did not set it.
            intent.putExtra("key_update_list", bundle.getBoolean("key_update_list"));
        }
        startActivity(intent);

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Adds a menu item for each activity that handles this alternative action.
        Intent intent = new Intent("jp.co.cyreza.smartattack.android.intent.action.TRANSTION_LOGIN").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, this.getComponentName(), null, intent, 0, null);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Request code used for the notification permission prompt.
     */
    private final int REQUEST_PERMISSION_NOTIFICATION = 202;

    /**
     * Asks only when the permission is not granted and no rationale is due; when the system says a
     * rationale should be shown, no request is made.
     */
    private void checkNotificationPermission() {
        if (ActivityCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_PERMISSION_NOTIFICATION);
            }
        }
    }

    /**
     * Points the client at the host taken from the 401 reply and retries login() on success. On
     * failure it restores the previous domain and maps known statuses to specific messages.
     */
    private void changeHost(String hostName) {
        ProgressDialog progress = SAUtils.createSpinnerProgress(LoginActivity.this, R.string.progress_login, false);
        progress.show();

        // Domain and company ID are read before the worker starts; the saved domain is what a
        // failure restores.
        String backup = Settings.getDomain(this);
        String companyId = Settings.getCompanyId(this);
        new Thread(() -> {
            final StatusCode status = Client.setDomain(this, hostName, companyId);
            if (status.isOK()) {
                mHandler.post(() -> {
                    progress.dismiss();
                    // login() reads the account and password fields again and shows its own
                    // progress dialog.
                    login();
                });
            } else {
                mHandler.post(() -> {
                    Settings.setDomain(this, backup);
                    progress.dismiss();
                    String message = status.getMessage(this);
                    // Statuses not listed here keep the generic text from status.getMessage.
                    if (status == HttpStatusCode.BAD_REQUEST) {
                        message = getString(R.string.msg_company_id_invalid);
                    } else if (status == HttpStatusCode.NOT_FOUND) {
                        message = getString(R.string.msg_application_path_invalid);
                    } else if (status == ExceptionStatus.HTTP_HOST_CONNECT_EXCEPTION) {
                        message = getString(R.string.msg_http_host_connection_exception);
                    } else if (status == ExceptionStatus.UNKNOWN_HOST_EXCEPTION) {
                        message = getString(R.string.msg_unknown_host);
                    }
                    Utils.createDialog(this, R.string.dialog_title_error, message, null).show();
                });
            }
        }).start();
    }
}
