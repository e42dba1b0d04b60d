/*
 * Maps one answer choice of a template item between three forms: an XML fragment (parse), a JSON
 * API object (parseApiResponse) and a row of the "choices" table (getContentValues for writes,
 * retrieve for reads). Rows are keyed by template id, template version and item id. The query
 * helpers build quoted SQL conditions from these keys after passing each through escape. Reads are
 * ordered by the numeric value of choiceId, and equality uses the key fields plus choiceId but
 * ignores the label and image fields.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Choice implements Row {

    public static final String TABLE_NAME = "choices";
    
    private static final String SELECTION = "templateId='%s' AND templateVersion='%s' AND itemId='%s'";
    private static final String SELECTION_TEMPLATE = "templateId='%s' AND templateVersion='%s'";
    /**
     * Casting to REAL sorts ids by number, so "2" comes before "10", where text order would put
     * "10" first; in SQLite a non-numeric id casts to 0 and sorts at the front.
     */
    private static final String ORDER = "CAST( " + Column.KEY_CHOICE_ID.getName() + " AS REAL) ASC ";
    
    /**
     * Walks events from the parser's current position and keeps the last text seen for each known
     * tag, passing over tags it does not know. It builds the Choice at the closing "choice" tag,
     * and returns null if the document ends first.
     */
    public static Choice parse(XmlPullParser parser, String templateId, String templateVersion, String itemId, DbAdapterPicture pictures)
            throws XmlPullParserException, IOException {

        int token = parser.getEventType();
        String id = "";
        String label = "";
        String imageId = null;
        String imageUpdate = null;

        while (token != XmlPullParser.END_DOCUMENT) {
            if (token == XmlPullParser.START_TAG) {
                final String tagName = parser.getName();
                // nextText leaves the parser on this element's END_TAG, so the following next()
                // moves past it rather than reading the text again.
                if (tagName.equals(Column.KEY_CHOICE_ID.getName())) { // choiceId
                    id = parser.nextText();
                } else if (tagName.equals(Column.KEY_CHOICE_LABEL.getName())) { // choiceLabel
                    label = parser.nextText();
                } else if (tagName.equals("id")) {
                    imageId = parser.nextText();
                } else if (tagName.equals("update")) {
                    imageUpdate = parser.nextText();
                }
            } else if (token == XmlPullParser.END_TAG) {
                if (parser.getName().equals("choice")) {
                    return new Choice(id, label, imageId, imageUpdate, templateId, templateVersion, itemId);
                }
            }
            token = parser.next();
        }
        
        return null;
    }

    /**
     * A missing "id" or "label" becomes the empty string. The image id is always null, so such a
     * choice never has an image, and updateTime fills the image-update column.
     */
    public static Choice parseApiResponse(JSONObject jObj, String templateId, String templateVersion, String updateTime, String itemId) throws JSONException {
        String id = jObj.optString("id", "");
        String label = jObj.optString("label", "");
        return new Choice(id, label, null, updateTime, templateId, templateVersion, itemId);
    }
                       
    private final String mChoiceId;
    private final String mChoiceLabel;
    private final String mTemplateId;
    private final String mTemplateVersion;
    private final String mItemId;
    private final String mChoiceImageId;
    private final String mChoiceImageUpdate;
    
    public Choice(String choiceId, String choiceLabel, String imageId, String updateTime, String templateId, String templateVersion,
            String itemId) {
        mChoiceId = choiceId;
        mChoiceLabel = choiceLabel;
        mTemplateId = templateId;
        mTemplateVersion = templateVersion;
        mItemId = itemId;
        mChoiceImageId = imageId;
        mChoiceImageUpdate = updateTime;
    }

    /**
     * Both image columns may be null here; the Column enum marks them as the only nillable ones.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put(Column.KEY_CHOICE_ID.getName(), mChoiceId);
        initialValues.put(Column.KEY_CHOICE_LABEL.getName(), mChoiceLabel);
        initialValues.put(Column.KEY_CHOICE_IMAGE_ID.getName(), mChoiceImageId);
        initialValues.put(Column.KEY_CHOICE_IMAGE_UPDATE.getName(), mChoiceImageUpdate);
        initialValues.put(Column.KEY_TEMPLATE_ID.getName(), mTemplateId);
        initialValues.put(Column.KEY_TEMPLATE_VERSION.getName(), mTemplateVersion);
        initialValues.put(Column.KEY_ITEM_ID.getName(), mItemId);
        return initialValues;
    }
    
    /**
     * Reads the current row only; getColumnIndexOrThrow throws IllegalArgumentException if the
     * cursor lacks any of the seven columns.
     */
    private static Choice retrieve(Cursor cursor) {
        return new Choice(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_ID.getName())),
                          cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_LABEL.getName())),
                          cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_IMAGE_ID.getName())),
                          cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_IMAGE_UPDATE.getName())),
                          cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_ID.getName())),
                          cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_VERSION.getName())),
                          cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_ITEM_ID.getName()))
                );
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escape(String value) {
        return (value == null) ? null : value.replace("'", "''");
    }

    /**
     * Matches on all four key columns, and Table.getRowIdAndClose both reads the id and closes the
     * cursor. A null argument escapes to null and is concatenated as the text null, giving a
     * condition such as templateId='null'.
     */
    public static long getRowId(final SQLiteDatabase db, String templateId, String templateVersion, String itemId, String choiceId) {
        Cursor cursor = Table.CHOICES.fetch(db, Column.KEY_TEMPLATE_ID.getName() + "='" + escape(templateId) + "'"
                                                + " AND " + Column.KEY_TEMPLATE_VERSION.getName() + "='" + escape(templateVersion) + "'"
                                                + " AND " + Column.KEY_ITEM_ID.getName() + "='" + escape(itemId) + "'"
                                                + " AND " + Column.KEY_CHOICE_ID.getName() + "='" + escape(choiceId) + "'");
        return Table.getRowIdAndClose(cursor);
    }
    
    /**
     * Returns the choices of one item in numeric choiceId order. When the fetch gives no cursor or
     * no rows, it returns the shared immutable Collections.emptyList(), so callers must not add to
     * the result; otherwise it returns an ArrayList sized to the row count.
     */
    public static List<Choice> getChoices(SQLiteDatabase db, String templateId, String templateVersion, String itemId) {
        
        Cursor cursor = Table.CHOICES.fetch(db,
                String.format(SELECTION, escape(templateId), escape(templateVersion), escape(itemId)), ORDER);
        
        List<Choice> choices = Collections.emptyList();
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                choices = new ArrayList<>(count);
                while (cursor.moveToNext()) {
                    choices.add(Choice.retrieve(cursor));
                }
            }
            // The cursor is closed here whether or not it had rows, so the caller never holds it.
            cursor.close();
        }
        return choices;
    }
    
    /**
     * Returns every choice of the template across all items, ordered by choiceId only. The caller
     * owns this cursor and must close it; getChoiceImageId and getChoiceImageUpdate read its
     * current row.
     */
    public static Cursor getChoices(SQLiteDatabase db, String templateId, String templateVersion) {
        return Table.CHOICES.fetch(db, String.format(SELECTION_TEMPLATE, escape(templateId), escape(templateVersion)), ORDER);
    }
    
    public static String getChoiceImageId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_IMAGE_ID.getName()));
    }
    
    public static String getChoiceImageUpdate(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_CHOICE_IMAGE_UPDATE.getName()));
    }
    
    public String getChoiceId() {
        return mChoiceId;
    }

    public String getChoiceLabel() {
        return mChoiceLabel;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public String getTemplateVersion() {
        return mTemplateVersion;
    }

    public String getItemId() {
        return mItemId;
    }
    
    public String getChoiceImageId() {
        return mChoiceImageId;
    }
    
    public boolean hasChoiceImage() {
        return mChoiceImageId != null;
    }
    
    public String getChoiceImageUpdate() {
        return mChoiceImageUpdate;
    }
    
    /**
     * Combines the same four fields that equals compares, so equal choices hash alike; a null
     * field contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mChoiceId == null) ? 0 : mChoiceId.hashCode());
        result = prime * result + ((mItemId == null) ? 0 : mItemId.hashCode());
        result = prime * result + ((mTemplateId == null) ? 0 : mTemplateId.hashCode());
        result = prime * result + ((mTemplateVersion == null) ? 0 : mTemplateVersion.hashCode());
        return result;
    }

    /**
     * Two choices are equal when choiceId, itemId, templateId and templateVersion all match, with
     * null matching null. The label and image fields are ignored, so a relabelled choice still
     * equals its old copy.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Choice))
            return false;
        Choice other = (Choice) obj;
        if (mChoiceId == null) {
            if (other.mChoiceId != null)
                return false;
        } else if (!mChoiceId.equals(other.mChoiceId))
            return false;
        if (mItemId == null) {
            if (other.mItemId != null)
                return false;
        } else if (!mItemId.equals(other.mItemId))
            return false;
        if (mTemplateId == null) {
            if (other.mTemplateId != null)
                return false;
        } else if (!mTemplateId.equals(other.mTemplateId))
            return false;
        if (mTemplateVersion == null) {
            if (other.mTemplateVersion != null)
                return false;
        } else if (!mTemplateVersion.equals(other.mTemplateVersion))
            return false;
        return true;
    }

    /**
     * Each constant gives the column name, its SQL type and whether it may hold null; only the two
     * image columns allow null.
     */
    public enum Column implements IColumn {
        
        KEY_CHOICE_ID("choiceId", "text", false),
        KEY_CHOICE_LABEL("choiceLabel", "text", false),
        KEY_CHOICE_IMAGE_ID("choiceImageId", "text", true),
        KEY_CHOICE_IMAGE_UPDATE("choiceImageUpdate", "text", true),
        KEY_TEMPLATE_ID("templateId","text", false),
        KEY_TEMPLATE_VERSION("templateVersion","text", false),
        KEY_ITEM_ID("itemId", "text", false);
        
        private final String mName;
        private final String mType;
        private final boolean mNillable;
        
        private Column(String name, String type, boolean nillable) {
            mName = name;
            mType = type;
            mNillable = nillable;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public boolean nillable() {
            return mNillable;
        }
    }
}
