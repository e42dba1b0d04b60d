package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

public class SAWebViewActivity extends Activity {

	public static final String KEY_WEB_VIEW_MODE = "key_web_view_mode";
	public static final String KEY_WEB_PATH = "key_web_path";
	public static final String KEY_WEB_REQUEST_BODY = "key_web_request_body";
	public static final String KEY_WEB_REQUEST_APPEND_BODY = "key_web_request_append_body";

	private WebView mWebView;
	private String mUrl;
	private String mRequestBody;
	private SAWebViewMode mWebViewMode;
	private boolean mLoaded;

	// ===============
	// WebViewのモード
	// ===============
	public static enum SAWebViewMode{
		NewTask,			// 新規登録
		PasswordChange,	// 認証情報変更（パスワード変更）
		ExternalLink,	// 外部サイトにアクセス
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sa_webview);
		settingWebView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(mLoaded){
			return;
		}
		mLoaded = true;
		if(mUrl != null && mRequestBody != null){
			mWebView.postUrl(mUrl, mRequestBody.getBytes());
		}
		else{
			SAUtils.showAlert(this, R.string.status_http_other_error, HttpStatusCode.OTHER_ERROR, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	private void settingWebView(){
		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient(){
			/**
			 * Webページ内のリンクをタップして sat://を発行した場合の処理
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return doReturn(url);
			}
		});

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// モード
			mWebViewMode = (SAWebViewMode)extras.get(KEY_WEB_VIEW_MODE);

			// パス
			String path = extras.getString(KEY_WEB_PATH);
			mUrl = (mWebViewMode != SAWebViewMode.ExternalLink) ? createUrl(path) : path;

			// リクエストボディ
			mRequestBody = getRequestBody(extras);
		}
	}


	// URLを生成する
	private String createUrl(String path){
		String domain = Settings.getWebDomain(this);
		return Settings.getScheme(SAWebViewActivity.this).getScheme() + "://" + domain + path;
	}

	// リクエストボディを生成する
	private String getRequestBody(Bundle extras){
		String body = extras.getString(KEY_WEB_REQUEST_BODY);
		if(body == null && mWebViewMode != SAWebViewMode.PasswordChange){
			// アカウントとパスワード（外部サイトには送らない）
			body = (mWebViewMode != SAWebViewMode.ExternalLink) ? defaultRequestBody() : "";

			// 認証情報以外を追加
			String append = extras.getString(KEY_WEB_REQUEST_APPEND_BODY);
			if(append != null){
				body += "&" + append;
			}
		}
		return body;
	}

	// 初期のボディを生成する
	private String defaultRequestBody(){
		return "userId=" + Uri.encode(Settings.getAccount(this))
			 + "&password=" + Uri.encode(Settings.getUserPassword(this));
	}

	/**
	 * 「sat://」で始まるURLの場合はモードに応じて画面を戻す。
	 */
	private boolean doReturn(String url){
		String taskListURL = "sat://";
		if(url.startsWith(taskListURL)){
			switch(mWebViewMode){
			case NewTask:
				return doReturnTaskList(url);
			case PasswordChange:
				finish();
				return true;
			case ExternalLink:
				return doBackView(url);
			}
		}
		return false;
	}

	// 作業選択画面に戻る
	private boolean doReturnTaskList(String url){

		Uri uri = Uri.parse(url);
		if(uri == null){
			return false;
		}
		String cmd = uri.getQueryParameter("cmd");
		if(cmd == null || (!cmd.equals("task") && !cmd.equals("webViewClose"))){
			return false;
		}

		if(cmd.equals("webViewClose")){
			finish();
			return true;
		}

		// 新規作成の場合
		String taskId = uri.getQueryParameter("taskId");
		String date = uri.getQueryParameter("date");
		String uid = uri.getQueryParameter("uid");

		if(taskId == null || date == null){
			return false;
		}

		// 日付設定
		Settings.setDate(SAWebViewActivity.this, date);

		// 戻る
		Intent intent = new Intent(this, LoginActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// アカウントが変更された場合、自動ログオフ
		if(Settings.isExpired(this) || (uid != null && !uid.equals(Settings.getAccount(this)))){
			Settings.clearSession(this);
			intent.putExtra("key_account", uid);
		}

		// 選択した作業に移動する
		intent.putExtra("key_update_list", true);
		Settings.setActivity(this, TaskListActivity.class, taskId);
		startActivity(intent);

		// 作業選択に戻った後、戻るボタンで勝手に現場選択に戻らないようにする。
		finish();
		return true;
	}

	// 任意の画面に戻る
	// http://site.example/sa/webViews.asp?sid=xxx&cmd=browserBack でブラウザが戻る
	// http://site.example/sa/webViews.asp?sid=xxx&cmd=webViewClose でWebViewが閉じる
	private boolean doBackView(String url){
		Uri uri = Uri.parse(url);
		if(uri == null){
			finish();
			return true;
		}

		String cmd = uri.getQueryParameter("cmd");
		if(cmd == null){
			finish();
			return true;
		}

		if(cmd.equals("browserBack")){
			mWebView.goBack();
			return true;
		}
		else{
			finish();
			return true;
		}

	}

}
