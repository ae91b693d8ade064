// Stand-in for Google's ads SDK listener (ads are not rebuilt here), under the names the app's
// code calls. Nothing calls it back: the stand-in ads never load.
package com.google.android.gms.ads;

public class AdListener
{
	public void H()
	{
	}

	public void K()
	{
	}

	public void L()
	{
	}

	public void onAdFailedToLoad(LoadAdError error)
	{
	}
}
