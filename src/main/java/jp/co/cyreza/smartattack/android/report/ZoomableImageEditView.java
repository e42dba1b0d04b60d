/*
 * Lets the user draw freehand strokes and place text labels over an image shown by
 * ZoomableImageView. Each stroke and label is a DrawInfo kept, in creation order, in the list
 * owned by the ImageEditStatus given to init, and undo trims that list from the end. Touches in
 * edit mode 1 grow a stroke, touches in mode 2 move the label placed last, and other modes get the
 * parent's handling. drawImage paints the list on screen through the view matrix, and onto a
 * bitmap copy for getCombinedImage, with points always stored in image pixel coordinates.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

import jp.co.cyreza.smartattack.android.ImageEditStatus;

/**
 *
 * 画像編集機能
 *
 */
public class ZoomableImageEditView extends ZoomableImageView
{

	/**
	 * Replaced by init, so the drawn items are shared with whoever holds the status passed in.
	 */
	private ImageEditStatus editStatus = new ImageEditStatus();
	/**
	 * setCharSizeUp and setCharSizeDown keep a label's size between 2 and 24, moving it by one
	 * each call.
	 */
	private static final int CHAR_SIZE_MIN = 2;
	private static final int CHAR_SIZE_MAX = 24;
	public static final int CHAR_SIZE_INIT = 6;
	private static final int CHAR_SIZE_STEP = 1;
	/**
	 * The label most recently placed by setCharacter, while it can still be moved, resized or
	 * recolored; set back to null on entering mode 2 and on undo.
	 */
	private DrawInfo lastEditCharInfo = null;
	private OnEditStartListener mEditStartListener;
	private OnEditEndListener mEditEndListener;

	/**
	 * The two overloads differ only in listener type; the start listener fires when a stroke
	 * starts and on every touch in mode 2.
	 */
	public void setOnViewClickListener(OnEditStartListener editStartListener) {
		mEditStartListener = editStartListener;
	}

	public void setOnViewClickListener(OnEditEndListener editEndListener) {
		mEditEndListener = editEndListener;
	}

	public interface OnEditStartListener {
		void onEditStart();
	}

	public interface OnEditEndListener {
		void onEditEnd();
	}

	public class DrawInfo
	{
		public static final int TYPE_CHAR = 0;
		public static final int TYPE_LINE = 1;
		private int type;
		private float size;    // 線の大きさ または 文字のサイズ
		private int color;     // 線のカラー    または 文字の色
		private String character;    // 文字列

		/**
		 * A label keeps its single point here; a stroke replaces this list with the caller's list.
		 */
		private ArrayList<Point> pointList = new ArrayList<Point>(); ;

		/*
		 * 文字列用コンストラクタ
		 */
		public DrawInfo(float size, int color, Point point, String character) {
			this.type = TYPE_CHAR;
			this.size = size;
			this.color = color;
			pointList.add(point);
			this.character = character;
		}

		/*
		 * 線(直線または点)用コンストラクタ
		 */
		public DrawInfo(float size, int color, ArrayList<Point> pointList) {
			this.type = TYPE_LINE;
			this.size = size;
			this.color = color;
			// The list is kept by reference, so points that onTouchEvent appends during a drag
			// show up in the stored stroke.
			this.pointList = pointList;
		}

		public int getType() {
			return type;
		}
		public ArrayList<Point> getPointList() {
			return pointList;
		}
		/**
		 * The position of a label, or the first point of a stroke.
		 */
		public Point getPoint() {
			return pointList.get(0);
		}
		public void setPoint(Point point) {
			pointList.set(0, point);
		}
		public int getColor() {
			return color;
		}
		public float getSize() {
			return size;
		}
		public String getCharacter() {
			return character;
		}
		public boolean isLine() {
			return (type == TYPE_LINE);
		}
		public boolean isCharacter(){
			return (type == TYPE_CHAR);
		}
	}

