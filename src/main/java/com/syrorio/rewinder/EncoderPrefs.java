/*
 * Reads the device's media profile file once, when the shared instance is created, and records
 * whether AAC audio and H.264 video encoding are enabled, along with their limits. These limits
 * are combined with the platform's CamcorderProfile entries to build a list of H.264 output sizes.
 * getSupportedVideoProfiles keeps camera profiles that fit the requested width and aspect, adds a
 * small 16:9 size and the encoder's maximum size, then sorts the list widest first. If reading or
 * parsing fails, the exception is logged and the fields keep their defaults: false flags, the
 * audio values below and zero video limits.
 */
package com.syrorio.rewinder;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// this contains all the encoder info available the system
public class EncoderPrefs {

	/**
	 * One output size with its frame rate and bit rate. compareTo sorts widest first: comparing
	 * 640 to 1280 returns 1, so the 640 entry comes after. Two profiles compare as equal only when
	 * both width and height match.
	 */
	public static class VideoProfile implements Comparable<VideoProfile> {
		public VideoProfile() {
		}

		/**
		 * Copies the video fields from a CamcorderProfile and gives the result the supplied name.
		 */
		public VideoProfile(String name, CamcorderProfile prof) {
			bitRate = prof.videoBitRate;
			frameRate = prof.videoFrameRate;
			width = prof.videoFrameWidth;
			height = prof.videoFrameHeight;
			this.name = name;
		}

		public int bitRate;
		public int frameRate;
		public int width;
		public int height;
		public String name;

		@Override
		public String toString() {
			return name + ", width: " + width + ", height: " + height + ", frameRate: " + frameRate + ", bitRate: "
					+ bitRate;
		}

		@Override
		public int compareTo(VideoProfile other) {
			return other.width == width && other.height == height ? 0 : other.width > width ? 1 : -1;
		}
	}

	public static EncoderPrefs encoderPrefs = new EncoderPrefs();

	/**
	 * These defaults stand unless parsing finds an enabled AAC entry.
	 */
	public boolean audio_isAACencoderEnabled = false;
	public int audio_encoderMaxBitRate = 128000;
	public int audio_encoderMaxSampleRate = 48000;

	public boolean video_isH264Enabled = false;
	
	/**
	 * The video limits stay 0 until parseVideoPrefs reads the H.264 entry.
	 */
	public int video_encoderMinWidth;
	public int video_encoderMinHeight;
	public int video_encoderMinFrameRate;
	public int video_encoderMinBitRate;
	
	public int video_encoderMaxWidth;
	public int video_encoderMaxHeight;
	public int video_encoderMaxFrameRate;
	public int video_encoderMaxBitRate;

	Logger log = LoggerFactory.getLogger(EncoderPrefs.class);

	/**
	 * Each parse starts at the first tag of its section. A missing tag makes indexOf return -1, so
	 * substring throws and the exception is caught. An audio failure also skips video parsing,
	 * since both are in the same try.
	 */
	EncoderPrefs() {
		String xml;
		try {
			xml = readFile("/system/etc/media_profiles.xml");
			String axml = xml.substring(xml.indexOf("<AudioEncoderCap"));
			parseAudioPrefs(axml);
			axml = xml.substring(xml.indexOf("<VideoEncoderCap"));
			parseVideoPrefs(axml);
		} catch (Exception ex) {
			log.error("exception while reading encoder vals: " + ex);
		}
	}
	
	/**
	 * Indexed by profile id, which matches CamcorderProfile's QUALITY_ constants from LOW (0) to
	 * QVGA (7).
	 */
	String [] profileTxt = {"Low", "High", "QCIF", "CIF", "480p", "720p", "1080p", "QVGA"};
	
	/**
	 * Tries camera 0, then camera 1. Returns null if neither camera has the profile or if the
	 * profile's codec is not H.264.
	 */
	public VideoProfile getProfile(int profileId) {
		boolean cam0=CamcorderProfile.hasProfile(0, profileId);
		boolean cam1=CamcorderProfile.hasProfile(1, profileId);
		CamcorderProfile prof;
		
		VideoProfile profile = null;
		
		if(cam0)
			prof = CamcorderProfile.get(0, profileId);
		else if(cam1)
			prof = CamcorderProfile.get(1, profileId);
		else return profile;
		
		if(prof.videoCodec == MediaRecorder.VideoEncoder.H264) 
			profile = new VideoProfile(profileTxt[profileId], prof);

		return profile;
	}
	
	/**
	 * Builds a profile from the parsed encoder maxima, not from any camera profile.
	 */
	public VideoProfile getHighestProfile() {
		VideoProfile p = new VideoProfile();
		p.bitRate = video_encoderMaxBitRate;
		p.frameRate = video_encoderMaxFrameRate;
		p.width = video_encoderMaxWidth;
		p.height = video_encoderMaxHeight;
		p.name = "Highest";
		return p;
	}

	/**
	 * Returns the first profile with this width, or null; it is used to keep one entry per width.
	 */
	VideoProfile findProfile( ArrayList<VideoProfile> list, int width ) {
		VideoProfile vp;
		Iterator<VideoProfile> iterator = list.iterator();
		while (iterator.hasNext() ) {
			vp = iterator.next();
			if(vp.width == width) return(vp);
		}
		return(null);
	}
	
	/**
	 * 1280x720 gives 1.78, which is true; 640x480 gives 1.33, which is false; 16:10 is exactly
	 * 1.6, which is false.
	 */
	boolean isRatio16x9(int w, int h) {
		return w / (double) h > 1.6;
	}
	
