/*
 * Loads the option rows saved for one task, report and item from the temporary option-values table
 * and turns each row into an OptionValue with the inherited retrieve; the constructor only hands
 * its arguments to the superclass.
 */
package jp.co.cyreza.smartattack.android.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 選択肢管理用DB
 * temporary_optionValuesテーブルへの操作
 */
public class TemporaryOptionValue extends OptionValue {
    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "temporary_optionValues";

    /**
     * コンストラクタ
     *
     * @param taskId     タスクID
     * @param reportId   報告書ID
     * @param itemId     報告項目ID
     * @param key        key
     * @param valueLabel value
     */
    public TemporaryOptionValue(String taskId, String reportId, String itemId, String key, String valueLabel) {
        super(taskId, reportId, itemId, key, valueLabel);
    }

    /**
     * 選択肢を取得
     *
     * @param taskId               タスクID
     * @param reportId             報告書ID
     * @param itemId               報告項目ID
     * @param sqLiteSqLiteDatabase SQLiteDatabase
     * @return 選択肢のリスト
     */
    public static List<OptionValue> fetch(String taskId, String reportId, String itemId,
                                          SQLiteDatabase sqLiteSqLiteDatabase) {
        // 値中のシングルクォートはエスケープする
        String selection = new StringBuilder().append(Column.KEY_TASK_ID.getName()).append("='").append(String.valueOf(taskId).replace("'", "''")).append("' AND ")
                .append(Column.KEY_REPORT_ID.getName()).append("='").append(String.valueOf(reportId).replace("'", "''")).append("' AND ")
                .append(Column.KEY_ITEM_ID.getName()).append("='").append(String.valueOf(itemId).replace("'", "''")).append("'").toString();
        // Each value has its single quotes doubled so that it stays inside its quoted literal,
        // e.g. a task id a'b is written as 'a''b'; a null id becomes the text null through
        // String.valueOf.
        Cursor cursor = Table.TEMPORARY_OPTION_VALUES.fetch(sqLiteSqLiteDatabase, selection);
        // The shared empty list is unmodifiable, so a caller that gets no rows back must not add
        // to the result.
        List<OptionValue> options = Collections.emptyList();
        if (cursor != null) {
            final int size = cursor.getCount();
            if (size > 0) {
                // The list is sized from the row count so it need not grow while every row is
                // read.
                options = new ArrayList<>(size);
                while (cursor.moveToNext()) {
                    OptionValue choice = retrieve(cursor);
                    options.add(choice);
                }
            }
            // The cursor is closed here once all rows are copied into objects; the returned list
            // does not depend on it.
            cursor.close();
        }
        return options;
    }
}
