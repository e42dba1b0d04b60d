/*
 * Looks up the earlier report that a task should refer back to, then records that report's task id
 * and template version both in the database and in two fields handed to a listener. The
 * constructor loads the user's group ids first. Each task then takes one of two paths: if it
 * already has a stored past-reference id, that id is checked again; if not, the server is asked
 * for the newest reported or confirmed task with the same template and place. Either way, the
 * chosen report is fetched in full before its id and version are saved. A CountDownLatch holds one
 * count per task, each path releases it as it ends, and the caller blocks on it before calling the
 * listener. The two result fields are shared by every task in a call, so with several tasks the
 * listener receives whatever the last successful fetch wrote.
 */
package jp.co.cyreza.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Group;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.net.api.GetTasksIdTask;
import jp.co.cyreza.smartattack.android.net.api.GetTasksTask;

import org.json.JSONObject;

public class PastReferenceReportManager {

    private Context mContext;
    private DbAdapter mDbAdapter;
    /**
     * Ids of the groups the current user belongs to, loaded once in the constructor and empty when
     * no user id is stored. The list filters fetched past reports and narrows the server search.
     */
    private List<String> mGroupIdList;
    /**
     * Written by each successful report fetch and read when the listener is called. They are never
     * reset, so values carry over between calls on the same instance and stay null on a fresh one
     * until a fetch succeeds.
     */
    private String mPastReferenceTaskId;
    private String mPastReferenceTemplateVersion;

    /**
     * Receives the id and template version held in the result fields once all lookups have
     * finished.
     */
    public interface OnFinishListener {
        void onFinish(String pastReferenceTaskId, String pastReferenceTemplateVersion);
    }

    public PastReferenceReportManager(Context context, DbAdapter dbAdapter) {
        mContext = context;
        mDbAdapter = dbAdapter;
        // Groups are read only here, so a change in the user's groups after construction is not
        // seen by this instance.
        mGroupIdList = getUsableGroupIdList();
    }

