/*
 * A plain stand-in for Google Play services (play-services-location), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Checks Android's own LocationManager: the settings are fine when the GPS provider is on,
 * otherwise the user is asked to turn it on in the system location settings.
 */
public class SettingsClient {

	private final Context mContext;

	SettingsClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return Tasks.forResult(new LocationSettingsResponse());
		}
		final Intent resolution = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		return Tasks.forException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
				"RESOLUTION_REQUIRED", resolution));
	}
}
