package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import jp.co.cyreza.android.util.CustomDatePickerDialog;
import jp.co.cyreza.android.util.CustomTimePickerDialog;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The report screen's jobs, each from a task in the calendar's list, saved and shown again after reopening. */
@RunWith(RobolectricTestRunner.class)
public class ReportViewTest {

	private TimeZone mZone;
	private StubServer mServer;
	private CalendarActivity mCalendar;

	@Before
	public void setUp() throws Exception {
		// the server's "today" is a day in Asia/Tokyo; the calendar shows the device's today
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		mServer = startServerWithExtraItems();
		forgetFileProviderRoots();
	}

	/** FileProvider keeps the roots it read in a static map, which outlives each test's own files directory. */
	static void forgetFileProviderRoots() {
		org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
	}

	@After
	public void tearDown() {
		mServer.stop();
		TimeZone.setDefault(mZone);
	}

	/** The sample data with t01 extended by the item types it lacks (number with range, time, URI, unknown, external cooperation, inclination), t02 with a required radio. */
	static StubServer startServerWithExtraItems() throws Exception {
		ObjectMapper json = new ObjectMapper();
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/server/sample-data.json"));
		ArrayNode items = (ArrayNode) data.path("templates").get(0).path("items");
		items.add(json.readTree("{\"id\":\"15\",\"name\":\"設定値\",\"type\":\"N\",\"control\":\"N\",\"mode\":\"N\",\"length\":10,\"unit\":\"R\",\"width\":50,\"count\":1,\"minValue\":\"0\",\"maxValue\":\"100\"}"));
		items.add(json.readTree("{\"id\":\"16\",\"name\":\"終了時刻\",\"type\":\"D\",\"control\":\"T\",\"mode\":\"X\",\"length\":15,\"unit\":\"R\",\"width\":100,\"count\":1}"));
		items.add(json.readTree("{\"id\":\"17\",\"name\":\"点検手順書\",\"type\":\"U\",\"control\":\"X\",\"mode\":\"I\",\"value\":\"https://example.com/manual.pdf\",\"unit\":\"R\",\"width\":100,\"count\":1}"));
		items.add(json.readTree("{\"id\":\"18\",\"name\":\"旧形式項目\",\"type\":\"Z\",\"control\":\"X\",\"mode\":\"X\",\"value\":\"旧データ\",\"unit\":\"R\",\"width\":100,\"count\":1}"));
		items.add(json.readTree("{\"id\":\"19\",\"name\":\"外部計測\",\"length\":20,\"type\":\"E\",\"control\":\"X\",\"mode\":\"X\",\"unit\":\"R\",\"width\":2,\"height\":3,\"count\":1}"));
		items.add(json.readTree("{\"id\":\"20\",\"name\":\"傾斜\",\"type\":\"I\",\"control\":\"X\",\"mode\":\"X\",\"unit\":\"R\",\"width\":100,\"count\":1}"));
		((ObjectNode) data.path("templates").get(1).path("items").get(1)).put("required", true); // t02 状態: a required radio
		return StubServer.start(0, json.writeValueAsString(data));
	}

	/** Logs in, refreshes the calendar from the server and taps the task in today's list. */
	static CalendarActivity calendarWithTasks(StubServer server) {
		CalendarActivity calendar = AppTestSupport.loginToCalendar(server);
		calendar.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		calendar.fill(); // the list is not refilled after the sync
		return calendar;
	}

