/*
 * Renders a location as four text lines (latitude, longitude, accuracy and last-update time), each
 * prefixed by a localised title. The constructor builds the lines showing the "none" text and
 * optionally tints them as past values. setLocation then refills them from an OptionValues map
 * whose entries are read as strings, and setView adds them to a layout in that order. Subclasses
 * add lines by overriding setLocation, setView, setVisibility and release and calling the parent
 * first.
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

public class ViewLocation
{
	private final Context mContext;

	private TextView mLatitudeView;
	private TextView mLongitudeView;
	private TextView mAccuracyView;
	private TextView mDateView;

	private final String mLatitudeTitle;
	private final String mLongitudeTitle;
	private final String mLocationFormat;
	private final String mLocationNone;
	private final String mAccuracyTitle;
	private final String mDateTitle;
	private final String mDateFormat;
	private final String mTimeFormat;

	public ViewLocation(final Context context)
	{
		this(context, false);
	}

	public ViewLocation(final Context context, final boolean isPast)
	{
		mContext = context;

		mLatitudeTitle = mContext.getString(R.string.latitude);
		mLongitudeTitle = mContext.getString(R.string.longitude);
		mLocationFormat = mContext.getString(R.string.format_location);
		mLocationNone = mContext.getString(R.string.location_none);
		mAccuracyTitle = mContext.getString(R.string.accuracy);
		// Only the date title gets a colon appended; the other titles are used as the resources
		// provide them.
		mDateTitle = mContext.getString(R.string.last_updated) + ":";
		mDateFormat = SADateFormatUtil.stringDateFormat(mContext,
														SADateFormatUtil.DateFormatPattern.FULL_FORMAT);
		mTimeFormat = mContext.getString(R.string.format_time_task);

		mLatitudeView = new TextView(context);
		// Passing null shows each line's title followed by the "none" text until setLocation is
		// called.
		setLatitudeText(null);
		mLongitudeView = new TextView(context);
		setLongitudeText(null);
		mAccuracyView = new TextView(context);
		setAccuracyText(null);
		mDateView = new TextView(context);
		setDateText(null);

		if (isPast)
		{
			setPastColor(context, mLatitudeView);
			setPastColor(context, mLongitudeView);
			setPastColor(context, mAccuracyView);
			setPastColor(context, mDateView);
		}
	}

	public void setLocation(final OptionValues optionValues)
	{
		setLatitudeText((String) optionValues.getValues().get(OptionValues.Key.LATITUDE.getKey()));
		setLongitudeText((String) optionValues.getValues().get(OptionValues.Key.LONGITUDE.getKey()));
		setAccuracyText((String) optionValues.getValues().get(OptionValues.Key.ACCURACY.getKey()));
		setDateText((String) optionValues.getValues().get(OptionValues.Key.TIME.getKey()));
	}

	public void setView(final ViewGroup layout)
	{
		layout.addView(mLatitudeView);
		layout.addView(mLongitudeView);
		layout.addView(mAccuracyView);
		layout.addView(mDateView);
	}

	public void setVisibility(final int visibility)
	{
		mLatitudeView.setVisibility(visibility);
		mLongitudeView.setVisibility(visibility);
		mAccuracyView.setVisibility(visibility);
		mDateView.setVisibility(visibility);
	}

	/**
	 * Only drops the view references; the views stay in any layout they were added to, and
	 * setLocation must not be called afterwards since the setters use these fields.
	 */
	public void release()
	{
		mLatitudeView = null;
		mLongitudeView = null;
		mAccuracyView = null;
		mDateView = null;
	}

	private void setLatitudeText(final String value)
	{
		setText(mLatitudeView, mLatitudeTitle, value);
	}

	private void setLongitudeText(final String value)
	{
		setText(mLongitudeView, mLongitudeTitle, value);
	}

	private void setAccuracyText(final String value)
	{
		if (value != null && value.length() != 0)
		{
			// Example: "12" gives the accuracy title followed by "12[m]".
			mAccuracyView.setText(mAccuracyTitle + value + "[m]");
		}
		else
		{
			mAccuracyView.setText(mAccuracyTitle + mLocationNone);
		}
	}

	private void setDateText(final String value)
	{
		if (value != null && value.length() != 0)
		{
			// The date part uses the full date pattern in the current locale and the time part the
			// task time format; both format the same millisecond value from SAUtils.parseDate.
			SimpleDateFormat sdf = new SimpleDateFormat(mDateFormat, SADateFormatUtil.getCurrentDateFormatLocale(mContext));

			long parseDate = SAUtils.parseDate(value);
			mDateView.setText(mDateTitle + sdf.format(parseDate) + " " + DateFormat.format(mTimeFormat, parseDate));
		}
		else
		{
			mDateView.setText(mDateTitle + mLocationNone);
		}
	}

	/**
	 * Converts decimal degrees to degrees, minutes and seconds by truncation and passes the three
	 * whole numbers to the location format. Example: 35.6812 gives 35 degrees, 0.6812 × 60 = 40.87
	 * so 40 minutes, 0.87 × 60 = 52.3 so 52 seconds. Minutes and seconds are printed as absolute
	 * values because the degree carries the sign. For -0.5 the degree is 0 and cannot carry it, so
	 * a "-" is prefixed. Text that does not parse as a number shows the "none" text.
	 */
	protected void setText(final TextView view, final String title, final String value)
	{
		if (value != null && value.length() != 0)
		{
			try
			{
				double temp;
				double size = Double.parseDouble(value);
				int degree = (int) size;
				temp = (size - degree) * 60;
				int minutes = (int) temp;
				int second = (int) ((temp - minutes) * 60);
				view.setText(title + (size < 0 && degree == 0 ? "-" : "") + String.format(mLocationFormat,
												   degree, Math.abs(minutes), Math.abs(second)));
			}
			catch (NumberFormatException e)
			{
				view.setText(title + mLocationNone);
			}
		}
		else
		{
			view.setText(title + mLocationNone);
		}
	}

	/**
	 * Picks the past-value text colour for the light theme or for the default theme.
	 */
	protected void setPastColor(final Context context, final TextView view)
	{
		if (Settings.isLightTheme(context))
		{
			view.setTextColor(context.getResources().getColor(R.color.past_value_text_light_theme));
		}
		else
		{
			view.setTextColor(context.getResources().getColor(R.color.past_value_text_default_theme));
		}
	}
}
