/*
 * Feeds a RecyclerView from a caller-owned list of Record objects, adding one loading row after
 * the last record while more records are being fetched. The list is held by reference, so the
 * caller changes it and then notifies the adapter. setLoading keeps the loading-row notification,
 * the row count and the view type in step through the mLoading flag.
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
import huu.phong.karaokeonline.view.LoadingMoreViewHolder;

import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_RECORD = 1;
    private static final int TYPE_LOADING = 2;

    private List<Record> mAudios;
    private OnClickListener mListener;
    private KaraokeOnline karaoke;
    /**
     * True while the loading row is requested. It only adds a row when the list has at least one
     * record.
     */
    private boolean mLoading;

    public AudioAdapter(List<Record> data, OnClickListener listener) {
        mAudios = data;
        mListener = listener;
        karaoke = KaraokeOnline.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_RECORD) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audio_item, parent, false);
            vh = new AudioViewHolder(v, mListener);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_view_item, parent, false);
            vh = new LoadingMoreViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_RECORD) {
            AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
            audioViewHolder.setRecord(mAudios.get(position), karaoke);
        }
    }

    @Override
    public int getItemCount() {
        // Example: with 10 records and loading set there are 11 rows, and the spinner is at
        // position 10. An empty list gives 0 rows even while loading, so a spinner never appears
        // alone.
        return mLoading && mAudios.size() > 0 ? mAudios.size()+1 : mAudios.size();
    }

    /**
     * Notifies before storing the flag. Both the insert and the removal use mAudios.size(), which
     * is the index of the loading row at the time of the call.
     */
    public void setLoading(boolean loading) {
        if (loading && mAudios.size() > 0) {
            notifyItemInserted(mAudios.size());
        } else if (!loading && mLoading) {
            notifyItemRemoved(mAudios.size());
        }
        mLoading = loading;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position equal to the list size is the loading row. getItemCount only exposes that
        // position while mLoading is set.
        return position == mAudios.size() ? TYPE_LOADING : TYPE_RECORD;
    }
}
