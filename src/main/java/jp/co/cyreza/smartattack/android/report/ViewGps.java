/*
 * Builds the report-screen widgets for one GPS location item and keeps a ReportGps model in step
 * with them. A location comes either from the activity's current fix, after a wait dialog, or from
 * CorrectLocationActivity through onActivityResult. Both paths go through updateLocation, which
 * stores the fix, starts a reverse geocode that fills in the address later, redraws the location
 * view and marks the report edited. load swaps in a stored report, and can show a past report with
 * its own correction button above the current one. setView adds the widgets in a fixed order, and
 * getReport returns the single current report.
 */
package jp.co.cyreza.smartattack.android.report;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.CorrectLocationActivity;
import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.api.GeocodeAsyncTask;
import jp.co.cyreza.smartattack.android.report.OptionValues.Key;

public class ViewGps implements ViewReport {

	private final ReportViewActivity mActivity;
	private final LinearLayout mTitleView;
	private final Button mCorrect;
	private final Button mPastCorrect;
	private final LinearLayout mButtons;
	private final ViewLocation mLocation;
	private final ViewLocation mPastLocation;
	/**
	 * Request code sent to CorrectLocationActivity; onActivityResult accepts only results carrying
	 * this value, which ties a correction result to this item.
	 */
	private final int mItemId;
	private final boolean mEditingStatusVisualize;
	private TextView mWarningLabel;
	private final DbAdapter mDbAdapter;
	protected ReportItem mReportItem;

	private ReportGps mReport;

