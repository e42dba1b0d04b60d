/*
 * Represents a link between a folder id and a place id, read from an XML response or a JSON API
 * payload and stored as a two-column row in the FolderRelation table. Both parsers build the same
 * immutable object from the folderId and placeId values. The Column enum, getContentValues and
 * retrieve move it into and out of the database.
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

public class FolderRelation implements Row {
	public static final String TABLE_NAME = "FolderRelation";

	public static List<FolderRelation> parse(XmlPullParser parser) {
		List<FolderRelation> list = new ArrayList<FolderRelation>();
		try {
			int type = parser.getEventType();
			
			// Values carry across tags until reset, so a relation missing a child element gets an
			// empty string for that field.
			String folderId = "" ;
			String placeId = "" ;
			while (type != XmlPullParser.END_DOCUMENT) {
				// TagならTag名を取得
				if (type == XmlPullParser.START_TAG) {
					String tagName = parser.getName();

					// <folderRelation>
					if (tagName.equals("folderRelation")) {
						folderId = "" ;
						placeId = "" ;
					} else if (tagName.equals("folderId")) {
						folderId = parser.nextText() ;
					} else if (tagName.equals("placeId")) {
						placeId = parser.nextText() ;
					}
				} else if (type == XmlPullParser.END_TAG) {
					String tagName = parser.getName();
					// A relation is added only at its closing tag; parsing stops early at the
					// closing folderRelationResponse tag or at the end of the document.
					if (tagName.equals("folderRelation")) {
						list.add(new FolderRelation(folderId, placeId)) ;
					} else if(tagName.equals("folderRelationResponse")){
						break ;
					}
				}
				type = parser.next(); // 次の要素を取得
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return list;
	}
	
	public static List<FolderRelation> parseApiResponse(JSONObject data) throws JSONException {
		List<FolderRelation> list = new ArrayList<FolderRelation>() ;
		
		JSONObject jsonFolders = data.optJSONObject("folders");
		if(jsonFolders == null) {
			return list;
		}
		
		// The folder entry may be an array of objects or a single object; a missing entry or any
		// other type yields an empty list.
		Object obj = jsonFolders.opt("folder") ;
		if(obj instanceof JSONArray){
			JSONArray jsonFolder = (JSONArray) obj;
			for(int i = 0; i < jsonFolder.length(); i++) {
				list.add(parseJSONObject(jsonFolder.getJSONObject(i))) ;
			}			
		} else if(obj instanceof JSONObject){
			list.add(parseJSONObject((JSONObject)obj)) ;
		}
		
		return list ;
	}
	
	private static FolderRelation parseJSONObject(JSONObject jsonFolder) throws JSONException {
		// getString throws when either key is missing, which fails the whole parseApiResponse
		// call.
		return new FolderRelation(
			jsonFolder.getString("folderId"), 
			jsonFolder.getString("placeId")
		) ;

	}
	
	public static boolean hasNext(JSONObject data) throws JSONException {
		JSONObject jsonFolders = data.optJSONObject("folders");
		if(jsonFolders == null) {
			return false ;
		}
		
		// True only when the folders object has a link key; the key's value is not inspected.
		return jsonFolders.has("link") ;
	}

	public static enum Column implements IColumn {
		KEY_FOLDER_ID("folderId", "text") ,
		KEY_PLACE_ID("placeId", "text") ,
		;

		private final String mName;
		private final String mType;
		private final String mFullName ;
		
		private Column(String name, String type) {
			mName = name ;
			mType = type ;
			mFullName = TABLE_NAME+"." + mName ;
		}
		
		public String getFullName() {
			return mFullName ;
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
			return false ;
		}
	}

	private final String mFolderId ;
	private final String mPlaceId ;

	public FolderRelation(String folderId, String placeId){
		mFolderId = folderId ;
		mPlaceId = placeId ;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues() ;
		cv.put(Column.KEY_FOLDER_ID.getName(), mFolderId) ;
		cv.put(Column.KEY_PLACE_ID.getName(), mPlaceId) ;
		return cv ;
	}

	public static FolderRelation retrieve(Cursor c) {
		return new FolderRelation(
			c.getString(c.getColumnIndexOrThrow(Column.KEY_FOLDER_ID.getName())), 
			c.getString(c.getColumnIndexOrThrow(Column.KEY_PLACE_ID.getName()))
		);
	}

	public String getFolderId() {
		return mFolderId ;
	}
	
	public String getPlaceId() {
		return mPlaceId ;
	}
}
