/*
 * Binds one friend row in a conversation list: a circular avatar with a delayed retry on failure,
 * the friend's name, a preview of the last message, and an unread badge. The preview wording
 * depends on the message type and on whether the current account sent it. A tap on the row passes
 * the adapter position to the OnClickListener. The avatarRetry field keeps at most one pending
 * retry alive, and each bind clears it.
 */
package huu.phong.karaokeonline.view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import huu.phong.karaokeonline.model.Friend;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.Utils;

public class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener<Drawable> {

    private OnClickListener mListener;
    private ImageView avatar;
    private TextView accountName;
    private TextView message;
    private TextView numberOfMessage;
    /**
     * The only retry allowed to run. Each failure replaces it, and a bind sets it to null.
     */
    private Runnable avatarRetry;

    public FriendViewHolder(View view, OnClickListener listener) {
        super(view);
        this.mListener = listener;
        avatar = view.findViewById(R.id.avatar);
        accountName = view.findViewById(R.id.accountName);
        message = view.findViewById(R.id.lastMessage);
        numberOfMessage = view.findViewById(R.id.numberOfMessage);
        view.setOnClickListener(this);
    }

    public void setFriend(Friend friend, Setting setting) {
        // True when the current account sent the last message. getAccountId must not return null,
        // because equals is called on it.
        boolean sent = setting.getAccountId().equals(friend.fromAccount);
        // A retry still waiting belongs to the friend this row showed before, so it is dropped.
        avatarRetry = null;
        try {
            Glide.with(itemView)
                    .load(friend.avatar)
                    .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(72)).circleCrop())
                    .listener(this)
                    .into(avatar);
        } catch (Exception ignored) {

        }
        accountName.setText(friend.name);
        // Type 1 shows an image label and type 3 a sticker label, each worded for whether the
        // message was sent or received. Any other type shows the text itself, prefixed with the
        // "you" label when sent.
        if (friend.type == 1) {
            message.setText(sent ? itemView.getContext().getString(R.string.you_image_text) : itemView.getContext().getString(R.string.image_message_title, friend.name));
        } else if (friend.type == 3) {
            message.setText(sent ? itemView.getContext().getString(R.string.you_sticker_text) : itemView.getContext().getString(R.string.sticker_message_title, friend.name));
        } else {
            message.setText(sent ? itemView.getContext().getString(R.string.you_text) + friend.message : friend.message);
        }
        // The badge shows only for a received message added after the last seen time, with a
        // positive count. Counts above 9 show "9+": for example, 12 gives "9+" and 4 goes through
        // the string resource. Unread previews are bold.
        if (!sent && friend.seen < friend.addedTime && friend.numberOfMessage > 0) {
            numberOfMessage.setText(friend.numberOfMessage > 9 ? "9+" : itemView.getContext().getString(R.string.number_of_listen_text, friend.numberOfMessage));
            Utils.show(numberOfMessage, true);
            message.setTypeface(numberOfMessage.getTypeface(), Typeface.BOLD);
        } else {
            Utils.show(numberOfMessage, false);
            // Setting the normal style back matters for a recycled row that was bold before.
            message.setTypeface(numberOfMessage.getTypeface(), Typeface.NORMAL);
        }
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onViewClicked(getAdapterPosition());
        }
    }

    /**
     * Retries the same avatar once after 5000 ms without a listener, so there is at most one retry
     * per failure. A new bind drops a retry still waiting.
     */
    @Override
    public boolean onLoadFailed(GlideException e, final Object model, Target<Drawable> target, boolean isFirstResource) {
        itemView.postDelayed(avatarRetry = new Runnable() {
            @Override
            public void run() {
                // Compared by identity: a later failure or a new bind has replaced the field, so
                // an older runnable does nothing.
                if (avatarRetry != this)
                    return;
                try {
                    Glide.with(itemView)
                            .load(model)
                            .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(72)).circleCrop())
                            .into(avatar);
                } catch (Exception ignored) {

                }
            }
        }, 5000);
        // Returning true stops Glide from handling the failure on the target, so the current
        // drawable stays until the retry runs.
        return true;
    }

    /**
     * Returning false lets Glide place the loaded drawable into the avatar itself.
     */
    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }
}
