/*
 * A plain stand-in for the Mapbox Maps SDK for Android v10 (plugin-annotation), because it is not served here (and
 * its renderer cannot run on the JVM). Holds only the members this app calls.
 */
package com.mapbox.maps.plugin.annotation.generated;

import java.util.ArrayList;
import java.util.List;

/** Keeps the point annotations and their click listeners; nothing is drawn. */
public final class PointAnnotationManager {

	private final List<PointAnnotation> mAnnotations = new ArrayList<PointAnnotation>();
	private final List<OnPointAnnotationClickListener> mClickListeners = new ArrayList<OnPointAnnotationClickListener>();

	PointAnnotationManager() {
	}

	public PointAnnotation create(PointAnnotationOptions option) {
		final PointAnnotation annotation = new PointAnnotation(option);
		mAnnotations.add(annotation);
		return annotation;
	}

	public List<PointAnnotation> getAnnotations() {
		return new ArrayList<PointAnnotation>(mAnnotations);
	}

	public List<OnPointAnnotationClickListener> getClickListeners() {
		return mClickListeners;
	}

	public void delete(PointAnnotation annotation) {
		mAnnotations.remove(annotation);
	}

	public boolean addClickListener(OnPointAnnotationClickListener listener) {
		return mClickListeners.add(listener);
	}
}
