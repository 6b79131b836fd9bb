/*
 * Runs the clip editor screen: on creation it registers itself on the shared VideoJob, shows the
 * editor layout with its sliding pane open, and adds the editor menu. The menu drives three flows.
 * Making a movie needs at least one clip, asks for confirmation when no sound file exists, and
 * ends in the output format dialog. Picking music uses the media store, and the chosen sound is
 * stored on VideoJob and handed to the editor fragment. Going home asks first when clips exist,
 * then returns to the main screen. State is shared through the static VideoJob.job and
 * ClipEditorFragment.clipData.
 */
package com.syrorio.rewinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipEditActivity extends Activity {
	Logger log = LoggerFactory.getLogger(ClipEditActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored on the shared job so code holding only VideoJob.job can reach this activity.
		VideoJob.job.currentActivity = this;

		setContentView(R.layout.activity_clip_editor);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		SlidingPaneLayout slider = (SlidingPaneLayout)findViewById(R.id.slidingpanelayout);
		// The pane starts open rather than showing only the main content.
		slider.openPane();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.clip_edit_menu, menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log.info("onActivityResult");
		// A null intent, as on a cancelled pick, leaves the sound unchanged; requestCode and
		// resultCode are not checked, so any result carrying data sets the sound.
		if (intent != null) {
			// Stuff the sound selected into the VideoJob global
			VideoJob.job.setSoundUri(intent.getData());

			ClipEditorFragment frag = (ClipEditorFragment) getFragmentManager().findFragmentById(R.id.clipEditorFrag);

			// The fragment may be absent from the current layout, in which case no player is set
			// up.
			if (frag != null)
				frag.setupSoundPlayer();
		}
	}
	/**
	 * Both make-movie paths end here, whether or not a sound is set.
	 */
	void showChooseFormatDlg()
	{
		FragmentManager fm = getFragmentManager();
		OutputFormatDlg newFragment = new OutputFormatDlg();
		newFragment.show(fm, "fragment_choose_video_fmt");	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_make_movie:
			
			// Check capture some clips first
			if (ClipEditorFragment.clipData.clips.size()==0)
			{
				Toast.makeText(this, "Need to record a clip first!", Toast.LENGTH_LONG).show();
				return true;
			}
			
			//Check for sound
			if (VideoJob.job.getSoundPath()==null || (new File(VideoJob.job.getSoundPath()).exists()==false))
			{
				new AlertDialog.Builder(this).setMessage("You have not selected a sound track.  Make movie without sound?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showChooseFormatDlg();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
							// Do nothing
					}
				}).show();
			}
			else
				showChooseFormatDlg();
			return true;

		case R.id.menu_music:
			Intent choosesound = new Intent();
			choosesound.setAction(Intent.ACTION_PICK);
			choosesound.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(choosesound, 1);
			// The pick result arrives later in onActivityResult under request code 1.
			return super.onOptionsItemSelected(item);

		case android.R.id.home:
			if (ClipEditorFragment.clipData.clips.size() > 0) {

				new AlertDialog.Builder(this).setMessage("You will lose your movie edits if you go back.  Go back to start?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(ClipEditActivity.this, MainActivity.class);
						// CLEAR_TOP finishes the activities above an existing MainActivity, so
						// this editor is removed.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).show();
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
}
