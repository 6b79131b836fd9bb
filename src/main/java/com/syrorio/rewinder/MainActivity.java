/*
 * Runs a developer test menu that downloads sample media, exercises audio decode and encode and
 * video encoding through the shared VideoJob singleton, and uploads each result to a test server.
 * It also offers demo playback and an emailed diagnostic report. Test actions run on a worker
 * thread while a ProgressDialog is showing. logAndToast sends status text to that dialog while it
 * exists, and to a toast otherwise. onCreate registers the activity with VideoJob and points
 * logback at both logcat and an app.log file under the base path, which the log-upload test later
 * sends.
 */
package com.syrorio.rewinder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends Activity {
	
	Logger log = LoggerFactory.getLogger(MainActivity.class);
	
	int menuId = R.menu.main_menu;

	/**
	 * Paths are fixed once in the constructor from VideoJob's base path, so that path must be
	 * resolvable before the activity is instantiated.
	 */
	String testMovieUrl1, testMovieUrl2;
	String testMovieFile1, testMovieFile2;
	String audioInFile;
	String pcmFile;
	String aacFile;
	String currentVideoFile;
	
	/**
	 * Non-null only while a test thread is running; logAndToast uses it to decide between the
	 * dialog and a toast.
	 */
	ProgressDialog progyDlg = null;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		log.info("mainActivity onDestroy");
	}

	
	public MainActivity() {
		super();
		
		testMovieUrl1 = "http://test-server.example/testfile1.mp4";
		testMovieUrl2 = "http://test-server.example/testfile2.mp4";
		
		testMovieFile1 = VideoJob.job.getBasePath() + "/testfile1.mp4";
		testMovieFile2 = VideoJob.job.getBasePath() + "/testfile2.mp4";
		audioInFile = VideoJob.job.getBasePath() + "/test.mp3";		
		pcmFile = VideoJob.job.getBasePath() + "/test.pcm";			
		aacFile = VideoJob.job.getBasePath() + "/test.aac";			

	}

	public boolean onCreateOptionsMenu(Menu menu) {		

		getMenuInflater().inflate(menuId, menu);
		return true;
	}
	
	/**
	 * Usually called from the worker thread, so the dialog update is posted to the UI thread.
	 */
	void logAndToast(final String msg) {
		if (progyDlg != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Checked again because the worker can dismiss and clear the dialog before the
					// posted runnable runs.
					if (progyDlg != null)
						progyDlg.setMessage(msg);
				}
			});
		}
		else {
			VideoJob.job.doToast(msg);
		}
		log.info(msg);
	}

	void downloadFileIfNeeded(String urlStr, String fileToDownload) throws Exception {
		File file = new File(fileToDownload);
		// An existing non-empty file is taken as complete, while a zero-length file is fetched
		// again.
		if (file.exists()) {
			if (file.length() > 0)
				return; // early exit.. it already exists
		}

		try  {
			logAndToast("Downloading file: " + urlStr);
			
			URL url = new URL(urlStr);

			long startTime = System.currentTimeMillis();

			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			FileOutputStream fos = new FileOutputStream(file);
			final int BUF_SIZE = 100000;
			byte[] data = new byte[BUF_SIZE];
			while (true) {
				int bytesRead = bis.read(data);
				if (bytesRead == -1)
					break;
				fos.write(data, 0, bytesRead);
			}
			fos.close();
			bis.close();
		}
		catch (Exception ex) {
			// Deleting a partial download matters because any non-empty file would otherwise be
			// skipped as complete on the next call.
			file.delete();
			throw ex;
		}

	}

	/**
	 * Zero-pads to at least `digits` places with a pattern made of that many zeros: intToString(7,
	 * 3) gives "007", and 1234 with 3 digits prints in full as "1234".
	 */
	static String intToString(int num, int digits) {
	    char[] zeros = new char[digits];
	    Arrays.fill(zeros, '0');
	    DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
	    return df.format(num);
	}
	
	void uploadFile(String msg, String file, String base) {
		logAndToast(msg);
		
		final int ver = SimpleEula.getPackageInfo(this).versionCode;
		// Builds the server-side file name, for example version 12 on a given device gives "012 -
		// <brand> <model> - test.aac".
		String fn = intToString(ver, 3) + " - " + Build.BRAND + " " + Build.MODEL + " - " + base;
		HttpPost http = new HttpPost();
		http.sendFile("http://test-server.example:3001/upload", file, fn);
		logAndToast("upload complete");
	}
	
	void doAudioTest() throws Exception {
		
		AudioCodec codec = new AudioCodec();
	
		downloadFileIfNeeded("http://test-server.example/test.mp3", audioInFile);
		
		logAndToast("Audio Decoding Test");
		// Old outputs are removed first so the files uploaded come only from this run.
		new File(aacFile).delete();
		new File(pcmFile).delete();
		MediaFormat fmt = codec.decode(audioInFile, pcmFile, 30000, 10000);
		
		logAndToast("Audio Encoding Test");
		// The encoder is fed the decoder's sample rate and channel count so the AAC matches the
		// PCM layout.
		int rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		
		codec.encode(pcmFile, aacFile, rate, channels);
		

		uploadFile("Audio Encodining done.  Created file: " + aacFile + ", now uploading to test server.", aacFile, "test.aac");
	}

	void uploadTestFrame() throws Exception {
		
		// The bitmap is sized to the source video, so parseForThumbnails must already have set
		// sourceWidth and sourceHeight.
		Bitmap bm = Bitmap.createBitmap(VideoJob.job.sourceWidth, VideoJob.job.sourceHeight, Bitmap.Config.ARGB_8888);
		int rc = VideoJob.job.getTestFrame(bm);
		if (rc != 0)
			throw new Exception ("getTestFrame failed");
		
		String fn = VideoJob.job.getBasePath() + "/testFrame.png";
		File file = new File(fn);
		file.delete();
		FileOutputStream fOut = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		fOut.flush();
		fOut.close(); // do not forget to close the stream
		
		uploadFile("Uploading test frame", fn, "testFrame.png");		
	}

	/**
	 * videoEncode builds one clip made of thumbnail indices 0 to 99.
	 */
	static final int maxThumbCount = 100;
	
	/**
	 * Encodes once with a fixed 384x216, 700000 bit/s profile at the encoder's maximum frame rate.
	 * The audioTest menu item runs it.
	 */
	void doVideoSingleProf(String videoInFile) throws Exception {
		
		// videoEncode reads currentVideoFile to name the upload. The mp3 is needed because
		// videoEncode uses it as the soundtrack.
		currentVideoFile = videoInFile;
		downloadFileIfNeeded("http://test-server.example/test.mp3", audioInFile);
		
		logAndToast("Video Decoding Test: " + videoInFile);

		VideoJob.job.getPrefs().edit().putString("lastVideoFile", videoInFile).commit();
		
		int rc = VideoJob.job.parseForThumbnails(videoInFile, 192, VideoJob.maxVideoDurationSecs);
		if (rc != 0)
			throw new Exception ("parseForThumbnails failed " + rc);
		
		// read the values from the suggested clip editor range
		VideoJob.job.readVals();
		
		EncoderPrefs.VideoProfile vp = new EncoderPrefs.VideoProfile();
		vp.width = 384;
		vp.height = 216;
		vp.bitRate = 700000;
		vp.frameRate = EncoderPrefs.encoderPrefs.video_encoderMaxFrameRate;
		vp.name = "Small";
		VideoJob.job.encodingProfile = vp;
		
		videoEncode();
		

	}
	/**
	 * Encodes and uploads the input once for each profile the device supports at the source size,
	 * after uploading a test frame.
	 */
	void doVideoTest(String videoInFile) throws Exception {
		
		currentVideoFile = videoInFile;
		downloadFileIfNeeded("http://test-server.example/test.mp3", audioInFile);
		
		logAndToast("Video Decoding Test: " + videoInFile);

		VideoJob.job.getPrefs().edit().putString("lastVideoFile", videoInFile).commit();
		
		int rc = VideoJob.job.parseForThumbnails(videoInFile, 192, VideoJob.maxVideoDurationSecs);
		if (rc != 0)
			throw new Exception ("parseForThumbnails failed " + rc);
		
		// read the values from the suggested clip editor range
		VideoJob.job.readVals();
		
		uploadTestFrame();
		
		List<EncoderPrefs.VideoProfile> profs = EncoderPrefs.encoderPrefs.getSupportedVideoProfiles(VideoJob.job.sourceWidth, VideoJob.job.sourceHeight);
		
		for (EncoderPrefs.VideoProfile p : profs) {			
			VideoJob.job.encodingProfile = p;			
			videoEncode();
		}
			
		
	}

	void videoEncode() {
		VideoJob.job.setSoundPath(audioInFile);
		// The soundtrack starts 20000 ms into the mp3.
		ClipEditorFragment.clipData.startSoundMs = 20000;
		
		// Replaces any clip list with a single clip.
		ClipEditorFragment.clipData.clips.clear();
		ArrayList<Integer> al = new ArrayList<Integer>();
		for (int i=0; i < maxThumbCount; i++) {
			al.add(i);
		}
		ClipEditorFragment.clipData.clips.add(al);	

		logAndToast("Video encoding profile: " + VideoJob.job.encodingProfile.name);
		VideoJob.job.startEncoder(); // this will block until complete
		
		
		// now upload the encoded movie file
	
		String outVideoFile = VideoJob.job.getPrefs().getString("outVideoFile", null);	
		// Upload name is profile name plus input file name, for example "Small-testfile2.mp4".
		final String fn = (new File(currentVideoFile)).getName();
		uploadFile("Done video encoding, now uploading: " + outVideoFile, outVideoFile, VideoJob.job.encodingProfile.name + "-" + fn );
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();
		
		// Demo and diagnostic report run on the UI thread. Every other item shows a progress
		// dialog and runs its test on a new thread.
		switch (itemId) {
		
			case R.id.watch_demo: {
				MainFragment.playDemoMovie(this);
				break;	
			}

			case R.id.diagnostic_report: {
				doDiagReport();
				break;
			}
			
			default: {
				progyDlg = ProgressDialog.show(this, "Testing", "please wait...", true);
		
				new Thread() { 
			        public void run() { 
			            try {  
			        		switch (itemId) {
			        		case R.id.allTests : 
			        			doAudioTest();
								downloadFileIfNeeded(testMovieUrl1, testMovieFile1);
								downloadFileIfNeeded(testMovieUrl2, testMovieFile2);
								doVideoTest(testMovieFile1);
								doVideoTest(testMovieFile2);
								break;
			        		case R.id.videoTest : 
								downloadFileIfNeeded(testMovieUrl1, testMovieFile1);
								downloadFileIfNeeded(testMovieUrl2, testMovieFile2);
			        			doVideoTest(testMovieFile1);
								doVideoTest(testMovieFile2);
								break;
			        		case R.id.audioTest :
			        			doVideoSingleProf(testMovieFile2);
								
								break;
			        		case R.id.uploadLog : uploadFile("uploading log file", VideoJob.job.getBasePath() + "/app.log", "app_log.txt");
								break;
			        		case R.id.uploadFrame : uploadTestFrame();
								break;
			        		case R.id.jiggleTest1 : 	
								downloadFileIfNeeded(testMovieUrl1, testMovieFile1);
								// The dialog is closed before the jiggle test starts so it does
								// not cover that test's screen.
								progyDlg.dismiss();
			        			VideoJob.job.startTestJiggleWithFile(testMovieFile1);
			        			break;
			        		case R.id.jiggleTest2 : 	
								downloadFileIfNeeded(testMovieUrl2, testMovieFile2);
								progyDlg.dismiss();
			        			VideoJob.job.startTestJiggleWithFile(testMovieFile2);
			        			break;
			        		}
			            }  
			            catch (Exception ex) {
							// Failures go to ACRA as handled reports rather than crashing the
							// worker thread.
							ACRA.getErrorReporter().handleException(ex);
						}
			            progyDlg.dismiss();
			            // Clearing the field switches logAndToast back to toasts.
			            progyDlg = null;
			        } 
			    }.start();
			}
		}

	    return true;
	}

	void doDiagReport() {
		String androidDetails = "Android Release: " + Build.VERSION.RELEASE + "\r\n";
		androidDetails += "Brand: " + Build.BRAND + "\r\n";
		androidDetails += "Model: " + Build.MODEL + "\r\n";
		androidDetails += "Device: " + Build.DEVICE + "\r\n";
		androidDetails += "Product: " + Build.PRODUCT + "\r\n";
		androidDetails += "Board: " + Build.BOARD + "\r\n";

		log.info(androidDetails);
		
		String errorMsg = "";
		try {
			// A failure here is captured as text for the report instead of stopping it.
			VideoJob.job.makeTrailerIfRequired();
		}
		catch (Exception ex) {
			errorMsg = ex.toString();
		}
		int colorFormat = VideoJob.job.getParmInt("colorFormat");
		int encColorFormat = VideoJob.job.getParmInt("encoderColorFmt");
		
		String body = "Please attach movie files if relevant.\r\n\n";
		body += "Description of problem: \r\n\r\n";
		if (errorMsg != "") {
			body += "makeTrailerIfRequired exception: " + errorMsg + "\r\n";
		}
		body += "The decoder color format is: " + colorFormat + "\r\n";
		body += "The encoder color format is: " + encColorFormat + "\r\n";
		body += androidDetails;		
		
		log.info(body);
		
		// Opens a chooser of email apps with the report prefilled. If no app can handle it, a
		// toast says so.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"reports@mail.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "JiggleMovie error report / diagnostics");
		i.putExtra(Intent.EXTRA_TEXT   , body);
		try {
		    startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(MainActivity.this, 
		      "There are no email clients installed.", 
		      Toast.LENGTH_SHORT).show();
		}
		

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The directory must exist before configureLogbackDirectly opens app.log inside it.
		VideoJob.job.makeDir(); // creates the log dir if it's not already there
		
		// Other screens reach this activity through these VideoJob fields, for example
		// OutputFormatDlg starts the encoder service through mainActivity.
		VideoJob.job.mainActivity = this;
		VideoJob.job.currentActivity = this;
		configureLogbackDirectly();		
	
		setContentView(R.layout.activity_main);

	}

	
	  public static void configureLogbackDirectly() {
	    // reset the default context (which may already have been initialized)
	    // since we want to reconfigure it
	    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
	    // Reset drops existing appenders, so repeated calls do not duplicate log output.
	    lc.reset();
	    
	 // setup FileAppender
	    PatternLayoutEncoder encoder1 = new PatternLayoutEncoder();
	    encoder1.setContext(lc);
	    encoder1.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
	    // Each encoder and appender must be started before it is attached, or logback will not use
	    // it.
	    encoder1.start();	    	    
	    FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
	    
	    
	    fileAppender.setContext(lc);
	    fileAppender.setFile(VideoJob.job.getBasePath() + "/app.log");
	    fileAppender.setEncoder(encoder1);
	    fileAppender.start();
	    
	    PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
	    encoder2.setContext(lc);
	    // Logcat lines omit the timestamp and level that the file pattern includes.
	    encoder2.setPattern("[%thread] %msg%n");
	    encoder2.start();
	    
	    LogcatAppender logcatAppender = new LogcatAppender();
	    logcatAppender.setContext(lc);
	    logcatAppender.setEncoder(encoder2);
	    logcatAppender.start();
	 
	    // add the newly created appenders to the root logger;
	    // qualify Logger to disambiguate from org.slf4j.Logger
	    ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
	    root.addAppender(fileAppender);
	    root.addAppender(logcatAppender);
	  }
}
