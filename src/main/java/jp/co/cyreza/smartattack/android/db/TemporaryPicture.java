package jp.co.cyreza.smartattack.android.db;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 写真管理用DB
 * temporary_picturesテーブルへの操作
 */
public class TemporaryPicture extends Picture {
    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "temporary_pictures";

    /**
     * コンストラクタ
     *
     * @param id        ID
     * @param data      データ
     * @param thumbnail サムネイルデータ
     * @param comment   コメント
     */
    public TemporaryPicture(String id, byte[] data, byte[] thumbnail, String comment) {
        super(id, data, thumbnail, comment);
    }

    /**
     * IDから写真オブジェクトを取得する
     *
     * @param sqLiteSqLiteDatabase SQLiteDatabase
     * @param pictureId            ID
     * @return 写真オブジェクト
     */
    public static Picture get(SQLiteDatabase sqLiteSqLiteDatabase, String pictureId) {
        // Only the first matching row is used. Null comes back when nothing matches or when no
        // cursor is returned.
        Cursor cursor = Table.TEMPORARY_PICTURES.fetch(sqLiteSqLiteDatabase, selection(pictureId));
        Picture v = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                v = retrieve(cursor);
            }
            cursor.close();
        }
        return v;
    }

    /**
     * 写真データを更新する
     *
     * @param sqLiteSqLiteDatabase SQLiteDatabase
     * @return 成功すればtrue
     */
    @Override
    public boolean update(SQLiteDatabase sqLiteSqLiteDatabase) {
        // Rows are picked by this object's own ID, using the same selection that get uses.
        return Table.TEMPORARY_PICTURES.update(sqLiteSqLiteDatabase, this, selection(getId()));
    }
}
