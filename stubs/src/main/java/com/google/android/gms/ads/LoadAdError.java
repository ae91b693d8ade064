// Stand-in for Google's ads SDK load error (ads are not rebuilt here).
package com.google.android.gms.ads;

/**
 * Empty, unlike the SDK's class, which carries a code and message.
 */
public class LoadAdError
{
}
