/*
 * Feeds a RecyclerView from a list of Score objects and, while more scores are loading, appends
 * one spinner row after them. That row sits at position mScores.size(). getItemCount counts it
 * only when mLoading is set and scores exist, and setLoading reports its insertion or removal
 * before updating the flag. An empty list shows no rows at all, since there is no empty-state row.
 */
package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Score;
import huu.phong.karaokeonline.view.LoadingMoreViewHolder;
import huu.phong.karaokeonline.view.ScoreViewHolder;

import java.util.List;

public class ScoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_SCORE = 1;
	private static final int TYPE_LOADING = 2;

	private boolean mLoading;
	private List<Score> mScores;
	private OnClickListener mListener;

	public ScoreAdapter(List<Score> scores, OnClickListener listener) {
		mScores = scores;
		mListener = listener;
	}

	/**
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		View itemView;

		// Every type other than TYPE_SCORE falls back to the loading layout.
		if (viewType == TYPE_SCORE) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.score_item, parent, false);
			viewHolder = new ScoreViewHolder(itemView, mListener);
		} else {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view_item, parent, false);
			viewHolder = new LoadingMoreViewHolder(itemView);
		}

		return viewHolder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_SCORE) {
			((ScoreViewHolder) holder).setScore(getItem(position));
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// For example, 10 scores while loading give 11 rows, but 0 scores while loading give 0, so
		// no spinner appears on an empty list.
		if (mLoading && mScores.size() > 0) {
			return mScores.size() + 1;
		}
		return mScores.size();
	}

	private Score getItem(int position) {
		return mScores.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Position mScores.size() is reached only when getItemCount has added the loading row.
		return position == mScores.size() ? TYPE_LOADING : TYPE_SCORE;
	}

	public void setLoading(boolean loading) {
		// An insert at the end is reported whenever scores exist, and a removal only if mLoading
		// was already set.
		if (loading && mScores.size() > 0) {
			notifyItemInserted(mScores.size());
		}
		else if (!loading && mLoading) {
			notifyItemRemoved(mScores.size());
		}

		mLoading = loading;
	}
}
