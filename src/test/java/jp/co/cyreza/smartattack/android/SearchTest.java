/*
 * Tests the task search flow from the calendar menu through the server's result list to the screen
 * for a single result, and what that screen allows for the user's own task and for another user's.
 * Every test gets a fresh StubServer before it runs and stops it after, then logs in and refreshes
 * the calendar so the server's tasks are on the device. The static helpers menu, tabIntent and
 * openTab are shared with SearchRulesTest: they build an options menu the way the screen would,
 * read the intent a tab was given, and start that tab's activity with the tab host as its parent.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

/** Task search from the calendar menu, its results from the server, one result's screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Started before each test so every test sees the sample data unchanged.
		server = AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void searchFromCalendarListsServerResultsInEitherOrder() {
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();

		// the search menu item carries its own intent, launched when the activity leaves it
		RoboMenu menu = new RoboMenu(calendar);
		calendar.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_calendar_search);
		// False means the activity leaves the item to the framework, which launches the item's
		// intent; the test opens that intent itself.
		assertFalse(calendar.onOptionsItemSelected(item));
		TaskSearchActivity search = AppTestSupport.open(TaskSearchActivity.class, item.getIntent());

		((EditText) search.findViewById(R.id.task_search_task_name)).setText("点検");
		search.findViewById(R.id.task_search_button).performClick();

		Intent toList = AppTestSupport.nextStarted(TaskSearchResultListActivity.class);
		Bundle keys = toList.getBundleExtra("search_keys");
		// Only the field that was filled travels as a key; empty fields add nothing.
		assertEquals(1, keys.size());
		assertEquals("点検", keys.getString("search_key_task_name"));

		// the server gives the reported and confirmed tasks, latest first
		TaskSearchResultListActivity list = AppTestSupport.open(TaskSearchResultListActivity.class, toList);
		Map<String, String> sent = lastParams("GET /sa/api/tasks.json");
		assertEquals("点検", sent.get("task_name"));
		// Latest first, capped at one hundred, and only reported or confirmed tasks, whatever the
		// user typed.
		assertEquals("desc", sent.get("order"));
		assertEquals("100", sent.get("limit"));
		assertEquals("reported,confirmed", sent.get("status"));
		assertEquals(names("1005", "1003"), titles(list));

		// the whole result fit: ascending re-sorts locally without asking the server again
		int requests = server.getRequests().size();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_search_result_ascend));
		AppTestSupport.settle();
		assertEquals(names("1003", "1005"), titles(list));
		assertEquals(requests, server.getRequests().size());

		// a tap opens the result screen with only the task id
		ListView view = list.getListView();
		// After the ascending sort, position 0 holds task 1003.
		view.performItemClick(view, 0, 0);
		Intent toResult = AppTestSupport.nextStarted(TaskSearchResultActivity.class);
		assertEquals("1003", toResult.getStringExtra(Task.Column.KEY_TASK_ID.getName()));
	}

	@Test
	public void anotherUsersResultIsShownFromTemporaryTablesAndBackRemovesIt() {
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		DbAdapter db = ((SAApplication) calendar.getApplication()).getDbAdapter();

		// 1005 is tanaka's confirmed task with a report
		TaskSearchResultActivity result = AppTestSupport.open(TaskSearchResultActivity.class, resultIntent("1005"));
		// Opening another user's task fills the temporary task table and brings its report rows.
		assertNotNull(db.fetchTemporaryTaskByTaskId("1005"));
		assertFalse(db.fetchReportList("1005").isEmpty());

		// Robolectric records the tabs without starting them: each is opened here as its tab would be
		Intent report = tabIntent(result, "tag_reprot_view");
		assertEquals(ReportViewActivity.class.getName(), report.getComponent().getClassName());
		// The report tab is the one shown first.
		assertEquals("tag_reprot_view", ((android.widget.TabHost) result.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertTrue(report.getBooleanExtra("read_only", false));
		assertTrue(report.getBooleanExtra("temporary_task_flag", false));
		TaskInfoActivity info = openTab(result, "tag_task_info");
		assertEquals("横浜倉庫 月次点検", ((EditText) info.findViewById(R.id.task_info_title)).getText().toString());
		assertEquals("田中 一郎", ((EditText) info.findViewById(R.id.task_info_operator)).getText().toString());
		assertEquals("保守第二課", ((EditText) info.findViewById(R.id.task_info_group)).getText().toString());
		openTab(result, "tag_reprot_view");

		// Back must close the screen and drop the temporary copy it made.
		result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(result.isFinishing());
		assertNull(db.fetchTemporaryTaskByTaskId("1005"));
	}

	@Test
	public void ownResultOpensItsReportForEditAndAnotherUsersIsCopiedIntoNewTask() {
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();

		// 1003 is yamada's own reported task
		TaskSearchResultActivity own = AppTestSupport.open(TaskSearchResultActivity.class, resultIntent("1003"));
		// The menu is built and prepared the way the screen would before it is shown, so enabled
		// states are the screen's own.
		MenuItem edit = menu(own).findItem(R.id.menu_task_search_result_edit_report);
		assertTrue(edit.isEnabled());
		own.onOptionsItemSelected(edit);
		Intent toReport = AppTestSupport.nextStarted(ReportViewActivity.class);
		assertEquals("1003", toReport.getStringExtra(Task.Column.KEY_TASK_ID.getName()));
		// The default of true means this passes only if the flag is sent as false.
		assertFalse(toReport.getBooleanExtra("temporary_task_flag", true));
		// Opening the report for editing also finishes the result screen.
		assertTrue(own.isFinishing());
		assertFalse(AppTestSupport.open(ReportViewActivity.class, toReport).isFinishing());

		// 1005 is tanaka's: the copy reads it from the temporary task
		TaskSearchResultActivity other = AppTestSupport.open(TaskSearchResultActivity.class, resultIntent("1005"));
		MenuItem copy = menu(other).findItem(R.id.menu_task_search_result_copy);
		assertTrue(copy.isEnabled());
		other.onOptionsItemSelected(copy);
		Intent toNew = AppTestSupport.nextStarted(NewTaskActivity.class);
		assertTrue(toNew.getBooleanExtra("key_copy_task", false));
		assertEquals("1005", toNew.getStringExtra("key_copy_task_id"));
		// The temporary flag tells the new-task screen to read the source from the temporary
		// tables, where another user's task lives.
		assertTrue(toNew.getBooleanExtra("key_copy_task_temporary", false));

		NewTaskActivity newTask = AppTestSupport.open(NewTaskActivity.class, toNew);
		assertEquals("保守第二課", ((Spinner) newTask.findViewById(R.id.new_task_group)).getSelectedItem().toString());
		assertEquals("田中 一郎", ((Spinner) newTask.findViewById(R.id.new_task_user)).getSelectedItem().toString());
		assertEquals("設備点検表", ((Button) newTask.findViewById(R.id.new_task_template)).getText().toString());
		// The expected time is the server's date for task 1005, formatted the same way the screen
		// formats it.
		java.util.Calendar time = java.util.Calendar.getInstance();
		time.setTimeInMillis(SAUtils.parseDate(server.getTask("1005").path("date").asText()));
		assertEquals(SAUtils.formatExecTime(newTask, time).toString(),
				((Button) newTask.findViewById(R.id.new_task_time)).getText().toString());
		// The new name is built from the template's name followed by an underscore.
		assertTrue(((EditText) newTask.findViewById(R.id.new_task_name)).getText().toString().startsWith("設備点検表_"));
	}

	/** The options menu as the screen prepares it. */
	static RoboMenu menu(android.app.Activity activity) {
		// Calls both create and prepare, since enabled states are set in prepare.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Returns the intent a tab was registered with, looked up by its tag.
	 */
	static Intent tabIntent(android.app.TabActivity host, String tag) {
		// a host that builds its tabs on getTabHost() gets Robolectric's TabHost; one with its own
		// layout holds the TabHost in that layout
		android.widget.TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(tag);
		if (spec == null) {
			spec = shadowOf((android.widget.TabHost) host.findViewById(android.R.id.tabhost)).getSpecByTag(tag);
		}
		return shadowOf(spec).getContentAsIntent();
	}

	/** Starts a tab's screen as the tab host would, as the host's current child. */
	@SuppressWarnings("unchecked")
	static <T extends android.app.Activity> T openTab(android.app.TabActivity host, String tag) {
		Intent intent = tabIntent(host, tag);
		Class<T> cls;
		try {
			// The class comes from the tab intent's component; a missing class fails the test
			// instead of throwing a checked exception.
			cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// The parent is set before setup so the child already sees the tab host as its parent
		// while it is being created.
		shadowOf(controller.get()).setParent(host);
		T child = controller.setup().get();
		// Makes the host treat the child as its visible tab, as a real tab switch would.
		shadowOf(host).setCurrentActivity(child);
		AppTestSupport.settle();
		return child;
	}

	/**
	 * Only the task id is passed, the same as a tap in the result list sends.
	 */
	private static Intent resultIntent(String taskId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskSearchResultActivity.class);
		intent.putExtra(Task.Column.KEY_TASK_ID.getName(), taskId);
		return intent;
	}

	/**
	 * Returns the latest matching request's parameters, relying on the server's two lists keeping
	 * the same index for the same request.
	 */
	private Map<String, String> lastParams(String request) {
		List<String> requests = server.getRequests();
		int i = requests.lastIndexOf(request);
		assertTrue(request, i >= 0);
		return server.getRequestParams().get(i);
	}

	/**
	 * The server's task names in the order the ids are given, to compare with the list's row
	 * titles.
	 */
	private List<String> names(String... ids) {
		List<String> names = new ArrayList<String>();
		for (String id : ids) {
			names.add(server.getTask(id).path("name").asText());
		}
		return names;
	}

	/**
	 * Reads every row's title through the adapter, building each row view fresh.
	 */
	private static List<String> titles(TaskSearchResultListActivity list) {
		ListAdapter adapter = list.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView title = adapter.getView(i, null, list.getListView()).findViewById(R.id.task_search_result_item_title);
			titles.add(title.getText().toString());
		}
		return titles;
	}
}
