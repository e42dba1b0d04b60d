/*
 * A plain stand-in for SQLCipher for Android (net.sqlcipher), because its native library cannot run
 * on the JVM here. Holds only the members this app calls.
 */
package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Unchecked, like SQLCipher 4.5.3 and earlier. The subclasses below name the SQLite error kinds.
 */
public class SQLiteException extends SQLException {

	public SQLiteException(String error) {
		super(error);
	}

	public SQLiteException(String error, Throwable cause) {
		super(error, cause);
	}
}
