/*
 * Wraps the app's default SharedPreferences behind static getters and setters, using string
 * resource ids as preference keys and filling in a default when a key is missing. init writes a
 * default for each listed setting only when its key is absent. That lets clear() and first start
 * rebuild a known state without overwriting values already set. The session id and its timestamp,
 * the local and server timeouts and the auto-logout flag together decide isExpired. The login
 * password is stored only after passing through the nested EncryptionUtil, whose AES key is kept
 * in the same preferences. The unique install id is the exception: it lives in a separate
 * preferences file.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.util.TimeFormatException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import jp.co.cyreza.smartattack.android.db.DbLocation;
import jp.co.cyreza.smartattack.android.net.Client;

/**
 * アプリ設定 主に SharedPreference からデータを取得する
 */
public final class Settings {
    /**
     * Rotation values in degrees. getPhotoRotation returns SETTINGS_PHOTO_ROTATION_DEFAULT when
     * the stored rotation text is empty. These fields are public and not final, so any code can
     * reassign them.
     */
    public static int SETTINGS_PHOTO_ROTATION_DEFAULT = 0;
    public static int SETTINGS_PHOTO_ROTATION_90_DEGREE = 90;
    public static int SETTINGS_PHOTO_ROTATION_180_DEGREE = 180;
    public static int SETTINGS_PHOTO_ROTATION_270_DEGREE = 270;

    // 一意のIDを保持するキャッシュ
    private static String UNIQUE_ID;

    // コンストラクタを禁止
    private Settings() {
    }

    // SharedPreference の取得
    private static SharedPreferences getSharedPreferences(final Context context) {
        // Default preferences for the app. Most accessors read and write here, so clear() wiping
        // this editor removes all of those keys at once.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref;
    }

    // Editor の取得
    private static SharedPreferences.Editor getEditor(final Context context) {
        // A new Editor per call. Methods that change several keys (setSessionId, clearSession,
        // clearDataUpdatedDate) hold one editor so their edits commit together.
        return getSharedPreferences(context).edit();
    }

    // 設定のキーを取得
    private static String getKey(final Context context, final int rId) {
        // Preference keys are string resources, so changing a resource's text changes the key and
        // leaves values stored under the old text unread. isLionMode and setLionMode also use this
        // to read R.string.mode_lion, which they treat as a value rather than a key.
        return context.getResources().getString(rId);
    }

    // 文字列を取得
    private static String getString(final Context context, final int rId, final String defValue) {
        final SharedPreferences pref = getSharedPreferences(context);
        // defValue is returned only when the key is absent; a stored empty string comes back as
        // "". SharedPreferences.getString throws ClassCastException if the key holds a non-string,
        // so keys written through setBoolean or setInt must not be read here.
        return pref.getString(getKey(context, rId), defValue);
    }

    // 文字列を取得
    private static String getString(final Context context, final int rId) {
        // Missing string keys read as "", which is why callers test length() == 0 instead of null.
        return getString(context, rId, "");
    }

    // 数値を取得
    private static long getLong(final Context context, final int rId) {
        final SharedPreferences pref = getSharedPreferences(context);
        // A missing long reads as 0; for the session time, isExpired treats 0 as expired.
        return pref.getLong(getKey(context, rId), 0);
    }

    private static boolean contains(final Context context, final int rId) {
        final SharedPreferences pref = getSharedPreferences(context);
        // Presence check used by the init* methods so a default is written only when the key is
        // absent, either the first time or after clear() removed it.
        return pref.contains(getKey(context, rId));
    }

    private static boolean getBoolean(final Context context, final int rId) {
        // Only for keys stored with setBoolean. Flags stored as "true"/"false" text must go
        // through getString and Boolean.parseBoolean instead.
        return getBoolean(context, rId, false);
    }

    private static boolean getBoolean(final Context context, final int rId,
            final boolean defaultValue) {
        final SharedPreferences pref = getSharedPreferences(context);
        return pref.getBoolean(getKey(context, rId), defaultValue);
    }

    private static void setBoolean(final Context context, final int rId, final boolean value) {
        String key = getKey(context, rId);
        // commit writes synchronously, so the value is persisted before the setter returns; its
        // boolean result is not checked.
        getEditor(context).putBoolean(key, value).commit();
        log(key, value);
    }

    private static int getInt(final Context context, final int rId, final int defaultValue) {
        final SharedPreferences pref = getSharedPreferences(context);
        // Used for the port settings, which are stored as ints; defaultValue covers a missing or
        // cleared key.
        return pref.getInt(getKey(context, rId), defaultValue);
    }

    private static void setInt(final Context context, final int rId, final int value) {
        String key = getKey(context, rId);
        getEditor(context).putInt(key, value).commit();
        log(key, value);
    }

    /**
     * Lazily loads or creates one UUID and caches it in UNIQUE_ID. The method is synchronized so
     * two concurrent first calls cannot generate two different ids.
     */
    public static synchronized String getUniqueId(final Context context) {
        if (UNIQUE_ID == null) {
            // Kept in a separate private file rather than the default preferences, so clear() does
            // not touch it and the id survives a settings reset.
            SharedPreferences sharedPrefs = context.getSharedPreferences("pref_uuid", Context.MODE_PRIVATE);
            UNIQUE_ID = sharedPrefs.getString("uuid", null);
            // No stored id yet: a random UUID is generated and committed before it is returned.
            // Later calls, and later process starts, then read the same value.
            if (UNIQUE_ID == null) {
                UNIQUE_ID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("uuid", UNIQUE_ID);
                editor.commit();
            }
        }
        return UNIQUE_ID;
    }

    /**
     * 基準日を取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getDate(final Context context) {
        // "" until a date is stored; initialize() sets it to the current date.
        return getString(context, R.string.key_settings_date);
    }

    /**
     * 法人IDを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getCompanyId(final Context context) {
        // Empty until setCompanyId stores a value; isInitialized relies on that.
        return getString(context, R.string.key_settings_company);
    }

    /**
     * タイムアウト時間(ミリ秒)を取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static long getTimeout(final Context context) {
        // One day in milliseconds: 24*60*60*1000 = 86,400,000.
        final int dayMsec = 24 * 60 * 60 * 1000;
        final String timeout = getString(context, R.string.key_settings_timeout);

        // Both an empty value and "0" fall back to one day, so this getter never returns 0. Any
        // other text must parse as a long, or Long.parseLong throws NumberFormatException.
        if (timeout.length() == 0 || timeout.equals("0")) {
            return dayMsec;
        } else {
            return Long.parseLong(timeout);
        }
    }

    /**
     * タイムアウト時間を初期化
     */
    public static void initTimeout(final Context context) {
        if (!contains(context, R.string.key_settings_timeout)) {
            // The same 86,400,000 ms as dayMsec above, stored as text because the timeout is a
            // string preference.
            setString(context, R.string.key_settings_timeout, "86400000"); // 24時間
        }
    }

    /**
     * タイムアウト時間を設定
     */
    public static void setTimeout(final Context context, final Long timeout) {
        // A null timeout is stored as "", which getTimeout reads back as the one-day default.
        setString(context, R.string.key_settings_timeout, timeout != null ? String.valueOf(timeout) : "");
    }

    public static Long getServerSettingsTimeout(final Context context) {
        final String timeout = getString(context, R.string.key_settings_server_setting_timeout);

        // Empty means there is no server value, so isExpired keeps the local timeout. Unlike
        // getTimeout, "0" parses to 0 here, and isExpired treats that as no timeout.
        if (timeout.length() == 0) {
            return null;
        } else {
            return Long.parseLong(timeout);
        }
    }

