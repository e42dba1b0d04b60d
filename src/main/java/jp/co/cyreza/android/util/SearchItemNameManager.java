/*
 * Searches the item names of a root report and of the reports nested in it through template items.
 * Each match comes back with a slash-joined display name and an underscore-joined position path.
 * The public search first loads the root task's forms that have a parent report and a nonzero
 * parent order. The recursive search then walks each template's items and matches their names
 * against the search words. For each template item it descends into the child template once per
 * matching form, or once with order 1 when no form matches. A template with no stored items sets a
 * flag, and the public search then shows an update dialog after sorting the results by position.
 */
package jp.co.cyreza.android.util;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Form;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

public class SearchItemNameManager {

    private String mRootTaskId;
    private DbAdapter mDbAdapter;
    /**
     * Forms of the root task that sit under a parent report. The list is reloaded on every search
     * and read when looking up child forms.
     */
    private List<Form> mFormList;
    /**
     * Set when any template in the tree has no local items; reset at the start of each search.
     */
    private boolean mIsNotEnoughTemplate;

    public SearchItemNameManager(String rootTaskId, DbAdapter dbAdapter) {
        mRootTaskId = rootTaskId;
        mDbAdapter = dbAdapter;
        mFormList = new ArrayList<>();
        mIsNotEnoughTemplate = false;
    }

    /*
     * 項目名検索
     */
    public List<SearchItemNameObject> searchItemName(String searchWord, Context context) {
        // Null or empty words return no results without touching the database.
        if (searchWord == null || searchWord.isEmpty()) {
            return new ArrayList<>();
        }
        // ROOT報告書の取得
        Task rootTask = mDbAdapter.fetchTaskByTaskId(mRootTaskId);
        if (rootTask == null) {
            // ROOT報告書が存在しない場合は処理を終了
            return new ArrayList<>();
        }
        // ROOT報告書のフォームを参照
        mFormList.clear();
        mIsNotEnoughTemplate = false;
        Cursor cursor = mDbAdapter.fetchFormByTaskId(rootTask.getTaskId());
        while (cursor.moveToNext()) {
            Form form = Form.retrieve(cursor);
            // Forms with no parent report or with a parent order of zero are left out, so they are
            // never matched as children of a template item.
            if (form.getParentReportId() != null && form.getParentOrder() != 0L) {
                // 親テンプレートが存在するもののみ探索対象とする
                mFormList.add(form);
            }
        }
        cursor.close();
        // 再帰処理でテンプレートの数だけ項目情報を読み込み、項目検索を行う
        List<SearchItemNameObject> mSearchedItemList = searchItemName(
                rootTask.getTemplateId(), rootTask.getTemplateVersion(),
                searchWord, rootTask.getTaskId(), null, null);

        // 検索した項目は段落順に並び替えして提供する
        Collections.sort(mSearchedItemList, new Comparator<SearchItemNameObject>() {
            @Override
            public int compare(SearchItemNameObject lhs, SearchItemNameObject rhs) {
                // Positions are compared as strings, so the order is lexicographic: a parent's own
                // match A1 sorts before A1-2_B3 found inside it.
                return lhs.getItemPosition().compareTo(rhs.getItemPosition());
            }
        });
        // The dialog is shown after the results are built, so partial results are still returned.
        if (mIsNotEnoughTemplate) {
            // テンプレートの読み込みが不足していた場合は再読み込みを促す
            SAUtils.showOnlyCloseButtonDialog(context, R.string.dialog_title_update_confirm, R.string.msg_need_master_data_update);
        }
        return mSearchedItemList;
    }

