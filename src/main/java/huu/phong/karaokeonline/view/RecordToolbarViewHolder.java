/*
 * Binds a toolbar row for one comment. While the comment or its account is missing it shows a
 * loading view; otherwise it fills the like and dislike buttons and picks between a delete button
 * and a copy-link button. setComment is the entry point and passes the comment, as a Like, to
 * updateLike. Each visibility is changed only when the current state differs from the wanted one.
 */
package huu.phong.karaokeonline.view;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Comment;
import huu.phong.karaokeonline.model.Like;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.tools.Utils;

public class RecordToolbarViewHolder extends RecyclerView.ViewHolder {
  private View container;
  private View toolbarLoading;
  private Button delete;
  private Button numberOfLike;
  private Button numberOfDislike;
  private Button copyLink;

  public RecordToolbarViewHolder(View itemView) {
    super(itemView);
    // Elevation is set only from Lollipop on, where View.setElevation exists, so older devices
    // draw the container flat.
    container = itemView.findViewById(R.id.container);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      container.setElevation(Utils.convertDpToPixel(10.0F));
    }
    toolbarLoading = itemView.findViewById(R.id.toolbarLoading);
    delete = itemView.findViewById(R.id.deleteAudio);
    numberOfLike = itemView.findViewById(R.id.numberOfLike);
    numberOfDislike = itemView.findViewById(R.id.numberOfDislike);
    copyLink = itemView.findViewById(R.id.copyLink);
  }

  /**
   * A null comment or null account only reveals the loading view, so counts, icons and buttons
   * keep whatever the previous binding left until a complete comment arrives.
   */
  public void setComment(Comment comment, Setting setting, KaraokeOnline app) {
    if (comment == null || comment.account == null) {
      if (toolbarLoading.getVisibility() == View.GONE) {
        toolbarLoading.setVisibility(View.VISIBLE);
      }
    } else {
      if (toolbarLoading.getVisibility() == View.VISIBLE) {
        toolbarLoading.setVisibility(View.GONE);
      }
      updateLike(comment, app);
      // Only the logged-in author of the comment gets the delete button. Other users, and users
      // who are not logged in, get copy link, so exactly one of the two is visible after a full
      // bind.
      if (setting.isLogged()) {
        if (comment.account.equals(setting.getAccountId())) {
          if (delete.getVisibility() == View.GONE) {
            delete.setVisibility(View.VISIBLE);
          }
          if (copyLink.getVisibility() == View.VISIBLE) {
            copyLink.setVisibility(View.GONE);
          }
        } else {
          if (copyLink.getVisibility() == View.GONE) {
            copyLink.setVisibility(View.VISIBLE);
          }
          if (delete.getVisibility() == View.VISIBLE) {
            delete.setVisibility(View.GONE);
          }
        }
      } else {
        if (copyLink.getVisibility() == View.GONE) {
          copyLink.setVisibility(View.VISIBLE);
        }
        if (delete.getVisibility() == View.VISIBLE) {
          delete.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * While the like flag is set the down icon is used, otherwise the up icon. The dislike button
   * follows its own flag the same way, so both buttons can show as set at once.
   */
  private void updateLike(Like like, KaraokeOnline app) {
    numberOfLike.setText(Utils.formatNumber(like.numberOfLike, itemView.getContext()));
    if (like.like) {
      numberOfLike.setCompoundDrawablesWithIntrinsicBounds(null,
          app.getDrawable(R.drawable.like_icon_down), null, null);
    } else {
      numberOfLike.setCompoundDrawablesWithIntrinsicBounds(null,
          app.getDrawable(R.drawable.like_icon_up), null, null);
    }
    numberOfDislike.setText(Utils.formatNumber(like.numberOfDislike, itemView.getContext()));
    if (like.dislike) {
      numberOfDislike.setCompoundDrawablesWithIntrinsicBounds(null,
          app.getDrawable(R.drawable.dislike_icon_down), null, null);
    } else {
      numberOfDislike.setCompoundDrawablesWithIntrinsicBounds(null,
          app.getDrawable(R.drawable.dislike_icon_up), null, null);
    }
  }
}
