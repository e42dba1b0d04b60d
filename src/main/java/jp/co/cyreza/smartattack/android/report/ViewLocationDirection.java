/*
 * Extends the location display with a fifth line for direction, added after the parent's four
 * lines and shown, hidden, filled and released together with them. The direction entry is read as
 * a string, parsed as a whole number and shown with the direction format, or as the "none" text
 * when absent or empty.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.cyreza.smartattack.android.R;

public class ViewLocationDirection extends ViewLocation
{
	private TextView mDirectionView;

	/**
	 * Read separately because the parent's copy is private.
	 */
	private final String mLocationNone;
	private final String mDirectionTitle;
	private final String mDirectionFormat;

	public ViewLocationDirection(final Context context)
	{
		this(context, false);
	}

	public ViewLocationDirection(final Context context, final boolean isPast)
	{
		super(context, isPast);

		mLocationNone = context.getString(R.string.location_none);
		mDirectionTitle = context.getString(R.string.direction);
		mDirectionFormat = context.getString(R.string.format_direction);

		mDirectionView = new TextView(context);
		// Starts with the title and the "none" text, like the parent's lines.
		setDirectionText(null);

		if (isPast)
		{
			setPastColor(context, mDirectionView);
		}
	}

	@Override
	public void setLocation(final OptionValues optionValues)
	{
		super.setLocation(optionValues);
		setDirectionText((String) optionValues.getValues().get(OptionValues.Key.DIRECTION.getKey()));
	}

	@Override
	public void setView(final ViewGroup layout)
	{
		super.setView(layout);
		layout.addView(mDirectionView);
	}

	@Override
	public void setVisibility(final int visibility)
	{
		super.setVisibility(visibility);
		mDirectionView.setVisibility(visibility);
	}

	@Override
	public void release()
	{
		super.release();
		mDirectionView = null;
	}

	private void setDirectionText(final String value)
	{
		if (value != null && value.length() != 0)
		{
			int direction = Integer.parseInt(value);
			mDirectionView.setText(mDirectionTitle + String.format(mDirectionFormat, direction));
		}
		else
		{
			mDirectionView.setText(mDirectionTitle + mLocationNone);
		}
	}
}
