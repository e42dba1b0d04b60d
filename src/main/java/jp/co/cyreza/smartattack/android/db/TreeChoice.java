/*
 * Holds tree-shaped choices, each with a sort value, a parent and a depth on top of the common
 * Choice fields, and maps them to rows of the tree choices table. Choices are built from an XML
 * pull parser or from one JSON object of an API response. getContentValues and retrieve convert
 * them to and from rows. Queries filter on template id, version and optionally item id, and sort
 * by the choice value ascending. The static cursor helpers each read one column from a row the
 * caller has already positioned, look up row ids, or collect the image ids that are not null.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ツリー形式選択肢管理用DB
 * tree_choicesテーブルへの操作
 */
public class TreeChoice extends Choice {

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "tree_choices";
    /**
     * ORDER BY文字列
     */
    private static final String ORDER =
            Column.KEY_CHOICE_VALUE.getName() + " ASC ";
    /**
     * ラベルを取得するSQL文字列
     */
    private static String SQL =
            "SELECT " + Column.KEY_CHOICE_LABEL.getName() + " FROM " + TABLE_NAME
                    + " WHERE choiceId IN (%s) ORDER BY " + Column.KEY_CHOICE_VALUE.getName() + " ASC";
    /**
     * WHERE句
     */
    private static final String SELECTION = "templateId='%s' AND templateVersion='%s' AND itemId='%s'";
    /**
     * This filter is the same as SELECTION without the item id. getTreeChoices fills it to match
     * every item of one template version.
     */
    private static final String SELECTION_TEMPLATE = "templateId='%s' AND templateVersion='%s'";
    /**
     * 順序
     */
    private final int mChoiceValue;
    /**
     * 親
     */
    private final String mChoiceParent;
    /**
     * 選択肢の深さ
     */
    private final int mChoiceDepth;

    /**
     * コンストラクタ
     *
     * @param choiceId      選択肢ID
     * @param choiceLabel   選択肢ラベル
     * @param choiceImageId 選択肢用写真ID
     * @param choiceUpdate  選択肢用写真更新日時
     * @param choiceValue   順序
     * @param choiceParent  親
     * @param choiceDepth   深さ
     * @param templateId    テンプレートのID
     * @param version       バージョン
     * @param itemId        報告項目ID
     */
    public TreeChoice(String choiceId, String choiceLabel, String choiceImageId, String choiceUpdate,
                      int choiceValue, String choiceParent, int choiceDepth,
                      String templateId, String version, String itemId) {
        // The superclass stores the id, label, image id, update time and template keys; only
        // value, parent and depth are kept here.
        super(choiceId, choiceLabel, choiceImageId, choiceUpdate, templateId, version, itemId);
        mChoiceValue = choiceValue;
        mChoiceParent = choiceParent;
        mChoiceDepth = choiceDepth;
    }

    /**
     * パース
     *
     * @param parser     パーサー
     * @param templateId テンプレートのID
     * @param version    バージョン
     * @param itemId     報告項目ID
     * @param pictureDb  写真用DB
     * @return TreeChoice
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static TreeChoice parse(XmlPullParser parser, String templateId,
                                   String version, String itemId, DbAdapterPicture pictureDb)
            throws XmlPullParserException, IOException {
        // Parsing starts from the parser's current event, so the caller must position it inside a
        // choice element. It stops at the closing choice tag.
        int eventType = parser.getEventType();
        // These defaults stay in place when a tag is absent: empty strings for id, label and
        // parent, null for the image id and update time, and 0 for the value and depth.
        String choiceId = "";
        String choiceLabel = "";
        String choiceImageId = null;
        String choiceUpdate = null;
        int choiceValue = 0;
        String choiceParent = "";
        int choiceDepth = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                // choiceId
                if (tagName.equals("choiceId")) {
                    // nextText returns the element's text and leaves the parser on its end tag,
                    // which the loop then passes over.
                    choiceId = parser.nextText();
                }
                // choiceLabel
                else if (tagName.equals("choiceLabel")) {
                    choiceLabel = parser.nextText();
                }
                // choiceImageId
                else if (tagName.equals("id")) {
                    // An element named id sets the image id, not the choice id, which comes only
                    // from choiceId.
                    choiceImageId = parser.nextText();
                }
                // choiceImageUpdate
                else if (tagName.equals("update")) {
                    choiceUpdate = parser.nextText();
                }
                // choiceValue
                else if (tagName.equals("choiceValue")) {
                    // Integer.parseInt throws NumberFormatException for non-numeric text, and that
                    // exception is not caught here.
                    choiceValue = Integer.parseInt(parser.nextText());
                }
                // choiceParent
                else if (tagName.equals("choiceParent")) {
                    choiceParent = parser.nextText();
                }
                // choiceDepth
                else if (tagName.equals("choiceDepth")) {
                    choiceDepth = Integer.parseInt(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the closing choice tag ends the loop with a result; every other end tag is
                // skipped.
                if (parser.getName().equals("choice")) {
                    return new TreeChoice(choiceId, choiceLabel, choiceImageId, choiceUpdate,
                            choiceValue, choiceParent, choiceDepth, templateId, version, itemId);
                }
            }
            eventType = parser.next();
        }

        // If the document ends before a closing choice tag, no choice is returned.
        return null;
    }

    /**
     * レスポンス(選択肢1件分)をパースする
     */
    public static TreeChoice parseApiResponse(JSONObject jsonObj, String templateId,
                                              String version, String templateUpdate, String itemId)
            throws JSONException {
        // Missing keys fall back to the given defaults: empty strings for id, label and parent,
        // and 0 for value and depth.
        String choiceId = jsonObj.optString("id", "");
        String choiceLabel = jsonObj.optString("label", "");
        int choiceValue = jsonObj.optInt("value", 0);
        String choiceParent = jsonObj.optString("parent", "");
        int choiceDepth = jsonObj.optInt("depth", 0);
        // With null as its fallback, optString returns null when the imageId key is absent.
        String choiceImageId = jsonObj.optString("imageId", null);
        // An image id of "0" is treated as no image, so it is stored as null and is left out by
        // the IS NOT NULL filter in getTreeChoiceImages.
        if (choiceImageId != null && choiceImageId.equals("0")) {
            choiceImageId = null;
        }

        // The template's update time is passed as the choice update, so every choice parsed from
        // one response gets the same value.
        return new TreeChoice(choiceId, choiceLabel, choiceImageId, templateUpdate,
                choiceValue, choiceParent, choiceDepth, templateId, version, itemId);
    }

