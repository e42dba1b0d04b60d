/*
 * Maps one row of the optionValues table: a named value bound to a task, report and item. Column
 * gives each column's name and SQL type. getContentValues supplies the values for a write, and
 * retrieve rebuilds an object from the current cursor row. The static methods build WHERE clauses
 * from escaped literals and query or update through Table.OPTION_VALUES. The deleted flag is held
 * only in memory and is never written to or read from a row.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class OptionValue implements Row {

	public static final String TABLE_NAME = "optionValues";

	/**
	 * Every column is stored as text, and nillable is false for each one.
	 */
	public static enum Column implements IColumn{
		KEY_NAME("name", "text"),
		KEY_VALUE("value", "text"),
		KEY_TASK_ID("taskId", "text"),
		KEY_REPORT_ID("reportId", "text"),
		KEY_ITEM_ID("itemId", "text");

		private final String mName;
		private final String mType;
		private Column(String name, String type) {
			mName = name;
			mType = type;
		}
		public String getName() {
			return mName;
		}
		public String getType() {
			return mType;
		}
		@Override
		public boolean nillable() {
			return false;
		}
	}
	private final String mName;
	private final String mValue;
	private String mTaskId;
	private String mReportId;
	private final String mItemId;
	/**
	 * Not included in getContentValues, and retrieve always leaves it false.
	 */
	private boolean mIsDeleted;

	/**
	 * Always starts with deleted set to false.
	 */
	public OptionValue(String name, String value, String taskId, String reportId, String itemId) {
		mIsDeleted = false;
		mName = name;
		mValue = value;
		mTaskId   = taskId;
		mReportId = reportId;
		mItemId   = itemId;
	}

	public OptionValue(String name, String value, String taskId, String reportId, String itemId, boolean deleted) {
		mName = name;
		mValue = value;
		mTaskId   = taskId;
		mReportId = reportId;
		mItemId   = itemId;
		mIsDeleted = deleted;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();		
		values.put(Column.KEY_NAME.getName(), mName);
		values.put(Column.KEY_VALUE.getName(), mValue);
		values.put(Column.KEY_TASK_ID.getName(), mTaskId);
		values.put(Column.KEY_REPORT_ID.getName(), mReportId);
		values.put(Column.KEY_ITEM_ID.getName(), mItemId);
		return values;
	}

	/**
	 * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
	 * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
	 * result.
	 */
	public static OptionValue retrieve(Cursor cursor) {
		return new OptionValue(
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_NAME.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_VALUE.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TASK_ID.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_REPORT_ID.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_ITEM_ID.getName()))
				);
	}

	/**
	 * sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so O'Neil
	 * becomes 'O''Neil'. String.valueOf turns null into the text "null", so a null id matches the
	 * literal text 'null', not SQL NULL.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Returns the open cursor; the caller is responsible for closing it.
	 */
	public static Cursor fetch(SQLiteDatabase db, String taskId, String reportId) {
		String selection = Column.KEY_TASK_ID.getName() + "=" + quote(taskId)
		     + " AND " + Column.KEY_REPORT_ID.getName() + "=" + quote(reportId);
		return Table.OPTION_VALUES.fetch(db, selection);
	}

	/**
	 * When the cursor is null or empty, this returns the immutable Collections.emptyList(), so
	 * callers must not add to the result. The cursor is closed in both cases.
	 */
	public static List<OptionValue> fetch(String taskId, String reportId, String itemId, SQLiteDatabase db) {
		String selection = Column.KEY_TASK_ID.getName() + "=" + quote(taskId)
	       + " AND " + Column.KEY_REPORT_ID.getName() + "=" + quote(reportId)
	       + " AND " + Column.KEY_ITEM_ID.getName() +  "=" + quote(itemId);
		Cursor cursor = Table.OPTION_VALUES.fetch(db, selection);
		List<OptionValue> list = Collections.emptyList();
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				// Sized to the row count, so the list never has to grow while rows are added.
				list = new ArrayList<OptionValue>(count);
				while (cursor.moveToNext()) {
					list.add(retrieve(cursor));
				}
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Matches on all four columns, name included, so that a single option row is picked out.
	 */
	public static long getRowId(String name, String taskId, String reportId, String itemId, SQLiteDatabase db) {
		String selection = Column.KEY_NAME.getName() + "=" + quote(name)
		     + " AND " + Column.KEY_TASK_ID.getName() + "=" + quote(taskId)
		     + " AND " + Column.KEY_REPORT_ID.getName() + "=" + quote(reportId)
		     + " AND " + Column.KEY_ITEM_ID.getName() + "=" + quote(itemId);
		Cursor cursor = Table.OPTION_VALUES.fetch(db, selection);
		return Table.getRowIdAndClose(cursor);
	}

	/**
	 * Rewrites every row with the old report id, whatever its task or item. The where clause
	 * already contains the escaped value, so no whereArgs are passed.
	 */
	public static void updateReportId(SQLiteDatabase db, String newReportId, String oldReportId) {
		ContentValues values = new ContentValues();
		String where = Column.KEY_REPORT_ID.getName() + "=" + quote(oldReportId);
		values.put(Column.KEY_REPORT_ID.getName(), newReportId);
		db.update(Table.OPTION_VALUES.getName(), values, where, null);
	}

	// Getter
	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * @return the mTaskId
	 */
	public String getTaskId() {
		return mTaskId;
	}

	/**
	 * @return the mReportId
	 */
	public String getReportId() {
		return mReportId;
	}

	/**
	 * @return the mItemId
	 */
	public String getItemId() {
		return mItemId;
	}

	/**
	 * @param taskId the taskId to set
	 */
	public void setTaskId(String taskId) {
		mTaskId = taskId;
	}

	/**
	 * @param reportId the reportId to set
	 */
	public void setReportId(String reportId) {
		mReportId = reportId;
	}

	/**
	 * Copies only the name and value. The copy is not marked deleted, because the five-argument
	 * constructor sets the flag to false.
	 */
	public OptionValue createCopy(String taskId, String reportId, String itemId) {
		return new OptionValue(mName, mValue, taskId, reportId, itemId);
	}

	/**
	 * @return the mIsDeleted
	 */
	public boolean isDeleted() {
		return mIsDeleted;
	}

}
