/*
 * Maps rows of the forms table to Form objects and back. getContentValues turns the fields into
 * column values for writes, and retrieve rebuilds a Form from the current cursor row, both through
 * the names in the Column enum. Static helpers build selections by report id, task id or parent
 * report and item, then run them through Table.FORMS or the database directly; fetch closes its
 * cursor, while the cursor-returning helpers leave theirs open for the caller. Booleans are stored
 * as the text "true" or "false" and the status as its numeric value. checkEditStatus folds the
 * per-item edit statuses of a form into one value.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.SAUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class Form implements Row {

    public static final String TABLE_NAME = "forms";
    /**
     * Format string with two %s slots that fetchByParent fills with values already quoted by
     * quote, so the template itself adds no quotes; for example parentReportId='r1' AND
     * parentItemId='i2'.
     */
    private final static String SELECTION_RARENT = Column.KEY_PARENT_REPORT_ID.getName()
            + "=%s AND " + Column.KEY_PARENT_REPORT_ITEM_ID.getName() + "=%s";
    /**
     * Sort clause paired with SELECTION_RARENT so the rows for one parent item come back in
     * ascending parent order.
     */
    private final static String PARENT_ORDER_SORT = Column.KEY_PARENT_REPORT_ORDER.getName()
            + " ASC";

    /**
     * Name, SQL type text and null permission for each forms column; only the three parent columns
     * are marked nillable. Both getContentValues and retrieve look up every value through these
     * names, so renaming one changes the write side and the read side together.
     */
    public static enum Column implements IColumn {
//        @formatter:off
        KEY_REPORT_ID            ("reportId", "text", false),
        KEY_REPORT_TITLE         ("reportTitle", "text", false),
        KEY_TASK_ID              ("taskId", "text", false),
        KEY_PARENT_REPORT_ID     ("parentReportId", "text", true),
        KEY_PARENT_REPORT_ITEM_ID("parentItemId", "text", true),
        KEY_PARENT_REPORT_ORDER  ("parentOrder", "integer", true),
        KEY_TEMPLATE_ID          ("templateId", "text", false),
        KEY_TEMPLATE_VERSION     ("templateVersion", "text", false),
        KEY_STATUS               ("status", "integer", false),
        KEY_UPDATE_DATE          ("updateDate", "text", false),
        KEY_HAS_REPORT           ("hasReport", "text", false),
        KEY_UPDATE_ORDER         ("updateOrder", "text", false);
//      @formatter:on
        private final String mName;
        private final String mType;
        private boolean mNillable;

        private Column(String name, String type, boolean nillable) {
            mName = name;
            mType = type;
            mNillable = nillable;
        }

        public String getName() {
            return mName;
        }

        public String getType() {
            return mType;
        }

        public boolean nillable() {
            return mNillable;
        }
    }

    private String mReportId;
    private String mReportTitle;
    private final String mTaskId;
    private final String mParentReportId;
    private final String mParentItemId;
    private long mParentOrder;
    private final String mTemplateId;
    private final String mTemplateVersion;
    /**
     * Written as its numeric getValue() in the status column; getContentValues dereferences it, so
     * it must be set before a write.
     */
    private Task.Status mStatus;
    private String mUpdateDate;
    /**
     * Kept as the text "true" or "false" in the hasReport column, not as an integer.
     */
    private boolean mHasReport;
    /**
     * Set by setParentOrder when the order really changes and cleared only by resetUpdateOrder;
     * persisted in the updateOrder column.
     */
    private boolean mUpdateOrder;

    public Form(String reportId, String reportTitle, String taskId, String parentReportId,
            String parentItemId, long parentOrder,
            String templateId, String templateVersion, Task.Status status, String updateDate,
            boolean hasReport, boolean orderUpdated) {
        mReportId = reportId;
        mReportTitle = reportTitle;
        mTaskId = taskId;
        mParentReportId = parentReportId;
        mParentItemId = parentItemId;
        mParentOrder = parentOrder;
        mTemplateId = templateId;
        mTemplateVersion = templateVersion;
        mStatus = status;
        mUpdateDate = updateDate;
        mHasReport = hasReport;
        mUpdateOrder = orderUpdated;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Column.KEY_REPORT_ID.getName(), mReportId);
        values.put(Column.KEY_REPORT_TITLE.getName(), mReportTitle);
        values.put(Column.KEY_TASK_ID.getName(), mTaskId);
        values.put(Column.KEY_PARENT_REPORT_ID.getName(), mParentReportId);
        values.put(Column.KEY_PARENT_REPORT_ITEM_ID.getName(), mParentItemId);
        values.put(Column.KEY_PARENT_REPORT_ORDER.getName(), mParentOrder);
        values.put(Column.KEY_TEMPLATE_ID.getName(), mTemplateId);
        values.put(Column.KEY_TEMPLATE_VERSION.getName(), mTemplateVersion);
        values.put(Column.KEY_STATUS.getName(), Long.valueOf(mStatus.getValue()));
        values.put(Column.KEY_UPDATE_DATE.getName(), mUpdateDate);
        values.put(Column.KEY_HAS_REPORT.getName(), String.valueOf(mHasReport));
        values.put(Column.KEY_UPDATE_ORDER.getName(), String.valueOf(mUpdateOrder));
        return values;
    }

    /**
     * The cursor must already sit on a row and hold every column named here, or
     * getColumnIndexOrThrow throws. Task.getStatus decodes the status from the same cursor.
     * Boolean.parseBoolean reads anything but "true" (case ignored), null included, as false.
     */
    public static Form retrieve(Cursor cursor) {
        return new Form(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_REPORT_ID
                .getName())), cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_REPORT_TITLE
                .getName())), cursor
                .getString(cursor.getColumnIndexOrThrow(Column.KEY_TASK_ID.getName())), cursor
                .getString(cursor.getColumnIndexOrThrow(Column.KEY_PARENT_REPORT_ID.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_PARENT_REPORT_ITEM_ID
                        .getName())), cursor.getLong(cursor
                        .getColumnIndexOrThrow(Column.KEY_PARENT_REPORT_ORDER.getName())), cursor
                        .getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_ID.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_VERSION
                        .getName())), Task.getStatus(cursor), cursor.getString(cursor
                        .getColumnIndexOrThrow(Column.KEY_UPDATE_DATE.getName())), Boolean
                        .parseBoolean(cursor.getString(cursor
                                .getColumnIndexOrThrow(Column.KEY_HAS_REPORT.getName()))),
                Boolean.parseBoolean(cursor.getString(cursor
                        .getColumnIndexOrThrow(Column.KEY_UPDATE_ORDER.getName()))));
    }

    /**
     * Uses only the first matching row and closes the cursor itself; returns null when no cursor
     * or no row comes back.
     */
    public static Form fetch(SQLiteDatabase db, long rowId) {
        Form template = null;
        Cursor cursor = Table.FORMS.fetch(db, rowId);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                template = retrieve(cursor);
            }
            cursor.close();
        }
        return template;
    }

    /**
     * The returned cursor stays open and is the caller's to close, as with both fetchByParent
     * variants.
     */
    public static Cursor fetchByTaskId(SQLiteDatabase db, String taskId) {
        return Table.FORMS.fetch(db, Column.KEY_TASK_ID, taskId);
    }

    public static Cursor fetchByParent(SQLiteDatabase db, String parentReportId) {
        return Table.FORMS.fetch(db, Column.KEY_PARENT_REPORT_ID, parentReportId);
    }

    /**
     * Matches both parent columns and sorts by parent order; both values pass through quote before
     * they go into SELECTION_RARENT.
     */
    public static Cursor fetchByParent(SQLiteDatabase db, String parentReportId, String parentItemId) {
        return Table.FORMS.fetch(db,
                String.format(SELECTION_RARENT, quote(parentReportId), quote(parentItemId)),
                PARENT_ORDER_SORT);
    }

    /**
     * Escapes a value into a single-quoted SQL literal, doubling embedded quotes, so O'Neil
     * becomes 'O''Neil'. String.valueOf turns null into the text null, so a null argument matches
     * the string "null", not SQL NULL.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public static long getRowId(SQLiteDatabase db, String reportId) {
        String selection = Column.KEY_REPORT_ID.getName() + "=" + quote(reportId);
        return Table.getRowIdAndClose(Table.FORMS.fetch(db, selection));
    }

    public static long getRowId(SQLiteDatabase db, String parentReportId, String parentItemId,
            long parentOrder) {
        // All three values are compared as quoted text; parent r1, item i2 and order 3 give
        // parentReportId='r1' AND parentItemId='i2' AND parentOrder='3'.
        String selection = Column.KEY_PARENT_REPORT_ID.getName() + "=" + quote(parentReportId)
                + " AND " + Column.KEY_PARENT_REPORT_ITEM_ID.getName() + "=" + quote(parentItemId)
                + " AND "
                + Column.KEY_PARENT_REPORT_ORDER.getName() + "='" + parentOrder + "'";
        return Table.getRowIdAndClose(Table.FORMS.fetch(db, selection));
    }

    /**
     * Rewrites the report id on every row holding the previous one; the old value is bound as a ?
     * argument, and a null old id is sent as the text "null".
     */
    public static void updateReportId(SQLiteDatabase db, String reportId, String prevReportId) {
        ContentValues values = new ContentValues();
        String selection = Column.KEY_REPORT_ID.getName() + "=?";
        values.put(Column.KEY_REPORT_ID.getName(), reportId);
        db.update(Table.FORMS.getName(), values, selection,
                new String[] { String.valueOf((Object) prevReportId) });
    }

    /**
     * Rewrites parentReportId on every row whose parentReportId equals the previous value, with
     * the same "null" text handling as updateReportId.
     */
    public static void updateParentReportId(SQLiteDatabase db, String parentReportId,
            String prevParentReportId) {
        ContentValues values = new ContentValues();
        String selection = Column.KEY_PARENT_REPORT_ID.getName() + "=?";
        values.put(Column.KEY_PARENT_REPORT_ID.getName(), parentReportId);
        db.update(Table.FORMS.getName(), values, selection,
                new String[] { String.valueOf((Object) prevParentReportId) });
    }

    /**
     * True when at least one row was removed; every row with this report id is deleted, not only
     * the first.
     */
    public static boolean delete(SQLiteDatabase db, String reportId) {
        String selection = Column.KEY_REPORT_ID.getName() + "=?";
        return db.delete(Table.FORMS.getName(), selection,
                new String[] { String.valueOf((Object) reportId) }) > 0;
    }

    public static String getReportId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_REPORT_ID.getName()));
    }

    public String getReportId() {
        return mReportId;
    }

    public void setReprotId(String reportId) {
        mReportId = reportId;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getReportTitle() {
        return mReportTitle;
    }

    public void setReportTitle(String reportTitle) {
        mReportTitle = reportTitle;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public String getTemplateVersion() {
        return mTemplateVersion;
    }

    public Task.Status getStatus() {
        return mStatus;
    }

    public void setStatus(Task.Status status) {
        mStatus = status;
    }

    public String getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate(String updateDate) {
        mUpdateDate = updateDate;
    }

    public boolean hasReport() {
        return mHasReport;
    }

    public void setHasReport(boolean hasReport) {
        mHasReport = hasReport;
    }

    /**
     * Top level means the report id equals the task id; two null ids also count, but a null report
     * id with a set task id does not.
     */
    public boolean isToplevel() {
        return mReportId == null ? mTaskId == null : mReportId.equals(mTaskId);
    }

    public String getParentReportId() {
        return mParentReportId;
    }

    public String getParentItemId() {
        return mParentItemId;
    }

    public long getParentOrder() {
        return mParentOrder;
    }

    /**
     * Only a different value raises mUpdateOrder, so setting the same order again leaves the flag
     * as it was.
     */
    public void setParentOrder(long parentOrder) {
        if (mParentOrder != parentOrder) {
            mUpdateOrder = true;
            mParentOrder = parentOrder;
        }
    }

    public void resetUpdateOrder() {
        mUpdateOrder = false;
    }

    public boolean getUpdateOrder() {
        return mUpdateOrder;
    }

    /**
     * Held in memory only: getContentValues never writes it and every constructed or retrieved
     * Form starts with false.
     */
    private boolean mIsChanged = false;

    public boolean isChanged() {
        return mIsChanged;
    }

    public void setChanged(boolean changed) {
        mIsChanged = changed;
    }

    /**
     * Walks every report item of this form's template and version, skipping unknown types and UXI.
     * Each item gives its stored edit statuses, or counts as UNEDITED when it has none. The first
     * status seen becomes the result, and any later differing status returns EDITING at once; the
     * finally block still closes the cursor. For example, item A stored EDITED and item B has
     * nothing, so B's UNEDITED differs and the result is EDITING.
     */
    public EditStatus checkEditStatus(DbAdapter dba) {
        EditStatus ret = null;
        Cursor cursor = dba.fetchReportItem(getTemplateId(), getTemplateVersion());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ReportItem item = ReportItem.retrieve(cursor);
                    if (!item.getType().isKnown() || item.getType() == ReportItem.KnownType.UXI) {
                        continue;
                    }
                    List<ReportEditStatus> statuses = dba.fetchReportEditStatus(getTaskId(),
                            getReportId(), item.getItemId());
                    if (!statuses.isEmpty()) {
                        for (ReportEditStatus status : statuses) {
                            if (ret == null) {
                                ret = status.getEditStatus();
                            }
                            else if (ret != status.getEditStatus()) {
                                ret = EditStatus.EDITING;
                                return ret;
                            }
                        }
                    }
                    else {
                        if (ret == null) {
                            ret = EditStatus.UNEDITED;
                        }
                        else if (ret != EditStatus.UNEDITED) {
                            ret = EditStatus.EDITING;
                            return ret;
                        }
                    }
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Still null when the cursor was null or every item was skipped, so a form with nothing to
        // check reports EDITED.
        if (ret == null) {
            ret = EditStatus.EDITED;
        }
        return ret;
    }

    /**
     * Keeps the title, parent item id, parent order and template id, takes the new task, report,
     * parent and template version, and starts as READY_NEW_TASK stamped with the current time,
     * with both flags false.
     */
    public Form createCopy(String taskId, String reportId, String parentReportId,
            String templateVersion) {

        return new Form(reportId, mReportTitle, taskId, parentReportId, mParentItemId,
                mParentOrder, mTemplateId, templateVersion, Task.Status.READY_NEW_TASK,
                SAUtils.formatDate(System.currentTimeMillis()), false, false);
    }

    @Override
    public int hashCode() {
        // Hashes only the report id, matching equals, so two Forms with the same report id collide
        // even when every other field differs.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mReportId == null) ? 0 : mReportId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Form other = (Form) obj;
        if (mReportId == null) {
            if (other.mReportId != null)
                return false;
        }
        else if (!mReportId.equals(other.mReportId))
            return false;
        return true;
    }
}
