/*
 * Chooses the view class and the report model class for a report item from its type. newView reads
 * the item's edit status from the temporary or the regular store, then switches on the known type
 * to build the matching View class; unknown types get ViewUnknown, and known types without a case
 * get ViewTextBox. newReport does the same for a saved Report, but it switches on the type's
 * ordinal and first loads the options, picture or voice that some models need. Any type that is
 * not matched falls back to ReportText.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Picture;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.Voice;

/**
 * Final with a private constructor, so it only offers static factory methods.
 */
public final class ViewFactory {
    private ViewFactory() {
    }

    public static ViewReport newView(ReportViewActivity activity, DbAdapter dbAdapter, String taskId,
                                     String reportId, Task.Status status, ReportItem reportItem, boolean isEdit, boolean isTemporary) {
        // The cast to KnownType below is valid only after this check.
        if (reportItem.getType().isKnown()) {
            ReportEditStatus reportEditStatus;
            if(isTemporary){
                // isTemporary chooses which store the edit status comes from. The result may be
                // null; ViewExternalListBox treats null as UNEDITED.
                reportEditStatus = dbAdapter.fetchTemporaryReportEditStatus(taskId, reportId, reportItem.getItemId(), 1);
            }else{
                reportEditStatus = dbAdapter.fetchReportEditStatus(taskId, reportId, reportItem.getItemId(), 1);
            }
            switch ((ReportItem.KnownType) reportItem.getType()) {
                case NDX:
                    // List and radio views get their choices from the database before they are
                    // built.
                    return new ViewListBox(activity, taskId, reportId, status, reportEditStatus, reportItem, dbAdapter.fetchChoice(reportItem), dbAdapter, isEdit);
                case NRX:
                    return new ViewRadioButton(activity, taskId, reportId, status, reportEditStatus, reportItem, dbAdapter.fetchChoice(reportItem), dbAdapter, isEdit);
                case ADX:
                    return new ViewTree(activity, taskId, reportId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                case BCX:
                    return new ViewCheckBox(activity, taskId, reportId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                // All three variants share one view class, which reads the exact type from
                // reportItem.
                case PGX:
                case PGV:
                case PGH:
                    return new ViewCameraGps(activity, taskId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                case PIX:
                case PIV:
                case PIH:
                case PXX:
                case PXV:
                case PXH:
                    return new ViewCamera(activity, taskId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                case SGX:
                    return new ViewGps(activity, taskId, reportId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                case UXI:
                    // The URI and template views receive no edit status.
                    return new ViewUri(activity, taskId, reportId, status, reportItem, isEdit);
                case TXX:
                    return new ViewTemplate(activity, taskId, reportId, status, reportItem, dbAdapter, isEdit);
    			// Every date and time variant shares ViewDateTime, which gets its type through
    			// reportItem.
    			case DMX:
    			case DKX:
                case DTX:
    			case DMB:
    			case DKB:
                case DTB:
    			case DMD:
    			case DKD:
                case DTD:
    			case DMT:
    			case DKT:
                case DTT:
    			case DMO:
    			case DKO:
                case DTO:
    				return new ViewDateTime(activity, taskId, reportId, status,
    								reportEditStatus, reportItem, dbAdapter, isEdit);
                case VGX:
                    return new ViewVoiceGps(activity, taskId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                case VXX:
                    return new ViewVoice(activity, taskId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                case EXX:
                    return new ViewExternalCooperation(activity, taskId, reportId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                case IXX:
                    return new ViewInclination(activity, taskId, reportId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
                // It gets no dbAdapter, because its choices are requested from the server.
                case EDX:
                    return new ViewExternalListBox(activity, taskId, reportId, status, reportEditStatus, reportItem, isEdit);
                // Known types without their own case become a text box.
                default:
                    return new ViewTextBox(activity, taskId, reportId, status, reportEditStatus, reportItem, dbAdapter, isEdit);
            }
        } else {
            return new ViewUnknown(activity, taskId, reportId, status, reportItem, isEdit);
        }
    }

    public static AbstractReport newReport(Context context, DbAdapter dbAdapter, Report report) throws IOException {
        // Loads from the regular store, not the temporary one.
        return newReport(context, dbAdapter, report, false);
    }

    public static AbstractReport newReport(Context context, DbAdapter dbAdapter, Report report, boolean isTemporary) throws IOException {
    	ReportEditStatus reportEditStatus;
    	if(isTemporary){
     	   reportEditStatus = dbAdapter.fetchTemporaryReportEditStatus(report);
    	}else{
    	   reportEditStatus = dbAdapter.fetchReportEditStatus(report);
    	}
        // A missing edit-status row counts as UNEDITED.
        EditStatus editStatus = (reportEditStatus != null ? reportEditStatus.getEditStatus() : EditStatus.UNEDITED);

        if (report.getType().isKnown()) {
            // cases are KnownType ordinals
            switch (((ReportItem.KnownType) report.getType()).ordinal()) {
                case 7:
                case 9:
                    return new ReportList(report, editStatus);
                case 11:
                case 12:
                case 13:
                    // The camera models get option values and a picture, both loaded from the
                    // store that isTemporary selects.
                    return new ReportCameraGps(context, report, getOptions(dbAdapter, report, isTemporary), getPicture(dbAdapter, report, isTemporary), editStatus);
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    return new ReportCamera(context, report, getOptions(dbAdapter, report, isTemporary), getPicture(dbAdapter, report, isTemporary), editStatus);
                case 20:
                    return new ReportGps(report, getOptions(dbAdapter, report, isTemporary), editStatus);
                case 22:
                	return new ReportTemplate(report, editStatus, isTemporary);
                case 38:
                    return new ReportVoiceGps(context, report, getOptions(dbAdapter, report, isTemporary), getVoice(dbAdapter, report, isTemporary), editStatus);
                case 39:
                    return new ReportVoice(context, report, getOptions(dbAdapter, report, isTemporary), getVoice(dbAdapter, report, isTemporary), editStatus);
                case 40:
                    return new ReportExternalCooperation(report, editStatus);
                case 42:
                    return new ReportExternalList(report, editStatus);
                // Any other ordinal is stored as plain text.
                default:
                    return new ReportText(report, editStatus);
            }
        } else {
            return new ReportText(report, editStatus);
        }
    }

    /**
     * Option values are looked up by task, report and item id.
     */
    private static List<OptionValue> getOptions(DbAdapter dbAdapter, Report report, boolean isTemporary) {
    	if(isTemporary){
        	return dbAdapter.fetchTemporaryOptionValue(report.getTaskId(), report.getReportId(), report.getItemId());
    	}else{
            return dbAdapter.fetchOptionValue(report.getTaskId(), report.getReportId(), report.getItemId());
    	}
    }

    /**
     * The report's text is the key of the picture. When no picture is found, emptyPicture is
     * returned instead of null.
     */
    private static Picture getPicture(DbAdapter dbAdapter, Report report, boolean isTemporary) {
    	Picture picture;
    	if(isTemporary){
    		picture = dbAdapter.getTemporaryPicture(report.getText());
    	}else{
        	picture= dbAdapter.getPicture(report.getText());
    	}
    	if(picture == null){
            return Picture.emptyPicture(report);
    	}else{
            return picture;
    	}
    }

    /**
     * Works like getPicture, but for voice recordings, falling back to emptyVoice.
     */
    private static Voice getVoice(DbAdapter dbAdapter, Report report, boolean isTemporary) {
    	Voice voice;
    	if(isTemporary){
    	    voice = dbAdapter.getTemporaryVoice(report.getText());
    	}else{
        	voice= dbAdapter.getVoice(report.getText());
    	}
    	if(voice == null){
            return Voice.emptyVoice(report);
    	}else{
            return voice;
    	}

    }
}
