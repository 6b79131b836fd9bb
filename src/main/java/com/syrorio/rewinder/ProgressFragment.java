/*
 * Progress screen fragment. It shows an optional static message, hands its ProgressBar to VideoJob
 * so encoding code elsewhere can update it, and shows a cancel button only when showCancel is set.
 * Cancel calls cancelEncoding and then finishes the hosting activity.
 */
package com.syrorio.rewinder;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressFragment extends Fragment {

	
	/**
	 * Static and read only in onViewCreated, so callers must set it before the fragment's view is
	 * created.
	 */
	public static boolean showCancel = false;

	final static String TAG = "progFrag";
	
	
	ProgressBar bar;
	
	/**
	 * Read once at view creation, so later changes do not update a visible fragment.
	 */
	public static String msg = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        
     
        
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    //  Inflate the layout for this fragment
	    View v = inflater.inflate(R.layout.fragment_progress, container, false);

    	TextView tv = (TextView)v.findViewById(R.id.progressMsg);
    	if (msg != null)
    		tv.setText(msg);
	    
	    return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bar = (ProgressBar) view.findViewById(R.id.progressBar1);
		// VideoJob keeps this bar, so it refers to this fragment's view until another fragment
		// replaces it.
		VideoJob.job.progressBar = bar;
		Button button = (Button) view.findViewById(R.id.cancelButton);
		button.setVisibility(showCancel ? View.VISIBLE : View.GONE);
		if (showCancel) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					VideoJob.job.cancelEncoding();
                    getActivity().finish();
				}
			});
		}
	}
		
}
