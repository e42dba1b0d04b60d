package jp.co.cyreza.android.media;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 音声再生
 * <p>
 * playFile() starts playback; stop() or the end of the file ends it, and each end is reported
 * once through onPlayCompleted (on the main thread when playback was started there). Calls after
 * the end do nothing.
 */
public class MediaPlay {

	private MediaPlayer mPlayer;

	/**
	 * ファイルを再生する
	 *
	 * @return 再生できなければfalse
	 */
	public boolean playFile(String path) {
		stop();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mp == mPlayer) {
						complete();
					}
				}
			});
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			release();
			return false;
		} catch (RuntimeException e) {
			release();
			return false;
		}
		return true;
	}

	/**
	 * 再生位置を移動する（ミリ秒）
	 */
	public void seekTo(int msec) {
		if (mPlayer != null) {
			mPlayer.seekTo(msec);
		}
	}

	/**
	 * 一時停止
	 */
	public void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	/**
	 * 一時停止から再開
	 */
	public void resume() {
		if (mPlayer != null) {
			mPlayer.start();
		}
	}

	/**
	 * 再生を終了する
	 */
	public void stop() {
		if (mPlayer == null) {
			return;
		}
		try {
			mPlayer.stop();
		} catch (IllegalStateException e) {
			// 停止済み
		}
		complete();
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	/**
	 * 再生位置（ミリ秒）
	 */
	public int getCurrentPosition() {
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}

	private void complete() {
		release();
		onPlayCompleted();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * 再生が終わった
	 */
	protected void onPlayCompleted() {
	}
}
