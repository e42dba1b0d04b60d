/*
 * Holds the serializable editing state that the image editor receives through an Intent and shares
 * with its view: the current mode, pen mode, line width, palette choice, whether the palette is
 * open, and the list of recorded drawing operations. The eight-entry palette is addressed with
 * 1-based indices, and a static helper maps server color numbers onto it.
 */
package jp.co.cyreza.smartattack.android;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.cyreza.smartattack.android.report.ZoomableImageEditView;

public class ImageEditStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int EDIT_MODE_NONE = 0;
	public static final int EDIT_MODE_DRAW = 1;
	public static final int EDIT_MODE_CHAR = 2;
	
	private int mEditMode = EDIT_MODE_NONE;
	private boolean penMode = false;
	private int mLineWidth = 2;
	/**
	 * The default 7 selects colors[6], which is red.
	 */
	private int mColorIndex = 7;
	private boolean mColorSel = false;
	/**
	 * Recorded edits; isDirty reports true once this holds any entry. Because the object is
	 * serialized, its elements must be serializable too.
	 */
	private ArrayList<ZoomableImageEditView.DrawInfo> drawInfo = new ArrayList<ZoomableImageEditView.DrawInfo>();
	/**
	 * Palette positions 1 to 8 map to entries 0 to 7.
	 */
	private int colors[] = {Color.rgb(255, 255, 255)
			,Color.rgb(  0,   0,   0)
			,Color.rgb(255, 255,   0)
			,Color.rgb(  0, 255, 255)
			,Color.rgb(  0, 255,   0)
			,Color.rgb(255,   0, 255)
			,Color.rgb(255,   0,   0)
			,Color.rgb(  0,   0, 255)};
	
	/**
	 * Background painted on the selected swatch while the palette is open.
	 */
	public int activeColor = Color.rgb(96, 96, 96);
    
    public int getEditMode() {
        return mEditMode;
    }
    public void setEditMode(int mEditMode) {
        this.mEditMode = mEditMode;
    }
    public boolean getPenMode() {
        return penMode;
    }
    public void setPenMode(boolean penMode) {
        this.penMode = penMode;
    }
    public int getLineWidth() {
        return mLineWidth;
    }
    public void setLineWidth(int mLineWidth) {
        this.mLineWidth = mLineWidth;
    }
    public boolean isDirty() {
        return !drawInfo.isEmpty();
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect isDirty.
     */
    public ArrayList<ZoomableImageEditView.DrawInfo> getDrawInfo() {
        return drawInfo;
    }

    public void setDrawInfo(ArrayList<ZoomableImageEditView.DrawInfo> drawInfo) {
        this.drawInfo = drawInfo;
    }

    public boolean isColorSel() {
        return mColorSel;
    }
    public void setColorSel(boolean mColorSel) {
        this.mColorSel = mColorSel;
    }
    public int getColorIndex() {
        return mColorIndex;
    }
    public void setColorIndex(int mColorIndex) {
        this.mColorIndex = mColorIndex;
    }
    /**
     * Indices outside 1 to 8 throw ArrayIndexOutOfBoundsException.
     */
    public int getColor() {
        return colors[mColorIndex - 1];
    }
    public int getColor(int index) {
        return colors[index - 1];
    }
    // Maps a server-side color index to the local palette index; unknown values fall back to 7
    static int convertColorIndexFromServerColorIndex(int index) {
        // Example: server index 2 becomes palette index 3 (yellow); server index 4 has no case and
        // stays 7.
        int newIndex = 7;
        switch (index) {
        case 1:
            newIndex = 1;
            break;
        case 2:
            newIndex = 3;
            break;
        case 3:
            newIndex = 5;
            break;
        case 5:
            newIndex = 2;
            break;
        case 6:
            newIndex = 4;
            break;
        case 7:
            newIndex = 6;
            break;
        case 8:
            newIndex = 8;
            break;
        default:
            break;
        }
        return newIndex;
    }
}
