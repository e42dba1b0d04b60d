/*
 * Read-only task detail screen that reads the "task_info" Bundle from the launching intent and
 * fills the matching text fields from it. Missing strings are shown as empty text. The date/time
 * string is parsed and shown as a locale-dependent date followed by the time format from
 * resources.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.EditText;

import java.text.SimpleDateFormat;

import jp.co.cyreza.android.util.SADateFormatUtil;

/**
 * 案件情報画面
 */
public class TaskInfoActivity extends Activity {
  /** タスクタイトル */
  public static final String KEY_TASK_TITLE = "title";
  /** タスク部門 */
  public static final String KEY_TASK_GROUP = "group";
  /** タスク日時 */
  public static final String KEY_TASK_DATETIME = "datetime";
  /** タスク派遣者 */
  public static final String KEY_TASK_DISPATHCER = "dispatcher";
  /** タスクオペレータ */
  public static final String KEY_TASK_OPERATOR = "operator";
  /** タスク場所 */
  public static final String KEY_TASK_PLACE = "place";
  /** タスク作業仕様書 */
  public static final String KEY_TASK_TEMPLATE = "template";

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so that the layout uses it.
    setTheme(Settings.getTheme(this));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.task_info);

    // 引数情報を取得
    final Intent intent = getIntent();
    // Without an intent or a "task_info" bundle, every field keeps its layout default.
    if (intent != null) {
      final Bundle bundle = intent.getBundleExtra("task_info");
      if (bundle != null) {
        // 案件情報のセット
        final EditText title = (EditText) findViewById(R.id.task_info_title);
        title.setText(this.getString(bundle.getString(KEY_TASK_TITLE), ""));
        final EditText group = (EditText) findViewById(R.id.task_info_group);
        group.setText(this.getString(bundle.getString(KEY_TASK_GROUP), ""));
        final String date = this.getString(bundle.getString(KEY_TASK_DATETIME), "");
        // An empty date leaves the datetime field untouched instead of formatting a value.
        if (date.length() > 0) {
          final Time time = SAUtils.parseDateToTime(date);
          final String dateFormat = SADateFormatUtil.stringDateFormat(this, SADateFormatUtil.DateFormatPattern.FULL_FORMAT);
          final String timeFormat = this.getString(R.string.format_time);
          // The date part uses the app's full-format pattern and locale; the time part uses
          // R.string.format_time, and the two are joined with one space.
          final SimpleDateFormat fullDateFormatter = new SimpleDateFormat(dateFormat, SADateFormatUtil.getCurrentDateFormatLocale(this));
          // toMillis(true) lets Time work out daylight saving itself instead of trusting its
          // stored flag.
          final String formatedDate = fullDateFormatter.format(time.toMillis(true));
          final String formatedTime = DateFormat.format(timeFormat, time.toMillis(true)).toString();
          final EditText datetime = (EditText) findViewById(R.id.task_info_datetime);
          datetime.setText(formatedDate + " " + formatedTime);
        }
        final EditText dispatcher = (EditText) findViewById(R.id.task_info_dispatcher);
        dispatcher.setText(this.getString(bundle.getString(KEY_TASK_DISPATHCER), ""));
        final EditText operator = (EditText) findViewById(R.id.task_info_operator);
        operator.setText(this.getString(bundle.getString(KEY_TASK_OPERATOR), ""));
        final EditText place = (EditText) findViewById(R.id.task_info_place);
        place.setText(this.getString(bundle.getString(KEY_TASK_PLACE), ""));
        final EditText template = (EditText) findViewById(R.id.task_info_template);
        template.setText(this.getString(bundle.getString(KEY_TASK_TEMPLATE), ""));
      }
    }
  }

  /**
   * Returns def when str is null; this takes a String first, so it does not clash with
   * Context.getString(int).
   */
  private String getString(final String str, final String def) {
    if (str != null) {
      return str;
    }
    return def;
  }
}
