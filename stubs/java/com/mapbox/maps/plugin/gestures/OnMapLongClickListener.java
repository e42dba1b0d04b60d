/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-gestures), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.gestures;

import com.mapbox.geojson.Point;

public interface OnMapLongClickListener {
	boolean onMapLongClick(Point point);
}
