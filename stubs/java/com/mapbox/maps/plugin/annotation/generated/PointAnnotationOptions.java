/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-annotation), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.annotation.generated;

import android.graphics.Bitmap;

import com.mapbox.geojson.Point;
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;

public final class PointAnnotationOptions {

	Bitmap mIconImage;
	Point mPoint;
	IconAnchor mIconAnchor;

	public PointAnnotationOptions() {
	}

	public PointAnnotationOptions withIconImage(Bitmap iconImage) {
		mIconImage = iconImage;
		return this;
	}

	public PointAnnotationOptions withPoint(Point point) {
		mPoint = point;
		return this;
	}

	public PointAnnotationOptions withIconAnchor(IconAnchor iconAnchor) {
		mIconAnchor = iconAnchor;
		return this;
	}
}
