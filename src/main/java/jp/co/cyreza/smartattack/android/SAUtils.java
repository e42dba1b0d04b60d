/*
 * Static helpers for the rest of the app, with no instances. They parse and format task and report
 * dates and ids, and build the app's alert, confirm and progress dialogs and a few report views.
 * They scale, rotate, save and load JPEG pictures and voice clips as temporary files in the app's
 * files directory. They check free storage, and walk the reports stored in DbAdapter to test
 * readiness, required GPS data and alphanumeric input, and to fill in missing addresses by reverse
 * geocoding. Most methods are independent; the exceptions are the picture decode chain, the
 * temporary file prefixes shared by the save and remove methods, and the two volatile fields used
 * by updateAddress.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputFilter;
import android.text.SpannedString;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.cyreza.android.util.SADateFormatUtil;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.Choice;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Form;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.TaskHeader;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.db.TreeChoice;
import jp.co.cyreza.smartattack.android.db.Update;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;
import jp.co.cyreza.smartattack.android.net.api.GeocodeAsyncTask;
import jp.co.cyreza.smartattack.android.report.AbstractReport;
import jp.co.cyreza.smartattack.android.report.BlobValue;
import jp.co.cyreza.smartattack.android.report.FilterUtils;
import jp.co.cyreza.smartattack.android.report.OptionValues;
import jp.co.cyreza.smartattack.android.report.ReportCameraGps;
import jp.co.cyreza.smartattack.android.report.ReportGps;
import jp.co.cyreza.smartattack.android.report.ReportTemplate;
import jp.co.cyreza.smartattack.android.report.ReportVoiceGps;
import jp.co.cyreza.smartattack.android.report.ViewFactory;
import jp.co.cyreza.smartattack.android.report.VoiceValue;

public final class SAUtils {
	/**
	 * Index of the child report id in the comma-separated value that createReportValue builds and
	 * getChildReportId reads.
	 */
	public static final int REPORT_TEMPLATE_CHILD_REPORT_ID = 0;
	/**
	 * Index of the child ready flag in that same comma-separated value, read by getChildReady.
	 */
	public static final int REPORT_TEMPLATE_CHILD_READY = 1;

	private static final String TMP_PICTURE_PREFIX = "picture";
	private static final String TMP_PICTURE_SUFFIX = ".jpg";

	/**
	 * Matches the names File.createTempFile gives with the picture prefix and suffix, so
	 * removePictures deletes only files that the savePicture methods created.
	 */
	private static final FilenameFilter TMP_PICTURE_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(TMP_PICTURE_PREFIX)
					&& filename.endsWith(TMP_PICTURE_SUFFIX);
		}
	};

	private static final String TMP_VOICE_PREFIX = "voice";
	private static final String TMP_VOICE_SUFFIX = ".m4a";
	/**
	 * Same idea as the picture filter, for the voice files made by createTempVoiceFile and
	 * saveVoice, so removeVoices removes only those.
	 */
	private static final FilenameFilter TMP_VOICE_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(TMP_VOICE_PREFIX)
					&& filename.endsWith(TMP_VOICE_SUFFIX);
		}
	};

	/**
	 * Fixed zone used by formatDate(long) and formatServerDate, so server timestamps come out the
	 * same whatever zone the device is set to.
	 */
	private static final TimeZone SERVER_TIMEZONE = TimeZone
			.getTimeZone("Asia/Tokyo");

	/** Threshold 20MB. */
	private static final int THRESHOLD_KB = 20480;

	/** Minimum required space 5MB. */
	private static final int MIN_SIZE_KB = 5120;

	/**
	 * Written by the geocode listener in updateAddress and read by the waiting loop there. It is
	 * volatile so the loop sees the listener's write.
	 */
	private static volatile String updateAddress="";
	/**
	 * Polled by updateAddress until the geocode listener sets it; it is reset to false before each
	 * request.
	 */
	private static volatile boolean isSuccessGeocode=false;


	/**
	 * Private so the class, which has only static members, cannot be instantiated.
	 */
	private SAUtils() {

	}

	public static BigInteger getId(CharSequence id) {
		// Null or empty input gives ZERO instead of an exception. Any other text goes to the
		// BigInteger constructor, which throws NumberFormatException on non-digits.
		return (id == null || id.length() == 0) ? BigInteger.ZERO
				: new BigInteger(String.valueOf(id));
	}

	public static int getIntId(String id) {
		// intValue keeps only the low 32 bits, so ids beyond the int range wrap instead of
		// failing.
		return getId(id).intValue();
	}

	public static long parseDate(CharSequence date) {
		// Expects a 25-character RFC 3339 shape such as yyyy-MM-ddThh:mm:ss+hh:mm and inserts
		// ".000" after the 19-character date-time part before parsing. Input shorter than 19
		// characters makes insert throw.
		StringBuilder date3339 = new StringBuilder(date);
		date3339.insert(19, ".000");
		Time time = new Time();
		time.parse3339(String.valueOf(date3339));
		// toMillis(true) ignores the daylight-saving flag when computing the epoch value.
		return time.toMillis(true);
	}

	public static Time parseDateToTimeWithSystemTimezone(CharSequence date) {
		Time time = new Time();
		time.parse3339(date.toString());
		// switchTimezone keeps the same instant and converts the wall-clock fields to the device
		// zone, unlike parseDateToTimeIgnoreTimezone, which keeps the wall clock and drops the
		// offset.
		time.switchTimezone(TimeZone.getDefault().getID());
		return time;
	}

	public static Time parseDateToTimeIgnoreTimezone(CharSequence date) {
		StringBuilder date3339 = new StringBuilder(date);
		// Cutting at 19 keeps only yyyy-MM-ddThh:mm:ss, so any fraction and offset are discarded
		// and the clock reading is taken as device-local time.
		if (date3339.length() >= 19) {
			date3339.delete(19, date3339.length());
		}
		Time time = new Time();
		time.parse3339(String.valueOf(date3339));
		time.timezone = TimeZone.getDefault().getID();
		return time;
	}

	public static Time parseDateToTime(CharSequence date) {
		StringBuilder date3339 = new StringBuilder(date);
		// Only the exact 25-character offset form gets ".000"; other lengths are parsed as given.
		if (date3339.length() == 25) {
			date3339.insert(19, ".000");
		}
		Time time = new Time();
		time.parse3339(String.valueOf(date3339));
		return time;
	}

	public static String parseDateString(CharSequence date) {
		StringBuilder str = new StringBuilder(date);
		// Longer than 25 means a fraction is present. Deleting positions 19 to 23 drops four
		// characters such as ".000", so a 29-character value returns to the 25-character form.
		if (str.length() > 25) {
			str.delete(19, 23);
		}
		return str.toString();
	}

	public static long parseToMillis(String date) {
		// Null or empty gives 0 so callers can treat a missing date as the epoch.
		if (date == null || date.length() <= 0)
			return 0;
		Time time = new Time();
		time.parse3339(date);
		return time.toMillis(true);
	}

	public static long parseLong(String val) {
		// Null or empty gives 0; other non-numeric text throws NumberFormatException.
		return (val == null || val.length() == 0) ? 0L : Long.parseLong(val);
	}

	public static double parseDouble(String val) {
		// Same rule as parseLong: null or empty gives 0.0, other bad text throws.
		return (val == null || val.length() == 0) ? 0.0
				: Double.parseDouble(val);
	}

	public static Task.Status getStatus(long status) {
		// Several codes map to the same status (31 and 51 give BACK, 70 and 71 give END), and
		// every unlisted code, including 0, falls through to NEW.
		switch ((int) status) {
		case 31:
			return Task.Status.BACK;
		case 32:
			return Task.Status.NEW_TASK_REGISTERED;
		case 40:
			return Task.Status.MIDDLE;
		case 50:
			return Task.Status.DONE;
		case 51:
			return Task.Status.BACK;
		case 70:
			return Task.Status.END;
		case 71:
			return Task.Status.END;
		default:
			return Task.Status.NEW;
		}
	}

	public static String formatCalendarTitle(Context context, Time time) {
		// The SHORT_FORMAT pattern chosen in the app's settings is formatted in the locale that
		// SADateFormatUtil reports for date formats.
		String appPattern = SADateFormatUtil.stringDateFormat(context,
				SADateFormatUtil.DateFormatPattern.SHORT_FORMAT);

		SimpleDateFormat sdf = new SimpleDateFormat(appPattern, SADateFormatUtil.getCurrentDateFormatLocale(context));
		return sdf.format(time.toMillis(true));
	}

	public static String formatListTitle(Context context, String date) {
		String appPattern = SADateFormatUtil.stringDateFormat(context,
				SADateFormatUtil.DateFormatPattern.MIDDLE_FORMAT);

		// An empty pattern means no app format is set, so the slash date is returned unchanged.
		if (appPattern.length() != 0) {
			// Expects year/month/day. The month is made 0-based for Calendar, so "yyyy/03/dd" sets
			// month index 2. The hour and minute stay those of now, which the date-only pattern
			// does not show.
			String dates[] = date.split("/");

			Calendar calendar = Calendar.getInstance();
			calendar.set(Integer.parseInt(dates[0]),
					Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));
			SimpleDateFormat sdf = new SimpleDateFormat(appPattern, SADateFormatUtil.getCurrentDateFormatLocale(context));
			return sdf.format(calendar.getTime());
		}

		return date;
	}

	public static CharSequence formatExecDate(Context context, int year,
			int month, int dayOfMonth) {
		// GregorianCalendar takes a 0-based month, so callers pass month as DatePicker reports it.
		return formatExecDate(context, new GregorianCalendar(year, month,
				dayOfMonth));
	}

	public static CharSequence formatExecDate(Context context, Calendar cal) {
		String appPattern = SADateFormatUtil.stringDateFormat(context,
				SADateFormatUtil.DateFormatPattern.FULL_FORMAT);
		SimpleDateFormat sdf = new SimpleDateFormat(appPattern, SADateFormatUtil.getCurrentDateFormatLocale(context));
		return sdf.format(cal.getTime());
	}

	public static CharSequence formatExecTime(Context context, int hourOfDay,
			int minOfHour) {
		// Only hour and minute are set; date and seconds stay those of the current moment.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minOfHour);
		return formatExecTime(context, cal);
	}

	public static CharSequence formatExecTime(Context context, Calendar cal) {
		// The pattern comes from the format_time_task string resource, so the display can change
		// without code changes.
		return DateFormat.format(context.getText(R.string.format_time_task),
				cal);
	}

	public static String formatDate(long time) {
		// The calendar is set to SERVER_TIMEZONE so the printed wall clock and zone are those of
		// that fixed zone, not the device's.
		Calendar cal = Calendar.getInstance(SERVER_TIMEZONE);
		cal.setTimeInMillis(time);
		// Keeps the first 22 characters, which are the 19-character date-time and the first three
		// characters of the zone text, then appends ":00".
		return DateFormat.format("yyyy-MM-ddTkk:mm:ssz", cal).toString()
				.substring(0, 22)
				+ ":00";
	}

	public static String formatDate(Time date) {
		Time now = new Time();
		// For a past date the date's own offset is replaced: the 6-character offset at positions
		// 23 to 29 of the current time's format3339 text (19 characters of date-time, ".000", then
		// the offset) is appended after the first 19 characters of the date.
		if (date.before(now)) {
			now.setToNow();
			String tz = now.format3339(false).substring(23, 29);
			StringBuilder date3339 = new StringBuilder(date.format3339(false));
			return date3339.delete(19, 29).append(tz).toString();
		}
		// For now or a future date the date's own offset is kept and only the ".000" fraction at
		// 19 to 23 is removed.
		return new StringBuilder(date.format3339(false)).delete(19, 23)
				.toString();
	}

	public static void setDate(Calendar calendar, String date) {
		// Null or empty leaves the calendar untouched, so callers can apply optional dates
		// unconditionally.
		if (date == null || date.length() == 0) {
			return;
		}
		// Same year/month/day layout as formatListTitle. Only the three date fields change, and
		// the time of day is kept.
		String dates[] = date.split("/");
		calendar.set(Calendar.YEAR, Integer.parseInt(dates[0]));
		calendar.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
		calendar.set(Calendar.DATE, Integer.parseInt(dates[2]));
	}

	public static void setTime(Calendar calendar, String time) {
		// Null or empty is a no-op. Otherwise "H:mm" sets hour and minute and leaves seconds
		// alone.
		if (time == null || time.length() == 0) {
			return;
		}
		String times[] = time.split(":");
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
	}

	public static CharSequence generateTaskName(String templateName,
			String caseName, long time, int limit) {
		// Builds templateName_yyyy/MM/dd k:mm, then _caseName when a case name is given, then cuts
		// to limit characters. The cut can remove the date part when the template name alone is
		// near the limit.
		StringBuilder buff = new StringBuilder(templateName);
		buff.append("_");
		buff.append(DateFormat.format("yyyy/MM/dd k:mm", time));
		if (caseName != null && caseName.length() != 0) {
			buff.append("_");
			buff.append(caseName);
		}
		if (buff.length() > limit) {
			buff.delete(limit, buff.length());
		}
		return buff;
	}

	public static CharSequence getDeadline(int offset) {
		// Moving to day 1 before adding months avoids day overflow. Offset 1 on the 31st lands on
		// the first of next month instead of spilling past a shorter month; offset 0 gives the
		// first of the current month.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, offset);
		return DateFormat.format("yyyy/MM/dd", calendar);
	}

	/**
	 * Fallback Type for item codes that ReportItem.KnownType does not recognize. It keeps the raw
	 * code, reports isKnown false and isInformation true, and turns off blob, voice, GPS and
	 * template handling, so such items take no special input or storage path.
	 */
	private static final class UnknownType implements ReportItem.Type {
		private final String mValue;

		private UnknownType(String value) {
			mValue = value;
		}

		@Override
		public String getValue() {
			return mValue;
		}

		@Override
		public boolean isKnown() {
			return false;
		}

		@Override
		public boolean isTemplate() {
			return false;
		}

		@Override
		public boolean isInformation() {
			return true;
		}

		@Override
		public boolean saveAsBlob() {
			return false;
		}

		@Override
		public boolean saveAsVoice() {
			return false;
		}

		@Override
		public boolean useGps() {
			return false;
		}

		@Override
		public char getItemType() {
			return 0;
		}

		@Override
		public char getInputLimitation() {
			return 0;
		}

		@Override
		public char getInitialInputMode() {
			return 0;
		}

		@Override
		public Boolean isWriteExternalCooperationXML() {
			return false;
		}

		@Override
		public Boolean canReplaceItemNameToExternalCooperationURLScheme() {
			return false;
		}
	}

	public static void showAlert(Activity activity, int title,
			StatusCode status) {
		// OK statuses show nothing, so callers can pass every result without checking first.
		if (!status.isOK()) {
			createAlert(activity, title, status).show();
		}
	}

	public static AlertDialog createAlert(final Activity activity, int title,
			StatusCode status) {
		DialogInterface.OnDismissListener listener = null;
		// An UNAUTHORIZED status logs the user out once the dialog is dismissed, except on the
		// login screen itself.
		if (status == HttpStatusCode.UNAUTHORIZED
				&& !(activity instanceof LoginActivity)) {
			listener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Client.logout(activity);
				}
			};
		}
		return Utils.createDialog(activity, title,
				activity.getText(status.getId()), listener);
	}

	// TODO ContextをActivityにする
	public static void showAlert(Context context, int title, StatusCode status,
			DialogInterface.OnDismissListener listener) {
		// Same as the Activity version but without the logout on UNAUTHORIZED, and the caller
		// supplies the dismiss listener.
		if (!status.isOK()) {
			Utils.showAlert(context, title, context.getText(status.getId()),
					listener);
		}
	}

	public static void showAlert(Context context, int title, StatusCode status,
			int messageId, DialogInterface.OnDismissListener listener) {
		if (!status.isOK()) {
			CharSequence statusText = context.getText(status.getId());
			// Message layout is the caller's text, a blank line, the detail label, then the status
			// text.
			CharSequence text = new StringBuilder()
					.append(context.getText(messageId)).append("\n\n")
					.append(context.getText(R.string.msg_error_detail))
					.append(statusText);
			Utils.showAlert(context, title, text, listener);
		}
	}

	public static void showConfirmDelete(Context context, int title,
			DialogInterface.OnClickListener listener) {
		createDeleteDialog(context, title, listener).show();
	}

	public static void showConfirmDelete(Context context, int title,
			int messageId, DialogInterface.OnClickListener listener) {
		createDeleteDialog(context, title, listener).setMessage(messageId)
				.show();
	}

	public static void showConfirmDelete(Context context, int title,
			CharSequence message, DialogInterface.OnClickListener listener) {
		createDeleteDialog(context, title, listener).setMessage(message).show();
	}

	/**
	 * Shared builder for the three delete confirmations. Positive runs the caller's listener;
	 * negative only cancels the dialog.
	 */
	private static AlertDialog.Builder createDeleteDialog(Context context,
			int title, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setPositiveButton(R.string.confirm_delete_ok, listener)
				.setNegativeButton(R.string.confirm_delete_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
	}

	public static void showUserChangeConfirmDelete(Context context, int title, String message,
			DialogInterface.OnClickListener listener) {
		createUserChangeConfirmDeleteDialog(context, title, listener).setMessage(message).show();
	}

	public static void showUserChangeReconfirmDelete(Context context, int title, int message,
													 DialogInterface.OnClickListener listener) {
		createUserChangeReconfirmDeleteDialog(context, title, listener).setMessage(message).show();
	}

	private static AlertDialog.Builder createUserChangeConfirmDeleteDialog(Context context, int title,
																				  DialogInterface.OnClickListener listener) {
		// Same layout as the delete dialog but with yes/no labels.
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setPositiveButton(R.string.confirm_show_yes, listener)
				.setNegativeButton(R.string.confirm_show_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}

	private static AlertDialog.Builder createUserChangeReconfirmDeleteDialog(Context context, int title,
                                                                                    DialogInterface.OnClickListener listener) {
		// The buttons are swapped compared with createUserChangeConfirmDeleteDialog: the positive
		// button shows "no" and only cancels, while the negative button shows "yes" and runs the
		// listener. This re-confirmation is therefore accepted through the negative button.
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setPositiveButton(R.string.confirm_show_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.confirm_show_yes, listener);
	}

	public static void showSaveDialog(Context context, int title,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener saveLaterListener) {
		// Three outcomes: positive saves through okListener, neutral goes to saveLaterListener,
		// and negative cancels with no callback.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setPositiveButton(R.string.confirm_save_ok, okListener)
				.setNeutralButton(R.string.confirm_save_no, saveLaterListener)
				.setNegativeButton(R.string.confirm_save_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	public static void showConfirmEmptyGps(Context context,
			DialogInterface.OnClickListener okListener) {
		// The positive button continues through okListener; the negative one only dismisses.
		new AlertDialog.Builder(context)
				.setTitle(R.string.confirm_empty_gps)
				.setPositiveButton(R.string.confirm_empty_gps_yes, okListener)
				.setNegativeButton(R.string.confirm_empty_gps_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	public static void showUpdateDialog(Context context, int title,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener saveLaterListener) {
		// Yes and no buttons only, so back or outside touch dismisses without either listener
		// running.
		new AlertDialog.Builder(context).setTitle(title)
				.setPositiveButton(R.string.confirm_yes, okListener)
				.setNeutralButton(R.string.confirm_no, saveLaterListener)
				.show();
	}

	public static void showUserDeviceRlationDialog(Context context, int title,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener saveLaterListener) {
		// Same two-button layout as showUpdateDialog, with a fixed device-authentication message.
		new AlertDialog.Builder(context).setTitle(title).setMessage(context.getString(R.string.dialog_msg_device_authentication))
				.setPositiveButton(R.string.confirm_yes, okListener)
				.setNeutralButton(R.string.confirm_no, saveLaterListener)
				.show();
	}

	public static void showOnlyCloseButtonDialog(Context context, int title, int message) {
		// Single close button that only cancels the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.button_item_name_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
	}

	public static AlertDialog.Builder createDialog(Context context, int title,
			CharSequence message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(
				message);
	}

	public static AlertDialog.Builder createDialog(Context context, String title,
	CharSequence message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(
				message);
	}

	public static AlertDialog createPlaceDialog(Context context,
			String placeName, String address) {
		AlertDialog dialog = createDialog(context,
				R.string.dialog_title_place_details,
				new StringBuilder().append(placeName).append("\n\n").append(address))
				.create();
		// Lets a tap outside the dialog close it, since it only shows information.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public static void showTaskOutOfPeriodAlert(Context context,
			DialogInterface.OnDismissListener listener) {
		Utils.showAlert(context, R.string.dialog_title_confirm,
				new StringBuilder().append(context
						.getText(R.string.dialog_out_of_storage_period)),
				listener);
	}

	public static byte[] createThumbnail(byte[] image) {
		// Null or empty input gives BlobValue.EMPTY, but data that cannot be decoded gives null,
		// so callers see two different results for "no thumbnail".
		if (image == null || image.length == 0) {
			return BlobValue.EMPTY;
		}
		// Target box of 255 by 207 pixels; loadScaledBitmap swaps the two for portrait images, and
		// the result is encoded as JPEG at quality 60.
		final int width = 255;
		final int height = 207;
		Bitmap bitmap = loadScaledBitmap(image, width, height);
		if (bitmap == null) {
			// TODO Blob に対して、空byte[] をセットするか、nullを入れるか、ここはbyte[]であるべき
			return null; // 画像として認識されない
		}
		byte[] data = encodeBitmap(bitmap, 60);
		// The bitmap is recycled once its JPEG bytes are encoded, releasing its pixel memory at
		// once.
		bitmap.recycle();
		return data;
	}

	public static Bitmap rotate(Bitmap bitmap, float angle) {
		// Creates a new bitmap rotated by angle degrees; the source is left intact, so callers
		// recycle both.
		Matrix matrix = new Matrix();
		matrix.setRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, false);
	}

	public static Bitmap loadScaledPicture(byte[] data, int width, int height) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The whole image is decoded at full resolution; options is passed only to read outWidth
		// and outHeight afterwards.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				options);
		Matrix matrix = new Matrix();

		float scaleWidth = (float) width / (float) options.outWidth;
		float scaleHeight = (float) height / (float) options.outHeight;

		// Using the smaller ratio keeps the aspect ratio and fits both sides. A 2000x1000 image
		// into 500x500 gives ratios 0.25 and 0.5, so 0.25 is used and the result is 500x250.
		if (scaleWidth  > scaleHeight) {
			matrix.postScale(scaleHeight, scaleHeight);
		}else {
			matrix.postScale(scaleWidth, scaleWidth);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, options.outWidth,
				options.outHeight, matrix, true);
	}

	public static Bitmap loadScaledBitmap(byte[] data, int width, int height) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass decodes only the header to learn the size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// For portrait images the target box is turned too, so a 207 by 255 picture is fitted to a
		// 207 by 255 box instead of being shrunk to fit 255 by 207.
		if (options.outWidth < options.outHeight) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		// Initial sample size from integer division. A 1000x800 image into 255x207 gives
		// 1000/256+1 = 4 and 800/208+1 = 4, so 4; a 510x414 image gives 2 and decodes to 255x207.
		int scale = Math.max(options.outWidth / (width + 1) + 1, options.outHeight
				/ (height + 1) + 1);
		Bitmap bitmap = loadScaledBitmap(data, width, height, scale);
		// If the result is still too big, it decodes once more at the initial size plus one,
		// without the repair step or the size loop of the private overload.
		if (bitmap != null && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
			bitmap.recycle();
			bitmap = loadScaledBitmap(data, scale + 1);
		}
		return bitmap;
	}

	private static Bitmap loadScaledBitmap(byte[] data, int width, int height,
			int scale) {
		// Decodes at the given sample size. When decoding gives null, the data gets the trailer
		// from repairImage and is decoded again.
		Bitmap bitmap = loadScaledBitmap(data, scale);
		if (bitmap == null) {
			data = repairImage(data);
			bitmap = loadScaledBitmap(data, scale);
		}

		// raise the sample size until the bitmap fits (up to 32)
		if (bitmap != null) {
			// BitmapFactory rounds inSampleSize down to a power of two, so larger values are tried
			// one by one until the bitmap fits or 32 is passed. The pre-increment means the first
			// retry is already scale+1.
			while (++scale < 33	&& (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
				bitmap.recycle();
				bitmap = loadScaledBitmap(data, scale);
			}
		}

		return bitmap;
	}

	private static Bitmap loadScaledBitmap(byte[] data, int scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Subsampling is done by the decoder, so only the reduced bitmap is allocated.
		options.inSampleSize = scale;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static byte[] repairImage(byte[] src) {
		byte[] dest = src;
		int size = src.length;
		// Appends the two bytes 0xff 0xd9 when the data does not already end with them; arrays of
		// one byte or fewer always get them. When the data already ends with them, the same array
		// is returned with no copy.
		if (size <= 1
				|| src[size - 2] != (byte) 0xff
				|| src[size - 1] != (byte) 0xd9) {
			dest = new byte[size + 2];
			System.arraycopy(src, 0, dest, 0, size);
			dest[size] = (byte) 0xff;
			dest[size + 1] = (byte) 0xd9;
		}
		return dest;
	}

	public static byte[] resize(byte[] data, int angle, int maxWidth,
			int maxHeight) {
		if (data == null || data.length == 0) {
			return data;
		}
		// The limits are widened by 2 percent, so a 1000x800 limit becomes 1020x816, before
		// scaling. A decoded size just over the limit therefore does not force one more halving.
		int w = maxWidth * 102 / 100;
		int h = maxHeight * 102 / 100;
		Bitmap srcBitmap = loadScaledBitmap(data, w, h);
		// Null is returned for undecodable data, while null or empty input is returned as given.
		if (srcBitmap == null) {
			return null; // 画像として認識されない
		}
		// Rotation runs after scaling, so it works on the smaller bitmap; both bitmaps are
		// recycled once the JPEG bytes exist.
		Bitmap dstBitmap = rotate(srcBitmap, angle);
		byte[] buff = encodeBitmap(dstBitmap);
		dstBitmap.recycle();
		srcBitmap.recycle();
		return buff;
	}

	public static byte[] encodeBitmap(Bitmap bitmap) {
		// Default JPEG quality 80 for saved pictures; thumbnails use 60.
		return encodeBitmap(bitmap, 80);
	}

	private static byte[] encodeBitmap(Bitmap bitmap, int quality) {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		// compress writes into the in-memory stream, so no file or flush is involved.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buff);
		return buff.toByteArray();
	}

	/**
	 * Reads the content URI fully in 16 KB chunks, then scales and rotates the bytes with resize
	 * and stores them through savePicture(Context, byte[]). Undecodable data makes resize return
	 * null, which the byte overload turns into "", not null.
	 */
	@SuppressWarnings("resource")
	public static String savePicture(Context context, Uri uri, int angle,
			int maxWidth, int maxHeight) {
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			out = new ByteArrayOutputStream();
			final int size = 16 * 1024;
			byte b[] = new byte[size];
			int n;
			while ((n = in.read(b, 0, size)) != -1) {
				out.write(b, 0, n);
			}
			out.flush();
			byte[] image = out.toByteArray();
			return savePicture(context, resize(image, angle, maxWidth,
					maxHeight));
		} catch (IOException e) {
			Log.w("SA savePicture: " + uri.toString(), e);
			return null;
		} finally {
			// Each stream is closed in its own try, so a failure closing the input does not skip
			// closing the output.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w("SA savePicture: " + uri.toString(), e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w("SA savePicture: " + uri.toString(), e);
				}
			}
		}
	}

	// return "" when there is nothing to save, null when saving failed.
	public static String savePicture(Context context, byte[] image) {
		String path = "";
		if (image == null || image.length == 0) {
			return path;
		}
		File file = null;
		try {
			// The temporary name starts with the picture prefix and ends with the picture suffix
			// in the files directory, so removePictures can later find it.
			file = File.createTempFile(TMP_PICTURE_PREFIX, TMP_PICTURE_SUFFIX,
					context.getFilesDir());
			FileOutputStream fos = new FileOutputStream(file);
			// The path is returned from inside try, but the finally still flushes and closes the
			// stream before the caller gets it.
			try {
				fos.write(image);
				return file.getAbsolutePath();
			} finally {
				try {
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			// On any IOException a partly written file is deleted so no truncated picture stays
			// behind, and null tells the caller that saving failed.
			if (file != null) {
				path = file.getAbsolutePath();
				file.delete();
			}
			Log.w("SA savePicture: " + path, e);
			return null;
		}
	}

	// return "" when there is nothing to save, null when saving failed.
	public static String savePicture(Context context, Bitmap bitmap) {
		String path = "";
		if (bitmap == null) {
			return path;
		}
		File file = null;
		try {
			file = File.createTempFile(TMP_PICTURE_PREFIX, TMP_PICTURE_SUFFIX,
					context.getFilesDir());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// The bitmap is encoded straight into the file as JPEG at quality 80, with no
				// scaling or rotation.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				return file.getAbsolutePath();
			} finally {
				try {
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			if (file != null) {
				path = file.getAbsolutePath();
				file.delete();
			}
			Log.w("SA savePicture: " + path, e);
			return null;
		}
	}

	public static byte[] loadPicture(String path) {
		// Null or empty path means no picture and gives BlobValue.EMPTY instead of an error.
		if (path == null || path.length() == 0) {
			return BlobValue.EMPTY;
		}
		try {
			final FileInputStream in = new FileInputStream(path);
			try {
				byte[] buff = new byte[1024];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int bytesRead;
				while ((bytesRead = in.read(buff)) != -1) {
					out.write(buff, 0, bytesRead);
				}
				byte[] data = out.toByteArray();
				// The same trailer repair as in decoding is applied, so the bytes handed on end
				// with 0xff 0xd9.
				data = repairImage(data);
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read failure also returns BlobValue.EMPTY, so callers cannot tell a missing file
			// from an empty path.
			Log.w("SA loadPicture: " + path, e);
			return BlobValue.EMPTY;
		}
	}

	public static void setPictureExif(String filePath, String attribute,
			String value) {
		try {
			// saveAttributes rewrites the file on disk; an IOException is only logged, so callers
			// are not told whether the tag was stored.
			ExifInterface exif = new ExifInterface(filePath);
			exif.setAttribute(attribute, value);
			exif.saveAttributes();
		} catch (IOException e) {
			Log.w("SA setPictureExif: " + filePath, e);
		}
	}

	public static String getPictureExif(String filePath, String attribute) {
		String value = "";
		try {
			ExifInterface exif = new ExifInterface(filePath);
			// getAttribute returns null when the tag is absent, so the "" default is kept only
			// when reading fails.
			value = exif.getAttribute(attribute);
		} catch (IOException e) {
			Log.w("SA getPictureExif: " + filePath, e);
		}
		return value;
	}

	public static int getPictureRotate(Context context, Uri uri) {
		InputStream in = null;
		int angle = 0;

		try {
			in = context.getContentResolver().openInputStream(uri);
			// With no EXIF IFD0 directory the image counts as unrotated.
			Directory directory = JpegMetadataReader.readMetadata(in)
					.getDirectory(ExifIFD0Directory.class);
			if (directory == null) {
				return 0;
			}
			int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

			// Orientation values 6, 3 and 8 map to 90, 180 and 270 degrees; any other value,
			// including 1, leaves 0.
			switch (orientation) {
			case 6:
				angle = 90;
				break;
			case 3:
				angle = 180;
				break;
			case 8:
				angle = 270;
				break;
			}
		} catch(JpegProcessingException e) {
			Log.w("SA getPictureExif: " + uri.toString(), e);
			return 0;
		} catch (MetadataException e) {
			Log.w("SA getPictureExif: " + uri.toString(), e);
			return 0;
		} catch (NullPointerException e) {
			Log.w("SA getPictureExif: " + uri.toString(), e);
			return 0;
		} catch (FileNotFoundException e) {
			Log.w("SA getPictureExif: " + uri.toString(), e);
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w("SA getPictureExif: " + uri.toString(), e);
				}
			}
		}

		return angle;
	}

	public static void removePicture(String path) {
		// Null or empty path is ignored, since an empty path means no picture was stored.
		if (path == null || path.length() == 0) {
			return;
		}
		File target = new File(path);
		target.delete();
	}

	public static void removePictures(Context context) {
		// Deletes every picture temporary file in the files directory, whether or not a report
		// still points to it.
		File[] targets = context.getFilesDir().listFiles(TMP_PICTURE_FILTER);
		for (File target : targets) {
			target.delete();
		}
	}

	/**
	 * Creates an empty voice temp file for a recorder to write into; null signals that the file
	 * could not be created.
	 */
	public static String createTempVoiceFile(Context context) {
		File tmp = null;
		try {
			tmp = File.createTempFile(TMP_VOICE_PREFIX, TMP_VOICE_SUFFIX,
					context.getFilesDir());
		} catch (IOException e) {
			return null;
		}
		return tmp.getAbsolutePath();
	}

	public static byte[] loadVoice(String path) {
		// Unlike loadPicture, the bytes are returned as read, with no trailer repair.
		if (path == null || path.length() == 0) {
			return VoiceValue.EMPTY;
		}
		try {
			final FileInputStream in = new FileInputStream(path);
			try {
				byte[] buff = new byte[1024];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int bytesRead;
				while ((bytesRead = in.read(buff)) != -1) {
					out.write(buff, 0, bytesRead);
				}
				byte[] data = out.toByteArray();
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w("SA loadVoice: " + path, e);
			return VoiceValue.EMPTY;
		}
	}

	// return "" when there is nothing to save, null when saving failed.
	public static String saveVoice(Context context, byte[] voices) {
		String path = "";
		// Null or empty data gives "" (nothing to save), a write failure gives null, and success
		// gives the temp file path.
		if (voices == null || voices.length == 0) {
			return path;
		}
		File file = null;
		try {
			file = File.createTempFile(TMP_VOICE_PREFIX, TMP_VOICE_SUFFIX,
					context.getFilesDir());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(voices);
				return file.getAbsolutePath();
			} finally {
				try {
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			if (file != null) {
				path = file.getAbsolutePath();
				file.delete();
			}
			Log.w("SA saveVoice: " + path, e);
			return null;
		}
	}

	public static void removeVoice(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		File target = new File(path);
		target.delete();
	}

	public static void removeVoices(Context context) {
		// Same sweep as removePictures, using the voice prefix and suffix.
		File[] targets = context.getFilesDir().listFiles(TMP_VOICE_FILTER);
		for (File target : targets) {
			target.delete();
		}
	}

	public static String formatUpdateDate(Context context, Update update) {
		// A missing update or a zero timestamp gives "" so the label can be hidden.
		if (update == null || update.getUpdateDate() == 0L) {
			return "";
		}
		String appPattern = SADateFormatUtil.stringDateFormat(context,
				SADateFormatUtil.DateFormatPattern.MIDDLE_FORMAT);

		// The app's MIDDLE_FORMAT date pattern is followed by a 24-hour kk:mm:ss time.
		SimpleDateFormat updateDateFormat = new SimpleDateFormat(appPattern + " kk:mm:ss", SADateFormatUtil.getCurrentDateFormatLocale(context));
		return context.getString(R.string.last_updated)
				+ ": "
				+ updateDateFormat.format(update.getUpdateDate());
	}

	public static void fillTaskList(final ListActivity activity, DbAdapter db,
			Cursor c) {
		// Column names and view ids are paired by position, so the two arrays must keep the same
		// order and length.
		String from[] = new String[] { Task.Column.KEY_TASK_ID.getName(),
				Task.Column.KEY_EXECUTION_TIME.getName(),
				Task.Column.KEY_TASK_NAME.getName(),
				Task.Column.KEY_STATUS.getName(),
				Task.Column.KEY_TASK_COMMENT.getName() };
		int to[] = new int[] { R.id.task_item_button, R.id.task_item_time,
				R.id.task_item_title, R.id.task_item_status,
				R.id.task_item_task_comment};

		Bundle extras = activity.getIntent().getExtras();
		String selectedTaskId;
		if (extras != null) {
			// The task id passed in the intent, if any, is handed to the adapter to mark that row;
			// "" matches no task.
			selectedTaskId = extras.getString(Task.Column.KEY_TASK_ID.getName());
		} else {
			selectedTaskId = "";
		}

		SimpleCursorAdapter taskListCursorAdapter = new TaskListActivity.TaskCursorAdapter(
				activity, R.layout.task_item, c, from, to, selectedTaskId);

		taskListCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// The column indexes are compared with each enum ordinal plus one, so the cursor's
				// columns must follow the Task.Column order shifted by one position. Returning
				// true means the view was bound here; false lets SimpleCursorAdapter bind it by
				// default.
				if (columnIndex == Task.Column.KEY_TASK_ID.ordinal() + 1) {
					// The Task is built now while the cursor is on this row, so the click handler
					// keeps the right id after the cursor moves on.
					final Task task = Task.retrieve(cursor);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, MapViewActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra(Task.Column.KEY_TASK_ID.getName(), task.getTaskId());
							activity.startActivity(intent);
						}
					});
				} else if (columnIndex == Task.Column.KEY_EXECUTION_TIME.ordinal() + 1) {
					final TextView textView = (TextView) view;
					final Task task = Task.retrieve(cursor);
					textView.setText(task.getTime());
				} else if (columnIndex == Task.Column.KEY_TASK_NAME.ordinal() + 1) {
					final TextView textView = (TextView) view;
					final Task task = Task.retrieve(cursor);
					textView.setText(task.getTaskName());
				} else if (columnIndex == Task.Column.KEY_STATUS.ordinal() + 1) {
					final TextView textView = (TextView) view;
					final Task task = Task.retrieve(cursor);
					// The status is shown through its string resource id, not the stored code.
					textView.setText(activity.getString(task.getStatus().getId()));
				} else if (columnIndex == Task.Column.KEY_TASK_COMMENT.ordinal() + 1) {
					// The comment column shows a dialog on click instead of binding text here.
					final Task task = Task.retrieve(cursor);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createDialog(activity, R.string.dialog_title_task_comment, task.getTaskComment()).create().show();
						}
					});
				} else {
					return false;
				}
				return true;
			}
		});
		activity.setListAdapter(taskListCursorAdapter);
	}

	public static long getAvailableBytes() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The result is in kilobytes despite the name: free blocks times block size, divided by
		// 1024. For example 1000 free blocks of 4096 bytes give 4000.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024L;
	}

	/**
	 * 残り領域の閾値よりも少ないかどうかの判定メソッド
	 *
	 * @param context
	 * @return 残り領域 < 閾値 のときのみTRUE
	 */
	public static boolean hasSmallSpace(Context context) {
		// The free-space check applies only when the local database is in use; otherwise the
		// result is always false.
		return Settings.usingLocalDb(context)
				&& getAvailableBytes() < THRESHOLD_KB;
	}

	/**
	 * 新規タスク開始時に、テンプレートのサイズを差し引いても最低限(5MB)の空き領域が残るかどうか判定メソッド。足りない間は古いタスクを削除する操作も行う
	 *
	 * @param task
	 * @param prev
	 * @param db
	 * @param context
	 * @return true:空き領域が足りる　false:古いタスクを削除しても足りない
	 */
	public static boolean hasEnoughSpace(TaskHeader task, Form prev, DbAdapter db, Context context) {
		boolean result = true;
		// Only a new task (no report yet) with the local database is checked; otherwise the result
		// is true.
		if (!task.hasReport() && Settings.usingLocalDb(context)) {
			// check local storage when started new task.
			// TODO move to background (AsyncTask)
			final String date = task.getDateSlash();
			final Template template;
			// The template comes from the previous form when one is given, or else from the task
			// itself.
			if (prev != null) {
				template = db.fetchTemplate(prev.getTemplateId(), prev.getTemplateVersion());
			} else {
				template = db.fetchTemplate(task.getTemplateId(), task.getTemplateVersion());
			}
			// Without a stored template there is no size to reserve, so space counts as enough.
			if (template == null) {
				return true;
			}
			final int size = (int) (template.getSize() / 1024L);
			// Old tasks are deleted one call at a time until free space minus the template size
			// reaches 5120 KB. With 8000 KB free and a 4096 KB template, 3904 is below 5120, so
			// deletion goes on. When nothing more can be deleted the result is false.
			while (getAvailableBytes() - size < MIN_SIZE_KB) {
				if (!db.deleteOldTask(date)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	// return true if some GPS items had empty value.
	public static boolean hasEmptyGps(Context context, DbAdapter db,
			String formId) throws IOException {
		boolean emptyGps = false;
		List<AbstractReport> reports = fetchReportList(context, db, formId);
		for (AbstractReport report : reports) {
			// Once an empty GPS item is found, later reports are not checked, but each report is
			// still released.
			if (!emptyGps && report.getType().useGps()) {
				Map<String, String> values = report.getOption().getValues();
				// A GPS report with no option values at all is not counted as empty; only values
				// that exist but lack a latitude count.
				if (!values.isEmpty()
						&& !values
								.containsKey(OptionValues.Key.LATITUDE.getKey())) {
					emptyGps = true;
				}
			}
			// Each AbstractReport from fetchReportList is released after use.
			report.release();
		}
		return emptyGps;
	}

	// 送信時にチェックを行う　半角英数字以外のタイプに対して
	public static List<String> hasCheckAlphameric(Context context, DbAdapter db, String formId) throws IOException {	
		List<AbstractReport> reports = fetchReportList(context, db, formId);
		List<String> itemNameList = new ArrayList<String>();
		// An empty destination span with start and end 0 makes the filter judge the whole value as
		// new input.
		SpannedString dstart = new SpannedString("");
		//EditTextに設定されたフィルター
		InputFilter filter = FilterUtils.FILTER_ALPHANUMERIC;
		Cursor tmpCur = null;
		Form tmpForm;

		//ReportIDからFormを取得するためのMap
		Map<String ,Form> reportFormMap = new HashMap<String, Form>();

		//Formを取得
		Cursor formCur = db.fetchFormByTaskId(formId);
		// Maps each report id to its Form so that the template of a failing report can be found.
		while (formCur.moveToNext()) {
			Form form = Form.retrieve(formCur);
			reportFormMap.put(form.getReportId(), form);
		}
		formCur.close();

		//ReportItemを取得するための Map
		Map<String, Cursor> templateReports = new HashMap<String,Cursor>();

		//すべてのReportに対して
		for (AbstractReport report : reports) {

			//タイプが不明だった場合エラーになる
			if (report.getType() == ReportItem.KnownType.AEE) {
				String org = report.getItem().getValue().toString();
				if (org.equals("")) {
					continue;
				}
				else if (!org.equals(String.valueOf(filter.filter(org, 0,
						org.length(), dstart, 0, 0)))) {
					tmpForm = reportFormMap.get(report.getReportId());

					//Mapにキーが存在するか
					String key = tmpForm.getTemplateId() + ","
							+ tmpForm.getTemplateVersion();
					// One report-item cursor is kept per template id and version, so several
					// failing reports of the same template query the database once.
					if (templateReports.containsKey(key)) {
						tmpCur = templateReports.get(key);
					} else {
						tmpCur = db.fetchReportItem(tmpForm.getTemplateId(),
								tmpForm.getTemplateVersion());
						templateReports.put(key, tmpCur);
					}

					//現在のTemplateの各ReportItemを走査
					tmpCur.moveToPosition(-1);
					while (tmpCur.moveToNext()) {
						ReportItem reportItem = ReportItem.retrieve(tmpCur);
						//ReportItemIDが一致するまで
						if (reportItem.getItemId().equals(
								report.getItemId())) {
							// The display name of the matching item is collected. Several failing
							// reports of the same item add the name more than once.
							itemNameList.add(reportItem.getItemName());
							break;
						}
					}

				}
			}

		}

		//Closeし忘れがないか？
		for (String key : templateReports.keySet()) {
			// Every cached cursor is closed here. tmpCur is always one of them, so the check below
			// finds it already closed.
			Cursor cur = templateReports.get(key);
			if (!cur.isClosed()) {
				cur.close();
			}
		}
		if (tmpCur != null) {
			if (!tmpCur.isClosed()) {
				tmpCur.close();
			}
		}
		return itemNameList;
	}


	public static void updateAddress(Context context, DbAdapter db,
			String formId) throws IOException {
		List<AbstractReport> reports = fetchReportList(context, db, formId);
		for (AbstractReport report : reports) {
			// GPS または Template（サブフォーム）
			if (report.getType().useGps()) {
				Map<String, String> values = report.getOption().getValues();
				if (!values.isEmpty()) {
					String latitude =values.get(OptionValues.Key.LATITUDE.getKey());
					String longitude =values.get(OptionValues.Key.LONGITUDE.getKey());
					String address =values.get(OptionValues.Key.ADDRESS.getKey());
					// Geocoding runs only when coordinates exist and no address is stored yet. Any
					// stored address, even "", is written back unchanged by updateAddressOption.
					if(latitude != null && longitude != null && address == null){
						Location location = new Location(LocationManager.GPS_PROVIDER);
						location.setLatitude(Double.parseDouble(latitude));
						location.setLongitude(Double.parseDouble(longitude));

						// The shared result fields are reset before each request so the wait below
						// does not see the previous item's result.
						updateAddress = "";
						isSuccessGeocode = false;
						// 位置情報の逆引き（Geocoding）
						(new GeocodeAsyncTask(context, location, new GeocodeAsyncTask.OnSuccessGeocodeListener() {
							@Override
							public void onSuccessGeocode(String result) {
								updateAddress = result;
								isSuccessGeocode=true;

							}
						})).execute();

						// Waits in 100 ms steps until the listener has set isSuccessGeocode, so
						// this method turns the async request into a blocking one.
						while (!isSuccessGeocode) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// If the listener delivered null, the address stays null and nothing is
						// written for this item.
						address = updateAddress;
					}
					updateAddressOption(report, address, db);

				}
			} else if (report.getType().isTemplate()) {
				String childFormId = ((ReportTemplate) report).getChildReportId();
				updateAddress(context, db, childFormId);
			}
		}
	}

	private static void updateAddressOption(AbstractReport report,
			String address, DbAdapter db) {
		// Null means no address was found, so nothing is changed or written.
		if (address != null) {
			// Only the three GPS report classes take the address; other types keep their options
			// unchanged.
			if(report instanceof ReportGps){
				((ReportGps) report).setAddress(address);
			}else if(report instanceof ReportCameraGps){
				((ReportCameraGps) report).setAddress(address);
			}else if(report instanceof ReportVoiceGps){
				((ReportVoiceGps) report).setAddress(address);
			}
			// Only the first option value named as the address key is stored; other option values
			// are not rewritten.
			for(OptionValue op : report.getOptionValues()){
				if(op.getName().equals(OptionValues.Key.ADDRESS.getKey())){
					db.insertOptionValue(op);
					break;
				}
			}
		}
	}

	public static void updateFormState(Context context, String formId,
			DbAdapter db) throws IOException {
		// Depth first: each child's own children are updated before the child's status is worked
		// out, so readiness reflects updated sub-forms.
		final Cursor c = db.fetchFormByParent(formId);
		while (c.moveToNext()) {
			final Form childForm = Form.retrieve(c);
			updateFormState(context, childForm.getReportId(), db);

			// TODO BACKの場合の対応も必要
			final Task.Status status = childForm.getStatus();
			// The next status depends on whether the child's required items are ready and on
			// whether it is top level; the third argument is fixed at false here.
			final Task.Status newStatus = status.getNextStatus(
					isReady(context, childForm, db), childForm.isToplevel(),
					false);
			// The form is written only when its status changes, so unchanged forms cause no
			// database writes.
			if (status != newStatus) {
				childForm.setStatus(newStatus);
				db.insertForm(childForm);
			}
		}
		c.close();
	}

	public static boolean isReady(Context context, Form form, DbAdapter db)
			throws IOException {
		// Every template item is checked. A required item fails when it has no report for this
		// form, when a report is null, or when its view model reports not ready.
		Cursor c = db.fetchReportItem(form.getTemplateId(),
				form.getTemplateVersion());
		if (c != null) {
			try {
				while (c.moveToNext()) {
					ReportItem ri = ReportItem.retrieve(c);
					if (ri.isRequired()) {
						List<Report> reports = db.fetchReportList(
								form.getTaskId(), form.getReportId(),
								ri.getItemId());
						if (reports.size() == 0) {
							return false;
						} else {
							for (Report r : reports) {
								if (r == null
										|| !ViewFactory.newReport(context, db,
												r).isReady()) {
									return false;
								}
							}
						}
					}
				}
			} finally {
				c.close();
			}
		}
		return true;
	}

	public static boolean isFilled(Form form, DbAdapter db) {
		Cursor c = db.fetchReportItem(form.getTemplateId(),
				form.getTemplateVersion());
		if (c != null) {
			try {
				// True as soon as any item of the form has a report with non-empty text; required
				// and optional items count alike.
				while (c.moveToNext()) {
					ReportItem ri = ReportItem.retrieve(c);
					List<Report> reports = db.fetchReportList(form.getTaskId(),
							form.getReportId(), ri.getItemId());
					for (Report r : reports) {
						if (!r.getText().isEmpty()) {
							return true;
						}
					}
				}
			} finally {
				c.close();
			}
		}
		return false;
	}

	public static boolean isReady(Context context, Task task, DbAdapter db)
			throws IOException {
		// Unlike the Form overload, the task id is used as both task and report id, and a required
		// item with no reports at all does not make the result false.
		Cursor c = db.fetchReportItem(task);
		if (c != null) {
			while (c.moveToNext()) {
				ReportItem ri = ReportItem.retrieve(c);
				if (ri.isRequired()) {
					List<Report> reports = db.fetchReportList(task.getTaskId(),
							task.getTaskId(), ri.getItemId());
					for (Report r : reports) {
						if (r == null
								|| !ViewFactory.newReport(context, db, r)
										.isReady()) {
							// The cursor is closed by hand before the early return because there
							// is no finally here.
							c.close();
							return false;
						}
					}
				}
			}
			c.close();
		}
		return true;
	}

	public static List<AbstractReport> fetchReportList(Context context,
			DbAdapter db, String formId) throws IOException {
		// Each stored report row is turned into its view model by ViewFactory; the cursor is
		// always closed in finally.
		Cursor c = db.fetchReport(formId);
		try {
			if (c != null) {
				final int count = c.getCount();
				if (count > 0) {
					List<AbstractReport> list = new ArrayList<AbstractReport>(
							count);
					while (c.moveToNext()) {
						list.add(ViewFactory.newReport(context, db, Report
								.retrieve(c)));
					}
					return list;
				}
			}
			// No cursor or no rows gives Collections.emptyList(), which cannot be modified, so
			// callers must not add to it.
			return Collections.emptyList();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static List<List<AbstractReport>> fetchReportListByReportId(
			Context context, DbAdapter db, String taskId, String reportId)
			throws IOException {
		Cursor c = db.fetchReport(taskId, reportId);
		try {
			if (c != null) {
				List<List<AbstractReport>> list = new ArrayList<List<AbstractReport>>();
				Map<String, List<AbstractReport>> map = new HashMap<String, List<AbstractReport>>();
				// Rows are grouped by item id so repeated entries of the same item end up in one
				// inner list.
				while (c.moveToNext()) {
					Report res = Report.retrieve(c);
					List<AbstractReport> report = map.get(res.getItemId());

					if (report == null) {
						report = new ArrayList<AbstractReport>();
					}

					report.add(ViewFactory.newReport(context, db, res));
					map.put(res.getItemId(), report);
				}

				for (List<AbstractReport> reports : map.values()) {
					// Groups with more than one report are sorted by ascending getOrder. The outer
					// list follows HashMap iteration order, so the order of items in it is not the
					// template order.
					if (reports.size() > 1) {
						Collections.sort(reports,
								new Comparator<AbstractReport>() {
									@Override
									public int compare(AbstractReport a1,
											AbstractReport a2) {
										return a1.getOrder() - a2.getOrder();
									}
								});
					}

					list.add(reports);
				}

				return list;
			}
			return Collections.emptyList();
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	public static EditText createReadOnlyTextBox(Context context) {
		// Not focusable or clickable, so the box shows text without opening a keyboard.
		EditText et = new EditText(context);
		et.setClickable(false);
		et.setFocusable(false);
		et.setFocusableInTouchMode(false);
		return et;
	}

	public static LinearLayout createTitleViewLayout(final Context context, final String itemName, final boolean required, final String polation) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(context);
		tv.setText(itemName);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 7, 0, 5);
		params.gravity = Gravity.CENTER_VERTICAL;
		// Weight 1 lets the title take the remaining width, which pushes the help button to the
		// right edge.
		params.weight = 1;
		tv.setLayoutParams(params);
		tv.setPadding(0, 4, 0, 4);
		if (required) {
			tv.setTextColor(context.getResources().getColor(R.color.report_item_title_required));
		}
		layout.addView(tv);
		// The help button appears only when text to show is given; tapping it shows that text in a
		// dialog titled with the item name.
		if (polation != null && !polation.isEmpty()) {
			ImageButton ib = new ImageButton(context);
			ib.setImageResource(R.drawable.item_description);
			ib.setBackground(null);
			ib.setOnClickListener(view -> {
				createDialog(context, itemName, polation).create().show();
			});
			// The button is 48 by 48 dp, converted to pixels for this screen.
			LinearLayout.LayoutParams ibParams = new LinearLayout.LayoutParams(dp2px(48, context), dp2px(48, context));
			ibParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			ib.setLayoutParams(ibParams);
			ib.setScaleType(ImageView.ScaleType.CENTER_CROP);
			layout.addView(ib);
		}
		return layout;
	}
	public static int dp2px(float dp, Context context) {
		// Scales by the display density; 48 dp at density 2.0 gives 96 px, and the cast drops any
		// fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics());
	}

	public static TextView createPastTextView(final Context context) {
		TextView tv = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 7, 0, 5);
		tv.setLayoutParams(params);
		tv.setPadding(8, 4, 8, 4);
		// At most two lines are shown, and the scrolling movement method lets longer past values
		// be scrolled inside the view.
		tv.setMaxLines(2);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());

		// The text color follows the app's theme setting so past values stay readable on both
		// themes.
		if (Settings.isLightTheme(context)) {
			tv.setTextColor(context.getResources().getColor(R.color.past_value_text_light_theme));
		} else {
			tv.setTextColor(context.getResources().getColor(R.color.past_value_text_default_theme));
		}
		return tv;
	}

	public static TextView createWarningLabelView(final Context context) {
		TextView tv = new TextView(context);
		tv.setText(R.string.warning_msg_gps_distance_away);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 7, 0, 5);
		tv.setLayoutParams(params);
		tv.setPadding(8, 4, 8, 4);
		tv.setTextColor(context.getResources().getColor(R.color.report_item_title_required));
		return tv;
	}

	public static float[] getDistance(double srcLatitude, double srcLongitude,
			double dstLatitude, double dstLongitude) {
		// Location.distanceBetween fills index 0 with the distance in meters and, since the array
		// has three entries, also fills 1 and 2 with the initial and final bearings.
		float[] results = new float[3];
		Location.distanceBetween(srcLatitude, srcLongitude, dstLatitude,
				dstLongitude, results);
		return results;
	}

	public static ProgressDialog createSpinnerProgress(final Context context, int messageId, boolean cancelable) {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(cancelable);
		// A cancel button is added only for cancelable dialogs, so non-cancelable progress can
		// only be ended by code.
		if (cancelable) {
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					progressDialog.cancel();
				}
			});
		}
		progressDialog.setMessage(context.getString(messageId));
		return progressDialog;
	}

	public static void appendDeviceInfo(Context context,
			List<CharSequence> values) {
		// Values are added as flat name, value pairs in this order; entries whose value is null or
		// empty are left out.
		append(values, "id",
				Settings.getUniqueId(context));
		append(values, "brand",
				Build.BRAND);
		append(values, "manufacturer",
				Build.MANUFACTURER);
		append(values, "model",
				Build.MODEL);
		append(values, "version",
				Build.VERSION.RELEASE);
		// "unknown" is kept when the package info cannot be found, so the app_version pair is
		// always added.
		String appVersion = "unknown";
		try {
			appVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		append(values, "app_version",
				appVersion);
	}

	private static void append(List<CharSequence> values, String name,
			String value) {
		if (value != null && value.length() != 0) {
			values.add(name);
			values.add(value);
		}
	}

	public static ReportItem.Type getType(String itemType,
			String inputLimitation, String initialInputMode) {
		// Unrecognized combinations get an UnknownType keyed by the three strings joined, for
		// example codes "A", "B" and "C" give "ABC".
		ReportItem.Type type = ReportItem.KnownType.getInstance(itemType,
				inputLimitation, initialInputMode);
		if (type == null) {
			type = new UnknownType(itemType + inputLimitation
					+ initialInputMode);
		}
		return type;
	}

	public static ReportItem.Type getType(String value) {
		// Single-code form of the lookup above, with the same UnknownType fallback.
		ReportItem.Type type = ReportItem.KnownType.getInstance(value);
		if (type == null) {
			type = new UnknownType(value);
		}
		return type;
	}

	// return true if viewer was started.
	public static boolean startViewer(Activity activity, Uri uri, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Without a MIME type the system resolves the viewer from the URI alone.
		if (mimeType != null) {
			intent.setDataAndType(uri, mimeType);
		} else {
			intent.setData(uri);
		}
		// Read permission on the URI is granted to the viewer, which needs it to open content URIs
		// of this app.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		boolean result = false;
		try {
			activity.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.msg_no_application_available, Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	public static String getChildReportId(String rawReportValue) {
		if (!rawReportValue.isEmpty()) {
			// Returns the part before the first comma: "12,true" gives "12". An empty value gives
			// "".
			String[] reportValues = String.valueOf(rawReportValue).split(",");
			if (reportValues.length > REPORT_TEMPLATE_CHILD_REPORT_ID) {
				return reportValues[REPORT_TEMPLATE_CHILD_REPORT_ID];
			}
		}
		return "";
	}

	public static boolean getChildReady(String rawReportValue) {
		if (!rawReportValue.isEmpty()) {
			// Parses the part after the first comma. A missing part or any text other than "true"
			// in any case gives false, so "12" alone gives false.
			String[] reportValues = String.valueOf(rawReportValue).split(",");
			if (reportValues.length > REPORT_TEMPLATE_CHILD_READY) {
				return Boolean.parseBoolean(reportValues[REPORT_TEMPLATE_CHILD_READY]);
			}
		}
		return false;
	}

	public static String createReportValue(String childReportId, boolean childReady) {
		// Builds the value the two readers above parse: "12" and true give "12,true".
		return String.format("%s,%s", childReportId, String.valueOf(childReady));
	}
	/**
	 * この画面で複数Activityを起動できる外部インテントを追加
	 * @param activity
	 * @param menu
	 */
	public static void addTransitionMenu(Activity activity, Menu menu) {
		// Asks the menu to add one item for each activity that handles this action in the
		// alternative category, with this activity as the caller.
		Intent intent = new Intent("jp.co.cyreza.smartattack.android.intent.action.TRANSTION")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				activity.getComponentName(), null, intent,
				0, null);
	}

	public static String createTmpReportId() {
		// A temporary id is "N" plus the current time in milliseconds, marking a report not yet
		// given a server id.
		return String.format("N%d", System.currentTimeMillis());
	}

	public static boolean isTmpReportId(String reportId) {
		if (reportId == null) {
			return false;
		}
		// Any id beginning with "N" counts as temporary, so server ids must not start with that
		// letter.
		return reportId.startsWith("N");
	}

	public static String formatQueryDate(String yyyyMMdd) {
		// Turns "yyyy/MM/dd" into "yyyy-MM-dd" for parse3339, giving local midnight of that day,
		// then formats it in the server zone.
		String yyyy_MM_dd = yyyyMMdd.replace("/", "-");
		Time date = new Time();
		date.parse3339(yyyy_MM_dd);
		return SAUtils.formatDate(date.toMillis(true));
	}

	public static String formatQueryDateTo(String yyyyMMdd) {
		String yyyy_MM_dd = yyyyMMdd.replace("/", "-");
		Time date = new Time();
		date.parse3339(yyyy_MM_dd);
		// Same as formatQueryDate but for the last second of the day, giving an inclusive end for
		// a date range.
		return formatDate(lastTimeOfDay(date.toMillis(true)));
	}

	public static long lastTimeOfDay(long srcTime) {
		Calendar instance = Calendar.getInstance();
		instance.setTimeInMillis(srcTime);
		// Adding a day then taking off a second turns local midnight into 23:59:59 of the same
		// day, and Calendar handles the month and year change.
		instance.add(Calendar.DATE, 1);
		instance.add(Calendar.SECOND, -1);
		return instance.getTimeInMillis();
	}

	public static CharSequence formatServerDate(CharSequence template, long time) {
		// Unlike formatExecTime, the template is applied in the fixed server zone.
		Calendar calendar = Calendar.getInstance(SERVER_TIMEZONE);
		calendar.setTimeInMillis(time);
		return DateFormat.format(template, calendar);
	}

	public static String createConmaSeparetedString(List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String val : values) {
			// The first value goes in without a comma. An empty first value leaves the builder
			// empty, so ["", "a"] gives "a", not ",a".
			if (sb.length() <= 0) {
				sb.append(val);
			} else{
				//すでにvalが一つでも入っていたら区切り文字に","加える
				String conma = ",";
				sb.append(conma + val);
			}
		}

		return sb.toString();
	}

	public static String getReportItemTreeChoiceLabel(String choiceId, List<TreeChoice> list) {
		// Returns the label of the first choice whose id equals choiceId, or null when none
		// matches.
		for (TreeChoice choice : list) {
			if (choice.getChoiceId().equals(choiceId)) {
				return choice.getChoiceLabel();
			}
		}

		return null;
	}

	public static String getReportItemChoiceLabelbyList(String choiceId, List<Choice> list) {
		// Same lookup as the tree version, over plain Choice entries.
		for (Choice choice : list) {
			if (choice.getChoiceId().equals(choiceId)) {
				return choice.getChoiceLabel();
			}
		}

		return null;
	}

	public static Map<String ,Report> reportMap(List<Report> reportList) {
		Map<String ,Report> reportMap = new HashMap<String, Report>();
		for (int i = 0; i < reportList.size(); i++) {
			Report report = reportList.get(i);
			// Keyed by item id; when several reports share an item id, the later one in the list
			// replaces the earlier.
			reportMap.put(String.valueOf(report.getItemId()), report);
		}
		return reportMap;
	}

	public static String getAddress(Context context, Location location) {
		String address = null;
		// Geocoding is only tried with a location and a network connection; otherwise the result
		// is null.
		if (location != null && Client.isConnected(context)) {
			try {
				List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses.size() > 0) {
					Address addressValue = addresses.get(0);
					// The first result's parts are joined with no separators from the admin area
					// down to the sub-thoroughfare, with the feature name added after a hyphen.
					// Each missing part is skipped.
					address = (addressValue.getAdminArea() != null ? addressValue.getAdminArea() : "")+
							(addressValue.getLocality() != null ? addressValue.getLocality() : "")+
							(addressValue.getSubLocality() != null ? addressValue.getSubLocality() : "") +
							(addressValue.getThoroughfare() != null ? addressValue.getThoroughfare() : "") +
							(addressValue.getSubThoroughfare() != null ? addressValue.getSubThoroughfare() : "") +
							(addressValue.getFeatureName() != null ? "-"+ addressValue.getFeatureName() : "");
				}
			} catch (IOException e) {
				// An IOException from the geocoder leaves the result null, the same as no match.
				e.printStackTrace();
			}
		}

		return address;
	}

	public static Date stringToDate(String sDate, String sFormatDate) {
		Date dDate = null;
		// Parsing uses the device's default locale; text that does not match the pattern gives
		// null after the stack trace is printed.
		SimpleDateFormat format = new SimpleDateFormat(sFormatDate);

		try {
			dDate = format.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dDate;
	}

	/**
	 * Marks the row whose task id equals the given id with the selected-task background color.
	 */
	static class TaskCursorAdapter extends SimpleCursorAdapter {
		private final String mTaskId;

		TaskCursorAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, String taskId) {
			super(context, layout, c, from, to);
			mTaskId = taskId;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);
			Task task = Task.retrieve(cursor);
			// The color is set only when a row view is first created; bindView does not change it
			// when the view is reused for another row.
			if (task.getTaskId().equals(mTaskId)) {
				view.setBackgroundColor(context.getResources().getColor(R.color.selected_task));
			}
			return view;
		}
	}
}
