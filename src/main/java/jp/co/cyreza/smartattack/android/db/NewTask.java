/*
 * Holds the details of a task being created (group, instructor, executor, execution date, place
 * with coordinates and map scale, template, timestamp) and turns it into one flat string and back.
 * toString joins the seventeen fields in a fixed order with SEPARATOR between them, and parse
 * splits that string and reads the fields back by position. The order in toString and the token
 * indexes in parse must match exactly. Only the task name and the registered flag can change after
 * construction.
 */
package jp.co.cyreza.smartattack.android.db;

public class NewTask {
	/**
	 * Values must not themselves contain this text, or parse would split a field in two and every
	 * later token would shift by one.
	 */
	private static final String SEPARATOR = "#separator#";
	private final String mGroupId;
	private final String mGroupName;
	private final String mInstructorId;
	private final String mExecutionPerson;
	private final long mExecDate;
	/**
	 * Not final, so setTaskName can replace it; parse always restores it as a String, whatever
	 * CharSequence type it held before.
	 */
	private CharSequence mTaskName;
	private final String mPlaceId;
	private final String mPlaceName;
	private final String mPlaceAddress;
	private final double mLatitude;
	private final double mLongitude;
	private final int mScaleDenominator;
	private final String mTemplateId;
	private final String mTemplateVersion;
	private final String mTemplateName;
	private final long mTimestamp;
	/**
	 * Changed through setRegistered; serialized last, as "true" or "false".
	 */
	private boolean mRegistered;

	public NewTask(String groupId, String groupName, String instructorId,
			String executionPerson, long execDate, CharSequence taskName,
			String placeId, String placeName, String placeAddress,
			double latitude, double longitude, int scaleDenominator,
			String templateId, String templateVersion, String templateName,
			long timestamp, boolean registered) {
		super();
		mGroupId = groupId;
		mGroupName = groupName;
		mInstructorId = instructorId;
		mExecutionPerson = executionPerson;
		mExecDate = execDate;
		mTaskName = taskName;
		mPlaceId = placeId;
		mPlaceName = placeName;
		mPlaceAddress = placeAddress;
		mLatitude = latitude;
		mLongitude = longitude;
		mScaleDenominator = scaleDenominator;
		mTemplateId = templateId;
		mTemplateVersion = templateVersion;
		mTemplateName = templateName;
		mTimestamp = timestamp;
		mRegistered = registered;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public String getInstructorId() {
		return mInstructorId;
	}

	public String getExecutionPerson() {
		return mExecutionPerson;
	}

	public long getExecDate() {
		return mExecDate;
	}

	public CharSequence getTaskName() {
		return mTaskName;
	}

	public void setTaskName(CharSequence taskName) {
		mTaskName = taskName;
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

	public String getTemplateId() {
		return mTemplateId;
	}

	public String getTemplateVersion() {
		return mTemplateVersion;
	}

	public String getTemplateName() {
		return mTemplateName;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public boolean isRegistered() {
		return mRegistered;
	}

	public void setRegistered(boolean registered) {
		mRegistered = registered;
	}

	@Override
	public String toString() {
		// A null String field is appended as the text "null", and parse gives it back as that
		// text, not as null. For example, groupId "g1" and groupName "A" start the result as
		// "g1#separator#A#separator#...", with 16 separators in all.
		StringBuilder builder = new StringBuilder();
		builder.append(mGroupId);
		builder.append(SEPARATOR);
		builder.append(mGroupName);
		builder.append(SEPARATOR);
		builder.append(mInstructorId);
		builder.append(SEPARATOR);
		builder.append(mExecutionPerson);
		builder.append(SEPARATOR);
		builder.append(mExecDate);
		builder.append(SEPARATOR);
		builder.append(mTaskName);
		builder.append(SEPARATOR);
		builder.append(mPlaceId);
		builder.append(SEPARATOR);
		builder.append(mPlaceName);
		builder.append(SEPARATOR);
		builder.append(mPlaceAddress);
		builder.append(SEPARATOR);
		builder.append(mLatitude);
		builder.append(SEPARATOR);
		builder.append(mLongitude);
		builder.append(SEPARATOR);
		builder.append(mScaleDenominator);
		builder.append(SEPARATOR);
		builder.append(mTemplateId);
		builder.append(SEPARATOR);
		builder.append(mTemplateVersion);
		builder.append(SEPARATOR);
		builder.append(mTemplateName);
		builder.append(SEPARATOR);
		builder.append(mTimestamp);
		builder.append(SEPARATOR);
		builder.append(mRegistered);
		return builder.toString();
	}

	/**
	 * Returns null for null or empty input. Fewer than 17 tokens throws
	 * ArrayIndexOutOfBoundsException, and bad numbers throw NumberFormatException. The registered
	 * token is true only for "true" in any case and false for any other text.
	 */
	public static NewTask parse(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		// split takes a regular expression, but '#' has no special meaning in the default mode, so
		// the separator matches literally. Trailing empty tokens are dropped, but the last field
		// is never empty because it is a boolean.
		String[] token = str.split(SEPARATOR);
		return new NewTask(
			token[0],  // groupId
			token[1],  // groupName
			token[2],  // instructorId
			token[3],  // executionPerson
			Long.parseLong   (token[4]),   // execDate
			token[5],  //taskName
			token[6],  // placeId
			token[7],  // placeName
			token[8],  // placeAddress
			Double.parseDouble(token[9]),  // latitude
			Double.parseDouble(token[10]), // longitude
			Integer.parseInt(token[11]),   // scaleDenominator
			token[12], // templateId
			token[13], // templateVersion
			token[14], // templateName
			Long.parseLong(token[15]),     //timestamp
			Boolean.parseBoolean(token[16]) //registered
		);
	}

}
