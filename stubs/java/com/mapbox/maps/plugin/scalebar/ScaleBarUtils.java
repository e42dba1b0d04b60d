/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-scalebar), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.scalebar;

import com.mapbox.maps.MapView;

import java.util.Map;
import java.util.WeakHashMap;

/** Kotlin extension getScaleBar(MapView), as the static method Java sees. */
public final class ScaleBarUtils {

	private static final Map<MapView, ScaleBarPlugin> PLUGINS = new WeakHashMap<MapView, ScaleBarPlugin>();

	private ScaleBarUtils() {
	}

	public static synchronized ScaleBarPlugin getScaleBar(MapView mapView) {
		ScaleBarPlugin plugin = PLUGINS.get(mapView);
		if (plugin == null) {
			plugin = new ScaleBarPlugin();
			PLUGINS.put(mapView, plugin);
		}
		return plugin;
	}
}
