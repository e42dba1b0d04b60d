/*
 * Sends the app's HTTP requests with Apache HttpClient to the server set in Settings. One scheme
 * registry and one parameter set are built once and shared by every instance, while each
 * SAApiClient owns its own thread-safe connection pool. Each execute call builds a fresh
 * DefaultHttpClient over that pool, adds an Accept-Language header and, in the session variants, a
 * session cookie, then sends the request to a host taken from Settings. ApiRequest maps each
 * endpoint to a path template under the API base, and showAlert shows an error dialog that logs
 * the user out after an unauthorized status.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.IOException;
import java.util.Locale;

import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.LoginActivity;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class SAApiClient {

    /**
     * Filled once in the static block: "http" uses plain sockets on port 80 and "https" uses SSL
     * sockets on port 443.
     */
    private static final SchemeRegistry mSchemeRegistry;

    /**
     * Owned by this instance and reused by every client that getDefaultHttpClient builds, so
     * pooled connections stay open until shutdown is called.
     */
    private final ClientConnectionManager mConnManager;

    private static final HttpParams mHttpParams;

    /**
     * In milliseconds: 600000 ms is ten minutes, used for both the connect timeout and the socket
     * read timeout.
     */
    private static final int TIMEOUT = 600000;
    private static final int MAX_TOTAL_CONN = 50;
    /**
     * Equal to MAX_TOTAL_CONN, so a single route can use the whole pool.
     */
    private static final int MAX_PER_ROOT = 50;

    static {
        mSchemeRegistry = new SchemeRegistry();
        mSchemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(),
                80));
        mSchemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(),
                443));

        mHttpParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "UTF-8");

        // タイムアウト設定
        HttpConnectionParams.setConnectionTimeout(mHttpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(mHttpParams, TIMEOUT);

        // スレッドマネージャー設定
        ConnManagerParams.setMaxTotalConnections(mHttpParams, MAX_TOTAL_CONN);
        // The per-route limit is given as a callback, and it returns MAX_PER_ROOT for any route.
        ConnManagerParams.setMaxConnectionsPerRoute(mHttpParams, new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute route) {
                return MAX_PER_ROOT;
            }
        });
    }

    /**
     * Builds a new pool from the shared params and registry. Call shutdown when finished so its
     * sockets are released.
     */
    public SAApiClient() {
        mConnManager = new ThreadSafeClientConnManager(mHttpParams, mSchemeRegistry);
    }

    public void shutdown() {
        mConnManager.shutdown();
    }

    /**
     * The dialog text comes from the status code's own message. Only HttpStatusCode.UNAUTHORIZED,
     * compared by reference, attaches a dismiss listener. Other codes pass a null listener, so
     * dismissing the dialog does nothing more.
     */
    public static void showAlert(final Context context, int titleId, StatusCode code) {
        DialogInterface.OnDismissListener listener = null;
        if(code == HttpStatusCode.UNAUTHORIZED) {
            listener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    logout(context);
                }
            };
        }
        Utils.createDialog(context, titleId, code.getMessage(context), listener).show();
    }

    /**
     * Runs the logout request as a PostLogoutTask. Only onPostExceute has a body, so clearing the
     * stored session and opening LoginActivity happen there. The success and failure callbacks do
     * nothing.
     */
    private static void logout(final Context context) {
        new PostLogoutTask(context, new PostLogoutTask.OnEventListener() {
            @Override
            public void onPreExceute() {
            }

            @Override
            public void onPostExceute() {
                Settings.clearSession(context);
                Intent i = new Intent(context, LoginActivity.class);
                i.putExtra("key_relogin", true);
                context.startActivity(i);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFails(StatusCode code) {
            }
        }
        ).execute();
    }

    /**
     * Each constant pairs a path relative to the API base, where %s marks an argument for getPath,
     * with a flag for whether the response is a list. For example, GET_TASKS_ID_JSON.getPath(cxt,
     * "42") gives the base followed by "tasks/42.json".
     */
    public enum ApiRequest {
        POST_SESSION("session", false),
        GET_TASKS_JSON("tasks.json", true),
        GET_TASKS_ID_JSON("tasks/%s.json", false),
        GET_IMAGES_ID_JSON("images/%s.json", false),
        GET_VOICES_ID_JSON("voices/%s.json", false),
        GET_GROUPS_JSON("groups.json", true),
        GET_USERS_JSON("users.json", true),
        GET_USERS_ID_JSON("users/%s.json", false),
        GET_PLACES_JSON("places.json", true),
        GET_PLACES_ID_JSON("places/%s.json", false),
        GET_PLACES_RELATIONS_JSON("places/relations.json", true),
        GET_TEMPLATES_JSON("templates.json", true),
        GET_TEMPLATES_ID_JSON("templates/%s.json", true),
        GET_TEMPLATES_ID_VERSION_JSON("templates/%s/%s.json", false),
        GET_GROUPS_ID_RELATIONS_USER("groups/%s/relations/users.json", false),
        GET_GROUPS_ID_RELATIONS_PLACE("groups/%s/relations/places.json", false),
        GET_GROUPS_ID_RELATIONS_TEMPLATE("groups/%s/relations/templates.json", false),
        GET_USERS_ID_RELATIONS_PLACE("users/%s/relations/places.json", false),
        GET_USERS_ID_RELATIONS_TEMPLATE("users/%s/relations/templates.json", false),
        PUT_USERS_PASSWORD("users/password.json", false),
        POST_CLIENT_LOG("clientLog.json", false),
        GET_SERVER_SETTINGS("server/settings.json", false),
        GET_SERVER_SETTINGS_MAPBOX("server/settings/mapbox.json", false),
        GET_SERVER_SETTINGS_ALL("server/settings/all.json", false),
        GET_CONTRACTORS("contractors.json", false),
        GET_EXTERNAL_CHOICES("tasks/%s/items/%s/choices.json", false),
        POST_LOGOUT("logout", false),
        POST_METER_IMAGES("meterImages.json", false);

        /**
         * Name of the cookie that setCookie adds in session requests.
         */
        public static final String KEY_SESSION_ID = "sessionId";

        private final String mCmdPath;
        private final boolean mIsListResponse;

        ApiRequest(String path, boolean isArray) {
            mCmdPath = path;
            mIsListResponse = isArray;
        }

        public String getPath(Context cxt, String... args) {
            // The cast passes the varargs straight to String.format as its arguments. If there are
            // fewer args than %s markers, a MissingFormatArgumentException is thrown, and extra
            // args are ignored.
            return getApiBase(cxt) + String.format(mCmdPath, (Object[]) args);
        }

        public static String getApiBase(Context cxt) {
            // A configured path P becomes P + "/api/". The session cookie also uses this string as
            // its path.
            return Settings.getSAApiPath(cxt) + "/api/";
        }

        public boolean isListResponse() {
            return mIsListResponse;
        }
    }

    /**
     * A new client is built on each call, so its cookie store starts empty and carries nothing
     * from earlier calls. Only the session cookie is added, and only when isCookie is true.
     */
    private DefaultHttpClient getDefaultHttpClient(Context cxt, boolean isCookie) {
        DefaultHttpClient httpClient = new DefaultHttpClient(mConnManager, mHttpParams);
        if (isCookie) {
            setCookie(cxt, httpClient);
        }
        return httpClient;
    }

    /**
     * The cookie holds the stored session id and is scoped to the configured domain and to the API
     * base string as its path. Because it is not marked secure, it is sent over http as well as
     * https.
     */
    private void setCookie(Context cxt, DefaultHttpClient client) {
        BasicClientCookie cookie = new BasicClientCookie(
                ApiRequest.KEY_SESSION_ID,
                Settings.getSessionId(cxt));
        cookie.setDomain(Settings.getDomain(cxt));
        cookie.setPath(ApiRequest.getApiBase(cxt));
        cookie.setSecure(false);
        client.getCookieStore().addCookie(cookie);
    }

    /**
     * The port comes from the scheme object and the host name from the configured domain. The
     * request is sent to this host, so its URI can be a path alone.
     */
    private HttpHost createHost(Context cxt) {
        Client.HttpScheme scheme = Settings.getScheme(cxt);
        return new HttpHost(Settings.getDomain(cxt), scheme.getPort(cxt), scheme.getScheme());
    }

    public HttpResponse execute(Context cxt, HttpRequest req) throws ClientProtocolException, IOException {
        DefaultHttpClient client = getDefaultHttpClient(cxt, false);
        // Only the language code of the default locale is sent, such as "en", without a region.
        req.setHeader("Accept-Language", Locale.getDefault().getLanguage());
        return client.execute(createHost(cxt), req);
    }

    /**
     * Same as execute, except that the client carries the session cookie.
     */
    public HttpResponse executeInSession(Context cxt, HttpRequest req) throws ClientProtocolException, IOException {
        DefaultHttpClient client = getDefaultHttpClient(cxt, true);
        req.setHeader("Accept-Language", Locale.getDefault().getLanguage());
        return client.execute(createHost(cxt), req);
    }

    /**
     * HttpClient passes the response to the handler, releases the connection back to the pool, and
     * returns the handler's result.
     */
    public <T> T executeInSession(Context cxt, HttpRequest req, ResponseHandler<T> responseHandler) throws ClientProtocolException, IOException {
        DefaultHttpClient client = getDefaultHttpClient(cxt, true);
        req.setHeader("Accept-Language", Locale.getDefault().getLanguage());
        return client.execute(createHost(cxt), req, responseHandler);
    }
}
