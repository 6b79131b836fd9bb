package com.syrorio.rewinder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SimpleEula {

	/**
	 * This app's own package info, or null when the package manager doesn't know it.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			// GET_ACTIVITIES also fills in the activities array of the returned info.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
