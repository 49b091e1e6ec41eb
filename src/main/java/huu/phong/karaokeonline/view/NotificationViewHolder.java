/*
 * Binds one notification to a row: a round 72 dp avatar loaded through Glide, the message with the
 * account name in bold, its time, an icon chosen by action type, and a background that marks
 * unread rows. If the avatar fails to load, one more attempt is made 5000 ms later through a
 * Runnable kept in avatarRetry. Binding the row again or another failure replaces that field, and
 * the older Runnable then returns without loading. Taps report the row position to the listener
 * given at construction.
 */
package huu.phong.karaokeonline.view;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.ActionType;
import huu.phong.karaokeonline.model.Notification;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.tools.Utils;

public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener<Drawable> {

    private LinearLayout container;
    private ImageView avatar, notificationType;
    private TextView message, notificationTime;
    private OnClickListener mListener;
    /**
     * The pending avatar retry, if any; a posted Runnable acts only while it is still the one
     * stored here.
     */
    private Runnable avatarRetry;

    public NotificationViewHolder(final View itemView, OnClickListener listener) {
        super(itemView);

        mListener = listener;

        container = itemView.findViewById(R.id.container);
        avatar = itemView.findViewById(R.id.avatar);
        notificationType = itemView.findViewById(R.id.notificationType);
        message = itemView.findViewById(R.id.notificationMessage);
        notificationTime = itemView.findViewById(R.id.notificationTime);

        itemView.setOnClickListener(this);
    }

    public void setNotification(final Notification model, KaraokeOnline onlineInstance) {
        // A retry still waiting belongs to the notification shown before, so it is dropped.
        avatarRetry = null;
        try {
            // overrideOf with one value asks for a square of that size, here 72 dp converted to
            // pixels, and the circle crop makes it round.
            Glide
                    .with(itemView)
                    .load(model.avatar)
                    .apply(RequestOptions
                            .overrideOf(Utils.convertDpToPixel(72f)))
                    .apply(RequestOptions.circleCropTransform())
                    .listener(this)
                    .into(avatar);
        } catch (Exception e) {
        }

        // Utils.boldAccountName sets the message text, in bold for the account name.
        Utils.boldAccountName(message, model.message);
        notificationTime.setText(Utils.getTime(model.addedTime));

        switch (model.action) {
            case ActionType.LIKE_RECORD:
            case ActionType.LIKE_COMMENT_RECORD:
                notificationType.setImageResource(R.drawable.notification_like_icon);
                Utils.show(notificationType, true);
                break;
            case ActionType.COMMENT_RECORD:
            case ActionType.REPLY_COMMENT:
                notificationType.setImageResource(R.drawable.notification_comment_icon);
                Utils.show(notificationType, true);
                break;
            case ActionType.NEW_RECORD:
                notificationType.setImageResource(R.drawable.notification_new_record_icon);
                Utils.show(notificationType, true);
                break;
            case ActionType.FOLLOW:
                notificationType.setImageResource(R.drawable.notification_follow_icon);
                Utils.show(notificationType, true);
                break;
            // Action types without an icon hide the icon view, so one left from a previous binding
            // is not shown.
            default:
                Utils.show(notificationType, false);
                break;
        }

        // Unread rows get the selected color; read rows get the selectable item background from
        // onlineInstance.
        if (model.read)
            container.setBackgroundResource(onlineInstance.getSelectableItemBackground());
        else
            container.setBackgroundResource(R.color.selected);
    }

    @Override
    public boolean onLoadFailed(GlideException e, final Object model, Target<Drawable> target, boolean isFirstResource) {
        // retry loading the avatar after 5 seconds, unless the row is bound again before
        itemView.postDelayed(avatarRetry = new Runnable() {
            @Override
            public void run() {
                // A rebind clears this field and a later failure replaces it, so a Runnable that
                // no longer matches returns without loading.
                if (avatarRetry != this)
                    return;
                try {
                    // This second load has no listener, so a failure here is not retried again.
                    Glide
                            .with(itemView)
                            .load(model)
                            .apply(RequestOptions
                                    .overrideOf(Utils.convertDpToPixel(72f))
                                    .circleCrop())
                            .into(avatar);
                } catch (Exception ignored) {
                }
            }
        }, 5000);
        // Returning true tells Glide the failure is handled, so it does not apply its own failure
        // handling to the target.
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide put the avatar into the view itself.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (null != mListener) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed;
            // the listener receives it as it is.
            mListener.onViewClicked(getAdapterPosition());
        }
    }
}
