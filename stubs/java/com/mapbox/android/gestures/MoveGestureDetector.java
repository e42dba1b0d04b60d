/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (mapbox-android-gestures), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.android.gestures;

/** Handed to OnMoveListener; nothing of it is read. */
public class MoveGestureDetector {
}
