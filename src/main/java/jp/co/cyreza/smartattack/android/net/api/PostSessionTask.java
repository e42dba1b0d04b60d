/*
 * Checks a stored session against the server on a background thread and returns the parsed user to
 * a listener. doInBackground first tests connectivity, then local expiry, and only then posts the
 * stored session id as a form field. A 200 response body is parsed as XML into a User held in
 * mMyself. onPostExecute reports success when mMyself was set and failure with mStatus otherwise.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.db.User;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PostSessionTask extends AsyncTask<String, Integer, Void> {

    public interface OnEventListener {

        void onPreExceute();

        void onSuccess(User myself);

        void onFails(StatusCode status);
    }

    /**
     * Not set on the path that parses a user, unless releasing the response fails afterwards.
     */
    private StatusCode mStatus;

    private final Context mContext;

    private final SAApiClient mClient;

    private final Uri.Builder mBuilder;

    private final OnEventListener mListener;

    /**
     * Non-null only after a 200 response was parsed, and this field, not mStatus, decides which
     * callback runs.
     */
    private User mMyself;

    public PostSessionTask(Context context, final OnEventListener listener) {
        mContext = context;
        mClient = new SAApiClient();
        mBuilder = new Uri.Builder();
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... arg0) {
        mBuilder.path(SAApiClient.ApiRequest.POST_SESSION.getPath(mContext));
        if (Client.isConnected(mContext)) {
            // An expired session becomes UNAUTHORIZED without contacting the server.
            if (Settings.isExpired(mContext)) {
                mStatus = HttpStatusCode.UNAUTHORIZED;
            } else {
                HttpResponse response = null;
                try {
                    HttpPost post = new HttpPost(mBuilder.build().toString());
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Sent as a UTF-8 application/x-www-form-urlencoded body, so the only field is
                    // sessionId.
                    params.add(new BasicNameValuePair("sessionId", Settings.getSessionId(mContext)));
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    // Uses plain execute, whereas PostMeterImagesTask uses executeInSession.
                    response = mClient.execute(mContext, post);
                    // Any status other than 200 is mapped through HttpStatusCode, and the body is
                    // left unread.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        mStatus = HttpStatusCode.getInstance(response.getStatusLine()
                                .getStatusCode());
                    } else {
                        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                        // InputStreamReader without a charset decodes with the platform default
                        // charset.
                        parser.setInput(new InputStreamReader(response.getEntity().getContent()));
                        mMyself = User.parseApiResponse(parser);
                    }
                } catch (ClientProtocolException e) {
                    mStatus = ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
                } catch (IOException e) {
                    mStatus = ExceptionStatus.IO_EXCEPTION;
                } catch (XmlPullParserException e) {
                    mStatus = ExceptionStatus.XML_PULL_PARSER_EXCEPTION;
                } finally {
                    // Releases the connection even after an exception. An IO failure here sets
                    // IO_EXCEPTION but leaves an already parsed user in place, so onSuccess still
                    // runs.
                    if (response != null) {
                        try {
                            response.getEntity().consumeContent();
                        } catch (IOException e) {
                            mStatus = ExceptionStatus.IO_EXCEPTION;
                        }
                    }
                    mClient.shutdown();
                }
            }
        } else {
            mStatus = HttpStatusCode.DISCONNECTED;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mListener != null) {
            // If parsing a 200 response yields null, onFails is called.
            if (mMyself != null) {
                mListener.onSuccess(mMyself);
            } else {
                mListener.onFails(mStatus);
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
