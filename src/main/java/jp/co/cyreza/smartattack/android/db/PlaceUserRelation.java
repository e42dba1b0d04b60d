/*
 * Parses user-to-place links from the same placeRelations/placeRelation JSON shape that
 * PlaceGroupRelation reads, taking userId instead of groupId. The field may hold one object or an
 * array, and a missing key gives an empty list. This class implements no Row, so it has no
 * database mapping.
 */
package jp.co.cyreza.smartattack.android.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceUserRelation {
	
	public static List<PlaceUserRelation> parseApiResponse(
		    final JSONObject response) throws JSONException {
		final List<PlaceUserRelation> relations = new ArrayList<PlaceUserRelation>();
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
				final PlaceUserRelation parsed = parseJSONObject(json);
				relations.add(parsed);
			}
		} else if (relation instanceof JSONObject) {
			final JSONObject json = (JSONObject)relation;
			final PlaceUserRelation parsed = parseJSONObject(json);
			relations.add(parsed);
		}
		
		return relations;
	}
	
	private static PlaceUserRelation parseJSONObject(final JSONObject json)
			throws JSONException {
		// getString throws JSONException when userId or placeId is missing, aborting the whole
		// parse.
		final String userId = json.getString("userId");
		final String placeId = json.getString("placeId");
		final PlaceUserRelation relation = new PlaceUserRelation(userId, placeId);
		return relation;
	}
	
	private final String mUserId;
	private final String mPlaceId;
	
	public PlaceUserRelation(String userId, String placeId) {
		mUserId = userId;
		mPlaceId = placeId;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getPlaceId() {
		return mPlaceId;
	}
}
