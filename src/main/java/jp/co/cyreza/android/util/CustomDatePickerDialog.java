package jp.co.cyreza.android.util;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 日付選択ダイアログ
 * <p>
 * The listener's onDateSet is called once, when the positive button is pressed, and never on
 * cancel or dismiss. month is 0-based, as in android.text.format.Time.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
