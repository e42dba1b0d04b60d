/*
 * Report item holding a voice recording: a VoiceValue for the audio file and blob, a separate byte
 * array loaded from the path, and a VoiceOption with date, text and length metadata. One
 * constructor restores the item from a stored Voice and its option rows; the other starts empty,
 * with an id built from the report and item ids. setPath loads new audio and stamps the date, and
 * clear resets the value, the bytes and the option together. getReport saves the VoiceValue blob
 * under the fixed id.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Voice;

public class ReportVoice extends AbstractReport {
    private final String mId;
    private final VoiceValue mValue;
    /**
     * Filled from the Voice on load or from SAUtils.loadVoice in setPath; getVoice returns this
     * array, while readiness and saving use mValue's blob.
     */
    private byte[] mVoice;
    private final VoiceOption mOption;

    public ReportVoice(Context context, Report report, List<OptionValue> options, Voice value, EditStatus editStatus) throws
            IOException {
        super(report.getTaskId(), report.getReportId(), report.getItemId(), report.getType(), report.isRequired(), report.isRequiredMiddle(), report.getWidth(),
                report.getHeight(), editStatus);
        mId = value.getId();
        mValue = new VoiceValue(context, value.getVoice());
        mVoice = value.getVoice();
        mOption = new VoiceOption(options);
    }

    public ReportVoice(Context context, String taskId, String reportId, ReportItem reportItem, EditStatus editStatus)
            throws IOException {
        super(taskId, reportId, reportItem.getItemId(), reportItem.getType(), reportItem.isRequired(), reportItem.isRequiredMiddle(), reportItem.getWidth(),
                reportItem.getHeight(), editStatus);
        mId = Voice.createVoiceId(reportId, reportItem.getItemId());
        mValue = new VoiceValue(context);
        mVoice = VoiceValue.EMPTY;
        mOption = new VoiceOption();
    }

    public String getPath() {
        return mValue.getPath();
    }

    public void setPath(String path) {
        mValue.setPath(path);
        // Loaded from the same path that was just given to mValue.
        mVoice = SAUtils.loadVoice(path);
        mOption.setDate();
    }

    public byte[] getVoice() {
        return mVoice;
    }

    public void clear() {
        mValue.clear();
        mVoice = VoiceValue.EMPTY;
        mOption.clear();
    }

    public void setVoiceInfo(String text, long length) {
        mOption.setVoiceInfo(text, length);
    }

    public void setDate(long time) {
        mOption.setDate(time);
    }

    @Override
    public boolean isReady() {
        return isReady(isRequired());
    }

    @Override
    public boolean isReady(boolean isRequired) {
        // An optional item is always ready; a required item needs at least one audio byte in
        // mValue's blob.
        return !isRequired || mValue.getBlob().length > 0;
    }

    @Override
    public boolean isInitialized() {
        // Always false: a voice item never counts as holding an initial value.
        return false;
    }

    @Override
    public boolean isChanged() {
        return mValue.isChanged() || mOption.isChanged();
    }

    @Override
    public void release() {
        // Release drops the audio, the bytes and the metadata through clear.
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
        return super.getReport(new Voice(mId, mValue.getBlob(), ""));
    }

    @Override
    public List<OptionValue> getOptionValues() {
        return mOption.getOptionValues(getTaskId(), getReportId(), getItemId());
    }
}
