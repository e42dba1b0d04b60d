/*
 * Posts one client log string to the server as JSON on a background thread and reports the result
 * through an optional listener. The constructor stores the log and creates a new API client.
 * doInBackground sets the request path, checks connectivity, wraps the log and sends it in the
 * session. It then records a StatusCode from either the HTTP code or the exception caught.
 * onPostExecute reads that status on the UI thread and treats only HTTP 201 as success.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report logs to server in background.
 * 
 */
public class PostClientLogTask extends AsyncTask<String, Integer, Void> {
	// ---------------------------------------------------------------------------
	// Interface
	// ---------------------------------------------------------------------------

	public interface OnEventListener {
		public void onPreExceute();
		public void onPostExceute();
		public void onSuccess();
		public void onFails(StatusCode status);
	}

	// ---------------------------------------------------------------------------
	// Local Field
	// ---------------------------------------------------------------------------

	private final Context mContext;
	private final Uri.Builder mBuilder;
	private final SAApiClient mClient;
	private final OnEventListener mListener;

	/**
	 * onPostExecute reads this without a null check, so each branch of doInBackground assigns it.
	 */
	private StatusCode mStatus;

	private String mLog;

	/**
	 * @param context context object to show alert (when fails)
	 * @param log log text
	 * @param listener listener object of after event occurred
	 */
	public PostClientLogTask(Context context, String log, OnEventListener listener) {
		super();
		mContext = context;
		mClient = new SAApiClient();
		mBuilder = new Uri.Builder();
		mListener = listener;
		mLog = log;
	}

	// ---------------------------------------------------------------------------
	// Overrides
	// ---------------------------------------------------------------------------

	@Override
	protected void onPreExecute() {
		// The listener is optional; when it is null, every callback is skipped and the outcome is
		// dropped.
		if (mListener != null) {
			mListener.onPreExceute();
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		// Build Uri
		mBuilder.path(SAApiClient.ApiRequest.POST_CLIENT_LOG.getPath(mContext));

		// 通信環境チェック
		if (!Client.isConnected(mContext)) {
			// DISCONNECTED is not 201, so onPostExecute routes it to onFails.
			mStatus = HttpStatusCode.DISCONNECTED;
			return null;
		}

		HttpResponse res = null;
		try {
			// Create post request
			final HttpPost post = new HttpPost(mBuilder.build().toString());

			// For a log of "abc", the request body is {"clientLog":{"body":"abc"}}.
			final JSONObject json = new JSONObject();
			final JSONObject clientLog = new JSONObject();	
			clientLog.put("body", mLog);
			json.put("clientLog", clientLog);
			final StringEntity entity = new StringEntity(json.toString(), "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);

			// execution of communication
			res = mClient.executeInSession(mContext, post);
			System.out.println(res.getStatusLine().getStatusCode());

			mStatus = HttpStatusCode.getInstance(res.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			mStatus = ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
		} catch (ConnectTimeoutException e) {
			// ConnectTimeoutException is a subclass of IOException, so this catch must come before
			// the IOException catch to report TIMEOUT.
			mStatus = HttpStatusCode.TIMEOUT;
		} catch (IOException e) {
			mStatus = ExceptionStatus.IO_EXCEPTION;
		} catch (JSONException e) {
			mStatus = ExceptionStatus.JSON_EXCEPTION;
		} finally {
			// res stays null when the call threw before a response arrived. Consuming the entity
			// releases the connection before shutdown.
			if (res != null) {
				try {
					// Consume the rest of the response content
					res.getEntity().consumeContent();
				} catch (IOException e) {
					// A failure here overwrites any earlier status, even 201, so the listener sees
					// onFails.
					mStatus = ExceptionStatus.IO_EXCEPTION;
				}
			}
			mClient.shutdown();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// onPostExceute fires before the result callback. Only an exact 201 counts as success, so
		// for example a 200 goes to onFails.
		if (mListener != null) {
			mListener.onPostExceute();

			// Actions based on status code after completion
			if (mStatus.equals(HttpStatusCode.getInstance(201))) {
				mListener.onSuccess();
			} else {
				mListener.onFails(mStatus);
			}
		}
	}

}
