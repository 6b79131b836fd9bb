package com.syrorio.rewinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Test media: frames.mp4 is 16 frames of 320 x 180 at 10 fps whose brightness grows with the frame
 * number. The device's audio tracks are registered with the host's MediaExtractor.
 */
class Media {

	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clip data, sound path and prefs outlive a test, so each start resets them.
		ClipEditorFragment.clipData = new ClipEditorFragment.ClipData();
		VideoJob.job.soundPath = null;
		// commit, not apply, so the prefs are cleared before the test goes on.
		VideoJob.job.getPrefs().edit().clear().commit();
		return activity;
	}

	/** the activity that a background job starts from the given one, within ten seconds */
	static Intent started(Activity from) throws Exception {
		// 200 x 50 ms = 10 s; null when nothing started, and callers then fail on it.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		return null;
	}

	/** the clip editor on a parsed frames.mp4, as the progress screen opens it */
	static ClipEditActivity editor() throws Exception {
		String video = copy("frames.mp4");
		VideoJob.job.getPrefs().edit().putString("lastVideoFile", video).commit();
		// 0 means the parse succeeded; 192 wide gives the 108-high thumbnails.
		assertEquals(0, VideoJob.job.parseForThumbnails(video, 192, VideoJob.maxVideoDurationSecs));
		VideoJob.job.readVals();
		return Robolectric.buildActivity(ClipEditActivity.class).setup().get();
	}

	/** a touch on the knob at the given angle, dispatched through its parent as the screen does */
	static void knob(View knob, float ang, int action) {
		// A point 30 px from the centre at the angle, 0 at the top and clockwise: 90 degrees is 30
		// px to the right.
		double a = Math.toRadians(ang);
		// getLeft and getTop give parent coordinates, so the event goes through the parent, which
		// maps it into the turned knob's own frame.
		float x = knob.getLeft() + knob.getWidth() / 2f + (float) (30 * Math.sin(a));
		float y = knob.getTop() + knob.getHeight() / 2f - (float) (30 * Math.cos(a));
		MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		((View) knob.getParent()).dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** copies a test resource into the base folder */
	static String copy(String name) throws Exception {
		File f = new File(VideoJob.job.getBasePath(), name);
		try (InputStream in = Media.class.getResourceAsStream("/media/" + name)) {
			// REPLACE_EXISTING lets a rerun overwrite the earlier copy.
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f.getPath();
	}

	/** an audio track of 16-bit samples that the device's extractor would read from path */
	static void audioTrack(String path, int rate, int channels, int samples) {
		MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
		// 16-bit samples: 44100 mono samples take 88200 bytes.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), fmt, new byte[samples * 2 * channels]);
	}

	/** the frame that the device's retriever gives for a movie's thumbnail (small.mp4: 64 x 36, 2 s) */
	static void thumbnailFrame(String path) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame is at 1 000 000 microseconds, i.e. 1 s, half way into the 2 s movie.
		ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
	}

	static void write(String path, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		}
	}

	/** the red level of a thumbnail's centre */
	static int level(android.graphics.Bitmap bm) {
		// In ARGB, bits 16 to 23 are red.
		return (bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2) >> 16) & 0xff;
	}
}