    /*
     * 過去現場機能の存在する報告書から過去現場を探す
     */
    public void getPastReferenceReport(String rootId, final OnFinishListener onFinishListener) {
        // 及第点の報告書ステータスのみ参照する
        Task.Status[] status = {Task.Status.NEW, Task.Status.READY_NEW, Task.Status.NEW_TASK,
                Task.Status.READY_NEW_TASK, Task.Status.NEW_TASK_REGISTERED, Task.Status.READY_NEW_TASK_REGISTERED,
                Task.Status.READY_BACK, Task.Status.DONE, Task.Status.READY_DONE, Task.Status.NOT_READY_DONE,
                Task.Status.BACK};
        // DBから及第点のステータスをもつ全報告書を取得する
        Cursor cursor = mDbAdapter.fetchTaskByStatus(rootId, status);
        // With no cursor there is nothing to check, so the listener is told at once with nulls and
        // the result fields are left untouched.
        if (cursor == null) {
            onFinishListener.onFinish(null, null);
            return;
        }
        // 取得した報告書のうち過去参照のあるもののみをリストに加える
        List<Task> tasks = getPastReferenceTasks(cursor);
        // The list is fully built before the cursor is closed, so closing it here cannot affect
        // the lookups that follow.
        cursor.close();
        // With no qualifying task the latch is skipped and the listener receives the current field
        // values straight away.
        if (tasks != null && tasks.size() != 0) {
            // リストの中の全てのタスクを順次処理する
            CountDownLatch latch = new CountDownLatch(tasks.size());
            // Each task starts one asynchronous chain, and each branch of that chain shown here
            // ends in a single countDown, so the latch reaches zero once every task has finished.
            for (Task task : tasks) {
                if (!task.getPastReferenceTaskId().isEmpty()) {
                    // DBに過去参照のタスクIDが保存されている場合
                    getTaskByReferenceTaskId(task, latch);
                } else {
                    // DBに過去参照が保存されていない場合
                    getPastReferenceTaskId(task, latch);
                }

            }
            // Blocks the calling thread until every task has counted down. An interrupt is only
            // logged, and the listener then gets whatever has been written so far.
            try {
                // 処理が終わるまで待つ
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        onFinishListener.onFinish(mPastReferenceTaskId, mPastReferenceTemplateVersion);
    }

    /*
     * 過去現場機能の存在する報告書から過去現場を探す
     */
    public void getPastReferenceReport(Task task, final OnFinishListener onFinishListener) {
        // Same flow as the list variant, but for one given task, with no check of its status or of
        // its template's past-reference flag.
        CountDownLatch latch = new CountDownLatch(1);
        if (!task.getPastReferenceTaskId().isEmpty()) {
            // 既に過去参照のタスクが存在することが分かっている場合
            getTaskByReferenceTaskId(task, latch);
        } else {
            // 過去参照を確認していない場合
            getPastReferenceTaskId(task, latch);
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onFinishListener.onFinish(mPastReferenceTaskId, mPastReferenceTemplateVersion);
    }

    // 過去参照のある報告書が存在することを元にテンプレート情報全てを取得する
    private void getTaskByReferenceTaskId(final Task task, final CountDownLatch latch) {
        // Fetches the stored past report to check that it still exists, is not deleted and belongs
        // to one of the user's groups.
        GetTasksIdTask getTasksIdTask = new GetTasksIdTask(
                mContext,
                mDbAdapter,
                task.getPastReferenceTaskId(),
                false,
                new GetTasksIdTask.OnSuccessListener() {
                    @Override
                    public void onSuccess(final Task pastReferenceTask, JSONObject json) {
                        // A missing, deleted or foreign-group report clears the stored reference,
                        // and a non-cancelable dialog then restarts the search once the user
                        // confirms. Only that later search counts the latch down for this task.
                        if (pastReferenceTask == null || pastReferenceTask.isDeleted()
                                || !mGroupIdList.contains(pastReferenceTask.getGroupId())) {
                            // 過去参照のタスクが削除された、または所属グループのものでない場合
                            mDbAdapter.updateTaskPastReferenceTaskInfo(task.getTaskId(), null, null);
                            new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.dialog_title_past_reference))
                                    .setMessage(mContext.getString(R.string.dialog_msg_past_reference_task_deleted))
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            mContext.getString(R.string.confirm_yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // 過去現場報告書が存在しなかった場合のAPIを行う
                                                    getPastReferenceTaskId(task, latch);
                                                }
                                            })
                                    .show();
                            // Returning here leaves the latch count to the search started from the
                            // dialog.
                            return;
                        }
                        // タスクを取得する
                        getReportByPastReferenceTaskId(task.getTaskId(), pastReferenceTask.getTaskId(), false, latch);
                    }
                },
                false,
                false);
        getTasksIdTask.execute();

    }

    // 過去現場報告書のタスクを取得して表示要素にセットする
    private void getReportByPastReferenceTaskId(final String targetTaskId, final String taskId, final boolean
            isShowDialog, final CountDownLatch latch) {
        // Fetches the past report itself. targetTaskId names the task whose reference is updated,
        // and taskId names the past report.
        GetTasksIdTask getTasksIdTask = new GetTasksIdTask(
                mContext,
                mDbAdapter,
                taskId,
                true,
                new GetTasksIdTask.OnSuccessListener() {
                    @Override
                    public void onSuccess(Task task, JSONObject json) {
                        // If either the task or its JSON is missing, the stored reference is
                        // cleared, a notice is shown and the latch is released without changing
                        // the result fields.
                        if (task == null || json == null) {
                            mDbAdapter.updateTaskPastReferenceTaskInfo(targetTaskId, null, null);
                            // リストの報告書が取得不可能だった場合
                            SAUtils.showOnlyCloseButtonDialog(mContext, R.string.activity_title_report_view, R.string
                                    .dialog_msg_past_reference_task_couldnt_get);
                            latch.countDown();
                            return;
                        }
                        // The reference is saved to the database before the shared fields are
                        // written. With several tasks in flight, the fields end up holding the
                        // last write.
                        mDbAdapter.updateTaskPastReferenceTaskInfo(targetTaskId, task.getTaskId(), task
                                .getTemplateVersion());
                        mPastReferenceTaskId = taskId;
                        mPastReferenceTemplateVersion = task.getTemplateVersion();
                        latch.countDown();
                    }
                },
                isShowDialog,
                true,
                true);
        getTasksIdTask.execute();
    }

    /*
     * 過去現場機能の該当する報告書が存在するか探索する
     */
    private void getPastReferenceTaskId(final Task targetTask, final CountDownLatch latch) {
        // 報告書APIの発行
        GetTasksTask getTasksTask = new GetTasksTask(
                mContext,
                false,
                1,
                new GetTasksTask.OnSuccessListener() {
                    @Override
                    public void onSuccess(List<Task> tasks, boolean hasMore) {
                        // タスクが見つかった場合
                        if (tasks != null && tasks.size() > 0) {
                            // Only the first returned task is used; the query below sorts by date.
                            Task task = tasks.get(0);
                            // 見つけたタスクのタスクIDを含めたAPIを発行する
                            getReportByPastReferenceTaskId(targetTask.getTaskId(), task.getTaskId(), false, latch);
                        } else {
                            // タスクが存在しなかった場合
                            mDbAdapter.updateTaskPastReferenceTaskInfo(targetTask.getTaskId(), "", "");
                            // Empty strings are stored when nothing matches. Callers treat an
                            // empty id like no reference, so the next call searches again.
                            latch.countDown();
                        }
                    }
                },
                false);
        // クエリのセット
        Calendar toCal = Calendar.getInstance();
        // The upper bound is the target task's execution time, parsed ignoring the time zone,
        // moved back one second: for example, 10:00:00 becomes 09:59:59.
        toCal.setTimeInMillis(SAUtils.parseDateToTimeIgnoreTimezone(targetTask.getExecutionTime()).toMillis(true));
        toCal.add(Calendar.SECOND, -1);

        // "HH" prints hours 0 to 23, so midnight is written as 00. Z appends an offset such as
        // +0900.
        getTasksTask.addParam("to", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(toCal.getTime()));
        // Candidates must share the target's template and place and be reported or confirmed.
        getTasksTask.addParam("template", targetTask.getTemplateId());
        getTasksTask.addParam("place", targetTask.getPlaceId());
        getTasksTask.addParam("status", "reported,confirmed");
        getTasksTask.addParam("sort", "date");
        // With no known groups, the group filter is left off rather than sent empty.
        if (mGroupIdList.size() != 0) {
            getTasksTask.addParam("group", joinListToComma(mGroupIdList));
        }
        getTasksTask.execute();
    }

    // タスクリストの中で過去参照可のテンプレートを持つもののみをリストに加える
    private List<Task> getPastReferenceTasks(Cursor cursor) {
        // Keeps only tasks whose exact template version exists locally with the past-reference
        // flag set. Tasks whose template is missing are dropped.
        List<Task> tasks = new ArrayList<>();
        while (cursor.moveToNext()) {
            Task task = Task.retrieve(cursor);
            Template template = getTemplateByTask(task);
            if (template != null && template.getPastReferenceFlg()) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    private Template getTemplateByTask(Task task) {
        return mDbAdapter.fetchTemplate(task.getTemplateId(), task.getTemplateVersion());
    }

    // 文字列のリストを","区切りの一つの文字列に整形する
    private String joinListToComma(List<String> list) {
        // Puts a comma before every element after the first: g1, g2, g3 gives g1,g2,g3, and an
        // empty list gives an empty string.
        String result = "";
        for (String str : list) {
            result = (result.length() > 0 ? result + "," : result) + str;
        }
        return result;
    }

    // ユーザーが所属しているグループ一覧を取得する
    private List<String> getUsableGroupIdList() {
        List<String> groupIdList = new ArrayList<>();
        String userId = Settings.getUserID(mContext);
        // Without a stored user id no groups are loaded. This leaves the server search unfiltered
        // by group, and every fetched past report then fails the group check.
        if (TextUtils.isEmpty(userId)) {
            return groupIdList;
        }
        Cursor cursor = mDbAdapter.fetchUsableGroupRelatedByUserId(userId);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                Group group = Group.retrieve(cursor);
                groupIdList.add(group.getGroupId());
            }
            cursor.close();
        }
        return groupIdList;
    }

}
