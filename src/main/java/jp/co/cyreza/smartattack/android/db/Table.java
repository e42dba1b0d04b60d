/*
 * Defines each local table as an enum constant that pairs a table name with its column
 * definitions. The constructor builds, once per constant, the column array with _id first and the
 * CREATE TABLE statement. The instance methods wrap insert, update, delete, query, drop and alter
 * calls on a given database. WHERE clauses are built by concatenating values inside single quotes,
 * with embedded quotes doubled. Some constants share a column set, such as TASKS with
 * TEMPORARY_TASKS and FORMS with TEMPORARY_FORMS, so those table pairs get identical schemas.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * データベースのテーブル定義.
 */
public enum Table {
	GROUPS("groups", Group.Column.values()),
	TASKS("tasks", Task.Column.values()),
	USERS("users", User.Column.values()),
	USER_GROUP_RELATIONS("userGroupRelation", UserGroupRelation.Column.values()),
	PLACES("places", Place.Column.values()),
	PLACE_GROUP_RELATIONS("PlaceGroupRelation", PlaceGroupRelation.Column.values()),
	FOLDER_RELATIONS("FolderRelation", FolderRelation.Column.values()),
	TEMPLATES("templates", Template.Column.values()),
	TEMPLATE_GROUP_RELATIONS("TemplateGroupRelation", TemplateGroupRelation.Column.values()),
	REPORT_ITEMS("reportItems", ReportItem.Column.values()),
	CHOICES("choices", Choice.Column.values()),
	TREE_CHOICES("tree_choices", TreeChoice.Column.values()),
	REPORTS("reports", Report.Column.values()),
	OPTION_VALUES("optionValues", OptionValue.Column.values()),
	UPDATES("updates", Update.Column.values()),
	DATE_STATUS("dateStatus", DateStatus.Column.values()),
	PICTURES("pictures", Picture.Column.values()),
	PENDING_TASKS("PendingTasks", PendingTask.Column.values()),
	EXT_FILES("files", ExtFile.Column.values()),
	FORMS("forms", Form.Column.values()),
	/**
	 * Reusing Task.Column gives this table exactly the same columns and create statement shape as
	 * tasks.
	 */
	TEMPORARY_TASKS("temporary_tasks", Task.Column.values()),
	REPORT_EDIT_STATUS("report_edit_status", ReportEditStatus.Column.values()),
	VOICES("voices", Voice.Column.values()),
	TEMPORARY_FORMS("temporary_forms", Form.Column.values()),
	TEMPORARY_REPORTS("temporary_reports", TemporaryReport.Column.values()),
	TEMPORARY_OPTION_VALUES("temporary_optionValues", OptionValue.Column.values()),
	TEMPORARY_PICTURES("temporary_pictures", Picture.Column.values()),
	TEMPORARY_VOICES("temporary_voices", Voice.Column.values()),
	TEMPORARY_REPORT_EDIT_STATUS("temporary_report_edit_status", ReportEditStatus.Column.values());

	/**
	 * Only tables that have a column named timestamp can use getLastUpdate; for others the query
	 * fails.
	 */
	private static final String QUERY_LAST_UPDATE = "SELECT MAX(timestamp) FROM %s";

	private final String mName;
	private final String[] mColumns;
	private final String mSqlCreate;

	Table(String name, IColumn[] columns) {
		mName = name;
		mColumns = getAllColumns(columns);
		mSqlCreate = createSqlCreate(name, columns);
	}

	/**
	 * _id always comes first, followed by the columns in enum order; for example, columns a and b
	 * give {"_id", "a", "b"}. The capacity adds one to make room for _id.
	 */
	private static String[] getAllColumns(IColumn[] columns) {
		final List<String> allColumns = new ArrayList<String>(columns.length + 1);
		allColumns.add("_id");
		for (final IColumn c : columns) {
			allColumns.add(c.getName());
		}
		return allColumns.toArray(new String[allColumns.size()]);
	}

