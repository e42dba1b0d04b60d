/*
 * A plain stand-in for Google Play services (play-services-location), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

	public static final int RESOLUTION_REQUIRED = 6;
	public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

	private LocationSettingsStatusCodes() {
	}
}
