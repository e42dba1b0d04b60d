/*
 * Shows the preview of camera 0 on a surface sized to a 4:3 box that fits the display's short
 * side. When the surface is created, it opens the camera, sets the display orientation, picks 4:3
 * picture and preview sizes against a target long side, applies the saved flash setting and
 * attaches the holder. When the surface is destroyed, it releases the camera and clears the field.
 * SimpleCamera reaches the open camera through getCamera, autoFocus and takePicture, and the last
 * two do nothing while no camera is held.
 */
package jp.co.cyreza.android.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyreza.smartattack.android.CameraActivity;
import jp.co.cyreza.smartattack.android.Settings;

/**
 * 端末に合わせたアプリ向けカメラ画面
 */
class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder mHolder;

    /**
     * Set in surfaceCreated and reset to null in surfaceDestroyed. Null means no camera is open,
     * and autoFocus, takePicture and the surface callbacks check for it.
     */
    private Camera mCamera;

    /**
     * Cast to Activity to read the display, so the view must be built with an Activity context.
     */
    private final Context mContext;

    /** カメラ画像の最大の長辺サイズ */
    private final int mLongSideLength;

    private final CameraActivity.TakePhotoMode mTakePhotoMode;

    CameraView(final Context context, final int longSideLength, final CameraActivity.TakePhotoMode takePhotoMode) {
        super(context);
        mLongSideLength = longSideLength;
        this.mHolder = getHolder();
        this.mContext = context;
        this.mTakePhotoMode = takePhotoMode;
        // Sizes the view to the 4:3 box through fresh layout params before any camera exists.
        // Later orientation changes rescale the view instead of laying it out again.
        setupCameraPreviewSize(true);
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            mCamera = Camera.open(0);

            // setDisplayOrientation
            setCameraDisplayOrientation(-1);

            // All changes go into one Parameters copy and are applied by a single setParameters
            // call at the end.
            final Camera.Parameters params = mCamera.getParameters();
            setPictureSize(params);
            setPreviewSize(params);
            setFlashMode(params);
            mCamera.setParameters(params);

            mCamera.setPreviewDisplay(mHolder);
        } catch (final IOException e) {
            // A failed setPreviewDisplay aborts surface creation. Any other exception is only
            // printed, leaving whatever state was reached.
            throw new RuntimeException(e);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void setPictureSize(final Camera.Parameters params) {
        final Size size = selectPictureSize(getSupportedSizes(params));
        if (size != null) {
            params.setPictureSize(size.width, size.height);
        }
    }

    private void setPreviewSize(final Camera.Parameters params) {
        // Preview sizes go through the same selection as picture sizes, so both follow the same
        // 4:3 rule and target.
        final Size size = selectPictureSize(getSupportedPreviewSizes(params));
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
    }

    private void setFlashMode(final Camera.Parameters params) {
        final boolean on = Settings.getCameraFlash(getContext());
        final String mode = on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        final List<String> supportedModes = params.getSupportedFlashModes();
        // getSupportedFlashModes returns null when the camera has no flash. In that case, or when
        // the wanted mode is not listed, the camera keeps its current flash mode.
        if (supportedModes != null && supportedModes.contains(mode)) {
            params.setFlashMode(mode);
        }
    }

    private List<Size> getSupportedSizes(final Camera.Parameters params) {
        return getSupportedSizes(params.getSupportedPictureSizes());
    }

    /**
     * Expects the ascending 4:3 list from getSupportedSizes and tries rules in order: exact width,
     * width equal to the target times 2, 4, 8 or 16, within 2% of the target, within 2% of those
     * multiples, and otherwise the largest. Example with target 640 and widths 320, 1280, 2560:
     * there is no exact match, so 640 << 1 = 1280 matches and is returned. Returns null only for a
     * null or empty list.
     */
    private Size selectPictureSize(final List<Size> supportedSizes) {
        if (supportedSizes == null || supportedSizes.isEmpty()) {
            return null;
        }

        // 一致
        for (final Size size : supportedSizes) {
            if (size.width == mLongSideLength) {
                return size;
            }
        }

        // 2のべき乗一致
        for (final Size size : supportedSizes) {
            // Sizes are the outer loop and the list is ascending, so the smallest width matching
            // any multiple wins, not the smallest multiple.
            for (int i = 1; i < 5; i++) {
                if (size.width == mLongSideLength << i) {
                    return size;
                }
            }
        }

        // 2%以内
        final int upper2P = mLongSideLength * 102 / 100;
        // Integer bounds; for a target of 640 they are 652 and 627.
        final int lower2P = mLongSideLength * 98 / 100;
        for (final Size size : supportedSizes) {
            if (size.width <= upper2P && size.width >= lower2P) {
                return size;
            }
        }

        // 2のべき乗2%以内一致
        for (final Size size : supportedSizes) {
            // サイズ違いが許容量以内
            for (int i = 1; i < 5; i++) {
                // For a target of 640 and i = 1, the band is 1254 to 1305.
                final int upper2PPow2 = (mLongSideLength << i) * 102 / 100;
                final int lower2PPow2 = (mLongSideLength << i) * 98 / 100;
                if (size.width <= upper2PPow2 && size.width >= lower2PPow2) {
                    return size;
                }
            }
        }

        // 最後の手段
        final Size lastSize = supportedSizes.get(supportedSizes.size() - 1);
        // 最大サイズの幅が3264の場合は一つ下のサイズを使う
        if (lastSize.width == 3264 && supportedSizes.size() > 1) {
            // The list is ascending, so this is the next smaller 4:3 size.
            return supportedSizes.get(supportedSizes.size() - 2);
        }
        return lastSize;
    }

    private List<Size> getSupportedPreviewSizes(final Camera.Parameters params) {
        return getSupportedSizes(params.getSupportedPreviewSizes());
    }

    /**
     * Keeps sizes whose height equals width * 3 / 4 in integer math and copies them into Size. For
     * example, 640x480 stays and 1280x720 is dropped (960 != 720). A null or empty input gives an
     * empty list, which selectPictureSize turns into null.
     */
    private List<Size> getSupportedSizes(final List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return Collections.emptyList();
        }

        // 4:3のみにする
        final List<Size> result = new LinkedList<Size>();
        for (final Camera.Size size : sizes) {
            if (size.width * 3 / 4 == size.height) {
                result.add(new Size(size.width, size.height));
            }
        }

        // サイズの小さい順に
        Collections.sort(result, new Comparator<Size>() {
            @Override
            public int compare(final Size lhs, final Size rhs) {
                // Width difference gives ascending order; pixel widths are small enough that the
                // subtraction cannot overflow.
                return lhs.width - rhs.width;
            }
        });
        return result;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int i, final int i2, final int i3) {
        // Restarts the preview after the surface changes; ignored before the camera is open.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        if (mCamera != null) {
            // Clears the preview callback and stops the preview before release. Nulling the field
            // makes autoFocus and takePicture do nothing until the next surfaceCreated.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 自動フォーカス
     */
    void autoFocus(final Camera.AutoFocusCallback callback) {
        if (mCamera != null) {
            mCamera.autoFocus(callback);
        }
    }

    /**
     * 写真撮影
     */
    void takePicture(final Camera.PictureCallback pictureCallback) {
        if (mCamera != null) {
            mCamera.takePicture(null, null, pictureCallback);
        }
    }

    Camera getCamera() {
        return mCamera;
    }

    /**
     * Maps the display rotation to degrees and subtracts it from camera 0's sensor orientation.
     * For example, sensor 90 with ROTATION_0 gives (90 - 0 + 360) % 360 = 90, and with ROTATION_90
     * gives 0. With an open camera, the preview is stopped, rotated, rescaled and restarted;
     * without one, the result is computed but not applied.
     */
    public void setCameraDisplayOrientation(final int initOrientation) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);

        final Activity activity = (Activity) mContext;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        int result = (info.orientation - degrees + 360) % 360;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setDisplayOrientation(result);
            setupCameraPreviewSize(false);
            mCamera.startPreview();
        }
    }

    /**
     * Computes the 4:3 box from the display's short side, dividing before multiplying: 1920x1080
     * landscape gives 1440x1080, and 1080x1920 portrait gives 1080x1440. With resetLayout it sets
     * layout params; otherwise it scales the view to that box. Scaling needs a laid-out view,
     * since the current size is the divisor.
     */
    private void setupCameraPreviewSize(final boolean resetLayout) {
        final int width;
        final int height;
        {
            final Activity activity = (Activity) mContext;
            final Display dis = activity.getWindowManager().getDefaultDisplay();
            Point physicalSize = new Point();
            dis.getSize(physicalSize);

            if (physicalSize.x > physicalSize.y) {
                width = physicalSize.y / 3 * 4;
                height = physicalSize.y;
            } else {
                height = physicalSize.x / 3 * 4;
                width = physicalSize.x;
            }

            if (resetLayout) {
                setLayoutParams(new ViewGroup.LayoutParams(
                        width, height));
            } else {
                final int nowWidth = getWidth();
                final int nowHeight = getHeight();
                final Float scaleX = width / (nowWidth * 1.0f);
                final Float scaleY = height / (nowHeight * 1.0f);
                setScaleX(scaleX);
                setScaleY(scaleY);
            }
        }
    }

    /**
     * Immutable width and height pair copied out of Camera.Size by getSupportedSizes.
     */
    private static class Size {
        private final int width;
        private final int height;
        private Size(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
    }
}
