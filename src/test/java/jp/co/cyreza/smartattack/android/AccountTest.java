/*
 * Runs the account jobs end to end in Robolectric against a fresh StubServer started in setUp.
 * Each test starts the app or a screen through AppTestSupport, types into views, presses buttons
 * and calls settle after each action so server calls and dialogs complete. It then checks the
 * latest AlertDialog's message, the values stored in Settings, and the requests and state the
 * server recorded. latestDialog and message are package-level statics so AccountRulesTest can
 * reuse them.
 */
package jp.co.cyreza.smartattack.android;

import static jp.co.cyreza.smartattack.android.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.service.SAMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Account jobs from the app's start against the replacement server: setup, login, password, device, token, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private StubServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * String.valueOf turns a missing message into the text "null", so an absent message fails an
	 * equality assertion instead of throwing.
	 */
	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void setupByIniLinkAndBySetupScreen() {
		// the ini link points the app at the server (plain http, its port) and opens login
		launch(iniLink(server));
		// Company, host, scheme and port come from the link's c, u, s and p parameters, and the
		// GetUrl request shows the link was checked with the server.
		assertEquals("demo", Settings.getCompanyId(app));
		assertEquals("127.0.0.1", Settings.getDomain(app));
		assertEquals(Client.HttpScheme.PLAIN, Settings.getScheme(app));
		assertEquals(server.getPort(), Settings.getHttpPort(app));
		// Recorded requests are compared as method plus path, without the query string.
		assertTrue(server.getRequests().contains("GET /SmartAttack/mobile/GetUrl.action"));
		assertNotNull(nextStarted(LoginActivity.class));

		// a link with an unknown company is refused: message, settings cleared, login sends to setup
		launch(iniLink(server).replace("c=demo", "c=nosuch"));
		// A link with an unknown company gets the bad-request message and leaves the company id
		// cleared.
		AlertDialog error = latestDialog();
		assertEquals(app.getString(R.string.status_http_bad_request), message(error));
		assertEquals("", Settings.getCompanyId(app));
		error.dismiss();
		settle();
		// Because nothing is configured, opening login is expected to start the setup screen.
		open(LoginActivity.class, nextStarted(LoginActivity.class));
		InitSettingsActivity init = open(InitSettingsActivity.class, nextStarted(InitSettingsActivity.class));

		// the setup screen: company id and host (path left empty) checked by GetUrl, then login
		((EditText) init.findViewById(R.id.init_settings_company_id)).setText("demo");
		((EditText) init.findViewById(R.id.init_settings_host)).setText("127.0.0.1");
		// The path field was left blank, yet /SmartAttack ends up stored, and the setup screen
		// finishes and starts login.
		init.findViewById(R.id.init_settings_btn).performClick();
		settle();
		assertEquals("demo", Settings.getCompanyId(app));
		assertEquals("/SmartAttack", Settings.getSAPath(app));
		assertTrue(init.isFinishing());
		assertNotNull(nextStarted(LoginActivity.class));
	}

	@Test
	public void loginStoresSessionAndOpensCalendar() {
		LoginActivity login = setUpAndOpenLogin(server);
		typeLogin(login, "yamada", "yamada123");
		// A successful login stores the session, the user id and the account, and it is sent as a
		// POST to LoginEx.
		assertTrue(Settings.isLogged(app));
		assertFalse(Settings.isExpired(app));
		assertEquals("yamada", Settings.getUserID(app));
		assertEquals("yamada", Settings.getAccount(app));
		assertTrue(server.getRequests().contains("POST /SmartAttack/mobile/LoginEx.action"));
		assertNotNull(nextStarted(CalendarActivity.class));
		// fetched with the session after every login: server settings (maps) and the contractor's map page
		assertEquals("pk.demo-map-key", Settings.getMapKey(app));
		assertEquals("http://127.0.0.1:" + server.getPort() + "/map.html", Settings.getCustomMapUrl(app));
		assertEquals("mapuser:mappass", Settings.getCustomMapParameters(app));
	}

	@Test
	public void expiredPasswordIsChangedThenNewOneLogsIn() {
		LoginActivity login = setUpAndOpenLogin(server);
		typeLogin(login, "suzuki", "suzuki123");
		// suzuki's login does not log in; it opens the password screen with the account already
		// filled in.
		assertFalse(Settings.isLogged(app));
		PasswordActivity password = open(PasswordActivity.class, nextStarted(PasswordActivity.class));
		assertEquals("suzuki", ((EditText) password.findViewById(R.id.account)).getText().toString());
		((EditText) password.findViewById(R.id.password)).setText("suzuki456");
		((EditText) password.findViewById(R.id.password_for_check)).setText("suzuki456");
		password.findViewById(R.id.button_send).performClick();
		settle();
		// The change is a PUT to the JSON API, and the server now holds the new password.
		assertTrue(server.getRequests().contains("PUT /sa/api/users/password.json"));
		assertEquals("suzuki456", server.getPassword("suzuki"));
		AlertDialog done = latestDialog();
		assertEquals(app.getString(R.string.msg_password_change_success), message(done));
		done.dismiss();
		settle();

		// Dismissing the success dialog reopens login with the account filled in, and the new
		// password then logs in.
		login = open(LoginActivity.class, nextStarted(LoginActivity.class));
		assertEquals("suzuki", ((EditText) login.findViewById(R.id.account)).getText().toString());
		typeLogin(login, "suzuki", "suzuki456");
		assertTrue(Settings.isLogged(app));
		assertNotNull(nextStarted(CalendarActivity.class));
	}

	@Test
	public void deviceTyingDialogTiesDeviceAndLoginGoesOn() throws Exception {
		// the company's login settings apply to a tied login too: here no automatic logout
		server.stop();
		// The server is restarted from the sample JSON with autoLogoutFlg turned off. The replace
		// matches only that exact spacing; if the file is formatted otherwise, the data stays as
		// it was.
		server = StubServer.start(0, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/sample-data.json")), "UTF-8")
				.replace("\"autoLogoutFlg\": true", "\"autoLogoutFlg\": false"));
		LoginActivity login = setUpAndOpenLogin(server);
		typeLogin(login, "tanaka", "tanaka123");
		AlertDialog ask = latestDialog();
		assertEquals(app.getString(R.string.dialog_msg_device_authentication), message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The device is tied by its Android id; String.valueOf keeps the comparison working even
		// if the id is null.
		String androidId = android.provider.Settings.Secure.getString(app.getContentResolver(), "android_id");
		assertTrue(server.getTiedDevices("tanaka").contains(String.valueOf(androidId)));
		assertTrue(server.getRequests().contains("POST /SmartAttack/mobile/UserDeviceRelation.action"));
		assertEquals("tanaka", Settings.getUserID(app));
		// The company's setting reached the tied login: automatic logout is off.
		assertFalse(Settings.isAutoLogout(app));
		assertTrue(Settings.isLogged(app));
		assertNotNull(nextStarted(CalendarActivity.class));
	}

	@Test
	public void pushTokenRegisteredAtLoginAndOnNewToken() {
		LoginActivity login = setUpAndOpenLogin(server);
		typeLogin(login, "yamada", "yamada123");
		// Login registers a non-empty push token, and the server maps it to yamada.
		String token = Settings.getNotificationToken(app);
		assertFalse(token.isEmpty());
		assertEquals("yamada", server.getDeviceTokens().get(token));

		// onNewToken is called directly on a created service; settle then lets its registration
		// request reach the server.
		Robolectric.buildService(SAMessagingService.class).create().get().onNewToken("token-2");
		settle();
		assertEquals("token-2", Settings.getNotificationToken(app));
		assertEquals("yamada", server.getDeviceTokens().get("token-2"));
	}

	@Test
	public void logoutFromSettingsMenuThenLoginAgain() {
		CalendarActivity calendar = loginToCalendar(server);
		shadowOf(calendar).clickMenuItem(R.id.menu_calendar_setting);
		SettingsActivity settings = open(SettingsActivity.class, nextStarted(SettingsActivity.class));
		shadowOf(settings).clickMenuItem(R.id.menu_settings_logout);
		settle();
		// Logging out from the settings menu posts to the logout API and clears both the session
		// and the user id.
		assertTrue(server.getRequests().contains("POST /sa/api/logout"));
		assertFalse(Settings.isLogged(app));
		assertEquals("", Settings.getUserID(app));

		LoginActivity login = open(LoginActivity.class, nextStarted(LoginActivity.class));
		// The same user can log in again straight from the login screen the logout opened.
		typeLogin(login, "yamada", "yamada123");
		assertTrue(Settings.isLogged(app));
		assertNotNull(nextStarted(CalendarActivity.class));
	}
}
