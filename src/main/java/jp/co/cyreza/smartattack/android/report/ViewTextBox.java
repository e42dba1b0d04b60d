/*
 * Builds one text-entry report item: a title, an optional past-report line, an input box with an
 * optional barcode button, and, when both a minimum and a maximum are set, a range hint and a
 * range warning. The constructor picks a plain, numeric or barcode widget from the item type and
 * from marker characters in the item name. load copies a saved ReportText into the box, and
 * getReport writes the box text back into that same object. Numeric boxes check their range when
 * they lose focus or the back key is pressed, then post View.GONE or View.VISIBLE to mHandler,
 * which shows or hides the warning. A touch or key release, or a barcode result, marks the report
 * EDITED and redraws the title background.
 */
package jp.co.cyreza.smartattack.android.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SABarcodeReaderActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.ReportItem.KnownType;
import jp.co.cyreza.smartattack.android.db.ReportItem.Type;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.report.NumberInputEditText.NumberViewCallBack;

public class ViewTextBox implements ViewReport {

	private ReportText mReport;
	private final LinearLayout mLayout;
	private final LinearLayout mTitleView;
	private final TextView mPastText;
	private final TextView mEditText;
	private final TextView mInputRangeMsg;
	private final TextView mInputRangeWarn;
	private final Button mBarcodeButton;
	private final Activity mActivity;
	private final boolean mEditingStatusVisualize;
	private final boolean mIsEditable;
	private final InputRange mInputRange;
	private EditStatusUpdater mUpdater = new EditStatusUpdater();
	private final static int DEFAULT_EDGE = 8;
	/**
	 * Receives the "state" int that MyEditText.formatNumber posts, which is a View visibility
	 * constant, and applies it to the warning as it is. The null check is needed because the
	 * warning exists only for editable items with both bounds set.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message aMsg) {
			int state = aMsg.getData().getInt("state");
			if (mInputRangeWarn != null) {
				mInputRangeWarn.setVisibility(state);
			}
		}

	};

	public ViewTextBox(Activity activity, String projectId, String taskId, Task.Status taskStatus, ReportEditStatus reportEditStatus, ReportItem item, DbAdapter dbAdapter, boolean readOnly) {
		mActivity = activity;
		EditStatus editStatus = EditStatus.UNEDITED;
		if (reportEditStatus != null) {
			editStatus = reportEditStatus.getEditStatus();
		}
		mReport = new ReportText(projectId, taskId, item, editStatus);
		// Editing status is shown only when the view is not read-only and the setting is on. The
		// task must also be either unreported, or both editable and covered by the separate
		// setting for reported tasks.
		mEditingStatusVisualize = !readOnly && Settings.getEditingStatusVisualize(activity)
				&& (!taskStatus.isReported() || (taskStatus.isEditable() && Settings.getEditingStatusVisualizeReported(activity)));
		mInputRange = new InputRange(item);
		ParsedItem parsedItem = ParsedItem.parse(activity, item.getItemName());
		mTitleView = SAUtils.createTitleViewLayout(activity, parsedItem.getParsedItemName(), item.isRequired(), item.getDescription());
		mLayout = new LinearLayout(activity);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mPastText = SAUtils.createPastTextView(activity);
		if (Settings.getEnableViewPostReport(activity)) {
			mPastText.setVisibility(View.VISIBLE);
			((ReportViewActivity) activity).getScrollView().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mPastText != null && mPastText.getParent() != null) {
						mPastText.getParent().requestDisallowInterceptTouchEvent(false);
					}
					return false;
				}
			});
			// A touch on the past text stops its ancestors from intercepting the gesture, so the
			// gesture reaches this view rather than the scroll view.
			mPastText.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mPastText != null && mPastText.getParent() != null) {
						mPastText.getParent().requestDisallowInterceptTouchEvent(true);
					}
					return false;
				}
			});
		} else {
			mPastText.setVisibility(View.GONE);
		}
		mIsEditable = taskStatus.isEditable() && !readOnly;

		if (mIsEditable) {
			// BARCODE_TAP uses a box that opens the scanner when tapped, and it gets no range
			// checking or edit-status listeners. BARCODE_BUTTON keeps a normal box with no range
			// check and adds a scanner button. Otherwise NNN and ANN types get
			// NumberInputEditText, and other types get a range-aware MyEditText.
			switch (parsedItem.getEditMode()) {
			case BARCODE_TAP:
				mEditText = new BarcodeEditText(activity, item);
				mBarcodeButton = null;
				break;
			case BARCODE_BUTTON:
				mEditText = new MyEditText(activity, item.getType(), null, mHandler);
				mEditText.setOnTouchListener(mUpdater);
				mEditText.setOnKeyListener(mUpdater);
				mBarcodeButton = new Button(activity);
				mBarcodeButton.setText(R.string.view_textbox_barcode_button);
				// The item id, parsed as an int, becomes the request code, so a non-numeric id
				// throws here.
				mBarcodeButton.setOnClickListener(new CallBarcodeApp(mActivity, Integer.parseInt(item.getItemId())));
				break;
			default:
				if (item.getType() == KnownType.NNN || item.getType() == KnownType.ANN) {
					mEditText = new NumberInputEditText(activity, item, mInputRange, mHandler);
				} else {
					mEditText = new MyEditText(activity, item.getType(), mInputRange, mHandler);
				}
				mEditText.setOnTouchListener(mUpdater);
				mEditText.setOnKeyListener(mUpdater);
				mBarcodeButton = null;
			}
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

			setFilter(item);
		} else {
			mEditText = SAUtils.createReadOnlyTextBox(activity);
			mBarcodeButton = null;
			// Read-only items never show the past value.
			mPastText.setVisibility(View.GONE);
		}
		// Runs after setFilter, so in editable mode the initial value also passes through the
		// length, type and line filters.
		mEditText.setText(item.getInitialValue());

		// A width of 0 with weight 1 makes the box fill whatever width the barcode button leaves.
		LinearLayout.LayoutParams edittextParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT);
		edittextParams.weight = 1;
		mLayout.addView(mEditText, edittextParams);
		if (mBarcodeButton != null) {
			mLayout.addView(mBarcodeButton, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Bounds are shown without trailing zeros. For example, min "0.50" and max "100" become
		// "0.5" and "100", because toPlainString expands the 1E+2 that stripTrailingZeros gives
		// for 100.
		if (mIsEditable && mInputRange.isLimitRange()) {
			String items[] = new String[2];
			items[0] = mInputRange.getMinValue().stripTrailingZeros().toPlainString();
			items[1] = mInputRange.getMaxValue().stripTrailingZeros().toPlainString();
			String inputRangeInfo = String.format(activity.getString(R.string.msg_value_range), items);
			mInputRangeMsg = new TextView(activity);
			mInputRangeMsg.setText(inputRangeInfo);
			mInputRangeMsg.setPadding(DEFAULT_EDGE, 0, DEFAULT_EDGE, 0);
			mInputRangeWarn = new TextView(activity);
			mInputRangeWarn.setPadding(DEFAULT_EDGE, 0, DEFAULT_EDGE, DEFAULT_EDGE / 2);
			mInputRangeWarn.setTextColor(activity.getResources().getColor(R.color.report_item_valid_error));
			// The wording depends on whether out-of-range values are kept or cleared by
			// formatNumber.
			mInputRangeWarn.setText(mIsEditable && mInputRange.isOutOfRangeEnable() ? activity
					.getString(R.string.msg_range_over)
					: activity.getString(R.string.msg_range_over_with_clear));
			// Stays hidden until formatNumber reports a value outside the bounds.
			mInputRangeWarn.setVisibility(View.GONE);
		} else {
			mInputRangeMsg = null;
			mInputRangeWarn = null;
		}
	}

	@Override
	public void init(String projectId, Task.Status status, String taskId, ReportItem item) throws IOException {
		drawEditStatus();
	}

	@Override
	public View getTitleView() {
		return mTitleView;
	}

	/**
	 * Filters always include the length limit, then the type filter if FilterUtils has one. Last
	 * comes a line-count filter when the item is multiline with a height above 1, or a single-line
	 * filter otherwise.
	 */
	private void setFilter(ReportItem item) {
		Type type = item.getType();
		List<InputFilter> filterList = new ArrayList<InputFilter>(2);
		filterList.add(new LengthFilter((int) item.getItemLength()));
		InputFilter filter = FilterUtils.getFilter(type);
		if (null != filter) {
			filterList.add(filter);
		}
		if (item.isMultiline() && 1 < item.getHeight()) {
			filterList.add(FilterUtils.newMultilineFilter(item.getHeight()));
		} else {
			filterList.add(FilterUtils.FILTER_SINGLE_LINE);
		}
		mEditText.setFilters(filterList.toArray(new InputFilter[filterList.size()]));
	}

