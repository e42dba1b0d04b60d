/*
 * Value holder for the report id, template id and template version of a past report used as a
 * reference; the constructor sets all three fields, there are no setters, and the getters only
 * read them.
 */
package jp.co.cyreza.smartattack.android.report;

public class PastReferenceReportTemplateInfo {

    /** 過去参照報告テンプレートReportId */
    private String mPastReportId;

    /** 過去参照報告テンプレートId */
    private String mPastTemplateId;

    /** 過去参照報告テンプレートVersion */
    private String mPastTemplateVersion;


    /**
     * コンストラクタ
     * 
     * @param reportId 過去参照報告テンプレートのReportId
     * @param templateId 過去参照報告テンプレートのId
     * @param templateVersion 過去参照報告テンプレートのVersion
     */
    public PastReferenceReportTemplateInfo(String reportId, String templateId,
            String templateVersion) {
        // Values are stored as given, with no null or format check, so the getters can return
        // null.
        mPastReportId = reportId;
        mPastTemplateId = templateId;
        mPastTemplateVersion = templateVersion;
    }

    /** 取得 */
    public String getPastReportId() {
        return mPastReportId;
    }

    /** 取得 */
    public String getPastTemplateId() {
        return mPastTemplateId;
    }

    /** 取得 */
    public String getPastTemplateVersion() {
        return mPastTemplateVersion;
    }

}
