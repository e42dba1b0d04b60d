/*
 * Declares the operations every map widget provides: a load-finished callback, toggle state, GPS
 * control, marker drawing and camera moves. Place markers are passed around as Object, so each
 * implementation casts them to its own marker type.
 */
package jp.co.cyreza.android.maps;

import com.google.android.gms.maps.model.LatLng;

public interface MyLocationMapInterface
{
	public interface MyLocationMapCallbacks
	{
		/**
		 * Invoked once the map has loaded and been set up.
		 */
		public void didFinishLoadMapCallbackMethod();
	}

	void setCallback(MyLocationMapCallbacks callback);
	MyLocationMapCallbacks getCallback();
	public Object getMapView();
	void initMap(int mapId);
	public void enable();
	public void disable();
	public boolean getState();
	public void locationChanged(LatLng latlng, float accuracy);
	public void pause();
	public void resume();
	public void startGPS();
	public void stopGPS();
	public void dispCurrentMarker(LatLng location, float acc);
	public void dispLastMarker(LatLng location);
	public Object addPlaceMarker(double lat, double lng);
	public Object addPlaceMarker(double lat, double lng, String col);
	public void delPlaceMarker(Object marker);
	public void animateTo(double lat, double lng);
	public void animateTo(double lat, double lng, long zoom);
	public void changeMapLayer();
}
