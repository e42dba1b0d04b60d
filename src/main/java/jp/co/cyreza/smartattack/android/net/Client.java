/*
 * Exchanges XML with a remote server over HTTP or HTTPS through Apache HttpClient: it logs in,
 * fetches tasks, templates, places, groups and users, and uploads task and report data. Every
 * request builds a fresh DefaultHttpClient over one pooled connection manager and one parameter
 * set, both created in the static initializer. Simple calls post form-encoded name/value pairs;
 * bulk calls first write an XML file to app-private storage, post it as a multipart part, and
 * delete it in a finally block. Report upload walks the local form tree depth first, asking the
 * server for IDs where needed and registering each form before its children. Failures never
 * propagate as exceptions; getErrorResponse turns them into shared Response constants, and callers
 * call terminate to consume any body left in a Response.
 */
package jp.co.cyreza.smartattack.android.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.LoginActivity;
import jp.co.cyreza.smartattack.android.SAStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Form;
import jp.co.cyreza.smartattack.android.db.OptionValue;
import jp.co.cyreza.smartattack.android.db.Picture;
import jp.co.cyreza.smartattack.android.db.Place;
import jp.co.cyreza.smartattack.android.db.Report;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.TaskHeader;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.db.Voice;
import jp.co.cyreza.smartattack.android.net.api.PostLogoutTask;
import jp.co.cyreza.smartattack.android.report.AbstractReport;
import jp.co.cyreza.smartattack.android.report.OptionValues;
import jp.co.cyreza.smartattack.android.report.ReportTemplate;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * サーバーとXMLによるデータの送受信を行うクライアントクラス.
 *
 */
public final class Client {

/*===========================================================================
 フィールド
===========================================================================*/
    /** 接続タイムアウト値 */
    private static final int CONNECT_TIMEOUT = 30000;

    /** ソケットタイムアウト値 */
    private static final int SOCKET_TIMEOUT = 600000;

    /** URLの末尾に付加する拡張子 */
    private static final String ACTION = ".action";

    /** モバイル接続パス */
    private static final String MOBILE_PATH = "/mobile/";

    /** ログイン・アクション */
    private static final String LOGIN_EX = "LoginEx";

    /** タスク・リスト取得・アクション */
    private static final String TASK_LIST = "TaskListAll";

    /** テンプレート・リスト取得・アクション */
    private static final String TEMPLATE_LIST = "TemplateListAll";

    /** 場所・リスト取得・アクション */
    private static final String PLACE_LIST = "PlaceListAll";

    /** タスク・ダウンロード・アクション */
    private static final String GET_TASK = "GetTask";

    /** テンプレート取得・アクション */
    private static final String TEMPLATE = "Template";

    /** 場所取得・アクション */
    private static final String PLACE = "Place";

    /** グループ・リスト取得・アクション */
    private static final String GROUP_LIST = "GroupList";

    /** グループ情報取得・アクション */
    private static final String GROUP = "Group";

    /** ユーザ・リスト取得・アクション */
    private static final String USER_LIST = "UserListAll";

    /** ユーザ情報取得・アクション */
    private static final String USER = "User";

    /** テンプレート・グループ関連取得・アクション */
    private static final String TEMPLATE_GROUP = "TemplateGroupRelation";

    /** 場所・グループ関連取得・アクション */
    private static final String PLACE_GROUP = "PlaceGroupRelation";

    /** ユーザ・グループ関連取得・アクション */
    private static final String USER_GROUP = "UserGroupRelation";

    /** 画像データ取得・アクション */
    private static final String IMAGE = "Image";

    /** ユーザ・端末関連登録・アクション */
    private static final String USER_DEVICE_RELATION = "UserDeviceRelation";

    /** タスク・ID取得・アクション */
    private static final String TASK_GET_ID = "TaskGetID";

    /** 同期・アクション */
    private static final String SYNC_NEW_TASKS = "SyncNewTasks";

    /** 端末情報登録・アクション */
    private static final String REGISTER_DEVICE_INFO = "RegisterDeviceInfo";

    /** 端末情報削除・アクション */
    private static final String DELETE_DEVICE_INFO = "DeleteDeviceInfo";

    /** 新規タスク登録・アクション */
    private static final String REGISTER_TASK_REPORT = "TaskReportRegist";

    /** 既存タスク上書き・アクション */
    private static final String REGISTER_REPORT = "ReportRegist";

    /** タスク編集・アクション */
    private static final String UPDATE_TASK = "UpdateTask";

    /** タスク削除・アクション */
    private static final String DELETE_TASK = "DeleteTask";

    /** 報告内容取得・アクション */
    private static final String REPORT = "ReportDetail";

    /** バージョン取得・アクション */
    private static final String VERSION = "Version";

    /** URL取得・アクション */
    private static final String GET_URL = "GetUrl";

    /** 報告ID取得・アクション */
    private static final String GET_REPORT_ID = "GetReportID";

    /** 端末情報: デバイスID */
    private static final String REQUEST_PARAM_DEVICE_ID = "deviceId";

    /** 端末情報: デバイス名 */
    private static final String REQUEST_PARAM_DEVICE_NAME = "deviceName";

    /** 端末情報: デバイスOS */
    private static final String REQUEST_PARAM_DEVICE_OS = "deviceOS";

    /** 端末情報: デバイス情報 */
    private static final String REQUEST_PARAM_DEVICE_INFO = "deviceInfo";

    /** 端末情報: タイムスタンプ */
    private static final String REQUEST_PARAM_TIMESTAMP = "timestamp";

    /**
     * Element name written inside the task XML by editTask, paired with REQUEST_PARAM_TIMESTAMP,
     * through the additionalParams of sendReport rather than as a form field.
     */
    private static final String REQUEST_PARAM_TASK_ID = "taskId";

    /**
     * Protocol, charset, timeout and pool limits applied to every DefaultHttpClient created in
     * this class and to MANAGER.
     */
    private static final HttpParams HTTP_PARAMS;

    /**
     * Connection pool shared by every request; because each call wraps it in a new
     * DefaultHttpClient, connections are reused across calls and pruned before each request.
     */
    private static final ClientConnectionManager MANAGER;

    /**
     * Synthetic 401 returned by executeInSession, without touching the network, when Settings
     * reports the session as expired; it has no entity, so a Response built from it has no XML and
     * terminate does nothing.
     */
    private static final HttpResponse EXPIRED_RESPONSE;

    /**
     * Synthetic response carrying the DISCONNECTED code, returned instead of throwing when no
     * network is active, so callers handle it through the same status path as a real reply.
     */
    private static final HttpResponse DISCONNECTED_RESPONSE;

    /**
     * Shared Response constants below carry only a status and no entity, so one instance can be
     * handed to every caller and terminate on them does nothing.
     */
    private static final Response ERROR_RESPONSE;

    private static final Response TIMEOUT_RESPONSE;

    private static final Response NO_ROUTE_TO_HOST_RESPONSE;

    private static final Response SOCKET_ERROR_RESPONSE;

    private static final Response NO_COMPANY_ID_RESPONSE;

    private static final Response UNAUTHORIZED_RESPONSE;

    private static final Response NO_SPACE_RESPONSE;

    private static final Response HTTP_HOST_CONNECTION_RESPONSE;

    private static final Response UNKNOWN_HOST_RESPONSE;



    static {
        // Registers each HttpScheme with its default port; the port actually used comes from
        // Settings through createHost, because HttpHost carries an explicit port.
        SchemeRegistry schemes = new SchemeRegistry();
        for ( HttpScheme scheme : HttpScheme.values() ) {
            schemes.register( new Scheme( scheme.getScheme(), scheme.getSocket(),
                    scheme.getDefaultPort() ) );
        }

        // タイムアウト値の設定
        HTTP_PARAMS = new BasicHttpParams();
        // HTTP/1.1 with UTF-8 as the content charset for entities that do not set their own.
        HttpProtocolParams.setVersion( HTTP_PARAMS, HttpVersion.HTTP_1_1 );
        HttpProtocolParams.setContentCharset( HTTP_PARAMS, "UTF-8" );
        // Connect timeout 30000 ms (30 s) and read timeout 600000 ms (10 min); exceeding either
        // surfaces as ConnectTimeoutException or SocketTimeoutException, which getErrorResponse
        // maps to TIMEOUT_RESPONSE.
        HttpConnectionParams.setConnectionTimeout( HTTP_PARAMS, CONNECT_TIMEOUT );
        HttpConnectionParams.setSoTimeout( HTTP_PARAMS, SOCKET_TIMEOUT );

        // コネクション設定
        ConnManagerParams.setMaxTotalConnections( HTTP_PARAMS, 50 );
        // The per-route cap equals the total cap of 50, so requests to the single configured host
        // may use the whole pool.
        ConnManagerParams.setMaxConnectionsPerRoute( HTTP_PARAMS, new ConnPerRoute() {
            public int getMaxForRoute( HttpRoute route ) {
                return 50;
            }
        } );

        // ThreadSafeClientConnManager lets several threads run requests at once over the same
        // pool.
        MANAGER = new ThreadSafeClientConnManager( HTTP_PARAMS, schemes );

        // セッションの有効期限が切れている場合に返すレスポンス
        EXPIRED_RESPONSE = new BasicHttpResponse( HttpVersion.HTTP_1_1,
                HttpStatusCode.UNAUTHORIZED.getCode(), null );

        // ネットワークが接続されていない場合に送出するステータス
        DISCONNECTED_RESPONSE = new BasicHttpResponse( HttpVersion.HTTP_1_1,
                HttpStatusCode.DISCONNECTED.getCode(), null );

        ERROR_RESPONSE = new Response( SAStatus.ERROR );

        TIMEOUT_RESPONSE = new Response( HttpStatusCode.TIMEOUT );

        NO_ROUTE_TO_HOST_RESPONSE = new Response( HttpStatusCode.NO_ROUTE_TO_HOST );

        SOCKET_ERROR_RESPONSE = new Response( HttpStatusCode.OTHER_ERROR );

        NO_COMPANY_ID_RESPONSE = new Response( SAStatus.COMPANY_ID );

        UNAUTHORIZED_RESPONSE = new Response( HttpStatusCode.UNAUTHORIZED );

        NO_SPACE_RESPONSE = new Response( SAStatus.NO_SPACE_ERROR );

        HTTP_HOST_CONNECTION_RESPONSE = new Response( ExceptionStatus.HTTP_HOST_CONNECT_EXCEPTION );

        UNKNOWN_HOST_RESPONSE = new Response( ExceptionStatus.UNKNOWN_HOST_EXCEPTION );
    }

/*===========================================================================
 メソッド
===========================================================================*/
    private Client() {
        // nop
    }

