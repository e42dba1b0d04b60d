/*
 * Builds one voice report item: a title, a play button, option info, a comment box and, when
 * editable, record and delete buttons, plus an optional row for a previously entered voice and
 * comment. Recording runs in a modal dialog. recordControl checks the RECORD_AUDIO permission and
 * starts a VoiceRecorder into a temp file. A 50 ms timer posts elapsed seconds and a level image
 * to the main thread, and completeRecording resets the dialog when recording ends. Applying copies
 * the temp path, start time and length into the ReportVoice in mReport, and setValues then
 * refreshes the views from it. Playback uses a second dialog whose seek bar counts milliseconds;
 * the dialog fields (controlDialog, mCtrlBtn, mCtrlDlgTime) are rebound by whichever dialog opened
 * last.
 */
package jp.co.cyreza.smartattack.android.report;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyreza.android.media.MediaPlay;
import jp.co.cyreza.android.media.MediaRecord;
import jp.co.cyreza.android.media.MediaRecord.RecordState;
import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task.Status;
import jp.co.cyreza.smartattack.android.report.OptionValues.Key;

/**
 * 音声帳票項目の入力・表示用クラス.
 */
public class ViewVoice implements ViewReport {

	/**
	 * Passes MediaRecord's completion callback to completeRecording, which reads the final
	 * RecordState from the recorder itself rather than from the argument.
	 */
	private class VoiceRecorder extends MediaRecord{

		protected void onRecordCompleted(RecordState recordState) {

			completeRecording();
		}

	}

	/**
	 * Passes MediaPlay's completion callback to completePlaying, so the play dialog resets its
	 * button, time label and seek bar.
	 */
	private class VoicePlayer extends MediaPlay {

		protected void onPlayCompleted() {

			completePlaying();
		}
	}

	private String mItemName;

	private LinearLayout mTitleView;
	private EditText mComment;
	private LinearLayout mButtons;
	private Button mDelete;
	/**
	 * True while the current report holds non-empty voice data; setValues sets it, and the record
	 * dialog's apply button uses it to ask before replacing an existing voice.
	 */
	private boolean mVisibility;
	/**
	 * The record or play dialog opened last; setOkBtnState and setCancelBtnState read its buttons,
	 * so they need a dialog to have been created first.
	 */
	private AlertDialog controlDialog = null;
	protected ReportVoice mReport;
	private VoiceRecorder recorder;
	private VoicePlayer player;
	private Timer recordTimer;
	private Timer playTimer;
	/**
	 * These dialog views are re-bound each time a record or play dialog is inflated, and the
	 * timers write into whichever was bound last.
	 */
	private TextView mCtrlDlgMsg = null;
	private TextView mCtrlDlgTime = null;
	private ImageView mCtrlRecLevel = null;
	private ImageView mImage;
	private Button mCtrlBtn = null;
	private SeekBar mSeekBar;
	/**
	 * Wall-clock milliseconds when recording started; setVoiceInfo also stores it as the report's
	 * date.
	 */
	private long recordStartTime = 0;
	/**
	 * Elapsed recording seconds, capped at mItemLength by the record timer and reset to 0 each
	 * time the record button is pressed.
	 */
	private long recordLength = 0;
	private boolean recording = false;
	/**
	 * Limits the editable comment to 128 characters.
	 */
	private static final InputFilter[] FILTERS = new InputFilter[] {
		new InputFilter.LengthFilter(128)
	};
	protected ViewVoiceInfo mVoiceInfo;
	/**
	 * Eight level images; the record timer picks index maxAmplitude / 2048, clamped to 7.
	 */
	private int[] voice_level_image = new int[]{
		R.drawable.ic_voice_level0,
		R.drawable.ic_voice_level1,
		R.drawable.ic_voice_level2,
		R.drawable.ic_voice_level3,
		R.drawable.ic_voice_level4,
		R.drawable.ic_voice_level5,
		R.drawable.ic_voice_level6,
		R.drawable.ic_voice_level7
	};

	/** 以前入力した音声. */
	private LinearLayout mPastVoiceAndComment;

	/** 以前入力した音声の再生ボタン. */
	private ImageView mPastVoiceImage;

	/** 以前入力したコメント. */
	private TextView mPastComment;

	/** 以前入力した音声のオプション情報. */
	protected ViewVoiceInfo mPastVoiceInfo;

	protected ReportViewActivity mActivity;

