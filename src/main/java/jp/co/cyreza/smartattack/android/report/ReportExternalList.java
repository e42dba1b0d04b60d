package jp.co.cyreza.smartattack.android.report;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;

/**
 * 外部リアルリスト入力項目クラス
 */
public class ReportExternalList extends ReportText {

    /** 比較用初期値 */
    private String mInitialValue = "";

    /**
     * コンストラクタ
     * @param taskId タスクId
     * @param reportId レポートID
     * @param reportItem 報告画面項目
     * @param editStatus 更新有無
     */
    public ReportExternalList(String taskId, String reportId, ReportItem reportItem,
            EditStatus editStatus) {
        // For a new item the comparison baseline stays empty.
        super(taskId, reportId, reportItem, editStatus);
    }

    /**
     * コンストラクタ
     * @param report 報告画面項目
     * @param editStatus 更新有無
     */
    public ReportExternalList(Report report, EditStatus editStatus) {
        super(report, editStatus);
        // A loaded item uses the stored text as its baseline.
        mInitialValue = report.getText();
    }

    /**
     * 未報告判定
     * @return false 未報告
     */
    @Override
    public boolean isReady() {
        return isReady(isRequired());
    }

    /**
     * 未報告判定
     * @param isRequired true 必須
     * @return false 未報告
     */
    @Override
    public boolean isReady(boolean isRequired) {
        // A required item needs a non-null item with a non-empty value. A null item or null value
        // counts as not ready.
        if (isRequired
                && !(getItem() != null && getItem().getValue() != null && getItem().getValue().length() > 0)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 入力値が初期値と変わっているかを判定
     * @return true 変更あり
     */
    @Override
    public boolean isChanged() {
        final ItemValue value = super.getItem();
        // A missing value counts as a change only when the baseline is non-empty.
        if (value == null || value.getValue() == null) {
            return !mInitialValue.equals("");
        }
        return !value.getValue().equals(mInitialValue);
    }

    /**
     * 初期値で初期化済みか判定
     * @return true 初期化済
     */
    @Override
    public boolean isInitialized() {
        return false;
    }
}