    public static void setServerSettingsTimeout(final Context context, final Long timeout) {
        setString(context, R.string.key_settings_server_setting_timeout, timeout != null ? String.valueOf(timeout) : "");
    }

    private static void initServerSettingsTimeout(final Context context) {
        if (!contains(context, R.string.key_settings_server_setting_timeout)) {
            // Writes an empty string rather than leaving the key absent, so
            // getServerSettingsTimeout returns null after init.
            setString(context, R.string.key_settings_server_setting_timeout, "");
        }
    }

    /**
     * サーバードメインを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getDomain(final Context context) {
        // No init method writes the domain, so it reads "" until setDomain is called and again
        // after clear().
        return getString(context, R.string.key_settings_domain);
    }

    /**
     * インターネットスキームを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static Client.HttpScheme getScheme(final Context context) {
        // Falls back to the SSL scheme's text when the key is missing; the stored text is mapped
        // back through Client.HttpScheme.getInstance.
        return Client.HttpScheme.getInstance(getString(context, R.string.key_settings_scheme, Client.HttpScheme.SSL.getScheme()));
    }

    /**
     * インターネットスキームを設定
     */
    public static void setScheme(final Context context, final Client.HttpScheme scheme) {
        // Stores the scheme's text form, the same form getScheme passes to getInstance.
        setString(context, R.string.key_settings_scheme, scheme.getScheme());
    }

    private static void initScheme(final Context context) {
        if (!contains(context, R.string.key_settings_scheme)) {
            // The default scheme is SSL, matching the read default in getScheme.
            setString(context, R.string.key_settings_scheme, Client.HttpScheme.SSL.getScheme());
        }
    }

    /**
     * 保管月数を取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static int getStoreMonth(final Context context) {
        final String month = getString(context, R.string.key_settings_store);

        // Returns -1 for an empty value, and -1 is also the default initStoreMonth writes. Any
        // other text must be an integer, or parseInt throws.
        if (month.length() == 0) {
            return -1;
        } else {
            return Integer.parseInt(month);
        }
    }

    private static void initStoreMonth(final Context context) {
        if (!contains(context, R.string.key_settings_store)) {
            setString(context, R.string.key_settings_store, "-1");
        }
    }

    /**
     * セッションIDを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getSessionId(final Context context) {
        return getString(context, R.string.key_settings_session);
    }

    /**
     * セッション時刻を取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static long getSessionTime(final Context context) {
        // Millisecond timestamp written by setSessionId; it is 0 after clearSession or before any
        // login.
        return getLong(context, R.string.key_settings_session_time);
    }

    /**
     * アプリバージョンを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getVersion(final Context context) {
        // Empty after clearVersion or when never set.
        return Settings.getString(context, R.string.key_settings_version);
    }

    /**
     * ログインアカウントを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getAccount(final Context context) {
        return Settings.getString(context, R.string.key_settings_account);
    }

    /**
     * ログインユーザーIDを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getUserID(final Context context) {
        return Settings.getString(context, R.string.key_settings_user_id);
    }

    /**
     * ログインユーザーのパスワードを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getUserPassword(final Context context) {
        final String encrypted = Settings.getString(context, R.string.key_settings_user_password);
        // decrypt returns null for an empty stored value, so after clearSession this returns null,
        // not "".
        return new EncryptionUtil(context).decrypt(encrypted);
    }

    /**
     * 新規タスク状態を取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static String getNewTask(final Context context) {
        // Empty after clearNewTask, which initialize() calls.
        return Settings.getString(context, R.string.key_settings_new_task);
    }

    /**
     * ログインセッションが満了を確認
     *
     * @param context アプリケーションコンテキスト
     */
    public static boolean isExpired(final Context context) {
        // A user who is not logged in counts as expired whatever the timeouts say.
        if (!isLogged(context)) { // ログインしていない
            return true;
        }

        final long base = getSessionTime(context);
        // A zero base means no session time was recorded (missing key or clearSession), so the
        // session counts as expired.
        if (base == 0) {
            return true;
        }

        // The local timeout is never 0 here, because getTimeout maps empty and "0" to one day.
        long timeout = getTimeout(context);
        // リオン仕様モードの場合、サーバ上の設定値を優先
        if (Settings.isLionMode(context)) {
            // In Lion mode a stored server timeout replaces the local one. A server value of 0
            // disables expiry.
            final Long serverSettingsTimeout = Settings.getServerSettingsTimeout(context);
            if (serverSettingsTimeout != null) {
                timeout = serverSettingsTimeout;
            }
        }
        // 自動ログアウトしない設定の場合はタイムアウト無し
        if (!isAutoLogout(context)) {
            timeout = 0;
        }
        // タイムアウト無しの場合は常にOK
        if (timeout == 0) {
            // With no timeout, a logged-in session that has a recorded time never expires.
            return false;
        }

        // The session expires only once now is strictly past base + timeout. Example: with base
        // 1,000,000 and timeout 86,400,000, the session is still valid at now = 87,400,000 and
        // expired at 87,400,001.
        return !(System.currentTimeMillis() <= base + timeout);
    }

    /**
     * ログインしているかどうか
     *
     * @param context アプリケーションコンテキスト
     */
    public static boolean isLogged(final Context context) {
        final String sessionId = getSessionId(context);
        // The session id is "" when never set and after clearSession writes "".
        return sessionId.length() != 0;
    }

    /**
     * 設定情報が初期化されているかどうか
     *
     * @param context アプリケーションコンテキスト
     */
    public static boolean isInitialized(final Context context) {
        final String companyId = getCompanyId(context);
        // init and clearCompanyId both write "", so after either the app reports itself as not
        // initialized.
        return companyId.length() != 0;
    }

    // 文字列を設定
    private static void setString(final Context context, final int rId, final CharSequence value) {
        String key = getKey(context, rId);
        // String.valueOf turns a null value into the text "null" rather than removing the key.
        getEditor(context).putString(key, String.valueOf(value)).commit();
        log(key, value);
    }

    /**
     * 基準日を設定
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付 yyyy/MM/dd
     */
    public static void setDate(final Context context, final String date) throws TimeFormatException {
        String parseText = date;

        // Eight characters are taken as yyyyMMdd and rewritten to yyyy/MM/dd; any other length is
        // stored as given. Only the length is checked, not whether the characters are digits.
        if (date.length() == 8) { // 半角数字のみの場合
            parseText = String.format("%s/%s/%s",
                    date.substring(0, 4), date.substring(4, 6), date.substring(6, 8));
        }

        Time parsedTime = new Time();
        // The parse result is unused; the call only validates. Time.parse throws
        // TimeFormatException on a malformed date, and because this runs before setString, a
        // rejected date is never stored.
        parsedTime.parse(parseText.replaceAll("/", ""));
        setString(context, R.string.key_settings_date, parseText);
    }

    /**
     * 基準日を設定
     *
     * @param context アプリケーションコンテキスト
     * @param millisec 時刻(ミリ秒)
     */
    public static void setDate(final Context context, final long millisec) {
        // The formatted text is 10 characters long, so the string overload skips the reformat
        // branch and only validates it.
        Settings.setDate(context, String.valueOf(DateFormat.format("yyyy/MM/dd", millisec)));
    }

    /**
     * 法人IDを設定
     *
     * @param context アプリケーションコンテキスト
     * @param companyId 法人ID
     */
    public static void setCompanyId(final Context context, final String companyId) {
        setString(context, R.string.key_settings_company, companyId);
    }

