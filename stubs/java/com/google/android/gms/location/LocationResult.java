/*
 * A plain stand-in for Google Play services (play-services-location), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

	private final List<Location> mLocations;

	private LocationResult(List<Location> locations) {
		mLocations = locations;
	}

	public static LocationResult create(List<Location> locations) {
		return new LocationResult(locations);
	}

	/** The newest location of the batch, or null when it is empty. */
	public Location getLastLocation() {
		return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
	}
}
