package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * タスク関連のメソッドを提供するDB管理関連のクラス
 * temporary_tasksテーブルへの操作
 */
public class TemporaryTask extends Task {
    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "temporary_tasks";

    /**
     * コンストラクタ
     * @param task タスク
     */
    public TemporaryTask(Task task) {
        super(task);
    }

    /**
     * ContentValuesを取得する
     *
     * @return ContentValues
     */
    @Override
    public ContentValues getContentValues() {
        // This returns the same columns as Task, so the temporary table needs Task's column
        // layout.
        return super.getContentValues();
    }

    /**
     * taskIdから該当するレコードのIDを取得する
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param taskId         タスクID
     * @return ID
     */
    public static long getRowId(SQLiteDatabase sqLiteDatabase, String taskId) {
        Cursor cursor = Table.TEMPORARY_TASKS.fetch(sqLiteDatabase, Task.Column.KEY_TASK_ID, taskId);
        // The cursor is handed to Table and is not used again here.
        return Table.getRowIdAndClose(cursor);
    }

    /**
     * taskIdから該当するタスクを取得する
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param taskId         タスクID
     * @return Task
     */
    public static Task fetchByTaskId(SQLiteDatabase sqLiteDatabase, String taskId) {
        Cursor cursor = Table.TEMPORARY_TASKS.fetch(sqLiteDatabase, Task.Column.KEY_TASK_ID, taskId);
        // The cursor is handed over here as well and is not read again in this method.
        return retrieveAndClose(cursor);
    }

    /**
     * タスクを削除する
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param taskId         タスクID
     * @return 成功すればtrue
     */
    public static boolean delete(SQLiteDatabase sqLiteDatabase, String taskId) {
        // Only the temporary table is touched. Rows are matched by task ID.
        return Table.TEMPORARY_TASKS.deleteByTaskId(sqLiteDatabase, taskId);
    }
}
