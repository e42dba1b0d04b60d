/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (maps-core), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public final class CameraState {

	private final Point mCenter;
	private final double mZoom;

	CameraState(Point center, double zoom) {
		mCenter = center;
		mZoom = zoom;
	}

	public Point getCenter() {
		return mCenter;
	}

	public double getZoom() {
		return mZoom;
	}
}
