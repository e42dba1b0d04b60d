/*
 * Tests the settings screen as reached after logging in: stored values shown as summaries, the
 * theme choice that restarts the screen, the data reset behind two confirmations, the licence
 * screen and the debug dump to storage. openSettings starts a stub server, logs in through
 * AppTestSupport and taps the calendar's settings menu, keeping the server in mServer so
 * stopServer stops it after every test. choose and summary are package-level helpers that
 * SettingsRulesTest also uses to pick entries through the real list dialog.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The settings screen, its data reset, the licences and the debug dump. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Stays null in tests that open the screen without logging in, hence the null check in
	 * stopServer.
	 */
	private StubServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	private SettingsActivity openSettings() throws Exception {
		return openSettings(false);
	}

	/** Opens the settings screen from the calendar's menu, logged in as yamada (and synced). */
	private SettingsActivity openSettings(boolean sync) throws Exception {
		// Each call starts a new server and replaces mServer, so a test should open the screen
		// through these helpers only once.
		mServer = AppTestSupport.startServer();
		CalendarActivity calendar = AppTestSupport.loginToCalendar(mServer);
		if (sync) {
			// Refresh syncs the server's tasks into the database before leaving the calendar.
			shadowOf(calendar).clickMenuItem(R.id.menu_calendar_refresh);
			AppTestSupport.settle();
		}
		shadowOf(calendar).clickMenuItem(R.id.menu_calendar_setting);
		// The calendar only records the Intent it starts, so the settings screen is built from
		// that Intent.
		return AppTestSupport.open(SettingsActivity.class, AppTestSupport.nextStarted(SettingsActivity.class));
	}

	/** Taps the preference of the key in the screen's list and picks the entry of the value. */
	static void choose(SettingsActivity settings, int keyId, String value) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListPreference pref = (ListPreference) screen.findPreference(settings.getString(keyId));
		// Uses the preference's order as its row position, so this holds only while order and
		// position in the list view match.
		settings.getListView().performItemClick(null, pref.getOrder(), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Taps the entry at the position of the value among the entry values.
		shadowOf(dialog).clickOnItem(Arrays.asList(pref.getEntryValues()).indexOf(value));
		// the list posts its dismissal to the dialog's window, which Robolectric never attaches
		dialog.dismiss();
		// Runs what the click posted, such as the change listener that stores the value.
		ShadowLooper.idleMainLooper();
	}

	static CharSequence summary(SettingsActivity settings, int keyId) {
		return settings.getPreferenceScreen().findPreference(settings.getString(keyId)).getSummary();
	}

	@Test
	public void settingsShowStoredValuesAndThemeChoiceRestartsLight() throws Exception {
		SettingsActivity settings = openSettings();
		// The screen holds 19 preferences at the top level.
		assertEquals(19, settings.getPreferenceScreen().getPreferenceCount());
		assertEquals("demo", summary(settings, R.string.key_settings_company));
		assertEquals("127.0.0.1", summary(settings, R.string.key_settings_domain));
		assertEquals("SmartAttack", summary(settings, R.string.key_settings_sa_path));
		assertEquals("yamada", summary(settings, R.string.key_settings_account));
		assertEquals("1日", summary(settings, R.string.key_settings_timeout));

		// Choosing the light theme stores it and finishes the screen, which starts a new settings
		// screen.
		choose(settings, R.string.key_settings_theme, "light");
		assertTrue(Settings.isLightTheme(settings));
		assertTrue(settings.isFinishing());
		SettingsActivity again = AppTestSupport.open(SettingsActivity.class, AppTestSupport.nextStarted(SettingsActivity.class));
		// The new screen was built with the light theme style.
		assertEquals(R.style.SATheme_Light, (int) ReflectionHelpers.callInstanceMethod(again, "getThemeResId"));
		assertEquals("ライト (白)", summary(again, R.string.key_settings_theme));
	}

	private static int count(String table) {
		// Opens the app's database file read-only to count rows without going through the app's
		// own adapter.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("smartattack").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// The database is closed in finally even when the table is missing and the query
			// throws.
			return (int) DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	@Test
	public void manageDataAfterTwoConfirmationsUnregistersLogsOutAndClearsToSetup() throws Exception {
		// Synced first so the tasks table has rows that the reset must remove.
		SettingsActivity settings = openSettings(true);
		String token = Settings.getNotificationToken(settings);
		// Before the reset the server maps the device's notification token to the logged-in
		// account.
		assertEquals("yamada", mServer.getDeviceTokens().get(token));
		assertTrue(count("tasks") > 0);

		shadowOf(settings).clickMenuItem(R.id.menu_settings_manage_data);
		// The first item of the manage-data menu starts the reset.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppTestSupport.settle();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.confirm_clear_settings), shadowOf(first).getMessage());
		// The reset needs two positive answers, first to confirm_clear_settings, then to
		// reconfirm_clear_settings.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.reconfirm_clear_settings), shadowOf(second).getMessage());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();

		// The token is unregistered on the server and the session is logged out there.
		assertFalse(mServer.getDeviceTokens().containsKey(token));
		assertTrue(mServer.getRequests().stream().anyMatch(r -> r.equals("POST /sa/api/logout")));
		assertEquals("", Settings.getCompanyId(settings));
		assertEquals("", Settings.getAccount(settings));
		assertFalse(Settings.isLogged(settings));
		// The token stays stored on the device even though company, account and session are
		// cleared.
		assertEquals(token, Settings.getNotificationToken(settings));
		// Every task row is gone.
		assertEquals(0, count("tasks"));
		assertTrue(settings.isFinishing());
		// The app goes back to the setup screen.
		assertNotNull(AppTestSupport.nextStarted(InitSettingsActivity.class));
	}

	@Test
	public void licencePreferenceShowsLicenceFile() throws Exception {
		// Opened directly by an Intent without logging in, so mServer stays null.
		SettingsActivity settings = AppTestSupport.open(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		settings.getListView().performItemClick(null,
				settings.getPreferenceScreen().findPreference(settings.getString(R.string.key_settings_license)).getOrder(), 0);
		SALicenseActivity licence = AppTestSupport.open(SALicenseActivity.class, AppTestSupport.nextStarted(SALicenseActivity.class));
		// Read from the project's assets by a path relative to the working directory, so the test
		// must run from the module root.
		String text = new String(Files.readAllBytes(Paths.get("src/main/assets/license.txt")), StandardCharsets.UTF_8);
		assertEquals(text, ((TextView) licence.findViewById(R.id.license_activity_text_view)).getText().toString());
		assertTrue(text.contains("Apache HttpComponents"));
	}

	@Test
	public void debugMenuDumpsDatabaseAndSettingsToStorage() throws Exception {
		SettingsActivity settings = openSettings();
		shadowOf(settings).clickMenuItem(R.id.setting_activity_menu_debug);
		File dir = new File(Environment.getExternalStorageDirectory(), settings.getPackageName());
		File db = new File(dir, "smartattack.db");
		// The copy has the same length as the live database file.
		assertEquals(settings.getDatabasePath("smartattack").length(), db.length());
		assertTrue(db.length() > 0);
		String prefs = new String(Files.readAllBytes(new File(dir, "shared_preferences.xml").toPath()), StandardCharsets.UTF_8);
		// The shared preferences copy holds the logged-in account.
		assertTrue(prefs.contains("<string name=\"key_settings_account\">yamada</string>"));
	}
}
