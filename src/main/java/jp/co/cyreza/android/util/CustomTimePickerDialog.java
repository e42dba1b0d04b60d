package jp.co.cyreza.android.util;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.R;

/**
 * A time picker dialog for interval of minutes.
 * <p>
 * Built from NumberPickers, so it needs no access to TimePicker internals (the Holo variant beside
 * it does). The minute wheel shows 0, interval, 2 * interval, ... and the listener receives the
 * real minute. Wrapping the minute wheel moves the hour, as TimePicker does. The listener is
 * called only from the positive button; its TimePicker argument is null because there is none.
 */
public class CustomTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private static final int HOURS_IN_DAY = 24;

	private static final int HOURS_IN_HALF_DAY = 12;

	private final TimePickerDialog.OnTimeSetListener mCallback;

	/** Minute step; values outside 1 to 59 fall back to 1. */
	private final int mInterval;

	private final boolean mIs24HourView;

	/** Hour of day, 0 to 23, whatever the view. */
	private final NumberPicker mHourPicker;

	/** Index into the minute labels: the real minute is index * mInterval. */
	private final NumberPicker mMinutePicker;

	/** AM/PM, only in the 12-hour view (otherwise null). */
	private final NumberPicker mAmPmPicker;

	/**
	 * @param context Parent.
	 * @param callBack How parent is notified.
	 * @param hourOfDay The initial hour.
	 * @param minute The initial minute (rounded down to the interval).
	 * @param is24HourView Whether this is a 24 hour view, or AM/PM.
	 * @param interval The minute step.
	 */
	public CustomTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView, int interval) {
		super(context);

		mCallback = callBack;
		mIs24HourView = is24HourView;
		mInterval = interval > 0 && interval < 60 ? interval : 1;

		setIcon(0);
		setTitle(R.string.time_picker_dialog_title);

		Context themeContext = getContext();
		setButton(DialogInterface.BUTTON_POSITIVE, themeContext.getText(R.string.date_time_set), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, themeContext.getText(android.R.string.cancel),
				(DialogInterface.OnClickListener) null);

		LinearLayout layout = new LinearLayout(themeContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);

		// 時
		mHourPicker = new NumberPicker(themeContext);
		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(HOURS_IN_DAY - 1);
		String[] hourLabels = new String[HOURS_IN_DAY];
		for (int i = 0; i < HOURS_IN_DAY; i++) {
			int hour = mIs24HourView ? i : (i % HOURS_IN_HALF_DAY == 0 ? HOURS_IN_HALF_DAY : i % HOURS_IN_HALF_DAY);
			hourLabels[i] = mIs24HourView ? String.format("%02d", hour) : String.valueOf(hour);
		}
		mHourPicker.setDisplayedValues(hourLabels);
		mHourPicker.setWrapSelectorWheel(true);
		mHourPicker.setValue(((hourOfDay % HOURS_IN_DAY) + HOURS_IN_DAY) % HOURS_IN_DAY);
		layout.addView(mHourPicker);

		TextView separator = new TextView(themeContext);
		separator.setText(":");
		layout.addView(separator);

		// 分（間隔ごと）
		List<String> minuteLabels = new ArrayList<String>();
		for (int i = 0; i < 60; i += mInterval) {
			minuteLabels.add(String.format("%02d", i));
		}
		mMinutePicker = new NumberPicker(themeContext);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(minuteLabels.size() - 1);
		mMinutePicker.setDisplayedValues(minuteLabels.toArray(new String[0]));
		mMinutePicker.setWrapSelectorWheel(true);
		mMinutePicker.setValue(Math.min(Math.max(minute, 0) / mInterval, minuteLabels.size() - 1));
		layout.addView(mMinutePicker);

		// 午前/午後
		if (mIs24HourView) {
			mAmPmPicker = null;
		} else {
			mAmPmPicker = new NumberPicker(themeContext);
			mAmPmPicker.setMinValue(0);
			mAmPmPicker.setMaxValue(1);
			mAmPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
			mAmPmPicker.setValue(mHourPicker.getValue() / HOURS_IN_HALF_DAY);
			mAmPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					mHourPicker.setValue(mHourPicker.getValue() % HOURS_IN_HALF_DAY + newVal * HOURS_IN_HALF_DAY);
				}
			});
			mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					mAmPmPicker.setValue(newVal / HOURS_IN_HALF_DAY);
				}
			});
			layout.addView(mAmPmPicker);
		}

		// 分が一周したら時を進める（逆方向なら戻す）
		mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// A wheel with too few labels does not wrap; its moves never cross the hour.
				if (!picker.getWrapSelectorWheel()) {
					return;
				}
				int max = picker.getMaxValue();
				if (oldVal == max && newVal == 0) {
					setHour(mHourPicker.getValue() + 1);
				} else if (oldVal == 0 && newVal == max) {
					setHour(mHourPicker.getValue() - 1);
				}
			}
		});

		setView(layout);
	}

	private void setHour(int hour) {
		int value = (hour + HOURS_IN_DAY) % HOURS_IN_DAY;
		mHourPicker.setValue(value);
		if (mAmPmPicker != null) {
			mAmPmPicker.setValue(value / HOURS_IN_HALF_DAY);
		}
	}

	/**
	 * Only the positive button reaches here, because the negative button has no listener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallback != null) {
			// Clearing focus commits a value still being typed into a wheel before it is read.
			mHourPicker.clearFocus();
			mMinutePicker.clearFocus();
			mCallback.onTimeSet(null, mHourPicker.getValue(), mMinutePicker.getValue() * mInterval);
		}
	}
}
