/*
 * A plain stand-in for SQLCipher for Android (net.sqlcipher), because its native library cannot run
 * on the JVM here. Holds only the members this app calls, and hands every call on to Android's own
 * android.database.sqlite.SQLiteDatabase (which Robolectric runs).
 *
 * Encryption itself is NOT performed: the database files are plain SQLite files. The stand-in only
 * keeps the key: a file records which key it was created with (PRAGMA application_id holds the
 * key's hash; the empty key "" means plaintext and is recorded as 0), and opening it with another
 * key throws SQLiteException, as SQLCipher does for a wrong key. So a fresh install opens with its
 * key, and a plaintext file opened with a non-empty key fails, which drives the app's "" fallback.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;

public final class SQLiteDatabase {

	/** Only used as a type; the app always passes null. */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase mDb;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		mDb = db;
	}

	/** No native library to load. */
	public static void loadLibs(Context context) {
	}

	/** In-memory database. */
	public static SQLiteDatabase create(CursorFactory factory, String password) {
		try {
			return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(null));
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
		android.database.sqlite.SQLiteDatabase db = null;
		try {
			db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
			// SQLCipher keeps the rollback journal, so the file alone holds the whole database.
			db.disableWriteAheadLogging();
			checkKey(db, password);
			return new SQLiteDatabase(db);
		} catch (RuntimeException e) {
			if (db != null) {
				db.close();
			}
			throw translate(e);
		}
	}

	/**
	 * A database still at version 0 is new: the key is recorded. Otherwise the recorded key must match.
	 */
	static void checkKey(android.database.sqlite.SQLiteDatabase db, String password) {
		final int mark = keyMark(password);
		if (db.getVersion() == 0) {
			// PRAGMA takes no bound parameters; mark is an int computed here.
			db.execSQL("PRAGMA application_id = " + mark);
		} else if (DatabaseUtils.longForQuery(db, "PRAGMA application_id", null) != mark) {
			throw new SQLiteException("file is not a database");
		}
	}

	private static int keyMark(String password) {
		if (password == null || password.length() == 0) {
			return 0;
		}
		final int hash = password.hashCode();
		return hash == 0 ? 1 : hash;
	}

	/** Android's SQLite exceptions become the matching net.sqlcipher ones; anything else is left as it is. */
	static RuntimeException translate(RuntimeException e) {
		if (!(e instanceof android.database.sqlite.SQLiteException)) {
			return e;
		}
		final String msg = e.getMessage();
		if (e instanceof android.database.sqlite.SQLiteAbortException) {
			return new SQLiteAbortException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteConstraintException) {
			return new SQLiteConstraintException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
			return new SQLiteDatabaseCorruptException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
			return new SQLiteDiskIOException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteDoneException) {
			return new SQLiteDoneException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteFullException) {
			return new SQLiteFullException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteMisuseException) {
			return new SQLiteMisuseException(msg, e);
		}
		return new SQLiteException(msg, e);
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		try {
			return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return mDb.rawQuery(sql, selectionArgs);
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	/** Returns -1 on failure, like SQLCipher. */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		try {
			return mDb.insert(table, nullColumnHack, values);
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return mDb.update(table, values, whereClause, whereArgs);
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return mDb.delete(table, whereClause, whereArgs);
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public void execSQL(String sql) {
		try {
			mDb.execSQL(sql);
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public void beginTransaction() {
		try {
			mDb.beginTransaction();
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public void setTransactionSuccessful() {
		try {
			mDb.setTransactionSuccessful();
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public void endTransaction() {
		try {
			mDb.endTransaction();
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public String getPath() {
		return mDb.getPath();
	}

	public int getVersion() {
		try {
			return mDb.getVersion();
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public void setVersion(int version) {
		try {
			mDb.setVersion(version);
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	public boolean isOpen() {
		return mDb.isOpen();
	}

	public boolean isReadOnly() {
		return mDb.isReadOnly();
	}

	public void close() {
		try {
			mDb.close();
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}

	boolean wraps(android.database.sqlite.SQLiteDatabase db) {
		return mDb == db;
	}
}
