// Stand-in for Google's ads SDK banner size (ads are not rebuilt here): b(Context, int) is the
// adaptive size for a width in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize
{
	public static AdSize b(Context context, int width)
	{
		return new AdSize();
	}
}
