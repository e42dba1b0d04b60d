/*
 * Wraps a SQLCipher database named "sapicture" that holds the pictures table, opened through the
 * LocalDb helper with the password given at construction. open must run before the data methods,
 * which all go through mLocalDb. close releases the helper and sets it to null, so a later open
 * builds a new one. getExtDb always yields null here, so deletePicture touches only the local
 * database and migrateSdToLocalDB returns at once.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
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

public class DbAdapterPicture {

    public static final String DATABASE_NAME = "sapicture";

    private static final int DATABASE_VERSION = 2;
    
    private final Context mContext;
    private final String mPassword;
    
    private LocalDb mLocalDb;
    private DbLocation mLocation;
    
    /**
     * Upgrade step from version 1 to 2: it adds the update column, then the null where clause
     * makes db.update set that column to the empty string in every existing row.
     */
    private static void addPictureUpdateDate(SQLiteDatabase db) {
        
        Table.PICTURES.addColumn(db, Picture.Column.KEY_UPDATE);
        
        // 以前のデータからデータを生成する事は出来ない
        ContentValues values = new ContentValues();
        values.put(Picture.Column.KEY_UPDATE.getName(), "");
        db.update(Table.PICTURES.getName(), values, null, null);
    }
    
    private static class LocalDb extends SQLiteOpenHelper {
        
        private String mPassword;
        /**
         * Once set, every later call opens with the empty password for the life of this helper; a
         * new helper made after close starts with the password again.
         */
        private boolean mIsNotEncrypted;
        
        LocalDb(Context context, String password) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mPassword = password;
            mIsNotEncrypted = false;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Table.PICTURES.create(db);
        }

        private void drop(SQLiteDatabase db) {
            Table.PICTURES.drop(db);
        }
        
        private void initialize(SQLiteDatabase db) {
            drop(db);
            onCreate(db);
        }
        
        /**
         * From version 0 the table is dropped and rebuilt; from version 1 only the new column is
         * added, so existing pictures are kept. No other old version needs a step while
         * DATABASE_VERSION is 2.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {
                initialize(db);
            } else if (oldVersion == 1) {
                addPictureUpdateDate(db);
            }
        }
        
        // Falls back to an unencrypted database once the password fails
        public SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db = null;
            try {
                if (mIsNotEncrypted) {
                    db = super.getWritableDatabase("");
                } else {
                    db = super.getWritableDatabase(mPassword);
                }
            } catch (SQLiteException e) {
                mIsNotEncrypted = true;
                // This second attempt is not guarded, so a failure with the empty password
                // propagates to the caller.
                db = super.getWritableDatabase("");
            }
            return db;
        }
    }
    
    public DbAdapterPicture(Context context, String password) {
        mContext = context;
        mPassword = password;
    }

    public void open() throws SQLException {
        if (mLocalDb == null) {
            mLocalDb = new LocalDb(mContext, mPassword);
        }
        mLocation = Settings.getPictureDbLocation(mContext);
    }
    
    public void switchLocation() {
        mLocation = Settings.getPictureDbLocation(mContext);
    }
    
    private SQLiteDatabase getCurrentDb() {
        return mLocalDb.getWritableDatabase();
    }
    
    private SQLiteDatabase getExtDb() {
        return null;
    }

    public boolean hasExtDb() {
        return getExtDb() != null;
    }
    
    public Picture getPicture(String pictureId) {
        return Picture.get(mLocalDb.getWritableDatabase(), pictureId);
    }
    
    public long insert(Picture picture) {
        return Table.PICTURES.insert(getCurrentDb(), picture);
    }
    
    /**
     * When Picture.update reports false, the row is removed and inserted afresh, so updating an
     * unknown id ends as an insert.
     */
    public void update(Picture picture) {
        if (!picture.update(getCurrentDb())) {
            deletePicture(picture.getId());
            insert(picture);
        }
    }
    
    public void deletePicture(final String pictureId) {
        Picture.delete(mLocalDb.getWritableDatabase(), pictureId);
        SQLiteDatabase sdCardDb = getExtDb();
        if (sdCardDb != null) {
            Picture.delete(sdCardDb, pictureId);
        }
    }
    
    public boolean inExtDb(String pictureId) {
        return false;
    }

    public boolean exist(String id) {
        return Picture.exist(getCurrentDb(), id);
    }
    
    /**
     * Drops and recreates the pictures table, deleting every stored picture; before open it does
     * nothing to the local database.
     */
    public void init() {
        if (mLocalDb != null) {
            mLocalDb.initialize(mLocalDb.getWritableDatabase());
        }
        initExtDb();
    }

    public void initExtDb() {
        getExtDb();
    }
    
    public void close() {
        if (mLocalDb != null) {
            mLocalDb.close();
            mLocalDb = null;
        }
    }

    /**
     * Copies the raw database file byte for byte, in 2 KB reads, to sapicture.db in a folder named
     * after the package on external storage, creating the folder if needed. A
     * FileNotFoundException is only printed; other IOExceptions reach the caller.
     */
    public void DebugOutDatabase() throws IOException {
        
        final File currentDb = new File(getCurrentDb().getPath());
        
        File outputDir = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName());

        BufferedInputStream bis = null;
        FileOutputStream out = null;
        try {
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            bis = new BufferedInputStream(new FileInputStream(currentDb));
            final File backup = new File(outputDir, DATABASE_NAME + ".db");
            
            out = new FileOutputStream(backup);
            int readSize = 0;
            byte[] buff = new byte[1024 * 2]; 
            while((readSize = bis.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, readSize);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The nested finally closes the output stream even when closing the input throws.
            try {
                if (bis != null) {
                    bis.close();
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }
    
    /**
     * Copies each picture from the external database whose id is not yet in the current one,
     * leaving existing local rows untouched.
     */
    public void migrateSdToLocalDB() {
        if (!hasExtDb()) {
            return;
        }
        SQLiteDatabase currentDb = getCurrentDb();
        SQLiteDatabase extDb = getExtDb();
        Cursor cursor = Table.PICTURES.fetch(extDb);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Picture picture = Picture.retrieve(cursor);
                    if (!Picture.exist(currentDb, picture.getId())) {
                        Table.PICTURES.insert(currentDb, picture);
                    }
                }
            }
            cursor.close();
        }
    }
}
