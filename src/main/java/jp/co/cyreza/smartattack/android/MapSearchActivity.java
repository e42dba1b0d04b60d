/*
 * The map library comes from Utils.getMapType and picks one of three layouts. Each layout holds a
 * map_search_map view that implements MyLocationMapInterface. When that view reports it has
 * loaded, every place of the intent's group with a position gets a pin, and the camera is fitted
 * to those pins. mMarkers links each pin handle to its place name, so a tap on a known pin ends
 * the activity through finish(String). If the map fails to load, an error dialog is shown, and
 * dismissing it ends the activity with RESULT_CANCELED.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.android.maps.MapType;
import jp.co.cyreza.android.maps.MyLocationMapInterface;
import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Place;
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * SearchTabHostActivity の地図タブ。グループの実施場所をピンで表示し、タップされた場所名を
 * "key_result_item" で返す。
 */
public class MapSearchActivity extends FragmentActivity implements MyLocationMapInterface.MyLocationMapCallbacks, MapViewActivity.OnMarkerTapped {

	private static final String CLIENT_LOG_SCREEN_NAME = "実施場所-地図検索";

	private MyLocationMapInterface mLocationMapView;
	private MapType mMapType;
	private String mGroupId;
	private String mTemplateId;
	/**
	 * Set only once the map view exists. It gates forwarding resume and pause to the map, and it
	 * stops a repeated load callback from adding the pins twice.
	 */
	private boolean mMapLoaded = false;

	/** ピン(地図ごとのハンドル、Web地図は場所名)から場所名への対応 */
	private final Map<Object, String> mMarkers = new HashMap<Object, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the content view inflated
		// below.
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

		// The cast relies on all three layouts giving a MyLocationMapInterface under this id. The
		// callback registered here is what later calls didFinishLoadMapCallbackMethod.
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

		// A null map view means initialisation failed. Dismissing the dialog calls finish(null),
		// so the tab returns RESULT_CANCELED.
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

		// This is the shared helper in MapViewActivity; it routes taps back to onMarkerTapped
		// here.
		MapViewActivity.setMarkerClickListener(mMapType, mLocationMapView, this);

		// グループの実施場所をピンで表示
		if (mGroupId == null) {
			// Without a group id the map stays empty and the camera is not moved.
			return;
		}
		DbAdapter db = ((SAApplication)getApplication()).getDbAdapter();
		// Status colours need both the setting and a template id; otherwise every pin is red.
		// mTemplateId is therefore non-null whenever getPinColor runs.
		boolean showStatus = Settings.getEnablePlaceTaskStatus(this) && mTemplateId != null;
		List<double[]> points = new ArrayList<double[]>();
		Cursor cursor = db.fetchPlaceByGroupId(mGroupId);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Place place = Place.retrieve(cursor);
				// A position of exactly 0,0 counts as none, so the place gets no pin and is left
				// out of the fitted area.
				if (place.getLatitude() == 0 && place.getLongitude() == 0) {
					continue;
				}
				points.add(new double[] {place.getLatitude(), place.getLongitude()});
				String color = showStatus ? getPinColor(db, place.getPlaceId()) : "red";
				// For the web map the handle is the place name itself, so places with the same
				// name share one entry and the later one wins.
				mMarkers.put(MapViewActivity.addMarker(mMapType, mLocationMapView, place.getLatitude(), place.getLongitude(), place.getPlaceName(), color), place.getPlaceName());
			}
			cursor.close();
		}

		// 全てのピンが入るように移動
		MapViewActivity.showAll(mLocationMapView, points);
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
			// Execution times are compared by their string form, so the latest is the greatest in
			// string order. On a tie the task found first is kept.
			if (latest == null || String.valueOf(task.getExecutionTime()).compareTo(String.valueOf(latest.getExecutionTime())) > 0) {
				latest = task;
			}
		}
		// When the place has no task for the template, the pin stays red.
		return latest == null ? "red" : MapViewActivity.getPinColor(latest.getStatus());
	}

	@Override
	public boolean onMarkerTapped(Object marker) {
		String placeName = mMarkers.get(marker);
		// Unknown handles return false, report the tap as not handled and leave the activity open.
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
		// For example, finish(null) still puts the key, with a null value, and sets
		// RESULT_CANCELED; any non-null name gives RESULT_OK.
		int result = value == null ? RESULT_CANCELED : RESULT_OK;
		// Inside the tab host the result is set on the parent activity, which is the one that
		// returns it to the caller.
		if (getParent() == null) {
			setResult(result, intent);
		} else {
			getParent().setResult(result, intent);
		}
		finish();
	}
}
