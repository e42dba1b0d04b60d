package jp.co.cyreza.android.media;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * 音声録音（AAC / MPEG-4）
 * <p>
 * record() starts a take; stop(), cancel(), reaching the maximum length or a recorder error ends
 * it, and every end is reported once through onRecordCompleted on the main thread (directly when
 * stop/cancel are called there). getRecordState() then tells how it ended. destroy() releases the
 * recorder and may be called from onRecordCompleted.
 */
public class MediaRecord {

	/**
	 * 録音状態
	 */
	public enum RecordState {
		/** 未録音 */
		NONE,
		/** 録音中 */
		RECORDING,
		/** 録音完了（ファイルを使える） */
		SUCCESS,
		/** 取り消し */
		CANCEL,
		/** 失敗 */
		ERROR
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private MediaRecorder mRecorder;

	private RecordState mRecordState = RecordState.NONE;

	/**
	 * 録音を開始する
	 *
	 * @param path 出力ファイル
	 * @param width 帳票項目の幅（録音では使わない）
	 * @param maxSeconds 最大録音時間（秒）。0以下なら制限なし
	 * @return 開始できなければfalse（このときonRecordCompletedは呼ばれない）
	 */
	public boolean record(String path, int width, int maxSeconds) {
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(path);
			if (maxSeconds > 0) {
				mRecorder.setMaxDuration(maxSeconds * 1000);
			}
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						// The recorder stops by itself at the limit; the take is complete.
						finish(RecordState.SUCCESS, true);
					}
				}
			});
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					finish(RecordState.ERROR, true);
				}
			});
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			return failToStart();
		} catch (RuntimeException e) {
			return failToStart();
		}
		mRecordState = RecordState.RECORDING;
		return true;
	}

	private boolean failToStart() {
		mRecorder.release();
		mRecorder = null;
		mRecordState = RecordState.ERROR;
		return false;
	}

	/**
	 * 録音を終了する（録音したファイルを使う）
	 */
	public void stop() {
		finish(RecordState.SUCCESS, false);
	}

	/**
	 * 録音を取り消す
	 */
	public void cancel() {
		finish(RecordState.CANCEL, false);
	}

	private void finish(RecordState state, boolean stoppedByRecorder) {
		if (mRecordState != RecordState.RECORDING) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop() fails when nothing usable was recorded (e.g. stopped at once). When the
			// recorder already stopped itself, the file is complete.
			if (!stoppedByRecorder && state == RecordState.SUCCESS) {
				state = RecordState.ERROR;
			}
		}
		mRecordState = state;
		notifyCompleted(state);
	}

	private void notifyCompleted(final RecordState state) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			onRecordCompleted(state);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onRecordCompleted(state);
				}
			});
		}
	}

	/**
	 * 録音の終わり方
	 */
	public RecordState getRecordState() {
		return mRecordState;
	}

	/**
	 * 録音中のMediaRecorder（解放後はnull）
	 */
	public MediaRecorder getRecorder() {
		return mRecorder;
	}

	/**
	 * MediaRecorderを解放する（何度呼んでもよい）
	 */
	public void destroy() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * 録音が終わった（メインスレッドで呼ばれる）
	 */
	protected void onRecordCompleted(RecordState recordState) {
	}
}
