/*
 * Builds the read-only text rows that describe a voice recording: optional latitude, longitude and
 * accuracy rows, then recording time and length rows. The constructor resolves every label and
 * format string once and creates each TextView showing its placeholder. setVoiceInfo then fills
 * the rows from an OptionValues map, and setView and setVisibility act on the same rows. The
 * location flag given at construction decides, in each of these methods, whether the three
 * location rows take part. release drops the views, so it must be the last call.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import jp.co.cyreza.android.util.SADateFormatUtil;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;

public class ViewVoiceInfo {
	/**
	 * Kept so the date locale can be looked up each time a date is formatted.
	 */
	private final Context mContext;
	private final String mLatitudeTitle;
	private final String mLongitudeTitle;
	private final String mLocationFormat;
	private final String mLocationNone;
	private final String mAccuracyTitle;
	private final String mDateTitle;
	private final String mDateFormat;
	private final String mTimeFormat;
	private final String mLengthTitle;
	private final String mLengthFormat;

	private TextView mLatitudeView;
	private TextView mLongitudeView;
	private TextView mAccuracyView;
	private TextView mDateView;
	private TextView mLengthView;
	/**
	 * Fixed by the constructor; when false the location rows are still built but never filled,
	 * attached or shown.
	 */
	private boolean location = false;

	/**
	 * 過去値の色を使わないコンストラクタ
	 * @param context
	 * @param loc 位置情報を表示するか
	 */
	public ViewVoiceInfo(Context context, boolean loc) {
		this(context, loc, false);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param loc 位置情報を表示するか
	 * @param past 過去値の色で表示するか
	 */
	public ViewVoiceInfo(Context context, boolean loc, boolean past) {
		mContext = context;
		mLatitudeTitle = context.getString(R.string.latitude);
		mLongitudeTitle = context.getString(R.string.longitude);
		mLocationFormat = context.getString(R.string.format_location);
		mLocationNone = context.getString(R.string.location_none);
		mAccuracyTitle = context.getString(R.string.accuracy);
		mDateTitle = context.getString(R.string.record_datetime) + ": ";
		mDateFormat = SADateFormatUtil.stringDateFormat(mContext, SADateFormatUtil.DateFormatPattern.FULL_FORMAT);
		mTimeFormat = context.getString(R.string.format_time_task);
		mLengthTitle = context.getString(R.string.record_length) + ": ";
		mLengthFormat = context.getString(R.string.format_voice_length);

		// Each row is created with a null value, so it starts out as its title followed by the
		// none placeholder before any data is set.
		mLatitudeView = new TextView(context);
		setLatitudeText(null);
		mLongitudeView = new TextView(context);
		setLongitudeText(null);
		mAccuracyView = new TextView(context);
		setAccuracyText(null);
		mDateView = new TextView(context);
		setDateText(null);
		mLengthView = new TextView(context);
		setLengthText(null);

		location = loc;

		// Past rows are recolored only here, so the color follows the theme at construction time
		// and does not change later.
		if (past) {
			setPastColor(context,mLatitudeView);
			setPastColor(context,mLongitudeView);
			setPastColor(context,mAccuracyView);
			setPastColor(context,mDateView);
			setPastColor(context,mLengthView);
		}
	}

	/**
	 * Values missing from the map arrive as null and reset their row to the placeholder; location
	 * keys are read only when location rows are in use.
	 */
	public void setVoiceInfo(OptionValues values) {

		if ( location ) {
			setLatitudeText(values.getValues().get(OptionValues.Key.LATITUDE.getKey()));
			setLongitudeText(values.getValues().get(OptionValues.Key.LONGITUDE.getKey()));
			setAccuracyText(values.getValues().get(OptionValues.Key.ACCURACY.getKey()));
		}
		setDateText(values.getValues().get(OptionValues.Key.TIME.getKey()));
		setLengthText(values.getValues().get(OptionValues.Key.LENGTH.getKey()));
	}

	/**
	 * Rows are added in a fixed order, location first. A TextView can have only one parent, so a
	 * second call without removing them first makes addView throw.
	 */
	public void setView(ViewGroup container) {

		if ( location ) {
			container.addView(mLatitudeView);
			container.addView(mLongitudeView);
			container.addView(mAccuracyView);
		}
		container.addView(mDateView);
		container.addView(mLengthView);
	}

	public void setVisibility(int visibility) {

		if ( location ) {
			mLatitudeView.setVisibility(visibility);
			mLongitudeView.setVisibility(visibility);
			mAccuracyView.setVisibility(visibility);
		}
		mDateView.setVisibility(visibility);
		mLengthView.setVisibility(visibility);
	}

	/**
	 * After this the view fields are null, so setVoiceInfo, setView and setVisibility must not be
	 * called again.
	 */
	public void release() {
		mLatitudeView = null;
		mLongitudeView = null;
		mAccuracyView = null;
		mDateView = null;
		mLengthView = null;
	}

	private void setLatitudeText(String str) {
		setText(mLatitudeView, mLatitudeTitle, str);
	}

	private void setLongitudeText(String str) {
		setText(mLongitudeView, mLongitudeTitle, str);
	}

	private void setAccuracyText(String str) {
		setText(mAccuracyView, mAccuracyTitle, str);
		if (null == str || 0 == str.length()) {
			mAccuracyView.setText(mAccuracyTitle + mLocationNone);
		}
		else {
			// The accuracy row shows the raw string followed by [m], so 12.5 becomes the title,
			// then 12.5[m]; empty input shows the placeholder.
			mAccuracyView.setText(mAccuracyTitle + str + "[m]");
		}
	}

	/**
	 * A non-empty value is parsed by SAUtils.parseDate into milliseconds, then shown as the locale
	 * date pattern, a space and the time pattern.
	 */
	private void setDateText(String str) {
		if (null == str || 0 == str.length()) {
			mDateView.setText(mDateTitle + mLocationNone);
		}
		else {
			// A new SimpleDateFormat is built on each call with the current date locale, so a
			// locale change takes effect the next time a value is set.
			SimpleDateFormat sdFormat = new SimpleDateFormat(mDateFormat, SADateFormatUtil.getCurrentDateFormatLocale(mContext));
			long date = SAUtils.parseDate(str);
			String dateString = sdFormat.format(date);
			String timeString = DateFormat.format(mTimeFormat, date).toString();
			mDateView.setText(mDateTitle + dateString + " " + timeString);
		}
	}

	private void setLengthText(String str) {
		if (null == str || 0 == str.length()) {
			mLengthView.setText(mLengthTitle + mLocationNone);
		}
		else {
			// The value is a count of seconds: 125 gives min "2" and sec "05", which replace mm
			// and ss in the format string.
			int length = Integer.parseInt(str);
			String min = String.format("%d", length / 60);
			String sec = String.format("%02d", length % 60);
			String lenString = mLengthFormat.replace("mm", min).replace("ss", sec);
			mLengthView.setText(mLengthTitle + lenString);
		}
	}

	/**
	 * 度数表記の値を度・分・秒で表示します。
	 * @param view
	 * @param title
	 * @param str
	 */
	private void setText(TextView view, String title, String str) {
		if (null == str || 0 == str.length()) {
			view.setText(title + mLocationNone);
		}
		else {
			try {
				// Example: 35.6895 gives degree 35, minDouble 41.37 so min 41, secDouble 22.2 so
				// sec 22, passed to the location format in that order.
				double location = Double.parseDouble(str);
				int degree = (int)location;
				double minDouble = (location - degree) * 60;
				int min = (int)minDouble;
				double secDouble = (minDouble - min) * 60;
				int sec = (int)secDouble;
				// Between -1 and 0 the cast makes degree 0 and loses the sign, so a minus is
				// prefixed. Minutes and seconds are negative for any negative input and are shown
				// as absolute values, so -0.5 gives "-", then 0, 30, 0.
				view.setText(title + (location < 0 && degree == 0 ? "-" : "") + String.format(mLocationFormat, degree, Math.abs(min), Math.abs(sec)));
			}
			catch (NumberFormatException e) {
				view.setText(title + mLocationNone);
			}
		}
	}

	protected void setPastColor(Context context, TextView view) {
		// The past-value color differs between the light theme and the other themes.
		if ( Settings.isLightTheme(context) ) {
			view.setTextColor(context.getResources().getColor(R.color.past_value_text_light_theme));
		} else {
			view.setTextColor(context.getResources().getColor(R.color.past_value_text_default_theme));
		}

	}
}
