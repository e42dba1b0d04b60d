/*
 * A plain stand-in for Google Play services (play-services-base), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/** A failure the user can fix on the screen the resolution intent opens. */
public class ResolvableApiException extends ApiException {

	private final Intent mResolution;

	public ResolvableApiException(int statusCode, String message, Intent resolution) {
		super(statusCode, message);
		mResolution = resolution;
	}

	/** The result comes back to the activity's onActivityResult under requestCode. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startActivityForResult(mResolution, requestCode);
	}
}