    /**
     * 法人IDをクリア
     *
     * @param context アプリケーションコンテキスト
     */
    public static void clearCompanyId(final Context context) {
        // Writes "" rather than removing the key, so isInitialized turns false while initCompanyId
        // still sees the key as present.
        setCompanyId(context, "");
    }

    private static void initCompanyId(final Context context) {
        if (!contains(context, R.string.key_settings_company)) {
            Settings.setCompanyId(context, "");
        }
    }

    /**
     * サーバードメインを設定
     *
     * @param context アプリケーションコンテキスト
     * @param domain ドメイン
     */
    public static void setDomain(final Context context, final String domain) {
        Settings.setString(context, R.string.key_settings_domain, domain);
    }

    /**
     * サーバードメインをクリア
     *
     * @param context アプリケーションコンテキスト
     */
    public static void clearDomain(final Context context) {
        // Writes "", so getDomain returns "" afterwards.
        setDomain(context, "");
    }

    /**
     * セッションIDを設定
     *
     * @param context アプリケーションコンテキスト
     */
    public static void setSessionId(final Context context, String sessionId) {
        SharedPreferences.Editor editor = getEditor(context);
        String key = getKey(context, R.string.key_settings_session);
        // The session id and its time share one editor and one commit, so the stored time always
        // belongs to the stored id. That time is the base isExpired measures from.
        editor.putString(key, sessionId);
        log(key, sessionId);

        key = getKey(context, R.string.key_settings_session_time);
        long time = System.currentTimeMillis();
        editor.putLong(key, time);
        log(key, time);
        editor.commit();
    }

    /**
     * セッションIDとアカウント情報を削除
     *
     * @param context アプリケーションコンテキスト
     */
    public static void clearSession(final Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        // Account, user id, session id and encrypted password are blanked and the session time
        // zeroed in one commit. After it, isLogged is false and isExpired is true. The encryption
        // key itself is left in place.
        editor.putString(getKey(context, R.string.key_settings_account), "");
        editor.putString(getKey(context, R.string.key_settings_user_id), "");
        editor.putString(getKey(context, R.string.key_settings_session), "");
        editor.putString(getKey(context, R.string.key_settings_user_password), "");
        editor.putLong(getKey(context, R.string.key_settings_session_time), 0);
        editor.commit();
        log("session deleted");
    }

    /**
     * アプリバージョンを設定
     *
     * @param context アプリケーションコンテキスト
     * @param version バージョン
     */
    public static void setVersion(final Context context, final String version) {
        Settings.setString(context, R.string.key_settings_version, version);
    }

    /**
     * アプリバージョンを削除
     *
     * @param context アプリケーションコンテキスト
     */
    public static void clearVersion(final Context context) {
        // Writes "", so getVersion returns "" afterwards.
        setVersion(context, "");
    }

    /**
     * ログイン用のアカウントを設定
     *
     * @param context アプリケーションコンテキスト
     * @param account アカウント
     */
    public static void setAccount(final Context context, final CharSequence account) {
        setString(context, R.string.key_settings_account, account);
    }

    public static void setUserId(final Context context, final CharSequence userId) {
        // Blanked together with the session by clearSession.
        setString(context, R.string.key_settings_user_id, userId);
    }

    /**
     * ログイン用のパスワードを設定
     *
     * @param context
     * @param password
     */
    public static void setUserPassword(final Context context, final CharSequence password) {
        // Only the Base64 ciphertext is stored. A null password throws NullPointerException at
        // toString before encrypt's own null check is reached.
        final String encrypted = new EncryptionUtil(context).encrypt(password.toString());
        setString(context, R.string.key_settings_user_password, encrypted);
    }

    /**
     * 自動ログアウト設定を設定
     */
    public static void setIsAutoLogout(final Context context, final boolean isAutoLogout) {
        // Stored as a real boolean. isAutoLogout defaults to true when the key is missing; false
        // makes isExpired never expire a session.
        setBoolean(context, R.string.key_settings_is_auto_logout, isAutoLogout);
    }

    /**
     * 自動ログアウト設定を取得
     */
    public static boolean isAutoLogout(final Context context) {
        return getBoolean(context, R.string.key_settings_is_auto_logout, true);
    }

    /**
     * 中間データ送信設定を設定
     */
    public static void setIsSendMiddle(final Context context, final boolean isSendMiddle) {
        setBoolean(context, R.string.key_settings_is_send_middle, isSendMiddle);
    }

    /**
     * 中間データ送信設定を取得
     */
    public static boolean isSendMiddle(final Context context) {
        // Defaults to true when missing, and no init method writes this key, so this read default
        // is the only default.
        return getBoolean(context, R.string.key_settings_is_send_middle, true);
    }

    public static void setMapInfo(final Context context, final String developer, final String keyCode, final String stylesJson) {
        // Three separate commits, one per key.
        setString(context, R.string.key_settings_map_developer, developer);
        setString(context, R.string.key_settings_map_key, keyCode);
        setString(context, R.string.key_settings_map_styles, stylesJson);
    }

    public static void setYahooMapInfo(final Context context, final String keyCode) {
        setString(context, R.string.key_settings_yahoo_map_key, keyCode);
    }

    /**
     * Each map key starts as "" only if it is absent, so values already set are kept.
     */
    public static void initMapInfo(final Context context) {
        if (!contains(context, R.string.key_settings_map_developer)) {
            setString(context, R.string.key_settings_map_developer, "");
        }
        if (!contains(context, R.string.key_settings_map_key)) {
            setString(context, R.string.key_settings_map_key, "");
        }
        if (!contains(context, R.string.key_settings_map_styles)) {
            setString(context, R.string.key_settings_map_styles, "");
        }
        if (!contains(context, R.string.key_settings_yahoo_map_key)) {
            setString(context, R.string.key_settings_yahoo_map_key, "");
        }
    }

    public static String getMapDeveloper(final Context context) {
        return getString(context, R.string.key_settings_map_developer);
    }

    public static String getMapKey(final Context context) {
        return getString(context, R.string.key_settings_map_key);
    }

    public static String getYahooMapKey(final Context context) {
        return getString(context, R.string.key_settings_yahoo_map_key);
    }

    public static String getMapStylesJson(final Context context) {
        return getString(context, R.string.key_settings_map_styles);
    }

    public static void setMapType(final Context context, final String mapType) {
        setString(context, R.string.key_settings_map_type, mapType);
    }

    public static void initMapType(final Context context) {
        if (!contains(context, R.string.key_settings_map_type)) {
            // The default map type text is "mapbox"; getMapType returns it until setMapType
            // changes it.
            setString(context, R.string.key_settings_map_type, "mapbox");
        }
    }

    public static String getMapType(final Context context) {
        return getString(context, R.string.key_settings_map_type);
    }

    public static String getCustomMapUrl(final Context context) {
        return getString(context, R.string.key_settings_custom_map_url);
    }

    public static String getCustomMapParameters(final Context context) {
        return getString(context, R.string.key_settings_custom_map_parameters);
    }

    public static void setCustomMapUrlAndParameters(final Context context, final String url, final String parameters) {
        setString(context, R.string.key_settings_custom_map_url, url);
        setString(context, R.string.key_settings_custom_map_parameters, parameters);
    }

    /**
     * 新規タスク状態を設定
     *
     * @param context アプリケーションコンテキスト
     */
    public static void setNewTask(final Context context, final String newTask) {
        Settings.setString(context, R.string.key_settings_new_task, newTask);
    }

