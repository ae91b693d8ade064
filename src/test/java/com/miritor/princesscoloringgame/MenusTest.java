/*
 * Opens picture 0, the castle, with a red line drawn across it before each test, then drives the
 * colouring screen's star and options menus. choose clicks a menu button and taps a list row by
 * position; answer clicks a button of the latest alert dialog. Both idle the main looper so the
 * posted handlers run before the assertions. Star rows 0 to 3 are new image, restart, show gallery
 * and a link. Options rows 0 to 4 are share, three links and about.
 */
package com.miritor.princesscoloringgame;

import static com.miritor.princesscoloringgame.AppTestSupport.drag;
import static com.miritor.princesscoloringgame.AppTestSupport.latestDialog;
import static com.miritor.princesscoloringgame.AppTestSupport.openColoringBook;
import static com.miritor.princesscoloringgame.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.TempDirectory;

import java.io.File;

/**
 * The colouring screen's star menu, options menu, about dialog and exit question.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusTest
{
	/**
	 * The screen under test, rebuilt with a fresh drawing for each test.
	 */
	private ColoringBook book;
	private ColouringBookView view;

	@Before
	public void open()
	{
		RuntimeEnvironment.setTempDirectory(new TempDirectory("menustest"));
		AppTestSupport.resetAppState();
		book = openColoringBook(0);
		view = (ColouringBookView) book.findViewById(R.id.template);
		drag(view, 40, 60, 280, 60);
		// Confirms the line is drawn, so tests can tell whether a menu action cleared it or kept
		// it.
		assertEquals(Color.RED, view.getBitmap().getPixel(160, 60));
	}

	private void choose(int menuButton, int item)
	{
		book.findViewById(menuButton).performClick();
		ListView list = (ListView) latestDialog().findViewById(R.id.dlg_om_lv_list);
		// The item is tapped by position, with the same number passed as its id.
		list.performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next()
	{
		return shadowOf(book).getNextStartedActivity();
	}

	@Test
	public void newImageReplacesPictureWithBlankDrawing()
	{
		choose(R.id.starBtn, 0);
		GridView picker = (GridView) latestDialog().findViewById(R.id.select_gridview);
		// Picking picture 2 from the catalogue switches to the crown, and the point where the line
		// was is white again.
		picker.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("crown", book.imageName);
		assertEquals(Color.WHITE, ((ColouringBookView) book.findViewById(R.id.template)).getBitmap().getPixel(160, 60));
	}

	@Test
	public void restartKeepsPictureWithBlankDrawing()
	{
		// Restart keeps the castle but clears the line.
		choose(R.id.starBtn, 1);
		assertEquals("castle", book.imageName);
		assertEquals(Color.WHITE, view.getBitmap().getPixel(160, 60));
	}

	@Test
	public void showGallerySavesOnYes()
	{
		choose(R.id.starBtn, 2);
		// Yes saves before leaving, so the gallery lists the castle first.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> book.isFinishing());
		final GridActivity gallery = AppTestSupport.startNext(book, GridActivity.class);
		waitFor(() -> gallery.imagePaths != null && !gallery.imagePaths.isEmpty());
		assertTrue(gallery.imagePaths.get(0).contains("im-namecastleim-name"));
	}

	@Test
	public void showGalleryWithoutSavingOnNo()
	{
		choose(R.id.starBtn, 2);
		// No leaves straight for the gallery, and the save folder is missing or empty.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(book.isFinishing());
		assertEquals(GridActivity.class.getName(), next().getComponent().getClassName());
		File gallery = new File(book.getExternalFilesDir(Environment.DIRECTORY_PICTURES), AppState.savedFolderName);
		assertFalse(gallery.exists() && gallery.list().length > 0);
	}

	@Test
	public void linksOpenOrShowBrowserError()
	{
		// Each row holds a menu button, a row position, and the string resource expected as the
		// opened URL.
		int[][] entries = { { R.id.starBtn, 3, R.string.url_link_2 }, { R.id.menuBtn, 1, R.string.more_appsLink },
				{ R.id.menuBtn, 2, R.string.url_link_3 }, { R.id.menuBtn, 3, R.string.url_link_4 } };
		for (int[] entry : entries)
		{
			// The toast record is reset for each entry, so every entry must show its own "Browser
			// error".
			ShadowToast.reset();
			choose(entry[0], entry[1]);
			assertEquals("Browser error", ShadowToast.getTextOfLatestToast());
		}

		// Once a viewer is registered, each entry starts ACTION_VIEW with its URL instead of
		// showing the error.
		AppTestSupport.registerViewer("market");
		for (int[] entry : entries)
		{
			choose(entry[0], entry[1]);
			Intent link = next();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(book.getString(entry[2]), link.getDataString());
		}
	}

	@Test
	public void shareSendsDrawingWithOutline()
	{
		choose(R.id.menuBtn, 0);
		Uri stream = AppTestSupport.sharedPicture(next());
		// The shared file, decoded, still has the red line at (160,60).
		assertEquals(Color.RED, BitmapFactory.decodeFile(stream.getPath()).getPixel(160, 60));
	}

	@Test
	public void aboutShowsAboutDialog()
	{
		choose(R.id.menuBtn, 4);
		assertTrue(latestDialog() instanceof AboutDialog);
		assertTrue(latestDialog().isShowing());
	}

	@Test
	public void backAsksBeforeLeaving()
	{
		book.onBackPressed();
		// The first back press asks "Exit?"; No keeps the screen open, and the second back press
		// with Yes finishes it and starts the home screen.
		assertEquals("Exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(book.isFinishing());

		book.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(book.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), next().getComponent().getClassName());
	}
}
