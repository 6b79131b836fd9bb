/*
 * Shows the movie results layout, registers itself as VideoJob's current activity, and enables the
 * action-bar Up arrow.
 */
package com.syrorio.rewinder;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class MovieResultsActivity extends Activity {

	static final String TAG = "movieResults";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		VideoJob.job.currentActivity = this;
		
        setContentView(R.layout.activity_movie_results);		
		getActionBar().setDisplayHomeAsUpEnabled(true);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean retVal = true;
	    switch (item.getItemId())
	    {
	        // Up simply finishes this activity, returning to whatever is beneath it on the back
	        // stack rather than to a declared parent.
	        case android.R.id.home:       
	        {
	            //User pressed the "back" button in their action bar.
	        	finish();
	            break;
	        }
	        default:
	            retVal = super.onOptionsItemSelected(item);
	            break; 
	    }
	    return retVal;
	}

}
