/*
 * A plain stand-in for Google Play services (play-services-location), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands requests on to Android's own LocationManager: GPS provider updates are delivered to the
 * callback as a LocationResult holding that one location.
 */
public class FusedLocationProviderClient {

	/** Kept for the whole process, like the requests held by Play services, whichever client made them. */
	private static final Map<LocationCallback, android.location.LocationListener> sListeners =
			new HashMap<LocationCallback, android.location.LocationListener>();

	private final Context mContext;

	FusedLocationProviderClient(Context context) {
		mContext = context.getApplicationContext();
	}

	private LocationManager getManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		final android.location.LocationListener listener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}
		};
		try {
			getManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval, 0f, listener,
					looper != null ? looper : Looper.getMainLooper());
		} catch (SecurityException e) {
			return Tasks.forException(e);
		}
		sListeners.put(callback, listener);
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		final android.location.LocationListener listener = sListeners.remove(callback);
		if (listener != null) {
			getManager().removeUpdates(listener);
		}
		return Tasks.forResult(null);
	}
}
