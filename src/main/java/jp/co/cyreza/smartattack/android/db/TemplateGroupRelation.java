/*
 * Maps rows of the TemplateGroupRelation table, each pairing a group id with a template id.
 * Relations come from an XML response, a JSON API response or a cursor. Parsing only returns
 * lists, and getContentValues supplies the values used to store each relation. Equality and
 * hashing cover both ids.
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

public class TemplateGroupRelation implements Row {
	public static final String TABLE_NAME = "TemplateGroupRelation";
	/**
	 * Both columns are text and not nullable, and getFullName prefixes "TemplateGroupRelation.".
	 */
	public enum Column implements IColumn {
		KEY_GROUP_ID("groupId", "text"),
		KEY_TEMPLATE_ID("templateId", "text");

		private final String mName;
		private final String mType;
		private final String mFullName;

		private Column(String pName, String pType){
			mName = pName;
			mType = pType;
			mFullName = TemplateGroupRelation.TABLE_NAME + "." + pName;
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

	private final String mGroupId;
	private final String mTemplateId;

	/**
	 * Fields are reset at each <templateGroupRelation> and a relation is added at its end tag.
	 * Duplicates are kept, since the result is a list. Parsing returns at
	 * </templateGroupRelationResponse>, and any exception is rethrown wrapped in a
	 * RuntimeException.
	 */
	public static List<TemplateGroupRelation> parse(XmlPullParser parser) {
		List<TemplateGroupRelation> groupRelations = new ArrayList<TemplateGroupRelation>();

		try {
			int eventType = parser.getEventType();
			String groupId = "";
			String templateId = "";
			while (eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_TAG){
					String tag = parser.getName();
					if(tag.equals("templateGroupRelation")){
						groupId = "";
						templateId = "";
					} else if(tag.equals("groupId")){
						groupId = parser.nextText();
					} else if(tag.equals("templateId")){
						templateId = parser.nextText();
					}
				} else if(eventType == XmlPullParser.END_TAG){
					String tag = parser.getName();
					if(tag.equals("templateGroupRelation")){
						groupRelations.add(new TemplateGroupRelation(groupId,templateId));
					} else if(tag.equals("templateGroupRelationResponse")){
						return groupRelations;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return groupRelations;
	}


	/**
	 * "templateRelation" may be one object or an array. A missing "templateRelations" or
	 * "templateRelation" yields an empty list.
	 */
	public static List<TemplateGroupRelation> parseApiResponse(JSONObject object) throws JSONException{
		List<TemplateGroupRelation> groups = new ArrayList<TemplateGroupRelation>();
		JSONObject content = object.optJSONObject("templateRelations");
		if(content == null) return groups;
		Object relation = content.opt("templateRelation");
		if(relation == null) return groups;
		if(relation instanceof JSONArray){
			for(int i=0; i<((JSONArray)relation).length(); i++){
				groups.add(parseJSONObject(((JSONArray)relation).getJSONObject(i)));
			}
		}else if(relation instanceof JSONObject){
			groups.add(parseJSONObject((JSONObject)relation));
		}
		return groups;
	}

	/**
	 * Both keys are required: getString throws JSONException when one is missing, and that
	 * propagates out of parseApiResponse, so the whole list is lost.
	 */
	private static TemplateGroupRelation parseJSONObject(JSONObject object) throws JSONException{
		String groupId = object.getString("groupId");
		String templateId = object.getString("templateId");
		return new TemplateGroupRelation(groupId, templateId);
	}

	public TemplateGroupRelation(String groupId, String templateId){
		mGroupId = groupId;
		mTemplateId = templateId;
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_GROUP_ID.getName(), mGroupId);
		values.put(Column.KEY_TEMPLATE_ID.getName(), mTemplateId);
		return values;
	}
	/**
	 * Reads the cursor's current row without moving it.
	 */
	public static TemplateGroupRelation retrieve(Cursor cursor){
		String groupId = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_ID.getName()));
		String templateId = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_ID.getName()));
		return new TemplateGroupRelation(groupId, templateId);
	}
	public String getGroupId(){
		return mGroupId;
	}
	public String getTemplateId(){
		return mTemplateId;
	}
	/**
	 * Combines both ids, consistent with equals, and treats null ids as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mGroupId == null) ? 0 : mGroupId.hashCode());
		result = prime * result
				+ ((mTemplateId == null) ? 0 : mTemplateId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof TemplateGroupRelation))
			return false;
		TemplateGroupRelation other = (TemplateGroupRelation) obj;
		if (mGroupId == null) {
			if (other.mGroupId != null)
				return false;
		} else if (!mGroupId.equals(other.mGroupId))
			return false;
		if (mTemplateId == null) {
			if (other.mTemplateId != null)
				return false;
		} else if (!mTemplateId.equals(other.mTemplateId))
			return false;
		return true;
	}
}
