package com.miritor.princesscoloringgame;

import android.graphics.Bitmap;

/**
 * A copy of a bitmap's pixels, read by the fill. A null bitmap gives no pixels.
 */
public class BitmapPixels
{
	private final int width;
	private final int height;
	private final int[] pixels;

	public BitmapPixels(Bitmap bitmap)
	{
		width = (bitmap == null) ? 0 : bitmap.getWidth();
		height = (bitmap == null) ? 0 : bitmap.getHeight();
		// A null bitmap gives width and height 0, so the array is empty and getPixel has nothing
		// to read.
		pixels = new int[width * height];
		if (bitmap != null)
		{
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		}
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getPixel(int x, int y)
	{
		// Rows are laid out one after another, width pixels each: (3, 2) in a width of 10 reads
		// index 23. There is no bounds check on x or y.
		return pixels[y * width + x];
	}
}
