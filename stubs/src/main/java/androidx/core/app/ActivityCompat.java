// Stand-in for androidx.core's ActivityCompat, which no registry here serves: each call is handed
// on to the platform's Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat
{
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		activity.requestPermissions(permissions, requestCode);
	}
}
