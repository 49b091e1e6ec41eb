// Stand-in for the support library's AppCompatActivity, built on its FragmentActivity: the toolbar set as
// the action bar gets its menu right after the current step, as a posted message.
package android.support.v7.app;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class AppCompatActivity extends FragmentActivity {

    private Toolbar mToolbar;
    private SupportActionBar mActionBar;
    private MenuInflater mMenuInflater;
    private boolean mMenuPending;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mMenuCreator = new Runnable() {
        @Override
        public void run() {
            mMenuPending = false;
            if (mToolbar == null || isDestroyed()) {
                return;
            }
            Menu menu = mToolbar.getMenu();
            menu.clear();
            if (!onCreateOptionsMenu(menu) || !onPrepareOptionsMenu(menu)) {
                menu.clear();
            }
        }
    };

    public void setSupportActionBar(Toolbar toolbar) {
        mToolbar = toolbar;
        if (toolbar == null) {
            mActionBar = null;
            return;
        }
        // A title written in the layout wins over the activity's label.
        if (toolbar.getTitle() == null || toolbar.getTitle().length() == 0) {
            toolbar.setTitle(getTitle());
        }
        mActionBar = new SupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSupportNavigateUp();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        invalidateOptionsMenu();
    }

    public SupportActionBar getSupportActionBar() {
        return mActionBar;
    }

    public boolean onSupportNavigateUp() {
        return onNavigateUp();
    }

    @Override
    public MenuInflater getMenuInflater() {
        if (mMenuInflater == null) {
            mMenuInflater = new SupportMenuInflater(this);
        }
        return mMenuInflater;
    }

    @Override
    public void invalidateOptionsMenu() {
        if (mToolbar == null) {
            super.invalidateOptionsMenu();
            return;
        }
        // Built after the current step (e.g. onCreate) is over, as the toolbar's owner does.
        if (!mMenuPending) {
            mMenuPending = true;
            mHandler.post(mMenuCreator);
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // The options menu lives in the toolbar once one is set.
        if (featureId == Window.FEATURE_OPTIONS_PANEL && mToolbar != null) {
            return false;
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // as the toolbar's window title: a title the app set on the action bar stays
        if (mActionBar != null && !mActionBar.mTitleSet) {
            mActionBar.setTitle(title);
            mActionBar.mTitleSet = false;
        }
    }

    /**
     * The action bar the toolbar stands for: its title and whether the title shows.
     */
    public static class SupportActionBar {

        private final Toolbar mToolbar;
        private CharSequence mTitle;
        private boolean mShowTitle = true;
        private boolean mTitleSet;

        SupportActionBar(Toolbar toolbar) {
            mToolbar = toolbar;
            mTitle = toolbar.getTitle();
        }

        /** Sets the title. */
        public void setTitle(CharSequence title) {
            mTitleSet = true;
            mTitle = title;
            if (mShowTitle) {
                mToolbar.setTitle(title);
            }
        }

        /** Shows or hides the title. */
        public void setDisplayShowTitleEnabled(boolean show) {
            mShowTitle = show;
            mToolbar.setTitle(show ? mTitle : null);
        }
    }
}
