/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-gestures), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.gestures;

import java.util.ArrayList;
import java.util.List;

/** Keeps the gesture flags and listeners of one MapView; no touch is handled. */
public final class GesturesPlugin {

	private boolean mRotateEnabled = true;
	private boolean mPitchEnabled = true;
	private final List<OnMapLongClickListener> mLongClickListeners = new ArrayList<OnMapLongClickListener>();
	private final List<OnMoveListener> mMoveListeners = new ArrayList<OnMoveListener>();

	GesturesPlugin() {
	}

	public void setRotateEnabled(boolean enabled) {
		mRotateEnabled = enabled;
	}

	public void setPitchEnabled(boolean enabled) {
		mPitchEnabled = enabled;
	}

	public void addOnMapLongClickListener(OnMapLongClickListener listener) {
		mLongClickListeners.add(listener);
	}

	public void addOnMoveListener(OnMoveListener listener) {
		mMoveListeners.add(listener);
	}
}
