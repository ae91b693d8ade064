/*
 * Before each test, opens the first picture through the home screen. Each test then checks the
 * colouring screen by dispatching touches to its drawing view and reading that view's bitmap.
 * Touch and pixel positions use the same numbers, so the tests rely on view and bitmap coordinates
 * matching at the opening scale. Fills and sound finish off the main thread, so those tests wait
 * on the main looper until the work is done.
 */
package com.miritor.princesscoloringgame;

import static com.miritor.princesscoloringgame.AppTestSupport.drag;
import static com.miritor.princesscoloringgame.AppTestSupport.latestDialog;
import static com.miritor.princesscoloringgame.AppTestSupport.openColoringBook;
import static com.miritor.princesscoloringgame.AppTestSupport.tap;
import static com.miritor.princesscoloringgame.AppTestSupport.touch;
import static com.miritor.princesscoloringgame.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The colouring screen's tools, undo, colours, pen editor, zoom and sound, on a picture opened from
 * the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoringBookTest
{
	private ColoringBook book;
	private ColouringBookView view;

	@Before
	public void open()
	{
		AppTestSupport.resetAppState();
		book = openColoringBook(0);
		view = (ColouringBookView) book.findViewById(R.id.template);
	}

	private int pixel(int x, int y)
	{
		return view.getBitmap().getPixel(x, y);
	}

	private void chooseTool(int toolImageId)
	{
		book.findViewById(R.id.toolBtn).performClick();
		Dialog editor = latestDialog();
		editor.findViewById(toolImageId).performClick();
		// A plain tool tap with no size change closes the editor at once; the case after a size
		// change is tested further down.
		assertFalse(editor.isShowing());
	}

	private int centrePixel(int buttonId)
	{
		Bitmap image = ((BitmapDrawable) ((ImageButton) book.findViewById(buttonId)).getDrawable()).getBitmap();
		// The middle pixel of a colour slot's image is white when that slot is the chosen one and
		// shows the slot's colour otherwise; the assertions below rely on this.
		return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
	}

	@Test
	public void toolsLeaveTheirMarks()
	{
		drag(view, 40, 40, 280, 40);
		// No tool has been chosen yet, so this checks that the screen opens ready to draw in red.
		assertEquals(Color.RED, pixel(160, 40));

		chooseTool(R.id.pe_IvEraser);
		drag(view, 40, 40, 280, 40);
		assertEquals(Color.WHITE, pixel(160, 40));

		chooseTool(R.id.pe_IvDotBrush);
		tap(view, 100, 300);
		assertEquals(Color.RED, pixel(100, 300));

		int y = 70;
		// Each of the six tools draws its own row, 35 pixels apart (70, 105, 140, 175, 210 and
		// 245), so each check reads a row that only one tool drew on.
		for (int tool : new int[] { R.id.pe_IvWm, R.id.pe_IvFm, R.id.pe_IvAm, R.id.pe_IvAm2, R.id.pe_IvPm, R.id.pe_IvPm2 })
		{
			chooseTool(tool);
			drag(view, 40, y, 280, y);
			assertNotEquals("tool " + tool, Color.WHITE, pixel(160, y));
			y += 35;
		}
	}

	@Test
	public void undoStepsBackOneChangeAtATime()
	{
		drag(view, 40, 60, 280, 60);
		drag(view, 40, 120, 280, 120);

		book.findViewById(R.id.undoBtn).performClick();
		// Each stroke is its own entry in the history, so one undo removes only the second stroke.
		assertEquals(Color.RED, pixel(160, 60));
		assertEquals(Color.WHITE, pixel(160, 120));

		book.findViewById(R.id.undoBtn).performClick();
		assertEquals(Color.WHITE, pixel(160, 60));
	}

	@Test
	public void undoStepsBackOverMixedChanges()
	{
		drag(view, 40, 60, 280, 60);
		chooseTool(R.id.pe_IvDotBrush);
		tap(view, 100, 300);
		chooseTool(R.id.pe_IvFill);
		tap(view, 5, 5);
		// The fill runs as an AsyncTask, so its pixels are read only once the task reports
		// FINISHED.
		waitFor(() -> view.fillTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(Color.RED, pixel(5, 5));

		// Undo goes in reverse order (fill, then dot, then stroke), and each step leaves the
		// earlier changes in place.
		book.findViewById(R.id.undoBtn).performClick();
		assertEquals(Color.WHITE, pixel(5, 5));
		assertEquals(Color.RED, pixel(100, 300));
		book.findViewById(R.id.undoBtn).performClick();
		assertEquals(Color.WHITE, pixel(100, 300));
		assertEquals(Color.RED, pixel(160, 60));
		book.findViewById(R.id.undoBtn).performClick();
		assertEquals(Color.WHITE, pixel(160, 60));
	}

	@Test
	public void undoOnEmptyHistoryLeavesBlankCanvas()
	{
		// UndoHistory.replay ignores an empty history, so this undo must neither fail nor leave
		// the canvas unusable for the stroke after it.
		book.findViewById(R.id.undoBtn).performClick();
		assertEquals(Color.WHITE, pixel(160, 60));
		drag(view, 40, 60, 280, 60);
		assertEquals(Color.RED, pixel(160, 60));
	}

	@Test
	public void recentColoursAndPalette()
	{
		// Picking slot 3 marks it with the white centre and makes its colour, #FFEE00, the one
		// drawn, while slot 1 goes back to showing red.
		book.findViewById(R.id.colorBtn3).performClick();
		assertEquals(Color.WHITE, centrePixel(R.id.colorBtn3));
		assertEquals(Color.RED, centrePixel(R.id.colorBtn1));
		drag(view, 40, 60, 280, 60);
		assertEquals(Color.parseColor("#FFEE00"), pixel(160, 60));

		View mainLayout = book.findViewById(R.id.mainLayout);
		View colorsLayout = book.findViewById(R.id.colorsLayout);
		book.findViewById(R.id.paletteBtn).performClick();
		assertEquals(View.VISIBLE, colorsLayout.getVisibility());
		assertEquals(View.GONE, mainLayout.getVisibility());
		GridView palette = (GridView) book.findViewById(R.id.colorView);
		// Palette cell 6 is picked with a null view; the pick alone closes the palette and returns
		// to the drawing.
		palette.performItemClick(null, 6, 6);
		assertEquals(View.GONE, colorsLayout.getVisibility());
		assertEquals(View.VISIBLE, mainLayout.getVisibility());
		// The tapped colour stands first, marked; the former first slot shifts right.
		assertEquals(Color.WHITE, centrePixel(R.id.colorBtn1));
		assertEquals(Color.RED, centrePixel(R.id.colorBtn2));
		assertEquals(Color.parseColor("#FF8800"), centrePixel(R.id.colorBtn3));
		drag(view, 40, 120, 280, 120);
		// The stroke takes the palette colour, even though slot 1 now shows the white mark instead
		// of that colour.
		assertEquals(Color.parseColor("#FF66CC"), pixel(160, 120));

		book.findViewById(R.id.paletteBtn).performClick();
		// Back while the palette is open is consumed, returning true, and it swaps the layouts
		// back instead of leaving the screen.
		assertTrue(book.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, colorsLayout.getVisibility());
		assertEquals(View.VISIBLE, mainLayout.getVisibility());
	}

	@Test
	public void penEditorAppliesAndStoresSettings()
	{
		// The pen editor keeps its settings in its own preferences file, which is separate from
		// PreferenceHelper's.
		SharedPreferences prefs = book.getSharedPreferences("PenEditorDialogSharePref", Context.MODE_PRIVATE);

		chooseTool(R.id.pe_IvFill);
		assertEquals(ColouringBookView.ToolType.FILL, view.getControlType());
		assertEquals("FILL", prefs.getString("ControlType", ""));

		book.findViewById(R.id.toolBtn).performClick();
		Dialog editor = latestDialog();
		editor.findViewById(R.id.pe_radioSize_4).performClick();
		editor.findViewById(R.id.pe_IvPencil).performClick();
		assertTrue("a tool tap after a size change waits for OK", editor.isShowing());
		((CheckBox) editor.findViewById(R.id.pe_ChkZoomSelect)).setChecked(false);
		// OK applies the new size, the pencil and the cleared zoom flag together.
		editor.findViewById(R.id.pe_btn_ok).performClick();
		assertFalse(editor.isShowing());
		assertEquals(ColouringBookView.ToolType.DRAW, view.getControlType());
		assertEquals(20f, prefs.getFloat("PenSize", 0), 0f);
		assertFalse(prefs.getBoolean("ZoomFlag", true));
		drag(view, 40, 100, 280, 100);
		// Red 17 pixels below the stroke's line and white at 24 pixels bound how far the size-20
		// stroke reaches on the bitmap.
		assertEquals(Color.RED, pixel(160, 100 + 17));
		assertEquals(Color.WHITE, pixel(160, 100 + 24));

		book.findViewById(R.id.toolBtn).performClick();
		editor = latestDialog();
		((SeekBar) editor.findViewById(R.id.pe_SeekBar)).setProgress(55);
		// Cancel drops the seek bar change, so the stored size stays 20.
		editor.findViewById(R.id.pe_btn_cancel).performClick();
		assertFalse(editor.isShowing());
		assertEquals(20f, prefs.getFloat("PenSize", 0), 0f);

		book.findViewById(R.id.toolBtn).performClick();
		editor = latestDialog();
		editor.findViewById(R.id.pe_radioSize_2).performClick();
		((SeekBar) editor.findViewById(R.id.pe_SeekBar)).setProgress(150);
		editor.findViewById(R.id.pe_btn_ok).performClick();
		chooseTool(R.id.pe_IvPencil);
		// Radio 2 followed by seek bar progress 150 stores 15, and the pencil tap after OK leaves
		// that stored size as it is.
		assertEquals("a size dragged after a radio outlasts the radio", 15f, prefs.getFloat("PenSize", 0), 0f);
	}

	private static void pinch(View view, float[] start, float[] end)
	{
		long now = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, start[0], start[1]);
		// ACTION_POINTER_DOWN with 1 in the pointer-index bits reports that the second finger, at
		// index 1, went down.
		view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), start));
		view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, end));
		view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), end));
		touch(view, MotionEvent.ACTION_UP, end[0], end[1]);
	}

	private static MotionEvent twoFingers(long time, int action, float[] xy)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Two pointers with ids 0 and 1 and with pressure and size 1. The remaining arguments are
		// meta state, button state, x and y precision 1, device, edge flags, source and flags, all
		// zero apart from the precisions.
		return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsAndZoomToolPans()
	{
		int fullWidth = view.getBitmap().getWidth();
		// The fingers start 20 by 20 apart, about 28 pixels, and end 60 by 60 apart, about 85, so
		// the pinch triples their distance.
		pinch(view, new float[] { 150, 180, 170, 200 }, new float[] { 130, 160, 190, 220 });

		double scale = view.viewport.getScale();
		assertTrue("scale " + scale, scale > 1 && scale <= 5);
		assertEquals(View.INVISIBLE, book.findViewById(R.id.outline).getVisibility());
		Bitmap shown = ((BitmapDrawable) ((ImageView) book.findViewById(R.id.outline_upper)).getDrawable()).getBitmap();
		// While zoomed, the outline view is hidden and the upper outline shows only the visible
		// part, as wide as the viewport's rectangle.
		assertEquals(view.viewport.getRect().width(), shown.getWidth());
		assertTrue(shown.getWidth() < fullWidth);

		// The fingers end about 512 pixels apart, which asks for a scale well past 5, so the scale
		// must stop at exactly 5.
		pinch(view, new float[] { 150, 180, 170, 200 }, new float[] { 0, 0, 320, 400 });
		assertEquals(5, view.viewport.getScale(), 0);

		book.onPenSettingsChanged(10f, ColouringBookView.ToolType.ZOOM1X);
		double left = view.viewport.getOffsetX();
		drag(view, 250, 200, 50, 200);
		// Dragging from x 250 to 50 moves the visible part right and raises offsetX. At scale 5,
		// ViewportState's clamp allows offsetX up to four fifths of the bitmap's width.
		assertTrue(view.viewport.getOffsetX() > left);
	}

	@Test
	public void soundButtonPlaysThePicturesSound()
	{
		Uri sound = Uri.parse("android.resource://com.miritor.princesscoloringgame/" + R.raw.bell);
		// Robolectric's player accepts a data source only once media info is registered for it;
		// this gives the bell a 250 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(book, sound), new ShadowMediaPlayer.MediaInfo(250, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each created player's shadow, so the test can read which source the screen set.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		View soundButton = book.findViewById(R.id.soundBtn);
		assertEquals(View.VISIBLE, soundButton.getVisibility());
		soundButton.performClick();
		// Waits until a player exists and has a source, instead of checking right after the click.
		waitFor(() -> !players.isEmpty() && players.get(0).getDataSource() != null);
		assertEquals(DataSource.toDataSource(book, sound), players.get(0).getDataSource());

		ColoringBook silent = openColoringBook(1);
		assertEquals(View.GONE, silent.findViewById(R.id.soundBtn).getVisibility());
	}
}
