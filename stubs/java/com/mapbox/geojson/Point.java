/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (mapbox-java geojson), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.geojson;

public final class Point {

	private final double mLongitude;
	private final double mLatitude;

	private Point(double longitude, double latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
	}

	public static Point fromLngLat(double longitude, double latitude) {
		return new Point(longitude, latitude);
	}

	public double longitude() {
		return mLongitude;
	}

	public double latitude() {
		return mLatitude;
	}
}
