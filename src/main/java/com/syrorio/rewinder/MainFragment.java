package com.syrorio.rewinder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main screen: the pick-video button hands the gallery's choice to VideoJob, which parses it
 * and opens the clip editor.
 */
public class MainFragment extends Fragment {

	static Logger log = LoggerFactory.getLogger(MainFragment.class);

	/**
	 * Request code matched in onActivityResult to recognise the gallery's answer.
	 */
	static final int PICK_VIDEO = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		view.findViewById(R.id.pickVid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult.
				startActivityForResult(pick, PICK_VIDEO);
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null intent means the pick was cancelled.
		if (requestCode == PICK_VIDEO && intent != null) {
			VideoJob.job.setVideoUri(intent.getData());
			VideoJob.job.startJiggle();
		}
	}

	/**
	 * Plays the demo movie shipped in assets in a video viewer.
	 */
	public static void playDemoMovie(Activity activity) {
		try {
			String path = VideoJob.job.extractFile("demo.mp4");
			Intent tostart = new Intent(Intent.ACTION_VIEW);
			// Data and type are set in one call because setData clears the type and setType clears
			// the data.
			tostart.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
			activity.startActivity(tostart);
		} catch (Exception ex) {
			Toast.makeText(activity, "Unable to launch video player:  " + ex.toString(), Toast.LENGTH_LONG).show();
			log.error("playDemoMovie: " + ex);
		}
	}
}
