/*
 * Text item for list and radio selections; it keeps ReportText's storage and change tracking and
 * only tightens the required check.
 */
package jp.co.cyreza.smartattack.android.report;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;

public class ReportList extends ReportText {
    public ReportList(Report report, EditStatus editStatus) {
        super(report, editStatus);
    }

    public ReportList(String taskId, String reportId, ReportItem reportItem, String value, EditStatus editStatus) {
        super(taskId, reportId, reportItem, value, editStatus);
    }

    @Override
    public boolean isReady() {
        return isReady(isRequired());
    }

    @Override
    public boolean isReady(boolean required) {
        // A required list counts as not ready when its value is empty, "0" (list) or "-1" (radio, none checked).
        if (!required) {
            return true;
        } else if (getItem().getValue().length() <= 0) {
            return false;
        } else if (String.valueOf(getItem().getValue()).equals("0") || String.valueOf(getItem().getValue()).equals("-1")) {
            return false;
        }
        return true;
    }
}
