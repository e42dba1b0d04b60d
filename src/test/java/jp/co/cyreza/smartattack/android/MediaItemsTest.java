/*
 * Robolectric tests drive the report screen of task 1001 end to end against a StubServer. The
 * server is seeded from the sample-data JSON, with template t01 given extra photo, gallery,
 * voice-with-location, meter and barcode items and the meter list cut to one id. Each test logs
 * in, refreshes the calendar, opens the day's task list and taps the task. It then finds an item's
 * buttons, images and texts by walking the report container from the item's title row onward.
 * Child screens (camera, preview, barcode reader, image editor) are built by hand from the intent
 * the report started, and their result is handed back with result(). After the back key saves, the
 * tests query the app's SQLite databases directly and reopen the report through the task list kept
 * in taskList, so openReport must run before reopen.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/** Photo, voice and barcode items of a report, from the report screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MediaItemsTest {

	/**
	 * Started afresh for each test in setUp and stopped in tearDown; two tests also stop it part
	 * way to make the server unreachable.
	 */
	private StubServer server;

	@Before
	public void setUp() throws IOException {
		// The default zone is pinned so that dates the app derives do not depend on the machine
		// that runs the tests.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
		ObjectMapper json = new ObjectMapper();
		// Read as a mutable tree so that items can be appended and the meter list replaced before
		// the JSON is written out for the server.
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/server/sample-data.json"));
		for (com.fasterxml.jackson.databind.JsonNode t : data.path("templates")) {
			// Only template t01 is extended; the other templates reach the server as the file has
			// them.
			if (t.path("id").asText().equals("t01")) {
				ArrayNode items = (ArrayNode) t.path("items");
				// Item 15, a camera photo; photoItemTakesStoresAndShowsPicture expects the
				// 1280×960 shot to be stored at this 640×480.
				items.addObject().put("id", "15").put("name", "写真").put("type", "P").put("unit", "A").put("width", 640).put("height", 480).put("count", 1);
				// Item 16 differs from item 15 by control I; its report row carries the 画像選択
				// button used by the gallery test.
				items.addObject().put("id", "16").put("name", "図面").put("type", "P").put("control", "I").put("unit", "A").put("width", 640).put("height", 480).put("count", 1);
				// Item 17, a voice item with control G, under which the report shows a 緯度 line
				// once a take is saved with a location.
				items.addObject().put("id", "17").put("name", "音声位置").put("type", "V").put("control", "G").put("length", 60).put("unit", "R").put("width", 100).put("count", 1);
				// Meter id 5002 is not in the meters list set below, which holds only 5001;
				// meterTheServerDoesNotKnowShowsItsErrorMessage depends on that.
				items.addObject().put("id", "19").put("name", "未登録メーター").put("type", "P").put("unit", "A").put("width", 1280).put("height", 960).put("count", 1).put("meterId", 5002);
				// The name ends in "@", the marker that barcodeReadIntoTextItem passes as bcd2=@;
				// the test finds the item by the title 製品コード, so the screen shows the name without
				// the marker.
				items.addObject().put("id", "18").put("name", "製品コード@").put("type", "A").put("control", "A").put("mode", "J").put("length", 50).put("unit", "R").put("width", 100).put("count", 1);
			}
		}
		// putArray replaces any meters array the sample data has with this single entry.
		data.putArray("meters").add(5001);
		server = StubServer.start(0, json.writeValueAsString(data));
		// Granted up front so that no permission request interrupts the camera, recorder or
		// location flows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Registers camera 0 with Robolectric's camera shadow so that CameraActivity has a camera
		// to open, mounted at 90 degrees.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void photoItemTakesStoresAndShowsPicture() throws Exception {
		// Item 写真 is item 15 added in setUp; the photo is a solid red 1280×960 JPEG.
		ReportViewActivity report = openReport("1001");
		takePhoto(report, "写真", Color.RED);
		ImageView shown = imageOf(report, "写真");
		assertEquals(View.VISIBLE, shown.getVisibility());
		Bitmap thumb = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
		// The centre pixel is sampled, and loose bounds are used because JPEG compression and
		// scaling shift the exact colour.
		int pixel = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

		// saved with the report (back key), stored in the pictures database, shown again
		back(report);
		// Pictures are keyed by task and item id joined with a dash, here 1001-15.
		byte[] stored = blob("sapicture", "select picture from pictures where pictureId = '1001-15'");
		Bitmap picture = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		// 640×480 is the item's configured size, not the 1280×960 the camera handed over.
		assertEquals(640, picture.getWidth());
		assertEquals(480, picture.getHeight());
		// Reopening goes through the task list that openReport left in taskList.
		report = reopen("1001");
		assertEquals(View.VISIBLE, imageOf(report, "写真").getVisibility());
	}

	@Test
	public void voiceItemRecordsStoresAndPlaysBack() throws Exception {
		ReportViewActivity report = openReport("1001");
		// 音声メモ is a voice item of the sample data itself, item 9 by the later queries.
		click(buttonOf(report, "音声メモ", "録音"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's single control button toggles recording, and its label flips between 録音開始
		// and 録音停止.
		Button control = dialog.findViewById(R.id.button_control);
		// Taken before the first click, so took is an upper bound on the length the app can store.
		long start = System.currentTimeMillis();
		click(control);
		assertEquals("録音停止", control.getText().toString());
		// Robolectric's recorder writes nothing, so recordSound puts known bytes into the voice
		// file while the take runs.
		byte[] sound = recordSound();
		Thread.sleep(2000); // a take of two seconds, timed by the app's own clock
		click(control);
		assertEquals("録音開始", control.getText().toString());
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// Whole seconds, truncated: 2.4 s elapsed gives took = 2, which leaves 2 as the only
		// accepted length.
		long took = (System.currentTimeMillis() - start) / 1000;
		assertEquals(View.VISIBLE, imageOf(report, "音声メモ").getVisibility());

		back(report);
		// The blob must equal the bytes recordSound wrote, so the app stored the take's file
		// contents unchanged.
		assertArrayEquals(sound, blob("savoice", "select voice from voices where voiceId = '1001-9'"));
		// stored in the take's whole seconds, not 0
		long length = Long.parseLong(text("smartattack", "select value from optionValues where taskId = '1001' and itemId = '9' and name = 'length'"));
		// With a 2000 ms sleep the stored length must be at least 2 and at most the whole seconds
		// the test itself measured.
		assertTrue(String.valueOf(length), length >= 2 && length <= took);
		report = reopen("1001");
		// Robolectric's MediaPlayer needs media info for a data source before it can prepare; here
		// every source is 3000 ms long and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Tapping the item's image opens the playback dialog, whose control button toggles between
		// 再生 and 停止.
		click(imageOf(report, "音声メモ"));
		Button play = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_control);
		click(play);
		assertEquals("停止", play.getText().toString());
		click(play);
		assertEquals("再生", play.getText().toString());
	}

	@Test
	public void voiceWithGpsStoresTheLocationOfTheTake() throws Exception {
		ReportViewActivity report = openReport("1001");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.681236);
		here.setLongitude(139.767125);
		here.setAccuracy(5f);
		here.setTime(System.currentTimeMillis());
		// The shadow delivers the fix to registered listeners; settle lets the app receive it
		// before recording starts.
		shadowOf((LocationManager) report.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		AppTestSupport.settle();

		click(buttonOf(report, "音声位置", "録音"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button control = dialog.findViewById(R.id.button_control);
		click(control);
		// Only the presence of a voice blob is checked here, so the returned bytes are not kept.
		recordSound();
		click(control);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// 35.681236° in degrees, minutes and seconds: 0.681236 × 60 = 40.874′, then 0.874 × 60 ≈
		// 52.4″, shown as 35°40′52″.
		assertTrue(textAfter(report, "音声位置", "緯度").contains("35°40′52″"));

		back(report);
		String latitude = text("smartattack", "select value from optionValues where taskId = '1001' and itemId = '17' and name = 'latitude'");
		// The database keeps the decimal latitude; only the first two decimals are checked.
		assertTrue(latitude, latitude.startsWith("35.68"));
		assertTrue(blob("savoice", "select voice from voices where voiceId = '1001-17'").length > 0);
		assertTrue(textAfter(reopen("1001"), "音声位置", "緯度").contains("35°40′52″"));
	}

	@Test
	public void barcodeReadIntoTextItem() throws Exception {
		// the ini link names "@" as the marker of items read with a barcode button
		AppTestSupport.launch(AppTestSupport.iniLink(server) + "&bcd2=@");
		// The login is typed by hand rather than through loginToCalendar, so that the session
		// starts from the link carrying bcd2.
		LoginActivity login = AppTestSupport.open(LoginActivity.class, AppTestSupport.nextStarted(LoginActivity.class));
		AppTestSupport.typeLogin(login, "yamada", "yamada123");
		// The calendar opened after login feeds the two-argument openReport, which still sets
		// taskList.
		ReportViewActivity report = openReport(AppTestSupport.open(CalendarActivity.class, AppTestSupport.nextStarted(CalendarActivity.class)), "1001");
		click(buttonOf(report, "製品コード", "バーコード読取"));
		// The reader was started for a result; it is built from that intent so that its result can
		// be handed back to the report.
		Intent toReader = AppTestSupport.nextStarted(SABarcodeReaderActivity.class);
		SABarcodeReaderActivity reader = Robolectric.buildActivity(SABarcodeReaderActivity.class, toReader).setup().get();

		// the library decodes a camera frame and hands the result to the activity's callback
		CompoundBarcodeView barcodeView = reader.findViewById(R.id.barcodeView);
		// The private callback field of the inner BarcodeView is read by reflection to skip real
		// camera decoding.
		BarcodeCallback callback = ReflectionHelpers.getField(barcodeView.getBarcodeView(), "callback");
		// An EAN-13 result with no raw bytes and no points, which is all the activity's callback
		// reads from it.
		callback.barcodeResult(new BarcodeResult(new Result("4901234567894", null, null, BarcodeFormat.EAN_13), null));
		assertEquals("バーコードを読み取りました：4901234567894", ShadowToast.getTextOfLatestToast());
		// Runs the main looper's work due within the next two seconds; only after that is the
		// reader expected to be finishing.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(reader.isFinishing());
		result(report, toReader, reader);

		back(report);
		// A text item's value lands in the reports table's textValue column, not in optionValues.
		assertEquals("4901234567894", text("smartattack", "select textValue from reports where taskId = '1001' and itemId = '18'"));
		assertNotNull(findText(((ViewGroup) reopen("1001").findViewById(R.id.report_view_container)), "4901234567894"));
	}

	@Test
	public void meterPhotoIsReadByTheServer() throws Exception {
		ReportViewActivity report = openReport("1001");
		// メーター is a meter photo item of the sample data, item 13 by the final query.
		takePhoto(report, "メーター", Color.BLUE);
		// Taking the photo posts it to the meter image endpoint, and the server's reading fills
		// the item's value field.
		assertTrue(server.getRequests().contains("POST /sa/api/meterImages.json"));
		Button retry = buttonOf(report, "メーター", "メーター値再読取");
		// The value field is looked up in the same parent as the retry button, so it is that
		// item's field.
		EditText value = find((View) retry.getParent(), EditText.class);
		String read = value.getText().toString();
		// The server's reading has one decimal digit, for example 123.4.
		assertTrue(read, read.matches("[0-9]+\\.[0-9]"));

		// read again while the server cannot be reached: the error is shown, the value kept
		server.stop();
		click(retry);
		// The retry asks for confirmation before sending again.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertNotNull(findText((ViewGroup) report.findViewById(R.id.report_view_container), report.getString(R.string.status_io_exception)));
		back(report);
		// apiMeterValue still holds the first reading: a failed read leaves the stored value as it
		// was.
		assertEquals(read, text("smartattack", "select value from optionValues where taskId = '1001' and itemId = '13' and name = 'apiMeterValue'"));
	}

	@Test
	public void meterTheServerDoesNotKnowShowsItsErrorMessage() throws Exception {
		ReportViewActivity report = openReport("1001");
		// Item 19 names meter 5002, which the server's meter list lacks, so the read comes back as
		// error 263.
		takePhoto(report, "未登録メーター", Color.BLUE);
		assertNotNull(findText((ViewGroup) report.findViewById(R.id.report_view_container), report.getString(R.string.hakaruapi_error_message_263)));
		back(report);
		// The error is stored as HTTP status and the server's code joined with a dash.
		assertEquals("400-263", text("smartattack", "select value from optionValues where taskId = '1001' and itemId = '19' and name = 'hakaruApiErrorCode'"));
	}

	@Test
	public void photoAndVoiceGoToTheServerAndComeBackOnSync() throws Exception {
		ReportViewActivity report = openReport("1001");
		takePhoto(report, "写真", Color.GREEN);
		click(buttonOf(report, "音声メモ", "録音"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button control = dialog.findViewById(R.id.button_control);
		click(control);
		byte[] sound = recordSound();
		click(control);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// the required items, so that the report is ready to send
		ViewGroup items = report.findViewById(R.id.report_view_container);
		// The first text field and the first spinner in the container are filled in so that the
		// report counts as ready to send; index 1 is chosen rather than 0.
		find(items, EditText.class).setText("異常なし");
		find(items, android.widget.Spinner.class).setSelection(1);
		back(report);
		byte[] picture = blob("sapicture", "select picture from pictures where pictureId = '1001-15'");

		// Send-all runs from the task list that stayed open under the report.
		taskList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_list_send_all));
		AppTestSupport.settle();
		String sentPicture = "", sentVoice = "";
		// The server's copy of report 1001 lists items with itemId and value; photo and voice
		// values are Base64 text.
		for (com.fasterxml.jackson.databind.JsonNode item : server.getReport("1001").path("items")) {
			if (item.path("itemId").asText().equals("15")) {
				sentPicture = item.path("value").asText();
			} else if (item.path("itemId").asText().equals("9")) {
				sentVoice = item.path("value").asText();
			}
		}
		// The MIME decoder skips line breaks that may appear in the Base64 text, so the sent bytes
		// can be compared with the stored blob.
		assertArrayEquals(picture, java.util.Base64.getMimeDecoder().decode(sentPicture));
		assertArrayEquals(sound, java.util.Base64.getMimeDecoder().decode(sentVoice));

		// the task opened from a search: the newer report is taken from the server, with its images and voices
		Intent toResult = new Intent(taskList, TaskSearchResultActivity.class).putExtra("taskId", "1001");
		AppTestSupport.open(TaskSearchResultActivity.class, toResult);
		// Confirming takes the server's newer report, which fetches the photo and the voice by
		// task, item and number 1.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(server.getRequests().contains("GET /sa/api/images/1001_15_1.json"));
		assertTrue(server.getRequests().contains("GET /sa/api/voices/1001_9_1.json"));
		// After the download the blobs equal those sent, so a round trip leaves the media bytes
		// unchanged.
		assertArrayEquals(picture, blob("sapicture", "select picture from pictures where pictureId = '1001-15'"));
		assertArrayEquals(sound, blob("savoice", "select voice from voices where voiceId = '1001-9'"));
	}

	@Test
	public void galleryPickIsRotatedPreviewedEditedAndStored() throws Exception {
		ReportViewActivity report = openReport("1001");
		click(buttonOf(report, "図面", "画像選択"));
		// The first entry of the chooser dialog is the one that starts ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppTestSupport.settle();
		Intent pick = shadowOf(report).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// the gallery hands back a landscape JPEG whose EXIF says "rotate 90"
		File file = File.createTempFile("gallery", ".jpg");
		Files.write(file.toPath(), jpeg(1280, 960, Color.BLUE));
		android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
		// EXIF orientation 6, rotate 90, so the app has to turn the 1280×960 landscape picture
		// upright.
		exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// The pick result carries a file URI to the written JPEG, as a gallery would return.
		shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
		AppTestSupport.settle();

		// confirm in the preview; the picture is taken and the preview opens again, upright and editable
		Intent toConfirm = AppTestSupport.nextStarted(PreviewActivity.class);
		PreviewActivity confirm = Robolectric.buildActivity(PreviewActivity.class, toConfirm).setup().get();
		click(confirm.findViewById(R.id.buttonSave));
		result(report, toConfirm, confirm);
		assertEquals(View.VISIBLE, imageOf(report, "図面").getVisibility());
		// After the confirmation the report opens the preview a second time, this time for viewing
		// and editing.
		Intent toPreview = AppTestSupport.nextStarted(PreviewActivity.class);
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, toPreview).setup().windowFocusChanged(true).get();
		Bitmap shown = ((jp.co.cyreza.smartattack.android.report.ZoomableImageView) preview.findViewById(R.id.imageView)).getImageBitmap();
		// Stored at 640×480 and turned 90 degrees, the picture is 480 wide and 640 high.
		assertEquals(480, shown.getWidth());
		assertEquals(640, shown.getHeight());
		// The picked copy's path; after editing this file must be gone.
		String picked = toPreview.getStringExtra("picture");

		// the edit menu: a hand-drawn stroke across the picture, then Done and save
		assertTrue(shadowOf(preview).clickMenuItem(R.id.menu_edit_image));
		Intent toEdit = shadowOf(preview).getNextStartedActivityForResult().intent;
		ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, toEdit).setup().windowFocusChanged(true).get();
		click(edit.findViewById(R.id.buttonHandDraw));
		View canvas = edit.findViewById(R.id.imageView);
		// a picture point p is on the screen at p * currentScale + (curX, curY)
		float scale = ReflectionHelpers.getField(canvas, "currentScale");
		// The half-pixel offsets make the view's mapping back to the picture land inside pixel 40,
		// 440 or 500: (screen - curX) / scale = 40.5, truncated to 40.
		float left = ReflectionHelpers.<Float>getField(canvas, "curX") + 40.5f * scale;
		float right = ReflectionHelpers.<Float>getField(canvas, "curX") + 440.5f * scale;
		float row = ReflectionHelpers.<Float>getField(canvas, "curY") + 500.5f * scale;
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, row, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, right, row, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, right, row, 0));
		// The recorded stroke is read back from the edit status carried by the editor's intent.
		List<android.graphics.Point> stroke = ((ImageEditStatus) toEdit.getSerializableExtra(ImageEditActivity.KEY_EDIT_STATUS))
				.getDrawInfo().get(0).getPointList();
		// A down at x 40 and a move to x 440 on row 500 give exactly those two points.
		assertEquals(List.of(new android.graphics.Point(40, 500), new android.graphics.Point(440, 500)), stroke);
		click(edit.findViewById(R.id.buttonDone));
		// Done asks whether to save; the positive button saves and finishes the editor.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(edit.isFinishing());
		String edited = shadowOf(edit).getResultIntent().getStringExtra("picture");
		shadowOf(preview).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		AppTestSupport.settle();
		// The back key on the preview ends it and leaves the edited picture's path in its result.
		preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppTestSupport.settle();
		assertTrue(preview.isFinishing());
		result(report, toPreview, preview);

		// the edited picture is the item's: stored upright in the pictures database, and shown again
		// (Robolectric's graphics, one mode for the whole suite, keep no pixels through a rotation)
		byte[] picture = SAUtils.loadPicture(edited);
		// More than two bytes is the only content check, as Robolectric's graphics keep no pixels
		// through the rotation.
		assertTrue(picture.length > 2);
		// The copy made for the pick is removed once the edit is taken.
		assertTrue(!new File(picked).exists());
		back(report);
		byte[] stored = blob("sapicture", "select picture from pictures where pictureId = '1001-16'");
		// The stored blob is exactly the edited picture, not the picked one.
		assertArrayEquals(picture, stored);
		Bitmap upright = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(480, upright.getWidth());
		assertEquals(640, upright.getHeight());
		assertEquals(View.VISIBLE, imageOf(reopen("1001"), "図面").getVisibility());
	}

	// ------------------------------------------------------------------ steps

	private TaskListActivity taskList;

	/** From login: the calendar's update, the day's task list, then the task's report. */
	private ReportViewActivity openReport(String taskId) {
		// AppTestSupport logs in against this server and returns the calendar screen.
		return openReport(AppTestSupport.loginToCalendar(server), taskId);
	}

	private ReportViewActivity openReport(CalendarActivity calendar, String taskId) {
		// The refresh fetches the tasks from the server; settle waits for it before the task list
		// is opened.
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_refresh));
		AppTestSupport.settle();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_task_list));
		// Kept in taskList so that reopen and the send-all step can use the same list later.
		taskList = AppTestSupport.open(TaskListActivity.class, AppTestSupport.nextStarted(TaskListActivity.class));
		return reopen(taskId);
	}

	/** Taps the task in the day's task list and opens its report. */
	private ReportViewActivity reopen(String taskId) {
		// Each row is clicked in turn, and the started report intent is consumed and checked for
		// the task id; the first match is opened, and running out of rows fails the test.
		ListView list = taskList.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shadowOf(list).performItemClick(i);
			Intent intent = AppTestSupport.nextStarted(ReportViewActivity.class);
			// Null is allowed for, in case a row starts no report.
			if (intent != null && taskId.equals(intent.getStringExtra("taskId"))) {
				return AppTestSupport.open(ReportViewActivity.class, intent);
			}
		}
		throw new AssertionError("task " + taskId + " not in the list");
	}


	/** The first button with the text after the item's title on the report screen. */
	private static Button buttonOf(ReportViewActivity report, String itemName, String text) {
		// Only the container's direct children are scanned; once the title row is found, each
		// later child is searched in depth for a Button whose text matches exactly.
		ViewGroup c = (ViewGroup) report.findViewById(R.id.report_view_container);
		boolean after = false;
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			// The title is looked for only until found; from then on every child, later titles
			// included, is searched.
			if (!after && isTitle(v, itemName)) {
				after = true;
			} else if (after) {
				TextView b = findText(v, text);
				if (b instanceof Button) {
					return (Button) b;
				}
			}
		}
		throw new AssertionError(itemName + ": " + text);
	}

	private static TextView findText(View v, String text) {
		// Depth-first, with the view itself checked first; buttons match as well, since Button is
		// a TextView, and null means no match anywhere.
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView b = findText(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first; returns the first view of the class, the given view itself included, or
		// null when none is found.
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static void click(View v) {
		// settle runs the work the click posted, so dialogs and started intents exist once this
		// returns.
		v.performClick();
		AppTestSupport.settle();
	}

	private static byte[] jpeg(int width, int height, int color) {
		// A solid colour bitmap compressed at quality 90, standing for what a camera or gallery
		// would hand over.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Hands the finished screen's result back to the report, as Android does. */
	private static void result(ReportViewActivity report, Intent request, Activity finished) {
		// The finished screen's result code and data are delivered to the report under the request
		// intent it was started with.
		shadowOf(report).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		AppTestSupport.settle();
	}

	/** The back key on the report: saves (automatic save is on) and closes it. */
	private static void back(ReportViewActivity report) {
		// Only the key-down is sent; with automatic save on, that alone saves the report and
		// finishes it.
		report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestSupport.settle();
		assertTrue(report.isFinishing());
	}

	private static String text(String db, String sql) {
		return (String) single(db, sql, false);
	}

	private static byte[] blob(String db, String sql) {
		return (byte[]) single(db, sql, true);
	}

	/** The one value the query gives in the app's database. */
	private static Object single(String db, String sql, boolean blob) {
		// Opened read-only on each call and closed in finally; the query must give exactly one
		// row, and a mismatch fails with the SQL as message.
		android.database.sqlite.SQLiteDatabase d = android.database.sqlite.SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath(db).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		try (android.database.Cursor c = d.rawQuery(sql, null)) {
			assertEquals(sql, 1, c.getCount());
			c.moveToFirst();
			// Only the first column is read, as a blob or as text.
			return blob ? c.getBlob(0) : c.getString(0);
		} finally {
			d.close();
		}
	}

	/** The first image after the item's title. */
	private static ImageView imageOf(ReportViewActivity report, String itemName) {
		// Unlike buttonOf, only direct children are checked, and the first ImageView after the
		// title is returned.
		ViewGroup c = (ViewGroup) report.findViewById(R.id.report_view_container);
		boolean after = false;
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			if (!after && isTitle(v, itemName)) {
				after = true;
			} else if (after && v instanceof ImageView) {
				return (ImageView) v;
			}
		}
		throw new AssertionError(itemName);
	}

	private static boolean isTitle(View v, String itemName) {
		// A title row is a ViewGroup whose first child is a TextView with exactly the item's name.
		return v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof TextView
				&& itemName.equals(String.valueOf(((TextView) ((ViewGroup) v).getChildAt(0)).getText()));
	}

	/**
	 * Robolectric's MediaRecorder records nothing: the sound the microphone would give is written
	 * to the recorder's output file (the newest voice file of the app) while it records.
	 */
	private static byte[] recordSound() throws IOException {
		File newest = null;
		for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
			// The newest file starting with "voice" is taken, and the >= means a later-listed file
			// wins a tie of times.
			if (f.getName().startsWith("voice") && (newest == null || f.lastModified() >= newest.lastModified())) {
				newest = f;
			}
		}
		// Arbitrary known bytes; the tests compare the stored and sent voice against them byte for
		// byte.
		byte[] sound = "AAC sound".getBytes("UTF-8");
		Files.write(newest.toPath(), sound);
		return sound;
	}

	/** The text of the first text view after the item's title that starts with the label. */
	private static String textAfter(ReportViewActivity report, String itemName, String label) {
		// Scans direct children after the title and returns the first TextView whose text starts
		// with the label.
		ViewGroup c = (ViewGroup) report.findViewById(R.id.report_view_container);
		boolean after = false;
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			if (!after && isTitle(v, itemName)) {
				after = true;
			} else if (after && v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) {
				return ((TextView) v).getText().toString();
			}
		}
		throw new AssertionError(itemName + ": " + label);
	}

	/** The item's camera button, CameraActivity on Robolectric's camera, then the preview's save. */
	private static void takePhoto(ReportViewActivity report, String itemName, int color) {
		// Same flow for any camera item: the button, the camera screen, then the preview's save,
		// with each result handed back to the report.
		click(buttonOf(report, itemName, "写真撮影"));
		Intent toCamera = AppTestSupport.nextStarted(CameraActivity.class);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		// a tap before the preview is up does nothing
		camera.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(camera.isFinishing());
		// the preview surface comes up: CameraView opens android.hardware.Camera (Robolectric's)
		SurfaceView preview = find(camera.getWindow().getDecorView(), SurfaceView.class);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder has no real surface, so every registered callback is told by hand that
		// the surface exists.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		// a tap focuses and shoots; the camera hands its JPEG to the app's PictureCallback
		camera.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		((Camera.PictureCallback) find(camera.getWindow().getDecorView(), jp.co.cyreza.android.camera.SimpleCamera.class))
				.onPictureTaken(jpeg(1280, 960, color), null);
		// Handing over the JPEG finishes the camera screen at once.
		assertTrue(camera.isFinishing());
		result(report, toCamera, camera);

		// the preview to confirm, then save
		Intent toPreview = AppTestSupport.nextStarted(PreviewActivity.class);
		PreviewActivity confirm = Robolectric.buildActivity(PreviewActivity.class, toPreview).setup().get();
		click(confirm.findViewById(R.id.buttonSave));
		result(report, toPreview, confirm);
	}
}