    /**
     * 新規タスク状態を削除
     *
     * @param context アプリケーションコンテキスト
     */
    public static void clearNewTask(final Context context) {
        Settings.setNewTask(context, "");
    }

    /**
     * ログインユーザーが変更されたかどうかを判定
     */
    public static boolean userChanged(final Context context) {
        // The db account key is written only by updateDbAccount. An empty value means no account
        // has been recorded yet, which counts as no change.
        final String account = getString(context, R.string.key_settings_db_account);

        if (account.length() == 0) {
            return false;
        } else {
            // Plain string comparison with the current login account, so any difference in case or
            // spacing counts as a change.
            return !account.equals(getAccount(context));
        }
    }

    /**
     * DB保存先を設定
     */
    public static void setDbLocation(final Context context, final DbLocation location) {
        // Stores the enum constant's name; the location getters pass that name to
        // DbLocation.getInstance.
        setString(context, R.string.key_settings_db_location, location.name());
    }

    /**
     * 各プリファレンスをクリア
     *
     * @param context アプリケーションコンテキスト
     */
    public static void initialize(final Context context) {
        // Resets login state, the last activity, new-task state and per-user update times, sets
        // the base date to today and removes the stored time zone. Other settings are left in
        // place.
        clearSession(context);
        clearActivity(context);
        clearNewTask(context);
        // DateFormat.format uses the device clock and default time zone to produce yyyy/MM/dd.
        setDate(context, System.currentTimeMillis());
        initializeUserData(context);
        // タイムゾーンのクリア
        clearTimezone(context);
    }

    /**
     * ユーザー毎情報のみクリア
     */
    public static void initializeUserData(final Context context) {
        // Here only the five data update timestamps are per-user, so after this every data type
        // reads as never updated.
        clearDataUpdatedDate(context);
    }

    /**
     * DBアカウント情報を更新
     */
    public static void updateDbAccount(final Context context) {
        final String account = getAccount(context);
        // Records the current login account so userChanged can compare later logins against it.
        setString(context, R.string.key_settings_db_account, account);
    }

    /**
     * DBアカウント情報を取得
     */
    public static String getDbAccount(final Context context) {
        return getString(context, R.string.key_settings_db_account);
    }

    /**
     * 前回アクティビティ情報を保存
     */
    public static void setActivity(final Activity activity) {
        // Records the calling activity's class with empty details.
        setActivity(activity, activity.getClass(), "");
    }

    /**
     * 前回アクティビティ情報を保存
     */
    public static void setActivity(final Activity activity, final String details) {
        setActivity(activity, activity.getClass(), details);
    }

    /**
     * アクティビティ情報を保存
     *
     * @param context アプリケーションコンテキスト
     * @param cls クラス
     * @param details 補足情報
     */
    public static void setActivity(final Context context, final Class<? extends android.app.Activity> cls, final String details) {
        // Stored by fully qualified class name, the same form NextActivity.NAME_MAP is keyed by.
        setActivity(context, cls.getName(), details);
    }

    private static void setActivity(final Context context, final String name, final String details) {
        // Two separate commits, so a read between them can see the new name with the old details.
        setString(context, R.string.key_settings_current_activity, name);
        setString(context, R.string.key_settings_current_activity_details, details);
    }

    private static void clearActivity(final Context context) {
        // "" matches no NextActivity, so getActivity falls back to CALENDAR.
        setActivity(context, "", "");
    }

    public static NextActivity getActivity(final Context context)  {
        // getInstance returns null for "" or for any class name not listed in the enum.
        NextActivity activity = NextActivity.getInstance(getString(context, R.string.key_settings_current_activity));

        // NEW is kept only while the new-task menu flag reads true; a missing flag parses as
        // false.
        if (activity == NextActivity.NEW) {
            // 新規作成が無効の場合はカレンダーに遷移
            if (!getEnabledMenuNewTask(context)) {
                activity = null;
            }
        }

        if (activity == null) {
            // Anything unresolved ends on CALENDAR, so this method never returns null.
            activity = NextActivity.CALENDAR;
        }
        return activity;
    }

    public static String getActivityDetails(final Context context) {
        return getString(context, R.string.key_settings_current_activity_details);
    }

    /**
     * Maps each screen that can be resumed to its activity class. The class name is both what
     * setActivity stores and the key used to look it back up.
     */
    public enum NextActivity {
        MAP(MapViewActivity.class),
        NEW(NewTaskActivity.class),
        CALENDAR(CalendarActivity.class),
        LIST(TaskListActivity.class),
        REPORT(ReportViewActivity.class),
        ;

        private final Class<? extends Activity> mClass;

        NextActivity(final Class<? extends Activity> cls) {
            this.mClass = cls;
        }

        public Class<? extends Activity> getValue() {
            return this.mClass;
        }

        /**
         * Built once in the static block below from values() and only read afterwards.
         */
        private static final Map<String, NextActivity> NAME_MAP;

        static {
            NAME_MAP = new HashMap<String, NextActivity>();

            for (final NextActivity value : values()) {
                // Each constant's class name becomes its key.
                NAME_MAP.put(value.mClass.getName(), value);
            }
        }

        private static NextActivity getInstance(final String name) {
            // Returns null for unknown names; getActivity handles that case.
            return NAME_MAP.get(name);
        }
    }

    /**
     * 画像保存先を取得
     */
    public static DbLocation getPictureDbLocation(final Context context) {
        // Reads the same preference key as getVoiceDbLocation, so both return the same location.
        return DbLocation.getInstance(getString(context, R.string.key_settings_db_location));
    }

    private static void initPictureDbLocation(final Context context) {
        if (!contains(context, R.string.key_settings_db_location)) {
            // Defaults to LOCAL. initVoiceDbLocation checks the same key, so whichever runs first
            // writes it and the other finds it present.
            setString(context, R.string.key_settings_db_location, DbLocation.LOCAL.name());
        }
    }

    /**
     * 音声保存先を取得
     */
    public static DbLocation getVoiceDbLocation(final Context context) {
        return DbLocation.getInstance(getString(context, R.string.key_settings_db_location));
    }

    private static void initVoiceDbLocation(final Context context) {
        if (!contains(context, R.string.key_settings_db_location)) {
            setString(context, R.string.key_settings_db_location, DbLocation.LOCAL.name());
        }
    }

    /**
     * ローカルDBを使用してるかを返す
     */
    public static boolean usingLocalDb(final Context context) {
        // Checks the picture location, which is the same stored key the voice location reads.
        return getPictureDbLocation(context) == DbLocation.LOCAL;
    }

    public static void clear(final Context context) {
        // トークンだけは保持しておき、他のデータは全て破棄
        String token = getNotificationToken(context);

        // Removes every key in the default preferences, including the encryption key and the
        // encrypted password; the next EncryptionUtil generates a fresh key.
        getEditor(context).clear().commit();
        // Restores defaults for the settings init covers. Keys it does not cover, such as session,
        // account, domain, ports and paths, stay absent and read as their getters' defaults.
        init(context);
        setNotificationToken(context, token);

        // すべての画像と音声を削除
        SAUtils.removePictures(context);
        // Stored picture and voice files are deleted as well, after the preferences.
        SAUtils.removeVoices(context);

        log("clear settings");
    }