	@Override
	public void load(List<AbstractReport> reportList) {
		load(reportList, null);
	}

	@Override
	public void load(List<AbstractReport> reportList, ReportPastInfo reportPastInfo) {
		// Only the first report is used. It replaces mReport, so a later getReport writes into the
		// loaded object.
		if (reportList != null && 0 < reportList.size()) {
			mReport = (ReportText) reportList.get(0);
			mEditText.setText(mReport.getItem().getValue());
			drawEditStatus();
		}
		if (Settings.getEnableViewPostReport(mActivity) && reportPastInfo != null && reportPastInfo.getReportList() != null
				&& reportPastInfo.getReportList().size() > 0) {
			ReportText pastReport = (ReportText) reportPastInfo.getReportList().get(0);
			// An empty past value hides the line instead of showing a blank row.
			if (pastReport.getItem().getValue().toString().isEmpty()) {
				mPastText.setVisibility(View.GONE);
			} else {
				mPastText.setText(pastReport.getItem().getValue());
				mPastText.setVisibility(View.VISIBLE);
			}
		} else {
			mPastText.setVisibility(View.GONE);
		}
	}

	@Override
	public List<AbstractReport> getReport() {
		// Formatting runs first, so a numeric value cleared for being out of range is stored as
		// empty text.
		if (mEditText instanceof MyEditText) {
			((MyEditText) mEditText).formatNumber();
		}
		mReport.setValue(String.valueOf(mEditText.getText()));
		List<AbstractReport> reportList = new ArrayList<AbstractReport>();
		reportList.add(mReport);
		return reportList;
	}