    /**
     * 接続先HTTPホスト情報の取得.
     * 
     * @param context コンテキスト
     * @return 接続先
     */
    private static HttpHost createHost( final Context context ) {
        // Scheme and port both come from Settings, so a non-default port such as 8443 for SSL is
        // honoured; the host name is the domain that setDomain stores.
        HttpScheme scheme = Settings.getScheme( context );
        return new HttpHost( Settings.getDomain( context ), scheme.getPort( context ),
                scheme.getScheme() );
    }

    /**
     * 接続先パスの作成.
     * 
     * @param context コンテキスト
     * @return URLパス
     */
    private static String getPath( final Context context ) {
        // Base path for every action; for example an SA path of "/sa" gives "/sa/mobile/", and an
        // action URL becomes "/sa/mobile/GroupList.action".
        return Settings.getSAPath( context ) + MOBILE_PATH;
    }

    /**
     * 指定したホストにリクエストを送信します.
     * 
     * @param context コンテキスト
     * @param request HTTPリクエスト
     * @return 受信レスポンス
     * @throws ClientProtocolException 不明なプロトコル例外
     * @throws IOException 送受信時例外
     */
    private static HttpResponse execute( final Context context, final HttpRequest request )
            throws ClientProtocolException, IOException {
        // Checked first so that with no network the caller gets DISCONNECTED_RESPONSE instead of
        // waiting for a connect timeout.
        if ( isConnected( context ) == false ) {
            return DISCONNECTED_RESPONSE;
        }

        HttpHost host = createHost( context );
        // Sends the device language code (for example "ja") so the server can choose the language
        // of its reply.
        request.setHeader( "Accept-Language", Locale.getDefault().getLanguage() );

        log( host, request );

        // A new client per call is cheap because connections live in MANAGER; it has its own empty
        // cookie store, so no session cookie is sent on this path.
        DefaultHttpClient client = new DefaultHttpClient( MANAGER, HTTP_PARAMS );
        // Drops pooled connections that have expired or sat idle for more than 10 seconds before
        // reusing the pool.
        client.getConnectionManager().closeExpiredConnections();
        client.getConnectionManager().closeIdleConnections( 10, TimeUnit.SECONDS );

        return client.execute( host, request );
    }

    /**
     * Adds If-Modified-Since only for a positive time; 0 is the value getLastModified returns when
     * it has none, so passing that result straight back adds no header.
     */
    public static void setIfModifiedSince( final HttpGet get, final long dateInMillis ) {
        if ( dateInMillis > 0 ) {
            get.setHeader( "If-Modified-Since", DateUtils.formatDate( new Date( dateInMillis ) ) );
        }
    }

    /**
     * Returns 0 when the header is absent or empty; a non-numeric value or one beyond the int
     * range makes Integer.parseInt throw NumberFormatException.
     */
    public static int getContentLength( final HttpResponse response ) {
        Header header = response.getFirstHeader( "Content-Length" );
        if ( header == null || header.getValue() == null || header.getValue().length() == 0 ) {
            return 0;
        }
        return Integer.parseInt( header.getValue() );
    }

    /**
     * Returns the Last-Modified time in epoch milliseconds, or 0 when the header is missing or
     * cannot be parsed, matching the 0 that setIfModifiedSince skips.
     */
    public static long getLastModified( final HttpResponse response ) {
        Header header = response.getFirstHeader( "Last-Modified" );
        if ( header == null || header.getValue() == null || header.getValue().length() == 0 ) {
            return 0;
        }

        try {
            return DateUtils.parseDate( header.getValue() ).getTime();
        } catch ( DateParseException e ) {
            log( header.getValue(), e );
            return 0;
        }
    }

    /**
     * セッション情報のCookieを指定したURLパス、リクエストでサーバへ送信します.
     * 
     * @param context コンテキスト
     * @param path URLパス
     * @param request HTTPリクエスト
     * @return 受信レスポンス
     * @throws ClientProtocolException 不明なプロトコル例外
     * @throws IOException 送受信時例外
     */
    public static HttpResponse executeInSession( final Context context, final String path,
            final HttpRequest request ) throws ClientProtocolException, IOException {
        // Connectivity is checked before expiry, and both before any client is built, so an
        // expired session never reaches the network.
        if ( isConnected( context ) == false ) {
            return DISCONNECTED_RESPONSE;
        }

        if ( Settings.isExpired( context ) ) {
            return EXPIRED_RESPONSE;
        }

        // The session ID from Settings travels as a cookie bounded to the configured domain and
        // the given path; the path must cover the request URL or the cookie store will not send
        // it.
        BasicClientCookie cookie = new BasicClientCookie( "sessionId", Settings.getSessionId( context ) );
        cookie.setDomain( Settings.getDomain( context ) );
        cookie.setPath( path );
        cookie.setSecure( false );

        DefaultHttpClient client = new DefaultHttpClient( MANAGER, HTTP_PARAMS );
        // The cookie goes into this fresh client's own store, so only this cookie is sent and any
        // cookie the server sets is dropped with the client.
        client.getCookieStore().addCookie( cookie );

        HttpHost host = createHost( context );
        request.setHeader( "Accept-Language", Locale.getDefault().getLanguage() );

        log( host, request );

        client.getConnectionManager().closeExpiredConnections();
        client.getConnectionManager().closeIdleConnections( 10, TimeUnit.SECONDS );

        return client.execute( host, request );
    }

    /**
     * セッション情報のCookieを指定したリクエストでサーバへ送信します.
     * 
     * @param context コンテキスト
     * @param request HTTPリクエスト
     * @return 受信レスポンス
     * @throws ClientProtocolException 不明なプロトコル例外
     * @throws IOException 送受信時例外
     */
    private static HttpResponse executeInSession( final Context context, final HttpRequest request ) 
            throws ClientProtocolException, IOException {
        // Uses the mobile base path as cookie path, which covers every action URL built by request
        // and createMultipartPost.
        return executeInSession( context, getPath( context ), request );
    }

    /**
     * ネットワーク接続チェック.
     * 
     * @param context コンテキスト
     * @return 接続有無
     */
    public static boolean isConnected( final Context context ) {
        // getActiveNetworkInfo returns null when there is no active network, handled as not
        // connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if ( info == null ) {
            return false;
        }
        else if ( info.isConnected() == false ) {
            // A network that exists but is not connected logs its reason before reporting false.
            Log.w( "SA http/https", String.valueOf( info.getReason() ) );
            return false;
        }

