/*
 * Drives the app from the main screen's video pick, through the progress screen, into the clip
 * editor. It then checks video parsing, the failure toast, knob scrubbing and recording, play-all,
 * choosing a sound, the Up dialog, the player's release, turn counting and clip titles. Frames are
 * told apart by the red level at the centre of each picture, since frames.mp4 brightens with each
 * frame.
 */
package com.syrorio.rewinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 2 and 3: pick a video, then scrub and record clips in the clip editor. */
@RunWith(RobolectricTestRunner.class)
public class ClipEditorTest {

	MainActivity main;

	@Before
	public void setUp() {
		// Media.start also resets the static clip data, sound path and preferences, which would
		// otherwise carry over from the previous test.
		main = Media.start();
		// Picked URIs in these tests resolve to file paths through this provider's DATA column.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Walks one pick end to end: registers the path, presses the button, answers the gallery
	 * intent with that URI and returns the progress screen that follows, whose cancel button must
	 * stay hidden.
	 */
	ProgressActivity pick(String path) throws Exception {
		Uri uri = MediaProvider.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
		main.findViewById(R.id.pickVid).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// MainFragment reads the URI from this result's data; a null intent would be treated as a
		// cancel.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		Intent progress = shadowOf(main).getNextStartedActivity();
		assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
		ProgressActivity screen = Robolectric.buildActivity(ProgressActivity.class, progress).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.cancelButton).getVisibility());
		return screen;
	}

	@Test
	public void pickedVideoIsParsedAndOpensTheClipEditor() throws Exception {
		String path = Media.copy("frames.mp4");
		ProgressActivity progress = pick(path);

		Intent editor = Media.started(progress);
		assertEquals(ClipEditActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(path, VideoJob.job.videoPath);
		assertEquals(16, VideoJob.job.numFrames);
		// 108 matches 320 x 180 scaled to the 192 width that Media.editor parses with: 192 × 180 /
		// 320 = 108.
		assertEquals(108, VideoJob.job.thumbHeight);
	}

	@Test
	public void videoThatWontParseToastsAndClosesTheProgressScreen() throws Exception {
		String path = VideoJob.job.getBasePath() + "/broken.mp4";
		// Three bytes are not a valid MP4, so parsing has to fail.
		Media.write(path, new byte[] { 1, 2, 3 });
		ProgressActivity progress = pick(path);
		// Polls up to 100 times at 50 ms, about five seconds, running main-looper tasks so the
		// background failure can post its toast and finish the screen.
		for (int i = 0; i < 100 && !progress.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.isFinishing());
		// The text after the colon is the parser's negative result code.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("parseForThumbnails failed: -"));
	}

	int shownLevel(ClipEditActivity editor) {
		ImageView movie = (ImageView) editor.findViewById(R.id.movieView);
		return Media.level(((BitmapDrawable) movie.getDrawable()).getBitmap());
	}

	int thumbLevel(int frame) {
		// Decodes the stored thumbnail of one frame at thumbnail size so it can be compared with
		// what the editor shows.
		Bitmap bm = Bitmap.createBitmap(VideoJob.job.thumbWidth, VideoJob.job.thumbHeight, Bitmap.Config.ARGB_8888);
		VideoJob.job.getFrame(frame, bm);
		return Media.level(bm);
	}

	@Test
	public void knobScrubsAndRecordsClips() throws Exception {
		ClipEditActivity editor = Media.editor();
		View knob = editor.findViewById(R.id.videoJog);
		assertEquals(thumbLevel(0), shownLevel(editor));

		// scrub: 2 degrees a frame
		Media.knob(knob, 10, MotionEvent.ACTION_DOWN);
		// At 2 degrees a frame, 20 degrees lands on frame 10.
		Media.knob(knob, 20, MotionEvent.ACTION_MOVE);
		assertEquals(20f, knob.getRotation(), 0.5f);
		assertEquals(10, ClipEditorFragment.clipData.currentFrame);
		assertEquals(thumbLevel(10), shownLevel(editor));
		Media.knob(knob, 20, MotionEvent.ACTION_UP);
		// Scrubbing without recording adds no clip.
		assertEquals(0, ClipListFragment.adapter.getCount());

		// record forward then back: the clip joins the list
		editor.findViewById(R.id.recordButton).performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.recordButton).getVisibility());
		Media.knob(knob, 20, MotionEvent.ACTION_DOWN);
		// At 2 degrees a frame, these angles visit frames 11, 13, 14, 12, 10 and 8, with 14 as the
		// turning point. The 250 ms pauses spread the moves over time while recording.
		for (float ang : new float[] { 22, 26, 28, 24, 20, 16 }) {
			Media.knob(knob, ang, MotionEvent.ACTION_MOVE);
			Thread.sleep(250);
		}
		Media.knob(knob, 16, MotionEvent.ACTION_UP);
		assertEquals(1, ClipEditorFragment.clipData.clips.size());
		int recorded = ClipEditorFragment.clipData.clips.get(0).size();
		assertTrue(recorded > 3);
		assertTrue(ClipEditorFragment.clipData.clips.get(0).contains(14));
		assertEquals(1, ClipListFragment.adapter.getCount());
		// The title is the frame count at 10 fps, in seconds with one decimal, so 6 frames would
		// read "0.6 secs".
		assertEquals(new java.text.DecimalFormat("#.#").format(recorded / 10.0) + " secs",
				ClipListFragment.adapter.getItem(0).title);
		assertNotNull(ClipListFragment.adapter.getItem(0).imgBitmap);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.recordButton).getVisibility());

		// play all shows the clip's frames as the screen draws them, then stop
		editor.findViewById(R.id.playAllButton).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.stopButton).getVisibility());
		Animation play = editor.findViewById(R.id.movieView).getAnimation();
		long t0 = SystemClock.uptimeMillis();
		play.getTransformation(t0, new Transformation());
		// Half of the animation's duration should show the clip's middle entry, at index (recorded
		// - 1) / 2; for 6 frames that is index 2.
		play.getTransformation(t0 + play.getDuration() / 2, new Transformation());
		int middle = ClipEditorFragment.clipData.clips.get(0).get((recorded - 1) / 2);
		assertEquals(thumbLevel(middle), shownLevel(editor));
		editor.findViewById(R.id.stopButton).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.playAllButton).getVisibility());

		// a sound from the menu; the seek bar sets where it starts
		String sound = VideoJob.job.getBasePath() + "/song.mp3";
		Media.write(sound, new byte[10]);
		// A duration of 60 000 ms is registered so the seek bar's 20 000 falls inside the sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_music));
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Uri uri = MediaProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, sound);
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// Idling lets the work posted by the result handler finish before the sound path is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sound, VideoJob.job.getSoundPath());
		SeekBar seek = (SeekBar) editor.findViewById(R.id.soundSeekBar);
		// Setting the progress fires the bar's listener, which copies the value into the clip
		// data's start time.
		seek.setProgress(20000);
		assertEquals(20000, ClipEditorFragment.clipData.startSoundMs);

		// Up asks before the clips are dropped
		editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertTrue(shadowOf(ask).getMessage().toString().contains("lose your movie edits"));

		// the screen goes: its player is freed
		ClipEditorFragment frag = (ClipEditorFragment) editor.getFragmentManager().findFragmentById(R.id.clipEditorFrag);
		// commitNow runs the removal at once, so the fragment's teardown has released the player
		// before its state is checked.
		editor.getFragmentManager().beginTransaction().remove(frag).commitNow();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(frag.mp).getState());
	}

	void turn(View knob, float... angles) {
		for (float ang : angles)
			Media.knob(knob, ang, MotionEvent.ACTION_MOVE);
	}

	@Test
	public void knobCountsTurnsWithinTheVideosLength() throws Exception {
		ClipEditActivity editor = Media.editor();
		View knob = editor.findViewById(R.id.videoJog);
		Media.knob(knob, 20, MotionEvent.ACTION_DOWN);
		turn(knob, 20);
		// 20 degrees is frame 10, as in scrubbing.
		assertEquals(10, ClipEditorFragment.clipData.currentFrame);
		// two turns on past the top: the count stops one turn past the 16 frames' reach, whose
		// frames are left alone
		turn(knob, 100, 200, 340, 10, 100, 200, 340, 10);
		assertEquals(10, ClipEditorFragment.clipData.currentFrame);
		// so one turn back is on the video again
		turn(knob, 340, 200, 100, 24);
		// After one turn back, 24 degrees lands on frame 12.
		assertEquals(12, ClipEditorFragment.clipData.currentFrame);
		// two turns back stop at turn -1, so one turn on is on the video again
		turn(knob, 340, 200, 100, 10, 340, 10);
		// Here 10 degrees lands on frame 5.
		assertEquals(5, ClipEditorFragment.clipData.currentFrame);
	}

	@Test
	public void clipListTitlesAreTheClipsLengths() throws Exception {
		java.util.ArrayList<Integer> a = new java.util.ArrayList<Integer>(), b = new java.util.ArrayList<Integer>();
		for (int i = 0; i < 15; i++)
			a.add(i);
		b.add(3);
		b.add(2);
		b.add(1);
		b.add(0);
		Media.editor();
		// Clips placed in the static data before a new editor is built appear as rows in its list.
		ClipEditorFragment.clipData.clips.add(a);
		ClipEditorFragment.clipData.clips.add(b);
		Robolectric.buildActivity(ClipEditActivity.class).setup();
		// 15 frames at 10 fps give "1.5 secs" and 4 frames give "0.4 secs", so the title follows a
		// clip's length and not the order of its frames.
		assertEquals("1.5 secs", ClipListFragment.adapter.getItem(0).title);
		assertEquals("0.4 secs", ClipListFragment.adapter.getItem(1).title);
	}
}
