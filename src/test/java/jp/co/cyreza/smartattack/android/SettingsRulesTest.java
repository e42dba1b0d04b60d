/*
 * Drives the real settings screen and checks the rules behind it: each list choice is stored the
 * way the Settings getters read it back, the map-type list depends on the stored map key and
 * custom map URL, and lion mode replaces the user's timeout with the server's. Each test stores
 * its values through the Settings setters before calling openSettings, because the screen reads
 * them while it is built. The last test adds a stub server and drives an activity's lifecycle to
 * check the logout on return to the foreground.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.ListPreference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import jp.co.cyreza.android.util.SADateFormatUtil;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.net.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The rules the settings rest on: stored values, limits, and the lion-mode logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	/**
	 * Application context used for both writing and reading settings, so what the tests store here
	 * is what every screen built afterwards reads.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();

	/**
	 * Builds the activity through create, start and resume.
	 */
	private static SettingsActivity openSettings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Runs the work the screen posted while being set up, so summaries and enabled states are
		// final before any assertion.
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/** Picks every value of the preference's list on the screen and checks what Settings reads. */
	private void chooseEach(SettingsActivity settings, int keyId, String[] values, Function<Context, Object> read) {
		// Finds the list preference by the string its key resource resolves to.
		ListPreference pref = (ListPreference) settings.getPreferenceScreen().findPreference(settings.getString(keyId));
		// The list must offer exactly these values in this order, so position i of values is also
		// position i of the entries.
		assertArrayEquals(values, pref.getEntryValues());
		for (int i = 0; i < values.length; i++) {
			// Picks the value through the real list dialog, the way a user would.
			SettingsTest.choose(settings, keyId, values[i]);
			assertEquals(values[i], pref.getValue());
			// The summary must show the label of the chosen entry, which sits at the same index as
			// its value.
			assertEquals(pref.getEntries()[i], pref.getSummary());
			// String.valueOf lets numbers and booleans compare with the stored text, for example a
			// timeout of 1800000 becomes "1800000".
			assertEquals(values[i], String.valueOf(read.apply(mApp)));
		}
	}

	@Test
	public void everyListChoiceIsStoredAsSettingsReadsIt() {
		// A map key and a custom map URL are stored first so the map-type list offers all three
		// values and is enabled.
		Settings.setMapInfo(mApp, "mapbox", "pk.key", "");
		Settings.setCustomMapUrlAndParameters(mApp, "http://127.0.0.1/map.html", "");
		SettingsActivity s = openSettings();
		String[] bool = { "true", "false" };
		// Timeouts are in milliseconds: 1800000 is 30 minutes and 86400000 is 24 hours.
		chooseEach(s, R.string.key_settings_timeout, new String[] { "1800000", "3600000", "10800000", "28800000", "43200000", "86400000" }, Settings::getTimeout);
		chooseEach(s, R.string.key_settings_store, new String[] { "-1", "-2", "-3", "-6", "-12", "0" }, Settings::getStoreMonth);
		chooseEach(s, R.string.key_settings_report_editing_status_reported, bool, Settings::getEditingStatusVisualizeReported);
		// The last value chosen is "false", so editing status ends up off and the dependent choice
		// is then disabled.
		chooseEach(s, R.string.key_settings_report_editing_status, bool, Settings::getEditingStatusVisualize);
		// the colouring of reported tasks can be chosen only while editing status is coloured
		assertFalse(s.getPreferenceScreen().findPreference(s.getString(R.string.key_settings_report_editing_status_reported)).isEnabled());
		chooseEach(s, R.string.key_settings_md5_check, bool, Settings::getMd5CheckEnable);
		chooseEach(s, R.string.key_settings_photo_rotation, new String[] { "0", "90", "180", "270" }, Settings::getPhotoRotation);
		chooseEach(s, R.string.key_settings_get_task_only, bool, Settings::getTaskGetRange);
		// The lambda runs once per choice, so the set receives exactly one full-format pattern for
		// each of the three values.
		Set<String> patterns = new HashSet<String>();
		chooseEach(s, R.string.key_settings_date_format, new String[] { "0", "1", "2" }, c -> {
			patterns.add(SADateFormatUtil.stringDateFormat(c, SADateFormatUtil.DateFormatPattern.FULL_FORMAT));
			return Settings.getDateFormat(c);
		});
		// Three distinct patterns show that each choice gives a different date format.
		assertEquals(3, patterns.size());
		assertFalse(patterns.contains(null));
		// The last value chosen is "webView", which is why the map type read through Utils is
		// WEBVIEW just below.
		chooseEach(s, R.string.key_settings_map_type, new String[] { "mapbox", "default", "webView" }, Settings::getMapType);
		assertEquals(jp.co.cyreza.android.maps.MapType.WEBVIEW, Utils.getMapType(mApp));
		chooseEach(s, R.string.key_settings_enable_item_name_search, bool, Settings::getEnableItemNameSearch);
		chooseEach(s, R.string.key_settings_enable_report_auto_save, bool, Settings::getEnableReportAutoSave);
		chooseEach(s, R.string.key_settings_enable_view_post_report, bool, Settings::getEnableViewPostReport);
		chooseEach(s, R.string.key_settings_enable_place_task_status, bool, Settings::getEnablePlaceTaskStatus);
	}

	@Test
	public void mapTypeWebViewOnlyWithCustomMapUrlAndChoiceOnlyWithMapKey() {
		// "webView" is stored with neither a custom map URL nor a map key.
		Settings.setMapType(mApp, "webView");
		SettingsActivity s = openSettings();
		ListPreference mapType = (ListPreference) s.getPreferenceScreen().findPreference(s.getString(R.string.key_settings_map_type));
		// Without a custom map URL the list drops "webView".
		assertEquals(Arrays.asList("mapbox", "default"), Arrays.asList((Object[]) mapType.getEntryValues()));
		// The stored value is also replaced by "mapbox", not just hidden.
		assertEquals("mapbox", Settings.getMapType(mApp));
		assertEquals("Mapbox", mapType.getSummary());
		// Without a map key the map-type choice is disabled.
		assertFalse(mapType.isEnabled());

		Settings.setMapInfo(mApp, "mapbox", "pk.key", "");
		// A new screen is needed because enabled states are worked out when the screen is built.
		SettingsActivity withKey = openSettings();
		assertTrue(withKey.getPreferenceScreen().findPreference(s.getString(R.string.key_settings_map_type)).isEnabled());
	}

	@Test
	public void lionModeShowsServerTimeoutFixed() {
		// User timeout of 30 minutes and server timeout of 8 hours (8 × 3600000 = 28800000 ms).
		Settings.setTimeout(mApp, 1800000L);
		Settings.setServerSettingsTimeout(mApp, 28800000L);
		SettingsActivity plain = openSettings();
		ListPreference timeout = (ListPreference) plain.getPreferenceScreen().findPreference(plain.getString(R.string.key_settings_timeout));
		assertEquals("30分", timeout.getSummary());
		assertTrue(timeout.isEnabled());

		// In lion mode the server's value is shown and the list is locked.
		Settings.setLionMode(mApp, true);
		SettingsActivity lion = openSettings();
		timeout = (ListPreference) lion.getPreferenceScreen().findPreference(lion.getString(R.string.key_settings_timeout));
		assertEquals("8時間", timeout.getSummary());
		assertFalse(timeout.isEnabled());
		// a server value the list does not offer is shown in minutes
		Settings.setServerSettingsTimeout(mApp, 5400000L);
		// The summary is computed while building, so a new screen is opened after changing the
		// server value.
		lion = openSettings();
		// 5400000 ms is 90 minutes, which is not one of the list's values.
		assertEquals("90分", lion.getPreferenceScreen().findPreference(lion.getString(R.string.key_settings_timeout)).getSummary());
		// The server value is kept as given rather than being moved to a nearby list value.
		assertEquals(5400000L, (long) Settings.getServerSettingsTimeout(mApp));
	}

	@Test
	public void lionModeLogsOutOnReturnToForegroundUnlessToldOnce() throws Exception {
		// The stub server answers the logout request, and the settings below point the client at
		// it over plain HTTP.
		StubServer server = AppTestSupport.startServer();
		try {
			Settings.setDomain(mApp, "127.0.0.1");
			Settings.setScheme(mApp, Client.HttpScheme.PLAIN);
			Settings.setHttpPort(mApp, server.getPort());
			// A session id counts as logged in, which the first check relies on.
			Settings.setSessionId(mApp, "s1");

			// not in lion mode: coming back keeps the session
			ActivityController<SALicenseActivity> screen = Robolectric.buildActivity(SALicenseActivity.class).setup();
			// Waits for posted and background work, including any logout, before checking the
			// session.
			AppTestSupport.settle();
			assertTrue(Settings.isLogged(mApp));

			// lion mode with the one-shot flag (set before the camera app): kept once, flag used up
			Settings.setLionMode(mApp, true);
			Settings.setNotLogoutEvent(mApp, true);
			// Pausing and stopping, then restarting and resuming, makes the app go to the
			// background and come back.
			screen.pause().stop();
			screen.restart().resume();
			AppTestSupport.settle();
			assertTrue(Settings.isLogged(mApp));
			// The one-shot flag is cleared by the return it excused.
			assertFalse(Settings.getNotLogoutEvent(mApp));
			// No login screen was started on that return.
			assertNull(AppTestSupport.nextStarted(LoginActivity.class));

			// the next return to the foreground logs out and shows the login screen
			screen.pause().stop();
			// Second return, now without the flag.
			screen.restart().resume();
			AppTestSupport.settle();
			assertFalse(Settings.isLogged(mApp));
			// The logout reached the server, not only the local session.
			assertTrue(server.getRequests().contains("POST /sa/api/logout"));
			assertNotNull(AppTestSupport.nextStarted(LoginActivity.class));
			// The screen in front is finished once the login screen is started.
			assertTrue(screen.get().isFinishing());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop();
		}
	}
}
