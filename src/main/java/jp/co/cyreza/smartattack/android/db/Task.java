/*
 * Holds one task and converts it between XML from a pull parser, JSON from the API, and rows of
 * the "tasks" table in a SQLCipher database. The static parsers build Task objects through the
 * long constructor. getContentValues writes a Task to the table, and retrieve rebuilds one from a
 * cursor. Because of this, the constructor argument order, the Column names and the "true"/"false"
 * text encoding of booleans must stay in step across all three paths. The nested Status enum
 * models the task workflow. Its numeric values are stored in the status column and pasted into SQL
 * filters, and ApiTaskStatus maps API status names onto it.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Most fields are final. After construction, only the task id, status, update date, report flags,
 * comment, past-reference parts and saved update date can change.
 */
public class Task implements Row, TaskHeader {

	/**
	 * Not final, so updateTaskId can change it after the row has been located by the old id.
	 */
	private String mTaskId;

	private final String mGroupId;
	private final String mGroupName;
	private final String mInstructorId;
	private final String mExecutionPerson;
	/**
	 * Kept as a CharSequence; getDate, getTime and getDateSlash all derive their values from it.
	 */
	private final CharSequence mExecutionTime;
	private final CharSequence mTaskName;
	private final String mPlaceId;
	private final String mPlaceName;
	private final String mPlaceAddress;
	private final double mLatitude;
	private final double mLongitude;
	private final long mScaleDenominator;
	private final String mTemplateId;
	private final String mTemplateVersion;
	/**
	 * May be null when the XML had no taskStates element or when a stored value is unknown to
	 * Status.getInstance; getContentValues and isUnreported dereference it.
	 */
	private Status mStatus;
	private final boolean mDeleted;
	/**
	 * Set through String.valueOf, so a null update date is held as the text "null".
	 */
	private String mUpdateDate;

	private boolean mHasReport;
	private boolean mRegisteredReport;
	
	private String mTaskComment;

  /**
   * Together with mPastReferenceTemplateVersion, this forms the "id_version" text that
   * getPastReferenceTaskInfo returns and the database stores.
   */
  private String mPastReferenceTaskId;

  private String mPastReferenceTemplateVersion;

	/**
	 * No constructor sets this and getContentValues does not persist it; only setSavedUpdateDate
	 * assigns it.
	 */
	private String mSavedUpdateDate;

