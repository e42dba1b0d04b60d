package jp.co.cyreza.smartattack.android;

import static jp.co.cyreza.smartattack.android.LocationMapTest.click;
import static jp.co.cyreza.smartattack.android.LocationMapTest.hasText;
import static jp.co.cyreza.smartattack.android.LocationMapTest.openReport;
import static jp.co.cyreza.smartattack.android.LocationMapTest.simulateFix;
import static jp.co.cyreza.smartattack.android.LocationMapTest.turnGpsOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.ListPreference;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.cyreza.android.maps.MyLocationMapboxMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The rules the location jobs rest on: a missing or stale position, the map type from the settings, results routed to their item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationMapTest.TokyoGeocoder.class, LocationMapTest.RecordingWebView.class})
public class LocationRulesTest {

	private StubServer server;
	private TimeZone zone;

	@Before
	public void tokyo() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@After
	public void stopServer() {
		TimeZone.setDefault(zone);
		if (server != null) {
			server.stop();
		}
	}

	private CalendarActivity syncedCalendar(StubServer started) {
		server = started;
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		return calendar;
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppTestSupport.settle();
	}

	@Test
	public void gpsItemWithoutAFixWaitsOrGoesOnWithoutAndAnOldValueIsReplacedOnlyWhenConfirmed() throws Exception {
		CalendarActivity calendar = syncedCalendar(AppTestSupport.startServer());
		turnGpsOn();
		ReportViewActivity report = openReport(calendar, "1001");

		// no fix yet: cancelling the wait dialog leaves the item empty
		click(report, R.string.get_location);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(hasText(report, "最終更新:なし"));
		// going on without a fix stamps the time only
		click(report, R.string.get_location);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(hasText(report, "緯度：なし"));
		assertFalse(hasText(report, "最終更新:なし"));

		// a value is there: the held fix replaces it only after the user confirms
		simulateFix(35.0, 139.0, 5f);
		AppTestSupport.settle();
		click(report, R.string.get_location);
		assertEquals(report.getString(R.string.confirm_update_report), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(hasText(report, "緯度：なし"));
		click(report, R.string.get_location);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(hasText(report, "緯度：35°0′0″"));
		// a newer fix (updates come every 10 s) replaces the one taken before
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		simulateFix(36.5, 139.0, 5f);
		AppTestSupport.settle();
		click(report, R.string.get_location);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(hasText(report, "緯度：36°30′0″"));
		// less than one degree west or south keeps its sign
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		simulateFix(-0.5, -0.1278, 5f);
		AppTestSupport.settle();
		click(report, R.string.get_location);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(hasText(report, "緯度：-0°30′0″"));
		assertTrue(hasText(report, "経度：-0°7′40″"));
	}

	@Test
	public void gpsOffAsksForTheLocationSettingsInsteadOfWaiting() throws Exception {
		CalendarActivity calendar = syncedCalendar(AppTestSupport.startServer());
		turnGpsOn();
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ReportViewActivity report = openReport(calendar, "1001");
		// the location updates ask for the settings to be fixed; its answer comes back harmlessly
		Intent resolution = shadowOf(report).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.getAction());
		shadowOf(report).receiveResult(resolution, Activity.RESULT_CANCELED, null);

		click(report, R.string.get_location);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(report.getString(R.string.confirm_goto_gps_settings_page), shadowOf(dialog).getTitle().toString());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(report).getNextStartedActivity().getAction());
		assertTrue(hasText(report, "最終更新:なし"));
	}

	@Test
	public void withoutAMapKeyOrCustomMapUrlTheSettingsKeepTheMapboxMap() throws Exception {
		ObjectMapper json = new ObjectMapper();
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/server/sample-data.json"));
		((ObjectNode) data.get("serverSettings")).put("mapKey", "");
		((ObjectNode) data.get("contractor")).put("customMapUrl", "").put("customMapParameters", "");
		File file = File.createTempFile("no-custom-map", ".json");
		file.deleteOnExit();
		json.writeValue(file, data);
		server = StubServer.start(0, file);
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);

		// a web map chosen earlier cannot stay without the contractor's page
		Settings.setMapType(calendar, "webView");
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_setting));
		SettingsActivity settings = AppTestSupport.open(SettingsActivity.class, AppTestSupport.nextStarted(SettingsActivity.class));
		ListPreference type = (ListPreference) settings.findPreference(settings.getString(R.string.key_settings_map_type));
		assertFalse(type.isEnabled());
		assertEquals("[Mapbox, Google マップ]", Arrays.toString(type.getEntries()));
		assertEquals("mapbox", Settings.getMapType(calendar));

		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_map));
		MapViewActivity map = AppTestSupport.open(MapViewActivity.class, AppTestSupport.nextStarted(MapViewActivity.class));
		assertTrue(map.findViewById(R.id.map_view_map) instanceof MyLocationMapboxMapView);
	}

	@Test
	public void correctionResultGoesBackToThePhotoItemThatAskedOnlyWhenSaved() throws Exception {
		CalendarActivity calendar = syncedCalendar(AppTestSupport.startServer());
		turnGpsOn();
		ReportViewActivity report = openReport(calendar, "1001");
		simulateFix(35.45503, 139.631717, 8f);
		AppTestSupport.settle();
		// a photo with position and direction (the camera and preview screens answer as they do)
		click(report, R.string.take_picture);
		Intent toCamera = AppTestSupport.nextStarted(CameraActivity.class);
		String picture = SAUtils.savePicture(report, LocationMapTest.jpeg());
		shadowOf(report).receiveResult(toCamera, Activity.RESULT_OK, new Intent().putExtra("picture", picture).putExtra("direction", 90));
		AppTestSupport.settle();
		Intent toPreview = AppTestSupport.nextStarted(PreviewActivity.class);
		shadowOf(report).receiveResult(toPreview, Activity.RESULT_OK, new Intent().putExtra("picture", picture));
		AppTestSupport.settle();
		assertTrue(hasText(report, "精度：8[m]"));

		// not saved: the photo keeps its position
		assertEquals(Activity.RESULT_CANCELED, correct(report, DialogInterface.BUTTON_NEUTRAL));
		assertTrue(hasText(report, "精度：8[m]"));
		// the web map's page has not loaded yet: there is no position to save
		Settings.setMapType(report, "webView");
		assertEquals(Activity.RESULT_CANCELED, correct(report, DialogInterface.BUTTON_POSITIVE));
		// saved: the corrected position goes into the photo item, its direction stays; the GPS item is untouched
		Settings.setMapType(report, "mapbox");
		assertEquals(Activity.RESULT_OK, correct(report, DialogInterface.BUTTON_POSITIVE));
		assertTrue(hasText(report, "精度：0[m]"));
		assertTrue(hasText(report, "方位：90°"));
		assertTrue(hasText(report, "緯度：なし"));
	}

	/** Opens the correction screen from the shown correct button, leaves it with Back and the button, returns its result code. */
	private static int correct(ReportViewActivity report, int button) {
		click(report, R.string.correct_location);
		Intent toCorrect = AppTestSupport.nextStarted(CorrectLocationActivity.class);
		assertNotNull(toCorrect);
		CorrectLocationActivity correct = AppTestSupport.open(CorrectLocationActivity.class, toCorrect);
		LocationMapTest.back(correct);
		press(button);
		assertTrue(correct.isFinishing());
		shadowOf(report).receiveResult(toCorrect, shadowOf(correct).getResultCode(), shadowOf(correct).getResultIntent());
		AppTestSupport.settle();
		return shadowOf(correct).getResultCode();
	}
}
