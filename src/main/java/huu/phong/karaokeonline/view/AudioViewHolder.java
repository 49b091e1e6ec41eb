/*
 * RecyclerView row that binds a Record's avatar, title, author, date, duration and counters, and
 * reports clicks by adapter position. The avatar is loaded by Glide at 72 dp and circle-cropped,
 * with this holder as the request listener. A failed load schedules a retry five seconds later,
 * and avatarRetry holds only the newest pending retry. setRecord clears it, so a retry for an
 * earlier record does nothing when it fires.
 */
package huu.phong.karaokeonline.view;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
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
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.tools.Utils;

public class AudioViewHolder extends RecyclerView.ViewHolder implements RequestListener<Drawable> {
    private ImageView icon;
    private View loadingAvatar;
    private TextView title;
    private TextView author;
    private TextView date;
    private TextView duration;
    private TextView listen;
    private TextView numberOfLike;
    private Runnable avatarRetry;

    public AudioViewHolder(View itemView, OnClickListener listener) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        loadingAvatar = itemView.findViewById(R.id.loadingAvatar);
        title = itemView.findViewById(R.id.title);
        author = itemView.findViewById(R.id.author);
        date = itemView.findViewById(R.id.date);
        duration = itemView.findViewById(R.id.duration);
        listen = itemView.findViewById(R.id.listen);
        numberOfLike = itemView.findViewById(R.id.numberOfLike);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener and the position are both read at click time, so a null listener
                // ignores clicks and the position reflects moves since binding.
                if (listener != null) listener.onViewClicked(getAdapterPosition());
            }
        });
    }

    public void setRecord(Record record, KaraokeOnline app) {
        // A retry still waiting belongs to the record this row showed before, so it is dropped.
        avatarRetry = null;
        try{
            // Records without an avatar show the bundled default cover, and the casts give both
            // branches the type Object.
            Glide.with(itemView)
                .load(record.avatar == null ? (Object) Integer.valueOf(R.drawable.default_cover) : (Object) record.avatar)
                .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(72f)).circleCrop())
                .listener(this)
                    .into(icon);
        }
        catch (Exception ignored){
        }

        title.setText(record.title);
        author.setText(record.name);
        date.setCompoundDrawablesWithIntrinsicBounds(app.getDrawable(R.drawable.item_date_icon), null, null, null);
        date.setText(Utils.getTime(record.time));
        duration.setCompoundDrawablesWithIntrinsicBounds(app.getDrawable(R.drawable.item_time_icon), null, null, null);
        duration.setText(Utils.toDuration(record.duration));
        // Holders are reused, so each branch sets the visibility, text and icons it relies on; a
        // row that last showed a local record must make listen visible again.
        if(record.local)
        {
            // For local records the like counter shows the record's link with a folder icon
            // instead of a count.
            numberOfLike.setText(record.link);
            numberOfLike.setCompoundDrawablesWithIntrinsicBounds(app.getDrawable(R.drawable.item_folder_icon), null, null, null);
            if(listen.getVisibility()== View.VISIBLE)
                listen.setVisibility(View.GONE);
        }
        else {
            if(listen.getVisibility()== View.GONE)
                listen.setVisibility(View.VISIBLE);
            listen.setText(Utils.formatPrice(record.count));
            listen.setCompoundDrawablesWithIntrinsicBounds(app.getDrawable(R.drawable.item_head_phone_icon), null, null, null);
            numberOfLike.setText( Utils.formatPrice(record.numberOfLike));
            numberOfLike.setCompoundDrawablesWithIntrinsicBounds(app.getDrawable(R.drawable.item_like_icon), null, null, null);
        }
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // retry loading the avatar after a delay, unless the row is bound again before
        itemView.postDelayed(avatarRetry = new Runnable() {
            @Override
            public void run() {
                // Only the newest scheduled retry runs, because a later failure replaces
                // avatarRetry and a rebind clears it.
                if (avatarRetry != this)
                    return;
                try {
                    // The retry reuses the same model and listener, so a failing avatar keeps
                    // retrying every 5 seconds while it stays the newest retry.
                    Glide.with(itemView)
                        .load(model)
                        .apply(
                            RequestOptions.overrideOf(Utils.convertDpToPixel(72f)).circleCrop())
                        .listener(AudioViewHolder.this)
                        .into(icon);
                }catch (Exception ignored){

                }
            }
        },5000);

        // Returning true tells Glide the failure is handled, so it is not passed on to the target.
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        loadingAvatar.setVisibility(View.GONE);
        // Returning false lets Glide put the drawable into the image view as usual.
        return false;
    }
}
