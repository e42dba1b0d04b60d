/*
 * Runs the settings screen: it builds the preference list from XML and keeps each entry's summary
 * showing the label for its stored value. The options menu adds logout, data reset and a debug
 * dump. onCreate applies the theme and builds value-to-label maps from paired resource arrays.
 * onResume calls init to load the summaries and enabled states, then registers the change
 * listener, and onPause unregisters it. onSharedPreferenceChanged picks a branch by key to refresh
 * one summary, and a theme change restarts the screen. The reset chains two confirmations,
 * device-info deletion and a logout task, then wipes settings and the database and opens the
 * initial setup screen.
 */
package jp.co.cyreza.smartattack.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.api.DeleteDeviceInfoAsyncTask;
import jp.co.cyreza.smartattack.android.net.api.PostLogoutTask;

/**
 * 設定画面
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** タイムアウト選択value */
    private Map<String, String> mTimeoutValue;
    /** 保存先選択value */
    private Map<String, String> mStoreValue;
    /** 現場の状態の編集value */
    private Map<String, String> mEditStatusValue;
    /**
     * Like the maps above, each of these maps a stored list value to the label shown as its
     * summary. They are built once in onCreate and only read afterwards.
     */
    private Map<String, String> mEditStatusReportedValue;
    private Map<String, String> mMd5CheckValue;
    private Map<String, String> mThemeValue;
    private Map<String, String> mPhotoRotationValue;
    private Map<String, String> mTaskGetRangeValue;
    private Map<String, String> mDateFormatValue;
    private Map<String, String> mDbLocationValue;
    private Map<String, String> mMapTypeValue;
    private Map<String, String> mEnableItemNameSearchValue;
    private Map<String, String> mEnableReportAutoSaveValue;
    private Map<String, String> mEnableViewPostReportValue;
    private Map<String, String> mEnablePlaceTaskStatusValue;

    /** 企業名 */
    private EditTextPreference mCompany;
    /** ドメイン */
    private EditTextPreference mHost;
    /** スマートアタックアプリケーションパス */
    private EditTextPreference mApplicationPath;
    /** アカウント */
    private EditTextPreference mAccount;
    /** タイムアウト設定 */
    private ListPreference mTimeout;
    /** 保存先設定 */
    private ListPreference mStore;
    /** 現場の状態の編集 */
    private ListPreference mEditStatus;
    /**
     * Like the fields above, these are looked up again in init on every resume.
     * onSharedPreferenceChanged uses them, and it can only run after init has filled them, because
     * the listener is registered after init.
     */
    private ListPreference mEditStatusReported;
    private ListPreference mMd5Check;
    private ListPreference mTheme;
    private ListPreference mPhotoRotation;
    private ListPreference mTaskGetRange;
    private ListPreference mDateFormat;
    private ListPreference mScheme;
    private ListPreference mMapType;
    private ListPreference mEnableItemNameSearch;
    private ListPreference mEnableReportAutoSave;
    private ListPreference mEnableViewPostReport;
    private ListPreference mEnablePlaceTaskStatus;

    /** ログ用：画面名定数 */
    private static final String CLIENT_LOG_SCREEN_NAME = "設定";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate so the inflated views use it. The theme
        // branch of onSharedPreferenceChanged relies on this by restarting the activity.
        setTheme(Settings.getTheme(this));

        super.onCreate(savedInstanceState);
        // The keys in this XML must match the R.string keys that init and
        // onSharedPreferenceChanged look up, or findPreference returns null.
        addPreferencesFromResource(R.xml.settings);

        // タイムアウト選択value
        mTimeoutValue = createListValues(R.array.settings_timeout, R.array.settings_timeout_prompt);
        // 保存先
        mStoreValue = createListValues(R.array.settings_store, R.array.settings_store_prompt);
        // 現場の状態の編集
        mEditStatusValue = createListValues(R.array.report_editing_status, R.array.report_editing_status_prompt);
        mEditStatusReportedValue = createListValues(R.array.report_editing_status_reported, R.array.report_editing_status_reported_prompt);
        mMd5CheckValue = createListValues(R.array.settings_md5_check, R.array.settings_md5_check_prompt);
        mThemeValue = createListValues(R.array.settings_theme, R.array.settings_theme_prompt);
        mPhotoRotationValue = createListValues(R.array.settings_photo_rotation, R.array.settings_photo_rotation_prompt);
        mTaskGetRangeValue = createListValues(R.array.check_get_task_only,R.array.check_get_task_only_prompt);
        mDateFormatValue = createListValues(R.array.settings_date_format,R.array.settings_date_format_prompt);
        // Map type uses its own builder, which keeps the "webView" label only while a custom map
        // URL is configured.
        mMapTypeValue = createMapListValue(R.array.settings_map_type,R.array.map_type_prompt);
        mEnableItemNameSearchValue = createListValues(R.array.enable_item_name_search,R.array.enable_item_name_search_prompt);
        mEnableReportAutoSaveValue = createListValues(R.array.enable_report_auto_save,R.array.enable_report_auto_save_prompt);
        mEnableViewPostReportValue = createListValues(R.array.enable_view_post_report,R.array.enable_view_post_report_prompt);
        mEnablePlaceTaskStatusValue = createListValues((R.array.enable_place_task_status),R.array.enable_place_task_status_prompt);

        // ライセンス画面を起動
        findPreference(getString(R.string.key_settings_license)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    // Returning true marks the click as handled.
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(SettingsActivity.this, SALicenseActivity.class);
                        startActivity(intent);
                        return true;
                    }
        });

    }

    /**
     * List値の作成
     * リソースに保存されている文字列を配列にして、Map(value,prompt)に格納
     * @param valueId 値
     * @param promptId メッセージ
     * @return Map<String,String> List値
     */
    private Map<String,String> createListValues(int valueId, int promptId){
        // Pairs the two arrays by index, so the prompt array must be at least as long as the value
        // array. For example, values {"a","b"} with prompts {"A","B"} gives {a=A, b=B}. If a value
        // repeats, the later prompt overwrites the earlier one.
        Map<String,String> map = new HashMap<String,String>();
        String[] values = getResources().getStringArray(valueId);
        String[] prompts = getResources().getStringArray(promptId);
        for(int i = 0; i< values.length; i++){
            map.put(values[i], prompts[i]);
        }
        return map;
    }

    /**
     * Same index pairing as createListValues, except that the "webView" value is skipped when
     * Settings reports an empty custom map URL. In that case its summary label is missing from the
     * map.
     */
    private Map<String,String> createMapListValue(int valueId,int promptId){
        Map<String,String> map = new HashMap<String,String>();
        String[] values = getResources().getStringArray(valueId);
        String[] prompts = getResources().getStringArray(promptId);
        for(int i = 0; i< values.length;i++){
            if("webView".equals(values[i])){
                if(!Settings.getCustomMapUrl(this).isEmpty()){
                    map.put(values[i], prompts[i]);
                }
            }else{
                map.put(values[i], prompts[i]);
            }
        }
        return map;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 画面表示ログ送信
        ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");

        // init runs before the listener is registered. Writes made during init, such as setValue
        // or the map type reset, therefore do not come back through onSharedPreferenceChanged.
        init(); // 初期化
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this); // 変更を受け取るリスナーの登録
    }

    /**
     * 初期化処理
     */
    private void init() {
        // All reads in init use the screen's own SharedPreferences, the same store the change
        // listener watches.
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();

        // 企業名
        mCompany = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.key_settings_company));
        // Text preferences simply show their raw stored string, and the summary is empty when
        // nothing is stored.
        mCompany.setSummary(preferences.getString(getString(R.string.key_settings_company), ""));

        // ドメイン
        mHost = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.key_settings_domain));
        mHost.setSummary(preferences.getString(getString(R.string.key_settings_domain), ""));

        // スマートアタックアプリケーションパス
        mApplicationPath = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.key_settings_sa_path));
        // The path summary goes through getDispApplicationPath, so any leading slash is not shown.
        mApplicationPath.setSummary(getDispApplicationPath(preferences));

        // アカウント
        mAccount = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.key_settings_account));
        mAccount.setSummary(preferences.getString(getString(R.string.key_settings_account), ""));

        // タイムアウト
        mTimeout = initListPref(preferences, R.string.key_settings_timeout, mTimeoutValue);
        // サーバー設定が取得できている場合は変更不可とする
        mTimeout.setEnabled(!Settings.isLionMode(this) || Settings.getServerSettingsTimeout(this) == null);
        // 保存先
        mStore = initListPref(preferences, R.string.key_settings_store, mStoreValue);
        // 現場の状態の編集
        mEditStatus = initListPref(preferences, R.string.key_settings_report_editing_status, mEditStatusValue);

        // The reported-status choice is editable only while the editing-status visualization
        // setting is on. The edit-status branch of onSharedPreferenceChanged checks this again.
        mEditStatusReported = initListPref(preferences, R.string.key_settings_report_editing_status_reported, mEditStatusReportedValue);
        mEditStatusReported.setEnabled(Settings.getEditingStatusVisualize(this));

        mMd5Check = initListPref(preferences, R.string.key_settings_md5_check, mMd5CheckValue);
        mTheme = initListPref(preferences, R.string.key_settings_theme, mThemeValue);
        // The remaining list preferences go through initListPref, which fills the value and
        // summary only when a non-empty value is stored.
        mPhotoRotation = initListPref(preferences, R.string.key_settings_photo_rotation, mPhotoRotationValue);

        mTaskGetRange = initListPref(preferences,R.string.key_settings_get_task_only,mTaskGetRangeValue);
        mDateFormat = initListPref(preferences,R.string.key_settings_date_format,mDateFormatValue);


        // タスクデータの削除設定が有効の場合は選択できないようにする
        mTaskGetRange.setEnabled(!Settings.getDataDelete(this));

        // Map type uses initListPrefMap, which may rewrite the stored value and trim the choices.
        mMapType = initListPrefMap(preferences,R.string.key_settings_map_type,mMapTypeValue);
        // Without a map key, whether null or empty, the map type cannot be changed.
        mMapType.setEnabled(!TextUtils.isEmpty(Settings.getMapKey(this)));

        mEnableItemNameSearch = initListPref(preferences,R.string.key_settings_enable_item_name_search,mEnableItemNameSearchValue);

        mEnableReportAutoSave = initListPref(preferences,R.string.key_settings_enable_report_auto_save,mEnableReportAutoSaveValue);

        mEnableViewPostReport = initListPref(preferences,R.string.key_settings_enable_view_post_report,mEnableViewPostReportValue);

        mEnablePlaceTaskStatus = initListPref(preferences,R.string.key_settings_enable_place_task_status,mEnablePlaceTaskStatusValue);
    }

    /**
     * ListPreferenceを初期化する
     * @param sp 選択されたプリファレンス
     * @param keyId キーID
     * @param values プリファレンスの値
     * @return ListPreference リストプリファレンス
     */
    private ListPreference initListPref(SharedPreferences sp, int keyId, Map<String,String> values){
        // Every key passed in must name a ListPreference in the XML, or the cast throws
        // ClassCastException.
        ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(getString(keyId));
        // サーバー設定が取得できている場合は固定値で表示とする
        boolean isLionAndHasServerSettings = keyId == R.string.key_settings_timeout && Settings.isLionMode(this) && Settings.getServerSettingsTimeout(this) != null;
        // This branch applies only to the timeout key. In Lion mode with a server timeout, the
        // server value is shown in place of the stored one and the entry is locked.
        if (isLionAndHasServerSettings) {
            // The timeout is read again and unboxed; it was just checked for null in the
            // condition.
            long serverTimeout = Settings.getServerSettingsTimeout(this);
            // A label is found only if one of the list's values is exactly this number written as
            // a string.
            String label = values.get(String.valueOf(serverTimeout));
            // When no label matches, it shows the integer quotient by 60000 plus a unit suffix.
            // For example, 300000 gives "5" and 90000 gives "1", because the remainder is dropped.
            listPref.setSummary(label != null ? label : (serverTimeout / 60000) + "\u5206");
            listPref.setEnabled(false);
        } else {
            // サマリーにデータをセット
            String value = sp.getString(getString(keyId), "");
            // An empty stored value leaves the XML default value and summary as they are.
            if (value.length() > 0) {
                listPref.setValue(value);
                // A stored value that is missing from the map gives a null summary.
                listPref.setSummary(values.get(value));
            }
        }
        return listPref;
    }

    private ListPreference initListPrefMap(SharedPreferences sp,int keyId,Map<String,String> values){
        ListPreference listPref= (ListPreference) getPreferenceScreen().findPreference(getString(keyId));
        String value = sp.getString(getString(keyId),"");
        // The custom map URL is read straight from preferences, with an empty string when none is
        // stored.
        String url = sp.getString(getString(R.string.key_settings_custom_map_url),"");

        // With no custom URL, the "webView" choice is unavailable: a stored "webView" is replaced
        // by "mapbox" both here and in Settings, and the choice is removed from the dialog.
        if(url.isEmpty()){
            // web_viewなら初期設定をmapboxにする
            if("webView".equals(value)){
                value = "mapbox";
                Settings.setMapType(this, "mapbox");
            }

            // web_viewの設定は選べないようにする
            List<CharSequence> entries = new ArrayList<CharSequence>();
            List<CharSequence> entryValues = new ArrayList<CharSequence>();

            // The entries and entryValues arrays are parallel, so both are filtered at the same
            // index. For example, values {"mapbox","webView"} become {"mapbox"}, and the matching
            // entry label is dropped too.
            for(int i=0;i<listPref.getEntryValues().length;i++){
                final CharSequence _entryValue = listPref.getEntryValues()[i];
                final CharSequence _entry = listPref.getEntries()[i];

                // web_view以外の場合に設定を保持する
                if(!_entryValue.toString().equals("webView")){
                    entryValues.add(_entryValue);
                    entries.add(_entry);
                }
            }
            // Running this again on arrays that are already filtered changes nothing, so calling
            // init on every resume is harmless.
            listPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
            listPref.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        }

        // When a custom URL exists, the stored value, including "webView", is applied unchanged.
        if (value.length() > 0) {
            listPref.setValue(value);
            listPref.setSummary(values.get(value));
        }
        return listPref;
    }

    @Override
    public void onPause() {
        // This pairs with the registration in onResume, so no summary updates run while the screen
        // is paused.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences,
            String key) {
        // A null key carries no single setting to refresh, so nothing is updated.
        if (key == null) {
            return;
        }
        // Only one branch runs per change. Keys that match no branch are ignored.
        if (key.equals(getString(R.string.key_settings_company))) {
            mCompany.setSummary(preferences.getString(key, ""));
        } else if (key.equals(getString(R.string.key_settings_domain))) {
            mHost.setSummary(preferences.getString(key, ""));
        } else if (key.equals(getString(R.string.key_settings_sa_path))) {
            mApplicationPath.setSummary(getDispApplicationPath(preferences));
        } else if (key.equals(getString(R.string.key_settings_account))) {
            mAccount.setSummary(preferences.getString(key, ""));
        } else if (key.equals(getString(R.string.key_settings_timeout))) {
            setListPref(mTimeout, mTimeoutValue, preferences, key);
        } else if (key.equals(getString(R.string.key_settings_store))) {
            setListPref(mStore, mStoreValue, preferences, key);
        } else if (key.equals(getString(R.string.key_settings_report_editing_status))) {
            setListPref(mEditStatus, mEditStatusValue, preferences, key);
            // Turning the visualization setting on or off immediately enables or disables the
            // reported-status choice.
            mEditStatusReported.setEnabled(Settings.getEditingStatusVisualize(this));
        } else if (key.equals(getString(R.string.key_settings_report_editing_status_reported))) {
            setListPref(mEditStatusReported, mEditStatusReportedValue, preferences, key);
        } else if (key.equals(getString(R.string.key_settings_md5_check))) {
            setListPref(mMd5Check, mMd5CheckValue, preferences, key);
        } else if (key.equals(getString(R.string.key_settings_theme))){
            // The new theme only takes effect through setTheme in onCreate, so the screen is
            // relaunched.
            setListPref(mTheme,mThemeValue, preferences,key);
            // 画面遷移で設定画面をもう一度開く
            Intent intent  = new Intent(this,this.getClass());
            // The original intent action is kept so the relaunched screen still hides logout when
            // it was opened from the login transition.
            intent.setAction(getIntent().getAction());
            startActivity(intent);
            // finish removes the instance with the old theme, so Back does not return to it.
            finish();
        } else if (key.equals(getString(R.string.key_settings_photo_rotation))) {
            setListPref(mPhotoRotation, mPhotoRotationValue, preferences, key);
        } else if (key.equals(getString(R.string.key_settings_get_task_only))) {
            setListPref(mTaskGetRange,mTaskGetRangeValue,preferences,key);
        } else if (key.equals(getString(R.string.key_settings_date_format))) {
            setListPref(mDateFormat,mDateFormatValue,preferences,key);
        } else if (key.equals(getString(R.string.key_settings_map_type))) {
            setListPref(mMapType,mMapTypeValue,preferences,key);
        } else if(key.equals(getString(R.string.key_settings_enable_item_name_search))){
            setListPref(mEnableItemNameSearch,mEnableItemNameSearchValue,preferences,key);
        } else if(key.equals(getString(R.string.key_settings_enable_report_auto_save))){
            setListPref(mEnableReportAutoSave,mEnableReportAutoSaveValue,preferences,key);
        } else if(key.equals(getString(R.string.key_settings_enable_view_post_report))){
            setListPref(mEnableViewPostReport,mEnableViewPostReportValue,preferences,key);
        } else if(key.equals(getString(R.string.key_settings_enable_place_task_status))){
            setListPref(mEnablePlaceTaskStatus,mEnablePlaceTaskStatusValue,preferences,key);
        }
    }

    /**
     * リストプリファレンス値とデータを対応付けてセットする
     * @param listPref リストプリファレンス
     * @param Values リストに設定する値。Mapで保持している
     * @param preferences 選択したプリファレンス
     * @param key　キー
     */
    private void setListPref(ListPreference listPref, Map<String,String> Values,SharedPreferences preferences, String key){
        // An empty stored value leaves the current summary in place. A value with no label in the
        // map sets a null summary.
        String value = preferences.getString(key, "");
        if(value.length()>0){
            listPref.setSummary(Values.get(value));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** 1回だけinvalidateさせるためのフラグ */
    private boolean oneTimeFlag = true;

    /**
     * On Honeycomb or later, the first Menu key press forces onPrepareOptionsMenu to run again, so
     * logout visibility reflects the current account summary. The flag belongs to this instance,
     * so later presses skip the invalidate.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 1回だけMenuキーがタップされたときにオプションメニューをinvalidateさせる
        if (Utils.laterThanHoneycomb() && oneTimeFlag && keyCode == KeyEvent.KEYCODE_MENU) {
            invalidateOptionsMenu();
            oneTimeFlag = false;
        }

        // The key event is always passed on, whether or not the menu was invalidated.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // アカウントのサマリーから読む
        String account = null;
        // The account is read from the summary, which init and the listener keep equal to the
        // stored value, rather than from preferences.
        if (mAccount.getSummary() != null) {
            account = mAccount.getSummary().toString();
        }

        boolean isTransitionLoginIntent =
                getIntent().getAction() != null
                        && getIntent().getAction().equals("jp.co.cyreza.smartattack.android.intent.action.TRANSTION_LOGIN");

        // Logout is hidden when the screen was opened with the login-transition action or when no
        // account is shown. Both null and empty count as no account.
        if (isTransitionLoginIntent || account == null || account.isEmpty()) {
            // ログアウトを隠す
            menu.findItem(R.id.menu_settings_logout).setVisible(false);
        } else {
            menu.findItem(R.id.menu_settings_logout).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings_logout:
            // ログアウト ボタン押下時の処理
            ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "ログアウト", "");
            // Logout is handed entirely to Client.logout, and this screen stays open.
            Client.logout(this);
            return true;
        case R.id.menu_settings_manage_data:
            // データ管理ボタン押下時の処理
            new AlertDialog.Builder(this).setTitle(R.string.menu_item_name_manage_data)
                    .setItems(R.array.manage_data, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Only the first dialog item starts the reset; any other choice just
                            // closes the dialog.
                            if (which == 0) {
                                ClientLog.i(SettingsActivity.this, CLIENT_LOG_SCREEN_NAME, "データ管理ボタン押下", "");
                                clear();   // データ管理ボタン押下処理（初期化）処理呼び出し
                            }
                        }
                    }).show();
            return true;

        case R.id.setting_activity_menu_debug:
            // デバッグ用データベースダンプ出力処理
            DbAdapter dbAdapter = ((SAApplication) getApplication()).getDbAdapter();
            // The database dump runs first. An IOException from it skips the preferences dump, is
            // only printed, and the item still counts as handled.
            try {
                dbAdapter.DebugOutDatabase();
                // SharedPreferenceリストをInfoログ出力
                Utils.DebugOutSharedPrefs(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        default:
            // Unmatched items fall through to onOptionsItemSelected.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * データ管理ボタン押下処理（データ初期化）
     */
    private void clear() {
        // 初期化確認１
        SAUtils.showConfirmDelete(SettingsActivity.this, R.string.dialog_title_clear,
                R.string.confirm_clear_settings, new DialogInterface.OnClickListener() {

                    // Each listener passed to SAUtils.showConfirmDelete runs the next step, so the
                    // reset needs two confirmations in a row.
                    public void onClick(DialogInterface dialog, int which) {
                        // 初期化確認２
                        SAUtils.showConfirmDelete(SettingsActivity.this, R.string.dialog_title_clear,
                                R.string.reconfirm_clear_settings, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        // デバイス情報を削除する
                                        final String token = Settings.getNotificationToken(SettingsActivity.this);
                                        // The notification token was read before this point, ahead
                                        // of Settings.clear further down the chain, which wipes
                                        // stored values. This listener continues the chain
                                        // whatever resultCode the deletion returns.
                                        DeleteDeviceInfoAsyncTask.OnDeleteDeviceInfoFinishedListener listener = new DeleteDeviceInfoAsyncTask.OnDeleteDeviceInfoFinishedListener() {

                                            @Override
                                            public void onFinished(StatusCode resultCode) {
                                                ClientLog.i(SettingsActivity.this, CLIENT_LOG_SCREEN_NAME, "初期化","");

                                                // ログアウト処理
                                                new PostLogoutTask(SettingsActivity.this,
                                                        new PostLogoutTask.OnEventListener() {

                                                            // The logout result is ignored here and in onFails,
                                                            // and the reset lives in onPostExceute.
                                                            public void onSuccess() {
                                                                //do nothing
                                                            }

                                                            public void onFails(StatusCode resultCode) {
                                                                //do nothing
                                                            }

                                                            @Override
                                                            public void onPreExceute() {
                                                            }

                                                            @Override
                                                            public void onPostExceute() {
                                                                // The order matters: settings are cleared first,
                                                                // then the database is re-initialised. The date is
                                                                // saved only after the clear, so it is not wiped.
                                                                Settings.clear(SettingsActivity.this);
                                                                SAApplication application = (SAApplication) getApplication();
                                                                DbAdapter dbAdapter = application.getDbAdapter();
                                                                dbAdapter.init();

                                                                Settings.setDate(SettingsActivity.this, System.currentTimeMillis());
                                                                // トークンなどの値をクリアしたので画面を再表示させる
                                                                SettingsActivity.this.init();
                                                                // アプリ初回起動時の設定画面に遷移
                                                                Intent intent = new Intent(SettingsActivity.this, InitSettingsActivity.class);
                                                                // The user goes to the initial settings screen, and
                                                                // finish keeps Back from returning to a screen that
                                                                // has been reset.
                                                                startActivity(intent);
                                                                finish();
                                                            }

                                                        }).execute();

                                            }
                                        };
                                        // The chain starts here: deleting device info leads to
                                        // logout, which leads to the local wipe.
                                        new DeleteDeviceInfoAsyncTask(SettingsActivity.this, token, listener).execute();
                                    }
                                });
                    }
                });
    }

    /**
     * スマートアタックのパスを画面に表示用に編集する
     * @param preferences 設定情報
     * @return 編集したパス
     */
    private String getDispApplicationPath(SharedPreferences preferences) {
        // Settings gives the default path while none is stored, as the server calls use it
        String path = Settings.getSAPath(this);
        // A StringBuilder is used so the leading character can be removed in place.
        StringBuilder pathStr = new StringBuilder(path);
        // 先頭にスラッシュがある場合、取り除く
        if (pathStr.length() != 0 && pathStr.charAt(0) == '/') {
            // Only one leading slash is removed: "/sa/app" becomes "sa/app", and "//x" becomes
            // "/x".
            pathStr.deleteCharAt(0);
        }
        return pathStr.toString();
    }

}
