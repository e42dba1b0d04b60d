/*
 * A plain stand-in for Google Play services (play-services-base), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

	private final int mStatusCode;

	public ApiException(int statusCode, String message) {
		super(statusCode + ": " + message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
