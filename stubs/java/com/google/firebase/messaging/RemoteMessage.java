/*
 * A plain stand-in for Firebase Cloud Messaging (firebase-messaging), because it needs the Play
 * services app and Google's servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

/** A received message: the keys and values it carried. */
public final class RemoteMessage {

	private final Bundle mBundle;

	public RemoteMessage(Bundle bundle) {
		mBundle = bundle;
	}

	@Override
	public String toString() {
		return "RemoteMessage" + mBundle;
	}
}
