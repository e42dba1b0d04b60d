/*
 * A plain stand-in for Google Play services (play-services-tasks), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