    // 初期化
    public static void init(final Context context) {
        // Each init* writes its default only if the key is absent, so init can run on every start
        // without overwriting changed values.
        initCompanyId(context);
        initScheme(context);

        initTimeout(context);
        initServerSettingsTimeout(context);

        initStoreMonth(context);
        initPictureDbLocation(context);
        initVoiceDbLocation(context);
        initEditingStatusVisualize(context);
        initMd5CheckEnable(context);
        initTheme(context);
        initPhotoRotation(context);
        initDataDelete(context);
        initTaskSearch(context);
        initTaskGetRange(context);
        initCameraFlash(context);
        initMode(context);
        initWebDomain(context);
        initNotLogoutEvent(context);
        initDateFormat(context);
        initMapInfo(context);
        initMapType(context);
        initEnableItemNameSearch(context);
        initEnableReportAutoSave(context);
        initEditingStatusVisualizeReported(context);
        initEnableViewPostReport(context);
        initEnablePlaceTaskStatus(context);
        initEnabledMenuNewTask(context);
    }

    private static void log(final CharSequence key, final CharSequence value) {
    }

    private static void log(final String value) {
    }

    private static void log(String key, long value) {
        // Converts the number to text and forwards it to the CharSequence overload.
        log(key, String.valueOf(value));
    }

    private static void log(final String key, final boolean value) {
        log(key, String.valueOf(value));
    }

    /**
     * 各データの最終更新時刻を取得
     *
     * @param dataId
     */
    public static Time getDataUpdatedDate(final Context context, final int dataId) {
        final String dateString;
        // dataId is an R.id.data_* id that selects one of five timestamp keys; any other id
        // returns null.
        switch (dataId) {
            case R.id.data_group:
                dateString = getString(context, R.string.key_settings_updated_group_data);
                break;
            case R.id.data_user:
                dateString = getString(context, R.string.key_settings_updated_user_data);
                break;
            case R.id.data_image:
                dateString = getString(context, R.string.key_settings_updated_image_data);
                break;
            case R.id.data_template:
                dateString = getString(context, R.string.key_settings_updated_template_data);
                break;
            case R.id.data_place:
                dateString = getString(context, R.string.key_settings_updated_place_data);
                break;
            default:
                return null;
        }

        // Empty means never updated or cleared. Otherwise the RFC 3339 text written by
        // setDataUpdatedDate is parsed back; parse3339 throws TimeFormatException on malformed
        // text.
        if (dateString.length() > 0) {
            final Time updatedDate = new Time();
            updatedDate.parse3339(dateString);
            return updatedDate;
        }

        return null;
    }

    /**
     * 各データの実行時刻を更新
     *
     * @param dataId
     */
    public static void setDataUpdatedDate(final Context context, final int dataId, final Time time) {
        // null survives only into the default branch, which returns before key is used.
        String key = null;

        switch (dataId) {
            case R.id.data_group:
                key = getKey(context, R.string.key_settings_updated_group_data);
                break;
            case R.id.data_user:
                key = getKey(context, R.string.key_settings_updated_user_data);
                break;
            case R.id.data_image:
                key = getKey(context, R.string.key_settings_updated_image_data);
                break;
            case R.id.data_template:
                key = getKey(context, R.string.key_settings_updated_template_data);
                break;
            case R.id.data_place:
                key = getKey(context, R.string.key_settings_updated_place_data);
                break;
            default:
                return;
        }

        SharedPreferences.Editor editor = getEditor(context);
        // format3339(false) writes the full date-time form, which getDataUpdatedDate reads with
        // parse3339.
        editor.putString(key, time.format3339(false));
        log(key, time.format3339(false));
        editor.commit();
    }

    /**
     * 各データの最終更新時刻をクリア
     *
     * @param context
     */
    public static void clearDataUpdatedDate(final Context context) {
        // Removes the keys rather than blanking them. getString then returns "" and
        // getDataUpdatedDate returns null for all five ids.
        final SharedPreferences.Editor editor = getEditor(context);
        editor.remove(getKey(context, R.string.key_settings_updated_group_data));
        editor.remove(getKey(context, R.string.key_settings_updated_user_data));
        editor.remove(getKey(context, R.string.key_settings_updated_template_data));
        editor.remove(getKey(context, R.string.key_settings_updated_place_data));
        editor.remove(getKey(context, R.string.key_settings_updated_image_data));

        log("clearDataupdatedDate");
        editor.commit();
    }

    /**
     * オフライン編集による編集状況可視化機能のフラグを取得
     *
     * @param context
     * @return 機能がONであればtrue
     */
    public static boolean getEditingStatusVisualize(final Context context) {
        // Stored as "true"/"false" text. Boolean.parseBoolean gives false for anything else,
        // including a missing key read as "".
        return Boolean.parseBoolean(
                getString(context, R.string.key_settings_report_editing_status));
    }

    /**
     * オフライン編集による編集状況可視化機能のオンオフを設定
     *
     * @param context
     * @param enable
     */
    public static void setEditingStatusVisualize(final Context context, final boolean enable) {
        setString(context, R.string.key_settings_report_editing_status, Boolean.valueOf(enable).toString());
    }

    private static void initEditingStatusVisualize(final Context context) {
        if (!contains(context, R.string.key_settings_report_editing_status)) {
            // Defaults to on; before init the getter would read false.
            setString(context, R.string.key_settings_report_editing_status, Boolean.toString(true));
        }
    }


    /**
     * 報告の編集状況可視化機能のオンオフを取得
     *
     * @param context
     * @return 機能がONであればtrue
     */
    public static boolean getEditingStatusVisualizeReported(final Context context) {
        return Boolean.parseBoolean(
                getString(context, R.string.key_settings_report_editing_status_reported));
    }

    /**
     * 報告の編集状況可視化機能のオンオフを設定
     *
     * @param context
     * @param enable
     */
    public static void setEditingStatusVisualizeReported(final Context context, final boolean enable) {
        setString(context, R.string.key_settings_report_editing_status_reported, Boolean.valueOf(enable).toString());
    }

    private static void initEditingStatusVisualizeReported(final Context context) {
        if (!contains(context, R.string.key_settings_report_editing_status_reported)) {
            // Defaults to on, like the offline editing status flag above.
            setString(context, R.string.key_settings_report_editing_status_reported, Boolean.toString(true));
        }
    }

    /**
     * 送信済み報告の表示機能のオンオフを取得
     *
     * @param context
     * @return 機能がONであればtrue
     */
    public static boolean getEnableViewPostReport(final Context context) {
        return Boolean.parseBoolean(
                getString(context, R.string.key_settings_enable_view_post_report));
    }

    /**
     * 送信済み報告の表示機能のオンオフを設定
     *
     * @param context
     * @param flag
     */
    public static void setEnableViewPostReport(final Context context, final boolean flag) {
        setString(context, R.string.key_settings_enable_view_post_report, Boolean.valueOf(flag).toString());
    }

    private static void initEnableViewPostReport(final Context context) {
        if (!contains(context, R.string.key_settings_enable_view_post_report)) {
            // Defaults to false, unlike the two editing-status flags, which default to true.
            setString(context, R.string.key_settings_enable_view_post_report, Boolean.toString(false));
        }
    }

    /**
     * 地点のタスクステータス表示フラグの取得
     *
     * @param context
     * @return boolean
     */
    public static boolean getEnablePlaceTaskStatus(final Context context) {
        return Boolean.parseBoolean(getString(context, R.string.key_settings_enable_place_task_status));
    }

    /**
     * 地点のタスクステータス表示フラグの設定
     *
     * @param context
     * @param flag
     */
    public static void setEnablePlaceTaskStatus(final Context context, final boolean flag) {
        setString(context, R.string.key_settings_enable_place_task_status, Boolean.valueOf(flag).toString());
    }

