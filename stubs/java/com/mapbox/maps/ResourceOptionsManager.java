/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (maps-sdk), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps;

import android.content.Context;

/** Keeps the access token registered as the default for the maps made afterwards. */
public final class ResourceOptionsManager {

	public static final Companion Companion = new Companion();

	private static ResourceOptionsManager sDefault;

	private final String mAccessToken;

	private ResourceOptionsManager(String accessToken) {
		mAccessToken = accessToken;
	}

	public static final class Companion {

		private Companion() {
		}

		public synchronized ResourceOptionsManager getDefault(Context context, String defaultToken) {
			if (sDefault == null || (defaultToken != null && !defaultToken.equals(sDefault.mAccessToken))) {
				sDefault = new ResourceOptionsManager(defaultToken);
			}
			return sDefault;
		}
	}
}
