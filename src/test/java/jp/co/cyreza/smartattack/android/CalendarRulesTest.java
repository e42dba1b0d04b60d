/*
 * Checks the rules under the calendar and the task list: month-grid arithmetic of
 * DayOfMonthCursor, the per-day DateStatus built from stored tasks, which statuses each task-list
 * filter shows, and how a report upload the server rejects is resent. Each test runs with the
 * default time zone set to Asia/Tokyo and a fresh stub server, and both are undone in tearDown.
 * storeTask writes tasks straight through DbAdapter and uses the status name as the task title, so
 * list rows can be matched to statuses. The resend test points the app at a local relay that
 * forwards everything to the stub server and spoils the md5 part of as many report uploads as a
 * shared counter allows.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyreza.smartattack.android.db.DateStatus;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Rules the calendar and the task list rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

	private StubServer mServer;
	/**
	 * The JVM default zone as it was before setUp, put back in tearDown so later tests see it
	 * unchanged.
	 */
	private TimeZone mZone;

	@Before
	public void setUp() throws Exception {
		// Saved before it is overwritten on the next line; tearDown restores this value.
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		mServer = AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Stopped first so no later test finds the port still bound.
		mServer.stop();
		TimeZone.setDefault(mZone);
	}

	@Test
	public void dayOfMonthCursorAtMonthEdges() {
		// February 2021 starts on a Monday: no leading cells, the 1st of March follows the 28th
		DayOfMonthCursor feb = new DayOfMonthCursor(2021, 1, 28);
		// Months are zero-based here: 1 is February. 1 February 2021 is a Monday and the grid
		// starts on Monday, so no cells come before the 1st.
		assertEquals(0, feb.getOffset());
		assertEquals(0, feb.getColumnOf(1));
		// With offset 0 the 28th is cell 27, which is row 27 / 7 = 3 and column 27 % 7 = 6.
		assertTrue(feb.isSelected(3, 6));
		// Cell (4, 0) is cell 28, one past February's last day, so it shows day 1 of the next
		// month.
		assertEquals(1, feb.getDayAt(4, 0));
		assertFalse(feb.isWithinCurrentMonth(4, 0));
		// 29 February 2024 is a Thursday
		assertEquals(3, new DayOfMonthCursor(2024, 1, 1).getColumnOf(29));

		// March 2026 starts on a Sunday (last column); the leading cells are Feb 23..28
		DayOfMonthCursor mar = new DayOfMonthCursor(2026, 2, 1);
		// 1 March 2026 is a Sunday, so six cells from Monday come before it.
		assertEquals(6, mar.getOffset());
		// The six leading cells count back from 28 February 2026: 28 - 6 + 1 = 23.
		assertEquals(23, mar.getDayAt(0, 0));
		assertFalse(mar.isWithinCurrentMonth(0, 5));
		// The cursor was built with day 1, which sits in cell 6, so row 0 and column 6 are
		// selected.
		assertTrue(mar.isSelected(0, 6));
		// left from the 1st turns to the 28th of February, right comes back
		assertTrue(mar.left());
		assertEquals(1, mar.getMonth());
		assertEquals(28, mar.getSelectedDayOfMonth());
		assertTrue(mar.right());
		assertEquals(2, mar.getMonth());
		assertEquals(1, mar.getSelectedDayOfMonth());
		assertTrue(mar.isSelected(0, 6));
		// inside the month a move reports false and wraps rows
		assertFalse(mar.right());
		assertTrue(mar.isSelected(1, 0));
		assertEquals(2, mar.getSelectedDayOfMonth());
		assertEquals(0, mar.getSelectedMonthOffset());
		// up from the 3rd gives Feb 24, down gives the 3rd back
		assertFalse(mar.right());
		assertTrue(mar.up());
		assertEquals(24, mar.getSelectedDayOfMonth());
		// Going down adds 7 days: 24 + 7 = 31, which is past February's 28 days and gives 31 - 28
		// = 3 March.
		assertTrue(mar.down());
		assertEquals(3, mar.getSelectedDayOfMonth());
		assertEquals(2, mar.getMonth());
		// cells outside the month belong to the previous and next month
		mar.setSelectedRowColumn(0, 0);
		assertEquals(-1, mar.getSelectedMonthOffset());
		// Cell (5, 6) is cell 41. 41 - 6 = 35 days after the 1st is day 36, which is past March's
		// 31 days and lands on 5 April.
		mar.setSelectedRowColumn(5, 6);
		assertEquals(1, mar.getSelectedMonthOffset());
		assertEquals(5, mar.getSelectedDayOfMonth());

		// the year turns over at December's last day
		DayOfMonthCursor dec = new DayOfMonthCursor(2026, 11, 31);
		// Moving right from 31 December carries into January and the year goes up by one.
		assertTrue(dec.right());
		assertEquals(2027, dec.getYear());
		assertEquals(0, dec.getMonth());
		assertEquals(1, dec.getSelectedDayOfMonth());
		assertTrue(dec.left());
		assertEquals(2026, dec.getYear());
		assertEquals(31, dec.getSelectedDayOfMonth());
		// Going down from 31 December adds 7 days: 31 + 7 - 31 = 7 January.
		assertTrue(dec.down());
		assertEquals(7, dec.getSelectedDayOfMonth());
	}

	/** A task of the given day and status, stored as the new-task screen and the sync store tasks. */
	private static void storeTask(DbAdapter db, String taskId, String day, Task.Status status) {
		// Turns a "yyyy/MM/dd" day into a timestamp at 10:00 Japan time. For example, 2030/01/07
		// becomes 2030-01-07T10:00:00+09:00.
		String time = day.replace('/', '-') + "T10:00:00+09:00";
		// The status name goes in as the task's title, so a list row's title names that task's
		// status. The status enum goes in separately as the task's real status.
		Task task = new Task(taskId, "g01", "保守第一課", "yamada", "山田 太郎", time, status.name(), "p002",
				"本社ビル", "", 0, 0, 0, "t01", "1", status, false, time, false, false, "", null);
		assertTrue(db.updateTask(task).isOK());
	}

	@Test
	public void dayShowsStatusOfItsTasks() {
		CalendarActivity cal = AppTestSupport.loginToCalendar(mServer);
		DbAdapter db = ((SAApplication) cal.getApplication()).getDbAdapter();
		// One day per case. Only the 8th mixes an END task with a NEW one.
		storeTask(db, "3001", "2030/01/07", Task.Status.END);
		storeTask(db, "3002", "2030/01/08", Task.Status.END);
		storeTask(db, "3003", "2030/01/08", Task.Status.NEW);
		storeTask(db, "3004", "2030/01/09", Task.Status.READY_DONE);
		storeTask(db, "3005", "2030/01/10", Task.Status.MIDDLE);
		storeTask(db, "3006", "2030/01/11", Task.Status.READY_BACK);

		// A day whose tasks are all END counts as all green.
		DateStatus onlyEnd = cal.getStatus("2030/01/07");
		assertTrue(onlyEnd.isAllGreen());
		DateStatus endAndNew = cal.getStatus("2030/01/08");
		assertFalse(endAndNew.isAllGreen());
		assertTrue(endAndNew.hasEnd() && endAndNew.hasNew() && !endAndNew.hasDone());
		DateStatus done = cal.getStatus("2030/01/09");
		// READY_DONE counts as done, yet the day is not all green.
		assertTrue(done.hasDone() && !done.hasNew() && !done.isAllGreen());
		// MIDDLE and READY_BACK both count toward hasNew.
		assertTrue(cal.getStatus("2030/01/10").hasNew());
		assertTrue(cal.getStatus("2030/01/11").hasNew());
		// A day without tasks gives null, not an empty status.
		assertNull(cal.getStatus("2030/01/12"));

		// the day's status follows a task changing: the new task reported turns the 8th all green
		Task reported = db.fetchTaskByTaskId("3003");
		reported.setStatus(Task.Status.END);
		assertTrue(db.updateTask(reported).isOK());
		assertTrue(cal.getStatus("2030/01/08").isAllGreen());
	}

	@Test
	public void eachFilterListsItsStatuses() {
		CalendarActivity cal = AppTestSupport.loginToCalendar(mServer);
		DbAdapter db = ((SAApplication) cal.getApplication()).getDbAdapter();
		// Tasks are stored on the date the app has selected, so that opening the list shows them.
		String today = Settings.getDate(cal);
		Task.Status[] all = { Task.Status.NEW, Task.Status.READY_NEW, Task.Status.NEW_TASK, Task.Status.READY_NEW_TASK,
				Task.Status.NEW_TASK_REGISTERED, Task.Status.READY_NEW_TASK_REGISTERED, Task.Status.BACK,
				Task.Status.READY_BACK, Task.Status.DONE, Task.Status.READY_DONE, Task.Status.NOT_READY_DONE,
				Task.Status.END, Task.Status.MIDDLE };
		for (int i = 0; i < all.length; i++) {
			// One task per status, with ids 4000 to 4012.
			storeTask(db, String.valueOf(4000 + i), today, all[i]);
		}
		TaskListActivity list = TaskListTest.openTaskList(cal).get();

		assertFilter(list, R.id.submenu_task_list_filter_new, "NEW", "READY_NEW", "NEW_TASK", "READY_NEW_TASK",
				"NEW_TASK_REGISTERED", "READY_NEW_TASK_REGISTERED", "BACK", "READY_BACK");
		// Unlike the plain new filter, the server filter leaves out the four statuses of tasks
		// made on the device.
		assertFilter(list, R.id.submenu_task_list_filter_by_server, "NEW", "READY_NEW", "BACK", "READY_BACK");
		assertFilter(list, R.id.submenu_task_list_filter_by_client, "NEW_TASK", "READY_NEW_TASK",
				"NEW_TASK_REGISTERED", "READY_NEW_TASK_REGISTERED");
		assertFilter(list, R.id.submenu_task_list_filter_by_client_unregistered, "NEW_TASK", "READY_NEW_TASK");
		assertFilter(list, R.id.submenu_task_list_filter_by_client_registered, "NEW_TASK_REGISTERED",
				"READY_NEW_TASK_REGISTERED");
		// END counts as done for this filter, next to the three DONE statuses.
		assertFilter(list, R.id.submenu_task_list_filter_done, "DONE", "READY_DONE", "NOT_READY_DONE", "END");
		assertFilter(list, R.id.submenu_task_list_filter_middle, "MIDDLE");
		String[] names = new String[all.length];
		for (int i = 0; i < all.length; i++) {
			names[i] = all[i].name();
		}
		// The all filter must show every one of the thirteen statuses stored above.
		assertFilter(list, R.id.submenu_task_list_filter_all, names);
	}

	private static void assertFilter(TaskListActivity list, int menuId, String... names) {
		// Selecting the filter must report the menu item as handled before the rows are read.
		assertTrue(list.onOptionsItemSelected(new RoboMenuItem(menuId)));
		ListView lv = list.getListView();
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			shown.add(TaskListTest.rowText(lv, i, R.id.task_item_title));
		}
		// Compared as sets, so the order of the rows does not matter. Because storeTask titles
		// each task with its status name, the row titles stand for the shown statuses.
		assertEquals(new HashSet<String>(Arrays.asList(names)), shown);
	}

	@Test
	public void preconditionFailedSendIsResentOnceAutomatically() throws Exception {
		// uploads pass a relay that spoils the md5 part of the next uploads it is told to
		AtomicInteger toSpoil = new AtomicInteger();
		// The path of every report upload that passes the relay, spoilt or not.
		List<String> uploads = new ArrayList<String>();
		HttpServer relay = relay(mServer.getPort(), toSpoil, uploads);
		try {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			// The ini link points the app at the relay's port, so every request the app makes
			// passes through the relay.
			AppTestSupport.launch("sat://jp.co.cyreza.SmartAttack/?cmd=ini&u=127.0.0.1&c=demo&s=plain&p="
					+ relay.getAddress().getPort());
			LoginActivity login = AppTestSupport.open(LoginActivity.class, AppTestSupport.nextStarted(LoginActivity.class));
			AppTestSupport.typeLogin(login, "yamada", "yamada123");
			CalendarActivity cal = AppTestSupport.open(CalendarActivity.class, AppTestSupport.nextStarted(CalendarActivity.class));
			// the md5 check of the settings screen
			PreferenceManager.getDefaultSharedPreferences(cal).edit()
					.putString(cal.getString(R.string.key_settings_md5_check), "true").commit();
			cal.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
			// The refresh stores the tasks, including 1001, that the report step below works on.
			AppTestSupport.settle();
			ActivityController<TaskListActivity> listController = TaskListTest.openTaskList(cal);
			TaskListActivity list = listController.get();
			Location place = new Location(LocationManager.GPS_PROVIDER);
			place.setLatitude(35.681236);
			place.setLongitude(139.767125);
			// The fix time is set to now so the report carries a fresh location.
			place.setTime(System.currentTimeMillis());
			TaskListTest.reportTask1001(listController, place);

			// spoiled twice: one automatic resend, then the error is shown and nothing more is sent
			toSpoil.set(2);
			list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_list_send_all));
			AppTestSupport.settle();
			AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(list.getString(R.string.msg_retry_to_send_report), shadowOf(retry).getMessage().toString());
			retry.dismiss();
			AppTestSupport.settle();
			// Dismissing the retry message produced exactly one resend, so there were two uploads
			// in all.
			assertEquals(2, uploads.size());
			AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(failed != retry && failed.isShowing());
			// Both uploads were rejected, so the server holds no report for 1001.
			assertNull(mServer.getReport("1001"));
			failed.dismiss();
			AppTestSupport.settle();
			// Dismissing the failure dialog sends nothing more.
			assertEquals(2, uploads.size());

			// spoiled once while sending middle: the automatic resend is a middle send too
			toSpoil.set(1);
			list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_list_send_all_middle));
			AppTestSupport.settle();
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			AppTestSupport.settle();
			// The server's task status shows the resend went up as a middle send.
			assertEquals("middle", mServer.getTask("1001").path("status").asText());

			// spoiled once: the automatic resend gets through
			toSpoil.set(1);
			list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_list_send_all));
			AppTestSupport.settle();
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			AppTestSupport.settle();
			assertEquals(7, uploads.size());
			// The report the server stored carries the value of item 1.
			assertEquals("異常なし", TaskListTest.item(mServer.getReport("1001"), "1").get("value").asText());
			// The list row of task 1001 now shows the DONE label.
			assertEquals(list.getString(Task.Status.DONE.getId()),
					TaskListTest.rowText(list.getListView(), 0, R.id.task_item_status));
		} finally {
			// Stopped with no delay. The finally block runs even when an assertion fails, so the
			// relay's port is always freed.
			relay.stop(0);
		}
	}

	/** Passes every request on to the server; report uploads get their md5 part spoilt while toSpoil is above 0. */
	private static HttpServer relay(final int serverPort, final AtomicInteger toSpoil, final List<String> uploads)
			throws IOException {
		// Port 0 lets the system pick a free port. The test reads it back through getAddress.
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", exchange -> {
			// The request URI keeps the path and any query, and is forwarded unchanged.
			String path = exchange.getRequestURI().toString();
			// The whole body is read into memory so it can be altered before it is forwarded.
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.endsWith("/ReportRegist.action")) {
				uploads.add(path);
				// The counter keeps falling below zero after the spoilt uploads, so only a fresh
				// positive set spoils more.
				if (toSpoil.getAndDecrement() > 0) {
					// ISO-8859-1 maps each byte to one char, so an index into this string is also
					// an index into body.
					String text = new String(body, StandardCharsets.ISO_8859_1);
					// Finds the md5 part's header, then the blank line that ends its part headers.
					// Adding 4 skips the CRLF CRLF and lands on the first byte of the value.
					int at = text.indexOf("\r\n\r\n", text.indexOf("name=\"md5\"")) + 4;
					// Swaps the first byte to 'B' if it is 'A' and to 'A' otherwise, so the value
					// always differs from what the app sent.
					body[at] = (byte) (body[at] == 'A' ? 'B' : 'A');
				}
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + serverPort + path).openConnection();
			c.setRequestMethod(exchange.getRequestMethod());
			for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
				// HttpURLConnection sets Host and Content-Length itself and does not let callers
				// set them by default, so both are left out.
				if (!h.getKey().equalsIgnoreCase("Content-length") && !h.getKey().equalsIgnoreCase("Host")) {
					for (String v : h.getValue()) {
						c.addRequestProperty(h.getKey(), v);
					}
				}
			}
			// setDoOutput on a GET would turn it into a POST, so output is opened only when there
			// is a body to write.
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			int code = c.getResponseCode();
			// Error responses come through getErrorStream, which may be null. In that case an
			// empty reply is used.
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] reply = in == null ? new byte[0] : in.readAllBytes();
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				// getHeaderFields holds the status line under a null key. Transfer-Encoding and
				// Content-Length are dropped because sendResponseHeaders sets the body framing
				// itself.
				if (h.getKey() != null && !h.getKey().equalsIgnoreCase("Transfer-Encoding")
						&& !h.getKey().equalsIgnoreCase("Content-length")) {
					exchange.getResponseHeaders().put(h.getKey(), h.getValue());
				}
			}
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		relay.start();
		return relay;
	}
}
