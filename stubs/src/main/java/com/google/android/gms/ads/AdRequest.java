// Stand-in for Google's ads SDK request (ads are not rebuilt here), with the builder calls the app
// makes.
package com.google.android.gms.ads;

public class AdRequest
{
	public static class Builder
	{
		public Builder addTestDevice(String testDevice)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
