/*
 * Shows a Mapbox map inside a custom view and implements the base class's map operations with it:
 * a user-location puck, a blue last-position pin, coloured place pins and camera moves.
 * Construction registers the access token, inflates the layout and runs initMap. initMap parses
 * the stored style JSON, picks a style for the device language and loads it asynchronously. Only
 * after that load are the pin bitmaps, the annotation manager and the gesture listeners set up,
 * and then the load callback fires. The marker methods rely on mPinDictionary and
 * mPointAnnotationManager, so they depend on that load having completed. Long presses and drags
 * call disabledMyLocation, which calls the base class's disable().
 */
package jp.co.cyreza.android.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.Image;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.ResourceOptionsManager;
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;
import com.mapbox.maps.plugin.annotation.AnnotationConfig;
import com.mapbox.maps.plugin.annotation.AnnotationPluginImplKt;
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManagerKt;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener;
import com.mapbox.maps.plugin.gestures.OnMoveListener;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentUtils;
import com.mapbox.maps.plugin.scalebar.ScaleBarUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.model.MapStyles;
import jp.co.cyreza.smartattack.android.model.Styles;

public class MyLocationMapboxMapView extends MyLocationMapBase {

    /* アイコン画像 */
    private Map<String, Bitmap> mPinDictionary;

    /* マップスタイル情報管理用Map定義 */
    private List<MapStyles> mMapStyles;

    /* 最後にセットした位置のシンボル */
    private Object mLastLocationSymbol = null;

    /* MapboxのMapView */
    private MapView mMapView;

    /* マップ */
    private MapboxMap mMapboxMap;

    /* ポイントアノテーション */
    private PointAnnotationManager mPointAnnotationManager;

    /**************************************************************************/
    /******************************** 定数設定  ********************************/
    /**************************************************************************/
    private static final int ICON_SIZE_WIDTH  = 128;
    /**
     * Each pin drawable is scaled to exactly 128 by 128 pixels before it is stored, so every pin
     * image has the same size whatever the size of its source resource.
     */
    private static final int ICON_SIZE_HEIGHT = 128;

    /**
     * Keys into mPinDictionary. addPlaceMarker maps the names orange, yellow and green to their
     * keys and any other name to the red key; dispLastMarker uses the blue key.
     */
    private static final String PIN_BLUE_IMAGE_KEY = "pin_blue";
    private static final String PIN_RED_IMAGE_KEY = "pin_red";
    private static final String PIN_ORANGE_IMAGE_KEY = "pin_orange";
    private static final String PIN_YELLOW_IMAGE_KEY = "pin_yellow";
    private static final String PIN_GREEN_IMAGE_KEY = "pin_green";

    /**
     * Limits for the zoom buttons: a press that would go above 22 or below 0 is set to that limit
     * instead.
     */
    private static final double MAX_ZOOM = 22.0;
    private static final double MIN_ZOOM = 0.0;

    /**************************************************************************/
    /******************************** コンストラクタ  ********************************/
    /**************************************************************************/
    public MyLocationMapboxMapView(Context context, AttributeSet attrs)
    {
        // createInstance registers the access token before the layout is inflated, so the token is
        // already set when the MapView inside the layout is created.
        super(context, attrs);

        createInstance(context);

        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.my_location_mapbox_map_view, this, true);

