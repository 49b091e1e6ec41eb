/*
 * Lists group messages in a RecyclerView. Groups whose author equals the signed-in account id use
 * a right-side layout, and all others use a left-side layout. One trailing row past the last group
 * shows either a loading spinner or an empty-state message. That row is driven by setLoading and
 * setEmpty and read by the count and type methods. Stable ids come from each group's message id,
 * so the RecyclerView can follow rows across changes, and the trailing row gets fixed negative
 * ids.
 */
package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.GroupMessage;
import huu.phong.karaokeonline.model.GroupMessageList;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.view.EmptyViewHolder;
import huu.phong.karaokeonline.view.GroupMessageViewHolder;
import huu.phong.karaokeonline.view.LoadingMoreViewHolder;

public class GroupMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_GROUP_MESSAGE_LEFT = 0;
    public static final int TYPE_GROUP_MESSAGE_RIGHT = 1;
    private static final int TYPE_LOADING = 2;
    private static final int TYPE_EMPTY = 3;

    private GroupMessageList mGroups;
    /**
     * Taps are reported through MessageAdapter's nested interface. The listener is handed to every
     * group holder together with this adapter.
     */
    private MessageAdapter.OnClickListener mListener;
    private Setting setting;
    private boolean mLoading, mEmpty;

    public GroupMessageAdapter(GroupMessageList data, MessageAdapter.OnClickListener listener) {
        mGroups = data;
        mListener = listener;
        setting = Setting.getInstance();
        // Set in the constructor because RecyclerView rejects this change once observers are
        // registered. Ids then come from getItemId.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_GROUP_MESSAGE_RIGHT) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_message_item_right, parent, false);
            vh = new GroupMessageViewHolder(v, mListener, this);
        } else if (viewType == TYPE_GROUP_MESSAGE_LEFT) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_message_item_left, parent, false);
            vh = new GroupMessageViewHolder(v, mListener, this);
        } else if (viewType == TYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_item, parent, false);
            v.setRotation(180);
            // The empty view is turned 180 degrees before it is wrapped in the holder.
            vh = new EmptyViewHolder(v, R.string.empty_message, R.string.empty_message_hint);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_view_item, parent, false);
            vh = new LoadingMoreViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_GROUP_MESSAGE_LEFT || type == TYPE_GROUP_MESSAGE_RIGHT) {
            GroupMessageViewHolder messageViewHolder = (GroupMessageViewHolder) holder;
            messageViewHolder.setGroupMessage(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 0 groups with mEmpty set gives 1 row. 15 groups with mLoading set gives 16
        // rows, with the spinner at index 15.
        return (mLoading && !mGroups.isEmpty()) || (mEmpty && mGroups.isEmpty()) ? mGroups.size()+1 : mGroups.size();
    }

    private GroupMessage getItem(int position) {
        return mGroups.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mGroups.size()) {
            return mLoading ? TYPE_LOADING : TYPE_EMPTY;
        } else {
            GroupMessage groupMessage = mGroups.get(position);
            // getAccountId() is the receiver of equals, so a null author falls to the left layout
            // rather than failing here.
            return setting.getAccountId().equals(groupMessage.getAuthor()) ? TYPE_GROUP_MESSAGE_RIGHT : TYPE_GROUP_MESSAGE_LEFT;
        }
    }

    public void setLoading(boolean loading) {
        // The spinner is announced only for a non-empty list, which matches the loading branch of
        // getItemCount.
        if (loading && mGroups.size() > 0) {
            notifyItemInserted(mGroups.size());
        } else if (!loading && mLoading) {
            notifyItemRemoved(mGroups.size());
        }
        mLoading = loading;
    }

    public void setEmpty(boolean empty) {
        if (empty && mGroups.isEmpty()) {
            notifyItemInserted(mGroups.size());
        } else if (!empty && mEmpty) {
            notifyItemRemoved(mGroups.size());
        }
        mEmpty = empty;
    }

    @Override
    public long getItemId(int position) {
        GroupMessage groupMessage = position < mGroups.size() ? mGroups.get(position) : null;
        // Example: an empty list with mEmpty set returns -1 for position 0. Fifteen groups with
        // mLoading set return -2 for position 15. Every real group returns the messageId of its
        // message.
        return groupMessage != null ? groupMessage.mMessage.messageId : position == 0 ? -1L : -2L;
    }
}
