package com.miritor.princesscoloringgame;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base of the drawing view. The zoom itself is kept in ColouringBookView's ViewportState.
 */
public class ZoomableImageView extends ImageView
{
	/**
	 * The two-argument constructor lets layouts inflate this view.
	 */
	public ZoomableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
