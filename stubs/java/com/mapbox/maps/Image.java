/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (maps-core), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps;

public final class Image {

	private final int mWidth;
	private final int mHeight;
	private final byte[] mData;

	public Image(int width, int height, byte[] data) {
		mWidth = width;
		mHeight = height;
		mData = data;
	}

	public int getHeight() {
		return mHeight;
	}
}
