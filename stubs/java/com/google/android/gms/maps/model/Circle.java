/*
 * A plain stand-in for Google Maps SDK for Android (play-services-maps), because it needs the Play services app and
 * Google's map servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A circle kept in its map's collection until removed. */
public final class Circle {

	private final Collection<Circle> mMap;
	private LatLng mCenter;
	private double mRadius;
	private final int mFillColor;
	private final int mStrokeColor;
	private final float mStrokeWidth;

	public Circle(CircleOptions options, Collection<Circle> map) {
		mMap = map;
		mCenter = options.mCenter;
		mRadius = options.mRadius;
		mFillColor = options.mFillColor;
		mStrokeColor = options.mStrokeColor;
		mStrokeWidth = options.mStrokeWidth;
		mMap.add(this);
	}

	public void setCenter(LatLng center) {
		mCenter = center;
	}

	public void setRadius(double radius) {
		mRadius = radius;
	}

	public void remove() {
		mMap.remove(this);
	}
}
