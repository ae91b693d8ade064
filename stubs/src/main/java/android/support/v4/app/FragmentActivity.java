// Stand-in for the support library's FragmentActivity, which no registry here serves: only the
// member that Glide 3.7.0 references. The app's screens are plain Activities.
package android.support.v4.app;

import android.app.Activity;

public abstract class FragmentActivity extends Activity
{
	public abstract FragmentManager getSupportFragmentManager();
}
