/*
 * Adapts a caller-owned list of Notification objects to a RecyclerView, with one optional row
 * after the last item. That row is a loading spinner when loading is set on a non-empty list, or
 * an empty-state message when empty is set on an empty list. setLoading and setEmpty report the
 * insert or removal of that row at index mNotifications.size(). They then store the flag read by
 * getItemCount and getItemViewType.
 */
package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Notification;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.view.EmptyViewHolder;
import huu.phong.karaokeonline.view.LoadingMoreViewHolder;
import huu.phong.karaokeonline.view.NotificationViewHolder;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_NOTIFICATION = 1;
    private static final int TYPE_LOADING = 2;
    private static final int TYPE_EMPTY = 3;

    private List<Notification> mNotifications;
    private KaraokeOnline karaoke;
    private OnClickListener mListener;
    /**
     * Trailing-row flags, each counted only under its own list-size condition.
     */
    private boolean mLoading, mEmpty;

    public NotificationAdapter(List<Notification> data, OnClickListener listener) {
        mNotifications = data;
        karaoke = KaraokeOnline.getInstance();
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_NOTIFICATION) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_item, parent, false);
            // Notification holders get the click listener once, at creation.
            vh = new NotificationViewHolder(v, mListener);
        } else if (viewType == TYPE_EMPTY){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_item, parent, false);
            vh = new EmptyViewHolder(v, R.string.empty_notification, R.string.empty_notification_hint);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_view_item, parent, false);
            vh = new LoadingMoreViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_NOTIFICATION) {
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
            // Notifications are bound with the KaraokeOnline singleton.
            notificationViewHolder.setNotification(getItem(position), karaoke);
        }
    }

    @Override
    public int getItemCount() {
        // Example: no notifications with mEmpty set gives 1 row at index 0. 30 notifications with
        // mLoading set gives 31 rows, with the spinner at index 30.
        return (mLoading && !mNotifications.isEmpty()) || (mEmpty && mNotifications.isEmpty()) ? mNotifications.size()+1 : mNotifications.size();
    }

    private Notification getItem(int position) {
        return mNotifications.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // When both flags are set, the trailing row is drawn as the spinner.
        return position == mNotifications.size() ? mLoading ? TYPE_LOADING : TYPE_EMPTY : TYPE_NOTIFICATION;
    }

    /**
     * The spinner row is announced only for a non-empty list, matching getItemCount. Clearing the
     * flag removes it only if it was set.
     */
    public void setLoading(boolean loading) {
        if (loading && !mNotifications.isEmpty()) {
            notifyItemInserted(mNotifications.size());
        } else if (!loading && mLoading) {
            notifyItemRemoved(mNotifications.size());
        }
        mLoading = loading;
    }

    public void setEmpty(boolean empty) {
        // Inserts the message row only for an empty list, matching the empty branch of
        // getItemCount.
        if (empty && mNotifications.isEmpty()) {
            notifyItemInserted(mNotifications.size());
        } else if (!empty && mEmpty) {
            notifyItemRemoved(mNotifications.size());
        }
        mEmpty = empty;
    }
}