	/**
	 * Each column adds its name and type, plus not null when it is not nillable. For example,
	 * table t with one non-nillable column a of type text gives "create table t (_id integer
	 * primary key autoincrement, a text not null);".
	 */
	private static String createSqlCreate(String name, IColumn[] columns) {
		final StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(name).append(" (")
				.append("_id")
				.append(" integer primary key autoincrement");
		for (int i = 0; i < columns.length; i++) {
			sb.append(", ").append(columns[i].getName()).append(" ").append(columns[i].getType());
			if (!columns[i].nillable()) {
				sb.append(" not null");
			}
		}
		sb.append(");");
		return sb.toString();
	}

	/**
	 * @see Cursor#close
	 */
	public static long getRowIdAndClose(Cursor c) {
		// Returns -1 for a null or empty cursor, otherwise the _id of the first row. The cursor is
		// closed in every non-null case.
		long rowId = -1;
		if (c != null) {
			if (c.moveToNext()) {
				rowId = getRowId(c);
			}
			c.close();
		}
		return rowId;
	}

	public static long getRowId(Cursor c) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _id column.
		return c.getLong(c.getColumnIndexOrThrow("_id"));
	}

	public String getName() {
		return mName;
	}

	public String[] columns() {
		// The same array instance is returned on every call, so changing it would change the
		// columns used by later fetch calls.
		return mColumns;
	}

	public void create(SQLiteDatabase db) {
		db.execSQL(DbAdapter.log(mSqlCreate));
	}

	public void addColumn(SQLiteDatabase db, IColumn column) {
		// Unlike the create statement, this never adds not null, even for a non-nillable column.
		db.execSQL(DbAdapter.log("alter table " + getName() + " add " + column.getName() + " " + column.getType()));
	}

	/**
	 * @return the number of the inserted row or -1 if an error occurred
	 */
	public long insert(SQLiteDatabase db, Row values) {
		final ContentValues cv = values.getContentValues();
		return db.insert(getName(), null, cv);
	}

	public boolean update(SQLiteDatabase db, Row values, String where) {
		return update(db, values.getContentValues(), where);
	}

	private boolean update(SQLiteDatabase db, ContentValues values, String where) {
		// Returns true when at least one row changed, so no matching row gives false.
		return db.update(getName(), values, where, null) > 0;
	}

	/**
	 * taskIdの変更
	 * @param db
	 * @param beforeTaskId 元のtaskId
	 * @param afterTaskId 変更後のtaskId
	 */
	public void updateTaskId(SQLiteDatabase db, String beforeTaskId, String afterTaskId) {
		// Rewrites taskId in every row of this table that holds the old id. Both ids are
		// quote-escaped before being embedded.
		String sql = "UPDATE " + getName() + " SET " + "taskId" + " ='" + escape(afterTaskId) + "'" + " WHERE " + "taskId" + " ='" + escape(beforeTaskId) + "'";
		db.execSQL(sql);
	}

	/**
	 * レコードの最終更新時刻を取得する.
	 * @param db DBインスタンス
	 * @return 最終更新時刻。なにもなければ0。
	 */
	public long getLastUpdate(SQLiteDatabase db) {
		final String sql = String.format(QUERY_LAST_UPDATE, getName());
		final Cursor c = db.rawQuery(sql, null);
		long ret = 0;
		if (c != null) {
			if (c.moveToNext()) {
				// The first column of the single result row holds MAX(timestamp).
				ret = c.getLong(0);
			}
			c.close();
		}
		return ret;
	}

	public boolean update(SQLiteDatabase db, Row values, long rowId) {
		// The row id is numeric, so it is embedded without quotes.
		return update(db, values, "_id" + "=" + rowId);
	}

	public boolean update(SQLiteDatabase db, Row values, IColumn column, String key) {
		return update(db, values, selection(column, key));
	}

	public boolean updateByTaskId(SQLiteDatabase db, Row values, String taskId) {
		return update(db, values, selectionTask(taskId));
	}

	public boolean updateByTaskId(SQLiteDatabase db, ContentValues values, String taskId) {
		return update(db, values, selectionTask(taskId));
	}

	public boolean delete(SQLiteDatabase db, String where) {
		// Returns true only if at least one row was removed.
		return db.delete(getName(), where, null) > 0;
	}

	public boolean delete(SQLiteDatabase db, long rowId) {
		return delete(db, "_id" + "=" + rowId);
	}

	public boolean delete(SQLiteDatabase db, IColumn column, String key) {
		return delete(db, selection(column, key));
	}

	public boolean delete(SQLiteDatabase db, IColumn pk, long subId) {
		// Compares the given column numerically against subId, without quotes.
		return delete(db, pk.getName() + "=" + subId);
	}

	public boolean deleteByTaskId(SQLiteDatabase db, String taskId) {
		return delete(db, selectionTask(taskId));
	}

	public boolean deleteByTemplate(SQLiteDatabase db, String templateId, String templateVersion) {
		return delete(db, selectionTemplate(templateId, templateVersion));
	}

	public void drop(SQLiteDatabase db) {
		// With if exists, dropping a table that is not there does not raise an error.
		db.execSQL(DbAdapter.log("drop table if exists " + mName));
	}

	public Cursor fetch(SQLiteDatabase db, String where, String sortOrder) {
		// The query is distinct, but with the default columns every row includes the unique _id,
		// so rows do not collapse; with the column-list overload below, duplicates can.
		return db.query(true, getName(), columns(), where, null, null, null, sortOrder, null);
	}

	/**
	 * カラムを指定して、テーブルのデータを取得する
	 */
	public Cursor fetch(SQLiteDatabase db, String[] columns, String where, String sortOrder) {
		return db.query(true, getName(), columns, where, null, null, null, sortOrder, null);
	}

	public Cursor fetch(SQLiteDatabase db, String where) {
		return fetch(db, where, null);
	}

	public Cursor fetch(SQLiteDatabase db) {
		// Passes a null where clause, which returns all rows.
		return fetch(db, null);
	}

	public Cursor fetch(SQLiteDatabase db, long rowId) {
		return fetch(db, "_id" + "=" + rowId);
	}

	public Cursor fetch(SQLiteDatabase db, IColumn column, String key) {
		return fetch(db, selection(column, key));
	}

	public Cursor fetch(SQLiteDatabase db, IColumn column, String key, String sortOrder) {
		return fetch(db, selection(column, key), sortOrder);
	}

	public Cursor fetchByTaskId(SQLiteDatabase db, String taskId) {
		return fetch(db, selectionTask(taskId));
	}

	public Cursor fetchByTemplate(SQLiteDatabase db, String templateId, String templateVersion) {
		return fetchByTemplate(db, templateId, templateVersion, null);
	}
	public Cursor fetchByTemplate(SQLiteDatabase db, String templateId, String templateVersion, String sortOrder) {
		return fetch(db, selectionTemplate(templateId, templateVersion), sortOrder);
	}

	public Cursor fetchByPlaceId(SQLiteDatabase db, String placeId) {
		return fetch(db, selectionPlace(placeId));
	}

	/**
	 * SQLの文字列リテラルに埋め込む値の単一引用符をエスケープする
	 */
	private static String escape(String value) {
		// Doubling quotes turns a'b into a''b. String.valueOf turns null into the text null, so a
		// null value matches the literal string null.
		return String.valueOf(value).replace("'", "''");
	}

	private static String selection(IColumn column, String value) {
		// For example, column placeId with value p'1 gives placeId='p''1'.
		return column.getName() + "='" + escape(value) + "'";
	}

	private static String selectionTask(String taskId) {
		return "taskId" + "='" + escape(taskId) + "'";
	}

	private static String selectionTemplate(String templateId, String templateVersion) {
		// Both keys must match, joined with AND, so the same template id with another version is
		// excluded.
		return "templateId" + "='" + escape(templateId) + "' AND " + "templateVersion" + "='" + escape(templateVersion) + "'";
	}

	private static String selectionPlace(String placeId) {
		return "placeId" + "='" + escape(placeId) + "'";
	}
}
