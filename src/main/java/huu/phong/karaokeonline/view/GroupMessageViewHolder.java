/*
 * Binds one group of chat messages to a row of an outer RecyclerView: an inner, rotated list of
 * the group's messages, a round avatar and a time label. The first bind builds the inner list and
 * copies the group; each later bind compares the new group with that copy and inserts one item,
 * reloads all or does nothing. A failed avatar load is retried once after a delay unless the row
 * is rebound first. When the inner list changes size, the outer adapter is told to redraw this
 * row.
 */
package huu.phong.karaokeonline.view;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.GroupMessageAdapter;
import huu.phong.karaokeonline.adapter.MessageAdapter;
import huu.phong.karaokeonline.model.GroupMessage;
import huu.phong.karaokeonline.tools.Utils;

public class GroupMessageViewHolder extends RecyclerView.ViewHolder implements RequestListener<Drawable>,
        MessageRecyclerView.OnSizeChanged {
    /**
     * Handed to every MessageAdapter this holder creates, so message clicks reach the outer
     * screen.
     */
    private MessageAdapter.OnClickListener mListener;
    private ImageView avatar;
    private TextView seen;
    private MessageRecyclerView listMessage;
    private MessageAdapter adapter;
    /**
     * The holder's own copy of the bound group; later binds compare against it, so the caller's
     * group object is never shared with the inner adapter.
     */
    private GroupMessage mGroup;
    private GroupMessageAdapter outerAdapter;
    /**
     * The pending avatar retry, or null; a retry runs only while it is still the value held here.
     */
    private Runnable avatarRetry;

    public GroupMessageViewHolder(View itemView, MessageAdapter.OnClickListener listener,
                                  GroupMessageAdapter adapter) {
        super(itemView);
        mListener = listener;
        avatar = itemView.findViewById(R.id.avatar);
        listMessage = itemView.findViewById(R.id.listMessage);
        seen = itemView.findViewById(R.id.seen);
        outerAdapter = adapter;
    }

    public void setGroupMessage(GroupMessage group) {
        // The inner adapter is built only once per holder, so a recycled row reuses its list and
        // layout manager.
        if (adapter == null) {
            this.mGroup = new GroupMessage();
            this.mGroup.addAll(group);
            adapter = new MessageAdapter(this.mGroup, mListener);
            LinearLayoutManager manager = new LinearLayoutManager(itemView.getContext());

            listMessage.setLayoutManager(manager);
            listMessage.setAdapter(adapter);
            listMessage.setOnSizeChanged(this);
            // Without an animator, inserts and full reloads update the rows at once.
            listMessage.setItemAnimator(null);
            adapter.notifyDataSetChanged();
            listMessage.setRotation(180);
        } else {
            // Nothing changes when both the message count and the first message's id match; for
            // example, stored 3 messages with id 7 and new 3 with id 7 skip all work.
            if (this.mGroup.size() != group.size() || this.mGroup.mMessage.messageId != group.mMessage.messageId) {
                // Same first id and exactly one more message means one was appended: with 3 stored
                // and 4 new, only the fourth is added and the adapter is told of an item at
                // position 0.
                if (this.mGroup.mMessage.messageId == group.mMessage.messageId && this.mGroup.size() + 1 == group.size()) {
                    this.mGroup.add(group.get(group.size() - 1));
                    adapter.notifyItemInserted(0);
                } else {
                    // Any other difference, such as a new first id or two added messages, replaces
                    // the whole copy.
                    this.mGroup.clear();
                    this.mGroup.addAll(group);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if (avatar != null) {
            // A retry still waiting belongs to the group this row showed before, so it is dropped.
            avatarRetry = null;
            try {
                // Loads the group's first-message avatar, scaled to 48 dp and cropped to a circle;
                // this holder is the listener so a failure schedules the retry.
                Glide.with(itemView).load(group.mMessage.avatar)
                        .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(48)).circleCrop())
                        .listener(this).into(avatar);
            } catch (Exception e) {
            }
        }

        // 300000 ms is five minutes: older groups show their formatted time, newer ones an empty
        // text resource.
        if (System.currentTimeMillis() - group.mMessage.addedTime > 300000) {
            seen.setText(Utils.getTime(group.mMessage.addedTime));
        } else {
            seen.setText(itemView.getContext().getString(R.string.empty_text));
        }
    }

    @Override
    public boolean onLoadFailed(GlideException e, final Object model, Target<Drawable> target, boolean isFirstResource) {
        // Retries once after 5 s, unless the row is bound again before. The retry has no listener,
        // so a second failure is not retried again.
        itemView.postDelayed(avatarRetry = new Runnable() {
            @Override
            public void run() {
                if (avatarRetry != this)
                    return;
                try {
                    Glide.with(itemView).load(model)
                            .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(48)).circleCrop())
                            .into(avatar);
                } catch (Exception e) {
                }
            }
        }, 5000);
        // Returning true tells Glide the failure is handled, so it does not pass the error on to
        // the target.
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide set the loaded drawable on the avatar as usual.
        return false;
    }

    @Override
    public void onSizeChanged() {
        // The inner list's height changed, so the outer adapter redraws this row at its current
        // position.
        outerAdapter.notifyItemChanged(getAdapterPosition());
    }
}
