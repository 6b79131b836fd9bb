/*
 * Calls the native library through the shared VideoJob.job: it parses a movie into thumbnails,
 * reads them back as bitmaps, encodes a clip list with a trailer, and joins raw audio files. Each
 * test parses before calling getFrame, and calls readVals before reading fields such as
 * thumbWidth, which levels uses to size its bitmap. levels turns each thumbnail into one number
 * with Media.level, so frames from the source and from the encoded movie can be compared by value.
 */
package com.syrorio.rewinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libndk1 through VideoJob, as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

	/**
	 * One static instance, so what a parse leaves in it is what the next getFrame or getParmInt
	 * reads.
	 */
	VideoJob job = VideoJob.job;

	@Before
	public void setUp() {
		Media.start();
	}

	/**
	 * The bitmap is sized from thumbWidth and thumbHeight, so readVals must have run after the
	 * last parse; one bitmap is reused for every frame, and getFrame returns 0 on success.
	 */
	int[] levels(int count) {
		Bitmap bm = Bitmap.createBitmap(job.thumbWidth, job.thumbHeight, Bitmap.Config.ARGB_8888);
		int[] out = new int[count];
		for (int i = 0; i < count; i++) {
			assertEquals(0, job.getFrame(i, bm));
			out[i] = Media.level(bm);
		}
		return out;
	}

	@Test
	public void parseKeepsEveryFrameAsAThumbnail() throws Exception {
		assertEquals(0, job.parseForThumbnails(Media.copy("frames.mp4"), 192, VideoJob.maxVideoDurationSecs));
		job.readVals();
		// A 320 x 180 source scaled to width 192 gives a height of 180 × 192 / 320 = 108.
		assertEquals(192, job.thumbWidth);
		assertEquals(108, job.thumbHeight);
		assertEquals(320, job.sourceWidth);
		assertEquals(180, job.sourceHeight);
		assertEquals(10, job.fps);
		assertEquals(16, job.numFrames);
		assertEquals(100, (int) job.getProgress());

		int[] levels = levels(16);
		// Each frame must be more than 8 levels brighter than the one before it, which lets the
		// encode test tell the frames apart.
		assertTrue(levels[0] < 20);
		for (int i = 1; i < 16; i++)
			assertTrue("frame " + i, levels[i] > levels[i - 1] + 8);

		// a frame it doesn't hold leaves the bitmap alone
		Bitmap bm = Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888);
		// The file holds frames 0..15, so index 16 and index -1 both give a nonzero result.
		assertTrue(job.getFrame(16, bm) != 0);
		assertTrue(job.getFrame(-1, bm) != 0);

		Bitmap full = Bitmap.createBitmap(job.sourceWidth, job.sourceHeight, Bitmap.Config.ARGB_8888);
		// getTestFrame fills a bitmap of full source size, and its bottom-right pixel must be
		// fully opaque.
		assertEquals(0, job.getTestFrame(full));
		assertEquals(0xff, full.getPixel(319, 179) >>> 24);
	}

	@Test
	public void parseLimitsTheDuration() throws Exception {
		// A limit of 1 second at 10 fps keeps 10 frames, and width 100 gives 180 × 100 / 320 =
		// 56.25, stored as 56; both values are read with getParmInt, without readVals.
		assertEquals(0, job.parseForThumbnails(Media.copy("frames.mp4"), 100, 1));
		assertEquals(10, job.getParmInt("numFrames"));
		assertEquals(56, job.getParmInt("thumbHeight"));
	}

	@Test
	public void parseOfAMissingFileIsNegative() {
		// A missing file gives a negative result rather than an exception.
		assertTrue(job.parseForThumbnails(job.getBasePath() + "/none.mp4", 192, 30) < 0);
	}

	@Test
	public void encodedMovieHoldsTheListedFramesThenTheTrailer() throws Exception {
		String trailer = job.getBasePath() + "/trailer.mp4";
		Media.audioTrack(trailer, 44100, 1, 4410);
		job.makeTrailerIfRequired();
		assertEquals(0, job.parseForThumbnails(trailer, 192, 30));
		// The trailer's frame count is taken from its own parse, to be added to the clip frames
		// later.
		int trailerFrames = job.getParmInt("numFrames");

		String input = Media.copy("frames.mp4");
		job.getPrefs().edit().putString("lastVideoFile", input).commit();
		assertEquals(0, job.parseForThumbnails(input, 192, VideoJob.maxVideoDurationSecs));
		job.readVals();
		// The source levels are kept before the encode, because parsing the output changes what
		// getFrame reads.
		int[] source = levels(16);

		// The frames go up in steps of 3 and back down, and this one list is added as a single
		// clip.
		int[] frames = { 0, 3, 6, 9, 12, 9, 6, 3, 0 };
		for (int f : frames)
			ClipEditorFragment.clipData.recordedFrames.add(f);
		ClipEditorFragment.clipData.clips.add(ClipEditorFragment.clipData.recordedFrames);
		EncoderPrefs.VideoProfile vp = new EncoderPrefs.VideoProfile();
		vp.width = 384;
		vp.height = 216;
		vp.bitRate = 700000;
		vp.name = "Small";
		job.encodingProfile = vp;
		// The output is checked straight after startEncoder returns, with no wait.
		job.startEncoder();

		String movie = job.getPrefs().getString("outVideoFile", null);
		assertTrue(new File(movie).length() > 0);
		assertEquals(0, job.parseForThumbnails(movie, 192, 30));
		assertEquals(384, job.getParmInt("sourceWidth"));
		// The movie holds the 9 listed frames followed by every frame of the trailer.
		assertEquals(frames.length + trailerFrames, job.getParmInt("numFrames"));
		int[] out = levels(frames.length);
		for (int i = 0; i < frames.length; i++)
			assertEquals("frame " + i, source[frames[i]], out[i], 6);
	}

	@Test
	public void appendAudioConvertsToTheFirstFilesFormat() throws Exception {
		String f1 = job.getBasePath() + "/a.pcm", f2 = job.getBasePath() + "/b.pcm";
		// f1 holds 400 zero bytes, which is 100 frames of 16-bit stereo; f2 holds 1000 mono
		// samples, each with the value 1000.
		Media.write(f1, new byte[100 * 4]);
		ByteBuffer mono = ByteBuffer.allocate(1000 * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 1000; i++)
			mono.putShort((short) 1000);
		Media.write(f2, mono.array());

		assertEquals(0, job.appendAudio(f1, 44100, 2, f2, 22050, 1));
		byte[] all = Files.readAllBytes(new File(f1).toPath());
		// The 1000 mono samples at 22050 Hz become 2000 stereo frames at 44100 Hz, at 4 bytes
		// each, so the file grows from 400 to 400 + 8000 bytes.
		assertEquals(400 + 2000 * 4, all.length);
		ByteBuffer out = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 396 is the last sample of the original data, and offsets 400 and 402 are the left
		// and right halves of the first appended frame.
		assertEquals(0, out.getShort(396));
		assertEquals(1000, out.getShort(400));
		assertEquals(1000, out.getShort(402));
		// A missing second file gives a nonzero result.
		assertFalse(job.appendAudio(f1, 44100, 2, job.getBasePath() + "/none.pcm", 22050, 1) == 0);
	}
}
