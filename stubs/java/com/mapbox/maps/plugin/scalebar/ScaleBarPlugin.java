/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-scalebar), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.scalebar;

/** Keeps whether the scale bar of one MapView is shown; nothing is drawn. */
public final class ScaleBarPlugin {

	private boolean mEnabled = true;

	ScaleBarPlugin() {
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
