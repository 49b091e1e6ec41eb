// Stand-in for the support library's FragmentPagerAdapter: hosts the page fragments (i) through
// the wrapped framework FragmentManager, each in a container view the pager gives it.
package android.support.v4.a;

import android.view.ViewGroup;

public abstract class r {

    private final n mManager;

    public r(n manager) {
        mManager = manager;
    }

    public abstract i getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Adds the page's fragment to the given container (which has an id). */
    public i instantiateItem(ViewGroup container, int position) {
        i fragment = getItem(position);
        if (!fragment.isAdded()) {
            mManager.getFrameworkManager().beginTransaction()
                    .add(container.getId(), fragment, "page:" + container.getId())
                    .commitAllowingStateLoss();
        }
        return fragment;
    }

    /** Removes the page's fragment again. */
    public void destroyItem(i fragment) {
        mManager.getFrameworkManager().beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
    }
}
