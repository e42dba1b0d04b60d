/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-locationcomponent), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.locationcomponent;

/** Keeps whether the location puck of one MapView is shown (off by default); nothing is drawn. */
public final class LocationComponentPlugin {

	private boolean mEnabled = false;

	LocationComponentPlugin() {
	}

	public boolean getEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
