/*
 * Adapts a caller-owned list of Friend objects to a RecyclerView, with one optional row after the
 * last friend. That row is a loading spinner when loading is set on a non-empty list. It is an
 * empty-state message when empty is set on an empty list. setLoading and setEmpty report the
 * insert or removal of that row at index mFriends.size(), then store the flag read by getItemCount
 * and getItemViewType.
 */
package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Friend;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.view.EmptyViewHolder;
import huu.phong.karaokeonline.view.FriendViewHolder;
import huu.phong.karaokeonline.view.LoadingMoreViewHolder;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_FRIEND = 1;
    private static final int TYPE_LOADING = 2;
    private static final int TYPE_EMPTY = 3;

    private List<Friend> mFriends;
    private KaraokeOnline karaoke;
    private Setting setting;
    private OnClickListener mListener;
    /**
     * Trailing-row flags. Each one counts only under its own list-size condition in getItemCount.
     */
    private boolean mLoading, mEmpty;

    public FriendAdapter(List<Friend> data, OnClickListener listener) {
        mFriends = data;
        karaoke = KaraokeOnline.getInstance();
        mListener = listener;
        setting = Setting.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_FRIEND) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friend_item, parent, false);
            vh = new FriendViewHolder(v, mListener);
        } else if (viewType == TYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_item, parent, false);
            vh = new EmptyViewHolder(v, R.string.empty_friend,
                    R.string.empty_friend_hint);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_view_item, parent, false);
            vh = new LoadingMoreViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FRIEND) {
            FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
            // Friend rows are bound with the Setting singleton.
            friendViewHolder.setFriend(getItem(position), setting);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 0 friends with mEmpty set gives 1 row, the message at index 0. 20 friends with
        // mLoading set gives 21 rows, with the spinner at index 20.
        return (mLoading && !mFriends.isEmpty()) || (mEmpty && mFriends.isEmpty()) ? mFriends.size()+1 : mFriends.size();
    }

    private Friend getItem(int position) {
        return mFriends.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // When both flags are set, the trailing row is drawn as the spinner.
        return position == mFriends.size() ? mLoading ? TYPE_LOADING : TYPE_EMPTY : TYPE_FRIEND;
    }

    public void setLoading(boolean loading) {
        if (loading && !mFriends.isEmpty()) {
            notifyItemInserted(mFriends.size());
        } else if (!loading && mLoading) {
            notifyItemRemoved(mFriends.size());
        }
        mLoading = loading;
    }

    /**
     * Inserts the message row only for an empty list, which matches the empty branch of
     * getItemCount.
     */
    public void setEmpty(boolean empty) {
        if (empty && mFriends.isEmpty()) {
            notifyItemInserted(mFriends.size());
        } else if (!empty && mEmpty) {
            notifyItemRemoved(mFriends.size());
        }
        mEmpty = empty;
    }
}
