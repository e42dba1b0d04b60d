package jp.co.cyreza.smartattack.android.net.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Form;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Picture;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.db.TreeChoice;
import jp.co.cyreza.smartattack.android.db.Voice;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;
import jp.co.cyreza.smartattack.android.report.OptionValues;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task fetches one task by id, optionally stores its report and template in the local DB, and
 * hands the result to the listener on the UI thread.
 */
public class GetTasksIdTask extends AsyncTask<String, Integer, Void> {
	/** iface。  **/
	public static interface OnSuccessListener{
		void onSuccess(Task task, JSONObject taskObj);
	}

	/** コンテキスト。 */
	private final Context mContext;

	/** クライアント。 */
	private final SAApiClient mClient;

	/** URLビルダー。 */
	private final Uri.Builder mBuilder;

	/** 処理終了後のリスナ。 */
	private final OnSuccessListener mListener;

	/** プログレスダイアログ。 */
	private ProgressDialog mProgress;

	/** ステータス。 */
	private StatusCode mStatus;

	/** タスクID。 */
	private final String mTaskId;

	/** タスク。 */
	private Task mTask;

	/** タスクオブジェクト。 */
	private JSONObject mTaskObj;

	/** dbAdapter  */
	private final DbAdapter mDbAdapter;

	/** レポも取得する  */
	private final boolean mWithReport;

	/** プログレスダイアログを表示するか  */
	private boolean mIsShowProgress;

	/** テンプレートも取得するかどうか  */
	private boolean mWithTemplate;

	/** アップデートチェックを行う  */
	private boolean mIsUpdateCheck;

	/**
	 * コンストラクタ。
	 * @param context コンテキスト。
	 * @param dbAdapter DBアダプタ。
	 * @param taskId タスク。
	 * @param listener 処理後のリスナ。
	 */
	public GetTasksIdTask(Context context, DbAdapter dbAdapter, final String taskId, boolean withReport, OnSuccessListener listener) {
		// The defaults are: progress shown, no template import, and no update check.
		this(context, dbAdapter, taskId, withReport, listener, true, false);
	}

	public GetTasksIdTask(Context context, DbAdapter dbAdapter, final String taskId,
			boolean withReport, OnSuccessListener listener, boolean  isShowProgress, boolean withTemplate) {
		// The default is no update check, so a requested report is always imported.
		this(context, dbAdapter, taskId, withReport, listener, isShowProgress, withTemplate,
				false);
	}

	/**
	 * コンストラクタ。
	 * @param context コンテキスト。
	 * @param dbAdapter DBアダプタ。
	 * @param taskId タスク。
	 * @param listener 処理後のリスナ。
	 */
	public GetTasksIdTask(Context context, DbAdapter dbAdapter, final String taskId,
			boolean withReport, OnSuccessListener listener,
			boolean  isShowProgress, boolean withTemplate, boolean isUpdateCheck) {
		mContext = context;
		mClient = new SAApiClient();
		mBuilder = new Uri.Builder();
		mListener = listener;
		mTaskId = taskId;
		mDbAdapter = dbAdapter;
		mWithReport = withReport;
		mIsShowProgress = isShowProgress;
		mWithTemplate = withTemplate;
		mIsUpdateCheck = isUpdateCheck;
	}

	/**
	 * URLパラメータを追加。
	 * @param key キー。
	 * @param value 値。
	 */
	public void addParam(String key, String value) {
		mBuilder.appendQueryParameter(key, value);
	}

