/*
 * Shows a fixed link item as a title row and, when the item's initial value is not empty, an
 * underlined text of that URI that opens it in a viewer when tapped. Nothing can be entered, and
 * the same initial value is handed to the superclass as the report value.
 */
package jp.co.cyreza.smartattack.android.report;

import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * 情報項目（UXI）：項目名とリンクを表示し、リンクを押すと閲覧アプリで開く。
 * <p>
 * The link is the item's initial value; nothing is entered, and the report keeps that value.
 */
public class ViewUri extends ViewReadonly {

	private final ReportViewActivity mActivity;

	private final ReportItem mItem;

	public ViewUri(ReportViewActivity activity, String taskId, String reportId,
			Task.Status status, ReportItem item, boolean readOnly) {
		super(taskId, reportId, status, item, item.getInitialValue());
		mActivity = activity;
		mItem = item;
	}

	@Override
	public void setView(ViewGroup layout) {
		// The required flag is passed as false, so the title row never marks this item as
		// required, whatever the item says.
		layout.addView(SAUtils.createTitleViewLayout(mActivity, mItem.getItemName(), false,
				mItem.getDescription()));

		final String uri = mItem.getInitialValue();
		// With a null or empty URI only the title row is added; there is no link to tap.
		if (uri == null || uri.length() == 0) {
			return;
		}
		TextView link = new TextView(mActivity);
		link.setText(uri);
		link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Uses the theme's link colours when the TextView has them, so the text looks like a link;
		// otherwise it keeps its default colour.
		if (link.getLinkTextColors() != null) {
			link.setTextColor(link.getLinkTextColors());
		}
		// setPadding takes pixels, so this spacing does not scale with screen density.
		link.setPadding(8, 4, 8, 4);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The uri captured when setView ran is parsed on every tap; Uri.parse does not
				// check it, so a malformed value reaches the viewer as it is.
				SAUtils.startViewer(mActivity, Uri.parse(uri), null);
			}
		});
		layout.addView(link);
	}
}
