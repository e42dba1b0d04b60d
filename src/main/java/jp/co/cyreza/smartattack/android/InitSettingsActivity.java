/*
 * Collects the company ID, host and application path on first setup, saves them to Settings and
 * checks them with the server on a background thread before opening the login screen. onCreate
 * gives each field a length, alphanumeric and single-line filter, and afterTextChanged keeps the
 * button off until company ID and host are both filled in. onClick saves the values first, calls
 * Client.setDomain off the main thread and posts the outcome back through mHandler. On success the
 * login screen opens; on failure an error dialog appears and the saved values are cleared.
 * onResume closes the screen whenever a company ID is already stored.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;
import jp.co.cyreza.smartattack.android.report.FilterUtils;

public class InitSettingsActivity extends Activity implements View.OnClickListener, TextWatcher {

    /**
     * Screen name passed to both ClientLog.i calls in this class.
     */
    private static final String CLIENT_LOG_SCREEN_NAME = "初期設定";

    /**
     * Placeholder hints for the three fields; HINT_APPLICATION_PATH is also the path used when
     * that field is left empty.
     */
    private final String HINT_COMPANY_ID = "a1b2c3d4";
    private final String HINT_HOST = "host00.example";
    private final String HINT_APPLICATION_PATH = "SmartAttack";

    private EditText mCompanyId;
    private EditText mHost;
    private EditText mApplicationPath;
    private Button mSetting;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_settings_activity);

        mCompanyId = (EditText) findViewById(R.id.init_settings_company_id);
        mCompanyId.setHint(HINT_COMPANY_ID);
        mCompanyId.addTextChangedListener(this);
        // Limits: company ID 16 characters, host 64, application path 32, each also restricted to
        // alphanumeric single-line input by setFilter.
        setFilter(mCompanyId, 16);
        mHost = (EditText) findViewById(R.id.init_settings_host);
        mHost.setHint(HINT_HOST);
        mHost.addTextChangedListener(this);
        setFilter(mHost, 64);
        // The application path gets no text watcher because it is optional and does not affect
        // whether the button is enabled.
        mApplicationPath = (EditText) findViewById(R.id.init_settings_application_path);
        mApplicationPath.setHint(HINT_APPLICATION_PATH);
        setFilter(mApplicationPath, 32);

        mSetting = (Button) findViewById(R.id.init_settings_btn);
        mSetting.setOnClickListener(this);
        // Disabled at start because both required fields start empty; afterTextChanged turns it
        // on.
        mSetting.setEnabled(false);

        // Created on the main thread, so runnables posted from the worker thread in onClick run
        // where views and dialogs may be touched.
        mHandler = new Handler();
    }

    /**
     * Builds the filter array in order: length cap, alphanumeric, single line; setFilters replaces
     * any filters the layout had set.
     */
    private void setFilter(EditText editText, int length) {
        List<InputFilter> filterList = new ArrayList<InputFilter>();
        filterList.add(new InputFilter.LengthFilter(length));
        filterList.add(FilterUtils.FILTER_ALPHANUMERIC);
        filterList.add(FilterUtils.FILTER_SINGLE_LINE);
        editText.setFilters(filterList.toArray(new InputFilter[filterList.size()]));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 操作ログ
        ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");

        // 設定済みなら終了
        if (!TextUtils.isEmpty(Settings.getCompanyId(this))) {
            // A stored company ID means setup is already done, so the screen closes instead of
            // asking again.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.init_settings_btn:
            // 操作ログ
            ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "設定ボタン押下", "");

            final String host = mHost.getText().toString().trim();
            final String companyId = mCompanyId.getText().toString().trim();
            String applicationPath = mApplicationPath.getText().toString().trim();
            // An empty path falls back to the hint, and a leading slash is added when saving, e.g.
            // empty -> "SmartAttack" -> "/SmartAttack".
            if (TextUtils.isEmpty(applicationPath)) {
                applicationPath = HINT_APPLICATION_PATH;
            }

            // 設定保存
            Settings.setDomain(this, host);
            // Values are written before the server check and cleared again below if the check
            // fails.
            Settings.setSAPath(this, "/" + applicationPath);
            Settings.setCompanyId(this, companyId);

            // ダイアログ
            final ProgressDialog progress = SAUtils.createSpinnerProgress(this, R.string.progress_init_settings, true);
            progress.show();

            // 実行
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Network call on the worker thread; isOK on the returned status picks the
                    // success or error branch.
                    final StatusCode clientStatus = Client.setDomain(InitSettingsActivity.this, host, companyId);
                    if (clientStatus.isOK()) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // ダイアログ終了
                                progress.dismiss();
                                // ログイン画面へ遷移
                                Intent intent = new Intent("jp.co.cyreza.smartattack.android.intent.action.LOGIN")
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                                // Closing this screen keeps Back on the login screen from
                                // returning to setup.
                                finish();
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // ダイアログ終了
                                progress.dismiss();
                                // エラーメッセージ
                                String message = clientStatus.getMessage(InitSettingsActivity.this);

                                // Statuses are compared by identity with known constants; a match
                                // replaces the generic message, e.g. BAD_REQUEST gives the invalid
                                // company ID text and NOT_FOUND the invalid application path text.
                                if (clientStatus == HttpStatusCode.BAD_REQUEST) {
                                    // 企業IDが正しくない場合は専用メッセージを表示
                                    message = getString(R.string.msg_company_id_invalid);
                                } else if (clientStatus == HttpStatusCode.NOT_FOUND) {
                                    // Webサービス名が正しくない場合は専用メッセージを表示
                                    message = getString(R.string.msg_application_path_invalid);
                                } else if (clientStatus == ExceptionStatus.HTTP_HOST_CONNECT_EXCEPTION) {
                                    // ホストへの接続に失敗した場合は専用メッセージを表示
                                    message = getString(R.string.msg_http_host_connection_exception);
                                } else if (clientStatus == ExceptionStatus.UNKNOWN_HOST_EXCEPTION) {
                                    // 入力されたホストが不正な場合は専用メッセージを表示
                                    message = getString(R.string.msg_unknown_host);
                                }

                                Utils.createDialog(InitSettingsActivity.this,
                                        R.string.dialog_title_error, message, null).show();
                            }
                        });
                        // 設定初期化
                        Settings.clearCompanyId(InitSettingsActivity.this);
                        // Clearing runs on the worker thread right after posting the dialog, so it
                        // may finish before the dialog shows; with no company ID stored, onResume
                        // will not close the screen and the user can retry.
                        Settings.clearDomain(InitSettingsActivity.this);
                        Settings.clearSAPath(InitSettingsActivity.this);
                        Settings.clearSession(InitSettingsActivity.this);
                    }
                }
            });
            thread.start();
            break;

        default:
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int after, int count) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // nothing to do
    }

    @Override
    public void afterTextChanged(Editable edit) {
        // Any change in a watched field rechecks both fields; the button is enabled only when
        // company ID and host are both non-empty.
        if (TextUtils.isEmpty(mCompanyId.getText().toString())
                || TextUtils.isEmpty(mHost.getText().toString())) {
            mSetting.setEnabled(false);
        } else {
            mSetting.setEnabled(true);
        }
    }
}
