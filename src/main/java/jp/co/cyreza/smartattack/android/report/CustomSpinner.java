/*
 * A Spinner that marks its report item EDITED and fires the callback only for selections that do
 * not come from code. To set a position without counting it as an edit, call setSelectionFromCode,
 * which lowers selectFromEvent for a single setSelection call.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.widget.Spinner;

import jp.co.cyreza.smartattack.android.EditStatus;

/**
 *  項目選択時にのみ編集状態を変更し、コードからのsetSelectionでは
 *  編集状態を変更しない挙動をさせるためのスピナーです。
 */
public class CustomSpinner extends Spinner {

    private AbstractReport mReport = null;

    // コードからの選択でない場合に true
    private boolean selectFromEvent = true;

    private final OnSetSelectionCallBack mCallBack;

    public interface OnSetSelectionCallBack {
        void onSetSectionCallBack(final int position);
    }

    public CustomSpinner(final Context context) {
        super(context);
        mCallBack = null;
    }

    /**
     * The report must be set, here or through setReport, before any selection, because both
     * overrides read its status.
     */
    public CustomSpinner(final Context context, final AbstractReport report, final OnSetSelectionCallBack callback) {
        super(context);
        mReport = report;
        mCallBack = callback;
    }

    public void setReport(AbstractReport report) {
        mReport = report;
    }

    public void setSelectionFromCode(final int position) {
        selectFromEvent = false;
        setSelection(position);
    }

    @Override
    public void setSelection(final int position) {
        // An item that is already EDITED skips both the status change and the callback, so the
        // callback fires once per transition to EDITED.
        if(selectFromEvent && (mReport.getEditStatus() != EditStatus.EDITED)){
            mReport.setEditStatus(EditStatus.EDITED);
            if(mCallBack != null){
                mCallBack.onSetSectionCallBack(position);
            }
        }
        super.setSelection(position);
        // Raised again after the call, so only the one code-driven selection is exempt.
        selectFromEvent = true;
    }

    @Override
    public void setSelection(final int position, final boolean animate) {
        if(selectFromEvent && (mReport.getEditStatus() != EditStatus.EDITED)){
            mReport.setEditStatus(EditStatus.EDITED);
            if(mCallBack != null){
                mCallBack.onSetSectionCallBack(position);
            }
        }
        super.setSelection(position, animate);

    }
}
