package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.db.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

/** Task search from the calendar menu, its results from the server, one result's screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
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
		assertFalse(calendar.onOptionsItemSelected(item));
		TaskSearchActivity search = AppTestSupport.open(TaskSearchActivity.class, item.getIntent());

		((EditText) search.findViewById(R.id.task_search_task_name)).setText("点検");
		search.findViewById(R.id.task_search_button).performClick();

		Intent toList = AppTestSupport.nextStarted(TaskSearchResultListActivity.class);
		Bundle keys = toList.getBundleExtra("search_keys");
		assertEquals(1, keys.size());
		assertEquals("点検", keys.getString("search_key_task_name"));

		// the server gives the reported and confirmed tasks, latest first
		TaskSearchResultListActivity list = AppTestSupport.open(TaskSearchResultListActivity.class, toList);
		Map<String, String> sent = lastParams("GET /sa/api/tasks.json");
		assertEquals("点検", sent.get("task_name"));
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
		view.performItemClick(view, 0, 0);
		Intent toResult = AppTestSupport.nextStarted(TaskSearchResultActivity.class);
		assertEquals("1003", toResult.getStringExtra(Task.Column.KEY_TASK_ID.getName()));
	}

	private Map<String, String> lastParams(String request) {
		List<String> requests = server.getRequests();
		int i = requests.lastIndexOf(request);
		assertTrue(request, i >= 0);
		return server.getRequestParams().get(i);
	}

	private List<String> names(String... ids) {
		List<String> names = new ArrayList<String>();
		for (String id : ids) {
			names.add(server.getTask(id).path("name").asText());
		}
		return names;
	}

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
