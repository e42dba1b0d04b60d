package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Send logout request to server in background.
 * Call this task to end user's session.
 * 
 */
public class PostLogoutTask extends AsyncTask<String, Integer, Void> {
	// ---------------------------------------------------------------------------
	// Interface
	// ---------------------------------------------------------------------------

	/**
	 * Listener interface of after event occurred.
	 * This is only for success or fail processing of task.
	 */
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

	private StatusCode mStatus;

	/**
	 * @param context context object to show alert (when fails)
	 * @param listener listener object of after event occurred
	 */
	public PostLogoutTask(Context context, OnEventListener listener) {
		super();
		mContext = context;
		mClient = new SAApiClient();
		mBuilder = new Uri.Builder();
		mListener = listener;
	}

	// ---------------------------------------------------------------------------
	// Overrides
	// ---------------------------------------------------------------------------

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExceute();
		}
	}

	/**
	 * Always returns null. The outcome reaches onPostExecute only through mStatus.
	 */
	@Override
	protected Void doInBackground(String... params) {
		// Build Uri
		mBuilder.path(SAApiClient.ApiRequest.POST_LOGOUT.getPath(mContext));

		new BasicClientCookie("sessionId", Settings.getSessionId(mContext));

		// 通信環境チェック
		if (!Client.isConnected(mContext)) {
			// No request is made when offline, and the listener gets DISCONNECTED through onFails.
			mStatus = HttpStatusCode.DISCONNECTED;
			return null;
		}

		HttpResponse res = null;
		try {
			// Create post request
			final HttpPost request = new HttpPost(mBuilder.build().toString());

			// 通信の実行
			res = mClient.executeInSession(mContext, request);
			System.out.println(res.getStatusLine().getStatusCode());

			mStatus = HttpStatusCode.getInstance(res.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			mStatus = ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
		} catch (ConnectTimeoutException e) {
			// ConnectTimeoutException is an IOException, so this handler must stay above the
			// IOException one.
			mStatus = HttpStatusCode.TIMEOUT;
		} catch (IOException e) {
			mStatus = ExceptionStatus.IO_EXCEPTION;
		} finally {
			if (res != null) {
				// A 204 reply carries no body, so the entity can be null. Content is consumed only
				// when there is one.
				if (res.getEntity() != null) {
					try {
						// Consume the rest of the response content
						res.getEntity().consumeContent();
					} catch (IOException e) {
						// This replaces the status, so even a 204 is reported as a failure if
						// consuming the body fails.
						mStatus = ExceptionStatus.IO_EXCEPTION;
					}
				}
			}
			// Runs on every path that entered the try, including failures.
			mClient.shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Without a listener the outcome is discarded.
		if (mListener != null) {
			mListener.onPostExceute();
			
			// Actions based on status code after completion  
			if (mStatus.equals(HttpStatusCode.getInstance(204))) {
				// Only HTTP 204 counts as a successful logout.
				mListener.onSuccess();
			} else {
				mListener.onFails(mStatus);
			}
		}
	}

}
