/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages are only logged. Each new token is
 * saved in Settings, and when a user ID is stored, it is sent to the server by a
 * RegisterDeviceInfoAsyncTask that is started on the main looper.
 */
package jp.co.cyreza.smartattack.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.api.RegisterDeviceInfoAsyncTask;

public class SAMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the message's string form is logged; no payload is read or shown.
        Log.i("SAMessagingService", remoteMessage.toString());
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        final Context context = getApplicationContext();
        // The token is saved before the user check, so it is kept even when the user ID is null or
        // empty and no upload happens.
        Settings.setNotificationToken(context, s);
        String userId = Settings.getUserID(context);
        if (userId != null && userId.length() > 0) { // ログイン済みのユーザーの場合、新しいトークンをサーバーに登録する。
            final String instanceID = s;
            final RegisterDeviceInfoAsyncTask registerInfoAsyncTask =
                    new RegisterDeviceInfoAsyncTask(context, instanceID, new RegisterDeviceInfoAsyncTask.OnRegisterDeviceInfoFinishedListener() {
                        // The returned status is ignored, so a failed registration is not retried
                        // here.
                        @Override
                        public void onFinished(StatusCode status) {
                            // 処理なしでよい
                        }
                    });
            // Posting to the main looper starts the task on the UI thread, whichever thread called
            // onNewToken.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() { // AsyncTask はUIスレッドから実行する。
                @Override
                public void run() {
                    registerInfoAsyncTask.execute();
                }
            });
        }
    }
}
