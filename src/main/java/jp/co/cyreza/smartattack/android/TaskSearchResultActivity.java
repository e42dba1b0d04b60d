/*
 * Loads one task by id from the server, decides how it may be used, and shows it as two tabs: a
 * task summary and a read-only report view. If the task's reporter account differs from the
 * logged-in account, the task is kept as a temporary task that cannot be edited. Otherwise the
 * server copy is compared with the local DB row, and the user is asked before a newer server copy
 * overwrites it. Tabs are built only after the fetch completes. The options menu then offers
 * copying into a new task or editing the report, gated by flags set during loading.
 */
package jp.co.cyreza.smartattack.android;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.TemporaryTask;
import jp.co.cyreza.smartattack.android.net.api.GetTasksIdTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * タスク検索結果
 */
public class TaskSearchResultActivity extends TabActivity {

	/**
	 * EXTRA：タスク情報
	 */
	public static final String KEY_TASK_INFO = "task_info";

	/**
	 * Tab tags: TAG_REPORT_VIEW is also used to pick the initial tab and to decide where key
	 * events go.
	 */
	private static final String TAG_TASK_INFO = "tag_task_info";
	private static final String TAG_REPORT_VIEW = "tag_reprot_view";

	private static final String CLIENT_LOG_SCREEN_NAME = "タスク検索結果";

	/**
	 * Array order is tab order. Each entry's trailing strings name the extras that createTabs puts
	 * into that tab's child intent.
	 */
	private static final TabInfo TABS[] = {
		new TabInfo(TaskInfoActivity.class, TAG_TASK_INFO,
				R.string.activity_title_task_info, Task.Column.KEY_TASK_ID.getName(), KEY_TASK_INFO), //
		new TabInfo(ReportViewActivity.class, TAG_REPORT_VIEW,
				R.string.activity_title_report_info, Task.Column.KEY_TASK_ID.getName(),
				"read_only", "temporary_task_flag")
	};

	private TabHost mTabHost;
	private DbAdapter mDbAdapter;

	private String mTaskId;

	private boolean mTemporary;

	/**
	 * Stays false until createTabs has run, so the copy menu item is disabled while loading or
	 * after a load failure.
	 */
	private boolean mReadyToCopy = false;
	/**
	 * Defaults to false, so the edit menu item stays disabled until load has accepted the task as
	 * the user's own and not ended.
	 */
	private boolean mCanEditTask;

