/*
 * A plain stand-in for SQLCipher for Android (net.sqlcipher), because its native library cannot run
 * on the JVM here. Holds only the members this app calls.
 */
package net.sqlcipher.database;

public class SQLiteMisuseException extends SQLiteException {

	public SQLiteMisuseException(String error, Throwable cause) {
		super(error, cause);
	}
}
