/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (maps-sdk), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps;

/** A loaded style. */
public final class Style {

	public interface OnStyleLoaded {
		void onStyleLoaded(Style style);
	}

	private final String mStyleUri;

	Style(String styleUri) {
		mStyleUri = styleUri;
	}

	public String getStyleURI() {
		return mStyleUri;
	}
}
