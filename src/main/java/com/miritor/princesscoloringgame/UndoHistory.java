package com.miritor.princesscoloringgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * The drawing's history, one entry a change: a bitmap of the drawing, or a stroke drawn on the
 * entries before it. The drawing as it stands is the last bitmap with the strokes after it, on
 * white.
 */
public class UndoHistory
{
	/**
	 * Parallel lists, one index per entry. A bitmap entry has a null path and paint, and a stroke
	 * entry has a null bitmap.
	 */
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private final ArrayList<Path> paths = new ArrayList<Path>();
	private final ArrayList<Paint> paints = new ArrayList<Paint>();

	public void push(Bitmap bitmap)
	{
		// The view pushes the drawing before each change, and a fill pushes it again when it
		// ends: a bitmap that shows the drawing as it stands is no new change.
		if (bitmap.sameAs(render(bitmap.getWidth(), bitmap.getHeight())))
		{
			return;
		}
		// A copy, since the view may go on drawing on the bitmap it hands in.
		add(bitmap.copy(bitmap.getConfig(), false), null, null);
	}

	public void push(Path path, Paint paint)
	{
		if (!path.isEmpty())
		{
			// The view goes on changing its paint, so the stroke keeps a copy.
			add(null, path, new Paint(paint));
		}
	}

	/**
	 * Steps back one change.
	 */
	public void replay()
	{
		// Removes the last entry, whether a bitmap or a stroke. An empty history is left as is.
		if (!bitmaps.isEmpty())
		{
			int last = bitmaps.size() - 1;
			bitmaps.remove(last);
			paths.remove(last);
			paints.remove(last);
		}
	}

	/**
	 * Draws the last bitmap and the strokes after it. An empty history draws nothing.
	 */
	public void draw(Canvas canvas, int x, int y, Paint paint)
	{
		int start = bitmaps.size() - 1;
		// Stops at index 0 even if that entry is a stroke, so with no bitmap every stroke is
		// drawn. An empty history gives -1, which is raised to 0 below.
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

	private void add(Bitmap bitmap, Path path, Paint paint)
	{
		bitmaps.add(bitmap);
		paths.add(path);
		paints.add(paint);
	}

	private Bitmap render(int width, int height)
	{
		Bitmap state = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		state.eraseColor(Color.WHITE);
		// White comes first, so strokes with no bitmap before them sit on white, as the class rule
		// says.
		draw(new Canvas(state), 0, 0, null);
		return state;
	}
}
