package jp.co.cyreza.smartattack.android;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * カレンダー（月表示）の6行×7列のマス目と選択中のマスを扱うクラス
 * <p>
 * Weeks start on Monday: column 0 is Monday and column 6 is Sunday, as the header of
 * CalendarActivity labels them. Cells before the 1st and after the last day of the month show the
 * neighbouring months' days. month is 0-based, as in android.text.format.Time.
 * <p>
 * up/down/left/right move the selection by one cell (left/right wrap to the neighbouring row).
 * When up/left go before the 1st, or down/right past the last day, the cursor turns to the
 * previous or next month, selects the target day there and returns true; the opposite move then
 * brings the cursor back to where it was.
 */
public class DayOfMonthCursor {

	private static final int ROWS = 6;
	private static final int COLUMNS = 7;

	private int mYear;
	private int mMonth;

	/** 1日より前に表示する前月の日数 */
	private int mOffset;

	private int mNumDaysInMonth;
	private int mNumDaysInPrevMonth;

	private int mRow;
	private int mColumn;

	/**
	 * @param year 年
	 * @param month 月（0〜11）
	 * @param dayOfMonth 選択する日
	 */
	public DayOfMonthCursor(int year, int month, int dayOfMonth) {
		setMonth(year, month);
		select(dayOfMonth);
	}

	private void setMonth(int year, int month) {
		Calendar cal = new GregorianCalendar(year, month, 1);
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mNumDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Calendar.MONDAY is 2, so a month starting on Monday has no leading cells.
		mOffset = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + COLUMNS) % COLUMNS;
		cal.add(Calendar.MONTH, -1);
		mNumDaysInPrevMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private void previousMonth() {
		setMonth(mYear, mMonth - 1);
	}

	private void nextMonth() {
		setMonth(mYear, mMonth + 1);
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	/**
	 * 1日より前に表示する前月のマスの数（1日の列番号）
	 */
	public int getOffset() {
		return mOffset;
	}

	public int getColumnOf(int day) {
		return (day + mOffset - 1) % COLUMNS;
	}

	/**
	 * マスの日（前月・翌月のマスはその月の日）
	 */
	public int getDayAt(int row, int column) {
		int day = row * COLUMNS + column - mOffset + 1;
		if (day < 1) {
			return mNumDaysInPrevMonth + day;
		}
		if (day > mNumDaysInMonth) {
			return day - mNumDaysInMonth;
		}
		return day;
	}

	public boolean isWithinCurrentMonth(int row, int column) {
		if (row < 0 || column < 0 || row >= ROWS || column >= COLUMNS) {
			return false;
		}
		int day = row * COLUMNS + column - mOffset + 1;
		return day >= 1 && day <= mNumDaysInMonth;
	}

	public void setSelectedRowColumn(int row, int column) {
		mRow = row;
		mColumn = column;
	}

	public boolean isSelected(int row, int column) {
		return mRow == row && mColumn == column;
	}

	public int getSelectedDayOfMonth() {
		return getDayAt(mRow, mColumn);
	}

	/**
	 * 選択中のマスの月（前月:-1、当月:0、翌月:1）
	 */
	public int getSelectedMonthOffset() {
		if (isWithinCurrentMonth(mRow, mColumn)) {
			return 0;
		}
		return mRow == 0 ? -1 : 1;
	}

	/**
	 * 1つ上へ。前月に出た場合は前月のその日を選択してtrueを返す。
	 */
	public boolean up() {
		return moveBackward(COLUMNS);
	}

	/**
	 * 1つ下へ。翌月に出た場合は翌月のその日を選択してtrueを返す。
	 */
	public boolean down() {
		return moveForward(COLUMNS);
	}

	/**
	 * 1つ左へ（行の先頭からは前の行の末尾へ）。前月に出た場合は前月のその日を選択してtrueを返す。
	 */
	public boolean left() {
		return moveBackward(1);
	}

	/**
	 * 1つ右へ（行の末尾からは次の行の先頭へ）。翌月に出た場合は翌月のその日を選択してtrueを返す。
	 */
	public boolean right() {
		return moveForward(1);
	}

	/**
	 * Day number of the selected cell counted from this month's 1st (0 and below are the previous
	 * month's days, above the month's length the next month's).
	 */
	private int getSelectedIndex() {
		return mRow * COLUMNS + mColumn - mOffset + 1;
	}

	private void select(int index) {
		int position = index + mOffset - 1;
		mRow = position / COLUMNS;
		mColumn = position % COLUMNS;
	}

	private boolean moveBackward(int cells) {
		int index = getSelectedIndex() - cells;
		if (index >= 1) {
			select(index);
			return false;
		}
		previousMonth();
		select(index + mNumDaysInMonth);
		return true;
	}

	private boolean moveForward(int cells) {
		int index = getSelectedIndex() + cells;
		if (index <= mNumDaysInMonth) {
			select(index);
			return false;
		}
		int day = index - mNumDaysInMonth;
		nextMonth();
		select(day);
		return true;
	}
}
