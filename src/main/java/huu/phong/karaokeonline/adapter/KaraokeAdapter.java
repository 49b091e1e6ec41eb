/*
 * Displays Song objects in a RecyclerView and can append a loading row after the last song while
 * more songs are being fetched. The search flag is true unless the three-argument constructor is
 * given false, and it is passed to every SongViewHolder. Row clicks go through SongViewHolder's
 * own listener type. setLoading notifies the insert or removal at index mSongs.size() before
 * updating the flag read by getItemCount.
 */
package huu.phong.karaokeonline.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.view.LoadingMoreViewHolder;
import huu.phong.karaokeonline.view.SongViewHolder;

import java.util.List;

public class KaraokeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SONG = 1;
    private static final int TYPE_LOADING = 2;

    private List<Song> mSongs;
    private SongViewHolder.OnClickListener mListener;
    /**
     * Forwarded unchanged to each SongViewHolder when it is created.
     */
    private boolean mSearch;
    private KaraokeOnline mKaraokeOnline;
    private boolean mLoading;

    public KaraokeAdapter(List<Song> data, SongViewHolder.OnClickListener listener) {
        this(data, listener, true);
    }

    public KaraokeAdapter(List<Song> data, SongViewHolder.OnClickListener listener, boolean search) {
        mSongs = data;
        mListener = listener;
        mSearch = search;
        mKaraokeOnline = KaraokeOnline.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_SONG) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_item, parent, false);
            // Song holders receive the listener and the search flag once at creation. The data
            // arrives at bind time.
            vh = new SongViewHolder(v, mListener, mSearch);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_view_item, parent, false);
            vh = new LoadingMoreViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_SONG) {
            SongViewHolder songHolder = (SongViewHolder) holder;
            songHolder.setSong(getItem(position), mKaraokeOnline);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 25 songs while loading gives 26 rows, with the spinner at position 25. An empty
        // list shows no spinner.
        return mLoading && mSongs.size() > 0 ? mSongs.size()+1 : mSongs.size();
    }

    private Song getItem(int position) {
        return mSongs.get(position);
    }

    /**
     * Removal uses the current list size, which is the spinner's index as long as it matches the
     * size used when the row was inserted.
     */
    public void setLoading(boolean loading) {
        if (loading && mSongs.size() > 0) {
            notifyItemInserted(mSongs.size());
        } else if (!loading && mLoading) {
            notifyItemRemoved(mSongs.size());
        }
        mLoading = loading;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position equal to the list size is the loading row, and getItemCount only exposes it
        // while loading.
        return position == mSongs.size() ? TYPE_LOADING : TYPE_SONG;
    }
}
