package com.miritor.princesscoloringgame;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 
 * Helper class to verify or request storage permission.
 * 
 */
public class StoragePermissionHelper
{

	Activity activity;

	public StoragePermissionHelper(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * 
	 * Helper method to display a message dialog to the user
	 * 
	 * @param message
	 * @param listener
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", listener)
				.setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * 
	 * Checks whether to show a permission rationale
	 * </p>
	 * Request permission, Android will automatically not request if permission is granted or
	 * denied permanently
	 */
	public void requestStoragePermission(final int requestCode)
	{
		// Returns true when the user has denied the request before without choosing "don't ask
		// again". In that case an explanation is shown first.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showMessageDialog("You need to allow access to External Storage", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The request is made only if the user taps OK; Cancel closes the dialog
					// without asking.
					ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
				}
			});
		}
		else
		{
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
		}
	}

	/**
	 * 
	 * Returns true if storage permission is granted, and false otherwise.
	 * 
	 */
	public boolean hasStoragePermission()
	{
		// Only the write permission is checked, though both write and read are requested.
		return (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}
}
