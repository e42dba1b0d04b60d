/*
 * A plain stand-in for Firebase Cloud Messaging (firebase-messaging), because it needs the Play
 * services app and Google's servers, which cannot be had here. Holds only the members this app calls.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * The registration token is made once per app install and kept in SharedPreferences, so it stays
 * the same until the app data is cleared.
 */
public final class FirebaseMessaging {

	private static final String PREFS = "com.google.firebase.messaging";
	private static final String KEY_TOKEN = "token";

	private static FirebaseMessaging sInstance;

	private final Context mContext;

	private FirebaseMessaging(Context context) {
		mContext = context;
	}

	/** Like Firebase's own start-up provider, takes the application the process runs. */
	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseMessaging(ActivityThread.currentApplication());
		}
		return sInstance;
	}

	public Task<String> getToken() {
		final SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		synchronized (this) {
			String token = prefs.getString(KEY_TOKEN, null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_TOKEN, token).commit();
			}
			return Tasks.forResult(token);
		}
	}
}
