/*
 * Wraps a TimePicker in an alert dialog whose minute spinner steps by a fixed interval. The
 * spinner holds an index, not a minute. Minutes going in are divided by the interval, and minutes
 * coming out of onClick and onSaveInstanceState are multiplied back, so with interval 15 a minute
 * of 40 becomes index 2, labelled and reported as 30. The constructor uses reflection to reach the
 * platform picker's private spinners. It replaces the minute labels and, for intervals above 10,
 * carries minute wraparound into the hour.
 */
package jp.co.cyreza.android.util;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.R;

/**
 * A time picker dialog for interval of minutes.
 */
class CustomTimePickerDialogHolo extends AlertDialog implements DialogInterface.OnClickListener,
        TimePicker.OnTimeChangedListener {

    private static final String IS_24_HOUR = "is24hour";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";

    private static final int HOURS_IN_HALF_DAY = 12;

    int mInitialHourOfDay;

    int mInitialMinute;

    boolean mIs24HourView;

    private final TimePickerDialog.OnTimeSetListener mCallback;

    private final TimePicker mTimePicker;
    /**
     * Minute step in 1 to 59; every conversion between a real minute and a spinner index divides
     * or multiplies by it.
     */
    private final int mInterval;

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     * @param interval The minute step; values outside 1 to 59 fall back to 1.
     */
    public CustomTimePickerDialogHolo(Context context,
            TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute,
            boolean is24HourView, int interval ) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, NoSuchMethodException {
        super(context);

        mCallback = callBack;
        mInitialHourOfDay = hourOfDay;
        mInitialMinute = minute;
        mIs24HourView = is24HourView;

        // Zero, 60 or a negative value becomes 1, a plain one-minute picker, so the divisions
        // below never divide by zero.
        mInterval = interval > 0 && interval < 60 ? interval : 1;

        setIcon(0);
        setTitle(R.string.time_picker_dialog_title);

        Context themeContext = getContext();
        setButton(DialogInterface.BUTTON_POSITIVE, themeContext.getText(R.string.date_time_set),
                this);
        setButton(DialogInterface.BUTTON_NEGATIVE, themeContext.getText(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) themeContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_time_picker_dialog, null);
        setView(view);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);

        // initialize state
        mTimePicker.setIs24HourView(mIs24HourView);
        mTimePicker.setCurrentHour(mInitialHourOfDay);
        // Integer division floors to the previous step: with interval 15, minute 59 becomes index
        // 3, label 45.
        mTimePicker.setCurrentMinute(mInitialMinute / mInterval);
        mTimePicker.setOnTimeChangedListener(this);

        // Change the mapping from minute to label.
        List<String> minuteDisplayedValues = new ArrayList<String>();
        // Adds 0, interval, 2 × interval and so on below 60, repeating the whole cycle until there
        // are at least six labels: interval 15 yields 0,15,30,45 twice, interval 30 yields 0,30
        // three times, and interval 10 or less fits in one cycle.
        do {
            for (int i = 0; i < 60; i++) {
                if (i % mInterval == 0) {
                    minuteDisplayedValues.add(String.valueOf(i));
                }
            }
        } while (minuteDisplayedValues.size() < 6);

        Field mTimePickerField = this.getClass().getDeclaredField("mTimePicker");
        mTimePickerField.setAccessible(true);
        final TimePicker timePicker = (TimePicker) mTimePickerField.get(this);

        // The minute spinner is a private NumberPicker inside TimePicker, fetched by field name;
        // if the picker's runtime class does not declare it, NoSuchFieldException leaves the
        // constructor.
        Field mMinuteSpinnerField = timePicker.getClass().getDeclaredField("mMinuteSpinner");
        mMinuteSpinnerField.setAccessible(true);
        final NumberPicker minutePicker = (NumberPicker) mMinuteSpinnerField.get(timePicker);

        Method setMinValue = minutePicker.getClass().getDeclaredMethod("setMinValue", int.class);
        Method setMaxValue = minutePicker.getClass().getDeclaredMethod("setMaxValue", int.class);
        Method setWrapSelectorWheel = minutePicker.getClass().getDeclaredMethod("setWrapSelectorWheel", boolean.class);
        Method setDisplayedValues = minutePicker.getClass().getDeclaredMethod("setDisplayedValues", new Class[]{String[].class});

        // The range is set to the label count before the labels, since NumberPicker needs at least
        // max - min + 1 displayed values; wrapping lets the wheel roll from the last label to the
        // first.
        setMinValue.invoke(minutePicker, 0);
        setMaxValue.invoke(minutePicker, minuteDisplayedValues.size() - 1);
        setWrapSelectorWheel.invoke(minutePicker, true);
        setDisplayedValues.invoke(minutePicker, new Object[]{minuteDisplayedValues.toArray(new String[0])});

        // True exactly when the labels were repeated, for intervals of 11 and up: 60 / 11 is 5,
        // while 60 / 10 is 6.
        if (60 / mInterval < 6) {
            // Refresh the picker's input state.
            try {
                Method updateInputState = timePicker.getClass().getDeclaredMethod("updateInputState");
                updateInputState.setAccessible(true);
                updateInputState.invoke(timePicker);
            }
            catch(NoSuchMethodException e){
                // ignored when the method does not exist
            }

            // Unlike updateInputState, each of these lookups makes the constructor throw if
            // missing; the results are captured by the listener below.
            Field mHourSpinnerField = timePicker.getClass().getDeclaredField("mHourSpinner");
            mHourSpinnerField.setAccessible(true);
            final NumberPicker hourSpinner = (NumberPicker) mHourSpinnerField.get(timePicker);

            final Method is24HourViewMethod = timePicker.getClass().getDeclaredMethod("is24HourView");
            is24HourViewMethod.setAccessible(true);
            final Method updateAmPmControl = timePicker.getClass().getDeclaredMethod("updateAmPmControl");
            updateAmPmControl.setAccessible(true);
            final Method onTimeChanged = timePicker.getClass().getDeclaredMethod("onTimeChanged");
            onTimeChanged.setAccessible(true);

            Method setOnValueChangedListener = minutePicker.getClass().getDeclaredMethod("setOnValueChangedListener",
                    NumberPicker.OnValueChangeListener.class);
            setOnValueChangedListener.invoke(minutePicker,
                    new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            try {
                                Field mIsAmField = timePicker.getClass().getDeclaredField("mIsAm");
                                mIsAmField.setAccessible(true);
                                boolean isAm = mIsAmField.getBoolean(timePicker);

                                int minutePickerMinValue = picker.getMinValue();
                                int minutePickerMaxValue = picker.getMaxValue();
                                // Index of the last label in the first cycle. For interval 15: max
                                // 7, (59 / 15) + 1 = 4, 7 % 4 = 3, which is the label 45.
                                int minutePickerBoundaryValue = picker.getMaxValue() % ((59 / mInterval) + 1);

                                // Forward carry: with interval 15, stepping from index 3 (label
                                // 45) to index 4 adds an hour and snaps the minute to index 0
                                // rather than staying in the repeated cycle.
                                if (oldVal == minutePickerBoundaryValue && newVal == minutePickerBoundaryValue + 1) {
                                    // 分のPickerが一周したら時間のPickerを +1 する
                                    int hour = hourSpinner.getValue() + 1;
                                    // In 12-hour mode, reaching 12 from 11 crosses noon or
                                    // midnight, so the AM/PM flag is flipped and its control
                                    // redrawn.
                                    if (!(Boolean) is24HourViewMethod.invoke(timePicker) && hour == 12) {
                                        mIsAmField.setBoolean(timePicker, !isAm);
                                        updateAmPmControl.invoke(timePicker);
                                    }
                                    hourSpinner.setValue(hour);
                                    picker.setValue(minutePickerMinValue);
                                } else if (oldVal == minutePickerMinValue && newVal == minutePickerMaxValue) {
                                    // 分のPickerが逆方向にMAXまでなら時間のPickerを -1 する
                                    int hour = hourSpinner.getValue() - 1;
                                    // Backward carry after rolling from index 0 to the last index:
                                    // the hour drops by one, and landing on 11 in 12-hour mode
                                    // flips AM/PM the other way.
                                    if (!(Boolean) is24HourViewMethod.invoke(timePicker) && hour == 11) {
                                        mIsAmField.setBoolean(timePicker, !isAm);
                                        updateAmPmControl.invoke(timePicker);
                                    }
                                    hourSpinner.setValue(hour);
                                    // The minute lands on the boundary index, the first cycle's
                                    // last label, e.g. index 3 rather than index 7 for interval
                                    // 15.
                                    picker.setValue(minutePickerBoundaryValue);
                                }

                                // Runs after every change, carried or not, so the picker passes
                                // the new time to its own listeners.
                                onTimeChanged.invoke(timePicker);
                            }
                            catch(Exception ex) {
                                // Reflection failures inside the listener become a visible error
                                // alert instead of escaping the UI callback.
                                Utils.showAlert(picker.getContext(), R.string.dialog_title_error, ex.getMessage(), null);
                            }
                        }
                    });

        }
    }

    /**
     * Only the positive button reaches here. Clearing focus commits any text being typed into a
     * spinner before reading; index 3 with interval 15 is then reported as minute 45.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() * mInterval);
        }
    }

    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    }

    /**
     * Set the current time
     *
     * @param hourOfDay The current hour within the day.
     * @param minuteOfHour The current minute within the hour.
     */
    public void updateTime(int hourOfDay, int minuteOfHour) {
        mTimePicker.setCurrentHour(hourOfDay);
        // Takes a real minute like the constructor: 47 with interval 15 selects index 3.
        mTimePicker.setCurrentMinute(minuteOfHour / mInterval);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        // Saves the real minute, index times interval, which onRestoreInstanceState divides back
        // into an index.
        state.putInt(MINUTE, mTimePicker.getCurrentMinute() * mInterval);
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute / mInterval);
    }
}
