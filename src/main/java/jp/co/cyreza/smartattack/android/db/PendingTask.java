/*
 * Records a task id together with a pending operation (register or delete) and a timestamp as one
 * row of PendingTasks. Type stores each operation as a long in the integer column and maps a
 * stored value back to the enum.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class PendingTask implements Row {
	public static final String TABLE_NAME = "PendingTasks";

	public static enum Type {
		REGISTER(1L),
		DELETE(2L);

		/**
		 * Filled once in the static block, after all constants exist. getInstance returns null for
		 * any value other than 1 or 2, for example 3.
		 */
		private final static Map<Long, Type> MAP = new HashMap<Long, Type>();
		static {
			for (Type t : Type.values()) {
				MAP.put(t.mValue, t);
			}
		}

		public static Type getInstance(long value) {
			return MAP.get(value);
		}

		private final long mValue;

		private Type(long value) {
			mValue = value;
		}

		public long getValue() {
			return mValue;
		}
	}

	public static enum Column implements IColumn {
		KEY_TASK_ID("taskId", "text"),
		KEY_TYPE("type", "integer"),
		/**
		 * The timestamp is kept as text exactly as passed in, with no date parsing.
		 */
		KEY_TIMESTAMP("timestamp", "text");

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
	// members
	private final String mTaskId;
	private final Type mType;
	private final String mTimestamp;

	public PendingTask(String taskId, Type type, String timestamp) {
		mTaskId = taskId;
		mType = type;
		mTimestamp = timestamp;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_TASK_ID.getName(), mTaskId);
		// mType must not be null here; a PendingTask built with a null type, for example by
		// retrieve from an unknown stored value, throws NullPointerException at this line.
		values.put(Column.KEY_TYPE.getName(), mType.getValue());
		values.put(Column.KEY_TIMESTAMP.getName(), mTimestamp);
		return values;
	}

	/**
	 * The stored integer is mapped back to Type through getInstance, so 2 becomes DELETE.
	 */
	public static PendingTask retrieve(Cursor cursor) {
		return new PendingTask(
			cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TASK_ID.getName())),
			Type.getInstance(cursor.getLong(cursor.getColumnIndexOrThrow(Column.KEY_TYPE.getName()))),
			cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TIMESTAMP.getName())));
	}

	public String getTaskId() {
		return mTaskId;
	}

	public Type getType() {
		return mType;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

}
