/*
 * A plain stand-in for Google Maps SDK for Android (play-services-maps), because it needs the Play services app and
 * Google's map servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.android.gms.maps.model;

/** A marker image: a drawable resource or a default marker of the given hue. */
public final class BitmapDescriptor {

	final int mResourceId;
	final float mHue;

	BitmapDescriptor(int resourceId, float hue) {
		mResourceId = resourceId;
		mHue = hue;
	}
}