	/**
	 * Constructor
	 *
	 * @param context
	 */
	public ZoomableImageEditView(Context context) {
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public ZoomableImageEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before the view draws, because drawImage uses the three paints created here:
	 * stroked lines, filled text and the cyan edit frame.
	 */
	public void init(ImageEditStatus editStatus) {

		this.editStatus = editStatus;

		dpaint = new Paint();
		dpaint.setStyle(Paint.Style.STROKE);
		dpaint.setAntiAlias(true);
		cpaint = new Paint();
		cpaint.setAntiAlias(true);
		bpaint = new Paint();
		bpaint.setStyle(Paint.Style.STROKE);
		bpaint.setColor(Color.CYAN);
	}

	/*
	 * Paintデータ
	 */
	private Paint dpaint ;
	private Path dpath ;
	private Paint cpaint ;
	private Paint bpaint ;
	private Path path ;

	/*
	 * 描画中の線の座標
	 */
	ArrayList<Point> pointList ;

	/**
	 * Pen mode uses fixed widths 3, 5 or 10 for levels 1 to 3. Otherwise the width scales with the
	 * larger bitmap side by integer division, so 2000 px at level 2 gives 40. Any other level, or
	 * no bitmap, gives 0.
	 */
	private float getPenWidth() {

		if ( getImageBitmap() == null ) {
			return 0;
		}

		if (editStatus.getPenMode() == true) {
			switch(editStatus.getLineWidth()) {
				case 1:  return 3;
				case 2:  return 5;
				case 3:  return 10;
				default: return 0;
			}
		} else {
			int max = Math.max(getImageBitmap().getWidth(), getImageBitmap().getHeight());
			switch(editStatus.getLineWidth()) {
				case 1:  return (max / 100);
				case 2:  return (max / 50 );
				case 3:  return (max / 30 );
				default: return 0;
			}
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(canvas != null) {
			drawImage(canvas, true);
		}
	}

	/**
	 * 編集モードの設定
	 */
	public void setEditMode(int mode) {
		editStatus.setEditMode(mode);
		// 文字編集モード
		if(mode == 2) {
			lastEditCharInfo = null;
		}
	}

	/**
	 * 編集モードの取得
	 */
	public int getEditMode() {
		return editStatus.getEditMode();
	}

	/**
	 * ペンモードの設定
	 */
	public void setPenMode(boolean penMode) {
		editStatus.setPenMode(penMode);
	}

	/**
	 * ペンモードの取得
	 */
	public boolean getPenMode() {
		return editStatus.getPenMode();
	}

	/**
	 * 描画情報取得
	 */
	private ArrayList<DrawInfo> getDrawInfo() {
		return editStatus.getDrawInfo();
	}

	/**
	 * 描画情報のプロットおよび付加画像の付加
	 */
	protected void drawImage(Canvas canvas, boolean isEditView) {
		if(imgBitmap == null)	{
			return;
		}

		// On screen the view matrix maps image coordinates into the view; on a bitmap copy the
		// stored points are already in bitmap pixels.
		if(isEditView == true) {
			canvas.concat(matrix);
		}

		// 直線のPlot
		for (DrawInfo line : getDrawInfo()) {
			if(! line.isLine()) {
				continue;
			}
			dpaint.setColor(line.getColor());
			dpaint.setStrokeWidth(line.getSize());
			int pos = 0;
			// The path starts at the first point and joins the rest in order; a tap leaves a
			// single-point path.
			for( Point p : line.getPointList()) {
				if(pos == 0) {
					dpath = new Path();
					dpath.moveTo(p.x, p.y);
				}else {
					dpath.lineTo(p.x, p.y);
				}
				pos++;
			}
			canvas.drawPath(dpath, dpaint);
		}

		DrawInfo lastChar = null;
		ArrayList<DrawInfo> drawInfo = getDrawInfo();
		// lastChar is set only while a label is being edited, and it is the list's newest item.
		if(drawInfo.size() > 0 && lastEditCharInfo != null) {
			lastChar = drawInfo.get(drawInfo.size() - 1);
		}

		for (DrawInfo line : drawInfo) {
			if(! line.isCharacter()) {
				continue;
			}
			cpaint.setColor(line.getColor());
			// Text size is one 64th of the bitmap width, in whole pixels, times the label size:
			// width 1280 and size 6 gives 20 × 6 = 120.
			cpaint.setTextSize((imgBitmap.getWidth() / 64) * line.getSize());
			Paint.FontMetrics fm = cpaint.getFontMetrics();
			float wid = cpaint.measureText(line.getCharacter());
			float hei = fm.descent - fm.ascent;
			float x = line.getPoint().x;
			float y = line.getPoint().y;

			if (isEditView == true) {
				y += 1;
			}
			// 文字編集モードで編集中の文字を枠で囲む
			if(getEditMode() == 2 && line == lastChar) {
				if (line == lastEditCharInfo) {
					bpaint.setStrokeWidth(imgBitmap.getWidth() / 100);
					canvas.drawRoundRect(new RectF(
							x - (wid / 2),
							y - (hei / 2),
							x + (wid / 2),
							y + (hei / 2)),
							5, 5, bpaint);
				}
			}
			// The label is centered horizontally on its point, with its baseline a third of the
			// text height below that point.
			canvas.drawText(line.getCharacter(), x - (wid / 2), y + (hei / 3) , cpaint);
		}
	}

	/**
	 * ドローイング済のイメージイメージを返す
	 */
	public Bitmap getCombinedImage() {
		Bitmap bitmap = null;
		if(imgBitmap == null) {
			return bitmap;
		}

		// Without edits the original bitmap object itself is returned, not a copy.
		if(editStatus.isDirty()) {
			// A mutable ARGB_8888 copy lets a Canvas draw the edits while the source bitmap stays
			// untouched.
			bitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas copyCanvas = new Canvas(bitmap);
			drawImage(copyCanvas, false);
		}
		else {
			bitmap = imgBitmap;
		}
		return bitmap;
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		// Converted once, up front, so both modes store image coordinates.
		Point point = invertPoint(event.getX(),event.getY());
		switch(getEditMode()){
		case 1:
			// 線の描画
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new list starts each stroke, and its DrawInfo is added at once so the stroke
				// shows while it is being drawn; a MOVE needs an earlier DOWN to have created this
				// list.
				pointList = new ArrayList<Point>();
				pointList.add(point);
				DrawInfo di1 = new DrawInfo(getPenWidth(), editStatus.getColor(), pointList);
				getDrawInfo().add(di1);
				path = new Path();
				path.moveTo(point.x,point.y);
				// Listenerがあれば
				if(mEditStartListener != null) {
					mEditStartListener.onEditStart();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				pointList.add(point);
				path.lineTo(point.x,point.y);
				break;
			case MotionEvent.ACTION_UP:
				// Listenerがあれば
				if(mEditEndListener != null) {
					mEditEndListener.onEditEnd();
				}
				break;
			}
			this.invalidate();
			return true;
		case 2:
			// 文字の移動
			if(lastEditCharInfo != null) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Down, move and up all place the label at the finger, which becomes the
					// label's center.
					lastEditCharInfo.setPoint(point);
					break;
				case MotionEvent.ACTION_MOVE:
					lastEditCharInfo.setPoint(point);
					break;
				case MotionEvent.ACTION_UP:
					lastEditCharInfo.setPoint(point);
					break;
				}
			}
			// Listenerがあれば
			if(mEditStartListener != null) {
				mEditStartListener.onEditStart();
			}
			this.invalidate();
			return true;
		default:
			// Other modes leave the event to the parent view.
			return super.onTouchEvent(event);
		}
	}

