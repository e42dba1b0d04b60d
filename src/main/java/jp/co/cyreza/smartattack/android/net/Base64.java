package jp.co.cyreza.smartattack.android.net;

import java.io.IOException;

/**
 * Base64の変換
 * <p>
 * Encodes without line breaks (the md5 part, report uploads and the meter image rely on that) and
 * decodes text that may contain line breaks. The work is handed on to java.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * バイト列をBase64文字列に変換します（改行なし）。
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Base64文字列をバイト列に変換します。改行などBase64の文字以外は読み飛ばします。
	 *
	 * @throws IOException Base64として不正な文字列の場合
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
