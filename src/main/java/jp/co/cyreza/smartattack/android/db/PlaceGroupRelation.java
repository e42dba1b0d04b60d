/*
 * Links a group id to a place id and moves these links between server XML, server JSON and
 * database rows. parse builds one relation per placeGroupRelation element, and parseApiResponse
 * does the same from JSON. getContentValues and retrieve map the two Column entries to and from a
 * row.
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

/**
 * Group IDとPlace IDのリレーション
 *
 */
public class PlaceGroupRelation implements Row {

	public static final String TABLE_NAME = "PlaceGroupRelation";
	
	/**
	 * A relation is added at each placeGroupRelation end tag. The loop stops at the
	 * placeGroupRelationResponse end tag or the end of the document. Any exception is rethrown as
	 * a RuntimeException. With no elements the list is empty.
	 */
	public static List<PlaceGroupRelation> parse(final XmlPullParser parser) {
		final List<PlaceGroupRelation> relations = new ArrayList<PlaceGroupRelation>();
		
		//パースに必要な一時変数を準備
		String groupId = "", placeId = "";
		
		//XMLパース開始
		try {
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (XmlPullParser.START_TAG == eventType) {
					
					final String tag = parser.getName();
					
					if (tag.equals("placeGroupRelation")) {
						// Resetting at each element's start keeps an id missing from one element
						// from inheriting the previous element's value; it becomes "" instead.
						groupId = "";
						placeId = "";
					} else if (tag.equals("groupId")) {
						groupId = parser.nextText();
					} else if (tag.equals("placeId")) {
						placeId = parser.nextText();
					}
				} else if (XmlPullParser.END_TAG == eventType) {
					
					final String tag = parser.getName();
					
					if (tag.equals("placeGroupRelation")) {
						final PlaceGroupRelation relation = new PlaceGroupRelation(groupId, placeId);
						relations.add(relation);
					} else if (tag.equals("placeGroupRelationResponse")) {
						// Leaves any later content unread, with the parser positioned on this end
						// tag.
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return relations;
	}
	
	/**
	 * Reads "placeRelations" then "placeRelation", which may be one object or an array. Returns an
	 * empty list when either key is absent. Unlike Place, nothing is filtered out: every entry is
	 * added.
	 */
	public static List<PlaceGroupRelation> parseApiResponse(
			final JSONObject response) throws JSONException {
		final List<PlaceGroupRelation> relations = new ArrayList<PlaceGroupRelation>();
		final JSONObject r = response.optJSONObject("placeRelations");
		
		if (null == r) {
			return relations;
		}
		
		final Object relation = r.opt("placeRelation");
		
		if (null == relation) {
			return relations;
		}
		
		if (relation instanceof JSONArray) {
			final JSONArray relationArray = (JSONArray)relation;
			final int count = relationArray.length();
			for (int idx = 0; idx < count; idx++) {
				final JSONObject json = relationArray.getJSONObject(idx);
				final PlaceGroupRelation parsed = parseJSONObject(json);
				relations.add(parsed);
			}
		} else if (relation instanceof JSONObject) {
			final JSONObject json = (JSONObject)relation;
			final PlaceGroupRelation parsed = parseJSONObject(json);
			relations.add(parsed);
		}
		
		return relations;
	}
	
	private static PlaceGroupRelation parseJSONObject(final JSONObject json)
			throws JSONException {
		// getString throws JSONException when either key is missing, which aborts the whole
		// parseApiResponse call.
		final String groupId = json.getString("groupId");
		final String placeId = json.getString("placeId");
		final PlaceGroupRelation relation = new PlaceGroupRelation(groupId, placeId);
		return relation;
	}
	
	/**
	 * テーブルの列
	 *
	 */
	public enum Column implements IColumn {
		
		KEY_GROUP_ID("groupId", "text"),
		/**
		 * The trailing comma before the semicolon is legal Java and adds no constant.
		 */
		KEY_PLACE_ID("placeId", "text"),;

		private final String mName, mType, mFullName;
		
		Column(final String name, final String type) {
			mName = name;
			mType = type;
			// For example, "PlaceGroupRelation.groupId".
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
		
		public boolean nillable() {
			return false;
		}
	}
	
	private final String mGroupId;
	private final String mPlaceId;
	
	public PlaceGroupRelation(final String groupId, final String placeId) {
		super();
		mGroupId = groupId;
		mPlaceId = placeId;
	}
	
	@Override
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		values.put(Column.KEY_GROUP_ID.getName(), mGroupId);
		values.put(Column.KEY_PLACE_ID.getName(), mPlaceId);
		return values;
	}
	
	/**
	 * The cursor must sit on a row whose projection includes both columns, or
	 * getColumnIndexOrThrow throws.
	 */
	public static PlaceGroupRelation retrieve(final Cursor cursor) {
		final String groupId = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_ID.getName()));
		final String placeId = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_PLACE_ID.getName()));
		return new PlaceGroupRelation(groupId, placeId);
	}

	public String getGroupId() {
		return mGroupId;
	}

	public String getPlaceId() {
		return mPlaceId;
	}
}
