package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.SAUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One row of the templates table. A template is identified by templateId plus templateVersion;
 * equals and hashCode compare only those two fields.
 */
public class Template implements Row {
	public static final String TABLE_NAME = "templates";
	public static final String ROW_ID = Template.TABLE_NAME + "._id";
	public enum Column implements IColumn {
		KEY_TEMPLATE_ID("templateId", "text"),
		KEY_TEMPLATE_VERSION("templateVersion", "text"),
		KEY_TEMPLATE_NAME("templateName", "text"),
		KEY_ITEM_COUNT("itemCount", "integer"),
		KEY_SIZE("size", "integer"),
		KEY_FORMAT_ID("formatId", "text"),
		KEY_TIMESTAMP("timestamp", "integer"),
		/**
		 * Stored as text: getContentValues writes "true" or "false", and retrieve reads it back
		 * with Boolean.parseBoolean, so any other stored text reads as false.
		 */
		KEY_PAST_REFERENCE_FLG("pastReferenceFlg", "text");


		private final String mName;
		private final String mType;
		private final String mFullName;

		private Column(String pName, String pType){
			mName = pName;
			mType = pType;
			mFullName = Template.TABLE_NAME + "." + pName;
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

	private final String mTemplateId;
	private final String mTemplateVersion;
	private final String mTemplateName;
	private final long mItemCount;
	private long mSize;
	private final String mFormatId;
	private long mTimestamp;
	private boolean mPastReferenceFlg;

	/**
	 * Reads events until the END_TAG named endName and returns the template built so far. Returns
	 * null if the document ends before that tag. This writes to the database as it reads: old
	 * report items, choices and tree choices for the id and version are deleted, and each item
	 * element is inserted at once. Item elements must therefore come after templateId and
	 * templateVersion, or they are stored under an empty id or version.
	 */
	public static Template parse(XmlPullParser parser, String endName,
			SQLiteDatabase db, DbAdapterPicture dbpic)
			throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		String templateId = "";
		String templateVersion = "";
		String templateName = "";
		long itemCount = 0;
		long size = 0;
		String formatId = "";
		long timestamp = 0;
		boolean pastReferenceFlg = false;

		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("templateId")) {
					templateId = parser.nextText();
					// The old rows are cleared as soon as both keys are known, whichever of the
					// two tags comes second. A repeated tag clears again.
					if(templateId.length() != 0 && templateVersion.length() != 0){
						Table.REPORT_ITEMS.deleteByTemplate(db, templateId, templateVersion);
						Table.CHOICES.deleteByTemplate(db, templateId, templateVersion);
						Table.TREE_CHOICES.deleteByTemplate(db, templateId, templateVersion);
					}

				} else if (name.equals("templateVersion")) {
					templateVersion = parser.nextText();
					if(templateId.length() != 0 && templateVersion.length() != 0){
						Table.REPORT_ITEMS.deleteByTemplate(db, templateId, templateVersion);
						Table.CHOICES.deleteByTemplate(db, templateId, templateVersion);
						Table.TREE_CHOICES.deleteByTemplate(db, templateId, templateVersion);
					}

				} else if (name.equals("templateName")) {
					templateName = parser.nextText();
				} else if (name.equals("itemCount")) {
					// itemCount is taken from this tag as given; it is not counted from the item
					// elements.
					itemCount = SAUtils.parseLong(parser.nextText());
				} else if (name.equals("formatId")) {
					formatId = parser.nextText();
				} else if (name.equals("update")) {
					// The "update" element supplies the timestamp.
					timestamp = SAUtils.parseDate(parser.nextText());
				} else if (name.equals("item")) {
					// ReportItem.parse reads the item subtree. The template's size is the sum of
					// its item sizes, for example items of 120 and 80 give 200.
					ReportItem item = ReportItem.parse(parser, db, templateId, templateVersion, dbpic);
					Table.REPORT_ITEMS.insert(db, item);
					size += item.getSize();
				} else if (name.equals("pastReference")) {
					pastReferenceFlg = Boolean.parseBoolean(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equals(endName)) {
					return new Template(templateId, templateVersion,
							templateName, itemCount, size, formatId,
							timestamp, pastReferenceFlg);
				}
				break;
			}
			type = parser.next();
		}
		return null;
	}

	/**
	 * The id, version and update time of one entry in a template list, used to match list entries
	 * by key.
	 */
	public static class Header{
		private final String mId;
		private final String mVersion;
		private final long mUpdate;
		/**
		 * For example, id "T1" and version "3" give "T1-3". The separator is "-", not the "_" that
		 * fetchNoUsedTemplate splits on.
		 */
		public static String createKey( String id, String version){
			return id + "-" + version;
		}
		public Header( String id, String version, long update){
			mId = id;
			mVersion = version;
			mUpdate = update;
		}
		public String getId(){
			return mId;
		}
		public String getVersion(){
			return mVersion;
		}
		public long getUpdate(){
			return mUpdate;
		}
	}
	/**
	 * Each <template> start resets the fields and each </template> end adds an entry. A later
	 * entry with the same id and version replaces an earlier one. Reading stops at
	 * </templateListResponse>, and any parse failure is rethrown as RuntimeException.
	 */
	public static Map<String,Header> parseList(XmlPullParser parser){
		Map<String,Header> map = new HashMap<String,Header>();
		try {
			int eventType = parser.getEventType();
			String templateId = "";
			String templateVersion = "";
			String update = "";
			while (eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_TAG){
					String tag = parser.getName();
					if(tag.equals("template")){
						templateId = "";
						templateVersion = "";
						update = "";
					} else if(tag.equals("templateId")){
						templateId = parser.nextText();
					} else if(tag.equals("templateVersion")){
						templateVersion = parser.nextText();
					} else if(tag.equals("update")){
						update = parser.nextText();
					}
				} else if(eventType == XmlPullParser.END_TAG){
					String tag = parser.getName();
					if(tag.equals("template")){
						Header header = new Header(templateId,templateVersion,SAUtils.parseDate(update));
						map.put(Header.createKey(header.getId(), header.getVersion()), header);
					} else if(tag.equals("templateListResponse")){
						return map;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return map;
	}


	public static boolean hasNext(JSONObject object) throws JSONException{
		JSONObject templates = object.optJSONObject("templates");
		if(templates == null) return false;
		Object link = templates.opt("link");
		if(link == null) return false;
		if(link instanceof JSONArray){
			for(int i=0; i<((JSONArray)link).length(); i++){
				if(((JSONArray)link).getJSONObject(i).getString("@rel").equals("next")) return true;
			}
		}else if(link instanceof JSONObject){
			if(((JSONObject)link).getString("@rel").equals("next")) return true;
		}
		return false;
	}
	/**
	 * "template" may be one object or an array. Inactive templates come back as null from
	 * parseJSONObject and are left out, so the list can be shorter than the input.
	 */
	public static List<Template> parseApiResponse(JSONObject object, boolean full, DbAdapter db) throws JSONException{
		List<Template> templates = new ArrayList<Template>();
		JSONObject content = object.optJSONObject("templates");
		if(content == null) return templates;
		Object obj = content.opt("template");
		if(obj == null) return templates;
		if(obj instanceof JSONArray){
			for(int i=0; i<((JSONArray)obj).length(); i++){
				Template template = parseJSONObject(((JSONArray)obj).getJSONObject(i), full, db);
				if(template != null) templates.add(template);
			}
		}else if(obj instanceof JSONObject){
			Template template = parseJSONObject((JSONObject)obj, full, db);
			if(template != null) templates.add(template);
		}
		return templates;
	}

	/**
	 * Returns null for an inactive template. Even then, when full is set its items have already
	 * been inserted through db.
	 */
	public static Template parseJSONObject(JSONObject object, boolean full, DbAdapter db) throws JSONException{
		String templateId = object.optString("id", "");
		boolean active = object.optBoolean("active", false);
		String templateName = object.optString("name", "");
		String templateVersion = object.optString("version", "");
		String formatId = parseFormatId(object);
		String templateUpdate = object.optString("updated", "");
		long itemCount = object.optLong("count", 0);
		long templateSize = 0;
		boolean pastReference = object.optBoolean("pastReference", false);
		JSONObject items = object.optJSONObject("items");
		// Without full or an "items" object, only the header fields are read and the size stays 0.
		if(items == null || full == false){
			if(active == true){
				return new Template(templateId,templateVersion,templateName,itemCount, templateSize, formatId, SAUtils.parseToMillis(templateUpdate), pastReference);
			} else {
				return null;
			}
		}
		Object item = items.opt("item");
		if(item == null){
			if(active == true){
				return new Template(templateId,templateVersion,templateName,itemCount, templateSize, formatId, SAUtils.parseToMillis(templateUpdate), pastReference);
			} else {
				return null;
			}
		}
		// The items are counted, so a supplied count is not added to.
		itemCount = 0;
		if(item instanceof JSONArray){
			for(int i=0; i<((JSONArray)item).length(); i++){
				ReportItem reportItem = ReportItem.parseApiResponse(((JSONArray)item).getJSONObject(i), templateId, templateVersion, templateUpdate, true, db);
				db.insertReportItemInTransaction(reportItem);
				itemCount++;
				templateSize += reportItem.getSize();
			}
		}else if(item instanceof JSONObject){
			ReportItem reportItem = ReportItem.parseApiResponse((JSONObject)item, templateId, templateVersion, templateUpdate, true, db);
			db.insertReportItemInTransaction(reportItem);
			itemCount++;
			templateSize += reportItem.getSize();
		}
		if(active == true){
			return new Template(templateId,templateVersion,templateName,itemCount, templateSize, formatId, SAUtils.parseToMillis(templateUpdate), pastReference);
		} else {
			return null;
		}
	}

	/**
	 * When "format" is an array, the id of its last entry is used. An empty array makes
	 * getJSONObject(-1) throw JSONException. A missing "formats" or "format" gives "".
	 */
	private static String parseFormatId(JSONObject object) throws JSONException{
		JSONObject formats = object.optJSONObject("formats");
		if(formats == null) return "";
		Object obj = formats.opt("format");
		if(obj == null) return "";
		if(obj instanceof JSONArray){
			return ((JSONArray)obj).getJSONObject(((JSONArray)obj).length()-1).getString("id");
		}else if(obj instanceof JSONObject){
			return ((JSONObject)obj).getString("id");
		}
		return "";
	}

	public Template(String templateId, String templateVersion, String templateName, long itemCount, long size, String formatId, long timestamp, boolean pastreference){
		mTemplateId = templateId;
		mTemplateVersion = templateVersion;
		mTemplateName = templateName;
		mItemCount = itemCount;
		mSize = size;
		mFormatId = formatId;
		mTimestamp = timestamp;
		mPastReferenceFlg = pastreference;
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_TEMPLATE_ID.getName(), mTemplateId);
		values.put(Column.KEY_TEMPLATE_VERSION.getName(), mTemplateVersion);
		values.put(Column.KEY_TEMPLATE_NAME.getName(), mTemplateName);
		values.put(Column.KEY_ITEM_COUNT.getName(), mItemCount);
		values.put(Column.KEY_SIZE.getName(), mSize);
		values.put(Column.KEY_FORMAT_ID.getName(), mFormatId);		
		values.put(Column.KEY_TIMESTAMP.getName(), mTimestamp);
		values.put(Column.KEY_PAST_REFERENCE_FLG.getName(), String.valueOf(mPastReferenceFlg));
		return values;
	}
	/**
	 * The cursor must already be on a row. getColumnIndexOrThrow throws IllegalArgumentException
	 * when a column is absent from the query.
	 */
	public static Template retrieve(Cursor cursor){
		String templateId = getTemplateId(cursor);
		String templateVersion = getTemplateVersion(cursor);
		String templateName = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_NAME.getName()));
		long itemCount = cursor.getLong(cursor.getColumnIndexOrThrow(Column.KEY_ITEM_COUNT.getName()));
		long size = cursor.getLong(cursor.getColumnIndexOrThrow(Column.KEY_SIZE.getName()));
		String formatId = cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_FORMAT_ID.getName()));
		long timestamp = getTimestamp(cursor);
		String pastReferenceString =  cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_PAST_REFERENCE_FLG.getName()));
		boolean pastReferenceFlg = Boolean.parseBoolean(pastReferenceString);
		return new Template(templateId, templateVersion, templateName, itemCount, size, formatId, timestamp, pastReferenceFlg);
	}
	public static String getTemplateId(Cursor cursor){
		return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_ID.getName()));
	}
	public static String getTemplateVersion(Cursor cursor){
		return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_VERSION.getName()));
	}
	public static long getTimestamp(Cursor cursor){
		return cursor.getLong(cursor.getColumnIndexOrThrow(Column.KEY_TIMESTAMP.getName()));
	}
	/**
	 * Only the first matching row is read; returns null when nothing matches.
	 */
	public static Template fetch(SQLiteDatabase db, String templateId, String templateVersion){
		Template template = null;
		Cursor cursor = Table.TEMPLATES.fetchByTemplate(db, templateId, templateVersion);
		if(cursor != null){
			if(cursor.moveToNext()){
				template = Template.retrieve(cursor);
			}
			cursor.close();
		}
		return template;
	}

	/**
	 * Each key is "id_version"; for example "T1_2" becomes (templateId='T1' AND
	 * templateVersion='2'), and the query returns every row matching none of the keys. A key that
	 * does not split into exactly two parts, such as one whose id contains "_", is skipped. Single
	 * quotes are doubled to keep the SQL literal intact. With no usable key the list is empty.
	 */
	public static List<Template> fetchNoUsedTemplate(SQLiteDatabase db, List<String> usedTemplateKeyList) {
		List<Template> templateList = new ArrayList<Template>();
		String nouseParams = "";
		for (String key : usedTemplateKeyList) {
			String[] splitKey = key.split("_");
			if (splitKey.length == 2) {
				if (nouseParams.length() > 0){
					nouseParams += " OR ";
				}
				nouseParams += "(" + Column.KEY_TEMPLATE_ID.getName() + "='" + splitKey[0].replace("'", "''")
						+ "' AND " + Column.KEY_TEMPLATE_VERSION.getName() + "='" + splitKey[1].replace("'", "''") + "')";
			}
		}

		if (nouseParams.length() == 0) {
			return templateList;
		}
		Cursor cursor = Table.TEMPLATES.fetch(db, "NOT( " + nouseParams + ")");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Template template = Template.retrieve(cursor);
				templateList.add(template);
			}
			cursor.close();
		}

		return templateList;

	}

	/**
	 * Matches on the id alone, so any version counts.
	 */
	public static boolean exist(SQLiteDatabase db, String templateId){
		Cursor cursor = Table.TEMPLATES.fetch(db, Column.KEY_TEMPLATE_ID, templateId);
		int rowCount = cursor.getCount();
		cursor.close();
		return rowCount > 0 ? true : false;
	}
	public static long getRowId(SQLiteDatabase db, String templateId, String templateVersion){
		Cursor cursor = Table.TEMPLATES.fetchByTemplate(db, templateId, templateVersion);
		return Table.getRowIdAndClose(cursor);
	}
	public boolean delete(SQLiteDatabase db){
		return Table.TEMPLATES.deleteByTemplate(db, getTemplateId(), getTemplateVersion());
	}
	/**
	 * Inserts when no row has this id and version (negative row id), and otherwise overwrites that
	 * row.
	 */
	public void update(SQLiteDatabase db){
		long rowId = Template.getRowId(db, getTemplateId(), getTemplateVersion());
		if(rowId < 0){
			Table.TEMPLATES.insert(db,this);
		} else {
			Table.TEMPLATES.update(db,this,rowId);
		}
	}
	public String getTemplateId(){
		return mTemplateId;
	}
	public String getTemplateVersion(){
		return mTemplateVersion;
	}
	public String getTemplateName(){
		return mTemplateName;
	}
	public long getItemCount(){
		return mItemCount;
	}
	public long getSize(){
		return mSize;
	}
	public void setSize(long size){
		mSize = size;
	}
	public String getFormatId(){
		return mFormatId;
	}
	public long getTimestamp(){
		return mTimestamp;
	}

	public void setTimestamp(long timestamp){
		mTimestamp = timestamp;
	}

	public boolean getPastReferenceFlg(){
		return mPastReferenceFlg;
	}

	public void setPastReferenceFlg(boolean pastReferenceFlg){
		mPastReferenceFlg = pastReferenceFlg;
	}

	@Override
	public String toString(){
		return mTemplateName;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mTemplateId == null) ? 0 : mTemplateId.hashCode());
		result = prime * result
				+ ((mTemplateVersion == null) ? 0 : mTemplateVersion.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Template))
			return false;
		Template other = (Template) obj;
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
}
