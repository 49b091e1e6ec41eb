package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.view.SongViewHolder;

import java.util.List;

/**
 * Flat song list with a single row type and no footer or placeholder rows.
 */
public class RelatedAdapter extends RecyclerView.Adapter<SongViewHolder> {
	private List<Song> mSongs;
	private SongViewHolder.OnClickListener mListener;
	private KaraokeOnline mKaraokeOnline;

	public RelatedAdapter(List<Song> songs, SongViewHolder.OnClickListener listener) {
		// The list is kept, not copied, so callers change it in place and then notify this
		// adapter.
		mSongs = songs;
		mListener = listener;
		mKaraokeOnline = KaraokeOnline.getInstance();
	}

	/**
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_item, parent, false);
		return new SongViewHolder(itemView, mListener, false);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(SongViewHolder holder, int position) {
		holder.setSong(getItem(position), mKaraokeOnline);
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mSongs.size();
	}

	private Song getItem(int position) {
		return mSongs.get(position);
	}
}