	@Override
	protected Void doInBackground(String... params) {
		// The path and fixed parameters are added here, after any addParam calls, so addParam must
		// run before execute().
		mBuilder
		.path(SAApiClient.ApiRequest.GET_TASKS_ID_JSON.getPath(mContext, mTaskId));
		mBuilder.appendQueryParameter("detail", "true");

		// 書き取りパラメータを追加
		mBuilder.appendQueryParameter("report", String.valueOf(mWithReport));

		//呼び出し元判別
		mBuilder.appendQueryParameter("device", "mobile");

		// 接続が無いときのエラーを表示
		if (!Client.isConnected(mContext)) {
			// These checks run before any request and leave the task, mTask and mTaskObj unset.
			mStatus = HttpStatusCode.DISCONNECTED;
			return null;
		} else if (Settings.isExpired(mContext)) {
			mStatus = HttpStatusCode.UNAUTHORIZED;
			return null;
		}

		HttpResponse response = null;
		try {
			final HttpGet httpGet = new HttpGet(mBuilder.build().toString());
			response = mClient.executeInSession(mContext, httpGet);

			// For a non-200 response, mStatus is set from the HTTP code. The finally block still
			// consumes the body.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				//エラーコードかえってきたらステータス入れとく
				mStatus = HttpStatusCode.getInstance(response.getStatusLine().getStatusCode());
				return null;
			}

			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outputStream);
			final JSONObject root = new JSONObject(outputStream.toString(HTTP.UTF_8));

			// タスク情報
			mTaskObj = root.optJSONObject("task");
			mTask = Task.parseTask(mTaskObj);

			// 履歴用レポート一覧情報を取得する必要があるか。
			if (mWithReport) {
				final Task savedTask = mDbAdapter.fetchTaskByTaskId(mTask.getTaskId());
				final List<Report> reports = mDbAdapter.fetchReportList(mTask.getTaskId());

				// With update checking on, the report is imported only when the task is not stored
				// locally, the server's "updated" is strictly later, or no local reports exist.
				// Equal timestamps do not import.
				if (mIsUpdateCheck) {
					// 未保存、更新あり、またはレポートが無い場合のみ取り込む
					if (savedTask == null || isUpdate(savedTask.getUpdateDate(), mTaskObj.getString("updated"))
							|| reports == null || reports.isEmpty()) {
						JSONObject reportJson = root.optJSONObject("task").optJSONObject("report");
						if (reportJson != null) {
							parseReportAndInsert(root.optJSONObject("task"), reportJson, mDbAdapter);

							mTask.setHasReport(true);

						}
					}
				}else {

				// 更新チェックなし
					final JSONObject reportJson = root.optJSONObject("task")
							.optJSONObject("report");
					if (reportJson != null) {
							parseReportAndInsert(root.optJSONObject("task"), reportJson, mDbAdapter);
							mTask.setHasReport(true);
						}
					}
				}

			if (mWithTemplate) {
				JSONObject templateJson = root.optJSONObject("task").optJSONObject("template");
				if (templateJson != null) {
					parseTemplateAndInsert(templateJson, mDbAdapter);
				}
			}

