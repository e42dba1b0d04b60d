/*
 * Presents a month calendar with the selected date's tasks listed beneath it, and drives
 * synchronisation of tasks and master data. The selected date lives in Settings. onCreate and
 * onResume parse it into a Time, goTo swaps in the ViewSwitcher's other MonthView with that
 * selection, and fill reloads the list cursor for the date. refreshTask runs the sync steps on a
 * worker thread, then posts back through mHandler to redraw, close the progress dialog and report
 * the status. Redraw and report are skipped while mIsActive is false after onPause. Intent extras
 * for redirect, task id and list update are removed once used, so each acts only once.
 */
package jp.co.cyreza.smartattack.android;

import android.Manifest;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.cyreza.android.gps.MyLocationClient;
import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.PastReferenceReportManager;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DateStatus;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.SyncUtils;
import jp.co.cyreza.smartattack.android.db.Task;

public class CalendarActivity extends ListActivity implements ViewSwitcher.ViewFactory {

	private static final String CLIENT_LOG_SCREEN_NAME = "カレンダー";

	public static final String KEY_AUTO_RELOAD = "key_auto_reload";
	public static final String KEY_HIGHLIGHT_TASK = "key_highlight_task";
	public static final String KEY_REDIRECT = "key_redirect";

	/**
	 * Label view ids of the seven header columns, left to right.
	 */
	private static final int[] DAY_OF_WEEK_LABEL_IDS = {
		R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6
	};
	/**
	 * Only the length and the first entry of this array are read, by the header loop in onCreate.
	 */
	private static final int[] DAY_OF_WEEK_KINDS = {
		Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
		Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY
	};

	private final int REQUEST_PERMISSION_NOTIFICATION = 202;

	private int mTheme;
	private final Handler mHandler = new Handler();

	private ViewSwitcher mSwitcher;

	private DbAdapter mDbAdapter;

	private Time mTime;

	private Cursor mCursor;

