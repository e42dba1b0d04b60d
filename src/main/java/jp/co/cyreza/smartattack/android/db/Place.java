/*
 * Represents one spot as a row of the places table and converts it between server XML read with a
 * pull parser, server JSON, and database rows. The XML and JSON paths both build a Place through
 * the constructor. getContentValues writes the eight columns listed in Column, and retrieve reads
 * the same columns back from a cursor. fetch, exist, delete and update go through Table.PLACES
 * keyed on the placeId column, so placeId serves as the identity here, just as it does in equals
 * and hashCode.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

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

/**
 * スポットをDBで表します。
 *
 */
public class Place implements Row {

	public static final String TABLE_NAME = "places";
	/**
	 * Table-qualified id such as "places._id", so the column stays unambiguous when a query names
	 * more than one table with an _id column.
	 */
	public static final String ROW_ID = TABLE_NAME + "." + BaseColumns._ID;
	
	/**
	 * Skips events until the first placeResponse start tag, then hands the parser, still on that
	 * tag, to the String overload. The timestamp argument replaces whatever the update element
	 * held. Any exception, including parser errors, is rethrown as a RuntimeException. Returns
	 * null when the document ends without the tag.
	 */
	public static Place parse(final XmlPullParser parser, final long timestamp) {
		try {
			//XMLパース開始
			int eventType = parser.getEventType();
			
			final String placeResponseTag = "placeResponse";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (XmlPullParser.START_TAG == eventType) {
					if (parser.getName().equals(placeResponseTag)) {
						final Place place = parse(parser, placeResponseTag);
						place.setTimestamp(timestamp);
						return place;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}
	
	/**
	 * Reads child elements until the end tag named placeResponseTag. The start event it begins on
	 * matches none of the known names, so it is skipped. Unknown tags are ignored, a repeated tag
	 * keeps its last value, and absent tags leave the defaults "" and 0. Returns null if the
	 * document ends first.
	 */
	public static Place parse(final XmlPullParser parser, final String placeResponseTag) throws XmlPullParserException, IOException {
		//パースに必要な一時変数を準備
		String placeId = "", placeName = "", placeAddr = "";
		double latitude = 0, longitude = 0;
		int scaleDenominator = 0, prefCode = 0;
		long update = 0;
		
		//XMLパース開始
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (XmlPullParser.START_TAG == eventType) {
				
				final String tag = parser.getName();
				
				if (tag.equals("placeId")) {
					// nextText leaves the parser on this element's end tag, so the next() at the
					// bottom of the loop moves past it.
					placeId = parser.nextText();
				} else if (tag.equals("placeName")) {
					placeName = parser.nextText();
				} else if (tag.equals("placeAddress")) {
					placeAddr = parser.nextText();
				} else if (tag.equals("latitude")) {
					latitude = SAUtils.parseDouble(parser.nextText());
				} else if (tag.equals("longitude")) {
					longitude = SAUtils.parseDouble(parser.nextText());
				} else if (tag.equals("scaleDenominator")) {
					// The parsed long is narrowed to int, so a value outside int range would wrap.
					scaleDenominator = (int) SAUtils.parseLong(parser.nextText());
				} else if (tag.equals("pref")) {
					prefCode = (int) SAUtils.parseLong(parser.nextText());
				} else if (tag.equals("update")) {
					// This value becomes the constructor's timestamp.
					update = SAUtils.parseDate(parser.nextText());
				}
			} else if (XmlPullParser.END_TAG == eventType) {
				if (parser.getName().equals(placeResponseTag)) {
					return new Place(placeId, placeName, placeAddr, latitude,
							longitude, scaleDenominator, prefCode, update);
				}
			}
			eventType = parser.next();
		}

		// 終了タグが見つからないままドキュメントが終わった
		return null;
	}
	
	/**
	 * places JSONObject 内に "next" のリンクがあるか
	 * 
	 * @param places レスポンス JSONObject
	 * @return trueならば "next" のリンクあり
	 * @throws JSONException 
	 */
	public static boolean hasNext(final JSONObject places)
			throws JSONException {
		final JSONObject c = places.optJSONObject("places");
		if (null == c) {
			return false;
		}
		
		final Object link = c.opt("link");

		if (null == link) {
			return false;
		}

		// "link" may hold a single object or an array, so both forms are checked. In an array, any
		// one element with @rel "next" is enough. An element without @rel makes getString throw
		// JSONException. Any other type yields false.
		if (link instanceof JSONArray) {
			final JSONArray links = (JSONArray) link;
			final int count = links.length();
			for (int idx = 0; idx < count; idx++) {
				final JSONObject child = links.getJSONObject(idx);
				final String rel = child.getString("@rel");
				if (rel.equals("next")) {
					return true;
				}
			}
		}else if (link instanceof JSONObject) {
			final JSONObject l = (JSONObject)link;
			final String rel = l.getString("@rel");
			if (rel.equals("next")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns an empty list, never null, when "places" or "place" is absent. "place" may be one
	 * object or an array. Inactive entries come back null from parseJSONObject and are dropped, so
	 * three entries with one inactive give a list of two.
	 */
	public static List<Place> parseApiResponse(final JSONObject response)
			throws JSONException {
		
		final List<Place> places = new ArrayList<Place>();
		
		final JSONObject p = response.optJSONObject("places");

		if (null == p) {
			return places;
		}
		
		final Object placeObject = p.opt("place");
		
		if (null == placeObject) {
			return places;
		}
		
		if (placeObject instanceof JSONArray) {
			final JSONArray placesArray = (JSONArray)placeObject;
			final int count = placesArray.length();
			for (int i = 0; i < count; i++) {
				final JSONObject place = placesArray.getJSONObject(i);
				final Place parsed = parseJSONObject(place);
				if (null != parsed) {
					places.add(parsed);
				}
			}
		}else if (placeObject instanceof JSONObject) {
			final JSONObject place = (JSONObject)placeObject;
			final Place parsed = parseJSONObject(place);
			if (null != parsed) {
				places.add(parsed);
			}
		}
        
        return places;
	}
	
	public static Place parseJSONObject(final JSONObject place)
			throws JSONException {
		// opt getters supply defaults, so missing fields become "" or 0 instead of throwing.
		final String id = place.optString("id", "");
		final boolean active = place.optBoolean("active", false);
		final String name = place.optString("name", "");
		final String address = place.optString("address", "");
		final int pref = place.optInt("pref", 0);
		final double latitude = place.optDouble("latitude", 0);
		final double longitude = place.optDouble("longitude", 0);
		final int scaleDenominator = place.optInt("scale", 0);
		final String updatedString = place.optString("updated", "");
		// A missing "active" counts as false, and the method returns null. "updated" is converted
		// to milliseconds only for active places and stored as the timestamp.
		if (active) {
			final long updated = SAUtils.parseToMillis(updatedString);
			return new Place(id, name, address, latitude, longitude,
					scaleDenominator, pref, updated);
		}
		return null;
	}
	
	@Override
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		
		values.put(Column.KEY_PLACE_ID.getName(), mPlaceId);
		values.put(Column.KEY_PLACE_NAME.getName(), mPlaceName);
		values.put(Column.KEY_PLACE_ADDRESS.getName(), mPlaceAddress);
		values.put(Column.KEY_LATITUDE.getName(), mLatitude);
		values.put(Column.KEY_LONGITUDE.getName(), mLongitude);
		values.put(Column.KEY_SCALE_DENOMINATOR.getName(), mScaleDenominator);
		values.put(Column.KEY_TIMESTAMP.getName(), mTimestamp);
		values.put(Column.KEY_PREF_CODE.getName(), mPrefCode);
		return values;
	}
	
	/**
	 * Inverse of getContentValues. The cursor must already sit on a row. getColumnIndexOrThrow
	 * throws IllegalArgumentException if a column is missing from the projection.
	 */
	public static Place retrieve(final Cursor cursor) {
		final String id = getPlaceId(cursor);
		final String name = getName(cursor);
		final String address = cursor.getString(cursor.getColumnIndexOrThrow(
				Column.KEY_PLACE_ADDRESS.getName()));
		final double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(
				Column.KEY_LATITUDE.getName()));
		final double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(
				Column.KEY_LONGITUDE.getName()));
		final int scaleDenominator = cursor.getInt(cursor.getColumnIndexOrThrow(
				Column.KEY_SCALE_DENOMINATOR.getName()));
		final int prefCode = cursor.getInt(cursor.getColumnIndexOrThrow(
				Column.KEY_PREF_CODE.getName()));
		final long timestamp = getTimestamp(cursor);
		return new Place(id, name, address, latitude, longitude,
				scaleDenominator, prefCode, timestamp);
	}
	
	/**
	 * This and the getters below read a single column from the current row without building a
	 * whole Place.
	 */
	public static String getPlaceId(final Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(
				Column.KEY_PLACE_ID.getName()));
	}
	
	public static String getName(final Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(
				Column.KEY_PLACE_NAME.getName()));
	}
	
