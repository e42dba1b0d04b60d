/*
 * Shows the my-location map on Google Maps. The constructor inflates the layout and calls initMap,
 * which wires the base toggles and asks the map fragment for its GoogleMap asynchronously.
 * onMapReady then sets up the map, adds tap and camera listeners that turn tracking off, and
 * notifies the callback. mMapView stays null until onMapReady runs, so marker and camera methods
 * must not be called before that. The current position is drawn as an icon with an accuracy circle
 * and the last position as a blue marker, and drawing one removes the other.
 */
package jp.co.cyreza.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.co.cyreza.smartattack.android.R;

/**
 * 現在地ボタン付きの地図.
 *
 */
public class MyLocationMapView extends MyLocationMapBase implements OnMapReadyCallback
{
	private GoogleMap mMapView;
	/**
	 * Zoom level for the first camera position and for animateTo calls made without a zoom.
	 */
	private int mZoom = 17;
	private Marker mMyLocationMarker = null;
	private Marker mLastLocationMarker = null;
	private Circle mMyLocationCircle = null;

	public MyLocationMapView(Context context)
	{
		this(context, null);
	}

	public MyLocationMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating first lets initMap find the toggles and the map fragment by ID.
		layoutInflater.inflate(R.layout.my_location_map_view, this, true);

		initMap(R.id.my_location_mapview);
	}

	@Override
	public GoogleMap getMapView()
	{
		return mMapView;
	}

	public void initMap(int mapId)
	{
		super.initMap(mapId);

		// The fragment is looked up in the activity's fragment manager, so mapId must name a map
		// fragment in the inflated layout.
		SupportMapFragment mapFragment = (SupportMapFragment)mContext.getSupportFragmentManager().findFragmentById(mapId);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void dispCurrentMarker(LatLng location, float acc)
	{
		if(location == null) return;
		// An anchor of 0.5, 0.5 centres the icon on the position.
		MarkerOptions marker = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position)).anchor(0.5f, 0.5f);
		if(mLastLocationMarker != null)
		{
			mLastLocationMarker.remove();
			mLastLocationMarker = null;
		}
		// An existing marker is moved rather than added again, so repeated fixes keep a single
		// marker.
		if(mMyLocationMarker != null)
			mMyLocationMarker.setPosition(location);
		else
			mMyLocationMarker = mMapView.addMarker(marker);

		if(mMyLocationCircle == null)
		{
			CircleOptions circle = new CircleOptions();
			// Alpha 51 of 255 makes the fill about 20% opaque, and alpha 102 makes the stroke
			// about 40% opaque.
			circle.fillColor(Color.argb(51, 51, 153, 255));
			circle.strokeColor(Color.argb(102, 0, 102, 255));
			circle.strokeWidth(1.0f);
			circle.center(location);
			// The radius is in metres, so an accuracy of 200 draws a circle with a 200 m radius.
			circle.radius(acc);
			mMyLocationCircle = mMapView.addCircle(circle);
		}
		else
		{
			mMyLocationCircle.setCenter(location);
			mMyLocationCircle.setRadius(acc);
		}
	}

	@Override
	public void dispLastMarker(LatLng location)
	{
		if(location == null) return;
		MarkerOptions marker = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
		if(mMyLocationMarker != null)
		{
			mMyLocationMarker.remove();
			mMyLocationMarker = null;
		}
		if(mMyLocationCircle != null)
		{
			mMyLocationCircle.remove();
			mMyLocationCircle = null;
		}
		if(mLastLocationMarker != null)
		{
			mLastLocationMarker.remove();
			mLastLocationMarker = null;
		}
		// Any earlier last marker was removed above, so only one last marker exists at a time.
		mLastLocationMarker = mMapView.addMarker(marker);
	}

	@Override
	public Object addPlaceMarker(double lat, double lng)
	{
		return addPlaceMarker(lat, lng, "red");
	}

	public Object addPlaceMarker(double lat, double lng, String col)
	{
		LatLng latLng = new LatLng(lat,lng);
		// Colour names are matched exactly and case-sensitively; anything else, such as "Red" or
		// "blue", falls back to red.
		float marker_col = BitmapDescriptorFactory.HUE_RED;
		if(col.equals("yellow"))
			marker_col = BitmapDescriptorFactory.HUE_YELLOW;
		else if(col.equals("green"))
			marker_col = BitmapDescriptorFactory.HUE_GREEN;
		else if(col.equals("orange"))
			marker_col = BitmapDescriptorFactory.HUE_ORANGE;

		MarkerOptions marker = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(marker_col));
		return (Object)mMapView.addMarker(marker);
	}

	@Override
	public void delPlaceMarker(Object marker)
	{
		// The object must be a Marker returned by addPlaceMarker; null is ignored.
		if(marker == null) return;
		((Marker)marker).remove();
	}

	@Override
	public void animateTo(double lattude, double longitude)
	{
		animateTo(lattude, longitude, mZoom);
	}

	@Override
	public void animateTo(double lattude, double longitude, long zoom)
	{
		LatLng latLng = new LatLng(lattude, longitude);
		// A bearing of 0 turns the map north-up on every animated move, and the long zoom is
		// widened to float.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(zoom).bearing(0).build();
		mMapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	// 地図読み込み完了
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		mMapView = googleMap;

		// Setup and listeners are skipped if no map was delivered.
		if(mMapView == null) return;

		// 地図のタイプ
		mMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// コンパスを無効に
		mMapView.getUiSettings().setCompassEnabled(false);

		// ズームコントローラを表示
		mMapView.getUiSettings().setZoomControlsEnabled(true);

		// 現在地ボタンは非表示
		mMapView.getUiSettings().setMyLocationButtonEnabled(false);

		// 屋内地図は非対応
		mMapView.setIndoorEnabled(false);

		// 傾き（チルト）は不可
		mMapView.getUiSettings().setTiltGesturesEnabled(false);

		// イベントリスナーの登録
		mMapView.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng latlon)
			{
				// Any tap on the map stops tracking.
				disable();
			}
		});

		mMapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
		{
			@Override
			public void onCameraChange(CameraPosition pos)
			{
				// A camera change while the flag is clear is taken as a user move and stops
				// tracking. The flag is cleared on every change, so one move started by code
				// excuses only the next change.
				if (mMovingMap == false)
					disable();
				mMovingMap = false;
			}
		});

		mMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(mInitLocation, mZoom));

		// This listener makes every setChecked call, including those inside enable and disable,
		// also start or stop tracking. When enable flips the toggle it re-enters enable once, and
		// startGPS reuses the client, so no second one is made.
		mToggle = (ToggleButton)findViewById(R.id.my_location_toggle);
		mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean switchState)
			{
				if (switchState)
					enable();
				else
					disable();
			}
		});
		// 地図読み込み完了のコールバック
		if(getCallback()!=null)
		{
			// Fires only after all setup is done, so the callback sees a configured map through
			// getMapView.
			getCallback().didFinishLoadMapCallbackMethod();
		}
	}
}
