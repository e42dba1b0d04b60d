/*
 * Stores a voice recording as a blob keyed by an id made from a report id and an item id, with an
 * update date kept as text. Reads, existence checks, updates and deletes all locate the row
 * through the same selection string built from that id.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.cyreza.smartattack.android.report.BlobValue;

import net.sqlcipher.database.SQLiteDatabase;

public class Voice implements Row {

	public static final String TABLE_NAME = "voices";

	/**
	 * Creates a placeholder for the report's item with BlobValue.EMPTY as data and an empty date.
	 */
	public static Voice emptyVoice(final Report report) {
		return new Voice(report.getReportId(), report.getItemId(), BlobValue.EMPTY, "");
	}

	/**
	 * For example report r1 and item 3 give r1-3.
	 */
	public static String createVoiceId(final String reportId, final String itemId) {
		return reportId + "-" + itemId;
	}

	public static enum Column implements IColumn {
		KEY_VOICE_ID ("voiceId", "text"),
		KEY_VOICE ("voice", "blob"),
		KEY_UPDATE("updateDate", "text");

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

	private final String mId;
	private final byte[] mVoice;
	private final String mUpdateDate;

	public Voice(final String reportId, final String itemId, final byte[] voice, final String date) {
		this(createVoiceId(reportId, itemId), voice, date);
	}

	public Voice(String id, byte[] voice, String date) {
		mId = id;
		mVoice = voice;
		mUpdateDate = date;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_VOICE_ID.getName(), mId);
		values.put(Column.KEY_VOICE.getName(), mVoice);
		values.put(Column.KEY_UPDATE.getName(), mUpdateDate);
		return values;
	}

	public static Voice retrieve(Cursor c) {
		final String id = c.getString(c.getColumnIndexOrThrow(Column.KEY_VOICE_ID.getName()));
		final byte[] data = c.getBlob(c.getColumnIndexOrThrow(Column.KEY_VOICE.getName()));
		final String date = c.getString(c.getColumnIndexOrThrow(Column.KEY_UPDATE.getName()));
		return new Voice(id, data, date);
	}

	public static boolean exist(SQLiteDatabase db, String id) {
		Cursor c = Table.VOICES.fetch(db, selection(id));
		boolean exist = (c.getCount() > 0);
		c.close();
		return exist;
	}

	public static Voice get(SQLiteDatabase db, String id) {
		Voice obj = null;
		Cursor c = Table.VOICES.fetch(db, selection(id));
		if (c != null) {
			if (c.moveToNext()) {
				obj = Voice.retrieve(c);
			}
			c.close();
		}
		return obj;
	}

	/**
	 * Writes through Table.VOICES.update only; unlike User.update it does not look for an existing
	 * row first.
	 */
	public boolean update(SQLiteDatabase db) {
		return Table.VOICES.update(db, this, selection(getId()));
	}

	public static void delete(SQLiteDatabase db, String id) {
		Table.VOICES.delete(db, selection(id));
	}

	/**
	 * Builds voiceId='...' with each single quote doubled, so a'b gives voiceId='a''b'. A null id
	 * is concatenated as the text null, giving voiceId='null'.
	 */
	protected static String selection(String id) {
		// Double single quotes so the id stays inside the SQL string literal
		final String escaped = (id == null) ? null : id.replace("'", "''");
		return Column.KEY_VOICE_ID.getName() + "='" + escaped + "'"; 
	}

	public String getId() {
		return mId;
	}

	public byte[] getVoice() {
		return mVoice;
	}

	public String getUpdateDate() {
		return mUpdateDate;
	}

	/**
	 * Keeps this voice's data and date under the id for the new report and item; the byte array is
	 * shared, not copied.
	 */
	public Voice createCopy(final String reportId, final String itemId) {
		return new Voice(reportId, itemId, mVoice, mUpdateDate);
	}
}
