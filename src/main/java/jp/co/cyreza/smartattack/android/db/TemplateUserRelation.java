/*
 * Holds a user id and template id pair read from the "templateRelations" section of a JSON API
 * response. It has no column mapping or cursor support.
 */
package jp.co.cyreza.smartattack.android.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateUserRelation {	
	private final String mUserId;
	private final String mTemplateId;
	
	public TemplateUserRelation(String userId, String templateId){
		mUserId = userId;
		mTemplateId = templateId;
	}
	
	public String getUserId(){
		return mUserId;
	}
	public String getTemplateId(){
		return mTemplateId;
	}
	
	/**
	 * "templateRelation" may be one object or an array, and a missing section gives an empty list.
	 * Each entry must have both "userId" and "templateId", or getString throws JSONException.
	 */
	public static List<TemplateUserRelation> parseApiResponse(JSONObject object) throws JSONException{
		List<TemplateUserRelation> groups = new ArrayList<TemplateUserRelation>();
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
	
	private static TemplateUserRelation parseJSONObject(JSONObject object) throws JSONException{
		String userId = object.getString("userId");
		String templateId = object.getString("templateId");
		return new TemplateUserRelation(userId, templateId);
	}
}
