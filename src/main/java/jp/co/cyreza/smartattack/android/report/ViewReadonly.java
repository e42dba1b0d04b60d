/*
 * Base for display-only report views: it wraps a fixed value in a ReportText marked EDITED and
 * returns it unchanged from getReport. Most callbacks do nothing, getTitleView returns null, and
 * load only swaps in the first stored ReportText, leaving setView to subclasses.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * タイトルを除くと、ユーザによる表示用のレポートである。
 */
public abstract class ViewReadonly implements ViewReport {
	
	/**
	 * Replaced by load when a stored report is given, and released in destroy.
	 */
	protected ReportText mReport;

	/**
	 * taskStatus is not used; the report starts as EDITED, so it never counts as unedited.
	 */
	public ViewReadonly(final String reportId,
			final String taskName, final Task.Status taskStatus, 
			final ReportItem item, String value) {
		// 編集済みを指定する。(参照表示用)
		mReport = new ReportText(reportId, taskName, item, value, EditStatus.EDITED);
	}
	
	@Override
	public void init(String reportId, Task.Status taskStatus, String taskName,
			ReportItem reportItem) throws IOException { }
	
	@Override
	public void destroy() {
		mReport.release();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
	
	@Override
	public void load(List<AbstractReport> reportList) {
		load(reportList, null);
	}

	@Override
	public void load(List<AbstractReport> reportList, ReportPastInfo pastInfo) {
		if (reportList != null && reportList.size() > 0) {
			// Throws ClassCastException if the first entry is not a ReportText; pastInfo is
			// ignored.
			mReport = (ReportText)reportList.get(0);
		}
	}

	@Override
	public List<AbstractReport> getReport() {
		List<AbstractReport> reportList = new ArrayList<AbstractReport>();
		
		// レポート情報を返す
		reportList.add(mReport);
		return reportList;
	}

	@Override
	public View getTitleView() { return null; }
	
	@Override
	public boolean isNil() { return false; }
	
	@Override
	public void onBackKeyDown(KeyEvent event) { }

}