    /**
     * ContentValuesを取得する
     *
     * @return ContentValues
     */
    @Override
    public ContentValues getContentValues() {
        // The superclass supplies the common choice columns; only the three tree columns are added
        // here.
        ContentValues values = super.getContentValues();
        values.put(Column.KEY_CHOICE_VALUE.getName(), mChoiceValue);
        values.put(Column.KEY_CHOICE_PARENT.getName(), mChoiceParent);
        values.put(Column.KEY_CHOICE_DEPTH.getName(), mChoiceDepth);
        return values;
    }

    /**
     * Cursorから生成
     *
     * @param cursor カーソル
     * @return TreeChoice
     */
    public static TreeChoice retrieve(Cursor cursor) {
        // The column names come from this class's Column enum, whose shared constants copy their
        // names from Choice.Column.
        return new TreeChoice(
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_ID.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_LABEL.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_IMAGE_ID.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_IMAGE_UPDATE.getName())),
                cursor.getInt(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_VALUE.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_PARENT.getName())),
                cursor.getInt(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_DEPTH.getName())),
                /** 以下、固有情報 */
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_ID.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_VERSION.getName())),
                cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_ITEM_ID.getName()))
        );
    }

    /**
     * SQL文字列を取得する
     *
     * @param selected 選択された選択肢IDの並び
     * @return SQL文字列
     */
    public static String sqlSelectedLabels(CharSequence selected) {
        // selected is inserted verbatim between the parentheses, so it must already be a
        // comma-separated list of quoted ids. For example, 'a','b' gives WHERE choiceId IN
        // ('a','b'), with the labels sorted by choice value ascending.
        return String.format(SQL, selected);
    }

    /**
     * choiceIdより該当するレコードのIDを取得する
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param choiceId       選択肢ID
     * @return ID
     */
    public static long getRowId(SQLiteDatabase sqLiteDatabase, String choiceId) {
        // Looks the row up by its choice id. getRowIdAndClose returns the row id and also closes
        // the cursor.
        Cursor cursor = Table.TREE_CHOICES.fetch(sqLiteDatabase, Column.KEY_CHOICE_ID, choiceId);
        return Table.getRowIdAndClose(cursor);
    }

    /**
     * 選択肢IDを取得する
     *
     * @param cursor カーソル
     * @return 選択肢ID
     */
    public static String getChoiceId(Cursor cursor) {
        // This and the next helpers read the cursor's current row, so the caller must already have
        // moved it onto a row.
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_ID.getName()));
    }

    /**
     * 選択肢ラベルを取得する
     *
     * @param cursor カーソル
     * @return 選択肢ラベル
     */
    public static String getChoiceLabel(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_LABEL.getName()));
    }

    /**
     * 選択肢用写真IDを取得する
     *
     * @param cursor カーソル
     * @return 選択肢用写真ID
     */
    public static String getChoiceImageId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_IMAGE_ID.getName()));
    }

    /**
     * 選択肢用写真更新日時を取得する
     *
     * @param cursor カーソル
     * @return 日時
     */
    public static String getChoiceImageUpdate(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_IMAGE_UPDATE.getName()));
    }

    /**
     * DepthをDBから取得する
     *
     * @param cursor DBから取得したカーソル
     * @return 選択肢のDepth
     */
    public static int getDepth(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_DEPTH.getName()));
    }

    /**
     * 報告項目の選択肢を取得する
     *
     * @param templateId テンプレートID
     * @return Cursor
     */
    public static Cursor fetchTreeChoices(SQLiteDatabase sqLiteDatabase, String templateId,
                                          String version, String itemId) {
        // 値中のシングルクォートはエスケープする
        String sql = String.format(SELECTION, String.valueOf(templateId).replace("'", "''"),
                String.valueOf(version).replace("'", "''"), String.valueOf(itemId).replace("'", "''"));
        // Quotes in the three filter values are doubled. The cursor comes back sorted by choice
        // value ascending and must be closed by the caller.
        return Table.TREE_CHOICES.fetch(sqLiteDatabase, sql, ORDER);
    }

    /**
     * テンプレートの選択肢を取得する
     */
    public static Cursor getTreeChoices(SQLiteDatabase sqLiteDatabase, String templateId,
                                        String version) {
        // 値中のシングルクォートはエスケープする
        String sql = String.format(SELECTION_TEMPLATE, String.valueOf(templateId).replace("'", "''"),
                String.valueOf(version).replace("'", "''"));
        // This is the same as fetchTreeChoices without the item id condition, so it returns the
        // choices of every item in the template version.
        return Table.TREE_CHOICES.fetch(sqLiteDatabase, sql, ORDER);
    }

    /**
     * ツリー選択肢の画像IDリストを取得する
     */
    public static List<String> getTreeChoiceImages(SQLiteDatabase sqLiteDatabase) {
        // Only the image id column is requested, and only from rows where it is not null.
        List<String> values = new ArrayList<>();
        String[] columns = new String[]{
                Column.KEY_CHOICE_IMAGE_ID.getName()};
        String selection = TreeChoice.Column.KEY_CHOICE_IMAGE_ID.getName() + " IS NOT NULL";
        Cursor cursor = Table.TREE_CHOICES.fetch(sqLiteDatabase, columns, selection, null);
        // Every row returned is added in cursor order, and the cursor is closed after the last
        // one.
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(columns[0])));
        }
        cursor.close();
        return values;
    }

    /**
     * 選択肢の順序を取得する
     *
     * @return 順序
     */
    public int getChoiceValue() {
        return mChoiceValue;
    }

    /**
     * 選択肢の親を取得する
     *
     * @return Parent
     */
    public String getChoiceParent() {
        return mChoiceParent;
    }

    /**
     * 選択肢の深さを取得する
     *
     * @return Depth
     */
    public int getChoiceDepth() {
        return mChoiceDepth;
    }

    /**
     * TreeChoicesテーブルのカラム
     */
    public enum Column implements IColumn {
        /**
         * The shared columns copy their name, type and nullability from Choice.Column, so they
         * match the base choice columns.
         */
        KEY_CHOICE_ID(Choice.Column.KEY_CHOICE_ID),
        KEY_CHOICE_LABEL(Choice.Column.KEY_CHOICE_LABEL),
        KEY_CHOICE_IMAGE_ID(Choice.Column.KEY_CHOICE_IMAGE_ID),
        KEY_CHOICE_IMAGE_UPDATE(Choice.Column.KEY_CHOICE_IMAGE_UPDATE),
        /**
         * The three tree-only columns use the two-argument constructor and are therefore never
         * nullable.
         */
        KEY_CHOICE_VALUE("choiceValue", "integer"),
        KEY_CHOICE_PARENT("choiceParent", "text"),
        KEY_CHOICE_DEPTH("choiceDepth", "integer"),
        /**
         * 以下、固有情報
         */
        KEY_TEMPLATE_ID(Choice.Column.KEY_TEMPLATE_ID),
        KEY_TEMPLATE_VERSION(Choice.Column.KEY_TEMPLATE_VERSION),
        KEY_ITEM_ID(Choice.Column.KEY_ITEM_ID);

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
         * @param name カラムの名前
         * @param type カラムのタイプ
         */
        Column(String name, String type) {
            mName = name;
            mType = type;
            // The two-argument form always marks the column as not nullable.
            mNillable = false;
        }

        /**
         * コンストラクタ
         *
         * @param column Choice.Column
         */
        Column(Choice.Column column) {
            // The values are read from the Choice.Column constant once, when this enum is
            // initialised.
            mName = column.getName();
            mType = column.getType();
            mNillable = column.nillable();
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
