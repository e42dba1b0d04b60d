/*
 * Builds a horizontal camera control bar with a zoom group (zoom-out icon, seek bar, zoom-in icon)
 * and a flash toggle icon, then wires both to a Camera. setCamera must come before init, which
 * runs initZoom and then initFlash; each hides its own view when the camera lacks the feature.
 * Zoom changes travel from the seek bar through the nested Reflect helper into Camera.Parameters,
 * and Reflect returns defaults where the zoom API is absent. The flash icon cycles through the
 * supported modes, applies each to the camera and saves whether ON is chosen.
 */
package jp.co.cyreza.android.camera;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;

/**
 * カメラズーム・フラッシュバー。
 */
class ZoomBar extends LinearLayout {
	
	/** カメラ */
	private Camera mCamera;
	
	// 画像系
	private final LinearLayout mZoom;
	private final ImageView mZoomOut;
	private final SeekBar mSeek;
	private final ImageView mZoomIn;
	private final ImageView mFlash;
	
	// 状態系
	private FlashMode[] mSupported;
	/**
	 * Last orientation passed to rotate, so repeated calls with the same value do no work.
	 */
	private int mDegrees = 0;
	/**
	 * Position in mSupported of the flash mode now applied.
	 */
	private int mIndex = 0;
	/**
	 * Becomes true once initZoom attaches its listener, so later init calls keep the bar's range,
	 * progress and listener.
	 */
	private boolean mHasListener = false;
	
