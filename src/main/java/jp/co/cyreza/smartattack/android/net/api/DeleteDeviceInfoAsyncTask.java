package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;

/**
 * Deletes a device token through Client off the UI thread and reports the resulting status. The
 * listener is always called, also on failure, because the caller's reset flow continues from it.
 */
public class DeleteDeviceInfoAsyncTask extends AsyncTask<String, Integer, Void> {

    public interface OnDeleteDeviceInfoFinishedListener {
        void onFinished(StatusCode statusCode);
    }

    private final Context mContext;

    private final String mDeviceToken;

    private final OnDeleteDeviceInfoFinishedListener mListener;

    private StatusCode mCode;

    public DeleteDeviceInfoAsyncTask(final Context context, final String deviceToken,
            final OnDeleteDeviceInfoFinishedListener listener) {
        mContext = context;
        mDeviceToken = deviceToken;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... arg0) {
        // With a null context or token, nothing is sent and mCode stays null, so the listener
        // receives null.
        if (mContext != null && mDeviceToken != null) {
            mCode = Client.deleteDeviceToken(mContext, mDeviceToken);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.onFinished(mCode);
    }
}
