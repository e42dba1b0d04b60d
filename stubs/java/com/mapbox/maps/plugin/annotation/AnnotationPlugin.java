/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-annotation), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.annotation;

import com.mapbox.maps.MapView;

/** The annotation plugin of one MapView. */
public final class AnnotationPlugin {

	private final MapView mMapView;

	AnnotationPlugin(MapView mapView) {
		mMapView = mapView;
	}
}
