package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.PendingTask;
import jp.co.cyreza.smartattack.android.db.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

/** Calendar screen, its sync (Refresh) and the task info screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	private StubServer mServer;
	private TimeZone mZone;

	@Before
	public void setUp() throws Exception {
		// the app and the server both count days in Japan time
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		mServer = AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
		TimeZone.setDefault(mZone);
	}

	/** Logs in, lands on the calendar and syncs it with the Refresh menu. */
	static CalendarActivity syncedCalendar(StubServer server) {
		CalendarActivity cal = AppTestSupport.loginToCalendar(server);
		cal.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		return cal;
	}

	/**
	 * The month view on screen. Robolectric's ViewAnimator shadow counts the shown child apart from
	 * the field ViewSwitcher.getNextView reads, so this is the month goTo filled only after an odd
	 * number of goTo calls (each resume, Today and month move is one); the test keys on it then.
	 */
	static MonthView monthView(CalendarActivity cal) {
		return (MonthView) ((ViewSwitcher) cal.findViewById(R.id.switcher)).getCurrentView();
	}

	@Test
	public void calendarShowsMondayFirstMonthChosenDayAndMovesBetweenMonths() {
		CalendarActivity cal = syncedCalendar(mServer);
		Calendar today = Calendar.getInstance();

		// header and grid start on Monday
		assertEquals(DateFormat.format("EEE", mondayOf(today)).toString(), ((TextView) cal.findViewById(R.id.day0)).getText().toString());
		MonthView month = monthView(cal);
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(month.getStartDate());
		assertEquals(Calendar.MONDAY, first.get(Calendar.DAY_OF_WEEK));
		Calendar firstOfMonth = (Calendar) today.clone();
		firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
		long daysBefore = (firstOfMonth.getTimeInMillis() - month.getStartDate()) / 86400000L;
		assertTrue(daysBefore >= 0 && daysBefore < 7);

		// today's two tasks (1001, 1002) are listed below the grid
		assertEquals(2, cal.getListView().getCount());

		// tapping the cell of the 1st chooses that day: its task 1003 is listed
		int col = (int) daysBefore;
		float x = month.getWidth() * (col + 0.5f) / 7, y = month.getHeight() / 12f;
		long t = SystemClock.uptimeMillis();
		month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppTestSupport.settle();
		assertEquals(String.format("%tY/%<tm/01", today), Settings.getDate(cal));
		assertEquals(1, cal.getListView().getCount());
		assertEquals("本社ビル 月初点検", ((TextView) cal.getListView().getAdapter().getView(0, null, cal.getListView())
				.findViewById(R.id.task_item_title)).getText().toString());

		// next month, Today, previous month (the title names the month goTo shows)
		TextView title = (TextView) cal.findViewById(R.id.calendar_title);
		String thisMonth = title.getText().toString();
		monthView(cal).onKeyDown(KeyEvent.KEYCODE_SOFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT));
		assertEquals(monthTitle(cal, today, 1), title.getText().toString());

		cal.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_today));
		AppTestSupport.settle();
		assertEquals(thisMonth, title.getText().toString());
		assertEquals(String.format("%tY/%<tm/%<td", today), Settings.getDate(cal));
		assertEquals(2, cal.getListView().getCount());

		monthView(cal).onKeyDown(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_RIGHT));
		assertEquals(monthTitle(cal, today, -1), title.getText().toString());
	}

	private static String monthTitle(CalendarActivity cal, Calendar day, int months) {
		Calendar month = (Calendar) day.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, months);
		Time time = new Time();
		time.set(month.getTimeInMillis());
		return SAUtils.formatCalendarTitle(cal, time);
	}

	private static Calendar mondayOf(Calendar day) {
		Calendar monday = (Calendar) day.clone();
		monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return monday;
	}

	@Test
	public void refreshSendsPendingTaskFirstThenStoresMastersAndShownSpan() {
		CalendarActivity cal = syncedCalendar(mServer);
		DbAdapter db = ((SAApplication) cal.getApplication()).getDbAdapter();
		// masters and the tasks of the shown 42 days are stored
		assertNotNull(db.fetchTaskByTaskId("1003"));
		assertNotNull(db.fetchTaskByTaskId("1006"));
		assertEquals("山田 太郎", db.fetchUser("yamada").getUserName());
		assertEquals("保守第二課", db.fetchGroup("g02").getGroupName());
		assertNotNull(db.fetchTemplate("t02", "1"));

		// a task made on this device waits to be registered, as the new-task screen leaves it
		String now = SAUtils.formatDate(System.currentTimeMillis());
		Task local = new Task(SAUtils.createTmpReportId(), "g01", "保守第一課", "yamada", "山田 太郎", now,
				"端末で作成した点検", "p002", "本社ビル", "", 0, 0, 0, "t01", "1", Task.Status.NEW_TASK, false, now,
				false, false, "", null);
		assertTrue(db.updateTask(local).isOK());
		assertTrue(db.insertPendingTask(new PendingTask(local.getTaskId(), PendingTask.Type.REGISTER, now)).isOK());
		int requestsBefore = mServer.getRequests().size();

		cal.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		// the pending task went up first and got the server's id
		List<String> legacy = new ArrayList<String>();
		for (String request : mServer.getRequests().subList(requestsBefore, mServer.getRequests().size())) {
			if (request.contains("/mobile/")) {
				legacy.add(request);
			}
		}
		assertEquals("POST /SmartAttack/mobile/SyncNewTasks.action", legacy.get(0));
		assertEquals("端末で作成した点検", mServer.getTask("2002").get("name").asText());
		assertNull(db.fetchTaskByTaskId(local.getTaskId()));
		assertNotNull(db.fetchTaskByTaskId("2002"));
		assertNull(db.fetchPendingTask("2002"));
		// today's list shows the server's tasks and the registered one
		assertEquals(3, cal.getListView().getCount());

		// a refresh that cannot reach the server stores no update date to ask from next time
		Settings.clearDataUpdatedDate(cal);
		mServer.stop();
		cal.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		assertNull(Settings.getDataUpdatedDate(cal, R.id.data_group));
		assertNull(Settings.getDataUpdatedDate(cal, R.id.data_user));
	}

	@Test
	public void taskInfoShowsTheFoundTask() {
		CalendarActivity cal = syncedCalendar(mServer);
		Intent intent = new Intent(cal, TaskSearchResultActivity.class).putExtra(Task.Column.KEY_TASK_ID.getName(), "1003");
		TaskSearchResultActivity result = AppTestSupport.open(TaskSearchResultActivity.class, intent);
		AppTestSupport.settle();
		// the result screen's task info tab carries the task as the server gave it
		TabHost tabs = (TabHost) result.findViewById(android.R.id.tabhost);
		Intent toInfo = shadowOf(shadowOf(tabs).getSpecByTag("tag_task_info")).getContentAsIntent();
		TaskInfoActivity info = AppTestSupport.open(TaskInfoActivity.class, toInfo);
		assertEquals("本社ビル 月初点検", text(info, R.id.task_info_title));
		assertEquals("保守第一課", text(info, R.id.task_info_group));
		assertEquals("山田 太郎", text(info, R.id.task_info_operator));
		assertEquals("本社ビル", text(info, R.id.task_info_place));
		assertEquals("設備点検表", text(info, R.id.task_info_template));
		assertTrue(text(info, R.id.task_info_datetime), text(info, R.id.task_info_datetime).contains("10:00"));
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