	ZoomBar(final Context context) {
		super(context);
		
		setBackgroundColor(Color.argb(100, 100, 100, 100));
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setPadding(10, 30, 10, 30);
		this.setGravity(Gravity.CENTER);
		this.setClickable(true);
		
		mZoom = new LinearLayout(context);
		{
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 2;
			mZoom.setLayoutParams(params);
			mZoom.setGravity(Gravity.CENTER);
		}
		
		mZoomOut = new ImageView(context);
		mZoomOut.setImageResource(R.drawable.camera_zoom_out);
		mZoomOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Steps down only above 0; each change fires onProgressChanged, which writes the
				// zoom to the camera.
				if (mSeek.getProgress() > 0) mSeek.setProgress(mSeek.getProgress() - 1);
			}
		});
		mZoom.addView(mZoomOut);
		
		mSeek = new SeekBar(context);
		{
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 2;
			params.setMargins(10, 5, 10, 0);
			mSeek.setLayoutParams(params);
		}
		mZoom.addView(mSeek);
		
		mZoomIn = new ImageView(context);
		mZoomIn.setImageResource(R.drawable.camera_zoom_in);
		mZoomIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The SeekBar clamps to the max set in initZoom, so at max 30 a click leaves
				// progress at 30.
				mSeek.incrementProgressBy(1);
			}
		});
		mZoom.addView(mZoomIn);
		
		this.addView(mZoom);
		
		mFlash = new ImageView(context);
		{
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(30, 0, 0, 0);
			mFlash.setLayoutParams(params);
		}
		// Placeholder icon until initFlash applies the saved mode.
		mFlash.setImageResource(FlashMode.OFF.getId());
		mFlash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSupported.length == 0) return;
				// Wraps around: with 3 supported modes, index 2 becomes (2+1)%3 = 0.
				mIndex = (mIndex + 1) % mSupported.length;
				setFlashMode(mSupported[mIndex]);
				// Stores true only for ON; every other mode is saved as false.
				Settings.setCameraFlash(context, mSupported[mIndex].equals(FlashMode.ON));
			}
		});
		this.addView(mFlash);
	}
	
	void setCamera(final Camera camera) {
		mCamera = camera;
	}
	
	/**
	 * ズームバーまたはフラッシュモードが有効であれば{@code true}を返します。
	 * @return ズームバーまたはフラッシュモードが有効であれば{@code true}
	 */
	boolean init() {
		// Both calls run before combining, so each part hides its view even when the other
		// succeeds; an inline || would skip initFlash.
		final boolean zoom = initZoom();
		final boolean flash = initFlash();
		
		return zoom || flash;
	}
	
	/**
	 * ズームバーの初期化を行います。
	 * 
	 * @return サポートされている場合は{@code true}
	 */
	private boolean initZoom() {
		// False both when the camera lacks zoom and when the camera is null or the reflected
		// method is missing, since the default is FALSE.
		if (!Reflect.isZoomSupported(mCamera)) {
			mZoom.setVisibility(View.GONE);
			return false;
		} else {
			if (!mHasListener) {
				// Max is set before progress so the stored zoom is not clamped to the old max, and
				// both come before the listener so this first value is not written back to the
				// camera.
				mSeek.setMax(Reflect.getMaxZoom(mCamera));
				mSeek.setProgress(Reflect.getZoom(mCamera));
				setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {}
					
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
						// Fresh parameters on each change keep settings such as the flash mode
						// applied since the last change.
						final Camera.Parameters parameters = mCamera.getParameters();
						Reflect.setZoom(parameters, progress);
						mCamera.setParameters(parameters);
					}
				});
			}
			return true;
		}
	}
	
	private void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener listener) {
		mSeek.setOnSeekBarChangeListener(listener);
		mHasListener = listener != null;
	}
	
	/**
	 * フラッシュの初期化を行います。
	 * 
	 * @return サポートされている場合は{@code true}
	 */
	private boolean initFlash() {
		boolean supported = false;
		final Camera.Parameters parameters = mCamera.getParameters();
		final List<String> modes = parameters.getSupportedFlashModes();
		// The camera gives null or an empty list when it has no flash.
		if (modes == null || modes.isEmpty()) {
			mFlash.setVisibility(View.GONE);
		} else {
			final List<FlashMode> list = new ArrayList<FlashMode>();
			// Supported modes keep FlashMode declaration order, filtered to values the camera
			// lists.
			for (FlashMode mode : FlashMode.values()) {
				if (modes.contains(mode.getValue())) list.add(mode);
			}
			mSupported = list.toArray(new FlashMode[list.size()]);
			
			// Toggling needs two or more modes; with fewer, the flash part reports unsupported.
			supported = mSupported.length >= 2;
			if (supported) {
				final FlashMode initMode = Settings.getCameraFlash(getContext()) ? FlashMode.ON
						: FlashMode.OFF;
				mIndex = 0;
				for (int i = 0; i < mSupported.length; i++) {
					// If the saved mode isn't supported, index stays 0 and the first supported
					// mode is applied.
					if (mSupported[i] == initMode) mIndex = i;
				}
				setFlashMode(mSupported[mIndex]);
			}
		}
		return supported;
	}
	
	/**
	 * ズームバーの向きを設定します。
	 * @param degrees 画面の方向
	 */
	void rotate(final int degrees) {
		if (mDegrees != degrees) {
			mDegrees = degrees;
			// Degrees become the drawable level of each icon, so their drawables choose how to
			// draw from it.
			mZoomOut.setImageLevel(degrees);
			mZoomIn.setImageLevel(degrees);
			mFlash.setImageLevel(degrees);
		}
	}
	
	/**
	 * フラッシュモードを設定します。
	 * 
	 * @param mode モード
	 */
	private void setFlashMode(final FlashMode mode) {
		// Read-modify-write, so other parameters on the camera stay as they are.
		final Camera.Parameters params = mCamera.getParameters();
		params.setFlashMode(mode.getValue());
		mCamera.setParameters(params);
		
		mFlash.setImageResource(mode.getId());
	}
	
	/**
	 * java.lang.reflectを利用して、Android 2.2+で提供されているAPIにアクセスします。
	 * 
	 * <ul>
	 * <li>メソッドが取得できない場合や呼び出しで例外が発生した場合は、デフォルト値を返す</li>
	 * </ul>
	 * 
	 * @see "android.hardware.Camera.Parameters"
	 */
	private static class Reflect {
		// Camera.Parameters.class
		private static Method isZoomSupportedMethod;
		private static Method maxZoom;
		private static Method getZoom;
		private static Method setZoom;
		
		// MethodはSdkVersion≧2.2
		static {
			// These methods exist only from API 8; below it the fields stay null and every wrapper
			// returns its default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				try {
					isZoomSupportedMethod = Camera.Parameters.class.getMethod("isZoomSupported");
					maxZoom = Camera.Parameters.class.getMethod("getMaxZoom");
					getZoom = Camera.Parameters.class.getMethod("getZoom");
					setZoom = Camera.Parameters.class.getMethod("setZoom", int.class);
				} catch (final NoSuchMethodException e) {
					/* 握りつぶす */
				}
			}
		}
		
		/**
		 * {@link Method#invoke(Object, Object...)}をラップします。
		 * {@link Camera#getParameters()}を実行してインスタンスを取得します。
		 * 
		 * @see Method#invoke(Object, Object...)
		 */
		private static Object invoke(final Camera camera, final Method method, final Object defaultValue, final Object... args) {
			// A null camera yields the default without reading parameters.
			return (camera != null) ? invoke(camera.getParameters(), method, defaultValue, args) : defaultValue;
		}
		
		/**
		 * {@link Method#invoke(Object, Object...)}をラップします。
		 * @see Method#invoke(Object, Object...)
		 */
		private static Object invoke(final Camera.Parameters params, final Method method,
				final Object defaultValue, final Object... args) {
			
			Object returnValue = defaultValue;
			if (method != null) {
				try {
					// A null method, or an exception from the call, leaves the default as the
					// result.
					returnValue = method.invoke(params, args);
				} catch (final IllegalAccessException e) {
					/* 握りつぶす */
				} catch (final InvocationTargetException e2) {
					/* 握りつぶす */
				}
			}
			return returnValue;
		}
		
		private static boolean isZoomSupported(final Camera camera) {
			return (Boolean)invoke(camera, isZoomSupportedMethod, Boolean.FALSE);
		}
		
		private static int getMaxZoom(final Camera camera) {
			// A default of 0 gives the seek bar no range.
			return (Integer)invoke(camera, maxZoom, 0);
		}
		
		private static int getZoom(final Camera camera) {
			return (Integer)invoke(camera, getZoom, 0);
		}
		
		private static void setZoom(final Camera.Parameters parameters, final int zoomValue) {
			// The setter's return value is not needed, so null serves as the default.
			invoke(parameters, setZoom, null, zoomValue);
		}
	}
	
}
