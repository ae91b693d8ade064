/*
 * Finds the launcher activity the way a tap on the app icon does, by querying the package manager
 * with a MAIN/LAUNCHER intent limited to this package. It expects exactly one match. That class is
 * loaded by name and built with the same intent. The test then checks that it is the welcome
 * screen and that its four home buttons are shown.
 */
package com.miritor.princesscoloringgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: the launcher activity is found through the manifest, as a tap on the app's icon
 * finds it, and brings up the welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void launcherIntentStartsWelcomeScreen() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());

		// asSubclass throws ClassCastException if the manifest names a class that is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(activity instanceof WelcomeActivity);
		for (int id : new int[] { R.id.startBtn, R.id.browseBtn, R.id.galleryBtn, R.id.helpBtn })
		{
			View button = activity.findViewById(id);
			assertTrue(button.isShown());
		}
	}
}
