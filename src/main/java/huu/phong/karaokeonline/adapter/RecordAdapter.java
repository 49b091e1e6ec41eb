/*
 * Feeds a RecyclerView from a list of Record objects and adds at most one extra row after them,
 * either a loading spinner or an empty-state message. getItemCount and getItemViewType both treat
 * position mRecords.size() as that extra row. setLoading and setEmpty report the row's insertion
 * or removal before changing the flags those two methods read. The list is kept by reference, so
 * whoever changes it must notify the adapter.
 */
package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.view.AudioViewHolder;
import huu.phong.karaokeonline.view.EmptyViewHolder;
import huu.phong.karaokeonline.view.LoadingMoreViewHolder;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static final int TYPE_RECORD = 1;
	private static final int TYPE_LOADING = 2;
	private static final int TYPE_EMPTY = 3;

	/**
	 * String resource ids passed to the empty row's holder; the four-argument constructor replaces
	 * them.
	 */
	private int emptyTitle = R.string.empty_upload_record;
	private int emptyHint = R.string.empty_upload_record_hint;
	private boolean mLoading;
	private boolean mEmpty;
	private List<Record> mRecords;
	private OnClickListener mListener;
	private KaraokeOnline karaoke;

	public RecordAdapter(List<Record> records, OnClickListener listener) {
		mRecords = records;
		karaoke = KaraokeOnline.getInstance();
		mListener = listener;
	}

	public RecordAdapter(List<Record> records, OnClickListener listener, int title, int hint) {
		this(records, listener);
		emptyTitle = title;
		emptyHint = hint;
	}

	/**
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		View itemView;

		if (viewType == TYPE_RECORD) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_item, parent, false);
			viewHolder = new AudioViewHolder(itemView, mListener);
		} else if (viewType == TYPE_EMPTY) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_item, parent, false);
			viewHolder = new EmptyViewHolder(itemView, emptyTitle, emptyHint);
		} else {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view_item, parent, false);
			viewHolder = new LoadingMoreViewHolder(itemView);
		}
		return viewHolder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Only record rows are bound to data here; the loading and empty rows are not rebound.
		if (getItemViewType(position) == TYPE_RECORD) {
			((AudioViewHolder) holder).setRecord(getItem(position), karaoke);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// The loading row counts only when records exist, and the empty row only when the list is
		// empty: 5 records while loading give 6 rows, 0 records with mEmpty give 1, and 0 records
		// while loading give 0.
		if ((mLoading && !mRecords.isEmpty()) || (mEmpty && mRecords.isEmpty())) {
			return mRecords.size() + 1;
		}

		return mRecords.size();
	}

	private Record getItem(int position) {
		return mRecords.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// The position just past the last record is the extra row, and loading wins over empty
		// when both flags are set.
		return position == mRecords.size() ? mLoading ? TYPE_LOADING : TYPE_EMPTY : TYPE_RECORD;
	}

	public void setLoading(boolean loading) {
		// The row is reported at index mRecords.size(). An insert is reported whenever records
		// exist, and a removal only if the flag was set before.
		if (loading && !mRecords.isEmpty()) {
			notifyItemInserted(mRecords.size());
		}
		else if (!loading && mLoading) {
			notifyItemRemoved(mRecords.size());
		}

		mLoading = loading;
	}

	public void setEmpty(boolean empty) {
		// This mirrors setLoading: the empty row is inserted only when the list has no records,
		// and removed only if mEmpty was set before.
		if (empty && mRecords.isEmpty()) {
			notifyItemInserted(mRecords.size());
		}
		else if (!empty && mEmpty) {
			notifyItemRemoved(mRecords.size());
		}

		mEmpty = empty;
	}
}
