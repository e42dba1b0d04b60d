package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.cyreza.smartattack.android.db.OptionValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;

/** Location, GPS items and maps: each job from the calendar or the report against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationMapTest.TokyoGeocoder.class)
public class LocationMapTest {

	private StubServer server;
	private TimeZone zone;

	/** The server's dates are Tokyo days. */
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

		assertTrue(hasText(report, "緯度：35°40′52″"));
		back(report);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		Map<String, String> stored = storedOptions("1001", "10");
		assertEquals("35.681236", stored.get("latitude"));
		assertEquals("12", stored.get("horizontalAccuracy"));
		assertEquals("東京都千代田区丸の内-1", stored.get("address"));

		ReportViewActivity again = openReport(calendar, "1001");
		assertTrue(hasText(again, "経度：139°46′1″"));
		assertTrue(hasText(again, "精度：12[m]"));
	}

	// ---- helpers

	/** The device's geocoder answers every position with one address in Tokyo. */
	@Implements(Geocoder.class)
	public static class TokyoGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.JAPAN);
			address.setAdminArea("東京都");
			address.setLocality("千代田区");
			address.setThoroughfare("丸の内");
			address.setFeatureName("1");
			return Collections.singletonList(address);
		}

		@Implementation
		protected static boolean isPresent() {
			return true;
		}
	}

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
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
	}

	/** Logs in as yamada and fetches this month's tasks with the calendar's refresh menu. */
	CalendarActivity syncedCalendar() throws Exception {
		server = AppTestSupport.startServer();
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		return calendar;
	}

	/** Taps the task's row in the calendar's list of the day and opens the report it starts. */
	static ReportViewActivity openReport(CalendarActivity calendar, String taskId) {
		ListView list = calendar.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			long id = list.getAdapter().getItemId(i);
			if (taskId.equals(((SAApplication) calendar.getApplication()).getDbAdapter().fetchTask(id).getTaskId())) {
				shadowOf(list).performItemClick(i);
				AppTestSupport.settle();
				Intent intent = AppTestSupport.nextStarted(ReportViewActivity.class);
				return AppTestSupport.open(ReportViewActivity.class, intent);
			}
		}
		throw new AssertionError("task " + taskId + " not listed");
	}

	static void click(android.app.Activity activity, int textId) {
		View view = findText(activity.getWindow().getDecorView(), activity.getString(textId));
		assertNotNull(activity.getString(textId), view);
		view.performClick();
		AppTestSupport.settle();
	}

	static boolean hasText(android.app.Activity activity, String text) {
		return findText(activity.getWindow().getDecorView(), text) != null;
	}

	private static View findText(View view, String text) {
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
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppTestSupport.settle();
	}

	static Map<String, String> storedOptions(String taskId, String itemId) {
		Map<String, String> values = new HashMap<String, String>();
		for (OptionValue value : ((SAApplication) RuntimeEnvironment.getApplication()).getDbAdapter().fetchOptionValue(taskId, taskId, itemId)) {
			values.put(value.getName(), value.getValue());
		}
		return values;
	}
}
