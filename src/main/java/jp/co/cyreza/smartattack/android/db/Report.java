/*
 * Maps one stored report item value in the reports table to an object and back, where the text
 * column holds either typed text or the id of an attached Picture or Voice. getContentValues and
 * retrieve convert between an instance and a row. The static helpers build WHERE clauses as
 * strings, through AddSelection and escape, and pass them to Table.REPORTS or straight to the
 * database. createCopy clones an item for another task, report or item, loading its Picture or
 * Voice through DbAdapter the first time it is needed.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.db.ReportItem.Type;

import net.sqlcipher.database.SQLiteDatabase;

public class Report implements Row {

    public static final String TABLE_NAME = "reports";

    /**
     * Each constant carries the column name, its SQL type and whether it may be null; only the
     * text value column is nullable.
     */
    public enum Column implements IColumn {
        KEY_VALUE_TEXT("textValue", "text", true),
        KEY_TASK_ID("taskId", "text", false),
        KEY_REPORT_ID("reportId", "text", false),
        KEY_ITEM_ID("itemId", "text", false),
        KEY_ORDER("itemOrder", "integer", false),
        KEY_TYPE("type", "text", false),
        KEY_REQUIRED("required", "text", false),
        KEY_REQUIRED_MIDDLE("requiredMiddle", "text", false),
        KEY_WIDTH("width", "integer", false),
        KEY_HEIGHT("height", "integer", false);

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

    /**
     * These identify the item and its layout and never change once built.
     */
    protected final String mTaskId;
    protected final String mItemId;
    protected final ReportItem.Type mType;
    protected final boolean mRequired;
    protected final boolean mRequiredMiddle;
    protected final long mWidth;
    protected final long mHeight;

    /**
     * Text, report id and order can be changed through setters; mPicture and mVoice start null
     * unless a media constructor supplied them, and createCopy may fill them later.
     */
    protected String mText;
    protected String mReportId;
    protected int mOrder;
    protected Picture mPicture;
    protected Voice mVoice;

    public Report(final String text, final String taskId, final String reportId, final String itemId, final int order, final Type type, final boolean required, final boolean requiredMiddle, final long width, final long height) {
        mText = text;
        mTaskId = taskId;
        mReportId = reportId;
        mItemId = itemId;
        mOrder = order;
        mType = type;
        mRequired = required;
        mRequiredMiddle = requiredMiddle;
        mWidth = width;
        mHeight = height;
        mPicture = null;
        mVoice = null;
    }

    /**
     * The text field takes the picture's id, or the empty string when no picture is given, so a
     * row written from this instance points at the picture by id.
     */
    public Report(final Picture picture, final String taskId, final String reportId, final String itemId, final int order, final Type type, final boolean required, final boolean requiredMiddle, final long width, final long height) {
        mText = picture != null ? picture.getId() : "";
        mTaskId = taskId;
        mReportId = reportId;
        mItemId = itemId;
        mOrder = order;
        mType = type;
        mRequired = required;
        mRequiredMiddle = requiredMiddle;
        mWidth = width;
        mHeight = height;
        mPicture = picture;
        mVoice = null;
    }

    /**
     * Same as the picture constructor, but the text field takes the voice's id.
     */
    public Report(final Voice voice, final String taskId, final String reportId, final String itemId, final int order, final Type type, final boolean required, final boolean requiredMiddle, final long width, final long height) {
        mText = voice != null ? voice.getId() : "";
        mTaskId = taskId;
        mReportId = reportId;
        mItemId = itemId;
        mOrder = order;
        mType = type;
        mRequired = required;
        mRequiredMiddle = requiredMiddle;
        mWidth = width;
        mHeight = height;
        mPicture = null;
        mVoice = voice;
    }

    /**
     * Booleans and sizes are written as strings, for example required becomes "true" or "false",
     * which retrieve reads back with Boolean.parseBoolean. String.valueOf turns a null text into
     * the four-letter string "null".
     */
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put(Column.KEY_VALUE_TEXT.getName(), String.valueOf(mText));
        values.put(Column.KEY_TASK_ID.getName(), mTaskId);
        values.put(Column.KEY_REPORT_ID.getName(), mReportId);
        values.put(Column.KEY_ITEM_ID.getName(), mItemId);
        values.put(Column.KEY_ORDER.getName(), mOrder);
        // mType must be non-null here, or getValue throws a NullPointerException.
        values.put(Column.KEY_TYPE.getName(), mType.getValue());
        values.put(Column.KEY_REQUIRED.getName(), String.valueOf(mRequired));
        values.put(Column.KEY_REQUIRED_MIDDLE.getName(), String.valueOf(mRequiredMiddle));
        values.put(Column.KEY_WIDTH.getName(), String.valueOf(mWidth));
        values.put(Column.KEY_HEIGHT.getName(), String.valueOf(mHeight));
        return values;
    }

    /**
     * Builds a Report from the cursor's current row, so the caller must have moved the cursor onto
     * a row first. getColumnIndexOrThrow throws if a column is absent, and the Picture and Voice
     * fields stay null.
     */
    public static Report retrieve(final Cursor cursor) {
        return new Report(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_VALUE_TEXT.getName())), cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TASK_ID.getName())), cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_REPORT_ID.getName())), cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_ITEM_ID.getName())), cursor.getInt(cursor.getColumnIndexOrThrow(Column.KEY_ORDER.getName())), SAUtils.getType(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TYPE.getName()))), Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_REQUIRED.getName()))), Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_REQUIRED_MIDDLE.getName()))), cursor.getLong(cursor.getColumnIndexOrThrow(Column.KEY_WIDTH.getName())), cursor.getLong(cursor.getColumnIndexOrThrow(Column.KEY_HEIGHT.getName())));
    }

    /**
     * Reads only the first row for that row id and closes the cursor itself; returns null when the
     * cursor is null or empty.
     */
    public static Report fetch(final SQLiteDatabase database, final long rowId) {
        final Cursor cursor = Table.REPORTS.fetch(database, rowId);
        Report report = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                report = Report.retrieve(cursor);
            }
            cursor.close();
        }
        return report;
    }

    public static Cursor fetchByTaskId(final SQLiteDatabase database, final String taskId) {
        // Casting reportId to REAL sorts ids by number, so "10" comes after "9" instead of between
        // "1" and "2". The caller must close the returned cursor.
        return Table.REPORTS.fetch(database, Column.KEY_TASK_ID, taskId, "CAST( " + Column.KEY_REPORT_ID.getName() + " AS REAL) ASC");
    }

    public static Cursor fetchByReportId(final SQLiteDatabase database, final String reportId) {
        return Table.REPORTS.fetch(database, Column.KEY_REPORT_ID, reportId, "CAST( " + Column.KEY_REPORT_ID.getName() + " AS REAL) ASC");
    }

    /**
     * Produces taskId='…' AND reportId='…'; the first AddSelection passes false so the clause does
     * not start with AND.
     */
    public static Cursor fetch(final SQLiteDatabase database, final String taskId, final String reportId) {
        final StringBuilder builder = new StringBuilder();

        AddSelection(builder, Column.KEY_TASK_ID.getName(), taskId, false);
        AddSelection(builder, Column.KEY_REPORT_ID.getName(), reportId, true);

        return Table.REPORTS.fetch(database, builder.toString());
    }

    public static Cursor fetchTemplateType(final SQLiteDatabase database, final String taskId, final String reportId) {
        final StringBuilder builder = new StringBuilder();

        AddSelection(builder, Column.KEY_TASK_ID.getName(), taskId, false);
        AddSelection(builder, Column.KEY_REPORT_ID.getName(), reportId, true);

        // In SQL LIKE each underscore matches exactly one character, so this keeps types of
        // exactly three characters that start with T, and SQLite's default LIKE also accepts a
        // lowercase t.
        builder.append(" AND " + Column.KEY_TYPE.getName() + " LIKE 'T__'");

        return Table.REPORTS.fetch(database, builder.toString());
    }

    public static Cursor fetch(final SQLiteDatabase database, final String taskId, final String reportId, final String itemId) {
        final StringBuilder builder = new StringBuilder();

        AddSelection(builder, Column.KEY_TASK_ID.getName(), taskId, false);
        AddSelection(builder, Column.KEY_REPORT_ID.getName(), reportId, true);
        AddSelection(builder, Column.KEY_ITEM_ID.getName(), itemId, true);

        return Table.REPORTS.fetch(database, builder.toString());
    }

    /**
     * Appends key='value', preceded by AND when append is true. For example, key taskId with
     * target a'b gives taskId='a''b'. A null target turns into the text null between the quotes,
     * because StringBuilder appends "null" for a null string.
     */
    protected static void AddSelection(final StringBuilder builder, final String key, final String target, final boolean append) {
        if (append) {
            builder.append(" AND ");
        }

        builder.append(key);
        builder.append("='");
        builder.append(escape(target));
        builder.append("'");
    }

    // Doubles single quotes so the value stays inside its quoted SQL literal
    private static String escape(final String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static long getRowId(final SQLiteDatabase database, final String taskId, final String reportId, final String itemId, final int order) {
        // The order is compared as a quoted literal, so it relies on SQLite coercing the integer
        // column value for the comparison; Table.getRowIdAndClose closes the cursor.
        final Cursor cursor = Table.REPORTS.fetch(database, Column.KEY_TASK_ID.getName() + "='" + escape(taskId) + "' AND " + Column.KEY_REPORT_ID.getName() + "='" + escape(reportId) + "' AND " + Column.KEY_ITEM_ID.getName() + "='" + escape(itemId) + "' AND " + Column.KEY_ORDER.getName() + "='" + order + "'");
        return Table.getRowIdAndClose(cursor);
    }

    public static void updateReportId(final SQLiteDatabase database, final String newId, final String oldId) {
        final ContentValues values = new ContentValues();

        // Only reportId is matched, so every row with oldId is renamed, across all tasks, items
        // and orders.
        final String where = Column.KEY_REPORT_ID.getName() + "='" + escape(oldId) + "'";

        values.put(Column.KEY_REPORT_ID.getName(), newId);

        database.update(Table.REPORTS.getName(), values, where, null);
    }

    /**
     * Removes every order of the item under that report, in all tasks, and returns true when at
     * least one row was deleted.
     */
    public static boolean deleteReport(final SQLiteDatabase database, final String reportId, final String itemId) {
        final String where = Column.KEY_REPORT_ID.getName() + "='" + escape(reportId) + "' AND " + Column.KEY_ITEM_ID.getName() + "='" + escape(itemId) + "'";
        return database.delete(Table.REPORTS.getName(), where, null) > 0;
    }

    public String getText() {
        return mText;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getReportId() {
        return mReportId;
    }

    /**
     * Changes only this object; the row in the database keeps its old report id until the object
     * is written again.
     */
    public void setReportId(final String id) {
        mReportId = id;
    }

    public String getItemId() {
        return mItemId;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(final int order) {
        mOrder = order;
    }

    public Type getType() {
        return mType;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public boolean isRequiredMiddle() {
        return mRequiredMiddle;
    }

    public long getWidth() {
        return mWidth;
    }

    public long getHeight() {
        return mHeight;
    }

    public Picture getPicture() {
        return mPicture;
    }

    public Voice getVoice() {
        return mVoice;
    }

    public void setText(final String text) {
        mText = text;
    }

    /**
     * Returns null when the requested type differs from this item's type. For picture or voice
     * types, the media is loaded by the id in mText and cached on this object, or replaced by an
     * empty placeholder when the adapter finds none. That media is then copied under the new
     * report and item ids, so the new Report's text becomes the copy's id. Any other type copies
     * the text as it is. Order, flags and size carry over unchanged.
     */
    public Report createCopy(final String taskId, final String reportId, final String itemId, final Type type, final DbAdapter adapter) {
        if (type != mType) {
            return null;
        }
        if (getType().saveAsBlob()) {
            if (mPicture == null) {
                mPicture = adapter.getPicture(mText);
                if (mPicture == null) {
                    mPicture = Picture.emptyPicture(this);
                }
            }
            return new Report(mPicture.createCopy(reportId, itemId), taskId, reportId, itemId, mOrder, mType, mRequired, mRequiredMiddle, mWidth, mHeight);
        }
        if (getType().saveAsVoice()) {
            if (mVoice == null) {
                mVoice = adapter.getVoice(mText);
                if (mVoice == null) {
                    mVoice = Voice.emptyVoice(this);
                }
            }
            return new Report(mVoice.createCopy(reportId, itemId), taskId, reportId, itemId, mOrder, mType, mRequired, mRequiredMiddle, mWidth, mHeight);
        }
        return new Report(mText, taskId, reportId, itemId, mOrder, mType, mRequired, mRequiredMiddle, mWidth, mHeight);
    }

}
