/*
 * Draws a six-row, seven-column month grid and turns touch gestures and D-pad keys into day
 * selection and month changes. Painting goes through an offscreen bitmap: state changes set
 * mRedrawScreen and call invalidate(), and onDraw repaints the bitmap only while that flag is set,
 * then copies it to the screen. Each cell gets a background that depends on selection, on whether
 * it is today and on whether it lies in the shown month, then status icons for that date from the
 * parent activity, then the day number. Picking a day stores its millis through Settings.setDate
 * before the parent's fill() or startActivity() runs, and month changes are passed to the parent's
 * goTo().
 */
package jp.co.cyreza.smartattack.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jp.co.cyreza.smartattack.android.db.DateStatus;

/**
 * Renders a month of a calendar. Supports the following features:
 * <li>various visual styles for a specific day:
 * <ul>
 * <li>normal
 * <li>dimmed (the day is not in the current month)
 * <li>selected
 * <li>today.
 * </ul>
 * <p>If there are tasks for a specified day, icons are drawn for them.</p>
 */
public class MonthView extends View {

    /**
     * Selection states drive both drawSelectedBox's choice of drawable and the key handlers;
     * HIDDEN means no cell is highlighted even though the cursor still holds a selected cell.
     */
    static final int SELECTION_HIDDEN = 0;
    static final int SELECTION_PRESSED = 1;
    static final int SELECTION_SELECTED = 2;
    static final int SELECTION_LONGPRESS = 3;

    /**
     * Grid size used by drawing, hit testing and drawingCalc; the MAX_* indexes below are derived
     * once from these at class load.
     */
    static int ROW_SIZE = 6;
    static int COLUMN_SIZE = 7;
    private static int MAX_ROW_INDEX = ROW_SIZE - 1;
    private static int MAX_COLUMN_INDEX = COLUMN_SIZE - 1;

    private Resources mResources;

    /**
     * Holds the grid layout of the shown month and the selected row and column, and is replaced
     * whenever setSelectedTime runs.
     */
    private DayOfMonthCursor mCursor;

    /**
     * Holds the displayed date, not the 1st of the month: init and setSelectedTime set monthDay to
     * 1 only long enough to compute mFirstJulianDay, then restore the full date.
     */
    private Time mViewCalendar;

    // Julian day of the 1st day of the month on screen.
    private int mFirstJulianDay;
    /**
     * Set once in init, so today's highlight only moves when a new view is built.
     */
    private Time mToday;
    private CalendarActivity mParentActivity;

    private Drawable mBoxSelected;
    private Drawable mBoxPressed;
    private Drawable mBoxLongPressed;
    private Drawable mTodayBackground;

    /**
     * Status icons drawn by drawTask; mAllGreen replaces all three when a date's status reports
     * all green.
     */
    private Bitmap mStatusNew;
    private Bitmap mStatusDone;
    private Bitmap mStatusEnd;
    private Bitmap mAllGreen;

    /**
     * Offscreen canvas over mBitmap; null until drawingCalc gets a positive size, and reset to
     * null on detach so onDraw rebuilds it.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private int mSelectionMode = SELECTION_HIDDEN;

    private int mMonthViewBackground;
    private int mMonthOtherMonthColor;
    private int mMonthOtherMonthDayNumberColor;
    private int mMonthDayNumberColor;
    private int mMonthTodayNumberColor;
    private int mMonthSaturdayColor;
    private int mMonthSundayColor;
    private int mMonthBgColor;

    /**
     * Cell size and the left border come from drawingCalc and are shared by drawing, the grid
     * lines and both touch hit tests, so all of them must use the same formulas.
     */
    private int mCellHeight;
    private int mCellWidth;
    private static int WEEK_GAP;
    private static int MONTH_DAY_GAP = 1;
    private int mBorder;

    private static int BUSY_BITS_WIDTH = 6;
    private static int BUSY_BITS_MARGIN = 4;
    private static int TEXT_TOP_MARGIN;

    private GestureDetector mGestureDetector;
    /**
     * Minimum horizontal travel in pixels before a fling counts as a month change.
     */
    private static int HORIZONTAL_FLING_THRESHOLD = 50;

    /**
     * Scratch Time for building navigation targets in onKeyDown and gotoMonth before they go to
     * the parent's goTo().
     */
    private final Time mOtherViewCalendar = new Time();

