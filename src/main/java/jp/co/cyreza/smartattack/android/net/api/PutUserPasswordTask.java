/*
 * Changes a user's password by sending the account, old and new password and company id as JSON in
 * a PUT on a background thread, then reports the outcome to a listener. doInBackground stores the
 * mapped HTTP or exception status, plus any WebAPI-ErrorCode header value, in fields.
 * onPostExecute calls the listener's onPostExceute and then either onSuccess for OK or onFails
 * with both values. No response body is read.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class PutUserPasswordTask extends AsyncTask<String, Integer, Void> {

    public interface OnEventListener {

        void onPreExceute();

        void onSuccess();

        void onFails(StatusCode statusCode, String detailErrorCode);

        void onPostExceute();
    }

    private StatusCode mStatus;

    /**
     * The raw header value, kept as a string. It is null when the header is absent or the request
     * failed.
     */
    private String mDetailErrorCode;

    private final Context mContext;

    private final SAApiClient mClient;

    private final Uri.Builder mBuilder;

    private final OnEventListener mListener;

    private String mAccount;

    private String mOldPassword;

    private String mNewPassword;

    private String mCompanyId;

    public PutUserPasswordTask(final Context context, final String account,
            final String oldPassword, final String newPassword, final String companyId,
            final OnEventListener listener) {
        mContext = context;
        mClient = new SAApiClient();
        mBuilder = new Uri.Builder();
        mListener = listener;
        mAccount = account;
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
        mCompanyId = companyId;
    }

    @Override
    protected Void doInBackground(String... arg0) {
        mBuilder.path(SAApiClient.ApiRequest.PUT_USERS_PASSWORD.getPath(mContext));
        if (Client.isConnected(mContext)) {
            HttpResponse response = null;
            try {
                HttpPut put = new HttpPut(mBuilder.build().toString());
                JSONObject object = new JSONObject();
                JSONObject userPassword = new JSONObject();
                // The body has the form
                // {"userPassword":{"account":...,"password":...,"new_password":...,"companyId":...}},
                // with the old password under "password".
                userPassword.put("account", mAccount);
                userPassword.put("password", mOldPassword);
                userPassword.put("new_password", mNewPassword);
                userPassword.put("companyId", mCompanyId);
                object.put("userPassword", userPassword);
                StringEntity entity = new StringEntity(object.toString(), HTTP.UTF_8);
                // Not chunked, so the entity is sent with a Content-Length header instead of
                // chunked transfer encoding.
                entity.setChunked(false);
                entity.setContentType("application/json");
                put.setEntity(entity);
                response = mClient.execute(mContext, put);
                // Every HTTP status is stored, so a non-OK reply is reported through onFails
                // rather than as an exception.
                mStatus = HttpStatusCode.getInstance(response.getStatusLine().getStatusCode());

                // the API reports a detailed error code in a response header
                Header[] headers = response.getAllHeaders();
                // Unlike PostMeterImagesTask, the first header with this name wins even if its
                // value is null, and the value is kept unparsed.
                for (Header header : headers) {
                    final String headerName = header.getName();
                    final String headerValue = header.getValue();
                    if ("WebAPI-ErrorCode".equals(headerName)) {
                        mDetailErrorCode = headerValue;
                        break;
                    }
                }
            } catch (ClientProtocolException e) {
                mStatus = ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
            } catch (ConnectTimeoutException e) {
                mStatus = HttpStatusCode.TIMEOUT;
            } catch (IOException e) {
                mStatus = ExceptionStatus.IO_EXCEPTION;
            } catch (JSONException e) {
                mStatus = ExceptionStatus.JSON_EXCEPTION;
            } finally {
                // Releasing the response can turn an earlier OK into IO_EXCEPTION, which then
                // leads to onFails.
                if (response != null) {
                    try {
                        response.getEntity().consumeContent();
                    } catch (IOException e) {
                        mStatus = ExceptionStatus.IO_EXCEPTION;
                    }
                }
                mClient.shutdown();
            }
        } else {
            mStatus = HttpStatusCode.DISCONNECTED;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mListener != null) {
            mListener.onPostExceute();
            // Every path through doInBackground assigns mStatus, and this equals call depends on
            // that.
            if (mStatus.equals(HttpStatusCode.OK)) {
                mListener.onSuccess();
            } else {
                mListener.onFails(mStatus, mDetailErrorCode);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onPreExceute();
        }
    }
}
