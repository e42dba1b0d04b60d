/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-annotation), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.annotation;

import com.mapbox.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/** The annotation plugin of one MapView. */
public final class AnnotationPlugin {

	private final MapView mMapView;
	private final List<Object> mManagers = new ArrayList<Object>();

	AnnotationPlugin(MapView mapView) {
		mMapView = mapView;
	}

	/** Stand-in only, for checks: the annotation managers made on this map. */
	public List<Object> getAnnotationManagers() {
		return mManagers;
	}
}