        return true;
    }

    /**
     * 例外のスタックトレースをログ出力します.
     * 
     * @param name アクション名
     * @param e 例外
     */
    private static void log( final String name, final Exception e ) {
        // The only log overload that writes output; the overloads below have empty bodies.
        Log.w( "SA https: " + name, e );
    }

    private static void log( final HttpHost host, final HttpRequest request ) {
    }

    private static void log( final String action, final CharSequence params ) {
    }

    private static void log( final String action, final HttpPost post ) {
    }

    private static void log( final List<Task> list, final List<String> deleteIds ) {
    }

    /**
     * Builds a one-line summary such as "params: taskId=T1 userId=U2"; null or empty lists give
     * "".
     */
    private static String format( final List<BasicNameValuePair> params ) {
        if ( params == null || params.isEmpty() ) {
            return "";
        }

        StringBuilder sb = new StringBuilder( "params:" );
        for ( BasicNameValuePair pair : params ) {
            sb.append( " " ).append( pair.getName() ).append( "=" ).append( pair.getValue() );
        }
    
        return sb.toString();
    }

    /**
     * Order matters: HttpHostConnectException extends ConnectException and is tested first, and
     * NoRouteToHostException, ConnectException and PortUnreachableException all extend
     * SocketException, so they must come before the generic SocketException branch.
     */
    public static Response getErrorResponse( final Exception e ) {
        if ( e instanceof HttpHostConnectException ) {
            return HTTP_HOST_CONNECTION_RESPONSE;
        }
        else if ( e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException ) {
            return TIMEOUT_RESPONSE;
        }
        else if ( e instanceof NoRouteToHostException ) {
            return NO_ROUTE_TO_HOST_RESPONSE;
        }
        else if ( e instanceof ConnectException ) {
            return NO_ROUTE_TO_HOST_RESPONSE;
        }
        else if ( e instanceof PortUnreachableException ) {
            return NO_ROUTE_TO_HOST_RESPONSE;
        }
        else if ( e instanceof UnknownHostException ) {
            return UNKNOWN_HOST_RESPONSE;
        }
        else if ( e instanceof SocketException ) {
            // Some SocketExceptions report a missing route only in their message; those map to the
            // same status as NoRouteToHostException.
            if ( e.getMessage() != null && e.getMessage().contains( "No route" ) ) {
                return NO_ROUTE_TO_HOST_RESPONSE;
            }

            return SOCKET_ERROR_RESPONSE;
        }
        else if ( e instanceof IOException && e.getMessage() != null
                && e.getMessage().contains( "No space" ) ) {
            return NO_SPACE_RESPONSE;
        }
        else {
            // Everything else, including XML parser errors and runtime exceptions caught by
            // callers, becomes the generic error status.
            return ERROR_RESPONSE;
        }
    }

    private static HttpPost request( final Context context, final String action,
            final CharSequence... params ) throws UnsupportedEncodingException {
        // URL is base path + action + ".action", for example "/sa/mobile/GetTask.action".
        HttpPost request = new HttpPost( getPath( context ) + action + ACTION );

        // params alternate name and value, so ("taskId","T1") gives size 1 and the body taskId=T1;
        // with no params no entity is set and the POST body is empty.
        int size = params.length / 2;
        if ( 0 < size ) {
            List<NameValuePair> list = new ArrayList<NameValuePair>( size );
            for ( int i = 0; i < params.length; i += 2 ) {
                // String.valueOf turns a null value into the text "null", which is what gets
                // posted.
                list.add( new BasicNameValuePair( String.valueOf( params[i] ), String.valueOf( params[i + 1] ) ) );
            }
            // Encodes the pairs as application/x-www-form-urlencoded in UTF-8.
            request.setEntity( new UrlEncodedFormEntity( list, "UTF-8" ) );
        }

        return request;
    }

    private static HttpResponse post( final Context context, final String action,
            final CharSequence... params ) throws IOException {
        // Sends without the session cookie; used where no session exists yet, such as login and
        // device deletion after logout.
        HttpPost request = request( context, action, params );
        return execute( context, request );
    }

    /**
     * Never throws: any failure while sending, or while Response starts its XML parser, is logged
     * under the action name and mapped by getErrorResponse.
     */
    private static Response postSession( final Context context, final String action,
            final CharSequence... params ) {
        try {
            HttpResponse response = executeInSession( context, request( context, action, params ) );
            return new Response( response );
        } catch ( Exception e ) {
            log( action, e );
            return getErrorResponse( e );
        }
    }

    /**
     * Hex MD5 of the UTF-8 password: each of the 16 digest bytes becomes two lowercase hex digits,
     * so the result is always 32 characters.
     */
    private static CharSequence createDigest( final CharSequence password )
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance( "MD5" );
        md.update( String.valueOf( password ).getBytes( "UTF-8" ) );

        StringBuilder sb = new StringBuilder();
        byte[] bytes = md.digest();
        for ( int i = 0; i < bytes.length; i++ ) {
            sb.append( String.format( "%02x", bytes[i] ) );
        }

        return sb;
    }

    /**
     * Reads the whole body into memory and then consumes the entity, so the connection can return
     * to the pool; the bytes are decoded with the platform default charset.
     */
    private static String getBodyAsString( final HttpEntity entity ) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        entity.writeTo( output );
        entity.consumeContent();

        return output.toString();
    }

    /**
     * ログイン.
     * 
     * @param context コンテキスト
     * @param userId ユーザID
     * @param password パスワード
     * @param deviceId デバイスID
     * @return HTTPステータス
     */
    public static Response login( final Context context, final CharSequence userId,
            final CharSequence password, final CharSequence deviceId ) {
        try {
            /*
             * 企業IDはローカル設定から取得
             */
            String companyId = Settings.getCompanyId( context );
            // Both checks return before any network use: an empty stored company ID gives
            // NO_COMPANY_ID_RESPONSE, and an empty user ID or password gives
            // UNAUTHORIZED_RESPONSE.
            if ( companyId.length() == 0 ) {
                return NO_COMPANY_ID_RESPONSE;
            }
            else if ( userId.length() == 0 || password.length() == 0 ) {
                return UNAUTHORIZED_RESPONSE;
            }

            // Builds the alternating name/value list that request() expects; the password is sent
            // only as its MD5 hex digest.
            List<CharSequence> params = new ArrayList<CharSequence>();
            params.add( "userId" );
            params.add( userId );
            params.add( "password" );
            params.add( createDigest( password ) );
            params.add( "companyId" );
            params.add( companyId );
            params.add( REQUEST_PARAM_DEVICE_ID );
            params.add( deviceId );

            // The list goes to SAUtils.appendDeviceInfo before conversion, so whatever it adds is
            // posted with the login fields.
            SAUtils.appendDeviceInfo( context, params );

            // Plain post without a cookie, since login is the call that obtains the session; the
            // returned Response holds the XML reply for the caller to read.
            HttpResponse response = post( context, LOGIN_EX, params.toArray( new CharSequence[params.size()] ) );
            return new Response( response );
        } catch ( Exception e ) {
            log( LOGIN_EX, e );
            return getErrorResponse( e );
        }
    }

    /**
     * Runs PostLogoutTask; all local cleanup lives in onPostExceute, while the success and failure
     * callbacks are empty.
     */
    public static void logout( final Activity activity ) {
        PostLogoutTask task = new PostLogoutTask( activity, new PostLogoutTask.OnEventListener() {
            @Override
            public void onFails( final StatusCode result ) {
            }

            @Override
            public void onSuccess() {
            	
            }

            @Override
            public void onPreExceute() {
            }

            @Override
            public void onPostExceute() {
                // Clears the stored session first, so later executeInSession calls no longer send
                // the old session ID.
                Settings.clearSession( activity );
                
        		// Skips navigation when already on the login screen; otherwise opens LoginActivity
        		// with CLEAR_TOP and finishes the current activity.
        		if ( activity.getClass() != LoginActivity.class ) {
        			Intent intent = new Intent( activity, LoginActivity.class );
        			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

                    // Copies the task ID extra, if the current intent has extras, so the login
                    // screen receives the task that was open.
                    Bundle param = activity.getIntent().getExtras();
                    if ( param != null ) {
                        intent.putExtra( Task.Column.KEY_TASK_ID.getName(),
                                param.getString( Task.Column.KEY_TASK_ID.getName() ) );
                    }

        			activity.startActivity( intent );
        			activity.finish();
        		}

                // The stored user ID is cleared last, after any navigation has been started.
                Settings.setUserId( activity, "" );
			}
        } );

        task.execute();
    }

    public static StatusCode setDomain( final Context context, final String host,
            final String companyId ) {
        try {
            Settings.setDomain( context, host );

            // Uri.encode percent-encodes the company ID so it fits in the query string.
            String params = "?cid=" + Uri.encode( companyId );
            HttpResponse response = execute( context, new HttpGet( getPath( context )
                    + GET_URL + ACTION + params ) );

            HttpStatusCode status = HttpStatusCode.getInstance( response.getStatusLine().getStatusCode() );
            if ( status.isOK() ) {
                Uri uri = Uri.parse( getBodyAsString( response.getEntity() ) );
                String domain = uri.getHost();
                if ( domain != null ) {
                    Settings.setDomain( context, domain );
                }
            }

            return status;
        } catch ( Exception e ) {
            log( GET_URL, e );
            // Exceptions are reduced to the StatusCode of the matching error Response.
            return getErrorResponse( e ).getStatusCode();
        }
    }

    /**
     * GETs the server version without a session and stores the body only when the status is OK and
     * the body is non-empty.
     */
    public static StatusCode getVersion( final Context context ) {
        try {
            HttpResponse response = execute( context, new HttpGet( getPath( context ) + VERSION + ACTION ) );

            HttpStatusCode status = HttpStatusCode.getInstance( response.getStatusLine().getStatusCode() );
            if ( status.isOK() ) {
                String version = getBodyAsString( response.getEntity() );
                if ( version.length() > 0 ) {
                    Settings.setVersion( context, version );
                }
            }

            return status;
        } catch ( Exception e ) {
            log( VERSION, e );
            return getErrorResponse( e ).getStatusCode();
        }
    }

    /*
     * モバイルタスク用メソッド
     */
    public static Response getTaskList( final Context context, final String executionDate ) {
        // Both overloads post the date range as form fields; the second adds an end date.
        return postSession( context, TASK_LIST, "executionDate", executionDate );
    }

    public static Response getTaskList( final Context context, final CharSequence executionDateFrom, final CharSequence executionDateTo ) {
        return postSession( context, TASK_LIST, "executionDate", executionDateFrom, "executionDateEnd", executionDateTo );
    }

    public static Response getTask( final Context context, final String taskId ) {
        return postSession( context, GET_TASK, "taskId", taskId );
    }

    public static Response getReport( final Context context, final String taskId ) {
        return postSession( context, REPORT, "taskId", taskId );
    }

    /**
     * Writes the local template IDs, versions and timestamps from the cursor into templates.xml,
     * posts it as multipart with the session, and deletes the file in finally, even on failure.
     */
    public static Response getTemplateList( final Context context, final Cursor cursor ) {
        String path = null;

        try {
            path = saveTemplateList( context, cursor );

            HttpPost post = createMultipartPost( context, path, TEMPLATE_LIST );
            log( TEMPLATE_LIST, post );
            // The returned Response wraps the live reply stream; the caller must read its XML and
            // call terminate.
            HttpResponse response = executeInSession( context, post );

            return new Response( response );
        } catch ( Exception e ) {
            log( TEMPLATE_LIST, e );
            return getErrorResponse( e );
        } finally {
            // path stays null when saving failed, so there is no file to delete.
            if ( path != null ) {
                context.deleteFile( path );
            }
        }
    }

    public static Response getTemplate( final Context context, final String templateId, final String templateVersion ) {
        return postSession( context, TEMPLATE,
                "templateId", templateId,
                "templateVersion", templateVersion );
    }

    /**
     * Same flow as getTemplateList with places.xml, posted to the place list action.
     */
    public static Response getPlaceList( final Context context, final Cursor cursor ) {
        String path = null;

        try {
            path = savePlaceList( context, cursor );

            HttpPost post = createMultipartPost( context, path, PLACE_LIST );
            log( PLACE_LIST, post );
            HttpResponse response = executeInSession( context, post );

            return new Response( response );
        } catch ( Exception e ) {
            log( PLACE_LIST, e );
            return getErrorResponse( e );
        } finally {
            if ( path != null ) {
                context.deleteFile( path );
            }
        }
    }

    public static Response getPlace( final Context context, final String placeId ) {
        return postSession( context, PLACE, "placeId", placeId );
    }

    public static Response getGroupList( final Context context ) {
        return postSession( context, GROUP_LIST );
    }

    public static Response getGroup( final Context context, final String groupId ) {
        return postSession( context, GROUP, "groupId", groupId );
    }

    public static Response getUserList( final Context context ) {
        return postSession( context, USER_LIST );
    }

    public static Response getUser( final Context context, final String userId ) {
        return postSession( context, USER, "userId", userId );
    }

    public static Response getTemplateGroupRelation( final Context context ) {
        return postSession( context, TEMPLATE_GROUP );
    }

    public static Response getImageData( final Context context, final String imageId ) {
        return postSession( context, IMAGE, "imageId", imageId );
    }

    public static Response getPlaceGroupRelation( final Context context ) {
        return postSession( context, PLACE_GROUP );
    }

    public static Response getUserGroupRelation( final Context context ) {
        return postSession( context, USER_GROUP );
    }

    /**
     * Registers the task only (TASK_GET_ID writes taskRegist and no report) without a DbAdapter;
     * on OK sendReport passes the reply to DbAdapter.updateTaskId.
     */
    public static StatusCode getTaskId( final Activity activity, final Task task ) {
        return sendReport( activity, task, null, TASK_GET_ID, false );
    }

    /**
     * The reply is read as plain text into a Response with no entity; getBodyAsString has already
     * consumed the body, so terminate does nothing here.
     */
    public static Response getReportId( final Context context ) {
        try {
            HttpResponse response = executeInSession( context, request( context, GET_REPORT_ID ) );

            HttpStatusCode status = HttpStatusCode.getInstance( response.getStatusLine().getStatusCode() );
            HttpEntity entity = response.getEntity();
            return new Response( status, entity != null ? getBodyAsString( entity ) : null );
        } catch ( Exception e ) {
            log( GET_REPORT_ID, e );
            return getErrorResponse( e );
        }
    }

    /**
     * Checks on the server that the task still exists and is editable before sending; then
     * UPDATE_TASK writes taskId and timestamp as extra elements inside the task XML.
     */
    public static StatusCode editTask( final Activity activity, final Task task, final String timestamp ) {
        StatusCode status = getTaskById( activity, task.getTaskId() );
        if ( status.isOK() == false ) {
            return status;
        }

        return sendReport( activity, task, null, UPDATE_TASK, false, REQUEST_PARAM_TASK_ID,
                task.getTaskId(), REQUEST_PARAM_TIMESTAMP, timestamp );
    }

    /**
     * Only the status is needed, so terminate consumes the body before returning.
     */
    public static StatusCode deleteTask( final Context context, final String taskId ) {
        Response response = postSession( context, DELETE_TASK, "taskId", taskId );
        response.terminate();
        return response.getStatusCode();
    }

    /**
     * Writes new tasks and deleted IDs into sync.xml, posts it with the session, and on OK lets
     * DbAdapter.updateTaskIds apply the reply to newList; the finally block deletes the file and
     * consumes the reply.
     */
    public static StatusCode syncPendingTasks( final Activity activity,
            final List<Task> newList, final List<String> deleteIds ) {
        String path = null;
        Response response = null;

        try {
            path = saveSyncNewTask( activity, newList, deleteIds );

            HttpPost post = createMultipartPost( activity, path, SYNC_NEW_TASKS );
            log( newList, deleteIds );
            response = new Response( executeInSession( activity, post ) );

            // The return value is evaluated before the finally block runs, so updateTaskIds reads
            // the reply before terminate consumes it.
            if ( response.isOK() ) {
                return DbAdapter.updateTaskIds( activity, response, newList );
            }

            return response.getStatusCode();
        } catch ( Exception e ) {
            log( SYNC_NEW_TASKS, e );
            return getErrorResponse( e ).getStatusCode();
        } finally {
            if ( path != null ) {
                activity.deleteFile( path );
            }

            if ( response != null ) {
                response.terminate();
            }
        }
    }

    /**
     * Fetches the task and rejects it if any returned header is deleted (TASK_IS_DELETED, tested
     * first) or has a non-editable status (TASK_IS_NOT_EDITABLE); an empty header list returns the
     * OK status. Every path terminates the response.
     */
    private static StatusCode getTaskById( final Context context, final String taskId ) {
        Response response = getTask( context, taskId );
        StatusCode status = response.getStatusCode();

        if ( status.isOK() == false ) {
            response.terminate();
            return status;
        }

        List<TaskHeader> list = Task.parse( response.getXml() );
        for ( TaskHeader header : list ) {
            if ( header.isDeleted() ) {
                response.terminate();
                return SAStatus.TASK_IS_DELETED;
            }
            
            if ( header.getStatus().isEditable() == false ) {
                response.terminate();
                return SAStatus.TASK_IS_NOT_EDITABLE;
            }
        }

        response.terminate();
        return status;
    }

    /**
     * Runs in a fixed order: a new task is registered and reported, then pending tasks are synced,
     * then an existing task is checked on the server and reported. The first non-OK status is
     * returned at once.
     */
    public static StatusCode send( final Activity activity, final Task task, final DbAdapter db,
            final boolean isMiddle ) {
        StatusCode status;
        String taskId = task.getTaskId();

        // An ID starting with "N" is treated as a local ID the server has not yet assigned;
        // sendRecursive uses the same prefix for report IDs.
        if ( taskId.startsWith( "N" ) ) {
            ClientLog.i( activity, "Client", "タスク登録＋報告内容送信", "taskId=" + task.getTaskId() );
            status = sendNewReport( activity, task, db, isMiddle );
            if ( status.isOK() == false ) {
                return status;
            }
        }

        status = db.syncPendingTasks( activity );
        if ( status.isOK() == false ) {
            return status;
        }

        if ( taskId.startsWith( "N" ) == false ) {
            ClientLog.i( activity, "Client", "報告内容送信", "taskId=" + task.getTaskId() );
            status = sendExistReport( activity, task, db, isMiddle );
            if ( status.isOK() == false ) {
                return status;
            }
        }

        // With data deletion enabled, the sent task's local report data and all completed tasks
        // are removed after a successful send.
        if ( Settings.getDataDelete( activity ) ) {
            deleteReportedTask( task, db );
            deleteComplateTasks( db );
        }

        return status;
    }

    /**
     * Sorts ready tasks into new and existing lists, sends every new task, syncs pending tasks,
     * then sends every existing task, stopping at the first failure. Tasks in the middle-ready
     * state are included only if all required items hold data.
     */
    public static StatusCode sendAll( final Activity activity, final List<Task> list, final DbAdapter db, final boolean isMiddle ) {
        StatusCode status = SAStatus.OK;

        boolean dataDelete = Settings.getDataDelete( activity );

        List<Task> newList = new ArrayList<Task>();
        List<Task> exsistList = new ArrayList<Task>();

        for ( Task task : list ) {
            // isReadyMiddle is tested before isReady, so a middle-ready task always goes through
            // the required-item check.
            if ( task != null && task.getStatus().isReadyMiddle() ){
            	
            	//必須項目のデータがそろっているかチェック
            	Cursor cursor = db.fetchReportItem(task.getTemplateId(), task.getTemplateVersion());
            	//必須項目の未入力が見つからなければ送信対象とする
            	boolean isChildReport = true;
            	while( cursor.moveToNext() ){
            		ReportItem item = ReportItem.retrieve( cursor );
            		//途中出力か最終出力の項目の必須属性と一致する項目で挿入されているかチェック
            		
            		if( ( isMiddle ) ? item.isRequiredMiddle() : item.isRequired() ){
	            		// The task ID is passed as both IDs because top-level report rows are
	            		// keyed by the task itself.
	            		List<Report> listReport = db.fetchReportList( task.getTaskId(), task.getTaskId(), item.getItemId() );
	            		// A required item with no saved report counts as missing.
	            		if( listReport.size() == 0 ){
	            			isChildReport = false;
	                		break;
	            		}
	            		for( Report saveReport : listReport ){
	            			//空文字か0のものは未入力とみなす
	                		if( item.getType() == ReportItem.KnownType.NDX ){
	                			if( saveReport.getText().isEmpty() || saveReport.getText().equals( "0" ) ){
	                				isChildReport = false;
		                			break;
	                			}
	                		}
	                		//選択型項目が１つも選択されていないものはダメ
	                		else if( item.getType() == ReportItem.KnownType.SGX ){
		                		List<OptionValue> list2 = db.fetchOptionValue( saveReport.getTaskId(), saveReport.getReportId(), saveReport.getItemId() );
		                		if( list2.size() == 0 ){
		                			isChildReport = false;
		                			break;
		                		}
	                		}
	                		else if( (item.getType() == ReportItem.KnownType.PGX) || (item.getType() == ReportItem.KnownType.PGV) || (item.getType() == ReportItem.KnownType.PGH) || (item.getType() == ReportItem.KnownType.PXX) || (item.getType() == ReportItem.KnownType.PXV) || (item.getType() == ReportItem.KnownType.PXH) || (item.getType() == ReportItem.KnownType.PIX) || (item.getType() == ReportItem.KnownType.PIV) || (item.getType() == ReportItem.KnownType.PIH) ) {
	                			if ( 0 != item.getMeterId() ) { 
	                				List<OptionValue> optionValues = db.fetchOptionValue( saveReport.getTaskId(), saveReport.getReportId(), saveReport.getItemId() );
	    	                		if ( 0 == optionValues.size() ) {
	    	                			isChildReport = false;
	    	                			break;
	    	                		}
	    	                		
	    	                		// Every option must be the meter value and non-empty:
	    	                		// {METER_VALUE="12"} passes, while an empty meter value or any
	    	                		// other option fails.
	    	                		for( OptionValue optionValue : optionValues ) {
	    	                			if( optionValue.getName().equals( OptionValues.Key.METER_VALUE.getKey() ) ) {
	    	                				String meterValue = optionValue.getValue();
	    	                				if( null != meterValue && 0 != meterValue.length() ) {
	    	                					continue;
	    	                				}
	    	                			}
	    	                			//メーター値以外のオプション、またはメーター値が未入力
	    	                			isChildReport = false;
	    	                			break;
	    	                		}
	    	                		// The break above leaves only the option loop, so this break
	    	                		// also leaves the report loop.
	    	                		if( !isChildReport ) break;
	                			}
	                			else {
	                				Picture picture = db.getPicture( saveReport.getText() );
		                			if( null == picture || picture.getPicture().length <= 0 ){
		                				isChildReport = false;
		                				break;
		                			}
	                			}
	                		}
	                		else{
	                			// Voice types need stored audio with at least one byte; TXX
	                			// depends on SAUtils.getChildReady; every other type needs
	                			// non-empty text.
	                			if( item.getType() == ReportItem.KnownType.VGX || item.getType() == ReportItem.KnownType.VXX ) {
	                				Voice voice = db.getVoice( saveReport.getText() );
	                				
		                			if( null == voice || voice.getVoice().length <= 0 ){
		                				isChildReport = false;
		                				break;
		                			}
	                			}
	                			else if ( item.getType() == ReportItem.KnownType.TXX ) {
	                				if (SAUtils.getChildReady(saveReport.getText()) == false) {
		                				isChildReport = false;
		                				break;
	                				}
	                			}
	                			else {	                				
		                			if( saveReport.getText().isEmpty() ){
		                				isChildReport = false;
		                				break;
		                			}
	                			}
	                		}
	                		
	            			// Passing a report leaves the flag true; a failure breaks out before
	            			// this line, so the flag stays false.
	            			isChildReport = true;
	            		}
	            		
	            	}
	            	else isChildReport = true;
            		
            		// Stops scanning items at the first required item found missing.
            		if( !isChildReport ) break;
            		
            	}
            	// Tasks that pass go to the new or existing list by their ID prefix.
            	if( isChildReport ) {
            		if ( task.getTaskId().startsWith( "N" ) ) {
        				newList.add( task );
            		}
            		else {
            			exsistList.add( task );
            		}
            	}
            	
        		// カーソルを閉じる
        		cursor.close();
            }
            else if ( task != null && task.getStatus().isReady() ) {
                if ( task.getTaskId().startsWith( "N" ) ) {
                    newList.add( task );
                }
                else {
                    exsistList.add( task );
                }
            }
        }

        // Each new task is registered and reported; on success it is marked middle or done and
        // saved, and its local report data is dropped if deletion is enabled.
        for ( Task task : newList ) {
            if ( isMiddle ) {
                ClientLog.i( activity, "Client", "未登録タスク＋報告内容送信(途中)", "taskId=" + task.getTaskId() );
            }
            else {
                ClientLog.i( activity, "Client", "未登録タスク＋報告内容送信", "taskId=" + task.getTaskId() );
            }
            status = sendNewReport( activity, task, db, isMiddle );
            if ( status.isOK() ) {
                if ( isMiddle ) {
                    task.middle();
                }
                else {
                    task.done();
                }

                status = db.updateTask( task );
                if ( status.isOK() == false ) {
                    break;
                }

                if ( dataDelete ) {
                    deleteReportedTask( task, db );
                }
            }
            else {
                // When the server says the task is deleted, the local copy is removed too; any
                // failure stops the loop.
                if ( status == SAStatus.TASK_IS_DELETED ) {
                    db.deleteTask( task );
                }
                break;
            }
        }
        // A failure among new tasks returns before the sync and before any existing task is sent.
        if ( status.isOK() == false ) {
            return status;
        }

        // Sync runs only after every new task has been sent.
        status = db.syncPendingTasks( activity );
        if ( status.isOK() == false ) {
            return status;
        }

        for ( Task task : exsistList ) {
            if ( isMiddle ) {
                ClientLog.i( activity, "Client", "報告内容送信(途中)", "taskId=" + task.getTaskId() );
            }
            else {
                ClientLog.i( activity, "Client", "報告内容送信", "taskId=" + task.getTaskId() );
            }

            // Existing tasks are sent without the server-side editability check that send performs
            // through sendExistReport.
            status = sendReport( activity, task, db, isMiddle );
            if ( status.isOK() ) {
                if ( isMiddle ) {
                    task.middle();
                }
                else {
                    task.done();
                }

                status = db.updateTask( task );
                if ( status.isOK() == false ) {
                    break;
                }

                if ( dataDelete ) {
                    deleteReportedTask( task, db );
                }
            }
            else {
                if ( status == SAStatus.TASK_IS_DELETED ) {
                    db.deleteTask( task );
                }

                break;
            }
        }

        // Completed tasks are purged even when the existing-task loop stopped on a failure, but
        // not when the new-task loop or the sync failed.
        if ( dataDelete ) {
            deleteComplateTasks( db );
        }
        return status;
    }

    /*
     * 端末情報管理用メソッド
     */

    public static StatusCode updateUserDeviceRelation( final Context context, final String deviceId,
            final String deviceName ) {
        // Only the status is needed, so the body is consumed before returning.
        Response response = postSession( context, USER_DEVICE_RELATION, REQUEST_PARAM_DEVICE_ID, deviceId,
                REQUEST_PARAM_DEVICE_NAME, deviceName );
        response.terminate();
        return response.getStatusCode();
    }

    public static StatusCode registerDeviceToken( final Context context, final String token ) {
        Response response = postSession( context, REGISTER_DEVICE_INFO, REQUEST_PARAM_DEVICE_INFO, token,
                REQUEST_PARAM_DEVICE_OS, "Android" );
        response.terminate();
        return response.getStatusCode();
    }

    /**
     * When logged in, the token is deleted within the session; otherwise it is sent by a plain
     * post without a cookie. The try is needed because post and the Response constructor can
     * throw.
     */
    public static StatusCode deleteDeviceToken( final Context context, final String token ) {
        try {
            Response response = Settings.isLogged( context )
                    ? postSession( context, DELETE_DEVICE_INFO, REQUEST_PARAM_DEVICE_INFO, token )
                    : new Response( post( context, DELETE_DEVICE_INFO, REQUEST_PARAM_DEVICE_INFO, token ) );
            response.terminate();
            return response.getStatusCode();
        } catch ( Exception e ) {
            log( DELETE_DEVICE_INFO, e );
            return getErrorResponse( e ).getStatusCode();
        }
    }

    /**
     * Clears hasReport on the in-memory task to match the deleted rows; writeReportXml uses the
     * same flag on forms to decide whether report rows must be created.
     */
    private static void deleteReportedTask( final Task task, final DbAdapter db ) {
        db.deleteReportedTask( task.getTaskId() );
        task.setHasReport( false );
    }

    private static void deleteComplateTasks( final DbAdapter db ) {
        db.deleteComplateTasks();
    }

    /**
     * First REGISTER_TASK_REPORT with no form registers the task and its top-level report and
     * applies the reply through updateTaskId; only on OK are child forms and the final report
     * sent.
     */
    private static StatusCode sendNewReport( final Activity activity, final Task task,
            final DbAdapter db, final boolean isMiddle ) {
        StatusCode status = sendReport( activity, task, db, REGISTER_TASK_REPORT, isMiddle );
        if ( status.isOK() ) {
            return sendReport( activity, task, db, isMiddle );
        }

        return status;
    }

    /**
     * Confirms on the server that the task exists and is editable before sending its reports.
     */
    private static StatusCode sendExistReport( final Activity activity, final Task task,
            final DbAdapter db, final boolean isMiddle ) {
        StatusCode status = getTaskById( activity, task.getTaskId() );
        if ( status.isOK() ) {
            return sendReport( activity, task, db, isMiddle );
        }

        return status;
    }

    /**
     * Sends all child forms depth first, starting from the task ID as the root parent, and only
     * then posts the task's own report with REGISTER_REPORT.
     */
    private static StatusCode sendReport( final Activity activity, final Task task,
            final DbAdapter db, final boolean isMiddle ) {
        StatusCode status = sendRecursive( activity, task, task.getTaskId(), db, isMiddle );
        if ( status.isOK() == false ) {
            return status;
        }

        return sendReport( activity, task, db, REGISTER_REPORT, isMiddle );
    }

    /**
     * Depth-first walk over forms whose parent is parentId: each form gets a server report ID if
     * needed, is sent, has its local state updated, and then its own children are walked. The
     * first failure stops the walk at every level, and the cursor is closed either way.
     */
    private static StatusCode sendRecursive( final Activity activity, final Task task,
            final String parentId, final DbAdapter db, final boolean isMiddle ) {
        StatusCode status = SAStatus.OK;

        Cursor cursor = db.fetchFormByParent( parentId );
        while ( cursor.moveToNext() ) {
            Form form = Form.retrieve( cursor );
            // A report ID that is empty or starts with "N" is replaced by one fetched from
            // GetReportID before the form is sent.
            if ( form.getReportId().startsWith( "N" ) || form.getReportId().isEmpty() ) {
                Response response = getReportId( activity );
                if ( response.isOK() == false ) {
                    status = response.getStatusCode();
                    break;
                }
                // Stores the fetched text as the form's report ID; the reply has no entity, so the
                // terminate call that follows does nothing.
                status = db.updateReportId( response.getText(), form );
                response.terminate();

                if ( status.isOK() == false ) {
                    break;
                }
            }
            status = sendReport( activity, task, form, db, REGISTER_TASK_REPORT, isMiddle );
            if ( status.isOK() == false ) {
                break;
            }

            // Forms with parentOrder 0 are deleted locally once sent; the rest are kept, with
            // pending or returned statuses set to DONE and the update order reset, then written
            // back.
            if ( form.getParentOrder() == 0 ) {
                db.deleteForm( form );
            }
            else {
                if ( form.getStatus().equals( Task.Status.READY_NEW )
                        || form.getStatus().equals( Task.Status.READY_NEW_TASK_REGISTERED )
                        || form.getStatus().equals( Task.Status.READY_BACK )
                        || form.getStatus().equals( Task.Status.BACK )
                        || form.getStatus().equals( Task.Status.READY_DONE )
                        || form.getStatus().equals( Task.Status.READY_DONE_CHILD ) ) {
                    form.setStatus( Task.Status.DONE );
                }
                form.resetUpdateOrder();
                db.insertForm( form );
            }

            // Recursion takes the form's report ID after the update above, so children are looked
            // up under the ID the server assigned.
            status = sendRecursive( activity, task, form.getReportId(), db, isMiddle );
            if ( status.isOK() == false ) {
                break;
            }
        }
        cursor.close();

        return status;
    }

    private static StatusCode sendReport( final Activity activity, final Task task,
            final DbAdapter db, final String action, final boolean isMiddle,
            final String... additionalParams ) {
        // A null form means the XML describes the task itself, not one child form.
        return sendReport( activity, task, null, db, action, isMiddle, additionalParams );
    }

    /**
     * Writes the XML for the action to report.xml, posts it as multipart with the session, and for
     * registration actions applies the IDs from the reply. The finally block deletes the file and
     * consumes the reply after any return value has been computed.
     */
    private static StatusCode sendReport( final Activity activity, final Task task, final Form form,
            final DbAdapter db, final String action, final boolean isMiddle,
            final String... additionalParams ) {
        String path = null;
        Response response = null;

        try {
            path = saveReport( activity, task, form, db, action, isMiddle, additionalParams );

            HttpPost post = createMultipartPost( activity, path, action );
            log( action, task.getTaskName() );
            response = new Response( executeInSession( activity, post ) );

            if ( response.isOK() ) {
                // Actions are compared by reference, so callers must pass the class constants
                // themselves, not equal strings built elsewhere.
                if ( action == REGISTER_TASK_REPORT || action == TASK_GET_ID ) {
                    // A form with a local "N" ID takes its report ID from the reply; with no form
                    // the reply updates the task ID; a form that already has a server ID only
                    // returns the status.
                    if ( form != null && form.getReportId().startsWith( "N" ) ) {
                        return db.updateReportId( response, form );
                    }
                    else if ( form == null ) {
                        return DbAdapter.updateTaskId( activity, response, task );
                    }
                }
            }

            return response.getStatusCode();
        } catch ( Exception e ) {
            log( action, e );
            return getErrorResponse( e ).getStatusCode();
        } finally {
            if ( path != null ) {
                activity.deleteFile( path );
            }

            if ( response != null ) {
                response.terminate();
            }
        }
    }

    /**
     * The XML file goes in a part named "report" typed application/xml; when MD5 checking is
     * enabled, report registrations also get an "md5" part, added before it.
     */
    private static HttpPost createMultipartPost( final Context context, final String path,
            final String requestType ) throws UnsupportedEncodingException {
        HttpPost post = new HttpPost( getPath( context ) + requestType + ACTION );

        FileBody body = new FileBody( context.getFileStreamPath( path ), "application/xml" );
        MultipartEntity entity = new MultipartEntity();

        if ( Settings.getMd5CheckEnable( context ) ) {
            // The same reference comparison on action constants as in sendReport.
            if ( requestType == REGISTER_TASK_REPORT || requestType == REGISTER_REPORT ) {
                addMd5CheckPart( entity, body );
            }
        }

        entity.addPart( "report", body );
        post.setEntity( entity );

        return post;
    }

    /**
     * Adds the Base64 of the file's raw MD5 digest; if hashing or reading fails the part is left
     * out and the request goes ahead without it.
     */
    private static void addMd5CheckPart( final MultipartEntity entity,
            final FileBody body ) {
        try {
            entity.addPart( "md5", new StringBody( Base64.encodeBytes( getFileDigest( body.getFile() ) ) ) );
        } catch ( NoSuchAlgorithmException e ) {
            // 処理続行
        } catch ( IOException e ) {
            // 処理続行
        }
    }

    /**
     * Hashes the file in 2048-byte chunks until read returns -1.
     */
    private static byte[] getFileDigest( final File file ) throws NoSuchAlgorithmException,
            IOException {
        MessageDigest digest = MessageDigest.getInstance( "MD5" );

        FileInputStream input = new FileInputStream( file );
        byte[] buf = new byte[2048];
        int len;

        while ( ( len = input.read( buf ) ) >= 0 ) {
            digest.update( buf, 0, len );
        }
        input.close();
        return digest.digest();
    }

    /**
     * Always writes the fixed private file sync.xml, replacing any earlier copy; the returned name
     * is what createMultipartPost reads and the caller deletes.
     */
    private static String saveSyncNewTask( final Context context, final List<Task> newList,
            final List<String> deleteIds ) throws IOException {
        FileOutputStream out = context.openFileOutput( "sync.xml", Context.MODE_PRIVATE );
        Writer writer = null;

        try {
            writer = new BufferedWriter( new OutputStreamWriter( out, "UTF-8" ) );
            writeHeader( writer );
            writeNewTasks( writer, newList );
            writeDeletedTasks( writer, deleteIds );
            writeFooter( writer );
        } finally {
            if ( writer != null ) {
                writer.flush();
            }
            out.close();
        }

        return "sync.xml";
    }

    /**
     * Same pattern as saveSyncNewTask with the fixed file report.xml.
     */
    private static String saveReport( final Context context, final Task task, final Form form,
            final DbAdapter db, final String action, final boolean isMiddle,
            final String... additionalParams ) throws IOException {
        FileOutputStream out = context.openFileOutput( "report.xml", Context.MODE_PRIVATE );
        Writer writer = null;

        try {
            writer = new BufferedWriter( new OutputStreamWriter( out, "UTF-8" ) );
            writeReportXml( writer, context, task, form, db, action, isMiddle, additionalParams );
        } finally {
            if ( writer != null ) {
                writer.flush();
            }
            out.close();
        }

        return "report.xml";
    }

    /**
     * Same pattern with places.xml; the cursor is read but not closed, so the caller keeps
     * ownership of it.
     */
    private static String savePlaceList( final Context context, final Cursor cursor )
            throws IOException {
        FileOutputStream out = context.openFileOutput( "places.xml", Context.MODE_PRIVATE );
        Writer writer = null;

        try {
            writer = new BufferedWriter( new OutputStreamWriter( out, "UTF-8" ) );
            writePlaceListXml( writer, cursor );
        } finally {
            if ( writer != null ) {
                writer.flush();
            }
            out.close();
        }

        return "places.xml";
    }

    /**
     * Same pattern with templates.xml, leaving the cursor open for the caller.
     */
    private static String saveTemplateList( final Context context, final Cursor cursor )
            throws IOException {
        FileOutputStream out = context.openFileOutput( "templates.xml", Context.MODE_PRIVATE );
        Writer writer = null;

        try {
            writer = new BufferedWriter( new OutputStreamWriter( out, "UTF-8" ) );
            writeTemplateListXml( writer, cursor );
        } finally {
            if ( writer != null ) {
                writer.flush();
            }
            out.close();
        }

        return "templates.xml";
    }

    /**
     * Produces placeListResponse with one place element (placeId and update) per cursor row; a
     * null cursor yields an empty list element.
     */
    private static void writePlaceListXml( final Writer writer, final Cursor cursor )
            throws IOException {
        writeHeader( writer );
        writer.write( "<placeListResponse>" );

        if ( cursor != null ) {
            while ( cursor.moveToNext() ) {
                writer.write( "<place>" );
                appendValue( writer, "placeId", Place.getPlaceId( cursor ) );
                appendValue( writer, "update", SAUtils.formatDate( Place.getTimestamp( cursor ) ) );
                writer.write( "</place>" );
            }
        }

        writer.write( "</placeListResponse>" );
        writeFooter( writer );
    }

    /**
     * Produces templateListResponse with templateId, templateVersion and update per row; a null
     * cursor yields an empty list element.
     */
    private static void writeTemplateListXml( final Writer writer, final Cursor cursor )
            throws IOException {
        writeHeader( writer );
        writer.write( "<templateListResponse>" );

        if ( cursor != null ) {
            while ( cursor.moveToNext() ) {
                writer.write( "<template>" );
                appendValue( writer, "templateId", Template.getTemplateId( cursor ) );
                appendValue( writer, "templateVersion", Template.getTemplateVersion( cursor ) );
                appendValue( writer, "update", SAUtils.formatDate( Template.getTimestamp( cursor ) ) );
                writer.write( "</template>" );
            }
        }

        writer.write( "</templateListResponse>" );
        writeFooter( writer );
    }

    /**
     * Three shapes of document: a form with REGISTER_REPORT gives a reportRequest; a form with
     * REGISTER_TASK_REPORT gives a reportRegist plus the form's position fields; no form gives a
     * taskRegist and/or a reportRequest for the task, chosen by the action.
     */
    private static void writeReportXml( final Writer writer, final Context context,
            final Task task, final Form form, final DbAdapter db, final String action,
            final boolean isMiddle, final String... additionalParams ) throws IOException {
        writeHeader( writer );

        if ( form != null ) {
            // Report rows for a form are created once; the form is marked and saved so later sends
            // skip this step.
            if ( form.hasReport() == false ) {
                db.createReports( form );
                form.setHasReport( true );
                db.insertForm( form );
            }

            if ( action == REGISTER_REPORT ) {
                writer.write( "<reportRequest>" );

                if ( Settings.isSendMiddle( context ) ) {
                    appendValue( writer, "isMiddle", isMiddle );
                }

                appendValue( writer, "reportCount", "1" );
                appendReport( writer, context, task.getTaskId(), form.getReportId(),
                        form.getUpdateDate(), db, action );
                writer.write( "</reportRequest>" );
            }

            if ( action == REGISTER_TASK_REPORT ) {
                // A DONE form sends no report content; only the isMiddle flag is sent, and only
                // when the send-middle setting is on.
                if ( form.getStatus() != Task.Status.DONE ) {
                    writer.write( "<reportRegist>" );

                    if ( Settings.isSendMiddle( context ) ) {
                        appendValue( writer, "isMiddle", isMiddle );
                    }

                    appendReport( writer, context, task.getTaskId(), form.getReportId(),
                            form.getUpdateDate(), db, action );
                    writer.write( "</reportRegist>" );
                }
                else if ( Settings.isSendMiddle( context ) ) {
                	writer.write( "<reportRegist>" );
                	appendValue( writer, "isMiddle", isMiddle );
                	writer.write( "</reportRegist>" );
                }

                // Position fields sit directly under the root after reportRegist, so the server
                // can place the form under its parent item at the given order.
                appendValue( writer, "taskId", form.getTaskId() );
                appendValue( writer, "parentId", form.getParentReportId() );
                appendValue( writer, "itemId", form.getParentItemId() );
                appendValue( writer, "order", form.getParentOrder() );
                appendValue( writer, "reportId", form.getReportId() );
                appendValue( writer, "templateId", form.getTemplateId() );
                appendValue( writer, "templateVersion", form.getTemplateVersion() );
                appendValue( writer, "update", form.getUpdateDate() );
            }
        }
        else {
            // With no form, REGISTER_TASK_REPORT writes both taskRegist and reportRequest,
            // TASK_GET_ID and UPDATE_TASK only taskRegist, and REGISTER_REPORT only reportRequest.
            if ( action == REGISTER_TASK_REPORT || action == TASK_GET_ID || action == UPDATE_TASK ) {
                writer.write( "<taskRegist>" );
                writeNewTask( writer, task, additionalParams );
                writer.write( "</taskRegist>" );
            }

            if ( action == TASK_GET_ID || action == UPDATE_TASK ) {
                // 報告内容送信不要
            }
            else {
                writer.write( "<reportRequest>" );

                if ( Settings.isSendMiddle( context ) ) {
                    appendValue( writer, "isMiddle", isMiddle );
                }

                appendValue( writer, "reportCount", "1" );
                // The task ID fills both ID arguments, since the top-level report is keyed by the
                // task ID.
                appendReport( writer, context, task.getTaskId(), task.getTaskId(),
                        task.getUpdateDate(), db, action );
                writer.write( "</reportRequest>" );
            }
        }

        writeFooter( writer );
    }

    /**
     * An empty list writes nothing, not even an empty taskRegist element.
     */
    private static void writeNewTasks( final Writer writer, final List<Task> newList )
            throws IOException {
        if ( newList.isEmpty() == false ) {
            writer.write( "<taskRegist>" );

            for ( Task task : newList ) {
                // Tasks that already have a server ID also send it, with the saved update date as
                // timestamp.
                if ( task.getTaskId().startsWith( "N" ) == false ) {
                    writeNewTask( writer, task, "taskId", task.getTaskId(), "timestamp",
                            task.getSavedUpdateDate() );
                }
                else {
                    writeNewTask( writer, task );
                }
            }

            writer.write( "</taskRegist>" );
        }
    }

    /**
     * additionalParams alternate name and value and follow the standard fields inside task, for
     * example ("taskId","T1","timestamp","...").
     */
    private static void writeNewTask( final Writer writer, final Task task,
            final String... additionalParams ) throws IOException {
        writer.write( "<task>" );

        appendValue( writer, "groupId", task.getGroupId() );
        appendValue( writer, "instractorId", task.getInstructorId() );
        appendValue( writer, "execDate", task.getExecutionTime() );
        appendValue( writer, "taskName", task.getTaskName() );
        // placeId is left out when null or empty; the other fields go through appendValue, which
        // calls toString and so needs a non-null value.
        appendValueUnlessEmpty( writer, "placeId", task.getPlaceId() );
        appendValue( writer, "templateId", task.getTemplateId() );
        appendValue( writer, "templateVersion", task.getTemplateVersion() );
        appendValue( writer, "update", task.getUpdateDate() );

        for ( int i = 0; i < additionalParams.length; i += 2 ) {
            appendValue( writer, additionalParams[i], additionalParams[i + 1] );
        }

        writer.write( "</task>" );
    }

    /**
     * Always writes the deletedTasks element, empty when there are no IDs.
     */
    private static void writeDeletedTasks( final Writer writer, final List<String> deleteIds )
            throws IOException {
        writer.write( "<deletedTasks>" );
        for ( String taskId : deleteIds ) {
            appendValue( writer, "deletedTask", taskId );
        }
        writer.write( "</deletedTasks>" );
    }

    /**
     * Opens the root element with its namespaces; writeFooter closes it, and each document writer
     * calls both.
     */
    private static void writeHeader( final Writer writer ) throws IOException {
        writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
        writer.write( "<smartAttack xmlns=\"http://schema.example/smart_attack/schema/1.0\" " );
        writer.write( "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " );
        writer.write( "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" );
    }

    private static void writeFooter( final Writer writer ) throws IOException {
        writer.write( "</smartAttack>" );
    }

    /**
     * Writes one report: for REGISTER_REPORT the report ID goes in a taskId element; item elements
     * go to a StringWriter first so itemCount can be written ahead of them.
     */
    private static void appendReport( final Writer writer, final Context context, final String parentReportId,
            final String reportId, final String updated, final DbAdapter db, final String action )
            throws IOException {
        writer.write( "<report>" );

        if ( action == REGISTER_REPORT ) {
            appendValue( writer, "taskId", reportId );
            appendValue( writer, "update", updated );
        }

        // 報告データ取得
        List<List<AbstractReport>> itemList = SAUtils.fetchReportListByReportId( context, db, parentReportId, reportId );

        StringWriter reportWriter = new StringWriter();

        int itemCount = 0;
        for ( List<AbstractReport> reportList : itemList ) {
            // Only the first entry of each group is written.
            AbstractReport report = reportList.get( 0 );

            // 子報告が存在しないテンプレート項目
            if ( report.getType().isTemplate() ) {
                // Template items whose child form does not exist locally are skipped.
                ReportTemplate reportTemplate = (ReportTemplate) report;
                Form childForm = db.fetchForm( reportTemplate.getChildReportId() );
                if ( childForm == null ) {
                    continue;
                }
            }
            // 日付に未入力
            if ( report.getType().getItemType() == 'D' && report.getItem().getValue().length() == 0 ) {
                continue;
            }
            if ( report.getType().getItemType() == 'S' ) {
                // 選択型に0件
                if ( report.getOption().getValues().isEmpty() ) {
                    continue;
                }
            }

            reportWriter.write( "<item>" );
            itemCount++;
            appendValue( reportWriter, "itemId", report.getItemId() );
            // Template items send an empty itemValue; their content travels in the child form.
            if ( report.getType().isTemplate() ) {
                appendValue( reportWriter, "itemValue", "" );
            }
            else {
                appendValue( reportWriter, "itemValue", report.getItem().getValue() );
            }

            for ( Map.Entry<String, String> item : report.getOption().getValues().entrySet() ) {
                appendOption( reportWriter, item.getKey(), item.getValue() );
            }
            // release is called on each report once its item has been written.
            report.release();
            reportWriter.write( "</item>" );
        }

        // The count covers only the items actually written, for example 3 when 5 items exist and 2
        // are skipped.
        appendValue( writer, "itemCount", itemCount );
        writer.write( reportWriter.toString() );
        writer.write( "</report>" );
    }

    private static void appendValueUnlessEmpty( final Writer writer, final String name,
            final Object value ) throws IOException {
        if ( value != null && value.toString().length() != 0 ) {
            appendValue( writer, name, value );
        }
    }

    /**
     * The value passes through toString and escape; the element name is written as given. For
     * example true with "isMiddle" gives <isMiddle>true</isMiddle>.
     */
    private static void appendValue( final Writer writer, final String name, final Object value )
            throws IOException {
        writer.write( "<" );
        writer.write( name );
        writer.write( ">" );
        writer.write( escape( value.toString() ) );
        writer.write( "</" );
        writer.write( name );
        writer.write( ">" );
    }

    /**
     * Writes one option as an element whose name attribute holds the key; only the value is
     * escaped.
     */
    private static void appendOption( final Writer writer, final String name, final String value )
            throws IOException {
        writer.write( "<optionValue name=\"" );
        writer.write( name );
        writer.write( "\">" );
        writer.write( escape( value ) );
        writer.write( "</optionValue>" );
    }

    /**
     * Replaces only & and <, so "a<b&c" becomes "a&lt;b&amp;c"; every other character, including >
     * and quotes, passes unchanged.
     */
    private static String escape( final String text ) {
        StringBuilder builder = new StringBuilder();
        for ( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if ( c == '&' ) {
                builder.append( "&amp;" );
            }
            else if ( c == '<' ) {
                builder.append( "&lt;" );
            }
            else {
                builder.append( c );
            }
        }

        return builder.toString();
    }

    /**
     * The two schemes with their default ports and socket factories; MAP allows lookup by scheme
     * string, and getInstance returns null for any other string, such as "ftp".
     */
    public enum HttpScheme {
        PLAIN( "http", 80, PlainSocketFactory.getSocketFactory() ),
        SSL( "https", 443, SSLSocketFactory.getSocketFactory() );

        private final String mScheme;
        private final int mPort;
        private final SocketFactory mSocket;

        private static final Map<String, HttpScheme> MAP = new HashMap<String, HttpScheme>();
        static {
            for ( HttpScheme scheme : HttpScheme.values() ) {
                MAP.put( scheme.getScheme(), scheme );
            }
        }

        HttpScheme( final String scheme , final int port , final SocketFactory socket ) {
            mScheme = scheme;
            mPort = port;
            mSocket = socket;
        }
        
        public static HttpScheme getInstance( final String scheme ) {
            return MAP.get( scheme );
        }

        public String getScheme() {
            return mScheme;
        }

        public int getDefaultPort() {
            return mPort;
        }

        /**
         * Returns the port configured in Settings for the scheme; the default branch yields -1 and
         * is not reached by the two constants.
         */
        public int getPort( final Context context ) {
            switch ( this ) {
                case PLAIN:
                    return Settings.getHttpPort( context );

                case SSL:
                	return Settings.getHttpsPort( context );

                default:
                    return -1;
            }
        }

        public SocketFactory getSocket() {
            return mSocket;
        }
    }

    /**
     * Holds a status plus at most one body form: a pull parser for OK HTTP replies, text for
     * getReportId, or nothing for the shared error constants. The entity is kept so terminate can
     * consume what the parser left unread.
     */
    public static final class Response {
        private static final XmlPullParserFactory FACTORY;
        private final StatusCode mStatusCode;
        private final XmlPullParser mXml;
        private final String mText;
        private final HttpEntity mEntity;

        static {
            try {
                // The parser factory is created once; failure is rethrown as RuntimeException
                // during class initialisation.
                FACTORY = XmlPullParserFactory.newInstance();
            } catch ( Exception e ) {
                throw new RuntimeException( e );
            }
        }

        private static XmlPullParser getBodyAsXml( final HttpEntity entity )
                throws XmlPullParserException, IOException {
            XmlPullParser xml = FACTORY.newPullParser();
            // The parser reads lazily from the live entity stream with the platform default
            // charset, so the connection stays busy until the XML is read or terminate is called.
            xml.setInput( new InputStreamReader( entity.getContent() ) );
            return xml;
        }

        private Response( final HttpResponse response )
                throws IllegalStateException, XmlPullParserException, IOException {
            // Only OK statuses get a parser; a non-OK body stays unread until terminate.
            mStatusCode = HttpStatusCode.getInstance( response.getStatusLine().getStatusCode() );

            if ( mStatusCode.isOK() ) {
                mXml = getBodyAsXml( response.getEntity() );
            }
            else {
                mXml = null;
            }

            mText = null;
            mEntity = response.getEntity();
        }

        private Response( final StatusCode statusCode, final String text ) {
            mStatusCode = statusCode;
            mXml = null;
            mText = text;
            mEntity = null;
        }

        private Response( final StatusCode statusCode ) {
            mStatusCode = statusCode;
            mXml = null;
            mText = null;
            mEntity = null;
        }

        public StatusCode getStatusCode() {
            return mStatusCode;
        }

        public boolean isOK() {
            return mStatusCode.isOK();
        }

        public XmlPullParser getXml() {
            return mXml;
        }

        public String getText() {
            return mText;
        }

        /**
         * Consumes whatever is left of the entity so its connection can go back to the pool; does
         * nothing when there is no entity, and an IOException does not leave this method.
         */
        public void terminate() {
            try {
                if ( mEntity != null ) {
                    mEntity.consumeContent();
                }
            } catch ( IOException e ) {
                new RuntimeException( e.getMessage() );
            }
        }

        public HttpEntity getEntity() {
            return mEntity;
        }
    }
}
