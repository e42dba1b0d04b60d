/*
 * Base item for plain text values: a TextValue holds the type and text and tracks changes, with no
 * options and nothing to release. Items loaded from a Report take their order from it and are
 * never marked initialized. New items default to order 1 and take either the item's configured
 * initial value or an explicit one. Subclasses reuse this storage and override the readiness or
 * change checks.
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.Collections;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;

public class ReportText extends AbstractReport {
    private final TextValue mValue;
    /**
     * True only for items built from a ReportItem with a non-empty starting value.
     */
    private final boolean mIsInitialized;

    public ReportText(Report report, EditStatus editStatus) {
        super(report.getTaskId(), report.getReportId(), report.getItemId(), report.getOrder(), report.getType(), report.isRequired(), report.isRequiredMiddle(), report
                .getWidth(),
                report.getHeight(), editStatus);
        mValue = new TextValue(report.getType(), report.getText());
        mIsInitialized = false;
    }

    public ReportText(String taskId, String reportId, ReportItem reportItem, EditStatus editStatus) {
        // New items default to order 1 and the item's configured initial value.
        this(taskId, reportId, 1, reportItem, reportItem.getInitialValue(), editStatus);
    }

    public ReportText(String taskId, String reportId, int order, ReportItem reportItem, EditStatus editStatus) {
        this(taskId, reportId, order, reportItem, reportItem.getInitialValue(), editStatus);
    }

    public ReportText(String taskId, String reportId, ReportItem reportItem, String value, EditStatus editStatus) {
        this(taskId, reportId, 1, reportItem, value, editStatus);
    }

    public ReportText(String taskId, String reportId, int order, ReportItem reportItem, String value, EditStatus editStatus) {
        super(taskId, reportId, reportItem.getItemId(), order, reportItem.getType(), reportItem.isRequired(), reportItem.isRequiredMiddle(), reportItem
                .getWidth(),
                reportItem.getHeight(), editStatus);
        mValue = new TextValue(reportItem.getType(), value);
        // Example: a starting value of "abc" gives true; null or "" gives false.
        mIsInitialized = value != null && value.length() != 0;
    }

    @Override
    public boolean isReady() {
        return isReady(isRequired());
    }

    @Override
    public boolean isReady(boolean isRequired) {
        // An optional item is always ready; a required item needs a value of at least one
        // character.
        return !isRequired || getItem().getValue().length() > 0;
    }

    @Override
    public boolean isChanged() {
        return mValue.isChanged();
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void release() {
        // 何もしない
    }

    @Override
    public ItemValue getItem() {
        return mValue;
    }

    public void setValue(String value) {
        mValue.setValue(value);
    }

    @Override
    public OptionValues getOption() {
        return EmptyOption.getInstance();
    }

    @Override
    public Report getReport() {
        return super.getReport(mValue.getValue());
    }

    @Override
    public List<OptionValue> getOptionValues() {
        // There are no options, so an immutable empty list is returned.
        return Collections.emptyList();
    }
}
