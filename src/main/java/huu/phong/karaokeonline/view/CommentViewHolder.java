/*
 * Binds one comment to a list row: avatar, name, time with an edited mark, a text or image body,
 * like and dislike counts and icons, reply counts, and a scale-in highlight for a newly added
 * comment. setComment does all the binding. The holder is the avatar's Glide listener, so a failed
 * load schedules a delayed retry; the avatarRetry field holds that retry, and each bind clears it.
 * Text bodies go into an ExpandableTextView whose height callbacks come back here and post an
 * adapter rebind of the row. The expand button and blur overlay show only while the text is
 * clipped. A click on the row passes the adapter position to the OnClickListener.
 */
package huu.phong.karaokeonline.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.CommentAdapter;
import huu.phong.karaokeonline.model.Comment;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.tools.Utils;

public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener<Drawable>, ExpandableTextView.OnHeightChangeListener {

    /**
     * Callbacks for comment actions take the adapter position of the row. The record-level actions
     * take no position because they act on the record, not on one comment.
     */
    public interface Listener {
        void onAccountClick(int position);

        void onLikeClick(int position);

        void onDislikeClick(int position);

        void onViewReplyClick(int position);

        void onReplyClick(int position);

        void onDeleteClick(int position);

        void onEditClick(int position);

        void showPopup(View view, int position);

        void onCopyRecordLinkClick();

        void onShareRecordClick();

        void onLikeRecordClick();

        void onDeleteRecordClick();

        void onDislikeRecordClick();
    }

    private CommentAdapter mAdapter;
    private OnClickListener mListener;
    private LinearLayout container;
    private ImageView avatar;
    private ImageView blurBackground;
    private ExpandableTextView comment;
    private ImageView commentPhoto;
    private TextView accountName;
    private TextView commentTime;
    private ImageButton likeComment;
    private TextView likeCommentCount;
    private ImageButton dislikeComment;
    private TextView dislikeCommentCount;
    private TextView replyCommentCount;
    private View replyCommentGroup;
    private TextView viewReplyComment;
    private View commentText;
    private TextView expandComment;
    /**
     * Built lazily by createListener and kept, so one instance serves every image load made by
     * this holder.
     */
    private RequestListener<Drawable> listener;
    /**
     * The only retry allowed to run. onLoadFailed stores each new runnable here, and the runnable
     * checks identity against this field before loading.
     */
    private Runnable avatarRetry;

    public CommentViewHolder(View view, CommentAdapter adapter, final OnClickListener listener) {
        super(view);
        this.mAdapter = adapter;
        this.mListener = listener;
        container = view.findViewById(R.id.container);
        avatar = view.findViewById(R.id.avatar);
        commentText = view.findViewById(R.id.commentText);
        blurBackground = view.findViewById(R.id.blurBackground);
        comment = view.findViewById(R.id.comment);
        expandComment = view.findViewById(R.id.expandComment);
        // Taps on the expand button reach onClick, where the text is expanded.
        expandComment.setOnClickListener(this);
        // Measure and expand results from the text view come back through onHeightChange and
        // onExpandChange.
        comment.setListener(this);
        commentPhoto = view.findViewById(R.id.commentPhoto);
        accountName = view.findViewById(R.id.accountName);
        commentTime = view.findViewById(R.id.commentTime);
        likeComment = view.findViewById(R.id.likeComment);
        likeCommentCount = view.findViewById(R.id.likeCommentCount);
        dislikeComment = view.findViewById(R.id.dislikeComment);
        dislikeCommentCount = view.findViewById(R.id.dislikeCommentCount);
        replyCommentCount = view.findViewById(R.id.replyCommentCount);
        replyCommentGroup = view.findViewById(R.id.replyCommentGroup);
        viewReplyComment = view.findViewById(R.id.viewReplyComment);
        // A tap anywhere on the row reports the adapter position; with no listener the tap is
        // ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onViewClicked(getAdapterPosition());
                }
            }
        });
    }

    /**
     * The manager gives the visible range, which decides whether an expanded text that is now far
     * off screen is folded back.
     */
    public void setComment(final Comment mComment, KaraokeOnline app, LinearLayoutManager manager) {
        // A retry still waiting belongs to the comment this row showed before, so it is dropped.
        avatarRetry = null;
        // A null avatar loads the default cover resource instead. Both ternary branches are cast
        // to Object so that either type fits load. Any exception from Glide is swallowed so the
        // rest of the row still binds.
        try {
            Glide.with(itemView)
                    .load(mComment.avatar == null ? (Object) R.drawable.default_cover : (Object) mComment.avatar)
                    .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(32)).circleCrop())
                    .listener(this)
                    .into(avatar);
        } catch (Exception ignored) {

        }
        // The first row gets a fixed highlight colour and a matching blur image. Every other row
        // gets the theme's selectable background and the plain blur.
        if (getAdapterPosition() == 0) {
            container.setBackgroundColor(Utils.getColor(itemView.getContext(), R.color.lite_selected));
            blurBackground.setImageDrawable(app.getDrawable(R.drawable.blur_top_lite_selected));
        } else {
            container.setBackgroundResource(app.getSelectableItemBackground());
            blurBackground.setImageDrawable(app.getDrawable(R.drawable.blur_top));
        }
        accountName.setText(mComment.name);
        String time = Utils.getTime(mComment.addedTime);
        // A nonzero modifiedTime appends the edited label to the time; otherwise the empty string
        // resource is appended.
        time += (mComment.modifiedTime == 0 ? itemView.getContext().getString(R.string.empty_text) : itemView.getContext().getString(R.string.edited_text));
        commentTime.setText(time);
        // Types 0 and 2 are text bodies. Type 0 gets clickable links, and type 2 is parsed as
        // HTML, in compact mode on API 24 and up. Types 1 and 3 load mComment.comment as an image.
        switch (mComment.type) {
            case 0:
            case 2:
                Utils.show(commentPhoto, false);
                Utils.show(commentText, true);
                if (mComment.comment != null) {
                    if (mComment.type == 0) {
                        Utils.generateClickableLink(comment, mComment.comment);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            comment.setText(Html.fromHtml(mComment.comment, Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            comment.setText(Html.fromHtml(mComment.comment));
                        }
                    }
                }
                // Folds the text back only if it is currently expanded and the row lies more than
                // 3 positions outside the visible range. For example, with rows 10 to 15 visible,
                // row 6 collapses (6 < 7), row 7 does not, and row 19 collapses (19 > 18).
                if (comment.isShouldBeCollapse() && isShouldBeCollapse(manager)) {
                    comment.collapse();
                }
                // Both the button and the overlay appear only for text taller than 40dp that is
                // still clipped.
                Utils.show(expandComment, comment.isShouldBeExpand());
                Utils.show(blurBackground, comment.isShouldBeExpand());
                break;
            case 1:
            case 3:
                // The view is sized to the comment's dimensions before loading, so the placeholder
                // takes the final size and the Glide override asks for the same size.
                ViewGroup.LayoutParams params = commentPhoto.getLayoutParams();
                params.width = mComment.getViewWidth();
                params.height = mComment.getViewHeight();
                commentPhoto.setLayoutParams(params);
                createListener();
                try {
                    Glide.with(itemView)
                            .load(mComment.comment)
                            .apply(RequestOptions.overrideOf(mComment.getViewWidth(), mComment.getViewHeight()).placeholder(app.getDrawable(R.drawable.loading_image)))
                            .listener(listener)
                            .into(commentPhoto);
                } catch (Exception ignored) {

                }
                Utils.show(commentPhoto, true);
                Utils.show(commentText, false);
                break;
        }
        // Counts of zero or below show the empty string; positive counts go through formatPrice.
        if (mComment.numberOfLike > 0) {
            likeCommentCount.setText(Utils.formatPrice(mComment.numberOfLike));
        } else {
            likeCommentCount.setText(itemView.getContext().getString(R.string.empty_text));
        }
        if (mComment.numberOfDislike > 0) {
            dislikeCommentCount.setText(Utils.formatPrice(mComment.numberOfDislike));
        } else {
            dislikeCommentCount.setText(itemView.getContext().getString(R.string.empty_text));
        }
        // The "down" icon variants mark a like or dislike already given by this user; the "up"
        // variants are the neutral state.
        if (mComment.like) {
            likeComment.setImageDrawable(app.getDrawable(R.drawable.small_like_icon_down));
        } else {
            likeComment.setImageDrawable(app.getDrawable(R.drawable.small_like_icon_up));
        }
        if (mComment.dislike) {
            dislikeComment.setImageDrawable(app.getDrawable(R.drawable.small_dislike_icon_down));
        } else {
            dislikeComment.setImageDrawable(app.getDrawable(R.drawable.small_dislike_icon_up));
        }
        // With no replies, the view-reply link is hidden and the count is cleared. Otherwise the
        // count is always shown, but the link appears only on rows other than the first. The
        // visibility checks change state only when needed.
        if (mComment.numberOfReply == 0) {
            if (viewReplyComment.getVisibility() == View.VISIBLE) {
                viewReplyComment.setVisibility(View.GONE);
            }
            replyCommentCount.setText(itemView.getContext().getString(R.string.empty_text));
        } else {
            if (getAdapterPosition() != 0) {
                if (viewReplyComment.getVisibility() == View.GONE) {
                    viewReplyComment.setVisibility(View.VISIBLE);
                }
                viewReplyComment.setText(itemView.getContext().getString(R.string.view_reply, mComment.numberOfReply));
            } else {
                if (viewReplyComment.getVisibility() == View.VISIBLE) {
                    viewReplyComment.setVisibility(View.GONE);
                }
            }
            replyCommentCount.setText(Utils.formatPrice(mComment.numberOfReply));
        }
        // The reply group is visible only when parent is exactly "0"; any other value, empty or
        // null hides it. INVISIBLE keeps its space in the layout. Only VISIBLE and INVISIBLE are
        // switched, so a group set to GONE stays GONE.
        if (mComment.parent == null || mComment.parent.isEmpty() || !mComment.parent.equals("0")) {
            if (replyCommentGroup.getVisibility() == View.VISIBLE) {
                replyCommentGroup.setVisibility(View.INVISIBLE);
            }
        } else {
            if (replyCommentGroup.getVisibility() == View.INVISIBLE) {
                replyCommentGroup.setVisibility(View.VISIBLE);
            }
        }
        // A just-added comment flashes the accent colour and scales in horizontally from 0 to 1
        // over 600 ms. The end action posts a switch to a white background. The flag is cleared so
        // a later rebind does not replay the effect.
        if (mComment.just) {
            container.setBackgroundResource(R.color.colorAccent);
            itemView.setScaleX(0f);
            itemView.animate()
                    .scaleX(1f)
                    .setDuration(600)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    container.setBackgroundResource(R.color.white);
                                }
                            });
                        }
                    })
                    .start();
            mComment.just = false;
        }
    }

    /**
     * GIF results are limited to 3 loops. Both callbacks return false, so Glide still places the
     * drawable or handles the failure itself.
     */
    private void createListener() {
        if (listener == null) {
            listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (resource instanceof GifDrawable) {
                        ((GifDrawable) resource).setLoopCount(3);
                    }
                    return false;
                }
            };
        }
    }

    /**
     * Retries the same avatar once after 5000 ms. The retry has no listener, so a second failure
     * is not retried again. A new bind drops a retry still waiting. Returning true stops Glide from
     * updating the target.
     */
    @Override
    public boolean onLoadFailed(GlideException e, final Object model, Target<Drawable> target, boolean isFirstResource) {
        itemView.postDelayed(avatarRetry = new Runnable() {
            @Override
            public void run() {
                if (avatarRetry != this)
                    return;
                try {
                    Glide.with(itemView)
                            .load(model)
                            .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(32)).circleCrop())
                            .into(avatar);
                } catch (Exception ignored) {

                }
            }
        }, 5000);
        return true;
    }

    /**
     * Sets the avatar drawable directly and returns true, so Glide does not set it a second time.
     */
    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        avatar.setImageDrawable(resource);
        return true;
    }

    /**
     * Called while the text is clipped below its full height. The button is shown, and
     * notifyItemChanged is posted so the adapter is told after the current measure pass rather
     * than during it.
     */
    @Override
    public void onHeightChange() {
        Utils.show(expandComment, true);
        itemView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyItemChanged(getAdapterPosition());
            }
        });
    }

    /**
     * Only a finished collapse triggers a rebind, which refreshes the expand button and overlay. A
     * finished expand needs none, because onClick has already hidden them.
     */
    @Override
    public void onExpandChange(boolean isExpand) {
        if (!isExpand) {
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyItemChanged(getAdapterPosition());
                }
            });
        }
    }

    /**
     * A position of -1 from the manager, meaning nothing is visible, skips that side of the test.
     * The method then returns false unless the other side applies.
     */
    private boolean isShouldBeCollapse(LinearLayoutManager manager) {
        int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
        if (firstVisibleItemPosition >= 0) {
            if (getLayoutPosition() < (firstVisibleItemPosition - 3)) {
                return true;
            }
        }
        if (lastVisibleItemPosition >= 0) {
            if (getLayoutPosition() > (lastVisibleItemPosition + 3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the expand button is handled: the button and overlay are hidden first, then the text
     * animates open.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.expandComment:
                Utils.show(expandComment, false);
                Utils.show(blurBackground, false);
                comment.expand();
                break;
        }
    }

    /**
     * Clears the text view's remembered height and state, so a recycled row measures afresh for
     * its next comment.
     */
    public void reset() {
        comment.reset();
    }
}
