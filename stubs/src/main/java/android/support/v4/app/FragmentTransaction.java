// Stand-in for the support library's FragmentTransaction, which no registry here serves: only the
// members that Glide 3.7.0 references.
package android.support.v4.app;

public abstract class FragmentTransaction
{
	public abstract FragmentTransaction add(Fragment fragment, String tag);

	public abstract int commitAllowingStateLoss();
}
