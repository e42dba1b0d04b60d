/*
 * Shows an inclination report item: the recorded angle, an optional past value, and get and clear
 * buttons. The get button opens a dialog whose reading refreshes every 200 ms from the activity's
 * sensor value until the user applies or cancels; apply copies the last reading into the committed
 * value. Float.MIN_VALUE marks "no value" throughout. getReport writes the committed value to the
 * model as a one-decimal, dot-separated string, or as an empty string. Both buttons ask for
 * confirmation when the angle text is already non-empty, and any press marks the report edited.
 */
package jp.co.cyreza.smartattack.android.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

public class ViewInclination implements ViewReport {

	private final ReportViewActivity mActivity;
	private final LinearLayout mTitleView;
	private final Button mGetInclinationBtn;
	private final String mItemName;
	private final boolean mEditingStatusVisualize;
	private final LinearLayout mButtonsLayout;
	private final Button mClearButton;
	private final TextView mPastText;

	private ReportText mReport;
	private AlertDialog controlDialog = null;
	private TextView mInclinationTextView = null;
	private TextView mInclination = null;
	/**
	 * The committed angle, saved by getReport; Float.MIN_VALUE when none.
	 */
	private float mCurrentInclination;
	/**
	 * The latest reading shown in the open dialog; apply copies it into mCurrentInclination.
	 */
	private float mTempInclination;
	/**
	 * Set only while the measure dialog is open; hideMeasureDialog and destroy cancel it and null
	 * it.
	 */
	private Timer measureTimer;