	/**
	 * Ensures the menu is invalidated on the first physical menu key press only.
	 */
	private boolean oneTimeFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView, so that inflated
		// views pick it up.
		setTheme(Settings.getTheme(this));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_search_result);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		SAApplication app = (SAApplication) getApplication();
		mDbAdapter = app.getDbAdapter();

		final Intent intent = getIntent();
		// Without an intent or a task id, no fetch starts and the tab host stays empty.
		if (intent == null) {
			return;
		}
		mTaskId = intent.getStringExtra(Task.Column.KEY_TASK_ID.getName());
		if (mTaskId==null) {
			return;
		}

		load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
	}

	private void load() {
		// First fetch, with the boolean argument false. Every success path ends in createTabs,
		// either directly or through getTaskwithReport.
		GetTasksIdTask task = new GetTasksIdTask(this, mDbAdapter, mTaskId, false,
				new GetTasksIdTask.OnSuccessListener() {

					@Override
					public void onSuccess(Task task, JSONObject taskObj) {
						String onAccount;
						try {
							// 担当者情報取得
							onAccount = taskObj.getJSONObject("reporter").getString("account");
							// 担当者がログインアカウントと異なる場合は仮のタスクとして扱う
							if(!onAccount.equals(Settings.getAccount(TaskSearchResultActivity.this))){
								// A temporary task is never editable. Its row is stored through
								// insertTempTask and removed again in dispatchKeyEvent when back
								// is pressed.
								mCanEditTask = false;
								mTemporary = true;
								// 一時的に保存しておく
								mDbAdapter.insertTempTask(new TemporaryTask(task));

								// タスク詳細情報の取得に移行
								getTaskwithReport();
								return;
							}
							mTemporary = false;
							// 当担当者のタスクが終了状態でない場合は、編集可
							mCanEditTask = task.getStatus().equals(Task.Status.END) ?
									false : true;

							// 更新の判定
							Task old = mDbAdapter.fetchTaskByTaskId(mTaskId);
							// No local copy yet, so the server copy is saved without asking.
							if (old == null) {
								// DBに保存
								mDbAdapter.updateTask(task);

								// タスク詳細情報の取得に移行
								getTaskwithReport();
								return;
							}

							// Asks only when the server timestamp is strictly later. Cancel builds
							// the tabs from this first response and leaves the local row
							// unchanged.
							if (isUpdate(old.getUpdateDate(), taskObj.getString("updated"))) {
								new AlertDialog.Builder(TaskSearchResultActivity.this)
										.setTitle(R.string.activity_title_task_search_result)
										.setMessage(R.string.msg_confirm_task_update)
										.setPositiveButton(R.string.confirm_save_ok,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														// DBに保存
														mDbAdapter.updateTask(task);
														// タスク詳細情報の取得に移行
														getTaskwithReport();
													}
												})
										.setNeutralButton(android.R.string.cancel,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														createTabs(taskObj);
													}
												})
										.show();
							} else {
								// タスク概要タブ表示
								createTabs(taskObj);
							}
						} catch (JSONException e) {
							// エラーダイアログ表示
							Utils.createDialog(TaskSearchResultActivity.this,
									R.string.dialog_title_error,
									ExceptionStatus.JSON_EXCEPTION.getMessage(TaskSearchResultActivity.this),
									null).show();
						}
					}

					// Returns false for equal timestamps, so an unchanged task goes straight to
					// createTabs.
					boolean isUpdate(String strOldDate, String strNewDate) {
						Time oldDate = SAUtils.parseDateToTime(strOldDate);
						Time newDate = SAUtils.parseDateToTime(strNewDate);
						return newDate.after(oldDate);
					}
				});
		task.execute();
	}

	private void getTaskwithReport() {
		// Second fetch, with the boolean argument true. Its response, not the first one, fills the
		// tabs.
		GetTasksIdTask task = new GetTasksIdTask(this, mDbAdapter, mTaskId, true,
				new GetTasksIdTask.OnSuccessListener() {

			@Override
			public void onSuccess(Task task, JSONObject reportObj) {
				createTabs(reportObj);
			}
		});
		task.execute();
	}


	private void createTabs(JSONObject reportObj) {
		// Cleared first so that a repeated call does not add duplicate tabs.
		mTabHost.clearAllTabs();

		Bundle taskInfo = new Bundle();

		// If a field is missing, the dialog is shown, but tabs are still built with whatever keys
		// were put before the failure.
		try {
			taskInfo.putString("title", reportObj.getString("name"));
			taskInfo.putString("group", reportObj.getJSONObject("group").getString("name"));
			taskInfo.putString("dispatcher", reportObj.getJSONObject("user").getString("name"));
			taskInfo.putString("operator", reportObj.getJSONObject("reporter").getString("name"));
			taskInfo.putString("datetime", reportObj.getString("date"));
			taskInfo.putString("place", reportObj.getJSONObject("place").getString("name"));
			taskInfo.putString("template", reportObj.getJSONObject("template").getString("name"));
		} catch (JSONException e) {
			// エラーダイアログ表示
			Utils.createDialog(TaskSearchResultActivity.this,
					R.string.dialog_title_error,
					ExceptionStatus.JSON_EXCEPTION.getMessage(TaskSearchResultActivity.this),
					null).show();
		}
		// Extras are matched by name. A name not handled below adds nothing to the intent.
		for (TabInfo info : TABS) {
			Intent intent = new Intent(this, info.target);

			for (String extra : info.extras) {
				if (extra.equals(Task.Column.KEY_TASK_ID.getName())) {
					intent.putExtra(extra, mTaskId);
				} else if (extra.equals(TaskSearchResultActivity.KEY_TASK_INFO)) {
					intent.putExtra(extra, taskInfo);
				} else if (extra.equals("read_only")) {
					// The report tab opened from search results is always read-only, even when the
					// task is editable.
					intent.putExtra(extra, true);
				} else if (extra.equals("temporary_task_flag")) {
					intent.putExtra(extra, mTemporary);
				}
			}

			info.addTab(this, mTabHost, intent);
		}

		mTabHost.setVisibility(View.VISIBLE);
		// The report tab is shown first, although the task info tab is added first.
		mTabHost.setCurrentTabByTag(TAG_REPORT_VIEW);
		mReadyToCopy = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニュー生成
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_search_result, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Forces the menu to be rebuilt on the first menu key press, so onPrepareOptionsMenu sees
        // the current flags.
        if (Utils.laterThanHoneycomb() && oneTimeFlag && keyCode == KeyEvent.KEYCODE_MENU) {
            invalidateOptionsMenu();
            oneTimeFlag = false;
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both items are refreshed from the flags each time the menu is prepared.
		MenuItem mItem = menu.findItem(R.id.menu_task_search_result_copy);
		mItem.setEnabled(mReadyToCopy);
		// 担当者がログインユーザ、かつ完了状態以外であれば、編集できるようにボタンを押せるようにする
		MenuItem mEditItem = menu.findItem(R.id.menu_task_search_result_edit_report);
		mEditItem.setEnabled(mCanEditTask);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.menu_task_search_result_copy: {
        	// クライアントログ
        	ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "コピーボタン押下", "taskId=" + mTaskId);
        	// 頭部情報を持って、新規タスク作成画面へ
        	final Intent intent = new Intent(this, NewTaskActivity.class);
        	// The copy screen gets the id and the temporary flag, so it can read the task from the
        	// matching table.
        	intent.putExtra("key_copy_task", true);
        	intent.putExtra("key_copy_task_id", mTaskId);
        	intent.putExtra("key_copy_task_temporary", mTemporary);
        	startActivity(intent);
        	// 自身は終了
        	finish();
        	return true;
        }
        case R.id.menu_task_search_result_edit_report: {
        	// クライアントログ
        	ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "レポート編集ボタン押下", "taskId=" + mTaskId);
        	// 仮タスクフラグとタスクIDを渡してレポート画面へ
        	final Intent intent = new Intent(this, ReportViewActivity.class);
        	// Unlike the tab, this intent sets no read_only extra.
        	intent.putExtra("temporary_task_flag", mTemporary);
        	intent.putExtra(Task.Column.KEY_TASK_ID.getName(), mTaskId);
        	startActivity(intent);
        	finish();
        	return true;
        }
	    default:
	        return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {

		// While the report tab is showing a form other than its top one, every key event, back
		// included, goes to that child activity.
		if (mTabHost.getCurrentTabTag() != null && mTabHost.getCurrentTabTag().equals(TAG_REPORT_VIEW)) {

			// The cast relies on the report tab's content being the ReportViewActivity started by
			// createTabs.
			ReportViewActivity reportActivity = (ReportViewActivity) getCurrentActivity();


			if(!reportActivity.isTopForm()) {
				// ルート画面以外の場合、子画面にキーイベントを渡す

				return getCurrentActivity().dispatchKeyEvent(ev);

			}
		}

		// Back deletes the temp row for this id whether or not the task was temporary, then closes
		// the screen.
		if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_DOWN) {

			mDbAdapter.deleteTempTask(mTaskId);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(ev);
	}

	/**
	 * タブ情報
	 */
	private static class TabInfo {

		private final Class<?> target;

		private final String tag;

		private final int label;

		private final String[] extras;

		/**
		 * The varargs become the extras list that createTabs iterates.
		 */
		private TabInfo(Class<?> target, String tag, int label, String... extras) {
			this.target = target;
			this.tag = tag;
			this.label = label;
			this.extras = extras;
		}

		private void addTab(Context context, TabHost tabHost, Intent intent) {
			// The label is a string resource resolved through the given context.
			tabHost.addTab(tabHost.newTabSpec(tag)
					.setIndicator(context.getString(label))
					.setContent(intent));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
