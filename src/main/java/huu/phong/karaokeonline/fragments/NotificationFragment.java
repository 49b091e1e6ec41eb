/*
 * Shows the signed-in account's notifications in a paged, pull-to-refresh list. Each page is
 * fetched from KaraokeOnlineAPI on a background CancelableThread, and results are applied on the
 * UI thread by posting to the root view. mPage holds the next-page cursor: null makes the next
 * load replace the list, non-null makes it append, and scrolling asks for more only while it is
 * set. A separate thread marks all notifications read on the server and then locally. Tapping an
 * item opens a player or author screen and reports unread-count changes to the host through
 * UpdateListener.
 */
package huu.phong.karaokeonline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.AuthorActivity;
import huu.phong.karaokeonline.activities.RecordPlayerActivity;
import huu.phong.karaokeonline.adapter.NotificationAdapter;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.decorator.DividerItemDecorator;
import huu.phong.karaokeonline.listener.ScrollListener;
import huu.phong.karaokeonline.model.Notification;
import huu.phong.karaokeonline.model.Notifications;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.task.CancelableThread;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        OnClickListener {
    private Setting setting;

    /**
     * Same list instance the adapter displays, so every change to it is followed by a notify call
     * on the adapter. It is created in onCreate, so it outlives view recreation.
     */
    private List<Notification> mNotifications;
    private NotificationAdapter mAdapter;
    /**
     * Cursor for the next page, taken from the last response's nextPage; null means the next load
     * fetches the first page and replaces the list.
     */
    private String mPage;
    private View mRoot;

    private RecyclerView listNotification;
    private ScrollListener updateListener;
    private View loadingNotification;
    private View loadingNotificationError;
    private View reloadNotification;
    private View clearNotification;
    private SwipeRefreshLayout refreshList;
    /**
     * Non-null while a load is in flight; showNotification uses it as its only-one-load guard.
     */
    private CancelableThread loadingNotificationThread;
    /**
     * Non-null while a mark-all-read request runs, so repeated clicks on the clear button are
     * ignored.
     */
    private Thread clearNotificationThread;
    /**
     * Set only when the host implements UpdateListener; stays null otherwise, so every use is
     * null-checked.
     */
    private UpdateListener listener;
    /**
     * Makes the first-page load show the swipe spinner instead of the full loading view.
     * updateResult and a failed first page reset it.
     */
    private boolean refresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setting = Setting.getInstance();
        mNotifications = new ArrayList<>();
    }

    /**
     * Both attach overloads do the same check, so the listener is picked up whichever one the
     * framework calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UpdateListener) {
            listener = (UpdateListener) context;
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UpdateListener) {
            listener = (UpdateListener) activity;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.account_notification_tab, container, false);

        refreshList = mRoot.findViewById(R.id.refreshList);
        refreshList.setColorSchemeColors(Utils.getColor(getContext(), R.color.colorAccent));
        refreshList.setOnRefreshListener(this);

        listNotification = mRoot.findViewById(R.id.listNotification);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        listNotification.setLayoutManager(manager);

        // The adapter shares mNotifications and calls back into this fragment's onViewClicked for
        // item taps.
        listNotification.setAdapter(mAdapter = new NotificationAdapter(mNotifications, this));
        DividerItemDecorator decorator = new DividerItemDecorator(android.support.v4.content.ContextCompat.getDrawable(getContext(),
                R.drawable.divider));
        listNotification.addItemDecoration(decorator);

        // The scroll listener's load-more hook calls loadMore, and isLoadMore tells it whether a
        // next-page cursor exists, so paging stops once a response has no nextPage.
        listNotification.addOnScrollListener(updateListener = new ScrollListener(manager) {
            @Override
            public void onLoadMore() {
                NotificationFragment.this.loadMore();
            }

            @Override
            public boolean isLoadMore() {
                return !Utils.isNull(mPage);
            }
        });

        loadingNotification = mRoot.findViewById(R.id.loadingNotification);
        loadingNotificationError = mRoot.findViewById(R.id.loadingNotificationError);
        reloadNotification = mRoot.findViewById(R.id.reloadNotification);
        reloadNotification.setOnClickListener(this);

        clearNotification = mRoot.findViewById(R.id.clearNotification);
        clearNotification.setOnClickListener(this);
        // Elevation exists only from API 21, so older devices show the button flat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clearNotification.setElevation(Utils.convertDpToPixel(10.0F));
        }

        return mRoot;
    }

    /**
     * Rechecks the cursor, because mPage is reassigned on the worker thread and may have become
     * null since the scroll check.
     */
    private void loadMore() {
        if (!Utils.isNull(mPage)) {
            showNotification();
        }
    }

    private void showNotification() {
        // Only one load runs at a time. Reload or scroll requests made while a load is running
        // are dropped, not queued; onRefresh cancels the running load first.
        if (loadingNotificationThread != null) {
            System.out.println("notification thread is running");
        } else {
            // A null or empty response counts as a successful, empty page:
            // notificationLoaded(null) then clears mPage and stops paging. A cancelled thread
            // changes no state and does not null the field, because onRefresh may already have
            // stored a newer thread there.
            loadingNotificationThread = new CancelableThread() {
                @Override
                public void run() {
                    try {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                loadingNotificationStarted();
                            }
                        });
                        String json = KaraokeOnlineAPI.getInstance().getNotification(
                                Utils.getEncode(setting.getAccountId()), Utils.getEncode(mPage));
                        if (!isCancelled()) {
                            if (json != null && !json.isEmpty()) {
                                notificationLoaded(Utils.getObject(json, Notifications.class));
                            } else {
                                notificationLoaded(null);
                            }
                        }
                    } catch (Exception e) {
                        if (!isCancelled()) {
                            notificationLoadingFailed();
                        }
                    }
                    if (!isCancelled()) {
                        loadingNotificationThread = null;
                    }
                }
            };
            loadingNotificationThread.start();
        }
    }

    /**
     * Picks one indicator. A first page started by a swipe shows the swipe spinner, any other
     * first page shows the full loading view, and later pages show the adapter's loading row.
     */
    private void loadingNotificationStarted() {
        //update UI here
        mAdapter.setEmpty(false);
        Utils.show(loadingNotificationError, false);
        if (Utils.isNull(mPage)) {
            if (refresh) {
                refreshList.setRefreshing(true);
            } else {
                Utils.show(loadingNotification, true);
            }
        } else {
            mAdapter.setLoading(true);
        }
    }

    /**
     * The append flag is read before mPage is overwritten, because updateResult runs later on the
     * UI thread. By then mPage already holds the following cursor. Example: loading page "2" whose
     * nextPage is "3" gives update true, the items are appended, and mPage becomes "3"; if
     * nextPage is null, mPage becomes null and scrolling loads nothing more.
     */
    private void notificationLoaded(final Notifications notifications) {
        final boolean update = !Utils.isNull(mPage);
        post(new Runnable() {
            @Override
            public void run() {
                updateResult(notifications == null ? null : notifications.notifications, update);
            }
        });
        mPage = notifications == null ? null : notifications.nextPage;
    }

    /**
     * In append mode it only adds items and hides the loading row. In replace mode it rebuilds the
     * list from scratch, resets the scroll listener's paging state, returns to the top, marks the
     * adapter empty when nothing came back, hides every loading indicator and shows the clear
     * button.
     */
    private void updateResult(List<Notification> notifications, boolean updating) {
        if (updating) {
            mAdapter.setLoading(false);
            if (notifications != null) {
                mNotifications.addAll(notifications);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            // The old items are cleared and notified before the scroll state is reset, so the
            // listener does not see stale items while starting over.
            mNotifications.clear();
            mAdapter.notifyDataSetChanged();
            updateListener.resetState();
            if (notifications != null) {
                mNotifications.addAll(notifications);
                mAdapter.notifyDataSetChanged();
                listNotification.scrollToPosition(0);
            }
            if (mNotifications.isEmpty()) {
                mAdapter.setEmpty(true);
            }
            mAdapter.setLoading(false);
            refreshList.setRefreshing(false);
            Utils.show(loadingNotification, false);
            refresh = false;
            Utils.show(clearNotification, true);
        }
    }

    /**
     * A failed first page shows the error view with its reload button. A failed later page only
     * hides the loading row and leaves mPage unchanged, so the next loadMore asks for the same
     * page again.
     */
    private void notificationLoadingFailed() {
        post(new Runnable() {
            @Override
            public void run() {
                if (Utils.isNull(mPage)) {
                    loadingNotificationError.setVisibility(View.VISIBLE);
                    refreshList.setRefreshing(false);
                    Utils.show(loadingNotification, false);
                    refresh = false;
                } else {
                    mAdapter.setLoading(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Reload calls showNotification with whatever mPage holds; after a first-page failure that
        // is null, so it retries the first page.
        switch (v.getId()) {
            case R.id.reloadNotification:
                showNotification();
                break;
            case R.id.clearNotification:
                clearNotification();
                break;
        }
    }

    /**
     * On success, every local item is set to read, the cached account count goes to zero, and the
     * host is told through updateNotification. A failure only shows a network error, and the items
     * stay unread.
     */
    private void clearNotification() {
        if (clearNotificationThread == null) {
            clearNotificationThread = new Thread() {
                @Override
                public void run() {
                    try {
                        KaraokeOnlineAPI.getInstance().readAllNotification(setting.getAccountId());
                        // Local items are marked read only after the server call returns without
                        // throwing, on the UI thread that changes the list.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (Notification notification : mNotifications) {
                                    notification.read = true;
                                }
                                mAdapter.notifyDataSetChanged();
                                setting.getAccount().notification = 0;
                                if (listener != null) {
                                    listener.updateNotification();
                                }
                                Snackbar.make(mRoot, R.string.mark_as_read_notifications, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(mRoot, R.string.network_connection_error, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Runs after success and failure alike, so the clear button works again either
                    // way.
                    clearNotificationThread = null;
                }
            };
            clearNotificationThread.start();
        }
    }

    /**
     * Actions below 20 open the record player at the referenced song and comment; songId is held
     * as a string and parsed to a long for the extra. Action 80 opens the sender's author page,
     * and any other action shows the cannot_handle message.
     */
    @Override
    public void onViewClicked(int position) {
        Notification notification = mNotifications.get(position);
        Intent intent = null;
        if (notification.action < 20) {
            intent = new Intent(getContext(), RecordPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("songId", Long.parseLong(notification.songId));
            intent.putExtra("id", notification.account);
            intent.putExtra("commentId", notification.commentId);
            intent.putExtra("parentId", notification.parentId);
        } else if (notification.action == 80) {
            intent = new Intent(getContext(), AuthorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("id", notification.fromAccount);
        }
        if (intent == null) {
            Snackbar.make(mRoot, R.string.cannot_handle, Snackbar.LENGTH_LONG).show();
        } else {
            // Only the first open of an unread item lowers the host's count and passes
            // notificationId with the intent; items that are already read open without it.
            if (!notification.read) {
                notification.read = true;
                if (listener != null) {
                    listener.onDecreaseNotification();
                }
                mAdapter.notifyItemChanged(position);
                intent.putExtra("notificationId", String.valueOf(notification.notificationId));
            }
            startActivity(intent);
        }
    }

    /**
     * Loads whenever the list is empty, on first display and also after an empty result, so an
     * empty list is fetched again on each resume. Resetting mPage forces replace mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mNotifications.isEmpty()) {
            mPage = null;
            showNotification();
        }
    }

    /**
     * Cancelling stops a late result from posting into a fragment that is going away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingNotificationThread != null) {
            loadingNotificationThread.cancel(true);
        }
    }

    /**
     * The running load is cancelled and its reference dropped, so the guard in showNotification
     * lets the new first-page load start at once. The refresh flag makes it show the swipe
     * spinner.
     */
    @Override
    public void onRefresh() {
        refresh = true;
        mPage = null;
        if (loadingNotificationThread != null) {
            loadingNotificationThread.cancel(true);
            loadingNotificationThread = null;
        }
        showNotification();
    }

    /**
     * Before onCreateView has run, mRoot is null and the runnable is silently dropped, so worker
     * results are lost.
     */
    private void post(Runnable runnable) {
        if (mRoot != null) {
            mRoot.post(runnable);
        }
    }

    /**
     * Adds onDecreaseNotification, called once per unread item the user opens; the
     * updateNotification call used after mark-all-read comes from the parent interface.
     */
    public interface UpdateListener extends ProfileFragment.AccountUpdateListener {
        void onDecreaseNotification();
    }
}
