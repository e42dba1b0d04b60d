/*
 * Drives the account screens in Robolectric against a StubServer and checks the refusal paths.
 * Each test starts its own server, which tearDown stops. Every step is followed by settle, so the
 * app's background server calls and dialogs have finished before the test reads the latest dialog,
 * the values stored in Settings and what the server recorded. The checks cover both the message
 * the user sees and the fact that a refusal stores no session, password or setting.
 */
package jp.co.cyreza.smartattack.android;

import static jp.co.cyreza.smartattack.android.AccountTest.latestDialog;
import static jp.co.cyreza.smartattack.android.AccountTest.message;
import static jp.co.cyreza.smartattack.android.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;

import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.net.Client;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The error paths and rules of the account jobs: setup, login refusals, password errors, change of account. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	private StubServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Settling after the click lets whatever it started, such as a server call or the next dialog,
	 * finish before the caller reads latestDialog.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		settle();
	}

	@Test
	public void setupScreenNamesWrongCompanyIdAndPath() throws Exception {
		server = startServer();
		// what an ini link leaves behind: plain http on the server's port
		Settings.setScheme(app, Client.HttpScheme.PLAIN);
		Settings.setHttpPort(app, server.getPort());
		InitSettingsActivity init = open(InitSettingsActivity.class, new Intent());
		EditText company = init.findViewById(R.id.init_settings_company_id);
		EditText path = init.findViewById(R.id.init_settings_application_path);
		((EditText) init.findViewById(R.id.init_settings_host)).setText("127.0.0.1");

		// An unknown company id is refused with its message, and neither the company id nor the
		// domain is stored.
		company.setText("nosuch");
		init.findViewById(R.id.init_settings_btn).performClick();
		settle();
		assertEquals(app.getString(R.string.msg_company_id_invalid), message(latestDialog()));
		assertEquals("", Settings.getCompanyId(app));
		assertEquals("", Settings.getDomain(app));

		// With a known company but a wrong path, the path message appears instead, nothing is
		// stored, the setup screen stays open and login is not started.
		company.setText("demo");
		path.setText("Wrong");
		init.findViewById(R.id.init_settings_btn).performClick();
		settle();
		assertEquals(app.getString(R.string.msg_application_path_invalid), message(latestDialog()));
		assertEquals("", Settings.getCompanyId(app));
		assertFalse(init.isFinishing());
		assertNull(nextStarted(LoginActivity.class));
	}

	@Test
	public void loginRefusalsShowTheirMessagesAndStoreNoSession() throws Exception {
		server = startServer();
		LoginActivity login = setUpAndOpenLogin(server);

		// A wrong password gives the unauthorized message; dismissing it keeps the next dialog
		// from being confused with this one.
		typeLogin(login, "yamada", "wrong99");
		assertEquals(app.getString(R.string.status_http_unauthorized), message(latestDialog()));
		latestDialog().dismiss();

		// The sample data must make kato's correct password end in the account-lock message.
		typeLogin(login, "kato", "kato1234");
		assertEquals(app.getString(R.string.status_http_account_lock), message(latestDialog()));
		latestDialog().dismiss();

		// device tying declined: error, no session, the device stays untied
		typeLogin(login, "tanaka", "tanaka123");
		// The neutral button declines tying the device to the account.
		click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(app.getString(R.string.dialog_msg_device_authentication_error), message(latestDialog()));
		assertTrue(server.getTiedDevices("tanaka").isEmpty());

		// After all three refusals there is still no stored session, and the calendar was never
		// started.
		assertFalse(Settings.isLogged(app));
		assertNull(nextStarted(CalendarActivity.class));
	}

	@Test
	public void passwordChangeRefusalsShowServerErrorCodes() throws Exception {
		server = startServer();
		LoginActivity login = setUpAndOpenLogin(server);
		typeLogin(login, "suzuki", "suzuki123");
		PasswordActivity password = open(PasswordActivity.class, nextStarted(PasswordActivity.class));
		// Each case pairs a new password with the name of the string resource its error dialog
		// must show, and the trailing numbers are the server error codes.
		String[][] cases = {
				{"abc!def", "msg_password_policy_error"}, // 242
				{"suzuki", "msg_password_cant_use_from_settings"}, // 243
				{"suzuki000", "msg_password_cant_use_from_recently"}, // 244
		};
		for (String[] c : cases) {
			((EditText) password.findViewById(R.id.password)).setText(c[0]);
			((EditText) password.findViewById(R.id.password_for_check)).setText(c[0]);
			password.findViewById(R.id.button_send).performClick();
			settle();
			// The resource is looked up by name at run time; an unknown name yields id 0, and
			// getString then throws instead of comparing.
			int id = app.getResources().getIdentifier(c[1], "string", app.getPackageName());
			// The tried password is the assertion message, so a failure names the case.
			assertEquals(c[0], app.getString(id), message(latestDialog()));
			latestDialog().dismiss();
		}
		// None of the attempts changed the server's password, and the app did not go back to
		// login.
		assertEquals("suzuki123", server.getPassword("suzuki"));
		assertNull(nextStarted(LoginActivity.class));
	}

	@Test
	public void changeOfAccountAsksTwiceBeforeClearingLocalData() throws Exception {
		// a second plain user, sato, next to yamada
		ObjectMapper json = new ObjectMapper();
		// The sample data gets a second user, sato: a deep copy of the first user with id and
		// password replaced, served from the edited JSON text on a free port.
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/server/sample-data.json"));
		ArrayNode users = (ArrayNode) data.get("users");
		users.add(((ObjectNode) users.get(0).deepCopy()).put("id", "sato").put("password", "sato1234"));
		server = StubServer.start(0, json.writeValueAsString(data));

		CalendarActivity calendar = loginToCalendar(server);
		// The refresh loads task 1001 into the local database, giving the change of account data
		// to clear.
		shadowOf(calendar).clickMenuItem(R.id.menu_calendar_refresh);
		settle();
		DbAdapter db = ((SAApplication) app).getDbAdapter();
		assertNotNull(db.fetchTaskByTaskId("1001"));
		shadowOf(calendar).clickMenuItem(R.id.menu_calendar_setting);
		SettingsActivity settings = open(SettingsActivity.class, nextStarted(SettingsActivity.class));
		shadowOf(settings).clickMenuItem(R.id.menu_settings_logout);
		settle();

		LoginActivity login = open(LoginActivity.class, nextStarted(LoginActivity.class));
		typeLogin(login, "sato", "sato1234");
		AlertDialog ask = latestDialog();
		assertEquals(app.getString(R.string.confirm_user_change_clear, "sato"), message(ask));
		// Declining the first question cancels the login: no session, and the task is kept.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Settings.isLogged(app));
		assertNotNull(db.fetchTaskByTaskId("1001"));

		typeLogin(login, "sato", "sato1234");
		// Accepting the first question only brings up the second one.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog again = latestDialog();
		assertEquals(app.getString(R.string.reconfirm_user_change_clear), message(again));
		click(again, DialogInterface.BUTTON_NEGATIVE); // the swapped buttons: negative goes on
		// Going on from the second question logs in as sato, clears the local tasks and opens the
		// calendar.
		assertEquals("sato", Settings.getUserID(app));
		assertNull(db.fetchTaskByTaskId("1001"));
		assertNotNull(nextStarted(CalendarActivity.class));
	}
}
