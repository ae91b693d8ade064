package com.miritor.princesscoloringgame;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A plain dialog about the app: its name and a line of text.
 */
public class AboutDialog extends AlertDialog
{
	public AboutDialog(Context context)
	{
		super(context);
		setTitle(R.string.app_name);
		setMessage(context.getString(R.string.about_text));
		// The cast picks the listener overload of setButton; a null listener means OK only closes
		// the dialog.
		setButton(BUTTON_POSITIVE, "OK", (OnClickListener) null);
	}
}
