/*
 * Dialog that lists the video profiles supported for the current source size as radio buttons,
 * with the first one preselected. OK stores the chosen profile in VideoJob.encodingProfile, marks
 * okClicked and dismisses. onDismiss acts only when OK was pressed: it pops the back stack, opens
 * ProgressActivity with a cancel button, and starts EncoderService through VideoJob's main
 * activity. Dismissing any other way starts nothing.
 */
package com.syrorio.rewinder;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputFormatDlg extends DialogFragment {

	RadioGroup radioGroup;
	public boolean okClicked = false;	

	Logger log = LoggerFactory.getLogger(OutputFormatDlg.class);
	
	
	boolean ratio_16x9 = true;

	/**
	 * True when the values differ by less than 0.0001, with the bounds exclusive.
	 */
	boolean doubleEquals(double first, double second) {
		return first > second - 0.0001 && first < second + 0.0001; 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset on each view creation so an earlier OK does not carry over.
		okClicked = false;
		
		// Cast before dividing to avoid integer division: 192/108 is about 1.78, giving true, and
		// 4:3 at 1.33 gives false.
		ratio_16x9 = (double) VideoJob.job.thumbWidth / VideoJob.job.thumbHeight > 1.6;
		
		View view = inflater.inflate(R.layout.fragment_choose_video_fmt, container);

		radioGroup = (RadioGroup) view.findViewById(R.id.radioSize);
		
		getDialog().setTitle("Choose Movie Quality");
		
		final List<EncoderPrefs.VideoProfile> profs = EncoderPrefs.encoderPrefs.getSupportedVideoProfiles(VideoJob.job.sourceWidth, VideoJob.job.sourceHeight);
		int i = 0;
		for (EncoderPrefs.VideoProfile p : profs ) {
			RadioButton rdbtn = new RadioButton(getActivity());
			if (i == 0) 
				rdbtn.setChecked(true);
			// Radio IDs are list indices 0 to n-1, which lets the OK handler map the checked ID
			// straight back with profs.get.
			rdbtn.setId(i++);
			String text = p.name + " (" + p.width + " x " + p.height + ")";
			rdbtn.setText(text);
			radioGroup.addView(rdbtn);
		}

		Button okButton = (Button) view.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                // get selected radio button from radioGroup
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                
                VideoJob.job.encodingProfile = profs.get(radioButtonID);

                log.info("selected profile: " + VideoJob.job.encodingProfile);
                okClicked = true;
                OutputFormatDlg.this.dismiss();
          
              }
        });

		
		return view;
	}
		
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (okClicked) {
			getActivity().getFragmentManager().popBackStack();
			Intent intent = new Intent(getActivity(), ProgressActivity.class);
			// Must be set before ProgressActivity builds its fragment, which reads the flag only
			// when the view is created.
			ProgressFragment.showCancel = true;
			startActivity(intent);
			
			Intent msgIntent = new Intent(VideoJob.job.mainActivity, EncoderService.class);
			VideoJob.job.mainActivity.startService(msgIntent);
		}
	}
}