    private static void initEnablePlaceTaskStatus(final Context context) {
        if (!contains(context, R.string.key_settings_enable_place_task_status)) {
            // Defaults to false when first initialized.
            setString(context, R.string.key_settings_enable_place_task_status, Boolean.toString(false));
        }
    }

    /**
     * 新規タスクメニューの有効フラグを取得
     *
     * @param context
     * @return
     */
    public static boolean getEnabledMenuNewTask(Context context) {
        // A missing flag parses as false, which makes getActivity send NEW to CALENDAR; init
        // writes true.
        return Boolean.parseBoolean(getString(context, R.string.key_settings_enabled_menu_new_task));
    }

    /**
     * 新規タスクメニューの有効フラグを設定
     *
     * @param context
     * @param enable
     */
    public static void setEnabledMenuNewTask(final Context context, boolean enable) {
        setString(context, R.string.key_settings_enabled_menu_new_task, Boolean.valueOf(enable).toString());
    }

    /**
     * 新規タスクメニューの有効フラグを初期化
     *
     * @param context
     */
    private static void initEnabledMenuNewTask(final Context context) {
        if (!contains(context, R.string.key_settings_enabled_menu_new_task)) {
            // Defaults to true, so NEW stays a valid resume target after init.
            setString(context, R.string.key_settings_enabled_menu_new_task, Boolean.toString(true));
        }
    }

    /**
     * MD5確認機能が有効か否かを判定
     *
     * @param context
     * @return 有効な場合trueを返す
     */
    public static boolean getMd5CheckEnable(final Context context) {
        // Text flag; initMd5CheckEnable writes false when the key is missing.
        return Boolean.parseBoolean(getString(context, R.string.key_settings_md5_check));
    }

    private static void initMd5CheckEnable(final Context context) {
        if (!contains(context, R.string.key_settings_md5_check)) {
            setString(context, R.string.key_settings_md5_check, Boolean.toString(false));
        }
    }

    /**
     * 対象地域のタイムゾーンを取得
     *
     * @param context
     * @return タイムゾーンのID(GMT+09:00 等)
     */
    public static String getTimeZone(final Context context) {
        // Returns "" after initialize() or clear(), because the key is removed and init does not
        // write it.
        return getString(context, R.string.key_settings_timezone);
    }

    public static void setTimeZone(final Context context, TimeZone zone) {
        // Stores TimeZone.getID() text; getTimeZone returns that text, not a TimeZone.
        setString(context, R.string.key_settings_timezone, zone.getID());
    }

    /**
     * タイムゾーンのクリア
     *
     * @param context
     */
    private static void clearTimezone(final Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        // Removes the key rather than writing "".
        editor.remove(getKey(context, R.string.key_settings_timezone));
        editor.commit();
    }

    /**
     * 設定の削除
     *
     * @param context コンテキスト
     * @param key 設定のキー
     */
    private static void clearSettings(final Context context, final int key) {
        SharedPreferences.Editor editor = getEditor(context);
        // Removing the key makes the matching getter return its built-in default: 8888, 443,
        // "/SmartAttack", "/sa" or "".
        editor.remove(getKey(context, key));
        editor.commit();
    }

    /**
     * HTTPポート番号の取得
     *
     * @return HTTPポート番号
     */
    public static int getHttpPort(final Context context) {
        // Returns 8888 when unset or cleared. Stored as an int, so this key must be read only with
        // getInt.
        return getInt(context, R.string.key_settings_http_port, 8888);
    }

    /**
     * HTTPポート番号の設定
     *
     * @param port 設定するHTTPポート番号
     */
    public static void setHttpPort(final Context context, final int port) {
        setInt(context, R.string.key_settings_http_port, port);
    }

    /**
     * HTTPポート番号のクリア
     *
     * @param context
     */
    public static void clearHttpPort(final Context context) {
        clearSettings(context, R.string.key_settings_http_port);
    }

    /**
     * HTTPSポート番号の取得
     *
     * @return HTTPSポート番号
     */
    public static int getHttpsPort(final Context context) {
        // Returns 443 when unset or cleared; also int-typed.
        return getInt(context, R.string.key_settings_https_port, 443);
    }

    /**
     * HTTPSポート番号の設定
     *
     * @param port 設定するHTTPSポート番号
     */
    public static void setHttpsPort(final Context context, final int port) {
        setInt(context, R.string.key_settings_https_port, port);
    }

    /**
     * HTTPSポート番号のクリア
     *
     * @param context
     */
    public static void clearHttpｓPort(final Context context) {
        clearSettings(context, R.string.key_settings_https_port);
    }

    /**
     * リクエストURLのベースとなるパスの取得
     *
     * @return リクエストURLのベースとなるパス
     */
    public static String getSAPath(final Context context) {
        // This default applies only while the key is absent; values written by setSAPath are
        // normalized first.
        return getString(context, R.string.key_settings_sa_path, "/SmartAttack");
    }

    /**
     * リクエストURLのベースとなるパスの設定
     *
     * 各種入力チェックを行う 先頭が'/'でない場合は追加 末尾が'/'の場合は削除
     *
     * @param path 設定するパス
     */
    public static void setSAPath(final Context context, String path) {
        // 入力チェック
        StringBuilder builder = new StringBuilder(path);
        // 先頭が / でない場合
        if (builder.length() != 0 && builder.charAt(0) != '/') {
            // A leading slash is added, so "api" becomes "/api".
            builder.insert(0, '/');
        }
        // 末尾が / の場合
        if (builder.length() != 0 && builder.charAt(builder.length() - 1) == '/') {
            // Only one trailing slash is removed: "/api/" becomes "/api", and "api//" becomes
            // "/api/". A lone "/" becomes "" because the leading check sees a slash and the
            // trailing check deletes it. An empty result is still stored and replaces the
            // "/SmartAttack" default.
            builder.deleteCharAt(builder.length() - 1);
        }
        // 設定
        setString(context, R.string.key_settings_sa_path, builder.toString());
    }

    /**
     * リクエストURLのベースとなるパスの設定をクリア
     */
    public static void clearSAPath(final Context context) {
        clearSettings(context, R.string.key_settings_sa_path);
    }

    /**
     * APIバージョン指定のパスまでのパスの取得
     *
     * @return パス
     */
    public static String getSAApiPath(final Context context) {
        return getString(context, R.string.key_settings_sa_api_path, "/sa");
    }

    /**
     * APIバージョン指定のパスまでのパスの設定
     *
     * @param apiPath 設定するパス
     */
    public static void setSAApiPath(final Context context, String apiPath) {
        // Stored as given, without the normalization setSAPath applies.
        setString(context, R.string.key_settings_sa_api_path, apiPath);
    }

    /**
     * APIバージョン指定のパスまでのパスの設定をクリア
     */
    public static void clearSAApiPath(final Context context) {
        clearSettings(context, R.string.key_settings_sa_api_path);
    }

    /**
     * テーマ(ライトか否か)の取得
     *
     * @return テーマがライトの場合true
     */
    public static boolean isLightTheme(final Context context) {
        // Only the exact text "light" selects the light theme; initTheme writes "default".
        return getString(context, R.string.key_settings_theme).equals("light");
    }

    public static int getTheme(final Context context) {
        return isLightTheme(context) ? R.style.SATheme_Light : R.style.SATheme;
    }

    public static int getThemeNoTitle(final Context context) {
        // Same test as isLightTheme, but it chooses between the two no-title styles.
        return getString(context, R.string.key_settings_theme).equals("light") ? R.style.NoTitle_Light
                : R.style.NoTitle;
    }

