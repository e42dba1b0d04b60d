package jp.co.cyreza.smartattack.android.db;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 音声管理用DB
 * temporary_voicesテーブルへの操作
 */
public class TemporaryVoice extends Voice {
    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "temporary_voices";

    /**
     * コンストラクタ
     *
     * @param id        ID
     * @param data      データ
     * @param comment   コメント
     */
    public TemporaryVoice(String id, byte[] data, String comment) {
        super(id, data, comment);
    }

    /**
     * IDから音声オブジェクトを取得する
     *
     * @param sqLiteSqLiteDatabase SQLiteDatabase
     * @param voiceId              ID
     * @return 音声オブジェクト
     */
    public static Voice get(SQLiteDatabase sqLiteSqLiteDatabase, String voiceId) {
        // Only the first matching row is used. Null comes back when nothing matches or when no
        // cursor is returned.
        Cursor cursor = Table.TEMPORARY_VOICES.fetch(sqLiteSqLiteDatabase, selection(voiceId));
        Voice v = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                v = retrieve(cursor);
            }
            cursor.close();
        }
        return v;
    }

    /**
     * 音声データを更新する
     *
     * @param sqLiteSqLiteDatabase SQLiteDatabase
     * @return 成功すればtrue
     */
    @Override
    public boolean update(SQLiteDatabase sqLiteSqLiteDatabase) {
        // Rows are picked by this object's own ID, the same selection that get uses.
        return Table.TEMPORARY_VOICES.update(sqLiteSqLiteDatabase, this, selection(getId()));
    }
}
