// Stand-in for Google's ads SDK request (ads are not rebuilt here), under the names the app's code
// calls: b(String) names a test device.
package com.google.android.gms.ads;

public class AdRequest
{
	public static class Builder
	{
		public Builder b(String testDevice)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
