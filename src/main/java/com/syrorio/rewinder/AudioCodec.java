package com.syrorio.rewinder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioCodec {

	Logger log = LoggerFactory.getLogger(AudioCodec.class);
	public int encoderProfileIndex = 0;

	// AAC audio object types, selected by encoderProfileIndex
	int[] profiles = { CodecProfileLevel.AACObjectLC, CodecProfileLevel.AACObjectHE, CodecProfileLevel.AACObjectMain,
			CodecProfileLevel.AACObjectSSR, CodecProfileLevel.AACObjectLTP, CodecProfileLevel.AACObjectScalable };

	public String[] codecTypes = {
			MediaFormat.MIMETYPE_AUDIO_AAC, };
	int codecTypeIndex = 0; // only encode with AAC support

	public int desiredBitRate = 128000;

	public MediaFormat decode(String filename, String rawOutfile, int offsetMs, int lengthMs) throws Exception {
		MediaExtractor extractor = new MediaExtractor();

		extractor.setDataSource(filename);

		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(rawOutfile));

		// figure out our audioformat - should be only one track
		MediaFormat format = null;
		String mime = "";
		int trackNum;

		// find an audio type stream
		for (trackNum = 0; trackNum < extractor.getTrackCount(); trackNum++) {
			format = extractor.getTrackFormat(trackNum);
			mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/"))
				break;
		}

		if (!mime.startsWith("audio/"))
			throw new Exception("audio decoder - not an audio file: " + filename);

		MediaCodec codec = MediaCodec.createDecoderByType(mime);
		codec.configure(format, null, null, 0);
		codec.start();

		ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

		extractor.selectTrack(trackNum);

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		boolean sawInputEOS = false;
		boolean sawOutputEOS = false;

		while (!sawOutputEOS) {
			// try to fill a buffer
			if (!sawInputEOS) {
				int inputBufIndex = codec.dequeueInputBuffer(5 * 1000);
				if (inputBufIndex >= 0) {
					ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
					int sampleSize = extractor.readSampleData(dstBuf, 0);
					long presentationTimeUs = 0;

					if (sampleSize < 0) {
						sawInputEOS = true;
						sampleSize = 0;
					} else {
						presentationTimeUs = extractor.getSampleTime();
					}

					// have we hit the end of audio we want?
					if (lengthMs > 0 && presentationTimeUs > (offsetMs + lengthMs) * 1000L) { // milli to micro seconds
						sawInputEOS = true;
						sampleSize = 0;
					}

					codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					if (!sawInputEOS)
						extractor.advance();
				}
			}

			// see if there is output
			int res = codec.dequeueOutputBuffer(info, 5 * 1000);
			if (res >= 0) {
				int outputBufIndex = res;

				// Decoded output earlier than offsetMs is dropped but still released, so the
				// decoder keeps draining.
				if (info.presentationTimeUs >= offsetMs * 1000L) {
					ByteBuffer buf = codecOutputBuffers[outputBufIndex];

					// Copies info.size bytes from the buffer's current position. The offset is not
					// applied here.
					final byte[] data = new byte[info.size];

					buf.get(data);
					out.write(data);
					buf.clear();
				}

				codec.releaseOutputBuffer(outputBufIndex, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					sawOutputEOS = true;
				}
			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// On older API levels, cached buffer arrays go stale after this signal and must be
				// fetched again before the next index is used.
				codecOutputBuffers = codec.getOutputBuffers();
				if (BuildConfig.DEBUG)
					log.debug("output buffers have changed.");
			} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat oformat = codec.getOutputFormat();
				if (BuildConfig.DEBUG)
					log.debug("output format has changed to " + oformat);
			}
		}

		out.close();

		codec.stop();
		codec.release();
		extractor.release();

		return format;
	}

	/**
	 * Returns the position in the standard AAC sampling-frequency table. For example, 44100 gives
	 * 4 and 48000 gives 3.
	 */
	int getSamplingFreqIndex(int freq) throws Exception {
		int[] freqs = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

		for (int i = 0; i < freqs.length; i++)
			if (freqs[i] == freq)
				return i;

		throw new Exception("unsupported freqency: " + freq);
	}

	/**
	 * These only log. A key missing from the format is caught and logged as null, so encoding goes
	 * on.
	 */
	void logFmtStr(MediaFormat fmt, String code) {
		try {
			String s = fmt.getString(code);
			if (BuildConfig.DEBUG)
				log.info("mediaformat " + code + ": " + s);
		} catch (Exception e) {
			if (BuildConfig.DEBUG)
				log.info("mediaformat " + code + ": null");
		}
	}

	void logFmtInt(MediaFormat fmt, String code) {
		try {
			int s = fmt.getInteger(code);
			if (BuildConfig.DEBUG)
				log.info("mediaformat " + code + ": " + s);
		} catch (Exception e) {
			if (BuildConfig.DEBUG)
				log.info("mediaformat " + code + ": null");
		}
	}

	public void encode(String inFileName, String outFileName, int sampleRate, int channels) throws Exception {
		// Throws for any rate not in the ADTS frequency table, before any file or codec is opened.
		int fi = getSamplingFreqIndex(sampleRate);

		File inputFile = new File(inFileName);
		FileInputStream fis = new FileInputStream(inputFile);

		File outputFile = new File(outFileName);

		if (outputFile.exists())
			outputFile.delete();

		BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(outputFile));

		boolean configureFailed;
		MediaCodec codec;
		do {

			configureFailed = false;
			codec = MediaCodec.createByCodecName("OMX.google.aac.encoder");
			MediaFormat outputFormat = MediaFormat.createAudioFormat(codecTypes[codecTypeIndex], sampleRate, channels);

			// Caps the bit rate at the preference maximum. The sample rate is capped the same way,
			// but the ADTS header still uses the uncapped sampleRate.
			int bitRate = desiredBitRate > EncoderPrefs.encoderPrefs.audio_encoderMaxBitRate ? EncoderPrefs.encoderPrefs.audio_encoderMaxBitRate : desiredBitRate;

			int sr = sampleRate < EncoderPrefs.encoderPrefs.audio_encoderMaxSampleRate ? sampleRate : EncoderPrefs.encoderPrefs.audio_encoderMaxSampleRate;

			// set some props
			if (codecTypeIndex == 0) // aac
			{
				outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profiles[encoderProfileIndex]);
			}

			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sr);
			outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);

			logFmtStr(outputFormat, MediaFormat.KEY_MIME);
			logFmtInt(outputFormat, MediaFormat.KEY_AAC_PROFILE);
			logFmtInt(outputFormat, MediaFormat.KEY_BIT_RATE);
			logFmtInt(outputFormat, MediaFormat.KEY_SAMPLE_RATE);
			logFmtInt(outputFormat, MediaFormat.KEY_CHANNEL_COUNT);
			logFmtInt(outputFormat, MediaFormat.KEY_IS_ADTS);

			try {
				codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			} catch (Exception ex) {
				log.error("exception on configure: " + ex.toString());
				configureFailed = true;
				// On a configure failure, the codec created for the failed attempt is released and
				// the next entry in codecTypes is tried. After the last entry, the streams are
				// closed and the exception is rethrown.
				codec.release();
				if (codecTypeIndex >= codecTypes.length - 1) {
					fis.close();
					fos.close();
					throw ex;
				} else {
					codecTypeIndex++;
				}
			}
		} while (configureFailed);
		codec.start();

		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		ByteBuffer[] outputBuffer = codec.getOutputBuffers();

		boolean hasMoreData = true;

		MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

		byte[] readBuffer = new byte[64000];
		byte[] writeBuffer = new byte[64000];

		BitWriter bw = new BitWriter(fos);

		do {
			// feed and encode a buffer; once END_OF_STREAM is queued, no more input is taken
			int nextBuffer = hasMoreData ? codec.dequeueInputBuffer(1000) : -1;

			if (nextBuffer >= 0) {
				// yes, we have space for a buffer

				ByteBuffer inBuf = inputBuffers[nextBuffer];

				inBuf.clear();

				int inBufCap = inBuf.capacity();

				int bytesRead;

				// try to read in inBufCap bytes
				bytesRead = fis.read(readBuffer, 0, inBufCap);
				// A short read is taken as the end of input, so the buffer is queued with
				// END_OF_STREAM even when bytesRead is 0 or -1. The read is limited to inBufCap,
				// which must not exceed the 64000-byte readBuffer.
				if (bytesRead < inBufCap)
					hasMoreData = false;

				if (bytesRead > 0) {
					inBuf.put(readBuffer, 0, bytesRead);
				} else {
					bytesRead = 0;
				}

				codec.queueInputBuffer(nextBuffer, 0, bytesRead, 0, hasMoreData ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}

			// see if there is a buffer for output

			int outputBufferIndex = codec.dequeueOutputBuffer(outBuffInfo, 1000);
			if (outputBufferIndex > -1 && (outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				// codec configuration data, not audio: ADTS headers carry it, so it is not written
				codec.releaseOutputBuffer(outputBufferIndex, false);
			} else if (outputBufferIndex > -1) {
				ByteBuffer outBuf = outputBuffer[outputBufferIndex];
				outBuf.position(outBuffInfo.offset);

				outBuf.get(writeBuffer, 0, outBuffInfo.size);

				int len = outBuffInfo.size + 7;

				// write ADTS header

				bw.writeBits(4095, 12); // Start-of-frame marker (always set)
				// ID (0 for MPEG-4, 1 for MPEG-2)
				bw.writeBits(0, 1);
				// Layer (0 normally)
				bw.writeBits(0, 2);
				// Protection absent (1 if no CRC)
				bw.writeBits(1, 1);
				// Profile ((0..2 valid) Object type minus one (reqd), 0=aac main, 1=aac lc, 2=ssr)
				bw.writeBits(profiles[encoderProfileIndex] - 1, 2);
				// Sampling frequency index
				bw.writeBits(fi, 4);
				// Private
				bw.writeBits(0, 1);

				// Writes the channel count as the ADTS channel configuration in 3 bits, so values
				// of 8 or more wrap.
				bw.writeBits(channels, 3); // Channel configuration
				bw.writeBits(0, 1); // Originality
				bw.writeBits(0, 1); // Home flag

				// write variable headers
				bw.writeBits(0, 1); // Copyright ID bit
				bw.writeBits(0, 1); // Copyright ID start

				// The 13-bit frame length counts the 7-byte header plus the payload, so a 200-byte
				// AAC frame is written as 207. The header is exactly 56 bits, so the BitWriter is
				// byte-aligned again before the raw payload goes straight to fos.
				bw.writeBits(len, 13);

				bw.writeBits(4095, 11); // Buffer fullness
				bw.writeBits(0, 2); // RDB count

				fos.write(writeBuffer, 0, outBuffInfo.size);

				outBuf.clear();
				codec.releaseOutputBuffer(outputBufferIndex, false);
				// END_OF_STREAM, alone or with other flags, ends the loop. It stops the codec before
				// the streams are closed.
				if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					codec.flush();
					codec.stop();
					codec.release();
					break;
				}
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// On older API levels, the cached output buffers go stale after this signal.
				outputBuffer = codec.getOutputBuffers();
			}

		} while ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);

		fis.close();

		fos.flush();
		fos.close();

	}

	class BitWriter {
		private int currentByte;
		private int bitCount;
		private OutputStream stream;

		public BitWriter(OutputStream s) {
			currentByte = 0;
			bitCount = 0;
			stream = s;
		}

		public void writeBit(int bit) {
			// Adds one bit at the low end. A full byte is written on the eighth bit, and write
			// errors are ignored.
			if (bit != 0 && bit != 1)
				throw new IllegalArgumentException("A bit must be 0 or 1");
			currentByte = (currentByte << 1) | bit;
			bitCount++;
			if (bitCount == 8) {
				try {
					stream.write(currentByte);
				} catch (IOException e) {
				}
				currentByte = 0;
				bitCount = 0;
			}
		}

		//
		// Writes the k low-order bits of the given value to the current byte as a big endian unsigned integer.
		//
		public void writeBits(int val, int k) {
			if (k < 0 || k > 32)
				throw new IllegalArgumentException("Number of bits is out of range");

			while (k > 0) {
				int cbit = Math.min(k, 8 - bitCount);
				// Takes the top cbit of the k remaining bits and shifts them into the current
				// byte, masked so higher bits of val never leak in. For example, with bitCount 0,
				// writeBits(4095, 12) writes 8 bits then 4, leaving a half-filled byte.
				currentByte = (currentByte << cbit) | ((val >>> (k - cbit)) & ((1 << (cbit)) - 1));
				bitCount += cbit;
				k -= cbit;
				if (bitCount == 8) {
					try {
						stream.write(currentByte);
					} catch (IOException e) {
					}
					currentByte = 0;
					bitCount = 0;
				}
			}
		}
	}
}
