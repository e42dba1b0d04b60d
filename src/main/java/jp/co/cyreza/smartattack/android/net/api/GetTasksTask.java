package jp.co.cyreza.smartattack.android.net.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches tasks from the tasks API on a background thread and reports them to the listener on the
 * UI thread. An AsyncTask can be executed only once, so each search needs a new instance.
 */
public class GetTasksTask extends AsyncTask<String, Integer, Void> {
	public interface OnSuccessListener {
		/**
		 * Called when task is finished.
		 * 
		 * @param tasks item objects
		 * @param hasNext true means there are more results available
		 */
		void onSuccess(List<Task> tasks, boolean hasNext);
	};

	// ---------------------------------------------------------------------------
	// Local Field
	// ---------------------------------------------------------------------------

	private final Context mContext;
	private final Uri.Builder mBuilder;
	private final SAApiClient mClient;
	private final OnSuccessListener mListener;

	private ProgressDialog mProgress;
	private StatusCode mStatus;

	private List<Task> mTasks;
	private boolean mHasNext;
	private final boolean mAscend;
	private final int mLimit;
	private boolean mIsShowProgress;
	private boolean mUsingDefaultsTaskStatus;

	/**
	 * @param context context object to show alert (when fails)
	 * @param ascend true means sort by ascending order (default: descending order)
	 * @param limit item count to retrieve (30 means recent 30 item info)
	 * @param listener listeners of after event occurred
	 */
	public GetTasksTask(Context context, boolean ascend, int limit, OnSuccessListener listener) {
		// Shows the progress spinner by default.
		this(context, ascend, limit, listener, true);
	}

	/**
	 * @param context context object to show alert (when fails)
	 * @param ascend true means sort by ascending order (default: descending order)
	 * @param listener listeners of after event occurred
	 */
	public GetTasksTask(Context context, boolean ascend, int limit, OnSuccessListener listener, boolean isShowProgress) {
		// Sends the default status filter by default.
		this(context, ascend, limit, listener, isShowProgress, true);
	}

	/**
	 * @param context context object to show alert (when fails)
	 * @param ascend true means sort by ascending order (default: descending order)
	 * @param listener listeners of after event occurred
	 */
	public GetTasksTask(Context context, boolean ascend, int limit, OnSuccessListener listener, boolean isShowProgress, boolean isUsingDefaultsTaskStatus) {
		super();
		mContext = context;
		mClient = new SAApiClient();
		mBuilder = new Uri.Builder();
		mListener = listener;
		mAscend = ascend;
		mLimit = limit;
		mIsShowProgress = isShowProgress;
		mUsingDefaultsTaskStatus = isUsingDefaultsTaskStatus;
	}

	/**
	 * Set specific search parameter.
	 * 
	 * @param key parameter key
	 * @param value parameter value
	 */
	public void addParam(String key, String value) {
		// Must be called before execute(). The fixed parameters are appended after these in
		// doInBackground, so a key given here that matches one of them, such as "limit", is sent
		// twice.
		mBuilder.appendQueryParameter(key, value);
	}

	// ---------------------------------------------------------------------------
	// Overrides
	// ---------------------------------------------------------------------------

	@Override
	protected void onPreExecute() {
		if (mIsShowProgress) {
			mProgress = SAUtils.createSpinnerProgress(mContext, R.string.progress_search_task, false);
			mProgress.show();
		}
	}

	/**
	 * Always returns null. The outcome reaches onPostExecute only through mStatus, mTasks and
	 * mHasNext.
	 */
	@Override
	protected Void doInBackground(String... params) {
		// Build Uri
		mBuilder.path(SAApiClient.ApiRequest.GET_TASKS_JSON.getPath(mContext));

		mBuilder.appendQueryParameter("limit", String.valueOf(mLimit));
		mBuilder.appendQueryParameter("order", mAscend ? "asc" : "desc");
		mBuilder.appendQueryParameter("active", "true");
		if (mUsingDefaultsTaskStatus) {				// Unless you specify, retrieved reported and confirmed report
			mBuilder.appendQueryParameter("status", "reported,confirmed");			
		}
		mBuilder.appendQueryParameter("detail", "true");
		mBuilder.appendQueryParameter("device", "mobile");

		// 通信環境チェック
		if (!Client.isConnected(mContext)) {
			// No request is made when offline. The listener then gets null tasks.
			mStatus = HttpStatusCode.DISCONNECTED;
			return null;
		}

		// SessionIDが切れていたら通信を行わない
		if (Settings.isExpired(mContext)) {
			// An expired session also stops before any request is sent.
			mStatus = HttpStatusCode.UNAUTHORIZED;
			return null;
		}

		// Every return inside this try still runs the finally block, so the client is shut down
		// after each sent request.
		try {
			// Create get request
			final HttpGet request = new HttpGet(mBuilder.build().toString());

			// Execute communication
			final HttpResponse res = mClient.executeInSession(mContext, request);

			// Judgment by status code
			if (res.getStatusLine().getStatusCode() == 200) {
				// Convert response to string
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole body is read into memory and then decoded as UTF-8.
				res.getEntity().writeTo(out);

				// Parse to JSONObject
				final JSONObject json = new JSONObject(out.toString("UTF-8"));
				mTasks = Task.parseApiResponse(json);
				mHasNext = Task.hasNext(json);
			} else {
				mStatus = HttpStatusCode.getInstance(res.getStatusLine().getStatusCode());
				return null;
			}
		} catch (ClientProtocolException e) {
			mStatus = ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
			return null;
		} catch (IOException e) {
			mStatus = ExceptionStatus.IO_EXCEPTION;
			return null;
		} catch (JSONException e) {
			mStatus = ExceptionStatus.JSON_EXCEPTION;
			return null;
		} finally {
			mClient.shutdown();
		}
		// Reached only after a 200 response whose JSON parsed without error.
		mStatus = HttpStatusCode.OK;
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// mProgress is set only when the spinner was shown in onPreExecute.
		if (mIsShowProgress) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
		}

		// Actions based on status code after completion  
		if (mStatus.isOK()) {
			// The listener is called without a null check, so it must be supplied.
			mListener.onSuccess(mTasks, mHasNext);		// Notify success to subscribers
		} else {
			// The error alert is shown only in progress mode. In either mode the listener gets
			// null tasks and hasNext false, so it must handle a null list.
			if (mIsShowProgress) {
				SAApiClient.showAlert(mContext, R.string.dialog_title_error, mStatus);
				mListener.onSuccess(null, false);		// Notify lack of data
			} else {
				mListener.onSuccess(null, false);		// Notify lack of data
			}
		}
	}


}
