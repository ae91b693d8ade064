// Stand-in for the support library's Fragment, which no registry here serves: only the members
// that Glide 3.7.0 references, so its classes link. The app itself uses no support fragments.
package android.support.v4.app;

import android.app.Activity;

public class Fragment
{
	private FragmentActivity activity;

	public FragmentActivity getActivity()
	{
		return activity;
	}

	public Fragment getParentFragment()
	{
		// Always null, unlike the library for nested fragments.
		return null;
	}

	public FragmentManager getChildFragmentManager()
	{
		throw new UnsupportedOperationException("child fragments are not part of this stand-in");
	}

	public void onAttach(Activity activity)
	{
		this.activity = (activity instanceof FragmentActivity) ? (FragmentActivity) activity : null;
	}

	public void onDetach()
	{
		activity = null;
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onLowMemory()
	{
	}
}
