/*
 * Shows one repeatable template item of a report as a title row plus one row per repetition, each
 * row opening a child report form, capped at the item's repeat count. ViewTemplate keeps the rows
 * in mOrderedItem sorted by their 1-based order and renumbers them after every insert or removal.
 * Each FormItem wraps one ReportTemplate and calls back into its parent to add or remove rows,
 * then asks the activity to reset its views and the parent to invalidate. Removed rows get order 0
 * and are kept in mDeletedReports so getReport still returns them. Past-reference info built in
 * load is shared with every row.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Form;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

public class ViewTemplate implements ViewReport {
    /**
     * One repetition row: holds its ReportTemplate, the inflated layout and its buttons, and reads
     * the child report's status and form from the DbAdapter whenever it is invalidated.
     */
    private static class FormItem {
        private final ReportViewActivity mActivity;
        private final ReportItem mReportItem;
        private final ReportTemplate mReport;
        private final ViewTemplate mParentView;
        private final DbAdapter mDbAdapter;

        /**
         * Computed in the constructor: true only when not read-only, the visualize setting is on,
         * and either the task is not reported or it is editable with the reported-visualize
         * setting on, since && binds tighter than ||.
         */
        private final boolean mEditingStatusVisualize;

        private final LinearLayout mLayout;
        private final Button mButton;
        private final TextView mStatusView;
        /**
         * Refetched from the DbAdapter in invalidate, so the status text follows the saved child
         * report.
         */
        private Task.Status mStatus;
        private final Button mAdd;
        private final Button mDelete;

        /**
         * Null until the parent passes a list; forwarded unchanged to pushForm when the child form
         * is opened.
         */
        private List<PastReferenceReportTemplateInfo> mPastReferenceReportTemplateInfoList;

        private FormItem(final ReportViewActivity activity, final ReportItem reportItem, final ReportTemplate report, ViewTemplate viewTemplate, final Task.Status taskStatus, DbAdapter dbAdapter, boolean readOnly) {
            final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = (LinearLayout)inflater.inflate(R.layout.report_item_view_template, null);

            mActivity = activity;
            mParentView = viewTemplate;

            mReportItem = reportItem;
            mReport = report;
            mDbAdapter = dbAdapter;

            // The status is read by the child report id, which for a newly added row is a
            // temporary id from SAUtils.createTmpReportId.
            mStatus = dbAdapter.fetchStatus(report.getChildReportId());

            mEditingStatusVisualize = ! readOnly && Settings.getEditingStatusVisualize(activity) && ( ! taskStatus.isReported() || taskStatus.isEditable() && Settings.getEditingStatusVisualizeReported(activity) ) ;

            mButton = (Button)mLayout.findViewById(R.id.report_item_view_template_button);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveChildReport(false, false);
                }
            });

            mStatusView = (TextView)mLayout.findViewById(R.id.report_item_view_template_status);
            mStatusView.setText(mStatus.getId());

            // A row that still has a temporary child id cannot be opened and hides its status when
            // the task is not editable.
            if (SAUtils.isTmpReportId(report.getChildReportId()) && ! taskStatus.isEditable()) {
                mButton.setEnabled(false);
                mStatusView.setVisibility(View.GONE);
            } else {
                mButton.setEnabled(true);
                mStatusView.setVisibility(View.VISIBLE);
            }

            // Add and delete buttons exist only for editable, non read-only tasks; otherwise both
            // fields stay null, which refreshButtons checks before touching them.
            if (taskStatus.isEditable() && ! readOnly) {
                mAdd = (Button) mLayout.findViewById(R.id.report_item_view_template_add);
                mAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing this row's order plus one inserts the new row directly after it;
                        // putItem returns false once the repeat count is reached, and then nothing
                        // is logged or redrawn.
                        if (mParentView.putItem(activity, mReport.getTaskId(), mReport.getReportId(), mReport.getOrder() + 1)) {
                            ClientLog.i(activity, "レポート", "テンプレート追加", "reportId=" + report.getChildReportId() + ", templateId=" + reportItem.getDestTemplateId() + ", templateVersion=" + reportItem.getDestTemplateVersion() + ", itemId=" + reportItem.getItemId());
                            activity.resetViewReports();
                            mParentView.invalidate();
                        }
                    }
                });

                mDelete = (Button) mLayout.findViewById(R.id.report_item_view_template_delete);
                mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Form form = mDbAdapter.fetchForm(mReport.getChildReportId());
                        // Asks for confirmation only when a saved form for the child already has
                        // report content; otherwise the row is removed at once.
                        if (form != null && form.hasReport()) {
                            SAUtils.showConfirmDelete(activity, R.string.dialog_title_delete, R.string.msg_edit_report_exist, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mParentView.removeItem(FormItem.this)) {
                                        activity.resetViewReports();
                                        mParentView.invalidate();
                                    }
                                }
                            });
                        } else {
                            if (mParentView.removeItem(FormItem.this)) {
                                activity.resetViewReports();
                                mParentView.invalidate();
                            }
                        }
                    }
                });

            } else {
                mAdd = null;
                mDelete = null;
                mStatusView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Opens the child report form for this row: temporary selects the temporary copy over the
         * saved form, and changed is stored on the form before it is pushed.
         */
        private void moveChildReport(boolean temporary, boolean changed) {
            Form f = null;
            if (temporary) {
                f = mDbAdapter.fetchTemporaryForm(mReport.getChildReportId());
            } else {
                f = mDbAdapter.fetchForm(mReport.getChildReportId());
            }
            // With no stored form, a new one is built with NEW_TASK status and the current time,
            // linked to this row's task, parent report, item, order and destination template.
            if (f == null) {
                f = new Form(mReport.getChildReportId(), mReportItem.getItemName(), mReport.getTaskId(), mReport.getReportId(), mReportItem.getItemId(), mReport.getOrder(), mReportItem.getDestTemplateId(), mReportItem.getDestTemplateVersion(), Task.Status.NEW_TASK, SAUtils.formatDate(System.currentTimeMillis()), false, false);
            } else {
                // Rows may have been renumbered since the form was saved, so its parent order is
                // synced to the current order.
                if (f.getParentOrder() != mReport.getOrder()) {
                    f.setParentOrder(mReport.getOrder());
                }
            }
            f.setChanged(changed);
            String reportTitle = mActivity.getReportTitle();
            // A nested report (task id differs from report id) prefixes the activity's title and a
            // "> " line; a top-level report starts with an empty title.
            if (! mReport.getTaskId().equals(mReport.getReportId())) {
                reportTitle += "\n> ";
            } else {
                reportTitle = "";
            }
            // For item name "Check" at order 2 of repeat count 3 the title ends with "Check(2/3)
            // ".
            f.setReportTitle(reportTitle + mReportItem.getItemName() + "(" + mReport.getOrder() + "/" + mReportItem.getRepeatCount() + ") ");
            mActivity.pushForm(f, mReport, temporary, mPastReferenceReportTemplateInfoList);
        }

        /**
         * Refreshes status text, button labels and visibility, and the edit-status background from
         * the database; the parent calls this for every row.
         */
        private void invalidate() {
            mStatus = mDbAdapter.fetchStatus(mReport.getChildReportId());
            mStatusView.setText(mStatus.getId());
            mStatusView.invalidate();
            refreshButtons();
            setEditStatus();
        }

        /**
         * The edit status is only updated when a saved form exists; either way the current value
         * is drawn.
         */
        private void setEditStatus() {
            Form form = mDbAdapter.fetchForm(mReport.getChildReportId());
            if (form != null) {
                mReport.setEditStatus(form.checkEditStatus(mDbAdapter));
            }
            drawEditStatus();
        }

        private void drawEditStatus() {
            if (mEditingStatusVisualize) {
                final int resouceId = mReport.getBackgroundResouceId();
                // A non-positive resource id leaves the existing background in place.
                if (resouceId > 0) {
                    mStatusView.setBackgroundResource(resouceId);
                }
            }
        }

        /**
         * Labels the open button "order/max" when more than one repetition is allowed, otherwise
         * just the order; delete hides when one row is left and add hides once the count reaches
         * the maximum.
         */
        private void refreshButtons() {
            if (mParentView.getMaxItem() > 1) {
                mButton.setText(String.valueOf(mReport.getOrder()) + "/" + mParentView.getMaxItem());
            } else {
                mButton.setText(String.valueOf(mReport.getOrder()));
            }
            if (mDelete != null) {
                if (mParentView.getItemCount() <= 1) {
                    mDelete.setVisibility(View.GONE);
                } else {
                    mDelete.setVisibility(View.VISIBLE);
                }
            }
            if (mAdd != null) {
                if (mParentView.getItemCount() >= mParentView.getMaxItem()) {
                    mAdd.setVisibility(View.GONE);
                } else {
                    mAdd.setVisibility(View.VISIBLE);
                }
            }
        }

        private ReportTemplate getReport() {
            return mReport;
        }

        private int getOrder() {
            return mReport.getOrder();
        }

        /**
         * Called by reorder, so every renumbering also relabels the buttons.
         */
        private void setOrder(int order) {
            mReport.setOrder(order);
            refreshButtons();
        }

        private void setView(ViewGroup parent) {
            parent.addView(mLayout);
        }

        /**
         * Order 0 marks the report as deleted; getReport still returns it from the deleted list.
         */
        private void delete() {
            mReport.setOrder(0);
        }

        private void destroy() {
            mReport.release();
        }

        private void setPastReferenceReportTemplateInfoList(List<PastReferenceReportTemplateInfo> past) {
            mPastReferenceReportTemplateInfoList = past;
        }
    }

    /**
     * Fields below belong to the outer view that owns all rows of one report item.
     */
    private final ReportViewActivity mActivity;
    private final Task.Status mTaskStatus;
    private final DbAdapter mDbAdapter;
    private final ReportItem mReportItem;
    private final LinearLayout mTitleView;
    private final TextView mPastText;
    /**
     * Sorted by order so index i holds the row whose order is i + 1 after reorder runs.
     */
    private final List<FormItem> mOrderedItem;
    /**
     * Reports of removed rows, returned first by getReport.
     */
    private final List<AbstractReport> mDeletedReports;
    /**
     * The item's repeat count; putItem and moveChildReport reject anything beyond it.
     */
    private final long mMaxItem;

    private final boolean mReadOnly;
    private final boolean mEditingStatusVisualize;

    private List<PastReferenceReportTemplateInfo> mPastReferenceReportTemplateInfoList;

    public ViewTemplate(ReportViewActivity activity, String taskId, String reportId, Task.Status status,
                        ReportItem reportItem, DbAdapter dbAdapter, boolean readOnly) {
        mActivity = activity;
        mTaskStatus = status;
        mReportItem = reportItem;
        mDbAdapter = dbAdapter;
        mMaxItem = reportItem.getRepeatCount();

        mReadOnly = readOnly;
        // Same rule as the row-level flag; it decides whether the title background reflects the
        // rows' combined edit status.
        mEditingStatusVisualize = ! readOnly && Settings.getEditingStatusVisualize(activity) && ( ! status.isReported() || status.isEditable() && Settings.getEditingStatusVisualizeReported(activity) ) ;

        mTitleView = SAUtils.createTitleViewLayout(activity, reportItem.getItemName(),
                reportItem.isRequired(), reportItem.getDescription());
        // The past-report count line exists only when the view-past-report setting is on and the
        // view is not read-only.
        if (Settings.getEnableViewPostReport(activity) && ! readOnly) {
            mPastText = SAUtils.createPastTextView(activity);
        } else {
            mPastText = null;
        }

        mOrderedItem = new LinkedList<FormItem>();
        mDeletedReports = new ArrayList<AbstractReport>();

        // Starts with a single row at order 1 that has a temporary child report id; load replaces
        // it when stored reports exist.
        putItem(activity, taskId, reportId, 1);

        invalidate();
    }

    /**
     * Inserts a new row at index order - 1 and renumbers; with orders 1,2,3 and order 3 the new
     * row becomes 3 and the old third becomes 4. Returns false without change once the size
     * reaches mMaxItem.
     */
    private boolean putItem(ReportViewActivity activity, String taskId, String reportId, int order) {
        if (mOrderedItem.size() < mMaxItem) {
            ReportTemplate report = new ReportTemplate(taskId, reportId, order, mReportItem, SAUtils.createTmpReportId(), EditStatus.UNEDITED);
            FormItem item = new FormItem(activity, mReportItem, report, this, mTaskStatus, mDbAdapter, mReadOnly);
            // A row added after load receives the shared past-reference list so it can open the
            // same references.
            if (mPastReferenceReportTemplateInfoList != null && ! mPastReferenceReportTemplateInfoList.isEmpty()) {
                item.setPastReferenceReportTemplateInfoList(mPastReferenceReportTemplateInfoList);
            }
            mOrderedItem.add(order - 1, item);
            reorder();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Removal order matters: reorder runs first so the remaining rows close the gap, then the
     * removed report is set to order 0 and kept in the deleted list. Returns false when the row is
     * not in the list.
     */
    private boolean removeItem(FormItem item) {
        if (mOrderedItem.remove(item)) {
            ClientLog.i(mActivity, "レポート", "テンプレート削除", "reportId=" + item.getReport().getChildReportId() + ", templateId=" + item.mReportItem.getDestTemplateId() + ", templateVersion=" + item.mReportItem.getDestTemplateVersion() + ", itemId=" + item.mReportItem.getItemId());
            reorder();
            item.delete();
            mDeletedReports.add(item.getReport());

            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults to the temporary copy of the child form.
     */
    public boolean moveChildReport(int order, boolean changed) {
        return moveChildReport(order, true, changed);
    }
    public boolean moveChildReport(int order, boolean temporary, boolean changed) {
        // The order is 1-based and must fall within both the repeat count and the current number
        // of rows; otherwise nothing opens and false is returned.
        if (order >= 1 && order <= mMaxItem && order <= mOrderedItem.size()) {
            mOrderedItem.get(order - 1).moveChildReport(temporary, changed);
            return true;
        }

        return false;
    }

    private void reorder() {
        for (int i = 0; i < mOrderedItem.size(); i++) {
            mOrderedItem.get(i).setOrder(i + 1);
        }
    }

    @Override
    public void onBackKeyDown(KeyEvent event) {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void init(String taskId, Task.Status status, String reportId, ReportItem item) throws IOException {
    }

    /**
     * Invalidates every row first so their edit statuses are current before the title's combined
     * status is computed.
     */
    public void invalidate() {
        for (FormItem item : mOrderedItem) {
            item.invalidate();
        }
        if (mEditingStatusVisualize) {
            setEditedStatus();
        }
    }

    @Override
    public void load(List<AbstractReport> reports) {
        load(reports, null);
    }

    /**
     * Rebuilds the rows from stored reports, then builds the past-reference list; a null or empty
     * report list keeps the current rows.
     */
    @Override
    public void load(List<AbstractReport> reports, ReportPastInfo reportPastInfo) {
        if (reports != null && reports.size() > 0) {
            mOrderedItem.clear();
            mDeletedReports.clear();
            for (AbstractReport report : reports) {
                ReportTemplate reportTemplate = (ReportTemplate)report;
                FormItem item = new FormItem(mActivity, mReportItem, reportTemplate, this, mTaskStatus, mDbAdapter, mReadOnly);
                // Each report is inserted by its stored order, so an unsorted input still ends up
                // sorted.
                addOrderedItem(item);
                // A stored order of 0 means a deleted report: it is added and then removed at once
                // so it lands in mDeletedReports, which also logs a deletion.
                if (reportTemplate.getOrder() == 0) {
                    removeItem(item);
                }
            }
            reorder();
            mActivity.resetViewReports();
            invalidate();
        }
        // Each past report contributes its child id with the past item's template id and version;
        // entries with a null or empty value are skipped, so the list can end up empty.
        if (reportPastInfo != null && reportPastInfo.getReportList() != null && reportPastInfo.getReportList().size() > 0) {
            mPastReferenceReportTemplateInfoList = new ArrayList<PastReferenceReportTemplateInfo>();
            for (AbstractReport report : reportPastInfo.getReportList()) {
                final String reportId  = ((ReportTemplate)report).getChildReportId();
                String templateId = reportPastInfo.getPastReportItem().getDestTemplateId();
                String templateVersion = reportPastInfo.getPastReportItem().getDestTemplateVersion();
                if (reportId != null && ! reportId.isEmpty() && templateId != null && ! templateId.isEmpty() && templateVersion != null && ! templateVersion.isEmpty()) {
                    mPastReferenceReportTemplateInfoList.add(new PastReferenceReportTemplateInfo(reportId, templateId, templateVersion));
                }
            }
            for (FormItem item : mOrderedItem) {
                item.setPastReferenceReportTemplateInfoList(mPastReferenceReportTemplateInfoList);
            }

            if (mPastText != null) {
                int size = mPastReferenceReportTemplateInfoList.size();
                // An empty past list hides the count line rather than showing zero.
                if (size == 0) {
                    mPastText.setVisibility(View.GONE);
                } else {
                    String format = mActivity.getString(R.string.format_past_template_count);
                    mPastText.setText(String.format(format, size));
                    mPastText.setVisibility(View.VISIBLE);
                }
            }

        } else {
            if (mPastText != null) {
                mPastText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Combines the rows' edit statuses: if all rows share one status the title shows it, and any
     * mismatch yields EDITING, so EDITED and UNEDITED rows together show as EDITING.
     */
    private void setEditedStatus() {
        EditStatus status = null;
        for (FormItem item : mOrderedItem) {
            if (status == null) {
                status = item.getReport().getEditStatus();
            } else if (item.getReport().getEditStatus() != status) {
                status = EditStatus.EDITING;
                break;
            }
        }
        switch (status) {
            case EDITED:
                mTitleView.setBackgroundResource(R.drawable.item_title_background_edited);
                break;
            case UNEDITED:
                mTitleView.setBackgroundResource(R.drawable.item_title_background_unedited);
                break;
            case EDITING:
                mTitleView.setBackgroundResource(R.drawable.item_title_background_editing);
                break;
        }
    }

    /**
     * Finds the first row whose order exceeds the new row's and inserts before it; with orders 1
     * and 3 a new order 2 goes to index 1, and equal orders keep their arrival order.
     */
    private void addOrderedItem(final FormItem item) {
        int idx = 0;
        Iterator<FormItem> iterator = mOrderedItem.iterator();
        // Each loop test consumes one element, so idx counts the leading rows with order less than
        // or equal to the new one.
        while (iterator.hasNext() && iterator.next().getOrder() <= item.getOrder()) {
            idx++;
        }
        if (mPastReferenceReportTemplateInfoList != null && ! mPastReferenceReportTemplateInfoList.isEmpty()) {
            item.setPastReferenceReportTemplateInfoList(mPastReferenceReportTemplateInfoList);
        }
        mOrderedItem.add(idx, item);
    }

    @Override
    public boolean isNil() {
        return false;
    }

    /**
     * Deleted reports come first, then the live rows in order, so callers see order-0 reports
     * alongside the current ones.
     */
    @Override
    public List<AbstractReport> getReport() {
        final List<AbstractReport> reportList = new ArrayList<AbstractReport>();
        reportList.addAll(mDeletedReports);
        for (FormItem item : mOrderedItem) {
            reportList.add(item.getReport());
        }
        return reportList;
    }

    @Override
    public View getTitleView() {
        return mTitleView;
    }

    /**
     * The title goes in first, then the optional past-count line, then each row's layout in order.
     */
    @Override
    public void setView(ViewGroup parent) {
        parent.addView(mTitleView);
        if (mPastText != null) {
            parent.addView(mPastText);
        }
        for (FormItem item : mOrderedItem) {
            item.setView(parent);
        }
    }

    /**
     * Releases only the reports of rows still in the list, then empties it.
     */
    @Override
    public void destroy() {
        for (FormItem item : mOrderedItem) {
            item.destroy();
        }
        mOrderedItem.clear();
    }

    private long getMaxItem() {
        return mMaxItem;
    }

    private int getItemCount() {
        return mOrderedItem.size();
    }
}
