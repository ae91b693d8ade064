// Stand-in for Google's ads SDK listener (ads are not rebuilt here), with the callbacks the app
// overrides. Nothing calls it back: the stand-in ads never load.
package com.google.android.gms.ads;

public class AdListener
{
	public void onAdClosed()
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(LoadAdError error)
	{
	}
}
