/*
 * Shows one report item as a date, a time, or a date-and-time entry, with a title, the previous
 * answer, and Now and Clear buttons. The inner DateTimeText owns the value as a Time, where null
 * means unset. Its two text boxes open picker dialogs, and the picker callbacks write back into
 * that Time. The outer class seeds a starting value in init, replaces it from saved data in load,
 * and returns it as a formatted string in getReport. init must run before any picker, button,
 * getReport or destroy call, because those use mReport, which init creates.
 */
package jp.co.cyreza.smartattack.android.report;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.cyreza.android.util.CustomDatePickerDialog;
import jp.co.cyreza.android.util.SADateFormatUtil;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * 日付時刻のカスタムビュー.
 * 
 */
public class ViewDateTime implements ViewReport, View.OnClickListener {

	/**
	 * 日付・時刻のテキストの値と更新を担うクラス.
	 * 日付に紐付くテキストボックスと時刻に紐付くテキストボックスを持つ.
	 * 
	 */
	private class DateTimeText implements View.OnClickListener,
			DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

		/** コンテキスト. */
		private Context mContext;
		/** 日付テキスト. */
		private EditText mDateText;
		/** 時刻テキスト. */
		private EditText mTimeText;
		/** 設定された時刻(年月日時分秒). */
		private Time mTime;
		/** 一時保存用の時刻. */
		private Time mTemp;
		/** 入力値の制限. [M]年月日時分, [K]年月日, [T]時分. */
		private char mInputLimitation;
		/** 分単位の間隔. */
		private final int mInterval;


		/**
		 * コンストラクタ.
		 * 
		 * @param context コンテキスト
		 * @param limit 入力値の制限
		 * @param interval 分単位の間隔
		 * @param readOnly 読み取り専用モード
		 */
		public DateTimeText(Context context,
				char limit, int interval, boolean readOnly) {

			// mInterval becomes the divisor in both floorMinite overloads. The outer constructor
			// passes 1 instead of 0 for that reason.
			mContext = context;
			mInterval = interval;
			mInputLimitation = limit;

			// 読み取り専用Textを生成
			if (readOnly) {
				// Read-only boxes get no click listener, so the pickers never open for them.
				mDateText = SAUtils.createReadOnlyTextBox(context);
				mTimeText = SAUtils.createReadOnlyTextBox(context);
			} else {
				// 日付用テキストボックス
				mDateText = new EditText(context);
				// With touch focus turned off, a tap reaches onClick and opens the picker instead
				// of giving the box focus for typing.
				mDateText.setFocusableInTouchMode(false);
				mDateText.setOnClickListener(this);
				mDateText.setHint(R.string.date_text_hint);

				// 時刻用テキストボックス
				mTimeText = new EditText(context);
				mTimeText.setFocusableInTouchMode(false);
				mTimeText.setOnClickListener(this);
				mTimeText.setHint(R.string.time_text_hint);
			}
			mDateText.setGravity(Gravity.CENTER);
			mTimeText.setGravity(Gravity.CENTER);

			// 入力値制限に応じてテキストボックスの表示を切り替える
			if (limit == 'K') {
				// 日付のみの入力
				mTimeText.setVisibility(View.GONE);
			} else if (limit == 'T') {
				// 時刻のみの入力
				mDateText.setVisibility(View.GONE);
			}
		}

		/**
		 * 時刻を設定する.
		 * 
		 * @param minute 分
		 * @param hour 時
		 * @param monthDay 日
		 * @param month 月
		 * @param year 年
		 */
		public void setTime(int minute, int hour, int monthDay, int month, int year) {
			if (mTime == null) {
				mTime = new Time();
			}
			// Seconds are always zeroed. The minute is floored before normalize, so the stored
			// value always lands on an interval step.
			mTime.set(0, minute, hour, monthDay, month, year);
			// For example, with an interval of 15, minute 37 becomes 37 - 37 % 15 = 30.
			floorMinite(mTime, mInterval);
			mTime.normalize(false);
			setText();
		}

		/**
		 * 時刻をクリアする.
		 */
		public void clear() {
			// A null Time is the unset state. setText then empties both boxes, and getTextValue
			// returns an empty string.
			mTime = null;
			setText();
		}