	/**
	 * False between onPause and the next onResume; results posted by a background sync redraw and
	 * alert only while this is true.
	 */
	private boolean mIsActive = true;
	/**
	 * Set once the notification permission has been requested again after a denial.
	 */
	private boolean mNotificationRequestRepeated;
	/**
	 * Created in onResume only in lion mode, then disabled and dropped in onPause; the location
	 * logs do nothing while it is null.
	 */
	private MyLocationClient mLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is remembered so that onResume can restart the activity if the setting has
		// changed since.
		setTheme(mTheme = Settings.getTheme(this));

		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendar);

		mDbAdapter = ((SAApplication)getApplication()).getDbAdapter();
		mTime = new Time();
		// Slashes are stripped from the stored date, so the slash-separated form becomes the
		// digit-only string passed to Time.parse.
		mTime.parse(Settings.getDate(this).replaceAll("/", ""));

		final int sunColor = getResources().getColor(R.color.sunday_text_color);
		final int satColor = getResources().getColor(R.color.saturday_text_color);
		for(int i=0; i<DAY_OF_WEEK_KINDS.length; i++) {
			// Calendar.SUNDAY is 1, so i=0 gives (0+1)%7+1 = 2 (Monday), i=5 gives 7 (Saturday)
			// and i=6 gives 7%7+1 = 1 (Sunday). The header therefore starts on Monday, which is
			// why isSaturday and isSunday test 5 and 6.
			int day = (i + DAY_OF_WEEK_KINDS[0]) % DAY_OF_WEEK_KINDS.length + 1;
			String name = DateUtils.getDayOfWeekString(day, DateUtils.LENGTH_MEDIUM);

			TextView textView = (TextView)findViewById(DAY_OF_WEEK_LABEL_IDS[i]);
			textView.setText(name);
			if(isSunday(i)) {
				textView.setTextColor(sunColor);
			}else if(isSaturday(i)){
				textView.setTextColor(satColor);
			}
		}

		TextView calendarTitle = (TextView)findViewById(R.id.calendar_title);
		calendarTitle.setText(SAUtils.formatCalendarTitle(this, mTime));

		mSwitcher = (ViewSwitcher)findViewById(R.id.switcher);
		// With the factory set, the switcher builds its two MonthViews through makeView.
		mSwitcher.setFactory(this);
		mSwitcher.getCurrentView().requestFocus();

		Bundle extra = getIntent().getExtras();
		if(extra != null) {
			String url = extra.getString(KEY_REDIRECT);
			if(url != null && url.length() > 0) {
				// A non-empty redirect extra forwards straight to the task list, and
				// startActivity(String) passes the redirect along with it.
				startActivity(url);
			}
		}

		getListView().setFocusable(false);

		Intent intent = getIntent();
		// The flag is removed after the sync starts, so it triggers only once.
		if(intent.getBooleanExtra(KEY_AUTO_RELOAD, false)) {
			refreshTask();
			intent.removeExtra(KEY_AUTO_RELOAD);
		}


		// The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU).
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

			checkNotificationPermission();

		}
	}


	DateStatus getStatus(CharSequence date) {
		return mDbAdapter.fetchDateStatus(date);
	}

	/**
	 * Updates mTime and the title, sets up the hidden MonthView and then shows it, so the visible
	 * month always holds time. With isDay set, selection mode 2 is forced; otherwise the current
	 * view's mode carries over.
	 */
	private void goTo(Time time, boolean isDay) {
		mTime = time;
		TextView title = (TextView)findViewById(R.id.calendar_title);
		title.setText(SAUtils.formatCalendarTitle(CalendarActivity.this, time));

		MonthView view0 = (MonthView)mSwitcher.getCurrentView();
		MonthView view1 = (MonthView)mSwitcher.getNextView();
		view1.setSelectionMode(isDay ? 2 : view0.getSelectionMode());
		view1.setSelectedTime(time);
		mSwitcher.showNext();

		view1.requestFocus();
	}

	void goTo(Time time) {
		goTo(time, false);
	}

	void goToDay(Time time) {
		goTo(time, true);
	}

	void startActivity() {
		startActivity((String)null);
	}

	/**
	 * Copies the update flag, task id and redirect from this activity's extras to the task list
	 * intent. Highlight is true only when no update is asked for and the task id is non-empty.
	 * Those extras are then removed, so a later launch does not pass them again. With no extras, a
	 * plain task list is opened.
	 */
	private void startActivity(String scheme) {
		Intent intent = new Intent(this, TaskListActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			boolean needUpdate = bundle.getBoolean("key_update_list");
			intent.putExtra("key_update_list", needUpdate);
			String taskId = bundle.getString(Task.Column.KEY_TASK_ID.getName());
			intent.putExtra(Task.Column.KEY_TASK_ID.getName(), taskId);
			intent.putExtra(KEY_HIGHLIGHT_TASK, !needUpdate && taskId != null && taskId.length() > 0);
			intent.putExtra(KEY_REDIRECT, scheme);

			clearExtras(getIntent());
		}


		startActivity(intent);
	}

	private void clearExtras(Intent intent) {
		intent.removeExtra(KEY_REDIRECT);
		intent.removeExtra("key_update_list");
		intent.removeExtra(Task.Column.KEY_TASK_ID.getName());
	}

	private void refresh() {
		MonthView monthView = (MonthView)mSwitcher.getCurrentView();
		monthView.redrawStatus();

		fill();
	}

	void fill() {
		// The previous cursor is closed before it is replaced, so at most one stays open.
		if(mCursor != null) {
			mCursor.close();
		}
		mCursor = mDbAdapter.fetchTaskByDate(Settings.getDate(this));
		if(mCursor != null) {
			SAUtils.fillTaskList(this, mDbAdapter, mCursor);
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		Task task = mDbAdapter.fetchTask(id);
		if(task != null) {
			String reportId = task.getTaskId();
			String tmpReportId = Utils.getTaskIdFromTemporaryReportId(this);

			// 新規一時保存の場合に、直前に保存作業をしていたものと違う場合は警告
			if(tmpReportId != null && !(reportId.equals(tmpReportId))) {
				// The warning appears only if the temporarily saved task still exists locally;
				// otherwise the report opens directly. Answering no does nothing.
				Task taskSameId = mDbAdapter.fetchTaskByTaskId(tmpReportId);
				if(taskSameId != null) {
					DialogInterface.OnClickListener yesListener = (dialog, which) -> startReportActivity(task);
					DialogInterface.OnClickListener noListener = (dialog, which) -> {};

					SAUtils.createDialog(this, R.string.dialog_title_confirm,
							new StringBuffer()
							.append(getString(R.string.dialog_message_different_task_last_time))
							.append("\n\n")
							.append(getString(R.string.dialog_message_unsaved_task_info))
							.append("\n").append(getString(R.string.new_task_title)).append(":").append(taskSameId.getTaskName())
							.append("\n").append(getString(R.string.new_task_date)).append(":").append(taskSameId.getDateSlash() + " " + taskSameId.getTime())
							.toString()
					)
					.setPositiveButton(R.string.confirm_yes, yesListener)
					.setNegativeButton(R.string.confirm_no, noListener)
					.show();
					return;
				}
			}

			startReportActivity(task);
		}
	}

	private void startReportActivity(Task task) {
		Intent intent = new Intent(CalendarActivity.this, ReportViewActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(Task.Column.KEY_TASK_ID.getName(), task.getTaskId());
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "タスク選択", "taskId=" + task.getTaskId());

		// Location is logged only in lion mode, and only when the client exists and has a fix.
		if(Settings.isLionMode(this)) {
			writeOpenReportViewLocationLog();
		}

		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A logged-out user leaves at once. A theme change restarts the activity as a new
		// instance, so the new theme takes effect.
		if(!Settings.isLogged(this)) {
			finish();
			return;
		}
		if(mTheme != Settings.getTheme(this)) {
			startActivity(new Intent(this, getClass()));
			finish();
			return;
		}

		mIsActive = true;

		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");

		TimeZone now = TimeZone.getDefault();
		String old = Settings.getTimeZone(this);
		// An empty stored zone means none was recorded yet: it is stored without syncing. A
		// changed zone is stored and triggers a full sync.
		if(old.length() > 0 && !(old.equals(now.getID()))) {
			Settings.setTimeZone(this, now);
			refreshTask();
		}else if(old.length() == 0) {
			Settings.setTimeZone(this, now);
		}

		Bundle extra = getIntent().getExtras();
		// The update-list extra causes a full sync once; otherwise the view only redraws from the
		// local database.
		if(extra != null && extra.getBoolean("key_update_list")) {
			refreshTask();
			getIntent().removeExtra("key_update_list");
		}else{
			refresh();
		}
		Settings.setActivity(CalendarActivity.this);

		// The date is re-read on every resume, so a date changed on another screen shows here;
		// goToDay also forces day selection.
		Time time = new Time();
		time.parse(Settings.getDate(this).replaceAll("/", ""));
		goToDay(time);

		if(Settings.isLionMode(this)) {
			if(mLocation == null) {
				mLocation = new MyLocationClient(this);
			}
			mLocation.enable();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Every launch drops the task id extra, so a task highlight is not repeated when the user
		// comes back here.
		getIntent().removeExtra(Task.Column.KEY_TASK_ID.getName());
		super.startActivity(intent);
	}

	@Override
	public void onPause() {
		mIsActive = false;
		super.onPause();

		if(mLocation != null) {
			mLocation.disable();
			mLocation = null;
		}
	}

	@Override
	public void onStop() {
		if(mCursor != null) {
			mCursor.close();
		}

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar, menu);

		menu.findItem(R.id.menu_calendar_search).setIntent(
				new Intent(this, TaskSearchActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is re-evaluated each time the menu is shown, so it follows the current
		// settings.
		menu.findItem(R.id.menu_calendar_search).setVisible(Settings.getTaskSearch(this));
		menu.findItem(R.id.menu_calendar_new_task).setVisible(Settings.getEnabledMenuNewTask(this));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_calendar_today:
				// Moves the calendar to today, stores it as the selected date and reloads the
				// list.
				long current = System.currentTimeMillis();
				Time now = new Time();
				now.set(current);
				goToDay(now);
				Settings.setDate(this, current);
				fill();
				return true;
			case R.id.menu_calendar_refresh:

				ClientLog.i(this,
						CLIENT_LOG_SCREEN_NAME,
						"更新ボタン押下",
						"選択日付=" + Settings.getDate(this));

				refreshTask();
				return true;
			case R.id.menu_calendar_new_task:

				Intent newTask;

				if(Settings.isLionMode(this)) {
					newTask = new Intent(this, SAWebViewActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// In lion mode a new task opens as a web page, with the selected date sent in
					// the request body.
					newTask.putExtra("key_web_path", "/always-s/mobile/msh/input/login");
					newTask.putExtra("key_web_view_mode", SAWebViewActivity.SAWebViewMode.NewTask);
					newTask.putExtra("key_web_request_append_body", "selectedDate=" + Settings.getDate(this));
				}else{
					newTask = new Intent(this, NewTaskActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}

				startActivity(newTask);
				break;
			case R.id.menu_calendar_map:
				Intent map = new Intent(this, MapViewActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(map);
				break;
			case R.id.menu_calendar_task_list:
				Intent taskList = new Intent(this, TaskListActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(taskList);
				break;
			case R.id.menu_calendar_search:

				ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "検索ボタン押下", "");

				// Breaking here instead of returning true lets the framework start the intent
				// attached to this item in onCreateOptionsMenu.
				break;
			case R.id.menu_calendar_setting:
				Intent setting = new Intent(this, SettingsActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(setting);
				break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each sync step runs in sequence on a worker thread; only the final status from the task
	 * update is shown to the user.
	 */
	private void refreshTask() {
		// タスクデータの同期
		final ProgressDialog progress = SAUtils.createSpinnerProgress(this, R.string.progress_sync_task, false);
		progress.show();

		ClientLog.send(this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// This view is read from the worker thread to get the month and the date span that
				// is synced.
				MonthView monthView = (MonthView)mSwitcher.getCurrentView();

				// 古いデータを削除する
				mDbAdapter.deleteOldData(String.format("%02d", monthView.getCurrentMonth() + 1));

				// LION-MODEの場合に、ユーザーマスタのないタスクを削除
				if(Settings.isLionMode(CalendarActivity.this)) {
					mDbAdapter.deleteNoUserMasterDatas();
				}

				// 未送信のタスクを一括送信する
				mDbAdapter.syncPendingTasks(CalendarActivity.this);

				// ユーザ同期
				SyncUtils.syncUser(CalendarActivity.this, mDbAdapter, mHandler, null);

				// 関連しなくなったグループにあるタスクを削除
				mDbAdapter.deleteTaskByNonRelatedGroups(CalendarActivity.this);

				// グループ同期
				SyncUtils.syncGroup(CalendarActivity.this, mDbAdapter, mHandler, null);

				// テンプレート
				SyncUtils.syncTemplate(CalendarActivity.this, mDbAdapter, mHandler, null);

				// 作業場所
				SyncUtils.syncPlace(CalendarActivity.this, mDbAdapter, mHandler, null);

				// タスク
				final StatusCode status = mDbAdapter.updateTaskByDateSpan(monthView.getStartDate(), monthView.getEndDate());

				// Only when neither the range flag nor the data-delete flag is set is the selected
				// date fetched again, plus past reports if enabled. Every branch ends by calling
				// renewCalendarView, which closes the dialog.
				if(!Settings.getTaskGetRange(CalendarActivity.this) &&
					!Settings.getDataDelete(CalendarActivity.this)) {
					// 選択された日付のタスクを再取得
					String date = Settings.getDate(CalendarActivity.this);
					mDbAdapter.updateTaskByDate(date);

					if(Settings.getEnableViewPostReport(CalendarActivity.this)) {

						PastReferenceReportManager past = new PastReferenceReportManager(CalendarActivity.this, mDbAdapter);
						past.getPastReferenceReport(date, new PastReferenceReportManager.OnFinishListener() {

							@Override
							public void onFinish(String taskId, String path) {
								//　結果に関わらず最後はデータ反映およびダイアログを閉じる処理
								renewCalendarView(progress, status);

							}
						});

					}else{
						//　結果に関わらず最後はデータ反映およびダイアログを閉じる処理
						renewCalendarView(progress, status);

					}

				}else{
					//　結果に関わらず最後はデータ反映およびダイアログを閉じる処理
					renewCalendarView(progress, status);

				}
			}
		}).start();
	}

	/**
	 * Posts to the main thread, since views and dialogs are touched there. The dialog is always
	 * dismissed, but the redraw and alert happen only while the activity is active.
	 */
	private void renewCalendarView(final ProgressDialog progress, final StatusCode status) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// とりあえず再描画する
				if(mIsActive) {
					refresh();
				}
				progress.dismiss();
				if(mIsActive) {
					SAUtils.showAlert(CalendarActivity.this, R.string.dialog_title_calendar, status);
				}

				ClientLog.i(CalendarActivity.this,
						CLIENT_LOG_SCREEN_NAME,
						"更新処理終了後",
						"選択日付=" + Settings.getDate(CalendarActivity.this));

				// LION MODE ならログを書く
				if(Settings.isLionMode(CalendarActivity.this)) {
					writeRefreshedTaskLocationLog();
				}

			}
		});

	}

	/**
	 * When run, closes the given progress dialog and shows an alert built from the given title and
	 * status.
	 */
	private class PostError implements Runnable {
		private final int mTitleId;
		private final StatusCode mStatus;
		private final ProgressDialog mProgress;
		private PostError(int titleId, StatusCode status, ProgressDialog progress) {
			mTitleId = titleId;
			mStatus = status;
			mProgress = progress;
		}
		@Override
		public void run() {
			mProgress.dismiss();
			SAUtils.showAlert(CalendarActivity.this, mTitleId, mStatus);
		}
	}

	private void writeRefreshedTaskLocationLog() {
		if(mLocation == null) { return; }
		Location location = mLocation.getLocation();
		if(location == null) { return; }

		// The position is logged as "latitude,longitude".
		ClientLog.location(this, CLIENT_LOG_SCREEN_NAME, "LOCATION", location.getLatitude() + "," + location.getLongitude());
	}

	private void writeOpenReportViewLocationLog() {
		if(mLocation == null) { return; }
		Location location = mLocation.getLocation();
		if(location == null) { return; }

		ClientLog.location(this, "レポート PV", "LOCATION", location.getLatitude() + "," + location.getLongitude());
	}


	@Override
	public View makeView() {
		MonthView view = new MonthView(this);
		Display display = getWindowManager().getDefaultDisplay();
		// Each month view is three fifths of the display height; for example, a 1920 px display
		// gives 1152 px.
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, display.getHeight() * 3 / 5));
		view.setSelectedTime(mTime);
		view.setSelectionMode(2);
		return view;
	}

	/**
	 * Takes a header column index, and the header starts on Monday, so 5 is Saturday and 6 is
	 * Sunday.
	 */
	public static boolean isSaturday(int dayOfWeek) {
		return dayOfWeek == 5;
	}

	public static boolean isSunday(int dayOfWeek) {
		return dayOfWeek == 6;
	}

	private void checkNotificationPermission() {

		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// A request is made only when the permission is missing and no rationale is called
			// for; otherwise nothing happens.
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.POST_NOTIFICATIONS },
						REQUEST_PERMISSION_NOTIFICATION);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == REQUEST_PERMISSION_NOTIFICATION) {
			// 通知権限がNGだったときは一度だけ再度許可を促します。
			if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
					&& !mNotificationRequestRepeated) {
				mNotificationRequestRepeated = true;
				checkNotificationPermission();

			}

		}
	}
}
