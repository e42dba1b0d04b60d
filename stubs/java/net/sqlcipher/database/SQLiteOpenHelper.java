/*
 * A plain stand-in for SQLCipher for Android (net.sqlcipher), because its native library cannot run
 * on the JVM here. Holds only the members this app calls. It wraps Android's own
 * android.database.sqlite.SQLiteOpenHelper (by composition: the app's subclasses declare their own
 * no-arg getWritableDatabase() returning the net.sqlcipher type). Encryption itself is not
 * performed; see SQLiteDatabase for how the key is kept and checked.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final Delegate mDelegate;
	/** The open database, returned again by later calls. */
	private SQLiteDatabase mDatabase;
	/** Key of the open in progress, checked in onConfigure. */
	private String mPassword;
	/** Wrapper handed to onCreate/onUpgrade and returned after the open. */
	private SQLiteDatabase mOpening;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		mDelegate = new Delegate(context, name, version);
		// SQLCipher keeps the rollback journal, so the file alone holds the whole database.
		mDelegate.setWriteAheadLoggingEnabled(false);
	}

	/**
	 * Opens (creating or upgrading) the database with the key. Throws SQLiteException when the file
	 * was created with another key or cannot be opened.
	 */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
			return mDatabase;
		}
		mPassword = password;
		try {
			final android.database.sqlite.SQLiteDatabase db = mDelegate.getWritableDatabase();
			if (mOpening == null || !mOpening.wraps(db)) {
				mOpening = new SQLiteDatabase(db);
			}
			mDatabase = mOpening;
			return mDatabase;
		} catch (RuntimeException e) {
			throw SQLiteDatabase.translate(e);
		} finally {
			mPassword = null;
		}
	}

	public synchronized void close() {
		mDelegate.close();
		mDatabase = null;
		mOpening = null;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	private final class Delegate extends android.database.sqlite.SQLiteOpenHelper {

		Delegate(Context context, String name, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
			SQLiteDatabase.checkKey(db, mPassword);
			mOpening = new SQLiteDatabase(db);
		}

		@Override
		public void onCreate(android.database.sqlite.SQLiteDatabase db) {
			SQLiteOpenHelper.this.onCreate(mOpening);
		}

		@Override
		public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
			SQLiteOpenHelper.this.onUpgrade(mOpening, oldVersion, newVersion);
		}
	}
}
