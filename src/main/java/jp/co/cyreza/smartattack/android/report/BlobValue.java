/*
 * Keeps binary item data, such as a picture, in a file rather than in memory and tracks only its
 * path. The constructors write the initial bytes through SAUtils.savePicture and throw IOException
 * when no path comes back. Later writes create a new file and, through setPath, delete the old
 * one. getValue re-reads the file and returns it as Base64, and empty data gives an empty string.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.co.cyreza.smartattack.android.SAStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.net.Base64;

public class BlobValue implements ItemValue {

    /**
     * Shared zero-length array, used for empty data and as the decode fallback.
     */
    public static final byte[] EMPTY = new byte[0];

    private final Context mContext;
    private String mPath;
    private boolean mIsChanged;

    // 初期化時のデータが空だったかどうか
    private final boolean mIsEmpty;

    // blobはファイルに保存して保持する
    public BlobValue(final Context context) throws IOException {
        this(context, EMPTY);
    }

    /**
     * Base64 that fails to decode becomes empty data instead of throwing; see decode.
     */
    public BlobValue(final Context context, final String base64) throws IOException {
        this(context, decode(base64));
    }

    public BlobValue(final Context context, final byte[] blob) throws IOException {
        super();
        mIsChanged = false;
        mContext = context;

        mPath = SAUtils.savePicture(context, blob);

        if (mPath == null) {
            throw new IOException(SAStatus.NO_SPACE_ERROR.getMessage(context));
        }

        // Recorded so that isChanged can ignore an item that started empty and was later set to an
        // empty path.
        mIsEmpty = (blob == null || blob.length == 0);
    }

    public byte[] getBlob() {
        return SAUtils.loadPicture(mPath);
    }
    /**
     * On success, the new file replaces the old one through setPath, which also marks the value as
     * changed.
     */
    public void setBlob(final byte[] blob) {
        final String path = SAUtils.savePicture(mContext, blob);
        if (path == null) {
            // 保存に失敗した場合は古いファイルとパスを保持する
            Log.w("SA.BlobValue", "savePicture failed: " + SAStatus.NO_SPACE_ERROR.getMessage(mContext));
            return;
        }
        this.setPath(path);
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(final String path) {
        // A null or empty new path, or one naming a different file, deletes the current file;
        // assigning the same file again keeps it.
        if (path == null || path.length() == 0 || !new File(path).equals(new File(mPath))) {
            // 新しいパスが空または異なる場合は古いファイルを削除する
            SAUtils.removePicture(mPath);
        }

        mPath = path;
        mIsChanged = true;
    }

    @Override
    public boolean isChanged() {
        if (mIsChanged) {
            if (mIsEmpty && (mPath == null || mPath.length() == 0)) {
                // 初期化時に空のデータで、空のまま変更された場合
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getValue() {
        return encode(getBlob());
    }

    /**
     * Goes through setBlob, so if saving succeeds the old file is replaced and the value counts as
     * changed.
     */
    public void clear() {
        setBlob(EMPTY);
    }

    public static String encode(final byte[] blob) {
        if (blob == null || blob.length == 0) {
            return "";
        } else {
            return Base64.encodeBytes(blob);
        }
    }

    public static byte[] decode(final CharSequence base64) {
        if (base64 != null && base64.length() > 0) {
            try {
                return Base64.decode(String.valueOf(base64));
            } catch (IOException e) {
                // デコードに失敗した場合は警告ログを出して空のデータを返す
                Log.w("SA.BlobValue", "Base64 decode error: " + e);
            }
        }
        return EMPTY;
    }

}
