// Stand-in for the app's own ad view (ads are not rebuilt here): a plain view that shows no ad.
// WelcomeActivity implements its VisibilityListener.
package com.miritor.princesscoloringgame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public interface VisibilityListener
	{
		void setButtonVisible(boolean visible);
	}
}
