/*
 * Drives saving on the colouring screen and the gallery screen end to end under Robolectric, then
 * checks the saved files directly on disk. Most tests first call saveDrawing, which opens a
 * picture, drags a red line across it and taps save. They then reach the gallery through
 * openGallery, which starts from a fresh home screen. Saved files are read from two subfolders of
 * the app's external Pictures directory, named by AppState.savedFolderName and
 * AppState.linkedFolderName. The tests expect those two folders to hold the same file names.
 */
package com.miritor.princesscoloringgame;

import static com.miritor.princesscoloringgame.AppTestSupport.drag;
import static com.miritor.princesscoloringgame.AppTestSupport.openColoringBook;
import static com.miritor.princesscoloringgame.AppTestSupport.startNext;
import static com.miritor.princesscoloringgame.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.TempDirectory;

import java.io.File;
import java.util.Arrays;

/**
 * Saving on the colouring screen, and the gallery that lists, reopens, deletes and shares what was
 * saved.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
	@Before
	public void setUp()
	{
		// The gallery reads the picture's index between the first two '_' of the saved file's
		// path: the host's temp folder must have none.
		RuntimeEnvironment.setTempDirectory(new TempDirectory("gallerytest"));
		AppTestSupport.resetAppState();
	}

	/**
	 * Resolves a named folder under the app's external Pictures directory. It is used both for the
	 * app's two save folders and for the scratch "aside" folder in the failed-save test.
	 */
	private static File folder(String name)
	{
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
	}

	private static String[] saved(String folderName)
	{
		// File.list() gives null when the path is missing or is a plain file, as the pictures path
		// briefly is in the failed-save test. A null result becomes an empty array, so a count of
		// 0 can be asserted.
		String[] names = folder(folderName).list();
		// Sorting lets the listings of the two folders be compared name for name with
		// Arrays.asList.
		Arrays.sort(names == null ? names = new String[0] : names);
		return names;
	}

	/**
	 * Opens the picture from the home screen, draws a red line across it and saves it.
	 */
	private static void saveDrawing(int pictureIndex)
	{
		final ColoringBook book = openColoringBook(pictureIndex);
		// The drag runs from (40,60) to (280,60), so the point (160,60) that other tests read lies
		// on the line.
		drag(book.findViewById(R.id.template), 40, 60, 280, 60);
		book.findViewById(R.id.save_button).performClick();
		// Polls for the screen to finish instead of assuming the click completed the save.
		// Finishing is the sign of success, and the next started activity must be the home screen.
		waitFor(() -> book.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
	}

	private static GridActivity openGallery()
	{
		// Storage is granted before the home screen is built, then the gallery is opened from its
		// button.
		AppTestSupport.grantStorage();
		WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		home.findViewById(R.id.galleryBtn).performClick();
		final GridActivity gallery = startNext(home, GridActivity.class);
		final LinearLayout strip = (LinearLayout) gallery.findViewById(R.id.inner_main_linear);
		// Returns once thumbnails appear or the gallery finishes, since an empty gallery finishes
		// instead of filling the strip.
		waitFor(() -> strip.getChildCount() > 0 || gallery.isFinishing());
		return gallery;
	}

	private static int mark(GridActivity gallery, int index)
	{
		LinearLayout strip = (LinearLayout) gallery.findViewById(R.id.inner_main_linear);
		// The cast assumes each thumbnail's background is a ColorDrawable. The tests expect RED on
		// the marked thumbnail and BLACK on the others.
		return ((ColorDrawable) strip.getChildAt(index).getBackground()).getColor();
	}

	@Test
	public void saveWritesPictureAndLayerThenGoesHome()
	{
		saveDrawing(0);
		String[] pictures = saved(AppState.savedFolderName);
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].startsWith("IMGCOLORING") && pictures[0].endsWith(".png"));
		// Picture 0 is the castle, so the name holds the index between underscores and then the
		// picture name between "im-name" markers.
		assertTrue(pictures[0].contains("_0_im-namecastleim-name_"));
		assertEquals(Arrays.asList(pictures), Arrays.asList(saved(AppState.linkedFolderName)));
	}

	@Test
	public void failedSaveKeepsTheEditedPictureAndSaveUnderAClosedAdGoesHome() throws Exception
	{
		saveDrawing(0);
		String layer = saved(AppState.linkedFolderName)[0];
		GridActivity gallery = openGallery();
		// Reopens the marked picture, here the only one saved, in the colouring screen.
		gallery.findViewById(R.id.play_button).performClick();
		final ColoringBook book = startNext(gallery, ColoringBook.class);
		File pictures = folder(AppState.savedFolderName);
		File aside = folder("aside");
		// Moves the pictures folder aside and puts a plain file with the same name in its place,
		// so the next save cannot write into that folder.
		assertTrue(pictures.renameTo(aside) && pictures.createNewFile());
		book.findViewById(R.id.save_button).performClick();
		// Waits on the saving flag rather than on finishing, because a failed save leaves the
		// screen open.
		waitFor(() -> !book.saving);
		assertFalse(book.isFinishing());
		assertEquals("Error found try again", ShadowToast.getTextOfLatestToast());
		// The layer written by the first save must survive the failed attempt.
		assertTrue(new File(folder(AppState.linkedFolderName), layer).exists());

		// The interstitial that a save shows closes before the save ends.
		assertTrue(pictures.delete() && aside.renameTo(pictures));
		book.findViewById(R.id.save_button).performClick();
		// Sets the ad flag and calls navigateAfterAd right after the click, so the ad-closed path
		// runs while the save may still be under way.
		book.adShowing = true;
		book.navigateAfterAd();
		waitFor(() -> book.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		// One picture remains and the earlier layer is gone, so the successful save replaced the
		// old pair instead of adding a second one.
		assertEquals(1, saved(AppState.savedFolderName).length);
		assertFalse(new File(folder(AppState.linkedFolderName), layer).exists());
	}

	@Test
	public void galleryListsNewestFirstAndMarksTappedThumbnail()
	{
		saveDrawing(0);
		// Picture 2 is the crown, saved after the castle.
		saveDrawing(2);
		final GridActivity gallery = openGallery();
		LinearLayout strip = (LinearLayout) gallery.findViewById(R.id.inner_main_linear);
		assertEquals(2, strip.getChildCount());
		// The crown, saved last, comes first in the list.
		assertTrue(gallery.imagePaths.get(0).contains("im-namecrownim-name"));
		final ImageView preview = (ImageView) gallery.findViewById(R.id.selected_image);
		// The preview and thumbnails fill in after the strip is built, so the test waits for their
		// drawables before asserting the marks.
		waitFor(() -> preview.getDrawable() != null);
		final ImageView secondThumb = (ImageView) strip.getChildAt(1).findViewById(R.id.xml_view_full_image_view);
		waitFor(() -> secondThumb.getDrawable() != null);
		// The first thumbnail is marked when the gallery opens.
		assertEquals(Color.RED, mark(gallery, 0));

		// Tapping the second thumbnail moves both the selected index and the red mark to it, and
		// the first turns black.
		strip.getChildAt(1).performClick();
		assertEquals(1, gallery.selectedIndex);
		assertEquals(Color.RED, mark(gallery, 1));
		assertEquals(Color.BLACK, mark(gallery, 0));
	}

	@Test
	public void playReopensPictureAndSavingReplacesIt()
	{
		saveDrawing(2);
		String[] before = saved(AppState.savedFolderName);
		GridActivity gallery = openGallery();
		gallery.findViewById(R.id.play_button).performClick();
		final ColoringBook book = startNext(gallery, ColoringBook.class);
		assertEquals("crown", book.imageName);
		ColouringBookView view = (ColouringBookView) book.findViewById(R.id.template);
		// (160,60) is the midpoint of the line drawn from x=40 to x=280, so the red stroke saved
		// earlier was restored.
		assertEquals(Color.RED, view.getBitmap().getPixel(160, 60));

		book.findViewById(R.id.save_button).performClick();
		waitFor(() -> book.isFinishing());
		String[] after = saved(AppState.savedFolderName);
		assertEquals(1, after.length);
		// One file with a different name shows the old picture was removed and a new one written,
		// not overwritten in place.
		assertNotEquals(before[0], after[0]);
		assertEquals(Arrays.asList(after), Arrays.asList(saved(AppState.linkedFolderName)));
	}

	@Test
	public void deleteAsksThenRemovesPairAndLeavesWhenEmpty()
	{
		saveDrawing(0);
		saveDrawing(1);
		final GridActivity gallery = openGallery();
		View delete = gallery.findViewById(R.id.delete_button);
		int[] at = new int[2];
		delete.getLocationInWindow(at);
		// The delete button must be visible, have a width, and lie wholly inside the window's
		// width before it is clicked.
		assertTrue(delete.isShown() && delete.getWidth() > 0 && at[0] >= 0);
		assertTrue(at[0] + delete.getWidth() <= gallery.getWindow().getDecorView().getWidth());
		delete.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the dialog's click handler run before the file count is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, saved(AppState.savedFolderName).length);

		gallery.findViewById(R.id.delete_button).performClick();
		// The marked picture is the newest, picture 1, so confirming removes it and its layer and
		// leaves the castle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final LinearLayout strip = (LinearLayout) gallery.findViewById(R.id.inner_main_linear);
		waitFor(() -> strip.getChildCount() == 1);
		assertEquals(1, saved(AppState.savedFolderName).length);
		assertEquals(1, saved(AppState.linkedFolderName).length);
		assertTrue(saved(AppState.savedFolderName)[0].contains("im-namecastleim-name"));

		// Deleting the last picture empties both folders, shows the empty-gallery toast and
		// returns home.
		gallery.findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> gallery.isFinishing());
		assertEquals(0, saved(AppState.savedFolderName).length);
		assertEquals(0, saved(AppState.linkedFolderName).length);
		assertEquals("Your gallery is empty. No images have been saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareSendsMarkedPicture()
	{
		saveDrawing(0);
		GridActivity gallery = openGallery();
		gallery.findViewById(R.id.share_button).performClick();
		Uri stream = AppTestSupport.sharedPicture(shadowOf(gallery).getNextStartedActivity());
		// The shared stream's path must equal the absolute path of the marked picture.
		assertEquals(new File(gallery.imagePaths.get(0)).getAbsolutePath(), stream.getPath());
	}

	@Test
	public void backAndEmptyGalleryReturnHome()
	{
		// Reached from the colouring screen with a picture still marked for editing
		AppState.callerScreen = "ColoringBookGallery";
		// No picture has been saved at this point in the test, so the marked path names no
		// existing file.
		AppState.selectedImagePath = new File(folder(AppState.savedFolderName), "IMGCOLORING_0_x.png").getPath();
		final GridActivity fromBook = Robolectric.buildActivity(GridActivity.class).setup().get();
		// A gallery built directly in this state finishes and goes home.
		waitFor(() -> fromBook.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(fromBook).getNextStartedActivity().getComponent().getClassName());

		GridActivity empty = openGallery();
		// With nothing saved, the gallery opened from home has already finished when it is
		// returned, and shows the empty toast.
		assertTrue(empty.isFinishing());
		assertEquals("Your gallery is empty. No images have been saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

		saveDrawing(0);
		GridActivity gallery = openGallery();
		assertFalse(gallery.isFinishing());
		// With one picture saved, the gallery stays open until back is tapped, which then returns
		// home.
		gallery.findViewById(R.id.back_button).performClick();
		assertTrue(gallery.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
	}
}