	@Override
	public void setView(ViewGroup viewGroup) {
		viewGroup.addView(mTitleView);
		viewGroup.addView(mPastText);
		viewGroup.addView(mLayout);
		if (null != mInputRangeMsg) {
			viewGroup.addView(mInputRangeMsg);
		}
		if (null != mInputRangeWarn) {
			viewGroup.addView(mInputRangeWarn);
		}
	}

	@Override
	public void onBackKeyDown(KeyEvent event) {
		// Read-only boxes skip this. Numeric boxes also drop focus after formatting.
		if (mIsEditable) {
			((MyEditText) mEditText).onBackKeyDown();
			if (mEditText instanceof NumberInputEditText) {
				mEditText.clearFocus();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted. The scanned "SCAN_RESULT" text replaces the box content,
		// is formatted like a typed number, and counts as an edit.
		if (resultCode == Activity.RESULT_OK && data != null) {
			mEditText.setText(data.getStringExtra("SCAN_RESULT"));
			if (mEditText instanceof MyEditText) {
				((MyEditText) mEditText).formatNumber();
			}
			updateEditStatus();
		}
	}

	@Override
	public void destroy() {
		mReport.release();
	}

	private void updateEditStatus() {
		// Only the first change to EDITED triggers a redraw, so repeated edits cost nothing.
		if (mReport.getEditStatus() != EditStatus.EDITED) {
			mReport.setEditStatus(EditStatus.EDITED);
			drawEditStatus();
		}
	}

	private void drawEditStatus() {
		if (mEditingStatusVisualize) {
			// A resource id of 0 or less leaves the current background unchanged.
			int resId = mReport.getBackgroundResouceId();
			if (resId > 0) {
				mTitleView.setBackgroundResource(resId);
			}
		}
	}

	private enum EditMode {
		NORMAL,
		BARCODE_TAP,
		BARCODE_BUTTON,
	}

	private static class ParsedItem {
		private EditMode mMode;
		private String mParsedItemName;

		private ParsedItem(EditMode editMode, String parsedItemName) {
			mMode = editMode;
			mParsedItemName = parsedItemName;
		}

		public EditMode getEditMode() {
			return mMode;
		}

		public String getParsedItemName() {
			return mParsedItemName;
		}

		/**
		 * The first marker is checked before the second, and an empty marker turns its check off.
		 * On a match, one character is deleted at the marker's first position. For example, with
		 * marker "*", the name "Lot*" yields BARCODE_TAP and the title "Lot". A name with neither
		 * marker stays NORMAL and keeps its full name.
		 */
		public static ParsedItem parse(Context context, String name) {
			StringBuffer buf = new StringBuffer(name);
			String markerBarcodeMode1 = Settings.getBarcodeMarkerMode1(context);
			if (markerBarcodeMode1.length() > 0) {
				int index = name.indexOf(markerBarcodeMode1);
				if (index >= 0) {
					return new ParsedItem(EditMode.BARCODE_TAP,
							buf.deleteCharAt(index).toString());
				}
			}
			String markerBarcodeMode2 = Settings.getBarcodeMarkerMode2(context);
			if (markerBarcodeMode2.length() > 0) {
				int index = name.indexOf(markerBarcodeMode2);
				if (index >= 0) {
					return new ParsedItem(EditMode.BARCODE_BUTTON,
							buf.deleteCharAt(index).toString());
				}
			}
			return new ParsedItem(EditMode.NORMAL, name);
		}
	}

	private class EditStatusUpdater implements OnTouchListener, OnKeyListener {

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Only a DPAD_CENTER release on the edit box counts as editing. Returning false lets
			// the box still handle the key.
			if (view.getId() == mEditText.getId() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
				updateEditStatus();
			}
			return false;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == mEditText.getId() && event.getAction() == MotionEvent.ACTION_UP) {
				updateEditStatus();
			}
			return false;
		}

	}

