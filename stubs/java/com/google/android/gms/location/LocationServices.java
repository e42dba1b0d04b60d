/*
 * A plain stand-in for Google Play services (play-services-location), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

	private LocationServices() {
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}

	public static SettingsClient getSettingsClient(Context context) {
		return new SettingsClient(context);
	}
}
