/*
 * Maps one row of the pictures table: an id built from the report and item ids, the picture bytes,
 * a thumbnail and an update date. When no thumbnail is given, it is made from the picture with
 * SAUtils.createThumbnail. getThumbnail makes one again if that result is still null. The static
 * helpers find, test, load and delete rows by id through Table.PICTURES using an escaped
 * selection.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.report.BlobValue;

import net.sqlcipher.database.SQLiteDatabase;

public class Picture implements Row {
	public static final String TABLE_NAME = "pictures";

	public static enum Column implements IColumn{
		KEY_PICTURE_ID("pictureId", "text"),
		KEY_PICTURE("picture", "blob"),
		KEY_THUMBNAIL("thumbnail", "blob"),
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

	/**
	 * Uses BlobValue.EMPTY as the picture and an empty update date; the thumbnail is made from
	 * that empty blob.
	 */
	public static Picture emptyPicture(Report report) {
		return new Picture(report.getReportId(), report.getItemId(), BlobValue.EMPTY, "");
	}

	/**
	 * For example, reportId "R1" and itemId "I2" give "R1-I2"; null parts appear as "null".
	 */
	public static String createPictureId(String reportId, String itemId) {
		return reportId + "-" + itemId;
	}

	private final String mId;
	private final byte[] mPicture;
	private final String mUpdateDate;
	/**
	 * Not final, because getThumbnail may fill it in later.
	 */
	private byte[] mThumbnail;


	/**
	 * Passes a null thumbnail, so one is always generated from the picture.
	 */
	public Picture(String reportId, String itemId, byte[] picture, String createDate) {
		this(createPictureId(reportId, itemId), picture, null, createDate);
	}

	public Picture(String pictureId, byte[] picture, byte[] thumbnail, String updateDate) {
		mId     = pictureId;
		mPicture    = picture;
		mThumbnail = (thumbnail == null) ? SAUtils.createThumbnail(picture) : thumbnail;
		mUpdateDate = updateDate;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_PICTURE_ID.getName(), mId);
		values.put(Column.KEY_PICTURE.getName(), mPicture);
		// Calls getThumbnail rather than reading the field, so a missing thumbnail is created
		// before the row is written.
		values.put(Column.KEY_THUMBNAIL.getName(), getThumbnail());
		values.put(Column.KEY_UPDATE.getName(), mUpdateDate);
		return values;
	}

	public static Picture retrieve(Cursor cursor) {
		return new Picture(
			cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_PICTURE_ID.getName())),
			cursor.getBlob(cursor.getColumnIndexOrThrow(Column.KEY_PICTURE.getName())),
			cursor.getBlob(cursor.getColumnIndexOrThrow(Column.KEY_THUMBNAIL.getName())),
			cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_UPDATE.getName())));
	}

	/**
	 * この写真が存在するかを調べる
	 */
	public static boolean exist(SQLiteDatabase db, String accessKey) {
		// The accessKey is used as a picture id; the result is true when at least one row has it.
		Cursor cursor = Table.PICTURES.fetch(db, selection(accessKey));
		boolean result = (cursor.getCount() > 0);
		cursor.close();
		return result;
	}

	/**
	 * 写真を取得します。
	 */
	public static Picture get(SQLiteDatabase db, String pictureId) {
		Cursor cursor = Table.PICTURES.fetch(db, selection(pictureId));
		Picture picture = null;
		if (cursor != null) {
			// Only the first matching row is read; null is returned when there is none.
			if (cursor.moveToNext()) {
				picture = retrieve(cursor);
			}
			cursor.close();
		}
		return picture;
	}

	public boolean update(SQLiteDatabase db) {
		// Selects the row by this object's own id and returns whatever Table.PICTURES.update
		// reports.
		return Table.PICTURES.update(db, this, selection(getId()));
	}

	public static void delete(SQLiteDatabase db, String pictureId) {
		Table.PICTURES.delete(db, selection(pictureId));
	}

	protected static String selection(String pictureId) {
		// Same escaping rules as OptionValue.quote: the id is quoted, and null turns into the text
		// 'null'.
		return Column.KEY_PICTURE_ID.getName() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(pictureId));
	}

	// ////////////////
	// Getter 
	// ////////////////
	public String getId() {
		return mId;
	}

	public byte[] getPicture() {
		return mPicture;
	}

	public byte[] getThumbnail() {
		if (mThumbnail == null) {
			mThumbnail = SAUtils.createThumbnail(mPicture);
		}
		return mThumbnail;
	}

	public String getUpdateDate() {
		return mUpdateDate;
	}

	// 明示的に内容をコピーするメソッド。
	public Picture createCopy(String reportId, String itemId) {
		// The picture byte array is passed on, not cloned, so the copy and the original share it.
		// The copy gets a new id, and its thumbnail is generated again.
		return new Picture(reportId, itemId, mPicture, mUpdateDate);
	}
}
