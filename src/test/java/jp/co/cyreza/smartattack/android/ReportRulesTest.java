package jp.co.cyreza.smartattack.android;

import static jp.co.cyreza.smartattack.android.ReportViewTest.after;
import static jp.co.cyreza.smartattack.android.ReportViewTest.back;
import static jp.co.cyreza.smartattack.android.ReportViewTest.calendarWithTasks;
import static jp.co.cyreza.smartattack.android.ReportViewTest.find;
import static jp.co.cyreza.smartattack.android.ReportViewTest.openFromList;
import static jp.co.cyreza.smartattack.android.ReportViewTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.TimeZone;

import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Form;
import jp.co.cyreza.smartattack.android.db.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** The rules the report screen rests on: readiness, routing of results, the child-form stack, the temporary save. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

	private TimeZone mZone;
	private StubServer mServer;
	private CalendarActivity mCalendar;

	@Before
	public void setUp() throws Exception {
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		mServer = ReportViewTest.startServerWithExtraItems();
		ReportViewTest.forgetFileProviderRoots();
		mCalendar = calendarWithTasks(mServer);
	}

	@After
	public void tearDown() {
		mServer.stop();
		TimeZone.setDefault(mZone);
	}

	private DbAdapter db() {
		return ((SAApplication) mCalendar.getApplication()).getDbAdapter();
	}

	private static ViewGroup container(ReportViewActivity report) {
		return (ViewGroup) report.findViewById(R.id.report_view_container);
	}

	private static String title(ReportViewActivity report) {
		return ((TextView) report.findViewById(R.id.report_view_title)).getText().toString();
	}

	/** A child form with its required text filled but its required radio (none checked: "-1") left is not ready. */
	@Test
	public void childFormReadinessAndStack() {
		ReportViewActivity report = openFromList(mCalendar, "1001");
		find(container(report), Button.class, "1/3").performClick();
		assertFalse(report.isTopForm());
		assertEquals("詳細点検(1/3) ", title(report));
		after(report, "部位名", EditText.class).setText("室外機");
		back(report);
		// Back on a child form returns to the root instead of leaving
		assertTrue(report.isTopForm());
		assertFalse(report.isFinishing());
		assertEquals("本社ビル 定期点検", title(report));
		Form child = db().fetchForm("1001", "7", 1);
		assertEquals(Task.Status.NEW_TASK, child.getStatus());

		find(container(report), Button.class, "1/3").performClick();
		find(container(report), RadioButton.class, "可").performClick();
		back(report);
		assertEquals(Task.Status.READY_NEW_TASK, db().fetchForm(child.getReportId()).getStatus());
		assertEquals("2", stored(report, "1001", child.getReportId(), "2"));
		back(report);
		assertTrue(report.isFinishing());
	}

	/** A result goes to the one item whose id is the request code; the location settings answer goes to none. */
	@Test
	public void resultsRoutedToTheirItem() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ReportViewActivity report = openFromList(mCalendar, "1001");
		ShadowActivity.IntentForResult toSettings = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, toSettings.intent.getAction());
		after(report, "点検メモ", EditText.class).setText("異常なし");

		after(report, "点検部位", Button.class).performClick();
		Intent toTree = shadowOf(report).getNextStartedActivityForResult().intent;
		shadowOf(report).receiveResult(toTree, Activity.RESULT_OK,
				new Intent().putExtra(TreeActivity.KEY_DB_VALUE, "200").putExtra(TreeActivity.KEY_DISPLAY_VALUE, "電気設備"));
		// the location settings screen answers OK (request code 1, as item 1's own)
		shadowOf(report).receiveResult(toSettings.intent, Activity.RESULT_OK, new Intent());
		AppTestSupport.settle();
		assertEquals("異常なし", after(report, "点検メモ", EditText.class).getText().toString());
		back(report);
		assertEquals("200", stored(report, "1001", "1001", "14"));
		assertEquals("異常なし", stored(report, "1001", "1001", "1"));
	}

	/** The temporary save holds one copy of the form however often it is made; reopening restores it, Back stores it and clears it. */
	@Test
	public void temporarySaveAndRestore() {
		ReportViewActivity report = openFromList(mCalendar, "1001");
		after(report, "点検メモ", EditText.class).setText("途中");
		Button cooperation = find(container(report), Button.class, "外部計測");
		cooperation.performClick();
		cooperation.performClick();
		assertEquals(1, db().fetchTemporaryReportList("1001", "1001", "1").size());
		assertEquals("1001_0_0_false", Settings.getTemporaryReportId(report));
		assertEquals(null, stored(report, "1001", "1001", "1"));
		report.finish(); // the app is left for the other app and closed

		ReportViewActivity again = openFromList(mCalendar, "1001");
		assertEquals("途中", after(again, "点検メモ", EditText.class).getText().toString());
		back(again);
		assertEquals("途中", stored(again, "1001", "1001", "1"));
		assertEquals("", Settings.getTemporaryReportId(again));
	}
}
