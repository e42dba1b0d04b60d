/*
 * Wraps a voice recording kept as a file: the object holds only the file path, and bytes are saved
 * and read through SAUtils. Base64 text is decoded before saving, and getValue re-encodes the
 * file's bytes, giving Base64 or an empty string. Replacing the data writes a new file, setPath
 * removes the previous one, and isChanged weighs the replacement against how the value started.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.co.cyreza.smartattack.android.SAStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.net.Base64;

public class VoiceValue implements ItemValue {
	/** 空 */
	public static final byte[] EMPTY = new byte[0];

	private final Context mContext;
	/** 音声ファイルのパス */
	private String mPath;
	/** 作成時に空だったか */
	private final boolean mIsEmpty;
	/**
	 * Set by every setPath call, including those made through setBlob and clear, and never reset.
	 */
	private boolean mIsChanged = false;

	/**
	 * コンストラクタ。データを音声ファイルとして保存します。
	 * @param context
	 * @param data
	 * @throws IOException 保存できなかった場合
	 */
	public VoiceValue(Context context, byte[] data) throws IOException {
		mContext = context;
		// Empty data is passed to saveVoice too; a null result is reported as the no-space error.
		mPath = SAUtils.saveVoice(context, data);
		if (mPath == null) {
			throw new IOException(SAStatus.NO_SPACE_ERROR.getMessage(context));
		}
		mIsEmpty = (data == null || data.length == 0);
	}

	/**
	 * Base64データをバイナリデータに変換します。
	 * @param str
	 * @return
	 */
	public static byte[] decode(CharSequence str) {
		// Null, empty or undecodable input all give the shared empty array, the last after a
		// warning log.
		byte[] bytes = EMPTY;
		if (str != null && str.length() > 0) {
			try {
				bytes = Base64.decode(String.valueOf(str));
			} catch (IOException e) {
				Log.w("SA.BlobValue", "Base64 decode error: " + e);
			}
		}
		return bytes;
	}

	/**
	 * バイナリデータをBase64データに変換します。
	 * @param bytes
	 * @return
	 */
	public static String encode(byte[] bytes) {
		return (bytes != null && bytes.length != 0) ? Base64.encodeBytes(bytes) : "";
	}

	/**
	 * コンストラクタ。空の値で作成します。
	 * @param context
	 */
	public VoiceValue(Context context) throws IOException {
		this(context, EMPTY);
	}

	/**
	 * コンストラクタ。引数は、Base64データです。
	 * @param str
	 */
	public VoiceValue(Context context, String str) throws IOException {
		this(context, decode(str));
	}

	/**
	 * バイナリ形式のデータを返します。
	 * @return バイナリ形式データ
	 */
	public byte[] getBlob() {
		return SAUtils.loadVoice(mPath);
	}

	/**
	 * バイナリ形式のデータを設定します。
	 * @param blob バイナリ形式データ
	 */
	public void setBlob(byte[] blob) {
		// On a failed save the old path and file stay in place and the value is not marked
		// changed.
		String path = SAUtils.saveVoice(mContext, blob);
		if (path == null) {
			Log.w("SA.VoiceValue", "Voice save error: " + SAStatus.NO_SPACE_ERROR.getMessage(mContext));
			return;
		}
		setPath(path);
	}

	public String getPath() {
		return mPath;
	}

	/** パスを設定し、不要になった音声ファイルを削除します。 */
	public void setPath(String path) {
		// The old file is removed unless both paths are non-empty and name the same file, so
		// setting the current path again keeps the file.
		if ( path == null || path.length() == 0 || mPath == null || ! new File(path).equals(new File(mPath))) {
			SAUtils.removeVoice(mPath);
		}
		mPath = path;
		mIsChanged = true;
	}

	/**
	 * 値の状態をクリアします。
	 */
	public void clear() {
		// Clearing saves empty data as a new file and switches to it, which marks the value
		// changed.
		setBlob(EMPTY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getValue() {
		return encode(getBlob());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isChanged() {
		// A value created empty whose path is now null or empty counts as unchanged, for example
		// new VoiceValue(context) followed by setPath(""); any other setPath after construction
		// counts as a change.
		if ( mIsChanged ) {
			/* 空でいて、パスが空の場合 */
			if ( mIsEmpty && (mPath == null || mPath.length() == 0) ) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

}