        // initMap receives the layout's map id, but inside initMap the Mapbox view itself is
        // looked up by R.id.mapbox_map_view.
        initMap(R.id.map_view_mapbox_map);
    }

    public MyLocationMapboxMapView(Context context)
    {
        this(context, null);
    }

    /**************************************************************************/
    /********************************  メソッド実装 ********************************/
    /**************************************************************************/
    public MapView getMapView() {
        return mMapView;
    }

    /**
     * Finds the MapView, chooses a style from the stored style JSON and starts loading it. It
     * returns early if the view is absent, no style JSON is stored or the JSON fails to parse. In
     * each of those cases the map is never loaded and the zoom buttons get no listeners.
     */
    public void initMap(int mapViewId)
    {
        super.initMap(mapViewId);

        mMapView = (MapView)findViewById(R.id.mapbox_map_view);

        // マップの初期化
        if (mMapView == null)
        {
            return;
        }

        // マップスタイル情報JSONの取得
        String mapStlesJson = Settings.getMapStylesJson(mContext);
        if (mapStlesJson == null) {
            return;
        }

        // マップスタイル情報JSONをオブジェクトに変換
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The anonymous TypeReference subclass keeps the generic List<MapStyles> type, so
            // Jackson builds MapStyles elements rather than plain maps.
            mMapStyles = mapper.readValue(mapStlesJson, new TypeReference<List<MapStyles>>() {});
        } catch (IOException e) {
            return;
        }

        // Pin辞書の初期化
        if (mPinDictionary != null) {
            mPinDictionary = null;
        }
        // A new, empty dictionary is created on every initMap call. It stays empty until the
        // style-load callback below fills it.
        mPinDictionary = new HashMap<>();

        // 言語取得
        final String lang = String.valueOf(Locale.getDefault()).substring(0, 2); // 言語取得

        // マップスタイル取得
        Styles mapStyles = getLocaleMapStyles(lang);

        // マップの初期化
        mMapboxMap = mMapView.getMapboxMap();
        // lang is the first two characters of the default locale's string form, for example ja
        // from ja_JP, and the chosen Styles supplies the URI. The style loads asynchronously, so
        // everything in this lambda runs only after loading completes.
        mMapboxMap.loadStyleUri(mapStyles.getUri(), style -> {

            // アイコンをセットする
            BitmapDrawable bluePinDraw = (BitmapDrawable)resizeToDrawable(getResources().getDrawable(R.drawable.map_pin_blue), ICON_SIZE_WIDTH, ICON_SIZE_HEIGHT);
            // Each of the five pins follows the same steps: scale the resource to the icon size,
            // take the bitmap out of the resulting BitmapDrawable, and store it under its key.
            Bitmap bluePin = bluePinDraw.getBitmap();
            mPinDictionary.put(PIN_BLUE_IMAGE_KEY, bluePin);

            BitmapDrawable redPinDraw = (BitmapDrawable)resizeToDrawable(getResources().getDrawable(R.drawable.map_pin_red), ICON_SIZE_WIDTH, ICON_SIZE_HEIGHT);
            Bitmap redPin = redPinDraw.getBitmap();
            mPinDictionary.put(PIN_RED_IMAGE_KEY, redPin);

            BitmapDrawable orangePinDraw = (BitmapDrawable)resizeToDrawable(getResources().getDrawable(R.drawable.map_pin_orange), ICON_SIZE_WIDTH, ICON_SIZE_HEIGHT);
            Bitmap orangePin = orangePinDraw.getBitmap();
            mPinDictionary.put(PIN_ORANGE_IMAGE_KEY, orangePin);

            BitmapDrawable yellowPinDraw = (BitmapDrawable)resizeToDrawable(getResources().getDrawable(R.drawable.map_pin_yellow), ICON_SIZE_WIDTH, ICON_SIZE_HEIGHT);
            Bitmap yellowPin = yellowPinDraw.getBitmap();
            mPinDictionary.put(PIN_YELLOW_IMAGE_KEY, yellowPin);

            BitmapDrawable greenPinDraw = (BitmapDrawable)resizeToDrawable(getResources().getDrawable(R.drawable.map_pin_green), ICON_SIZE_WIDTH, ICON_SIZE_HEIGHT);
            Bitmap greenPin = greenPinDraw.getBitmap();
            mPinDictionary.put(PIN_GREEN_IMAGE_KEY, greenPin);

            // アノテーションの管理クラスをインスタンス化
            mPointAnnotationManager = PointAnnotationManagerKt.createPointAnnotationManager(AnnotationPluginImplKt.getAnnotations(mMapView), new AnnotationConfig());

            // マップの操作関連を制限
            GesturesPlugin gesturePlugin = GesturesUtils.getGestures(mMapView);
            // Rotation and pitch gestures are turned off, so user gestures leave the camera facing
            // north and untilted.
            gesturePlugin.setRotateEnabled(false);
            gesturePlugin.setPitchEnabled(false);

            // 縮尺を非表示にする
            ScaleBarUtils.getScaleBar(mMapView).setEnabled(false);

            // マップの長押しイベントを登録
            gesturePlugin.addOnMapLongClickListener(new OnMapLongClickListener() {
                // Any long press on the map turns off location display through disabledMyLocation.
                @Override
                public boolean onMapLongClick(@NonNull Point point) {
                    // 非表示に変更
                    disabledMyLocation();

                    // Returning false leaves the long click unconsumed, so other long-click
                    // listeners still receive it.
                    return false;
                }
            });

            // マップの移動監視プラグインイベントを登録
            gesturePlugin.addOnMoveListener(new OnMoveListener() {
                // Starting a drag also turns off location display. onMove returns false so the map
                // still pans normally, and onMoveEnd does nothing.
                @Override
                public void onMoveBegin(@NonNull MoveGestureDetector moveGestureDetector) {
                    // 非表示に変更
                    disabledMyLocation();
                }
                @Override
                public boolean onMove(@NonNull MoveGestureDetector moveGestureDetector) {
                    return false;
                }
                @Override
                public void onMoveEnd(@NonNull MoveGestureDetector moveGestureDetector) {
                }
            });

            // マップの読込完了コールバックを実行
            if (getCallback() != null) {
                // The callback fires here only if one is already set. setCallback handles a
                // callback that is set after loading by checking for the annotation manager and
                // the pin dictionary.
                getCallback().didFinishLoadMapCallbackMethod();
            }
        });

        // ズームインボタンイベント
        Button btnZoomUp = (Button)findViewById(R.id.my_location_zoom_up);
        Button btnZoomDown = (Button)findViewById(R.id.my_location_zoom_down);
        btnZoomUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Zooms in one level around the current centre. For example, zoom 21.4 becomes
                // 22.4, which exceeds MAX_ZOOM and is clamped to 22.0.
                CameraState cameraState = mMapboxMap.getCameraState();
                Double zoom = cameraState.getZoom();
                Point center = cameraState.getCenter();

                Double nextZoom = zoom + 1.0;
                if (nextZoom.compareTo(MAX_ZOOM) > 0) {
                    nextZoom = MAX_ZOOM;
                }

                CameraOptions cameraOptions = new CameraOptions.Builder()
                        .center(center)
                        .zoom(nextZoom)
                        .build();

                mMapboxMap.setCamera(cameraOptions);

                // ボタンのEnabledを制御
                btnZoomUp.setEnabled(nextZoom.compareTo(MAX_ZOOM) < 0);
                // After zooming in, the up button stays enabled only while the zoom is below 22.
                // The down button stays enabled because the new zoom is at least 1 here.
                btnZoomDown.setEnabled(nextZoom.compareTo(MIN_ZOOM) >= 0);
            }
        });

        // ズームアウトボタンイベント
        btnZoomDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Zooms out one level around the current centre. For example, zoom 0.6 minus 1 is
                // -0.4, which is clamped to 0.0 and then disables the down button. The up button
                // is re-enabled for any zoom up to and including 22.
                CameraState cameraState = mMapboxMap.getCameraState();
                Double zoom = cameraState.getZoom();
                Point center = cameraState.getCenter();

                Double nextZoom = zoom - 1.0;
                if (nextZoom.compareTo(MIN_ZOOM) < 0) {
                    nextZoom = MIN_ZOOM;
                }

                CameraOptions cameraOptions = new CameraOptions.Builder()
                        .center(center)
                        .zoom(nextZoom)
                        .build();

                mMapboxMap.setCamera(cameraOptions);

                // ボタンのEnabledを制御
                btnZoomUp.setEnabled(nextZoom.compareTo(MAX_ZOOM) <= 0);
                btnZoomDown.setEnabled(nextZoom.compareTo(MIN_ZOOM) > 0);
            }
        });
    }

    /**
     * Mapboxインスタンスの生成
     * @param context
     */
    private void createInstance(Context context)
    {
        // The token is read through mContext rather than the context argument. A null or empty
        // token skips registration altogether.
        final String apiKey = Settings.getMapKey(mContext); // Mapboxのアクセストークンを設定する
        if (apiKey == null || apiKey.isEmpty()) return;

        // インスタンスの作成
        ResourceOptionsManager.Companion.getDefault(mContext, apiKey);
    }

    /**
     * ロケール毎のスタイル情報を取得
     * @param lang
     * @return
     */
    private Styles getLocaleMapStyles(String lang) {
        // Returns the style of the first entry whose language equals lang exactly. If there is
        // none, it returns the style of the last entry labelled default, or null if there is no
        // such entry. Example: for lang ja and entries [default, ja], the loop records the default
        // style and then returns the ja style.
        Styles defaultMapStyle = null;
        for (MapStyles mapStyles: mMapStyles) {
            Styles mapStyle = mapStyles.getMapStyle();
            if (mapStyles.getLanguage().equals(lang)) {
                return mapStyle;
            }

            if (mapStyles.getLanguage().equals("default")) {
                defaultMapStyle = mapStyle;
            }
        }

        return defaultMapStyle;
    }

    /**
     * 自分の位置情報を非表示
     */
    private void disabledMyLocation() {

        // 現在位置の取得
        LocationComponentPlugin touchLocation = LocationComponentUtils.getLocationComponent(mMapView);

        // 非表示にする
        if (mMovingMap == false || touchLocation.getEnabled()) {
            // disable() runs unless mMovingMap is set and the location puck is already off.
            // mMovingMap is then cleared, so the flag suppresses disable() for at most one
            // gesture.
            disable();
        }

        mMovingMap = false;
    }

    /**
     * コールバックのセット
     * @param callback コールバックインスタンス
     */
    @Override
    public void setCallback(MyLocationMapInterface.MyLocationMapCallbacks callback)
    {
        super.setCallback(callback);

        // If the style has already loaded, the new callback is called at once. A completed load is
        // recognised by both the annotation manager and the pin dictionary existing; otherwise the
        // style-load lambda calls the callback later.
        if (callback != null) {
            if (mPointAnnotationManager == null) return;

            // アイコン辞書が生成されているか
            if (mPinDictionary == null) return;

            // コールバックメソッド
            callback.didFinishLoadMapCallbackMethod();
        }
    }

    /**
     * A null point does nothing. Otherwise the blue last-position pin, if shown, is removed and
     * the location puck is switched on.
     */
    @Override
    public void dispCurrentMarker(LatLng point, float accuracy)
    {
        // ポイントが無い場合は処理を抜ける
        if (point == null) return;

        // 前回表示位置のシンボルを削除
        if (mLastLocationSymbol != null) {
            // The pin is held as an Object and cast back here. Clearing the field lets
            // dispLastMarker create a new pin the next time it is called.
            mPointAnnotationManager.delete((PointAnnotation)mLastLocationSymbol);
            mLastLocationSymbol = null;	// シンボルをクリア
        }

        // 現在位置を移動
        setCurrentLocationEnabled(true);
    }

    /**
     * Hides the location puck and places a blue pin at point, anchored at its bottom tip. It does
     * nothing if no location permission is granted, if a pin already exists (repeated calls keep
     * the first position), or if the blue bitmap has not been loaded yet.
     */
    @Override
    public void dispLastMarker(LatLng point)
    {
        // ポイントが無い場合は処理を抜ける
        if (point == null) return;

        // 現在位置を削除
        if (setCurrentLocationEnabled(false) == false) {
            return;
        }

        // 既に作成済の場合は処理を抜ける
        if (mLastLocationSymbol != null) {
            return;
        }

        if (mPinDictionary != null && mPinDictionary.get(PIN_BLUE_IMAGE_KEY) != null) {

            // 生成
            PointAnnotationOptions pointAnnotationOptions = new PointAnnotationOptions()
                    .withIconImage(mPinDictionary.get(PIN_BLUE_IMAGE_KEY))
                    .withPoint(Point.fromLngLat(point.longitude, point.latitude))
                    .withIconAnchor(IconAnchor.BOTTOM);

            // The annotation is stored so that dispCurrentMarker can delete it later.
            mLastLocationSymbol = mPointAnnotationManager.create(pointAnnotationOptions);
        }
    }

    /**
     * 現在位置の更新
     */
    private boolean setCurrentLocationEnabled(boolean enabled)
    {
        // 有効にする場合
        if (enabled) {
            // 現在位置の取得
            LocationComponentPlugin touchLocation = LocationComponentUtils.getLocationComponent(mMapView);
            // Enabling turns the puck on before the permission check below. Disabling reaches
            // setEnabled(false) only when a location permission is granted.
            if (!touchLocation.getEnabled()) {
                touchLocation.setEnabled(true);
            }
        }

        // 現在位置の取得
        LocationComponentPlugin currentLocation = LocationComponentUtils.getLocationComponent(mMapView);

        // FINE,COARSEが許可されていない場合は、処理を抜ける
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Either fine or coarse permission is enough. Only when both are denied does this
            // return false, which stops dispLastMarker before it adds a pin.
            return false;
        }

        currentLocation.setEnabled(enabled);

        return true;
    }

    @Override
    public Object addPlaceMarker(double lat, double lng)
    {
        // Red is the default pin colour.
        return addPlaceMarker(lat, lng, "red");
    }

    /**
     * Point.fromLngLat takes longitude first, so the order of lat and lng is swapped here.
     */
    @Override
    public Object addPlaceMarker(double lat, double lng, String pin)
    {
        // 座標点の生成
        Point point = Point.fromLngLat(lng, lat);

        return addPlaceMarker(point, pin);
    }

    private Object addPlaceMarker(Point point, String pin)
    {
        // ピンの種類に対応するアイコンのキーを取得(該当なしの場合は赤ピンとする)
        String pinKey;
        // Names are matched exactly and case-sensitively. Red, blue and any other string all give
        // the red pin, and a null pin throws NullPointerException from the string switch.
        switch (pin) {
            case "orange":
                pinKey = PIN_ORANGE_IMAGE_KEY;
                break;
            case "yellow":
                pinKey = PIN_YELLOW_IMAGE_KEY;
                break;
            case "green":
                pinKey = PIN_GREEN_IMAGE_KEY;
                break;
            default:
                pinKey = PIN_RED_IMAGE_KEY;
                break;
        }

        // 生成
        PointAnnotationOptions pointAnnotationOptions = new PointAnnotationOptions()
                .withIconImage(mPinDictionary.get(pinKey))
                .withPoint(point)
                .withIconAnchor(IconAnchor.BOTTOM);

        // The PointAnnotation is returned as an Object, and callers pass it back to
        // delPlaceMarker, which casts it. mPointAnnotationManager exists only once the style has
        // loaded.
        PointAnnotation annotation = mPointAnnotationManager.create(pointAnnotationOptions);

        return annotation;
    }

    @Override
    public void delPlaceMarker(Object markerObj)
    {
        // Null is ignored. Any other object must be a PointAnnotation returned by addPlaceMarker,
        // or the cast fails.
        if (markerObj == null) return;

        // シンボル削除
        mPointAnnotationManager.delete((PointAnnotation)markerObj);
    }

    /**
     * setCamera moves the camera at once to the new centre and keeps the current zoom.
     */
    @Override
    public void animateTo(double lat, double lng)
    {
        // 座標点の生成
        Point point = Point.fromLngLat(lng, lat);

        CameraOptions cameraOptions = new CameraOptions.Builder()
                .center(point)
                .build();

        mMapboxMap.setCamera(cameraOptions);
    }

    /**
     * The whole-number zoom is widened to a double and is not clamped to the 0 to 22 range used by
     * the zoom buttons.
     */
    @Override
    public void animateTo(double lat, double lng, long zoom)
    {
        // 座標点の生成
        Point point = Point.fromLngLat(lng, lat);

        CameraOptions cameraOptions = new CameraOptions.Builder()
                .center(point)
                .zoom((double)zoom)
                .build();

        mMapboxMap.setCamera(cameraOptions);
    }

    private Double getPinImageOffsetY(Image image) {
        // The integer division happens before the cast, so a height of 128 gives -32.0 and a
        // height of 130 also gives -32.0.
        return (double)-(image.getHeight() / 4);
    }

    public void resume()
    {
        super.resume();
        // Blocks the calling thread for 200 ms after the base class resumes.
        sleep();
    }

    public void pause()
    {
        super.pause();
    }

    private void sleep()
    {
        this.sleep(200);
    }

    private void sleep(long mSec)
    {
        try {
            // An interrupt ends the wait early and is swallowed.
            Thread.sleep(mSec);
        } catch (InterruptedException e) {
        }
    }

    private Drawable resizeToDrawable(Drawable drawable, int width, int height)
    {
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        // Expects a BitmapDrawable. With filter set to false the bitmap is scaled without
        // filtering to exactly width by height, so the aspect ratio is not kept.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return new BitmapDrawable(getResources(), resizedBitmap);
    }

    @Override
    public void changeMapLayer() {
        super.changeMapLayer();
    }

    /**
     * アノテーションのクリックリスナー定義
     * @param listener クリックリスナー(OnPointAnnotationClickListener)
     */
    public void setAnnotationClickListener(OnPointAnnotationClickListener listener)
    {
        // A listener can be added only after the style has loaded; a call made earlier is ignored.
        if (mPointAnnotationManager == null) return;

        mPointAnnotationManager.addClickListener(listener);
    }
}
