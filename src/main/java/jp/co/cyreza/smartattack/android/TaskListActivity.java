/*
 * Shows the tasks stored for one selected date, filtered by status, and lets the user change day
 * by fling or left/right keys, open a task's report, refresh from the server, or send every ready
 * task. onCreate wires the views and gesture handling and may forward straight to
 * ReportViewActivity; onResume then either runs a full update (when KEY_UPDATE_LIST is set) or
 * reloads from the local database. mDate and mCurrentFilter together pick the cursor used by fill,
 * the GPS check, the address update and the bulk send. update and doSend do their work on a worker
 * thread and post an EndProgress through mHandler, which refreshes the list and shows the result
 * on the main thread. Location is logged only while Settings.isLionMode is true and a location
 * client exists.
 */
package jp.co.cyreza.smartattack.android;

import android.Manifest;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.cyreza.android.gps.MyLocationClient;
import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.PastReferenceReportManager;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.SyncUtils;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

public class TaskListActivity extends ListActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_NOTIFICATION = 202;

    /**
     * Screen label given to ClientLog calls from this screen, both as the PV entry and as the
     * prefix of location log labels.
     */
    private static final String CLIENT_LOG_SCREEN_NAME = "タスク一覧";

    /**
     * Cursor currently bound to the list; fill closes the previous one before replacing it, and
     * onStop closes it.
     */
    @SuppressWarnings("deprecation")
    private Cursor mCursor;

    private DbAdapter mDbAdapter;

    private GestureDetector mGesture;

    private TextView mTitle;

    private TextView mUpdate;

    /**
     * Boolean intent extra; when true, onResume removes it and runs update instead of fill, so
     * each delivery triggers one refresh only.
     */
    public static final String KEY_UPDATE_LIST = "key_update_list";

    /**
     * Selected date string, reloaded from Settings by updateTitle; every task query and the update
     * sync are keyed by it.
     */
    private String mDate;

    /**
     * ALL carries no statuses, so the list starts unfiltered by status until a filter submenu item
     * is chosen.
     */
    private FilterMenu mCurrentFilter = FilterMenu.ALL;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * worker threads run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * True between onResume and onPause; EndProgress checks it so a result arriving in the
     * background does not refill the list or show an alert.
     */
    private boolean mIsActive = true;

    /**
     * Cleared after the first menu key press has forced the options menu to be rebuilt.
     */
    private boolean oneTimeFlag = true;

    /**
     * Created in onResume only when Settings.isLionMode is true, and disabled and set to null in
     * onPause, so the logging methods must check for null.
     */
    private MyLocationClient mLocation;

    /**
     * The middle flag of the last send, reused by the automatic resend.
     */
    private boolean mLastSendMiddle;

    /**
     * Set once the notification permission has been requested again after a denial.
     */
    private boolean mNotificationRequestRepeated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for the inflated views to
        // use it.
        setTheme(Settings.getTheme(this));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_list);

        mDbAdapter = ((SAApplication) getApplication()).getDbAdapter();

        // One detector serves both the list's touch listener and the activity's own onTouchEvent.
        mGesture = new GestureDetector(new TaskListGestureListener());

        mTitle = (TextView) findViewById(R.id.task_list_title);
        mUpdate = (TextView) findViewById(R.id.task_list_updated_date);

        // Needs mTitle, mUpdate and mDbAdapter set above; it also loads mDate, which the first
        // fill in onResume relies on.
        updateTitle();

        ListView lv = getListView();
        // Returning false when the detector does not consume the event lets the list scroll and
        // handle clicks as usual, while horizontal flings change the day.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mGesture.onTouchEvent(motionEvent)) {
                    return true;
                }
                return false;
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String prevActivityName = bundle.getString("key_redirect");
            // Forward only when key_redirect names some other activity; a missing, empty or own
            // class name leaves the list shown.
            if(prevActivityName != null && prevActivityName.length() > 0 && !(TaskListActivity.class.getName().equals(prevActivityName)) ) {
                // 別のActivityから飛んできた場合のみ実行する
                startActivity();
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API level 33.
        if(Build.VERSION.SDK_INT >= 33) checkNotificationPermission();
    }

    /**
     * Reads the task id, then clears the redirect extras so the same intent cannot redirect again;
     * this also drops KEY_UPDATE_LIST, so the following onResume runs fill rather than update.
     */
    private void startActivity() {
        Bundle bundle = getIntent().getExtras();
        String taskId = null;

        if (bundle != null) {
            taskId = bundle.getString(Task.Column.KEY_TASK_ID.getName());
        }

        // Intentデータをクリア
        clearExtras(getIntent());

        if(taskId != null && taskId.length() > 0) {
            // 該当タスクの詳細を表示する
            Intent intent = new Intent(this, ReportViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Task.Column.KEY_TASK_ID.getName(), taskId);
            startActivity(intent);
        }
    }

    /**
     * getIntent returns the same intent object each time, so removals here are seen by later reads
     * in onResume and startActivity().
     */
    private void clearExtras(Intent intent) {
        intent.removeExtra("key_redirect");
        intent.removeExtra("key_highlight_task");
        intent.removeExtra(KEY_UPDATE_LIST);
        intent.removeExtra(Task.Column.KEY_TASK_ID.getName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A logged-out user gets no list; the activity closes before anything is loaded or logged.
        if (!Settings.isLogged(this)) {
            finish();
            return;
        }

        mIsActive = true;
        ClientLog.i(this,CLIENT_LOG_SCREEN_NAME,"PV","");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean(KEY_UPDATE_LIST)) {
            getIntent().removeExtra(KEY_UPDATE_LIST);
            update();
        } else {
            fill();
        }
        Settings.setActivity(this);

        // onPause nulls mLocation, so in practice a new client is created and enabled on each
        // resume.
        if (Settings.isLionMode(this)) {
            if (mLocation == null) {
                mLocation = new MyLocationClient(this);
            }
            mLocation.enable();
        }
    }

    /**
     * Every startActivity(Intent) call made from this class passes here, so the current intent
     * never keeps a task id once the user has navigated away.
     */
    @Override
    public void startActivity(Intent intent) {
        // 遷移前にタスクIDをIntentから削除する
        getIntent().removeExtra(Task.Column.KEY_TASK_ID.getName());
        super.startActivity(intent);
    }

    /**
     * Reads the date back from Settings so a change made by gotoDay is shown, and shows the
     * database's update date for that same date.
     */
    private void updateTitle() {
        mDate = Settings.getDate(this);
        mTitle.setText(SAUtils.formatListTitle(this, mDate));
        mUpdate.setText(SAUtils.formatUpdateDate(this, mDbAdapter.getUpdateDate(mDate)));
    }

    /**
     * Closing first keeps only one open cursor per activity before SAUtils.fillTaskList binds the
     * new one.
     */
    private void fill() {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = getCursor();
        SAUtils.fillTaskList(this, mDbAdapter, mCursor);
    }

    /**
     * Queries by the selected date and the current filter's statuses; ALL passes an empty status
     * array.
     */
    private Cursor getCursor() {
        return mDbAdapter.fetchTaskByStatus(mDate, mCurrentFilter.getStatus());
    }

    /**
     * Touches outside the list go through the same detector, so a fling anywhere on the screen
     * changes the day.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGesture.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    /**
     * Only onFling acts; every other callback returns false so taps, presses and scrolls are not
     * consumed.
     */
    private class TaskListGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // A fling counts only when mostly horizontal: velocityX -1200 and velocityY 300 moves
            // to the next day, velocityX 200 and velocityY -900 returns false and the list
            // scrolls.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX < 0) {
                    nextDay();
                } else {
                    prevDay();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent arg0) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    @Override
    public void onPause() {
        // Cleared before the location client is released so any EndProgress that runs after this
        // skips the refill and the alert.
        mIsActive = false;
        if (mLocation != null) {
            mLocation.disable();
            mLocation = null;
        }

        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        // The cursor is reopened by fill in onResume.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onStop();
    }

    /*******************************
     * 初回のメニューキー押下時にメニューを再生成し、
     * 左右キーで日付を移動する
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Honeycomb and later the first menu key press invalidates the options menu once so it
        // is rebuilt.
        if (Utils.laterThanHoneycomb()) {
            if (oneTimeFlag && keyCode == KeyEvent.KEYCODE_MENU) {
                invalidateOptionsMenu();
                oneTimeFlag = false;
            }
        }

        // Left keys advance and right keys go back, matching the fling direction; the event is
        // still passed to super afterwards.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_SOFT_LEFT:
                nextDay();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                prevDay();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void nextDay() {
        gotoDay(1);
    }

    private void prevDay() {
        gotoDay(-1);
    }

    /**
     * Parses mDate into a Calendar, adds whole days and stores the result; Calendar rolls over
     * months and years, so adding 1 to December 31 gives January 1 of the next year. updateTitle
     * then reloads mDate before fill queries it.
     */
    private void gotoDay(int add) {
        Calendar calendar = Calendar.getInstance();
        SAUtils.setDate(calendar, mDate);
        calendar.add(Calendar.DATE, add);
        Settings.setDate(this, calendar.getTimeInMillis());
        updateTitle();
        fill();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        // The list's row id is the local database id, not the task id string.
        Task task = mDbAdapter.fetchTask(id);
        if (task != null) {
            String taskId = task.getTaskId();
            final String temporaryTaskId = Utils.getTaskIdFromTemporaryReportId(TaskListActivity.this);
            // No temporary report id means nothing is unsaved; a matching id means the user is
            // returning to the same task.
            if(temporaryTaskId == null || taskId.equals(temporaryTaskId)){
                startReportActivity(task);
            }else{

                // Another task has an unsaved report: if it still exists, ask before leaving it,
                // showing its name and date and time; if it no longer exists, open the chosen task
                // directly.
                final Task lastTask = mDbAdapter.fetchTaskByTaskId(temporaryTaskId);
                if(lastTask != null){
                    android.content.DialogInterface.OnClickListener positiveListener = (dialog, which) -> startReportActivity(task);
                    // Choosing no just closes the dialog and stays on the list.
                    android.content.DialogInterface.OnClickListener negativeListener = (dialog, which) -> {};
                    SAUtils.createDialog(TaskListActivity.this, R.string.dialog_title_confirm,
                            new StringBuffer().append(getString(R.string.dialog_message_different_task_last_time))
                                    .append("\n\n")
                                    .append(getString(R.string.dialog_message_unsaved_task_info))
                                    .append("\n")
                                    .append(getString(R.string.new_task_title))
                                    .append(":")
                                    .append(lastTask.getTaskName())
                                    .append("\n")
                                    .append(getString(R.string.new_task_date))
                                    .append(":")
                                    .append(lastTask.getDateSlash() + " " + lastTask.getTime())
                                    .toString())
                            .setPositiveButton(R.string.confirm_yes, positiveListener)
                            .setNegativeButton(R.string.confirm_no, negativeListener).show();
                }else{
                    startReportActivity(task);
                }

            }
        }
    }

    /**
     * Logs the selection and, when Settings.isLionMode is true, the current location before
     * navigating through the overridden startActivity.
     */
    private void startReportActivity(Task task) {
        Intent intent = new Intent(this, ReportViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Task.Column.KEY_TASK_ID.getName(), task.getTaskId());
        ClientLog.i(TaskListActivity.this,CLIENT_LOG_SCREEN_NAME,"タスク選択",
                "taskId=" + task.getTaskId() + "");
        if (Settings.isLionMode(this)) {
            writeOpenReportViewLocationLog();
        }

        startActivity(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the active filter so the checked submenu item follows mCurrentFilter.
        menu.findItem(mCurrentFilter.getMenuId()).setChecked(true);

        MenuItem item = menu.findItem(R.id.menu_task_list_search);
        item.setIntent(new Intent(this, TaskSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // The search item is shown only when Settings.getTaskSearch is enabled, and opens
        // TaskSearchActivity through its attached intent.
        item.setVisible(Settings.getTaskSearch(this));

        MenuItem item2 = menu.findItem(R.id.submenu_task_list_filter_middle);
        MenuItem item3 = menu.findItem(R.id.menu_task_list_send_all_middle);
        // The middle filter and middle send are only hidden here; when sending middle is enabled
        // they keep the visibility set in the menu resource.
        if(!Settings.isSendMiddle(this)) {
            item2.setVisible(false);
            item3.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The filter parent only logs and breaks; its id is not a FilterMenu id, so it falls
            // through to super.
            case R.id.menu_task_list_filter:
                ClientLog.i(TaskListActivity.this,CLIENT_LOG_SCREEN_NAME,"フィルタボタン押下","");
                break;
            case R.id.menu_task_list_refresh:
                ClientLog.i(TaskListActivity.this,CLIENT_LOG_SCREEN_NAME,"更新ボタン押下"
                        ,"選択日付=" + mTitle.getText() +"");
                update();
                return true;
            case R.id.menu_task_list_send_all:
                ClientLog.i(TaskListActivity.this,CLIENT_LOG_SCREEN_NAME,"一括送信ボタン押下",
                        "選択日付=" + mTitle.getText() + "");
                send(false);
                return true;
            case R.id.menu_task_list_send_all_middle:
                ClientLog.i(TaskListActivity.this,CLIENT_LOG_SCREEN_NAME,"一括送信(途中)ボタン押下",
                        "選択日付=" + mTitle.getText() + "");
                send(true);
                return true;
            default:
                break;
        }

        // Filter submenu items resolve through FilterMenu's id map; a match changes the filter and
        // reloads the list, and the new check mark shows the next time the menu is prepared.
        FilterMenu filter = FilterMenu.getInstance(item.getItemId());
        if (filter != null) {
            mCurrentFilter = filter;
            fill();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable spinner and sends pending client logs, then a worker thread runs the
     * sync steps in order: delete old data for the date, delete user-less master data when
     * Settings.isLionMode is true, sync pending tasks, sync users, delete tasks of unrelated
     * groups, sync groups, and finally fetch tasks for the date, whose status is the one reported.
     */
    private void update() {
        final ProgressDialog progress = SAUtils.createSpinnerProgress(this, R.string.progress_update, false);
        progress.show();

        ClientLog.send(this);

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                mDbAdapter.deleteOldData(mDate);

                if (Settings.isLionMode(TaskListActivity.this)) {
                    mDbAdapter.deleteNoUserMasterDatas();
                }

                mDbAdapter.syncPendingTasks(TaskListActivity.this);
                SyncUtils.syncUser(TaskListActivity.this, mDbAdapter, mHandler, null);
                mDbAdapter.deleteTaskByNonRelatedGroups(TaskListActivity.this);
                SyncUtils.syncGroup(TaskListActivity.this, mDbAdapter, mHandler, null);
                final StatusCode status = mDbAdapter.updateTaskByDate(mDate);

                // 過去レポートの取得が有効な場合は取得完了後に終了処理を行う
                if(Settings.getEnableViewPostReport(TaskListActivity.this)){
                    PastReferenceReportManager manager = new PastReferenceReportManager(TaskListActivity.this,mDbAdapter);
                    manager.getPastReferenceReport(mDate, new PastReferenceReportManager.OnFinishListener(){
                        @Override
                        public void onFinish(String departmentCode, String userCode) {
                            ClientLog.i(TaskListActivity.this,CLIENT_LOG_SCREEN_NAME,"更新処理終了後",
                                    "選択日付=" + mTitle.getText() + "");
                            if (Settings.isLionMode(TaskListActivity.this)) {
                                writeLocationLog(getString(R.string.menu_item_name_refresh));
                            }
                            // Posted through mHandler so the list refill and dialogs run on the
                            // main thread whichever thread calls onFinish.
                            mHandler.post(new EndProgress(R.string.dialog_title_update_list, status, progress, false));
                        }
                    });
                }else{
                    ClientLog.i(TaskListActivity.this,CLIENT_LOG_SCREEN_NAME,"更新処理終了後",
                            "選択日付=" + mTitle.getText() + "");
                    if (Settings.isLionMode(TaskListActivity.this)) {
                        writeLocationLog(getString(R.string.menu_item_name_refresh));
                    }
                    mHandler.post(new EndProgress(R.string.dialog_title_update_list, status, progress, false));
                }

            }
        });
        thread.start();
    }

    /**
     * When any ready task in the current list lacks GPS data, the user must confirm before
     * sending; otherwise the send starts at once. An IOException from the check shows a no-space
     * alert and nothing is sent.
     */
    private void send(final boolean bMiddle) {
        try {
            if (hasEmptyGps()) {
                SAUtils.showConfirmEmptyGps(this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doSend(false, bMiddle);
                    }
                });
            } else {
                doSend(false, bMiddle);
            }
        } catch(IOException e) {
            SAUtils.showAlert(this, R.string.dialog_title_file_io, SAStatus.NO_SPACE_ERROR, null);
        }
    }

    /**
     * Walks the current filtered cursor and stops at the first ready task with empty GPS; the
     * finally block closes the cursor on early return and on exception.
     */
    private boolean hasEmptyGps() throws IOException {
        Cursor c = getCursor();
        if (c == null) {
            return false;
        }
        try {
            while (c.moveToNext()) {
                Task task = Task.retrieve(c);
                if (task != null
                        && task.getStatus().isReady()
                        && SAUtils.hasEmptyGps(getApplicationContext(), mDbAdapter, task.getTaskId())) {
                    return true;
                }
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Stores bMiddle so an automatic resend from EndProgress uses the same mode; checkAddress runs
     * on the main thread before the worker starts.
     */
    private void doSend(final boolean retry, final boolean bMiddle) {
        final ProgressDialog progress = SAUtils.createSpinnerProgress(this, R.string.progress_send, false);
        progress.show();
        mLastSendMiddle = bMiddle;

        checkAddress();

        ClientLog.send(this);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final StatusCode status = sendAll(bMiddle);
                mHandler.post(new EndProgress(R.string.dialog_title_send_all, status, progress, retry));
            }
        });
        thread.start();
    }

    /**
     * Updates the stored address of each ready task in the current list; an IOException stops the
     * loop, is printed, and the send still goes ahead.
     */
    private void checkAddress() {
        Cursor c = getCursor();
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Task task = Task.retrieve(c);
                if (task != null
                        && task.getStatus().isReady()) {
                    SAUtils.updateAddress(getApplicationContext(), mDbAdapter, task.getTaskId());
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
    }

    /**
     * A null cursor returns OK without sending anything.
     */
    private StatusCode sendAll(boolean bMiddle) {
        StatusCode status = SAStatus.OK;
        Cursor cursor = getCursor();

        if (cursor == null) {
            return status;
        }

        // カーソルを閉じる前にタスクを一覧に取り出してから送信する
        List<Task> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(Task.retrieve(cursor));
        }
        // The cursor is closed before the network call, so Client.sendAll works only on the copied
        // list.
        cursor.close();

        status = Client.sendAll(this, list, mDbAdapter, bMiddle);

        // Location is logged after the send, only when Settings.isLionMode is true.
        if (Settings.isLionMode(this)) {
            writeLocationLog(getString(R.string.menu_item_name_send_all));
        }

        return status;
    }

    /**
     * Runs on the main thread through mHandler to close the spinner and report the result of an
     * update or a send.
     */
    private class EndProgress implements Runnable {

        private final int mTitleId;

        private final StatusCode mStatus;

        private final ProgressDialog mProgress;

        private final boolean mRetry;

        private EndProgress(int titleId, StatusCode status, ProgressDialog progress, boolean retry) {
            mTitleId = titleId;
            mStatus = status;
            mProgress = progress;
            mRetry = retry;
        }

        @Override
        public void run() {
            // The first PRECONDTION_FAILED result shows a retry message, and dismissing it resends
            // once with retry set to true. A second failure takes the normal branch, so there is
            // at most one automatic resend. The resend reuses the middle flag of the last send.
            if (mStatus == HttpStatusCode.PRECONDTION_FAILED
                && !mRetry) {
                mProgress.dismiss();
                Utils.showAlert(TaskListActivity.this, mTitleId, getText(R.string.msg_retry_to_send_report)
                        , new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                doSend(true, mLastSendMiddle);
                            }
                        });
            } else {
                // The progress is always dismissed and the update date always refreshed, but the
                // list refill and the alert happen only while the screen is active.
                if (mIsActive) {
                    fill();
                }
                updateTitle();
                mProgress.dismiss();

                if (mIsActive) {
                    SAUtils.showAlert(TaskListActivity.this, mTitleId, mStatus);
                }
            }
        }
    }


    /**
     * Logs the current position as "latitude,longitude" under the screen label plus the menu name;
     * nothing is logged without a location client or without a fix.
     */
    private void writeLocationLog(String menu) {
        if (mLocation != null) {
            Location location = mLocation.getLocation();
            if (location != null) {
                // ログ
                ClientLog.location(TaskListActivity.this,CLIENT_LOG_SCREEN_NAME + " " + menu, "LOCATION"
                        ,location.getLatitude() +
                                "," + location.getLongitude());
            }
        }
    }

    /**
     * Same position log as writeLocationLog but under a fixed label for opening a report.
     */
    private void writeOpenReportViewLocationLog() {
        if (mLocation != null) {
            Location location = mLocation.getLocation();
            if (location != null) {
                ClientLog.location(TaskListActivity.this,"レポート PV", "LOCATION"
                        , location.getLatitude() +
                                "," + location.getLongitude());
            }
        }
    }


    /**
     * Maps each filter submenu id to the statuses passed to fetchTaskByStatus. UNREPORTED is the
     * union of NEW_BY_SERVER and NEW_BY_CLIENT, NEW_BY_CLIENT is the union of its unregistered and
     * registered variants, and most statuses come paired with their READY_ form.
     */
    private enum FilterMenu {

        UNREPORTED(R.id.submenu_task_list_filter_new,
                Task.Status.NEW,
                Task.Status.READY_NEW,
                Task.Status.NEW_TASK,
                Task.Status.READY_NEW_TASK,
                Task.Status.NEW_TASK_REGISTERED,
                Task.Status.READY_NEW_TASK_REGISTERED,
                Task.Status.BACK,
                Task.Status.READY_BACK
        ),

        NEW_BY_SERVER(R.id.submenu_task_list_filter_by_server,
                Task.Status.NEW,
                Task.Status.READY_NEW,
                Task.Status.BACK,
                Task.Status.READY_BACK
        ),

        NEW_BY_CLIENT(R.id.submenu_task_list_filter_by_client,
                Task.Status.NEW_TASK,
                Task.Status.READY_NEW_TASK,
                Task.Status.NEW_TASK_REGISTERED,
                Task.Status.READY_NEW_TASK_REGISTERED
        ),

        NEW_BY_CLIENT_UNREGISTERED(R.id.submenu_task_list_filter_by_client_unregistered,
                Task.Status.NEW_TASK,
                Task.Status.READY_NEW_TASK
        ),

        NEW_BY_CLIENT_REGISTERED(R.id.submenu_task_list_filter_by_client_registered,
                Task.Status.NEW_TASK_REGISTERED,
                Task.Status.READY_NEW_TASK_REGISTERED
        ),

        DONE(R.id.submenu_task_list_filter_done,
                Task.Status.DONE,
                Task.Status.READY_DONE,
                Task.Status.NOT_READY_DONE,
                Task.Status.END
        ),

        MIDDLE(R.id.submenu_task_list_filter_middle,
                Task.Status.MIDDLE
        ),

        /**
         * No statuses given, so the varargs array is empty.
         */
        ALL(R.id.submenu_task_list_filter_all),

        ;

        /**
         * Filled once by the static block after all constants exist; getInstance returns null for
         * any id not listed, which onOptionsItemSelected treats as not a filter.
         */
        private static final SparseArray<FilterMenu> MAP = new SparseArray<>();

        static {
            for (FilterMenu menu : FilterMenu.values()) {
                MAP.append(menu.getMenuId(), menu);
            }
        }

        private final int mMenuId;

        private final Task.Status[] mStatus;

        FilterMenu(int id, Task.Status... status) {
            mMenuId = id;
            mStatus = status;
        }

        private static FilterMenu getInstance(int id) {
            return MAP.get(id);
        }

        private int getMenuId() {
            return mMenuId;
        }

        private Task.Status[] getStatus() {
            return mStatus;
        }
    }



    /**
     * Inflates a fresh row for each position, colours the status text of MIDDLE tasks, shows the
     * comment icon only for a non-empty comment, and highlights the row whose task id equals
     * mTaskId.
     */
    static class TaskCursorAdapter extends SimpleCursorAdapter {

        private LayoutInflater inflater;
        private final String mTaskId;

        TaskCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, String taskId) {
            super(context, layout, cursor, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
            mTaskId = taskId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);

            Task task = Task.retrieve(cursor);
            // (途中)タスクの場合、ステータス色を変更
            View viewInflate;
            // A new row every time means the MIDDLE colour and background never carry over into a
            // row for another task.
            viewInflate = inflater.inflate(R.layout.task_item, parent, false);

            if(task.getStatus() == Task.Status.MIDDLE) {
                TextView statusView = (TextView) viewInflate.findViewById(R.id.task_item_status);
                statusView.setTextColor(viewInflate.getContext().getResources().getColor(R.color.task_status_middle));
            }

            // Passing the inflated row as the convert view makes the base adapter bind the cursor
            // columns into it instead of creating another.
            convertView = super.getView(position, viewInflate, parent);

			ImageView taskCommentImage = (ImageView)convertView.findViewById(R.id.task_item_task_comment);
			if(task.getTaskComment() != null && !task.getTaskComment().isEmpty()){
				taskCommentImage.setVisibility(View.VISIBLE);
			}else {
				taskCommentImage.setVisibility(View.GONE);
			}

            // A null mTaskId never matches, so no row is highlighted; other rows get the standard
            // selector background back.
            if(task.getTaskId().equals(mTaskId)){
                convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.selected_task));
            }else{
                convertView.setBackgroundResource(android.R.drawable.list_selector_background);
            }

            return convertView;
        }
    }

    /**
     * Closes the given progress dialog and shows the alert for the status, without the retry or
     * list refresh of EndProgress.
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
            SAUtils.showAlert(TaskListActivity.this, mTitleId, mStatus);
        }
    }

    /**
     * Requests only when the permission is missing and the system says no rationale is needed;
     * when a rationale is expected, nothing is requested.
     */
    private void checkNotificationPermission() {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION_NOTIFICATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the first denial the check runs again once. The request repeats only if the
        // system still reports that no rationale is needed.
        if(requestCode == REQUEST_PERMISSION_NOTIFICATION) {
            // An empty result array, as when the request is cancelled, takes no further action.
            if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && !mNotificationRequestRepeated) {
                mNotificationRequestRepeated = true;
                checkNotificationPermission();
            }
        }
    }
}