    /**
     * Set on every touch down and cleared by fling, scroll, long press or tap, so only one of a
     * tap or a long press can act per gesture.
     */
    private boolean mLaunchDayView;
    /**
     * True whenever the offscreen bitmap is out of date; onDraw clears it only after a real
     * repaint.
     */
    private boolean mRedrawScreen = true;
    /**
     * Shared scratch Time for getMillisFor and getSelectedTimeInMillis; both overwrite it fully,
     * so the value is only valid until the next call.
     */
    private final Time mTempTime = new Time();
    private final Rect mBitmapRect = new Rect();
    private final SparseArray<Bitmap> mDayBitmapCache = new SparseArray<Bitmap>(4);
    private final Rect mRect = new Rect();

    // Time of day kept for the selection made with the keys
    private final Time mSavedTime = new Time();

    MonthView(CalendarActivity activity) {
        super(activity);
        init(activity);
    }

    private void init(CalendarActivity parent) {
        setFocusable(true);
        setClickable(true);
        mParentActivity = parent;

        mViewCalendar = new Time();
        long millis = System.currentTimeMillis();
        mViewCalendar.set(millis);
        mViewCalendar.monthDay = 1;
        // Julian day of the 1st of the current month, found by setting monthDay to 1 and
        // normalizing; the full date is restored on the next line so the cursor starts on today.
        mFirstJulianDay = Time.getJulianDay(mViewCalendar.normalize(true), mViewCalendar.gmtoff);
        mViewCalendar.set(millis);
        mCursor = new DayOfMonthCursor(mViewCalendar.year, mViewCalendar.month,
                mViewCalendar.monthDay);

        mToday = new Time();
        mToday.set(System.currentTimeMillis());

        mResources = parent.getResources();
        mBoxSelected = mResources.getDrawable(R.drawable.month_view_selected);
        mBoxPressed = mResources.getDrawable(R.drawable.month_view_pressed);
        // The long-press state reuses the selected-box drawable.
        mBoxLongPressed = mResources.getDrawable(R.drawable.month_view_selected);
        mTodayBackground = mResources.getDrawable(R.drawable.month_view_today_background);
        mStatusNew = BitmapFactory.decodeResource(mResources, R.drawable.status_new);
        mStatusDone = BitmapFactory.decodeResource(mResources, R.drawable.status_done);
        mStatusEnd = BitmapFactory.decodeResource(mResources, R.drawable.status_end);
        mAllGreen = BitmapFactory.decodeResource(mResources, R.drawable.btn_check_buttonless_on);

        Resources resources = getResources();
        mMonthViewBackground = resources.getColor(R.color.month_view_background);
        mMonthOtherMonthColor = resources.getColor(R.color.month_other_month);
        mMonthOtherMonthDayNumberColor = resources.getColor(R.color.month_other_month_day_number);
        mMonthDayNumberColor = resources.getColor(R.color.month_day_number);
        mMonthTodayNumberColor = resources.getColor(R.color.month_today_number);
        mMonthSaturdayColor = resources.getColor(R.color.month_saturday);
        mMonthSundayColor = resources.getColor(R.color.month_sunday);
        mMonthBgColor = resources.getColor(R.color.month_bgcolor);

        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {

                        mLaunchDayView = false;
                        mSelectionMode = SELECTION_HIDDEN;
                        // Distances use the whole gesture from the down event, so a slow diagonal
                        // drag that ends mostly horizontal still counts.
                        int distanceX = Math.abs((int) e2.getX() - (int) e1.getX());
                        int distanceY = Math.abs((int) e2.getY() - (int) e1.getY());

                        // Rejects short swipes and mostly vertical ones; returning false lets the
                        // event fall through to the view's default handling.
                        if (distanceX < HORIZONTAL_FLING_THRESHOLD || distanceX < distanceY) {
                            return false;
                        }
                        // A leftward swipe (negative velocity) shows the next month and a
                        // rightward one the previous month.
                        if (velocityX < 0) {
                            nextMonth();
                        } else {
                            prevMonth();
                        }
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent ev) {
                        mLaunchDayView = true;
                        return true;
                    }

                    public void setSelectedCell(MotionEvent ev) {
                        int ex = (int) ev.getX();
                        // Inverts the layout from drawBox: row = (y - WEEK_GAP) / (row pitch) and
                        // column = (x - mBorder) / (column pitch). With a 67 px cell and a gap of
                        // 1, x = 140 and a border of 2 gives column 138 / 68 = 2.
                        int ey = ((int) ev.getY() - WEEK_GAP) / (WEEK_GAP + mCellHeight);
                        int ecix = (ex - mBorder) / (MONTH_DAY_GAP + mCellWidth);

                        // Touches past the last row or column, such as in the stretched right or
                        // bottom edge, snap to the last cell; only the upper bound is clamped.
                        if (ey > MAX_ROW_INDEX) {
                            ey = MAX_ROW_INDEX;
                        }
                        if (ecix > MAX_COLUMN_INDEX)
                            ecix = MAX_COLUMN_INDEX;

                        mCursor.setSelectedRowColumn(ey, ecix);
                    }

                    @Override
                    public void onShowPress(MotionEvent ev) {
                        setSelectedCell(ev);
                        mSelectionMode = SELECTION_PRESSED;
                        mRedrawScreen = true;
                        invalidate();
                    }

                    @Override
                    public void onLongPress(MotionEvent ev) {
                        // Skips long presses that follow a scroll or fling in the same gesture.
                        if (!mLaunchDayView)
                            return;
                        mLaunchDayView = false;
                        mSelectionMode = SELECTION_LONGPRESS;
                        mRedrawScreen = true;
                        invalidate();

                        int x = (int) ev.getX();
                        int y = (int) ev.getY();
                        // The date is recomputed from the touch point rather than read from the
                        // cursor, using the same hit test as setSelectedCell.
                        Settings.setDate(mParentActivity, getSelectedMillisFor(x, y));
                        mParentActivity.startActivity();
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

                        mLaunchDayView = false;
                        // Scrolling cancels any pending tap or long press and hides the highlight,
                        // repainting only if something was shown.
                        if (mSelectionMode != SELECTION_HIDDEN) {
                            mSelectionMode = SELECTION_HIDDEN;
                            mRedrawScreen = true;
                            invalidate();
                        }
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent ev) {
                        // A tap acts only if no scroll, fling or long press came first; it
                        // highlights the cell, stores its date and asks the parent to refill.
                        if (mLaunchDayView) {
                            setSelectedCell(ev);
                            mSelectionMode = SELECTION_SELECTED;
                            mRedrawScreen = true;
                            invalidate();

                            mLaunchDayView = false;
                            int x = (int) ev.getX();
                            int y = (int) ev.getY();
                            Settings.setDate(mParentActivity, getSelectedMillisFor(x, y));
                            mParentActivity.fill();
                        }
                        return true;
                    }
                });
    }


    /**
     * Same hit test as setSelectedCell, turned into millis for that cell through getMillisFor.
     */
    private long getSelectedMillisFor(int x, int y) {
        int row = (y - WEEK_GAP) / (WEEK_GAP + mCellHeight);
        int column = (x - mBorder) / (MONTH_DAY_GAP + mCellWidth);

        if (row > MAX_ROW_INDEX)
            row = MAX_ROW_INDEX;
        if (column > MAX_COLUMN_INDEX)
            column = MAX_COLUMN_INDEX;

        return getMillisFor(row, column);
    }

    /**
     * Cell index row * 7 + column is shifted by the cursor's offset so the result is a monthDay
     * relative to the shown month. With an offset of 3, cell (0,3) gives monthDay 1 and cell (0,0)
     * gives -2, which normalize rolls back into the previous month; cells past the month's end
     * roll forward the same way.
     */
    private long getMillisFor(int row, int column) {
        DayOfMonthCursor cursor = mCursor;
        Time time = mTempTime;
        time.set(mViewCalendar);
        time.monthDay = (row * 7 + column) - cursor.getOffset() + 1;
        // normalize(true) ignores the DST flag while resolving out-of-range fields and returns the
        // result in millis.
        return time.normalize(true);
    }

    int getSelectionMode() {
        return mSelectionMode;
    }

    void setSelectionMode(int mode) {
        mSelectionMode = mode;
    }

    /**
     * Gets the month shown by this view, which is a number between 0 and 11,
     * @see Time#month
     * 
     * @return the displayed month
     */
    long getCurrentMonth() {
        return mViewCalendar.month;
    }

    /**
     * Returns the date of the first cell shown, in milliseconds.
     */
    long getStartDate() {
        // Cell (0,0) may fall in the previous month, so this can be earlier than the 1st.
        return getMillisFor(0, 0);
    }

    /**
     * Returns the date of the last cell shown.
     */
    long getEndDate() {
        // The bottom-right cell, often a day in the following month.
        return getMillisFor(MAX_ROW_INDEX, MAX_COLUMN_INDEX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // New size means new cell geometry and possibly a new bitmap, so a full repaint is forced.
        drawingCalc(w, h);
        mRedrawScreen = true;
        clearBitmapCache();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearBitmapCache();

        // The recycled bitmap is kept in the field; drawingCalc sees isRecycled() and replaces it
        // once mCanvas being null makes onDraw call it again.
        if (mBitmap != null)
            mBitmap.recycle();
        mCanvas = null;
        mRedrawScreen = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRedrawScreen) {
            // mCanvas is null before the first valid size and after detach; if the size is still
            // zero, drawingCalc creates nothing, the flag stays set and the next onDraw tries
            // again.
            if (mCanvas == null) {
                drawingCalc(getWidth(), getHeight());
            }
            Canvas canvas2 = mCanvas;
            if (canvas2 != null) {
                // Clears to transparent before the repaint so nothing from the last frame remains.
                canvas2.drawColor(0, PorterDuff.Mode.CLEAR);
                doDraw(canvas2);
                mRedrawScreen = false;
            }
        }
        if (mBitmap != null) {
            // The same rectangle serves as source and destination, copying the bitmap 1:1 at the
            // view origin.
            canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
        }
    }

    private void doDraw(Canvas canvas) {
        Paint p = new Paint();
        Rect r = mRect;
        DayOfMonthCursor cursor = mCursor;

        // Starts i at the Julian day of cell (0,0) by stepping back from the 1st by the column day
        // 1 sits in, then advances it once per cell in row-major order.
        int widthOffset = cursor.getColumnOf(1);
        int i = mFirstJulianDay - widthOffset;
        // Draw all the days shown in the grid
        int j;

        canvas.drawColor(mMonthViewBackground);
        for (int k = 0; k < ROW_SIZE; k++) {
            for (j = 0; j < COLUMN_SIZE; j++) {
                drawBox(i, 0, k, j, canvas, p, r);
                i++;
            }
        }

        // Grid lines go on last so they sit above the cell backgrounds and icons.
        drawGrid(canvas, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector's result decides whether the event is consumed; otherwise View's own
        // handling runs, which covers clicks and long clicks.
        if (mGestureDetector.onTouchEvent(event))
            return true;

        return super.onTouchEvent(event);
    }

    private void drawGrid(Canvas canvas, Paint p) {

        p.setColor(mMonthOtherMonthColor);
        p.setAntiAlias(false);

        double y;
        float x;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        for (int i = 0; i < ROW_SIZE; i++) {
            // Each row gets a horizontal line one pixel above its top edge; columns get lines only
            // between cells, starting at index 1, so there is none at the left edge.
            y = WEEK_GAP + (mCellHeight + WEEK_GAP) * i - 1;
            canvas.drawLine(0, (float) y, width, (float) y, p);
        }

        for (int i = 1; i < COLUMN_SIZE; i++) {
            x = mBorder + (MONTH_DAY_GAP + mCellWidth) * i - 1;
            canvas.drawLine((float) x, WEEK_GAP, (float) x, height, p);
        }
    }


    private void drawBox(int julianDay, int offSet, int row, int column, Canvas canvas, Paint p,
            Rect r) {
        // A cell shows a selection only while the selection is not hidden and the cursor marks
        // this row and column.
        boolean isSelectd = (mSelectionMode != SELECTION_HIDDEN)
                && mCursor.isSelected(row, column);
        boolean withinCurrentMonth = mCursor.isWithinCurrentMonth(row, column);
        // Today needs the cursor's year and month to match today as well as the day number; days
        // in other months are handled first, so a matching number there never gets the today
        // style.
        boolean isToday = mCursor.getDayAt(row, column) == mToday.monthDay
                && (mCursor.getYear() == mToday.year && mCursor.getMonth() == mToday.month);

        // Cell origin: one gap above each row, and the left border plus one day gap per column;
        // drawGrid and the hit tests use the same pitches.
        int y = WEEK_GAP + (mCellHeight + WEEK_GAP) * row;
        int x = mBorder + (MONTH_DAY_GAP + mCellWidth) * column;
        r.top = y;
        r.left = x;
        r.bottom = y + mCellHeight;
        r.right = x + mCellWidth;

        // The first column reaches past the left edge and the last column absorbs the right
        // border, so the outer cells cover the view's full width; the last row likewise runs to
        // the bottom edge.
        if (column == 0)
            r.left = -1;
        else if (column == MAX_COLUMN_INDEX)
            r.right = +r.right + mBorder + 2;
        if (row == MAX_ROW_INDEX)
            r.bottom = getMeasuredHeight();

        if (!withinCurrentMonth) {
            if (isSelectd)
                drawSelectedBox(canvas, r);
            else {
                // Out-of-month cells are grown one pixel up, and left except in the first column,
                // so their fill covers the spacing beside them.
                r.top = r.top - 1;
                if (column != 0) {
                    r.left = r.left - 1;
                }
                p.setStyle(Paint.Style.FILL);
                p.setColor(mMonthBgColor);
                canvas.drawRect(r, p);
            }
        } else if (isSelectd) {
            drawSelectedBox(canvas, r);
        } else if (isToday) {
            // Draw background for today
            Drawable drawable = mTodayBackground;
            drawable.setBounds(r);
            drawable.draw(canvas);
        }

        // Icons are drawn after the background and before the number, so the number sits on top of
        // them.
        drawTask(getMillisFor(row, column), canvas, r, p);

        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTypeface(null);
        p.setTextSize(mResources.getDimension(R.dimen.month_day_text));

        // Colour priority: other month, then today (unless selected), then Sunday, then Saturday,
        // then the normal colour.
        if (!withinCurrentMonth)
            p.setColor(mMonthOtherMonthDayNumberColor);
        else if (isToday && !isSelectd)
            p.setColor(mMonthTodayNumberColor);
        else if (CalendarActivity.isSunday(column))
            p.setColor(mMonthSundayColor);
        else if (CalendarActivity.isSaturday(column))
            p.setColor(mMonthSaturdayColor);
        else
            p.setColor(mMonthDayNumberColor);

        p.setTextAlign(Paint.Align.CENTER);
        // Text is centred in the cell width minus the space kept for the right margin; the
        // baseline is one text size plus the top margin below the cell top.
        y = (int) (r.top + p.getTextSize() + TEXT_TOP_MARGIN);
        x = r.left + (r.right - BUSY_BITS_MARGIN - BUSY_BITS_WIDTH - r.left) / 2;

        canvas.drawText(String.valueOf(mCursor.getDayAt(row, column)), x, y, p);
    }

    private void drawSelectedBox(Canvas canvas, Rect r) {
        Drawable drawable;
        // Any mode other than SELECTED or PRESSED, such as LONGPRESS, falls through to the
        // long-press drawable.
        if (mSelectionMode == SELECTION_SELECTED)
            drawable = mBoxSelected;
        else if (mSelectionMode == SELECTION_PRESSED)
            drawable = mBoxPressed;
        else
            drawable = mBoxLongPressed;

        drawable.setBounds(r);
        drawable.draw(canvas);
    }

    private void drawingCalc(int width, int height) {
        // Height is shared by six rows and their gaps. For width 480 with a day gap of 1: cell
        // width (480 - 6) / 7 = 67, and border (480 - 6 * 68 - 67) / 2 = 2, which centres the 5
        // leftover pixels.
        mCellHeight = (height - 6 * WEEK_GAP) / ROW_SIZE;
        int i = 6 * MONTH_DAY_GAP;
        mCellWidth = (width - i) / COLUMN_SIZE;
        mBorder = (width - 6 * (MONTH_DAY_GAP + mCellWidth) - mCellWidth) / 2;

        // The bitmap is replaced only when missing, recycled or the wrong size, and only for a
        // positive size, since createBitmap needs positive dimensions.
        if (mBitmap == null || mBitmap.isRecycled() || (mBitmap.getHeight() != height)
                || (mBitmap.getWidth() != width)) {
            if ((width > 0) && (height > 0)) {
                if (mBitmap != null)
                    mBitmap.recycle();

                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
            }
        }

        // Always updated, even when no bitmap could be made, so onDraw copies exactly the view's
        // current area.
        mBitmapRect.top = 0;
        mBitmapRect.bottom = height;
        mBitmapRect.left = 0;
        mBitmapRect.right = width;
    }

    private void clearBitmapCache() {
        recycleAndClearBitmapCache(mDayBitmapCache);
    }

    private void recycleAndClearBitmapCache(SparseArray<Bitmap> cache) {
        int size = cache.size();

        // Each cached bitmap is recycled before the entries are dropped, freeing native memory at
        // once.
        for (int i = 0; i < size; i++) {
            Bitmap b = cache.valueAt(i);
            b.recycle();
        }

        cache.clear();
    }

    /**
     * 各日にステータスアイコンを表示する
     */
    private void drawTask(long millis, Canvas canvas, Rect rect, Paint paint) {

        // The "yyyy/MM/dd" string is the key passed to the parent activity's status lookup; a null
        // status means nothing is drawn for that day.
        CharSequence date = DateFormat.format("yyyy/MM/dd", millis);
        DateStatus status = mParentActivity.getStatus(date);
        if (status == null) {
            return;
        }

        if (status.isAllGreen()) {
            // The all-green icon is centred horizontally, with its top placed 10 px lower than
            // bottom-aligned, so it reaches past the cell's bottom edge.
            int x = (rect.right + rect.left) / 2 - (mAllGreen.getWidth() / 2);
            int y = rect.bottom - mAllGreen.getHeight() + 10;
            canvas.drawBitmap(mAllGreen, x, y, paint);
        } else {
            // Otherwise up to three icons line up along the bottom edge: end at the left, done in
            // the centre, new at the right.
            if (status.hasEnd()) {
                canvas.drawBitmap(mStatusEnd, rect.left, rect.bottom - mStatusEnd.getHeight(),
                        paint);
            }
            if (status.hasDone()) {
                canvas.drawBitmap(mStatusDone,
                        (rect.right + rect.left) / 2 - (mStatusDone.getWidth() / 2),
                        rect.bottom - mStatusNew.getHeight(), paint);
            }
            if (status.hasNew()) {
                canvas.drawBitmap(mStatusNew, rect.right - mStatusNew.getWidth(), rect.bottom
                        - mStatusNew.getHeight(), paint);
            }
        }
    }

    /**
     * Lets the parent force a full repaint after status data changes, since onDraw alone only
     * copies the stale bitmap.
     */
    void redrawStatus() {
        mRedrawScreen = true;
        invalidate();
    }

    /**
     * Sets which day is currently selected.<br>
     * 
     * @param time The time to set
     * @see Time#set(Time)
     */
    void setSelectedTime(Time time) {
        // The full time is kept so key-driven selections reuse its hour, minute and second in
        // getSelectedTimeInMillis.
        mSavedTime.set(time);
        Time time2 = mViewCalendar;
        time2.set(time);
        time2.monthDay = 1;
        // Same first-of-month Julian day computation as in init, then the full date is restored
        // and a fresh cursor is built for it.
        mFirstJulianDay = Time.getJulianDay(
                mViewCalendar.normalize(true), mViewCalendar.gmtoff);
        time2.set(time);
        mCursor = new DayOfMonthCursor(time.year, time.month, time.monthDay);
        mRedrawScreen = true;
        invalidate();
    }

    private long getSelectedTimeInMillis() {
        Time time = mTempTime;
        time.set(mViewCalendar);
        // The selected cell may lie in an adjacent month, so the cursor's month offset is added
        // first and normalize rolls month and year as needed.
        time.month += mCursor.getSelectedMonthOffset();
        time.monthDay = mCursor.getSelectedDayOfMonth();
        time.second = mSavedTime.second;
        time.minute = mSavedTime.minute;
        time.hour = mSavedTime.hour;
        return time.normalize(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Press length is measured from key down to key up and compared with the system long-press
        // timeout.
        long duration = event.getEventTime() - event.getDownTime();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (mSelectionMode == SELECTION_HIDDEN)
                    break;

                // A centre press that made the selection visible only turns it into a solid
                // selection; the next press acts on it.
                if (mSelectionMode == SELECTION_PRESSED) {
                    // This was the first press when there was nothing selected.
                    // Change state so that the selected box is drawn.
                    mSelectionMode = SELECTION_SELECTED;
                    mRedrawScreen = true;
                    invalidate();
                    break;
                }

                // A short press opens the activity for the selected day and then refills the
                // parent; a long press shows the long-press highlight, fires performLongClick and
                // refills.
                if (duration < ViewConfiguration.getLongPressTimeout()) {
                    Settings.setDate(mParentActivity, getSelectedTimeInMillis());
                    mParentActivity.startActivity();
                    Settings.setDate(mParentActivity, getSelectedTimeInMillis());
                    mParentActivity.fill();

                } else {
                    mSelectionMode = SELECTION_LONGPRESS;
                    mRedrawScreen = true;
                    invalidate();
                    performLongClick();
                    Settings.setDate(mParentActivity, getSelectedTimeInMillis());
                    mParentActivity.fill();
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // onKeyDown has already moved the cursor, so key up only stores the new date and
                // refills the parent.
                Settings.setDate(mParentActivity, getSelectedTimeInMillis());
                mParentActivity.fill();
                break;
            }
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While nothing is highlighted, the first Enter or arrow key only reveals the selection
        // and the centre key shows the pressed state; the cursor does not move.
        if (mSelectionMode == SELECTION_HIDDEN) {
            // Show the selection first if it is hidden.
            if (keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                mSelectionMode = SELECTION_SELECTED;
                mRedrawScreen = true;
                invalidate();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                mSelectionMode = SELECTION_PRESSED;
                mRedrawScreen = true;
                invalidate();
                return true;
            }
        }

        // Change the selection
        mSelectionMode = SELECTION_SELECTED;
        Time weekStart = null;

        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                handled = true;
                // When up() returns true, the date to show is built from the previous month and
                // the cursor's selected day, and down() undoes the move so the parent's goTo() can
                // take over from the old state; the other three arrows follow the same pattern.
                boolean up = mCursor.up();
                if (up) {
                    weekStart = mOtherViewCalendar;
                    weekStart.set(mViewCalendar);
                    weekStart.month--;
                    weekStart.monthDay = mCursor.getSelectedDayOfMonth();
                    mCursor.down();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                handled = true;
                boolean down = mCursor.down();
                if (down) {
                    weekStart = mOtherViewCalendar;
                    weekStart.set(mViewCalendar);
                    weekStart.month++;
                    weekStart.monthDay = mCursor.getSelectedDayOfMonth();
                    mCursor.up();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = true;
                boolean left = mCursor.left();
                if (left) {
                    weekStart = mOtherViewCalendar;
                    weekStart.set(mViewCalendar);
                    weekStart.month--;
                    weekStart.monthDay = mCursor.getSelectedDayOfMonth();
                    mCursor.right();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = true;
                boolean right = mCursor.right();
                if (right) {
                    weekStart = mOtherViewCalendar;
                    weekStart.set(mViewCalendar);
                    weekStart.month++;
                    weekStart.monthDay = mCursor.getSelectedDayOfMonth();
                    mCursor.left();
                }
                break;
            // Soft keys change the month but leave handled false, so this method returns false for
            // them and does no redraw of its own.
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                prevMonth();
                break;
            case KeyEvent.KEYCODE_SOFT_LEFT:
                nextMonth();
                break;
            // Enter opens the activity at once with the selected day and returns without the
            // redraw below.
            case KeyEvent.KEYCODE_ENTER: {
                Settings.setDate(mParentActivity, getSelectedTimeInMillis());
                mParentActivity.startActivity();
                return true;
            }
            default:
                break;
        }

        // Navigation leaves the redraw to the parent's goTo(); a move inside the month just
        // repaints.
        if (weekStart != null) {
            weekStart.normalize(true);
            mParentActivity.goTo(weekStart);

        } else if (handled) {
            mRedrawScreen = true;
            invalidate();
        }

        return handled;
    }


    /**
     * find next month
     */
    private void nextMonth() {
        gotoMonth(1);
    }

    /**
     * find previous month
     */
    private void prevMonth() {
        gotoMonth(-1);
    }

    /**
     * Copies the displayed date, shifts the month and normalizes, so December plus 1 becomes
     * January of the next year. The day of month is kept, so January 31 plus 1 gives February 31,
     * which normalize rolls into early March.
     */
    private void gotoMonth(int i) {
        Time time = mOtherViewCalendar;
        time.set(mViewCalendar);
        time.month += i;
        time.normalize(true);
        mParentActivity.goTo(time);
    }
}
