/*
 * Runs a camera screen that takes one photo and returns it to the caller. The camera is built only
 * once the CAMERA permission is held, either in onCreate or after the permission result, and touch
 * and key events are passed to it. When a picture arrives, the JPEG may be cropped depending on
 * the photo mode and the current screen orientation. It is then resized to the requested size and
 * saved. The result intent carries the saved path, the orientation and, if the sensor reading is
 * valid, a corrected compass direction.
 */
package jp.co.cyreza.smartattack.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;

import jp.co.cyreza.android.camera.AutoFitTextureView;
import jp.co.cyreza.android.camera.Camera2StateMachine;
import jp.co.cyreza.android.camera.SimpleCamera;
import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.DirectionDetector;
import jp.co.cyreza.android.util.Utils;

/**
 * カメラ用Activity
 *
 */
public class CameraActivity extends Activity implements
		SimpleCamera.OnPictureTakenListener {

	/**
	 * Intent extra keys read by this activity. Width and height default to 320 and 240 when
	 * absent.
	 */
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_PHOTO_MODE = "photo_mode";

    private final static String CLIENT_LOG_SCREEN_NAME = "カメラ";
    /**
     * Chooses the crop done in onPictureTaken. AUTO, and a null mode when the extra is missing,
     * leave the photo uncropped.
     */
    public enum TakePhotoMode {
    	AUTO,
    	HORIZONTAL,
    	VERTICAL,
    	SQUARE,
    };

	/**
	 * Stays null until the CAMERA permission is granted, so every lifecycle and input method
	 * checks it before use.
	 */
	private SimpleCamera mCamera;
    private Camera2StateMachine mCamera2;
    private AutoFitTextureView mTextureView;

	private GestureDetector mGestureDetector;
	/**
	 * Requested output size, passed to SAUtils.resize; mWidth is also passed to the camera.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Supplies the compass degree and Y-axis reading used by adjustDegree. It is started and
	 * stopped together with the camera.
	 */
	private DirectionDetector mDirectionDetector;
	private TakePhotoMode mTakePhotoMode;

	private static final int REQUEST_CHECK_SETTINGS = 1;


	/**
	 * The detector and mode are set up before the permission check, so they exist even when the
	 * camera does not.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mTakePhotoMode =(TakePhotoMode)getIntent().getSerializableExtra(KEY_PHOTO_MODE);
		mGestureDetector = new GestureDetector(this, new MyGestureDetector());
		mDirectionDetector = new DirectionDetector(this);

        {
			// Without the permission, this returns with no content view and a null mCamera.
			// onRequestPermissionsResult builds the camera later.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
						REQUEST_CODE_CAMERA_PERMISSION);
				return;
			}

            // カメラを起動してください！
			mWidth = getIntent().getIntExtra(KEY_WIDTH, 320);
			mHeight = getIntent().getIntExtra(KEY_HEIGHT, 240);
			// The activity is both the context and the OnPictureTakenListener, so the camera calls
			// onPictureTaken when a shot is done.
			mCamera = new SimpleCamera(this, this, mWidth, mTakePhotoMode);
			setContentView(mCamera);
        }
	}

	/**
	 * Does nothing on the first resume if the permission was still pending, because mCamera is
	 * null then.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (null != mCamera) {
			mCamera.onResume(this);
			mDirectionDetector.startSensor();
		}
	}

	/**
	 * Releases the camera and sensor before the superclass pause, in the reverse order of
	 * onResume.
	 */
	@Override
	protected void onPause() {
		if (null != mCamera) {
			mCamera.onPause();
			mDirectionDetector.stopSensor();
		}
		super.onPause();
	}

	/**
	 * The gesture detector sees the event first. Only an event it consumes, such as the end of a
	 * fling, is kept from the camera.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 長押し・フリック等
		if (null != mGestureDetector
				&& mGestureDetector.onTouchEvent(event)) {
			return true;
		}

		// シングルタップ等
		if (null != mCamera) {
			return (mCamera.onTouchEvent(event) || super.onTouchEvent(event));
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * The camera gets first refusal on keys. This includes the synthesized MENU key sent by
	 * MyGestureDetector.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (null != mCamera) {
			return (mCamera.onKeyDown(keyCode, event) || super
					.onKeyDown(keyCode, event));
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Cropping happens on the raw bytes before the resize, so resize works on the cropped image.
	 */
	@Override
	public void onPictureTaken(byte[] photoData, int orientation) {
		Intent intent = new Intent();

		{
			//写真をトリミングするか判断
			Configuration mConf = getResources().getConfiguration();
			// VERTICAL crops only in landscape and HORIZONTAL only in portrait, while SQUARE
			// always crops. Both non-square cases use the same 3:4 centre crop.
			int currentOrientation = mConf.orientation;
			if(mTakePhotoMode == TakePhotoMode.VERTICAL) {
				if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					photoData = trimmingPhotoData(photoData);
				}
			} else if(mTakePhotoMode == TakePhotoMode.HORIZONTAL) {
				if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					photoData = trimmingPhotoData(photoData);
				}
			}else if(mTakePhotoMode == TakePhotoMode.SQUARE ) {
				photoData = trimmingPhotoDataSquare(photoData);
			}
		}

		// If saving returns null, the "picture" extra is left out and the caller gets only the
		// orientation and maybe the direction.
		String picturePath = SAUtils.savePicture(this, SAUtils.resize(photoData, orientation, mWidth, mHeight));
		intent.putExtra("orientation", orientation);
		if (picturePath != null) {
			intent.putExtra("picture", picturePath);
		}
		// The direction is added only when the sensor has a valid reading. The caller must treat
		// "direction" as optional.
		if (mDirectionDetector.isValidSensorDegree()) {
			intent.putExtra(
					"direction",
					adjustDegree(orientation, (int) mDirectionDetector
							.getSensorDegree(), (int) mDirectionDetector
							.getSensorY()));
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Rotates the preview to match the new screen orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 画面の向きに合わせてプレビューの向きを設定し直す
		mCamera.setCameraDisplayOrientation(newConfig.orientation);
	}

	/**
	 * センサー値を補正して、再度オリエンテーションに合わせ込む
	 */
	private int adjustDegree(int orientation, int absDegree, int sensorY) {
		// On tablets, 90 is taken off orientation first. A tablet reporting 0 becomes -90 and
		// falls through to default, leaving the degree unchanged.
		if (Utils.isTabletDevice(this)) {
			orientation -= 90; // SDKが正しくないので補正
		}

		// Example: orientation 90 and degree 30 give -60, then 300. Orientation 0, degree 30 and
		// sensorY 120 give 210.
		switch (orientation) {
		case 90:
			absDegree -= 90;
			break;
		case 270:
			absDegree += 90;
			break;
		case 0:
		case 180:
			absDegree -= orientation;
			if (Math.abs(sensorY) > 90) {
				absDegree += 180;
			}
			break;
		default:
			break;
		}

		// Adding 360 before the modulo keeps the result in 0..359 as long as the adjusted value is
		// not below -360.
		absDegree += 360;

		return absDegree % 360;
	}

	/**
	 * Reads only vertical flings and toggles the zoom panel by dispatching a MENU key-down, the
	 * same path a hardware MENU key takes.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Minimum vertical travel in pixels between the down and up events. It is the distance
		 * moved, not the fling velocity.
		 */
		private static final int FLING_THRESHOLD = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Y軸のみ判定する
			float sdy = e2.getY() - e1.getY();
			// Returns true even without a camera, so the fling is still reported as consumed.
			if (null == mCamera) {
				return true;
			}

			// 下方向のフリック
			if (sdy > FLING_THRESHOLD) {
				if (!mCamera.zoomPanelShown()) {
					// ズーム操作パネルが非表示の場合のみ表示する
					CameraActivity.this.dispatchKeyEvent(new KeyEvent(
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
				}
			} else
			// 上方向のフリック
			if (sdy < -FLING_THRESHOLD) {
				if (mCamera.zoomPanelShown()) {
					// ズーム操作パネルが表示されている場合のみ閉じる
					CameraActivity.this.dispatchKeyEvent(new KeyEvent(
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
				}
			}

			return true;
		}
	}

	/******************************************************************************
	 * パーミッション関係
	 ******************************************************************************/
	private int REQUEST_CODE_CAMERA_PERMISSION = 1;
	/**
	 * The CAMERA request code is 1. It is compared here to tell this request apart from others
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
			// Repeats onCreate's camera setup. mCamera.onResume is called directly because the
			// activity's onResume already ran while mCamera was null. The direction sensor is not
			// started on this path.
			if (grantResults.length == 1 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // カメラを起動してください！
				mWidth = getIntent().getIntExtra(KEY_WIDTH, 320);
				mHeight = getIntent().getIntExtra(KEY_HEIGHT, 240);
				mCamera = new SimpleCamera(this, this, mWidth, mTakePhotoMode);
                setContentView(mCamera);
                mCamera.onResume(this);
			} else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				// 今後は許可しないが選択された場合
				String title = "パーミッション取得エラー";
				String message = "今後は許可しないが選択されました。アプリ設定＞権限をチェックしてください（権限をON/OFFすることで状態はリセットされます）";
				new AlertDialog.Builder(this)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
							}
						})
						.create()
						.show();
			} else {
				// 再試行を促す
				String title = "パーミッション取得エラー";
				String message = "再試行する場合は、許可するボタンを押してください";
				new AlertDialog.Builder(this)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// OK re-issues the same request, so the result comes back into
								// this method.
								ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.CAMERA},
										REQUEST_CODE_CAMERA_PERMISSION);
							}
						})
						.create()
						.show();
			}
		} else {
			// 想定外のリクエストコードの場合は、親クラスの処理を実行
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	/**
	 * 写真のトリミング処理
	 * @param photoData
	 */
	private byte[] trimmingPhotoData(byte[] photoData) {
		// The first decode only fills outWidth and outHeight, so the full bitmap is not allocated
		// just to get the dimensions.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);

		// Centred crop of full height at a 3:4 width. For 1600x1200, nWidth is 900, nHeight 1200
		// and startX 350. startX goes negative if the image is narrower than 3/4 of its height.
		int nWidth = options.outHeight * 3 / 4;
		int nHeight = options.outHeight;
		int startX = (options.outWidth - nWidth) / 2;
		int startY = 0;
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "写真トリミング：引数1", "nWidth=" + nWidth + ", nHeight=" + nHeight +
				", startX=" + startX + ", startY=" + startY);

		// For 1600x1200, both ratios are 1200/900 and 1600/1200, about 1.333. The 900x1200 crop is
		// scaled to about 1200x1600.
		float rsz_ratio_w = (float)options.outHeight / (nWidth * 1.0f);
		float rsz_ratio_h = (float)options.outWidth / (options.outHeight * 1.0f);
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "写真トリミング：引数2", "rsz_ratio_w=" + rsz_ratio_w + ", rsz_ratio_h=" + rsz_ratio_h);

		// The same options object is reused for the real decode, so inJustDecodeBounds must be
		// turned off here. Sample size 1 decodes at full resolution.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;

		// The full decode is cropped straight away to the nWidth x nHeight region starting at
		// startX.
		Bitmap bmpSource = Bitmap.createBitmap(BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options),
					startX, startY, nWidth, nHeight,null, true);

		Matrix mtx = new Matrix();
		mtx.postScale(rsz_ratio_w, rsz_ratio_h);

		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "写真トリミング：出力1",
				"sourceBitmap.getWidth()=" +bmpSource.getWidth() + ", sourceBitmap.getHeight()="+bmpSource.getHeight());

		// Applies the scale matrix with filtering and replaces bmpSource with the scaled bitmap.
		bmpSource = Bitmap.createBitmap(bmpSource, 0, 0, bmpSource.getWidth(), bmpSource.getHeight(), mtx, true);
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "写真トリミング：出力2",
				"sourceBitmap.getWidth()=" +bmpSource.getWidth() + ", sourceBitmap.getHeight()="+bmpSource.getHeight());

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// Re-encodes as JPEG at quality 100 so the result can go back through the same byte-based
		// path as an uncropped photo.
		bmpSource.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		bmpSource.recycle();

		return outStream.toByteArray();
	}

	/**
	 * 写真のトリミング処理（正方形バージョン）
	 * @param photoData
	 */
	private byte[] trimmingPhotoDataSquare(byte[] photoData) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);

		// Centred square with side equal to the height. For 1600x1200, that is a 1200x1200 crop at
		// startX 200. It needs the width to be at least the height.
		int nWidth = options.outHeight;
		int nHeight = options.outHeight;
		int startX = (options.outWidth - nWidth) / 2;
		int startY = 0;
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "写真トリミング：引数1", "nWidth=" + nWidth + ", nHeight=" + nHeight +
				", startX=" + startX + ", startY=" + startY);

		// nWidth equals nHeight, so both ratios are 1. The scale step keeps the crop size and only
		// the crop changes the image.
		float rsz_ratio_w = (float)nHeight / (nWidth * 1.0f);
		float rsz_ratio_h = (float)nWidth / (nHeight * 1.0f);
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "写真トリミング：引数2", "rsz_ratio_w=" + rsz_ratio_w + ", rsz_ratio_h=" + rsz_ratio_h);

		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;

		// Full-resolution decode follows the bounds-only pass, as in trimmingPhotoData.
		Bitmap bmpSource = Bitmap.createBitmap(BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options),
				startX, startY, nWidth, nHeight,null, true);

		Matrix mtx = new Matrix();
		mtx.postScale(rsz_ratio_w, rsz_ratio_h);

		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "写真トリミング：出力1",
				"sourceBitmap.getWidth()=" +bmpSource.getWidth() + ", sourceBitmap.getHeight()="+bmpSource.getHeight());

		bmpSource = Bitmap.createBitmap(bmpSource, 0, 0, bmpSource.getWidth(), bmpSource.getHeight(), mtx, true);
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "写真トリミング：出力2",
				"sourceBitmap.getWidth()=" +bmpSource.getWidth() + ", sourceBitmap.getHeight()="+bmpSource.getHeight());

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		bmpSource.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		bmpSource.recycle();

		return outStream.toByteArray();
	}

}
