/*
 * A plain stand-in for Firebase Cloud Messaging (firebase-messaging), because it needs the Play
 * services app and Google's servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}
}
