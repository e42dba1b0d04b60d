/*
 * Wraps an SQLCipher voice database behind one adapter: open() creates the LocalDb helper and
 * reads the stored location, and the lookup, insert, update and delete methods then run on the
 * helper's writable database. Lookups fall through to the database from getExtDb() when the local
 * one has no match, and deletes are applied to both. LocalDb owns the schema, creating or
 * rebuilding the voices table, and remembers whether opening with the password failed. open() must
 * come before any data call, and close() drops the helper, so another open() is needed afterwards.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyreza.smartattack.android.Settings;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DbAdapterVoice {
	private static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "savoice";
	
	private final Context mContext ;

	private final String mPassword;
	
	private LocalDb mLocalDb;
	private DbLocation mLocation;

	public DbAdapterVoice(Context context, String password) {
		this.mContext = context;
		this.mPassword = password;
	}

	/**
	 * Reuses an existing helper, so calling open twice keeps the same LocalDb but rereads the
	 * location setting.
	 */
	public void open() throws SQLException {
		if(mLocalDb == null){
			mLocalDb = new LocalDb(mContext, mPassword);	
		}
		mLocation = Settings.getVoiceDbLocation(mContext);
	}

	public void switchLocation(){
		mLocation = Settings.getVoiceDbLocation(mContext);
	}
	
	private SQLiteDatabase getCurrentDb() {
		return mLocalDb.getWritableDatabase();
	}

	public boolean hasExtDb() {
		return getExtDb() != null;
	}

	public Voice getVoice(String key) {
		Voice voice;
		voice = Voice.get(mLocalDb.getWritableDatabase(), key);
		
		if(voice == null) {
			SQLiteDatabase db = getExtDb();
			if(db != null) {
				voice = Voice.get(db, key);
			}
		}
		
		return voice;
	}

	public long insert(Voice o) {
		return Table.VOICES.insert(getCurrentDb(), o);
	}

	public void update(Voice o){
		// When Voice.update reports false, the row is replaced: the id is deleted from every
		// database and the voice is inserted locally.
		if(! o.update(getCurrentDb())) {
			deleteVoice(o.getId());
			insert(o);
		}
	}
	
	public void deleteVoice(String key){
		Voice.delete(mLocalDb.getWritableDatabase(), key);
		
		SQLiteDatabase db = getExtDb();
		if(db != null){
			Voice.delete(db, key);			
		}
	}

	public boolean exist(String id) {
		return Voice.exist(getCurrentDb(), id);
	}
	
	public boolean inExtDb(String id) {
		return false;
	}

	/**
	 * Drops and recreates the voices table, erasing every stored voice in the local database.
	 */
	public void init(){
		if(mLocalDb != null) {
			mLocalDb.initialize(mLocalDb.getWritableDatabase());
		}
		initExtDb();
	}
	
	public void initExtDb() {
	}
	
	public void close() {
		if(mLocalDb != null) {
			mLocalDb.close();
			// Nulling the helper lets a later open() build a fresh one.
			mLocalDb = null;
		}
	}
	
	
	/**
	 * Copies the current database file byte for byte, in 2048-byte chunks, to savoice.db in a
	 * folder named after the package on external storage.
	 */
	public void DebugOutDatabase() throws IOException{
		
		final File srcFile = new File(getCurrentDb().getPath()) ;		
		File targetDir = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName());
		
		BufferedInputStream in = null;
		FileOutputStream out = null;
		try{
			if(!targetDir.exists()) {
				targetDir.mkdirs();
			}
			
			in = new BufferedInputStream(new FileInputStream(srcFile));
			out = new FileOutputStream(new File(targetDir, DATABASE_NAME + ".db"));
			byte[] buf = new byte[2048];
			int len;
			while( (len=in.read(buf, 0, buf.length)) != -1){
				 out.write(buf, 0, len);
			}
		} catch(FileNotFoundException e){
			e.printStackTrace();
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} finally {
				if(out != null) {
					out.close();
				}
			}
		}
	}

	/**
	 * Copies each voice from the external database into the local one, skipping ids already
	 * present locally, so repeated runs add no duplicates.
	 */
	public void migrateSdToLocalDB() {
		if(!hasExtDb()) {
			return;
		}
		SQLiteDatabase currentDb = getCurrentDb();
		SQLiteDatabase extDb = getExtDb();
		Cursor cursor = Table.VOICES.fetch(extDb);
		if(cursor == null) {
			return;
		}
		if(cursor.getCount() > 0) {
			while(cursor.moveToNext()) {
				Voice voice = Voice.retrieve(cursor);
				if(!Voice.exist(currentDb, voice.getId())) {
					Table.VOICES.insert(currentDb, voice);
				}
			}
		}
		cursor.close();
	}

	private SQLiteDatabase getExtDb() {
		return null;
	}

	/**
	 * Open helper for the savoice database at DATABASE_VERSION, holding the password used to open
	 * it.
	 */
	private static class LocalDb extends SQLiteOpenHelper {
		private String mPassword;
		private boolean mIsNotEncrypted;

		LocalDb(Context context, String password) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mPassword = password;
			mIsNotEncrypted = false;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Table.VOICES.create(db);
		}

		private void drop(SQLiteDatabase db) {
			Table.VOICES.drop(db);
		}

		private void initialize(SQLiteDatabase db) {
			drop(db);
			onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Rebuilds only for versions below 1, so an existing version-1 database keeps its
			// rows.
			if (oldVersion < 1) {
				initialize(db);
			}
		}

		// Falls back to an unencrypted database when opening with the password fails
		public SQLiteDatabase getWritableDatabase() {
			SQLiteDatabase db = null;
			try {
				if (mIsNotEncrypted) {
					db = getWritableDatabase("");
				} else {
					db = getWritableDatabase(mPassword);
				}
			} catch (SQLiteException e) {
				// After the first password failure this flag stays set for the helper's lifetime,
				// so later calls skip the password attempt.
				mIsNotEncrypted = true;
				db = getWritableDatabase("");
			}
			return db;
		}
	}
}
