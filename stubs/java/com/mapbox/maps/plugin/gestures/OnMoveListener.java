/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-gestures), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.gestures;

import com.mapbox.android.gestures.MoveGestureDetector;

public interface OnMoveListener {
	void onMoveBegin(MoveGestureDetector detector);

	boolean onMove(MoveGestureDetector detector);

	void onMoveEnd(MoveGestureDetector detector);
}
