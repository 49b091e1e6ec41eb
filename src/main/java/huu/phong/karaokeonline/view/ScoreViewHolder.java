/*
 * Binds a ranked score row (position number, circular avatar, name and score) and reports clicks
 * by adapter position. The holder is its own Glide listener. When an avatar fails it schedules one
 * delayed retry, and the avatarRetry field ties that retry to the current binding so a rebind
 * makes the old retry do nothing.
 */
package huu.phong.karaokeonline.view;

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
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Score;
import huu.phong.karaokeonline.tools.Utils;

public class ScoreViewHolder extends RecyclerView.ViewHolder implements RequestListener<Drawable> {
  private TextView number;
  private ImageView avatar;
  private TextView score;
  private TextView accountName;
  /**
   * Holds the latest pending retry; a scheduled Runnable loads only while it is still the value
   * stored here.
   */
  private Runnable avatarRetry;

  public ScoreViewHolder(View itemView, OnClickListener listener) {
    super(itemView);
    number = itemView.findViewById(R.id.numberText);
    avatar = itemView.findViewById(R.id.avatar);
    score = itemView.findViewById(R.id.score);
    accountName = itemView.findViewById(R.id.accountName);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onViewClicked(getAdapterPosition());
        }
      }
    });
  }

  public void setScore(final Score score) {
    // The rank is the adapter position plus one, so position 0 shows 1.
    number.setText(String.valueOf(getAdapterPosition() + 1));
    // A retry still waiting belongs to the row this holder showed before, so it is dropped.
    avatarRetry = null;
    try {
      // The avatar is decoded at 50 dp square and cropped to a circle. An exception while starting
      // the load is ignored, and the row then keeps whatever avatar it had.
      Glide.with(itemView)
          .load(score.avatar)
          .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(50.0F)).circleCrop())
          .listener(this)
          .into(avatar);
    } catch (Exception ignored) {
    }
    accountName.setText(score.name);
    this.score.setText(score.score);
  }

  @Override
  public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
    // Retry loading the avatar after a delay, unless the holder is bound again before
    itemView.postDelayed(avatarRetry = new Runnable() {
      @Override
      public void run() {
        if (avatarRetry != this)
          return;
        try {
          Glide.with(itemView)
              .load(model)
              .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(50.0F)).circleCrop())
              .into(avatar);
        } catch (Exception ignored) {
        }
      }
    }, 5000);
    // Returning true tells Glide the failure is handled, so the target's own failure handling,
    // such as an error drawable, is skipped.
    return true;
  }

  @Override
  public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
    // Returning false lets Glide put the loaded drawable into the ImageView as usual.
    return false;
  }
}
