/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-annotation), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.maps.plugin.annotation.AnnotationConfig;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;

/** Kotlin extension createPointAnnotationManager(AnnotationPlugin, AnnotationConfig), as the static method Java sees. */
public final class PointAnnotationManagerKt {

	private PointAnnotationManagerKt() {
	}

	public static PointAnnotationManager createPointAnnotationManager(AnnotationPlugin plugin, AnnotationConfig config) {
		final PointAnnotationManager manager = new PointAnnotationManager();
		plugin.getAnnotationManagers().add(manager);
		return manager;
	}
}
