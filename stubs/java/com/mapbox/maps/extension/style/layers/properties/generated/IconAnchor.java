/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (maps-sdk), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.extension.style.layers.properties.generated;

/** Which part of the icon sits on the point. */
public enum IconAnchor {
	BOTTOM
}
