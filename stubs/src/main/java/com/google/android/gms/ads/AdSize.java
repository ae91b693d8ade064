// Stand-in for Google's ads SDK banner size (ads are not rebuilt here): the adaptive size for a
// width in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize
{
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width)
	{
		// Width ignored, unlike the SDK.
		return new AdSize();
	}
}
