/*
 * Shows the signed-in account in four icon-only tabs (profile, records, messages, notifications)
 * and keeps the message and notification badges current, both from the counts held in setting and
 * from local broadcasts sent by the messaging service. A receiver built once in onCreate listens
 * only between onResume and onPause; it writes the new counts into setting's account before
 * redrawing the badges, so onResume can redraw them later from the same stored values. Logout and
 * revoke each ask for confirmation, then clear the device's instance id on the server on a
 * background thread before signing out of Facebook or Google. They end in clearAccountAndFinish,
 * either directly or through the onComplete and onCompleted callbacks.
 */
package huu.phong.karaokeonline.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.PagerAdapter;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.facebook.FacebookUtils;
import huu.phong.karaokeonline.fragments.MessageFragment;
import huu.phong.karaokeonline.fragments.NotificationFragment;
import huu.phong.karaokeonline.fragments.ProfileFragment;
import huu.phong.karaokeonline.fragments.RecordFragment;
import huu.phong.karaokeonline.listener.FacebookRevokeListener;
import huu.phong.karaokeonline.model.Message;
import huu.phong.karaokeonline.tools.Utils;

/**
 * The implemented interfaces route callbacks back here: page changes swap tab icons, menu clicks
 * start logout or revoke, Google sign-in tasks report to onComplete, and fragments call
 * onDecreaseNotification, selectRecordTab and updateNotification.
 */
