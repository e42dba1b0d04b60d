/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (maps-sdk), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Shows a plain area in place of the map; usable from XML. */
public class MapView extends FrameLayout {

	private final MapboxMap mMapboxMap = new MapboxMap();

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xe5, 0xe3, 0xdf));
	}

	public MapboxMap getMapboxMap() {
		return mMapboxMap;
	}
}
