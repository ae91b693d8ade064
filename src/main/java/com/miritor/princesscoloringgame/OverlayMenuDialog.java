/*
 * Untitled, wrap-content dialog that lists the four menuItems labels through MenuListAdapter. On a
 * tap it resets ColoringBook.menuResetCounter, closes itself, passes the tapped label to the
 * hosting context as an OverlayMenuListener, and then increments ColoringBook.menuSelectionCount.
 * It also creates an interstitial ad, starts loading it, and loads another each time one closes.
 */
package com.miritor.princesscoloringgame;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class OverlayMenuDialog extends Dialog
{
	/**
	 * The same array feeds both the adapter and the callback, so a row's position indexes its
	 * label and listeners receive these exact strings.
	 */
	public static final String[] menuItems = { "New Image", "Restart Current Image", "Show Gallery", "Get our other free apps in Google Play" };

	private Context context;
	private OverlayMenuListener listener;

	public OverlayMenuDialog(Context c)
	{
		super(c);
		context = c;
		// The context must implement OverlayMenuListener, or this cast throws ClassCastException.
		listener = (OverlayMenuListener) c;
	}

	InterstitialAd interstitialAd;
	
	/**
	 * Uses interstitialAd, which is only assigned in onCreate, so this must not run before then.
	 */
	private void loadInterstitialAd()
	  {
	    AdRequest request = new AdRequest.Builder()
	      .addTestDevice("DEVICETESTJJ")
	      .build();   
	      
	    // Start loading the ad.
	    interstitialAd.loadAd(request);
	  }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This must come before setContentView, since window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dlg_overlay_menu);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		// Color 0 is fully transparent, so only the layout's own drawing shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		ListView listView = (ListView) findViewById(R.id.dlg_om_lv_list);

		//For Interstitial Ad 
	    interstitialAd = new InterstitialAd(getContext());
	  interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");

	      // Load a new ad whenever the shown one closes
	      interstitialAd.setAdListener(new AdListener() {
	        // Loads the next interstitial when the ad closes, so one is ready for the next
	        // show.
	        @Override
	        public void onAdClosed() {
	          loadInterstitialAd();
	        }
	      });

	    
	    loadInterstitialAd();
	    
		ListAdapter adapter = new MenuListAdapter(context, R.layout.adp_overlay_menu_list, menuItems);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ColoringBook.menuResetCounter = 0;

				dismiss();
				listener.onItemChosen(menuItems[position]);	

				
				// The count goes up after the listener returns, so the listener still sees the
				// previous value.
				ColoringBook.menuSelectionCount = ColoringBook.menuSelectionCount+1;
			}
		});
	}

	public interface OverlayMenuListener
	{
		void onItemChosen(String name);
	}

}
