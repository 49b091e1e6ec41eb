/*
 * Shows an account's profile and records in two icon-only tabs. The account id comes from the
 * launching intent's "id" extra and is passed to both fragments. If the intent also carries a
 * notification id, that notification is marked read on a background thread. A new intent reaching
 * an existing instance re-initialises both fragments, refreshes the records and returns to the
 * profile tab. The report menu item asks for confirmation, then sends a report for the shown
 * account off the UI thread.
 */
package huu.phong.karaokeonline.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.PagerAdapter;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.fragments.ProfileFragment;
import huu.phong.karaokeonline.fragments.RecordFragment;
import huu.phong.karaokeonline.tools.Utils;

public class AuthorActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MenuItem.OnMenuItemClickListener, ProfileFragment.UpdateListener {

    /**
     * Must match the two entries in ICONS and SELECTED_ICONS and the two fragments added in
     * initView, because addIcon indexes both arrays with every tab index below it.
     */
    private static final int NUMBER_OF_TAB = 2;
    private static final int[] ICONS = {R.drawable.account_profile_icon_down, R.drawable.account_record_icon_down};
    private static final int[] SELECTED_ICONS = {R.drawable.account_profile_icon, R.drawable.account_record_icon};

    private RecordFragment recordFragment;
    private ProfileFragment profileFragment;
    private TabLayout mTabs;
    private ViewPager mViewPager;
    private View container;
    private String mAccount;
    private Thread reportThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author);
        initView();

        handle(getIntent());
    }

    /**
     * initView must run first, because the fragments it creates are initialised here. A null
     * intent leaves the earlier account in place.
     */
    private void handle(Intent intent) {
        if(intent != null) {
            mAccount = intent.getStringExtra("id");
            profileFragment.init(mAccount);
            recordFragment.init(mAccount);
            final String notificationId = intent.getStringExtra("notificationId");
            // Unless Utils.isZero reports the id as zero, the read call runs on its own thread,
            // and any exception is only printed.
            if(!Utils.isZero(notificationId)) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            KaraokeOnlineAPI.getInstance().read(Utils.getEncode(setting.getAccountId()), notificationId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) toolbar.setElevation(Utils.convertDpToPixel(10));

        container = findViewById(R.id.container);
        mTabs = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.viewPager);
        // A limit of two with two pages keeps both fragments alive, so switching tabs does not
        // recreate either one.
        mViewPager.setOffscreenPageLimit(NUMBER_OF_TAB);

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                // No titles are returned, so the tabs show only the icon layout set below.
                return null;
            }
        };

        adapter.addFragment(getString(R.string.account_tab), profileFragment = new ProfileFragment());
        adapter.addFragment(getString(R.string.record_tab), recordFragment = new RecordFragment());

        mViewPager.setAdapter(adapter);
        mTabs.setupWithViewPager(mViewPager);

        for (int i = 0; i < NUMBER_OF_TAB; i++) {
            TabLayout.Tab tab = mTabs.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.big_icon_tab);
                if (i == 0) tab.select();
            }
        }
        // Called directly because this activity is registered as the page listener only on the
        // next line; otherwise the first tab's selected icon would not be set.
        onPageSelected(0);
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < NUMBER_OF_TAB; i++) {
            addIcon(i, i == position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * selected true picks the selected icon for that tab.
     */
    private void addIcon(int index, boolean selected) {
        TabLayout.Tab tab = mTabs.getTabAt(index);
        if (tab != null) {
            tab.setIcon(selected ? SELECTED_ICONS[index] : ICONS[index]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_account_menu, menu);
        // Makes the icons of overflow items visible, which this menu class hides by default.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        menu.findItem(R.id.report_action).setOnMenuItemClickListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handle re-initialises the fragments with the new account before the record list is
        // refreshed.
        handle(intent);
        recordFragment.onRefresh();
        TabLayout.Tab tab = mTabs.getTabAt(0);
        if (tab != null) tab.select();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Part of ProfileFragment.UpdateListener; it moves to the records tab at index 1.
     */
    @Override
    public void selectRecordTab() {
        TabLayout.Tab tab = mTabs.getTabAt(1);
        if(tab != null) {
            tab.select();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.report_action: // action report account
                // alert dialog xác nhận
                new AlertDialog.Builder(this)
                        .setTitle(R.string.report_account_title)
                        .setMessage(R.string.report_account_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                reportAccount();
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }})
                        .setIcon(R.drawable.alert_icon)
                        .show();
                break;
        }
        // Returning false lets the menu carry on with its normal handling of the item.
        return false;
    }

    /**
     * The reportThread guard ignores further taps while a report is still being sent. The field is
     * cleared at the end of run, after the result Snackbar has been posted.
     */
    private void reportAccount() {
        if(reportThread == null) {
            reportThread = new Thread() {
                @Override
                public void run() {
                    try {
                        KaraokeOnlineAPI.getInstance().reportAccount(mAccount);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(container, R.string.account_reported, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                    reportThread = null;
                }
            };
            reportThread.start();
        }
    }

}
