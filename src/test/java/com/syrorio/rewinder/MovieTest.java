/*
 * Drives the clip editor under Robolectric to make movies from the frame lists in
 * ClipEditorFragment.clipData, then drives the list screen that plays, shares and deletes them.
 * Before each test, setUp starts the main screen, registers MediaProvider for the MediaStore
 * authority and writes a trailer track into the base path, and only then opens the editor. The
 * helpers chain in order: makeMovieWithoutSound answers the sound prompt, and chooseFormat
 * confirms the format dialog, builds the progress screen from its intent and runs EncoderService
 * by hand. Each test finds the finished movie through the "outVideoFile" preference.
 */
package com.syrorio.rewinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5: make a movie from the clip editor, then play, share or delete it. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest {

	/**
	 * Set again by setUp before each test; chooseFormat looks for the started encoder service on
	 * main, not on the editor.
	 */
	MainActivity main;
	ClipEditActivity editor;

	@Before
	public void setUp() throws Exception {
		main = Media.start();
		// Content URIs under MediaStore.AUTHORITY reach MediaProvider from here on; the share
		// check reads MediaProvider.rows to map a stream URI back to a file path.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// The trailer is written before the editor opens, so every movie made here ends with its
		// frames.
		Media.audioTrack(VideoJob.job.getBasePath() + "/trailer.mp4", 44100, 1, 44100);
		editor = Media.editor();
	}

	/** two clips: forward 0..7, then back 15..8 */
	void twoClips() {
		// Each pass adds one index to each list: i=0 gives 0 and 15, and i=7 gives 7 and 8, which
		// makes 16 frame indexes in all.
		ArrayList<Integer> fwd = new ArrayList<Integer>(), back = new ArrayList<Integer>();
		for (int i = 0; i < 8; i++) {
			fwd.add(i);
			back.add(15 - i);
		}
		// clipData is a static field, so these clips stay in the state that make movie reads.
		ClipEditorFragment.clipData.clips.add(fwd);
		ClipEditorFragment.clipData.clips.add(back);
	}

	/** OK in the format dialog that make movie opened; the progress screen and service it starts */
	ProgressActivity chooseFormat() throws Exception {
		// The main looper is idled so that the dialog fragment opened by make movie is committed
		// before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dlg = (DialogFragment) editor.getFragmentManager().findFragmentByTag("fragment_choose_video_fmt");
		RadioGroup sizes = (RadioGroup) dlg.getView().findViewById(R.id.radioSize);
		// Only the first size's label is checked; OK is pressed without changing the selection.
		assertEquals("Small (384 x 216)", ((RadioButton) sizes.getChildAt(0)).getText().toString());
		dlg.getView().findViewById(R.id.okButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric records the start but does not create the activity, so the intent is built
		// into a ProgressActivity, and setup() runs that activity up to resumed.
		Intent progress = shadowOf(editor).getNextStartedActivity();
		ProgressActivity screen = Robolectric.buildActivity(ProgressActivity.class, progress).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.cancelButton).getVisibility());
		Intent service = shadowOf(main).getNextStartedService();
		// Robolectric does not run started services, so EncoderService is built from the recorded
		// intent and given start flags 0 and start id 1 by hand.
		Robolectric.buildService(EncoderService.class, service).create().startCommand(0, 1);
		return screen;
	}

	/** make movie without a sound: it asks first */
	ProgressActivity makeMovieWithoutSound() throws Exception {
		// The menu item is simulated by calling onOptionsItemSelected directly with a
		// RoboMenuItem.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_make_movie));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("Make movie without sound?"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return chooseFormat();
	}

	/**
	 * The movie is opened with IsoFile and its track boxes are returned; one track means video
	 * only, and two mean video and sound.
	 */
	static List<TrackBox> tracks(String movie) throws Exception {
		IsoFile iso = new IsoFile(new File(movie));
		List<TrackBox> t = iso.getMovieBox().getBoxes(TrackBox.class);
		iso.close();
		return t;
	}

	@Test
	public void movieIsMadeFromTheClipsWithSoundAndTrailer() throws Exception {
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_make_movie));
		// With no clips recorded, make movie stops at this toast and opens no dialog.
		assertEquals("Need to record a clip first!", ShadowToast.getTextOfLatestToast());

		twoClips();
		String sound = VideoJob.job.getBasePath() + "/song.mp3";
		Media.write(sound, new byte[10]);
		Media.audioTrack(sound, 44100, 2, 44100 * 5);
		// With a sound path set, make movie goes straight to the format dialog instead of first
		// asking about sound.
		VideoJob.job.setSoundPath(sound);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_make_movie));
		ProgressActivity progress = chooseFormat();

		Intent results = Media.started(progress);
		assertEquals(MovieResultsActivity.class.getName(), results.getComponent().getClassName());
		// The progress screen finishes once the results screen has been started.
		assertTrue(progress.isFinishing());
		String movie = VideoJob.job.getPrefs().getString("outVideoFile", null);
		// Movies are named with a leading "2"; the cancel test looks for this prefix to show that
		// no movie was left.
		assertTrue(new File(movie).getName().startsWith("2"));
		assertEquals(2, tracks(movie).size());
		// the clips' 16 frames, then the trailer's 38
		assertEquals(0, VideoJob.job.parseForThumbnails(movie, 192, 30));
		assertEquals(54, VideoJob.job.getParmInt("numFrames"));
	}

	@Test
	public void movieWithoutSoundHasVideoOnly() throws Exception {
		twoClips();
		Media.started(makeMovieWithoutSound());
		// A single track means the movie has no audio track.
		assertEquals(1, tracks(VideoJob.job.getPrefs().getString("outVideoFile", null)).size());
	}

	@Test
	public void cancelStopsTheEncodeAndLeavesNoMovie() throws Exception {
		// i % 16 cycles the indexes 0..15, for example 15 gives 15 and 16 gives 0, so 5000 indexes
		// give an encode long enough to cancel partway.
		ArrayList<Integer> many = new ArrayList<Integer>();
		for (int i = 0; i < 5000; i++)
			many.add(i % 16);
		ClipEditorFragment.clipData.clips.add(many);
		ProgressActivity progress = makeMovieWithoutSound();
		// The first loop waits up to 400 × 25 ms = 10 s while progress still reads above 99, and
		// the second waits as long again for it to reach 5, so the cancel lands while the encode
		// is under way.
		for (int i = 0; i < 400 && VideoJob.job.getProgress() > 99; i++)
			Thread.sleep(25);
		for (int i = 0; i < 400 && VideoJob.job.getProgress() < 5; i++)
			Thread.sleep(25);
		// If the encode has already finished, the test fails here rather than testing a cancel of
		// a finished job.
		assertTrue(VideoJob.job.getProgress() < 99);

		progress.findViewById(R.id.cancelButton).performClick();
		assertTrue(progress.isFinishing());
		// After a cancel, the progress screen finishes without starting the results screen, so no
		// intent comes back.
		assertEquals(null, Media.started(progress));
		// Neither a dated movie nor the intermediate _out.h264 may remain in the base path.
		for (File f : new File(VideoJob.job.getBasePath()).listFiles())
			assertFalse(f.getName(), f.getName().startsWith("2") || f.getName().equals("_out.h264"));
	}

	/**
	 * Copies the small.mp4 asset, renames it into the base path under the given name, makes its
	 * thumbnail frame and returns the new path.
	 */
	static String movieFile(String name) throws Exception {
		String path = Media.copy("small.mp4");
		File f = new File(VideoJob.job.getBasePath(), name);
		new File(path).renameTo(f);
		Media.thumbnailFrame(f.getPath());
		return f.getPath();
	}

	@Test
	public void moviesAreListedNewestFirstToPlayShareOrDelete() throws Exception {
		// The second name sorts later, so the list must show it first.
		movieFile("2026-01-01-120000.mp4");
		String newest = movieFile("2026-02-01-120000.mp4");
		ActivityController<MovieResultsActivity> screen = Robolectric.buildActivity(MovieResultsActivity.class).setup();
		MovieResultsActivity results = screen.get();
		JiggleListFragment frag = (JiggleListFragment) results.getFragmentManager().findFragmentById(R.id.movieResultsFrag);
		ListView list = frag.getListView();
		assertEquals(2, frag.adapter.getCount());
		assertEquals("2026-02-01-120000.mp4", frag.adapter.getItem(0).getName());
		// The loop sleeps and idles the main looper, up to 100 × 20 ms = 2 s, until the second
		// item has a bitmap; the first item's bitmap is then checked too.
		for (int i = 0; i < 100 && frag.adapter.getItem(1).bm == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(frag.adapter.getItem(0).bm != null);

		// Clicking the first row, the newest, opens the actions dialog, which is found by its tag
		// once the looper has idled.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dlg = (DialogFragment) results.getFragmentManager().findFragmentByTag("fragment_jiggle_movie_actions");
		View view = dlg.getView();
		assertEquals("2026-02-01-120000.mp4", ((TextView) view.findViewById(R.id.name)).getText().toString());
		assertEquals("2 kb", ((TextView) view.findViewById(R.id.filesize)).getText().toString());

		view.findViewById(R.id.playButton).performClick();
		// Play starts an ACTION_VIEW intent of type video/mp4 whose data path is the movie file
		// itself.
		Intent play = shadowOf(results).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertEquals(newest, play.getData().getPath());

		view.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(results).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share is wrapped in a chooser; its stream URI must be a row of MediaProvider that maps
		// back to the newest file.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(newest, MediaProvider.rows.get(share.getParcelableExtra(Intent.EXTRA_STREAM)));

		view.findViewById(R.id.delButton).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete this movie?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the list refresh after the delete, which leaves only the older movie.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(newest).exists());
		assertEquals(1, frag.adapter.getCount());
		assertEquals("2026-01-01-120000.mp4", frag.adapter.getItem(0).getName());

		// turned while the actions show: the screen comes back without them
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() stands for a rotation, and the actions dialog must not be restored with the
		// new activity.
		results = screen.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, results.getFragmentManager().findFragmentByTag("fragment_jiggle_movie_actions"));

		results.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(results.isFinishing());
	}

	@Test
	public void movieSizeIsInKilobytesThenMegabytes() throws Exception {
		String[] expected = { "999 kb", "2.5 Mb" };
		// The expected labels show the rule: 999999 bytes gives "999 kb" (999.999 cut down, not
		// rounded up), and 2500000 bytes gives "2.5 Mb".
		long[] sizes = { 999999, 2500000 };
		for (int i = 0; i < 2; i++) {
			JiggleListFragment.JiggleMovie jm = new JiggleListFragment.JiggleMovie();
			// no frame to make a thumbnail from
			jm.path = VideoJob.job.getBasePath() + "/2026-0" + (i + 1) + ".mp4";
			// setLength makes a file of exactly the listed size without writing any data.
			new java.io.RandomAccessFile(jm.path, "rw").setLength(sizes[i]);
			View view = editor.getLayoutInflater().inflate(R.layout.fragment_jiggle_movie_actions, null);
			// The actions layout is inflated and filled by init directly, without a dialog being
			// shown.
			new JiggleMovieDetails(jm, null).init(view, editor);
			assertEquals(expected[i], ((TextView) view.findViewById(R.id.filesize)).getText().toString());
		}
	}
}
