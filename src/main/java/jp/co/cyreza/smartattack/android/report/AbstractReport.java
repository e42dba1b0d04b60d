/*
 * Base state for one report item: its identifiers, position, type, required flags, size and an
 * edit status that picks the item title's background. The current order can move away from the
 * last saved order. setEditStatus raises a change flag that stays set until resetEditStatusChanged
 * is called. Subclasses supply the value, options and readiness. They build their Report row
 * through the protected getReport overloads, which copy these shared fields next to a string,
 * picture or voice payload.
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Picture;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Voice;

public abstract class AbstractReport {

    /**
     * Order 0 is named DELETED; DEFAULT_ORDER is what the shorter constructor passes.
     */
    public static final int DELETED = 0;
    public static final int DEFAULT_ORDER = 1;

    private final String mTaskId;
    private final String mReportId;
    private final String mItemId;

    private int mOrder;
    private int mSavedOrder;
    private final ReportItem.Type mType;
    private final boolean mIsRequired;
    private final boolean mIsRequiredMiddle;
    private final long mWidth;
    private final long mHeight;
    private EditStatus mEditStatus;
    private boolean mEditStatusChanged;

    /**
     * Delegates with DEFAULT_ORDER, so the item starts with order 1 and saved order 1.
     */
    protected AbstractReport(final String taskId, final String reportId,
            final String itemId, final ReportItem.Type type,
            final boolean isRequired, final boolean isRequiredMiddle,
            final long width, final long height, final EditStatus status) {

        this(taskId, reportId, itemId, DEFAULT_ORDER,
                type, isRequired, isRequiredMiddle, width, height, status);
    }

    protected AbstractReport(final String taskId, final String reportId,
            final String itemId, final int order, final ReportItem.Type type,
            final boolean isRequired, final boolean isRequiredMiddle,
            final long width, final long height, final EditStatus status) {
        this.mTaskId = taskId;
        this.mReportId = reportId;
        this.mItemId = itemId;

        this.mOrder = order;
        // 保存時の順序は初期値として同じ値を持つ
        this.mSavedOrder = this.mOrder;

        this.mType = type;
        this.mIsRequired = isRequired;
        this.mIsRequiredMiddle = isRequiredMiddle;
        this.mWidth = width;
        this.mHeight = height;
        // A null status falls back to UNEDITED, so the background switch never gets null from
        // construction.
        this.mEditStatus = (status == null) ? EditStatus.UNEDITED : status;
    }

    public final String getTaskId() {
        return mTaskId;
    }

    public final String getReportId() {
        return mReportId;
    }

    public final String getItemId() {
        return mItemId;
    }

    public int getOrder() {
        return mOrder;
    }

    /**
     * Changes only the current order; mSavedOrder keeps its value until setSavedOrder, so callers
     * can compare the two to detect a move.
     */
    public void setOrder(int order) {
        this.mOrder = order;
    }

    public int getSavedOrder() {
        return mSavedOrder;
    }

    public void setSavedOrder(int savedOrder) {
        this.mSavedOrder = savedOrder;
    }

    public final ReportItem.Type getType() {
        return mType;
    }

    public final boolean isRequired() {
        return mIsRequired;
    }

    public final boolean isRequiredMiddle() {
        return mIsRequiredMiddle;
    }

    public final long getWidth() {
        return mWidth;
    }

    public final long getHeight() {
        return mHeight;
    }

    public EditStatus getEditStatus(){
        return mEditStatus;
    }

    /**
     * Null is ignored, and setting the status it already has leaves the flag as it was; only a
     * real transition sets it.
     */
    public void setEditStatus(EditStatus editStatus){
        if(editStatus != null){
            if(mEditStatus != editStatus){
                mEditStatus = editStatus;
                mEditStatusChanged = true;
            }
        }
    }

    /**
     * The only way to lower the flag; until it is called, editStatusChanged keeps returning true
     * after any transition.
     */
    public void resetEditStatusChanged(){
        mEditStatusChanged = false;
    }

    /**
     * Maps UNEDITED, EDITED and EDITING to their title drawables; any other status returns -1.
     */
    public int getBackgroundResouceId(){
        int backgroundResourceId = -1;
        switch (mEditStatus) {
            case UNEDITED:
                backgroundResourceId = R.drawable.item_title_background_unedited;
                break;
            case EDITED:
                backgroundResourceId = R.drawable.item_title_background_edited;
                break;
            case EDITING:
                backgroundResourceId = R.drawable.item_title_background_editing;
                break;
            default:
                break;
        }
        return backgroundResourceId;
    }

    /**
     * Builds a new row from the current order and status; it holds copies of these values, not a
     * reference to this item.
     */
    public ReportEditStatus getReportEditStatus(){
        ReportEditStatus reportEditStatus = new ReportEditStatus(mTaskId, mReportId, mItemId, mOrder, mEditStatus);
        return reportEditStatus;
    }

    public boolean editStatusChanged(){
        return mEditStatusChanged;
    }

    public abstract boolean isInitialized();
    public abstract ItemValue getItem();
    public abstract OptionValues getOption();
    // SQLに相当させるデータを取得する
    public abstract Report getReport();
    // ItemValueおよびOptionValuesが変更されたことを知る
    public abstract boolean isChanged();
    public abstract boolean isReady(final boolean forceReady);
    public abstract boolean isReady();
    public abstract void release();

    public abstract List<OptionValue> getOptionValues();

    /**
     * Each overload fills the Report with the same identifying and layout fields and uses the
     * current order, not the saved one.
     */
    protected final Report getReport(final String value) {
        return new Report(value, mTaskId, mReportId, mItemId,
                mOrder, mType, mIsRequired, mIsRequiredMiddle, mWidth, mHeight);
    }

    protected final Report getReport(final Picture picture) {
        return new Report(picture, mTaskId, mReportId, mItemId,
                mOrder, mType, mIsRequired, mIsRequiredMiddle, mWidth, mHeight);
    }

    protected final Report getReport(final Voice voice) {
        return new Report(voice, mTaskId, mReportId, mItemId,
                mOrder, mType, mIsRequired, mIsRequiredMiddle, mWidth, mHeight);
    }
}