		/** Viewをクリックした. */
		@Override
		public void onClick(View v) {

			// 一時保存しているTimeを設定する
			if (mTime == null) {
				// When nothing is set yet, the picker starts from the current time, floored to the
				// interval. Otherwise mTemp refers to the same object as mTime, not a copy.
				mTemp = new Time();
				mTemp.setToNow();
				floorMinite(mTemp, mInterval);
			} else {
				mTemp = mTime;
			}

			// The views are compared by identity, so only the two boxes built in the constructor
			// open a dialog.
			if (v == mDateText) {
				CustomDatePickerDialog d = new CustomDatePickerDialog(mContext, this,
						mTemp.year, mTemp.month, mTemp.monthDay);
				d.show();
			} else if (v == mTimeText) {
				// The picker is asked for 24-hour display and is given the minute interval.
				Dialog d = Utils.createCustomTimePickerDialog(mContext, this,
						mTemp.hour, mTemp.minute, true, mInterval);
				d.show();
			}
		}

		/** TimePickerの時刻をセットした. */
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Timeをターゲット時刻に更新
			if (mTime == null) {
				mTime = new Time();
			}

			// 年月日を入力させる場合には年月日は引き継ぐ
			if (mTemp != null) {
				// Only mode M carries the date over from mTemp. If mTime was created just above,
				// this keeps it from staying on the default date of a new Time. For mode T,
				// getTextValue masks the date anyway.
				if (mInputLimitation == 'M') {
					mTime.year = mTemp.year;
					mTime.month = mTemp.month;
					mTime.monthDay = mTemp.monthDay;
				}
				// Clearing mTemp makes it apply to a single picker session only.
				mTemp = null;
			}

