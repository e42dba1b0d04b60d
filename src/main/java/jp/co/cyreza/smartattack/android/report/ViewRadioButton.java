/*
 * Renders a single-choice report item as a horizontal row of radio buttons and keeps a ReportList
 * in step with the selection. The constructor builds the title, past-answer text and button group,
 * then seeds mReport from whichever button ends up checked. load may swap in a stored ReportList
 * and show the label of a past answer. Clicks mark the report EDITED and repaint the title
 * background, and getReport copies the checked button id into mReport before returning it. Button
 * ids are the parsed choice ids, so the checked id is the stored value.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.Choice;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * レポート項目のPickList用クラス
 */
public class ViewRadioButton implements ViewReport, View.OnClickListener {

	private final Context mContext;
	private final DbAdapter mDbAdapter;
	private final RadioGroup mRadio;
	/**
	 * Not final because load replaces it with the stored report; onClick, drawEditStatus and
	 * getReport always act on the current one.
	 */
	private ReportList mReport;
	private final TextView mPastText;
	private final LinearLayout mTitleView;
	/**
	 * Computed once in the constructor and checked by drawEditStatus before every title background
	 * change.
	 */
	private final boolean mEditingStatusVisualize;
	/**
	 * Id of the extra not-selected button, which only optional items get; it is stored as the
	 * value "0" when checked.
	 */
	private final int NOT_SELECTED = 0;		// 未選択

	public ViewRadioButton(Context context, final String reportId,
			final String taskName, final Task.Status taskStatus,
			ReportEditStatus editStatus,
			final ReportItem reportItem, final List<Choice> choice, 
			DbAdapter dbAdapter,
			boolean browseOnly) {
		mContext = context;
		// && binds tighter than ||, so a reported task is coloured only when it is editable and
		// the reported-visualize setting is on, and browse-only views never are.
		mEditingStatusVisualize = !browseOnly
				&& Settings.getEditingStatusVisualize(context)
				&& (!taskStatus.isReported() || 
						taskStatus.isEditable() && 
						Settings.getEditingStatusVisualizeReported(context));
		mTitleView = SAUtils.createTitleViewLayout(context, reportItem.getItemName(),
				reportItem.isRequired(), reportItem.getDescription());
		mDbAdapter = dbAdapter;
		mPastText = SAUtils.createPastTextView(context);
		if (Settings.getEnableViewPostReport(context)) {
			mPastText.setVisibility(View.VISIBLE);
		} else {
			mPastText.setVisibility(View.GONE);
		}

		// 編集状況を取得
		EditStatus es;
		if (editStatus != null) {
			es = editStatus.getEditStatus();
		} else {
			es = EditStatus.UNEDITED;
		}

		mRadio = new RadioGroup(context);
		mRadio.setOrientation(LinearLayout.HORIZONTAL);
		// Added before the choices, so the not-selected button is first in the row.
		if (!reportItem.isRequired()) {
			addRadioButton(context, NOT_SELECTED, mContext.getResources()
					.getString(R.string.radio_not_selected),
					taskStatus.isEditable() && !browseOnly);
		}

		// Past-answer text is hidden for non-editable tasks and browse mode, though a later load
		// with past info shows it again.
		final boolean enable = taskStatus.isEditable() && !browseOnly;
		if (!enable) {
			mPastText.setVisibility(View.GONE);
		}
		for (Choice a : choice) {
			// Choice ids must be numeric strings, or Integer.parseInt throws
			// NumberFormatException; the parsed number becomes the button id.
			addRadioButton(context, Integer.parseInt(a.getChoiceId()),
					a.getChoiceLabel(), enable);
		}
		// An initial value of "3" checks the button with id 3; an empty value on a required item
		// leaves nothing checked, so mReport starts with "-1" from getCheckedRadioButtonId.
		if (reportItem.getInitialValue().length() > 0) {
			mRadio.check(Integer.parseInt(reportItem.getInitialValue()));
		} else if (!reportItem.isRequired()) {
			mRadio.check(NOT_SELECTED);
		}

		// 選択肢レポートを作成
		mReport = new ReportList(reportId, taskName, reportItem, String
				.valueOf(mRadio.getCheckedRadioButtonId()), es);
	}