	public ViewGps(ReportViewActivity activity, String adSiteId, String itemId,
			Task.Status adSiteStatus, ReportEditStatus editStatus, ReportItem item,
			DbAdapter dbAdapter, boolean readOnly) {

		mActivity = activity;
		EditStatus es = editStatus != null ? editStatus.getEditStatus() : EditStatus.UNEDITED;
		mReport = new ReportGps(adSiteId, itemId, item, es);

		mLocation = new ViewLocation(activity);
		mItemId = SAUtils.getIntId(item.getItemId());
		// False whenever read-only; otherwise the global setting must be on, and a reported site
		// is excluded unless it is editable and the reported-visualize setting is also on.
		// Example: reported, editable, reported setting off gives false; not reported gives the
		// global setting alone.
		mEditingStatusVisualize = readOnly ? false : Settings.getEditingStatusVisualize(activity)
				&& !(adSiteStatus.isReported()
						&& !(adSiteStatus.isEditable() && Settings.getEditingStatusVisualizeReported(activity)));

		mTitleView = SAUtils.createTitleViewLayout(mActivity, item.getItemName(), item
				.isRequired(), item.getDescription());
		mDbAdapter = dbAdapter;

		mWarningLabel = SAUtils.createWarningLabelView(activity);

		mCorrect = new Button(activity);
		mCorrect.setText(R.string.correct_location);
		mCorrect.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is shown only when both coordinate keys exist (see setLocation), so
				// the correction screen opens at the current coordinates.
				Map<String, String> map = mReport.getOption().getValues();
				Intent intent = new Intent(mActivity, CorrectLocationActivity.class);
				intent.putExtra(Key.LATITUDE.getKey(), map.get(Key.LATITUDE.getKey()));
				intent.putExtra(Key.LONGITUDE.getKey(), map.get(Key.LONGITUDE.getKey()));
				mActivity.startActivityForResult(intent, mItemId);
			}
		});
		mReportItem = item;

		boolean viewPostOption = Settings.getEnableViewPostReport(mActivity);
		// The past-location row exists only when past reports are enabled and the item is
		// writable; otherwise both fields stay null, and every later use checks for that.
		if (viewPostOption && adSiteStatus.isEditable() && !readOnly) {
			mPastLocation = new ViewLocation(activity, true);
			mPastCorrect = new Button(mActivity);
			mPastCorrect.setText(R.string.correct_location);
			setPastColor(activity, mPastCorrect);
		} else {
			mPastLocation = null;
			mPastCorrect = null;
		}

		// The get-location button is made only for editable, writable items; mButtons stays null
		// otherwise, and setView then skips it.
		if (adSiteStatus.isEditable() && !readOnly) {
			Button locationBtn = new Button(activity);
			locationBtn.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT, 1));
			locationBtn.setText(R.string.get_location);
			locationBtn.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickUpdataLocation();
				}
			});

			mButtons = new LinearLayout(mActivity);
			mButtons.setOrientation(LinearLayout.HORIZONTAL);
			mButtons.addView(locationBtn);
		} else {
			mButtons = null;
		}
	}

	@Override
	public View getTitleView() {
		return mTitleView;
	}

	@Override
	public void init(String adSiteId, Task.Status adSiteStatus, String reportId, ReportItem reportItem)
			throws IOException {
		// Keeps the correct button hidden until setLocation finds ready coordinates and shows it
		// again.
		if (mCorrect != null)
			mCorrect.setVisibility(View.GONE);
		drawEditStatus();
	}

	/**
	 * Runs as the callback of the wait-GPS dialog and takes whatever fix the activity holds at
	 * that moment.
	 */
	public void update() {
		Location location = mActivity.getLocation();
		updateLocation(location);
	}

	private void clickUpdataLocation() {
		// A TIME key in the option values means a location was already recorded, so the user must
		// confirm before it is overwritten; cancelling leaves everything unchanged.
		if (alreadyInputData()) {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showWaitGpsDialog();
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			SAUtils.showUpdateDialog(mActivity, R.string.confirm_update_report, clickListener,
					cancelListener);
		} else {
			showWaitGpsDialog();
		}
	}

	private void showWaitGpsDialog() {
		mActivity.showWaitGpsDialog(new Runnable() {

			@Override
			public void run() {
				update();
			}
		});
	}

	private void updateLocation(Location location) {
		// The model gets the fix before the geocode starts and before the view is redrawn from it.
		// The geocode finishes asynchronously and only sets the address on whatever report mReport
		// refers to at that time; it does not redraw.
		mReport.setLocation(location);

		GeocodeAsyncTask task = new GeocodeAsyncTask(mActivity, location,
				new GeocodeAsyncTask.OnSuccessGeocodeListener() {

					@Override
					public void onSuccessGeocode(String name) {
						if (mReport != null) {
							mReport.setAddress(name);
						}
					}
				});
		task.execute();

		setLocation(mReport);
		mReport.setEditStatus(EditStatus.EDITED);
		drawEditStatus();
	}

	/**
	 * Hides the warning first so a stale warning clears, then shows it only for
	 * out-of-range-enabled items whose coordinates are too far from the task's stored position.
	 */
	private void setLocation(ReportGps report) {
		mLocation.setLocation(report.getOption());
		if (mCorrect != null) {
			Map<String, String> map = report.getOption().getValues();

			boolean bFlg = report.isReady()
					&& map.containsKey(OptionValues.Key.LATITUDE.getKey())
					&& map.containsKey(OptionValues.Key.LONGITUDE.getKey());
			mCorrect.setVisibility(bFlg ? View.VISIBLE : View.GONE);

			mWarningLabel.setVisibility(View.GONE);
			if (bFlg && mReportItem.isOutOfRangeEnable()) {
				// Non-empty strings are required because Double.valueOf throws on an empty string.
				if (map.containsKey(Key.LATITUDE.getKey())
						&& map.get(Key.LATITUDE.getKey()).length() > 0
						&& map.containsKey(Key.LONGITUDE.getKey())
						&& map.get(Key.LONGITUDE.getKey()).length() > 0) {
					Task adSiteParam = mDbAdapter.fetchTaskByTaskId(mReport.getTaskId());

					float[] results = SAUtils.getDistance(adSiteParam.getLatitude(), adSiteParam
							.getLongitude(), Double.valueOf(map.get(Key.LATITUDE.getKey())),
							Double.valueOf(map.get(Key.LONGITUDE.getKey())));
					float distance = results[0];
					// The item's min value must parse as a float and is compared with the
					// distance. Example: min value "100" with distance 150.5 shows the warning;
					// with distance 80 it stays hidden.
					float minRange = Float.valueOf(mReportItem.getMinValue());
					if (distance > minRange) {
						mWarningLabel.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	private void setPastLocation(final ReportGps report) {
		if (mPastLocation == null || mPastCorrect == null)
			return;
		mPastLocation.setLocation(report.getOption());
		Map<String, String> map = report.getOption().getValues();
		boolean bFlg = map.containsKey(OptionValues.Key.LATITUDE.getKey())
				&& map.containsKey(OptionValues.Key.LONGITUDE.getKey());
		mPastCorrect.setVisibility(bFlg ? View.VISIBLE : View.GONE);
		// The listener captures the past report, so correction starts at the past coordinates. The
		// result still returns through onActivityResult with the same request code and replaces
		// the current location.
		mPastCorrect.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> map = report.getOption().getValues();
				Intent intent = new Intent(mActivity, CorrectLocationActivity.class);
				intent.putExtra(Key.LATITUDE.getKey(), map.get(Key.LATITUDE.getKey()));
				intent.putExtra(Key.LONGITUDE.getKey(), map.get(Key.LONGITUDE.getKey()));
				mActivity.startActivityForResult(intent, mItemId);
			}
		});
	}

	@Override
	public void load(List<AbstractReport> reports) {
		load(reports, null);
	}

	@Override
	public void load(List<AbstractReport> reports, ReportPastInfo pastInfo) {
		// Only the first report in each list is used. An empty current list keeps the report built
		// in the constructor and just hides the warning.
		if (reports != null && reports.size() > 0) {
			mReport = (ReportGps) reports.get(0);
			setLocation(mReport);
			drawEditStatus();
		} else {
			mWarningLabel.setVisibility(View.GONE);
		}
		// With no past reports, the past row is hidden, if it exists.
		if (pastInfo == null || pastInfo.getReportList() == null
				|| pastInfo.getReportList().size() <= 0) {
			if (mPastCorrect != null && mPastLocation != null) {
				mPastLocation.setVisibility(View.GONE);
				mPastCorrect.setVisibility(View.GONE);
			}
			return;
		}

		ReportGps report = (ReportGps) pastInfo.getReportList().get(0);
		if (report != null && mPastCorrect != null && mPastLocation != null) {
			setPastLocation(report);
			mPastLocation.setVisibility(View.VISIBLE);
		} else {
			if (mPastCorrect != null && mPastLocation != null) {
				mPastLocation.setVisibility(View.GONE);
				mPastCorrect.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public List<AbstractReport> getReport() {
		List<AbstractReport> result = new ArrayList<AbstractReport>();
		result.add(mReport);
		return result;
	}

	@Override
	public boolean isNil() {
		// True while no option values are stored, that is, before any location is set.
		return mReport.getOptionValues().isEmpty();
	}

	@Override
	public void setView(ViewGroup view) {
		// Order on screen: title, past location and its button, current location, warning,
		// get-location buttons, correct button.
		view.addView(mTitleView);
		if (mPastLocation != null && mPastCorrect != null) {
			mPastLocation.setView(view);
			view.addView(mPastCorrect);
		}
		mLocation.setView(view);
		view.addView(mWarningLabel);
		if (mButtons != null) {
			view.addView(mButtons);
		}
		view.addView(mCorrect);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == mItemId && resultCode == Activity.RESULT_OK) {
			// A cancelled result or a missing "key_location" Location is ignored.
			Location result = (Location) data.getParcelableExtra("key_location");
			if (result != null) {
				updateLocation(result);
			}
		}
	}

	@Override
	public void destroy() {
		mReport.release();
		mLocation.release();
		if (mPastLocation != null) {
			mPastLocation.release();
		}
	}

	@Override
	public void onBackKeyDown(KeyEvent event) {
		// do nothing
	}

	private void drawEditStatus() {
		if (!mEditingStatusVisualize) {
			return;
		}

		// The resource follows the report's edit status; zero or less means none, so the title
		// keeps its previous background.
		int colorId = mReport.getBackgroundResouceId();
		if (colorId > 0) {
			mTitleView.setBackgroundResource(colorId);
		}
	}

	private boolean alreadyInputData() {
		if (null != mReport) {
			return mReport.getOption().getValues().containsKey(OptionValues.Key.TIME.getKey());
		}
		return false;
	}

	/**
	 * Chooses the past-value text colour that matches the light or default theme.
	 */
	private void setPastColor(Context context, TextView textView) {
		if (Settings.isLightTheme(context)) {
			textView.setTextColor(context.getResources().getColor(
					R.color.past_value_text_light_theme));
		} else {
			textView.setTextColor(context.getResources().getColor(
					R.color.past_value_text_default_theme));
		}
	}
}
