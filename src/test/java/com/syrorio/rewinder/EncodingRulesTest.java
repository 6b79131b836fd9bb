/*
 * Checks the encoder settings parsed from a media-capabilities XML fragment and the video profiles
 * offered for a source's size, given the camera profiles registered with Robolectric. It also
 * checks the ADTS framing of AudioCodec's AAC output. Helpers register camera profiles and print
 * profile lists as one string that can be compared.
 */
package com.syrorio.rewinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;

/** The rules the make-movie job rests on: the profiles offered and the AAC stream's headers. */
@RunWith(RobolectricTestRunner.class)
public class EncodingRulesTest {

	/**
	 * amrnb comes before aac, with values of 1, so parsing has to pick a cap by its name and not
	 * take the first one.
	 */
	static final String CAPS = "<MediaSettings>"
			+ "<AudioEncoderCap name=\"amrnb\" enabled=\"true\" maxBitRate=\"1\" maxSampleRate=\"1\" />"
			+ "<AudioEncoderCap name=\"aac\" enabled=\"true\" maxBitRate=\"96000\" maxSampleRate=\"44100\" />"
			+ "<VideoEncoderCap name=\"h264\" enabled=\"true\" minBitRate=\"64000\" maxBitRate=\"17000000\""
			+ " minFrameWidth=\"176\" maxFrameWidth=\"1920\" minFrameHeight=\"144\" maxFrameHeight=\"1080\""
			+ " minFrameRate=\"15\" maxFrameRate=\"30\" /></MediaSettings>";

	/**
	 * Only quality, width and height vary between the registered profiles.
	 */
	static void camera(int quality, int width, int height) {
		ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(10, quality, 2,
				MediaRecorder.VideoEncoder.H264, 4000000, 30, width, height, 3, 96000, 44100, 2));
	}

	static String names(List<EncoderPrefs.VideoProfile> profiles) {
		StringBuilder sb = new StringBuilder();
		for (EncoderPrefs.VideoProfile p : profiles)
			sb.append(p.name).append(' ').append(p.width).append('x').append(p.height).append(';');
		return sb.toString();
	}

	@Test
	public void mediaProfilesGiveTheFirstAacAndH264Caps() throws Exception {
		EncoderPrefs prefs = new EncoderPrefs();
		// Parsing starts at the first cap tag, past the MediaSettings wrapper.
		prefs.parseAudioPrefs(CAPS.substring(CAPS.indexOf("<AudioEncoderCap")));
		prefs.parseVideoPrefs(CAPS.substring(CAPS.indexOf("<VideoEncoderCap")));
		assertEquals(96000, prefs.audio_encoderMaxBitRate);
		assertEquals(44100, prefs.audio_encoderMaxSampleRate);
		assertEquals(1920, prefs.video_encoderMaxWidth);
		assertEquals(1080, prefs.video_encoderMaxHeight);
		assertEquals(176, prefs.video_encoderMinWidth);
		assertEquals(30, prefs.video_encoderMaxFrameRate);

		EncoderPrefs off = new EncoderPrefs();
		try {
			// With aac disabled, parsing must throw, and the bit rate keeps a fresh EncoderPrefs'
			// 128000 instead of taking amrnb's 1.
			off.parseAudioPrefs(CAPS.replace("\"aac\" enabled=\"true\"", "\"aac\" enabled=\"false\""));
			fail();
		} catch (Exception expected) {
			assertEquals(128000, off.audio_encoderMaxBitRate);
		}
	}

	@Test
	public void profilesMatchTheSourcesShapeLargestFirst() throws Exception {
		camera(CamcorderProfile.QUALITY_LOW, 176, 144);
		camera(CamcorderProfile.QUALITY_HIGH, 1280, 720);
		camera(CamcorderProfile.QUALITY_480P, 720, 480);
		camera(CamcorderProfile.QUALITY_720P, 1280, 720);
		EncoderPrefs prefs = new EncoderPrefs();
		prefs.parseVideoPrefs(CAPS.substring(CAPS.indexOf("<VideoEncoderCap")));

		// A 1920x1080 source gets the encoder's maximum as Highest, the 720p camera size as High
		// and 384x216 as Small. A 1280x720 source loses Highest, and a 640x480 source, which is
		// not 16:9, gets only the low camera size.
		assertEquals("Highest 1920x1080;High 1280x720;Small 384x216;", names(prefs.getSupportedVideoProfiles(1920, 1080)));
		assertEquals("High 1280x720;Small 384x216;", names(prefs.getSupportedVideoProfiles(1280, 720)));
		assertEquals("Low 176x144;", names(prefs.getSupportedVideoProfiles(640, 480)));
		// no camera profile: a 16:9 source still gets the small one
		ShadowCamcorderProfile.reset();
		// reset removes every registered camera profile.
		assertEquals("Small 384x216;", names(new EncoderPrefs().getSupportedVideoProfiles(320, 180)));
	}

	@Test
	public void aacFramesGetAdtsHeaders() throws Exception {
		Media.start();
		String pcm = VideoJob.job.getBasePath() + "/in.pcm", aac = VideoJob.job.getBasePath() + "/out.aac";
		Media.write(pcm, new byte[100000]);
		new AudioCodec().encode(pcm, aac, 44100, 2);

		byte[] out = Files.readAllBytes(new File(aac).toPath());
		int frames = 0, payload = 0;
		// Each pass reads one ADTS header and jumps by its frame length, which includes the 7-byte
		// header, so with correct lengths the loop ends exactly at the end of the file.
		for (int i = 0; i < out.length; frames++) {
			assertEquals(0xff, out[i] & 0xff);
			assertEquals(0xf1, out[i + 1] & 0xff); // sync, MPEG-4, no CRC
			assertEquals(1, (out[i + 2] >> 6) & 3); // AAC LC
			assertEquals(4, (out[i + 2] >> 2) & 15); // 44100
			assertEquals(2, ((out[i + 2] & 1) << 2) | ((out[i + 3] >> 6) & 3)); // stereo
			// The 13-bit frame length spans the low 2 bits of byte 3, all of byte 4 and the top 3
			// bits of byte 5.
			int len = ((out[i + 3] & 3) << 11) | ((out[i + 4] & 0xff) << 3) | ((out[i + 5] & 0xff) >> 5);
			payload += len - 7;
			i += len;
		}
		assertTrue(frames > 1);
		// the host's codec passes the bytes through
		assertEquals(100000, payload);

		try {
			// 12345 is not an ADTS sample rate, and the error must name it.
			new AudioCodec().encode(pcm, aac, 12345, 2);
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("12345"));
		}
	}
}
