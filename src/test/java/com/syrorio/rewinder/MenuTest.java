/*
 * Exercises the main menu's items against a local TestServer that writes uploads and crash reports
 * into a temporary folder. It checks the files that arrive there, the intents started and the
 * toasts shown. The server is started once and shared by every test, while the folder is emptied
 * before each test so that checks see only that test's files. Long-running items are waited on by
 * polling the activity's progress dialog.
 */
package com.syrorio.rewinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.acra.ACRA;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import server.TestServer;

/** Jobs 6 to 9: the main menu's demo, diagnostic report and test items, and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	static TestServer server;
	static File served;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Started lazily in the first setUp, after its folder exists; later tests reuse it.
		if (server == null) {
			served = Files.createTempDirectory("served").toFile();
			server = TestServer.start(served, 80, 3001, 6988);
		}
		for (File f : served.listFiles())
			f.delete();
		main = Media.start();
		// Registers a one-second mono track, 44100 samples at 44100 Hz, so that audio reads at
		// this path find data.
		Media.audioTrack(VideoJob.job.getBasePath() + "/trailer.mp4", 44100, 1, 44100);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		for (File f : served.listFiles())
			f.delete();
		served.delete();
	}

	static File served(String name) throws Exception {
		// Without a replace option, Files.copy fails if the name already exists; emptying the
		// folder before each test avoids that.
		Files.copy(MenuTest.class.getResourceAsStream("/media/frames.mp4"), new File(served, name).toPath());
		return new File(served, name);
	}

	/** runs a test item and waits for its thread to end */
	void runItem(int id) throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(id));
		// Up to 1200 polls of 50 ms, about a minute; progyDlg becomes null when the item's work
		// has finished.
		for (int i = 0; i < 1200 && main.progyDlg != null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(null, main.progyDlg);
	}

	static String uploadName(String base) {
		// Uploaded names start with the version padded to three digits, then brand and model, for
		// example "012 - brand model - test.aac" for version 12.
		return MainActivity.intToString(12, 3) + " - " + Build.BRAND + " " + Build.MODEL + " - " + base;
	}

	@Test
	public void watchDemoPlaysTheDemoMovie() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.watch_demo));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		// The demo is extracted into the base path before it is handed to the viewer.
		assertEquals(VideoJob.job.getBasePath() + "/demo.mp4", view.getData().getPath());
		assertTrue(new File(view.getData().getPath()).length() > 0);
	}

	@Test
	public void diagnosticReportMailsTheColourFormats() throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.diagnostic_report));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains("The decoder color format is: " + VideoJob.job.getParmInt("colorFormat")));
		assertTrue(body.contains("The encoder color format is: 0")); // libx264's YUV420P
		assertTrue(body.contains("Model: " + Build.MODEL));
		assertFalse(body.contains("makeTrailerIfRequired exception"));
		// Building the report also writes the trailer video.
		assertTrue(new File(VideoJob.job.trailerVideoFile).length() > 0);

		// With checkActivities on, starting an intent that no installed activity handles throws,
		// and the report shows this toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.diagnostic_report));
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void testItemsUploadTheirResults() throws Exception {
		Media.write(new File(served, "test.mp3").getPath(), new byte[1000]);
		served("testfile1.mp4");
		served("testfile2.mp4");
		Media.audioTrack(VideoJob.job.getBasePath() + "/test.mp3", 44100, 2, 44100);

		runItem(R.id.allTests);
		assertTrue(new File(served, uploadName("test.aac")).length() > 0);
		assertTrue(new File(served, uploadName("testFrame.png")).length() > 0);
		assertTrue(new File(served, uploadName("Small-testfile1.mp4")).length() > 0);
		assertTrue(new File(served, uploadName("Small-testfile2.mp4")).length() > 0);
		// Parsing the uploaded small movie back shows that the small profile encoded it 384 wide.
		assertEquals(0, VideoJob.job.parseForThumbnails(new File(served, uploadName("Small-testfile2.mp4")).getPath(), 192, 30));
		assertEquals(384, VideoJob.job.getParmInt("sourceWidth"));

		runItem(R.id.uploadLog);
		assertTrue(new String(Files.readAllBytes(new File(served, uploadName("app_log.txt")).toPath())).contains("upload complete"));
		// Deleting the frame first shows that uploadFrame sends it again on its own.
		new File(served, uploadName("testFrame.png")).delete();
		runItem(R.id.uploadFrame);
		assertTrue(new File(served, uploadName("testFrame.png")).length() > 0);
		// Crash reports land in the same folder; these items must not cause any.
		for (String f : served.list())
			assertFalse(f, f.startsWith("crash-"));
	}

	@Test
	public void jiggleTestOpensTheClipEditorOnTheDownloadedMovie() throws Exception {
		served("testfile1.mp4");
		runItem(R.id.jiggleTest1);
		// the progress screen, then (started last) the clip editor
		assertEquals(ClipEditActivity.class.getName(), Media.started(main).getComponent().getClassName());
		assertEquals(ProgressActivity.class.getName(), Media.started(main).getComponent().getClassName());
		assertEquals(VideoJob.job.getBasePath() + "/testfile1.mp4", VideoJob.job.videoPath);
		assertEquals(16, VideoJob.job.numFrames);
	}

	@Test
	public void downloadKeepsAPresentFileAndLeavesNoneWhenItFails() throws Exception {
		String local = VideoJob.job.getBasePath() + "/kept.mp4";
		Media.write(local, new byte[] { 1 });
		// A present, non-empty file is not fetched again, so its length stays 1 byte.
		main.downloadFileIfNeeded("http://test-server.example/kept.mp4", local);
		assertEquals(1, new File(local).length());

		try {
			main.downloadFileIfNeeded("http://test-server.example/missing.mp4", local + ".2");
			fail();
		} catch (Exception expected) {
			// A failed download leaves no partial file behind.
			assertFalse(new File(local + ".2").exists());
		}

		// an empty leftover is fetched again
		Media.write(local, new byte[0]);
		// The file is served only from here on, so the first call could not have fetched it.
		long size = served("kept.mp4").length();
		main.downloadFileIfNeeded("http://test-server.example/kept.mp4", local);
		assertEquals(size, new File(local).length());
	}

	@Test
	public void versionIsPaddedToThreeDigits() {
		assertEquals("007", MainActivity.intToString(7, 3));
		// Padding only widens a number; longer numbers are kept whole.
		assertEquals("1234", MainActivity.intToString(1234, 3));
		// 12 is the version code that uploadName pads to "012".
		assertEquals(12, SimpleEula.getPackageInfo(main).versionCode);
	}

	@Test
	public void handledExceptionReachesTheCrashServer() throws Exception {
		ACRA.getErrorReporter().handleException(new Exception("boom in a test"));
		File report = null;
		// Polls for up to about ten seconds for a file whose name starts with "crash-", since the
		// report is sent in the background.
		for (int i = 0; i < 200 && report == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (File f : served.listFiles())
				if (f.getName().startsWith("crash-"))
					report = f;
		}
		assertNotNull(report);
		String json = new String(Files.readAllBytes(report.toPath()));
		// The report is JSON text carrying the exception's message.
		assertTrue(json.startsWith("{"));
		assertTrue(json.contains("boom in a test"));
		assertEquals(main.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
	}
}
