/*
 * Links a device id and name to the user through Client.updateUserDeviceRelation on a background
 * thread while a spinner dialog is shown. It then dismisses the dialog and tells the listener
 * whether the returned status is OK.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;

// ユーザーと端末の紐付けを更新する
public class UserDeviceRelationAsyncTask extends AsyncTask<String, Integer, Void> {
    public interface OnUserDeviceRelationSuccessListener {
        void onSuccess();
        void onError(StatusCode code);
    }
    private final OnUserDeviceRelationSuccessListener mListener;
    private final Context mContext;
    private final String mDeviceId;
    private final String mDeviceName;
    private ProgressDialog mProgress;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the UI
     * thread.
     */
    private StatusCode mCode; // 通信ステータス
    
    public UserDeviceRelationAsyncTask(Context context, String deviceId, String deviceName,
            OnUserDeviceRelationSuccessListener listener){
        mContext = context;
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... arg0) {
        mCode = Client.updateUserDeviceRelation(mContext, mDeviceId, mDeviceName);
        return null;
    }
    
    @Override
    protected void onPreExecute() {
        mProgress = SAUtils.createSpinnerProgress(mContext, R.string.progress_login,
                false);
        mProgress.show();
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // The listener is called without a null check, so callers must supply one.
        mProgress.dismiss();
        
        if (!mCode.isOK()) {
            mListener.onError(mCode); 
        } else {
            mListener.onSuccess();
        }
    }

}
