/*
 * Voice item that adds location and address through its own VoiceGpsOption, kept apart from the
 * superclass VoiceOption. setVoiceInfo and setDate are redirected to the new option only, while
 * setPath and clear update both. getOption and getOptionValues expose only the VoiceGpsOption, and
 * isChanged covers the value and both options.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.location.Location;

import java.io.IOException;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Voice;

public class ReportVoiceGps extends ReportVoice {
    private final VoiceGpsOption mOption;

    public ReportVoiceGps(Context context, Report report, List<OptionValue> options, Voice value, EditStatus editStatus) throws IOException {
        super(context, report, options, value, editStatus);
        mOption = new VoiceGpsOption(options);
    }

    /**
     * This constructor takes reportId before taskId and passes them to super in the order taskId,
     * reportId.
     */
    public ReportVoiceGps(Context context, String reportId, String taskId, ReportItem reportItem, EditStatus editStatus) throws IOException {
        super(context, taskId, reportId, reportItem, editStatus);
        mOption = new VoiceGpsOption();
    }

    public void setLocation(Location location) {
        mOption.setLocation(location);
    }

    public void setAddress(String address) {
        mOption.setAddress(address);
    }

    @Override
    public void setPath(String path) {
        super.setPath(path);
        // super.setPath already dates the superclass option; this line also stamps the GPS option.
        mOption.setDate();
    }

    @Override
    public void clear() {
        super.clear();
        mOption.clear();
    }

    @Override
    public void setVoiceInfo(String text, long length) {
        // Super is not called, so the superclass VoiceOption keeps its earlier text and length.
        mOption.setVoiceInfo(text, length);
    }

    @Override
    public void setDate(long time) {
        mOption.setDate(time);
    }

    @Override
    public boolean isChanged() {
        return super.isChanged() || mOption.isChanged();
    }

    @Override
    public OptionValues getOption() {
        return mOption;
    }

    @Override
    public List<OptionValue> getOptionValues() {
        return mOption.getOptionValues(getTaskId(), getReportId(), getItemId());
    }
}
