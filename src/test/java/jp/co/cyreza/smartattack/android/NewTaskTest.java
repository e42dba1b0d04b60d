/*
 * Drives the new-task flow against a stub server: log in to the calendar, refresh it, open the
 * new-task screen from the calendar menu, then check the local database, the task list, and
 * finally the server's copy after the next refresh. A fresh stub server is started before each
 * test and stopped after it. Screens are chained by taking the intent the previous screen started
 * and building the next activity from it. Search screens answer through receiveResult, and
 * AppTestSupport.settle runs after each click whose effects are checked. The static helpers
 * chooseTemplate, pendingRegisters and listedIds are package-visible.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** New tasks: made on the device, listed, sent by the next sync under the server's id. */
@RunWith(RobolectricTestRunner.class)
public class NewTaskTest {

	/**
	 * Holds a separate stub server for each test; the tests read its request log and its task
	 * store to see what the app sent.
	 */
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
	public void newTaskIsSavedLocallyListedAndSentByTheNextSync() {
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		// Refreshes from the stub server and lets the work finish before the new-task screen is
		// opened and its group and user spinners are checked.
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		DbAdapter db = ((SAApplication) calendar.getApplication()).getDbAdapter();

		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_new_task));
		// nextStarted returns the intent the calendar's menu handler started; open builds the
		// new-task activity from it.
		NewTaskActivity newTask = AppTestSupport.open(NewTaskActivity.class, AppTestSupport.nextStarted(NewTaskActivity.class));
		assertEquals("保守第一課", ((Spinner) newTask.findViewById(R.id.new_task_group)).getSelectedItem().toString());
		assertEquals("山田 太郎", ((Spinner) newTask.findViewById(R.id.new_task_user)).getSelectedItem().toString());
		chooseTemplate(newTask, "設備点検表");
		String name = ((EditText) newTask.findViewById(R.id.new_task_name)).getText().toString();
		// Only the prefix is checked, because the test does not fix what follows the template name
		// and underscore.
		assertTrue(name, name.startsWith("設備点検表_"));

		newTask.findViewById(R.id.new_task_register).performClick();
		AppTestSupport.settle();
		// Registering starts the task list and passes the new task's id in the extra named by
		// KEY_TASK_ID.
		Intent toList = AppTestSupport.nextStarted(TaskListActivity.class);
		String localId = toList.getStringExtra(Task.Column.KEY_TASK_ID.getName());
		// A task made on the device has an id beginning with "N" until a sync replaces it with the
		// server's id.
		assertTrue(localId, localId.startsWith("N"));
		Task saved = db.fetchTaskByTaskId(localId);
		assertEquals(name, saved.getTaskName().toString());
		assertEquals("g01", saved.getGroupId());
		assertEquals("yamada", saved.getInstructorId());
		assertEquals("t01", saved.getTemplateId());
		assertEquals(Task.Status.NEW_TASK, saved.getStatus());
		// There must be exactly one pending REGISTER row, and it must be for this task.
		assertEquals(List.of(localId), pendingRegisters(db));
		assertTrue(newTask.isFinishing());
		assertTrue(listedIds(AppTestSupport.open(TaskListActivity.class, toList)).contains(localId));

		// the calendar's next refresh sends it; the server's id replaces the local one
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		// The request log must contain the new-task sync POST, which shows the refresh sent the
		// pending task.
		assertTrue(server.getRequests().contains("POST /SmartAttack/mobile/SyncNewTasks.action"));
		String serverId = null;
		// The server assigns its own id, so the task is matched by its generated name; if several
		// tasks match, the last one wins.
		for (String id : server.getTaskIds()) {
			if (server.getTask(id).path("name").asText().equals(name)) {
				serverId = id;
			}
		}
		assertNotNull(serverId);
		assertEquals("g01", server.getTask(serverId).path("groupId").asText());
		assertEquals("t01", server.getTask(serverId).path("templateId").asText());
		// The row stored under the local id is gone, and the same name is now stored under the
		// server's id.
		assertNull(db.fetchTaskByTaskId(localId));
		assertEquals(name, db.fetchTaskByTaskId(serverId).getTaskName().toString());
		assertTrue(pendingRegisters(db).isEmpty());
		// fill reloads the calendar's list from the database so that the row with the server id
		// can be read.
		calendar.fill();
		assertTrue(listedIds(calendar).contains(serverId));
	}

	@Test
	public void incompleteNewTaskIsRefusedAndTheDraftComesBackAfterLogin() {
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		DbAdapter db = ((SAApplication) calendar.getApplication()).getDbAdapter();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_new_task));
		// A controller is kept instead of using AppTestSupport.open so that the screen can later
		// be paused and stopped, as leaving it would do, before the logout.
		ActivityController<NewTaskActivity> screen = Robolectric.buildActivity(NewTaskActivity.class,
				AppTestSupport.nextStarted(NewTaskActivity.class)).setup();
		NewTaskActivity newTask = screen.get();

		// no template yet: refused, nothing stored
		newTask.findViewById(R.id.new_task_register).performClick();
		// The refusal is shown as an alert dialog whose message is the required-fields string.
		assertEquals(newTask.getString(R.string.msg_new_task_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(pendingRegisters(db).isEmpty());
		assertFalse(newTask.isFinishing());

		chooseTemplate(newTask, "設備点検表");
		((EditText) newTask.findViewById(R.id.new_task_name)).setText("夜間点検");
		screen.pause().stop();
		// Logs out using the new-task screen as the context; after settling, the login screen is
		// the next activity started.
		Client.logout(newTask);
		AppTestSupport.settle();

		LoginActivity login = AppTestSupport.open(LoginActivity.class, AppTestSupport.nextStarted(LoginActivity.class));
		AppTestSupport.typeLogin(login, "yamada", "yamada123");
		// After logging in again, the new-task screen is started directly, not the calendar, and
		// it shows the fields filled before the logout.
		NewTaskActivity restored = AppTestSupport.open(NewTaskActivity.class, AppTestSupport.nextStarted(NewTaskActivity.class));
		assertEquals("夜間点検", ((EditText) restored.findViewById(R.id.new_task_name)).getText().toString());
		assertEquals("設備点検表", ((Button) restored.findViewById(R.id.new_task_template)).getText().toString());
		assertEquals("保守第一課", ((Spinner) restored.findViewById(R.id.new_task_group)).getSelectedItem().toString());
	}

	@Test
	public void eachPlacePickerReturnsTheChosenPlaceToTheNewTask() {
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_new_task));
		NewTaskActivity newTask = AppTestSupport.open(NewTaskActivity.class, AppTestSupport.nextStarted(NewTaskActivity.class));

		// folder tab: the folder 東京エリア holds the group's two places; Back steps out of it
		SearchTabHostActivity host = openPlaceSearch(newTask);
		FolderSearchActivity folder = SearchTest.openTab(host, "tag_folder");
		tap(folder, "東京エリア");
		// Back on the tab host steps the folder tree out of 東京エリア instead of finishing the host;
		// isTreeViewPrev is false afterwards.
		host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(host.isFinishing());
		assertFalse(folder.isTreeViewPrev());
		tap(folder, "東京エリア");
		tap(folder, "本社ビル");
		assertEquals("本社ビル", returnPlace(newTask, host));

		// area tab: prefecture, then place
		host = openPlaceSearch(newTask);
		AreaSearchActivity area = SearchTest.openTab(host, "tag_area");
		tap(area, "東京都");
		tap(area, "港区営業所");
		assertEquals("港区営業所", returnPlace(newTask, host));

		// name tab: the place names handed over by the new-task screen
		host = openPlaceSearch(newTask);
		NameSearchActivity name = SearchTest.openTab(host, "tag_name");
		AutoCompleteTextView text = name.findViewById(R.id.name_search_text);
		text.setText("本社");
		// The search action on the text box runs the search; exactly one result row is expected
		// for "本社".
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = name.findViewById(R.id.name_search_result);
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(results, 0, 0);
		assertEquals("本社ビル", returnPlace(newTask, host));
	}

	/**
	 * Taps the place button and checks the extras it hands to the picker: group id g01 and the
	 * group's two place names, which the name tab searches. Then opens the tab host.
	 */
	private static SearchTabHostActivity openPlaceSearch(NewTaskActivity newTask) {
		newTask.findViewById(R.id.new_task_place).performClick();
		Intent toHost = AppTestSupport.nextStarted(SearchTabHostActivity.class);
		assertEquals("g01", toHost.getStringExtra("key_group_id"));
		assertEquals(List.of("本社ビル", "港区営業所"), toHost.getStringArrayListExtra("key_selections"));
		SearchTabHostActivity host = AppTestSupport.open(SearchTabHostActivity.class, toHost);
		return host;
	}

	/** The picker's answer on its tab host, handed back to the new-task screen; the place shown there. */
	private static String returnPlace(NewTaskActivity newTask, SearchTabHostActivity host) {
		// Requires the host to have finished with RESULT_OK. Its result intent is fed to the
		// new-task screen under the host's own intent, and the place button must then show the
		// key_result_item string, which is returned.
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		Intent data = shadowOf(host).getResultIntent();
		shadowOf(newTask).receiveResult(host.getIntent(), Activity.RESULT_OK, data);
		AppTestSupport.settle();
		assertEquals(data.getStringExtra("key_result_item"), ((Button) newTask.findViewById(R.id.new_task_place)).getText().toString());
		return data.getStringExtra("key_result_item");
	}

	/** Taps the row of the tree's current page that shows the label. */
	private static void tap(Activity treeScreen, String label) {
		ViewAnimator pages = treeScreen.findViewById(R.id.tree_view_animator);
		ListView page = (ListView) pages.getCurrentView();
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			if (page.getAdapter().getItem(i).toString().equals(label)) {
				page.performItemClick(page, i, i);
				AppTestSupport.settle();
				return;
			}
		}
		throw new AssertionError(label + " not listed");
	}

	/** Picks the template on the name search screen the template button opens. */
	static void chooseTemplate(NewTaskActivity newTask, String templateName) {
		newTask.findViewById(R.id.new_task_template).performClick();
		Intent toSearch = AppTestSupport.nextStarted(NameSearchActivity.class);
		NameSearchActivity search = AppTestSupport.open(NameSearchActivity.class, toSearch);
		AutoCompleteTextView text = search.findViewById(R.id.name_search_text);
		text.setText(templateName);
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = search.findViewById(R.id.name_search_result);
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(results, 0, 0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		shadowOf(newTask).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		AppTestSupport.settle();
		assertEquals(templateName, ((android.widget.Button) newTask.findViewById(R.id.new_task_template)).getText().toString());
	}

	static List<String> pendingRegisters(DbAdapter db) {
		List<String> ids = new ArrayList<String>();
		// Opens the app's database file "smartattack" read-only, bypassing DbAdapter, and reads
		// the taskId of every PendingTasks row whose type is REGISTER's value. There is no ORDER
		// BY, so the order is whatever SQLite returns; the list is empty when there are no rows.
		android.database.sqlite.SQLiteDatabase sql = android.database.sqlite.SQLiteDatabase.openDatabase(
				org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("smartattack").getPath(), null,
				android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		Cursor c = sql.rawQuery("select taskId from PendingTasks where type = ?",
				new String[] { String.valueOf(jp.co.cyreza.smartattack.android.db.PendingTask.Type.REGISTER.getValue()) });
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		sql.close();
		return ids;
	}

	/**
	 * Each adapter item is cast to a Cursor positioned at row i, and Task.getTaskId reads the id
	 * from it; an adapter whose items are not Cursors would throw ClassCastException.
	 */
	static List<String> listedIds(android.app.ListActivity list) {
		ListAdapter adapter = list.getListAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(Task.getTaskId((Cursor) adapter.getItem(i)));
		}
		return ids;
	}
}
