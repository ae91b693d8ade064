/*
 * Tests the fill in two ways: on a real picture through the colouring screen, and directly on a
 * small outline built in code. The direct tests set FloodFill.running themselves, since fill
 * returns at once while it is false. The After method clears the flag because, being static, it
 * would otherwise carry into the next test.
 */
package com.miritor.princesscoloringgame;

import static com.miritor.princesscoloringgame.AppTestSupport.latestDialog;
import static com.miritor.princesscoloringgame.AppTestSupport.openColoringBook;
import static com.miritor.princesscoloringgame.AppTestSupport.tap;
import static com.miritor.princesscoloringgame.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fill tool: a tap colours the region that the picture's outline encloses.
 */
@RunWith(RobolectricTestRunner.class)
public class FloodFillTest
{
	@Before
	public void reset()
	{
		AppTestSupport.resetAppState();
	}

	@After
	public void stopFills()
	{
		FloodFill.running = false;
	}

	@Test
	public void tapFillsInsideOrOutsideTheOutlineAndUndoRestores()
	{
		// The castle picture is a square outline in the middle of the drawing.
		ColoringBook book = openColoringBook(0);
		final ColouringBookView view = (ColouringBookView) book.findViewById(R.id.template);
		// Half the view's size falls inside the castle picture's square, and cx and cy are also
		// used as bitmap coordinates.
		final int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
		// Slot 5 holds the blue that is checked below.
		book.findViewById(R.id.colorBtn5).performClick();
		book.findViewById(R.id.toolBtn).performClick();
		latestDialog().findViewById(R.id.pe_IvFill).performClick();
		final int blue = Color.parseColor("#0088FF");

		tap(view, cx, cy);
		waitFor(() -> view.fillTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(blue, view.getBitmap().getPixel(cx, cy));
		// 80 pixels right of centre is still inside the square, while pixels 5 from the edges lie
		// outside it and stay white.
		assertEquals(blue, view.getBitmap().getPixel(cx + 80, cy));
		assertEquals(Color.WHITE, view.getBitmap().getPixel(5, cy));
		assertEquals(Color.WHITE, view.getBitmap().getPixel(cx, 5));

		book.findViewById(R.id.undoBtn).performClick();
		assertEquals(Color.WHITE, view.getBitmap().getPixel(cx, cy));

		tap(view, 5, 5);
		waitFor(() -> view.fillTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(blue, view.getBitmap().getPixel(5, 5));
		// A fill from one corner reaches the opposite corner, so the area outside the square is
		// one connected region, and the inside keeps its white.
		assertEquals(blue, view.getBitmap().getPixel(view.getWidth() - 5, view.getHeight() - 5));
		assertEquals(Color.WHITE, view.getBitmap().getPixel(cx, cy));
	}

	private static Bitmap outline()
	{
		// A 20x20 picture: a closed dark square from 5 to 14, with a faint soft-edge pixel inside.
		Bitmap outline = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		for (int i = 5; i <= 14; i++)
		{
			outline.setPixel(i, 5, Color.BLACK);
			outline.setPixel(i, 14, Color.BLACK);
			outline.setPixel(5, i, Color.BLACK);
			outline.setPixel(14, i, Color.BLACK);
		}
		// This pixel's alpha of 20 differs from the transparent inside by 20, within the tolerance
		// of 32, so the fill takes it; the black lines differ by 255 in alpha and block the fill.
		outline.setPixel(7, 7, Color.argb(20, 0, 0, 0));
		return outline;
	}

	/**
	 * A white drawing after a red fill from inside the square, with the running flag as given.
	 */
	private static Bitmap fillInsideSquare(boolean running)
	{
		Bitmap drawing = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		drawing.eraseColor(Color.WHITE);
		// With running false, fill returns on its first loop pass, before any pixel is written
		// back.
		FloodFill.running = running;
		FloodFill.create(drawing, new Paint(), new BitmapPixels(outline()), 0).fill(10, 10, Color.RED);
		return drawing;
	}

	@Test
	public void fillStopsAtTheLinesAndTakesSoftEdges()
	{
		Bitmap drawing = fillInsideSquare(true);

		assertEquals(Color.RED, drawing.getPixel(10, 10));
		assertEquals(Color.RED, drawing.getPixel(7, 7));
		// (6, 13) is the inside corner beside two lines, and (5, 10) lies on the left line itself.
		assertEquals(Color.RED, drawing.getPixel(6, 13));
		assertEquals(Color.WHITE, drawing.getPixel(5, 10));
		assertEquals(Color.WHITE, drawing.getPixel(2, 2));
	}

	@Test
	public void clearingRunningStopsTheFill()
	{
		assertEquals(Color.WHITE, fillInsideSquare(false).getPixel(10, 10));
	}
}
