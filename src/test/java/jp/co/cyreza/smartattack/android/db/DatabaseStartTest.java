/*
 * Exercises the database start paths below the application with SQLCipher directly:
 * DatabaseMigrator.checkAndMigrateDatabase on a missing file and on an existing one with the right
 * and a wrong key, and DbAdapter opening a file written by an adapter built with another key
 * before init re-creates it. The second test ends by checking that the re-created file opens only
 * with the adapter's key.
 */
package jp.co.cyreza.smartattack.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The branches the start rests on: the migrator's check and DbAdapter's fallback to a plaintext file. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseStartTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	private static int count(SQLiteDatabase db, String sql) {
		// Reads the first column of the first row, so the query must return one row.
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void migratorLeavesAbsentFileAbsentAndExistingFileIntact() {
		// A missing file is not created by the check.
		DatabaseMigrator.checkAndMigrateDatabase(mContext, "absent_db", "key");
		assertFalse(mContext.getDatabasePath("absent_db").exists());

		File file = mContext.getDatabasePath("existing_db");
		file.getParentFile().mkdirs();
		// Makes a file with one row, keyed with "key".
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, "key", null);
		db.execSQL("create table t (v text)");
		db.execSQL("insert into t values ('kept')");
		db.close();

		DatabaseMigrator.checkAndMigrateDatabase(mContext, "existing_db", "key");
		// a wrong key is swallowed: the helpers' fallback deals with such a file
		DatabaseMigrator.checkAndMigrateDatabase(mContext, "existing_db", "other");

		// The row survives both calls, including the one with the wrong key.
		db = SQLiteDatabase.openOrCreateDatabase(file, "key", null);
		assertEquals(1, count(db, "select count(*) from t"));
		db.close();
	}

	@Test
	public void plaintextDatabaseOpensThroughFallbackAndInitMakesItKeyed() {
		// Writes a group row through an adapter built with the empty key string.
		DbAdapter plain = new DbAdapter(mContext, "");
		plain.open();
		plain.getDatabase().execSQL("insert into groups (groupId, groupName, timestamp) values ('g1', 'old', 0)");
		plain.close();

		DbAdapter adapter = new DbAdapter(mContext, "secret");
		adapter.open();
		// The adapter with another key still opens that file and reads its row.
		assertEquals(1, count(adapter.getDatabase(), "select count(*) from groups"));

		// init empties the groups table.
		adapter.init();
		assertEquals(0, count(adapter.getDatabase(), "select count(*) from groups"));
		adapter.close();

		File file = mContext.getDatabasePath(DbAdapter.DATABASE_NAME);
		try {
			// Opening with the empty key fails on the first query, so the re-created file needs
			// the adapter's key.
			SQLiteDatabase.openOrCreateDatabase(file, "", null).rawQuery("select 1", null).close();
			fail("the re-created database must need its key");
		} catch (SQLiteException expected) {
		}
		SQLiteDatabase keyed = SQLiteDatabase.openOrCreateDatabase(file, "secret", null);
		// With the right key the file holds at least as many tables as Table has constants.
		assertTrue(count(keyed, "select count(*) from sqlite_master where type = 'table'") >= Table.values().length);
		keyed.close();
	}
}
