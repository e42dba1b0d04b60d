/*
 * Reads and writes the edit status of one report item in the temporary edit-status table, keyed by
 * task, report, item and order. fetch returns the first matching row as an object, or null when
 * none matches. update looks up the same key and rewrites the found row by its row id, or inserts
 * a new row, so it acts as an insert-or-update. Both methods close their cursor in a finally
 * block.
 */
package jp.co.cyreza.smartattack.android.db;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 報告項目編集状態管理用DB
 * temporary_report_edit_statusテーブルへの操作
 */
public class TemporaryReportEditStatus extends ReportEditStatus {

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "temporary_report_edit_status";

    /**
     * コンストラクタ
     *
     * @param status ReportEditStatus
     */
    public TemporaryReportEditStatus(ReportEditStatus status) {
        // The key fields are copied straight from the other object's fields, and the status is
        // copied through its getter.
        super(status.mTaskId, status.mReportId, status.mItemId,
                status.mOrder, status.getEditStatus());
    }

    /**
     * レコード取得
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param taskId         タスクID
     * @param reportId       報告書ID
     * @param itemId         報告項目ID
     * @param order          順序
     * @return ReportEditStatus
     */
    public static ReportEditStatus fetch(SQLiteDatabase sqLiteDatabase, String taskId, String reportId,
                                         String itemId, int order) {
        // It starts as null so that the finally block can tell whether a cursor was obtained
        // before an exception.
        Cursor cursor = null;
        try {
            // 値中のシングルクォートはエスケープする
            String selection = new StringBuilder().append(Column.KEY_TASK_ID.getName())
                    .append("='").append(String.valueOf(taskId).replace("'", "''")).append("' AND ")
                    .append(Column.KEY_REPORT_ID.getName()).append("='")
                    .append(String.valueOf(reportId).replace("'", "''")).append("' AND ")
                    .append(Column.KEY_ITEM_ID.getName()).append("='")
                    .append(String.valueOf(itemId).replace("'", "''")).append("' AND ")
                    .append(Column.KEY_ORDER.getName()).append("='")
                    .append(order).append("'").toString();
            // Single quotes in the three ids are doubled, and the order is written quoted as well,
            // e.g. order 3 becomes '3'.
            cursor = Table.TEMPORARY_REPORT_EDIT_STATUS.fetch(sqLiteDatabase, selection);
            // Only the first matching row is used; any further rows with the same key are not
            // read.
            if (cursor.moveToNext()) {
                return retrieve(cursor);
            } else {
                // Callers get null, not an empty object, when the key has no row.
                return null; // 該当無し
            }
        } finally {
            // This runs on both return paths and on an exception, so the cursor is always
            // released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * レコード更新
     *
     * @param sqLiteDatabase SQLiteDatabase
     */
    @Override
    public void update(SQLiteDatabase sqLiteDatabase) {
        Cursor cursor = null;
        try {
            // 値中のシングルクォートはエスケープする
            String selection = new StringBuilder().append(Column.KEY_TASK_ID.getName())
                    .append("='").append(String.valueOf(mTaskId).replace("'", "''")).append("' AND ")
                    .append(Column.KEY_REPORT_ID.getName()).append("='")
                    .append(String.valueOf(mReportId).replace("'", "''")).append("' AND ")
                    .append(Column.KEY_ITEM_ID.getName()).append("='")
                    .append(String.valueOf(mItemId).replace("'", "''")).append("' AND ")
                    .append(Column.KEY_ORDER.getName()).append("='")
                    .append(mOrder).append("'").toString();
            // The selection is built the same way as in fetch, but from this object's own key
            // fields.
            cursor = Table.TEMPORARY_REPORT_EDIT_STATUS.fetch(sqLiteDatabase, selection);
            if (cursor.moveToNext()) {
                // The existing row is rewritten through the row id of the first match, read from
                // the cursor's current row.
                Table.TEMPORARY_REPORT_EDIT_STATUS.update(sqLiteDatabase, this, Table.getRowId(cursor));
            } else {
                // With no row for this key yet, a new one is inserted, so the first call of update
                // creates the record.
                Table.TEMPORARY_REPORT_EDIT_STATUS.insert(sqLiteDatabase, this);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
}
