// Stand-in for the support library's FragmentManager: wraps the framework FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;

public class n {

    private final FragmentManager mManager;

    public n(FragmentManager manager) {
        mManager = manager;
    }

    /** The framework manager this one wraps. */
    public FragmentManager getFrameworkManager() {
        return mManager;
    }
}