	public static String getAddress(final Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(
				Column.KEY_PLACE_ADDRESS.getName()));
	}
	
	public static long getTimestamp(final Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndexOrThrow(
				Column.KEY_TIMESTAMP.getName()));
	}
	
	/**
	 * Reads only the first matching row and closes the cursor whether or not a row was found.
	 * Returns null for no match or a null cursor.
	 */
	public static Place fetch(final SQLiteDatabase db, final String placeId) {
		final Cursor cursor = Table.PLACES.fetch(db, Column.KEY_PLACE_ID,
				placeId);
		Place place = null;
		if (null != cursor) {
			if (cursor.moveToNext()) {
				place = Place.retrieve(cursor);
			}
			cursor.close();
		}
		return place;
	}
	
	public static boolean exist(final SQLiteDatabase db, final String placeId) {
		final Cursor cursor = Table.PLACES.fetch(db, Column.KEY_PLACE_ID,
				placeId);
		// The count is taken before close, since the cursor cannot be read afterwards.
		final int count = cursor.getCount();
		cursor.close();
		if (count > 0) {
			return true;
		}
		return false;
	}
	
	public boolean delete(final SQLiteDatabase db) {
		return Table.PLACES.delete(db, Column.KEY_PLACE_ID, getPlaceId());
	}
	
	public void update(final SQLiteDatabase db) {
		// Works as an upsert: a row already holding this placeId is overwritten, otherwise a new
		// row is inserted.
		final Place fetched = Place.fetch(db, getPlaceId());
		if (null == fetched) {
			Table.PLACES.insert(db, this);
		} else {
			Table.PLACES.update(db, this, Column.KEY_PLACE_ID, getPlaceId());
		}
	}
	
	/**
	 * テーブルの列
	 *
	 */
	public enum Column implements IColumn {

		KEY_PLACE_ID("placeId", "text"),
		KEY_PLACE_NAME("placeName", "text"),
		KEY_PLACE_ADDRESS("placeAddress", "text"),
		KEY_LATITUDE("latitude","real"),
		KEY_LONGITUDE("longitude","real"),
		KEY_SCALE_DENOMINATOR("scaleDenominator","integer"),
		/**
		 * The database column is named "pref" while the Java side calls it the prefix code field.
		 */
		KEY_PREF_CODE("pref", "integer"),
		/**
		 * Holds mTimestamp, which after XML parsing is the caller's timestamp and after JSON
		 * parsing is the "updated" time.
		 */
		KEY_TIMESTAMP("timestamp", "integer");
		
		/**
		 * mFullName is built once per constant, for example "places.placeId" for KEY_PLACE_ID.
		 */
		private final String mName, mType, mFullName;
		
		private Column(final String name, final String type) {
			mName = name;
			mType = type;
			mFullName = TABLE_NAME + "." + name;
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
			// Every column reports itself as not nillable.
			return false;
		}
	}
	
	/**
	 * Pairs a place id with an update time without carrying the rest of the place.
	 */
	public static class Header {

		private final String mId;
		private final long mUpdate;
		
		public Header(final String id, final long update) {
			mId = id;
			mUpdate = update;
		}
		
		public String getPlaceId() {
			return mId;
		}
		
		public long getUpdate() {
			return mUpdate;
		}
	}
	
	private final String mPlaceId;
	private final String mPlaceName;
	private final String mPlaceAddress;
	private final double mLatitude;
	private final double mLongitude;
	private final int mScaleDenominator;
	/**
	 * mPrefCode and mTimestamp are not final because setters change them. The other fields are
	 * fixed at construction.
	 */
	private int mPrefCode;
	private long mTimestamp;
	
	public Place(final String placeId, final String placeName, final String placeAddr,
			final double latitude, final double longitude, final int scaleDenominator,
			final int prefCode, final long timestamp) {
		super();
		
		mPlaceId = placeId;
		mPlaceName = placeName;
		mPlaceAddress = placeAddr;
		mLatitude = latitude;
		mLongitude = longitude;
		mScaleDenominator = scaleDenominator;
		mPrefCode = prefCode;
		mTimestamp = timestamp;
	}

	public String getPlaceId() {
		return mPlaceId;
	}

	public String getPlaceName() {
		return mPlaceName;
	}

	public String getPlaceAddress() {
		return mPlaceAddress;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getScaleDenominator() {
		return mScaleDenominator;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
	
	public void setTimestamp(final long timestamp) {
		mTimestamp = timestamp;
	}
	
	public int getPrefCode() {
		return mPrefCode;
	}
	
	public void setPrefCode(final int prefCode) {
		mPrefCode = prefCode;
	}
	
	@Override
	public String toString() {
		// The string form is only the place name.
		return mPlaceName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only placeId to stay consistent with equals. Two Places with the same id but
		// different names are equal and hash alike, so a HashSet keeps just one.
		result = prime * result + ((mPlaceId == null) ? 0 : mPlaceId.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Place)) {
			return false;
		}
		final Place other = (Place)obj;
		if (mPlaceId == null) {
			if (other.mPlaceId != null) {
				return false;
			}
		} else if (!mPlaceId.equals(other.mPlaceId)) {
			return false;
		}
		return true;
	}
}
