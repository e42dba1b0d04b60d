/*
 * Loads the choices of an external choice list item for one task and item. doInBackground builds
 * the path from the parent task ID and the item ID and adds srid, the parent's selected key when
 * there is one, and device=mobile. It sends nothing when offline or when Settings reports the
 * session expired. A 200 response body is parsed as a UTF-8 JSON array; every other outcome
 * becomes a failure status.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 外部選択肢（key/valueの一覧）をサーバから取得する。
 * <p>
 * On success the listener receives the JSON array of {"key":..,"value":..}; on failure an alert is
 * shown and the listener is not called.
 */
public class GetExternalChoiceList extends AsyncTask<Void, Void, Void> {

	public interface OnSuccessListener {
		void onSuccess(JSONArray json);
	}

	/** コンテキスト。 */
	private final Context mContext;

	/** クライアント。 */
	private final SAApiClient mClient;

	/** URLビルダー。 */
	private final Uri.Builder mBuilder;

	/** 親タスクID。 */
	private final String mParentTaskId;

	/** 項目ID。 */
	private final String mItemId;

	/** 親項目で選択中のキー（なければnull）。 */
	private final String mKey;

	/** 外部選択肢のID。 */
	private final String mSrid;

	/** 処理終了後のリスナ。 */
	private final OnSuccessListener mListener;

	/** ステータス。 */
	private StatusCode mStatus;

	/** 取得した選択肢。 */
	private JSONArray mChoices;

	public GetExternalChoiceList(Context context, String parentTaskId, String itemId, String key,
			String srid, OnSuccessListener listener) {
		mContext = context;
		mClient = new SAApiClient();
		mBuilder = new Uri.Builder();
		mParentTaskId = parentTaskId;
		mItemId = itemId;
		mKey = key;
		mSrid = srid;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		mBuilder.path(SAApiClient.ApiRequest.GET_EXTERNAL_CHOICES.getPath(mContext, mParentTaskId, mItemId));
		mBuilder.appendQueryParameter("srid", mSrid);
		if (mKey != null) {
			// Without a selected parent key, the key parameter is left out entirely rather than
			// sent empty.
			mBuilder.appendQueryParameter("key", mKey);
		}
		//呼び出し元判別
		mBuilder.appendQueryParameter("device", "mobile");

		// 接続が無いときのエラーを表示
		if (!Client.isConnected(mContext)) {
			mStatus = HttpStatusCode.DISCONNECTED;
			return null;
		} else if (Settings.isExpired(mContext)) {
			// An expired session is reported as UNAUTHORIZED without contacting the server.
			mStatus = HttpStatusCode.UNAUTHORIZED;
			return null;
		}

		HttpResponse response = null;
		try {
			final HttpGet httpGet = new HttpGet(mBuilder.build().toString());
			response = mClient.executeInSession(mContext, httpGet);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Non-200 codes fail, including 201 and 204; a code with no constant of its own
				// maps to OTHER_ERROR.
				mStatus = HttpStatusCode.getInstance(response.getStatusLine().getStatusCode());
				return null;
			}

			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outputStream);
			// The body must be a JSON array at the top level; an object or malformed text ends as
			// JSON_EXCEPTION.
			mChoices = new JSONArray(outputStream.toString(HTTP.UTF_8));

			mStatus = HttpStatusCode.OK;
		} catch (ClientProtocolException e) {
			mStatus = ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
		} catch (ConnectTimeoutException e) {
			mStatus = HttpStatusCode.TIMEOUT;
		} catch (IOException e) {
			mStatus = ExceptionStatus.IO_EXCEPTION;
		} catch (JSONException e) {
			mStatus = ExceptionStatus.JSON_EXCEPTION;
		} finally {
			// Runs after success and after every caught exception; an IOException while consuming
			// the entity replaces the status, even OK, with IO_EXCEPTION, and the client is then
			// shut down.
			if (response != null) {
				try {
					response.getEntity().consumeContent();
				} catch (IOException e) {
					mStatus = ExceptionStatus.IO_EXCEPTION;
				}
			}
			mClient.shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// mStatus is never null here, because each path of doInBackground that returns normally
		// sets it; mListener is called without a null check, so a listener must be supplied.
		if (mStatus.isOK()) {
			mListener.onSuccess(mChoices);
		} else {
			// error
			SAApiClient.showAlert(mContext, R.string.dialog_title_error, mStatus);
		}
	}
}
