/*
 * Reads the palette's colour names from a raw resource, one name per line, when the adapter is
 * built. It then turns each name into an image cell on demand. The list is filled once and not
 * changed afterwards, so getCount, getItem and getView all index the same order. A read error is
 * printed and keeps the names read before it.
 */
package com.miritor.princesscoloringgame;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The palette grid: cell N shows assets/<hex>.png for line N of res/raw/colors_order.
 */
public class ColorPaletteAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Filled only in the constructor, so an empty resource gives an empty grid.
	 */
	private List<String> colorNames = new ArrayList<String>();

	public ColorPaletteAdapter(Context context)
	{
		this.context = context;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.colors_order)));
			String line;
			while ((line = reader.readLine()) != null)
			{
				colorNames.add(line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public int getCount()
	{
		return colorNames.size();
	}

	public Object getItem(int position)
	{
		return colorNames.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses a recycled cell instead of making a new view for each position.
		ImageView imageView = (convertView == null) ? new ImageView(context) : (ImageView) convertView;
		try
		{
			// A line's text is the asset's file name without its extension, so a line reading abc
			// opens abc.png.
			InputStream stream = context.getAssets().open(colorNames.get(position) + ".png");
			imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return imageView;
	}
}
