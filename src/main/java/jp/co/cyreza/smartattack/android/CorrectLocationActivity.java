/*
 * Shows a map at a position given in the intent and returns that position as a Location when the
 * user confirms. The layout and map view are picked by map type, and the view is reached through
 * MyLocationMapInterface. Once the map reports it has loaded, the marker is placed and the map
 * moves there. If the map failed to initialise, an error dialog is shown instead and the activity
 * finishes. Back asks whether to save. Saving returns the stored LatLng, or cancels if none was
 * set.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import jp.co.cyreza.android.maps.MapType;
import jp.co.cyreza.android.maps.MyLocationMapInterface;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.report.OptionValues;

public class CorrectLocationActivity extends FragmentActivity implements MyLocationMapInterface.MyLocationMapCallbacks {

	public final static String KEY_LOCATION = "key_location";

	private MyLocationMapInterface mLocationMapView;
	private MapType mapType;
	/**
	 * Held as Object because its marker type depends on the map implementation. It is passed back
	 * to delPlaceMarker before a replacement is added.
	 */
	private Object mMarker;
	/**
	 * Set only once the map has loaded. Until then, save falls back to cancel.
	 */
	private LatLng mLatLng;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.getThemeNoTitle(this));
		super.onCreate(savedInstanceState);

		// If no map type matches, layout stays 0 and setContentView gets an invalid resource.
		int layout = 0;

		mapType = Utils.getMapType(CorrectLocationActivity.this);

        if (mapType.isGoogleMap()) {
            layout = R.layout.correct_location;
        }
        if (mapType.isMapboxMap()) {
            layout = R.layout.corrent_location_mapbox_map;
        }
        if (mapType.isWebView()) {
        	layout = R.layout.correct_location_web_map;
	    }
        setContentView(layout);

        // Each of the three layouts must define R.id.correct_location_map as a view implementing
        // MyLocationMapInterface.
        mLocationMapView = (MyLocationMapInterface)findViewById(R.id.correct_location_map);
        mLocationMapView.setCallback(this);
        mLocationMapView.locationChanged(null, 0f);
	}

	/**
	 * Catches back in dispatchKeyEvent, before normal back handling, so leaving always goes
	 * through the save/cancel dialog.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			showSaveDialog();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void showSaveDialog() {
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				save();
			}
		};
		DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		};
		SAUtils.showSaveDialog(this, R.string.confirm_save_location, onOk, onCancel);
	}

	/**
	 * Both outcomes finish the activity. Only this branch sets RESULT_OK with KEY_LOCATION.
	 */
	private void save() {
		if (null == mLatLng) {
			// 位置が未設定の場合はキャンセル
			cancel();
		} else {
			Location location = new Location("");
			location.setLatitude(mLatLng.latitude);
			location.setLongitude(mLatLng.longitude);

			Intent intent = new Intent();
			intent.putExtra(KEY_LOCATION, location);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}


	/*****************************************************************************************************
	 ** 地図初期化完了
	 *****************************************************************************************************/
	@Override
	public void didFinishLoadMapCallbackMethod() {

		// 地図の初期化エラーが発生？
		if(mLocationMapView.getMapView() == null) {
			DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			};
			Dialog dialog = Utils.createDialog(this, R.string.msg_error_detail, getString(R.string.msg_error_init_map), onDismiss);
			dialog.show();
		} else {

        // GoogleMap-specific UI settings are applied only for that type, since getMapView returns
        // a different object for other implementations.
        if (mapType.isGoogleMap()) {
			// 地図のUI設定
			GoogleMap googleMaps = (GoogleMap)mLocationMapView.getMapView();
			googleMaps.getUiSettings().setCompassEnabled(false); // コンパスを表示しない
			googleMaps.getUiSettings().setZoomControlsEnabled(true); // ズームコントローラーを有効にする
        }

		// 地図追尾UI非表示
		ToggleButton myLocationToggle = (ToggleButton)findViewById(R.id.my_location_toggle);
		if(myLocationToggle != null) {
			myLocationToggle.setVisibility(View.GONE);
		}

		// Intentで渡された位置情報を設定
	    String centerLatitude = getIntent().getStringExtra(OptionValues.Key.LATITUDE.getKey());
	    // Both extras must be present numeric strings. Double.parseDouble throws on null or
	    // malformed text and stops the marker setup.
	    String centerLongitude = getIntent().getStringExtra(OptionValues.Key.LONGITUDE.getKey());

		// マーカの位置変更
        mLatLng = new LatLng(Double.parseDouble(centerLatitude),Double.parseDouble(centerLongitude));
        mLocationMapView.delPlaceMarker(mMarker);
		mMarker = mLocationMapView.addPlaceMarker(mLatLng.latitude,
				mLatLng.longitude);
		// まずは場所を移動
		mLocationMapView.animateTo(mLatLng.latitude, mLatLng.longitude);

		}
    }

}
