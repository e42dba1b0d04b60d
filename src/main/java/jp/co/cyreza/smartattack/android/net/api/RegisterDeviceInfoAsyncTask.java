/*
 * Registers a device token through Client on a background thread and passes the resulting status
 * to a listener on the main thread. The task builds no request itself.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;

public class RegisterDeviceInfoAsyncTask extends AsyncTask<String, Integer, Void> {

    public interface OnRegisterDeviceInfoFinishedListener {
        void onFinished(StatusCode statusCode);
    }

    private final Context mContext;

    private final String mDeviceToken;

    private final OnRegisterDeviceInfoFinishedListener mListener;

    private StatusCode mCode;

    public RegisterDeviceInfoAsyncTask(final Context context, final String deviceToken,
            final OnRegisterDeviceInfoFinishedListener listener) {
        mContext = context;
        mDeviceToken = deviceToken;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... arg0) {
        // Without a context or a token the call is skipped and mCode stays null.
        if (mContext != null && mDeviceToken != null) {
            mCode = Client.registerDeviceToken(mContext, mDeviceToken);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void result) {
        // The listener is called without a null check and receives null when registration was
        // skipped.
        mListener.onFinished(mCode);
    }
}
