package jp.co.cyreza.smartattack.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.android.maps.MapType;
import jp.co.cyreza.android.maps.MyLocationMapInterface;
import jp.co.cyreza.android.maps.MyLocationMapboxMapView;
import jp.co.cyreza.android.maps.MyLocationWebMapView;
import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Place;
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * SearchTabHostActivity の地図タブ。グループの実施場所をピンで表示し、タップされた場所名を
 * "key_result_item" で返す。
 */
public class MapSearchActivity extends FragmentActivity implements MyLocationMapInterface.MyLocationMapCallbacks {

	private static final String CLIENT_LOG_SCREEN_NAME = "実施場所-地図検索";

	private MyLocationMapInterface mLocationMapView;
	private MapType mMapType;
	private String mGroupId;
	private String mTemplateId;
	private boolean mMapLoaded = false;

	/** ピン(地図ごとのハンドル、Web地図は場所名)から場所名への対応 */
	private final Map<Object, String> mMarkers = new HashMap<Object, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.getThemeNoTitle(this));
		super.onCreate(savedInstanceState);

		mGroupId = getIntent().getStringExtra("key_group_id");
		mTemplateId = getIntent().getStringExtra("key_template_id");

		mMapType = Utils.getMapType(this);
		int layout = R.layout.map_search_mapbox;
		if (mMapType.isGoogleMap()) {
			layout = R.layout.map_search;
		} else if (mMapType.isWebView()) {
			layout = R.layout.map_search_web;
		}
		setContentView(layout);

		mLocationMapView = (MyLocationMapInterface)findViewById(R.id.map_search_map);
		mLocationMapView.setCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
		if (mMapLoaded) {
			mLocationMapView.resume();
		}
	}

	@Override
	protected void onPause() {
		if (mMapLoaded) {
			mLocationMapView.pause();
		}
		super.onPause();
	}

	/*****************************************************************************************************
	 ** 地図初期化完了
	 *****************************************************************************************************/
	@Override
	public void didFinishLoadMapCallbackMethod() {
		if (mMapLoaded) {
			return;
		}

		if (mLocationMapView.getMapView() == null) {
			DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish(null);
				}
			};
			Dialog dialog = Utils.createDialog(this, R.string.msg_error_detail, getString(R.string.msg_error_init_map), onDismiss);
			dialog.show();
			return;
		}
		mMapLoaded = true;

		setMarkerClickListener();

		// グループの実施場所をピンで表示
		if (mGroupId == null) {
			return;
		}
		DbAdapter db = ((SAApplication)getApplication()).getDbAdapter();
		boolean showStatus = Settings.getEnablePlaceTaskStatus(this) && mTemplateId != null;
		List<Place> places = new ArrayList<Place>();
		Cursor cursor = db.fetchPlaceByGroupId(mGroupId);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Place place = Place.retrieve(cursor);
				if (place.getLatitude() == 0 && place.getLongitude() == 0) {
					continue;
				}
				places.add(place);
				String color = showStatus ? getPinColor(db, place.getPlaceId()) : "red";
				mMarkers.put(addMarker(place.getLatitude(), place.getLongitude(), place.getPlaceName(), color), place.getPlaceName());
			}
			cursor.close();
		}

		// 全てのピンが入るように移動
		if (!places.isEmpty()) {
			double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
			for (Place place : places) {
				minLat = Math.min(minLat, place.getLatitude());
				maxLat = Math.max(maxLat, place.getLatitude());
				minLng = Math.min(minLng, place.getLongitude());
				maxLng = Math.max(maxLng, place.getLongitude());
			}
			float[] distance = SAUtils.getDistance(minLat, minLng, maxLat, maxLng);
			mLocationMapView.animateTo((minLat + maxLat) / 2, (minLng + maxLng) / 2, Utils.getZoom((long)distance[0]));
		}
	}

	/**
	 * 場所にある指定テンプレートのタスクのうち、実施日時が最も新しいものの状態でピンの色を決める。
	 */
	private String getPinColor(DbAdapter db, String placeId) {
		Task latest = null;
		for (Task task : db.fetchTaskByPlaceId(placeId)) {
			if (!mTemplateId.equals(task.getTemplateId())) {
				continue;
			}
			if (latest == null || String.valueOf(task.getExecutionTime()).compareTo(String.valueOf(latest.getExecutionTime())) > 0) {
				latest = task;
			}
		}
		return latest == null ? "red" : MapViewActivity.getPinColor(latest.getStatus());
	}

	private Object addMarker(double lat, double lng, String title, String color) {
		if (mMapType.isWebView()) {
			((MyLocationWebMapView)mLocationMapView).addPlaceMarker(lat, lng, title, color);
			return title;
		}
		return mLocationMapView.addPlaceMarker(lat, lng, color);
	}

	private void setMarkerClickListener() {
		if (mMapType.isGoogleMap()) {
			((GoogleMap)mLocationMapView.getMapView()).setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					return onMarkerTapped(marker);
				}
			});
		} else if (mMapType.isMapboxMap()) {
			((MyLocationMapboxMapView)mLocationMapView).setAnnotationClickListener(new OnPointAnnotationClickListener() {
				@Override
				public boolean onAnnotationClick(@NonNull PointAnnotation annotation) {
					return onMarkerTapped(annotation);
				}
			});
		} else {
			((MyLocationWebMapView)mLocationMapView).setListener(new MyLocationWebMapView.WebMapPinOnClickListener() {
				@Override
				public void onClick(String title) {
					onMarkerTapped(title);
				}
			});
		}
	}

	private boolean onMarkerTapped(Object marker) {
		String placeName = mMarkers.get(marker);
		if (placeName == null) {
			return false;
		}
		finish(placeName);
		return true;
	}

	/**
	 * 親(タブホスト)があれば親の結果として返す。null はキャンセル。
	 */
	private void finish(String value) {
		Intent intent = new Intent();
		intent.putExtra("key_result_item", value);
		int result = value == null ? RESULT_CANCELED : RESULT_OK;
		if (getParent() == null) {
			setResult(result, intent);
		} else {
			getParent().setResult(result, intent);
		}
		finish();
	}
}
