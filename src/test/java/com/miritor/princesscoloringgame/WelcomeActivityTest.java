/*
 * Starts the home screen as its own activity in each test and checks where each button leads by
 * reading the next started intent. The next helper also asserts that intent's target class. The
 * tests cover the storage permission flow in front of Start, the catalogue dialog, the gallery,
 * the help link, and the back-press dialogs. The last test covers the use count and banner timers
 * kept in the "12HourSharePref" preferences. App state is reset before each test.
 */
package com.miritor.princesscoloringgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The home screen, started as the manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest
{
	@Before
	public void reset()
	{
		AppTestSupport.resetAppState();
	}

	private static WelcomeActivity start()
	{
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	private static Intent next(WelcomeActivity home, Class<?> screen)
	{
		// Throws a NullPointerException if nothing was started, so an unexpected missing screen
		// fails loudly.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void startAsksForStorageThenOpensRandomPicture()
	{
		WelcomeActivity home = start();
		home.findViewById(R.id.startBtn).performClick();
		// Without storage permission, Start requests it with request code 0, and the request is
		// recorded as a started ACTION_REQUEST_PERMISSIONS activity.
		assertEquals(0, shadowOf(home).getLastRequestedPermission().requestCode);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());

		home.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The default of 0 in getIntExtra means the -1 must have been put in the intent by the
		// screen.
		assertEquals(-1, next(home, ColoringBook.class).getIntExtra("PictureIndex", 0));

		// With storage already granted, Start opens the colouring screen at once with no request.
		AppTestSupport.grantStorage();
		home = start();
		home.findViewById(R.id.startBtn).performClick();
		assertEquals(-1, next(home, ColoringBook.class).getIntExtra("PictureIndex", 0));
	}

	@Test
	public void deniedStorageShowsToast()
	{
		WelcomeActivity home = start();
		home.findViewById(R.id.startBtn).performClick();
		// Taking the permission intent here leaves only later starts to check, so the null at the
		// end shows a denial started nothing.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
		home.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Please allow permission to save your work.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void browseShowsCatalogueAndOpensTappedPicture()
	{
		AppTestSupport.grantStorage();
		WelcomeActivity home = start();
		home.findViewById(R.id.browseBtn).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.select_gridview);
		// Waits for all three catalogue thumbnails, each of which must have a drawable.
		AppTestSupport.waitFor(() -> grid.getChildCount() == 3);
		for (int i = 0; i < 3; i++)
		{
			assertNotNull(((ImageView) grid.getChildAt(i)).getDrawable());
		}

		grid.performItemClick(grid.getChildAt(2), 2, 2);
		// The default of -1 here means the 2 comes from the tapped position.
		assertEquals(2, next(home, ColoringBook.class).getIntExtra("PictureIndex", -1));
	}

	@Test
	public void catalogueKeepsTheFirstRowOfARepeatedName()
	{
		Context app = RuntimeEnvironment.getApplication();
		Resources real = app.getResources();
		// Every raw resource read through these Resources returns the fixed text below, whose rows
		// are semicolon-separated and start with the picture name.
		final Resources repeated = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
		{
			@Override
			public InputStream openRawResource(int id)
			{
				return new ByteArrayInputStream("castle;thumb_castle;bell\ncastle;thumb_flower;none\ncrown;thumb_crown;bell\n".getBytes());
			}
		};
		ImageGridAdapter catalogue = new ImageGridAdapter(new ContextWrapper(app)
		{
			@Override
			public Resources getResources()
			{
				return repeated;
			}
		});
		// Three rows with castle twice give a count of 2. The first castle row keeps index 0 and
		// the crown moves up to index 1.
		assertEquals(2, catalogue.getCount());
		assertEquals(0, catalogue.indexOfImage("castle"));
		assertEquals(1, catalogue.indexOfImage("crown"));
	}

	@Test
	public void galleryOpensGridFromWelcome()
	{
		AppTestSupport.grantStorage();
		WelcomeActivity home = start();
		home.findViewById(R.id.galleryBtn).performClick();
		next(home, GridActivity.class);
		// Opening the gallery from home records "Welcome" as the caller screen.
		assertEquals("Welcome", AppState.callerScreen);
	}

	@Test
	public void helpSendsStoreLinkOrShowsBrowserError()
	{
		WelcomeActivity home = start();
		home.findViewById(R.id.helpBtn).performClick();
		// With no app to view the link, Help shows a toast and starts nothing.
		assertEquals("Browser error", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		AppTestSupport.registerViewer("market");
		home.findViewById(R.id.helpBtn).performClick();
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// After a viewer is registered, Help opens this package's store page.
		assertEquals("market://details?id=com.miritor.princesscoloringgame", view.getDataString());
	}

	@Test
	public void backShowsRateDialogThreeTimesThenExitConfirmation()
	{
		for (int press = 1; press <= 3; press++)
		{
			// A new start each time: the count is kept across restarts.
			WelcomeActivity home = start();
			home.onBackPressed();
			AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
			// Each of the first three back presses shows the rate dialog, and No finishes the
			// screen.
			assertEquals("Please Rate Us...", shadowOf(rate).getTitle().toString());
			rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(home.isFinishing());
		}

		WelcomeActivity home = start();
		home.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// The fourth start asks to exit instead; No keeps the screen open and Yes finishes it.
		assertEquals(home.getString(R.string.do_you_want_to_exit_), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void resumeStoresUseCountAndKeepsBannerTimers()
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("12HourSharePref", Context.MODE_PRIVATE);
		WelcomeActivity home = start();
		// The first start stores a use count of 1, and the banner starts hidden.
		assertEquals(1, prefs.getInt("AppUseCount", 0));
		assertEquals(View.GONE, home.findViewById(R.id.myAdView).getVisibility());
		start();
		assertEquals(2, prefs.getInt("AppUseCount", 0));

		// A 12-hour flag set just now holds the banner back: nothing is reset or stored.
		prefs.edit().putBoolean("Flag12Hour", true).putLong("Date12Hour", System.currentTimeMillis()).commit();
		start();
		assertTrue(prefs.getBoolean("Flag12Hour", false));
		assertEquals(2, prefs.getInt("AppUseCount", 0));

		// Once the wait is over the banner shows, both timers are reset and the count is stored.
		prefs.edit().putLong("Date12Hour", System.currentTimeMillis() - 7201 * 1000L).commit();
		start();
		assertFalse(prefs.getBoolean("Flag12Hour", true));
		// The count is 3, not 4, because the held-back start before it stored nothing.
		assertEquals(3, prefs.getInt("AppUseCount", 0));
	}
}
