/*
 * Robolectric tests drive the app from a logged-in calendar against a stub server, open a task's
 * report, feed GPS fixes and sensor readings through shadowed system services, and check both the
 * on-screen text and the option values stored in the database. Two shadows replace platform
 * classes in every test here: a geocoder that answers any position with one Tokyo address, and a
 * WebView shadow that records each loaded URL. mapState reduces the Google, Mapbox or web map to
 * one comparable string; for the web map it reads the recorded javascript calls and then clears
 * them. Each test switches the default time zone to Tokyo and restores it afterwards, also
 * stopping any server it started. The static helpers are shared with LocationRulesTest.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Address;
import android.preference.ListPreference;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.annotation.AnnotationPluginImplKt;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;

import jp.co.cyreza.android.maps.MyLocationMapInterface;
import jp.co.cyreza.android.util.MapboxUtil;
import jp.co.cyreza.smartattack.android.db.OptionValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;

/** Location, GPS items and maps: each job from the calendar or the report against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationMapTest.TokyoGeocoder.class, LocationMapTest.RecordingWebView.class})
public class LocationMapTest {

	// Set by syncedCalendar or by a test directly; it stays null in tests that start no server,
	// which is why stopServer checks it.
	private StubServer server;
	// The default zone as it was before the test, so stopServer can put it back and later tests in
	// the same JVM do not inherit Tokyo.
	private TimeZone zone;

	/** The server's dates are Tokyo days. */
	@Before
	public void tokyo() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	// Restores the saved zone first, then stops the server only if one was started.
	@After
	public void stopServer() {
		TimeZone.setDefault(zone);
		if (server != null) {
			server.stop();
		}
	}

	// With GPS on but no fix yet, the get-location button shows the wait dialog; its neutral
	// button waits, and the fix simulated afterwards fills the item. Leaving with Back and
	// answering the dialog's positive button stores the values under item 10, which are then shown
	// again by a freshly opened report.
	@Test
	public void gpsItemTakesPositionAfterWaitingStoresAddressAndShowsItAfterReopening() throws Exception {
		CalendarActivity calendar = syncedCalendar();
		turnGpsOn();

		ReportViewActivity report = openReport(calendar, "1001");
		click(report, R.string.get_location);
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(report.getString(R.string.confirm_wait_gps), shadowOf(wait).getTitle().toString());
		wait.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppTestSupport.settle();
		simulateFix(35.681236, 139.767125, 12f);
		AppTestSupport.settle();

		// Degrees, minutes and seconds are cut, not rounded: 0.681236 × 60 = 40.874 gives 40′, and
		// 0.874 × 60 = 52.4 gives 52″.
		assertTrue(hasText(report, "緯度：35°40′52″"));
		back(report);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		Map<String, String> stored = storedOptions("1001", "10");
		assertEquals("35.681236", stored.get("latitude"));
		// The 12f accuracy is stored as "12", with no fractional part.
		assertEquals("12", stored.get("horizontalAccuracy"));
		// The address comes from TokyoGeocoder, which ignores the coordinates; the stored string
		// joins its admin area, locality, thoroughfare and feature name.
		assertEquals("東京都千代田区丸の内-1", stored.get("address"));

		ReportViewActivity again = openReport(calendar, "1001");
		// 139.767125: 0.767125 × 60 = 46.03 gives 46′, 0.03 × 60 ≈ 1.65 gives 1″.
		assertTrue(hasText(again, "経度：139°46′1″"));
		assertTrue(hasText(again, "精度：12[m]"));
	}

	// A photo taken while a fix is held stores that fix and a compass direction worked out from
	// accelerometer and magnetic readings under the photo item, item 8.
	@Test
	public void photoWithGpsStoresPositionAndCompassDirectionOfTheShot() throws Exception {
		CalendarActivity calendar = syncedCalendar();
		turnGpsOn();
		ReportViewActivity report = openReport(calendar, "1001");
		simulateFix(35.45503, 139.631717, 8f);
		AppTestSupport.settle();

		// a fix is held, so the camera starts at once
		click(report, R.string.take_picture);
		Intent toCamera = AppTestSupport.nextStarted(CameraActivity.class);
		// The camera permission is granted before the camera activity is built from the intent the
		// report started.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are added before the activity is built, so getDefaultSensor, in the
		// activity and in sendSensor, finds one of each type.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		// lying flat, the top of the phone to the east: magnetic north lies to its left
		sendSensor(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		sendSensor(sensors, Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f);
		// The encoded test JPEG stands in for camera data; the activity's result intent carries a
		// "picture" extra that is handed on to the report.
		camera.onPictureTaken(jpeg(), 0);
		Intent shot = shadowOf(camera).getResultIntent();
		shadowOf(report).receiveResult(toCamera, Activity.RESULT_OK, shot);
		AppTestSupport.settle();
		Intent toPreview = AppTestSupport.nextStarted(PreviewActivity.class);
		// The preview screen answers with the same picture path it was given.
		shadowOf(report).receiveResult(toPreview, Activity.RESULT_OK, new Intent().putExtra("picture", shot.getStringExtra("picture")));
		AppTestSupport.settle();

		assertTrue(hasText(report, "方位：90°"));
		// 35.45503: 0.45503 × 60 = 27.30 gives 27′, 0.30 × 60 ≈ 18.1 gives 18″.
		assertTrue(hasText(report, "緯度：35°27′18″"));
		back(report);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		Map<String, String> stored = storedOptions("1001", "8");
		assertEquals("90", stored.get("direction"));
		assertEquals("139.631717", stored.get("longitude"));
		assertEquals("東京都千代田区丸の内-1", stored.get("address"));
	}

	// For each map type the correction screen must open centred on the item's position with a
	// single marker there, and saving from the Back dialog must return RESULT_OK, whose position
	// replaces the item's.
	@Test
	public void correctLocationOpensEachMapTypeAtTheItemAndSavesThePositionBackIntoIt() throws Exception {
		CalendarActivity calendar = syncedCalendar();
		turnGpsOn();
		ReportViewActivity report = openReport(calendar, "1001");
		simulateFix(35.658581, 139.745433, 15f);
		AppTestSupport.settle();
		click(report, R.string.get_location);
		assertTrue(hasText(report, "精度：15[m]"));

		// Settings.setMapType picks which map view the correction screen builds, so each pass
		// checks a different one of the three branches of mapState.
		for (String type : new String[] {"default", "mapbox", "webView"}) {
			Settings.setMapType(report, type);
			click(report, R.string.correct_location);
			Intent toCorrect = AppTestSupport.nextStarted(CorrectLocationActivity.class);
			CorrectLocationActivity correct = AppTestSupport.open(CorrectLocationActivity.class, toCorrect);
			// The type is the assertion message, so a failure names the map kind.
			assertEquals(type, "35.658581,139.745433 marker 35.658581,139.745433", mapState(correct, R.id.correct_location_map));

			back(correct);
			AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(correct.getString(R.string.confirm_save_location), shadowOf(save).getTitle().toString());
			save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestSupport.settle();
			assertTrue(correct.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(correct).getResultCode());
			// The correction screen's result is passed back by hand as the report's
			// onActivityResult.
			shadowOf(report).receiveResult(toCorrect, Activity.RESULT_OK, shadowOf(correct).getResultIntent());
			AppTestSupport.settle();
			// the corrected point has no accuracy of its own
			assertTrue(type, hasText(report, "精度：0[m]"));
			// A fresh fix is put back into the item, and the replace dialog is answered
			// positively, so each map type starts from the same state.
			simulateFix(35.658581, 139.745433, 15f);
			click(report, R.string.get_location);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestSupport.settle();
		}
	}

	// The calendar's map shows today's two tasks as Mapbox pins with the camera at their midpoint;
	// clicking a pin starts the report for that task.
	@Test
	public void mapOfTasksShowsTheDaysTasksAtTheirPlacesAndAMarkerOpensItsTask() throws Exception {
		CalendarActivity calendar = syncedCalendar();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_map));
		MapViewActivity map = AppTestSupport.open(MapViewActivity.class, AppTestSupport.nextStarted(MapViewActivity.class));

		// today's tasks 1001 (本社ビル) and 1002 (横浜倉庫), the camera between them
		MapView mapbox = (MapView) ((MyLocationMapInterface) map.findViewById(R.id.map_view_map)).getMapView();
		// The pins come from the first annotation manager on the map, in the order the tasks were
		// added.
		List<PointAnnotation> pins = annotations(mapbox).getAnnotations();
		assertEquals(2, pins.size());
		assertEquals("35.681236,139.767125", point(pins.get(0).getPoint().latitude(), pins.get(0).getPoint().longitude()));
		assertEquals("35.455030,139.631717", point(pins.get(1).getPoint().latitude(), pins.get(1).getPoint().longitude()));
		// The centre is the midpoint of the two pins: (35.681236 + 35.455030) / 2 = 35.568133 and
		// (139.767125 + 139.631717) / 2 = 139.699421. Those 20 characters end before the first "
		// marker".
		assertEquals("35.568133,139.699421", mapState(map, R.id.map_view_map).substring(0, 20));

		// The first click listener is called with the second pin, as a tap on it would do.
		annotations(mapbox).getClickListeners().get(0).onAnnotationClick(pins.get(1));
		Intent toReport = AppTestSupport.nextStarted(ReportViewActivity.class);
		assertEquals("1002", toReport.getStringExtra("taskId"));
	}

	// The place search is opened from the task search screen inside a tab host; tapping a place
	// pin finishes the map tab and returns the place's name through the tab host to the search
	// screen.
	@Test
	public void placeSearchOnTheMapReturnsTheTappedPlaceThroughItsTabHost() throws Exception {
		CalendarActivity calendar = syncedCalendar();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_search));
		TaskSearchActivity search = AppTestSupport.open(TaskSearchActivity.class, AppTestSupport.nextStarted(TaskSearchActivity.class));
		((Spinner) search.findViewById(R.id.task_search_group)).setSelection(1); // 保守第一課
		AppTestSupport.settle();
		search.findViewById(R.id.task_search_place).performClick();
		Intent toTabs = AppTestSupport.nextStarted(SearchTabHostActivity.class);
		SearchTabHostActivity tabs = AppTestSupport.open(SearchTabHostActivity.class, toTabs);

		// Robolectric's TabHost keeps the tab's intent without starting it: start it as the tab's child
		Intent mapTab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("tag_map")).getContentAsIntent();
		ActivityController<MapSearchActivity> controller = Robolectric.buildActivity(MapSearchActivity.class, mapTab);
		// The parent is set before setup so that the child's finish and result go to the tab host,
		// whose result code is checked below.
		shadowOf(controller.get()).setParent(tabs);
		MapSearchActivity map = controller.setup().get();
		AppTestSupport.settle();
		MapView mapbox = (MapView) ((MyLocationMapInterface) map.findViewById(R.id.map_search_map)).getMapView();
		List<PointAnnotation> pins = annotations(mapbox).getAnnotations();
		assertEquals(2, pins.size()); // 本社ビル, 港区営業所 (the folder has no position)
		assertEquals("35.681236,139.767125", point(pins.get(0).getPoint().latitude(), pins.get(0).getPoint().longitude()));

		annotations(mapbox).getClickListeners().get(0).onAnnotationClick(pins.get(0));
		AppTestSupport.settle();
		// The map tab finishes, but the result is read from the tab host and forwarded by hand to
		// the search screen.
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
		shadowOf(search).receiveResult(toTabs, Activity.RESULT_OK, shadowOf(tabs).getResultIntent());
		assertEquals("本社ビル", ((TextView) search.findViewById(R.id.task_search_place)).getText().toString());
	}

	// Uses only the server's stored settings, without a task refresh: the Mapbox style and access
	// token, the list of selectable map types, and the URL the web map loads.
	@Test
	public void mapSettingsFromTheServerReachTheMapsAndTheSettingsScreen() throws Exception {
		server = AppTestSupport.startServer();
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);

		// the Mapbox map (the default type) loads the style of the device's language from the stored list
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_map));
		MapViewActivity map = AppTestSupport.open(MapViewActivity.class, AppTestSupport.nextStarted(MapViewActivity.class));
		MapView mapbox = (MapView) ((MyLocationMapInterface) map.findViewById(R.id.map_view_map)).getMapView();
		// The style URI of the live map and the one MapboxUtil reads from the stored settings must
		// agree.
		assertEquals("mapbox://styles/demo/default", mapbox.getMapboxMap().getStyle().getStyleURI());
		assertEquals("mapbox://styles/demo/default", MapboxUtil.getDefaultStyleUri(calendar));
		assertEquals("pk.demo-map-key", MapboxUtil.getAccessToken(calendar));

		// with a map key and a custom map URL every map type can be chosen
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_setting));
		SettingsActivity settings = AppTestSupport.open(SettingsActivity.class, AppTestSupport.nextStarted(SettingsActivity.class));
		ListPreference type = (ListPreference) settings.findPreference(settings.getString(R.string.key_settings_map_type));
		assertTrue(type.isEnabled());
		// All three entries appear only because the sample data has both a map key and a custom
		// map URL; LocationRulesTest blanks them and gets two.
		assertEquals("[Mapbox, Google マップ, カスタム地図]", java.util.Arrays.toString(type.getEntries()));
		// Choosing the web map here makes the next map screen build a WebView instead of a
		// MapView.
		type.setValue("webView");
		assertEquals("カスタム地図", type.getSummary().toString());

		// the web map opens the contractor's page
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_map));
		map = AppTestSupport.open(MapViewActivity.class, AppTestSupport.nextStarted(MapViewActivity.class));
		WebView web = (WebView) ((MyLocationMapInterface) map.findViewById(R.id.map_view_map)).getMapView();
		// The page URL is built from the stub server's own port, which is only known at run time.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/map.html", shadowOf(web).getLastLoadedUrl());
	}

	// ---- helpers

	/** Records every page and script the app loads into a WebView (the web map's only output). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Shared by all tests; entries pile up across loads and are cleared only by mapState after
		 * it has read them.
		 */
		static final List<String> LOADED = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// The URL is recorded before super runs, so the shadow's last-loaded URL, which
			// mapState and the settings test read, still updates.
			LOADED.add(url);
			super.loadUrl(url);
		}
	}

	/**
	 * The map's camera centre and its markers as "lat,lng marker lat,lng ...", whichever map type the
	 * screen shows. The web map is first given its page as loaded.
	 */
	static String mapState(android.app.Activity activity, int mapId) {
		// getMapView returns a GoogleMap, a Mapbox MapView or a WebView; the branches below tell
		// them apart by type.
		Object map = ((MyLocationMapInterface) activity.findViewById(mapId)).getMapView();
		StringBuilder state = new StringBuilder();
		if (map instanceof GoogleMap) {
			GoogleMap google = (GoogleMap) map;
			state.append(point(google.getCameraPosition().target.latitude, google.getCameraPosition().target.longitude));
			for (Marker marker : google.getMarkers()) {
				state.append(" marker ").append(point(marker.getPosition().latitude, marker.getPosition().longitude));
			}
		} else if (map instanceof MapView) {
			MapView mapbox = (MapView) map;
			Point center = mapbox.getMapboxMap().getCameraState().getCenter();
			state.append(point(center.latitude(), center.longitude()));
			for (PointAnnotation pin : annotations(mapbox).getAnnotations()) {
				state.append(" marker ").append(point(pin.getPoint().latitude(), pin.getPoint().longitude()));
			}
		} else {
			WebView web = (WebView) map;
			// Calling onPageFinished by hand runs the app's page-loaded handler, which sends the
			// javascript calls that place the camera and markers.
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
			AppTestSupport.settle();
			String camera = null;
			StringBuilder markers = new StringBuilder();
			// The last setMapLocation or setMapLocationAndZoom call sets the camera; each
			// addMarker call appends a marker in call order. With no camera call, camera stays
			// null and the string starts with "null".
			for (String url : RecordingWebView.LOADED) {
				Matcher call = JS_CALL.matcher(url);
				if (call.find()) {
					String at = point(Double.parseDouble(call.group(2)), Double.parseDouble(call.group(3)));
					if (call.group(1).equals("addMarker")) {
						markers.append(" marker ").append(at);
					} else {
						camera = at;
					}
				}
			}
			state.append(camera).append(markers);
			// Clearing keeps the calls read here out of the next mapState call.
			RecordingWebView.LOADED.clear();
		}
		return state.toString();
	}

	// Group 1 is the function name, groups 2 and 3 its first two numeric arguments; a single space
	// must follow the comma, and numbers in exponent form do not match.
	private static final Pattern JS_CALL = Pattern.compile("javascript:(setMapLocation|setMapLocationAndZoom|addMarker)\\(([-0-9.]+), ([-0-9.]+)");

	static String point(double lat, double lng) {
		// Locale.US keeps the decimal point a dot whatever the default locale; six decimals turn
		// 35.45503 into 35.455030, as the assertions expect.
		return String.format(Locale.US, "%.6f,%.6f", lat, lng);
	}

	static PointAnnotationManager annotations(MapView mapbox) {
		// Takes the first annotation manager and casts it, so the map's first manager must be the
		// point manager.
		return (PointAnnotationManager) AnnotationPluginImplKt.getAnnotations(mapbox).getAnnotationManagers().get(0);
	}

	private static void sendSensor(SensorManager sensors, int type, float... values) {
		// The event is built for the default sensor of the type, which exists only once the test
		// has added it.
		SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build();
		shadowOf(sensors).sendSensorEventToListeners(event, sensors.getDefaultSensor(type));
	}

	static byte[] jpeg() {
		// A blank 64 × 48 bitmap compressed as JPEG at quality 90 gives real JPEG bytes without
		// any file.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The device's geocoder answers every position with one address in Tokyo. */
	@Implements(Geocoder.class)
	public static class TokyoGeocoder {
		/**
		 * Ignores the coordinates and maxResults; every lookup yields the same single address.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.JAPAN);
			address.setAdminArea("東京都");
			address.setLocality("千代田区");
			address.setThoroughfare("丸の内");
			address.setFeatureName("1");
			return Collections.singletonList(address);
		}

		/**
		 * Returning true lets code that first checks Geocoder.isPresent go on to geocode.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}
	}

	// Grants both location permissions before enabling the GPS provider, so the app can read fixes
	// when a report opens.
	static void turnGpsOn() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	static void simulateFix(double lat, double lng, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		// Each fix carries the current wall-clock and elapsed time, so a fix simulated later is
		// stamped later than one before it.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
	}

	/** Logs in as yamada and fetches this month's tasks with the calendar's refresh menu. */
	CalendarActivity syncedCalendar() throws Exception {
		// The server goes into the field so stopServer shuts it down after the test.
		server = AppTestSupport.startServer();
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		return calendar;
	}

	/** Taps the task's row in the calendar's list of the day and opens the report it starts. */
	static ReportViewActivity openReport(CalendarActivity calendar, String taskId) {
		ListView list = calendar.getListView();
		// Rows hold database ids, so each row's task is fetched to compare its task id; the first
		// match is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			long id = list.getAdapter().getItemId(i);
			if (taskId.equals(((SAApplication) calendar.getApplication()).getDbAdapter().fetchTask(id).getTaskId())) {
				shadowOf(list).performItemClick(i);
				AppTestSupport.settle();
				Intent intent = AppTestSupport.nextStarted(ReportViewActivity.class);
				return AppTestSupport.open(ReportViewActivity.class, intent);
			}
		}
		// Reached when the task is not in the day's list, for example when the refresh has not
		// stored it.
		throw new AssertionError("task " + taskId + " not listed");
	}

	static void click(android.app.Activity activity, int textId) {
		View view = findText(activity.getWindow().getDecorView(), activity.getString(textId));
		// The label is the failure message, so a missing button is named.
		assertNotNull(activity.getString(textId), view);
		view.performClick();
		AppTestSupport.settle();
	}

	static boolean hasText(android.app.Activity activity, String text) {
		return findText(activity.getWindow().getDecorView(), text) != null;
	}

	private static View findText(View view, String text) {
		// A depth-first search that returns the first TextView with exactly this text; only the
		// view's own visibility is checked, not its parents'.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.getVisibility() == View.VISIBLE) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void back(android.app.Activity activity) {
		// Both key events are sent because Activity handles Back on the key-up that follows a
		// tracked key-down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppTestSupport.settle();
	}

	static Map<String, String> storedOptions(String taskId, String itemId) {
		Map<String, String> values = new HashMap<String, String>();
		// Builds name → value from the task's stored option values for one item, items 10 and 8 in
		// these tests; a repeated name keeps its last value.
		for (OptionValue value : ((SAApplication) RuntimeEnvironment.getApplication()).getDbAdapter().fetchOptionValue(taskId, taskId, itemId)) {
			values.put(value.getName(), value.getValue());
		}
		return values;
	}
}
