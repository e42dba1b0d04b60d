/*
 * Entry activity that shows a splash screen, refreshes the security provider on API 19 and below,
 * stores a start date if none is set and requests a push token. It then takes a URI from the
 * intent data, or from the "sat" extra, and dispatches on its "cmd" query value. "ini" stores
 * server and feature settings, then checks the domain on a worker thread and posts the outcome to
 * the UI thread. "result" writes a value into a temporary report; "task" and "sync" store a date
 * and the next screen; all three lead to LoginActivity. mInitializing and mIsActive connect the
 * worker's callback with onResume/onPause, so login opens only after initialization ends and only
 * while the screen is active.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TimeFormatException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Form;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.api.RegisterDeviceInfoAsyncTask;
import jp.co.cyreza.smartattack.android.report.ReportExternalCooperation;

/**
 * アプリ起動クラス
 */
public class SmartAttackClient extends Activity {
  /**
   * Maps the "cmd" query value to an action; lookup goes through MAP, which is filled once from
   * values().
   */
  private enum Cmd {
    LAUNCH("launch"),
    INIT("ini"),
    TASK("task"),
    SYNC("sync"),
    RESULT("result");

    /**
     * Keyed by the query string, e.g. "ini" maps to INIT.
     */
    private static final Map<String, Cmd> MAP = new HashMap<String, Cmd>();

    static {
      for (Cmd at : values()) {
        MAP.put(at.mCmd, at);
      }
    }

    private final String mCmd;

    Cmd(final String action) {
      mCmd = action;
    }

    /**
     * Returns null for an unknown or absent action, which onCreate treats as unsupported.
     */
    private static Cmd getInstance(final String action) {
      return MAP.get(action);
    }
  }

  /** UIスレッド用ハンドラ */
  private final Handler mHandler = new Handler();
  /** 画面アクティブフラグ */
  private boolean mIsActive = true;
  /** 処理中フラグ */
  private boolean mInitializing;

  /** 完了リスナー */
  private final DialogInterface.OnDismissListener mListener =
      new DialogInterface.OnDismissListener() {

        /**
         * ダイアログ消去時
         *
         * @param dialog ダイアログ
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
          // Dismissing the initialization error alert still moves on to the login screen.
          toLogin();
        }
      };

  /*
   * スキーム：sat://
   * 「cmd」パラメータで処理を切り替える
   * launch：起動、ini：初期化、task/sync：案件一覧の表示、result：結果の反映
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 帳票入力状態解除
    Settings.setUnclearReportForm(this, false);
    // The theme is applied before super.onCreate so that it affects the splash layout.
    setTheme(Settings.getThemeNoTitle(this));
    super.onCreate(savedInstanceState);

    // スプラッシュ表示のみ行う
    setContentView(R.layout.splash);

    // セキュリティプロバイダを更新
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      // Provider install failures are only printed, so startup continues without the update.
      try {
        ProviderInstaller.installIfNeeded(this);
      } catch (GooglePlayServicesRepairableException e) {
        e.printStackTrace();
      } catch (GooglePlayServicesNotAvailableException e) {
        e.printStackTrace();
      }
    }

    // Cleared before dispatch; only the "ini" path sets it again, inside initialize(domain,
    // company).
    mInitializing = false;
    setDate();
    /** Firebase推送通知 */
    updateNotificationToken();

    // 呼び出し元のURIを取得
    final Uri uri = getSatSchemeUri();

    // With no URI the activity stays open, and onResume then moves to login because no
    // initialization is pending.
    if (uri == null) {
      return;
    }

    final Cmd cmd = Cmd.getInstance(uri.getQueryParameter("cmd"));

    // An unknown cmd finishes the activity without opening the login screen.
    if (cmd == null) {
      Log.w("SA Launch", "unsupported URI: " + uri.toString());
      finish();
      return;
    }

    // For launch nothing else is done here; onResume performs the move to login.
    if (cmd == Cmd.LAUNCH) {
      // 起動のみ
    } else if (cmd == Cmd.INIT) {
      initialize(uri);
    } else if (cmd == Cmd.RESULT) {
      setResultData(cmd, uri);
    } else {
      showTaskList(cmd, uri);
    }
  }

