/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-gestures), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.gestures;

import com.mapbox.maps.MapView;

import java.util.Map;
import java.util.WeakHashMap;

/** Kotlin extension getGestures(MapView), as the static method Java sees. */
public final class GesturesUtils {

	private static final Map<MapView, GesturesPlugin> PLUGINS = new WeakHashMap<MapView, GesturesPlugin>();

	private GesturesUtils() {
	}

	public static synchronized GesturesPlugin getGestures(MapView mapView) {
		GesturesPlugin plugin = PLUGINS.get(mapView);
		if (plugin == null) {
			plugin = new GesturesPlugin();
			PLUGINS.put(mapView, plugin);
		}
		return plugin;
	}
}
