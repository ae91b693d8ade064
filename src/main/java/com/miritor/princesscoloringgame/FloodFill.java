package com.miritor.princesscoloringgame;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.util.ArrayDeque;

/**
 * Fills the region of the outline layer around a point: the connected pixels that match the
 * tapped one within a small tolerance, up to the outline's lines. Those pixels of the drawing
 * bitmap take the colour.
 */
public class FloodFill
{
	/**
	 * Cleared by Undo and Restart to stop a fill that is still running.
	 */
	public static volatile boolean running = false;

	/**
	 * Largest difference per channel (alpha, red, green, blue) that still counts as the same area,
	 * so the soft edges of the lines are filled too.
	 */
	private static final int TOLERANCE = 32;

	/**
	 * The four neighbours of a pixel: left, right, up and down.
	 */
	private static final int[] STEP_X = { -1, 1, 0, 0 };
	private static final int[] STEP_Y = { 0, 0, -1, 1 };

	private final Bitmap bitmap;
	private final BitmapPixels outline;

	private FloodFill(Bitmap bitmap, BitmapPixels outline)
	{
		this.bitmap = bitmap;
		this.outline = outline;
	}

	public static FloodFill create(Bitmap bitmap, Paint paint, BitmapPixels outline, long seed)
	{
		return new FloodFill(bitmap, outline);
	}

	public void fill(int x, int y, int color)
	{
		// Only the area covered by both sizes is filled. A tap outside it does nothing.
		int width = Math.min(bitmap.getWidth(), outline.getWidth());
		int height = Math.min(bitmap.getHeight(), outline.getHeight());
		if (x < 0 || y < 0 || x >= width || y >= height)
		{
			return;
		}
		// The colour to match comes from the outline, never from the drawing, so earlier colouring
		// does not change the region.
		int target = outline.getPixel(x, y);
		// seen is indexed by the overlap width and pixels by the bitmap width. The two indexes
		// differ whenever the sizes do.
		boolean[] seen = new boolean[width * height];
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		queue.add(y * width + x);
		// A pixel is marked when it is queued, not when it is taken, so no pixel enters the queue
		// twice.
		seen[y * width + x] = true;
		while (!queue.isEmpty())
		{
			// The caller must set running to true first, or the fill returns at once. A stop
			// returns before setPixels, leaving the drawing untouched.
			if (!running)
			{
				return;
			}
			int point = queue.poll();
			// The queue holds overlap indexes: with a width of 20, 47 gives (7, 2).
			int px = point % width;
			int py = point / width;
			pixels[py * bitmap.getWidth() + px] = color;
			for (int d = 0; d < 4; d++)
			{
				int nx = px + STEP_X[d];
				int ny = py + STEP_Y[d];
				if (nx >= 0 && ny >= 0 && nx < width && ny < height && !seen[ny * width + nx] && matches(outline.getPixel(nx, ny), target))
				{
					seen[ny * width + nx] = true;
					queue.add(ny * width + nx);
				}
			}
		}
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	private static boolean matches(int pixel, int target)
	{
		// Shifts 0, 8, 16 and 24 read blue, green, red and alpha. All four channels must be within
		// TOLERANCE.
		for (int shift = 0; shift < 32; shift += 8)
		{
			if (Math.abs(((pixel >>> shift) & 0xFF) - ((target >>> shift) & 0xFF)) > TOLERANCE)
			{
				return false;
			}
		}
		return true;
	}
}
