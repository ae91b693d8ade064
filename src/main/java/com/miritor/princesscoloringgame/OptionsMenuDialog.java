/*
 * Shows a borderless list of five fixed options and hands the chosen option's text back to the
 * hosting activity. The listener and the option texts are fixed in the constructor. The list view
 * is wired up only in onCreate, once the layout exists.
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
import android.widget.ListView;

/**
 * The options menu of the colouring screen. A tap closes the dialog and hands the option's text to
 * the activity, which must implement OptionChosenListener.
 */
public class OptionsMenuDialog extends Dialog
{
	private Context context;
	private OptionChosenListener listener;
	private String[] options;

	public OptionsMenuDialog(Context c)
	{
		super(c);
		context = c;
		// The cast runs here, so a context that is not an OptionChosenListener throws
		// ClassCastException when the dialog is built, not on the first tap.
		listener = (OptionChosenListener) c;
		options = new String[] { c.getString(R.string.share), c.getString(R.string.more_apps), c.getString(R.string.link_3),
				c.getString(R.string.link_4), c.getString(R.string.about_page) };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, so this call must stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dlg_overlay_menu);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		// ColorDrawable(0) is fully transparent, so only the layout's own drawing shows around the
		// list.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		ListView listView = (ListView) findViewById(R.id.dlg_om_lv_list);
		listView.setAdapter(new MenuListAdapter(context, R.layout.adp_overlay_menu_list, options));
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dismiss();
				// The listener gets the displayed text, not the position, so it has to compare
				// against the same string resources.
				listener.onOptionChosen(options[position]);
			}
		});
	}

	public interface OptionChosenListener
	{
		void onOptionChosen(String option);
	}
}
