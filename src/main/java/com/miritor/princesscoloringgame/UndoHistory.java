package com.miritor.princesscoloringgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * The drawing's history. A change pushes the bitmap it starts from, and a path tool also pushes the
 * stroke drawn on it. The state after the entries is the last bitmap with the strokes after it.
 */
public class UndoHistory
{
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private final ArrayList<Path> paths = new ArrayList<Path>();
	private final ArrayList<Paint> paints = new ArrayList<Paint>();

	public void push(Bitmap bitmap)
	{
		bitmaps.add(bitmap);
		paths.add(null);
		paints.add(null);
	}

	public void push(Path path, Paint paint)
	{
		bitmaps.add(null);
		paths.add(path);
		// The caller keeps changing its paint, so the stroke keeps a copy.
		paints.add(new Paint(paint));
	}

	/**
	 * Steps back one change: drops the last bitmap and the strokes after it.
	 */
	public void replay()
	{
		while (!bitmaps.isEmpty())
		{
			int last = bitmaps.size() - 1;
			Bitmap bitmap = bitmaps.remove(last);
			paths.remove(last);
			paints.remove(last);
			if (bitmap != null)
			{
				return;
			}
		}
	}

	/**
	 * Draws the current state: the last bitmap and the strokes after it. An empty history draws
	 * nothing.
	 */
	public void draw(Canvas canvas, int x, int y, Paint paint)
	{
		int start = bitmaps.size() - 1;
		while (start > 0 && bitmaps.get(start) == null)
		{
			start--;
		}
		canvas.save();
		canvas.translate(x, y);
		for (int i = Math.max(start, 0); i < bitmaps.size(); i++)
		{
			if (bitmaps.get(i) != null)
			{
				canvas.drawBitmap(bitmaps.get(i), 0, 0, paint);
			}
			else
			{
				canvas.drawPath(paths.get(i), paints.get(i));
			}
		}
		canvas.restore();
	}

	public void clear()
	{
		bitmaps.clear();
		paths.clear();
		paints.clear();
	}
}