			mTime.hour = hourOfDay;
			// A picker minute that is off the step is floored, for example 22 with interval 10
			// becomes 20.
			mTime.minute = floorMinite(minute, mInterval);
			mTime.normalize(false);
			setText();
			// Calls the outer class to mark the item edited, which needs mReport from init.
			updateEditStatus();
		}

		/** DataPickerの日付をセットした. */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Timeをターゲット時刻に更新
			if (mTime == null) {
				mTime = new Time();
			}

			// 時分を入力させる場合には時分は引き継ぐ
			if (mTemp != null) {
				// This mirrors onTimeSet: in mode M the hour and minute from mTemp are kept while
				// the date changes.
				if (mInputLimitation == 'M') {
					mTime.hour = mTemp.hour;
					mTime.minute = mTemp.minute;
				}
				mTemp = null;
			}

			mTime.year = year;
			mTime.month = monthOfYear;
			mTime.monthDay = dayOfMonth;
			// Recomputes the derived Time fields after the direct field writes above.
			mTime.normalize(false);
			setText();
			updateEditStatus();
		}

		/**
		 * 作成したViewをセットする.
		 * 
		 * @param view View
		 */
		public void setView(ViewGroup view) {
			view.addView(mDateText);
			view.addView(mTimeText);
		}

		/**
		 * 入力値を返す.
		 * 
		 * @return 入力値
		 *     未設定の場合は空文字、それ以外はフォーマット済みの値
		 */
		public String getTextValue() {
			if (mTime == null) {
				// 未指定の場合は空の値を返す
				return "";

			} else {
				// 値を作るTimeをマスクする
				if (mInputLimitation == 'K') { // 日付のみ
					// The masking changes mTime itself, so the hidden part stays zeroed or fixed
					// for later reads and displays.
					mTime.hour = 0;
					mTime.minute = 0;
					mTime.second = 0;

				} else if (mInputLimitation == 'T') { // 時刻のみ
					// In time-only mode the date is pinned to year 1, January 1, so only the hour
					// and minute vary.
					mTime.year = 1;
					mTime.month = 0;
					mTime.monthDay = 1;
				}

				return SAUtils.formatDate(mTime);
			}
		}

		/**
		 * 取得した日付時刻をテキストボックスにて表示.
		 * 
		 */
		private void setText() {
			// 日付をテキストボックスに設定
			if (mTime != null) {
				// フォーマット済みのストリングで表示
				String format = SADateFormatUtil.stringDateFormat(
						mContext, SADateFormatUtil.DateFormatPattern.FULL_FORMAT);
				// The date text uses the pattern and locale from SADateFormatUtil, applied to the
				// epoch milliseconds. The time text below uses an strftime pattern from resources.
				Locale locale = SADateFormatUtil.getCurrentDateFormatLocale(mContext);
				SimpleDateFormat simple = new SimpleDateFormat(format, locale);
				mDateText.setText(simple.format(mTime.toMillis(false)));
				mTimeText.setText(mTime.format(mContext.getString(R.string.format_time_strftime)));

			} else {
				mDateText.setText("");
				mTimeText.setText("");
			}
		}
		/**
		 * 分をintervalの値で切り捨てる.
		 * 
		 * @param t Time
		 * @param interval 分単位の間隔
		 */
		private void floorMinite(Time t, int interval) {
			// For example, minute 47 with interval 15 becomes 45. The second overload does the
			// same on a plain int.
			t.minute -= t.minute % interval;
		}
		/**
		 * intervalの値で切り捨てた分を返す.
		 * 
		 * @param minute 分
		 * @param interval 分単位の間隔
		 * @return 変換後の分
		 */
		private int floorMinite(int minute, int interval) {
			return minute - (minute % interval);
		}
	}

	/** 入力タイトルビュー. */
	private final LinearLayout mTitleView;
	/**
	 * Holds the date and time value and its two boxes.
	 */
	private final DateTimeText mDateTime;
	/**
	 * Shows the previous answer, and is hidden when it is disabled, empty or not editable.
	 */
	private final TextView mPastText;
	/**
	 * A container for the Now and Clear buttons.
	 */
	private final LinearLayout mButtons;
	/**
	 * May be null; init then treats the item as unedited.
	 */
	private final ReportEditStatus mReportEditStatus;
	private final boolean mEditingStatusVisualize;
	private final ReportViewActivity mActivity;
	private Button mButtonNow;
	private Button mButtonClear;
	private ReportText mReport;


	/**
	 * コンストラクタ.
	 * 
	 * @param activity ReportViewActivity
	 * @param taskId タスクID
	 * @param reportId レポートID
	 * @param taskStatus タスクステータス
	 * @param status レポート編集状態
	 * @param item レポートアイテム
	 * @param dba DBアクセスオブジェクト
	 * @param readOnly 読み取り専用モード
	 */
	public ViewDateTime(ReportViewActivity activity, String taskId, String reportId,
			Task.Status taskStatus, ReportEditStatus status, ReportItem item, DbAdapter dba,
			boolean readOnly) {

		mActivity = activity;
		mReportEditStatus = status;
		// Set only when the view is editable and the setting is on. The task must either not be
		// reported yet, or be reported but still editable with the reported-task setting also on.
		mEditingStatusVisualize = !readOnly
				&& Settings.getEditingStatusVisualize(activity)
				&& (!taskStatus.isReported() || (taskStatus.isEditable()
						&& Settings.getEditingStatusVisualizeReported(activity)));
	
		// 入力項目タイトル
		mTitleView = SAUtils.createTitleViewLayout(
				activity, item.getItemName(), item.isRequired(), item.getDescription());

		// 入力欄
		int interval = (item.getItemLength() != 0) ? (int)item.getItemLength() : 1;
		// The item length gives the minute step, for example 15 gives quarter hours. A length of 0
		// gives 1, and any fraction is cut off by the cast.
		DateTimeText dateTime = new DateTimeText(activity,
				item.getType().getInputLimitation(), interval, !taskStatus.isEditable() || readOnly);
		mDateTime = dateTime;

		// 過去の回答値
		mPastText = SAUtils.createPastTextView(activity);
		// This is the initial visibility only; load and the read-only check below can hide the
		// view again.
		if (Settings.getEnableViewPostReport(activity)) {
			mPastText.setVisibility(View.VISIBLE);
		} else {
			mPastText.setVisibility(View.GONE);
		}

		// ボタン類
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; setView adds it to the layout later.
		mButtons = (LinearLayout)inflater.inflate(R.layout.view_datetime_buttons, null);
		// 現在時刻ボタン
		mButtonNow = (Button)mButtons.findViewById(R.id.view_datetime_now);
		mButtonNow.setOnClickListener(this);
		// 未定ボタン
		mButtonClear = (Button)mButtons.findViewById(R.id.view_datetime_clear);
		mButtonClear.setOnClickListener(this);
		// ボタンは編集可能な場合のみ表示
		if (!taskStatus.isEditable() || readOnly) {
			// Without editing, the buttons and the previous answer are both hidden.
			mButtons.setVisibility(View.GONE);
			mPastText.setVisibility(View.GONE);
		}
	}

	/**
	 * A starting value is set only for tasks not yet reported. Mode B uses the initial value, D
	 * uses its date with the current time, T uses its time with today's date, and O uses now.
	 * Other modes leave the value unset.
	 */
	@Override
	public void init(String reportId, Task.Status taskStatus, String itemId, ReportItem item)
			throws IOException {

		// 初期値をセットする
		if (!taskStatus.isReported()) {
			if (item.getType().getInitialInputMode() == 'B') { // 開始日付時間

				// 日付時刻をTimeにパース
				Time startTime = new Time();
				// The item's initial value is parsed with the timezone ignored.
				startTime.set(SAUtils.parseDateToTimeIgnoreTimezone(item.getInitialValue()));
				// テキストボックスに設定
				mDateTime.setTime(startTime.minute, startTime.hour,
						startTime.monthDay, startTime.month, startTime.year);

			} else if (item.getType().getInitialInputMode() == 'D') { // 開始日付のみ

				// 日付時刻をTimeにパース
				Time startTime = new Time();
				startTime.set(SAUtils.parseDateToTimeIgnoreTimezone(item.getInitialValue()));

				// 現在時刻のTime
				Time nowTime = new Time();
				// The hour and minute come from now; the date comes from the initial value.
				nowTime.setToNow();

				// テキストボックスに設定
				mDateTime.setTime(nowTime.minute, nowTime.hour,
						startTime.monthDay, startTime.month, startTime.year);

			} else if (item.getType().getInitialInputMode() == 'T') { // 開始時刻のみ

				// 日付時刻をTimeにパース
				Time startTime = new Time();
				startTime.set(SAUtils.parseDateToTimeIgnoreTimezone(item.getInitialValue()));

				// 現在日付のTime
				Time nowTime = new Time();
				// The date comes from today; the hour and minute come from the initial value.
				nowTime.setToNow();

				// テキストボックスに設定
				mDateTime.setTime(startTime.minute, startTime.hour,
						nowTime.monthDay, nowTime.month, nowTime.year);

			} else if (item.getType().getInitialInputMode() == 'O') { // オリジナル初期値

				// 現在時刻をテキストボックスに設定
				Time nowTime = new Time();
				nowTime.setToNow();
				mDateTime.setTime(nowTime.minute, nowTime.hour,
						nowTime.monthDay, nowTime.month, nowTime.year);
			}
		}

		// 編集ステータスがない場合は未編集とする
		EditStatus editStatus = (mReportEditStatus != null)
				? mReportEditStatus.getEditStatus() : EditStatus.UNEDITED;
		// mReport starts from the current formatted value, which is empty if no mode above set
		// one.
		mReport = new ReportText(
				reportId, itemId, item, mDateTime.getTextValue(), editStatus);
		drawEditStatus();
	}

	@Override
	public View getTitleView() {
		return mTitleView;
	}

	@Override
	public void load(List<AbstractReport> list) {
		load(list, null);
	}

	@Override
	public void load(List<AbstractReport> list, ReportPastInfo past) {

		// パース
		if (list != null && list.size() > 0) {
			// Only the first entry is used, and it must be a ReportText.
			mReport = (ReportText)list.get(0);
			if (mReport.getItem().getValue().length() > 0) {
				Time time = SAUtils.parseDateToTimeIgnoreTimezone(
						mReport.getItem().getValue().toString());
				mDateTime.setTime(time.minute, time.hour, time.monthDay, time.month, time.year);
			} else {
				// An empty saved value resets the display to unset.
				mDateTime.clear();
			}
			drawEditStatus();
		}

		// 過去の日付時刻を表示
		if (past != null && past.getReportList() != null && past.getReportList().size() > 0) {
			ReportText text = (ReportText)past.getReportList().get(0);
			String pastText = "";
			if (text.getItem().getValue() != null && text.getItem().getValue().length() > 0) {
				Time time = SAUtils.parseDateToTimeIgnoreTimezone(text.getItem().getValue());
				// The previous answer is formatted to match the limitation. Any other limitation
				// leaves pastText empty, which hides the view below.
				if (mDateTime.mInputLimitation == 'M') {
					// 指定フォーマットでの日時
					pastText = SAUtils.formatExecDate(
							mActivity, time.year, time.month, time.monthDay).toString()
							+ " " + SAUtils.formatExecTime(
									mActivity, time.hour, time.minute).toString();

				} else if (mDateTime.mInputLimitation == 'K') {
					pastText = SAUtils.formatExecDate(mActivity,
							time.year, time.month, time.monthDay).toString();

				} else if (mDateTime.mInputLimitation == 'T') {
					pastText = SAUtils.formatExecTime(mActivity, time.hour,
							time.minute).toString();
				}
			}
			if (pastText.isEmpty()) {
				mPastText.setVisibility(View.GONE);
			} else {
				mPastText.setVisibility(View.VISIBLE);
				mPastText.setText(pastText);
			}
		} else {
			mPastText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isNil() {
		// A date and time item never reports itself as nil.
		return false;
	}

	@Override
	public List<AbstractReport> getReport() {
		List<AbstractReport> list = new ArrayList<AbstractReport>();
		// The current formatted value is copied into mReport, and a new one-item list is returned
		// on each call.
		mReport.setValue(mDateTime.getTextValue());
		list.add(mReport);
		return list;
	}

	@Override
	public void setView(ViewGroup layout) {
		
		layout.addView(mTitleView);
		// 過去の日時を表示
		layout.addView(mPastText);
		// 日時テキストを表示
		mDateTime.setView(layout);
		// ボタンを表示
		layout.addView(mButtons);
	}

	@Override
	public void destroy() {
		mReport.release();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	/**
	 * 編集状態を変更済みにして画面表示を更新する.
	 * 
	 */
	private void updateEditStatus() {
		// Only the first change switches the state and redraws; later edits do nothing here.
		if (mReport.getEditStatus() != EditStatus.EDITED) {
			mReport.setEditStatus(EditStatus.EDITED);
			drawEditStatus();
		}
	}

	/**
	 * 編集状態を表示する.
	 * 
	 */
	private void drawEditStatus() {
		if (mEditingStatusVisualize) {
			// 編集状態に応じた背景を設定する
			int id = mReport.getBackgroundResouceId();
			// Zero or below means there is no background resource, so the title keeps its current
			// one.
			if (id > 0) {
				mTitleView.setBackgroundResource(id);
			}
		}
	}

	@Override
	public void onBackKeyDown(KeyEvent event) {
	}

	@Override
	public void onClick(final View v) {
		// An existing value needs confirmation before Now or Clear replaces it. An unset value is
		// updated at once. Cancelling runs the empty listener and leaves the value as it was.
		if (!mDateTime.getTextValue().isEmpty()) {
			// 値更新の場合の確認ダイアログを表示する
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					updateDateTime(v);
				}
			};
			DialogInterface.OnClickListener ngListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				}
			};
			SAUtils.showUpdateDialog(mActivity, R.string.confirm_update_report, okListener, ngListener);

		} else {
			updateDateTime(v);
		}
	}

	/**
	 * 取得したボタンにより対象の画面表示処理へ移動する.
	 * 
	 * @param v Button
	 */
	private void updateDateTime(View v) {
		// Now goes through setTime, so the minute is floored, for example 14:38 with interval 5
		// becomes 14:35. Clear sets the unset state. Both mark the item edited.
		if (v == mButtonNow) {
			// 現在時刻を取得してtext表示
			Time nowTime = new Time();
			nowTime.setToNow();
			mDateTime.setTime(nowTime.minute, nowTime.hour,
					nowTime.monthDay, nowTime.month, nowTime.year);
			updateEditStatus();

		} else if (v == mButtonClear) {
			// 未定 =>空文字をセット
			mDateTime.clear();
			updateEditStatus();
		}
	}
}
