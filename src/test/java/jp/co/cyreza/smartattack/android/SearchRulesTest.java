package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Task;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The rules under search and new tasks: keys sent, the 100 limit, results kept read-only, N ids renamed. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StubServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void everySearchKeyIsSentUnderTheServersName() throws Exception {
		server = AppTestSupport.startServer();
		CalendarActivity calendar = refreshedCalendar();
		TaskSearchActivity search = AppTestSupport.open(TaskSearchActivity.class, new Intent(calendar, TaskSearchActivity.class));

		String date = server.getTask("1003").path("date").asText(); // yyyy-MM-01T10:00:00+09:00
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(5, 7)) - 1;
		pickDate(search, R.id.task_search_from, year, month, 1);
		pickDate(search, R.id.task_search_to, year, month, 2);
		((EditText) search.findViewById(R.id.task_search_task_name)).setText("本社ビル");
		select(search, R.id.task_search_group, "保守第一課");
		select(search, R.id.task_search_dispatcher, "山田 太郎");
		select(search, R.id.task_search_operator, "山田 太郎");
		pick(search, R.id.task_search_place, SearchTabHostActivity.class, "本社ビル");
		pick(search, R.id.task_search_template, NameSearchActivity.class, "設備点検表");
		search.findViewById(R.id.task_search_button).performClick();

		Intent toList = AppTestSupport.nextStarted(TaskSearchResultListActivity.class);
		assertEquals(8, toList.getBundleExtra("search_keys").size());
		AppTestSupport.open(TaskSearchResultListActivity.class, toList);
		Map<String, String> sent = lastParams("GET /sa/api/tasks.json");
		assertEquals("本社ビル", sent.get("task_name"));
		assertTrue(sent.get("from"), sent.get("from").startsWith(date.substring(0, 8)));
		assertTrue(sent.get("to"), sent.get("to").startsWith(date.substring(0, 8)));
		assertEquals("g01", sent.get("group"));
		assertEquals("yamada", sent.get("user"));
		assertEquals("yamada", sent.get("reporter"));
		assertEquals("p002", sent.get("place"));
		assertEquals("t01", sent.get("template"));
		assertFalse(sent.containsKey("null"));
	}

	@Test
	public void overOneHundredResultsWarnAndAnotherOrderIsFetchedAgain() throws Exception {
		ObjectMapper json = new ObjectMapper();
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/server/sample-data.json"));
		ArrayNode tasks = (ArrayNode) data.get("tasks");
		for (int i = 1; i <= 100; i++) {
			tasks.addObject().put("id", String.valueOf(5000 + i)).put("name", "過去点検 " + i)
					.put("date", String.format("2020-01-%02dT10:%02d:00+09:00", 1 + i % 28, i % 60))
					.put("groupId", "g01").put("userId", "yamada").put("placeId", "p002").put("templateId", "t01")
					.put("templateVersion", "1").put("status", "reported").put("reporter", "yamada");
		}
		File file = folder.newFile("many.json");
		json.writeValue(file, data);
		server = StubServer.start(0, file);
		AppTestSupport.loginToCalendar(server);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskSearchResultListActivity.class);
		intent.putExtra("search_keys", new Bundle());
		TaskSearchResultListActivity list = AppTestSupport.open(TaskSearchResultListActivity.class, intent);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.msg_task_search_capacity_over), shadowOf(warning).getMessage().toString());
		assertEquals(100, list.getListView().getAdapter().getCount());

		// only part of the result is here: the other order is asked of the server
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_search_result_ascend));
		AppTestSupport.settle();
		assertEquals("asc", lastParams("GET /sa/api/tasks.json").get("order"));
		assertEquals(100, list.getListView().getAdapter().getCount());
		assertEquals("過去点検 84", titleAt(list, 0)); // 2020-01-01 10:24, the oldest
	}

	@Test
	public void ownResultIsReplacedOnlyWhenAcceptedAndAnotherUsersStaysReadOnly() throws Exception {
		server = AppTestSupport.startServer();
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		DbAdapter db = ((SAApplication) calendar.getApplication()).getDbAdapter();

		// not on the device yet: saved without asking
		TaskSearchResultActivity own = openResult("1003");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog(); // the progress, closed
		assertFalse(shown.isShowing());
		String serverUpdated = db.fetchTaskByTaskId("1003").getUpdateDate();
		assertFalse(db.fetchReportList("1003").isEmpty());
		assertTrue(SearchTest.menu(own).findItem(R.id.menu_task_search_result_edit_report).isEnabled());
		Intent ownReport = SearchTest.tabIntent(own, "tag_reprot_view");
		assertTrue(ownReport.getBooleanExtra("read_only", false));
		assertFalse(ownReport.getBooleanExtra("temporary_task_flag", true));

		// the device's copy is older: Cancel keeps it, OK takes the server's
		setUpdateDate("1003", "2000-01-01T00:00:00+09:00");
		openResult("1003");
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("2000-01-01T00:00:00+09:00", db.fetchTaskByTaskId("1003").getUpdateDate());
		openResult("1003");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(serverUpdated, db.fetchTaskByTaskId("1003").getUpdateDate());

		// another user's task: only a temporary copy, no editing
		TaskSearchResultActivity other = openResult("1005");
		assertNull(db.fetchTaskByTaskId("1005"));
		assertNotNull(db.fetchTemporaryTaskByTaskId("1005"));
		assertFalse(SearchTest.menu(other).findItem(R.id.menu_task_search_result_edit_report).isEnabled());
		assertTrue(SearchTest.menu(other).findItem(R.id.menu_task_search_result_copy).isEnabled());
	}

	@Test
	public void newTasksAreRenamedToTheServersIdsInOrderWithTheirReports() throws Exception {
		server = AppTestSupport.startServer();
		CalendarActivity calendar = refreshedCalendar();
		DbAdapter db = ((SAApplication) calendar.getApplication()).getDbAdapter();

		List<String> localIds = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for (String name : new String[] { "新規点検A", "新規点検B" }) {
			calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_new_task));
			NewTaskActivity newTask = AppTestSupport.open(NewTaskActivity.class, AppTestSupport.nextStarted(NewTaskActivity.class));
			NewTaskTest.chooseTemplate(newTask, "設備点検表");
			((EditText) newTask.findViewById(R.id.new_task_name)).setText(name);
			newTask.findViewById(R.id.new_task_register).performClick();
			AppTestSupport.settle();
			localIds.add(AppTestSupport.nextStarted(TaskListActivity.class).getStringExtra(Task.Column.KEY_TASK_ID.getName()));
			names.add(name);
		}
		// the first one's report is opened, which writes its initial report rows under the local id
		Intent report = new Intent(calendar, ReportViewActivity.class);
		report.putExtra(Task.Column.KEY_TASK_ID.getName(), localIds.get(0));
		AppTestSupport.open(ReportViewActivity.class, report);
		int rows = db.fetchReportList(localIds.get(0)).size();
		assertTrue(rows > 0);

		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		for (int i = 0; i < 2; i++) {
			assertNull(db.fetchTaskByTaskId(localIds.get(i)));
			String serverId = idNamed(names.get(i));
			Task renamed = db.fetchTaskByTaskId(serverId);
			assertEquals(names.get(i), renamed.getTaskName().toString());
			assertEquals(Task.Status.NEW_TASK_REGISTERED, renamed.getStatus());
		}
		assertTrue(db.fetchReportList(localIds.get(0)).isEmpty());
		assertEquals(rows, db.fetchReportList(idNamed(names.get(0))).size());
		assertTrue(NewTaskTest.pendingRegisters(db).isEmpty());
	}

	@Test
	public void serverReportItemsTheTemplateLacksAreSkipped() throws Exception {
		ObjectMapper json = new ObjectMapper();
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/server/sample-data.json"));
		for (com.fasterxml.jackson.databind.JsonNode report : data.get("reports")) {
			((ArrayNode) report.get("items")).insertObject(0).put("itemId", "99").put("order", 1).put("value", "旧項目").putObject("options");
		}
		server = StubServer.start(0, json.writeValueAsString(data));
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		DbAdapter db = ((SAApplication) calendar.getApplication()).getDbAdapter();

		// the day sync of the 1st takes 1003's report from the legacy XML
		Settings.setDate(calendar, server.getTask("1003").path("date").asText().substring(0, 10).replace('-', '/'));
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		assertFalse(db.fetchReportList("1003").isEmpty());

		// a search result takes 1005's report from the task's JSON
		openResult("1005");
		assertFalse(db.fetchReportList("1005").isEmpty());
	}

	private CalendarActivity refreshedCalendar() {
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		return calendar;
	}

	private String idNamed(String name) {
		for (String id : server.getTaskIds()) {
			if (server.getTask(id).path("name").asText().equals(name)) {
				return id;
			}
		}
		throw new AssertionError(name + " not on the server");
	}

	private static TaskSearchResultActivity openResult(String taskId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskSearchResultActivity.class);
		intent.putExtra(Task.Column.KEY_TASK_ID.getName(), taskId);
		return AppTestSupport.open(TaskSearchResultActivity.class, intent);
	}

	private static void answer(int button) {
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_confirm_task_update),
				shadowOf(question).getMessage().toString());
		question.getButton(button).performClick();
		AppTestSupport.settle();
	}

	private static void setUpdateDate(String taskId, String date) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("smartattack").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("update tasks set updateDate = ? where taskId = ?", new Object[] { date, taskId });
		db.close();
	}

	private static void pickDate(Activity screen, int button, int year, int month, int day) {
		screen.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
	}

	private static void select(Activity screen, int spinnerId, String label) {
		Spinner spinner = screen.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(label)) {
				spinner.setSelection(i);
				AppTestSupport.settle();
				return;
			}
		}
		throw new AssertionError(label);
	}

	/** Presses the button that opens a picker and hands its answer back, as the picker would. */
	private static void pick(Activity screen, int buttonId, Class<? extends Activity> picker, String item) {
		screen.findViewById(buttonId).performClick();
		Intent toPicker = AppTestSupport.nextStarted(picker);
		assertTrue(toPicker.getStringArrayListExtra("key_selections").contains(item));
		shadowOf(screen).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("key_result_item", item));
		AppTestSupport.settle();
	}

	private Map<String, String> lastParams(String request) {
		List<String> requests = server.getRequests();
		int i = requests.lastIndexOf(request);
		assertTrue(request, i >= 0);
		return server.getRequestParams().get(i);
	}

	private static String titleAt(TaskSearchResultListActivity list, int position) {
		android.view.View row = list.getListView().getAdapter().getView(position, null, list.getListView());
		return ((android.widget.TextView) row.findViewById(R.id.task_search_result_item_title)).getText().toString();
	}
}
