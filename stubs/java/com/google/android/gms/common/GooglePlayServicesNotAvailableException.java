/*
 * A plain stand-in for Google Play services (play-services-basement), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available: " + errorCode);
	}
}
