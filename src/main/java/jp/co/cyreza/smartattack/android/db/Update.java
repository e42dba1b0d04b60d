/*
 * Stores one row per date string recording when that date was last refreshed, as milliseconds
 * since the epoch. set stamps the current time, inserting a row through Table.UPDATES when get
 * finds none for the date and updating it otherwise; get reads back the first matching row or
 * null.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class Update implements Row {
	
	public static final String TABLE_NAME = "updates";

	/**
	 * Column names and SQL types of the updates table; neither column is nillable.
	 */
	public static enum Column implements IColumn {
		KEY_DATE ("date", "text"),
		KEY_UPDATE_DATE ("updateDate", "integer");

		private final String mName;
		private final String mType;

		private Column(String name, String type) {
			mName = name;
			mType = type;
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
			return false;
		}
	}
	
	private final String mDate;
	private final long mUpdateDate;
	
	public Update(String date, long updateTimestamp) {
		mDate = date;
		mUpdateDate = updateTimestamp;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_DATE.getName(), mDate);
		values.put(Column.KEY_UPDATE_DATE.getName(), mUpdateDate);
		return values;
	}
	
	private static Update retrieve(Cursor c) {
		String date = c.getString(c.getColumnIndexOrThrow(Column.KEY_DATE.getName()));
		long updateDate = c.getLong(c.getColumnIndexOrThrow(Column.KEY_UPDATE_DATE.getName()));
		Update u = new Update(date, updateDate);
		return u;
	}
	
	public static Update get(SQLiteDatabase db, String date) {
		Update u = null;
		Cursor c = Table.UPDATES.fetch(db, Column.KEY_DATE, date);
		if (c != null) {
			if (c.moveToNext()) {
				u = retrieve(c);
			}
			c.close();
		}
		return u;
	}

	/**
	 * Checks with get before writing so a date keeps one row; for example set(db, d) at 1000 ms
	 * inserts, and a later call at 5000 ms overwrites updateDate with 5000.
	 */
	public static void set(SQLiteDatabase db, String date) {
		Update u = new Update(date, System.currentTimeMillis());
		if (Update.get(db, date) == null) {
			Table.UPDATES.insert(db, u);
		} else {
			Table.UPDATES.update(db, u, Column.KEY_DATE, date);
		}
	}
	
	public String getDate() {
		return mDate;
	}
	
	public long getUpdateDate() {
		return mUpdateDate;
	}

}
