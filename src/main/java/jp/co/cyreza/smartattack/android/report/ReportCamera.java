/*
 * Report item holding a photo: the picture bytes live in a BlobValue, capture metadata in a
 * DateOption, alongside a cached thumbnail and an optional meter id. One constructor restores the
 * item from a stored Picture and its option rows; the other starts empty, with an id built from
 * the report and item ids. setPath loads a new photo, refreshes the thumbnail and stamps the date,
 * and clear resets all three together. getReport and getOptionValues turn this state back into
 * database objects.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Picture;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;

public class ReportCamera extends AbstractReport {
    private final String mId;
    private final BlobValue mValue;
    private final DateOption mOption;
    /**
     * Null means the thumbnail has not been computed yet; getThumbnail rebuilds it from the blob
     * on first use.
     */
    private byte[] mThumbnail;
    /**
     * The default of zero means no meter is linked; any other value switches isReady to the
     * meter-value check.
     */
    private long mMeterId;

    public ReportCamera(Context context, Report report, List<OptionValue> options, Picture value, EditStatus editStatus) throws
            IOException {
        super(report.getTaskId(), report.getReportId(), report.getItemId(), report.getType(), report.isRequired(), report.isRequiredMiddle(), report.getWidth(),
                report.getHeight(), editStatus);
        mId = value.getId();
        mValue = new BlobValue(context, value.getPicture());
        mThumbnail = value.getThumbnail();
        mOption = new DateOption(options);
    }

    public ReportCamera(Context context, String taskId, String reportId, ReportItem reportItem, EditStatus editStatus)
            throws IOException {
        super(taskId, reportId, reportItem.getItemId(), reportItem.getType(), reportItem.isRequired(), reportItem.isRequiredMiddle(), reportItem
                .getWidth(), reportItem
                .getHeight(), editStatus);
        mId = Picture.createPictureId(reportId, reportItem.getItemId());
        mValue = new BlobValue(context);
        mThumbnail = BlobValue.EMPTY;
        mOption = new DateOption();
    }

    public String getPath() {
        return mValue.getPath();
    }

    public void setPath(String path) {
        mValue.setPath(path);
        // The thumbnail is recomputed from the new blob here so it matches the new photo.
        mThumbnail = SAUtils.createThumbnail(mValue.getBlob());
        mOption.setDate();
    }

    public byte[] getThumbnail() {
        if (mThumbnail == null) {
            mThumbnail = SAUtils.createThumbnail(mValue.getBlob());
        }
        return mThumbnail;
    }

    public void clear() {
        mValue.clear();
        mThumbnail = BlobValue.EMPTY;
        mOption.clear();
    }

    @Override
    public boolean isReady() {
        return isReady(isRequired());
    }

    @Override
    public boolean isReady(boolean required) {
        if (required) {
            // The meter value is read through getOption(), so a subclass that overrides getOption
            // supplies the map used here; a missing or empty "meterValue" entry makes a required
            // item not ready even when a photo exists.
            if (mMeterId != 0) {
                String meterValue = getOption().getValues().get(OptionValues.Key.METER_VALUE.getKey());
                if (meterValue == null || meterValue.length() <= 0) {
                    return false;
                }
            } else {
                // Without a linked meter, a required item needs at least one picture byte.
                if (mValue.getBlob().length <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public boolean isChanged() {
        return mValue.isChanged() || mOption.isChanged();
    }

    @Override
    public void release() {
        clear();
    }

    @Override
    public ItemValue getItem() {
        return mValue;
    }

    @Override
    public OptionValues getOption() {
        return mOption;
    }

    @Override
    public Report getReport() {
        // getThumbnail() is called instead of reading the field, so a null thumbnail is built
        // before the Picture is created.
        return super.getReport(new Picture(mId, mValue.getBlob(), getThumbnail(), ""));
    }

    @Override
    public List<OptionValue> getOptionValues() {
        return mOption.getOptionValues(getTaskId(), getReportId(), getItemId());
    }

    /**
     * 計器IDをセット
     * @param meterId 計器ID
     */
    public void setMeterId(long meterId){
        mMeterId = meterId;
    }

    /**
     * 計器ID取得
     * @return　計器ID
     */
    public long getMeterId(){
        return mMeterId;
    }

}
