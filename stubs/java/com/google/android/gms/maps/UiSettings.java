/*
 * A plain stand-in for Google Maps SDK for Android (play-services-maps), because it needs the Play services app and
 * Google's map servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mCompassEnabled = true;
	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;
	private boolean mTiltGesturesEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		mTiltGesturesEnabled = enabled;
	}
}
