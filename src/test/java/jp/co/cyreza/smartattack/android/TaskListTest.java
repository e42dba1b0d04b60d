/*
 * Drives the task list of one day against a stub server whose sample tasks arrive through a
 * calendar sync: rows, the comment dialog, status filters, moving days with the arrow keys,
 * opening the report, and Send all. reportTask1001 fills and saves task 1001's report so it is
 * ready to send, and the two send tests then check what the server receives, with DeviceGeocoder
 * replacing the platform geocoder. setUp pins the default time zone to Asia/Tokyo and tearDown
 * restores it, so day boundaries match the sample data. mList keeps the list's controller so it
 * can be paused and resumed around the report screen.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.report.ViewTextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The task list of a day: filters, days, comments, the report screen, and Send all to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskListTest.DeviceGeocoder.class)
public class TaskListTest {

	/** The device's geocoding service: the address it knows for any point, none until told. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static so every shadow instance sees it; setUp sets it back to null so no address
		 * carries over between tests.
		 */
		static Address sAddress;

		@Implementation
		protected static boolean isPresent() {
			// Always reports a geocoder as present.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and maxResults and returns at most one address.
			return sAddress == null ? Collections.<Address>emptyList() : Collections.singletonList(sAddress);
		}
	}

	private StubServer mServer;
	private TimeZone mZone;
	private ActivityController<TaskListActivity> mList;

	@Before
	public void setUp() throws Exception {
		// Saved so tearDown can restore the time zone the other tests expect.
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		DeviceGeocoder.sAddress = null;
		mServer = AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
		TimeZone.setDefault(mZone);
	}

	/** Syncs the calendar and opens the task list of today from its menu. */
	private TaskListActivity openTaskList() {
		// Also keeps the controller in mList for tests that pause and resume the list.
		mList = openTaskList(CalendarTest.syncedCalendar(mServer));
		return mList.get();
	}

	/** Opens the task list from the calendar's menu; the controller drives its pause and resume. */
	static ActivityController<TaskListActivity> openTaskList(CalendarActivity cal) {
		// Selects the menu item directly; the calendar only records the Intent it starts.
		cal.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_task_list));
		ActivityController<TaskListActivity> list = Robolectric.buildActivity(TaskListActivity.class,
				AppTestSupport.nextStarted(TaskListActivity.class)).setup();
		// Waits for the list to finish loading its tasks before rows are read.
		AppTestSupport.settle();
		return list;
	}

	static View row(ListView list, int position) {
		// Builds a new row view from the adapter, so it shows the adapter's current data even
		// without a layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	@Test
	public void taskListShowsDayFiltersMovesDaysCommentAndOpensReport() {
		TaskListActivity list = openTaskList();
		ListView lv = list.getListView();
		// Today has two sample tasks.
		assertEquals(2, lv.getCount());
		assertEquals("本社ビル 定期点検", rowText(lv, 0, R.id.task_item_title));
		assertEquals("09:00", rowText(lv, 0, R.id.task_item_time));

		// comment icon of 1001 opens its comment
		View comment = row(lv, 0).findViewById(R.id.task_item_task_comment);
		assertEquals(View.VISIBLE, comment.getVisibility());
		comment.performClick();
		assertEquals("午前中に実施", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Only a task with a comment shows the icon; the second row hides it.
		assertEquals(View.GONE, row(lv, 1).findViewById(R.id.task_item_task_comment).getVisibility());

		// status filters
		list.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_task_list_filter_middle));
		// Each status filter leaves one row, and the all filter brings both back.
		assertEquals(1, lv.getCount());
		assertEquals("横浜倉庫 設備点検", rowText(lv, 0, R.id.task_item_title));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_task_list_filter_new));
		assertEquals(1, lv.getCount());
		assertEquals("本社ビル 定期点検", rowText(lv, 0, R.id.task_item_title));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.submenu_task_list_filter_all));
		assertEquals(2, lv.getCount());

		// next day (left key) and back (right key)
		String today = Settings.getDate(list);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The left key moves forward one day.
		list.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// The date is stored as yyyy/MM/dd, built here from tomorrow's calendar.
		assertEquals(String.format("%tY/%<tm/%<td", tomorrow), Settings.getDate(list));
		int day = tomorrow.get(Calendar.DAY_OF_MONTH);
		// The expected count follows the stub's sample: a task only on days 1 to 3 and 28 of the
		// current month. If tomorrow is the 2nd of this month one row is expected; if it is the
		// 15th, or falls in the next month, none.
		boolean sampleDay = tomorrow.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
				&& (day <= 3 || day == 28);
		assertEquals(sampleDay ? 1 : 0, lv.getCount());
		list.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(today, Settings.getDate(list));
		assertEquals(2, lv.getCount());

		// a tap opens the report screen of the task
		shadowOf(lv).performItemClick(1);
		// Tapping the second row opens the report of task 1002, whose id travels as an extra.
		Intent toReport = AppTestSupport.nextStarted(ReportViewActivity.class);
		assertEquals("1002", toReport.getStringExtra(Task.Column.KEY_TASK_ID.getName()));
	}

	/**
	 * Fills the required items of today's task 1001 on the report screen and presses its GPS
	 * button, at the given place or, with none, choosing not to wait for a fix; Back saves it.
	 */
	static void reportTask1001(ActivityController<TaskListActivity> listController, Location place) {
		TaskListActivity list = listController.get();
		// Row 0 is task 1001; the list is paused because the report screen now comes to the front.
		shadowOf(list.getListView()).performItemClick(0);
		listController.pause();
		Intent toReport = AppTestSupport.nextStarted(ReportViewActivity.class);
		ReportViewActivity report = AppTestSupport.open(ReportViewActivity.class, toReport);
		if (place != null) {
			// The fix is given before the report is filled so the GPS button finds a location.
			shadowOf((LocationManager) report.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(place);
			AppTestSupport.settle();
		}
		// Fills the first text box and sets the first spinner to position 1, searching the
		// report's views depth first.
		ViewGroup items = (ViewGroup) report.findViewById(R.id.report_view_container);
		((TextView) find(items, ViewTextBox.MyEditText.class)).setText("異常なし");
		((Spinner) find(items, Spinner.class)).setSelection(1);
		// The GPS button is found by its label.
		clickButton(items, report.getString(R.string.get_location));
		if (place == null) {
			// Without a fix a dialog appears and its positive button chooses not to wait.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		AppTestSupport.settle();
		report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestSupport.settle();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		// If Back did not finish the screen, a save dialog is showing and its positive button
		// saves.
		if (!report.isFinishing() && save != null && save.isShowing()) {
			save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertTrue(report.isFinishing());
		// Resuming the list reloads it, so row 0 shows the saved report's status.
		listController.resume();
		AppTestSupport.settle();
		// A saved report leaves the task ready to send.
		assertEquals(list.getString(Task.Status.READY_NEW.getId()), rowText(list.getListView(), 0, R.id.task_item_status));
	}

	private static View find(View view, Class<?> cls) {
		// Returns the first match in depth-first child order, or null when no view matches.
		if (cls.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void clickButton(View view, String text) {
		// Clicks every button with this label, not only the first.
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			clickButton(((ViewGroup) view).getChildAt(i), text);
		}
	}

	static JsonNode item(JsonNode report, String itemId) {
		// Searches the report's items array in order and returns null when no item has that id.
		for (JsonNode item : report.get("items")) {
			if (itemId.equals(item.get("itemId").asText())) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void sendAllSendsReadyReportWithGeocodedAddressAndListShowsItSent() throws Exception {
		// Location permissions let the report screen use the simulated fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		TaskListActivity list = openTaskList();
		Location place = new Location(LocationManager.GPS_PROVIDER);
		place.setLatitude(35.681236);
		place.setLongitude(139.767125);
		place.setAccuracy(5f);
		place.setTime(System.currentTimeMillis());
		reportTask1001(mList, place);
		// Saving does not send: the server has no report yet.
		assertNull(mServer.getReport("1001"));

		// the geocoder knows the place only by the time the report is sent
		Address address = new Address(Locale.JAPAN);
		address.setAdminArea("東京都");
		address.setLocality("千代田区");
		address.setThoroughfare("丸の内");
		address.setSubThoroughfare("1丁目");
		address.setFeatureName("1");
		// The geocoder knows the place only now, so the address is looked up when Send all runs.
		DeviceGeocoder.sAddress = address;
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_list_send_all));
		AppTestSupport.settle();

		JsonNode report = mServer.getReport("1001");
		assertEquals("異常なし", item(report, "1").get("value").asText());
		// Spinner position 1 is sent as "1".
		assertEquals("1", item(report, "3").get("value").asText());
		JsonNode gps = item(report, "10").get("options");
		assertEquals("35.681236", gps.get("latitude").asText());
		// The address is admin area, locality, thoroughfare and sub-thoroughfare joined, then "-"
		// and the feature name.
		assertEquals("東京都千代田区丸の内1丁目-1", gps.get("address").asText());
		// After sending, the server marks the task reported and the list row shows it done.
		assertEquals("reported", mServer.getTask("1001").get("status").asText());
		assertEquals(list.getString(Task.Status.DONE.getId()), rowText(list.getListView(), 0, R.id.task_item_status));
	}

	@Test
	public void readyTaskWithoutGpsAsksBeforeSending() throws Exception {
		TaskListActivity list = openTaskList();
		// The report is saved without any GPS fix.
		reportTask1001(mList, null);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_list_send_all));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.confirm_empty_gps), shadowOf(ask).getTitle().toString());
		// The negative answer cancels Send all, so nothing reaches the server.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.settle();
		assertNull(mServer.getReport("1001"));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_list_send_all));
		// The positive answer sends the report without GPS.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertFalse(mServer.getReport("1001") == null);
		assertEquals(list.getString(Task.Status.DONE.getId()), rowText(list.getListView(), 0, R.id.task_item_status));
	}
}