  /**
   * The intent's data URI takes precedence; the "sat" extra is parsed as a URI string only when
   * there is no data.
   */
  private Uri getSatSchemeUri() {
    final Intent mIntent = getIntent();
    if (mIntent != null) {
      if (mIntent.getData() != null) {
        return mIntent.getData();
      } else if (mIntent.getExtras() != null && mIntent.getExtras().get("sat") != null) {
        return Uri.parse((String) mIntent.getExtras().get("sat"));
      }
    }
    return null;
  }

  /**
   * Only an empty stored date is replaced, so an existing date survives every launch.
   */
  private void setDate() {
    final String date = Settings.getDate(this);
    // 日付が未設定の場合は日付を設定
    if (date.length() == 0) {
      Settings.setDate(this, System.currentTimeMillis());
    }
  }

  /**
   * uid, taskId and itemId must be non-empty, while result only has to be present, so an empty
   * result is written. The session is cleared and the uid passed to login when the session has
   * expired or the uid differs from the stored account. The report is updated only for the same
   * account, even if the session has expired.
   */
  private void setResultData(final Cmd cmd, final Uri uri) {
    //1. 取得
    final String uid = uri.getQueryParameter("uid");
    final String taskId = uri.getQueryParameter("taskId");
    final String itemId = uri.getQueryParameter("itemId");
    final String result = uri.getQueryParameter("result");
    if (uid == null || taskId == null || itemId == null || result == null
        || uid.length() == 0 || taskId.length() == 0 || itemId.length() == 0) {
      Log.w("SA " + cmd.mCmd + " failed", uri.toString());
      finish();
      return;
    }
    //2. ログイン画面に値をセット
    final Intent intent = new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    final Boolean isSame = uid.equals(Settings.getAccount(this));
    if (Settings.isExpired(this) || !isSame) {
      Settings.clearSession(this);
      intent.putExtra("key_account", uid);
    }
    //3. 帳票へ保存
    if(isSame) {
      updateReport(taskId, itemId, result);
    }
    //4. ログイン
    startActivity(intent);
    finish();
  }

  /**
   * Finds the temporary form by taskId and then its temporary reports for that item. A write
   * happens only when there is exactly one match and the text differs. On a write, the form's
   * entry in the temporary report id list is also marked.
   */
  private void updateReport(final String taskId, final String itemId, final String result) {
    final DbAdapter dbAdapter = ((SAApplication)getApplication()).getDbAdapter();
    //帳票一時保存取得
    final Form form = dbAdapter.fetchTemporaryForm(taskId);
    if(form != null) {
      //一時保存項目取得
      final List<Report> reportList = dbAdapter.fetchTemporaryReportList(
          dbAdapter.fetchTaskByTaskId(form.getTaskId()).getTaskId(), taskId, itemId);
      //対象項目の送信情報を更新
      if(reportList.size() == 1) {
        final Report report = reportList.get(0);
        // If either value is null the update goes ahead; for example, a stored null text is always
        // replaced by the incoming result.
        Boolean isUpdateReport = true;
        if(result != null && report.getText() != null) {
          isUpdateReport = !result.equals(report.getText());
        }
        if(isUpdateReport) {
          report.setText(result);
          dbAdapter.updateTemporaryReport(new ReportExternalCooperation(report, EditStatus.EDITING));
          updateTemporaryReportId(taskId);
        }
      }
    }
  }

