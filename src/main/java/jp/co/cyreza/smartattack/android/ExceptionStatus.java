/*
 * Maps a fixed set of exception classes to message string resources as StatusCode values. Every
 * constant reports isOK false.
 */
package jp.co.cyreza.smartattack.android;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public enum ExceptionStatus implements StatusCode {

	JSON_EXCEPTION(R.string.status_json_exception, JSONException.class),
	CLIENT_PROTOCOL_EXCEPTION(R.string.status_client_protocol_exception, ClientProtocolException.class),
	IO_EXCEPTION(R.string.status_io_exception, IOException.class),
	XML_PULL_PARSER_EXCEPTION(R.string.status_xml_pull_parser_exception, XmlPullParserException.class),
	URI_SYNTAX_EXCEPTION(R.string.status_uri_syntax_exception, URISyntaxException.class),
	HTTP_HOST_CONNECT_EXCEPTION(R.string.status_http_host_connection_exception, HttpHostConnectException.class),
	UNKNOWN_HOST_EXCEPTION(R.string.status_unknown_host_exception, UnknownHostException.class);

	private final int mId;
	/**
	 * Matched by exact class in getInstance, not by assignability.
	 */
	private final Class<? extends Exception> mExceptionClass;

	private ExceptionStatus(int id, Class<? extends Exception> exClass) {
		this.mId = id;
		this.mExceptionClass = exClass;
	}

	/**
	 * メッセージを返却します。
	 */
	@Override
	public String getMessage(Context context) {
		return context.getString(mId);
	}

	@Override
	public int getId() {
		return mId;
	}

	/**
	 * 対応する例外クラスを返却します。
	 */
	public Class<? extends Exception> getExceptionClass() {
		return mExceptionClass;
	}

	/**
	 * Exceptionクラスを指定して、既存のExceptionStatusインスタンスを返却します。
	 */
	public static ExceptionStatus getInstance(Exception ex) {
		// Uses exact class equality, so a subclass of a listed exception returns null. For
		// example, a FileNotFoundException does not map to IO_EXCEPTION, and
		// HttpHostConnectException needs its own entry. Returns null for anything unlisted.
		for (ExceptionStatus status : values()) {
			Class<? extends Exception> cls = ex.getClass();
			if (cls.equals(status.getExceptionClass())) {
				return status;
			}
		}
		return null;
	}

	@Override
	public boolean isOK() {
		// Every constant represents a failure.
		return false;
	}
}