	static ReportViewActivity openFromList(CalendarActivity calendar, String taskId) {
		ListView list = calendar.getListView();
		DbAdapter db = ((SAApplication) calendar.getApplication()).getDbAdapter();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (db.fetchTask(list.getAdapter().getItemId(i)).getTaskId().equals(taskId)) {
				shadowOf(list).performItemClick(i);
				AppTestSupport.settle();
				return AppTestSupport.open(ReportViewActivity.class, AppTestSupport.nextStarted(ReportViewActivity.class));
			}
		}
		throw new AssertionError("task " + taskId + " not in the list");
	}

	static void back(ReportViewActivity report) {
		report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppTestSupport.settle();
	}

	/** The first visible view of the class shown after the title of the item (by name) on the report screen. */
	static <T extends View> T after(ReportViewActivity report, String itemName, Class<T> cls) {
		ViewGroup container = (ViewGroup) report.findViewById(R.id.report_view_container);
		boolean seen = false;
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if (!seen) {
				seen = find(v, TextView.class, itemName) != null;
			} else {
				T found = find(v, cls, null);
				if (found != null) {
					return found;
				}
			}
		}
		throw new AssertionError(cls.getSimpleName() + " after " + itemName);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> cls, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (cls.isInstance(v) && (text == null || v instanceof TextView && text.contentEquals(((TextView) v).getText()))) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String stored(ReportViewActivity report, String taskId, String reportId, String itemId) {
		List<Report> reports = ((SAApplication) report.getApplication()).getDbAdapter().fetchReportList(taskId, reportId, itemId);
		return reports.isEmpty() ? null : reports.get(0).getText();
	}

	private static void keypad(ReportViewActivity report, EditText box, String keys) {
		box.performClick();
		View pad = report.findViewById(R.id.report_view_number_input);
		assertEquals(View.VISIBLE, pad.getVisibility());
		for (char c : keys.toCharArray()) {
			find(pad, android.widget.Button.class, String.valueOf(c)).performClick();
		}
	}

	@Test
	public void basicItemsAreSavedAndShownAgain() {
		mCalendar = calendarWithTasks(mServer);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		assertEquals("本社ビル 定期点検", ((TextView) report.findViewById(R.id.report_view_title)).getText().toString());

		after(report, "点検メモ", EditText.class).setText("異常なし");
		keypad(report, after(report, "温度(℃)", EditText.class), "25");
		EditText setting = after(report, "設定値", EditText.class);
		assertNotNull(find(report.findViewById(R.id.report_view_container), TextView.class, "入力範囲：0〜100"));
		keypad(report, setting, "150");
		after(report, "判定", Spinner.class).setSelection(2);
		find(after(report, "天候", android.widget.RadioGroup.class), RadioButton.class, "曇り").performClick();
		find(report.findViewById(R.id.report_view_container), CheckBox.class, "清掃済み").performClick();

		after(report, "点検日時", EditText.class).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(date instanceof CustomDatePickerDialog);
		date.updateDate(2024, 3, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();

		EditText endTime = after(report, "終了時刻", EditText.class);
		endTime.performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		assertTrue(time instanceof CustomTimePickerDialog);
		List<NumberPicker> pickers = new java.util.ArrayList<NumberPicker>();
		collect(time.getWindow().getDecorView(), pickers);
		pickers.get(0).setValue(17);
		pickers.get(1).setValue(2); // 30 minutes at the item's 15-minute step
		((android.app.AlertDialog) time).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();

		TextView link = find(report.findViewById(R.id.report_view_container), TextView.class, "https://example.com/manual.pdf");
		link.performClick();
		Intent viewer = shadowOf(report).getNextStartedActivity();
		assertEquals("https://example.com/manual.pdf", viewer.getData().toString());
		assertEquals("旧データ", after(report, "旧形式項目", EditText.class).getText().toString());

		back(report);
		assertTrue(report.isFinishing());
		assertEquals("異常なし", stored(report, "1001", "1001", "1"));
		assertEquals("25", stored(report, "1001", "1001", "2"));
		assertEquals("", setting.getText().toString());
		assertNotNull(find(report.findViewById(R.id.report_view_container), TextView.class, "入力値が範囲外のためクリアしました。"));
		assertEquals("2", stored(report, "1001", "1001", "3"));
		assertEquals("2", stored(report, "1001", "1001", "4"));
		assertEquals("1", stored(report, "1001", "1001", "5"));
		assertTrue(stored(report, "1001", "1001", "6").startsWith("2024-04-05T"));
		assertEquals("0001-01-01T17:30:00+09:00", stored(report, "1001", "1001", "16"));

		ReportViewActivity again = openFromList(mCalendar, "1001");
		assertEquals("異常なし", after(again, "点検メモ", EditText.class).getText().toString());
		assertEquals("25", after(again, "温度(℃)", EditText.class).getText().toString());
		assertEquals("異常", ((TextView) after(again, "判定", Spinner.class).getSelectedView()).getText().toString());
		assertTrue(find(after(again, "天候", android.widget.RadioGroup.class), RadioButton.class, "曇り").isChecked());
		assertTrue(find(again.findViewById(R.id.report_view_container), CheckBox.class, "清掃済み").isChecked());
		assertEquals("2024/04/05", after(again, "点検日時", EditText.class).getText().toString());
		assertEquals("17:30", after(again, "終了時刻", EditText.class).getText().toString());
	}

	private static DbAdapter db(android.app.Activity a) {
		return ((SAApplication) a.getApplication()).getDbAdapter();
	}

	@Test
	public void requiredItemsMakeTheTaskReadyToSend() {
		mCalendar = calendarWithTasks(mServer);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		after(report, "点検メモ", EditText.class).setText("異常なし");
		back(report);
		assertEquals(Task.Status.NEW, db(report).fetchTaskByTaskId("1001").getStatus());

		report = openFromList(mCalendar, "1001");
		after(report, "判定", Spinner.class).setSelection(1);
		back(report);
		assertEquals(Task.Status.READY_NEW, db(report).fetchTaskByTaskId("1001").getStatus());
		assertEquals(Task.Status.READY_NEW, db(report).fetchForm("1001").getStatus());
	}

	@Test
	public void treeChoiceFromTreeScreen() {
		mCalendar = calendarWithTasks(mServer);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		after(report, "点検部位", android.widget.Button.class).performClick();
		Intent toTree = shadowOf(report).getNextStartedActivityForResult().intent;
		TreeActivity tree = AppTestSupport.open(TreeActivity.class, toTree);
		pick(tree, "空調");
		pick(tree, "室外機");
		assertTrue(tree.isFinishing());
		shadowOf(report).receiveResult(toTree, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
		AppTestSupport.settle();
		back(report);
		assertEquals("100,110", stored(report, "1001", "1001", "14"));
		ReportViewActivity again = openFromList(mCalendar, "1001");
		assertTrue(after(again, "点検部位", android.widget.Button.class).getText().toString().contains("室外機"));
	}

	private static void pick(TreeActivity tree, String label) {
		ListView list = (ListView) ((android.widget.ViewAnimator) tree.findViewById(R.id.tree_view_animator)).getCurrentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, TextView.class, label) != null) {
				shadowOf(list).performItemClick(i);
				AppTestSupport.settle();
				return;
			}
		}
		throw new AssertionError(label);
	}

	@Test
	public void templateRowsAndChildForm() {
		mCalendar = calendarWithTasks(mServer);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		ViewGroup container = (ViewGroup) report.findViewById(R.id.report_view_container);
		find(container, android.widget.Button.class, "+").performClick();
		find(container, android.widget.Button.class, "2/3").performClick();
		AppTestSupport.settle();
		assertTrue(!report.isTopForm());
		assertEquals("詳細点検(2/3) ", ((TextView) report.findViewById(R.id.report_view_title)).getText().toString());
		after(report, "部位名", EditText.class).setText("室外機");
		find(container, RadioButton.class, "良").performClick();
		back(report);
		assertTrue(report.isTopForm());
		assertTrue(!report.isFinishing());
		assertNotNull(find(container, android.widget.Button.class, "2/3"));
		// the first row, never opened, is removed: the filled row becomes row 1
		find(container, android.widget.Button.class, "削除").performClick();
		AppTestSupport.settle();
		back(report);

		jp.co.cyreza.smartattack.android.db.Form child = db(report).fetchForm("1001", "7", 1);
		assertNotNull(child);
		assertEquals("室外機", stored(report, "1001", child.getReportId(), "1"));
		ReportViewActivity again = openFromList(mCalendar, "1001");
		ViewGroup c2 = (ViewGroup) again.findViewById(R.id.report_view_container);
		assertNotNull(find(c2, android.widget.Button.class, "1/3"));
		assertEquals(null, find(c2, android.widget.Button.class, "2/3"));
		find(c2, android.widget.Button.class, "1/3").performClick();
		AppTestSupport.settle();
		assertEquals("室外機", after(again, "部位名", EditText.class).getText().toString());
	}

	@Test
	public void pastReportShownBesideItems() {
		mCalendar = calendarWithTasks(mServer);
		Settings.setEnableViewPostReport(mCalendar, true);
		mCalendar.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_calendar_task_list));
		TaskListActivity list = AppTestSupport.open(TaskListActivity.class, AppTestSupport.nextStarted(TaskListActivity.class));
		list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_task_list_refresh));
		AppTestSupport.settle();
		assertEquals("1003", db(list).fetchTaskByTaskId("1001").getPastReferenceTaskId());
		assertEquals(20, db(list).fetchTemplate("t01", "1").getItemCount()); // its template came with it, with count and items

		// a past report that is gone is told of, and Back does not leave the refresh waiting
		db(list).updateTaskPastReferenceTaskInfo("1001", "9999", "1");
		list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_task_list_refresh));
		AppTestSupport.settle();
		Dialog gone = ShadowDialog.getLatestDialog();
		gone.onBackPressed();
		AppTestSupport.settle();
		assertTrue(gone.isShowing());
		((android.app.AlertDialog) gone).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertEquals("1003", db(list).fetchTaskByTaskId("1001").getPastReferenceTaskId());
		ReportViewActivity report = openFromList(mCalendar, "1001");
		assertNotNull(find(report.findViewById(R.id.report_view_container), TextView.class, "異常なし"));
	}

	@Test
	public void itemNameSearchJumpsToChildItem() {
		Settings.setEnableItemNameSearch(org.robolectric.RuntimeEnvironment.getApplication(), true);
		mCalendar = calendarWithTasks(mServer);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(report);
		report.onCreateOptionsMenu(menu);
		report.onOptionsItemSelected(menu.getItem(0));
		Intent toSearch = shadowOf(report).getNextStartedActivityForResult().intent;
		ItemNameSearchActivity search = AppTestSupport.open(ItemNameSearchActivity.class, toSearch);
		EditText word = (EditText) search.findViewById(R.id.item_name_search_text);
		word.setText("部位名");
		word.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		ListView results = (ListView) search.findViewById(R.id.item_name_search_result);
		assertEquals(1, results.getAdapter().getCount());
		shadowOf(results).performItemClick(0);
		shadowOf(report).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		AppTestSupport.settle();
		assertTrue(!report.isTopForm());
		assertEquals("詳細点検(1/3) ", ((TextView) report.findViewById(R.id.report_view_title)).getText().toString());
	}

	@Test
	public void externalListsFromServerResetChildOnParentChange() {
		mCalendar = calendarWithTasks(mServer);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		after(report, "設置エリア", android.widget.Button.class).performClick();
		AppTestSupport.settle();
		Spinner area = after(report, "設置エリア", Spinner.class);
		assertEquals(3, area.getAdapter().getCount());
		area.setSelection(1); // 東京
		AppTestSupport.settle();
		after(report, "設置地区", android.widget.Button.class).performClick();
		AppTestSupport.settle();
		Spinner ward = after(report, "設置地区", Spinner.class);
		assertEquals(3, ward.getAdapter().getCount()); // 未選択, 千代田区, 港区
		ward.setSelection(2);
		AppTestSupport.settle();
		back(report);
		assertEquals("001:東京", stored(report, "1001", "1001", "11"));
		assertEquals("102:港区", stored(report, "1001", "1001", "12"));
		assertTrue(mServer.getRequests().toString().contains("/sa/api/tasks/1001/items/12/choices.json"));

		ReportViewActivity again = openFromList(mCalendar, "1001");
		assertTrue(((TextView) after(again, "設置地区", Spinner.class).getSelectedView()).getText().toString().contains("港区"));
		after(again, "設置エリア", android.widget.Button.class).performClick();
		AppTestSupport.settle();
		after(again, "設置エリア", Spinner.class).setSelection(2); // 神奈川
		AppTestSupport.settle();
		assertEquals(1, after(again, "設置地区", Spinner.class).getAdapter().getCount());
		assertEquals(1, after(again, "設置地区", Spinner.class).getCount());
		back(again);
		assertEquals("", stored(again, "1001", "1001", "12"));
	}

	@Test
	public void externalCooperationXmlAndResultLink() throws Exception {
		mCalendar = calendarWithTasks(mServer);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		after(report, "点検メモ", EditText.class).setText("途中");
		find(report.findViewById(R.id.report_view_container), android.widget.Button.class, "外部計測").performClick();
		Intent toApp = shadowOf(report).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, toApp.getAction());
		assertEquals("application/xml", toApp.getType());
		assertEquals("jp.co.cyreza.smartattack.android.fileprovider", toApp.getData().getAuthority());
		String xml = new String(java.nio.file.Files.readAllBytes(new File(report.getExternalCacheDir(), "external_xml_path/1001.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("1001"));

		// the other app answers through the sat:// link: the result goes into the report and the report opens again
		AppTestSupport.launch("sat://jp.co.cyreza.SmartAttack/?cmd=result&uid=yamada&taskId=1001&itemId=19&result=12.5");
		ReportViewActivity again = null;
		Intent next;
		while (again == null && (next = AppTestSupport.nextStarted()) != null) {
			android.app.Activity a = AppTestSupport.open((Class<? extends android.app.Activity>) Class.forName(next.getComponent().getClassName()), next);
			if (a instanceof ReportViewActivity) {
				again = (ReportViewActivity) a;
			}
		}
		assertNotNull(again);
		assertEquals("途中", after(again, "点検メモ", EditText.class).getText().toString());
		assertEquals("12.5", after(again, "外部計測", EditText.class).getText().toString());
		back(again);
		assertEquals("12.5", stored(again, "1001", "1001", "19"));
	}

	@Test
	public void inclinationFromSensors() {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		org.robolectric.shadows.ShadowSensorManager shadow = shadowOf(sm);
		android.hardware.Sensor acc = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		android.hardware.Sensor mag = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
		shadow.addSensor(acc);
		shadow.addSensor(mag);
		mCalendar = calendarWithTasks(mServer);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		// a decimal comma locale still stores a decimal point
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		// tilted 30 degrees forward
		shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(acc, new float[] {0f, 4.905f, 8.496f}).build(), acc);
		shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(mag, new float[] {0f, 20f, -40f}).build(), mag);
		after(report, "傾斜", android.widget.Button.class).performClick();
		AppTestSupport.settle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		back(report);
		java.util.Locale.setDefault(locale);
		assertEquals("30.0", stored(report, "1001", "1001", "20"));
	}

	private static void collect(View v, List<NumberPicker> out) {
		if (v instanceof NumberPicker) {
			out.add((NumberPicker) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
