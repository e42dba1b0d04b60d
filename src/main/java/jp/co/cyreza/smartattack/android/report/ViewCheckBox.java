/*
 * Shows a boolean report item as a checkbox and stores its state in a ReportText as "1" or "0". An
 * editable, non-read-only item puts its label on the checkbox. Otherwise a separate title view is
 * used, the checkbox cannot be changed, and the past value is hidden. load replaces the report
 * from stored data and sets the box without marking it edited. getReport writes the box state back
 * on each call. The first user toggle marks the report EDITED and, if edit status is being
 * visualized, redraws the row background.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * チェックボックス
 */
public class ViewCheckBox implements ViewReport, CompoundButton.OnCheckedChangeListener {
    /**
     * Row that holds the title or checkbox and the description button. Its background shows the
     * edit status.
     */
    private final LinearLayout mLinerLayout;
    private final CheckBox mCheckBox;
    private final boolean mEditingStatusVisualize;
    private ReportText mReport;
    private TextView mTitle;
    private TextView mPastText;

    public ViewCheckBox(Context context, String meterId, String folderPath, Task.Status status, ReportEditStatus reportEditStatus, ReportItem reportItem, DbAdapter dbAdapter, boolean isReadonly) {
        // Boolean.parseBoolean returns true only for "true" in any case. Null or any other text
        // gives false.
        final boolean defaultValue = Boolean.parseBoolean(reportItem.getInitialValue());
        // && binds tighter than ||. Edit status is shown for a writable item with the setting on
        // when the task is not yet reported, or when it is editable and the setting for reported
        // tasks is also on.
        mEditingStatusVisualize = !isReadonly && Settings.getEditingStatusVisualize(context) && (!status.isReported() || status.isEditable()
                && Settings.getEditingStatusVisualizeReported(context));
        final EditStatus editStatus = reportEditStatus != null ? reportEditStatus.getEditStatus() : EditStatus.UNEDITED;
        mReport = new ReportText(meterId, folderPath, reportItem, toItemValue(defaultValue), editStatus);

        mCheckBox = new CheckBox(context);
        mCheckBox.setChecked(defaultValue);
        if (reportItem.isRequired()) {
            mCheckBox.setTextColor(Color.RED);
        }
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, 10, 0, 0);
        param.gravity = Gravity.CENTER_VERTICAL;
        param.weight = (float) 1;

        mPastText = SAUtils.createPastTextView(context);
        if (Settings.getEnableViewPostReport(context)) {
            mPastText.setVisibility(View.VISIBLE);
        } else {
            mPastText.setVisibility(View.GONE);
        }

        mLinerLayout = new LinearLayout(context);
        mLinerLayout.setOrientation(LinearLayout.HORIZONTAL);
        mLinerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Editable mode puts the checkbox in the row. Read-only mode puts a title there, and
        // setView adds the inert checkbox below it.
        if (status.isEditable()
                && !isReadonly) {
            mCheckBox.setText(reportItem.getItemName());
            mCheckBox.setLayoutParams(param);
            mLinerLayout.addView(mCheckBox);
        } else {
            mTitle = new TextView(context);
            mTitle.setText(reportItem.getItemName());
            mTitle.setLayoutParams(param);
            mLinerLayout.addView(mTitle);
            mCheckBox.setClickable(false);
            mCheckBox.setFocusable(false);
            mCheckBox.setFocusableInTouchMode(false);
            mPastText.setVisibility(View.GONE);
        }
        // The listener is attached after the default is set in the constructor, so the initial
        // state does not mark the report EDITED.
        mCheckBox.setOnCheckedChangeListener(this);

        // A 48dp button at the right end of the row opens a dialog with the item's description.
        if (reportItem.hasDescription()) {
            final ImageButton btnPict = new ImageButton(context);
            btnPict.setImageResource(R.drawable.item_description);
            btnPict.setBackground(null);
            btnPict.setOnClickListener(v -> {
                SAUtils.createDialog(context, reportItem.getItemName(), reportItem.getDescription())
                        .create().show();
            });
            LinearLayout.LayoutParams pictureLayoutParam = new LinearLayout.LayoutParams(
                    SAUtils.dp2px(48.0F, context),
                    SAUtils.dp2px(48.0F, context));
            pictureLayoutParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            btnPict.setLayoutParams(pictureLayoutParam);
            btnPict.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mLinerLayout.addView(btnPict);
        }
    }

    @Override
    public void init(String name, Task.Status status, String folderName,
                     ReportItem item) throws IOException {
        drawEditStatus();
    }

    /**
     * Returns null in editable mode, where no title view exists.
     */
    @Override
    public View getTitleView() {
        return mTitle;
    }

    @Override
    public void load(List<AbstractReport> reportList) {
        load(reportList, null);
    }

    @Override
    public void load(List<AbstractReport> reportList, ReportPastInfo pastInfo) {
        if (reportList != null && reportList.size() > 0) {
            mReport = (ReportText) reportList.get(0);
            // The listener is detached while the stored value is applied, so loading does not
            // count as an edit. Only "1" checks the box.
            mCheckBox.setOnCheckedChangeListener(null);
            mCheckBox.setChecked("1".equals(mReport.getItem().getValue()));
            mCheckBox.setOnCheckedChangeListener(this);
            drawEditStatus();
        }
        // Shows the first past report's value as ON or OFF. With no past data the text is hidden.
        if (pastInfo != null && pastInfo.getReportList() != null && pastInfo.getReportList().size() > 0) {
            ReportText report = (ReportText) pastInfo.getReportList().get(0);
            final boolean isChecked = "1".equals(report.getItem().getValue());
            mPastText.setText(isChecked ? "ON" : "OFF");
            mPastText.setVisibility(View.VISIBLE);
        } else {
            mPastText.setVisibility(View.GONE);
        }
    }

    @Override
    public List<AbstractReport> getReport() {
        // The report is updated from the checkbox each time, and a one-element list is returned.
        mReport.setValue(toItemValue(mCheckBox.isChecked()));
        final List<AbstractReport> list = new ArrayList<AbstractReport>();
        list.add(mReport);
        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setView(ViewGroup linerLayout) {
        // A non-null mTitle means read-only layout: title row, past text, then the checkbox below.
        // Editable layout puts the past text above the row.
        if (mTitle != null) {
            linerLayout.addView(mLinerLayout);
            linerLayout.addView(mPastText);
            linerLayout.addView(mCheckBox);
        } else {
            linerLayout.addView(mPastText);
            linerLayout.addView(mLinerLayout);
        }
    }

    @Override
    public void destroy() {
        mReport.release();
    }

    private void drawEditStatus() {
        if (mEditingStatusVisualize) {
            final int res = mReport.getBackgroundResouceId();
            // Only a positive resource id replaces the background. Otherwise the current
            // background is kept.
            if (res > 0) {
                mLinerLayout.setBackgroundResource(res);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the first toggle does anything. Toggling back does not return the report to
        // UNEDITED.
        if (mReport.getEditStatus() != EditStatus.EDITED) {
            mReport.setEditStatus(EditStatus.EDITED);
            drawEditStatus();
        }
    }

    private static String toItemValue(boolean isChecked) {
        return isChecked ? "1" : "0";
    }

    @Override
    public void onBackKeyDown(KeyEvent event) {
    }

    @Override
    public boolean isNil() {
        // This view never reports itself as nil.
        return false;
    }
}
