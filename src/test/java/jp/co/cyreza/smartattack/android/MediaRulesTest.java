/*
 * Two rules are checked with no screen: SAUtils.getPictureRotate turning a file's EXIF orientation
 * into degrees, and MediaRecord reporting the end of a take once, as SUCCESS or CANCEL. jpeg
 * writes a small JPEG with an optional orientation tag and returns its file URI. recorder builds a
 * MediaRecord that collects every reported end in a list and destroys itself on each one.
 */
package jp.co.cyreza.smartattack.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.android.media.MediaRecord;
import jp.co.cyreza.android.media.MediaRecord.RecordState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under the photo and voice items: EXIF rotation of picked pictures, how a take ends. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

	@Test
	public void exifOrientationGivesTheRotationOfAPickedPicture() throws IOException {
		// Each rotation tag maps to its angle; a horizontal flip is not a rotation and gives 0.
		assertEquals(90, SAUtils.getPictureRotate(RuntimeEnvironment.getApplication(), jpeg(ExifInterface.ORIENTATION_ROTATE_90)));
		assertEquals(180, SAUtils.getPictureRotate(RuntimeEnvironment.getApplication(), jpeg(ExifInterface.ORIENTATION_ROTATE_180)));
		assertEquals(270, SAUtils.getPictureRotate(RuntimeEnvironment.getApplication(), jpeg(ExifInterface.ORIENTATION_ROTATE_270)));
		assertEquals(0, SAUtils.getPictureRotate(RuntimeEnvironment.getApplication(), jpeg(ExifInterface.ORIENTATION_NORMAL)));
		assertEquals(0, SAUtils.getPictureRotate(RuntimeEnvironment.getApplication(), jpeg(ExifInterface.ORIENTATION_FLIP_HORIZONTAL)));
		// no EXIF at all, and a file that is not a JPEG
		assertEquals(0, SAUtils.getPictureRotate(RuntimeEnvironment.getApplication(), jpeg(-1)));
		File text = File.createTempFile("note", ".txt");
		Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
		assertEquals(0, SAUtils.getPictureRotate(RuntimeEnvironment.getApplication(), Uri.fromFile(text)));
	}

	@Test
	public void takeEndsOnceAsSuccessOnStopAndAsCancelOnCancel() throws IOException {
		List<RecordState> ends = new ArrayList<RecordState>();
		MediaRecord take = recorder(ends);
		// The last argument is in seconds: 60 becomes a recorder maximum of 60000 ms.
		assertEquals(true, take.record(File.createTempFile("voice", ".m4a").getPath(), 100, 60));
		assertEquals(RecordState.RECORDING, take.getRecordState());
		assertEquals(60000, shadowOf(take.getRecorder()).getMaxDuration());
		// Further stops and a cancel after the end add nothing, so only one end is reported.
		take.stop();
		take.stop();
		take.cancel();
		assertEquals(List.of(RecordState.SUCCESS), ends);
		assertEquals(RecordState.SUCCESS, take.getRecordState());
		take.destroy();
		// A second destroy is allowed, and the recorder is null afterwards.
		take.destroy();
		assertNull(take.getRecorder());

		ends.clear();
		take = recorder(ends);
		// A limit of 0 is accepted, and cancel during the take reports CANCEL.
		take.record(File.createTempFile("voice", ".m4a").getPath(), 100, 0);
		take.cancel();
		assertEquals(List.of(RecordState.CANCEL), ends);

		// the recorder stops by itself at the maximum length: the take is complete
		ends.clear();
		take = recorder(ends);
		take.record(File.createTempFile("voice", ".m4a").getPath(), 100, 5);
		// The info listener is fired by hand through Robolectric's recorder shadow, as when the
		// maximum duration runs out.
		shadowOf(take.getRecorder()).getInfoListener().onInfo(take.getRecorder(), MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		take.stop();
		assertEquals(List.of(RecordState.SUCCESS), ends);

		// stopped without a take (nothing recorded): no end is reported
		ends.clear();
		// stop without record reports no end at all.
		recorder(ends).stop();
		assertEquals(List.of(), ends);
	}

	private static MediaRecord recorder(final List<RecordState> ends) {
		return new MediaRecord() {
			@Override
			protected void onRecordCompleted(RecordState recordState) {
				// destroy runs inside the callback, so each take releases its recorder as soon as
				// its end is reported.
				ends.add(recordState);
				destroy();
			}
		};
	}

	/** A JPEG file with the EXIF orientation (none when negative). */
	private static Uri jpeg(int orientation) throws IOException {
		File file = File.createTempFile("picture", ".jpg");
		// 64×48 is enough for a JPEG to carry EXIF tags; the pixels do not matter here.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Only non-negative values are written as the orientation tag.
		if (orientation >= 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return Uri.fromFile(file);
	}
}
