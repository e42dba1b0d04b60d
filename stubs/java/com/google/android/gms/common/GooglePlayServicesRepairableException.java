/*
 * A plain stand-in for Google Play services (play-services-basement), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
		super(msg);
	}
}
