/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (maps-sdk), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Point;

/** Keeps the camera (center and zoom); nothing is drawn. */
public final class MapboxMap {

	private Point mCenter = Point.fromLngLat(0.0, 0.0);
	private double mZoom = 0.0;
	private Style mStyle;

	MapboxMap() {
	}

	/** The style counts as loaded at once; the callback runs afterwards on the main looper. */
	public void loadStyleUri(final String styleUri, final Style.OnStyleLoaded onStyleLoaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mStyle = new Style(styleUri);
				if (onStyleLoaded != null) {
					onStyleLoaded.onStyleLoaded(mStyle);
				}
			}
		});
	}

	/** The loaded style, null until it has loaded. */
	public Style getStyle() {
		return mStyle;
	}

	public CameraState getCameraState() {
		return new CameraState(mCenter, mZoom);
	}

	public void setCamera(CameraOptions cameraOptions) {
		if (cameraOptions.mCenter != null) {
			mCenter = cameraOptions.mCenter;
		}
		if (cameraOptions.mZoom != null) {
			mZoom = cameraOptions.mZoom;
		}
	}
}
