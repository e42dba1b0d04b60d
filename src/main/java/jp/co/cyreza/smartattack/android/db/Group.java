/*
 * Holds one user group (id, name, timestamp) and moves it between three forms: an XML group list
 * read with a pull parser, a JSON API response, and the groups table. parseList builds groups as
 * the XML streams past, while parseApiResponse keeps only entries flagged active and hasNext
 * checks the response links for a next page. Stored groups are read through retrieveAndClose,
 * which closes its cursor, and update either inserts or updates depending on whether the group id
 * already exists. Equality and hashing depend on the group id alone.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.SAUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Group implements Row {

    public static final String TABLE_NAME = "groups";
    /**
     * Table-qualified row id column, groups._id, usable where another table's _id would make a
     * bare name ambiguous.
     */
    public static final String ROW_ID = TABLE_NAME + "._id";

    public static enum Column implements IColumn {
//      @formatter:off
        KEY_GROUP_ID  ("groupId", "text"),
        KEY_GROUP_NAME("groupName", "text"),
        KEY_TIMESTAMP("timestamp", "integer");
//      @formatter:on
        private final String mName;
        private final String mType;
        /**
         * Name prefixed with the table, such as groups.groupId, built once in the constructor.
         */
        private final String mFullName;

        private Column(String name, String type) {
            mName = name;
            mType = type;
            mFullName = TABLE_NAME + "." + mName;
        }

        public String getFullName() {
            return mFullName;
        }

        public String getName() {
            return mName;
        }

        public String getType() {
            return mType;
        }

        /**
         * No group column accepts null.
         */
        public boolean nillable() {
            return false;
        }
    }

    /**
     * Resets the three values at each <group> start so a group missing a child tag gets an empty
     * string, not the previous group's value. It collects the groupId, groupName and update texts
     * and adds a Group at each </group>. Parsing returns early at </groupListResponse>, and any
     * parser or date error is rethrown wrapped in a RuntimeException.
     */
    public static List<Group> parseList(XmlPullParser parser) {
        ArrayList<Group> list = new ArrayList<Group>();
        try {
            String groupId = "";
            String groupName = "";
            String timestamp = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
                    .next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equals("group")) {
                        groupId = "";
                        groupName = "";
                        timestamp = "";
                    }
                    else if (tagName.equals("groupId")) {
                        groupId = parser.nextText();
                    }
                    else if (tagName.equals("groupName")) {
                        groupName = parser.nextText();
                    }
                    else if (tagName.equals("update")) {
                        timestamp = parser.nextText();
                    }
                }
                else if (event == XmlPullParser.END_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equals("group")) {
                        Group group = new Group(groupId, groupName, SAUtils.parseDate(timestamp));
                        list.add(group);
                    }
                    else if (tagName.equals("groupListResponse")) {
                        return list;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    public static boolean hasNext(JSONObject jsonGroups) throws JSONException {
        JSONObject jsonLinkContainer = jsonGroups.optJSONObject("groups");

        if (jsonLinkContainer != null) {
            Object jsonLink = jsonLinkContainer.opt("link");
            if (jsonLink != null) {
                if (jsonLink instanceof JSONArray) {
                    // JSONArrayの場合、relプロパティにnextを持つ要素が存在するか調べる
                    JSONArray links = (JSONArray) jsonLink;
                    for (int i = 0; i < links.length(); ++i) {
                        String rel = links.getJSONObject(i).getString("@rel");

                        if (rel.equals("next")) {
                            return true;
                        }
                    }
                }
                else if (jsonLink instanceof JSONObject) {
                    // JSONObjectの場合、プロパティのrelプロパティがnextか調べる
                    JSONObject link = (JSONObject) jsonLink;
                    String rel = link.getString("@rel");

                    if (rel.equals("next")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * groups.group is an array when there are several groups and a single object when there is
     * one, so both shapes are handled; a missing container or group entry yields an empty list.
     */
    public static List<Group> parseApiResponse(JSONObject jsonGroup) throws JSONException {
        List<Group> list = new ArrayList<Group>();
        JSONObject jsonGroupContainer = jsonGroup.optJSONObject("groups");
        if (jsonGroupContainer == null) {
            return list;
        }

        Object jsonGroups = jsonGroupContainer.opt("group");
        if (jsonGroups != null) {
            if (jsonGroups instanceof JSONArray) {
                // グループが複数個ある場合
                JSONArray groupArray = (JSONArray) jsonGroups;
                for (int i = 0; i < groupArray.length(); i++) {
                    parseJSONObject(list, groupArray.getJSONObject(i));
                }
            }
            else if (jsonGroups instanceof JSONObject) {
                // グループがひとつの場合
                parseJSONObject(list, (JSONObject) jsonGroups);
            }
        }
        return list;
    }

    private static void parseJSONObject(List<Group> list, JSONObject jsonGroup)
            throws JSONException {
        // Missing fields fall back to empty strings, and a missing active flag counts as false, so
        // such an entry is dropped.
        String id = jsonGroup.optString("id", "");
        boolean active = jsonGroup.optBoolean("active", false);
        String name = jsonGroup.optString("name", "");
        String timestamp = jsonGroup.optString("updated", "");

        if (active == true) {
            list.add(new Group(String.valueOf(id), name, SAUtils.parseToMillis(timestamp)));
        }
    }

    private final String mGroupId;
    private final String mGroupName;
    private final long mTimestamp;

    public Group(String groupId, String groupName, long timestamp) {
        mGroupId = groupId;
        mGroupName = groupName;
        mTimestamp = timestamp;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Column.KEY_GROUP_ID.getName(), mGroupId);
        values.put(Column.KEY_GROUP_NAME.getName(), mGroupName);
        values.put(Column.KEY_TIMESTAMP.getName(), mTimestamp);
        return values;
    }

    public static Group retrieve(Cursor cursor) {
        return new Group(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_ID
                .getName())), cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_NAME
                .getName())), cursor.getLong(cursor
                .getColumnIndexOrThrow(Column.KEY_TIMESTAMP.getName())));
    }

    public static Group fetch(SQLiteDatabase db, String groupId) {
        return retrieveAndClose(Table.GROUPS.fetch(db, Column.KEY_GROUP_ID, groupId));
    }

    public static Group fetch(SQLiteDatabase db, long rowId) {
        return retrieveAndClose(Table.GROUPS.fetch(db, rowId));
    }

    /**
     * Uses the first row only, closes the cursor, and returns null when there is no cursor or no
     * row.
     */
    private static Group retrieveAndClose(Cursor cursor) {
        Group group = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                group = retrieve(cursor);
            }
            cursor.close();
        }
        return group;
    }

    /**
     * Upsert keyed on group id: looks the id up first, then inserts when absent and otherwise
     * updates the row with that id.
     */
    public void update(SQLiteDatabase db) {
        if (fetch(db, getGroupId()) == null) {
            Table.GROUPS.insert(db, this);
        }
        else {
            Table.GROUPS.update(db, this, Column.KEY_GROUP_ID, getGroupId());
        }
    }

    public boolean delete(SQLiteDatabase db) {
        // Deletes by group id rather than row id.
        return Table.GROUPS.delete(db, Column.KEY_GROUP_ID, getGroupId());
    }

    public static String getGroupId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_ID.getName()));
    }

    public static String getGroupName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_NAME.getName()));
    }

    /**
     * Reads the same groupId column as getGroupId(Cursor).
     */
    public static String getGroupIdByCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_ID.getName()));
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public String toString() {
        // Returns the group name, so string conversion shows the name rather than the id.
        return mGroupName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mGroupId == null) ? 0 : mGroupId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Group))
            return false;
        Group other = (Group) obj;
        if (mGroupId == null) {
            if (other.mGroupId != null)
                return false;
        }
        else if (!mGroupId.equals(other.mGroupId))
            return false;
        return true;
    }
}