	/**
	 * Appends one button with the given id to mRadio; equal weights of 1.0 share the row width,
	 * and long labels are cut to one line with an ellipsis.
	 */
	private void addRadioButton(final Context context, int radioId,
			String radioText, final boolean enable) {
		RadioButton radio = new RadioButton(context);
		radio.setId(radioId);
		radio.setText(radioText);
		radio.setSingleLine();
		radio.setEllipsize(TextUtils.TruncateAt.END);
		radio.setPadding(10, 20, 10, 20);
		// The transparent drawable hides the radio circle, leaving the radio_button background to
		// show the checked state.
		radio.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
		radio.setBackgroundResource(R.drawable.radio_button);
		radio.setGravity(Gravity.CENTER_HORIZONTAL);
		radio.setEnabled(enable);
		radio.setFocusable(enable);

		// レイアウトの設定
		RadioGroup.LayoutParams rParams = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0F);
		rParams.setMargins(0, 5, 0, 10);
		mRadio.addView(radio, rParams);
		radio.setOnClickListener(this);
	}

	/**
	 * Only repaints the title background; the arguments are not used here.
	 */
	@Override
	public void init(String reportId,
			Task.Status taskStatus, String taskName, ReportItem reportItem)
			throws IOException {
		// 編集状況を表示する
		drawEditStatus();
	}

	@Override
	public void destroy() {
		mReport.release();
	}

	@Override
	public void load(List<AbstractReport> reportList) {
		load(reportList, null);
	}

	/**
	 * Takes the first entry of reportList as the stored report and checks the button for its
	 * value; an empty value keeps the current selection.
	 */
	@Override
	public void load(List<AbstractReport> reportList, ReportPastInfo pastInfo) {
		// レポート情報を取得
		if (reportList != null && reportList.size() > 0) {
			mReport = (ReportList) reportList.get(0);
			if (mReport.getItem().getValue().length() > 0) {
				mRadio.check(Integer.parseInt((mReport.getItem().getValue()
						.toString())));
			}
			drawEditStatus();
		}
		// 過去のレポート情報を取得
		if (pastInfo != null && pastInfo.getReportList() != null && pastInfo.getReportList().size() > 0) {
			// Shown when no past choice id matches the past value.
			String choice = mContext.getResources().getString(R.string.radio_not_selected);
			ReportList pastReport = (ReportList)pastInfo.getReportList().get(0);
			List<Choice> cs = mDbAdapter.fetchChoice(pastInfo.getPastReportItem());
			for (Choice a : cs) {
				if (a.getChoiceId().equals(pastReport.getItem().getValue().toString())) {
					choice = a.getChoiceLabel();
					break;
				}
			}
			mPastText.setText(choice);
			mPastText.setVisibility(View.VISIBLE);
		} else {
			// Hidden whenever no past report is given, including every call through the
			// one-argument load.
			mPastText.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns a new list each call, holding the same mReport object.
	 */
	@Override
	public List<AbstractReport> getReport() {
		// 値を更新する
		if (mRadio.getCheckedRadioButtonId() >= 0) {
			// Only an id of 0 or more is written, so with nothing checked mReport keeps its
			// previous value.
			mReport.setValue(String.valueOf(mRadio.getCheckedRadioButtonId()));
		}

		List<AbstractReport> reportList = new ArrayList<AbstractReport>();

		// レポート情報を返す
		reportList.add(mReport);
		return reportList;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void setView(ViewGroup layout) {
		layout.addView(mTitleView);
		layout.addView(mPastText);
		layout.addView(mRadio);
	}

	@Override
	public View getTitleView() {
		return mTitleView;
	}

	private void drawEditStatus() {
		if (mEditingStatusVisualize) {
			int resource = mReport.getBackgroundResouceId();
			// A resource id of 0 or less leaves the current background in place.
			if (resource > 0) {
				mTitleView.setBackgroundResource(resource);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the first click on a report not yet EDITED changes its status and repaints.
		if (mReport.getEditStatus() != EditStatus.EDITED) {
			mReport.setEditStatus(EditStatus.EDITED);
			drawEditStatus();
		}
	}

	@Override
	public void onBackKeyDown(KeyEvent event) { }

	@Override
	public boolean isNil() {
		return false;
	}

}
