/*
 * Runs a picture editing screen: it loads the picture whose path arrives in the "picture" extra,
 * shows it in a ZoomableImageEditView, lets the user pan and zoom, draw by hand or place text, and
 * returns the saved result. An ImageEditStatus from the KEY_EDIT_STATUS extra is handed to the
 * view in onCreate and shared by both; it holds the mode, line width, palette choice and recorded
 * edits. Toolbar handlers go through setEditMode, setLineWidth, setColorIndex and setColorSel,
 * which update that status and the control visibility together. The bitmap is decoded only once
 * the view has a width, and it is recycled in onPause.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.co.cyreza.smartattack.android.report.ZoomableImageEditView;

public class ImageEditActivity extends Activity {
	
	private ZoomableImageEditView mImageView;
	/**
	 * True when the loaded picture's EXIF model tag is "SA_Grid". In draw mode it sets the pen
	 * mode, and on save it is written back to the new file's EXIF.
	 */
	private boolean mGrid;
	/**
	 * Image view width captured on window focus; setImage loads nothing while it is 0.
	 */
	private int mWidth;
	private TextView mTextMsg, mTextMsg1, mTextMsg2;
	private LinearLayout mLayoutEdit, mLayoutEdit2;
	private TableLayout mLayoutColor;
	private ImageButton mButtonLineWidth1, mButtonLineWidth2, mButtonLineWidth3;
	private Button mButtonSizeUp, mButtonSizeDown;
	private Button mButtonUndo, mButtonUndo2, mButtonUndo3;
	private Button mButtonAdd;
	private Button mButtonColor;
	
	/**
	 * The eight palette swatches in order; a swatch's 1-based position is its color index in
	 * ImageEditStatus.
	 */
	private ImageView[] mImageColor;
	
	public static final String KEY_PICTURE_ID = "picture_id";
	public static final String KEY_EDIT_STATUS = "edit_status";
	
	/**
	 * Decoded picture; null or recycled means setImage must decode it again.
	 */
	private Bitmap mImage;
	private boolean mNewImage;
	
	private ImageEditStatus mEditStatus;
	
	/**
	 * Null until the first focused window has been measured, then fixed to whether the layout
	 * overflows the screen; it picks which undo buttons are shown.
	 */
	private Boolean bNarrowWindow;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(Settings.getTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_edit);
		
		mImageView = (ZoomableImageEditView)findViewById(R.id.imageView);
		
		// Every later use of mEditStatus dereferences it, so callers must supply this extra.
		mEditStatus = (ImageEditStatus)getIntent().getSerializableExtra(KEY_EDIT_STATUS);
		
		mLayoutEdit = (LinearLayout)findViewById(R.id.layoutEdit);
		mLayoutEdit2 = (LinearLayout)findViewById(R.id.layoutEdit2);
		mLayoutColor = (TableLayout)findViewById(R.id.layoutColor);
		mTextMsg = (TextView)findViewById(R.id.textMsg);
		mTextMsg1 = (TextView)findViewById(R.id.textMsg1);
		mTextMsg2 = (TextView)findViewById(R.id.textMsg2);
		mButtonLineWidth1 = (ImageButton)findViewById(R.id.imageButton1);
		mButtonLineWidth2 = (ImageButton)findViewById(R.id.imageButton2);
		mButtonLineWidth3 = (ImageButton)findViewById(R.id.imageButton3);
		mButtonSizeUp = (Button)findViewById(R.id.buttonSizeUp);
		mButtonSizeDown = (Button)findViewById(R.id.buttonSizeDown);
		mButtonAdd = (Button)findViewById(R.id.buttonAdd);
		mButtonUndo = (Button)findViewById(R.id.buttonUndo);
        mButtonUndo2 = (Button)findViewById(R.id.buttonUndo2);
        mButtonUndo3 = (Button)findViewById(R.id.buttonUndo3);
        
		mButtonColor = (Button)findViewById(R.id.buttonColor);		
		
		mImageView.setBackgroundColor(Settings.isLightTheme(this) ? Color.LTGRAY : Color.DKGRAY);
		
		Button button;
		
		button = (Button)findViewById(R.id.buttonHandDraw);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(ImageEditStatus.EDIT_MODE_DRAW);
			}
		});
		
		button = (Button)findViewById(R.id.buttonCharacter);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The character tool closes the palette, switches to character mode and
				// immediately asks for the text.
				setColorSel(false);
				setEditMode(ImageEditStatus.EDIT_MODE_CHAR);
				addCharacter();
			}
		});
		
		button = (Button)findViewById(R.id.buttonEditDone);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				setEditMode(ImageEditStatus.EDIT_MODE_NONE);
			}
		});
		
		button = (Button)findViewById(R.id.buttonDone);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				// Saving is offered only when there is something to save; otherwise the screen
				// closes with RESULT_CANCELED and no dialog.
				if (mEditStatus.isDirty() || mNewImage) {
					new AlertDialog.Builder(ImageEditActivity.this)
						.setTitle(R.string.msg_confirm_image_edit_save)
						.setPositiveButton(R.string.confirm_save_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The view's combined image is written to a new file and its path
								// is returned under "picture". The grid marker goes into the EXIF
								// model tag so that getGrid recognises the file when it is opened
								// again.
								Bitmap bitmap = mImageView.getCombinedImage();
								String path = SAUtils.savePicture(ImageEditActivity.this, bitmap);
								if (mGrid) SAUtils.setPictureExif(path, ExifInterface.TAG_MODEL, "SA_Grid");
								Intent intent = new Intent();
								intent.putExtra("picture", path);
								setResult(RESULT_OK, intent);
								finish();
							}
						})
						.setNegativeButton(R.string.confirm_save_no, null)
						.show();
				}
				else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		button = (Button)findViewById(R.id.buttonCancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancel();
			}
		});
		
		// One shared handler serves all three undo buttons, of which only some are visible at a
		// time.
		View.OnClickListener doUndo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				doUndo();
			}
		};
		
		mButtonUndo.setOnClickListener(doUndo);
        mButtonUndo2.setOnClickListener(doUndo);
        mButtonUndo3.setOnClickListener(doUndo);
		
		mButtonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				addCharacter();
			}
		});
		
		mButtonColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(!mEditStatus.isColorSel());
			}
		});
		
		// The array order must follow the swatch ids, because colorSelect and setColorSel derive
		// the color index from the position.
		mImageColor = new ImageView[8];
		mImageColor[0] = (ImageView)findViewById(R.id.imageColor1);
		mImageColor[1] = (ImageView)findViewById(R.id.imageColor2);
		mImageColor[2] = (ImageView)findViewById(R.id.imageColor3);
		mImageColor[3] = (ImageView)findViewById(R.id.imageColor4);
		mImageColor[4] = (ImageView)findViewById(R.id.imageColor5);
		mImageColor[5] = (ImageView)findViewById(R.id.imageColor6);
		mImageColor[6] = (ImageView)findViewById(R.id.imageColor7);
		mImageColor[7] = (ImageView)findViewById(R.id.imageColor8);
		
		for (ImageView image : mImageColor) {
			image.setOnClickListener(colorSelect);
		}
		
		mButtonLineWidth1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				setLineWidth(1);
			}
		});
		
		mButtonLineWidth2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				setLineWidth(2);
			}
		});
		
		mButtonLineWidth3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				setLineWidth(3);
			}
		});
		
		mButtonSizeUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				mImageView.setCharSizeUp();
			}
		});
		
		mButtonSizeDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColorSel(false);
				mImageView.setCharSizeDown();
			}
		});
		
		// Starting an edit on the image closes the palette; finishing one refreshes the undo
		// buttons.
		mImageView.setOnViewClickListener(new ZoomableImageEditView.OnEditStartListener() {
			@Override
			public void onEditStart() {
				setColorSel(false);
			}
		});
		mImageView.setOnViewClickListener(new ZoomableImageEditView.OnEditEndListener() {
			@Override
			public void onEditEnd() {
				updateControlsDraw();
			}
		});

		// The view receives the status first, because the calls below query it through isUndoable
		// and apply the restored mode, width, color and palette state to it.
		mImageView.init(mEditStatus);
		setEditMode(mEditStatus.getEditMode());
		setLineWidth(mEditStatus.getLineWidth());
		setColorIndex(mEditStatus.getColorIndex());
		setColorSel(mEditStatus.isColorSel());
		
    }
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus) {
	        // Width is read here because the view has been laid out once the window has focus;
	        // setImage then decodes the picture if needed.
	        mWidth = mImageView.getWidth();
	        setImage();
	        if (bNarrowWindow == null) {
	            // The window counts as narrow when the done button reaches past the screen edge
	            final WindowManager wmn = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
	            final Display display = wmn.getDefaultDisplay();
	            final Button buttonDone = (Button)findViewById(R.id.buttonDone);
	            // Example: a 480-pixel display and a done button ending at 520 give 500 <= 520, so
	            // the window is narrow. This is measured only once per activity instance.
	            bNarrowWindow = new Boolean((display.getWidth() + 20) <= buttonDone.getRight());
	            this.setUndoButtonState();
	        }
	    }

	}
	
	/**
	 * In a narrow window the first two undo buttons are hidden and the third is shown; in a wide
	 * one it is the reverse. Before the measurement nothing changes.
	 */
	private void setUndoButtonState() {
	    if (bNarrowWindow != null) {
	        this.mButtonUndo.setVisibility(bNarrowWindow.booleanValue() ? View.GONE : View.VISIBLE);
	        this.mButtonUndo2.setVisibility(bNarrowWindow.booleanValue() ? View.GONE : View.VISIBLE);
	        this.mButtonUndo3.setVisibility(bNarrowWindow.booleanValue() ? View.VISIBLE : View.GONE);
	    }
	}
	
	/**
	 * The three undo buttons are enabled together so whichever ones are visible stay in step.
	 */
	private void updateUndoEnable(boolean enable) {
	    this.mButtonUndo.setEnabled(enable);
	    this.mButtonUndo2.setEnabled(enable);
	    this.mButtonUndo3.setEnabled(enable);
	}
	
	View.OnClickListener colorSelect = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finds the 1-based position of the tapped swatch: tapping the third swatch leaves
			// index at 3.
			int index = 1;
			for (ImageView image : mImageColor) {
				if (v == image) break;
				index++;
			}
			setColorIndex(index);
		}
	};
	
	private void setImage() {
		// Decodes only when the view has a width and no usable bitmap exists, so repeated calls
		// from onResume and onWindowFocusChanged do not reload a picture already shown.
		if (mWidth > 0 && (mImage == null || mImage.isRecycled())) {
			final Intent intent = getIntent();
			mImage = getBitmap(intent.getExtras());
			mGrid = getGrid(intent.getExtras());
			// A missing extra, an unreadable file or undecodable data all arrive here as null; an
			// alert is shown and the activity finishes when it is dismissed.
			if (mImage == null) {
				SAUtils.showAlert(this, R.string.dialog_title_file_io,
						         SAStatus.NO_SPACE_ERROR,
						         new DialogInterface.OnDismissListener() {
				     public void onDismiss(DialogInterface dialog) {
				    	 finish();
				     }
		        });
			}
			else {
				mImageView.setImageBitmap(mImage);
			}
		}
	}
	
	private Bitmap getBitmap(Bundle extras) {
		// Gives null when there are no extras, no "picture" key or no data loaded for the path.
		byte data[] = extras != null && extras.containsKey("picture") ? SAUtils.loadPicture(extras.getString("picture")) : null;
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length, null);
		}
		else return null;
	}

	private boolean getGrid(Bundle extras) {
		String model = extras != null && extras.containsKey("picture") ? SAUtils.getPictureExif(extras.getString("picture"), ExifInterface.TAG_MODEL) : "";
		// Calling equals on the literal gives false for a null or empty model.
		return "SA_Grid".equals(model);
	}

	/**
	 * Stores the mode, then shows the main toolbar only in NONE mode and the editing bar
	 * otherwise. Line width buttons appear only in DRAW mode, and the size and add buttons only in
	 * CHAR mode.
	 */
	private void setEditMode(int editMode) {
		mEditStatus.setEditMode(editMode);
		int editVisibility = editMode == ImageEditStatus.EDIT_MODE_NONE ? View.VISIBLE : View.GONE;
		int drawVisibility = editMode != ImageEditStatus.EDIT_MODE_NONE ? View.VISIBLE : View.GONE;
		int lineWidthVisibility = editMode == ImageEditStatus.EDIT_MODE_DRAW ? View.VISIBLE : View.GONE;
		int charVisibility = editMode == ImageEditStatus.EDIT_MODE_CHAR ? View.VISIBLE : View.GONE;
		
		mLayoutEdit.setVisibility(editVisibility);
		mLayoutEdit2.setVisibility(drawVisibility);
		mButtonLineWidth1.setVisibility(lineWidthVisibility);
		mButtonLineWidth2.setVisibility(lineWidthVisibility);
		mButtonLineWidth3.setVisibility(lineWidthVisibility);
		mButtonSizeUp.setVisibility(charVisibility);
		mButtonSizeDown.setVisibility(charVisibility);
		mButtonAdd.setVisibility(charVisibility);
		this.updateUndoEnable(mImageView.isUndoable());
		// In portrait orientation the hint goes to mTextMsg; otherwise it goes to mTextMsg1 or
		// mTextMsg2, depending on the mode.
		boolean isLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		switch (editMode) {
		case ImageEditStatus.EDIT_MODE_NONE:
		// Any value other than DRAW or CHAR is handled as NONE in the view, while the status keeps
		// the value passed in.
		default:
			CharSequence msg = getText(R.string.msg_image_edit_pinch);
			mTextMsg.setText(isLandscapeMode  ? msg : "");
			mTextMsg1.setText(!isLandscapeMode ? msg : "");
			mImageView.setEditMode(ImageEditStatus.EDIT_MODE_NONE);
			break;
		case ImageEditStatus.EDIT_MODE_CHAR:
			mImageView.setEditMode(ImageEditStatus.EDIT_MODE_CHAR);
			updateControlsChar();
			break;
		case ImageEditStatus.EDIT_MODE_DRAW:
			msg = getText(R.string.msg_image_edit_hand_draw);
			mTextMsg.setText(isLandscapeMode  ? msg : "");
			mTextMsg2.setText(!isLandscapeMode ? msg : "");
			// Reapplies the stored width to the radio buttons; the pen mode follows the grid flag
			// of the loaded picture.
			setLineWidth(mEditStatus.getLineWidth());
			mImageView.setEditMode(ImageEditStatus.EDIT_MODE_DRAW);
			mImageView.setPenMode(mGrid);
			mButtonColor.setEnabled(true);
			updateControlsDraw();
			break;
		}
		// The undo button visibility is reapplied after every mode change.
		this.setUndoButtonState();
		mImageView.invalidate();
	}
	
	private void addCharacter() {
	    LayoutInflater factory = LayoutInflater.from(this);
	    View layout = factory.inflate(R.layout.image_edit_add_character, null);
	    final EditText editCharacter = (EditText) layout.findViewById(R.id.editCharacter);

		  final AlertDialog alertDialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.dialog_title_character_input)
	        .setView(layout)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	    			// Non-empty text is placed with size 6 in green. Empty text or cancel drops
	    			// back to NONE mode, leaving character mode without any text.
	    			if (editCharacter.getText().toString().length() > 0) {
	    				setCharacter(6, Color.GREEN, editCharacter.getText().toString());
	    				updateControlsChar();
	    			}
	    			else {
	    				setEditMode(ImageEditStatus.EDIT_MODE_NONE);
	    			}
	           }
	        })
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	setEditMode(ImageEditStatus.EDIT_MODE_NONE);
	           }
	        }).create();
		    
  	  editCharacter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
             if (hasFocus) {
            	 // Requests the soft keyboard for the dialog window whenever the text field gains
            	 // focus.
            	 alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
             }
         }
     });
		alertDialog.show();
	}
	
	private void setCharacter(int size, int color, String text) {
		mImageView.setCharacter(size, color, text);
	}
	
	private void updateControlsChar() {
		// Whether text is currently being edited decides the hint (move versus new) and whether
		// the size and color buttons are enabled.
		boolean isEditMode = mImageView.isCharacterEditing();
		boolean isLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		CharSequence msg = getText(isEditMode ? R.string.msg_image_edit_character_input_move : R.string.msg_image_edit_character_input_new);
		mTextMsg.setText(isLandscapeMode  ? msg : "");
		mTextMsg2.setText(!isLandscapeMode ? msg : "");
		this.updateUndoEnable(mImageView.isUndoable());
		mButtonSizeUp.setEnabled(isEditMode);
		mButtonSizeDown.setEnabled(isEditMode);
		mButtonColor.setEnabled(isEditMode);
	}
	
	private void updateControlsDraw() {
	    this.updateUndoEnable(mImageView.isUndoable());
	}
	
	/**
	 * Marks only the button whose number equals width as on; a width outside 1 to 3 leaves all
	 * three off but is still stored.
	 */
	private void setLineWidth(int width) {		
		setLineWidthButtonState(mButtonLineWidth1, width == 1);
		setLineWidthButtonState(mButtonLineWidth2, width == 2);
		setLineWidthButtonState(mButtonLineWidth3, width == 3);
		mEditStatus.setLineWidth(width);
	}
	
	private void setLineWidthButtonState(ImageButton button , boolean bSel) {
		button.setBackgroundResource(bSel ? R.drawable.radio_button_on : R.drawable.radio_button_off);
	}
	
	private void setColorSel(boolean bColorSel) {
		// Before the palette opens, each swatch is painted with its palette color, except the
		// selected one, which gets activeColor. With the default index 7, the seventh swatch shows
		// gray.
		if (bColorSel) {
			int index = 1;
			for (ImageView image : mImageColor) {
				if (index == mEditStatus.getColorIndex()) {
					image.setBackgroundColor(mEditStatus.activeColor);
				}
				else {
				    image.setBackgroundColor(mEditStatus.getColor(index));
				}
				index++;
			}
		}
		mEditStatus.setColorSel(bColorSel);
		// Closing only hides the table and stores the flag; the swatch colors are left as they
		// were.
		mLayoutColor.setVisibility(bColorSel ? View.VISIBLE : View.GONE);
	}
	
	private void setColorIndex(int index) {
		mEditStatus.setColorIndex(index);
		// Tints the color button's background drawable with the chosen palette color, then closes
		// the palette.
		mButtonColor.getBackground().setColorFilter(mEditStatus.getColor(), PorterDuff.Mode.SRC_IN);
		setColorSel(false);
		
		// In character mode the text being edited takes the new color right away.
		if (mEditStatus.getEditMode() == ImageEditStatus.EDIT_MODE_CHAR) {
			mImageView.setCharColor();
		}
	}
	
	private void doUndo() {
		mImageView.undo();
		this.updateUndoEnable(mImageView.isUndoable());
		// After an undo in character mode the screen returns to NONE mode; in draw mode it stays
		// and only the undo state is refreshed.
		switch (mEditStatus.getEditMode()) {
		case ImageEditStatus.EDIT_MODE_CHAR:
	        this.updateControlsChar();
            this.setEditMode(ImageEditStatus.EDIT_MODE_NONE);
            break;
        case ImageEditStatus.EDIT_MODE_DRAW:
            this.updateControlsDraw();
            break;
		}
	}
	
	private void confirmCancel() {
		setColorSel(false);
		// Discarding asks for confirmation only when the status holds recorded edits.
		if (mEditStatus.isDirty()) {
			new AlertDialog.Builder(ImageEditActivity.this)
				.setTitle(R.string.msg_confirm_image_edit_discard)
				.setPositiveButton(R.string.confirm_show_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.setNegativeButton(R.string.confirm_show_no, null)
				.show();
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
  	  	// Reloads the bitmap recycled in onPause. On first start the width may still be 0, and
  	  	// loading then waits for window focus.
  	  	setImage();
	}
	
	@Override
	public void onPause() {
		// The bitmap is recycled and detached so the view does not draw a recycled bitmap. mImage
		// keeps the reference, which setImage treats as needing a reload.
		if (mImage != null) {
			mImage.recycle();
			mImageView.setImageBitmap(null);
		}
		super.onPause();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key up: it first leaves an edit mode, and only from NONE mode asks to
		// cancel. Returning true stops the default handling of that up event.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (mEditStatus.getEditMode() != ImageEditStatus.EDIT_MODE_NONE) {
					setEditMode(ImageEditStatus.EDIT_MODE_NONE);
				}
				else {
					confirmCancel();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
