/*
 * Chooses the map library and layout the same way as MapSearchActivity. When the map reports it
 * has loaded, it pins each task of the date from Settings that has a position, coloured by status.
 * The camera then centres on the task whose id came in the intent if that task has a position;
 * otherwise it fits all pins. mMarkers ties each pin handle to its Task, so a tap opens that
 * task's report. The package-level static helpers hide the differences between the Google, Mapbox
 * and web maps, and MapSearchActivity uses them too.
 */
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
import jp.co.cyreza.smartattack.android.db.Task;

/**
 * 基準日のタスクを実施場所に表示する地図画面。ピンをタップするとそのタスクのレポートを開く。
 */
public class MapViewActivity extends FragmentActivity implements MyLocationMapInterface.MyLocationMapCallbacks {

	private static final String CLIENT_LOG_SCREEN_NAME = "地図";

	private MyLocationMapInterface mLocationMapView;
	private MapType mMapType;
	private DbAdapter mDbAdapter;
	private String mTaskId;
	/**
	 * Set only after the map view exists. It gates resume and pause forwarding and keeps repeated
	 * load callbacks from adding pins again.
	 */
	private boolean mMapLoaded = false;

	/** ピン(地図ごとのハンドル、Web地図はタイトル)からタスクへの対応 */
	private final Map<Object, Task> mMarkers = new HashMap<Object, Task>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.getThemeNoTitle(this));
		super.onCreate(savedInstanceState);

		mDbAdapter = ((SAApplication)getApplication()).getDbAdapter();
		mTaskId = getIntent().getStringExtra(Task.Column.KEY_TASK_ID.getName());

		// 地図の種類ごとにレイアウトを切り替える
		mMapType = Utils.getMapType(this);
		int layout = R.layout.map_view_mapbox;
		if (mMapType.isGoogleMap()) {
			layout = R.layout.map_view;
		} else if (mMapType.isWebView()) {
			layout = R.layout.map_view_web;
		}
		setContentView(layout);

		mLocationMapView = (MyLocationMapInterface)findViewById(R.id.map_view_map);
		mLocationMapView.setCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The check runs on every resume, so returning to this screen after a logout closes it.
		if (!Settings.isLogged(this)) {
			finish();
			return;
		}

		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
		// 再ログイン時に同じタスクを中心に表示できるようタスクIDも保存する
		Settings.setActivity(this, mTaskId == null ? "" : mTaskId);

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
		// Web地図はページ読込のたびに呼ばれるため、ピンの追加は一度だけ行う
		if (mMapLoaded) {
			return;
		}

		// 地図の初期化エラーが発生？
		if (mLocationMapView.getMapView() == null) {
			// A null map view means initialisation failed, and dismissing the error closes the
			// screen.
			DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			};
			Dialog dialog = Utils.createDialog(this, R.string.msg_error_detail, getString(R.string.msg_error_init_map), onDismiss);
			dialog.show();
			return;
		}
		mMapLoaded = true;

		// The anonymous adapter is needed because the activity does not implement OnMarkerTapped;
		// it forwards to the private handler below.
		setMarkerClickListener(mMapType, mLocationMapView, new OnMarkerTapped() {
			@Override
			public boolean onMarkerTapped(Object marker) {
				return MapViewActivity.this.onMarkerTapped(marker);
			}
		});

		// 基準日のタスクのうち、位置のあるものをピンで表示
		List<double[]> points = new ArrayList<double[]>();
		// Tasks at exactly 0,0 get no pin and do not count toward the fitted area.
		Cursor cursor = mDbAdapter.fetchTaskByDate(Settings.getDate(this));
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Task task = Task.retrieve(cursor);
				if (task.getLatitude() == 0 && task.getLongitude() == 0) {
					continue;
				}
				points.add(new double[] {task.getLatitude(), task.getLongitude()});
				// On the web map the title is the handle, so tasks with the same name collapse
				// into one entry and the later task wins.
				mMarkers.put(addMarker(mMapType, mLocationMapView, task.getLatitude(), task.getLongitude(), String.valueOf(task.getTaskName()), getPinColor(task.getStatus())), task);
			}
			cursor.close();
		}

		// 指定のタスクがあればそのタスクを中心に、なければ全てのピンが入るように移動
		Task target = (mTaskId == null || mTaskId.length() == 0) ? null : mDbAdapter.fetchTaskByTaskId(mTaskId);
		// A target at 0,0 counts as having no position and falls back to fitting all pins. If
		// there are no pins either, the camera does not move.
		if (target != null && !(target.getLatitude() == 0 && target.getLongitude() == 0)) {
			mLocationMapView.animateTo(target.getLatitude(), target.getLongitude());
		} else {
			showAll(mLocationMapView, points);
		}
	}

	/** ピンのタップを受ける画面 */
	interface OnMarkerTapped {
		/**
		 * Returns true when the handle matched a pin and the tap was handled.
		 */
		boolean onMarkerTapped(Object marker);
	}

	/**
	 * ピンを追加してそのハンドルを返す。Web地図はタップ時にタイトルしか返さないため、タイトルをハンドルとする。
	 */
	static Object addMarker(MapType type, MyLocationMapInterface map, double lat, double lng, String title, String color) {
		// The cast assumes the web map type always comes with a MyLocationWebMapView.
		if (type.isWebView()) {
			((MyLocationWebMapView)map).addPlaceMarker(lat, lng, title, color);
			return title;
		}
		return map.addPlaceMarker(lat, lng, color);
	}

	static void setMarkerClickListener(MapType type, MyLocationMapInterface map, final OnMarkerTapped screen) {
		// Each branch casts to its map's own class. Google markers, Mapbox annotations and web
		// titles are the objects that reach the screen, and they match the handles addMarker
		// returned.
		if (type.isGoogleMap()) {
			((GoogleMap)map.getMapView()).setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					return screen.onMarkerTapped(marker);
				}
			});
		} else if (type.isMapboxMap()) {
			((MyLocationMapboxMapView)map).setAnnotationClickListener(new OnPointAnnotationClickListener() {
				@Override
				public boolean onAnnotationClick(@NonNull PointAnnotation annotation) {
					return screen.onMarkerTapped(annotation);
				}
			});
		} else {
			((MyLocationWebMapView)map).setListener(new MyLocationWebMapView.WebMapPinOnClickListener() {
				@Override
				public void onClick(String title) {
					// The web listener returns nothing, so the handled flag is dropped.
					screen.onMarkerTapped(title);
				}
			});
		}
	}

	/** 全ての地点 {緯度, 経度} が入るように移動 */
	static void showAll(MyLocationMapInterface map, List<double[]> points) {
		if (points.isEmpty()) {
			return;
		}
		// The bounds start at the opposite ends of the valid ranges, so the first point replaces
		// all four.
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (double[] point : points) {
			minLat = Math.min(minLat, point[0]);
			maxLat = Math.max(maxLat, point[0]);
			minLng = Math.min(minLng, point[1]);
			maxLng = Math.max(maxLng, point[1]);
		}
		float[] distance = SAUtils.getDistance(minLat, minLng, maxLat, maxLng);
		// The centre is the midpoint of the box; for example, latitudes 35.0 and 35.2 centre at
		// 35.1. The zoom comes from the first element of the corner-to-corner distance, truncated
		// to long.
		map.animateTo((minLat + maxLat) / 2, (minLng + maxLng) / 2, Utils.getZoom((long)distance[0]));
	}

	private boolean onMarkerTapped(Object marker) {
		Task task = mMarkers.get(marker);
		if (task == null) {
			return false;
		}
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "タスク選択", "taskId=" + task.getTaskId());
		Intent intent = new Intent(this, ReportViewActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(Task.Column.KEY_TASK_ID.getName(), task.getTaskId());
		startActivity(intent);
		return true;
	}

	/**
	 * タスクの状態に応じたピンの色。送信待ちは黄、差戻し・途中報告は橙、報告済み・完了は緑、未報告は赤。
	 */
	static String getPinColor(Task.Status status) {
		// Order matters: a ready status is yellow even if it is also reported, and the back and
		// middle states win over reported. Anything unmatched, and null, is red.
		if (status == null) {
			return "red";
		}
		if (status.isReady()) {
			return "yellow";
		}
		if (status == Task.Status.BACK || status == Task.Status.NOT_READY_BACK || status == Task.Status.MIDDLE) {
			return "orange";
		}
		if (status.isReported()) {
			return "green";
		}
		return "red";
	}
}
