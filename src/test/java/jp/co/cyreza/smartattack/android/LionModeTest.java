package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Lion mode, set by the ini link: the server's web pages opened in SAWebViewActivity and the sat://
 * links they lead back with. Robolectric's WebView loads nothing, so the test posts what the screen
 * posted, fills the page's form as a user would, and hands the page's link to the screen's client.
 */
@RunWith(RobolectricTestRunner.class)
public class LionModeTest {

	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private LoginActivity openLionLogin() {
		AppTestSupport.launch(AppTestSupport.iniLink(mServer) + "&mode=lion&domain=127.0.0.1:" + mServer.getPort());
		return AppTestSupport.open(LoginActivity.class, AppTestSupport.nextStarted(LoginActivity.class));
	}

	private static String post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(page);
		}
		return page.toString("UTF-8");
	}

	/** The page the web screen asked for: its own URL and body, as its WebView would post them. */
	private static String openedPage(SAWebViewActivity web) throws Exception {
		return post(ReflectionHelpers.getField(web, "mUrl"), ReflectionHelpers.getField(web, "mRequestBody"));
	}

	/** Follows the page's link with the id, as a tap in the WebView would. */
	private static boolean tapLink(SAWebViewActivity web, String page, String id) {
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		WebView view = web.findViewById(R.id.webview);
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(1).replace("&amp;", "&"));
	}

	@Test
	public void newTaskWebPageLeadsBackToTaskListOfNewTask() throws Exception {
		LoginActivity login = openLionLogin();
		assertTrue(Settings.isLionMode(login));
		AppTestSupport.typeLogin(login, "yamada", "yamada123");
		// the timeout comes from the server's login answer (480 minutes)
		assertEquals(480L * 60 * 1000, (long) Settings.getServerSettingsTimeout(login));
		CalendarActivity calendar = AppTestSupport.open(CalendarActivity.class, AppTestSupport.nextStarted(CalendarActivity.class));

		shadowOf(calendar).clickMenuItem(R.id.menu_calendar_new_task);
		SAWebViewActivity web = AppTestSupport.open(SAWebViewActivity.class, AppTestSupport.nextStarted(SAWebViewActivity.class));
		assertEquals("http://127.0.0.1:" + mServer.getPort() + "/always-s/mobile/msh/input/login", ReflectionHelpers.getField(web, "mUrl"));
		String form = openedPage(web);
		assertTrue(form, form.contains("新規作業登録"));

		String date = Settings.getDate(calendar).replace('/', '-');
		String done = post("http://127.0.0.1:" + mServer.getPort() + "/always-s/mobile/msh/input/regist",
				"userId=yamada&password=yamada123&taskName=" + java.net.URLEncoder.encode("追加点検", "UTF-8")
						+ "&groupId=g01&template=t01/1&placeId=p002&date=" + date + "&time=10:00");
		assertTrue(tapLink(web, done, "task"));

		String taskId = mServer.getTaskIds().stream().filter(id -> mServer.getTask(id).toString().contains("追加点検")).findFirst().get();
		assertTrue(web.isFinishing());
		Intent back = AppTestSupport.nextStarted(LoginActivity.class);
		assertTrue(back.getBooleanExtra("key_update_list", false));
		assertEquals(Settings.NextActivity.LIST, Settings.getActivity(web));
		assertEquals(taskId, Settings.getActivityDetails(web));
		assertEquals(date.replace('-', '/'), Settings.getDate(web));

		// an outside site is opened without the account and password
		SAWebViewActivity outside = AppTestSupport.open(SAWebViewActivity.class, new Intent(calendar, SAWebViewActivity.class)
				.putExtra(SAWebViewActivity.KEY_WEB_VIEW_MODE, SAWebViewActivity.SAWebViewMode.ExternalLink)
				.putExtra(SAWebViewActivity.KEY_WEB_PATH, "https://example.com/"));
		assertEquals("", ReflectionHelpers.getField(outside, "mRequestBody"));
	}

	@Test
	public void expiredPasswordIsChangedOnWebPageWhoseLinkClosesIt() throws Exception {
		LoginActivity login = openLionLogin();
		AppTestSupport.typeLogin(login, "suzuki", "suzuki123");
		Intent toWeb = AppTestSupport.nextStarted(SAWebViewActivity.class);
		assertNotNull(toWeb);
		assertFalse(Settings.isLogged(login));
		SAWebViewActivity web = AppTestSupport.open(SAWebViewActivity.class, toWeb);
		assertEquals("http://127.0.0.1:" + mServer.getPort() + "/always-s/mobile/password", ReflectionHelpers.getField(web, "mUrl"));
		assertTrue(openedPage(web).contains("name=\"new_password\""));

		String done = post(ReflectionHelpers.getField(web, "mUrl"),
				ReflectionHelpers.getField(web, "mRequestBody") + "&new_password=suzuki456&confirm_password=suzuki456");
		assertTrue(done, done.contains("パスワードを変更しました"));
		assertEquals("suzuki456", mServer.getPassword("suzuki"));
		assertTrue(tapLink(web, done, "close"));
		assertTrue(web.isFinishing());
	}
}
