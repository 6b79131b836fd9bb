package com.syrorio.rewinder;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressActivity extends Activity {
	
	Logger log = LoggerFactory.getLogger(ProgressActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		log.info("ProgressActivity - onCreate");
		
		super.onCreate(savedInstanceState);
		
		VideoJob.job.currentActivity = this;

		setContentView(R.layout.activity_progress);

		
		// Keeps the screen on while encoding runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on when this panel is in view... we are encoding and it shouldn't turn off.. 
		
	}

	@Override
	protected void onDestroy() {
		log.info("progressActivity onDestroy isFinished = " + isFinishing());
		// Destroy without finishing means the system tore the screen down, and the encode is
		// aborted; a normal finish does not abort.
		if (!isFinishing()) {    // if we are finishing then this isn't an actual abort.
			VideoJob.job.abort();
		}

		super.onDestroy();

	}

	// disable the back button on this screen
	@Override
    public void onBackPressed() {
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retVal = true;
	    switch (item.getItemId())
	    {
	        case android.R.id.home:       
	        {
	            //User pressed the "back" button in their action bar.
	        	log.info("in progress activity - home clicked");
	            break;
	        }
	        default:
	            retVal = super.onOptionsItemSelected(item);
	            break; 
	    }
	    return retVal;
	}
}
