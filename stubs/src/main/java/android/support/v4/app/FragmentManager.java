// Stand-in for the support library's FragmentManager, which no registry here serves: only the
// members that Glide 3.7.0 references.
package android.support.v4.app;

public abstract class FragmentManager
{
	public abstract FragmentTransaction beginTransaction();

	public abstract Fragment findFragmentByTag(String tag);
}
