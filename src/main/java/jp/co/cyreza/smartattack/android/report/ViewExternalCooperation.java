/*
 * Renders one report item that hands data to another app and takes a value back: a title, an
 * optional past-value label, a launch button and, depending on the item's height, a result text
 * box. Pressing the button saves the form, then does one of two things. It either opens a URI
 * built from the item's initial value with user, item-value and return placeholders filled in, or
 * it writes the task's report values to an XML file in the external cache and offers that file to
 * an app through a content URI. The hosting activity calls setView, init and load, then getReport
 * when saving, onActivityResult after the other app returns, and destroy. A launch flag in
 * Settings is set before a launch when a result box exists, and cleared again on each failure
 * path.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.db.TreeChoice;

/**
 * One instance serves one report item; it keeps its own report object, widgets and any pending XML
 * file.
 */
public class ViewExternalCooperation implements ViewReport {

    private final DbAdapter mAdapter;
    private final ReportViewActivity mActivity;
    private final LinearLayout mTitleView;
    private final TextView mPastText;
    private final EditText mResultText;

    private final Button mButton;

    /**
     * The XML file handed to another app; it is non-null only from an XML launch until the next
     * onActivityResult.
     */
    private File mCooperationFile;

    /**
     * Starts as a fresh report built from the item's initial value; load replaces it with the
     * stored one.
     */
    private ReportExternalCooperation mReport;
    /**
     * Task id written into the return scheme and used to fetch the task's reports when
     * substituting placeholders.
     */
    private final String mTaskId;
    /**
     * 保存する時に必要なレポート項目の情報。
     */
    private final ReportItem mReportItem;

    /**
     * 編集状態描画を行うならtrue。
     */
    private final boolean mEditingStatusVisualize;

    /**
     * True only when the task status allows editing and the view is not a distribution view;
     * otherwise the button is disabled.
     */
    private final boolean mIsEditable;
    /**
     * Attached only to the editable result box built for height 3.
     */
    private EditStatusUpdater mUpdater = new EditStatusUpdater();

