package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * ピンチで拡大縮小・ドラッグで移動できる画像表示View
 * <p>
 * The bitmap is drawn with matrix = scale(currentScale) followed by translate(curX, curY), so a
 * bitmap point p appears at p * currentScale + (curX, curY). A new bitmap, or a new view size,
 * fits the whole bitmap into the view, centred. The picture can be zoomed from that fitted size
 * up to MAX_ZOOM times it; while it is smaller than the view it stays centred, otherwise it
 * cannot be dragged past its edges. onDraw restores the canvas, so subclasses draw on an
 * untransformed canvas after super.onDraw.
 */
public class ZoomableImageView extends View {

	/** 最大倍率（全体表示に対して） */
	private static final float MAX_ZOOM = 8f;

	protected Bitmap imgBitmap;

	protected Matrix matrix = new Matrix();

	protected float curX;

	protected float curY;

	protected float currentScale = 1f;

	/** 全体表示の倍率 */
	private float mMinScale = 1f;

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	private ScaleGestureDetector mScaleDetector;

	private float mLastFocusX;

	private float mLastFocusY;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * 画像を設定する（nullで消去）
	 */
	public void setImageBitmap(Bitmap bitmap) {
		imgBitmap = bitmap;
		fitToView();
		invalidate();
	}

	public Bitmap getImageBitmap() {
		return imgBitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToView();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (imgBitmap != null && !imgBitmap.isRecycled()) {
			canvas.save();
			canvas.concat(matrix);
			canvas.drawBitmap(imgBitmap, 0, 0, mPaint);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (imgBitmap == null) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);

		// The drag follows the centre of the fingers still on the screen.
		final int action = event.getActionMasked();
		final int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float sumX = 0;
		float sumY = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skipIndex) {
				continue;
			}
			sumX += event.getX(i);
			sumY += event.getY(i);
			count++;
		}
		if (count == 0) {
			return true;
		}
		final float focusX = sumX / count;
		final float focusY = sumY / count;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			mLastFocusX = focusX;
			mLastFocusY = focusY;
			break;
		case MotionEvent.ACTION_MOVE:
			curX += focusX - mLastFocusX;
			curY += focusY - mLastFocusY;
			mLastFocusX = focusX;
			mLastFocusY = focusY;
			updateMatrix();
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	private void zoom(float factor, float focusX, float focusY) {
		float scale = Math.max(mMinScale, Math.min(currentScale * factor, mMinScale * MAX_ZOOM));
		float ratio = scale / currentScale;
		// The bitmap point under the focus stays under it.
		curX = focusX - (focusX - curX) * ratio;
		curY = focusY - (focusY - curY) * ratio;
		currentScale = scale;
		updateMatrix();
		invalidate();
	}

	private void fitToView() {
		if (imgBitmap == null || getWidth() <= 0 || getHeight() <= 0
				|| imgBitmap.getWidth() <= 0 || imgBitmap.getHeight() <= 0) {
			currentScale = 1f;
			mMinScale = 1f;
			curX = 0;
			curY = 0;
			matrix.reset();
			return;
		}
		currentScale = Math.min((float) getWidth() / imgBitmap.getWidth(),
				(float) getHeight() / imgBitmap.getHeight());
		mMinScale = currentScale;
		curX = (getWidth() - imgBitmap.getWidth() * currentScale) / 2;
		curY = (getHeight() - imgBitmap.getHeight() * currentScale) / 2;
		updateMatrix();
	}

	/**
	 * 表示位置を範囲内に収めて行列を作り直す
	 */
	private void updateMatrix() {
		if (imgBitmap != null) {
			curX = limit(curX, getWidth(), imgBitmap.getWidth() * currentScale);
			curY = limit(curY, getHeight(), imgBitmap.getHeight() * currentScale);
		}
		matrix.setScale(currentScale, currentScale);
		matrix.postTranslate(curX, curY);
	}

	private static float limit(float position, int viewSize, float imageSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2;
		}
		return Math.max(viewSize - imageSize, Math.min(position, 0));
	}
}
