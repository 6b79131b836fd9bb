/*
 * Application class whose annotation configures ACRA to send crash reports as JSON by HTTP PUT and
 * show a toast. onCreate initializes ACRA, and the memory callbacks only log before deferring to
 * the framework.
 */
package com.syrorio.rewinder;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReportsCrashes(
        formKey = "",
        formUri = "http://crash-reports.example:6988/acra-jiggle_movie/_design/acra-storage/_update/report",
        formUriBasicAuthLogin="CRASH_REPORT_LOGIN",
        formUriBasicAuthPassword="CRASH_REPORT_PASSWORD",
 
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text, 
        reportType = org.acra.sender.HttpSender.Type.JSON,
        httpMethod = org.acra.sender.HttpSender.Method.PUT)

public class MyApp extends Application {
	
	Logger log = LoggerFactory.getLogger(MyApp.class);
	
	/**
	 * A compile-time constant, so it is inlined into any class that reads it; changing it requires
	 * recompiling those classes.
	 */
	public final static boolean   debugMode = false;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		log.info("MyApp create called");
		
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
	}
	
	  @Override
	  public void onLowMemory() {
	    log.info("OnLowMemory called!!");
	    super.onLowMemory();
	  }

	  @Override
	  public void onTrimMemory(int level) {
	    // level is one of the framework's TRIM_MEMORY constants.
	    log.info("onTrimMemory  called level: " + level);
	    super.onTrimMemory(level);
	  }	
}
