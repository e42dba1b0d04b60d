/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-annotation), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.annotation;

import com.mapbox.maps.MapView;

import java.util.Map;
import java.util.WeakHashMap;

/** Kotlin extension getAnnotations(MapView), as the static method Java sees. */
public final class AnnotationPluginImplKt {

	private static final Map<MapView, AnnotationPlugin> PLUGINS = new WeakHashMap<MapView, AnnotationPlugin>();

	private AnnotationPluginImplKt() {
	}

	public static synchronized AnnotationPlugin getAnnotations(MapView mapView) {
		AnnotationPlugin plugin = PLUGINS.get(mapView);
		if (plugin == null) {
			plugin = new AnnotationPlugin(mapView);
			PLUGINS.put(mapView, plugin);
		}
		return plugin;
	}
}
