/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-annotation), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.annotation.generated;

import android.graphics.Bitmap;

import com.mapbox.geojson.Point;
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;

/** A pin kept by its PointAnnotationManager. */
public final class PointAnnotation {

	private final Point mPoint;
	private final Bitmap mIconImage;
	private final IconAnchor mIconAnchor;

	PointAnnotation(PointAnnotationOptions options) {
		mPoint = options.mPoint;
		mIconImage = options.mIconImage;
		mIconAnchor = options.mIconAnchor;
	}

	public Point getPoint() {
		return mPoint;
	}
}