			mStatus = HttpStatusCode.OK;

		} catch (ClientProtocolException e) {
			mStatus = ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
		} catch (IOException e) {
			mStatus = ExceptionStatus.IO_EXCEPTION;
		} catch (URISyntaxException e) {
			mStatus = ExceptionStatus.URI_SYNTAX_EXCEPTION;
		} catch (JSONException e) {
			mStatus = ExceptionStatus.JSON_EXCEPTION;
		} finally {
			if (response != null) {
				try {
					// The body is consumed to release the connection. An IOException here
					// overwrites mStatus, even after OK.
					response.getEntity().consumeContent();
				} catch (IOException e) {
					mStatus = ExceptionStatus.IO_EXCEPTION;
				}
			}

			// The client is shut down after every run, so a GetTasksIdTask is used once.
			mClient.shutdown();
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		if(mIsShowProgress) {
			mProgress = SAUtils.createSpinnerProgress(mContext, R.string.progress_get_task, false);
			mProgress.show();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if(mIsShowProgress && mProgress != null) {
			mProgress.dismiss();
		}

		// On failure with the progress dialog shown, only an alert appears and the listener is not
		// called. Silently, the listener gets nulls instead.
		if (mStatus.isOK()) {
			mListener.onSuccess(mTask, mTaskObj);
		} else {
			if(mIsShowProgress) {
				// error
				SAApiClient.showAlert(mContext, R.string.dialog_title_error, mStatus);
			} else {
				// In silent mode, null task and object mean that the fetch failed.
				mListener.onSuccess(null, null);
			}
		}
	}

	/**
	 * アップデート日を比較
	 *
	 * @param updadeDate 比較元
	 * @param newUpdateDate 比較先
	 * @return 比較先の方が新しければtrue
	 */
	boolean isUpdate(String updadeDate, String newUpdateDate) {
		// Both strings go through the same parser, so the comparison is on parsed times, not text.
		Time updateDateTime = SAUtils.parseDateToTime(updadeDate);
		Time newUpdateDateTime = SAUtils.parseDateToTime(newUpdateDate);
		return newUpdateDateTime.after(updateDateTime);
	}

	/**
	 * テンプレート情報をjsonデータから生成しDBにinsert。
	 *
	 * @param templateJson テンプレートのjsonデータ。
	 * @param dbAdapter DBアダプタ。
	 */
	private void parseTemplateAndInsert(JSONObject templateJson,
			DbAdapter dbAdapter) {
		// A template that fails to parse is dropped without changing mStatus, so the task still
		// reports success.
		try {
			Template template = Template.parseJSONObject(templateJson, true, dbAdapter);
			List<Template> templateList = new ArrayList<Template>();
			templateList.add(template);
			dbAdapter.updateTemplates(templateList);

		} catch (JSONException e) {
		}
	}

	/**
	 * レポートのjsonデータを生成し、DBへのinsertを行う。
	 * @param taskJson タスクのjsonデータ。
	 * @param reportJson レポートのjsonデータ。
	 * @param dbAdapter DBアダプタ。
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private void parseReportAndInsert(JSONObject taskJson, JSONObject reportJson,
			DbAdapter dbAdapter) throws JSONException, ClientProtocolException,
			IOException, URISyntaxException {
		// A template is fetched over the network for each report, including each inner report.
		JSONObject templateJson = SAApiUtils.executeGetTemplate(mClient, mContext, reportJson.getString("templateId"), reportJson.getString("templateVersion"));
		final int itemCount = reportJson.getInt("itemCount");

		// The shape of "item" follows itemCount: above 1 it must be a JSON array, exactly 1 means
		// a single object, and 0 or less inserts nothing. A count that disagrees with the shape
		// leaves items or itemJson null.
		if(itemCount > 1) {
			final JSONArray items = reportJson.optJSONArray("item");
			for(int j = 0; j < items.length(); j++) {
				JSONObject itemJson = items.getJSONObject(j);

				parseItemAndInsert(taskJson, reportJson, itemJson, templateJson, dbAdapter);
			}
		} else if(itemCount == 1) {
			JSONObject itemJson = reportJson.optJSONObject("item");

			parseItemAndInsert(taskJson, reportJson, itemJson, templateJson, dbAdapter);
		}
	}
	/**
	 * テンプレートJSONから指定IDのアイテムを取得。
	 * @param templateJson テンプレートJSON。
	 * @param itemId itemId。
	 * @return item。
	 * @throws JSONException
	 */
	private ReportItem getReportItem(final JSONObject templateJson,
			final String itemId) throws JSONException {
		JSONObject itemsJson = templateJson.optJSONObject("items");
		ReportItem item = null;

		if (itemsJson != null) {
			// The server sends "item" either as an array or as a single object, so both shapes are
			// handled. If there is no match, null is returned.
			Object object = itemsJson.opt("item");
			if (object != null) {
				if (object instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) object).length(); i++) {
						JSONObject itemObj = ((JSONArray) object)
								.getJSONObject(i);

						if (itemObj.getString("id").equals(itemId)) {
							item = ReportItem.parseApiResponse(
									itemObj,
									templateJson.getString("id"),
									templateJson.getString("version"),
									templateJson.getString("updated"), false,
									mDbAdapter);
							break;
						}
					}
				} else if (object instanceof JSONObject) {
					if (((JSONObject) object).getString("id").equals(itemId)) {
						item = ReportItem.parseApiResponse(
								(JSONObject) object,
								templateJson.getString("id"),
								templateJson.getString("version"),
								templateJson.getString("updated"), false,
								mDbAdapter);
					}
				}
			}
		}

		return item;
	}

	/**
	 * アイテムのJSONデータを生成、DBへのinsertを実施。
	 * @param taskJson タスクのjsonデータ。
	 * @param reportJson レポートのjsonデータ。
	 * @param itemJson アイテムのjsonデータ。
	 * @param templateJson テンプレートのjson。
	 * @param dbAdapter DBアダプタ。
	 * @throws JSONException
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private void parseItemAndInsert(JSONObject taskJson, JSONObject reportJson,
			JSONObject itemJson, JSONObject templateJson, DbAdapter dbAdapter)
			throws JSONException, ClientProtocolException, IOException,
			URISyntaxException {
		// An item that the template does not hold is skipped.
		final ReportItem item = getReportItem(templateJson,
				itemJson.getString("itemId"));
		if (item == null) {
			return;
		}

		// メタ情報のみパース
		JSONArray optionValueJsonList = itemJson.optJSONArray("optionValue");
		if (optionValueJsonList != null) {
			for (int k = 0; k < optionValueJsonList.length(); k++) {
				JSONObject optionValueJson = optionValueJsonList
						.getJSONObject(k);
				parseOptionValueAndInsert(taskJson, reportJson,
						item.getItemId(), dbAdapter, optionValueJson);
			}
		} else {
			JSONObject optionValueJson = itemJson.optJSONObject("optionValue");
			if (optionValueJson != null) {
				parseOptionValueAndInsert(taskJson, reportJson,
						item.getItemId(), dbAdapter, optionValueJson);
			}
		}

		// An inner form item stores its inner reports through parseInnerReport and gets no value
		// row of its own. "report" may again be an array or a single object.
		if (item.getType() == ReportItem.KnownType.TXX) {
			// 内部フォーム
			JSONObject innerReports = itemJson.optJSONObject("innerReports");

			if (innerReports != null) {
				JSONArray innerReportsArray = innerReports
						.optJSONArray("report");

				if (innerReportsArray != null) {
					// 複数レポート
					for (int k = 0; k < innerReportsArray.length(); k++) {
						JSONObject innerReportJson = innerReportsArray
								.getJSONObject(k);

						parseInnerReport(taskJson, reportJson,
								item.getItemId(), dbAdapter, item,
								innerReportJson);
					}
				} else {
					// 単一レポート
					JSONObject innerReport = innerReports
							.optJSONObject("report");

					if (innerReport != null) {
						parseInnerReport(taskJson, reportJson,
								item.getItemId(), dbAdapter, item, innerReport);
					}
				}
			}

		} else {
			// 単一アイテム

			// レポートアイテム
			String value = itemJson.optString("value", "");

			byte[] blob = null;
			if (item.getType().isKnown()) {
				switch ((ReportItem.KnownType) item.getType()) {
				case EDX:
					String deviceValueJson = itemJson.optString("code", "");
					// The stored value is code, then a colon, then value. For example, code "A1"
					// and value "5" give "A1:5", and a missing code gives ":5".
					value = deviceValueJson + ":" + value;

					break;
				case DTX:
				case DKX:
				case DMX:
					// An empty date becomes null, and the null check below then skips the insert
					// for this item.
					if (value.length() > 0) {
						value = SAUtils.parseDateString(value);
					} else {
						value = null;
					}
					break;
				case PIX:
				case PIH:
				case PIV:
				case PXX:
				case PXH:
				case PXV:
				case PGX:
				case PGH:
				case PGV:
					// Pictureダウンロード
					JSONObject pictureJson = itemJson.optJSONObject("link");

					if (pictureJson != null) {
						String target = pictureJson.getString("@href");
						// Only the part after the last '/' is kept and used to download the file.
						// For example, ".../files/abc.jpg" gives "abc.jpg", and a href with no '/'
						// is kept whole.
						value = target.substring(target
								.lastIndexOf('/') + 1);
						blob = SAApiUtils.executeGetImage(mClient, mContext, value);
					}
					break;
				case ADX:
					value = createTreeChoiceValue(itemJson.optString(
							"choiceId", ""), item);
					break;
				case NDX:
				case NRX:
					value = itemJson.optString("choiceId", "");
					break;
				case VGX:
				case VXX:
					// 音声メモ
					JSONObject voiceJson = itemJson.optJSONObject("link");

					if (voiceJson != null) {
						String target = voiceJson.getString("@href");
						value = target.substring(target.lastIndexOf('/') + 1);
						blob = SAApiUtils.executeGetVoice(mClient, mContext, value);
					}

					break;

				default:
					// 処理なし
				}
			}

			if (value != null) {
				// 現地画像は保存方法をかえる
				if (item.getType().saveAsBlob()) {
					// A picture item whose link was missing or returned no data gets no report
					// row.
					if (blob == null) {
						return;
					}
					dbAdapter.insertReport(new Report(new Picture(
							reportJson.getString("taskId"), item.getItemId(),
							blob, ""), taskJson.getString("id"), reportJson
									.getString("taskId"), item.getItemId(),
							reportJson.getInt("order"), item.getType(), item
									.isRequired(), item.isRequiredMiddle(),
							item.getWidth(), item.getHeight()));
				} else if (item.getType().saveAsVoice()) {
					if (blob == null) {
						return;
					}
					dbAdapter.insertReport(new Report(new Voice(
							reportJson.getString("taskId"), item.getItemId(),
							blob, ""), taskJson.getString("id"), reportJson
									.getString("taskId"), item.getItemId(),
							reportJson.getInt("order"), item.getType(), item
									.isRequired(), item.isRequiredMiddle(),
							item.getWidth(), item.getHeight()));
				} else {
					dbAdapter.insertReport(new Report(value, taskJson
							.getString("id"), reportJson.getString("taskId"),
							item.getItemId(), reportJson.getInt("order"), item
									.getType(), item.isRequired(), item
									.isRequiredMiddle(), item.getWidth(), item
									.getHeight()));
				}
			}
		}
	}

	private String createTreeChoiceValue(String choiceId, ReportItem item) {

		// An empty choiceId is returned as is, with no tree lookup in the database.
		if (choiceId.length() <= 0) {
			return choiceId;
		}

		StringBuilder choiceIds = appendChoiceId(
				choiceId,
				mDbAdapter.fetchTreeChoiceList(item.getTemplateId(),
						item.getTemplateVersion(), item.getItemId()));

		return choiceIds.toString();

	}

	/*
	 * 再帰的に親choiceを参照
	 */
	private StringBuilder appendChoiceId(String choiceId,
			List<TreeChoice> treeChoices) {

		TreeChoice target = getTreeChoice(choiceId, treeChoices);

		// なければ終了
		if (target == null) {
			return new StringBuilder();
		}

		String parentId = target.getChoiceParent();

		if (parentId.length() > 0) {

			StringBuilder choiceIds = appendChoiceId(parentId, treeChoices);

			if (choiceIds.length() > 0) {
				choiceIds.append("," + target.getChoiceId());
			} else {
				choiceIds.append(target.getChoiceId());
			}

			return choiceIds;
		} else {
			return new StringBuilder(target.getChoiceId());
		}

	}

	private TreeChoice getTreeChoice(String choiceId,
			List<TreeChoice> treeChoices) {
		for (TreeChoice item : treeChoices) {
			if (item.getChoiceId().equals(choiceId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * オプション情報をjsonデータから生成しDBにinsert。
	 * @param taskJson タスクのjsonデータ。
	 * @param reportJson レポートのjsonデータ。
	 * @param itemId アイテムId。
	 * @param dbAdapter DBアダプタ。
	 * @param optionValueJson オプション情報のjsonデータ。
	 * @throws JSONException
	 */
	private void parseOptionValueAndInsert(JSONObject taskJson, JSONObject reportJson,
			String itemId, DbAdapter dbAdapter, JSONObject optionValueJson)
			throws JSONException {
		String name = optionValueJson.getString("@name");
		String value = optionValueJson.getString("$");

		// Only these option names are stored, under the app's own keys. Any other name is dropped
		// without error.
		if (name.equals("date")) {
			// タイム
			name = OptionValues.Key.TIME.getKey();

			// 日時文字列をパース
			value = SAUtils.parseDateString(value);

		} else if (name.equals("latitude")) {
			// 緯度
			name = OptionValues.Key.LATITUDE.getKey();
		} else if (name.equals("longitude")) {
			// 経度
			name = OptionValues.Key.LONGITUDE.getKey();
		} else if (name.equals("accuracy")) {
			// accuracy
			name = OptionValues.Key.ACCURACY.getKey();
		} else if (name.equals("comment")) {
			// comment
			name = OptionValues.Key.COMMENT.getKey();
		} else if (name.equals("length")) {
			// 文字数
			name = OptionValues.Key.LENGTH.getKey();
		} else if (name.equals("format")) {
			// フォーマット
			name = OptionValues.Key.FORMAT.getKey();
		} else if (name.equals("direction")) {
			// 方向
			name = OptionValues.Key.DIRECTION.getKey();
		} else if (name.equals("meterValue")) {
			// メーター値
			name = OptionValues.Key.METER_VALUE.getKey();
        } else if (name.equals("apiMeterValue")) {
            // apiメーター値
            name = OptionValues.Key.API_METER_VALUE.getKey();
		} else {
			// 無視
			return;
		}

		dbAdapter.insertOptionValue(new OptionValue(name, value, taskJson
				.getString("id"), reportJson.getString("taskId"), itemId));
	}

	/**
	 * 内部フォームのjsonファイル、DBへのinsertを行う。
	 * @param taskJson タスクのjsonデータ。
	 * @param reportJson レポートのjsonデータ。
	 * @param itemId アイテムId。
	 * @param dbAdapter DBアダプタ。
	 * @param item アイテム。
	 * @param innerReportJson 内部フォームのjsonデータ。
	 * @throws JSONException
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private void parseInnerReport(JSONObject taskJson, JSONObject reportJson,
			String itemId, DbAdapter dbAdapter, ReportItem item,
			JSONObject innerReportJson) throws JSONException,
			ClientProtocolException, IOException, URISyntaxException {

		// The inner report is stored first, by recursing into parseReportAndInsert, which fetches
		// its own template over the network. Only after that is the link row written into the
		// parent item.
		parseReportAndInsert(taskJson, innerReportJson, dbAdapter);

		// 内部フォームを表す文字列を設定する
		String innerTaskValue = "%s" + "," + "true";
		// The stored value is the inner task id followed by ",true". For example, taskId "123"
		// becomes "123,true".
		String value = String.format(innerTaskValue, innerReportJson.getString("taskId"));
		// 形式: タスクID,true
		dbAdapter.insertReport(new Report(value, taskJson
				.getString("id"), reportJson.getString("taskId"), itemId,
				innerReportJson.getInt("order"), item.getType(), item
				.isRequired(), item.isRequiredMiddle(), item.getWidth(),
				item.getHeight()));

		// 内部フォーム情報を保存
		Form formItem = new Form(innerReportJson
				.getString("taskId"), item.getItemName(), taskJson
				.getString("id"), reportJson.getString("taskId"), itemId,
				innerReportJson.getInt("order"), innerReportJson
						.getString("templateId"), innerReportJson
						.getString("templateVersion"), Task
						.getStatusForApi(taskJson.getString("status")),
				SAUtils.parseDateString(innerReportJson.getString("updated")),
				innerReportJson.opt("report") != null, false);

		dbAdapter.insertForm(formItem);


	}

	/**
	 * 通信データを外部ストレージの{パッケージ名}/{fileName}に保存する。
	 * @param context コンテキスト。
	 * @param outputStream 保存するデータ。
	 * @param fileName ファイル名。
	 * @throws IOException
	 */
	private void debugOut(final Context context,
			ByteArrayOutputStream outputStream, String fileName) throws IOException {
		// A FileNotFoundException is printed and swallowed. Other IOExceptions reach the caller.
		File sdCard = Environment.getExternalStorageDirectory();
		File saveDir = new File(sdCard, context.getPackageName());
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}

		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(new File(saveDir, fileName));
			fileOutputStream.write(outputStream.toByteArray());
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}
