/*
 * Opens a SQLCipher database file in a fixed folder on external storage and keeps one writable
 * handle per helper. getWritableDatabase reuses an open handle. Otherwise it opens or creates the
 * file, runs onCreate for a new file or onUpgrade for an older stored version inside one
 * transaction, stores the new version, then calls onOpen. Subclasses supply the schema through
 * these hooks. close releases the handle, and the static delete wipes the whole folder.
 */
package jp.co.cyreza.smartattack.android.db;

import android.os.Environment;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabase.CursorFactory;

public abstract class SdCardDbHelper {

    public static final File DATA_DIR = new File(Environment.getExternalStorageDirectory(), "Android/data/jp.co.cyreza.smartattack.android");

    private final File mFile;
    private final CursorFactory mFactory;
    private final int mNewVersion;

    private SQLiteDatabase mDatabase = null;
    /**
     * Set while a database is being opened, so hook code that calls getWritableDatabase again
     * fails fast instead of recursing, and close refuses to run.
     */
    private boolean mIsInitializing = false;

    /**
     * Versions start at 1 because a new database reports version 0, which is what selects
     * onCreate.
     */
    public SdCardDbHelper(final String name, final CursorFactory factory, final int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        mFile = new File(DATA_DIR, name);
        mFactory = factory;
        mNewVersion = version;
    }

    public boolean exists() {
        return mFile.exists();
    }

    public static boolean delete() {
        return delete(DATA_DIR);
    }

    /**
     * Deletes files and subfolders depth first, ignoring failures on children; the result is only
     * whether this folder itself was removed, which fails if anything inside remains.
     */
    private static boolean delete(final File dir) {
        final File[] children = dir.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (child.isDirectory()) {
                    delete(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }


    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;

        // A handle that is open and writable is handed back as is; a closed or read-only one is
        // replaced below.
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            return mDatabase; // The database is already open for business
        }

        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        try {
            mIsInitializing = true;

            if (mFile == null) {
                db = SQLiteDatabase.create(null, "");
            } else {
                // Creates the folder first, since the database file cannot be created in a missing
                // directory.
                DATA_DIR.mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(mFile, "", mFactory);
            }

            final int version = db.getVersion();
            // Version 0 runs onCreate; any other mismatch, including a stored version above the
            // requested one, runs onUpgrade with the stored and requested versions.
            if (version != mNewVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    // Set inside the transaction, so a failing onCreate or onUpgrade rolls back
                    // the version change along with the schema changes.
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            onOpen(db);

        } catch (final Throwable error) {
            // Resets the flag and closes the half-opened database before rethrowing, so a later
            // call can try again from scratch.
            mIsInitializing = false;
            if (db != null) {
                db.close();
            }
            throw error;
        }

        mIsInitializing = false;
        // Closes the previous handle, closed or read-only, before replacing it; errors from that
        // close are ignored.
        if (mDatabase != null) {
            try {
                mDatabase.close();
            } catch (final Exception ignored) {
            }
        }
        mDatabase = db;
        return mDatabase;
    }

    /**
     * Throws if called while a database is being opened; otherwise closes an open handle and
     * forgets it, so the next getWritableDatabase opens the file again.
     */
    public synchronized void close() {
        if (mIsInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }

        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public abstract void onCreate(final SQLiteDatabase db);

    public abstract void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);

    /**
     * Called on every fresh open, after any create or upgrade and outside their transaction; does
     * nothing unless overridden.
     */
    public void onOpen(final SQLiteDatabase db) {
    }

}
