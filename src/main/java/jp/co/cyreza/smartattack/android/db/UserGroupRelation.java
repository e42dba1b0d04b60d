/*
 * Models a link between a group id and a user id and builds lists of them from an XML response, a
 * JSON response or a database cursor. getContentValues maps each relation to its two text columns.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UserGroupRelation implements Row {
	
	public static final String TABLE_NAME = "userGroupRelation";

	/**
	 * Columns of the userGroupRelation table; getFullName adds the table prefix, for example
	 * userGroupRelation.groupId.
	 */
	public static enum Column implements IColumn {
		KEY_GROUP_ID (TABLE_NAME, "groupId", "text"),
		KEY_USER_ID (TABLE_NAME, "userId", "text");
		
		private final String mName;
		private final String mType;
		private final String mFullName;
		
		private Column(String tableName, String name, String type) {
			mName = name;
			mFullName = tableName + "." + name;
			mType = type;
		}
		
		public String getFullName() {
			return mFullName;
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
			return false;
		}
	}
	
	/**
	 * Collects one relation per closing userGroupRelation tag, using the groupId and userId read
	 * since its opening tag; the opening tag clears both so a missing child gives an empty string
	 * instead of the previous record's value. Parsing stops at the closing
	 * userGroupRelationResponse tag or the end of the document.
	 */
	public static List<UserGroupRelation> parse(final XmlPullParser xpp) {
		final List<UserGroupRelation> userGroups = new ArrayList<UserGroupRelation>();

		try {
			// Current event type
			int eventType = xpp.getEventType();
			
			String groupId = "";
			String userId = "";
			
			// End Of Document
			while (eventType != xpp.END_DOCUMENT) {
				// Start tag
				if(eventType == xpp.START_TAG) {
					final String tag = xpp.getName();
					if (tag.equals("userGroupRelation")) {
						groupId = "";
						userId = "";
					}
					else if (tag.equals("groupId")) {
						groupId = xpp.nextText();
					}
					else if (tag.equals("userId")) {
						userId = xpp.nextText();
					}
				}
				// End tag
				else if(eventType == xpp.END_TAG) {
					final String tag = xpp.getName();
					if (tag.equals("userGroupRelation")) {
						final UserGroupRelation ugRelation = new UserGroupRelation(groupId, userId);
						userGroups.add(ugRelation);
					}
					else if (tag.equals("userGroupRelationResponse")) {
						break;
					}
				}
				
				eventType = xpp.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	
		return userGroups;
	}

	public static List<UserGroupRelation> parseApiResponse(JSONObject data) throws JSONException {
		final List<UserGroupRelation> ugRelations = new ArrayList<UserGroupRelation>();
		JSONObject json = data.optJSONObject("userRelations");
		if (json == null) {
			return ugRelations;
		}
		Object obj = json.opt("userRelation");
		if (obj == null) {
			return ugRelations;
		}
		
		// The userRelation entry may be one object or an array; both give a list, which is empty
		// when userRelations or userRelation is absent.
		if (obj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray)obj;
			for (int i = 0; i < jsonArray.length(); i++) {
				ugRelations.add(parseJSONObject(jsonArray.getJSONObject(i)));
			}
		} else if (obj instanceof JSONObject) {
			ugRelations.add(parseJSONObject((JSONObject)obj));
		}
		
		return ugRelations;
	}
	
	/**
	 * Unlike User.parseJSONObject, a missing groupId or userId throws JSONException, which
	 * propagates out of the whole parseApiResponse call.
	 */
	private static UserGroupRelation parseJSONObject(JSONObject jsonObject) throws JSONException {
		String groupId = jsonObject.getString("groupId");
		String userId = jsonObject.getString("userId");
		return new UserGroupRelation(groupId, userId);
	}
	
	private final String mGroupId;
	private final String mUserId;
	
	public UserGroupRelation(String groupId, String userId) {
		mGroupId = groupId;
		mUserId = userId;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_GROUP_ID.getName(), mGroupId);
		values.put(Column.KEY_USER_ID.getName(), mUserId);
		return values;
	}
	
	/**
	 * Reads the two columns by name from the cursor's current row; a missing column throws
	 * IllegalArgumentException from getColumnIndexOrThrow.
	 */
	public static UserGroupRelation retrieve(Cursor cursor) {
		String groupId = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_ID.getName()));
		String userId = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_USER_ID.getName()));
		UserGroupRelation obj = new UserGroupRelation(groupId, userId);
		return obj;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public String getUserId() {
		return mUserId;
	}
}
