package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.net.Client;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバ設定（地図の提供元・キー・スタイル、Yahoo地図キー）を取得して保存する。
 * <p>
 * Fire and forget: it is also started while the database is being upgraded, so nothing is shown
 * on failure and the stored settings are left as they were.
 */
public class GetServerSettings extends AsyncTask<Void, Void, Void> {

	/** コンテキスト。 */
	private final Context mContext;

	/** クライアント。 */
	private final SAApiClient mClient;

	/** URLビルダー。 */
	private final Uri.Builder mBuilder;

	public GetServerSettings(Context context) {
		mContext = context;
		mClient = new SAApiClient();
		mBuilder = new Uri.Builder();
	}

	@Override
	protected Void doInBackground(Void... params) {
		mBuilder.path(SAApiClient.ApiRequest.GET_SERVER_SETTINGS_ALL.getPath(mContext));
		//呼び出し元判別
		mBuilder.appendQueryParameter("device", "mobile");

		// 接続が無いときは何もしない
		if (!Client.isConnected(mContext)) {
			return null;
		}

		HttpResponse response = null;
		try {
			final HttpGet httpGet = new HttpGet(mBuilder.build().toString());
			response = mClient.executeInSession(mContext, httpGet);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}

			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outputStream);
			final JSONObject root = new JSONObject(outputStream.toString(HTTP.UTF_8));
			final JSONObject settings = root.getJSONObject("settings");

			// The styles are stored as the JSON array text, as the map views read it.
			final JSONArray mapStyles = settings.optJSONArray("mapStyles");
			Settings.setMapInfo(mContext, settings.optString("mapDeveloper", ""),
					settings.optString("mapKey", ""), mapStyles != null ? mapStyles.toString() : "");
			Settings.setYahooMapInfo(mContext, settings.optString("yahooMapKey", ""));
		} catch (IOException e) {
			// 取得できなければ保存済みの設定のまま
		} catch (JSONException e) {
			// 取得できなければ保存済みの設定のまま
		} finally {
			if (response != null) {
				try {
					response.getEntity().consumeContent();
				} catch (IOException e) {
				}
			}
			mClient.shutdown();
		}
		return null;
	}
}
