/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-annotation), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.annotation.generated;

public interface OnPointAnnotationClickListener {
	boolean onAnnotationClick(PointAnnotation annotation);
}
