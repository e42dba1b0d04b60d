/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (maps-core), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps;

import com.mapbox.geojson.Point;

/** A camera change: only the values set are changed. */
public final class CameraOptions {

	final Point mCenter;
	final Double mZoom;

	private CameraOptions(Point center, Double zoom) {
		mCenter = center;
		mZoom = zoom;
	}

	public static final class Builder {

		private Point mCenter;
		private Double mZoom;

		public Builder() {
		}

		public Builder center(Point center) {
			mCenter = center;
			return this;
		}

		public Builder zoom(Double zoom) {
			mZoom = zoom;
			return this;
		}

		public CameraOptions build() {
			return new CameraOptions(mCenter, mZoom);
		}
	}
}
