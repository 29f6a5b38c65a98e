package se.norroren.gymtracker.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;

/**
 * Adds the tab's fragment the first time it is selected, then detaches and attaches it on later
 * switches. resetOnUnselect forces a new instance on every selection.
 */
public class SupportFragmentTabListener<T extends Fragment> implements
		ActionBar.TabListener {
	private Fragment mFragment;
	private final FragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private final int mfragmentContainerId;
	private final boolean resetOnUnselect;

	/**
	 * Constructor used each time a new tab is created.
	 * 
	 * @param activity
	 *            The host Activity, used to instantiate the fragment
	 * @param tag
	 *            The identifier tag for the fragment
	 * @param clz
	 *            The fragment's Class, used to instantiate the fragment
	 */
	public SupportFragmentTabListener(int fragmentContainerId,
			FragmentActivity activity, String tag, Class<T> clz,
			Fragment tabFragment, boolean resetOnUnselect) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mfragmentContainerId = fragmentContainerId;
		// May be null. The fragment is then instantiated from clz on first selection.
		mFragment = tabFragment;
		this.resetOnUnselect = resetOnUnselect;
	}

	public Fragment getFragment() {
		return mFragment;
	}

	/* The following are each of the ActionBar.TabListener callbacks */

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Check if the fragment is already initialized
		if (mFragment == null) {
			// If not, instantiate and add it to the activity
			mFragment = Fragment.instantiate(mActivity, mClass.getName());
			// Added under mTag so the fragment can be looked up by tag.
			ft.add(mfragmentContainerId, mFragment, mTag);
		} else {
			// If it exists, simply attach it in order to show it
			ft.attach(mFragment);
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			// Detach the fragment, because another one is being attached; one that is made anew
			// next time is removed instead.
			if (resetOnUnselect) {
				ft.remove(mFragment);
			} else {
				ft.detach(mFragment);
			}
		}
		// Dropping the reference makes the next selection instantiate and add a new fragment.
		if (resetOnUnselect) { // Make sure fragment is created next time
			mFragment = null;
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		// User selected the already selected tab. Usually do nothing.
	}
}
