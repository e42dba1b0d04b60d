/*
 * Text item whose change check compares the current value with a snapshot taken at construction:
 * the stored text when loaded from a Report, or "" for a new item. It always reports itself as
 * initialized.
 */
package jp.co.cyreza.smartattack.android.report;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;

public class ReportExternalCooperation extends ReportText {

    private final String mValue;

    public ReportExternalCooperation(Report report, EditStatus editStatus) {
        super(report, editStatus);
        mValue = report.getText();
    }

    public ReportExternalCooperation(String taskId, String reportId, ReportItem reportItem, String value, EditStatus editStatus) {
        super(taskId, reportId, reportItem, null, editStatus);
        mValue = "";
    }

    @Override
    public boolean isChanged() {
        // Example: an item loaded with "A" whose value is still "A" gives false; after it is
        // edited to "B" it gives true.
        return !mValue.equals(getItem().getValue());
    }

    /**
     * 初期値で初期化済みか判定
     * @return true 初期化済
     */
    @Override
    public boolean isInitialized() {
        return true;
    }

}
