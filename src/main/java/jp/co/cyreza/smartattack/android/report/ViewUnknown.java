/*
 * Shows a report item of a kind the app has no view for as a title row plus a read-only text box,
 * and passes the item's initial value to the superclass as the report value. setValue does nothing
 * until setView has created the box. If load runs first, the later setView still fills the box,
 * and a load after setView refills it, so the two calls can come in either order.
 */
package jp.co.cyreza.smartattack.android.report;

import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * このアプリが知らない種類の帳票項目：項目名と値を参照のみで表示する。
 * <p>
 * The value is kept as it is, so the report sent back is unchanged.
 */
public class ViewUnknown extends ViewReadonly {

	private final ReportViewActivity mActivity;

	private final ReportItem mItem;

	private EditText mValueView;

	public ViewUnknown(ReportViewActivity activity, String taskId, String reportId,
			Task.Status status, ReportItem item, boolean readOnly) {
		super(taskId, reportId, status, item, item.getInitialValue());
		mActivity = activity;
		mItem = item;
	}

	@Override
	public void setView(ViewGroup layout) {
		layout.addView(SAUtils.createTitleViewLayout(mActivity, mItem.getItemName(),
				mItem.isRequired(), mItem.getDescription()));
		mValueView = SAUtils.createReadOnlyTextBox(mActivity);
		setValue();
		layout.addView(mValueView);
	}

	@Override
	public void load(List<AbstractReport> reportList, ReportPastInfo pastInfo) {
		super.load(reportList, pastInfo);
		setValue();
	}

	/**
	 * Reads from mReport's item rather than mItem, so the box shows whatever value the
	 * superclass's load left in the report.
	 */
	private void setValue() {
		if (mValueView != null) {
			mValueView.setText(mReport.getItem().getValue());
		}
	}
}
