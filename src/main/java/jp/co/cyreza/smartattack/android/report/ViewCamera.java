/*
 * Builds and drives the on-screen editor for one photo or image report item. The constructor
 * creates the title, image, comment and buttons, and a meter value row when the item has a meter,
 * choosing which widgets exist from the task status and the read flag. init or load then binds a
 * ReportCamera, and setValues copies its thumbnail, comment, meter value and meter error into the
 * widgets. Buttons launch the camera, a gallery picker or a generated blank or grid sheet, and
 * each launch records mRequestDest so onActivityResult can route the returned path, usually
 * through a preview screen, into updateImage. getReport writes widget text back into the report,
 * and meter items run PostMeterImagesTask, storing its value or error code in the report options.
 */
package jp.co.cyreza.smartattack.android.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.smartattack.android.CameraActivity;
import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.PreviewActivity;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;
import jp.co.cyreza.smartattack.android.net.api.PostMeterImagesTask;
import jp.co.cyreza.smartattack.android.report.OptionValues.Key;

/**
 * ViewReport for camera and picker items, one instance per report item. Every activity it starts
 * uses mItemId as the request code, and mRequestDest records which screen was launched.
 */
public class ViewCamera implements ViewReport {
	private static final BitmapFactory.Options OPTION = new BitmapFactory.Options();
	/**
	 * Caps the free-text comment at 128 characters.
	 */
	private static final InputFilter[] FILTERS = new InputFilter[] {
			new InputFilter.LengthFilter(128)
	};

	protected LinearLayout mButtons;

	/**
	 * True for PIX, PIV and PIH item types. It selects the picker button over the camera button,
	 * the delete-dialog wording, and the follow-up preview in onActivityResult.
	 */
	private boolean mIsPicker;

	/**
	 * Fixed in the constructor; when true, drawEditStatus colours the title from the report's edit
	 * state.
	 */
	private boolean mEditingStatusVisualize;
	private LinearLayout mTitleView;
	private EditText mComment;

	protected ReportViewActivity mActivity;
	private Button mPicker;
	private Bitmap mBitmap = null;
	private  Button mDelete;
	private ImageView mImage;
	/**
	 * Only picker items can be editable here; camera items get false even when the task itself is
	 * editable.
	 */
	private boolean mIsEditable;
	/**
	 * The item's length value, reused as an image source code and compared with the IMAGE_TYPE_
	 * constants.
	 */
	private long mLength;
	/**
	 * -1 means no pending source. 0 (album) or 1 (camera) makes the next preview result open a
	 * second, editable preview, after which it is reset to -1.
	 */
	private int mNewType = -1;
	private String mInitialValue;

	/**
	 * SQUARE for meter items, VERTICAL or HORIZONTAL from the type's initial input mode, otherwise
	 * AUTO. It is passed to CameraActivity, and SQUARE together with a non-null mMeterId is the
	 * test for meter mode throughout.
	 */
	private CameraActivity.TakePhotoMode mTakePhotoType;

	/**
	 * Set just before each startActivityForResult to one of the RESULT_FROM_ constants.
	 * onActivityResult switches on it rather than on the request code, so only the most recent
	 * launch can be routed.
	 */
	protected int mRequestDest;
	/**
	 * Non-null only for meter-enabled items; a non-null value makes updateImage call the meter API
	 * after every image change.
	 */
	private Long mMeterId;
	private EditText mMeterValue;
	private LinearLayout mMeterLayout;
	private TextView mMeterErrorText;
	private MeterValueFocusOut mFocusOut;
	private ProgressDialog mMeterProgress;
	/**
	 * Target image size: 500 by 500 for meter items, otherwise the item's width and height cast to
	 * int. Both constructor branches must assign it because the field is final.
	 */
	private final int mWidth;
	private final int mHeight;
	private boolean mIsMeterEditable;
	private Button mRetryButton;
	protected Button mCamera = null;
	/**
	 * Picker item whose mLength is 2: the gallery result is saved straight into the report without
	 * a preview.
	 */
	private boolean mIsImageAttachOnly;
	protected ReportCamera mReport;

	public static final String SA_GRID = "SA_Grid";
	public static final int RESULT_FROM_CAMERA = 1;
	public static final int RESULT_FROM_PICKER = 2;
	public static final int RESULT_FROM_PREVIEW = 3;
	public static final int RESULT_FROM_IMAGEEDIT = 4;

	private static final int SQUARE_PHOTO_SIZE = 500;
	public static final String KEY_PICTURE = "picture";
	public static final String KEY_DIRECTION = "direction";
	public static final String KEY_ORIENTATION = "orientation";

	/**
	 * Source codes held in mLength: 0 asks the user, 1 album, 2 album without preview, 3 camera, 4
	 * and 5 blank sheets, 6 and 7 grid sheets.
	 */
	private static final long IMAGE_TYPE_USER_SELECT = 0;
	private static final long IMAGE_TYPE_PHOTOGRAPHY = 3;
	private static final long IMAGE_TYPE_IMAGE_ATTACHMENT = 1;
	private static final long IMAGE_TYPE_IMAGE_ATTACHMENT_NO_DRAWING = 2;
	private static final long IMAGE_TYPE_BLANK_PAPER_PORTRAIT = 4;
	private static final long IMAGE_TYPE_BLANK_PAPER_LANDSCAPE = 5;
	private static final long IMAGE_TYPE_SECTION_PAPER_PORTRAIT = 6;
	private static final long IMAGE_TYPE_SECTION_PAPER_LANDSCAPE = 7;

	/**
	 * Past-report widgets. They are all null unless the past-report setting is on and the item is
	 * editable and not read-only; mPastMeterValue also needs a meter item.
	 */
	private final TextView mPastMeterValue;
	private final LinearLayout mPastPhotoAndComment;
	private final ImageView mPastImage;
	private final TextView mPastComment;
	private final DbAdapter mDbAdapter;

	protected final int mItemId;
	protected ReportItem mReportItem;
	protected final ReportEditStatus mReportEditStatus;

