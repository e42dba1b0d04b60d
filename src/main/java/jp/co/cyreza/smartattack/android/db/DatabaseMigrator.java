package jp.co.cyreza.smartattack.android.db;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 暗号化DBファイルのチェック
 * <p>
 * Called from SAApplication.onCreate for each database file before DbAdapter opens them. An
 * existing file is opened with the key and read once to make sure it opens. Nothing is created,
 * and neither the schema nor the version is changed: a missing file is created by the helpers,
 * and a file that does not open with the key is left to the helpers' own fallback (retry with ""
 * and, for the main database, DbAdapter.init()).
 */
public final class DatabaseMigrator {

	private DatabaseMigrator() {
	}

	/**
	 * @param context コンテキスト
	 * @param name DBファイル名（smartattack / sapicture / savoice）
	 * @param key 暗号化キー（AndroidId）
	 */
	public static void checkAndMigrateDatabase(Context context, String name, String key) {
		File file = context.getDatabasePath(name);
		if (!file.exists()) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(file, key, null);
			// The first read is where a wrong key shows up.
			Cursor cursor = db.rawQuery("select count(*) from sqlite_master", null);
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			// 開けないファイルは各DBヘルパー側の処理に任せる
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