    // 項目、テンプレートの読み込みを再帰処理で繰り返す
    private List<SearchItemNameObject> searchItemName(
            String templateId,
            String templateVersion,
            String searchWord,
            String reportId,
            String parentItemPosition,
            String parentItemName
    ) {
        // 渡されたテンプレートIDとテンプレートバージョンをキーに、テンプレート読み込み
        List<SearchItemNameObject> mSearchedItemList = new ArrayList<>();
        // Items are looked up by exact template id and version. An empty list marks the tree as
        // incomplete, and that branch contributes no results.
        List<ReportItem> reportItemList = mDbAdapter.fetchReportItemAsList(templateId, templateVersion);
        if (reportItemList.isEmpty()) {
            // 最新のテンプレートが存在しない場合
            mIsNotEnoughTemplate = true;
            return mSearchedItemList;
        }
        for (ReportItem reportItem : reportItemList) {
            // A match takes its position and name from the parent path. For example, item B3 named
            // Pump, under path A1-2 and name Site-2, becomes position A1-2_B3 and name
            // Site-2/Pump; at root level it is just B3 and Pump.
            if (isMarchingItemNameToSearchWord(reportItem.getItemName(), searchWord)) {
                // 項目とマッチングした時の処理
                String itemPatString = parentItemPosition != null ?
                        parentItemPosition + "_" + reportItem.getItemId() : reportItem.getItemId();
                String itemNameString = parentItemName != null ?
                        parentItemName + "/" + reportItem.getItemName() : reportItem.getItemName();
                mSearchedItemList.add(new SearchItemNameObject(itemNameString, itemPatString));
            }
            // Template items are descended into whether or not their own name matched, so a match
            // can appear both for the template item and inside it.
            if (reportItem.getType().isTemplate()) {
                // テンプレート項目の場合
                List<Form> formList = searchFormToItemIdAndParentReportId(reportItem.getItemId(), reportId);
                // Each child form adds its parent order to the path. Forms of order 1 and 2 under
                // A1 give child paths A1-1 and A1-2, and each is searched with that form's own
                // report id.
                if (formList.size() > 0) {
                    for (Form form : formList) {
                        String parentItemPosition2 = parentItemPosition != null ?
                                parentItemPosition + "_" + reportItem.getItemId() + "-" + form.getParentOrder() :
                                reportItem.getItemId() + "-" + form.getParentOrder();
                        String parentItemName2 =
                                parentItemName != null ? parentItemName + "/" + reportItem.getItemName() + "-" +
                                        form.getParentOrder() :
                                        reportItem.getItemName() + "-" + form.getParentOrder();
                        mSearchedItemList.addAll(searchItemName(
                                reportItem.getDestTemplateId(), reportItem.getDestTemplateVersion(),
                                searchWord, form.getReportId(), parentItemPosition2, parentItemName2));
                    }
                } else {
                    // With no child form, the child template is still searched under the same
                    // report id with a fixed order of 1.
                    String parentItemPosition2 =
                            parentItemPosition != null ? parentItemPosition + "_" + reportItem.getItemId() + "-1" :
                                    reportItem.getItemId() + "-1";
                    String parentItemName2 =
                            parentItemName != null ? parentItemName + "/" + reportItem.getItemName() + "-1" :
                                    reportItem.getItemName() + "-1";
                    mSearchedItemList.addAll(searchItemName(
                            reportItem.getDestTemplateId(), reportItem.getDestTemplateVersion(),
                            searchWord, reportId, parentItemPosition2, parentItemName2));
                }
            }
        }
        return mSearchedItemList;
    }

    // テンプレート項目とマッチングしたフォームがあるか否かを検索
    private List<Form> searchFormToItemIdAndParentReportId(String itemId, String parentReportId) {
        List<Form> formList = new ArrayList<>();
        for (Form form : mFormList) {
            // A form counts only when both its parent item id and its parent report id match. The
            // same template item under different reports therefore keeps its own children.
            if (form.getParentItemId().equals(itemId) && form.getParentReportId().equals(parentReportId)) {
                formList.add(form);
            }
        }
        return formList;
    }

    // 空白で区切られた検索キーワードと項目がマッチングしたかどうかを判別する
    private boolean isMarchingItemNameToSearchWord(String itemName, String searchWord) {
        // Splits on single spaces, and every word must occur in the name as a case-sensitive
        // substring: pump room matches pump control room but not Pump room. Two spaces in a row
        // give an empty word, which indexOf finds at 0, so it never blocks a match.
        boolean marching = true;
        String[] searchWords = searchWord.split(" ");
        for (String sw : searchWords) {
            if (itemName.indexOf(sw) == -1) {
                marching = false;
                break;
            }
        }
        return marching;
    }

    /**
     * A non-static inner class, so each result holds a reference to the manager that created it.
     */
    public class SearchItemNameObject {
        private String mItemName;
        private String mItemPosition;

        public SearchItemNameObject(String itemName, String itemPosition) {
            mItemName = itemName;
            mItemPosition = itemPosition;
        }

        public String getItemName() {
            return mItemName;
        }

        public String getItemPosition() {
            return mItemPosition;
        }
    }
}
