/*
 * Camera item that also records location, direction and address in its own GpsOption. The
 * superclass keeps its separate DateOption, which setPath still updates. isChanged and clear cover
 * both options, while getOption and getOptionValues expose only the GpsOption.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.location.Location;

import java.io.IOException;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Picture;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;

public class ReportCameraGps extends ReportCamera {
    private final GpsOption mOption;

    public ReportCameraGps(Context context, Report report, List<OptionValue> options, Picture value, EditStatus editStatus) throws IOException {
        super(context, report, options, value, editStatus);
        mOption = new GpsOption(options);
    }

    /**
     * This constructor takes reportId before taskId and passes them to super in the order taskId,
     * reportId.
     */
    public ReportCameraGps(Context context, String reportId, String taskId, ReportItem reportItem, EditStatus editStatus) throws IOException {
        super(context, taskId, reportId, reportItem, editStatus);
        mOption = new GpsOption();
    }

    public void setLocation(Location location, int direction) {
        mOption.setLocationAndDirection(location, direction);
    }

    public void setAddress(String address) {
        mOption.setAddress(address);
    }

    @Override
    public void clear() {
        super.clear();
        // super.clear resets the picture, thumbnail and date option; this line also resets the
        // location data.
        mOption.clear();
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
