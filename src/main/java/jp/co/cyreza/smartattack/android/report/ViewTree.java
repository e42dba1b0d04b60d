/*
 * Shows a tree-selection report item: a title, a past-report line, and either a button that opens
 * TreeActivity or a read-only text. The report stores a database value, and the text shown is
 * looked up with DbAdapter.getDisplayLabel, falling back to the "not selected" string when that
 * label is empty. The TreeActivity result supplies both the new database value and its label. The
 * value goes into mReport, and the report is marked EDITED.
 */
package jp.co.cyreza.smartattack.android.report;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.TreeActivity;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

public class ViewTree implements ViewReport {

	private ReportText mReport;
	private final LinearLayout mTitleView;
	private final DbAdapter mDbAdapter;
	private final TextView mPastText;
	private final TextView mTextView;
	private final Button mButton;
	private final String mEmptyLabel;
	private final boolean mEditingStatusVisualize;

	public ViewTree(final Activity activity, String projectId, String taskId, Task.Status taskStatus, ReportEditStatus reportEditStatus, ReportItem item, DbAdapter dbAdapter, boolean readOnly) {
		mDbAdapter = dbAdapter;
		EditStatus editStatus = EditStatus.UNEDITED;
		if (reportEditStatus != null) {
			editStatus = reportEditStatus.getEditStatus();
		}
		mReport = new ReportText(projectId, taskId, item, editStatus);
		mEditingStatusVisualize = !readOnly && Settings.getEditingStatusVisualize(activity)
				&& (!taskStatus.isReported() || (taskStatus.isEditable() && Settings.getEditingStatusVisualizeReported(activity)));
		mTitleView = SAUtils.createTitleViewLayout(activity, item.getItemName(), item.isRequired(), item.getDescription());
		mPastText = SAUtils.createPastTextView(activity);
		if (Settings.getEnableViewPostReport(activity)) {
			mPastText.setVisibility(View.VISIBLE);
		} else {
			mPastText.setVisibility(View.GONE);
		}

		Resources res = activity.getResources();
		mEmptyLabel = res.getString(R.string.combo_not_selected);
		// The template id, version, item id and name go to TreeActivity as extras. The item id
		// parsed as an int is the request code, so a non-numeric id throws on click.
		if (taskStatus.isEditable() && !readOnly) {
			final String templateId = item.getTemplateId();
			final String templateVersion = item.getTemplateVersion();
			final String itemId = item.getItemId();
			final String itemName = item.getItemName();
			mButton = new Button(activity);
			mButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(activity, TreeActivity.class);
					intent.putExtra("key_template_id", templateId);
					intent.putExtra("key_template_version", templateVersion);
					intent.putExtra("key_item_id", itemId);
					intent.putExtra("key_item_name", itemName);
					activity.startActivityForResult(intent, Integer.parseInt(itemId));
				}
			});
			// mButton is already set here, so setText writes the label to the button rather than
			// to the still-unassigned mTextView.
			setText();
			mTextView = null;
		} else {
			mTextView = SAUtils.createReadOnlyTextBox(activity);
			// The read-only text starts as "not selected" until load supplies a value.
			mTextView.setText(mEmptyLabel);
			mButton = null;
			mPastText.setVisibility(View.GONE);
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

	@Override
	public void load(List<AbstractReport> reportList) {
		load(reportList, null);
	}

	@Override
	public void load(List<AbstractReport> reportList, ReportPastInfo reportPastInfo) {
		if (reportList != null && 0 < reportList.size()) {
			mReport = (ReportText) reportList.get(0);
			setText();
			drawEditStatus();
		}
		// The enable-past-report setting is not checked here, so any past report makes the line
		// visible. An empty past value shows the "not selected" label.
		if (reportPastInfo != null && reportPastInfo.getReportList() != null && reportPastInfo.getReportList().size() > 0) {
			ReportText pastReport = (ReportText) reportPastInfo.getReportList().get(0);
			String text = getLabelText(mDbAdapter.getDisplayLabel(pastReport.getItem().getValue()));
			mPastText.setText(text);
			mPastText.setVisibility(View.VISIBLE);
		} else {
			mPastText.setVisibility(View.GONE);
		}
	}

	private void setText() {
		String label = getLabelText(mDbAdapter.getDisplayLabel(mReport.getItem().getValue()));
		if (mButton != null) {
			mButton.setText(label);
		} else {
			mTextView.setText(label);
		}
	}

	private String getLabelText(String label) {
		return TextUtils.isEmpty(label) ? mEmptyLabel : label;
	}

	/**
	 * No conversion is needed, because onActivityResult already stored the selected value in
	 * mReport.
	 */
	@Override
	public List<AbstractReport> getReport() {
		List<AbstractReport> reportList = new ArrayList<AbstractReport>();
		reportList.add(mReport);
		return reportList;
	}

	@Override
	public void setView(ViewGroup viewGroup) {
		viewGroup.addView(mTitleView);
		viewGroup.addView(mPastText);
		if (mButton != null) {
			viewGroup.addView(mButton);
		} else {
			viewGroup.addView(mTextView);
		}
	}

	@Override
	public void onBackKeyDown(KeyEvent event) {
		// no process
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The button shows the label returned by TreeActivity rather than one looked up from the
		// database. Only the first edit redraws the title background.
		if (resultCode == Activity.RESULT_OK) {
			String dbValue = data.getStringExtra("key_db_value");
			mReport.setValue(dbValue);
			String label = data.getStringExtra("key_display_value");
			mButton.setText(getLabelText(label));
			if (mReport.getEditStatus() != EditStatus.EDITED) {
				mReport.setEditStatus(EditStatus.EDITED);
				drawEditStatus();
			}
		}
	}

	@Override
	public void destroy() {
		mReport.release();
	}

	private void drawEditStatus() {
		if (mEditingStatusVisualize) {
			int resId = mReport.getBackgroundResouceId();
			if (resId > 0) {
				mTitleView.setBackgroundResource(resId);
			}
		}
	}

	@Override
	public boolean isNil() {
		return false;
	}
}