    private static void initTheme(final Context context) {
        if (!contains(context, R.string.key_settings_theme)) {
            setString(context, R.string.key_settings_theme, "default");
        }
    }

    /**
     * 本番/テストモードフラグ1の取得
     *
     * @return 本番/テストモードフラグ1
     */
    public static String getBarcodeMarkerMode1(final Context context) {
        // Returns "" when unset; clearBarcodeMarkerMode1 removes the key, so it reads "" again.
        return getString(context, R.string.key_settings_barcode_marker_mode1, "");
    }

    /**
     * 本番/テストモードフラグ1の設定
     *
     * @param mode 設定する本番/テストモードフラグ1
     */
    public static void setBarcodeMarkerMode1(final Context context, String mode) {
        setString(context, R.string.key_settings_barcode_marker_mode1, mode);
    }

    /**
     * 本番/テストモードフラグ1をクリア
     */
    public static void clearBarcodeMarkerMode1(final Context context) {
        clearSettings(context, R.string.key_settings_barcode_marker_mode1);
    }

    /**
     * 本番/テストモードフラグ2の取得
     *
     * @return 本番/テストモードフラグ2
     */
    public static String getBarcodeMarkerMode2(final Context context) {
        // Same as mode 1, kept under its own key.
        return getString(context, R.string.key_settings_barcode_marker_mode2, "");
    }

    /**
     * 本番/テストモードフラグ2の設定
     *
     * @param mode 設定する本番/テストモードフラグ2
     */
    public static void setBarcodeMarkerMode2(final Context context, String mode) {
        setString(context, R.string.key_settings_barcode_marker_mode2, mode);
    }

    /**
     * 本番/テストモードフラグ2をクリア
     */
    public static void clearBarcodeMarkerMode2(final Context context) {
        clearSettings(context, R.string.key_settings_barcode_marker_mode2);
    }

    /**
     * 写真の回転角度プリファレンス初期化
     */
    private static void initPhotoRotation(final Context context) {
        if (!contains(context, R.string.key_settings_photo_rotation)) {
            // Stored as the text "0", matching SETTINGS_PHOTO_ROTATION_DEFAULT.
            setString(context, R.string.key_settings_photo_rotation, "0");
        }
    }

    /**
     * 写真の回転角度を取得
     *
     * @return 写真回転角度
     */
    public static int getPhotoRotation(final Context context) {
        final String rotation = getString(context, R.string.key_settings_photo_rotation);

        // Non-empty text must be an integer such as "90", or parseInt throws. Nothing here limits
        // it to the four constants.
        if (rotation.length() > 0) {
            return Integer.parseInt(rotation);
        } else {
            return SETTINGS_PHOTO_ROTATION_DEFAULT;
        }
    }

    /**
     * データ削除の取得
     *
     * @return データ削除の設定
     */
    public static boolean getDataDelete(final Context context) {
        // A boolean-typed key, unlike the text flags; false when missing.
        return getBoolean(context, R.string.key_settings_data_delete);
    }

    /**
     * データ削除の設定
     *
     * @param value データ削除の設定
     */
    public static void setDataDelete(final Context context, boolean value) {
        setBoolean(context, R.string.key_settings_data_delete, value);
    }

    /**
     * データ削除プリファレンス初期化
     */
    private static void initDataDelete(final Context context) {
        if (!contains(context, R.string.key_settings_data_delete)) {
            setBoolean(context, R.string.key_settings_data_delete, false);
        }
    }

    /**
     * タスク検索フラグを取得
     *
     * @return タスク検索フラグ
     */
    public static boolean getTaskSearch(final Context context) {
        // Defaults to true when missing, matching initTaskSearch.
        return getBoolean(context, R.string.key_settings_task_search, true);
    }

    /**
     * タスク検索フラグを設定
     *
     * @param value 設定するタスク検索フラグ
     */
    public static void setTaskSearch(final Context context, boolean value) {
        setBoolean(context, R.string.key_settings_task_search, value);
    }

    /**
     * タスク検索フラグ プリファレンス初期化
     */
    private static void initTaskSearch(final Context context) {
        if (!contains(context, R.string.key_settings_task_search)) {
            setBoolean(context, R.string.key_settings_task_search, true);
        }
    }

    /**
     * 取得範囲
     *
     * @return true : タスクのみ / false : 全データ
     */
    public static boolean getTaskGetRange(final Context context) {
        // Text flag; a missing key reads "" and parses as false.
        return Boolean.parseBoolean(getString(context, R.string.key_settings_get_task_only));
    }

    /**
     * 取得範囲 設定
     *
     * @param value
     */
    public static void setTaskGetRange(final Context context, final boolean value) {
        setString(context, R.string.key_settings_get_task_only, Boolean.valueOf(value).toString());
    }

    /**
     * 取得範囲 初期化
     */
    private static void initTaskGetRange(final Context context) {
        if (!contains(context, R.string.key_settings_get_task_only)) {
            setString(context, R.string.key_settings_get_task_only, Boolean.toString(false));
        }
    }

    /**
     * 一括取得はヘッダー情報のみ？
     *
     * @return true : データ削除有りもしくは、タスクのみのデータを取得 / false : 全データ
     */
    public static boolean isGetTaskHeaderOnly(final Context context) {
        // True when either setting is on. Example: data delete false and task-only range true
        // gives true.
        return getDataDelete(context) || getTaskGetRange(context);
    }

    /**
     * 一時保存報告IDを設定
     */
    public static void setTemporaryReportId(final Context context, final String taskId) {
        setString(context, R.string.key_settings_temporary_report_id, taskId);
    }

    /**
     * 一時保存報告IDを取得
     */
    public static String getTemporaryReportId(final Context context) {
        return getString(context, R.string.key_settings_temporary_report_id);
    }

    public static boolean getCameraFlash(final Context context) {
        // A boolean-typed key; false when missing.
        return getBoolean(context, R.string.key_settings_camera_flash);
    }

    public static void setCameraFlash(final Context context, final boolean value) {
        setBoolean(context, R.string.key_settings_camera_flash, value);
    }

    /**
     * カメラフラッシュプリファレンス初期化
     */
    private static void initCameraFlash(final Context context) {
        if (!contains(context, R.string.key_settings_camera_flash)) {
            setBoolean(context, R.string.key_settings_camera_flash, false);
        }
    }

    public static boolean isLionMode(final Context context) {
        // Compares the stored mode with the mode_lion resource text. "" (the init default) or any
        // other value means not Lion mode.
        return getString(context, R.string.key_settings_mode).equals(getKey(context, R.string.mode_lion));
    }

    public static void setLionMode(final Context context, boolean isLion) {
        if (isLion) {
            // The stored value is the mode_lion resource text, read through getKey even though it
            // is used as a value.
            setString(context, R.string.key_settings_mode, getKey(context, R.string.mode_lion));
        } else {
            // Turning Lion mode off stores "" rather than removing the key, matching initMode.
            setString(context, R.string.key_settings_mode, "");
        }
    }

    public static void initMode(final Context context) {
        if (!contains(context, R.string.key_settings_mode)) {
            setString(context, R.string.key_settings_mode, "");
        }
    }

    /**
     * Web地図向けドメインを取得
     */
    public static String getWebDomain(final Context context) {
        return getString(context, R.string.key_settings_web_domain);
    }

