/*
 * Follows a fresh install from the application object to the setup screen: the database adapter
 * exists, the database file holds a table for each Table constant, and the launcher activity leads
 * through LoginActivity to InitSettingsActivity. Robolectric only records the activities an
 * activity starts, so each step builds the next activity from the Intent the previous one started.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.util.HashSet;
import java.util.Set;

import jp.co.cyreza.smartattack.android.db.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The program's start: application, databases, launcher to the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallOpensDatabasesAndReachesSetupScreen() {
		SAApplication app = (SAApplication) RuntimeEnvironment.getApplication();
		// The application creates its database adapter while starting.
		assertNotNull(app.getDbAdapter());

		Set<String> tables = new HashSet<String>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("smartattack").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Lists the names of all tables in the file.
		Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		db.close();
		for (Table t : Table.values()) {
			// The missing table's name is used as the failure message.
			assertTrue(t.getName(), tables.contains(t.getName()));
		}

		// Registers the data directory's space (1 << 20 blocks in all, 1 << 19 free and available)
		// before the launcher runs.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		SmartAttackClient splash = Robolectric.buildActivity(SmartAttackClient.class).setup().get();
		ShadowLooper.idleMainLooper();
		// the lifecycle callbacks are registered: a started activity makes the app foreground
		assertTrue(app.isForground());
		Intent toLogin = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		Intent toInit = shadowOf(login).getNextStartedActivity();
		// The setup screen is reached by an action and not by a class, so it is resolved through
		// the manifest.
		assertEquals("jp.co.cyreza.smartattack.android.intent.action.INIT_SETTINGS", toInit.getAction());
		assertEquals(InitSettingsActivity.class.getName(),
				app.getPackageManager().resolveActivity(toInit, 0).activityInfo.name);

		InitSettingsActivity init = Robolectric.buildActivity(InitSettingsActivity.class, toInit).setup().get();
		assertNotNull(init.findViewById(R.id.init_settings_btn));
	}
}
