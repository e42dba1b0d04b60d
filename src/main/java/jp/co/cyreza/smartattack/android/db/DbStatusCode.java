/*
 * Maps SQLCipher exception classes to status codes, each carrying a string resource id for its
 * message. A static table keyed by exception class is filled from every constant when the enum
 * loads, and getInstance looks a class up in it.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.StatusCode;

import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;

public enum DbStatusCode implements StatusCode {
	/**
	 * OK has no exception class, so MAP stores it under the null key and getInstance(null) returns
	 * OK.
	 */
	OK(null, R.string.status_ok) ,
	
	ABORT(SQLiteAbortException.class, R.string.status_db_abort) ,
	CONSTRAINT(SQLiteConstraintException.class, R.string.status_db_constraint) ,
	CORRUPT(SQLiteDatabaseCorruptException.class, R.string.status_db_corrupt) ,
	DISK_IO(SQLiteDiskIOException.class, R.string.status_db_disk_io) ,
	DONE(SQLiteDoneException.class, R.string.status_db_done) ,
	FULL(SQLiteFullException.class, R.string.status_db_full) ,
	MISUSE(SQLiteMisuseException.class, R.string.status_db_misuse) ,
	OTHER(SQLiteException.class, R.string.status_db_other_error) ;
	
	private final Class<? extends SQLiteException> mClass ;
	private final int mId ;
	
	private DbStatusCode(Class<? extends SQLiteException> clazz, int id) {
		mClass = clazz ;
		mId = id ;
	}
	
	private static final Map<Class<? extends SQLiteException>, DbStatusCode> MAP = new HashMap<Class<? extends SQLiteException>, DbStatusCode>() ;
	static {
		DbStatusCode[] values = DbStatusCode.values() ;
		for(DbStatusCode val : values){
			MAP.put(val.mClass, val) ;
		}
	}
	
	/**
	 * Lookup is by exact class, not by type: a class not listed, including a subclass of a listed
	 * exception, returns null rather than OTHER.
	 */
	public static  DbStatusCode getInstance(Class<? extends SQLiteException> clazz) {
		return MAP.get(clazz) ;
	}

	@Override
	public String getMessage(Context context) {
		// Resolves the stored resource id through the given context, so the text follows the
		// device's locale resources.
		return context.getString(mId) ;
	}

	@Override
	public boolean isOK() {
		return this == OK ;
	}
	
	@Override
	public int getId(){
		return mId ;
	}
}