    /**
     * Web地図向けドメインを設定
     *
     * @param webDomain Web地図向けドメイン
     */
    public static void setWebDomain(final Context context, final String webDomain) {
        setString(context, R.string.key_settings_web_domain, webDomain);
    }

    /**
     * Web地図向けドメインを初期化
     */
    public static void initWebDomain(final Context context) {
        if (!contains(context, R.string.key_settings_web_domain)) {
            setString(context, R.string.key_settings_web_domain, "");
        }
    }

    /**
     * 強制ログアウトの選択を設定
     *
     * @param isNotLogout 強制ログアウトの選択
     */
    public static void setNotLogoutEvent(final Context context, final boolean isNotLogout) {
        // A boolean-typed key written through setBoolean; initNotLogoutEvent writes false here.
        setBoolean(context, R.string.key_settings_is_not_logout, isNotLogout);
    }

    /**
     * 強制ログアウトの選択を返す
     *
     * @return 強制ログアウトを選択しない場合true
     */
    public static boolean getNotLogoutEvent(final Context context) {
        return getBoolean(context, R.string.key_settings_is_not_logout);
    }

    /**
     * 強制ログアウトの選択を初期化
     */
    public static void initNotLogoutEvent(final Context context) {
        if (!contains(context, R.string.key_settings_is_not_logout)) {
            setNotLogoutEvent(context, false);
        }
    }

    public static int getDateFormat(final Context context) {
        final String dateFormat = getString(context, R.string.key_settings_date_format);

        if (dateFormat.length() > 0) {
            // An integer code stored as text; initDateFormat writes "0", and an empty value also
            // reads as 0.
            return Integer.parseInt(dateFormat);
        } else {
            return 0;
        }
    }

    public static void initDateFormat(final Context context) {
        if (!contains(context, R.string.key_settings_date_format)) {
            setString(context, R.string.key_settings_date_format, String.valueOf(0));
        }
    }

    /**
     * プッシュ通知トークンを設定
     *
     * @param token プッシュ通知トークン
     */
    public static void setNotificationToken(final Context context, final String token) {
        // clear() reads this value before wiping the preferences and writes it back afterwards.
        setString(context, R.string.key_settings_notification_token, token);
    }

    /**
     * プッシュ通知トークンを取得
     */
    public static String getNotificationToken(final Context context) {
        return getString(context, R.string.key_settings_notification_token);
    }

    public static boolean getEnableItemNameSearch(final Context context) {
        // Text flag defaulted to true by initEnableItemNameSearch; it reads false only when set
        // false or before init.
        return Boolean.parseBoolean(getString(context, R.string.key_settings_enable_item_name_search));
    }

    public static void setEnableItemNameSearch(final Context context, final boolean enable) {
        setString(context, R.string.key_settings_enable_item_name_search, Boolean.valueOf(enable).toString());
    }

    public static void initEnableItemNameSearch(final Context context) {
        if (!contains(context, R.string.key_settings_enable_item_name_search)) {
            setString(context, R.string.key_settings_enable_item_name_search, Boolean.toString(true));
        }
    }

    public static boolean getEnableReportAutoSave(final Context context) {
        // Text flag defaulted to true by initEnableReportAutoSave.
        return Boolean.parseBoolean(getString(context, R.string.key_settings_enable_report_auto_save));
    }

    public static void setEnableReportAutoSave(final Context context, final boolean enable) {
        setString(context, R.string.key_settings_enable_report_auto_save, Boolean.valueOf(enable).toString());
    }

    public static void initEnableReportAutoSave(final Context context) {
        if (!contains(context, R.string.key_settings_enable_report_auto_save)) {
            setString(context, R.string.key_settings_enable_report_auto_save, Boolean.toString(true));
        }
    }

    public static void setExternalCooperationLaunch(final Context context, final boolean value) {
        // No init method writes this key, so it reads false after clear() until it is set.
        setString(context, R.string.key_settings_external_cooperation_launch, Boolean.valueOf(value).toString());
    }

    public static boolean getExternalCooperationLaunch(final Context context) {
        return Boolean.parseBoolean(getString(context, R.string.key_settings_external_cooperation_launch));
    }

    public static void setUnclearReportForm(final Context context, final boolean value) {
        // Also outside init, so it reads false after clear() until it is set.
        setString(context, R.string.key_settings_unclear_report_form, Boolean.valueOf(value).toString());
    }

    public static boolean getUnclearReportForm(final Context context) {
        return Boolean.parseBoolean(getString(context, R.string.key_settings_unclear_report_form));
    }

    /**
     * パスワード暗号化ユーティリティ
     */
    public static class EncryptionUtil {
        /**
         * Key size in bits for generateKey; 128 bits gives a 16-byte key.
         */
        private static final int ENCRYPT_KEY_LENGTH = 128;
        /**
         * One AES key serves both directions. It must be the key that encrypted the stored
         * password, or decrypt fails.
         */
        private final Key mKey;

        /**
         * コンストラクタ
         */
        public EncryptionUtil(final Context context) {
            // getString returns "" for a missing key, so the length test below covers both first
            // use and use after clear().
            final String keyText = getString(context, R.string.key_settings_encryption_key);

            if (keyText == null || keyText.length() <= 0) {
                final Key key = generateKey();
                // A new key is persisted at once, so later instances decode this key instead of
                // generating another. The URL-safe, no-wrap Base64 flags must match the decode
                // flags below.
                setString(context, R.string.key_settings_encryption_key, Base64.encodeToString(key.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP));
                mKey = key;
            } else {
                final byte[] key = Base64.decode(keyText, Base64.URL_SAFE | Base64.NO_WRAP);
                // The decoded bytes become the AES key directly. Changing the Base64 flags here or
                // at the encode site would make keys already stored unreadable.
                mKey = new SecretKeySpec(key, "AES");
            }
        }

        /**
         * 暗号化
         *
         * @param text 元文字列
         * @return 暗号文字列
         */
        public String encrypt(final String text) {
            if (text == null) {
                // null in gives null out. An empty string is still encrypted here, whereas decrypt
                // returns null for "".
                return null;
            }

            try {
                final Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, mKey);
                // text.getBytes() here and new String(data) in decrypt both use the platform
                // default charset, so a round trip on one device gives back the same text.
                byte[] data = cipher.doFinal(text.getBytes());
                return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (GeneralSecurityException ex) {
                // Checked crypto failures reach callers such as setUserPassword as an unchecked
                // RuntimeException.
                throw new RuntimeException(ex);
            }
        }

        /**
         * 復号
         *
         * @param text 暗号文字列
         * @return 元文字列
         */
        public String decrypt(final String text) {
            // An empty stored password, as written by clearSession, comes back as null.
            if (text == null || text.isEmpty()) {
                return null;
            }

            try {
                final Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, mKey);
                // Decodes with the same Base64 flags as encrypt. Text encrypted under a different
                // key, such as one generated after clear(), can fail in doFinal and throw
                // RuntimeException.
                byte[] data = cipher.doFinal(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP));
                return new String(data);
            } catch (GeneralSecurityException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * 暗号化キーの生成
         *
         * @return 暗号化キー
         */
        private Key generateKey() {
            try {
                final KeyGenerator generator = KeyGenerator.getInstance("AES");
                // The SecureRandom is passed to KeyGenerator.init together with the 128-bit size.
                final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                generator.init(ENCRYPT_KEY_LENGTH, random);
                return generator.generateKey();
            } catch (Exception e) {
                // Any failure, including an unavailable algorithm, is rethrown unchecked through
                // the EncryptionUtil constructor.
                throw new RuntimeException(e);
            }
        }
    }
}
