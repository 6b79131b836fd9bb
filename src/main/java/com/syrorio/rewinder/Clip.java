/*
 * Plain data holder pairing a clip number and title with a bitmap image.
 */
package com.syrorio.rewinder;

import android.graphics.Bitmap;

public class Clip {
	public int clipNum;
	public String title;
	public Bitmap imgBitmap;
}
