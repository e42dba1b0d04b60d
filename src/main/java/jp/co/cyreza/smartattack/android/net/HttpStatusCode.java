package jp.co.cyreza.smartattack.android.net;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.StatusCode;

/**
 * HTTPステータスコード
 * <p>
 * Callers compare the statuses by identity, so getInstance returns the same constant for the same
 * code every time. TIMEOUT, NO_ROUTE_TO_HOST, OTHER_ERROR and DISCONNECTED are the client's own
 * pseudo statuses; their codes lie outside the HTTP range but are non-negative, because
 * DISCONNECTED's code is put into a BasicHttpResponse and read back through getInstance.
 */
public enum HttpStatusCode implements StatusCode {

	OK					(200, R.string.status_ok),
	CREATED				(201, R.string.status_http_created),
	NO_CONTENT			(204, R.string.status_http_no_content),
	BAD_REQUEST			(400, R.string.status_http_bad_request),
	UNAUTHORIZED		(401, R.string.status_http_unauthorized),
	NOT_FOUND			(404, R.string.status_http_not_found),
	PRECONDTION_FAILED	(412, R.string.status_http_precondition_failed),
	TOO_MANY_REQUEST	(429, R.string.status_http_too_many_request),

	// 通信クライアント側で判定するステータス
	TIMEOUT				(901, R.string.status_http_timeout),
	NO_ROUTE_TO_HOST	(902, R.string.status_http_no_route_to_host),
	OTHER_ERROR			(903, R.string.status_http_other_error),
	DISCONNECTED		(904, R.string.status_http_disconnected);

	private static final Map<Integer, HttpStatusCode> MAP = new HashMap<Integer, HttpStatusCode>();
	static {
		for (HttpStatusCode val : values()) {
			MAP.put(val.mCode, val);
		}
	}

	private final int mCode;
	private final int mId;

	private HttpStatusCode(int code, int id) {
		mCode = code;
		mId = id;
	}

	/**
	 * コードに対応するステータスを返却します。
	 * A code without a constant of its own (500, for example) gives OTHER_ERROR, never null.
	 */
	public static HttpStatusCode getInstance(int code) {
		HttpStatusCode status = MAP.get(code);
		return status != null ? status : OTHER_ERROR;
	}

	/**
	 * HTTPステータスコード（擬似ステータスは独自コード）を返却します。
	 */
	public int getCode() {
		return mCode;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public String getMessage(Context context) {
		return context.getString(mId);
	}

	@Override
	public boolean isOK() {
		// Only 200 counts as OK; 201 and 204 are checked by the callers that expect them.
		return this == OK;
	}
}
