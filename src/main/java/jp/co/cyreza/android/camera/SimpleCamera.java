/*
 * Builds the camera screen: a centered CameraView, two black overlay strips whose size and
 * visibility follow the photo mode and orientation, and a hidden ZoomBar toggled by the menu key.
 * Touches and the focus, camera and center keys go through focus and take. These share the mStatus
 * flags, so at most one capture starts and no new focus begins while one is pending. Between
 * onResume and onPause, an accelerometer listener keeps mDegrees current. take copies that value
 * into mDegreesOnTake, and the JPEG callback hands the bytes and that angle to the listener.
 */
package jp.co.cyreza.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

import jp.co.cyreza.smartattack.android.CameraActivity;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;

public class SimpleCamera extends FrameLayout implements Camera.PictureCallback, SensorEventListener {

    /**
     * Picture taken listener.
     */
    public interface OnPictureTakenListener {
        /**
         * Called after a picture is taken.
         *
         * @param data Taken picture data in JPEG format.
         * @param degrees Camera degrees.
         */
        void onPictureTaken(final byte[] data, final int degrees);
    }

    /**
     * Receives the JPEG bytes with the angle copied at capture time.
     */
    private final OnPictureTakenListener mListener;

    private Activity mActivity;

    private LinearLayout mTopLayout;

    private LinearLayout mBottomLayout;

    private View mTopOverlay;

    private View mBottomOverlay;

    private SensorManager mManager;

    /**
     * Latest device angle: 0, 90, 180 or 270 from the accelerometer, with the photo rotation
     * setting added and the sum reduced modulo 360.
     */
    private int mDegrees;

    /**
     * Copy of mDegrees made in take, so sensor updates during capture don't change the angle
     * reported with the picture.
     */
    private int mDegreesOnTake;

    private final CameraView mCameraView;

    private final ZoomBar mZoomBar;

    private final Animation mSlideIn;

    private final Animation mSlideOut;

    private CameraActivity.TakePhotoMode mTakePhotoMode;

    private final CameraStatus mStatus = new CameraStatus();

    /**
     * Flags read and written only while synchronized on this instance. focus sets mFocused, and
     * only the focus-only callback clears it. take sets mTaken once a capture starts, and nothing
     * here clears it.
     */
    private static class CameraStatus {
        private boolean mFocused = false;
        private boolean mTaken = false;
    }

    /**
     * Nests the CameraView in a centered LinearLayout inside subLayout, then adds the two strips
     * after it so they draw over the preview. The ZoomBar is added last, above everything, and
     * stays hidden until togglePanel shows it.
     */
    public SimpleCamera(
            final Context context, final OnPictureTakenListener listener, final int longLength,
            final CameraActivity.TakePhotoMode takephotoMode) {
        super(context);
        mActivity = (Activity) context;
        mListener = listener;
        mTakePhotoMode = takephotoMode;

        final FrameLayout subLayout = new FrameLayout(mActivity);

        final LinearLayout cameraLayout = new LinearLayout(mActivity);
        mCameraView = new CameraView(mActivity, longLength, mTakePhotoMode);
        cameraLayout.addView(mCameraView);
        cameraLayout.setGravity(Gravity.CENTER);
        subLayout.addView(cameraLayout);

        mTopLayout = new LinearLayout(mActivity);
        mBottomLayout = new LinearLayout(mActivity);

        mTopOverlay = new View(mActivity);
        mTopOverlay.setBackgroundColor(Color.BLACK);
        mTopLayout.addView(mTopOverlay);

        mBottomOverlay = new View(mActivity);
        mBottomOverlay.setBackgroundColor(Color.BLACK);
        mBottomLayout.addView(mBottomOverlay);

        subLayout.addView(mTopLayout);
        subLayout.addView(mBottomLayout);

        // Must come after the strips are added to subLayout, because it edits the LayoutParams
        // that addView gave them.
        setupOverlayViewSize();

        addView(subLayout);
        mZoomBar = new ZoomBar(context);
        mZoomBar.setVisibility(GONE);
        addView(mZoomBar);
        mSlideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
        mSlideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
    }

