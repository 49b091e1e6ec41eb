/*
 * Binds a list of direct messages to a RecyclerView, one row per message, with no loading or empty
 * rows. A message goes to the right-side layout when its sender equals the signed-in account id,
 * and to the left-side layout otherwise. Holders receive this adapter at bind time. notifyClicked
 * maps a position back to its Message and forwards it to the optional listener. The nested
 * OnClickListener is also the callback type used by GroupMessageAdapter.
 */
package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Message;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.view.MessageViewHolder;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MESSAGE_LEFT = 0;
    private static final int TYPE_MESSAGE_RIGHT = 1;

    private List<Message> mMessages;
    private KaraokeOnline karaoke;
    private Setting setting;
    private OnClickListener mListener;

    public MessageAdapter(List<Message> data, OnClickListener listener) {
        mMessages = data;
        karaoke = KaraokeOnline.getInstance();
        mListener = listener;
        setting = Setting.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts share one holder class, and only the inflated layout differs.
        MessageViewHolder vh;
        if (viewType == TYPE_MESSAGE_RIGHT) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_item_right, parent, false);
            vh = new MessageViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_item_left, parent, false);
            vh = new MessageViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Every position is a message, so this check always holds here.
        if (type == TYPE_MESSAGE_LEFT || type == TYPE_MESSAGE_RIGHT) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            // The holder gets the adapter so it can route taps back through notifyClicked.
            messageViewHolder.setMessage(getItem(position), karaoke, this);
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    private Message getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        Message message = mMessages.get(position);
        // The account id is the receiver of equals, so a null fromAccount gives the left layout.
        return setting.getAccountId().equals(message.fromAccount) ? TYPE_MESSAGE_RIGHT : TYPE_MESSAGE_LEFT;
    }

    /**
     * Does nothing when no listener was given. selectedPosition must be a current index, or
     * List.get throws.
     */
    public void notifyClicked(int selectedPosition) {
        if (mListener != null) {
            mListener.onViewClicked(mMessages.get(selectedPosition));
        }
    }

    /**
     * Callback for a tapped message. GroupMessageAdapter takes this same type for its rows.
     */
    public interface OnClickListener {
        void onViewClicked(Message message);
    }
}
