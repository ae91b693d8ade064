package com.miritor.princesscoloringgame;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The visible part of the drawing bitmap at a scale, where 1 shows the whole bitmap. A view point
 * (x, y) maps to the canvas point (x / scale + offsetX, y / scale + offsetY).
 */
public class ViewportState
{
	private Bitmap bitmap;
	private double scale = 1;
	private double offsetX = 0;
	private double offsetY = 0;

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		clamp();
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public double getScale()
	{
		return scale;
	}

	public double getOffsetX()
	{
		return offsetX;
	}

	public double getOffsetY()
	{
		return offsetY;
	}

	/**
	 * The visible part: the bitmap's size divided by the scale, kept inside the bitmap.
	 */
	public Rect getRect()
	{
		int left = (int) offsetX;
		int top = (int) offsetY;
		// Example: a bitmap 800 wide at scale 2 shows 400 pixels, starting at offsetX.
		return new Rect(left, top, left + (int) (bitmapWidth() / scale), top + (int) (bitmapHeight() / scale));
	}

	/**
	 * Centres the visible part on the canvas point (x, y) at the given scale.
	 */
	public void setPosition(int x, int y, double scale)
	{
		this.scale = scale;
		// Example: x of 400, a width of 800 and a scale of 2 give offsetX = 400 - 200 = 200,
		// before clamping.
		offsetX = x - bitmapWidth() / scale / 2;
		offsetY = y - bitmapHeight() / scale / 2;
		clamp();
	}

	/**
	 * Sets the scale about the canvas point (cx, cy), which keeps its place in the view.
	 */
	public void zoom(double cx, double cy, double scale)
	{
		// Keeps (cx - offset) * scale fixed: with cx at 100, an offset of 0, and scale going from
		// 1 to 2, the offset becomes 50.
		offsetX = cx - (cx - offsetX) * this.scale / scale;
		offsetY = cy - (cy - offsetY) * this.scale / scale;
		this.scale = scale;
		clamp();
	}

	private void clamp()
	{
		// Offsets stay within 0..size - size / scale. Below scale 1 that upper bound is negative,
		// so the offset is 0.
		offsetX = Math.max(0, Math.min(offsetX, bitmapWidth() - bitmapWidth() / scale));
		offsetY = Math.max(0, Math.min(offsetY, bitmapHeight() - bitmapHeight() / scale));
	}

	private double bitmapWidth()
	{
		return (bitmap == null) ? 0 : bitmap.getWidth();
	}

	private double bitmapHeight()
	{
		return (bitmap == null) ? 0 : bitmap.getHeight();
	}
}
