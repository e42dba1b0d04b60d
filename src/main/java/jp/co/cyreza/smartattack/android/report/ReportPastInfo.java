/*
 * Holds the reports of a past submission together with the template id, version and report item
 * they belong to; all four are set once in the constructor and only read afterwards.
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.List;

import jp.co.cyreza.smartattack.android.db.ReportItem;

public class ReportPastInfo {
    private List<AbstractReport> mReportList;

    private String mPastTemplateId;

    private String mPastTemplateVersion;

    private ReportItem mPastReportItem;

    public ReportPastInfo(List<AbstractReport> reportList, String pastTemplateId,
            String pastTemplateVersion, ReportItem pastReportItem) {
        // The list reference is kept as given, so later changes to the caller's list show through
        // getReportList.
        mReportList = reportList;
        mPastTemplateId = pastTemplateId;
        mPastTemplateVersion = pastTemplateVersion;
        mPastReportItem = pastReportItem;
    }

    public List<AbstractReport> getReportList() {
        return mReportList;
    }

    public String getPastTemplateId() {
        return mPastTemplateId;
    }

    public String getPastTemplateVersion() {
        return mPastTemplateVersion;
    }

    public ReportItem getPastReportItem() {
        return mPastReportItem;
    }
}
