/*
 * Report item with no value of its own, only location and address metadata in a GpsOption. getItem
 * returns the shared EmptyValue and getReport saves an empty string, so all GPS data is stored
 * through getOptionValues. Readiness and change tracking both delegate to the option.
 */
package jp.co.cyreza.smartattack.android.report;

import android.location.Location;

import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;

public class ReportGps extends AbstractReport {
    private final GpsOption mOption;

    public ReportGps(Report report, List<OptionValue> options, EditStatus editStatus) {
        super(report.getTaskId(), report.getReportId(), report.getItemId(), report.getType(), report.isRequired(), report.isRequiredMiddle(), report.getWidth(), report
                .getHeight(), editStatus);
        mOption = new GpsOption(options);
    }

    public ReportGps(String taskId, String reportId, ReportItem reportItem, EditStatus editStatus) {
        super(taskId, reportId, reportItem.getItemId(), reportItem.getType(), reportItem.isRequired(), reportItem.isRequiredMiddle(), reportItem.getWidth(),
                reportItem.getHeight(), editStatus);
        mOption = new GpsOption();
    }

    public void setLocation(Location location) {
        mOption.setLocation(location);
    }

    public void setAddress(String address) {
        mOption.setAddress(address);
    }

    @Override
    public boolean isReady() {
        return isReady(isRequired());
    }

    @Override
    public boolean isReady(boolean isRequired) {
        // An optional item is always ready; a required item is ready once the option map has at
        // least one entry.
        return !isRequired || !mOption.getValues().isEmpty();
    }

    @Override
    public boolean isInitialized() {
        // Always false: a GPS item never counts as holding an initial value.
        return false;
    }

    @Override
    public boolean isChanged() {
        return mOption.isChanged();
    }

    @Override
    public void release() {
        // Release only clears the option, since there is no value or file to drop.
        mOption.clear();
    }

    @Override
    public ItemValue getItem() {
        return EmptyValue.getInstance();
    }

    @Override
    public OptionValues getOption() {
        return mOption;
    }

    @Override
    public Report getReport() {
        return super.getReport("");
    }

    @Override
    public List<OptionValue> getOptionValues() {
        return mOption.getOptionValues(getTaskId(), getReportId(), getItemId());
    }
}
