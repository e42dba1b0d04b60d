/*
 * A plain stand-in for Google Maps SDK for Android (play-services-maps), because it needs the Play services app and
 * Google's map servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move: either a whole new position, or a new target and zoom keeping tilt and bearing. */
public final class CameraUpdate {

	private final CameraPosition mPosition;
	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(CameraPosition position, LatLng target, float zoom) {
		mPosition = position;
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		if (mPosition != null) {
			return mPosition;
		}
		return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
	}
}
