/*
 * A plain stand-in for Google Maps SDK for Android (play-services-maps), because it needs the Play services app and
 * Google's map servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera position, map type, markers, circles and listeners; nothing is drawn. Camera
 * moves take effect at once and the camera change listener is told afterwards on the main looper.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mIndoorEnabled = true;
	private OnMapClickListener mOnMapClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public boolean setIndoorEnabled(boolean enabled) {
		mIndoorEnabled = enabled;
		return true;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.applyTo(mCameraPosition);
		notifyCameraChange();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	/** Stand-in only, for checks: the markers now on the map. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options, mMarkers);
	}

	public Circle addCircle(CircleOptions options) {
		return new Circle(options, mCircles);
	}

	private void notifyCameraChange() {
		final CameraPosition position = mCameraPosition;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}
}