public class AccountActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MenuItem.OnMenuItemClickListener,
        OnCompleteListener<Void>, NotificationFragment.UpdateListener, ProfileFragment.AccountUpdateListener, FacebookRevokeListener {

    /**
     * Must equal the number of fragments added in initView and the length of both icon arrays,
     * because loops index all three with the same position.
     */
    private static final int NUMBER_OF_TAB = 4;

    /**
     * Unselected icons, indexed by tab position in the order the fragments are added: profile,
     * record, message, notification.
     */
    private static final int[] ICONS = new int[]{
            R.drawable.account_profile_icon_down,
            R.drawable.account_record_icon_down,
            R.drawable.account_message_icon_down,
            R.drawable.account_notification_icon_down};

    /**
     * Selected icons, in the same position order as ICONS.
     */
    private static final int[] SELECTED_ICONS = new int[]{
            R.drawable.account_profile_icon,
            R.drawable.account_record_icon,
            R.drawable.account_message_icon,
            R.drawable.account_notification_icon};


    private TabLayout mTabs;
    private ViewPager mViewPager;

    /**
     * Kept so the activity can call the fragments directly: init with the account id, and
     * onMessage when a message broadcast arrives.
     */
    private RecordFragment recordFragment;
    private ProfileFragment profileFragment;
    private MessageFragment messageFragment;

    private TextView numberOfNotification;
    private TextView numberOfMessage;
    private BroadcastReceiver receiver;

    private View container;
    /**
     * Each thread field is non-null only while its operation runs, which stops a second tap from
     * starting a parallel run; the thread sets it back to null as its last step.
     */
    private Thread revokeThread;
    private Thread logoutThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        initView();
        // Only builds the receiver; it starts listening in onResume.
        createReceiver();
    }

    private void createReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                // The two registrations in onResume use exactly these two actions, so every
                // delivered intent matches one branch.
                if (intent.getAction().equals("huu.phong.karaokeonline.service.MessagingService.UPDATE_NOTIFICATION")) {

                    // Missing extras default to 0, which hides the corresponding badge.
                    int numberOfNotification = intent.getIntExtra("numberOfNotification", 0);
                    int numberOfMessage = intent.getIntExtra("numberOfMessage", 0);
                    // Without an account the counts are dropped and the badges stay as they are.
                    if (setting.hasAccount()) {
                        setting.getAccount().notification = numberOfNotification;
                        setting.getAccount().numberOfMessage = numberOfMessage;

                        setNumberOfNotification(numberOfNotification);
                        setNumberOfMessage(numberOfMessage);
                    }

                } else if (intent.getAction().equals("huu.phong.karaokeonline.service.MessagingService.UPDATE_MESSAGE")) {

                    Message message = Message.from(intent);
                    // Only messages whose type is below 10 are handed to the message tab; the rest
                    // are ignored here.
                    if (message.type < 10) {
                        messageFragment.onMessage(message);
                    }

                }
            }
        };
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // View elevation is only available from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(Utils.convertDpToPixel(10));
        }

        container = findViewById(R.id.container);
        numberOfNotification = findViewById(R.id.numberOfNotification);
        numberOfMessage = findViewById(R.id.numberOfMessage);
        mTabs = findViewById(R.id.tabs);


        mViewPager = findViewById(R.id.viewPager);
        // A limit of 4 is more than the three other pages, so no fragment is destroyed while
        // swiping between tabs.
        mViewPager.setOffscreenPageLimit(NUMBER_OF_TAB);


        // Tabs show icons only, so pages have no title
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                return null;
            }
        };

        // The order of these calls fixes the tab positions 0 to 3 that the icon arrays and
        // selectRecordTab rely on; the assignments keep references to the fragments the activity
        // calls later.
        adapter.addFragment(getString(R.string.account_tab), profileFragment = new ProfileFragment());
        adapter.addFragment(getString(R.string.record_tab), recordFragment = new RecordFragment());
        adapter.addFragment(getString(R.string.message_tab), messageFragment = new MessageFragment());
        adapter.addFragment(getString(R.string.notification_tab), new NotificationFragment());
        mViewPager.setAdapter(adapter);

        mTabs.setupWithViewPager(mViewPager);


        // Without a "selectTab" extra the notification tab (position 3) opens.
        int selectedTab = 3;
        if (getIntent() != null) {
            selectedTab = getIntent().getIntExtra("selectTab", 3);
        }
        // Clears the message-notified flag in setting each time the screen is opened; onNewIntent
        // does the same.
        setting.setMessageNotified(false);


        // Each tab gets the big-icon layout; only the tab matching selectedTab is selected, so an
        // out-of-range value such as 7 selects none.
        for (int i = 0; i < NUMBER_OF_TAB; i++) {
            TabLayout.Tab tab = mTabs.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.big_icon_tab);
                if (i == selectedTab) {
                    tab.select();
                }
            }
        }

        // Called by hand because the listener is attached only on the next line, so the selection
        // above did not redraw the icons.
        onPageSelected(selectedTab);
        mViewPager.addOnPageChangeListener(this);


        // Both fragments load data for the stored account id once the pager is set up.
        profileFragment.init(setting.getAccountId());
        recordFragment.init(setting.getAccountId());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Redraws every tab: for position 2 the message tab gets its selected icon and tabs 0, 1
        // and 3 get the unselected ones.
        for (int i = 0; i < NUMBER_OF_TAB; i++) {
            addIcon(i, i == position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void addIcon(int tab, boolean select) {

        // getTabAt returns null for a position without a tab, which is then skipped.
        TabLayout.Tab iTab = mTabs.getTabAt(tab);
        if (iTab != null) {
            iTab.setIcon(select ? SELECTED_ICONS[tab] : ICONS[tab]);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered under two filters; the single unregisterReceiver in
        // onPause removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("huu.phong.karaokeonline.service.MessagingService.UPDATE_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("huu.phong.karaokeonline.service.MessagingService.UPDATE_MESSAGE"));

        // Broadcasts sent while paused were missed, so the badges are redrawn from the counts
        // stored in setting.
        updateNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void setNumberOfNotification(int notification) {
        // Zero hides the badge, 1 to 9 are shown as they are, and anything above 9 shows "9+", so
        // 12 becomes "9+".
        if (notification == 0) {
            Utils.hide(numberOfNotification, true);
        } else {
            Utils.hide(numberOfNotification, false);
            String text = (notification > 9) ? "9+" : String.valueOf(notification);
            numberOfNotification.setText(text);
        }
    }

    private void setNumberOfMessage(int message) {
        // Same rule as the notification badge: 0 hides it, above 9 shows "9+".
        if (message == 0) {
            Utils.hide(numberOfMessage, true);
        } else {
            Utils.hide(numberOfMessage, false);
            String text = (message > 9) ? "9+" : String.valueOf(message);
            numberOfMessage.setText(text);
        }
    }

    @Override
    public void onDecreaseNotification() {
        // The stored count never drops below zero here, and the badge is redrawn from the
        // decremented value.
        if (setting.getAccount().notification != 0) {
            setting.getAccount().notification--;
            setNumberOfNotification(setting.getAccount().notification);
        }
    }

    @Override
    public void selectRecordTab() {
        // Position 1 is the record tab, the second fragment added in initView.
        TabLayout.Tab tab = mTabs.getTabAt(1);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void updateNotification() {
        if (setting.hasAccount()) {
            setNumberOfNotification(setting.getAccount().notification);
            setNumberOfMessage(setting.getAccount().numberOfMessage);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Unlike onCreate, a missing extra here selects the profile tab at position 0.
        int tab = 0;
        if (intent != null) {
            tab = intent.getIntExtra("selectTab", 0);
            setting.setMessageNotified(false);
        }

        TabLayout.Tab selectedTab = mTabs.getTabAt(tab);
        if (selectedTab != null) {
            selectedTab.select();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_menu, menu);

        // MenuBuilder hides icons in the overflow menu by default; this makes the menu's item
        // icons visible.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        menu.findItem(R.id.logout_action).setOnMenuItemClickListener(this);
        menu.findItem(R.id.revoke_action).setOnMenuItemClickListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Takes a View so it fits a click-handler signature; the view is never read, and the menu
     * passes null.
     */
    public void logout(View view) {
        if (setting.isLogged()) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.logout_title)
                    .setMessage(R.string.logout_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            logout();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(R.drawable.alert_icon)
                    .show();
        }
    }

    private void logout() {
        // A second call while the thread is still running does nothing.
        if (logoutThread == null) {
            // The indefinite snackbar stays up until a later snackbar replaces it or the activity
            // finishes.
            Snackbar.make(container, R.string.logout_waiting_message, Snackbar.LENGTH_INDEFINITE).show();

            logoutThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Sending an empty id clears this device's registration on the server; it
                        // runs off the main thread, and any exception jumps to the retry snackbar
                        // without signing out.
                        KaraokeOnlineAPI.getInstance().updateInstanceId(
                                setting.getAccountId(),
                                "");

                        // Facebook logout finishes at once, while Google sign-out is asynchronous
                        // and ends in onComplete; the activity-scoped listener is dropped if the
                        // activity stops first.
                        if (setting.isFacebook()) {
                            LoginManager.getInstance().logOut();
                            clearAccountAndFinish();

                        } else {
                            GoogleSignInOptions options = new GoogleSignInOptions
                                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestEmail()
                                    .build();

                            com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(AccountActivity.this, options)
                                    .signOut()
                                    .addOnCompleteListener(AccountActivity.this, AccountActivity.this);
                        }

                    } catch (Exception ignored) {
                        // The retry button calls logout again, which only starts a new thread once
                        // this run has set logoutThread back to null.
                        System.out.println("there is an error during delete device registration");

                        Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry_button, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        logout();
                                    }
                                })
                                .show();
                    }

                    // Reached on both the success and the failure path, so the guard is always
                    // released.
                    logoutThread = null;
                }
            };

            logoutThread.start();
        }
    }

    @Override
    public void onComplete(Task<Void> task) {
        // Runs for a completed Google sign-out or revoke task whether it succeeded or failed, so
        // the local account is cleared either way.
        clearAccountAndFinish();
    }

    private void clearAccountAndFinish() {
        // Order matters: the stored account is cleared before the screen that shows it closes.
        setting.clearAccount();
        finish();
    }

    private void revoke() {
        if (setting.isLogged()) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.revoke_text)
                    .setMessage(R.string.revoke_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            revokeInThread();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(R.drawable.alert_icon)
                    .show();
        }
    }

    private void revokeInThread() {
        // Same guard as logoutThread: while a revoke is running, further calls are ignored.
        if (revokeThread == null) {
            Snackbar.make(container, R.string.revoke_waiting_message, Snackbar.LENGTH_INDEFINITE).show();

            revokeThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // As in logout, a failure here skips the provider revoke and shows a retry
                        // snackbar.
                        KaraokeOnlineAPI.getInstance().updateInstanceId(
                                setting.getAccountId(),
                                "");

                        if (setting.isFacebook()) {
                            // Nothing in this branch clears the account; for Facebook that happens
                            // only in onCompleted below.
                            FacebookUtils.revoke(AccountActivity.this);

                        } else {
                            GoogleSignInOptions options = new GoogleSignInOptions
                                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestEmail()
                                    .build();

                            // revokeAccess also ends in onComplete, which clears the account
                            // regardless of the task's result.
                            com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(AccountActivity.this, options)
                                    .revokeAccess()
                                    .addOnCompleteListener(AccountActivity.this, AccountActivity.this);
                        }

                    } catch (Exception ignored) {
                        System.out.println("there is an error during delete device registration");

                        Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry_button, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        revokeInThread();
                                    }
                                })
                                .show();
                    }

                    revokeThread = null;
                }
            };

            revokeThread.start();
        }
    }

    /**
     * Facebook revoke result: a null response, or a non-null error from its getError(), leaves the
     * account in place and only shows a toast.
     */
    @Override
    public void onCompleted(GraphResponse response) {
        if (response == null || response.getError() != null) {
            Toast.makeText(this, R.string.disconect_app_failed, Toast.LENGTH_LONG).show();
        } else {
            // Logs out of the Facebook login session as well before the stored account is cleared
            // and the screen closed.
            LoginManager.getInstance().logOut();
            clearAccountAndFinish();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both items return true below, so every click counts as handled; other item ids do
        // nothing.
        switch (item.getItemId()) {
            case R.id.logout_action: {
                logout(null);
                break;
            }
            case R.id.revoke_action: {
                revoke();
                break;
            }
        }

        return true;
    }
}
