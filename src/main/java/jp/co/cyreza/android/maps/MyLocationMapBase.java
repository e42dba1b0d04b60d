/*
 * A FrameLayout base for map widgets that adds a my-location toggle and GPS tracking, while
 * leaving drawing and camera moves as empty hooks for subclasses. initMap must run once the layout
 * holding the toggle is attached, because enable, disable and getState all use mToggle. Turning
 * tracking on starts a MyLocationClient whose listener feeds each fix into locationChanged. That
 * method stores the fix in static fields shared by every instance and, while tracking, pans the
 * camera and draws the current marker.
 */
package jp.co.cyreza.android.maps;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;

import jp.co.cyreza.android.gps.MyLocationClient;
import jp.co.cyreza.smartattack.android.R;

public class MyLocationMapBase extends FrameLayout implements MyLocationMapInterface
{
	private MyLocationMapCallbacks mCallback;
	protected final FragmentActivity mContext;
	/**
	 * mMoveMap asks for a single pan on the next fix even when tracking is off; mMovingMap marks a
	 * camera move started by code, so a camera listener can tell it apart from a user drag.
	 */
	protected boolean mMoveMap, mMovingMap;

	protected ToggleButton mToggle = null;
	protected ToggleButton mMapLayerToggle = null;

	/**
	 * Set by enable, so the next fix shows a toast just once.
	 */
	private boolean isShowToast = false;
	MyLocationClient mLocationClient = null;

	/**
	 * Logs each fix and passes its coordinates and accuracy on to locationChanged.
	 */
	protected final LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			StringBuilder msg = new StringBuilder();
			msg.append("lat=" + loc.getLatitude());
			msg.append(" lng=" + loc.getLongitude());
			msg.append(" acc=" + loc.getAccuracy());
			Log.i(getClass().getSimpleName(), msg.toString());

			locationChanged(new LatLng(loc.getLatitude(), loc.getLongitude()), loc.getAccuracy());
		}
	};

	public MyLocationMapBase(Context context)
	{
		this(context, null);
	}

	public MyLocationMapBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// コンテキストは FragmentActivity である前提でキャストする
		mContext = (FragmentActivity)context;
	}

	public void setCallback(MyLocationMapCallbacks callback)
	{
		mCallback = callback;
	}

	public MyLocationMapCallbacks getCallback()
	{
		return mCallback;
	}

	public Object getMapView()
	{
		return null;
	}

	/**
	 * mapId is not used here. The my-location toggle must be in the layout, while the map-layer
	 * toggle is optional.
	 */
	public void initMap(int mapId)
	{
		mToggle = (ToggleButton)findViewById(R.id.my_location_toggle);
		mToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mToggle.isChecked())
					enable();
				else
					disable();
			}
		});

		mMapLayerToggle = (ToggleButton)findViewById(R.id.change_map_layer_toggle);

		if (mMapLayerToggle != null)
		{
			CompoundButton.OnCheckedChangeListener mapLayerToggleClickListener = new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton v, boolean isChecked)
				{
					// Runs the layer change in a later main-thread turn, with the button disabled
					// while it runs.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							mMapLayerToggle.setEnabled(false);
							changeMapLayer();
							mMapLayerToggle.setEnabled(true);
						}
					});
				}
			};
			mMapLayerToggle.setOnCheckedChangeListener(mapLayerToggleClickListener);
		}
	}

	public void enable()
	{
		mToggle.setChecked(true);
		startGPS();

		isShowToast = true;
		mMovingMap = true;
		// Replays the last stored fix so the map pans at once rather than waiting for the first
		// GPS update.
		if (mLocation != null)
			locationChanged(mLocation, mAccuracy);
	}

	public void disable()
	{
		mToggle.setChecked(false);
		stopGPS();

		// The stored fix is kept, so the last marker shows where tracking stopped.
		dispLastMarker(mLocation);
	}

	public boolean getState()
	{
		return mToggle.isChecked();
	}

	/**
	 * A null fix clears the stored location and returns before accuracy or the camera are touched.
	 * The camera moves only when a pan was requested or the toggle is on; mMovingMap is then set
	 * so the camera change that follows is not read as a user drag.
	 */
	public void locationChanged(LatLng latlng, float accuracy)
	{
		if(isShowToast)
		{
			Toast.makeText(mContext, R.string.msg_my_location, Toast.LENGTH_SHORT).show();
			isShowToast = false;
		}
		mLocation = latlng;
		if (mLocation == null)
			return;
		mAccuracy = accuracy;
		if (mMoveMap || getState())
		{
			animateTo(mLocation.latitude, mLocation.longitude);
			mMoveMap = false;
			mMovingMap = true;
			dispCurrentMarker(mLocation, mAccuracy);
		}
	}

	public void pause()
	{
		disable();
	}

	public void resume()
	{
	}

	public void startGPS()
	{
		// The client is created lazily and reused until stopGPS drops it, so repeated enable calls
		// make only one client.
		if (mLocationClient == null)
			mLocationClient = new MyLocationClient(mContext, mLocationListener);
		mLocationClient.enable();
	}

	public void stopGPS()
	{
		if (mLocationClient != null)
		{
			mLocationClient.disable();
			mLocationClient = null;
		}
	}

	public void dispCurrentMarker(LatLng location, float acc)
	{
	}

	public void dispLastMarker(LatLng location)
	{
	}

	public Object addPlaceMarker(double lat, double lng)
	{
		return null;
	}

	public Object addPlaceMarker(double lat, double lng, String col)
	{
		return null;
	}

	public void delPlaceMarker(Object marker)
	{
	}

	public void animateTo(double lat, double lng)
	{
	}

	public void animateTo(double lat, double lng,long zoom)
	{
	}

	public void changeMapLayer()
	{
	}

	/**
	 * These are static, so the last fix and its accuracy persist across instances; 200 is the
	 * accuracy used before any fix arrives.
	 */
	static LatLng mInitLocation = new LatLng(35.681009, 139.767103);	// 東京
	static LatLng mLocation = null;
	static float mAccuracy = 200;
}
