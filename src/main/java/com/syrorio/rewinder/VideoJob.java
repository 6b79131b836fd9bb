/*
 * Runs a video job through native code. It parses a chosen video for thumbnails, then encodes the
 * frames picked in the clip editor, builds an audio track with a trailer appended, and muxes the
 * H.264 and AAC streams into a dated MP4 under a folder on external storage. The shared instance
 * job holds the state: paths, sizes, fps, the progress bar and the activities. The last video and
 * sound paths also go into default shared preferences, and later steps read them back from there.
 * Background threads poll native progress and post it to the UI thread. startThumbnailParse must
 * fill the size fields through readVals before the clip editor opens, and startEncoder needs
 * clipData and encodingProfile set first.
 */
package com.syrorio.rewinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoJob {

    static {
        // Both libraries load once, when the class is initialised, so the native methods declared
        // below are bound before any of them is called.
        System.loadLibrary("stagefright");
        System.loadLibrary("ndk1");
    }

    /**
     * The thumbnail size defaults to 192x108 until readVals replaces it with values from native
     * code.
     */
    public int thumbWidth = 192,
               thumbHeight = 108,
               sourceWidth,
               sourceHeight,
               outputWidth,
               outputHeight;
    public EncoderPrefs.VideoProfile encodingProfile = null;
    /**
     * The default of 25 is replaced by the native value in readVals. The rate sets the audio
     * length and the video track timescale in startEncoder.
     */
    public int fps = 25;
    public int numFrames = 0;
    public boolean InProgress = false;
    public Activity currentActivity;
    public int progress = 0;
    public ProgressBar progressBar;
    public boolean timeToStartJob = false;
    public ArrayList<Integer> recordedFrames = new ArrayList<Integer>();
    public String videoPath;
    public Uri videoUri;
    public String soundPath;
    public Uri soundUri;
    /**
     * The limit is passed to parseForThumbnails as its maximum duration in seconds.
     */
    public static int maxVideoDurationSecs = 30;
    /**
     * This is the shared instance. Several methods write through job or read its prefs rather than
     * using this.
     */
    public static VideoJob job =new VideoJob();
    public MainActivity mainActivity;

    Logger log = LoggerFactory.getLogger(VideoJob.class);
    String extension = "";

    public native int testJNI(String msg);
    public native int parseForThumbnails(String inputFile, int thumbWidth, int maxDurationSecs);
    public native int getFrame(int frameNumber, Bitmap bitmap);
    public native int encodeFrames(String inputFile, String outputFile, String trailerFile,
                            int frames[], int outWidth, int outHeight, int fps, int bitrate);
    public native int getTestFrame(Bitmap bitmap);
    public native double getProgress();
    public native void rewind(String inputFile, String outputFile, int maxLevel);
    public native void setModel(String str);
    public native void abort();
    public native int trimAudio(String inputFile, String outputFile, int offsetMs, int lengthMs);
    public native int appendAudio(String inputFile1, int rate1, int channels1, String inputFile2, int rate2, int channels2);
    public native int addAudio(String videoInputFile, String audioInputFile, String videoOutputFile);
    public native int decodeVideo(String videoInputFile, String videoOutputFile);
    public native int getParmInt(String parm);


    /**
     * mainActivity must be set before this is called, because it is the context for the
     * preferences.
     */
    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mainActivity);
    }

    /**
     * A null uri is only logged, and the fields and prefs stay as they were. The resolved path is
     * saved as lastVideoFile, which is where startThumbnailParse and startEncoder read it from.
     */
    public void setVideoUri (Uri uri) {
        if (uri == null) {
            log.info("no video file found");
        }
        else {
            videoUri = uri;
            videoPath = getRealPathFromURI(uri);
            getPrefs().edit().putString("lastVideoFile", videoPath).commit();
        }
    }

    public void setSoundPath(String fn) {
        job.getPrefs().edit().putString("lastSoundFile", fn).commit();
        soundPath = fn;
    }

    public void setSoundUri (Uri uri) {
        if (uri == null) {
            log.info("no sound file found");
        }
        else {
            soundUri = uri;
            soundPath = getRealPathFromURI(uri);
            getPrefs().edit().putString("lastSoundFile", soundPath).commit();
        }
    }

    /**
     * Returns the cached field first, then the lastSoundFile pref. It returns null if neither is
     * set, and "" if reading fails. makeAudioFile treats both as no sound.
     */
    public String getSoundPath() {
        try {
            if (soundPath != null) return soundPath;
            soundPath = getPrefs().getString("lastSoundFile", null);
            return soundPath;
        }
        catch(Exception ex) {
            log.error("getSoundPath: " + ex.toString() + " mainActivity:" + mainActivity);
            return "";
        }
    }

    /**
     * Resolves a content uri to a file path by reading the DATA column of the first row of the
     * query. This assumes the query returns at least one row.
     */
    public String getRealPathFromURI(Uri contentUri) {

        String [] proj={ MediaStore.Images.Media.DATA };
        Cursor cursor = mainActivity.managedQuery( contentUri,
                proj, // Which columns to return
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null); // Order-by clause (ascending by name)
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }



    public void gotThumbnailImage(int index, int width, int height, byte[] buf) {
    }

    /**
     * Opens the progress screen with no message and no cancel button. FLAG_ACTIVITY_NO_HISTORY
     * keeps that screen out of the back stack once it is left. The thumbnail parse is started
     * right after.
     */
    public void startJiggle() {
        Intent i = new Intent(mainActivity, ProgressActivity.class);
        ProgressFragment.msg = null;
        ProgressFragment.showCancel = false;
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        mainActivity.startActivity(i);
        startThumbnailParse();
    }

    /**
     * The entry point for a file already on disk. makeDir runs first, and the path goes through
     * prefs because the parse thread reads it from there.
     */
    public void startTestJiggleWithFile(String fileName) throws Exception {
        makeDir();

        videoPath = fileName;
        getPrefs().edit().putString("lastVideoFile", videoPath).commit();
        startJiggle();

    }

    /**
     * Copies a bundled asset into the base folder and then uses that copy. makeDir must come first
     * so extractFile has a folder to write into.
     */
    public void startTestJiggleWithAsset(String fileName) throws Exception {
        makeDir();

        videoPath = extractFile(fileName);
        getPrefs().edit().putString("lastVideoFile", videoPath).commit();
        startJiggle();
    }

    long getAvailMemMB() {
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        android.app.ActivityManager activityManager =
                (android.app.ActivityManager)mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Converts bytes to MB by dividing by 1048576 (1024 * 1024). For example, 3221225472 bytes
        // gives 3072.
        return mi.availMem / 1048576l;
    }

    void displayMem() {
        log.info("availble mb: " + getAvailMemMB());
    }

    /**
     * Worker threads call this, so the toast is posted to the UI thread of currentActivity.
     */
    void doToast (final String msg) {
        currentActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentActivity, msg, Toast.LENGTH_LONG).show();
            }
        } );
    }

    /**
     * Reads named values from native code, which are valid only after parseForThumbnails succeeds.
     * The values are stored on job, not on this.
     */
    public void readVals() {
        job.thumbWidth = getParmInt("thumbWidth");
        job.thumbHeight = getParmInt("thumbHeight");
        job.sourceWidth = getParmInt("sourceWidth");
        job.sourceHeight = getParmInt("sourceHeight");
        job.fps = getParmInt("fps");
        job.numFrames = getParmInt("numFrames");
        log.info("thumbWidth = " + thumbWidth + ", thumbHeight = " + thumbHeight + ", sourceWidth = " +
                sourceWidth + ", sourceHeight= " + sourceHeight);
    }


    public void startThumbnailParse() {
        // Progress polling every 500 ms starts before the parse thread.
        startProgressCheckThread(500);
        // in background
        new Thread() {
            int rc;

            public void run() {
                // The path is read from prefs, so any of the setters or test entry points can
                // supply it.
                videoPath = job.getPrefs().getString("lastVideoFile", null);
                displayMem();
                // The thumbnail width of 192 is fixed here and matches the default of thumbWidth.
                rc = parseForThumbnails(videoPath, 192, maxVideoDurationSecs);
                // A negative result means failure. The thread waits 500 ms, shows a toast with the
                // code and closes the current activity. If the wait is interrupted, it returns
                // without the toast.
                if (rc < 0) {
                    try { Thread.sleep(500); } catch (Exception ex) {return;}
                    doToast("parseForThumbnails failed: " + rc + ",  file: " + videoPath);
                    currentActivity.finish();
                    return;
                }
                displayMem();
                readVals();

                // A fresh ClipData clears earlier selections before the editor opens on the UI
                // thread.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClipEditorFragment.clipData = new ClipEditorFragment.ClipData();
                        Intent i = new Intent(currentActivity, ClipEditActivity.class);
                        currentActivity.startActivity(i);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns the text after the last dot. "clip.mp4" gives "mp4". A name with no dot, or one
     * whose only dot is at index 0 such as ".mp4", gives "".
     */
    String getFileExt(String file) {
        if (file == null) return "";
        int idx = file.lastIndexOf('.');
        if (idx > 0) return file.substring(idx + 1);
        return "";
    }


    public String getDateTimeStr() {
        Date d = new Date();
        // Locale.US keeps the digits ASCII on any device. The stamp has second resolution and
        // names the output MP4.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
        return sdf.format(d);
    }

    public String getBasePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/jiggleMovie";
    }

    /**
     * Sizes the buffer from available() and fills it with one read. The asset is then written
     * under the base folder with the same name, replacing any existing file.
     */
    public String extractFile (String asset) throws Exception {
        InputStream is = mainActivity.getAssets().open(asset);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        String outputFile = getBasePath() + "/" + asset;
        log.info("extractFile outputFile = " + outputFile);
        FileOutputStream fos = new FileOutputStream(outputFile);
        fos.write(buffer);
        fos.close();
        return outputFile;
    }

    /**
     * The raw trailer paths are fixed when the instance is built, which for job is at class
     * initialisation.
     */
    String trailerVideoFile = getBasePath() + "/" + "trailer" + ".raw";
    String trailerAudioFile = getBasePath() + "/" + "trailerAudio" + ".raw";

    /**
     * The trailer is rebuilt when trailer.raw is missing or the stored trailer audio rate is 0,
     * meaning it was never saved. The video is decoded to raw frames and the audio to raw samples.
     * The audio rate and channel count are saved to prefs for makeAudioFile.
     */
    public void makeTrailerIfRequired() throws Exception {
        String trailerMp4FileName = getBasePath() + "/" + "trailer" + ".mp4";
        File f = new File(trailerVideoFile);

        boolean lostVals = (getPrefs().getInt("trailerAudioRate", 0) == 0);
        if (!f.exists() || lostVals) {
            log.info("decoding trailer, lostVals: " + lostVals);
            extractFile("trailer.mp4");
            decodeVideo(trailerMp4FileName, trailerVideoFile);
            // now get audio
            AudioCodec ac = new AudioCodec();
            MediaFormat fmt = ac.decode(trailerMp4FileName, trailerAudioFile, 0, 0);
            int rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels =  fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            getPrefs().edit().putInt("trailerAudioRate", rate).commit();
            getPrefs().edit().putInt("trailerAudioChannels", channels).commit();

        }
    }

    /**
     * With no usable input, any old output is deleted so that startEncoder finds no AAC file and
     * muxes video only. Otherwise it decodes the requested slice to a .pcm file, appends the
     * trailer samples (passing the format of each), and encodes the result to AAC at the input
     * rate and channel count. makeTrailerIfRequired must have stored the trailer format first.
     */
    public void makeAudioFile(String inAudioFile, String outAudioFile,
                              int offsetMs, int lengthMs) throws Exception {
        int trailerRate = getPrefs().getInt("trailerAudioRate", 0);
        int trailerChannels = getPrefs().getInt("trailerAudioChannels", 0);

        AudioCodec codec = new AudioCodec();

        if (inAudioFile == null || (!new File(inAudioFile).exists())) {
            File f = new File(outAudioFile);
            if (f.exists()) f.delete();
            return;
        }

            // cut the piece we want
        String tmpAudioFile = outAudioFile + ".pcm";
        MediaFormat fmt = codec.decode(inAudioFile,  tmpAudioFile,
                offsetMs, lengthMs);
        int rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        // now add the trailer to it
        appendAudio(tmpAudioFile, rate, channels,
                trailerAudioFile, trailerRate, trailerChannels);

        // now encode the pcm  file to a aac
        codec.encode(tmpAudioFile, outAudioFile, rate, channels);
    }



    /**
     * mkdir creates only the last level of the path. An existing folder returns true, and a failed
     * creation shows a toast and returns false.
     */
    boolean makeDir() {
        boolean result;
        log.info("makedir  basepath = " + getBasePath());
        File theDir = new File(getBasePath());
        // if the directory does not exist, create it
        if (!theDir.exists()) {
            result = theDir.mkdir();
            if(!result) {
                doToast("failed to create directory");
                return false;
            }
        }
        return true;
    }

    /**
     * Volatile because cancelEncoding sets it on one thread while the encoder and progress threads
     * read it.
     */
    volatile boolean cancel = false;

    /**
     * Runs the whole encode on the calling thread. Each failure is reported through ACRA and ends
     * the method early, leaving no MP4.
     */
    public void startEncoder() {

        // The device model is handed to native code before encoding.
        setModel(Build.MODEL);

        cancel = false;
        int rc = 0;
        String inFile, sp, outFile, p;
        inFile = job.getPrefs().getString("lastVideoFile", null);
        p = getBasePath();
        String tmpAACFile, tmpVideoFile;

        if (!makeDir()) {
            ACRA.getErrorReporter().handleException(null);
            return;
        }

        tmpVideoFile = p + "/" + "_out.h264";
        tmpAACFile = p + "/" + "_out.aac";

        sp = getSoundPath();


        // The dated output name is stored as outVideoFile before any work starts.
        outFile = p +"/" + getDateTimeStr()  + ".mp4";
        getPrefs().edit().putString("outVideoFile", outFile).commit();


        log.info("inputfile: " + inFile);
        recordedFrames.clear();
        int sz = 0;

        // Flattens the clips in order. The first pass counts the frames to size the array and the
        // second copies them. For example, clips [3,4,5] and [9] give [3,4,5,9].
        for (int i = 0; i < ClipEditorFragment.clipData.clips.size(); i++)
            sz += ClipEditorFragment.clipData.clips.get(i).size();

        int intFrames[] = new int[sz];
        int z = 0;
        for (int i=0; i < ClipEditorFragment.clipData.clips.size(); i++)
            for (int j = 0; j < ClipEditorFragment.clipData.clips.get(i).size(); j++)
                intFrames[z++] = ClipEditorFragment.clipData.clips.get(i).get(j);

        // The raw trailer must exist before encodeFrames, which takes trailerVideoFile.
        try {makeTrailerIfRequired();}
        catch (Exception ex) {
            ACRA.getErrorReporter().handleException(ex);
            return;
        }

        // Progress polling every 1000 ms starts.
        startProgressCheckThread(1000);

        displayMem();

        log.info("calling encodeFrames ");
        // encodingProfile must be set, because it supplies the output size, frame rate and bit
        // rate. A nonzero result is treated as failure.
        rc = encodeFrames(inFile, tmpVideoFile, trailerVideoFile,
                intFrames, encodingProfile.width, encodingProfile.height,
                encodingProfile.frameRate, encodingProfile.bitRate);

        if (rc != 0) {
            ACRA.getErrorReporter().handleException(null);
            return;
        }

        displayMem();


        // FIRST MAKE AN AUDIO TRACK



        if (!cancel) {
            // now mux native h264 to an mp4
            // TODO: what is fps for native track?

            try {
                // The audio length in ms is frames * 1000 / fps, using integer division. For
                // example, 101 frames at 25 fps gives 4040 ms, and 7 frames at 30 fps gives 233
                // ms.
                makeAudioFile(sp, tmpAACFile,
                        ClipEditorFragment.clipData.startSoundMs, intFrames.length * 1000 / job.fps);
            }
            catch (Exception ex){
                ACRA.getErrorReporter().handleException(ex);
                return;
            }

            if (!cancel) {

                try {

                    AACTrackImpl aacTrack = null;
                    FileInputStream aas = null;
                    // The AAC track is added only when makeAudioFile produced a file, which it
                    // does only when there is a sound input.
                    if (new File(tmpAACFile).exists()) {
                        aas = new FileInputStream(tmpAACFile);
                        aacTrack = new AACTrackImpl(aas);
                    }

                    BufferedInputStream str = new BufferedInputStream(new FileInputStream(tmpVideoFile));
                    // The track timescale is fps * 1000, so that each frame lasts 1000 ticks; at
                    // 25 fps that is a timescale of 25000. isoparser's constructor drops its
                    // timescale argument, so it is set on the track's metadata as well.
                    H264TrackImpl h264Track = new H264TrackImpl(str, "eng", fps * 1000);
                    h264Track.getTrackMetaData().setTimescale(fps * 1000);
                    Movie m = new Movie();
                    m.addTrack(h264Track);
                    if (aacTrack != null)
                        m.addTrack(aacTrack);

                    DefaultMp4Builder mp4Builder = new DefaultMp4Builder();
                    // The builder assembles the movie in memory, and getBox writes its box tree
                    // through the file channel.
                    IsoFile out = mp4Builder.build(m);
                    FileOutputStream fos = new FileOutputStream(outFile);
                    FileChannel fc = fos.getChannel();
                    out.getBox(fc);

                    fos.close();
                    str.close();
                    if (aas != null) aas.close();
                } catch (Exception ex) {
                    ACRA.getErrorReporter().handleException(ex);
                    return;
                }
                displayMem();
            }
        }
    }

    /**
     * Only the first call acts. It sets the flag, tells native code to stop, then blocks the
     * caller for one second.
     */
    public void cancelEncoding() {
        if (!cancel) {
            // cancel the encoding
            cancel = true;
            abort(); // stop native method
            // allow progress to check for cancellation
            try {
                Thread.sleep(1000);
            }
            catch(Exception ex) {
            ex.printStackTrace();
            }
        }
    }

    /**
     * Waits one interval, then loops: sleep, stop on cancel, round the native progress, and skip
     * it if unchanged. It ends once the value reaches 100 or more. The local progress hides the
     * field, so the field is not updated. An interrupt ends the thread.
     */
    public void startProgressCheckThread (final int sleepMs) {
        new Thread() {
            // in background
            public void run() {
                int progress = 0;
                try {Thread.sleep(sleepMs); } catch (Exception ex) {ex.printStackTrace(); return;}
                do {
                    try {Thread.sleep(sleepMs); } catch (Exception ex) { break;}
                    if (cancel) break;
                    int p = (int)Math.round(getProgress());
                    if (p == progress) continue;
                    progress = p;
                    updateProgress(progress);
                } while (progress < 100);
            }
        }.start(); // done in background thread
    }

    /**
     * The bar is scaled to 95 percent, so native 100 shows as 95 and 50 shows as 48 (47.5
     * rounded).
     */
    public void updateProgress(final int progress) {
        currentActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (progressBar != null)
                    progressBar.setProgress((int)Math.round(progress * .95));
            }
        });
    }


    /**
     * Merges stderr into stdout and logs every line until the stream ends, then waits for exit.
     * Draining the output first keeps the child from stalling on a full pipe. Errors are printed
     * and not rethrown, and the exit code is not checked.
     */
    public void execProc(ProcessBuilder ps) {
        try {
            log.info("about to execute: " + ps.command());
            ps.redirectErrorStream(true);
            Process pr = ps.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                log.info("ffmpeg: " + line);
            }
            pr.waitFor();
            log.info("DONE!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dp = px / (dpi / 160). For example, 100 px at 320 dpi is 50 dp.
     */
    public static float convertPixelsToDp(float px, Resources resources){
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * This is the inverse of convertPixelsToDp. For example, 10 dp at 480 dpi is 30 px.
     */
    public static float convertDpToPixel(float dp, Resources resources){
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

}