	/**
	 * Temp file of the take not yet applied, or null when there is none; a new take deletes the
	 * old file first, and cancel asks before deleting it.
	 */
	private String mVoicePath;

	private boolean playing = false;
	/**
	 * Length in seconds of the current voice, parsed from the LENGTH option by setValues and
	 * passed to the play dialog; an empty option leaves the previous value.
	 */
	private int mLength = 0;
	/**
	 * mWidth and mItemLength are passed to recorder.record; mItemLength is also the cap on
	 * recordLength and the total shown in the record dialog.
	 */
	private final int mWidth;
	private final int mItemLength;

	public static final String FORMATTYPE_AUDIO_AAC = "AAC";

	/** データベースアクセスクラス インスタンス */
	private final DbAdapter mDbAdapter;

	protected final ReportEditStatus mReportEditStatus;
	protected final int mItemId;
	protected ReportItem mReportItem;
	/**
	 * Decides whether drawEditStatus applies the edit-status background to the title.
	 */
	private final boolean mEditingStatusVisualize;

	final private static int REQUEST_CHECK_SETTINGS = 0x1;



	/**
	 * Request code sent with the RECORD_AUDIO permission request.
	 */
	final private static int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
	/**
	 * コンストラクタ.
	 * @param activity 画面View
	 * @param reportId 帳票のID
	 * @param status 業務ステータス
	 * @param reportEditStatus 編集ステータス({@link ReportEditStatus})
	 * @param reportItem 帳票項目の定義
	 * @param dbAdapter データベースアクセスクラス
	 * @param viewOnly 過去情報の参照画面であればtrue
	 */
	public ViewVoice(ReportViewActivity activity, String reportId, Status status, ReportEditStatus reportEditStatus, ReportItem reportItem, DbAdapter dbAdapter, boolean viewOnly ) {

		// All views are built here, but mReport stays null until init or load supplies data, so
		// click handlers that read it rely on one of those running first.
		mActivity = activity;
		mDbAdapter = dbAdapter;
		mReportEditStatus = reportEditStatus;
		mWidth = (int) reportItem.getWidth();
		mItemLength = (int) reportItem.getItemLength();

		// True only outside view-only mode with the setting on, and for an already reported task
		// only if it is still editable and the reported-item setting is also on; a reported,
		// editable task with that second setting off gives false.
		mEditingStatusVisualize = !viewOnly && Settings.getEditingStatusVisualize(activity)
				&& (!status.isReported() || (status.isEditable() && Settings.getEditingStatusVisualizeReported(activity)));

		mTitleView = SAUtils.createTitleViewLayout(activity, reportItem.getItemName(), reportItem.isRequired(), reportItem.getDescription());

		mItemName = reportItem.getItemName();
		mItemId = SAUtils.getIntId(reportItem.getItemId());
		mVoiceInfo = new ViewVoiceInfo(mActivity, false);

		//再生ボタン
		mImage = new ImageButton(activity);
		LayoutParams layoutParams = new LayoutParams(255, 207);
		layoutParams.gravity = 1; //1:水平方向の中央
		mImage.setLayoutParams(layoutParams);
		mImage.setScaleType(ScaleType.FIT_XY);
		mImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads mReport's path and mLength at click time, so playback follows whatever
				// setValues last loaded.
				showPlayDialog(mReport.getPath(), mLength);
			}
		});
		mImage.setImageResource(android.R.drawable.ic_media_play);

		//以前入力情報の項目作成
		mReportItem = reportItem;
		// The past-input row exists only when the setting is enabled, the task is editable and the
		// screen is not view-only; otherwise its fields are null and load and setView skip it.
		if(Settings.getEnableViewPostReport(activity) && status.isEditable() && !viewOnly) {
			//以前入力情報が有効かつ過去情報でない場合だけ

			layoutParams.weight = 1.0f;

			mPastVoiceAndComment = new LinearLayout(activity);
			mPastVoiceAndComment.setOrientation(LinearLayout.HORIZONTAL);

			//再生ボタンを追加
			mPastVoiceImage = new ImageButton(activity);
			mPastVoiceImage.setScaleType(ScaleType.FIT_CENTER);
			mPastVoiceImage.setImageResource(android.R.drawable.ic_media_play);
			// The same LayoutParams object also belongs to mImage and mPastComment, so the weight
			// of 1 set above applies to all three.
			mPastVoiceImage.setLayoutParams(layoutParams);

			//コメントを追加
			mPastComment = SAUtils.createPastTextView(activity);
			mPastComment.setLayoutParams(layoutParams);
			mPastComment.setMaxLines(4);

			mPastVoiceAndComment.addView(mPastVoiceImage);
			mPastVoiceAndComment.addView(mPastComment);

			//オプション情報
			mPastVoiceInfo = new ViewVoiceInfo(activity, false, true);

			//スクロール
			activity.getScrollView().setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch on the scroll view re-allows interception, undoing the lock set by
					// the past comment so the page can scroll again.
					mPastComment.getParent().requestDisallowInterceptTouchEvent(false);
					return false;
				}
			});
			//以前入力コメントのタッチ中は親ビューにタッチイベントを横取りさせない
			mPastComment.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// While a finger is on the past comment, the parent may not intercept, so its
					// text of up to four lines can scroll itself; returning false leaves normal
					// handling intact.
					mPastComment.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		} else {
			//以前入力情報が無効か、過去情報の場合
			mPastVoiceAndComment = null;
			mPastVoiceImage = null;
			mPastComment = null;
		}

		//編集項目を作成
		if(status.isEditable() && !viewOnly) {

			//コメント入力項目を作成
			mComment = new EditText(activity);
			mComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			mComment.setFilters(FILTERS);
			mComment.setHint(mActivity.getText(R.string.placeholder_report_item_comment));

			//ボタンを作成
			mButtons = new LinearLayout(activity);
			mButtons.setOrientation(LinearLayout.HORIZONTAL);
			mButtons.addView(createRecordButton());

			mDelete = new Button(activity);
			mDelete.setText(R.string.delete);
			mDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stops playback before confirming, since confirming clears the report's
					// voice.
					if (player!=null){
						player.stop();
					}
					SAUtils.showConfirmDelete(activity, R.string.confirm_delete_voice, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mReport.clear();
							// setValues re-reads the cleared report and hides the voice views if
							// it no longer holds voice data.
							setValues();
						}
					});
				}
			});
			mButtons.addView(mDelete);

		} else {
			//編集画面でない場合はコメントのみ表示
			mComment = SAUtils.createReadOnlyTextBox(activity);
			mButtons = null;
		}
		// Stays false until setValues finds voice data.
		mVisibility = false;
	}

	/* (非 Javadoc)
	 * @see jp.co.cyreza.smartattack.android.report.ViewReport#init(java.lang.String, jp.co.cyreza.smartattack.android.db.Task.Status, java.lang.String, jp.co.cyreza.smartattack.android.db.ReportItem)
	 */
	public void init(String dirPath, Status status, String fileName, ReportItem reportItem) throws IOException {


		// The report must exist before setValues and drawEditStatus read it.
		initReport(mActivity, dirPath, fileName, reportItem, mReportEditStatus);
		setValues();
		drawEditStatus();
	}

	/* (非 Javadoc)
	 * @see jp.co.cyreza.smartattack.android.report.ViewReport#getTitleView()
	 */
	public View getTitleView() {
		return mTitleView;
	}

	private Button createRecordButton() {
		Button btn = new Button(mActivity);
		btn.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		btn.setText(R.string.record_voice);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Below API level 10 recording is refused with a dialog instead of opening the
				// recorder.
				if (Build.VERSION.SDK_INT<10){
					new AlertDialog.Builder(mActivity)
					.setTitle(R.string.dialog_title_unavailable)
					.setMessage(R.string.msg_voice_record_unavailable)
					.setPositiveButton(android.R.string.ok,null)
					.create()
					.show();
				}else{
					// Each press starts a new session with no pending file and zero seconds, so
					// the dialog opens with OK disabled.
					mVoicePath = null;
					recordLength = 0;
					showRecordDialog();
				}
			}
		});
		return btn;
	}

	/**
	 * Rebuilds the dialog each time, which lets the confirmation dialogs reopen it with the
	 * pending mVoicePath and recordLength kept.
	 */
	protected void showRecordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		View layout = mActivity.getLayoutInflater().inflate(R.layout.voice_record, null);
		mCtrlDlgMsg = (TextView) layout.findViewById(R.id.voice_record_msg);
		mCtrlDlgMsg.setEnabled(false);
		mCtrlRecLevel = (ImageView) layout.findViewById(R.id.voice_record_level);
		mCtrlRecLevel.setVisibility(ImageView.INVISIBLE);

		mCtrlDlgTime = (TextView) layout.findViewById(R.id.voice_time);
		// Shows 0:00 against the maximum on a new session, or the pending take's length when
		// reopened.
		setTimeStatus(mCtrlDlgTime, (int)recordLength, mItemLength);

		mCtrlBtn = (Button) layout.findViewById(R.id.button_control);
		mCtrlBtn.setText(R.string.record_start);
		mCtrlBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recordControl();
			}
		});

		builder.setView(layout)
		.setTitle(mItemName)
		.setPositiveButton(R.string.record_apply, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				controlDialog.dismiss();
				// With an existing voice, the user confirms the replacement; declining reopens the
				// record dialog with the pending take intact.
				if (mVisibility) {
					AlertDialog.Builder ab2 = new AlertDialog.Builder(mActivity);
					ab2.setTitle(R.string.confirm_update_voice);
					ab2.setPositiveButton(R.string.confirm_update_voice_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog2, int id)
						{
							dialog2.dismiss();
							applyVoice();
						}
					})
					.setNegativeButton(R.string.confirm_update_voice_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog2, int id) {
							dialog2.cancel();
							showRecordDialog();
						}
					});
					ab2.show();
				} else {
					applyVoice();
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				// A recording in progress is cancelled before the dialog closes.
				if(recording){
					recorder.cancel();
				}
				controlDialog.dismiss();
				// A pending take must be confirmed for discard, which deletes its file; declining
				// reopens the dialog so the take can still be applied.
				if (mVoicePath!=null){
					AlertDialog.Builder ab2 = new AlertDialog.Builder(mActivity);
					ab2.setTitle(R.string.confirm_discard_voice);
					ab2.setPositiveButton(R.string.confirm_discard_voice_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog2, int id) {
							dialog2.dismiss();
							SAUtils.removeVoice(mVoicePath);
							mVoicePath = null;
						}
					})
					.setNegativeButton(R.string.confirm_discard_voice_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog2, int id) {
							dialog2.cancel();
							showRecordDialog();
						}
					});
					ab2.show();
				}
			}
		})
		.setCancelable(false);

		controlDialog = builder.create();
		controlDialog.show();
		// Dialog buttons exist only after show, so OK is set here, enabled only when a take is
		// pending.
		setOkBtnState(mVoicePath != null);
	}

	/**
	 * 録音のパーミッションを確認する
	 *
	 * @return true : パーミッションは取得済み false : パーミッションは未取得
	 */
	private boolean checkPermissions() {
		int permissionState = ActivityCompat.checkSelfPermission(mActivity,
				Manifest.permission.RECORD_AUDIO);
		return permissionState ==PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermissions(){
		if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECORD_AUDIO)) {
			ActivityCompat.requestPermissions(mActivity,
					new String[]{Manifest.permission.RECORD_AUDIO},
					REQUEST_PERMISSIONS_REQUEST_CODE);

		} else {
			ActivityCompat.requestPermissions(mActivity,
					new String[]{Manifest.permission.RECORD_AUDIO},
					REQUEST_PERMISSIONS_REQUEST_CODE);
		}
	}


	/**
	 * Toggles: when idle, starts recording if RECORD_AUDIO is granted and otherwise requests it;
	 * when recording, stops the recorder, whose completion callback runs completeRecording.
	 */
	private void recordControl(){
		if(!recording){
			if (checkPermissions()) {
					startRecording();
				} else {
				if(!checkPermissions()){
					requestPermissions();
				}
			}
		}else{
			recorder.stop();
		}
	}

	private void startRecording(){
			// Deletes the previous take first, so a session keeps at most one temp file.
			if (mVoicePath!=null){
				SAUtils.removeVoice(mVoicePath);
			}
			mVoicePath = SAUtils.createTempVoiceFile(mActivity);
			// A null path means no temp file could be created, which is reported as a lack of
			// space.
			if (mVoicePath==null){
				SAUtils.showAlert(mActivity, R.string.dialog_title_file_io, SAStatus.NO_SPACE_ERROR);
				return;
			}
			recorder = new VoiceRecorder();
			// If recording cannot start, completeRecording resets the controls at once and deletes
			// the temp file unless the recorder reports SUCCESS.
			if(!recorder.record(mVoicePath, mWidth, mItemLength)){
				completeRecording();
				return;
			}
			mCtrlDlgMsg.setEnabled(true);
			mCtrlBtn.setText(R.string.record_end);
			mCtrlRecLevel.setImageResource(voice_level_image[0]);
			mCtrlRecLevel.setVisibility(ImageView.VISIBLE);
			// OK and Cancel stay disabled while recording, so the control button or the recorder
			// finishing ends it.
			setOkBtnState(false);
			setCancelBtnState(false);
			recordStartTime = System.currentTimeMillis();
			recordTimer = new Timer();
			// Ticks every 50 ms starting now; recording becomes true only after everything else is
			// set up.
			recordTimer.schedule(new RecorderTimer(), 0, 50);
			recording = true;
	}

	private void completeRecording(){
		if (recordTimer != null) {
			recordTimer.cancel();
		}
		mCtrlDlgMsg.setEnabled(false);
		mCtrlRecLevel.setVisibility(ImageView.INVISIBLE);
		mCtrlBtn.setText(R.string.record_start);
		recording = false;
		// SUCCESS keeps the file and enables OK; ERROR also shows an alert; any other state
		// discards the file without a message.
		if (recorder.getRecordState() == RecordState.SUCCESS) {
			setOkBtnState(true);
		} else {
			if (recorder.getRecordState() == RecordState.ERROR) {
				SAUtils.showAlert(mActivity, R.string.dialog_title_error, SAStatus.ERROR);
			}
			SAUtils.removeVoice(mVoicePath);
			mVoicePath = null;
			setOkBtnState(false);
		}
		setCancelBtnState(true);
		// The recorder is destroyed only after its state has been read above.
		if(recorder != null) recorder.destroy();
	}

	/**
	 * Order matters: path and info go into the report first, setValues redraws from it, then the
	 * item is marked EDITED and its frame redrawn.
	 */
	private void applyVoice() {
		mReport.setPath(mVoicePath);

		setVoiceInfo();
		setValues();
		mReport.setEditStatus(EditStatus.EDITED);
		drawEditStatus();
	}

	/**
	 * Stores the recording's start time as the report date, plus the AAC format and length in
	 * seconds; subclasses can override it.
	 */
	protected void setVoiceInfo() {
		mReport.setDate(recordStartTime);
		mReport.setVoiceInfo(FORMATTYPE_AUDIO_AAC, recordLength);
	}

	/**
	 * Runs on the Timer thread, so each tick posts its view updates to the main looper.
	 */
	private final class RecorderTimer extends TimerTask {
		@Override
		public void run() {
			Handler mainHandler = new Handler(mActivity.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// For example, 65,400 ms elapsed gives 65 s, shown as 1:05 / 2:00 when
					// mItemLength is 120; values past the limit are held at the limit.
					recordLength = (System.currentTimeMillis()-recordStartTime)/1000;
					if (recordLength >= mItemLength) {
						recordLength = mItemLength;
					}
					setTimeStatus(mCtrlDlgTime, (int)recordLength, mItemLength);
					// The level image is skipped when no underlying recorder is available.
					if ( recorder != null && recorder.getRecorder() != null ) {
						// For example, amplitude 9000 gives index 4, while 32767 gives 15, which
						// is clamped to 7.
						int idx = recorder.getRecorder().getMaxAmplitude() / 2048;
						if (idx >= voice_level_image.length) {
							idx = voice_level_image.length - 1;
						}
					mCtrlRecLevel.setImageResource(voice_level_image[idx]);
					}
				}
			});
		}
	}

	/**
	 * Every 100 ms posts to the main thread and, only while playing, moves the time label and seek
	 * bar to the player's position.
	 */
	private final class PlayerTimer extends TimerTask {
		@Override
		public void run() {
			Handler mainHandler = new Handler(mActivity.getMainLooper());
			mainHandler.post(new Runnable() {
				public void run() {
					if (player.isPlaying()) {
						int pos=player.getCurrentPosition();
						// Converts milliseconds to seconds for the label; 83,500 ms shows as 1:23.
						setTimeStatus(mCtrlDlgTime, pos/1000, mSeekBar.getMax()/1000);
						mSeekBar.setProgress(pos);
					}
				}
			});
		}
	}

	/**
	 * length is in seconds; path and length are captured by the listeners, so each dialog plays
	 * one file.
	 */
	private void showPlayDialog(final String path, final int length){
		AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
		View layout = mActivity.getLayoutInflater().inflate(R.layout.voice_play, null);

		mCtrlDlgTime = (TextView) layout.findViewById(R.id.voice_time);
		setTimeStatus(mCtrlDlgTime, 0, length);

		mSeekBar = (SeekBar)layout.findViewById(R.id.seek_play_pos);
		// The seek bar counts milliseconds and takes its max from the length argument. startPlaying
		// resets the max from its length argument once playback begins.
		mSeekBar.setMax(length*1000);
		mSeekBar.setProgress(0);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekbar) {
				// Pausing during a drag keeps the position from moving under the finger.
				if (playing) {
					player.pause();
				}
			}
			public void onProgressChanged(SeekBar seekbar, int position, boolean fromuser) {
				// Also fires for the timer's setProgress, so the label follows both dragging and
				// playback.
				setTimeStatus(mCtrlDlgTime, position / 1000, length);
			}
			public void onStopTrackingTouch(SeekBar seekbar) {
				// When stopped, releasing the bar starts playback from the dropped position; when
				// playing, it seeks and resumes.
				if (!playing) {
					startPlaying(seekbar.getProgress(), path, length);
				} else {
					player.seekTo(seekbar.getProgress());
					player.resume();
				}
			}
		});

		mCtrlBtn = (Button) layout.findViewById(R.id.button_control);
		mCtrlBtn.setText(R.string.play_start);
		mCtrlBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playControl(path, length);
			}
		});

		ab.setView(layout)
		.setTitle(mItemName)
		.setNegativeButton(R.string.play_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Close is disabled while playing, so it can be pressed only when no playback is
				// running.
				controlDialog.dismiss();
			}
		})
		.setCancelable(false);

		controlDialog = ab.create();
		controlDialog.show();
		setCancelBtnState(true);
	}

	private void playControl(String path, int length) {
		if (!playing) {
			startPlaying(0, path, length);
		} else {
			player.stop();
		}
	}

	/**
	 * A running player is stopped and replaced; if playFile fails, playing stays false and the
	 * button and timer are left untouched.
	 */
	private void startPlaying(int pos, String path, int length) {
		if (playing) {
			player.stop();
		}
		player = new VoicePlayer();
		if (!player.playFile(path)) {
			return;
		}
		playing = true;
		mCtrlBtn.setText(R.string.play_stop);
		setCancelBtnState(false);
		// pos is in milliseconds, matching the seek bar's units.
		player.seekTo(pos);
		mSeekBar.setMax(length*1000);
		playTimer = new Timer();
		playTimer.schedule(new PlayerTimer(), 0, 100);
	}

	private void completePlaying(){
		playing = false;
		if (playTimer!=null) {
			playTimer.cancel();
		}
		mCtrlBtn.setText(R.string.play_start);
		// The display and seek bar return to the start after playback ends, shown against the
		// played voice's length held in the seek bar's max.
		setTimeStatus(mCtrlDlgTime, 0, mSeekBar.getMax()/1000);
		mSeekBar.setProgress(0);
		setCancelBtnState(true);
	}

	/**
	 * getButton can return null, so the state is changed only when the button exists.
	 */
	private void setOkBtnState(boolean enabled) {
		Button positiveBtn = controlDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveBtn!=null){
			positiveBtn.setEnabled(enabled);
		}
	}

	private void setCancelBtnState(boolean enabled) {
		Button cancelBtn = controlDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (cancelBtn!=null){
			cancelBtn.setEnabled(enabled);
		}
	}

	/**
	 * Formats seconds as m:ss; for example, time 75 and length 120 give 1:15 / 2:00.
	 */
	private void setTimeStatus(TextView tv, int time, int length) {
		String timeString = String.format("%d:%02d / %d:%02d", time/60, time%60, length/60, length%60);
		tv.setText(timeString);
	}

	protected void initReport(Context context, String dirPath, String fileName, ReportItem reportItem, ReportEditStatus reportEditStatus) throws IOException {
		// A missing edit status is treated as UNEDITED.
		EditStatus editStatus = reportEditStatus != null ? reportEditStatus.getEditStatus() : EditStatus.UNEDITED;
		mReport = new ReportVoice(context, dirPath, fileName, reportItem, editStatus);
	}

	protected void setValues() {
		byte[] voiceData = mReport.getVoice();
		int position;
		// Voice views are shown only when the report has non-empty voice data; otherwise they are
		// hidden with GONE.
		if (voiceData != null && voiceData.length != 0) {
			position = View.VISIBLE;
			mImage.setImageResource(R.drawable.ic_media_play);
			mVisibility = true;
		}else{
			position = View.GONE;
			mVisibility = false;
		}
		mVoiceInfo.setVoiceInfo(mReport.getOption());
		setVisibility(position);

		String lengthStr;

		lengthStr = (String) mReport.getOption().getValues().get(Key.LENGTH.getKey());
		if(lengthStr != null && lengthStr.length() > 0) {
			// A non-numeric value throws NumberFormatException here.
			mLength = Integer.valueOf(lengthStr);
		}

		lengthStr = (String) mReport.getOption().getValues().get(Key.COMMENT.getKey());
		mComment.setText(lengthStr);

		// An empty comment hides the box only when it is not clickable, so a clickable input field
		// stays as setVisibility left it.
		if((lengthStr == null || lengthStr.length() == 0) && !mComment.isClickable()) {
			mComment.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs the past-row views, so only load calls it, after checking they are not null.
	 */
	protected void setPastValue(ReportVoice pastReport) {
		byte[] voiceData = pastReport.getVoice();
		int position;
		if (voiceData == null || voiceData.length == 0){
			position = View.GONE;
		} else {
			position = View.VISIBLE;
			mPastVoiceImage.setImageResource(R.drawable.ic_media_play);
		}
		mPastVoiceInfo.setVoiceInfo(pastReport.getOption());
		mPastVoiceAndComment.setVisibility(position);
		mPastVoiceImage.setVisibility(position);
		mPastComment.setVisibility(position);
		mPastVoiceInfo.setVisibility(position);

		String comment = (String) pastReport.getOption().getValues().get(Key.COMMENT.getKey());
		mPastComment.setText(comment);
		if (comment == null || comment.length() == 0){
			// An empty past comment is made INVISIBLE rather than GONE, keeping its space beside
			// the play button, and this overrides the visibility set above.
			mPastComment.setVisibility(View.INVISIBLE);
		} else {
			mPastComment.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows or hides all current-voice views together; mDelete is null in read-only mode.
	 */
	protected void setVisibility(int position) {
		mImage.setVisibility(position);
		mVoiceInfo.setVisibility(position);
		if (mDelete != null) {
			mDelete.setVisibility(position);
		}
		mComment.setVisibility(position);
	}

	/* (非 Javadoc)
	 * @see jp.co.cyreza.smartattack.android.report.ViewReport#load(java.util.List)
	 */
	public void load(List<AbstractReport> reportList) {
		// Loads without past-input information, which hides the past row.
		load(reportList, null);
	}

	/* (非 Javadoc)
	 * @see jp.co.cyreza.smartattack.android.report.ViewReport#load(java.util.List, jp.co.cyreza.smartattack.android.report.ReportPastInfo)
	 */
	public void load(List<AbstractReport> reportList, ReportPastInfo reportPastInfo) {

		//<帳票項目の読み込み>

		//複数の音声入力を受け付けないため、先頭のデータのみ
		if (reportList != null && reportList.size() > 0) {

			//データセットを設定
			mReport = (ReportVoice) reportList.get(0);

			// Refreshes the views and title frame from the newly loaded report.
			setValues();
			drawEditStatus();
		}

		//<以前入力情報の読み込み>

		if (reportPastInfo == null) {
			//以前入力情報がない場合は非表示
			if (mPastVoiceAndComment != null && mPastVoiceInfo != null) {
				// Without past information the whole past row and its option info are hidden.
				mPastVoiceAndComment.setVisibility(View.GONE);
				mPastVoiceInfo.setVisibility(View.GONE);
			}
			return;
		}

		if (reportPastInfo.getReportList() != null
				&& reportPastInfo.getReportList().size() > 0) {

			final ReportVoice pastReport = (ReportVoice) reportPastInfo.getReportList().get(0);

			// A missing past report, or a row that was never built, hides the row instead of
			// filling it.
			if (pastReport == null
					|| mPastVoiceAndComment == null
					|| mPastVoiceImage == null
					|| mPastComment == null
					) {
				//以前入力情報を表示できない場合は非表示
				if (mPastVoiceAndComment != null && mPastVoiceInfo != null) {
					mPastVoiceAndComment.setVisibility(View.GONE);
					mPastVoiceInfo.setVisibility(View.GONE);
				}
				return;
			}

			mPastVoiceAndComment.setVisibility(View.VISIBLE);

			//データをセット
			setPastValue(pastReport);

			//再生時の処理
			mPastVoiceImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					int length;
					String lengthStr;

					// The length is read on each click, and an empty option plays against a length
					// of 0.
					lengthStr = (String) pastReport.getOption().getValues().get(Key.LENGTH.getKey());
					length = 0;
					if(lengthStr != null && lengthStr.length() > 0) {
						length = Integer.valueOf(lengthStr);
					}

					showPlayDialog(pastReport.getPath(), length);
				}
			});
		} else {
			//以前入力情報がない場合は非表示
			if (mPastVoiceAndComment != null && mPastVoiceInfo != null) {
				mPastVoiceAndComment.setVisibility(View.GONE);
				mPastVoiceInfo.setVisibility(View.GONE);
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.cyreza.smartattack.android.report.ViewReport#getReport()
	 */
	public List<AbstractReport> getReport() {

		 //コメントを設定
		if(mComment.getVisibility() == View.VISIBLE) {
			// The comment is copied into the option only while the box is visible, and the cast
			// expects the report's option to be a DateOption.
			Editable text = mComment.getText();
			((DateOption) mReport.getOption()).setComment(text);
		}

		// Returns a new single-element list holding the current mReport.
		List<AbstractReport> reportList = new ArrayList<AbstractReport>();

		//1つしかデータは現時点では持たない
		reportList.add(mReport);

		return reportList;
	}

	/* (非 Javadoc)
	 * @see jp.co.cyreza.smartattack.android.report.ViewReport#setView(android.view.ViewGroup)
	 */
	public void setView(ViewGroup container) {

		// Order of views: title, past row, past info, past option hook, play button, option hook,
		// comment, warning hook, then the buttons.
		container.addView(mTitleView);

		//以前入力情報
		if (mPastVoiceAndComment != null) {
			container.addView(mPastVoiceAndComment);
			mPastVoiceInfo.setView(container);

			//オプション情報
			setPastOptionView(container);
		}

		container.addView(mImage);

		//オプション情報
		setOptionView(container);

		container.addView(mComment);

		//警告メッセージ
		setWarningLabel(container);

		if(mButtons != null) {
			container.addView(mButtons);
		}
	}

	/**
	 * オプション情報を設定する
	 * このメソッドはsetView(ViewGroup container)の途中で呼び出され、
	 * オプション情报を表示する際にオーバライドされる。
	 * @param container 表示ビュー
	 */
	protected void setOptionView(ViewGroup container) {
		mVoiceInfo.setView(container);
	}

	/**
	 * 以前帳票情報のオプション情報を設定する
	 * このメソッドはsetView(ViewGroup container)の途中で呼び出され、
	 * オプション情报を表示する際にオーバライドされる。
	 * @param container 表示ビュー
	 */
	protected void setPastOptionView(ViewGroup container) {
	}

	/**
	 * 警告情報を設定する
	 * このメソッドはsetView(ViewGroup container)の途中で呼び出され、
	 * 警告ビューを表示する際にオーバライドされる。
	 * @param container 表示ビュー
	 */
	protected void setWarningLabel(ViewGroup container) {
	}

	/**
	 * 縁取りの編集ステータスを描画する
	 */
	protected void drawEditStatus() {
		if (mEditingStatusVisualize) {
			int id = mReport.getBackgroundResouceId();
			// The title background changes only when visualizing is on and the report supplies a
			// positive resource id.
			if (id > 0) {
				mTitleView.setBackgroundResource(id);
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.cyreza.smartattack.android.report.ViewReport#destroy()
	 */
	public void destroy() {

		//プロパティを解放しておく
		mReport.clear();
		// After this mReport is null, so nothing that reads the report may run on this instance
		// again.
		mReport = null;
		mTitleView = null;
		mComment = null;
		mVoiceInfo.release();

		if (mButtons != null) {
			mButtons.removeAllViews();
			mButtons = null;
			mDelete = null;
		}

		if (mPastVoiceInfo != null) {
			mPastVoiceInfo.release();
		}
		// Cancelling both timers stops further posted updates, and the open dialog is dismissed.
		if (recordTimer != null) {
			recordTimer.cancel();
		}
		if (playTimer != null) {
			playTimer.cancel();
		}
		if (controlDialog != null && controlDialog.isShowing()) {
			controlDialog.dismiss();
		}
		mActivity = null;

	}

	/**
	 * 戻るボタンの処理を行う
	 */
	public void onBackKeyDown(KeyEvent event) {
	}

	/**
	 * アクティビティの結果を受け取る
	 * @param requestCode 呼び出し元のリクエストコード
	 * @param resultCode 呼び出し元のリザルトコード
	 * @param data 呼び出し元データ
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * データベースアクセスクラスを取得する
	 * @return データベースアクセスクラス
	 */
	protected DbAdapter getDbAdapter() {
		return mDbAdapter;
	}

	public boolean isNil() {
		// Returns false for this item type.
		return false;
	}

}
