package jp.co.cyreza.android.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.model.LatLng;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;

public class MyLocationWebMapView extends MyLocationMapBase {

    private WebView mWebMapView;

    // メソッド呼び出しリスナー
    private WebMapPinOnClickListener mListener;

    /**
     * Marked volatile because the polling threads read it while the WebView client writes it on
     * the UI thread. It starts false and is reset whenever a page starts loading.
     */
    private volatile boolean isLoadingFinished;

    public MyLocationWebMapView(Context context)
    {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public MyLocationWebMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        layoutInflater.inflate(R.layout.my_location_web_map_view, this, true);

        // Here initMap looks up the WebView by the id it is given.
        initMap(R.id.web_map_view_map);
    }

    /**
     * マップのインスタンスを取得する
     */
    public WebView getMapView() {
        return mWebMapView;
    }

    /**
     * Map initialize
     */
    public void initMap(int mapViewId)
    {
        super.initMap(mapViewId);

        // Webマップの条件設定
        mWebMapView = (WebView)findViewById(mapViewId);
        if (mWebMapView == null)
        {
            return;
        }

        mWebMapView.getSettings().setJavaScriptEnabled(true); //JavaScriptを有効にする

        mWebMapView.setWebViewClient(new WebViewClient() {

            /**
             * クリックされた場合の処理
             */
            @Override
            public boolean  	shouldOverrideUrlLoading(WebView view, String url) {
                // These two exact URLs open in an external browser activity instead of the
                // WebView. The match is exact, so any other spelling of them loads inside the
                // WebView.
                if (url.equals("https://maps.gsi.go.jp/development/ichiran.html") || url.equals("http://leafletjs.com/")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intent); // ブラウザアプリを起動
                    return true; // アプリ内のwebViewでロードしない
                } else if (url.startsWith("native://")) {
                    invokeNativeMethod(url);
                    return true;
                }

                // アプリ内のwebViewでロードする
                return super.shouldOverrideUrlLoading(view, url);
            }

            /**
             * ページ読み込み 開始
             * @param view
             * @param url
             * @param favicon
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Cleared at every page start, so background calls wait again while a new page
                // loads.
                isLoadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Releases every waiting background thread. The load callback fires on every
                // finished page, including reloads.
                isLoadingFinished = true;

                // コールバックが設定されているか
                if (getCallback() != null) {
                    // ロード完了コールバック
                    getCallback().didFinishLoadMapCallbackMethod();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            /**
             * Basic認証
             * @param view
             * @param handler
             * @param host
             * @param realm
             */
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm){

                // Credentials come from a single user:password setting, and splitting on ':' must
                // give exactly two parts. A password containing ':', a value with no ':' or an
                // empty setting cancels the request. For a:b, the handler proceeds with user a and
                // password b.
                String username = null, password = null;

                // カスタムマップのパラメータを取得する
                String customMapParameters = Settings.getCustomMapParameters(mContext);

                // パラメータがない場合は認証をしない
                if (customMapParameters != null && !customMapParameters.isEmpty()) {

                    // カスタムマップパラメータは「:」区切で、前」がユーザ名、後ろがパスワード
                    String[] parameters = customMapParameters.split(":");
                    if (parameters.length == 2) {
                        username = parameters[0];
                        password = parameters[1];
                    }
                }

                // ユーザ名とパスワードがある場合のみ認証する
                if (username != null && password != null) {
                    handler.proceed(username, password);
                } else {
                    handler.cancel();
                }
            }
        });

        // タッチイベント(ユーザがマップを触ったことを検知)
        mWebMapView.setOnTouchListener(new OnTouchListener() {
            // A touch calls disable() unless mMoveMap is set, and mMoveMap is then cleared, so the
            // flag skips disable() for at most one touch event. Returning false lets the WebView
            // still handle the touch, for example to pan.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
			    /* タッチ操作中は位置情報の更新をOFFにする */
                if (mMoveMap == false) {
                    disable();
                }

                mMoveMap = false;
                return false;
            }
        });

        // The map page URL is read from settings each time initMap runs.
        String customMapUrl = Settings.getCustomMapUrl(mContext);
        mWebMapView.loadUrl(customMapUrl);
    }

    /**
     * 現在地点のマーカーを設定
     *
     * @param latLng
     */
    public void dispCurrentMarker(final LatLng latLng, final float accuracy)
    {
        // ロードが完了するまでループを続ける
        if (latLng == null) return;

        // Calls setUserLocation with latitude, longitude and the literal true. Locale.US keeps the
        // decimal point as a dot so the JavaScript parses; for example, 35.5 is written as
        // 35.500000, never 35,500000.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Checks every 100 ms. An interrupt is ignored and the loop keeps waiting, so the
                // thread lives until a page finishes loading.
                while(isLoadingFinished == false) {
                    try{
                        Thread.sleep(100);
                    }  catch (InterruptedException e) {}
                }

                // WebView methods must be called on its UI thread, so the JavaScript call is
                // posted there instead of being made from this worker thread.
                mWebMapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebMapView.loadUrl(String.format(Locale.US, "javascript:setUserLocation(%f, %f, %s)", latLng.latitude, latLng.longitude, "true"));
                    }
                });
            }
        }).start();
    }

    /**
     * 前回地点のマーカーを設定
     *
     * @param latLng
     */
    public void dispLastMarker(final LatLng latLng)
    {
        // ロードが完了するまでループを続ける
        if (latLng == null) return;

        // Asks the page to show its user-location pin once loading has finished. A null latLng
        // does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(isLoadingFinished == false) {
                    try{
                        Thread.sleep(100);
                    }  catch (InterruptedException e) {}
                }

                mWebMapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // 現在位置にピンを移動する
                        mWebMapView.loadUrl("javascript:setUserLocationPin()");
                    }
                });
            }
        }).start();
    }

    /**
     * マップ上にマーカーを追加
     *
     * @param lat   緯度
     * @param lng   経度
     * return       オブジェクト
     */
    public Object addPlaceMarker(double lat, double lng)
    {
        // Red is the default pin colour.
        return addPlaceMarker(lat, lng, "red");
    }

    /**
     * マップ上にマーカーを追加
     *
     * @param lat   緯度
     * @param lng   経度
     * @param pin   ピンの種類
     * return       オブジェクト
     */
    public Object addPlaceMarker(double lat, double lng, String pin)
    {
        // Centres the map on the point first, then adds the marker with the fixed info string
        // location.
        animateTo(lat, lng); // 現在値を移動

        // Every marker added this way gets the info string location, and that string is also
        // returned as the marker handle.
        return addPlaceMarker(lat, lng, "location", pin);
    }

    /**
     * マップ上にマーカーを追加
     *
     */
    public Object addPlaceMarker(final double lat, final double lng, final String markerInfo, final String pin)
    {
        // ロードが完了するまでループを続ける
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(isLoadingFinished == false) {
                    try{
                        Thread.sleep(100);
                    }  catch (InterruptedException e) {}
                }

                mWebMapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // markerInfo and pin go inside single quotes without escaping, so neither
                        // may contain a single quote.
                        mWebMapView.loadUrl(String.format(Locale.US, "javascript:addMarker(%f, %f, '%s', '%s')", lat, lng, markerInfo, pin));
                    }
                });
            }
        }).start();

        // 現在地点の情報を返す
        return markerInfo;
    }

    /**
     * マップ上からマーカーを削除
     *
     * @param markerObj マップオブジェクト
     */
    public void delPlaceMarker(final Object markerObj)
    {
        // ロードが完了するまでループを続ける
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(isLoadingFinished == false) {
                    try{
                        Thread.sleep(100);
                    }  catch (InterruptedException e) {}
                }

                mWebMapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // markerObj is cast to String and written into removeMarker(...) without
                        // quotes, so the page receives it as JavaScript source text. This format
                        // call passes no Locale.
                        mWebMapView.loadUrl(String.format("javascript:removeMarker(%s)", (String)markerObj));
                    }
                });
            }
        }).start();
    }

    /**
     * 指定座標にアニメーション移動する
     *
     * @param lat   緯度
     * @param lng   経度
     */
    public void animateTo(final double lat, final double lng)
    {
        // ロードが完了するまでループを続ける
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(isLoadingFinished == false) {
                    try{
                        Thread.sleep(100);
                    }  catch (InterruptedException e) {}
                }

                mWebMapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Moves the map centre with setMapLocation once loading has finished,
                        // using the same number format as dispCurrentMarker.
                        mWebMapView.loadUrl(String.format(Locale.US, "javascript:setMapLocation(%f, %f)", lat, lng));
                    }
                });
            }
        }).start();
    }

    /**
     * 指定座標にアニメーション移動する
     *
     * @param lat   緯度
     * @param lng   経度
     * @param zoom  ズーム
     */
	public void animateTo(final double lat, final double lng, final long zoom)
    {
        // ロードが完了するまでループを続ける
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(isLoadingFinished == false) {
                    try{
                        Thread.sleep(100);
                    }  catch (InterruptedException e) {}
                }

                mWebMapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // zoom is a long, so %d writes it as a whole number, for example
                        // setMapLocationAndZoom(35.000000, 139.000000, 15).
                        mWebMapView.loadUrl(String.format(Locale.US, "javascript:setMapLocationAndZoom(%f, %f, %d)", lat, lng, zoom));
                    }
                });
            }
        }).start();
    }

    /**
     * レジューム
     */
    public void resume()
    {
        super.resume();
    }

    /**
     * ポーズ
     */
    public void pause()
    {
        super.pause();
    }

    /**
     * Webマップタッチイベントのリスナー登録
     *
     * @param listener リスナー(MyLocationWebMapView.WebMapPinOnClickListener)
     */
    public void setListener(WebMapPinOnClickListener listener)
    {
        // Only one listener is kept. A later call replaces it, and null stops tap reporting.
        mListener = listener;
    }

    /**
     * nativeメソッドの実行
     *
     * @param url       JSからのメソッドを呼び出し
     */
    private void invokeNativeMethod(String url) {
        Uri uri = Uri.parse(url);
        // Acts only on a didTapMarker host and only when a listener is set. The listener gets the
        // title query value, or null if the query has no title.
        if (uri.getHost() != null && uri.getHost().equals("didTapMarker") && mListener != null) {
            Map<String, String> queryMap = createQueryMap(uri.getQuery());

            mListener.onClick(queryMap.get("title"));
        }
    }

    /**
     * クエリマップの作成
     *
     * @param query     JSから渡されたクエリ文字列
     */
    private Map<String, String> createQueryMap(String query) {
        // Pairs without exactly one '=' are dropped, and a later duplicate name overwrites the
        // earlier one. No further decoding is done here; for example, title=A&x gives {title=A}.
        Map<String, String> map = new HashMap<String, String>();
        String[] params = query.split("&");

        for (String param: params) {
            String[] nameValue = param.split("=");
            if (nameValue.length == 2) {
                map.put(nameValue[0], nameValue[1]);
            }
        }

        return map;
    }

    /**
     * Webマップタッチイベントのリスナー
     */
    public interface WebMapPinOnClickListener extends EventListener {
        /**
         * Receives the title value of the tapped marker, as sent by the page.
         */
        public void onClick(String title);
    }
}
