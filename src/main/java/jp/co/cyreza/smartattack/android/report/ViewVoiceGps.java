package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.api.GeocodeAsyncTask;

/**
 * 位置情報付きの音声帳票項目（VGX）
 * <p>
 * Works as ViewVoice, and also shows latitude, longitude and accuracy. Recording starts once a
 * GPS fix is available (or the user chooses not to wait), and the location is stored when a take
 * is applied; the address arrives later from the geocoding task.
 */
public class ViewVoiceGps extends ViewVoice {

	public ViewVoiceGps(ReportViewActivity activity, String reportId, Task.Status status,
			ReportEditStatus reportEditStatus, ReportItem reportItem, DbAdapter dbAdapter,
			boolean viewOnly) {
		super(activity, reportId, status, reportEditStatus, reportItem, dbAdapter, viewOnly);
		// 位置情報も表示する
		mVoiceInfo = new ViewVoiceInfo(activity, true);
		if (mPastVoiceInfo != null) {
			mPastVoiceInfo = new ViewVoiceInfo(activity, true, true);
		}
	}

	@Override
	protected void initReport(Context context, String dirPath, String fileName,
			ReportItem reportItem, ReportEditStatus reportEditStatus) throws IOException {
		EditStatus editStatus = reportEditStatus != null ? reportEditStatus.getEditStatus() : EditStatus.UNEDITED;
		// ReportVoiceGps takes the report id before the task id, the reverse of ReportVoice.
		mReport = new ReportVoiceGps(context, fileName, dirPath, reportItem, editStatus);
	}

	@Override
	protected void showRecordDialog() {
		// The record dialog opens only when the GPS wait dialog runs this callback.
		mActivity.showWaitGpsDialog(new Runnable() {
			@Override
			public void run() {
				ViewVoiceGps.super.showRecordDialog();
			}
		});
	}

	/**
	 * The location goes in first, because a null location clears the options; the recording time,
	 * format and length are then stored by the superclass.
	 */
	@Override
	protected void setVoiceInfo() {
		final Location location = mActivity.getLocation();
		((ReportVoiceGps) mReport).setLocation(location);
		super.setVoiceInfo();

		GeocodeAsyncTask task = new GeocodeAsyncTask(mActivity, location,
				new GeocodeAsyncTask.OnSuccessGeocodeListener() {
					@Override
					public void onSuccessGeocode(String address) {
						// The callback can run after mReport has been cleared, so it is checked first.
						if (mReport != null) {
							((ReportVoiceGps) mReport).setAddress(address);
						}
					}
				});
		task.execute();
	}
}
