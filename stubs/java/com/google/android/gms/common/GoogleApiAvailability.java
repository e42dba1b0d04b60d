/*
 * A plain stand-in for Google Play services (play-services-base), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/** The stand-in services are always present. */
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play開発者サービスを利用できません。(" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
