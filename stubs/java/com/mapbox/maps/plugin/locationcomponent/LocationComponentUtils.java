/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-locationcomponent), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.locationcomponent;

import com.mapbox.maps.MapView;

import java.util.Map;
import java.util.WeakHashMap;

/** Kotlin extension getLocationComponent(MapView), as the static method Java sees. */
public final class LocationComponentUtils {

	private static final Map<MapView, LocationComponentPlugin> PLUGINS = new WeakHashMap<MapView, LocationComponentPlugin>();

	private LocationComponentUtils() {
	}

	public static synchronized LocationComponentPlugin getLocationComponent(MapView mapView) {
		LocationComponentPlugin plugin = PLUGINS.get(mapView);
		if (plugin == null) {
			plugin = new LocationComponentPlugin();
			PLUGINS.put(mapView, plugin);
		}
		return plugin;
	}
}
