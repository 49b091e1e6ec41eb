/*
 * Shows Comment objects in a RecyclerView. In a top-level list the item at position 0 is drawn as
 * a record toolbar, and the remaining items are drawn as comment rows. One extra row can follow
 * the last comment: a loading spinner while mLoading is set, or else an empty-state message while
 * mEmpty is set. The child flag is fixed at construction. It takes the toolbar role away from
 * position 0 and switches the empty-state strings. Callers update the shared list and then call
 * setLoading or setEmpty, which announce the trailing row before storing the flag.
 */
package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Comment;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.view.CommentViewHolder;
import huu.phong.karaokeonline.view.EmptyViewHolder;
import huu.phong.karaokeonline.view.LoadingMoreViewHolder;
import huu.phong.karaokeonline.view.RecordToolbarViewHolder;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_COMMENT = 1;
    private static final int TYPE_LOADING = 2;
    private static final int TYPE_RECORD_TOOLBAR = 3;
    private static final int TYPE_EMPTY = 4;

    private List<Comment> mComments;
    private Setting setting;
    private KaraokeOnline karaoke;
    private LinearLayoutManager manager;
    private OnClickListener mListener;
    /**
     * mChild marks a list of replies. It stays false unless the four-argument constructor sets it.
     */
    private boolean mLoading, mEmpty, mChild;

    public CommentAdapter(List<Comment> data, LinearLayoutManager manager,
                          OnClickListener listener) {
        mComments = data;
        setting = Setting.getInstance();
        karaoke = KaraokeOnline.getInstance();
        this.manager = manager;
        mListener = listener;
    }

    public CommentAdapter(List<Comment> data, LinearLayoutManager manager,
                          OnClickListener listener, boolean childComment) {
        this(data, manager, listener);
        mChild = childComment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_COMMENT) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_item, parent, false);
            // Comment holders get this adapter as well as the click listener. The layout manager
            // is passed to them later, at bind time.
            vh = new CommentViewHolder(v, this, mListener);
        } else if (viewType == TYPE_RECORD_TOOLBAR){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.record_toolbar, parent, false);
            vh = new RecordToolbarViewHolder(v);
        } else if (viewType == TYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_item, parent, false);
            // Reply lists and top-level lists get different empty-state text and hints, chosen by
            // mChild.
            vh = new EmptyViewHolder(v, mChild ? R.string.empty_child_comment : R.string.empty_comment,
                    mChild ? R.string.empty_child_comment_hint : R.string.empty_comment_hint);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_view_item, parent, false);
            vh = new LoadingMoreViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_RECORD_TOOLBAR) {
            RecordToolbarViewHolder recordViewHolder = (RecordToolbarViewHolder) holder;
            // The toolbar row is still backed by a real Comment from the list. It is bound with
            // the Setting and KaraokeOnline singletons.
            recordViewHolder.setComment(getItem(position), setting, karaoke);
        } else if (getItemViewType(position) == TYPE_COMMENT) {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            commentViewHolder.setComment(getItem(position), karaoke, manager);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row appears only when loading or empty is set and the list is non-empty.
        // Example: 1 comment with mEmpty set gives 2 rows, with the empty message at index 1. An
        // empty list gives 0 rows whatever the flags are.
        return !(mLoading || mEmpty) || mComments.size() <= 0 ? mComments.size() : mComments.size()+1;
    }

    private Comment getItem(int position) {
        return mComments.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The toolbar test runs first, so position 0 of a top-level list is never a comment row.
        // At index mComments.size() loading wins over empty when both flags are set.
        return position == 0 && !mChild ? TYPE_RECORD_TOOLBAR :
                        position == mComments.size() ? mLoading ? TYPE_LOADING : TYPE_EMPTY : TYPE_COMMENT;
    }

    public void setLoading(boolean loading) {
        // Adds the loading row only when the list is non-empty, matching getItemCount.
        if (loading && mComments.size() > 0) {
            notifyItemInserted(mComments.size());
        } else if (!loading && mLoading) {
            notifyItemRemoved(mComments.size());
        }
        mLoading = loading;
    }

    /**
     * The empty row is announced only when the list holds exactly one comment, the item behind the
     * toolbar in a top-level list. getItemCount then exposes index 1 as the empty row. Clearing
     * the flag removes that index only if it was set.
     */
    public void setEmpty(boolean empty) {
        if (empty && mComments.size() == 1) {
            notifyItemInserted(mComments.size());
        } else if (!empty && mEmpty) {
            notifyItemRemoved(mComments.size());
        }
        mEmpty = empty;
    }
}
