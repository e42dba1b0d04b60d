/*
 * Maps one row of the files table, which links a task id and format id pair to a path and a
 * timestamp. Instances turn into ContentValues for writes and are rebuilt from cursors. The static
 * fetch methods hand Table.EXT_FILES a selection or a row id and return the first match or null.
 * The task and format pair serves as the row key: update and delete both select by it, and update
 * inserts when no row matches.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class ExtFile implements Row {
	public static final String TABLE_NAME = "files" ;

	public static final String ROW_ID = TABLE_NAME+"._id";	
	
	public static enum Column implements IColumn{
		KEY_TASK_ID("taskId", "text") ,
		KEY_FORMAT_ID("formatId", "text") ,
		KEY_PATH("path", "text") ,
		KEY_TIMESTAMP("timestamp", "integer") ,
		;

		private final String mName;
		private final String mType;
		private final String mFullName ;
		
		private Column(String name, String type) {
			mName = name ;
			mType = type ;
			// Qualifies the column with the table, e.g. files.path.
			mFullName = TABLE_NAME+"." + mName ;
		}
		
		public String getFullName() {
			return mFullName ;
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
			return false ;
		}
	}
	
	private final String mTaskId ;
	private final String mFormatId ;
	private final String mPath ;
	/**
	 * The only mutable field, changed through setTimestamp.
	 */
	private long mTimestamp ;

	public ExtFile(String taskId, String formatId, String path, long timestamp){
		mTaskId = taskId ;
		mFormatId = formatId ;
		mPath = path ;
		mTimestamp = timestamp ;
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues() ;
		cv.put(Column.KEY_TASK_ID.getName(), mTaskId) ;
		cv.put(Column.KEY_FORMAT_ID.getName(), mFormatId) ;
		cv.put(Column.KEY_PATH.getName(), mPath) ;
		cv.put(Column.KEY_TIMESTAMP.getName(), mTimestamp) ;
		return cv ;
	}
	
	public static ExtFile retrieve(Cursor c) {
		return new ExtFile(
			c.getString(c.getColumnIndexOrThrow(Column.KEY_TASK_ID.getName())), 
			c.getString(c.getColumnIndexOrThrow(Column.KEY_FORMAT_ID.getName())), 
			c.getString(c.getColumnIndexOrThrow(Column.KEY_PATH.getName())), 
			c.getLong(c.getColumnIndexOrThrow(Column.KEY_TIMESTAMP.getName()))
		);
	}
	
	public static Cursor fetch(SQLiteDatabase db){
		return Table.EXT_FILES.fetch(db, null);
	}
	
	public static ExtFile fetch(SQLiteDatabase db, String taskId, String formatId) {
		return retrieveAndClose(Table.EXT_FILES.fetch(db, selection(taskId, formatId)));
	}
	
	public static ExtFile fetch(SQLiteDatabase db, long rowId) {
		return retrieveAndClose(Table.EXT_FILES.fetch(db, rowId));
	}
	
	/**
	 * Returns the first row only, or null on a null cursor or no rows, and closes any non-null
	 * cursor.
	 */
	private static ExtFile retrieveAndClose(Cursor cursor) {
		ExtFile o = null ;
		if(cursor != null){
			if(cursor.moveToNext()){
				o = retrieve(cursor);
			}
			cursor.close();
		}
		return o ;
	}

	public void update(SQLiteDatabase db) {
		// Row ids play no part here; every row matching the pair is overwritten by the update
		// selection.
		if(fetch(db, getTaskId(), getFormatId()) == null){
			Table.EXT_FILES.insert(db, this);
		} else {
			Table.EXT_FILES.update(db, this, selection(getTaskId(), getFormatId()));
		}
	}
	
	public boolean delete(SQLiteDatabase db) {
		return Table.EXT_FILES.delete(db, selection(getTaskId(), getFormatId()));
	}
	
	private static String selection(String taskId, String formatId) {
		// Embeds both values as quoted literals after escaping, e.g. taskId a'b with formatId x
		// gives taskId='a''b' AND formatId='x'; a null value is formatted as the text null inside
		// the quotes.
		return String.format(Column.KEY_TASK_ID.getName()+"='%s' AND "+Column.KEY_FORMAT_ID.getName()+"='%s'", escape(taskId), escape(formatId));
	}
	
	// Doubles single quotes so values can be embedded in a quoted SQL literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public String getTaskId() {
		return mTaskId ;
	}
	
	public String getFormatId() {
		return mFormatId ;
	}
	
	public String getPath() {
		return mPath ;
	}
	
	public long getTimestamp() {
		return mTimestamp ;
	}
	
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp ;
	}
}
