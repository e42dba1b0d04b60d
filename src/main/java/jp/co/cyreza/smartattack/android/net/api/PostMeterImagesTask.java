/*
 * Uploads one meter image with its meter id as JSON on a background thread and hands the meter
 * value read from the reply to a listener on the main thread. doInBackground stores an HTTP or
 * exception status and an optional detail code from a response header in fields. onPostExecute
 * reads those fields to choose between onSuccess and onFails, and the listener's onPreExecute and
 * onPostExecute bracket the run. The static createErrorMessage turns the status and detail code
 * given to onFails into a localized message.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostMeterImagesTask extends AsyncTask<String, Integer, String> {

    /**
     * All callbacks run on the main thread, and onPostExecute is called before onSuccess or
     * onFails, not after them.
     */
    public interface OnEventListener {

        void onPreExecute();

        void onSuccess(String result);

        void onFails(StatusCode statusCode, Integer detailErrorCode);

        void onPostExecute();
    }

    /**
     * Written in doInBackground and read in onPostExecute, and AsyncTask makes the background
     * writes visible to the main thread. The last write wins, so a failure while releasing the
     * response replaces an earlier OK.
     */
    private StatusCode mStatusCode;

    /**
     * Stays null unless the response carries a WebAPI-ErrorCode header with a value.
     */
    private Integer mDetailErrorCode;

    private final Context mContext;

    private final SAApiClient mClient;

    private final Uri.Builder mBuilder;

    private final OnEventListener mListener;

    private final long mMeterId;

    private final String mImage;

    /**
     * Returns a message only for a BAD_REQUEST status with detail codes 260 to 266 or 268, or for
     * TOO_MANY_REQUEST with 267. Any other pair, or a null detail code, gives null. The chosen
     * string resource is used as a format pattern with the detail code as its argument, e.g.
     * BAD_REQUEST with 261 formats the 261 resource with 261.
     */
    public static String createErrorMessage(final Context context, final StatusCode statusCode,
            final Integer detailErrorCode) {
        String message = null;
        // Statuses are compared with ==, that is by identity, not with equals.
        if (statusCode == HttpStatusCode.BAD_REQUEST && detailErrorCode != null) {
            switch (detailErrorCode) {
            case 260:
                message = context.getResources().getString(R.string.hakaruapi_error_message_260);
                break;
            case 261:
                message = context.getResources().getString(R.string.hakaruapi_error_message_261);
                break;
            case 262:
                message = context.getResources().getString(R.string.hakaruapi_error_message_262);
                break;
            case 263:
                message = context.getResources().getString(R.string.hakaruapi_error_message_263);
                break;
            case 264:
                message = context.getResources().getString(R.string.hakaruapi_error_message_264);
                break;
            case 265:
                message = context.getResources().getString(R.string.hakaruapi_error_message_265);
                break;
            case 266:
                message = context.getResources().getString(R.string.hakaruapi_error_message_266);
                break;
            case 268:
                message = context.getResources().getString(R.string.hakaruapi_error_message_268);
                break;
            default:
                break;
            }
        } else if (statusCode == HttpStatusCode.TOO_MANY_REQUEST && detailErrorCode != null
                && detailErrorCode == 267) {
            message = context.getResources().getString(R.string.hakaruapi_error_message_267);
        }
        // A null message skips formatting, so unmatched codes never reach String.format.
        return message == null ? null : String.format(message, detailErrorCode);
    }

    public PostMeterImagesTask(final Context context, final OnEventListener listener,
            final long meterId, final String image) {
        mContext = context;
        mClient = new SAApiClient();
        mBuilder = new Uri.Builder();
        mListener = listener;
        mMeterId = meterId;
        mImage = image;
    }

    @Override
    protected String doInBackground(String... arg0) {
        // The path is set on the builder each run, and the request URL is built from this builder.
        mBuilder.path(SAApiClient.ApiRequest.POST_METER_IMAGES.getPath(mContext));
        String result = null;

        // Without a connection no request is made and the status becomes DISCONNECTED.
        if (Client.isConnected(mContext)) {
            HttpResponse response = null;
            try {
                HttpPost post = new HttpPost(mBuilder.build().toString());
                JSONObject object = new JSONObject();
                JSONObject info = new JSONObject();
                // The body has the form {"meterImageInfo":{"image":...,"meterId":...}} and is sent
                // as UTF-8 JSON.
                info.put("image", mImage);
                info.put("meterId", mMeterId);
                object.put("meterImageInfo", info);
                StringEntity entity = new StringEntity(object.toString(), HTTP.UTF_8);
                entity.setContentType("application/json");
                post.setEntity(entity);
                response = mClient.executeInSession(mContext, post);
                // The status is set from the response before the header scan and the body read, so
                // a later JSON or IO exception overwrites it.
                mStatusCode = HttpStatusCode.getInstance(response.getStatusLine().getStatusCode());

                // the API reports a detailed error code in a response header
                Header[] headers = response.getAllHeaders();
                // Takes the first WebAPI-ErrorCode header with a non-null value and parses it as a
                // decimal integer. Any later matches are ignored.
                for (Header header : headers) {
                    final String headerName = header.getName();
                    final String headerValue = header.getValue();
                    if (!"WebAPI-ErrorCode".equals(headerName) ||
                            headerValue == null) {
                        continue;
                    }
                    mDetailErrorCode = Integer.parseInt(headerValue);
                    break;
                }

                // The body is read only on OK. On other statuses the result stays null and only
                // the status and detail code reach the listener.
                if (mStatusCode == HttpStatusCode.OK) {
                    final String json = EntityUtils.toString(response.getEntity());
                    // Expects {"meterResult":{"meterValue":...}}. A missing key throws
                    // JSONException, which turns the status into JSON_EXCEPTION.
                    final JSONObject meterResult = new JSONObject(json).getJSONObject("meterResult");
                    if (meterResult != null) {
                        result = meterResult.getString("meterValue");
                    }
                }

            } catch (JSONException e) {
                mStatusCode = ExceptionStatus.JSON_EXCEPTION;
            } catch (ClientProtocolException e) {
                mStatusCode = ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
            } catch (IOException e) {
                mStatusCode = ExceptionStatus.IO_EXCEPTION;
            } finally {
                if (response != null) {
                    try {
                        response.getEntity().consumeContent();
                    } catch (IOException e) {
                        mStatusCode = ExceptionStatus.IO_EXCEPTION;
                    }
                }
                mClient.shutdown();
            }
        } else {
            mStatusCode = HttpStatusCode.DISCONNECTED;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null) {
            mListener.onPostExecute();
            // Success is decided by the status, not by whether a result was returned.
            if (mStatusCode == HttpStatusCode.OK) {
                mListener.onSuccess(result);
            } else {
                mListener.onFails(mStatusCode, mDetailErrorCode);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onPreExecute();
        }
    }
}