  /**
   * The stored value is a comma-separated list of underscore-separated entries. Entries whose
   * first field equals formId and whose fourth field is not "true" get "true" as the fourth field;
   * all others are copied as they are. Example: "A_x_2_false,B_y_3_false" with formId A becomes
   * "A_x_2_true,B_y_3_false".
   */
  private void updateTemporaryReportId(String formId) {
    final String reportIds = Settings.getTemporaryReportId(this);
    final String[] splits = reportIds.split(",");
    final StringBuilder sb = new StringBuilder();
    //対象帳票のレコードに外部連携済みフラグを立てる
    for (String id : splits) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      final String[] subSplits = id.split("_");
      final String wid = subSplits[0];
      // Boolean.valueOf gives true only for "true", ignoring case; any other text counts as not
      // yet marked.
      final boolean alreadyExternalCoop = Boolean.valueOf(subSplits[3]);
      if (wid.equals(formId) && !alreadyExternalCoop) {
        // The third field goes through Integer.parseInt, so "02" is written back as "2".
        sb.append(wid + "_" + subSplits[1] + "_" + Integer.parseInt(subSplits[2]) + "_true");
      } else {
        sb.append(id);
      }
    }
    Settings.setTemporaryReportId(this, sb.toString());
  }

  /**
   * date and a non-empty uid are required, while taskId may be absent. The date is stored before
   * login, and the next screen is TaskListActivity for "task" and CalendarActivity otherwise,
   * which here means "sync".
   */
  private void showTaskList(final Cmd cmd, final Uri uri) {
    //1. 取得
    final String date = uri.getQueryParameter("date");
    final String uid = uri.getQueryParameter("uid");
    final String taskId = uri.getQueryParameter("taskId");
    if (date == null || uid == null || uid.length() == 0) {
      Log.w("SA " + cmd.mCmd + " failed", uri.toString());
      finish();
      return;
    }
    try {
      // A date string that Settings cannot parse raises TimeFormatException and is treated like a
      // missing parameter.
      Settings.setDate(this, date);
    } catch (TimeFormatException e) {
      Log.w("SA " + cmd.mCmd + " failed", uri.toString());
      finish();
      return;
    }
    //2. ログイン画面に値をセット
    final Intent intent = new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (Settings.isExpired(this) || !uid.equals(Settings.getAccount(this))) {
      Settings.clearSession(this);
      intent.putExtra("key_account", uid);
    }
    //3. ログイン
    Settings.setUnclearReportForm(this, true);
    // Login receives key_update_list, and the screen chosen below is stored through
    // Settings.setActivity together with taskId.
    intent.putExtra("key_update_list", true);
    Class<? extends Activity> next = cmd == Cmd.TASK ? TaskListActivity.class : CalendarActivity.class;
    Settings.setActivity(this, next, taskId);
    startActivity(intent);
    finish();
  }

  private void initialize(final Uri uri) {
    final String domain = uri.getQueryParameter("u");
    final String company = uri.getQueryParameter("c");
    final String cp = uri.getQueryParameter("cp");
    final String pp = uri.getQueryParameter("p");
    final String sp = uri.getQueryParameter("sp");
    final String ss = uri.getQueryParameter("s");
    final String byod1 = uri.getQueryParameter("bcd1");
    final String byod2 = uri.getQueryParameter("bcd2");
    final String d = uri.getQueryParameter("d");
    final String sh = uri.getQueryParameter("sh");
    final String t = uri.getQueryParameter("t");
    final String mode = uri.getQueryParameter("mode");
    final String webDomain = uri.getQueryParameter("domain");
    final String autoStore = uri.getQueryParameter("ras");
    final String dataEditing = uri.getQueryParameter("des");
    final String dataEditingAdditional = uri.getQueryParameter("dea");
    final String itemName = uri.getQueryParameter("ins");
    final String vpr = uri.getQueryParameter("vpr");
    final String mapType = uri.getQueryParameter("map");
    final String pts = uri.getQueryParameter("pts");
    final String nt = uri.getQueryParameter("nt");

    // Only "u" and "c" are required; on failure the activity is not finished, and onResume then
    // goes to login.
    if (domain == null || company == null) {
      Log.w("SA initialize failed", uri.toString());
      return;
    }
    // vpr comes before itemName here, matching the parameter order of the overload below.
    initialize(domain, company, cp, pp, sp, ss, byod1, byod2, d, sh, t,
        mode, webDomain, autoStore, dataEditing, dataEditingAdditional, vpr,
        itemName, mapType, pts, nt);
  }

  /**
   * Stores each option from the URI; most absent options clear or reset their setting instead of
   * keeping the old value.
   */
  private void initialize(final String domain, final String company, final String cp,
                          final String pp, final String sp, final String ss,
                          final String byod1, final String byod2, final String d,
                          final String sh, final String t, final String mode,
                          final String webDomain, final String autoStore,
                          final String dataEditing, final String dataEditingAdditional, final String vpr,
                          final String itemName, final String mapType,  final String pts, final String nt) {
    // サーバのパスとポートを設定
    if (cp != null) {
      Settings.setSAPath(this, cp);
    } else {
      Settings.clearSAPath(this);
    }
    // validatePort gives -1 for a value that is absent, not numeric or not positive, and in that
    // case the stored port is cleared.
    final int httpPort = validatePort(pp);
    if (httpPort > 0) {
      Settings.setHttpPort(this, httpPort);
    } else {
      Settings.clearHttpPort(this);
    }
    final int httpsPort = validatePort(sp);
    if (httpsPort > 0) {
      Settings.setHttpsPort(this, httpsPort);
    } else {
      Settings.clearHttpｓPort(this);
    }
    // Only "ssl" and "plain" change the scheme; any other value, or none, leaves the stored scheme
    // unchanged.
    if (ss != null) {
      if (ss.equals("ssl")) {
        Settings.setScheme(this, Client.HttpScheme.SSL);
      } else if (ss.equals("plain")) {
        Settings.setScheme(this, Client.HttpScheme.PLAIN);
      }
    }
    //バーコードマーカーモード設定
    if(byod1 != null && byod1.length() > 0) {
      // Only the first character is kept, e.g. "12" stores "1".
      Settings.setBarcodeMarkerMode1(this, byod1.substring(0, 1));
    }
    else {
      Settings.clearBarcodeMarkerMode1(this);
    }
    if(byod2 != null && byod2.length() > 0) {
      Settings.setBarcodeMarkerMode2(this, byod2.substring(0, 1));
    }
    else {
      Settings.clearBarcodeMarkerMode2(this);
    }
    // LIONモード設定
    final boolean isLionMode = mode != null && mode.equals(getResources().getString(R.string.mode_lion));
    Settings.setLionMode(this, isLionMode);
    // LIONモード時のドメイン
    if (isLionMode) {
      if (webDomain != null) {
        Settings.setWebDomain(this, webDomain);
      } else {
        Settings.setWebDomain(this, domain);
      }
    }

    // データ削除フラグを設定（LIONモード時は「true」固定）
    Settings.setDataDelete(this, isLionMode || d != null && d.equals("on"));
    // 案件検索機能利用可否フラグを設定
    // LIONモード時は「false」固定、それ以外は「sh」が「off」以外で「true」
    Settings.setTaskSearch(this, !isLionMode && (sh == null || !sh.equals("off")));

    // 案件取得範囲フラグを設定
    if (isLionMode) {
      // LIONモード時は「true」固定
      Settings.setTaskGetRange(this, true);
    } else {
      // LIONモード以外時は「t」の値で設定。未指定時は現在の値を維持
      if (t != null) {
        if (t.equals("on")) {
          Settings.setTaskGetRange(this, true);
        } else if (t.equals("off")) {
          Settings.setTaskGetRange(this, false);
        }
      }
    }
    //自動一時保存機能対応フラグを設定
    Settings.setEnableReportAutoSave(this, autoStore == null || !autoStore.equals("off"));
    //項目検索機能対応フラグを設定
    Settings.setEnableItemNameSearch(this, itemName == null || !itemName.equals("off"));
    //入力データ内容の可視化対応フラグ（未送信）を設定
    Settings.setEditingStatusVisualize(this, dataEditing == null || !dataEditing.equals("off"));
    //入力データ内容の可視化対応フラグ（送信済み）を設定
    Settings.setEditingStatusVisualizeReported(this, dataEditingAdditional == null || !dataEditingAdditional.equals("off"));
    Settings.setEnableViewPostReport(this, vpr != null && vpr.equals("on"));
    // 地図表示タイプを設定
    String mapTypeName = "default";
    // "web" gives webView and "default" keeps default; any other value, including an absent one
    // (null), gives mapbox.
    if ("web".equals(mapType)) {
      mapTypeName = "webView";
    } else if (!"default".equals(mapType)) {
      mapTypeName = "mapbox";
    }
    Settings.setMapType(this, mapTypeName);
    // 地図に案件アイコン表示対応フラグを設定
    Settings.setEnablePlaceTaskStatus(this, pts != null && pts.equals("on"));
    // メニュー案件新規登録利用可否フラグを設定
    Settings.setEnabledMenuNewTask(this, nt == null || !nt.equals("off"));

    // Domain registration starts only after every setting above has been stored.
    initialize(domain, company);
  }

  private int validatePort(final String p) {
    if (p != null) {
      try {
        final int n = Integer.parseInt(p);
        if (n > 0) {
          return n;
        }
      } catch (final NumberFormatException e) {
      }
    }
    return -1;
  }

  /**
   * mInitializing is set before the thread starts so that onResume's move() does not go to login
   * while the check runs.
   */
  private void initialize(final String domain, final String company) {
    // フラグを設定
    mInitializing = true;

    // 別スレッドで実行
    new Thread(new Runnable() {

      @Override
      public void run() {
        // 会社IDかドメインが変更されていたらDBクリア
        final String now = Settings.getCompanyId(SmartAttackClient.this);
        // Computed before setCompanyId overwrites the stored id; an empty stored id also forces a
        // clear.
        final boolean shouldClear = now.length() == 0 || !company.equals(now)
            || !domain.equals(Settings.getDomain(SmartAttackClient.this));

        // 会社IDを設定
        Settings.setCompanyId(SmartAttackClient.this, company);

        // ドメインを設定
        final StatusCode status = Client.setDomain(SmartAttackClient.this, domain, company);

        // On success the database and settings are reset only when the company or domain changed.
        // On failure the company, domain and session are cleared.
        if (status.isOK()) {
          if (shouldClear) {
            // DBクリア
            final SAApplication application = (SAApplication) getApplication();
            final DbAdapter adapter = application.getDbAdapter();
            adapter.init();

            // 設定を初期化
            Settings.initialize(SmartAttackClient.this);
          }
        } else {
          Settings.clearCompanyId(SmartAttackClient.this);
          Settings.clearDomain(SmartAttackClient.this);
          Settings.clearSession(SmartAttackClient.this);
        }

        // ユーザインターフェースを操作するため、UIスレッドから実行
        mHandler.post(new Runnable() {
            @Override
            public void run() {
              // フラグを解除
              mInitializing = false;
              // 画面がアクティブな場合のみ結果を反映
              if (!mIsActive) {
                return;
              }
              if (status.isOK()) {
                toLogin();
              } else {
                // エラーメッセージ
                SAUtils.showAlert(SmartAttackClient.this,
                    R.string.dialog_title_initialize, status, mListener);
              }
            }
          });
      }
    }).start();
  }

  /**
   * When storage space is low, an alert is shown first and the move to login waits until it is
   * dismissed.
   */
  @Override
  public void onResume() {
    super.onResume();
    // アクティブフラグを設定
    mIsActive = true;

    if (SAUtils.hasSmallSpace(SmartAttackClient.this)) {
      Utils.showAlert(SmartAttackClient.this, R.string.dialog_title_info, getText(R.string.msg_no_space_info),
          new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
              // ログイン画面へ
              move();
            }
          });
    } else {
      // ログイン画面へ
      move();
    }
  }

  private void move() {
    // 処理中以外はログイン画面へ
    if (!mInitializing) {
      toLogin();
    }
  }

  /**
   * Marks the screen inactive so that a finishing initialization does not show UI while paused.
   */
  @Override
  public void onPause() {
    // アクティブフラグを設定
    mIsActive = false;
    super.onPause();
  }

  private void toLogin() {
    // CLEAR_TOP plus finish() leaves this splash activity out of the back stack.
    final Intent intent = new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  /** Firebase推送通知用トークン更新 */
  private void updateNotificationToken() {
    // The token arrives asynchronously and is stored in settings. The device is registered only
    // when a user id is already saved, and the registration result is ignored.
    FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(new OnCompleteListener<String>() {
          @Override
          public void onComplete(Task<String> task) {
            if (!task.isSuccessful()) {
              Log.d("error", task.getException().toString());
              return;
            }
            // トークンを取得
            String token = task.getResult();
            // トークンを保存する
            final Context context = getApplicationContext();
            Settings.setNotificationToken(context, token);

            final String userId = Settings.getUserID(context);
            if(userId != null && userId.length() > 0) {
              final RegisterDeviceInfoAsyncTask registerDeviceInfoAsyncTask = new RegisterDeviceInfoAsyncTask(context, token, new RegisterDeviceInfoAsyncTask.OnRegisterDeviceInfoFinishedListener() {
                @Override
                public void onFinished(StatusCode status) {

                }
              });
              // AsyncTask.execute must be called on the main thread, so it is posted to the main
              // looper.
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                  registerDeviceInfoAsyncTask.execute();
                }
              });
            }
          }
        });
  }
}
