/*
 * Keeps the Context given at construction and, when showBanner is called, builds an AdView from
 * that Context with null as its second argument.
 */
package com.miritor.princesscoloringgame;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("SetJavaScriptEnabled")
public class BannerAdHelper
{
	private Context context;
	
	public BannerAdHelper(Context context)
	{
		this.context = context;
	}
	
	public void showBanner()
	{
		
		AdView mAdView = new AdView(context, null);
	}
}
