/*
 * Models one input item of a report template and moves it between template XML, API JSON, the
 * database cursor and ContentValues for the reportItems table. Both parsers also write the item's
 * choices to the database as they go: tree-choice rows when the item type is "A", plain choice
 * rows otherwise. The constructor turns empty type codes into "X", resolves a Type from the three
 * codes through SAUtils.getType, and computes a size once. The static fetch helpers build
 * selection strings with single quotes doubled, and they rebuild items through retrieve. Items are
 * equal when item id, template id and template version match.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyreza.smartattack.android.SAUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReportItem implements Row {
	public static final String TABLE_NAME = "reportItems";

	/**
	 * Behaviour of an item kind keyed by a three-character code; in KnownType, getItemType,
	 * getInputLimitation and getInitialInputMode return that code's characters in that order.
	 */
	public interface Type {
		public String getValue();

		public boolean useGps();

		public boolean saveAsBlob();

		public boolean saveAsVoice();

		public boolean isInformation();

		public boolean isTemplate();

		public char getItemType();

		public char getInputLimitation();

		public char getInitialInputMode();

		public boolean isKnown();

		public Boolean isWriteExternalCooperationXML();

		public Boolean canReplaceItemNameToExternalCooperationURLScheme();
	}

	/**
	 * Each constant's value equals its own name, which is item type, input limitation and initial
	 * input mode joined together.
	 */
	public static enum KnownType implements Type {
		AAJ("AAJ"), AAE("AAE"), AAN("AAN"), AEE("AEE"), AEN("AEN"), ANN("ANN"), NNN("NNN"), NDX(
				"NDX"), ADX("ADX"), NRX("NRX"), BCX("BCX"), PGX("PGX"), PGV(
				"PGV"), PGH("PGH"), PXX("PXX"), PXV("PXV"), PXH("PXH"), PIX(
				"PIX"), PIV("PIV"), PIH("PIH"), SGX("SGX"), UXI("UXI"), TXX(
				"TXX"), DMX("DMX"), DKX("DKX"), DTX("DTX"), DMB("DMB"), DKB(
				"DKB"), DTB("DTB"), DMD("DMD"), DKD("DKD"), DTD("DTD"), DMT(
				"DMT"), DKT("DKT"), DTT("DTT"), DMO("DMO"), DKO("DKO"), DTO(
				"DTO"), VGX("VGX"), VXX("VXX"), EXX("EXX"), IXX("IXX"), EDX(
				"EDX");

		/**
		 * Filled once in the static block below so that lookups by code cost one hash access
		 * instead of a scan over values().
		 */
		private static final Map<String, KnownType> MAP = new HashMap<String, KnownType>();
		static {
			for (KnownType type : KnownType.values()) {
				MAP.put(type.mValue, type);
			}
		}
		/**
		 * Joins the three codes and looks up the result. For example "P", "G", "X" becomes "PGX",
		 * which returns PGX. A combination that is not listed returns null.
		 */
		public static Type getInstance(String itemType, String inputLimitation,
				String initialInputMode) {
			return getInstance(itemType + inputLimitation + initialInputMode);
		}

		public static Type getInstance(String typeStr) {
			return MAP.get(typeStr);
		}

		private final String mValue;

		private KnownType(final String value) {
			mValue = value;
		}

		@Override
		public String getValue() {
			return mValue;
		}

		@Override
		public boolean useGps() {
			// These are exactly the five constants whose middle code is G.
			return (this == PGX || this == SGX || this == VGX || this == PGV || this == PGH);
		}

		@Override
		public boolean saveAsBlob() {
			return (this == PGX || this == PXX || this == PIX || this == PGV
					|| this == PXV || this == PIV || this == PGH
					|| this == PXH || this == PIH);
		}

		@Override
		public boolean saveAsVoice() {

			// Only the two constants with item type V.
			return (this == VGX || this == VXX);
		}

		@Override
		public boolean isInformation() {
			return (this == UXI);
		}

		@Override
		public boolean isTemplate() {
			return (this == TXX);
		}

		@Override
		public char getItemType() {
			// The char accessors index into mValue, so they rely on every value being exactly
			// three characters, as all constants here are.
			return mValue.charAt(0);
		}

		@Override
		public char getInputLimitation() {
			return mValue.charAt(1);
		}

		@Override
		public char getInitialInputMode() {
			return mValue.charAt(2);
		}

		@Override
		public boolean isKnown() {
			return true;
		}

		@Override
		public Boolean isWriteExternalCooperationXML() {
			// The result is true for the ten listed constants and for all fifteen constants whose
			// item type is D. AEN, the photo, voice, information and template kinds, and a few
			// others give false. The return type is a boxed Boolean.
			return this == AAJ || this == AAE || this == AAN || this == AEE
					|| this == ANN || this == NNN || this == NDX || this == NRX
					|| this == BCX || this == ADX || getItemType() == 'D';
		}

		@Override
		public Boolean canReplaceItemNameToExternalCooperationURLScheme() {
			// Only AAJ and AEE allow it; every other constant returns false.
			return this == AAJ || this == AEE;
		}
	}

	/**
	 * Each unit is stored as its one-letter value, R or A, in the widthUnit column.
	 */
	public static enum Unit {
		RELATIVE("R"), PIXEL("A");

		/**
		 * Scans the constants and calls equals on the constant's value, so a null, empty or
		 * unknown string returns null instead of throwing.
		 */
		public static Unit getInstance(String unit) {
			for (Unit inuse : Unit.values()) {
				if (inuse.getValue().equals(unit)) {
					return inuse;
				}
			}

			return null;
		}

		private final String mValue;

		private Unit(final String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Reads events from the parser's current position until the closing item tag and returns the
	 * collected item. It returns null if the document ends first. Each recognised start tag is
	 * consumed with nextText, and unrecognised tags are passed over.
	 */
	public static ReportItem parse(XmlPullParser parser,
			SQLiteDatabase database, String templateId,
			String templateVersion, DbAdapterPicture dbPicture)
			throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		// Strings default to empty, so a tag missing from the XML reaches the constructor as ""
		// and not as null.
		String itemIdTmp = "";
		String itemNameTmp = "";
		String initialValueTmp = "";
		String initialInputModeTmp = "";
		String maxValueTmp = "";
		String minValueTmp = "";
		String destTemplateIdTmp = "";
		String destTemplateVersionTmp = "";
		String descriptionTmp = "";

		long widthTmp = 0;
		long heightTmp = 0;
		// XML items default to one repetition, while parseApiResponse defaults a missing count to
		// 0.
		long repeatCountTmp = 1;
		long itemLengthTmp = 0;
		long meterIdTmp = 0;

		String itemTypeTmp = "";
		String inputLimitationTmp = "";

		boolean requiredTmp = false;
		boolean multilineTmp = false;
		boolean outOfRangeEnableTmp = false;
		boolean requiredMiddleTmp = false;

		// Stays null when widthUnit is absent or holds an unknown letter; getContentValues stores
		// that null as "".
		Unit widthUnitTmp = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals("itemId")) {
					itemIdTmp = parser.nextText();
				} else if (tag.equals("itemName")) {
					itemNameTmp = parser.nextText();
				} else if (tag.equals("itemType")) {
					itemTypeTmp = parser.nextText();
				} else if (tag.equals("itemLength")) {
					itemLengthTmp = SAUtils.parseLong(parser.nextText());
				} else if (tag.equals("required")) {
					requiredTmp = Boolean.parseBoolean(parser.nextText());
				} else if (tag.equals("inputLimitation")) {
					inputLimitationTmp = parser.nextText();
				} else if (tag.equals("initialValue")) {
					initialValueTmp = parser.nextText();
				} else if (tag.equals("initialInputMode")) {
					initialInputModeTmp = parser.nextText();
				} else if (tag.equals("multiline")) {
					multilineTmp = Boolean.parseBoolean(parser.nextText());
				} else if (tag.equals("widthUnit")) {
					widthUnitTmp = Unit.getInstance(parser.nextText());
				} else if (tag.equals("width")) {
					widthTmp = SAUtils.parseLong(parser.nextText());
				} else if (tag.equals("height")) {
					heightTmp = SAUtils.parseLong(parser.nextText());
				} else if (tag.equals("repeatCount")) {
					repeatCountTmp = SAUtils.parseLong(parser.nextText());
				} else if (tag.equals("innerTemplateId")) {
					destTemplateIdTmp = parser.nextText();
				} else if (tag.equals("innerTemplateVersion")) {
					destTemplateVersionTmp = parser.nextText();
				} else if (tag.equals("choice")) {
					// Choices are parsed and inserted as soon as their tag is met. The
					// tree-or-plain decision and the itemId passed along therefore use only what
					// has been read so far: an itemType or itemId tag placed after the choice is
					// not seen here.
					if ("A".equals(itemTypeTmp)) {
						TreeChoice choice = TreeChoice.parse(parser,
								templateId, templateVersion, itemIdTmp,
								dbPicture);

						// A null choice from the parser is skipped and not inserted.
						if (choice != null) {
							Table.TREE_CHOICES.insert(database, choice);
						}
					} else {
						Choice choice = Choice.parse(parser, templateId,
								templateVersion, itemIdTmp, dbPicture);

						if (choice != null) {
							Table.CHOICES.insert(database, choice);
						}
					}
				} else if (tag.equals("maxValue")) {
					maxValueTmp = parser.nextText();
				} else if (tag.equals("minValue")) {
					minValueTmp = parser.nextText();
				} else if (tag.equals("outOfRangeEnable")) {
					outOfRangeEnableTmp = Boolean.parseBoolean(parser
							.nextText());
				} else if (tag.equals("requiredMiddle")) {
					requiredMiddleTmp = Boolean.parseBoolean(parser
							.nextText());
				} else if (tag.equals("description")) {
					descriptionTmp = parser.nextText();
				} else if (tag.equals("meterId")) {
					meterIdTmp = SAUtils.parseLong(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Only the end tag named item finishes the loop; end tags of other names are
				// ignored.
				if (parser.getName().equals("item")) {
					return new ReportItem(itemIdTmp, itemNameTmp, itemTypeTmp,
							itemLengthTmp, requiredTmp, inputLimitationTmp,
							initialValueTmp, initialInputModeTmp,
							multilineTmp, widthUnitTmp, widthTmp, heightTmp,
							repeatCountTmp, destTemplateIdTmp,
							destTemplateVersionTmp, maxValueTmp, minValueTmp,
							outOfRangeEnableTmp, requiredMiddleTmp,
							templateId, templateVersion, descriptionTmp,
							meterIdTmp);
				}
			}

			// After nextText the parser sits on that element's end tag, so this call moves past it
			// to the next event.
			eventType = parser.next();
		}
		return null;
	}

	/**
	 * Builds an item from one JSON object whose keys differ from the column names: order maps to
	 * itemId, control to inputLimitation, mode to initialInputMode, unit to widthUnit and count to
	 * repeatCount. Choices are written through dbAdapter only when the choices flag is set.
	 */
	public static ReportItem parseApiResponse(JSONObject item,
			String templateId, String templateVersion, String acquireKey,
			boolean choices, DbAdapter dbAdapter) throws JSONException {
		String itemId = item.optString("order", "");
		String itemName = item.optString("name", "");
		String itemType = item.optString("type", "");
		String inputLimitation = item.optString("control", "");
		String initialInputMode = item.optString("mode", "");
		String initialValue = item.optString("value", "");
		long itemLength = item.optLong("length", 0);
		boolean required = item.optBoolean("required", false);
		boolean multiline = item.optBoolean("multiline", false);
		Unit widthUnit = Unit.getInstance(item.optString("unit", ""));
		long width = item.optLong("width", 0);
		long height = item.optLong("height", 0);
		// A missing count gives 0 here, not the 1 that the XML parser uses.
		long repeatCount = item.optLong("count", 0);
		String destTemplateId = item.optString("innerTemplateId", "");
		String destTemplateVersion = item.optString("innerTemplateVersion",
				"");

		Object choicesReply = item.opt("choices");
		// choices must be an object that wraps a choice entry; any other shape is ignored without
		// error.
		if (choicesReply != null && choicesReply instanceof JSONObject) {
			Object choiceReply = ((JSONObject) choicesReply).opt("choice");
			// The choice entry may be an array of objects or a single object; both are passed to
			// parseChoice one object at a time.
			if (choices && choiceReply != null) {
				if (choiceReply instanceof JSONArray) {
					JSONArray array = (JSONArray) choiceReply;
					// getJSONObject throws JSONException when an array element is not an object,
					// and that aborts the whole item.
					for (int i = 0; i < array.length(); i++) {
						parseChoice(array.getJSONObject(i), templateId,
								templateVersion, acquireKey, itemId,
								itemType, dbAdapter);
					}
				} else if (choiceReply instanceof JSONObject) {
					parseChoice((JSONObject) choiceReply, templateId,
							templateVersion, acquireKey, itemId, itemType,
							dbAdapter);
				}
			}
		}

		String maxValue = item.optString("maxValue", "");
		String minValue = item.optString("minValue", "");
		boolean outOfRangeEnable = item.optBoolean("outOfRangeEnable", false);
		boolean requiredMiddle = item.optBoolean("requiredMiddle", false);
		String description = item.optString("description", "");
		long meterId = item.optLong("meterId", 0);

		return new ReportItem(itemId, itemName, itemType, itemLength, required,
				inputLimitation, initialValue, initialInputMode, multiline,
				widthUnit, width, height, repeatCount, destTemplateId,
				destTemplateVersion, maxValue, minValue, outOfRangeEnable,
				requiredMiddle, templateId, templateVersion, description,
				meterId);
	}

	/**
	 * Makes the same tree-or-plain split as the XML path, but itemType is already known from the
	 * object. Unlike the XML path, the parsed choice is handed to the adapter without a null
	 * check.
	 */
	private static void parseChoice(JSONObject jsonObject, String templateId,
			String templateVersion, String acquireKey, String itemId,
			String itemType, DbAdapter dbAdapter) throws JSONException {
		if (itemType.equals("A")) {
			TreeChoice choice = TreeChoice.parseApiResponse(jsonObject,
					templateId, templateVersion, acquireKey, itemId);

			dbAdapter.insertTreeChoiceInTransaction(choice);
		} else {
			Choice choice = Choice.parseApiResponse(jsonObject, templateId,
					templateVersion, acquireKey, itemId);

			dbAdapter.insertChoiceInTransaction(choice);
		}
	}

	/**
	 * Column names and SQLite types for the reportItems table. Boolean fields are declared text
	 * and hold "true" or "false". nillable is false for every column.
	 */
	public static enum Column implements IColumn {
		KEY_ITEM_ID("itemId", "text"), KEY_ITEM_NAME("itemName", "text"), KEY_ITEM_TYPE("itemType", "text"), KEY_ITEM_LENGTH(
				"itemLength", "integer"), KEY_REQUIRED("required", "text"), KEY_INPUT_LIMITATION(
				"inputLimitation", "text"), KEY_INITIAL_VALUE("initialValue",
				"text"), KEY_INITIAL_INPUT_MODE("initialInputMode", "text"), KEY_MULTILINE(
				"multiline", "text"), KEY_WIDTH_UNIT("widthUnit", "text"), KEY_WIDTH(
				"width", "integer"), KEY_HEIGHT("height", "integer"), KEY_REPEAT_COUNT(
				"repeatCount", "integer"), KEY_DEST_TEMPLATE_ID(
				"destTemplateId", "text"), KEY_DEST_TEMPLATE_VERSION(
				"destTemplateVersion", "text"), KEY_MAX_VALUE("maxValue", "text"), KEY_MIN_VALUE(
				"minValue", "text"), KEY_OUT_OF_RANGE_ENABLE(
				"outOfRangeEnable", "text"), KEY_TEMPLATE_ID("templateId",
				"text"), KEY_TEMPLATE_VERSION("templateVersion", "text"), KEY_REQUIRED_MIDDLE(
				"requiredMiddle", "text"), KEY_DESCRIPTION("description",
				"text"), KEY_METER_ID("meterId", "integer");

		private final String mName;
		private final String mType;

		private Column(String name, String type) {
			mName = name;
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
			// Every column answers false here, whatever its type.
			return false;
		}

	}

	/**
	 * Reads the cursor's current row by column name. getColumnIndexOrThrow throws
	 * IllegalArgumentException when a column is missing from the projection. The values pass
	 * through the public constructor, so Type and size are computed again rather than read back.
	 */
	public static ReportItem retrieve(Cursor fetch) {
		String itemId = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_ITEM_ID.getName()));
		String itemName = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_ITEM_NAME.getName()));
		String itemType = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_ITEM_TYPE.getName()));
		long itemLength = fetch.getLong(fetch
				.getColumnIndexOrThrow(Column.KEY_ITEM_LENGTH.getName()));
		// Boolean.parseBoolean treats anything but "true", ignoring case, as false, including
		// null.
		boolean required = Boolean.parseBoolean(fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_REQUIRED.getName())));
		String inputLimitation = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_INPUT_LIMITATION.getName()));
		String initialValue = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_INITIAL_VALUE.getName()));
		String initialInputMode = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_INITIAL_INPUT_MODE
						.getName()));
		boolean multiline = Boolean.parseBoolean(fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_MULTILINE.getName())));
		// The "" stored for a missing unit maps back to null here.
		Unit widthUnit = Unit.getInstance(fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_WIDTH_UNIT.getName())));
		long width = fetch.getLong(fetch
				.getColumnIndexOrThrow(Column.KEY_WIDTH.getName()));
		long height = fetch.getLong(fetch
				.getColumnIndexOrThrow(Column.KEY_HEIGHT.getName()));
		long repeatCount = fetch.getLong(fetch
				.getColumnIndexOrThrow(Column.KEY_REPEAT_COUNT.getName()));
		String destTemplateId = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_DEST_TEMPLATE_ID.getName()));
		String destTemplateVersion = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_DEST_TEMPLATE_VERSION
						.getName()));
		String maxValue = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_MAX_VALUE.getName()));
		String minValue = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_MIN_VALUE.getName()));
		boolean outOfRangeEnable = Boolean
				.parseBoolean(fetch.getString(fetch
						.getColumnIndexOrThrow(Column.KEY_OUT_OF_RANGE_ENABLE
								.getName())));
		boolean requiredMiddle = Boolean.parseBoolean(fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_REQUIRED_MIDDLE.getName())));
		String templateId2 = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_TEMPLATE_ID.getName()));
		String templateVersion2 = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_TEMPLATE_VERSION
						.getName()));
		String description = fetch.getString(fetch
				.getColumnIndexOrThrow(Column.KEY_DESCRIPTION.getName()));
		long meterId = fetch.getLong(fetch
				.getColumnIndexOrThrow(Column.KEY_METER_ID.getName()));

		return new ReportItem(itemId, itemName, itemType, itemLength, required,
				inputLimitation, initialValue, initialInputMode, multiline,
				widthUnit, width, height, repeatCount, destTemplateId,
				destTemplateVersion, maxValue, minValue, outOfRangeEnable,
				requiredMiddle, templateId2, templateVersion2, description,
				meterId);
	}

	/**
	 * Finds the row for one item by its template id, template version and item id, escaping each
	 * value so a quote inside it cannot end the SQL literal.
	 */
	public static long getRowId(SQLiteDatabase database, String templateId,
			String templateVersion, String itemId) {

		Cursor fetch = Table.REPORT_ITEMS.fetch(
				database,
				Column.KEY_TEMPLATE_ID.getName() + "='" + escapeSql(templateId) + "'"
						+ " AND "
						+ Column.KEY_TEMPLATE_VERSION.getName() + "='"
						+ escapeSql(templateVersion) + "'" + " AND "
						+ Column.KEY_ITEM_ID.getName() + "='" + escapeSql(itemId) + "'");
		return Table.getRowIdAndClose(fetch);
	}

	/**
	 * Sorts by itemId cast to REAL, so item ids order numerically. For example "2" comes before
	 * "10", whereas text order would put "10" first.
	 */
	public static Cursor fetch(String templateId, String templateVersion,
			SQLiteDatabase database) {
		return Table.REPORT_ITEMS.fetchByTemplate(database, templateId,
				templateVersion, "CAST(" + Column.KEY_ITEM_ID.getName()
						+ " AS REAL) ASC");
	}

	/**
	 * Runs the same three-key selection as getRowId and builds an item from the first matching row
	 * only. The cursor is closed before returning. It returns null when nothing matches or the
	 * cursor is null.
	 */
	public static ReportItem fetch(SQLiteDatabase database,
			String templateId, String templateVersion, String itemId) {
		Cursor fetch = Table.REPORT_ITEMS.fetch(
				database,
				Column.KEY_TEMPLATE_ID.getName() + "='" + escapeSql(templateId) + "'"
						+ " AND "
						+ Column.KEY_TEMPLATE_VERSION.getName() + "='"
						+ escapeSql(templateVersion) + "'" + " AND "
						+ Column.KEY_ITEM_ID.getName() + "='" + escapeSql(itemId) + "'");
		if (fetch != null) {
			ReportItem reportItem = null;
			if (fetch.moveToNext()) {
				reportItem = retrieve(fetch);
			}

			fetch.close();
			return reportItem;
		}
		return null;
	}

	/**
	 * Returns an open cursor over the template's rows whose itemType is "T"; the caller must close
	 * it.
	 */
	public static Cursor fetchTemplateType(SQLiteDatabase database,
			String templateId, String templateVersion) {
		StringBuilder buf = new StringBuilder();
		AddSelection(buf, Column.KEY_TEMPLATE_ID.getName(), templateId, false);
		AddSelection(buf, Column.KEY_TEMPLATE_VERSION.getName(),
				templateVersion, true);
		// The literal T is fixed here, so it needs no escaping, unlike the two caller-supplied
		// values.
		buf.append(" AND ").append(Column.KEY_ITEM_TYPE.getName())
				.append("='").append("T").append("'");
		String selection = buf.toString();
		return Table.REPORT_ITEMS.fetch(database, selection);
	}

	private final String mItemId;
	private final String mItemName;
	private final String mItemType;
	private final long mItemLength;
	private final boolean mRequired;
	private final String mInputLimitation;
	private final String mInitialValue;
	private final String mInitialInputMode;
	private final boolean mMultiline;
	private final Unit mWidthUnit;
	private final long mWidth;
	private final long mHeight;
	private final long mRepeatCount;
	private final String mDestTemplateId;
	private final String mDestTemplateVersion;
	private final String mMaxValue;
	private final String mMinValue;
	private final boolean mOutOfRangeEnable;
	private final boolean mRequiredMiddle;
	private final String mTemplateId;
	private final String mTemplateVersion;

	/**
	 * Worked out once from getSize in the constructor and narrowed to int.
	 */
	private final int mSize;
	/**
	 * Resolved once from the normalised codes, so it matches the stored itemType, inputLimitation
	 * and initialInputMode.
	 */
	private final Type mType;
	private final String mDescription;
	private final long mMeterId;

	public ReportItem(String itemId, String itemName, String itemType,
			long itemLength, boolean required, String inputLimitation,
			String initialValue, String initialInputMode, boolean multiline,
			Unit widthUnit, long width, long height, long repeatCount,
			String destTemplateId, String destTemplateVersion,
			String maxValue, String minValue, boolean outOfRangeEnable,
			boolean requiredMiddle, String templateId, String templateVersion,
			String description, long meterId) {
		mItemId = itemId;
		mItemName = itemName;
		// Empty codes become "X" before they are stored and resolved. A template item with type
		// "T" and no limitation or mode therefore carries the codes T, X, X.
		mItemType = itemType.length() == 0 ? "X" : itemType;
		mItemLength = itemLength;
		mRequired = required;
		mInputLimitation = inputLimitation.length() == 0 ? "X"
				: inputLimitation;
		mInitialValue = initialValue;
		mInitialInputMode = initialInputMode.length() == 0 ? "X"
				: initialInputMode;
		mMultiline = multiline;
		mWidthUnit = widthUnit;
		mWidth = width;
		mHeight = height;
		mRepeatCount = repeatCount;
		mDestTemplateId = destTemplateId;
		mDestTemplateVersion = destTemplateVersion;
		mMaxValue = maxValue;
		mMinValue = minValue;
		mOutOfRangeEnable = outOfRangeEnable;
		mRequiredMiddle = requiredMiddle;
		mTemplateId = templateId;
		mTemplateVersion = templateVersion;

		mType = SAUtils.getType(mItemType, mInputLimitation,
				mInitialInputMode);

		// サイズ判定
		mSize = (int) getSize(mItemType, mInputLimitation, mItemLength, mWidth,
				mHeight);
		mDescription = description;
		mMeterId = meterId;
	}

	/**
	 * Checks the input limitation before the item type, so a limitation match decides the size
	 * even for photo items. Examples: limitation A with length 20 gives 60; E or N give the length
	 * itself; D, R or C give 2.
	 */
	private long getSize(String itemType, String inputLimitation,
			long itemLength, long width, long height) {
		if (inputLimitation.equals("A")) {
			// 文字列型
			return (long) (itemLength * 3);
		} else if (inputLimitation.equals("E") || inputLimitation.equals("N")) {
			// 数字（整数）の場合
			// 数字（実数）の場合
			return itemLength;
		} else if (inputLimitation.equals("D") || inputLimitation.equals("R")
				|| inputLimitation.equals("C")) {
			// 日付系
			return 2;
		}

		// Only reached when the limitation is none of A, E, N, D, R or C. Integer division
		// truncates: 1200 by 1000 gives 200, and 100 by 50 gives 0.
		if (itemType.equals("P")) {
			// 写真ファイル
			return width * height / 6000;
		}

		// Any other combination gets a fixed size of 100.
		return 100;
	}

	/**
	 * The reverse of retrieve: it uses the same column names, writes booleans as "true" or "false"
	 * text, and writes a null unit as "".
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(Column.KEY_ITEM_ID.getName(), mItemId);
		cv.put(Column.KEY_ITEM_NAME.getName(), mItemName);
		cv.put(Column.KEY_ITEM_TYPE.getName(), mItemType);
		cv.put(Column.KEY_ITEM_LENGTH.getName(), mItemLength);
		cv.put(Column.KEY_REQUIRED.getName(), String.valueOf(mRequired));
		cv.put(Column.KEY_INPUT_LIMITATION.getName(), mInputLimitation);
		cv.put(Column.KEY_INITIAL_VALUE.getName(), mInitialValue);
		cv.put(Column.KEY_INITIAL_INPUT_MODE.getName(),
				mInitialInputMode);
		cv.put(Column.KEY_MULTILINE.getName(), String.valueOf(mMultiline));
		cv.put(Column.KEY_WIDTH_UNIT.getName(),
				mWidthUnit == null ? "" : mWidthUnit.getValue());
		cv.put(Column.KEY_WIDTH.getName(), mWidth);
		cv.put(Column.KEY_HEIGHT.getName(), mHeight);
		cv.put(Column.KEY_REPEAT_COUNT.getName(), mRepeatCount);
		cv.put(Column.KEY_DEST_TEMPLATE_ID.getName(),
				mDestTemplateId);
		cv.put(Column.KEY_DEST_TEMPLATE_VERSION.getName(),
				mDestTemplateVersion);
		cv.put(Column.KEY_MAX_VALUE.getName(), mMaxValue);
		cv.put(Column.KEY_MIN_VALUE.getName(), mMinValue);
		cv.put(Column.KEY_OUT_OF_RANGE_ENABLE.getName(),
				String.valueOf(mOutOfRangeEnable));
		cv.put(Column.KEY_REQUIRED_MIDDLE.getName(),
				String.valueOf(mRequiredMiddle));
		cv.put(Column.KEY_TEMPLATE_ID.getName(), mTemplateId);
		cv.put(Column.KEY_TEMPLATE_VERSION.getName(),
				mTemplateVersion);
		cv.put(Column.KEY_DESCRIPTION.getName(), mDescription);
		cv.put(Column.KEY_METER_ID.getName(), mMeterId);
		return cv;
	}

	/**
	 * Appends key='value' with the value's quotes doubled, and prefixes " AND " when needAnd is
	 * set. A null value is appended as the text null inside the quotes.
	 */
	private static void AddSelection(StringBuilder selection, String key,
			String value, boolean needAnd) {
		if (needAnd) {
			selection.append(" AND ");
		}
		selection.append(key);
		selection.append("='");
		selection.append(escapeSql(value));
		selection.append("'");
	}

	// Doubles single quotes so the value stays inside its SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public String getItemId() {
		return mItemId;
	}

	public String getItemName() {
		return mItemName;
	}

	public Type getType() {
		return mType;
	}

	public long getItemLength() {
		return mItemLength;
	}

	public boolean isRequired() {
		return mRequired;
	}

	public boolean isRequiredMiddle() {
		return mRequiredMiddle;
	}

	public String getInitialValue() {
		return mInitialValue;
	}

	public boolean isMultiline() {
		return mMultiline;
	}

	public Unit getWidthUnit() {
		return mWidthUnit;
	}

	public long getWidth() {
		return mWidth;
	}

	public long getHeight() {
		return mHeight;
	}

	public long getRepeatCount() {
		return mRepeatCount;
	}

	public String getDestTemplateId() {
		return mDestTemplateId;
	}

	public String getDestTemplateVersion() {
		return mDestTemplateVersion;
	}

	public String getMaxValue() {
		return mMaxValue;
	}

	public String getMinValue() {
		return mMinValue;
	}

	public boolean isOutOfRangeEnable() {
		return mOutOfRangeEnable;
	}

	public String getTemplateId() {
		return mTemplateId;
	}

	public String getTemplateVersion() {
		return mTemplateVersion;
	}

	public int getSize() {
		return mSize;
	}

	public String getDescription() {
		return mDescription;
	}

	public long getMeterId() {
		return mMeterId;
	}

	/**
	 * A meterId of 0, the default when the source has none, means no meter.
	 */
	public boolean isEnabledMeter() {
		return mMeterId != 0;
	}

	public boolean hasDescription() {
		// False for both null and empty descriptions.
		return mDescription != null && mDescription.length() > 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mItemId == null) ? 0 : mItemId.hashCode());
		result = prime * result
				+ ((mTemplateId == null) ? 0 : mTemplateId.hashCode());
		result = prime * result
				+ ((mTemplateVersion == null) ? 0 : mTemplateVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof accepts subclasses, and only item id, template id and template version are
		// compared; each pair counts as equal when both sides are null.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ReportItem))
			return false;
		ReportItem other = (ReportItem) obj;
		if (mItemId == null) {
			if (other.mItemId != null)
				return false;
		} else if (!mItemId.equals(other.mItemId))
			return false;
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
