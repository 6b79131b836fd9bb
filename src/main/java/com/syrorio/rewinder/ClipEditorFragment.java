/*
 * Lets the user scrub through the frames of VideoJob.job with a rotary knob, record takes of the
 * frames visited as clips, and play clips back while a MediaPlayer plays sound from the matching
 * offset. Pressing Record sets readyToRecord and starts a thread that samples
 * clipData.currentFrame once per frame period while the knob is being dragged. Releasing the knob
 * calls addClip, which stores the take and adds a thumbnail row to ClipListFragment.adapter.
 * clipData and movieBm are static, so recorded clips outlive the fragment's view, and
 * onViewCreated lists them again. The sound offset for any clip is startSoundMs plus the earlier
 * clips' frame counts times the milliseconds per frame.
 */
package com.syrorio.rewinder;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipEditorFragment extends Fragment {

	Logger log = LoggerFactory.getLogger(ClipEditorFragment.class);

	/**
	 * State shared by the knob, the recorder thread and playback. Each entry of clips is one take:
	 * frame numbers in the order they were sampled. recordedFrames is the take being built, and
	 * startSoundMs is the sound offset picked on the seek bar.
	 */
	public static class ClipData {

		/**
		 * Frame last shown by the knob; the recorder thread reads it on each sample.
		 */
		int currentFrame;
        public ArrayList<ArrayList<Integer>> clips = new ArrayList<ArrayList<Integer>>();
		public ArrayList<Integer> recordedFrames = new ArrayList<Integer>();
        int startSoundMs = 0;
    }

	public static ClipData clipData = new ClipData();

	/**
	 * One bitmap reused by getFrame for every frame shown in movieView; it is created in
	 * onViewCreated.
	 */
	public static Bitmap movieBm;

	ImageView movieView;
	LayoutInflater inflater;
	boolean firstTouch;

	Button playAllButton;
	Button stopButton;
	Button recordButton;
	Button playButton;
	int currentPos;
	HorizontalScrollView scrollView;
	SeekBar soundSeekBar;

	/**
	 * Volatile because the recorder thread reads these flags while the UI thread writes them.
	 * draggingDoover is true from the first knob move after Record until the touch is released.
	 */
	volatile boolean draggingDoover = false;
	volatile boolean readyToRecord = false;
	MediaPlayer mp = new MediaPlayer();
	int soundDuration = 0;
	/**
	 * Full knob turns counted so far; together with lastAng it turns the knob's 0–360 angle into
	 * an unbounded frame position.
	 */
	int knobLoops = 0;
	float lastAng = 0;
	
	/**
	 * Maps animation progress onto a list of frame numbers. A clip of -1 plays every clip joined
	 * end to end; any other value plays that single clip.
	 */
	class PlayMovieAnimation extends Animation implements Animation.AnimationListener {

		int clip;
		boolean allClips;
		ArrayList<Integer> rframes = new ArrayList<Integer>();
		int lastFrameNum = -1;
		int startSoundAt = 0;

		PlayMovieAnimation(int clip) {
			this.setAnimationListener(this);

			this.clip = clip;
			allClips = (clip == -1);
			// Worked example for one clip: startSoundMs 500 at 25 fps gives 40 ms per frame; for
			// clip 2 with earlier clips of 50 and 30 frames, startSoundAt is 500 + 80*40 = 3700
			// ms.
			startSoundAt = clipData.startSoundMs;

			// set up the recorded frames list
			if (allClips) {
				for (int i = 0; i < clipData.clips.size(); i++) {
					rframes.addAll(clipData.clips.get(i));
				}
			} else { // a single clip
				rframes = clipData.clips.get(clip);
				int msPerFrame = 1000 / VideoJob.job.fps;
				// we need to know where to start the sound in the case of a
				// single clip
				for (int i = 0; i < clip; i++) {
					startSoundAt += clipData.clips.get(i).size() * msPerFrame;
				}
			}
			// 75 frames at 25 fps gives 3000 ms, so each frame is on screen for one frame period.
			setDuration((rframes.size() * 1000) / VideoJob.job.fps);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Progress from 0 to 1 is scaled to an index from 0 to size-1; with 75 frames and
			// progress 0.5 the index is 37.
			int f = (int) (interpolatedTime * (rframes.size() - 1));
            int frameNum = rframes.get(f);
			// This runs on every display refresh, so a frame is fetched only when the index lands
			// on a new frame number.
			if (frameNum != lastFrameNum) {
				lastFrameNum = frameNum;
				// The frame is shown only when getFrame returns 0.
				if (VideoJob.job.getFrame(frameNum, movieBm) == 0) {
					movieView.setImageBitmap(movieBm);
					movieView.postInvalidate();
				}
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Pausing keeps the player's position. Clearing anim lets setButtonState show Play All
			// again and hide Stop.
			if (soundDuration > 0 && mp.isPlaying()) {
				mp.pause();
			}
			anim = null;
			setButtonState();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (soundDuration != 0) {
				try {
					// Sound starts at the offset of the first frame being played, so picture and
					// sound begin together.
					mp.seekTo(startSoundAt);
					log.info("onAnimationStart - calling mp.start()");
					mp.start();
				} catch (Exception ex) {
					log.error("error playing sound: " + ex.toString());
				}
			}
		}
	}

	PlayMovieAnimation anim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.info("clipEditFrag - onCreate ");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.info("clipEditFrag - onCreateView ");
		return inflater.inflate(R.layout.fragment_clip_editor, container, false);
	}

	/**
	 * Makes a bitmap at the job's thumbnail size, draws frameNum into it and shows it in the
	 * ImageView with the given id.
	 */
	Bitmap initBitmap(View view, int id, int frameNum) {
		Bitmap bm = Bitmap.createBitmap(VideoJob.job.thumbWidth, VideoJob.job.thumbHeight, Bitmap.Config.ARGB_8888);
		ImageView v = (ImageView) view.findViewById(id);
		setBitmapView(v, bm, frameNum);
		return bm;
	}

	void setBitmapView(ImageView imView, Bitmap bm, int frameNum) {
		if (VideoJob.job.getFrame(frameNum, bm) == 0) {
			imView.setImageBitmap(bm);
		}
	}

	/**
	 * Adds a row for clip pos, using frameNum as its thumbnail. The title is the clip length: 45
	 * frames at 30 fps is 1.5, giving "1.5 secs". If the frame cannot be fetched, the thumbnail is
	 * null.
	 */
	void addToClipList(int pos, int frameNum) {
        Clip clip = new Clip();
		clip.imgBitmap = Bitmap.createBitmap(VideoJob.job.thumbWidth, VideoJob.job.thumbHeight, Bitmap.Config.ARGB_8888);
		if (VideoJob.job.getFrame(frameNum, clip.imgBitmap) != 0) {
			clip.imgBitmap = null;
		}
		DecimalFormat df = new DecimalFormat("#.#");
		double duration = (double) clipData.clips.get(pos).size() / VideoJob.job.fps;
		clip.title = df.format(duration) + " secs";
		ClipListFragment.adapter.add(clip);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		knobLoops = 0;
		clipData.currentFrame = 0;
		
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		movieBm = initBitmap(view, R.id.movieView, 0);

		float heightOfMovieInDP = 160;
		
		// now also set the movieView height to match the bitmap ratio
		movieView = (ImageView) view.findViewById(R.id.movieView);
		// The view is 160 dp high, and its width follows the thumbnail aspect; a 320x240 thumbnail
		// gives 160*320/240 ≈ 213 dp.
		int h = (int) VideoJob.convertDpToPixel(heightOfMovieInDP, getActivity().getResources());
		int w = (int) VideoJob.convertDpToPixel(heightOfMovieInDP * VideoJob.job.thumbWidth / VideoJob.job.thumbHeight,
                getActivity().getResources());

		movieView.getLayoutParams().height = h;
		movieView.getLayoutParams().width = w;
		log.info("w = " + w + " h = " + h);


		// append all the recorded clips to the ClipListFragment
		for (int i = 0; i < clipData.clips.size(); i++) {
			// Each stored clip is listed again with its first frame as the thumbnail.
			addToClipList(i, clipData.clips.get(i).get(0));
		}

		scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView1);

		RotaryKnobView videoJogView = (RotaryKnobView) view.findViewById(R.id.videoJog);

		// The knob starts at 30 degrees with no full turns.
		lastAng = 30;

		videoJogView.reset(lastAng);
		firstTouch = true;

		videoJogView.setKnobListener(new RotaryKnobView.RotaryKnobListener() {
			@Override
			public void onKnobChanged(float ang) {
				// Two degrees per frame, so one turn covers 180 frames.
				float degreesToFrames = 2;
				// A jump from above 300 to below 60 counts as a forward wrap past 0, and the
				// reverse jump counts as a backward wrap. The forward count stops growing past
				// floor(numFrames*2/360)+1; for example, numFrames 400 caps it at 3. The backward
				// count can reach -1.
				if (((lastAng < 360 && lastAng > 300) && (ang > 0  && ang < 60))) {
					if (knobLoops <= (int) Math.floor((VideoJob.job.numFrames * degreesToFrames)/360.0)) {
						knobLoops++;
					}
				} else if (((ang < 360 && ang > 300)) && ((lastAng > 0) && (lastAng < 60))) {
					if (knobLoops >= 0) {
						knobLoops--;
					}
				}
				lastAng = ang;

				// Worked example: knobLoops 1 and ang 90 give round(180 + 45) = 225.
				int f = Math.round((knobLoops * 360) / degreesToFrames + ang / degreesToFrames);

				// Positions outside 0 to numFrames-2, including the negative ones from knobLoops
				// -1, leave the shown frame unchanged.
				if (f >= 0 && f < VideoJob.job.numFrames - 1) {
					if (readyToRecord) {
						// if we are moving for the first time from the play position
						if (!draggingDoover && soundDuration > 0) {
							log.info("onKnobChanged - calling mp.start()");
							mp.start(); // start playing the sound
						}
						draggingDoover = true;
					}
					clipData.currentFrame = f;
					if (VideoJob.job.getFrame(clipData.currentFrame, movieBm) == 0) {
						movieView.setImageBitmap(movieBm);
					}
				}
			}

			@Override
			public void onStopTrackingTouch() {
				draggingDoover = false;
				if (soundDuration > 0 && mp.isPlaying()) {
					log.info("onStopTrackingTouch - calling mp.pause()");
					mp.pause();
				}
				// Ending the touch closes the take; addClip does nothing if no frames were
				// sampled.
				if (readyToRecord)
					addClip();
				setButtonState();
			}
		});

		// set up the sound seek bar
		soundSeekBar = (SeekBar) view.findViewById(R.id.soundSeekBar);
		setupSoundPlayer();

		// play all button
		playAllButton = (Button) view.findViewById(R.id.playAllButton);
		playAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays only when there is at least one clip; any running playback is cleared
				// first.
				if (clipData.clips.size() != 0) {
					movieView.clearAnimation();
					anim = new PlayMovieAnimation(-1);
					movieView.startAnimation(anim);
					log.info("startAnimation called");
					setButtonState();
				}
			}
		});

		// stop button
		stopButton = (Button) view.findViewById(R.id.stopButton);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.info("stop clicked");
				movieView.clearAnimation();
			}
		});

		// record button
		recordButton = (Button) view.findViewById(R.id.recordButton);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.info("record soundDuration = " + soundDuration);

				Toast.makeText(getActivity(),
						"Recording will start when you start to move the doover below the movie", Toast.LENGTH_SHORT).show();
				// Drops any partial take before arming the recorder.
				clipData.recordedFrames.clear();
				movieView.clearAnimation();

				// The flag stays true until a non-empty take is stored, so further clicks do not
				// start a second sampling thread.
				if (!readyToRecord) {
					readyToRecord = true;

					// find and seek to the last position of the sound (if any)
					if (soundDuration > 0) {
						// Recording continues the sound where the existing clips end, using the
						// same sum as single-clip playback.
						int msPerFrame = 1000 / VideoJob.job.fps;
						int startSoundAt = clipData.startSoundMs;
						for (int i = 0; i < clipData.clips.size(); i++) {
							startSoundAt += clipData.clips.get(i).size() * msPerFrame;
						}
						mp.seekTo(startSoundAt);
						log.info("mp.seekTo xx to sound at " + startSoundAt);
					}
					setButtonState();

					// Waits in 2 ms sleeps until one frame period has passed since the last sample
					// (40,000,000 ns at 25 fps), then samples currentFrame if dragging. t1 moves
					// on only when a sample is taken. The loop ends when readyToRecord goes false,
					// which addClip and onDestroy do, or when the thread is interrupted.
					new Thread() {
						@Override
						public void run() {
							long t1 = System.nanoTime();
							long nanosPerFrame = 1000000000 / VideoJob.job.fps;
							while (readyToRecord) {
								long t2 = System.nanoTime();
								long tdif = t2 - t1;
								while (tdif < nanosPerFrame) {
									try {
										Thread.sleep(2);
									} catch (InterruptedException e) {
										return;
									}
									tdif = System.nanoTime() - t1;
								}
								// addClip stores the take under the same lock
								synchronized (ClipEditorFragment.this) {
									if (draggingDoover) {
										clipData.recordedFrames.add(clipData.currentFrame);
										t1 = System.nanoTime();
									}
								}
							}
						}
					}.start();
				}
			}
		});

		setButtonState();

	}

	/**
	 * The order matters. The list must be in clips before addToClipList reads its size and first
	 * frame. Only afterwards is it replaced; the lock keeps the recorder thread from appending to
	 * a stored clip.
	 */
	synchronized void addClip() {
		// An empty take leaves the recorder armed.
		if (clipData.recordedFrames.size() != 0) {
			clipData.clips.add(clipData.recordedFrames);
			addToClipList(clipData.clips.size() - 1, clipData.recordedFrames.get(0));
            clipData.recordedFrames = new ArrayList<Integer>();
			readyToRecord = false;
			setButtonState();
		}
	}

	void setupSoundPlayer() {
		// soundDuration stays 0 until the prepared callback sets it, and every sound path checks
		// it first.
		soundDuration = 0;
		String soundPath = VideoJob.job.getSoundPath();
		if (soundPath == null) {
			Toast.makeText(getActivity(), "Please select audio file from app bar", Toast.LENGTH_SHORT).show();
		} else {
			try {
				log.info("mp. setupSoundPlayer");
				// Resetting lets the same player take a new data source.
				mp.reset();
				mp.setDataSource(soundPath);
				mp.prepare();
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						soundDuration = mp.getDuration();
						// progress is a position in ms from the first move
						soundSeekBar.setMax(soundDuration);
						log.info("onPrepared - mp.sound duration = " + soundDuration);
					}
				});
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Unable to load audio file: " + soundPath, Toast.LENGTH_SHORT).show();
				return;
			}

			soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The seek bar's progress becomes startSoundMs, but only once the sound's
					// length is known.
					if (soundDuration != 0) {
						clipData.startSoundMs = progress;
						soundSeekBar.setMax(soundDuration);
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// ends the recorder thread and frees the player
		readyToRecord = false;
		mp.release();
	}

	void setButtonState() {
		// Record is hidden while armed, Play All shows only when idle with at least one clip, and
		// Stop shows only during playback.
		recordButton.setVisibility(readyToRecord ? View.GONE : View.VISIBLE);
		playAllButton.setVisibility(anim == null && clipData.clips.size() > 0 ? View.VISIBLE : View.GONE);

		log.info("set button state anim = " + anim + " readyToRec = " + readyToRecord);
		stopButton.setVisibility(anim != null ? View.VISIBLE : View.GONE);
	}
}
