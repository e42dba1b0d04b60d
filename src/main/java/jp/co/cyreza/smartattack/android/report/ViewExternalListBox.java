/*
 * Displays one report item whose choices are fetched from a server list rather than stored
 * locally. In editable mode it shows a spinner and a button that requests choices through
 * GetExternalChoiceList; otherwise it shows a read-only text box. Each stored value is a
 * "key:value" string, which ExternalChoice parses and rebuilds, and ExternalChoiceAdapter keeps
 * the choice list with an empty choice at index 0. load copies a saved ReportExternalList into the
 * view, and getReport writes the spinner's current key:value back into that report. A real
 * selection change makes the activity reset dependent child drop-downs, and resetExternalChoices
 * returns the item to only the empty choice.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.api.GetExternalChoiceList;
import jp.co.cyreza.smartattack.android.net.api.SAApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewExternalListBox implements ViewReport {
    private final LinearLayout mTitleView;
    private final TextView mPastText;

    // view when modifiable
    private final CustomSpinner mSpinner;
    /**
     * Built only in editable mode, like mSpinner and mButton; all three stay null for a read-only
     * item.
     */
    private final ExternalChoiceAdapter mChoiceAdapter;
    private final Button mButton;
    /**
     * Previous selection, which the item-selected listener compares against to detect a real
     * change. It starts as the empty choice and is replaced by the saved value in load.
     */
    private ExternalChoice mCurrentChoice;
    /**
     * True only when not in edit mode, the visualize setting is on, and the task is either not yet
     * reported or is editable with the reported-visualize setting also on. drawEditStatus does
     * nothing while this is false.
     */
    private final boolean mEditingStatusVisualize;
    private final boolean mIsEditable;
    private final String mParentTaskId;
    private final ReportItem mReportItem;
    private final ReportViewActivity mActivity;
    // view when not modifiable
    private final TextView mTextView;

    /**
     * Starts with a null value and is replaced by the first report passed to load, so destroy and
     * getReport act on whichever report was loaded last.
     */
    private ReportExternalList mReport;
    /**
     * Static and replaced by every constructor. Its key is null, so getKeyValue gives "" and
     * getChoicePosition never finds it (it returns -1); it is shown by its not-selected label.
     */
    private static ExternalChoice mEmptyChoice; // for selection when empty

    public ViewExternalListBox( ReportViewActivity activity, String parentTaskId, String reportId, Task.Status status, ReportEditStatus reportEditStatus, ReportItem reportItem, boolean isEdit) {
        mActivity = activity;
        mParentTaskId = parentTaskId;
        mReportItem = reportItem;
        // A missing edit-status row counts as UNEDITED.
        final EditStatus editStatus = reportEditStatus != null ? reportEditStatus.getEditStatus() : EditStatus.UNEDITED;
        mReport = new ReportExternalList(parentTaskId, reportId, reportItem, editStatus);
        mReport.setValue(null);
        mEmptyChoice = new ExternalChoice(null, activity.getResources().getString(R.string.combo_not_selected));

        mEditingStatusVisualize = !isEdit && Settings.getEditingStatusVisualize(activity)
        && (!status.isReported() || (status.isEditable() && Settings.getEditingStatusVisualizeReported(activity)));
        // Edit mode (isEdit) makes the item read-only even when the task itself is editable.
        mIsEditable = status.isEditable() && !isEdit;
        mTitleView = SAUtils.createTitleViewLayout(activity, reportItem.getItemName(), reportItem.isRequired(), reportItem.getDescription());
        mPastText = SAUtils.createPastTextView(activity);
        // The read-only branch below hides this text again, and load can override the visibility
        // later.
        if(Settings.getEnableViewPostReport(activity)){
            mPastText.setVisibility(View.VISIBLE);
        }else{
            mPastText.setVisibility(View.GONE);
        }

        // 通常の入力モードの場合
        if (mIsEditable) {
            // Called when code sets the selection, so the title background reflects the new edit
            // status.
            mSpinner = new CustomSpinner(activity, mReport, new CustomSpinner.OnSetSelectionCallBack() {
                @Override
                public void onSetSectionCallBack(int mPreviousSelectedPosition) {
                    //選択状態が変化したことをセルの背景色で表すため
                    drawEditStatus();
                }
            });
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    ExternalChoice newChoice = (ExternalChoice) mSpinner.getSelectedItem();
                    // when the selection changes, the dependent child lists are reset
                    if (newChoice == null && mCurrentChoice != null || !newChoice.equals(mCurrentChoice)){
                        mActivity.resetChiledDropDown(Long.parseLong(mReport.getItemId()));
                    }
                    mCurrentChoice = newChoice;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            mChoiceAdapter = new ExternalChoiceAdapter(activity);
            mChoiceAdapter.add(mEmptyChoice);
            mSpinner.setAdapter(mChoiceAdapter);
            // select the empty one on load
            mSpinner.setSelectionFromCode(0);
            mCurrentChoice = mEmptyChoice;

            mButton = new Button(activity);
            mButton.setText(R.string.get_choice_btn);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // retrieve values from the API
                    onClickGetExternalChoiceList();
                }
            });
            mTextView = null;
        } else {
            // Read-only mode shows only the value part of the choice, which here is the
            // not-selected label until load runs.
            mTextView = SAUtils.createReadOnlyTextBox(activity);
            mTextView.setText(mEmptyChoice.getValue());
            mSpinner = null;
            mChoiceAdapter = null;
            mButton = null;
            mPastText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void init(String taskId, Task.Status status, String reportId,
                     ReportItem reportItem) throws IOException {
        // The arguments are ignored; only the title background is refreshed.
        drawEditStatus();
    }

    @Override
    public View getTitleView() {
        return mTitleView;
    }

    @Override
    public void load(List<AbstractReport> reports) {
        // Passing no past info hides the past-value text.
        this.load(reports, null);
    }

    @Override
    public void load(List<AbstractReport> reports, ReportPastInfo reportPastInfo) {
        String excval = null;
        // internal data is in reports
        if (reports != null && reports.size() > 0) {
            // Only the first report is used. A null or empty list leaves the current report and
            // view unchanged, but the past-text step below still runs.
            mReport = (ReportExternalList)reports.get(0);
            excval = (mReport.getItem().getValue() != null ? mReport.getItem().getValue().toString(): null);
            // A null value, or one without ":", yields a choice whose key:value is empty, and the
            // next line swaps that choice for the empty choice.
            mCurrentChoice = new ExternalChoice(excval);
            // if it's empty, select empty
            if (mCurrentChoice.getKeyValue() == null || mCurrentChoice.getKeyValue().isEmpty() )  mCurrentChoice = mEmptyChoice;
            // load report information into Spinner when displaying items during normal input
            if (mIsEditable) {
                mSpinner.setReport(mReport);
                // Returns -1 both for the empty choice and for a saved value that is not in the
                // list yet. For example, a saved "7:North" with a list of only [empty] gives -1.
                // It is then inserted at index 1, making the list [empty, 7:North], and index 1 is
                // selected.
                int position = mChoiceAdapter.getChoicePosition(mCurrentChoice);
                // the item is not in the list because the choices have not been fetched online
                if (position == -1) {
                    if(mCurrentChoice.getKeyValue() != null && !mCurrentChoice.getKeyValue().isEmpty()){
                        position = 1;
                        mChoiceAdapter.add(mCurrentChoice, position);
                        // The adapter is set again after the insert because the change is not
                        // otherwise announced to the spinner.
                        mSpinner.setAdapter(mChoiceAdapter);
                    } else {
                        // The empty choice falls back to index 0.
                        position = 0;
                    }
                }
                mSpinner.setSelectionFromCode(position);
            } else {
                mTextView.setText(mCurrentChoice.getValue());
            }
            drawEditStatus();
        }

        // Only the first past report counts. Its value part is shown, or the not-selected label
        // when that value has no ":" to split on; an empty or null past value hides the text.
        if(reportPastInfo != null && reportPastInfo.getReportList() != null && reportPastInfo.getReportList().size() > 0){
            ReportExternalList pastReport = (ReportExternalList) reportPastInfo.getReportList().get(0);
            excval = (pastReport.getItem().getValue() != null ? pastReport.getItem().getValue().toString(): null);
            if (excval != null && !excval.isEmpty()) {
                String pastValue = new ExternalChoice(excval).getValue();
            if (pastValue != null) {
                mPastText.setText(pastValue);
            } else {
                mPastText.setText(R.string.combo_not_selected);
            }
                mPastText.setVisibility(View.VISIBLE);
            } else {
                mPastText.setVisibility(View.GONE);
            }
        }else{
            mPastText.setVisibility(View.GONE);
        }
    }

    @Override
    public List<AbstractReport> getReport() {
        // if not edited, no update
        if (mIsEditable) {
            // In editable mode the selection is the source of truth. The empty choice writes ""
            // rather than null; read-only mode keeps whatever load stored.
            ExternalChoice choice = (ExternalChoice)mSpinner.getSelectedItem();
            mReport.setValue(choice.getKeyValue());
        }
        List<AbstractReport> list = new ArrayList<AbstractReport>();
        list.add(mReport);
        return list;
    }

    @Override
    public void setView(ViewGroup parent) {
        // Child order is title, past value, then either the spinner and button or the read-only
        // text.
        parent.addView(mTitleView);
        parent.addView(mPastText);
        if (mSpinner != null) {
            parent.addView(mSpinner);
            parent.addView(mButton);
        } else {
            parent.addView(mTextView);
        }
    }

    @Override
    public void destroy() {
        mReport.release();
    }

    @Override
    public boolean isNil() {
        return false;
    }

    @Override
    public void onBackKeyDown(KeyEvent event) {
    }

    private void drawEditStatus(){
        if(mEditingStatusVisualize){
            // Only a positive resource id is applied; otherwise the title keeps its current
            // background.
            final int bgResouceId = mReport.getBackgroundResouceId();
            if(bgResouceId > 0){
                mTitleView.setBackgroundResource(bgResouceId);
            }
        }
    }

    private void onClickGetExternalChoiceList(){
        // get option information from the API
        String srid = mReportItem.getInitialValue();
        if(srid != null){
            String key = null; // selected key of the parent item
            // A nonzero height is treated as the parent item's id. The activity returns that
            // parent's selected key, which is passed to the request, while zero sends a null key.
            if(mReportItem.getHeight() != 0){
                // if there is a parent item
                key = mActivity.getSelectedKeyFromItemId(mReportItem.getHeight());
            }
            GetExternalChoiceList req = new GetExternalChoiceList(mActivity, mParentTaskId, mReportItem.getItemId(), key, srid, new GetExternalChoiceList.OnSuccessListener() {
                @Override
                public void onSuccess(JSONArray json) {
                    try {
                        // reset Spinner once
                        mChoiceAdapter.clear();
                        mChoiceAdapter.add(mEmptyChoice);
                        Boolean isSame = false;
                        for (int i = 0, n = json.length(); i < n; i++) {
                            JSONObject jobj = json.getJSONObject(i);
                            ExternalChoice ch = new ExternalChoice(jobj);
                            // skip null values
                            if(ch.getKeyValue() != null && !ch.getKeyValue().isEmpty()){
                                mChoiceAdapter.add(ch);
                                // confirm that there is the same data as the previously selected value
                                if(ch.equals(mCurrentChoice)) isSame = true;
                            }
                        }
                        // if there is no same value, add the previously selected value to 2nd
                        if(mCurrentChoice.getKeyValue() != null && !mCurrentChoice.getKeyValue().isEmpty() && !isSame){
                            mChoiceAdapter.add(mCurrentChoice, 1);
                        }
                        mSpinner.setAdapter(mChoiceAdapter);
                        int position = mChoiceAdapter.getChoicePosition(mCurrentChoice);
                        // For the empty current choice the position is -1, so the selection is
                        // left as setAdapter made it.
                        if (position != -1) {
                            mSpinner.setSelectionFromCode(position);
                        }
                        // Opens the drop-down so the user can pick from the fresh list at once.
                        mSpinner.performClick();// after onSuccess the SpinnerDropdown is opened
                    } catch (JSONException e) {
                        // Thrown by getJSONObject or by ExternalChoice when an entry lacks "key"
                        // or "value"; the user sees an error dialog.
                        ExceptionStatus es = ExceptionStatus.JSON_EXCEPTION;
                        SAApiClient.showAlert(mActivity, R.string.dialog_title_error, es);
                    }
                }
            });
            req.execute();
        }

    }

    /**
     * Clears the stored value and reloads, so the empty choice is current and the past text is
     * hidden, then drops any fetched choices. It uses mChoiceAdapter and mSpinner, which exist
     * only in editable mode.
     */
    public void resetExternalChoices() {
        mReport.setValue(null);
        ArrayList<AbstractReport> reports = new ArrayList<AbstractReport>(Arrays.asList(mReport));
        load(reports,null);
        mChoiceAdapter.clear();
        mChoiceAdapter.add(mEmptyChoice);
        mSpinner.setAdapter(mChoiceAdapter);
    }

    /**
     * Immutable key and value pair; its identity is the joined key:value string.
     */
    private static class ExternalChoice {
        private final String mKey;
        private final String mValue;

        public ExternalChoice(String key, String value) {
            mKey = key;
            mValue = value;
        }

        /**
         * Splits on the first ":", so the value may itself hold ":". A string without ":" yields
         * an empty choice.
         */
        public ExternalChoice(String keyValueStr) {
            String keyValue[] = null;
            if(keyValueStr != null) keyValue = keyValueStr.split(":", 2);
            if(keyValue != null && keyValue.length == 2){
                mKey = keyValue[0];
                mValue = keyValue[1];
            } else {
                mKey = null;
                mValue = null;
            }
        }

        /**
         * getString throws JSONException when "key" or "value" is missing, and that exception goes
         * to the caller. A null object gives a choice with both parts null.
         */
        public ExternalChoice(JSONObject jobj) throws JSONException {
            String key = null;
            String value = null;
            if(jobj != null){
                key = jobj.getString("key");
                value = jobj.getString("value");
                if(key != null && value != null){
                    mKey = key;
                    mValue = value;
                }else{
                    mKey = null;
                    mValue = null;
                }
            }else{
                mKey = null;
                mValue = null;
            }
        }

        public String getValue() {
            return mValue;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Joins with ":" so the result parses back through the string constructor; for example,
         * key "7" and value "North" give "7:North". It returns "" when either part is null.
         */
        public String getKeyValue() {
            if(mKey == null || mValue == null){
                return "";
            }
            return mKey + ":" + mValue;
        }

        /**
         * Compares only key:value strings, so any two choices with a null part are equal to each
         * other.
         */
        @Override
        public boolean equals(Object o) {
            ExternalChoice ec = (ExternalChoice)o;
            if (ec == null || ec.getKeyValue() == null) return false;
            return ec.getKeyValue().equals(this.getKeyValue());
        }
    }

    /**
     * Caches the text and image views of a reused drop-down row so findViewById runs once per row.
     */
    private static class ViewHolder {
        CheckedTextView text;
        ImageView image;
    }

    private static class ExternalChoiceAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<ExternalChoice> mChoices;

        public ExternalChoiceAdapter(Context context) {
            super();

            mContext = context;
            mChoices = new ArrayList<ExternalChoice>();
        }

        public void add(ExternalChoice choice) {
            mChoices.add(choice);
        }

        /**
         * Inserting shifts every later choice up by one index.
         */
        public void add(ExternalChoice choice, int position) {
            mChoices.add(position, choice);
        }

        /**
         * Matching goes through indexOf and therefore through ExternalChoice.equals, that is, by
         * key:value string. Empty choices always give -1.
         */
        public int getChoicePosition(ExternalChoice choice) {
            if (choice == null || choice.getKeyValue() == null || choice.getKeyValue().isEmpty()) {
                return -1;
            } else {
                return mChoices.indexOf(choice);
            }
        }

        public void clear(){
            mChoices.clear();
        }

        @Override
        public int getCount() {
            return mChoices.size();
        }

        @Override
        public Object getItem(int position) {
            return mChoices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.simple_spinner_item, null, false);
            }

            TextView textView = (TextView)convertView;
            ExternalChoice choice = mChoices.get(position);
            // Only the value part is shown; for the empty choice that is the not-selected label.
            textView.setText(choice.getValue());

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The image is hidden because external choices carry no icon.
                convertView = new ImageDropDownItem(mContext);
                holder = new ViewHolder();

                holder.text = (CheckedTextView)convertView.findViewById(R.id.image_dropdown_item_text);
                holder.image = (ImageView)convertView.findViewById(R.id.image_dropdown_item_image);
                holder.image.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            ExternalChoice choice = mChoices.get(position);
            holder.text.setText(choice.getValue());

            return convertView;
        }
    }
}
