/*
 * A plain stand-in for Google Maps SDK for Android (play-services-maps), because it needs the Play services app and
 * Google's map servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker kept in its map's collection until removed. */
public final class Marker {

	private final Collection<Marker> mMap;
	private LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private final float mAnchorU;
	private final float mAnchorV;

	public Marker(MarkerOptions options, Collection<Marker> map) {
		mMap = map;
		mPosition = options.mPosition;
		mIcon = options.mIcon;
		mAnchorU = options.mAnchorU;
		mAnchorV = options.mAnchorV;
		mMap.add(this);
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng latlng) {
		mPosition = latlng;
	}

	public void remove() {
		mMap.remove(this);
	}
}
