/*
 * Fetches the contractor's custom map URL and parameters on a background thread and hands them to
 * the listener on the UI thread. doInBackground builds the path with a device=mobile query, checks
 * the connection, runs a session GET and, on HTTP 200, parses the UTF-8 body as JSON. Every
 * outcome ends as a StatusCode in mStatus, and onPostExecute calls onSuccess only when that status
 * is OK.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 契約者情報（独自地図のURLとパラメータ）を取得し、結果をリスナに通知する。
 */
public class GetContractorsAsyncTask extends AsyncTask<Void, Void, Void> {

	public interface OnGetContractorsFinishedListener {
		void onFailed(StatusCode status);

		void onSuccess(Context context, String customMapUrl, String customMapParameters);
	}

	/** コンテキスト。 */
	private final Context mContext;

	/** クライアント。 */
	private final SAApiClient mClient;

	/** URLビルダー。 */
	private final Uri.Builder mBuilder;

	/** 処理終了後のリスナ。 */
	private final OnGetContractorsFinishedListener mListener;

	/** ステータス。 */
	private StatusCode mStatus;

	private String mCustomMapUrl;

	private String mCustomMapParameters;

	public GetContractorsAsyncTask(Context context, OnGetContractorsFinishedListener listener) {
		mContext = context;
		mClient = new SAApiClient();
		mBuilder = new Uri.Builder();
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		mBuilder.path(SAApiClient.ApiRequest.GET_CONTRACTORS.getPath(mContext));
		//呼び出し元判別
		mBuilder.appendQueryParameter("device", "mobile");

		// 通信環境チェック
		if (!Client.isConnected(mContext)) {
			// No request is made without a connection; the listener gets DISCONNECTED.
			mStatus = HttpStatusCode.DISCONNECTED;
			return null;
		}

		HttpResponse response = null;
		// ClientProtocolException and ConnectTimeoutException are subclasses of IOException, so
		// their catches must stay ahead of the IOException catch.
		try {
			final HttpGet httpGet = new HttpGet(mBuilder.build().toString());
			response = mClient.executeInSession(mContext, httpGet);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Any non-200 code is a failure, including 201 and 204; a code with no
				// HttpStatusCode constant becomes OTHER_ERROR.
				mStatus = HttpStatusCode.getInstance(response.getStatusLine().getStatusCode());
				return null;
			}

			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outputStream);
			final JSONObject root = new JSONObject(outputStream.toString(HTTP.UTF_8));
			// A body without a contractor object throws JSONException and ends as JSON_EXCEPTION;
			// a missing field inside it just becomes an empty string.
			final JSONObject contractor = root.getJSONObject("contractor");
			mCustomMapUrl = contractor.optString("customMapUrl", "");
			mCustomMapParameters = contractor.optString("customMapParameters", "");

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
			// The entity is consumed and the client shut down on every path through the try; a
			// failure while consuming overrides even an OK status with IO_EXCEPTION.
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
		if (mListener == null) {
			return;
		}
		// Every path of doInBackground that returns normally sets mStatus, so it is not null here.
		if (mStatus.isOK()) {
			mListener.onSuccess(mContext, mCustomMapUrl, mCustomMapParameters);
		} else {
			mListener.onFailed(mStatus);
		}
	}
}