	public void setNumberViewCallBack(NumberViewCallBack callBack) {
		if (mEditText instanceof NumberInputEditText) {
			((NumberInputEditText) mEditText).setNumberViewCallBack(callBack);
		}
	}

	@Override
	public boolean isNil() {
		return false;
	}

	/**
	 * An empty min or max string leaves that bound null, and a non-numeric one makes the
	 * BigDecimal constructor throw. A range counts as limited only when both bounds exist.
	 */
	public static class InputRange {
		private final BigDecimal mMaxValue;
		private final BigDecimal mMinValue;
		private final boolean mOutOfRangeEnable;

		public InputRange(ReportItem item) {
			mMaxValue = TextUtils.isEmpty(item.getMaxValue()) ? null : new BigDecimal(item.getMaxValue());
			mMinValue = TextUtils.isEmpty(item.getMinValue()) ? null : new BigDecimal(item.getMinValue());
			mOutOfRangeEnable = item.isOutOfRangeEnable();
		}

		public boolean isLimitRange() {
			return mMaxValue != null && mMinValue != null;
		}

		public BigDecimal getMaxValue() {
			return mMaxValue;
		}

		public BigDecimal getMinValue() {
			return mMinValue;
		}

		public boolean isOutOfRangeEnable() {
			return mOutOfRangeEnable;
		}
	}

	public static class MyEditText extends EditText implements OnFocusChangeListener {

		private final boolean mNNN;
		private final InputRange mInputRange;
		private final Handler mHandler;

		public MyEditText(Context context, Type type, int defStyle) {
			this(context, type, defStyle, null, null);
		}

		public MyEditText(Context context, Type type, InputRange inputRange, Handler aHandler) {
			this(context, type, android.R.attr.editTextStyle, inputRange, aHandler);
		}

		/**
		 * Only NNN boxes listen to their own focus changes, so only they format and check the
		 * range automatically.
		 */
		public MyEditText(Context context, Type type, int defStyle, InputRange inputRange, Handler aHandler) {
			super(context, null, defStyle);
			mNNN = type == KnownType.NNN;
			if (mNNN) {
				setOnFocusChangeListener(this);
			}
			mInputRange = inputRange;
			mHandler = aHandler;
		}

		protected void onBackKeyDown() {
			formatNumber();
		}

		/**
		 * Does nothing unless the type is NNN. Bounds are inclusive. With range 1 to 10, "12"
		 * posts VISIBLE and clears the text unless out-of-range values are allowed, while "5"
		 * posts GONE so an earlier warning disappears. Empty text skips the check and posts
		 * nothing.
		 */
		public void formatNumber() {
			if (mNNN) {
				FilterUtils.formatNumber(getText());
				if (mInputRange != null && mInputRange.isLimitRange() && getText().length() > 0) {
					int state = View.GONE;
					BigDecimal value = new BigDecimal(String.valueOf(getText()));
					if (value.compareTo(mInputRange.getMinValue()) < 0 || value.compareTo(mInputRange.getMaxValue()) > 0) {
						state = View.VISIBLE;
						if (!mInputRange.isOutOfRangeEnable()) {
							getText().clear();
						}
					}
					if (mHandler != null) {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putInt("state", state);
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
				}
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				formatNumber();
			}
		}
	}

	/**
	 * A first tap on an unfocused box only sets mIsTouched. The focus change that follows then
	 * opens the scanner instead of running normal focus handling. A tap on an already focused box
	 * opens the scanner at once and consumes the event.
	 */
	private static class BarcodeEditText extends MyEditText {

		private boolean mIsTouched = false;

		private BarcodeEditText(Activity activity, ReportItem item) {
			// The three-argument constructor gives this box no range and no handler, so no range
			// warning is ever posted.
			super(activity, item.getType(), android.R.attr.buttonStyle);
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			setOnClickListener(new CallBarcodeApp(activity, Integer.parseInt(item.getItemId())));
			setAllCaps(false);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP && !isFocused()) {
				mIsTouched = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP && isFocused()) {
				performClick();
				return true;
			}
			return super.onTouchEvent(event);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			if (mIsTouched) {
				performClick();
				mIsTouched = false;
			} else {
				super.onFocusChanged(focused, direction, previouslyFocusedRect);
			}
		}
	}

	/**
	 * Starts SABarcodeReaderActivity with the item id as request code. The scan comes back through
	 * the host activity to onActivityResult.
	 */
	private static class CallBarcodeApp implements OnClickListener {

		public CallBarcodeApp(Activity activity, int itemId) {
			mActivity = activity;
			mItemId = itemId;
		}

		private Activity mActivity;
		private int mItemId;

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, SABarcodeReaderActivity.class);
			mActivity.startActivityForResult(intent, mItemId);
		}
	}
}