	/*
	 * タッチ位置のイメージ座標への変換
	 */
	public Point invertPoint(float px, float py) {
		Point rPoint = new Point();
		// Example: curX 100, scale 2 and touch x 300 give image x 100; results are truncated to
		// whole pixels.
		rPoint.x = (int)((px - curX) / currentScale);
		rPoint.y = (int)((py - curY) / currentScale);
		return rPoint;
	}

	public void setCharacter(int size, int color, String msg) {
		// A new label starts at the image point under the view's center and becomes the edited
		// label, so it is drawn with its frame.
		Point point = invertPoint(getWidth()/2, getHeight()/2);
		lastEditCharInfo = new DrawInfo(size, color, point, msg);
		editStatus.getDrawInfo().add(lastEditCharInfo);
		this.invalidate();
	}

	public boolean isUndoable() {
		return (editStatus.getDrawInfo().size() > 0) ? true : false;
	}

	public void undo() {
		if(isUndoable()) {
			ArrayList<DrawInfo> drawInfo = editStatus.getDrawInfo();
			// Removes the newest item, stroke or label, and ends label editing.
			drawInfo.remove(drawInfo.size() - 1);
			this.invalidate();
			lastEditCharInfo = null;
		}
	}

	public boolean isEditingChar() {
		return (lastEditCharInfo == null) ? false : true;
	}

	public void setCharSizeUp() {
		if(lastEditCharInfo != null) {
			// A label at size 24 stops growing; one at 23 grows to 24.
			if(lastEditCharInfo.size < CHAR_SIZE_MAX) {
				lastEditCharInfo.size += CHAR_SIZE_STEP;
				this.invalidate();
			}
		}
	}

	public void setCharSizeDown() {
		if(lastEditCharInfo != null) {
			if(CHAR_SIZE_MIN < lastEditCharInfo.size) {
				lastEditCharInfo.size -= CHAR_SIZE_STEP;
				this.invalidate();
			}
		}
	}

	public void setCharColor() {
		if(lastEditCharInfo != null) {
			// Uses the color currently selected in editStatus.
			lastEditCharInfo.color = editStatus.getColor();
			this.invalidate();
		}
	}

	public boolean isCharacterExist() {
		boolean result = false;
		// True when any label remains in the list.
		for (DrawInfo line : editStatus.getDrawInfo()) {
			if(line.isCharacter()) {
				result = true;
			}
		}
		return result;
	}

	public boolean isCharacterEditing() {
		return (lastEditCharInfo == null) ? false : true;
	}


}