	/**
	 * Walks the whole event stream from the parser's current position and returns one Task for
	 * each task element it closes.
	 */
	public static List<TaskHeader> parse(XmlPullParser parser) {
		List<TaskHeader> tasks = new ArrayList<TaskHeader>();

		try {
			int eventType;
			eventType = parser.getEventType();

			// These locals hold the task that is currently open. They are reset at every task
			// start tag, so a field missing from one task does not inherit the previous task's
			// value.
			String taskId = "";
			String groupId = "";
			String groupName = "";
			String instructorId = "";
			String executionPerson = "";
			String executionTime = "";
			String taskName = "";
			String placeId = "";
			String placeName = "";
			String placeAddress = "";
			double latitude = 0;
			double longitude = 0;
			long scaleDenominator = 0;
			String templateId = "";
			String templateVersion = "";
			Status status = null;
			boolean deleted = false;
			String updateDate = "";
			boolean registeredReport = false;
			String taskComment = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String localName = parser.getName();
					if (localName.equals("task")) {
						taskId = "";
						groupId = "";
						groupName = "";
						instructorId = "";
						executionPerson = "";
						executionTime = "";
						taskName = "";
						placeId = "";
						placeName = "";
						placeAddress = "";
						latitude = 0;
						longitude = 0;
						scaleDenominator = 0;
						templateId = "";
						templateVersion = "";
						status = null;
						deleted = false;
						updateDate = "";
						registeredReport = false;
						taskComment = null;
					} else if (localName.equals("taskId")) {
						// nextText returns the element's text and leaves the parser on its end
						// tag, so the next() at the bottom of the loop moves past the element.
						taskId = parser.nextText();
					} else if (localName.equals("groupId")) {
						groupId = parser.nextText();
					} else if (localName.equals("groupName")) {
						groupName = parser.nextText();
					} else if (localName.equals("indicatorId")) {
						// The XML elements indicatorId and indicatorName fill instructorId and
						// executionPerson.
						instructorId = parser.nextText();
					} else if (localName.equals("indicatorName")) {
						executionPerson = parser.nextText();
					} else if (localName.equals("executionTime")) {
						executionTime = parser.nextText();
					} else if (localName.equals("taskName")) {
						taskName = parser.nextText();
					} else if (localName.equals("placeId")) {
						placeId = parser.nextText();
					} else if (localName.equals("placeName")) {
						placeName = parser.nextText();
					} else if (localName.equals("placeAddress")) {
						placeAddress = parser.nextText();
					} else if (localName.equals("latitude")) {
						latitude = SAUtils.parseDouble(parser.nextText());
					} else if (localName.equals("longitude")) {
						longitude = SAUtils.parseDouble(parser.nextText());
					} else if (localName.equals("scaleDenominator")) {
						scaleDenominator = SAUtils.parseLong(parser.nextText());
					} else if (localName.equals("templateId")) {
						templateId = parser.nextText();
					} else if (localName.equals("templateVersion")) {
						templateVersion = parser.nextText();
					} else if (localName.equals("taskStates")) {
						status = SAUtils.getStatus(SAUtils.parseLong(parser.nextText()));
					} else if (localName.equals("effectiveFlg")) {
						// Only the text "true" (in any case) marks the task as active; anything
						// else, including empty text, sets deleted to true.
						deleted = ! Boolean.parseBoolean(parser.nextText());
					} else if (localName.equals("update")) {
						updateDate = parser.nextText();
          } else if (localName.equals("registeredReport")) {
						registeredReport = Boolean.parseBoolean(parser.nextText());
					} else if (localName.equals("comment")) {
						taskComment = parser.nextText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String localName = parser.getName();
					if (localName.equals("task")) {
						// A task is added only at its closing tag. hasReport is passed as false
						// and the past-reference info as "", so both past-reference parts come out
						// empty.
						tasks.add(new Task(taskId, groupId, groupName, instructorId,
                  executionPerson, executionTime, taskName, placeId,
                  placeName, placeAddress, latitude, longitude,
                  scaleDenominator, templateId, templateVersion, status,
                  deleted, updateDate, false, registeredReport, "", taskComment));
					} else if (localName.equals("taskListResponse")) {
						// Stops at the end of taskListResponse. If that tag never appears, the
						// loop runs to END_DOCUMENT and the list is returned below.
						return tasks;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any exception from the parser or from the value conversions is rethrown unchecked,
			// so the caller gets no partial list.
			throw new RuntimeException(e);
		}

		return tasks;
	}
	/**
	 * Collects the text of every taskId element, at any depth, in document order and with
	 * duplicates kept.
	 */
	public static List<String> parseTaskIds(XmlPullParser parser) {
		List<String> taskIds = new ArrayList<String>();

		try {
			int eventType;
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String localName = parser.getName();
					if (localName.equals("taskId")) {
						taskIds.add(parser.nextText());
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return taskIds;

	}

	public static boolean hasNext(JSONObject json) throws JSONException {
		// Returns true when the "tasks" object has a "link" key, whatever its value; a missing
		// "tasks" object gives false.
		JSONObject tasksObj = json.optJSONObject("tasks");
		if (tasksObj != null) {
			return tasksObj.has("link");
		} else {
			return false;
		}
	}
	/**
	 * The API sends "task" either as an array or as a single object, and both are handled. Any
	 * other value type is ignored, and a missing "tasks" or "task" yields an empty list.
	 */
	public static List<Task> parseApiResponse(JSONObject json) throws JSONException {
		List<Task> tasks = new ArrayList<Task>();
		JSONObject tasksObj = json.optJSONObject("tasks");
		if (tasksObj == null) {
			return tasks;
		}
		Object taskObj = tasksObj.opt("task");
		if (taskObj == null) {
			return tasks;
		}
		if (taskObj instanceof JSONArray) {
			JSONArray taskObjArray = (JSONArray) taskObj;
			for (int i=0; i<taskObjArray.length(); i++) {
				// getJSONObject throws a JSONException if an array element is not an object, which
				// aborts the whole list.
				tasks.add(parseTask(taskObjArray.getJSONObject(i)));
			}
		} else if (taskObj instanceof JSONObject) {
				tasks.add(parseTask((JSONObject) taskObj));
		}
		return tasks;
	}

	/**
	 * The nested group, user, place and template objects are required, because getJSONObject
	 * throws when any of them is absent. Scalar fields fall back to "" or 0.
	 */
	public static Task parseTask(JSONObject taskJson) throws JSONException {
		// A missing "active" flag counts as false, which makes deleted true. hasReport is false;
		// registeredReport is true whenever a "report" object is present. The comment defaults to
		// null, and its column is the only nillable one.
		Task task = new Task(
				taskJson.optString("id", ""),
				taskJson.getJSONObject("group").optString("id", ""),
				taskJson.getJSONObject("group").optString("name", ""),

				taskJson.getJSONObject("user").optString("id", ""),
				taskJson.getJSONObject("user").optString("name", ""),

				SAUtils.parseDateString(taskJson.optString("date", "")),
				taskJson.optString("name", ""),

				taskJson.getJSONObject("place").optString("id", ""),
				taskJson.getJSONObject("place").optString("name", ""),
				taskJson.getJSONObject("place").optString("address", ""),

				taskJson.getJSONObject("place").optDouble("latitude", 0),
				taskJson.getJSONObject("place").optDouble("longitude", 0),
				taskJson.getJSONObject("place").optLong("scale", 0),

				taskJson.getJSONObject("template").optString("id", ""),
				taskJson.getJSONObject("template").optString("version", ""),


				getStatusForApi(taskJson.optString("status","")),

				! taskJson.optBoolean("active", false),

				SAUtils.parseDateString(taskJson.optString("updated", "")),
        false,
				taskJson.optJSONObject("report") != null,
				"",
				taskJson.optString("comment", null));
		return task;
	}

	/**
	 * ApiTaskStatus.getInstance falls back to SEND, so an empty or unrecognised name maps to
	 * Status.NEW.
	 */
	public static Status getStatusForApi(String statusName) {
		ApiTaskStatus apiStatus = ApiTaskStatus.getInstance(statusName);
		return apiStatus != null?apiStatus.getTaskStatus():null;
	}
	/**
	 * Each constant carries its stored value, a reported flag, a short and a verbose string
	 * resource, and the stored values of the statuses getNextStatus moves to when the task is
	 * ready or not ready. The 17 values are distinct, so MAP is one-to-one.
	 */
	public enum Status {
		/**
		 * NEW (1) moves to 2 (READY_NEW) when ready and to 1 (itself) when not, so NEW and
		 * READY_NEW toggle between each other.
		 */
		NEW(1, false, R.string.task_status_new, R.string.task_status_new_v, 2, 1),
		READY_NEW(2, false, R.string.task_status_ready, R.string.task_status_ready_v, 2, 1),
		NEW_TASK(7, false, R.string.task_status_new, R.string.task_status_new_task_v, 8, 7),
		READY_NEW_TASK(8, false, R.string.task_status_ready, R.string.task_status_ready_new_task_v, 8, 7),
		NEW_TASK_REGISTERED(9, false, R.string.task_status_new, R.string.task_status_new_task_registered_v, 10, 9),
		READY_NEW_TASK_REGISTERED(10, false, R.string.task_status_ready, R.string.task_status_ready_new_task_registered_v, 10, 9),
		READY_BACK(3, true, R.string.task_status_ready, R.string.task_status_ready_back_v, 3, 15),
		DONE(4, true, R.string.task_status_done, R.string.task_status_done_v, 11, 12),
		READY_DONE(11, true, R.string.task_status_done, R.string.task_status_done_v, 11, 12),
		READY_DONE_CHILD(17, true, R.string.task_status_ready, R.string.task_status_done_v, 17, 16),
		NOT_READY_DONE(12, true, R.string.task_status_done, R.string.task_status_done_v, 11, 12),
		NOT_READY_DONE_CHILD(16, true, R.string.task_status_new, R.string.task_status_done_v, 17, 16),
		MIDDLE(13, true, R.string.task_status_done, R.string.task_status_middle_v, 13, 13),
		BACK(5, true, R.string.task_status_back, R.string.task_status_back_v, 3, 15),
		END(6, true, R.string.task_status_end, R.string.task_status_end_v, 11, 14),
		NOT_READY_END(14, true, R.string.task_status_new, R.string.task_status_end_v, 11, 14),
		NOT_READY_BACK(15, true, R.string.task_status_new, R.string.task_status_back_v, 3, 15);

		private long mValue;
		private boolean mIsReported;
		private long mReadyStatusValue;
		private long mNotReadyStatusValue;
		private int mId;
		private int mVerboseId;

		Status(long value, boolean isReported, int id, int viewId, long readyValue, long notReadyValue) {
			mValue = value;
			mIsReported = isReported;
			mId = id;
			mVerboseId = viewId;
			mReadyStatusValue = readyValue;
			mNotReadyStatusValue = notReadyValue;
		}

		/**
		 * Filled once when the class initialises. A value that no constant uses, such as 0, is
		 * absent, and getInstance returns null for it.
		 */
		private static final Map<Long, Status> MAP;
		static {
			MAP = new HashMap<Long, Status>();
			for (Status status : Status.values()) {
				MAP.put(status.getValue(), status);
			}
		}

		/**
		 * The target is first looked up by value, and the done family is then re-chosen by
		 * placement. For example, DONE with isReady true looks up 11 (READY_DONE). That becomes
		 * READY_DONE if isPlace or isChild is set, and READY_DONE_CHILD otherwise. With isReady
		 * false it looks up 12 and picks NOT_READY_DONE or NOT_READY_DONE_CHILD by the same test.
		 */
		public Status getNextStatus(boolean isReady, boolean isPlace, boolean isChild) {
			Status ret;
			if (isReady) {
				ret = getInstance(mReadyStatusValue);
				if (ret == READY_DONE || ret == READY_DONE_CHILD) {
					ret = (isPlace || isChild) ? READY_DONE : READY_DONE_CHILD;
				}
			} else {
				ret = getInstance(mNotReadyStatusValue);
				if (ret == NOT_READY_DONE || ret == NOT_READY_DONE_CHILD) {
					ret = (isPlace || isChild) ? NOT_READY_DONE : NOT_READY_DONE_CHILD;
				}
			}
			return ret;
		}

		public static Status getInstance(long value) {
			return MAP.get(value);
		}

		public long getValue() {
			return mValue;
		}
		public int getId() {
			return mId;
		}
		public int getVerboseId() {
			return mVerboseId;
		}
		public boolean isReported() {
			return mIsReported;
		}
		public boolean isUpdated() {
			// Only BACK counts as updated, while READY_BACK and NOT_READY_BACK do not.
			return this == BACK;
		}
		public boolean isEditable() {
			return this != END;
		}
		public boolean isDeletable() {
			return this == NEW_TASK || this == READY_NEW_TASK || this == NEW_TASK_REGISTERED || this == READY_NEW_TASK_REGISTERED;
		}
		public boolean isNew() {
			return this == NEW || this == NEW_TASK || this == NEW_TASK_REGISTERED;
		}
		public boolean isRegistered() {
			return this == NEW_TASK_REGISTERED || this == READY_NEW_TASK_REGISTERED;
		}
		public boolean isReady() {
			return this == READY_NEW || this == READY_NEW_TASK || this == READY_NEW_TASK_REGISTERED || this == READY_BACK;
		}
		/**
		 * Adds NEW, NEW_TASK, NEW_TASK_REGISTERED, MIDDLE and NOT_READY_BACK to the four statuses
		 * that isReady accepts.
		 */
		public boolean isReadyMiddle() {
			return this == READY_NEW || this == READY_NEW_TASK || this == READY_NEW_TASK_REGISTERED || this == READY_BACK ||
					this == NEW || this == NEW_TASK || this == NEW_TASK_REGISTERED || this == MIDDLE || this == NOT_READY_BACK;
		}
		public boolean isEnablePdf() {
		  // MIDDLE is reported but is excluded here, so only fully reported statuses enable the
		  // PDF.
		  return mIsReported && this != MIDDLE;
		}

		/**
		 * DONE, READY_DONE and NOT_READY_DONE count as one group, NEW and READY_NEW as another,
		 * and everything else matches only itself. So NOT_READY_DONE.isSame(READY_DONE) is true,
		 * while NEW_TASK.isSame(READY_NEW_TASK) is false.
		 */
		public boolean isSame(Status status) {
			return (this == DONE || this == READY_DONE || this == NOT_READY_DONE) && (status == DONE || status == READY_DONE || status == NOT_READY_DONE) ||
				   (this == Status.NEW || this == Status.READY_NEW) && (status == Status.NEW || status == Status.READY_NEW) ||
				   (this == status);
		}
		
	}
	/**
	 * Both "new" and "send" map to Status.NEW.
	 */
	private enum ApiTaskStatus {
		NEW("new", Status.NEW),
		SEND("send", Status.NEW),
		REPORTED("reported", Status.DONE),
		CONFIRMED("confirmed", Status.END),
		BACK("back", Status.BACK);

		private String mStatusName;
		private Status mStatus;

		ApiTaskStatus(String statusName, Status status) {
			mStatusName = statusName;
			mStatus = status;
		}
		/**
		 * The names are compared case-sensitively in declaration order. A null or unmatched name
		 * falls through to SEND.
		 */
		public static ApiTaskStatus getInstance(String statusName) {
			for (ApiTaskStatus s: ApiTaskStatus.values()) {
				if (s.mStatusName.equals(statusName)) {
					return s;
				}
			}
			return SEND;
		}
		public Status getTaskStatus() {
			return mStatus;
		}
	}

	/**
	 * Column names below are the keys used by getContentValues and retrieve. Boolean columns are
	 * declared as text and hold "true" or "false".
	 */
	public static final String TABLE_NAME = "tasks";

	public enum Column implements IColumn {
		KEY_TASK_ID("taskId", "text"),
		KEY_GROUP_ID("groupId", "text"),
		KEY_GROUP_NAME("groupName", "text"),
		KEY_INSTRUCTOR_ID("instructorId", "text"),
		KEY_EXECUTION_PERSON("executionPerson", "text"),
		KEY_EXECUTION_TIME("executionTime", "text"),
		KEY_TASK_NAME("taskName", "text"),
		KEY_PLACE_ID("placeId", "text"),
		KEY_PLACE_NAME("placeName", "text"),
		KEY_PLACE_ADDRESS("placeAddress", "text"),
		KEY_LATITUDE("latitude", "real"),
		KEY_LONGITUDE("longitude", "real"),
		KEY_SCALE_DENOMINATOR("scaleDenominator", "integer"),
		KEY_TEMPLATE_ID("templateId", "text"),
		KEY_TEMPLATE_VERSION("templateVersion", "text"),
		KEY_STATUS("status", "integer"),
		KEY_DELETED("deleted", "text"),
		KEY_UPDATE_DATE("updateDate", "text"),
		KEY_DATE("date", "text"),
		KEY_HAS_REPORT("hasReport", "text"),
		KEY_REGISTERD_REPORT("registerdReport", "text"),
		KEY_PAST_REFERENCE_TASK_INFO("pastReferenceTaskInfo", "text"),
		/**
		 * This is the only column constructed as nillable.
		 */
		KEY_TASK_COMMENT("taskComment", "text", true);

		private final String mName;
		private final String mType;
		private final boolean mNillable;

		private Column(String name, String type) {
			// The two-argument form marks the column as not nillable.
			this(name, type, false);
		}
		private Column(String name, String type, boolean nillable) {
			mName = name;
			mType = type;
			mNillable = nillable;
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
			return mNillable;
		}
	}

	/**
	 * Takes the past-reference info as one "id_version" string and splits it into two fields.
	 */
	public Task(String taskId, String groupId, String groupName,
			String instructorId, String executionPerson,
			CharSequence executionTime, CharSequence taskName, String placeId,
			String placeName, String placeAddress, double latitude, double longitude,
			long scaleDenominator, String templateId, String templateVersion,
			Status status, boolean deleted, CharSequence updateDate, boolean hasReport,
			boolean registeredReport, String pastReferenceInfo, String taskComment) {
		super();
		mTaskId = taskId;
		mGroupId = groupId;
		mGroupName = groupName;
		mInstructorId = instructorId;
		mExecutionPerson = executionPerson;
		mExecutionTime = executionTime;
		mTaskName = taskName;
		mPlaceId = placeId;
		mPlaceName = placeName;
		mPlaceAddress = placeAddress;
		mLatitude = latitude;
		mLongitude = longitude;
		mScaleDenominator = scaleDenominator;
		mTemplateId = templateId;
		mTemplateVersion = templateVersion;
		mStatus = status;
		mDeleted = deleted;
		// String.valueOf turns a null argument into the text "null" rather than a null field.
		mUpdateDate = String.valueOf(updateDate);
		mHasReport = hasReport;
		mRegisteredReport = registeredReport;
		mTaskComment = taskComment;
		// The value needs exactly two parts after splitting on "_". For example, "T100_2" gives
		// "T100" and "2". "abc", "a_b_c" and "abc_" (split drops the trailing empty part) all
		// leave both fields "", as does null.
		if (pastReferenceInfo != null && pastReferenceInfo.split("_").length == 2) {
		  mPastReferenceTaskId = pastReferenceInfo.split("_")[0];
		  mPastReferenceTemplateVersion = pastReferenceInfo.split("_")[1];
		} else {
      mPastReferenceTaskId = "";
      mPastReferenceTemplateVersion = "";
		}
	}
	
	/**
	 * The past-reference pair is rebuilt through getPastReferenceTaskInfo and split again.
	 * mSavedUpdateDate is not carried over, so the copy starts with it null.
	 */
	public Task(Task source) {
	  this(source.getTaskId(), source.getGroupId(),
        source.getGroupName(), source.getInstructorId(), source.getExecutionPerson(),
        source.getExecutionTime(), source.getTaskName(), source.getPlaceId(),
        source.getPlaceName(), source.getPlaceAddress(), source.getLatitude(),
        source.getLongitude(), source.getScaleDenominator(), source.getTemplateId(),
        source.getTemplateVersion(), source.getStatus(), source.isDeleted(),
        source.getUpdateDate(), source.hasReport(),source.registeredReport(), source.getPastReferenceTaskInfo(),source.getTaskComment());
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_TASK_ID.getName(), mTaskId);
		values.put(Column.KEY_GROUP_ID.getName(), mGroupId);
		values.put(Column.KEY_GROUP_NAME.getName(), mGroupName);
		values.put(Column.KEY_INSTRUCTOR_ID.getName(), mInstructorId);
		values.put(Column.KEY_EXECUTION_PERSON.getName(), mExecutionPerson);
		values.put(Column.KEY_EXECUTION_TIME.getName(), String.valueOf(mExecutionTime));
		values.put(Column.KEY_TASK_NAME.getName(), String.valueOf(mTaskName));
		values.put(Column.KEY_PLACE_ID.getName(), mPlaceId);
		values.put(Column.KEY_PLACE_NAME.getName(), mPlaceName);
		values.put(Column.KEY_PLACE_ADDRESS.getName(), mPlaceAddress);
		values.put(Column.KEY_LATITUDE.getName(), mLatitude);
		values.put(Column.KEY_LONGITUDE.getName(), mLongitude);
		values.put(Column.KEY_SCALE_DENOMINATOR.getName(), mScaleDenominator);
		values.put(Column.KEY_TEMPLATE_ID.getName(), mTemplateId);
		values.put(Column.KEY_TEMPLATE_VERSION.getName(), mTemplateVersion);
		values.put(Column.KEY_STATUS.getName(), mStatus.getValue());
		values.put(Column.KEY_DELETED.getName(), String.valueOf(mDeleted));
		values.put(Column.KEY_UPDATE_DATE.getName(), String.valueOf(mUpdateDate));
		// Stores a derived day key alongside the full execution time.
		values.put(Column.KEY_DATE.getName(), getDate());
		values.put(Column.KEY_HAS_REPORT.getName(), String.valueOf(mHasReport));
		// The registered-report column receives mRegisteredReport only while the status isNew
		// (NEW, NEW_TASK, NEW_TASK_REGISTERED). For other statuses it receives mHasReport, and
		// retrieve then reads that back into mRegisteredReport.
		values.put(Column.KEY_REGISTERD_REPORT.getName(), String.valueOf(mStatus.isNew() ? mRegisteredReport : mHasReport));
		values.put(Column.KEY_PAST_REFERENCE_TASK_INFO.getName(), getPastReferenceTaskInfo());
		values.put(Column.KEY_TASK_COMMENT.getName(), getTaskComment());
		return values;
	}
	private String getDate() {
		// Takes the first ten characters and replaces each "-" with "/", so "YYYY-MM-DDThh:mm"
		// becomes "YYYY/MM/DD". A shorter value makes subSequence throw an
		// IndexOutOfBoundsException.
		return String.valueOf(mExecutionTime.subSequence(0, 10)).replaceAll("-", "/");
	}

	/**
	 * Reads the row the cursor is currently on. Each column is found by name with
	 * getColumnIndexOrThrow, so the cursor must include every Column or an
	 * IllegalArgumentException is thrown. The status becomes null for an unknown stored value.
	 */
	public static Task retrieve(Cursor cursor) {
		return new Task(
				getTaskId(cursor),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_ID
						.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_GROUP_NAME
						.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_INSTRUCTOR_ID
						.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_EXECUTION_PERSON
						.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_EXECUTION_TIME
						.getName())),
				getTaskName(cursor),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_PLACE_ID
						.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_PLACE_NAME
						.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_PLACE_ADDRESS.getName())),
				cursor.getDouble(cursor.getColumnIndexOrThrow(Column.KEY_LATITUDE
						.getName())),
				cursor.getDouble(cursor.getColumnIndexOrThrow(Column.KEY_LONGITUDE
						.getName())),
				cursor.getLong(cursor
						.getColumnIndexOrThrow(Column.KEY_SCALE_DENOMINATOR
								.getName())),
				cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TEMPLATE_ID
						.getName())),
				cursor.getString(cursor
						.getColumnIndexOrThrow(Column.KEY_TEMPLATE_VERSION
								.getName())),
				getStatus(cursor),
				Boolean.parseBoolean(cursor.getString(cursor
						.getColumnIndexOrThrow(Column.KEY_DELETED.getName()))),
				cursor.getString(cursor
						.getColumnIndexOrThrow(Column.KEY_UPDATE_DATE.getName())),
				hasReport(cursor),
				Boolean.parseBoolean(cursor.getString(cursor
            .getColumnIndexOrThrow(Column.KEY_REGISTERD_REPORT.getName()))),
				cursor.getString(cursor
            .getColumnIndexOrThrow(Column.KEY_PAST_REFERENCE_TASK_INFO.getName())),
        cursor.getString(cursor
            .getColumnIndexOrThrow(Column.KEY_TASK_COMMENT.getName())));
	}
	/**
	 * Used both by retrieve and by isUnreported(Cursor), which reads only the fields it needs
	 * without building a Task.
	 */
	public static boolean hasReport(Cursor cursor) {
		return Boolean.parseBoolean(cursor.getString(cursor
				.getColumnIndexOrThrow(Column.KEY_HAS_REPORT.getName())));
	}

	public static String getTaskId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TASK_ID
				.getName()));
	}
	public static String getTaskName(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_TASK_NAME
				.getName()));
	}
	public static Status getStatus(Cursor cursor) {
		return Status.getInstance(cursor.getLong(cursor
				.getColumnIndexOrThrow(Column.KEY_STATUS.getName())));
	}
	public static String getGroupName(Cursor cursor) {
		return cursor.getString(cursor
				.getColumnIndexOrThrow(Column.KEY_GROUP_NAME.getName()));
	}
	public static String getGroupId(Cursor cursor) {
		return cursor.getString(cursor
				.getColumnIndexOrThrow(Column.KEY_GROUP_ID.getName()));
	}
	public static Cursor fetch(SQLiteDatabase database) {
		// Selects every task with no filter, earliest execution time first.
		return Table.TASKS.fetch(database, (String) null, Column.KEY_EXECUTION_TIME.getName() + " ASC");
	}
	public static Cursor fetchByDate(SQLiteDatabase database, String date) {
		String from = SAUtils.formatQueryDate(date);
		String to = SAUtils.formatQueryDateTo(date);
		// The range ends come from SAUtils and are compared with BETWEEN, so the stored execution
		// time text must sort in the same format.
		String selection = Column.KEY_EXECUTION_TIME.getName() + " BETWEEN '" + from + "' AND '" + to + "'";
		// Tasks with equal execution times are ordered by name and then by id, which keeps the
		// order stable.
		String order = Column.KEY_EXECUTION_TIME.getName() + " ASC, " + Column.KEY_TASK_NAME.getName() + " ASC ," + Column.KEY_TASK_ID.getName() + " ASC";
		return Table.TASKS.fetch(database, selection.toString(), order);
	}
	/**
	 * 指定された日付より前のタスクリストを取得する。
	 *
	 * @param date
	 * @return
	 */
	public static Cursor fetchBefore(SQLiteDatabase database, CharSequence date) {
		// Uses a strict less-than against the formatted start of the given date, so tasks on that
		// date itself are excluded.
		StringBuilder selection = new StringBuilder();
		selection.append(Column.KEY_EXECUTION_TIME.getName());
		selection.append("<'");
		selection.append(SAUtils.formatQueryDate(date.toString()));
		selection.append("'");

		return Table.TASKS.fetch(database, selection.toString(),
				Column.KEY_EXECUTION_TIME.getName() + " ASC");
	}
	/**
	 * 指定された日付より前且つステータスが報告済みのタスクリストを取得する。
	 *
	 * @param date
	 * @return
	 */
	public static Cursor fetchBeforeWithoutNewTask(SQLiteDatabase database,
			CharSequence date) {

	  // Adds a status IN list built from every Status with isReported set, so unreported and new
	  // tasks drop out.
	  String reportedFilterSelection = getReportedFilterSelection();

		StringBuilder selection = new StringBuilder();
		selection.append(Column.KEY_EXECUTION_TIME.getName());
		selection.append("<'");
		selection.append(SAUtils.formatQueryDate(date.toString()));
		selection.append("'");

		return Table.TASKS.fetch(database, selection.toString() + " AND " + reportedFilterSelection,
				Column.KEY_EXECUTION_TIME.getName() + " ASC");
	}
  /**
   * Collects the values of reported statuses in declaration order, which gives "status IN (3, 4,
   * 11, 17, 12, 16, 13, 5, 6, 14, 15)".
   */
  private static String getReportedFilterSelection() {
    StringBuilder builder = new StringBuilder();

	  for (Status status : Status.values()) {
	    if (status.isReported()) {
	      if (builder.length() != 0) {
          builder.append(", ");
	      }
	      builder.append(status.mValue);
	    }
	  }
    return Column.KEY_STATUS.getName() + " IN (" + builder +")";
  }
	/**
	 * 指定された日付且つステータスが指定された状態のタスクリストを取得する。
	 *
	 * @param date
	 * @return
	 */
	public static Cursor fetchByStatus(SQLiteDatabase database,
			String date, Status[] status) {
	  // A null or empty array falls back to the date-only query.
	  if (status == null || status.length == 0) {
	    return fetchByDate(database, date);
	  }
		String from = SAUtils.formatQueryDate(date);
		String to = SAUtils.formatQueryDateTo(date);
		StringBuilder selection = new StringBuilder();
		selection.append(Column.KEY_EXECUTION_TIME.getName());
		selection.append(" BETWEEN '" + from + "' AND '" + to + "'");
		selection.append(" AND (");
		// Every status except the last is followed by " OR ", and then the last is appended. So
		// [NEW, DONE] yields "(status=1 OR status=4)", and a single status yields "(status=x)".
		for (int i = 0, max = status.length - 1; i < max; i ++) {
			appendStatusCond(selection, status[i]);
			selection.append(" OR ");
		}
		appendStatusCond(selection, status[status.length - 1]);
		selection.append(")");
		String order = Column.KEY_EXECUTION_TIME.getName() + " ASC, " + Column.KEY_TASK_NAME.getName() + " ASC ," + Column.KEY_TASK_ID.getName() + " ASC";
		return Table.TASKS.fetch(database, selection.toString(), order);
	}

	private static void appendStatusCond(StringBuilder selection, Status status) {
		selection.append(Column.KEY_STATUS.getName());
		selection.append("=");
		selection.append(status.getValue());
	}

	/**
	 * No date filter and no surrounding parentheses. The array must not be empty, because the
	 * last-element index would be -1 and throw an ArrayIndexOutOfBoundsException.
	 */
	public static Cursor fetchByStatus(SQLiteDatabase database, Status[] statuses) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, n = statuses.length - 1; i < n; i ++) {
			appendStatusCond(sb, statuses[i]);
			sb.append(" OR ");
		}
		appendStatusCond(sb, statuses[statuses.length - 1]);
		return Table.TASKS.fetch(database, sb.toString(), Column.KEY_EXECUTION_TIME.getName() + " ASC");
	}

	public static Task fetch(SQLiteDatabase database, long id) {
		// Returns the first matching row as a Task, or null when nothing matches.
		return retrieveAndClose(Table.TASKS.fetch(database, id));
	}
	public static Task fetchByTaskId(SQLiteDatabase database, String taskId) {
		return retrieveAndClose(Table.TASKS.fetchByTaskId(database, taskId));
	}

	public static List<Task> fetchByPlaceId(SQLiteDatabase database, String placeId) {
	  // Returns every matching row; the list is empty when none match.
	  return retriveAndClose(Table.TASKS.fetchByPlaceId(database, placeId));
	}

	/**
	 * Reads only the first row and closes the cursor itself, so callers must not reuse the cursor.
	 */
	protected static Task retrieveAndClose(Cursor cursor) {
		Task task = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				task = retrieve(cursor);
			}
			cursor.close();
		}
		return task;
	}
  /**
   * Converts each row in turn, then closes the cursor; a null cursor gives an empty list.
   */
  protected static List<Task> retriveAndClose(Cursor cursor) {
    List<Task> list = new ArrayList<Task>();
    if (cursor != null) {
      while (cursor.moveToNext()) {
        list.add(retrieve(cursor));
      }
      cursor.close();
    }
    return list;
  }
	public static Cursor fetchByPlace(SQLiteDatabase database, String placeName) {
		// Uses plain equality on one column; the three methods here differ only in the column they
		// filter.
		return Table.TASKS.fetch(database, Column.KEY_PLACE_NAME, placeName);
	}
	public static Cursor fetchByGroupId(SQLiteDatabase database, String groupId) {
		return Table.TASKS.fetch(database, Column.KEY_GROUP_ID, groupId);
	}
	public static Cursor fetchByUser(SQLiteDatabase database, String executionPerson) {
		return Table.TASKS.fetch(database, Column.KEY_EXECUTION_PERSON, executionPerson);
	}

	public static boolean delete(SQLiteDatabase database, String taskId) {
		boolean ret = Table.TASKS.deleteByTaskId(database, taskId);
		return ret;
	}

	public boolean delete(SQLiteDatabase database) {
		// Deletes by the current id, which after updateTaskId is the new one.
		return delete(database, getTaskId());
	}

	public boolean update(SQLiteDatabase database) {
		return Table.TASKS.updateByTaskId(database, this, getTaskId());
	}
	public boolean updateTaskId(SQLiteDatabase database, String newTaskId) {
		// The old id is captured before setTaskId, because the row must be located by the old id
		// while the values written carry the new one.
		String taskId = getTaskId();
		setTaskId(newTaskId);
		return Table.TASKS.updateByTaskId(database, this, taskId);
	}

	/**
	 * Writes only the hasReport column, as "true" or "false", without loading the task.
	 */
	public static boolean updateHasReport(SQLiteDatabase database, String taskId, boolean hasReport) {
		ContentValues values = new ContentValues();
		values.put(Column.KEY_HAS_REPORT.getName(), String.valueOf(hasReport));
		return Table.TASKS.updateByTaskId(database, values, taskId);
	}

	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#getTaskId()
	 */
	@Override
	public String getTaskId() {
		return mTaskId;
	}
	public void setTaskId(String taskId) {
		mTaskId = taskId;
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
	public CharSequence getExecutionTime() {
		return mExecutionTime;
	}
	public CharSequence getTime() {
		// Parses the stored execution time through SAUtils and formats only its hour and minute.
		return DateFormat.format("kk:mm", SAUtils.parseDate(mExecutionTime));
	}
	@Override
	public String getDateSlash() {
		return String.valueOf(DateFormat.format("yyyy/MM/dd", SAUtils.parseDate(mExecutionTime)));
	}
	public CharSequence getTaskName() {
		return mTaskName;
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
	public long getScaleDenominator() {
		return mScaleDenominator;
	}
	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#getTemplateId()
	 */
	@Override
	public String getTemplateId() {
		return mTemplateId;
	}
	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#getTemplateVersion()
	 */
	@Override
	public String getTemplateVersion() {
		return mTemplateVersion;
	}
	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#getStatus()
	 */
	@Override
	public Status getStatus() {
		return mStatus;
	}
	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#isDeleted()
	 */
	@Override
	public boolean isDeleted() {
		return mDeleted;
	}

	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#getUpdateDate()
	 */
	@Override
	public String getUpdateDate() {
		return mUpdateDate;
	}
	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#hasReport()
	 */
	@Override
	public boolean hasReport() {
		return mHasReport;
	}

	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#registeredReport()
	 */
	@Override
	public boolean registeredReport() {
		return mRegisteredReport;
	}

  public String getTaskComment() {
    return mTaskComment;
  }
  public void setTaskComment(String taskComment) {
    mTaskComment = taskComment;
  }
  public String getPastReferenceTaskInfo() {
    // Returns "" unless both parts are non-empty, so the constructor's split of this value always
    // sees either "" or two parts.
    if (mPastReferenceTaskId == null || mPastReferenceTemplateVersion == null || mPastReferenceTaskId.length() <= 0 || mPastReferenceTemplateVersion.length() <= 0) {
      return "";
    } else {
      return mPastReferenceTaskId + "_" + mPastReferenceTemplateVersion;
    }
  }
  public void setPastReferenceTaskInfo(String pastReferenceTaskInfo) {
    // Applies the same rule as the constructor: empty, null or anything that does not split into
    // exactly two parts clears both fields.
    if (pastReferenceTaskInfo == null || pastReferenceTaskInfo.length() <= 0 || pastReferenceTaskInfo.split("_").length != 2) {
      mPastReferenceTaskId = "";
      mPastReferenceTemplateVersion = "";
    } else {
      mPastReferenceTaskId = pastReferenceTaskInfo.split("_")[0];
      mPastReferenceTemplateVersion = pastReferenceTaskInfo.split("_")[1];
    }
  }

	public String getPastReferenceTaskId() {
    return mPastReferenceTaskId;
  }

  /**
   * This setter and the version setter bypass the split check, so a part that contains "_" will
   * not round-trip through getPastReferenceTaskInfo and the constructor.
   */
  public void setPastReferenceTaskId(String pastReferenceTaskId) {
    mPastReferenceTaskId = pastReferenceTaskId;
  }

  public String getPastReferenceTemplateVersion() {
	  return mPastReferenceTemplateVersion;
	}

	public void setPastReferenceTemplateVersion(String pastReferenceTemplateVersion) {
	 mPastReferenceTemplateVersion = pastReferenceTemplateVersion;
	}

  public void setUpdateDate(String date) {
		mUpdateDate = date;
	}
	public void setSavedUpdateDate(String date) {
		mSavedUpdateDate = date;
	}
	public String getSavedUpdateDate() {
		return mSavedUpdateDate;
	}
	@Override
	public void setStatus(Status status) {
		mStatus = status;
	}
	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#setHasReport(boolean)
	 */
	@Override
	public void setHasReport(boolean hasReport) {
		mHasReport = hasReport;
	}

	/* (non-Javadoc)
	 * @see jp.co.cyreza.smartattack.android.db.TaskHeader#setRegisteredReport(boolean)
	 */
	@Override
	public void setRegisteredReport(boolean registeredReport) {
		mRegisteredReport = registeredReport;
	}

	public void done() {
		// done and middle set the status directly and do not go through Status.getNextStatus.
		mStatus = Status.DONE;
	}
	public void middle() {
		mStatus = Status.MIDDLE;
	}

	public boolean isUnreported() {
		return isUnreported(getTaskId(), getStatus(), hasReport());
	}

	public static boolean isUnreported(Cursor cursor) {
		return isUnreported(getTaskId(cursor), getStatus(cursor), hasReport(cursor));
	}

	/**
	 * A task id starting with "N" counts as unreported whatever the status. Otherwise a task is
	 * unreported when its status is not reported but it has a report: NEW with hasReport true
	 * gives true, and DONE gives false. taskId and status must be non-null.
	 */
	private static boolean isUnreported(String taskId, Status status, boolean hasReport) {
		if (taskId.startsWith("N")) {
			return true;
		} else {
			return ! status.isReported() && hasReport;
		}
	}

	public boolean isChangePlaceInfo(Place place) {
		// Compares the six place fields. equals is called on this task's id, address and name, so
		// null values there throw a NullPointerException, and the coordinates are compared with
		// exact double inequality.
		return !getPlaceId().equals(place.getPlaceId()) || !getPlaceAddress().equals(place.getPlaceAddress()) || !getPlaceName().equals(place.getPlaceName())
		  || getLatitude() != place.getLatitude() || getLongitude() != place.getLongitude() || getScaleDenominator() != place.getScaleDenominator();
	}

  public boolean isChangePlaceInfo(Task task) {
    // Applies the same six-field comparison against another task's place data.
    return !getPlaceId().equals(task.getPlaceId()) || !getPlaceAddress().equals(task.getPlaceAddress()) || !getPlaceName().equals(task.getPlaceName())
        || getLatitude() != task.getLatitude() || getLongitude() != task.getLongitude() || getScaleDenominator() != task.getScaleDenominator();
  }
  @Override
  public Task getTask() {
    // Lets code holding a TaskHeader reach the full Task without casting.
    return this;
  }

}
