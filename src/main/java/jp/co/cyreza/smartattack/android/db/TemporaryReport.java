/*
 * Maps report items between objects and rows of the temporary reports table. The items carry three
 * extra fields beyond Report: a saved order, a changed flag and an initialized flag.
 * getContentValues writes every column, storing the booleans and the numeric sizes as text.
 * retrieve reads the same columns back by name, so the two methods and the Column enum must list
 * the same columns. fetch builds a WHERE clause on task, report and item id and returns an open
 * cursor for the caller to read with retrieve and then close.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.cyreza.smartattack.android.SAUtils;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * TemporaryReports管理用のDB上に乗せるオブジェクト
 */
public class TemporaryReport extends Report {
    /**
     * Temporary_Reportsテーブル名
     */
    public static final String TABLE_NAME = "temporary_reports";
    /**
     * DBに保存された場合の順序
     */
    protected int mSavedOrder;
    /**
     * 変更された場合にtrue
     */
    protected final boolean mChanged;
    /**
     * 初期化された場合にtrue
     */
    protected final boolean mInitialized;

    /**
     * コンストラクタ
     *
     * @param text           値(テキスト)
     * @param taskId         タスクID
     * @param reportId       報告書ID
     * @param itemId         報告項目ID
     * @param order          順序
     * @param type           報告項目タイプ
     * @param required       必須フラグ
     * @param requiredMiddle 中間保存時必須フラグ
     * @param width          幅
     * @param height         高さ
     * @param savedOrder     DBに保存された場合の順序
     * @param changed        変更済フラグ
     * @param initialized    初期化済フラグ
     */
    public TemporaryReport(String text, String taskId, String reportId, String itemId, int order,
                           ReportItem.Type type, boolean required, boolean requiredMiddle, long width, long height,
                           int savedOrder, boolean changed, boolean initialized) {
        // The superclass keeps the fields shared with ordinary reports; only the three
        // temporary-only fields are set here.
        super(text, taskId, reportId, itemId, order, type, required, requiredMiddle, width, height);
        // The saved order is not final so setSavedOrder can change it later, while the changed and
        // initialized flags stay fixed once the object is built.
        mSavedOrder = savedOrder;
        mChanged = changed;
        mInitialized = initialized;
    }

    /**
     * コンストラクタ
     *
     * @param report  Report
     * @param order   順序
     * @param changed 変更済フラグ
     * @param init    初期化済フラグ
     */
    public TemporaryReport(Report report, int order, boolean changed, boolean init) {
        // The item's own order comes from report.getOrder(), and the order argument becomes the
        // saved order. For example, copying a report whose order is 2 with order 5 gives order 2
        // and saved order 5.
        this(report.getText(), report.getTaskId(), report.getReportId(), report.getItemId(),
                report.getOrder(), report.getType(), report.isRequired(), report.isRequiredMiddle(),
                report.getWidth(), report.getHeight(), order, changed, init);
    }

    /**
     * DBにクエリ
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param taskId         タスクID
     * @param reportId       報告書ID
     * @param itemId         報告項目ID
     * @return Cursor
     */
    public static Cursor fetch(SQLiteDatabase sqLiteDatabase, String taskId, String reportId,
                               String itemId) {
        // The three conditions are added to one builder in the order task, report, item; only the
        // first call passes false.
        StringBuilder selection = new StringBuilder();
        AddSelection(selection, TemporaryReport.Column.KEY_TASK_ID.getName(), taskId, false);
        AddSelection(selection, TemporaryReport.Column.KEY_REPORT_ID.getName(), reportId, true);
        AddSelection(selection, TemporaryReport.Column.KEY_ITEM_ID.getName(), itemId, true);

        // The cursor is returned open, so the caller owns it and must close it.
        return Table.TEMPORARY_REPORTS.fetch(sqLiteDatabase, selection.toString());
    }