	/**
	 * Builds every widget up front; which ones exist depends on status.isEditable(), isRead and
	 * whether the item has a meter. No report data is shown yet: init or load must run before
	 * setValues, because it reads mReport.
	 */
	public ViewCamera(ReportViewActivity activity, String taskId, Task.Status status, ReportEditStatus rstatus,
			ReportItem item, DbAdapter adapter, boolean isRead) {
		this.mActivity = activity;
		this.mDbAdapter = adapter;
		this.mReportEditStatus = rstatus;

		// Default mode; the meter and non-meter branches below may replace it.
		mTakePhotoType = CameraActivity.TakePhotoMode.AUTO;

		// 機器連携
		if (item.isEnabledMeter()) {
			mMeterId = item.getMeterId();
			// Meter photos are always taken square at 500 pixels.
			mTakePhotoType = CameraActivity.TakePhotoMode.SQUARE;
			mWidth = SQUARE_PHOTO_SIZE;
			mHeight = SQUARE_PHOTO_SIZE;
			/* root layout */ {
				mMeterLayout = new LinearLayout(activity);
				mMeterLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Weight 1 lets the meter text box take the row width left beside the retry
				// button.
				params.weight = 1;
				// 編集可能な場合
				if (status.isEditable() && !isRead) {
					/* meter value */ {
						mIsMeterEditable = true;
						mFocusOut = new MeterValueFocusOut();

						mMeterProgress = SAUtils.createSpinnerProgress(mActivity,
								R.string.meter_indicator_message, false);
						// Numeric field limited to 24 characters by the numeric-string and
						// single-line filters; losing focus stores its text through
						// MeterValueFocusOut.
						mMeterValue = new NumberInputEditText(activity, item, null, null);
						List<InputFilter> filters = new ArrayList<>();
						filters.add(new InputFilter.LengthFilter(24));
						filters.add(FilterUtils.FILTER_NUMERICSTRING);
						filters.add(FilterUtils.FILTER_SINGLE_LINE);
						mMeterValue.setFilters(filters.toArray(new InputFilter[filters.size()]));
						mMeterValue.setOnFocusChangeListener(mFocusOut);
					}
					/* button */ {
						mRetryButton = new Button(activity);
						mRetryButton.setText(R.string.meter_retry_button_title);
						mRetryButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// 既に値が入っている場合、ダイアログで確認する
								if( mMeterValue.getText()!= null && mMeterValue.getText().length() > 0 ){
									// ボタン押下時の処理
									DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Reruns the meter API on the current image; on
											// success its value replaces the one in the field.
											callPostMeterImagesTask();
										}
									};

									// キャンセルがクリックされた時の処理
									DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// 何もしない
										}
									};

									SAUtils.showUpdateDialog(mActivity, R.string.confirm_update_report, confirmListener, cancelListener);
								}else{
									// 値が入っていない場合は、ダイアログ不要
									callPostMeterImagesTask();
								}
							}
						});
					}
					/* error */ {
						mMeterErrorText = new TextView(activity);
						LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						// Small top and bottom margins separate the error line from the meter row
						// and the comment.
						params1.setMargins(0, 7, 0, 5);
						mMeterErrorText.setLayoutParams(params1);
						mMeterErrorText.setTextColor(activity.getResources().getColor(R.color.report_item_title_required));
					}
					/* add */ {
						mMeterLayout.addView(mMeterValue, params);
						mMeterLayout.addView(mRetryButton);
					}
				} else {
					// Read-only meter items get a plain text box with no retry button or error
					// line, so mRetryButton and mMeterErrorText stay null and later code
					// null-checks them.
					mMeterValue = SAUtils.createReadOnlyTextBox(activity);
					mMeterLayout.addView(mMeterValue, params);
				}
			}
		} else {
			// Non-meter items have no progress dialog, meter id or meter row; their size comes
			// from the item.
			mMeterProgress = null;
			mMeterId = null;
			mMeterLayout = null;
			mWidth = (int) item.getWidth();
			mHeight = (int) item.getHeight();

			// 'V' forces vertical, 'H' horizontal; any other mode keeps AUTO.
			char initialMode = item.getType().getInitialInputMode();
			if (initialMode == 'V') {
				mTakePhotoType = CameraActivity.TakePhotoMode.VERTICAL;
			} else if (initialMode == 'H') {
				mTakePhotoType = CameraActivity.TakePhotoMode.HORIZONTAL;
			}
		}

		mIsPicker = item.getType() == ReportItem.KnownType.PIX
				|| item.getType() == ReportItem.KnownType.PIV
				|| item.getType() == ReportItem.KnownType.PIH;

		// Edit-state colouring applies only when not reading, the setting is on, and either the
		// task is not yet reported or it is reported but still editable and a second setting
		// allows it.
		mEditingStatusVisualize = isRead == false
				&& Settings.getEditingStatusVisualize(activity)
				&& (status.isReported() == false ||
						(status.isEditable() && Settings.getEditingStatusVisualizeReported(activity)));

		mTitleView = SAUtils.createTitleViewLayout(activity, item.getItemName(), item.isRequired(), item.getDescription());
		// Integer form of the item id, used as the request code for every activity started here.
		mItemId = SAUtils.getIntId(item.getItemId());

		mImage = new ImageButton(activity);
		// Fixed 400 by 400 pixel area for the thumbnail, centred.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(400, 400);
		imageParams.gravity = Gravity.CENTER_HORIZONTAL;

		mIsEditable = mIsPicker && status.isEditable() && !isRead;
		mLength = item.getItemLength();
		mInitialValue = item.getInitialValue();
		// Length code 2 on a picker item means attach only.
		mIsImageAttachOnly = mIsPicker && mLength == IMAGE_TYPE_IMAGE_ATTACHMENT_NO_DRAWING;

		mImage.setLayoutParams(imageParams);
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImage.setPadding(0, 0, 0, 0);
		mImage.setBackgroundColor(Color.TRANSPARENT);
		// Tapping the thumbnail opens the stored file in preview, editable only for editable
		// picker items that are not attach-only; with no path nothing happens.
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = mReport.getPath();
				if (path != null && path.length() > 0) {
					startPreview(path, false, (mIsEditable && !mIsImageAttachOnly), false);
				}
			}
		});

		// Kept for the template and item ids written into every log line.
		mReportItem = item;
		// 過去報告値を出力する
		if (Settings.getEnableViewPostReport(activity) && status.isEditable() && !isRead) {
			// 画像と同じレイアウトパラメータを共有する
			imageParams.weight = 1;

			/* root layout */ {
				LinearLayout rootLayout = new LinearLayout(activity);
				rootLayout.setOrientation(LinearLayout.VERTICAL);
				rootLayout.setLayoutParams(imageParams);

				/* meter */ {
					if (item.isEnabledMeter()) {
						mPastMeterValue = SAUtils.createPastTextView(activity);
						mPastMeterValue.setMaxLines(1);
						rootLayout.addView(mPastMeterValue);
					} else {
						mPastMeterValue = null;
					}
				}
				mPastPhotoAndComment = new LinearLayout(activity);
				mPastPhotoAndComment.setOrientation(LinearLayout.HORIZONTAL);

				/* settings image */ {
					mPastImage = new ImageButton(activity);
					mPastImage.setLayoutParams(imageParams);
					mPastImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mPastImage.setPadding(0, 0, 0, 0);
					mPastImage.setBackgroundColor(Color.TRANSPARENT);
				}
				/* settings comment */ {
					mPastComment = SAUtils.createPastTextView(activity);
					mPastComment.setMaxLines(10);
					mPastComment.setMovementMethod(ScrollingMovementMethod.getInstance());

					// Touches on the outer scroll view let it intercept again, while touches on
					// the past comment stop ancestors from intercepting. This lets the ten-line
					// comment scroll inside the outer scroll view. Both listeners return false so
					// normal touch handling still runs.
					activity.getScrollView().setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							mPastComment.getParent().requestDisallowInterceptTouchEvent(false);
							return false;
						}
					});
					mPastComment.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							mPastComment.getParent().requestDisallowInterceptTouchEvent(true);
							return false;
						}
					});
				}
				/* add */ {
					// Past image on the left; on the right a column holding the past meter value,
					// when present, above the past comment.
					mPastPhotoAndComment.addView(mPastImage);

					rootLayout.addView(mPastComment);
					mPastPhotoAndComment.addView(rootLayout);
				}
			}
		} else {
			mPastPhotoAndComment = null;
			mPastImage = null;
			mPastComment = null;
			mPastMeterValue = null;
		}
		// 編集可能な場合
		if (status.isEditable() && !isRead) {
			/* create ui */ {
				// Multi-line text input limited by FILTERS.
				mComment = new EditText(activity);
				mComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				mComment.setFilters(FILTERS);
				mComment.setHint(mActivity.getText(R.string.placeholder_report_item_comment));
			}
			/* buttons */ {
				mButtons = new LinearLayout(activity);
				mButtons.setOrientation(LinearLayout.HORIZONTAL);
				// The camera or picker button is added before the delete button, so delete always
				// comes last; subclasses can override createButtons.
				createButtons();
				mDelete = new Button(activity);
				mDelete.setText(R.string.delete);
				mDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Picker items and camera items use different confirmation texts.
						int title = mIsPicker ?
								R.string.confirm_delete_image
								: R.string.confirm_delete_picture;

						/* dialog */
						SAUtils.showConfirmDelete(activity, title, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 選択された画像を削除
								mReport.clear();
								// Redraws from the cleared report; if its thumbnail is now empty,
								// setValues hides the image, delete button and comment.
								setValues();

								// ログを出力
								ClientLog.i(mActivity, "レポート", "写真削除",
										"taskId=" + mReport.getTaskId() +
										"reportId=" + mReport.getReportId() +
										", templateId=" + mReportItem.getTemplateId() +
										", templateVersion=" + mReportItem.getTemplateVersion() +
										", itemId=" + mReportItem.getItemId()
										);
							}
						});
					}
				});
				mButtons.addView(mDelete);
			}
		} else {
			// Read-only comment box and no buttons, so mDelete stays null and is null-checked
			// later.
			mComment = SAUtils.createReadOnlyTextBox(activity);
			mButtons = null;
		}
	}

	@Override
	public void init(String reportFormId, Task.Status templateStatus, String taskId, ReportItem item) throws IOException {
		initReport(mActivity, reportFormId, taskId, item);
		setValues();
		drawEditStatus();
	}

	@Override
	public View getTitleView() {
		return mTitleView;
	}

	/**
	 * Hook for subclasses; picker items get the select button, all others the camera button.
	 */
	protected void createButtons() {
		if (mIsPicker) {
			mButtons.addView(createPickerButton());
		} else {
			mButtons.addView(createCameraButton());
		}
	}

	/**
	 * Full-width button with weight 1, kept in mCamera so destroy can drop it.
	 */
	protected Button createCameraButton() {
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		mCamera = new Button(mActivity);
		mCamera.setLayoutParams(buttonParams);
		mCamera.setText(R.string.take_picture);
		mCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCamera();
			}
		});

		return mCamera;
	}

	private Button createPickerButton() {
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mPicker = new Button(mActivity);
		mPicker.setLayoutParams(buttonParams);
		mPicker.setText(R.string.select_picture);
		mPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});
		return mPicker;
	}

	/**
	 * Attach-only items always go straight to the album. Otherwise mLength picks the source: 0
	 * asks through a dialog, 3 camera, 1 album, 4 to 7 generate a sheet and open it in preview as
	 * new, editable and awaiting confirmation. Any value outside 0 to 7 does nothing.
	 */
	private void selectImage() {
		if (mIsImageAttachOnly) {
			startAlbum();
			return;
		}
		if (mLength == IMAGE_TYPE_USER_SELECT) {
			showImageSelectDialog();
		} else if (mLength == IMAGE_TYPE_PHOTOGRAPHY) {
			// Same marker the dialog sets for its camera entry, so the first preview result opens
			// an editable second preview.
			mNewType = 1;
			startCamera();
		} else if (mLength == IMAGE_TYPE_IMAGE_ATTACHMENT_NO_DRAWING) {
		} else if (mLength == IMAGE_TYPE_IMAGE_ATTACHMENT) {
			mNewType = 0;
			startAlbum();
		} else if (mLength == IMAGE_TYPE_BLANK_PAPER_PORTRAIT) {
			ClientLog.i(mActivity, "レポート", "白紙(縦)選択",
					"taskId=" + mReport.getTaskId() +
					"reportId=" + mReport.getReportId() +
					", templateId=" + mReportItem.getTemplateId() +
					", templateVersion=" + mReportItem.getTemplateVersion() +
					", itemId=" + mReportItem.getItemId()
					);
			// Type 1 is a plain white sheet; true makes it portrait.
			String blankPaper = createBitmap(1, true);
			startPreview(blankPaper, true, true, true);
		} else if (mLength == IMAGE_TYPE_BLANK_PAPER_LANDSCAPE) {
			ClientLog.i(mActivity, "レポート", "白紙(横)選択",
					"taskId=" + mReport.getTaskId() +
					"reportId=" + mReport.getReportId() +
					", templateId=" + mReportItem.getTemplateId() +
					", templateVersion=" + mReportItem.getTemplateVersion() +
					", itemId=" + mReportItem.getItemId()
					);
			String blankPaper = createBitmap(1, false);
			startPreview(blankPaper, true, true, true);
		} else if (mLength == IMAGE_TYPE_SECTION_PAPER_PORTRAIT) {
			ClientLog.i(mActivity, "レポート", "方眼紙(縦)選択",
					"taskId=" + mReport.getTaskId() +
					"reportId=" + mReport.getReportId() +
					", templateId=" + mReportItem.getTemplateId() +
					", templateVersion=" + mReportItem.getTemplateVersion() +
					", itemId=" + mReportItem.getItemId()
					);
			// Type 2 is the grid sheet.
			String blankPaper = createBitmap(2, true);
			startPreview(blankPaper, true, true, true);
		} else if (mLength == IMAGE_TYPE_SECTION_PAPER_LANDSCAPE) {
			ClientLog.i(mActivity, "レポート", "方眼紙(横)選択",
					"taskId=" + mReport.getTaskId() +
					"reportId=" + mReport.getReportId() +
					", templateId=" + mReportItem.getTemplateId() +
					", templateVersion=" + mReportItem.getTemplateVersion() +
					", itemId=" + mReportItem.getItemId()
					);
			String blankPaper = createBitmap(2, false);
			startPreview(blankPaper, true, true, true);
		}
	}

	/**
	 * Dialog positions map to sources: 0 album, 1 camera, 2 and 3 blank portrait and landscape, 4
	 * and 5 grid portrait and landscape. The position is stored in mNewType, so only the album and
	 * camera choices trigger the follow-up preview.
	 */
	private void showImageSelectDialog() {
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.dialog_title_image_select)
		.setItems(R.array.image_select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed before any activity starts.
				dialog.dismiss();
				mNewType = which;
				switch (which) {
				case 0:
					startAlbum();
					break;
				case 1:
					startCamera();
					break;
				case 2: {
					ClientLog.i(mActivity, "レポート", "白紙(縦)選択",
							"taskId=" + mReport.getTaskId() +
							"reportId=" + mReport.getReportId() +
							", templateId=" + mReportItem.getTemplateId() +
							", templateVersion=" + mReportItem.getTemplateVersion() +
							", itemId=" + mReportItem.getItemId()
							);
					String blankPaper = createBitmap(1, true);
					startPreview(blankPaper, true, true, true);
					break;
				}
				case 3: {
					ClientLog.i(mActivity, "レポート", "白紙(横)選択",
							"taskId=" + mReport.getTaskId() +
							"reportId=" + mReport.getReportId() +
							", templateId=" + mReportItem.getTemplateId() +
							", templateVersion=" + mReportItem.getTemplateVersion() +
							", itemId=" + mReportItem.getItemId()
							);
					String blankPaper = createBitmap(1, false);
					startPreview(blankPaper, true, true, true);
					break;
				}
				case 4: {
					ClientLog.i(mActivity, "レポート", "方眼紙(縦)選択",
							"taskId=" + mReport.getTaskId() +
							"reportId=" + mReport.getReportId() +
							", templateId=" + mReportItem.getTemplateId() +
							", templateVersion=" + mReportItem.getTemplateVersion() +
							", itemId=" + mReportItem.getItemId()
							);
					String blankPaper = createBitmap(2, true);
					startPreview(blankPaper, true, true, true);
					break;
				}
				case 5: {
					ClientLog.i(mActivity, "レポート", "方眼紙(横)選択",
							"taskId=" + mReport.getTaskId() +
							"reportId=" + mReport.getReportId() +
							", templateId=" + mReportItem.getTemplateId() +
							", templateVersion=" + mReportItem.getTemplateVersion() +
							", itemId=" + mReportItem.getItemId()
							);
					String blankPaper = createBitmap(2, false);
					startPreview(blankPaper, true, true, true);
					break;
				}
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Draws a white sheet (type 1) or a white sheet with a grey grid (type 2); any other type
	 * leaves the bitmap transparent. It saves the bitmap through SAUtils.savePicture and returns
	 * that path. Portrait swaps the stored size: with mWidth 800 and mHeight 600, portrait gives
	 * 600 wide by 800 high.
	 */
	private String createBitmap(int type, boolean isPortrait) {
		String path = null;

		int width = isPortrait ? mHeight : mWidth;
		int height = isPortrait ? mWidth : mHeight;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// blank
		if (type == 1) {
			canvas.drawColor(0xffffffff);
		}
		// SA grid
		if (type == 2) {
			canvas.drawColor(0xffffffff);

			Paint dashedPaint = new Paint();// 点線
			dashedPaint.setPathEffect(new DashPathEffect(new float[] { 4, 2 }, 0));
			dashedPaint.setStyle(Paint.Style.STROKE);
			dashedPaint.setStrokeWidth(1);
			dashedPaint.setColor(Color.rgb(200,200,200));

			Paint solidPaint = new Paint();// 実線
			solidPaint.setStyle(Paint.Style.STROKE);
			solidPaint.setStrokeWidth(2);
			solidPaint.setColor(Color.rgb(200,200,200));

			// 縦
			int x_cnt = 0;
			// A line every 10 pixels; every tenth line (x = 0, 100, 200 ...) is solid and 2 pixels
			// wide, the rest dashed 4 on, 2 off. A 600-pixel-wide sheet gets 60 vertical lines, 6
			// of them solid; rows follow the same rule.
			for (int x = 0; x < width; x += 10) {
				if (x_cnt % 10 == 0) {
					// 実線
					canvas.drawLine(x, 0, x, height, solidPaint);
				} else {
					// 点線
					canvas.drawLine(x, 0, x, height, dashedPaint);
				}
				x_cnt++;
			}
			// 横
			int y_cnt = 0;
			for (int y = 0; y < height; y += 10) {
				if (y_cnt % 10 == 0) {
					// 実線
					canvas.drawLine(0, y, width, y, solidPaint);
				} else {
					// 点線
					canvas.drawLine(0, y, width, y, dashedPaint);
				}
				y_cnt++;
			}
		}

		// For grid sheets the saved file is tagged with SA_GRID in the EXIF model field.
		path = SAUtils.savePicture(mActivity, bitmap);
		if(type == 2) {
			// 方眼紙用のEXIF
			SAUtils.setPictureExif(path, ExifInterface.TAG_MODEL, SA_GRID);
		}
		// Only the saved file is needed from here on, so the pixel memory is released at once.
		if(bitmap != null){
			bitmap.recycle();
		}
		return path;
	}

	/**
	 * Always sends the picture path. picture_confirm, picture_can_edit and picture_new are added
	 * only when true, and the item's initial value only when present. The result comes back
	 * through onActivityResult as RESULT_FROM_PREVIEW.
	 */
	private void startPreview(String mPicture, boolean picture_confirm, boolean canEdit, boolean isNew) {
		Intent intent = new Intent(mActivity, PreviewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(KEY_PICTURE, mPicture);
		if(picture_confirm){
			intent.putExtra("picture_confirm" , true);
		}
		if(canEdit){
			intent.putExtra("picture_can_edit" , true);
		}
		if(isNew){
			intent.putExtra("picture_new" , true);
		}
		if(mInitialValue != null) {
			intent.putExtra("picture_initial_value" , mInitialValue);
		}
		mRequestDest = RESULT_FROM_PREVIEW;
		mActivity.startActivityForResult(intent, mItemId);
	}

	private void startAlbum() {
		// ログを出力
		ClientLog.i(mActivity, "レポート", "画像添付開始",
				"taskId=" + mReport.getTaskId() +
				"reportId=" + mReport.getReportId() +
				", templateId=" + mReportItem.getTemplateId() +
				", templateVersion=" + mReportItem.getTemplateVersion() +
				", itemId=" + mReportItem.getItemId()
				);
		// Lionモードではログアウトイベントを抑止する
		if (Settings.isLionMode(mActivity)) {
			Settings.setNotLogoutEvent(mActivity, true);
		}
		// Generic pick of any image type; the result arrives as a content URI in the data.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Set before launching, so the result is routed to the picker branch.
		mRequestDest = RESULT_FROM_PICKER;
		try{
			mActivity.startActivityForResult(intent, mItemId);
		} catch (ActivityNotFoundException e) {
			// With no gallery app, a short toast and a warning log replace the launch.
			Toast.makeText(mActivity, R.string.msg_no_application_available_photo_gallery,
					Toast.LENGTH_SHORT).show();
			// ログを出力
			ClientLog.w(mActivity, "レポート", "画像選択アプリが存在しない",
					"taskId=" + mReport.getTaskId() +
					"reportId=" + mReport.getReportId() +
					", templateId=" + mReportItem.getTemplateId() +
					", templateVersion=" + mReportItem.getTemplateVersion() +
					", itemId=" + mReportItem.getItemId()
					);
		}
	}
	/**
	 * Sends the target size and photo mode; the enum is passed as a Serializable extra.
	 */
	protected void startCamera() {
		Intent intent = new Intent(mActivity, CameraActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("width", mWidth);
		intent.putExtra("height", mHeight);
		intent.putExtra("photo_mode", mTakePhotoType);
		mRequestDest = RESULT_FROM_CAMERA;
		mActivity.startActivityForResult(intent, mItemId);
	}
    /* load & save */
	protected void initReport(Context ctx, String reportFormId, String taskId, ReportItem item) throws IOException {
		// With no saved edit status, the report starts as UNEDITED.
		EditStatus editStatus = (mReportEditStatus != null) ?
				mReportEditStatus.getEditStatus() : EditStatus.UNEDITED;

		mReport = new ReportCamera(ctx, reportFormId, taskId, item, editStatus);
		mReport.setMeterId(item.getMeterId());
	}

	/**
	 * Recycles the previous thumbnail before decoding the new one. An empty or missing thumbnail
	 * hides the image, delete button and comment through setVisibility; otherwise the decoded
	 * bitmap is shown and kept in mBitmap for later recycling.
	 */
	private void setValues() {
		int visibleValue = View.VISIBLE;
		if (mBitmap != null) {
			mBitmap.recycle();
		}

		byte[] thumb = mReport.getThumbnail();
		if (thumb == null || thumb.length == 0) {
			visibleValue = View.GONE;
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			mImage.setImageBitmap(bitmap);

			mBitmap = bitmap;
		}

		// Protected so subclasses can show or hide their own widgets together with the image.
		setVisibility(visibleValue);
		/* comment */ {
			String comment = (String) mReport.getOption().getValues().get(Key.COMMENT.getKey());
			mComment.setText(comment);
			// 編集不可能で値がない場合はGoneにする。
			if ((comment == null || comment.length() == 0) && !mComment.isClickable()) {
				mComment.setVisibility(View.GONE);
			}
		}
		// 機器連携あり
		if (mTakePhotoType == CameraActivity.TakePhotoMode.SQUARE && mMeterId != null) {
			mMeterLayout.setVisibility(View.VISIBLE);
			if (mRetryButton != null) {
				mRetryButton.setVisibility(visibleValue);
			}
			// 値を設定
			String meterVal = (String) mReport.getOption().getValues().get(Key.METER_VALUE.getKey());
			mMeterValue.setText(meterVal);

			// ＋α表示
			if (mMeterErrorText != null) {
				mMeterErrorText.setVisibility(View.GONE);
				// エラーコード
				String apiErrorResult = (String) mReport.getOption().getValues().get(Key.HAKARU_API_ERROR_CODE.getKey());
				if (apiErrorResult != null && apiErrorResult.length() > 0) {
					try {
						String[] splited = apiErrorResult.split("-");
						if (splited.length > 0) {
							HttpStatusCode httpCode = HttpStatusCode.getInstance(Integer.parseInt(splited[0]));
							String error = null;
							// 内部ステータスコードが存在する場合
							if (splited.length == 2) {
								int errCode = Integer.parseInt(splited[1]);
								error = PostMeterImagesTask.createErrorMessage(mActivity, httpCode, errCode);
							} else {
								error = (String) mActivity.getText(httpCode.getId());
							}
							if (error != null) {
								mMeterErrorText.setText(error);
								// ＋αメッセージが表示
								mMeterErrorText.setVisibility(View.VISIBLE);
							}
						}
					} catch (NumberFormatException e) {
						// A code that does not parse is blanked so later calls skip it.
						mReport.getOption().getValues().put(Key.HAKARU_API_ERROR_CODE.getKey(), "");
					}
				} else {
					// With no stored code, the error line is shown only if it already holds text.
					// For example, onFails for a non-HTTP status sets the text but stores no code,
					// then calls setValues.
					if (mMeterErrorText.getText() != null && mMeterErrorText.getText().length() > 0) {
						mMeterErrorText.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Image, delete button (when it exists) and comment are shown or hidden together.
	 */
	protected void setVisibility(int visibleValue) {
		mImage.setVisibility(visibleValue);
		if (mDelete != null) {
			mDelete.setVisibility(visibleValue);
		}
		mComment.setVisibility(visibleValue);
	}

	@Override
	public void load(List<AbstractReport> reports) {
		// Same as the two-argument form with no past-report data.
		load(reports, null);
	}

	@Override
	public void load(List<AbstractReport> reports, ReportPastInfo reportPastInfo) {
		if (reports != null && reports.size() > 0) {
			mReport = (ReportCamera) reports.get(0);
			if (mMeterId != null) {
				mReport.setMeterId(mMeterId);
			}
			setValues();

			drawEditStatus();
		}
		// レポート参照から呼び出す場合
		if(reportPastInfo != null && reportPastInfo.getReportList() != null && reportPastInfo.getReportList().size() > 0){
			// Captured by the click listener below, so each tap previews this past report's file.
			ReportCamera pastCamera = (ReportCamera) reportPastInfo.getReportList().get(0);

			// 過去写真表示エリアが存在すれば表示する。
			if(pastCamera != null && mPastPhotoAndComment != null && mPastImage != null && mPastComment != null){
				// 表示領域を表示する
				mPastPhotoAndComment.setVisibility(View.VISIBLE);
				setPastValue(pastCamera);
				mPastImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String path = pastCamera.getPath();
						if (path != null && path.length() > 0) {
							// Past images open read-only: no confirm, no edit, not new.
							startPreview(path, false, false, false);
						}
					}
				});
			}else{
				// 非表示にする
				if(mPastPhotoAndComment != null){
					mPastPhotoAndComment.setVisibility(View.GONE);
				}
			}
		}else{
			// 表示領域はGoneして非表示
			if(mPastPhotoAndComment != null){
				mPastPhotoAndComment.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the past row only when the thumbnail and the meter value are both empty, and sets the
	 * past comment only when a thumbnail exists. The no-image, no-meter-value and no-comment
	 * placeholders appear only for meter items, where mPastMeterValue exists.
	 */
	private void setPastValue(ReportCamera pastReportCamera) {
		byte[] thumb = pastReportCamera.getThumbnail();
		boolean isGone = false;

		String meterVal = (String) pastReportCamera.getOption().getValues().get(Key.METER_VALUE.getKey());
		if (thumb == null || thumb.length == 0) {
			isGone = true;
		}
		// 写真の表示・非表示
		if (isGone && (meterVal == null || meterVal.length() == 0)) {
			mPastPhotoAndComment.setVisibility(View.GONE);
		} else {
			if (!isGone) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
				mPastImage.setImageBitmap(bitmap);
				String comment = (String) pastReportCamera.getOption().getValues().get(Key.COMMENT.getKey());
				mPastComment.setText(comment);
			}
			if (mPastMeterValue != null) {
				if (meterVal != null && meterVal.length() > 0) {
					mPastMeterValue.setText(meterVal);
				} else {
					mPastMeterValue.setText(mActivity.getText(R.string.past_reference_no_meter_value));
				}
				// 画像が存在しない場合
				if(isGone){
					mPastImage.setImageResource(R.drawable.no_image_past_reference);
				}
				// コメントが無い場合
				if (mPastComment.getText() == null || mPastComment.getText().length() == 0) {

					mPastComment.setText(mActivity.getText(R.string.past_reference_no_comment));
				}
			}
		}
	}

	@Override
	public List<AbstractReport> getReport() {
		// The comment is copied only while its field is visible, so a hidden comment leaves the
		// stored value untouched.
		if (mComment.getVisibility() == View.VISIBLE) {
			Editable editableText = mComment.getText();
			((DateOption)mReport.getOption()).setComment(editableText);
		}
		// Meter mode also copies the meter field's current text into the options.
		if (mTakePhotoType == CameraActivity.TakePhotoMode.SQUARE && mMeterId != null) {
			mReport.getOption().getValues().put(Key.METER_VALUE.getKey(), String.valueOf(mMeterValue.getText()));
		}

		// Returns a new one-element list holding the live report object.
		List<AbstractReport> list = new ArrayList<AbstractReport>();
		list.add(mReport);
		return list;
	}

	@Override
	public void setView(ViewGroup parent) {
		parent.addView(mTitleView);
		if (mPastPhotoAndComment != null) {
			parent.addView(mPastPhotoAndComment);
			setPastOptionView(parent);
		}
		parent.addView(mImage);

		if (mTakePhotoType == CameraActivity.TakePhotoMode.SQUARE && mMeterId != null) {
			parent.addView(mMeterLayout);
			if (mMeterErrorText != null) {
				parent.addView(mMeterErrorText);
			}
		}
		setOptionView(parent);
		parent.addView(mComment);
		setWarningLabel(parent);

		if (mButtons != null) {
			parent.addView(mButtons);
		}
	}

	/**
	 * Empty by default; subclasses add widgets here.
	 */
	protected void setOptionView(ViewGroup parent) {
	}

	protected void setPastOptionView(ViewGroup parent) {
	}

	protected void setWarningLabel(ViewGroup parent) {
	}

	@Override
	public boolean isNil() {
		// This view always reports a value, even with no image.
		return false;
	}

	@Override
	public void onBackKeyDown(KeyEvent event) {
		// Clearing focus triggers MeterValueFocusOut, so a typed meter value is stored before
		// leaving.
		if (mIsMeterEditable && mMeterValue != null && mMeterValue instanceof NumberInputEditText) {
			mMeterValue.clearFocus();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Null data returns before any routing, so no alert or preview follows.
		if (data == null) {
			return;
		}
		String path = null;
		switch (mRequestDest) {
		// A path from an OK result goes to a confirming preview; a result without a path,
		// including non-OK results that carry data, shows the no-space alert.
		case RESULT_FROM_CAMERA: {
    		if (resultCode == Activity.RESULT_OK) {
    			path = data.getStringExtra(KEY_PICTURE);
    		}
			if (path != null) {
				startPreview(path, true, false, false);
			} else {
				data.removeExtra(KEY_PICTURE);
				SAUtils.showAlert(mActivity, R.string.dialog_title_file_io, SAStatus.NO_SPACE_ERROR);
			}
			break;
		}
		// An OK pick is rotated from its orientation data and saved at mWidth by mHeight.
		// Attach-only items go straight to updateImage and break out of the switch; the others go
		// to a confirming preview. A missing URI or save failure shows the no-space alert.
		case RESULT_FROM_PICKER: {
			if (resultCode == Activity.RESULT_OK) {
				// ログを出力
				ClientLog.i(mActivity, "レポート", "画像添付完了",
						"taskId=" + mReport.getTaskId() +
						"reportId=" + mReport.getReportId() +
						", templateId=" + mReportItem.getTemplateId() +
						", templateVersion=" + mReportItem.getTemplateVersion() +
						", itemId=" + mReportItem.getItemId()
						);
				Uri resourceUri = data.getData();
				if (resourceUri != null) {
					int rotate = SAUtils.getPictureRotate(mActivity, resourceUri);
					path = SAUtils.savePicture(mActivity, resourceUri, rotate, mWidth, mHeight);
					if (mIsImageAttachOnly && path != null) {
						updateImage(path);
						break;
					}
				}
				if (path != null) {
					startPreview(path, true, false, false);
				} else {
					data.removeExtra(KEY_PICTURE);
					SAUtils.showAlert(mActivity, R.string.dialog_title_file_io, SAStatus.NO_SPACE_ERROR);
					// ログを出力
					ClientLog.i(mActivity, "レポート", "画像添付:ファイル取得失敗",
							"taskId=" + mReport.getTaskId() +
							"reportId=" + mReport.getReportId() +
							", templateId=" + mReportItem.getTemplateId() +
							", templateVersion=" + mReportItem.getTemplateVersion() +
							", itemId=" + mReportItem.getItemId()
							);
				}
			} else {
				// ログを出力
				ClientLog.i(mActivity, "レポート", "画像添付失敗",
						"taskId=" + mReport.getTaskId() +
						"reportId=" + mReport.getReportId() +
						", templateId=" + mReportItem.getTemplateId() +
						", templateVersion=" + mReportItem.getTemplateVersion() +
						", itemId=" + mReportItem.getItemId()
						);
			}
			break;
		}
		case RESULT_FROM_PREVIEW: {
    		// An accepted preview stores the returned path through updateImage.
    		if (resultCode == Activity.RESULT_OK) {
    			path = data.getStringExtra(KEY_PICTURE);
    			updateImage(path);
    		}
            // For album or camera sources whose result carries picture_confirm, the marker is
            // reset and a second preview opens, editable for editable picker items.
            if (mIsPicker && (mNewType == 0 || mNewType == 1) && data.hasExtra("picture_confirm")) {
    			mNewType = -1;
    			startPreview(path, false, mIsEditable, false);
    		}
			break;
		}
		}
	}

	/**
	 * Order matters: the path is set first so setValues can show the new thumbnail, then the
	 * report is marked EDITED and the title recoloured. Finally meter items run
	 * PostMeterImagesTask with the meter id and the report item's value.
	 */
	protected void updateImage(String path) {
		mReport.setPath(path);
		setValues();
		mReport.setEditStatus(EditStatus.EDITED);
		drawEditStatus();
		if (mMeterId != null) {
			callPostMeterImagesTask();
		}
		// ログを出力
		ClientLog.i(mActivity, "レポート", "写真撮影",
				"taskId=" + mReport.getTaskId() +
				"reportId=" + mReport.getReportId() +
				", templateId=" + mReportItem.getTemplateId() +
				", templateVersion=" + mReportItem.getTemplateVersion() +
				", itemId=" + mReportItem.getItemId()
				);
	}

	@Override
	public void destroy() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mReport.clear();
		mReport = null;
		mTitleView = null;
		mComment = null;
		mImage = null;
		if (mButtons != null) {
			mButtons.removeAllViews();
			mButtons= null;
			mDelete = null;
		}
		mCamera = null;
		mPicker = null;
		mBitmap = null;
		mActivity = null;
		if (mMeterLayout != null) {
			mMeterLayout.removeAllViews();
			mMeterValue = null;
			mMeterErrorText = null;
			mRetryButton = null;
		}
		mMeterProgress = null;
	}

	private void drawEditStatus() {
		if (mEditingStatusVisualize) {
			// Only positive resource ids are applied; zero or less leaves the title background
			// unchanged.
			int resourceId = mReport.getBackgroundResouceId();
			if (resourceId > 0) {
				mTitleView.setBackgroundResource(resourceId);
			}
		}
	}

	static {
		// 入力データサイズを小さくするための設定
		OPTION.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	public void setNumberViewCallBack(NumberInputEditText.NumberViewCallBack callBack) {
		// Acts only when mMeterValue is a NumberInputEditText, which the constructor creates only
		// for editable meter items; a null field fails the instanceof test.
		if (mMeterValue instanceof NumberInputEditText) {
			((NumberInputEditText) mMeterValue).setNumberViewCallBack(callBack);
		}
	}

	protected DbAdapter getDbAdapter() {
		return mDbAdapter;
	}

	private void updateOptionMeterValue(String value) {
		// Any stored meter value, typed or from the API, marks the report edited and recolours the
		// title.
		mReport.setEditStatus(EditStatus.EDITED);
		drawEditStatus();
		mReport.getOption().getValues().put(Key.METER_VALUE.getKey(), value);
	}

	/**
	 * Saves a visible comment first, then clears the error line and the stored error code, so a
	 * stale error cannot reappear through setValues. The task's callbacks show and dismiss the
	 * progress dialog, record the value or the error, and both outcomes end with setValues.
	 */
	private void callPostMeterImagesTask() {
		if (mComment.getVisibility() == View.VISIBLE) {
			Editable editableText = mComment.getText();
			((DateOption)mReport.getOption()).setComment(editableText);
		}
		// ログを出力
		ClientLog.i(mActivity, "レポート", "メーターAPI実行",
				"taskId=" + mReport.getTaskId() +
				"reportId=" + mReport.getReportId() +
				", templateId=" + mReportItem.getTemplateId() +
				", templateVersion=" + mReportItem.getTemplateVersion() +
				", itemId=" + mReportItem.getItemId() +
				",meterId=" + mReportItem.getMeterId()
				);
		if (mMeterErrorText != null) {
			mMeterErrorText.setText("");
		}
		mReport.getOption().getValues().put(Key.HAKARU_API_ERROR_CODE.getKey(), "");
		new PostMeterImagesTask(mActivity, new PostMeterImagesTask.OnEventListener() {

			@Override
			public void onPreExecute() {
				if (mMeterProgress != null) {
					mMeterProgress.show();
				}
			}

			@Override
			public void onPostExecute() {
				if (mMeterProgress != null) {
					mMeterProgress.dismiss();
				}
			}

			@Override
			public void onSuccess(String meterValue) {
				updateOptionMeterValue(meterValue);
				// The API's value is also kept under its own key, separate from the editable
				// METER_VALUE.
				mReport.getOption().getValues().put(Key.API_METER_VALUE.getKey(), meterValue);
				// ログを出力
				ClientLog.i(mActivity, "レポート", "メーターAPI成功",
						"taskId=" + mReport.getTaskId() +
						"reportId=" + mReport.getReportId() +
						", templateId=" + mReportItem.getTemplateId() +
						", templateVersion=" + mReportItem.getTemplateVersion() +
						", itemId=" + mReportItem.getItemId() +
						",meterId=" + mReportItem.getMeterId() +
						",meterValue=" + meterValue
						);
				setValues();
			}

			@Override
			public void onFails(StatusCode statusCode, Integer apiStatusCode) {
				// Only HTTP failures store a code: HTTP 500 with API status 7 becomes "500-7",
				// without an API status just "500".
				if (statusCode instanceof HttpStatusCode) {
					HttpStatusCode httpCode = (HttpStatusCode) statusCode;
					// エラーコードを設定する。
					String errCode = null;
					// 内部ステータス
					if (apiStatusCode != null) {
						errCode = httpCode.getCode() + "-" + apiStatusCode;
					} else {
						errCode = "" + httpCode.getCode();
					}
					mReport.getOption().getValues().put(Key.HAKARU_API_ERROR_CODE.getKey(), errCode);
				}
				// メッセージを抽出
				String statusMessage = PostMeterImagesTask.createErrorMessage(mActivity, statusCode, apiStatusCode);
				// With no specific message, an unauthorized status also opens an alert dialog, and
				// the status code's own string resource becomes the message.
				if (statusMessage == null) {
					if(statusCode == HttpStatusCode.UNAUTHORIZED){
						SAUtils.showAlert(mActivity, R.string.dialog_title_error, statusCode);
					}
					statusMessage = (String) mActivity.getText(statusCode.getId());
				}

				if (mMeterErrorText != null && statusMessage != null) {
					mMeterErrorText.setText(statusMessage);
				}
				// ログを出力
				ClientLog.i(mActivity, "レポート", "メーターAPI失敗",
						"taskId=" + mReport.getTaskId() +
						"reportId=" + mReport.getReportId() +
						", templateId=" + mReportItem.getTemplateId() +
						", templateVersion=" + mReportItem.getTemplateVersion() +
						", itemId=" + mReportItem.getItemId() +
						",meterId=" + mReportItem.getMeterId() +
						",errorMessage=" + statusMessage
						);
				// setValues rebuilds the error line from the stored code; for non-HTTP failures
				// the text just set stays visible through its existing-text branch.
				setValues();
			}
		}, mMeterId, mReport.getItem().getValue().toString()).execute();
	}

	/**
	 * Stores the meter text and marks the report edited whenever the meter field loses focus.
	 */
	private class MeterValueFocusOut implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v.getId() == mMeterValue.getId() && !hasFocus) {
				String meterValue = String.valueOf(mMeterValue.getText());
				updateOptionMeterValue(meterValue);
			}
		}
	}
}