	private final class MeasureTimer extends TimerTask {
		@Override
		public void run() {
			// Timer ticks run on a background thread, so view updates are posted to the main
			// looper. Each tick shows the reading, or "none", and enables OK only when a reading
			// exists.
			Handler handler = new Handler(mActivity.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					mTempInclination = mActivity.getInclination();
					if (mTempInclination == Float.MIN_VALUE) {
						mInclination.setText(mActivity.getString(R.string.location_none));
					} else {
						String l = mActivity.getString((R.string.format_inclination));
						mInclination.setText(String.format(l, mTempInclination));
					}
					setOkBtnState(mTempInclination != Float.MIN_VALUE);
				}
			});
		}
	}

	protected void showMeasureDialog() {
		AlertDialog.Builder settingDialogBuilder = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.inclination_measure, null);
		mInclination = (TextView) layout.findViewById(R.id.current_inclination);
		mInclination.setEnabled(true);
		mInclination.setText("");
		// The dialog cannot be cancelled, so only its two buttons close it, and both stop the
		// timer through hideMeasureDialog.
		settingDialogBuilder.setView(layout).setTitle(mItemName)
				.setPositiveButton(R.string.record_apply, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideMeasureDialog();
						setInclination();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideMeasureDialog();
					}
				}).setCancelable(false);

		controlDialog = settingDialogBuilder.create();
		controlDialog.show();
		// Starts after controlDialog is assigned and shown, because each tick calls setOkBtnState,
		// which reads controlDialog; the first tick has zero delay.
		measureTimer = new Timer();
		measureTimer.schedule(new MeasureTimer(), 0, 200);
	}

	private void hideMeasureDialog() {
		if (measureTimer != null) {
			measureTimer.cancel();
			measureTimer = null;
		}
		// Assumes controlDialog is set; it is reached only from the dialog's own buttons.
		controlDialog.dismiss();
	}

	private void setOkBtnState(boolean state) {
		// getButton can return null before the dialog has laid out its buttons, hence the check.
		Button okBtn = controlDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (okBtn != null) {
			okBtn.setEnabled(state);
		}
	}

	public ViewInclination(ReportViewActivity activity, String adSiteId, String itemId,
			Task.Status adSiteStatus, ReportEditStatus editStatus, ReportItem item,
			DbAdapter dbAdapter, boolean readOnly) {
		mActivity = activity;
		EditStatus es = editStatus != null ? editStatus.getEditStatus() : EditStatus.UNEDITED;
		mReport = new ReportText(adSiteId, itemId, item, es);
		// Same rule as the GPS item: false when read-only; otherwise the global setting must be
		// on, and a reported site also needs to be editable with the reported-visualize setting
		// on.
		mEditingStatusVisualize = readOnly ? false : Settings.getEditingStatusVisualize(activity)
				&& (adSiteStatus.isReported() ? adSiteStatus.isEditable()
						&& Settings.getEditingStatusVisualizeReported(activity) : true);
		mItemName = item.getItemName();
		mTitleView = SAUtils.createTitleViewLayout(mActivity, item.getItemName(), item
				.isRequired(), item.getDescription());
		mInclinationTextView = new TextView(mActivity);
		mCurrentInclination = Float.MIN_VALUE;
		mPastText = SAUtils.createPastTextView(mActivity);

		boolean viewPostOption = Settings.getEnableViewPostReport(mActivity);
		if (viewPostOption) {
			mPastText.setVisibility(View.VISIBLE);
		} else {
			mPastText.setVisibility(View.GONE);
		}

		if (adSiteStatus.isEditable() && !readOnly) {
			mGetInclinationBtn = new Button(mActivity);
			mGetInclinationBtn.setText(R.string.get_inclination_btn);
			mGetInclinationBtn.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					update(v);
				}
			});
			mClearButton = new Button(mActivity);
			mClearButton.setText(R.string.label_clear);
			mClearButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					update(v);
				}
			});

			mButtonsLayout = new LinearLayout(mActivity);
			mButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
			mButtonsLayout.addView(mGetInclinationBtn, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			mButtonsLayout.addView(mClearButton, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		} else {
			mGetInclinationBtn = null;
			mClearButton = null;
			mButtonsLayout = null;
			// In read-only mode the past value stays hidden even when past reports are enabled.
			mPastText.setVisibility(View.GONE);
		}

	}

	@Override
	public void init(String adSiteId, Task.Status adSiteStatus, String reportId,
			ReportItem reportItem) throws IOException {
		drawEditStatus();
	}

	@Override
	public View getTitleView() {
		return mTitleView;
	}

	@Override
	public void load(List<AbstractReport> reports) {
		load(reports, null);
	}

	@Override
	public void load(List<AbstractReport> reports, ReportPastInfo pastInfo) {
		if (reports != null && reports.size() > 0) {
			mReport = (ReportText) reports.get(0);
			// The stored value is cast to String. Example: "12.5" is shown through the format
			// resource; text that is not numeric sets no value and shows the "none" text; an empty
			// string sets no value and shows nothing.
			String inclination = (String) mReport.getItem().getValue();
			if (!inclination.isEmpty()) {
				try {
					mCurrentInclination = Float.parseFloat(inclination);
					String l = mActivity.getString((R.string.format_inclination));
					mInclinationTextView.setText(String.format(l, mCurrentInclination));
				} catch (NumberFormatException e) {
					mCurrentInclination = Float.MIN_VALUE;
					mInclinationTextView.setText(R.string.location_none);
				}
			} else {
				mCurrentInclination = Float.MIN_VALUE;
				mInclinationTextView.setText("");
			}
			drawEditStatus();
		}
		if (pastInfo == null || pastInfo.getReportList() == null
				|| pastInfo.getReportList().size() <= 0) {
			return;
		}
		ReportText report = (ReportText) pastInfo.getReportList().get(0);
		// The past value uses toString rather than a cast. Any non-empty text shows the past row,
		// with "none" when it is not numeric.
		String inclination = report.getItem().getValue().toString();
		if (inclination != null && !inclination.isEmpty()) {
			try {
				float value = Float.parseFloat(inclination);
				String l = mActivity.getString(R.string.format_inclination);
				mPastText.setText(String.format(l, value));
			} catch (NumberFormatException e) {
				mPastText.setText(R.string.location_none);
			}
			mPastText.setVisibility(View.VISIBLE);
		} else {
			mPastText.setVisibility(View.GONE);
			mPastText.setText("");
		}
	}

	@Override
	public List<AbstractReport> getReport() {
		if (mCurrentInclination != Float.MIN_VALUE) {
			// Locale.US forces a dot decimal separator. Example: 12.345 is saved as "12.3", and no
			// value is saved as "".
			mReport.setValue(String.format(Locale.US, "%1$.1f", mCurrentInclination));
		} else {
			mReport.setValue("");
		}
		List<AbstractReport> result = new ArrayList<AbstractReport>();
		result.add(mReport);
		return result;
	}

	@Override
	public boolean isNil() {
		// Never reports empty; an item with no value is saved as an empty string instead.
		return false;
	}

	@Override
	public void setView(ViewGroup view) {
		view.addView(mTitleView);
		view.addView(mPastText);
		view.addView(mInclinationTextView);
		if (mButtonsLayout != null) {
			view.addView(mButtonsLayout);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void destroy() {
		// Stops the ticks and closes the dialog so no posted update touches the views after
		// teardown.
		if (measureTimer != null) {
			measureTimer.cancel();
			measureTimer = null;
		}
		if (controlDialog != null && controlDialog.isShowing()) {
			controlDialog.dismiss();
		}
		mReport.release();
	}

	@Override
	public void onBackKeyDown(KeyEvent event) {
		// do nothing
	}

	private void update(View v) {
		// Any non-empty text, including the "none" text, counts as existing data and needs
		// confirmation first.
		String latStr = (String) mInclinationTextView.getText();
		if (!latStr.isEmpty()) {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (v == mGetInclinationBtn) {
						showMeasureDialog();
					} else if (v == mClearButton) {
						clear();
					}
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			SAUtils.showUpdateDialog(mActivity, R.string.confirm_update_report, clickListener,
					cancelListener);
		} else if (v == mGetInclinationBtn) {
			showMeasureDialog();
		} else if (v == mClearButton) {
			clear();
		}
		// Runs as soon as a button is pressed, before the confirmation is answered, so even a
		// cancelled confirmation marks the report edited.
		updateEditStatus();
	}

	void setInclination() {
		// Takes the last tick's reading; OK is enabled only when that reading is not MIN_VALUE.
		mCurrentInclination = mTempInclination;
		if (mCurrentInclination == Float.MIN_VALUE) {
			mInclinationTextView.setText(R.string.location_none);
		} else {
			String l = mActivity.getString((R.string.format_inclination));
			mInclinationTextView.setText(String.format(l, mCurrentInclination));
		}
	}

	private void clear() {
		mInclinationTextView.setText("");
		mCurrentInclination = Float.MIN_VALUE;
		updateEditStatus();
	}

	private void updateEditStatus() {

		// Redraws only on the first change to EDITED; later presses skip the redraw.
		if (mReport.getEditStatus() != EditStatus.EDITED) {
			mReport.setEditStatus(EditStatus.EDITED);
			drawEditStatus();
		}
		return;
	}

	private void drawEditStatus() {
		if (!mEditingStatusVisualize) {
			return;
		}

		int colorId = mReport.getBackgroundResouceId();
		if (colorId > 0) {
			mTitleView.setBackgroundResource(colorId);
		}
	}

}
