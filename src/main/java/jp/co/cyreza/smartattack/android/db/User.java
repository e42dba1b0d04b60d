/*
 * Models a user row (id, name, timestamp in milliseconds) and builds it from an XML record, from
 * API XML or JSON responses, or from a database cursor. Parsed users are written through update,
 * which inserts or updates by user id in Table.USERS, and are read back with fetch or retrieve.
 * Equality and hashing use only the user id, so two users with the same id but different names
 * compare equal.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.SAUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class User implements Row {
	
	public static final String TABLE_NAME = "users";
	public static final String ROW_ID = "users._id";
	
	/**
	 * Columns of the users table; getFullName gives the table-qualified form, for example
	 * users.userId.
	 */
	public static enum Column implements IColumn {
		KEY_USER_ID (TABLE_NAME, "userId", "text"),
		KEY_USER_NAME (TABLE_NAME, "userName", "text"),
		KEY_TIMESTAMP (TABLE_NAME, "timestamp", "integer");

		private final String mFullName;
		private final String mName;
		private final String mType;
		
		private Column(String tableName, String name, String type) {
			mName = name;
			mFullName = tableName + "." + name;
			mType = type;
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

		public String getFullName() {
			return mFullName;
		}
	}
	
	/**
	 * Walks from the parser's current event and returns at the first closing user tag with the
	 * userId, userName and update values seen so far; a missing tag leaves an empty string or a
	 * zero timestamp. Returns null if the document ends before that tag.
	 */
	public static User parse(XmlPullParser xpp) throws XmlPullParserException, IOException {

		// Current event type
		int eventType = xpp.getEventType();
		
		String userId = "";
		String userName = "";
		long timestamp = 0;
		
		// End Of Document
		while (eventType != xpp.END_DOCUMENT) {
			// Start tag
			if(eventType == xpp.START_TAG) {
				if (xpp.getName().equals("userId")) {
					userId = xpp.nextText();
				}
				else if (xpp.getName().equals("userName")) {
					userName = xpp.nextText();
				}
				else if (xpp.getName().equals("update")) {
					timestamp = SAUtils.parseDate(xpp.nextText());
				}
			}
			// End tag
			else if(eventType == xpp.END_TAG) {
				if (xpp.getName().equals("user")) {
					return new User(userId, userName, timestamp);
				}
			}
			
			eventType = xpp.next();
		}
	
		return null;
	}

	/**
	 * Like parse but reads id, name and updated tags, the last as an RFC 3339 string converted
	 * with Time.parse3339 and toMillis with ignoreDst true. A closing user tag with no updated
	 * text seen so far is skipped, so scanning continues and the values read carry into the next
	 * user.
	 */
	public static User parseApiResponse(XmlPullParser xpp) throws XmlPullParserException, IOException {

		// Current event type
		int eventType = xpp.getEventType();
		
		String userId = "";
		String userName = "";
		String timestamp = "";
		
		// End Of Document
		while (eventType != xpp.END_DOCUMENT) {
			// Start tag
			if(eventType == xpp.START_TAG) {
				if (xpp.getName().equals("id")) {
					userId = xpp.nextText();
				}
				else if (xpp.getName().equals("name")) {
					userName = xpp.nextText();
				}
				else if (xpp.getName().equals("updated")) {
					timestamp = xpp.nextText();
				}
			}
			// End tag
			else if(eventType == xpp.END_TAG) {
				if (xpp.getName().equals("user") && timestamp.length() > 0) {
					Time t = new Time();
					t.parse3339(timestamp);
					return new User(userId, userName, t.toMillis(true));
				}
			}
			
			eventType = xpp.next();
		}
	
		return null;
	}
	
	/**
	 * JSON データで次へのリンクがあるか調べる
	 * @param data
	 * @return
	 * @throws JSONException
	 */
	public static boolean hasNext(JSONObject data) throws JSONException {
		JSONObject json = data.optJSONObject("users");
		if (json == null) {
			return false;
		}
		
		Object obj = json.opt("link");
		if (obj == null) {
			return false;
		}
		
		// The link entry may be a single object or an array of them; either way a next link is
		// found when any @rel equals next. An entry without @rel throws JSONException.
		if (obj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray)obj;
			for (int i = 0; i < jsonArray.length(); i++) {
				if (jsonArray.getJSONObject(i).getString("@rel").equals("next")) {
					return true;
				}
			}
		} else if (obj instanceof JSONObject) {
			if (((JSONObject)obj).getString("@rel").equals("next")) {
				return true;
			}
		}
		
		return false;
	}

	public static List<User> parseApiResponse(JSONObject data) throws JSONException {
		List<User> ret = new ArrayList<User>();
		JSONObject json = data.optJSONObject("users");
		if (json == null) {
			return ret;
		}
		Object obj = json.opt("user");
		if (obj == null) {
			return ret;
		}
		
		// A single user arrives as an object rather than a one-element array, so both shapes are
		// handled; users that parseJSONObject rejects are left out, so the list may be shorter
		// than the input or empty.
		if (obj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray)obj;
			for (int i = 0; i < jsonArray.length(); i++) {
				User u = parseJSONObject(jsonArray.getJSONObject(i));
				if (u != null) {
					ret.add(u);
				}
			}
		} else if (obj instanceof JSONObject) {
			User u = parseJSONObject((JSONObject)obj);
			if (u != null) {
				ret.add(u);
			}
		}
		
		return ret;
	}
	
	public static User parseJSONObject(JSONObject jsonObject) throws JSONException {
		String id = jsonObject.optString("id", "");
		boolean active = jsonObject.optBoolean("active", false);
		String name = jsonObject.optString("name", "");
		String updated = jsonObject.optString("updated", "");
		// Only active users are kept; a missing active flag counts as false, so such entries give
		// null. A missing id, name or updated falls back to an empty string.
		if (active) {
			return new User(id, name, SAUtils.parseToMillis(updated));
		} else {
			return null;
		}
	}
	
	private final String mUserId;
	private final String mUserName;
	private final long mTimestamp;
	
	public User(String userId, String userName, long timestamp) {
		mUserId = userId;
		mUserName = userName;
		mTimestamp = timestamp;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_USER_ID.getName(), mUserId);
		values.put(Column.KEY_USER_NAME.getName(), mUserName);
		values.put(Column.KEY_TIMESTAMP.getName(), mTimestamp);
		return values;
	}
	
	public static User retrieve(Cursor cursor) {
		String userId = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_USER_ID.getName()));
		String userName = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_USER_NAME.getName()));
		long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Column.KEY_TIMESTAMP.getName()));
		User obj = new User(userId, userName, timestamp);
		return obj;
	}
	
	/**
	 * Returns the first row for the id, or null when there is none or the cursor is null.
	 */
	public static User fetch(String userId, SQLiteDatabase db) {
		User obj = null;
		Cursor c = Table.USERS.fetch(db, Column.KEY_USER_ID, userId);
		if (c != null) {
			if (c.moveToNext()) {
				obj = User.retrieve(c);
			}
			c.close();
		}
		return obj;
	}
	
	public static boolean exist(SQLiteDatabase db, String userId) {
		Cursor c = Table.USERS.fetch(db, Column.KEY_USER_ID, userId);
		int count = c.getCount();
		c.close();
		return (count > 0) ? true : false;
	}

	public boolean delete(SQLiteDatabase db) {
		return Table.USERS.delete(db, Column.KEY_USER_ID, getUserId());
	}
	
	/**
	 * Looks up the stored row by this user's id first, so repeated calls keep one row per id: the
	 * first inserts, later ones overwrite name and timestamp.
	 */
	public void update(SQLiteDatabase db) {
		User user = User.fetch(mUserId, db);
		if (user == null) {
			Table.USERS.insert(db, this);
		} else {
			Table.USERS.update(db, this, Column.KEY_USER_ID, getUserId());
		}

	}
	
	public String getUserId() {
		return mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
	
	@Override
	public String toString() {
		return mUserName;
	}

	/**
	 * Hashes only the user id, matching equals; a null id hashes to 31, from 31 * 1 + 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mUserId == null) ? 0 : mUserId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof User))
			return false;
		User other = (User) obj;
		if (mUserId == null) {
			if (other.mUserId != null)
				return false;
		} else if (!mUserId.equals(other.mUserId))
			return false;
		return true;
	}
}
