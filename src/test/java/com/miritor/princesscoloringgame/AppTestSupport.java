/*
 * Drives the app under Robolectric the way a user would. It resets the shared static state, grants
 * storage, walks from the home screen to the colouring screen and waits on the main looper for
 * background work. The touch helpers build single-pointer MotionEvents and dispatch them straight
 * to a view, so taps and drags reach its touch handling without hit testing in the layout.
 */
package com.miritor.princesscoloringgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Opens screens the way a user reaches them and feeds them touches.
 */
final class AppTestSupport
{
	private AppTestSupport()
	{
	}

	/**
	 * AppState's fields are static and outlive each test, so tests call this first; the folder
	 * names, the tag and navigationDone are left as they are.
	 */
	static void resetAppState()
	{
		AppState.selectedImagePath = "";
		AppState.linkedImagePath = "";
		AppState.callerScreen = "";
		AppState.nextScreen = "";
	}

	static void grantStorage()
	{
		// Granted before the home screen is built, so the activities' storage permission checks
		// pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Runs the main looper until the condition holds, giving background threads time to post.
	 */
	static void waitFor(BooleanSupplier condition)
	{
		// Fails the test after 15 seconds of real time. Each pass runs the posted main-thread
		// work, then sleeps 20 ms so background threads can make progress.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
		// One more idle runs any work posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Home screen, Browse, tap picture N: the colouring screen as it opens, after its picture has
	 * loaded.
	 */
	static ColoringBook openColoringBook(int pictureIndex)
	{
		grantStorage();
		WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The Browse click shows a picture-picking dialog, which is then read as Robolectric's
		// latest dialog.
		home.findViewById(R.id.browseBtn).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.select_gridview);
		grid.performItemClick(null, pictureIndex, pictureIndex);
		return startNext(home, ColoringBook.class);
	}

	static <T extends android.app.Activity> T startNext(android.app.Activity from, Class<T> type)
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		// Checks that the recorded intent names the expected class, then builds that activity from
		// the same intent so its extras pass through.
		assertTrue(next.getComponent().getClassName().equals(type.getName()));
		T activity = Robolectric.buildActivity(type, next).setup().get();
		if (activity instanceof ColoringBook)
		{
			final ColoringBook book = (ColoringBook) activity;
			// The colouring screen loads its picture behind a progress dialog, so this waits until
			// that dialog never existed or has closed.
			waitFor(() -> book.loadProgress == null || !book.loadProgress.isShowing());
		}
		return activity;
	}

	/**
	 * Installs an app that opens view intents for the scheme, as a store or a browser would.
	 */
	static void registerViewer(String scheme)
	{
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// startActivity adds CATEGORY_DEFAULT to implicit intents, so the filter needs that
		// category for view intents to resolve to this activity.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packageManager.addIntentFilterForActivity(viewer, filter);
	}

	/**
	 * The picture that a share chooser sends: one PNG, through the app's content authority, which
	 * serves the receiving app the file's bytes.
	 */
	static Uri sharedPicture(Intent chooser)
	{
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("com.miritor.princesscoloringgame.provider", stream.getAuthority());
		try (InputStream served = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream))
		{
			// The URI's path is read as a local file path, and the bytes the resolver serves must
			// equal that file's bytes.
			assertArrayEquals(Files.readAllBytes(new File(stream.getPath()).toPath()), served.readAllBytes());
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
		return stream;
	}

	static Dialog latestDialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void drag(View view, float x0, float y0, float x1, float y1)
	{
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		// Ten moves at even steps: from x 40 to 280 they land at 64, 88 and so on up to 280, the
		// last one on the end point before the up.
		for (int i = 1; i <= 10; i++)
		{
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}

	static void tap(View view, float x, float y)
	{
		// A down and an up at one point, with no move in between.
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}
}