    /**
     * The item's height picks the result box built here, and its width later picks the launch
     * mode; the edit status defaults to UNEDITED when no ReportEditStatus is given.
     */
    public ViewExternalCooperation(ReportViewActivity activity, String taskId, String reportId, Task.Status status, ReportEditStatus editStatus, final ReportItem item, DbAdapter adapter, boolean isDistribution) {
        this.mAdapter = adapter;
        // Both branches yield the same text as reportId, so the field always holds the report id's
        // value.
        mTaskId = taskId.equals(reportId) ? taskId : reportId;

        this.mReportItem = item;

        EditStatus s = editStatus == null ? EditStatus.UNEDITED : editStatus.getEditStatus();
        this.mReport = new ReportExternalCooperation(taskId, reportId, item, item.getInitialValue(), s);

        // Example: outside distribution with the visualize setting on, an unreported task is
        // always coloured, while a reported one is coloured only if it is still editable and the
        // reported-visualize setting is also on.
        this.mEditingStatusVisualize = (!isDistribution) && Settings.getEditingStatusVisualize(activity) && (status.isReported() == false || (status.isEditable() && Settings.getEditingStatusVisualizeReported(activity)));
        this.mIsEditable = status.isEditable() && !isDistribution;

        this.mActivity = activity;
        mTitleView = SAUtils.createTitleViewLayout(activity, item.getItemName(), item.isRequired(), item.getDescription());

        mButton = new Button(activity);

        mButton.setText(item.getItemName());

        // The listener uses the constructor's item and ids, not fields, so each click builds its
        // launch from the same values.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickExternalCooperationBtn(item, taskId, reportId);
            }
        });
        mPastText = SAUtils.createPastTextView(activity);
        // This is only the starting visibility; the height switch, the non-editable check and load
        // can each hide the label again.
        if (Settings.getEnableViewPostReport(activity)) {
            mPastText.setVisibility(View.VISIBLE);
        } else {
            mPastText.setVisibility(View.GONE);
        }

        // The height is cast to int and picks the widget: 0 means no box, 1 a hidden read-only
        // box, 2 a visible read-only box, 3 an editable box when editing is allowed.
        int height = (int) item.getHeight();
        switch (height) {
            // With no box, getReport saves an empty string and load never shows a past value.
            case 0:
                //表示しない
                mResultText = null;
                mPastText.setVisibility(View.GONE);
                break;
            // The box exists so that loaded and returned values are still kept and saved, but it
            // is not shown; load therefore never shows the past label.
            case 1:
                mResultText = SAUtils.createReadOnlyTextBox(activity);
                mResultText.setVisibility(View.GONE);
                break;
            case 2:
                mResultText = SAUtils.createReadOnlyTextBox(activity);
                break;
            // Only this case can mark the item as EDITED, through the touch and key listeners
            // registered here.
            case 3:
                if (!mIsEditable) {
                    mResultText = SAUtils.createReadOnlyTextBox(activity);

                    mPastText.setVisibility(View.GONE);
                } else {
                    mResultText = new EditText(activity);

                    mResultText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mResultText.setEnabled(true);
                    mResultText.setOnTouchListener(mUpdater);
                    mResultText.setOnKeyListener(mUpdater);
                }
                break;
            // Any other height behaves like 0 for saving, but the past label keeps its starting
            // visibility here until load runs.
            default:
                mResultText = null;
                break;
        }


        // Must run after the switch, since it only applies filters when a result box was created.
        setFilter(item);

        // A read-only item can neither launch another app nor show a past value.
        if (!mIsEditable) {
            mButton.setEnabled(false);
            mPastText.setVisibility(View.GONE);
        }

        mCooperationFile = null;
    }

    /**
     * タイトル部に編集状態を描画する。
     */
    private void drawEditStatus() {
        // Nothing is drawn when visualizing is off or the report gives no background resource id,
        // meaning 0 or less.
        if (this.mEditingStatusVisualize) {
            int bg = this.mReport.getBackgroundResouceId();
            if (bg > 0) {
                this.mTitleView.setBackgroundResource(bg);
            }
        }
    }

    @Override
    public View getTitleView() {
        return this.mTitleView;
    }

    @Override
    public void init(String originalTaskId, Task.Status status, String reportId, ReportItem item) throws IOException {
        //編集状態を描画する
        this.drawEditStatus();
    }

    @Override
    public boolean isNil() {
        return false;
    }

    @Override
    public void load(List<AbstractReport> list) {
        this.load(list, null);
    }

    @Override
    public void load(List<AbstractReport> list, ReportPastInfo info) {
        // Only the first report is used, and it must be a ReportExternalCooperation or the cast
        // throws.
        if (list != null && list.size() > 0) {
            this.mReport = (ReportExternalCooperation) list.get(0);

            if (mResultText != null) {
                mResultText.setText(mReport.getItem().getValue());
            }

            this.drawEditStatus();
        }

        //参照レポート
        if (info != null && info.getReportList() != null && info.getReportList().size() > 0) {
            // The past value comes from the first referenced report and is shown only when it is
            // non-empty and the result box exists and is not GONE; every other case hides the
            // label.
            ReportExternalCooperation r = (ReportExternalCooperation) info.getReportList().get(0);
            String value = r.getItem().getValue().toString();
            if (value != null) {
                if (!value.isEmpty() && mResultText != null && mResultText.getVisibility() != View.GONE) {
                    //過去の値を表示する
                    mPastText.setVisibility(View.VISIBLE);
                    mPastText.setText(r.getItem().getValue());
                } else {
                    //非表示にする
                    mPastText.setVisibility(View.GONE);
                }
            } else {
                mPastText.setVisibility(View.GONE);
            }
        } else {
            mPastText.setVisibility(View.GONE);
        }
    }

    @Override
    public List<AbstractReport> getReport() {
        // The box text becomes the report value; with no box the value is saved as an empty
        // string, so a stored value is not kept.
        if (mResultText != null) {
            this.mReport.setValue(String.valueOf(mResultText.getText()));
        }else {
            this.mReport.setValue("");
        }
        List<AbstractReport> reports = new ArrayList<AbstractReport>();
        reports.add(this.mReport);
        return reports;
    }

    @Override
    public void onBackKeyDown(KeyEvent event) {
    }

    @Override
    public void setView(ViewGroup layout) {
        // Views are added in this fixed order: title, past value, button, then the result box when
        // it exists.
        layout.addView(mTitleView);
        layout.addView(mPastText);
        layout.addView(mButton);
        if(mResultText != null) {
            layout.addView(mResultText);
        }
    }

    /**
     * Neither requestCode nor resultCode is checked, so any result that arrives while an XML file
     * is pending deletes that file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Xmlから起動していたら結果が返ってきたということ
        if (mCooperationFile != null) {
            // Xmlファイルを消す
            mCooperationFile.delete();
            // Clearing the field keeps later results from trying to delete the file again.
            mCooperationFile = null;
        }
    }

    @Override
    public void destroy() {
        // Releases whichever report object is current, including one swapped in by load.
        this.mReport.release();
    }

    /**
     * 入力を{@link ReportItem#getItemLength() 最大長}までに制限するフィルタを設定する
     * @param item レポート項目
     */
    private void setFilter(ReportItem item) {
        // The length limit comes from the item's length and is cast to int; the single-line filter
        // keeps returned or typed text on one line.
        List<InputFilter> filters = new ArrayList<InputFilter>(2);
        filters.add(new InputFilter.LengthFilter((int) item.getItemLength()));
        filters.add(FilterUtils.FILTER_SINGLE_LINE);

        if(mResultText != null) {
            this.mResultText.setFilters(filters.toArray(new InputFilter[filters.size()]));
        }
    }


    /**
     * 編集ステータスを編集済みに更新する。
     */
    private void updateEditStatus() {
        // The status changes only once; later touches do nothing, because the report is already
        // EDITED.
        if (mReport.getEditStatus() != EditStatus.EDITED) {
            mReport.setEditStatus(EditStatus.EDITED);
            this.drawEditStatus();
        }
    }

    /**
     * 連携ボタンを押したときにここでスキーム呼び出しを行う
     */
    private void onClickExternalCooperationBtn(ReportItem item, String taskId, String reportId) {
        //一時保存
        mActivity.saveForm();

        // The launch flag is raised only when a result box can hold a returned value; the failure
        // paths below reset it.
        if(mResultText != null){
            Settings.setExternalCooperationLaunch(this.mActivity, true);
        }

        // Width 1 opens the initial value as a URI scheme and width 2 builds the XML hand-off; any
        // other width only saves the form.
        long width = item.getWidth();
        String scheme = item.getInitialValue();
        if (width == 1L) { //URIスキーム
            startUrlScheme(scheme, taskId, reportId);
        } else if (width == 2L) { //拡張ボタン
            startExtenalCoopration(item, reportId, taskId);
        }

    }

    /**
     * Returns nothing; success is shown only by the launch flag staying set.
     */
    private void startUrlScheme(String url, String taskId, String reportId) {
        //SmartAttackで入力必須な情報を入れ替える。
        String scheme = replaceUserIdAndPasswordWithSchemeUrl(url, taskId, reportId);

        boolean ret;
        // An empty string after substitution counts the same as having no app: a toast is shown
        // and the launch counts as failed.
        if (!TextUtils.isEmpty(scheme)) {
            //URIスキームで連携
            Uri uri = Uri.parse(scheme);
            ret = SAUtils.startViewer(this.mActivity, uri, null);
        } else {
            //対応アプリなし
            Toast.makeText(this.mActivity, R.string.msg_no_application_available, Toast.LENGTH_SHORT).show();
            ret = false;
        }
        // A failed start clears the flag even when it was never set, which does no harm.
        if (!ret) {
            //URIスキーム呼び出し前に編集中ステータス更新したので戻す
            Settings.setExternalCooperationLaunch(this.mActivity, false);
        }
    }

    /**
     * The XML is written before an app is chosen, so the file exists while the chooser is shown
     * and until onActivityResult deletes it.
     */
    private void startExtenalCoopration(ReportItem item, String reportId, String taskId) {
        //Xml生成
        ExternalCooperationXmlGenerator xmlGenerator = new ExternalCooperationXmlGenerator(taskId, reportId, item);
        try {
            // Xmlをキャッシュに保存
            String xmlPath = "/external_xml_path/" + reportId + ".xml";
            // Example: report id R1 gives the file external_xml_path/R1.xml under the app's
            // external cache directory.
            File dir = mActivity.getExternalCacheDir();
            // Missing folders are created and any earlier file for the same report is deleted
            // before the XML is written.
            mCooperationFile = new File(dir, xmlPath);

            // キャッシュディレクトリが存在しなければ生成しておく
            mCooperationFile.getParentFile().mkdirs();

            // 前回のデータを消しておく
            mCooperationFile.delete();

            // Xml出力
            xmlGenerator.saveExternalCooperationXml(mCooperationFile);

            // URIを取得
            Uri uri = FileProvider.getUriForFile(mActivity, "jp.co.cyreza.smartattack.android.fileprovider", mCooperationFile);

            // アプリ選択の表示
            Intent intent = new Intent();
            // ACTION_VIEW with the application/xml type lets the system offer every app that views
            // XML.
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/xml");
            // Read and write grants let the receiving app open, and if it wants overwrite, the
            // file through the content URI.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The item id is parsed as the request code, so it has to be a decimal int.
            mActivity.startActivityForResult(intent, Integer.parseInt(item.getItemId()));
        } catch (IOException e) {
            // A write failure and the case where no app can take the XML both clear the launch
            // flag, so no result is expected.
            Toast.makeText(this.mActivity, R.string.msg_file_saving_failed, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Settings.setExternalCooperationLaunch(this.mActivity, false);
        } catch (ActivityNotFoundException e) {
            // Xml対応アプリがない場合
            Toast.makeText(this.mActivity, R.string.msg_no_application_available, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Settings.setExternalCooperationLaunch(this.mActivity, false);
        }
    }

    /**
     * URIスキームURLでのユーザーIDとユーザーパスワードを置き換える
     */
    private String replaceUserIdAndPasswordWithSchemeUrl(String url, String originalTaskId, String reportId) {
        //スキームを作る。{SA_UserId}{SA_UserPass}は置き換える
        String userId = Settings.getAccount(this.mActivity);
        String userPassword  = Settings.getUserPassword(this.mActivity);

        // %26 is a percent-encoded ampersand, so the whole return URL stays one query value inside
        // the outer URI, and {result} is left for the receiving app to fill.
        String scheme = "sat://jp.co.cyreza.SmartAttack/?cmd=result%26uid=" +userId + "%26taskId=" + this.mTaskId + "%26itemId=" +this.mReportItem.getItemId() + "%26result={result}";
        // Account and password are filled in first, so the item-name pass below never sees these
        // two placeholders.
        url = url.replace("{SA_UserId}", userId);
        url = url.replace("{SA_UserPass}",userPassword);
        String returnResult  = replaceItemNameToReportItemValue(url,originalTaskId,reportId);
        returnResult = returnResult.replace("{SA_Return}", scheme);

        return returnResult;
    }

    /**
     * URIスキームに記載された項目名を値に置き換える
     */
    private String replaceItemNameToReportItemValue(String schemeUrl, String originalTaskId, String reportId) {
        // Only group 2, the text between the braces, is used; the optional = and & around it are
        // matched but ignored.
        Pattern p = Pattern.compile("(=?)\\{(.*?)\\}(\\&?)");//{}で抜き出し
        Matcher m = p.matcher(schemeUrl);

        List<String> itemtNameStrings = new ArrayList<String>();
        // Names may repeat; the second replace for a repeated name finds nothing left to change.
        while (m.find()) {
            String itemName = m.group(2);
            if (itemName.equals("SA_Return") == false) { //SA_Returnは最後に置き換える
                itemtNameStrings.add(itemName);
            }
        }

        // Items come from the same template and version as this item, so only names defined in
        // that template can be filled.
        List<Report> reports = this.mAdapter.fetchReportList(this.mTaskId);
        List<ReportItem> items = this.mAdapter.fetchReportItemAsList(this.mReportItem.getTemplateId(), this.mReportItem.getTemplateVersion());

        SAUtils.reportMap(reports);

        String result = schemeUrl;
        // Each collected name is either filled with the first matching replaceable item's
        // temporary value, or blanked.
        for (String itemName : itemtNameStrings) {
            Boolean isReplaced = false;
            for (ReportItem item : items) {
                if (item.getItemName().equals(itemName) == false){
                    continue;
                }
                //置き換え可能項目かチェックする
                if (item.getType().canReplaceItemNameToExternalCooperationURLScheme()) {
                    // Values are read from the temporary report rows for the original task and
                    // this report.
                    List<Report> report = this.mAdapter.fetchTemporaryReportList(originalTaskId, reportId, item.getItemId());
                    // Skipping here moves on to any other item with the same name; if none
                    // supplies a value, the placeholder is blanked below.
                    if (report.size() <= 0) {
                        //連携先の値がなければ置き換えない
                        continue;
                    }
                    Report reportItem = report.get(0);
                    if (reportItem != null) {
                        String value = reportItem.getText();
                        if (value == null) {
                            value = "";
                        }
                        // String.replace swaps every occurrence, so {Temp} used twice gets the
                        // same value both times.
                        result = result.replace("{" + itemName + "}", value);
                    } else {
                        //同一アイテムだが、連携先項目に値がないので置き換え文字に空白を入れる
                        result = result.replace("{" + itemName + "}", "");
                    }
                    isReplaced = true;
                    break;
                }
            }
            // Unknown names, names whose type cannot be substituted and items without a temporary
            // row all become empty strings.
            if (isReplaced == false) {
                //項目がないので置き換え文字を空白にする
                result = result.replace("{" + itemName + "}", "");
            }
        }

        return result;
    }

    /**
     * Gathers the task, template, items and temporary values at construction time, so the XML
     * shows the state right after the form was saved.
     */
    private class ExternalCooperationXmlGenerator {
        private final List<ReportItem> mReportItemList;
        private final List<Report> mReportList;
        private final Task mTask;
        private final Template mTemplate;
        private final ReportItem mReportItem;

        /**
         * Without a template the item list stays null, and writeXmlFile later returns false
         * without writing anything.
         */
        public ExternalCooperationXmlGenerator(String taskId, String reportId, ReportItem item) {
            this.mReportItem = item;
            mTask = ViewExternalCooperation.this.mAdapter.fetchTaskByTaskId(taskId);
            mTemplate = ViewExternalCooperation.this.mAdapter.fetchTemplate(item.getTemplateId(), item.getTemplateVersion());
            mReportList = new ArrayList<Report>();
            if (mTemplate != null) {
                mReportItemList = ViewExternalCooperation.this.mAdapter.fetchReportItemAsList(item.getTemplateId(), item.getTemplateVersion());

                for (ReportItem reportItem : mReportItemList) {
                    // Only the first temporary row of each item is kept; items with no row are
                    // left out and later written with an empty value.
                    List<Report> reportItem1 = ViewExternalCooperation.this.mAdapter.fetchTemporaryReportList(taskId, reportId, reportItem.getItemId());
                    if (reportItem1.size() > 0) {
                        Report report = reportItem1.get(0);
                        mReportList.add(report);
                    }
                }
            } else {
                mReportItemList = null;
            }
        }

        /**
         * Returns false when writeXmlFile refuses to write, leaving the file created but empty.
         */
        public boolean saveExternalCooperationXml(File file) throws IOException {
            boolean ret = true;

            FileOutputStream os = new FileOutputStream(file);
            // The declared XML encoding is UTF-8, and the writer uses UTF-8 to match it.
            Writer w = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            try {
                if (writeXmlFile(w)) {
                    Log.d(this.getClass().getSimpleName(), "output xml" + w.toString());
                    w.flush();
                } else {
                    ret = false;
                }
            } finally {
                // Closing the writer closes the stream under it too; the second close then does
                // nothing.
                w.close();
                os.close();
            }

            return ret;
        }

        /**
         * Writes the XML declaration, then task, with date, group, name, place, template, report
         * with one item per exported field, optional param, and return, all without whitespace
         * between tags.
         */
        private Boolean writeXmlFile(Writer writer) throws IOException {
            // Returns false before writing anything, so a missing task or template never leaves a
            // half-written document.
            if (mTask == null || mTemplate == null || ViewExternalCooperation.this.mReport == null || mReportItemList == null|| mReportItem == null || writer== null) {
                return false;
            }

            writeHeader(writer);

            writer.write("<task>");

            // The execution time must parse in the ISO pattern used by convertStringDateToFormat,
            // or the date element is written empty.
            appendValue(writer, "date", convertStringDateToFormat(mTask.getExecutionTime().toString(), "yyyy/MM/dd HH:mm"));

            writer.write("<group>");
            appendValue(writer, "name", mTask.getGroupName());
            writer.write("</group>");

            // The task name is a direct name child of task, next to the nested group, place and
            // template names.
            appendValue(writer, "name", mTask.getTaskName());

            writer.write("<place>");
            appendValue(writer, "name", mTask.getPlaceName());
            writer.write("</place>");

            writer.write("<template>");
            appendValue(writer, "name", mTemplate.getTemplateName());
            writer.write("</template>");

            writer.write("<report>");
            // Temporary values are looked up by the item id as a string; items without one are
            // written with an empty value.
            Map<String, Report> rMap = SAUtils.reportMap(mReportList);

            for (ReportItem item : mReportItemList) {
                ReportItem.Type type = item.getType();
                // Only types flagged for XML export are written, in the template's item order.
                if(type.isWriteExternalCooperationXML()) {
                    String itemName = item.getItemName();
                    String value;
                    Report rItem = rMap.get(String.valueOf(item.getItemId()));
                    if (rItem != null) {
                        value = rItem.getText() != null ? rItem.getText() : "";
                    } else {
                        value = "";
                    }
                    // Date-type items are reformatted by their input limitation into date and
                    // time, date only, or time only; any other limitation keeps the raw text.
                    if (type.getItemType() == 'D') {
                        //カスタムフォーマット
                        if (type.getInputLimitation() == 'M') {
                            value = convertStringDateToFormat(value, "yyyy/MM/dd HH:mm");
                        } else if (type.getInputLimitation() == 'K') {
                            value = convertStringDateToFormat(value, "yyyy/MM/dd");
                        } else if (type.getInputLimitation() == 'T') {
                            value = convertStringDateToFormat(value, "HH:mm");
                        }
                    } else if ((type.getInputLimitation() == 'D')) {
                        if ((type.getItemType() == 'A')) {
                            value = choiceValueForTreeChoiceList(item, value);
                        } else if ((type.getItemType() == 'N')) {
                            value = choiceValue(item, value);
                        }

                    } else if ((type.getInputLimitation() == 'C')) {
                        // Only the exact text "1" gives ON; empty or any other value gives OFF.
                        value = value.equals("1") ? "ON" : "OFF";
                    }else if ((type.getInputLimitation() == 'R')) {
                        value = choiceValue(item, value);
                    }
                    writer.write("<item>");
                    appendValue(writer, "name", itemName);
                    appendValue(writer, "value", value);
                    writer.write("</item>");
                }
            }
            writer.write("</report>");

            // Example: an initial value of "param={abc}" writes a param element with "abc"; every
            // closing brace in the value is removed, not just the last.
            if (!TextUtils.isEmpty(mReportItem.getInitialValue())) {
                String initialValue = mReportItem.getInitialValue();
                if(initialValue.contains("param=")) {
                    initialValue = initialValue.replace("param={","");
                    initialValue = initialValue.replace("}","");
                    appendValue(writer, "param", initialValue);
                }
            }

            String scheme = "sat://jp.co.cyreza.SmartAttack/?cmd=result";
            // Plain ampersands are used here, because appendValue escapes them to &amp; in the XML
            // text.
            scheme += "&uid=" +Settings.getAccount(ViewExternalCooperation.this.mActivity) + "&taskId=" + mTaskId + "&itemId=" +mReportItem.getItemId();
            // A height of 0 means there is no result box, so the return link asks for no result
            // value.
            if(mReportItem.getHeight() != 0) {
                scheme +=  "&result={result}";
            }
            appendValue(writer, "return", scheme);

            writer.write("</task>");
            return true;
        }

        private void writeHeader(Writer writer) throws IOException {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }

        /**
         * Example: stored "3,7" becomes "Parent > Child" when both ids have labels; ids with no
         * label are dropped from the path.
         */
        private String choiceValueForTreeChoiceList(ReportItem item, String choiceValue) {
            String ret = "";
            if (item == null || choiceValue == null) {
                return ret;
            }

            List<TreeChoice> treeChoiceList = ViewExternalCooperation.this.mAdapter.fetchTreeChoiceList(item.getTemplateId(), item.getTemplateVersion(), item.getItemId());
            List<String> list = createTreeChoiceLabelList(choiceValue, treeChoiceList);
            for (String str : list) {
                if (ret.length() != 0) {
                    ret += " > " ;
                }
                ret += str ;
            }
            return ret;
        }

        private List<String> createTreeChoiceLabelList(String choiceValue, List<TreeChoice> treeChoiceList) {
            // An empty value splits into one empty id, which gives a label only if SAUtils finds
            // one for it.
            String[] strings = choiceValue.split(",");
            List<String> list = new ArrayList<String>();
            String str;
            for (int i = 0; i < strings.length; i++) {
                str = SAUtils.getReportItemTreeChoiceLabel(strings[i], treeChoiceList);
                if (str != null) {
                    list.add(str);
                }
            }
            return list;
        }

        /**
         * Returns the label of the stored choice from the item's choice list, or an empty string
         * when none matches.
         */
        private String choiceValue(ReportItem item, String choiceValue) {
            String ret = "";
            if (item == null || choiceValue == null) {
                return ret;
            }

            String str = SAUtils.getReportItemChoiceLabelbyList(choiceValue,
                    ViewExternalCooperation.this.mAdapter.fetchChoice(item.getTemplateId(), item.getTemplateVersion(), item.getItemId()));
            if (str != null) {
                ret = str;
            }
            return ret;
        }

        /**
         * Writes one element whose text is escaped; tag names are written as given.
         */
        private void appendValue(Writer writer, String tagName, Object value) throws IOException {
            writer.write("<");
            writer.write(tagName);
            writer.write(">");
            writer.write(escape(value.toString()));
            writer.write("</");
            writer.write(tagName);
            writer.write(">");
        }

        /**
         * Any parse failure gives an empty string, so a bad date is written as empty, not as the
         * raw text.
         */
        private String convertStringDateToFormat(String value, String formatOfConvertedString) {
            String ret = "";

            // The Z field expects a numeric offset such as +0900; a fresh formatter per call
            // avoids sharing SimpleDateFormat state.
            SimpleDateFormat simpleDataFormat4Parse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            try {
                Date parsedDate = simpleDataFormat4Parse.parse(value);
                if (parsedDate != null) {
                    // The output uses the device's default time zone and locale, so the same
                    // stored time can read differently on another device.
                    SimpleDateFormat simpleDataFormat4Format = new SimpleDateFormat(formatOfConvertedString);
                    ret = simpleDataFormat4Format.format(parsedDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * Example: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
         */
        private String escape( String str ) {
            StringBuilder buffer;
            buffer = new StringBuilder();

            for( int i = 0; i < str.length(); i++ ) {
                char ch = str.charAt( i );

                if( ch == '&' ) {
                    buffer.append( "&amp;" );
                } else if( ch == '<' ) {
                    buffer.append( "&lt;" );
                } else if( ch == '>' ) {
                    buffer.append( "&gt;" );
                } else if( ch == '"' ) {
                    buffer.append( "&quot;" );
                } else if( ch == '\'' ) {
                    buffer.append( "&apos;" );
                } else if( ch == '\\' ) {
                    // A backslash is also written as a numeric character reference, beyond the
                    // five standard XML entities.
                    buffer.append( "&#92;" );
                } else {
                    buffer.append( ch );
                }
            }

            return String.valueOf( buffer );
        }
    }


    /**
     * Marks the item as edited on the first finger lift or centre-key release in the editable
     * result box.
     */
    private class EditStatusUpdater implements View.OnTouchListener, View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // mResultText is always set when this listener is attached, because only the height-3
            // editable box registers it.
            if (v.getId() == mResultText.getId()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    updateEditStatus();
                }
            }
            // Returning false leaves the event unconsumed, so normal focus, cursor and typing
            // still happen.
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == mResultText.getId()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateEditStatus();
                }
            }
            return false;
        }
    }
}
