package com.miritor.princesscoloringgame;

import android.content.Context;

/**
 * Maps the raw touch pressure, which may pass 1 when the contact size is added to it, into 0..1.
 */
public class BrushPressureCurve
{
	public BrushPressureCurve(Context context)
	{
	}

	public float getAdjustedPressure(float pressure)
	{
		// Clamps to 0..1: 1.3 gives 1, -0.2 gives 0, and 0.5 is kept as is.
		return Math.max(0f, Math.min(1f, pressure));
	}
}
