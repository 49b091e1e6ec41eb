package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Sticker;
import huu.phong.karaokeonline.view.StickerViewHolder;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<Sticker> mStickers;
	private OnClickListener mListener;

	public StickerAdapter(List<Sticker> stickers, OnClickListener listener) {
		mStickers = stickers;
		mListener = listener;
		// Stable ids cannot change once an observer is registered, so they are turned on in the
		// constructor.
		setHasStableIds(true);
	}

	/**
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item, parent, false);
		return new StickerViewHolder(itemView, mListener);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((StickerViewHolder) holder).setSticker(getItem(position));
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mStickers.size();
	}

	private Sticker getItem(int position) {
		return mStickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Each sticker's id is its row id; ids need to be unique in the list for rows to be
		// matched across changes.
		return mStickers.get(position).id;
	}
}