	public List<VideoProfile> getSupportedVideoProfiles(int maxW, int maxH) {
		ArrayList<VideoProfile> list = new ArrayList<VideoProfile>();
		boolean r16x9 = isRatio16x9(maxW, maxH);
		
		for(int i = 0; i < profileTxt.length; i++) {
			VideoProfile p = getProfile(i);
			if(p != null) {
				// add each new width that fits and matches the required aspect ratio
				log.info("profile: " + p);
				// Example with maxW 1280 and maxH 720, which is 16:9: 720x480 (ratio 1.5) is
				// rejected, 1280x720 is kept, and 1920x1080 is too wide.
				if(p.width <= maxW) { 
					VideoProfile vp = findProfile(list, p.width);
					if(vp == null) { 
						boolean r = isRatio16x9(p.width, p.height);
						if(r16x9 == r) {
							list.add(p);
							log.info("adding profile: " + p);
						}
					}
				}
			}
		}
		
		// add a small 384x216 video for 16x9
		if(r16x9 && 384 >= video_encoderMinWidth && findProfile(list,384) == null) {
			VideoProfile vp = new VideoProfile();
			vp.width = 384; vp.height = 216;
			vp.bitRate = 700000;
			vp.frameRate = video_encoderMaxFrameRate;
			vp.name = "Small";
			list.add(vp);
		} 
		
		// The encoder's maximum size is added when the target is at least that wide, has the same
		// aspect and has no entry of that width yet.
		if(maxW >= video_encoderMaxWidth && r16x9 == isRatio16x9(video_encoderMaxWidth, video_encoderMaxHeight)) {
			VideoProfile vp = findProfile(list, video_encoderMaxWidth);
			if(vp == null) {
				VideoProfile p = getHighestProfile();
				log.info("adding highest profile: " + p);
				list.add(p);
			}
		}

		Collections.sort(list);
		
		// If nothing matched, the list falls back to the low-quality camera profile, or to the
		// high-quality one.
		if(list.size() == 0) {
			VideoProfile vp = getProfile(CamcorderProfile.QUALITY_LOW);
			if(vp == null) vp = getProfile(CamcorderProfile.QUALITY_HIGH);
			list.add(vp);
		}
		
		return list;
	}


	/**
	 * Sizes the buffer to the file length, reads into it and decodes the bytes as UTF-8.
	 */
	public static String readFile(String fileName) throws IOException {
		File f = new File(fileName);
		byte[] buffer = new byte[(int) f.length()];
		FileInputStream is = new FileInputStream(fileName);
		is.read(buffer);
		is.close();
		return new String(buffer, "UTF-8");
	}

	/**
	 * Walks start tags until it finds an AudioEncoderCap whose name is "aac" in any case, reads
	 * its limits and returns. A disabled entry throws, so the constructor logs the error and skips
	 * video parsing.
	 */
	void parseAudioPrefs(String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equals("AudioEncoderCap")) {
					if (xpp.getAttributeValue(null, "name").equalsIgnoreCase("aac")) {
						audio_isAACencoderEnabled = xpp.getAttributeValue(null, "enabled").equals("true");
						if (audio_isAACencoderEnabled == false) {
							throw new Exception("AAC audio encoding is not supported!!!");
						}
						audio_encoderMaxBitRate = Integer.parseInt(xpp.getAttributeValue(null, "maxBitRate"));
						audio_encoderMaxSampleRate = Integer.parseInt(xpp.getAttributeValue(null, "maxSampleRate"));
						log.info("AACcaps maxBitRate = " + audio_encoderMaxBitRate + ", maxSampleRate = "
								+ audio_encoderMaxSampleRate);
						return;
					}
				}
				break;
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Works like parseAudioPrefs for the "h264" VideoEncoderCap, reading the minimum and maximum
	 * bit rate, frame rate, width and height. Any missing attribute makes parseInt throw.
	 */
	void parseVideoPrefs(String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equals("VideoEncoderCap")) {
					if (xpp.getAttributeValue(null, "name").equalsIgnoreCase("h264")) {
						video_isH264Enabled = xpp.getAttributeValue(null, "enabled").equals("true");
						if (video_isH264Enabled == false) {
							throw new Exception("H264 videoencoding is not supported!!!");
						}
						video_encoderMaxBitRate = Integer.parseInt(xpp.getAttributeValue(null, "maxBitRate"));
						video_encoderMaxFrameRate = Integer.parseInt(xpp.getAttributeValue(null, "maxFrameRate"));
						video_encoderMaxWidth = Integer.parseInt(xpp.getAttributeValue(null, "maxFrameWidth"));
						video_encoderMaxHeight = Integer.parseInt(xpp.getAttributeValue(null, "maxFrameHeight"));
						
						video_encoderMinBitRate = Integer.parseInt(xpp.getAttributeValue(null, "minBitRate"));
						video_encoderMinFrameRate = Integer.parseInt(xpp.getAttributeValue(null, "minFrameRate"));
						video_encoderMinWidth = Integer.parseInt(xpp.getAttributeValue(null, "minFrameWidth"));
						video_encoderMinHeight = Integer.parseInt(xpp.getAttributeValue(null, "minFrameHeight"));

						log.info("VideoCaps maxBitRate = " + video_encoderMaxBitRate + ", maxFrameRate = "
								+ video_encoderMaxFrameRate + ", maxFrameWidth = " + video_encoderMaxWidth
								+ ", maxFrameHeight= " + video_encoderMaxHeight);
						return;
					}
				}
				break;
			}
			eventType = xpp.next();
		}
	}
}
