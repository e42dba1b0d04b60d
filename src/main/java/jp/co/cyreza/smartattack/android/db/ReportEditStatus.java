/*
 * Keeps one edit status per task, report, item and order in the report_edit_status table, stored
 * as the integer code of an EditStatus. Each query builds a WHERE clause from the four keys with
 * escaped string literals. The cursor-reading methods close their cursor in a finally block.
 * update acts as an upsert: it looks up the row with the same four keys and updates it, or inserts
 * a new one when none exists.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;

import net.sqlcipher.database.SQLiteDatabase;

public class ReportEditStatus implements Row {

    public static final String TABLE_NAME = "report_edit_status";

    public enum Column implements IColumn {
        KEY_TASK_ID("taskId", "text", false),
        KEY_REPORT_ID("reportId", "text", false),
        KEY_ITEM_ID("itemId", "text", false),
        KEY_ORDER("itemOrder", "integer", false),
        KEY_EDIT_STATUS("edited", "integer", false);

        private final String mName;
        private final String mType;
        private final boolean mNillable;

        Column(final String name, final String type, final boolean nullable) {
            mName = name;
            mType = type;
            mNillable = nullable;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public boolean nillable() {
            return mNillable;
        }

    }

    protected final String mTaskId;
    protected final String mReportId;
    protected final String mItemId;
    protected final int mOrder;
    /**
     * Holds the numeric code rather than the enum; getEditStatus converts it back on every call.
     */
    private final int mEditStatus;

    /**
     * editStatus must be non-null, since its code is read at once.
     */
    public ReportEditStatus(final String taskId, final String reportId, final String itemId, final int order, final EditStatus editStatus) {
        mTaskId = taskId;
        mReportId = reportId;
        mItemId = itemId;
        mOrder = order;
        mEditStatus = editStatus.getCode();
    }

    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put(Column.KEY_TASK_ID.getName(), mTaskId);
        values.put(Column.KEY_REPORT_ID.getName(), mReportId);
        values.put(Column.KEY_ITEM_ID.getName(), mItemId);
        values.put(Column.KEY_ORDER.getName(), mOrder);
        // The code is written as a string into an integer column.
        values.put(Column.KEY_EDIT_STATUS.getName(), String.valueOf(mEditStatus));
        return values;
    }

    public static ReportEditStatus retrieve(final Cursor cursor) {
        return new ReportEditStatus(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TASK_ID.getName())), cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_REPORT_ID.getName())), cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_ITEM_ID.getName())), cursor.getInt(cursor.getColumnIndexOrThrow(Column.KEY_ORDER.getName())), EditStatus.getEditStatus(cursor.getInt(cursor.getColumnIndexOrThrow(Column.KEY_EDIT_STATUS.getName()))));
    }

    // Doubles single quotes so the value stays inside its quoted SQL literal
    private static String escape(final String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the first row matching all four keys, or null when there is none; the finally block
     * closes the cursor even after the early return.
     */
    public static ReportEditStatus fetch(final SQLiteDatabase database, final String taskId, final String reportId, final String itemId, final int order) {
        Cursor cursor = null;
        try {
            cursor = Table.REPORT_EDIT_STATUS.fetch(database,
                    Column.KEY_TASK_ID.getName() + "='" + escape(taskId) + "' AND " + Column.KEY_REPORT_ID.getName() + "='" + escape(reportId) + "' AND "
                            + Column.KEY_ITEM_ID.getName() + "='" + escape(itemId) + "' AND " + Column.KEY_ORDER.getName() + "='" + order + "'");
            if (cursor.moveToNext()) {
                return ReportEditStatus.retrieve(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Leaves out the order condition, so it collects the status of every order of one item; the
     * list is empty when nothing matches.
     */
    public static List<ReportEditStatus> fetch(final SQLiteDatabase database, final String taskId, final String reportId, final String itemId) {
        final List<ReportEditStatus> items = new ArrayList<ReportEditStatus>();
        Cursor cursor = null;
        try {
            cursor = Table.REPORT_EDIT_STATUS.fetch(database,
                    Column.KEY_TASK_ID.getName() + "='" + escape(taskId) + "' AND " + Column.KEY_REPORT_ID.getName() + "='" + escape(reportId) + "' AND "
                            + Column.KEY_ITEM_ID.getName() + "='" + escape(itemId) + "'");
            while (cursor.moveToNext()) {
                items.add(ReportEditStatus.retrieve(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Looks up this object's four keys. The first matching row is overwritten by its row id; when
     * no row matches, a new one is inserted. Two calls with the same keys therefore leave one row.
     */
    public void update(final SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            cursor = Table.REPORT_EDIT_STATUS.fetch(database,
                    Column.KEY_TASK_ID.getName() + "='" + escape(mTaskId) + "' AND " + Column.KEY_REPORT_ID.getName() + "='" + escape(mReportId) + "' AND "
                            + Column.KEY_ITEM_ID.getName() + "='" + escape(mItemId) + "' AND " + Column.KEY_ORDER.getName() + "='" + mOrder + "'");
            if (cursor.moveToNext()) {
                Table.REPORT_EDIT_STATUS.update(database, this, Table.getRowId(cursor));
            } else {
                Table.REPORT_EDIT_STATUS.insert(database, this);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void updateReportId(final SQLiteDatabase database, final String newId, final String oldId) {
        final ContentValues values = new ContentValues();

        // Matches only reportId, so rows of every task that carry oldId are renamed.
        final String where = Column.KEY_REPORT_ID.getName() + "='" + escape(oldId) + "'";

        values.put(Column.KEY_REPORT_ID.getName(), newId);

        database.update(Table.REPORT_EDIT_STATUS.getName(), values, where, null);
    }

    /**
     * Removes the status rows of every report and item under the task; the result comes from
     * Table.REPORT_EDIT_STATUS.delete.
     */
    public static boolean delete(final SQLiteDatabase database, final String taskId) {
        return Table.REPORT_EDIT_STATUS.delete(database, Column.KEY_TASK_ID, taskId);
    }

    public EditStatus getEditStatus() {
        return EditStatus.getEditStatus(mEditStatus);
    }

}