    /**
     * ContentValuesを取得する
     *
     * @return ContentValues
     */
    @Override
    public ContentValues getContentValues() {
        // super.getContentValues is not called, so every column is put here explicitly. A new
        // Column constant needs a matching put here and an argument in retrieve.
        ContentValues values = new ContentValues();
        // String.valueOf turns a null text into the four-letter text null, and retrieve reads that
        // string back unchanged.
        values.put(Column.KEY_VALUE_TEXT.getName(), String.valueOf(mText));
        values.put(Column.KEY_TASK_ID.getName(), mTaskId);
        values.put(Column.KEY_REPORT_ID.getName(), mReportId);
        values.put(Column.KEY_ITEM_ID.getName(), mItemId);
        values.put(Column.KEY_ORDER.getName(), mOrder);
        // The type is stored as its value code, and retrieve turns it back with SAUtils.getType,
        // so the two conversions must agree.
        values.put(Column.KEY_TYPE.getName(), mType.getValue());
        // The flags are stored as the text true or false. Boolean.parseBoolean in retrieve reads
        // any other text as false.
        values.put(Column.KEY_REQUIRED.getName(), String.valueOf(mRequired));
        values.put(Column.KEY_REQUIRED_MIDDLE.getName(), String.valueOf(mRequiredMiddle));
        // Width, height and saved order go in as decimal text, e.g. 320 becomes "320", and
        // retrieve reads them back with getLong or getInt.
        values.put(Column.KEY_WIDTH.getName(), String.valueOf(mWidth));
        values.put(Column.KEY_HEIGHT.getName(), String.valueOf(mHeight));
        values.put(Column.KEY_SAVED_ORDER.getName(), String.valueOf(mSavedOrder));
        values.put(Column.KEY_CHANGED.getName(), String.valueOf(mChanged));
        values.put(Column.KEY_INITIALIZED.getName(), String.valueOf(mInitialized));
        return values;
    }

    /**
     * Cursorから生成
     *
     * @param cursor カーソル
     * @return TemporaryReport
     */
    public static TemporaryReport retrieve(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must include every column listed in Column. The arguments follow the
        // constructor's parameter order exactly.
        return new TemporaryReport(
                cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_VALUE_TEXT.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_TASK_ID.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_REPORT_ID.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_ITEM_ID.getName())),
                cursor.getInt(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_ORDER.getName())),
                SAUtils.getType(cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_TYPE.getName()))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_REQUIRED.getName()))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_REQUIRED_MIDDLE.getName()))),
                cursor.getLong(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_WIDTH.getName())),
                cursor.getLong(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_HEIGHT.getName())),
                cursor.getInt(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_SAVED_ORDER.getName())),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_CHANGED.getName()))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(TemporaryReport.Column.KEY_INITIALIZED.getName())))
        );
    }

    /**
     * DBに保存された場合の順序を取得する
     *
     * @return 保存順序
     */
    public int getSavedOrder() {
        return mSavedOrder;
    }

    /**
     * DBに保存された場合の順序をセットする
     *
     * @param order 保存順序
     */
    public void setSavedOrder(int order) {
        mSavedOrder = order;
    }

    /**
     * 変更された場合にtrueを返す
     *
     * @return Change
     */
    public boolean isChanged() {
        return mChanged;
    }

    /**
     * 初期化された場合にtrueを返す
     *
     * @return Initialized
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Temporary_Reportsテーブルのカラム
     */
    public enum Column implements IColumn {
        /**
         * Only the text value column allows NULL; every key, order, flag and size column is marked
         * not nullable.
         */
        KEY_VALUE_TEXT("textValue", "text", true),
        KEY_TASK_ID("taskId", "text", false),
        KEY_REPORT_ID("reportId", "text", false),
        KEY_ITEM_ID("itemId", "text", false),
        KEY_ORDER("itemOrder", "integer", false),
        KEY_TYPE("type", "text", false),
        KEY_REQUIRED("required", "text", false),
        KEY_REQUIRED_MIDDLE("requiredMiddle", "text", false),
        KEY_WIDTH("width", "integer", false),
        KEY_HEIGHT("height", "integer", false),
        KEY_SAVED_ORDER("savedOrder", "integer", false),
        KEY_CHANGED("changed", "text", false),
        KEY_INITIALIZED("initialized", "text", false);

        /**
         * カラムの名前
         */
        private final String mName;

        /**
         * カラムのタイプ
         */
        private final String mType;

        /**
         * NULL許可フラグ
         */
        private final boolean mNillable;

        /**
         * コンストラクタ
         *
         * @param name     カラムの名前
         * @param type     カラムのタイプ
         * @param nillable NULL許可フラグ
         */
        Column(String name, String type, boolean nillable) {
            // Each constant fixes its column name, its SQL type text and its nullability when the
            // enum is initialised.
            mName = name;
            mType = type;
            mNillable = nillable;
        }

        /**
         * カラムの名前を取得する
         *
         * @return カラムの名前
         */
        @Override
        public String getName() {
            return mName;
        }

        /**
         * カラムのタイプを取得する
         *
         * @return カラムのタイプ
         */
        @Override
        public String getType() {
            return mType;
        }

        /**
         * NULL許可フラグ
         *
         * @return NULL許可フラグ
         */
        @Override
        public boolean nillable() {
            return mNillable;
        }
    }
}
