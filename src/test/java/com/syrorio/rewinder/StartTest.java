/*
 * Builds MyApp and MainActivity as Android would, checks what starting the app sets up, then
 * collects the visible button labels and the options menu titles, prints them, and checks the
 * first of each and the menu size.
 */
package com.syrorio.rewinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The start job: MyApp and MainActivity as Android creates them. It prints what the main screen
 * shows, which makes it the README's start command too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * A depth-first walk in child order; visibility is checked only on each Button itself, so a
	 * visible button inside a hidden group is still listed.
	 */
	static void buttons(View v, List<String> out) {
		if (v instanceof Button && v.getVisibility() == View.VISIBLE)
			out.add(((Button) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				buttons(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void appStartsOnTheMainScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
		assertNotNull(ACRA.getErrorReporter());

		// setup() runs create through resume, after which the base folder, the log file and
		// mainActivity must all be in place.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(new File(VideoJob.job.getBasePath()).isDirectory());
		assertTrue(new File(VideoJob.job.getBasePath(), "app.log").exists());
		assertEquals(activity, VideoJob.job.mainActivity);

		List<String> buttons = new ArrayList<String>();
		buttons(activity.getWindow().getDecorView(), buttons);
		Menu menu = new RoboMenu(activity);
		// onCreateOptionsMenu must fill the RoboMenu and return true for the menu to show.
		assertTrue(activity.onCreateOptionsMenu(menu));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());

		System.out.println("Main screen buttons: " + buttons);
		System.out.println("Options menu: " + titles);
		// The first button found in tree order must be this one.
		assertEquals("Pick a video", buttons.get(0));
		assertEquals(9, titles.size());
		assertEquals("Watch demo", titles.get(0));
	}
}
