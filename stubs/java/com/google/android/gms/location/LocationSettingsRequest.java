/*
 * A plain stand-in for Google Play services (play-services-location), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

	final List<LocationRequest> mRequests;

	private LocationSettingsRequest(List<LocationRequest> requests) {
		mRequests = requests;
	}

	public static final class Builder {

		private final List<LocationRequest> mRequests = new ArrayList<LocationRequest>();

		public Builder() {
		}

		public Builder addLocationRequest(LocationRequest request) {
			mRequests.add(request);
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest(new ArrayList<LocationRequest>(mRequests));
		}
	}
}
