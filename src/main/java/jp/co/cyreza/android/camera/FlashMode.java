/*
 * Pairs each flash setting, off and on, with the Camera.Parameters flash-mode string returned by
 * getValue and a drawable resource id returned by getId.
 */
package jp.co.cyreza.android.camera;

import android.hardware.Camera;

import jp.co.cyreza.smartattack.android.R;

public enum FlashMode {
    OFF(Camera.Parameters.FLASH_MODE_OFF, R.drawable.camera_flash_off),
    ON(Camera.Parameters.FLASH_MODE_ON, R.drawable.camera_flash_on),
    ;

    private final String mValue;
    private final int mId;

    FlashMode(final String value, final int id) {
        mValue = value;
        mId = id;
    }

    public String getValue() {
        return mValue;
    }

    public int getId() {
        return mId;
    }
}