    public SimpleCamera(final Context context, final OnPictureTakenListener listener, final int longLength) {
        // AUTO matches none of the mode branches in setupOverlayViewSize, so both strips end up
        // hidden.
        this(context, listener, longLength, CameraActivity.TakePhotoMode.AUTO);
    }

    @Override
    public void onPictureTaken(final byte[] data, final Camera camera) {
        // The Camera argument is not needed; the angle comes from the copy made in take.
        mListener.onPictureTaken(data, mDegreesOnTake);
    }

    public void onResume(final Context context) {
        // The null check keeps repeated onResume calls from registering twice, and onPause clears
        // the manager so the next onResume registers again. Only the first accelerometer is used,
        // and nothing is registered if the device lists none.
        if (mManager == null) {
            mManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> list = mManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (list.size() > 0) {
                mManager.registerListener(this, list.get(0), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void onPause() {
        if (mManager != null) {
            mManager.unregisterListener(this);
            mManager = null;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only the finger-up action starts focus followed by capture; every other action is left
        // unhandled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            focus(mFocusAndTake);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The focus key focuses only, menu toggles the zoom panel, the camera key takes without
        // focusing, and the center key focuses then takes. Key repeats are consumed but ignored,
        // so a held key acts once.
        switch (keyCode) {
        case KeyEvent.KEYCODE_FOCUS:
            if (event.getRepeatCount() == 0) {
                focus(mFocusOnly);
            }
            return true;
        case KeyEvent.KEYCODE_MENU:
            if (event.getRepeatCount() == 0) {
                togglePanel();
            }
            return true;
        case KeyEvent.KEYCODE_CAMERA:
            if (event.getRepeatCount() == 0) {
                take();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if (event.getRepeatCount() == 0) {
                focus(mFocusAndTake);
            }
            return true;
        default:
            break;
        }
        return false;
    }

    private void togglePanel() {

        // Hiding starts the slide-out and sets GONE at once. Showing needs an open camera and a
        // true result from init; otherwise nothing changes.
        if (mZoomBar.isShown()) {
            mZoomBar.startAnimation(mSlideOut);
            mZoomBar.setVisibility(GONE);
        } else {
            final Camera camera = mCameraView.getCamera();
            if (camera == null) {
                return;
            }

            mZoomBar.setCamera(camera);
            if (mZoomBar.init()) {
                mZoomBar.startAnimation(mSlideIn);
                mZoomBar.setVisibility(VISIBLE);
                mZoomBar.requestFocus();
            }
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Uses the axis with the larger magnitude: x dominant gives 0 or 180 by its sign, and y
        // dominant gives 90 or 270. Example: x = -9.5 and y = 1.0 give 180. With a rotation
        // setting of 90, the sum 270 stays 270 after % 360; a setting of 270 would give 450 % 360
        // = 90.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final int oldDegrees = mDegrees;

            int degrees = 0;
            if (Math.abs(event.values[0]) > Math.abs(event.values[1])) {
                degrees = (event.values[0] > 0) ? 0 : 180;
            } else {
                degrees = (event.values[1] > 0) ? 90 : 270;
            }

            degrees += Settings.getPhotoRotation(getContext());

            degrees %= 360;

            // The zoom bar is rotated only when the angle actually changes.
            if (degrees != oldDegrees) {
                mDegrees = degrees;
                mZoomBar.rotate(degrees);
            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {}

    /**
     * Takes the picture whether or not focusing succeeded. mFocused stays set, and take sets
     * mTaken, so no further focus runs.
     */
    private final Camera.AutoFocusCallback mFocusAndTake = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(final boolean success, final Camera camera) {
            take();
        }
    };

    /**
     * Clears mFocused so the next focus request can run, unless a capture has begun, in which case
     * the flag is left set.
     */
    private final Camera.AutoFocusCallback mFocusOnly = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(final boolean success, final Camera camera) {
            synchronized (mStatus) {
                if (mStatus.mTaken) {
                    return;
                }
                mStatus.mFocused = false;
            }
        }
    };

    /**
     * The flags are checked and set under one lock, so two quick requests start only one
     * autofocus; the autofocus call itself runs outside the lock. Returns quietly with no open
     * camera, while a focus is pending, or after a capture.
     */
    private void focus(final Camera.AutoFocusCallback callback) {
        if (mCameraView.getCamera() == null) {
            return;
        }
        synchronized (mStatus) {
            if (mStatus.mFocused || mStatus.mTaken) {
                return;
            }
            mStatus.mFocused = true;
        }
        mCameraView.autoFocus(callback);
    }

    /**
     * mTaken is checked and set under the lock, so this instance issues takePicture at most once.
     * The angle is copied before the call, so onPictureTaken reports the orientation at the moment
     * of the press.
     */
    private void take() {
        if (mCameraView.getCamera() == null) {
            return;
        }
        synchronized (mStatus) {
            if (mStatus.mTaken) {
                return;
            }
            mStatus.mTaken = true;
        }
        mDegreesOnTake = mDegrees;
        mCameraView.takePicture(this);
    }

    public boolean zoomPanelShown() {
        return mZoomBar.isShown();
    }

    /**
     * Rotates the camera preview first, then recomputes the strips for the display's new size.
     */
    public void setCameraDisplayOrientation(final int initOrientation) {
        mCameraView.setCameraDisplayOrientation(initOrientation);
        setupOverlayViewSize();
    }

    /**
     * Finds the 4:3 box as CameraView does, then the strip span overlayWidth (3/4 of the box's
     * long side) and the margin left on each side of it along the display's long edge. Portrait
     * 1080x1920 gives a 1080x1440 box, overlayWidth 810, physicalHeight 1920 and margin (1920 -
     * 810) / 2 = 555. Landscape 1920x1080 gives the same three numbers.
     */
    private void setupOverlayViewSize() {
        boolean isWidthLongSide = false;
        final int width;
        final int height;
        final int overlayWidth;
        final int physicalHeight;

        final Display dis = mActivity.getWindowManager().getDefaultDisplay();
        Point physicalSize = new Point();
        dis.getSize(physicalSize);

        if (physicalSize.x > physicalSize.y) {
            isWidthLongSide = false;
            width = physicalSize.y / 3 * 4;
            height = physicalSize.y;
        } else {
            isWidthLongSide = true;
            height = physicalSize.x / 3 * 4;
            width = physicalSize.x;
        }

        if (isWidthLongSide) {
            overlayWidth = width * 3 / 4;
            physicalHeight = physicalSize.y;
        } else {
            overlayWidth = height * 3 / 4;
            physicalHeight = physicalSize.x;
        }

        final int overlayMargin = (physicalHeight - overlayWidth) / 2;
        mTopLayout.setTranslationX(0);
        mTopLayout.setTranslationY(0);

        int orientation = getResources().getConfiguration().orientation;

        // Vertical mode makes the strips margin wide: the top one sits at the left edge and the
        // bottom one is moved right by overlayWidth + margin (1365 in the example). The strips
        // show only outside portrait.
        if (mTakePhotoMode == CameraActivity.TakePhotoMode.VERTICAL) {
            mTopLayout.setGravity(Gravity.LEFT);
            mBottomLayout.setGravity(Gravity.RIGHT);
            mBottomLayout.setTranslationX(overlayWidth + overlayMargin);
            mBottomLayout.setTranslationY(0);

            ViewGroup.LayoutParams topParams = mTopLayout.getLayoutParams();
            topParams.width = overlayMargin;
            mTopLayout.setLayoutParams(topParams);

            ViewGroup.LayoutParams bottomParams = mBottomLayout.getLayoutParams();
            bottomParams.width = overlayMargin;
            mBottomLayout.setLayoutParams(bottomParams);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 非表示
                mTopOverlay.setVisibility(View.GONE);
                mBottomOverlay.setVisibility(View.GONE);
            } else {
                // オーバーレイ表示
                mTopOverlay.setVisibility(View.VISIBLE);
                mBottomOverlay.setVisibility(View.VISIBLE);
            }
        } else if (mTakePhotoMode == CameraActivity.TakePhotoMode.HORIZONTAL) {
            mTopLayout.setGravity(Gravity.TOP);
            mBottomLayout.setGravity(Gravity.BOTTOM);
            mBottomLayout.setTranslationX(0);
            mBottomLayout.setTranslationY(overlayWidth + overlayMargin);

            ViewGroup.LayoutParams topParams = mTopLayout.getLayoutParams();
            topParams.height = overlayMargin;
            mTopLayout.setLayoutParams(topParams);

            ViewGroup.LayoutParams bottomParams = mBottomLayout.getLayoutParams();
            bottomParams.height = overlayMargin;
            mBottomLayout.setLayoutParams(bottomParams);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // オーバーレイ表示
                mTopOverlay.setVisibility(View.VISIBLE);
                mBottomOverlay.setVisibility(View.VISIBLE);
            } else {
                // 非表示
                mTopOverlay.setVisibility(View.GONE);
                mBottomOverlay.setVisibility(View.GONE);
            }
        } else if (mTakePhotoMode == CameraActivity.TakePhotoMode.SQUARE) {
            // 画面の短辺を基準に
            int centerSize = isWidthLongSide ? width : height;
            // Square mode frames a square of the display's short side. Portrait 1080x1920 gives
            // centerSize 1080 and sideMargin (1920 - 1080) / 2 = 420, so the strips are 1080 by
            // 420 and the bottom one moves down 1500. Landscape swaps the axes, and both strips
            // show in either orientation.
            int sideMargin = ((isWidthLongSide ? physicalSize.y : physicalSize.x) - centerSize) / 2;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                mTopLayout.setGravity(Gravity.TOP);
                mBottomLayout.setGravity(Gravity.BOTTOM);
                mBottomLayout.setTranslationX(0);
                mBottomLayout.setTranslationY(centerSize + sideMargin);

                ViewGroup.LayoutParams topParams = mTopLayout.getLayoutParams();
                topParams.width = physicalSize.x;
                topParams.height = sideMargin;
                mTopLayout.setLayoutParams(topParams);

                ViewGroup.LayoutParams bottomParams = mBottomLayout.getLayoutParams();
                bottomParams.width = physicalSize.x;
                bottomParams.height = sideMargin;
                mBottomLayout.setLayoutParams(bottomParams);
            } else {
                mTopLayout.setGravity(Gravity.LEFT);
                mBottomLayout.setGravity(Gravity.RIGHT);
                mBottomLayout.setTranslationX(centerSize + sideMargin);
                mBottomLayout.setTranslationY(0);

                ViewGroup.LayoutParams topParams = mTopLayout.getLayoutParams();
                topParams.width = sideMargin;
                topParams.height = physicalSize.y;
                mTopLayout.setLayoutParams(topParams);

                ViewGroup.LayoutParams bottomParams = mBottomLayout.getLayoutParams();
                bottomParams.width = sideMargin;
                bottomParams.height = physicalSize.y;
                mBottomLayout.setLayoutParams(bottomParams);
            }

            // オーバーレイ表示
            mTopOverlay.setVisibility(View.VISIBLE);
            mBottomOverlay.setVisibility(View.VISIBLE);
        } else {
            // Any other mode, including AUTO, shows no strips.
            mTopOverlay.setVisibility(View.GONE);
            mBottomOverlay.setVisibility(View.GONE);
        }
    }
}
