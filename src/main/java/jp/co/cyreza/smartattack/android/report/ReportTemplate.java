/*
 * Text item whose value, built and parsed by SAUtils, carries a child report id and a child-ready
 * flag. Change state combines the mIsChanged flag with a comparison of the saved order and the
 * current order. The Report constructor restores the saved order from a TemporaryReport. The
 * ReportItem constructor wraps the initial value and, if that already counts as a change, resets
 * the saved order to 0.
 */
package jp.co.cyreza.smartattack.android.report;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.TemporaryReport;

public class ReportTemplate extends ReportText {
    private boolean mIsChanged;

    public ReportTemplate(Report report, EditStatus editStatus, boolean isTemporary) {
        super(report, editStatus);
        if (isTemporary) {
            // A caller passing isTemporary as true must pass a TemporaryReport, or this cast
            // throws ClassCastException.
            TemporaryReport temporaryReport = (TemporaryReport) report;
            setSavedOrder(temporaryReport.getSavedOrder());
        }
    }

    public ReportTemplate(String taskId, String reportId, int length, ReportItem reportItem, String value, EditStatus editStatus) {
        super(taskId, reportId, length, reportItem, editStatus);
        setValue(SAUtils.createReportValue(value, false));
        mIsChanged = super.isChanged();
        if (mIsChanged) {
            setSavedOrder(0);
        }
    }

    @Override
    public boolean isReady() {
        return isReady(isRequired());
    }

    @Override
    public boolean isReady(boolean isRequired) {
        if (!isRequired) {
            return true;
        } else if (!getChildReady()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isChanged() {
        // Example: a saved order of 2 with a current order of 3 reports a change even when
        // mIsChanged is false.
        return mIsChanged || getSavedOrder() != getOrder();
    }

    public void setChanged() {
        mIsChanged = true;
    }

    public String getChildReportId() {
        return SAUtils.getChildReportId(getItem().getValue().toString());
    }

    public boolean getChildReady() {
        return SAUtils.getChildReady(getItem().getValue().toString());
    }

    public void setChildReady(boolean isNotReady) {
        // Keeps only the text before the first comma of the current value and rebuilds the value
        // with the new flag; for example, "x,y" becomes createReportValue("x", flag).
        setValue(SAUtils.createReportValue(String.valueOf(getItem().getValue()).split(",")[0], isNotReady));
    }

    @Override
    public void setOrder(int order) {
        super.setOrder(order);
        // Each call with order 0 flips mIsChanged, so two such calls cancel each other out.
        if (order == 0) {
            mIsChanged = !mIsChanged;
        }
    }
}
