/*
 * Shows one sticker group as a grid and hands a tapped sticker to the host, found at attach time
 * if it implements StickerListener. setSticker must be called before onCreateView, because both
 * the grid's column count and the adapter's list are read there.
 */
package huu.phong.karaokeonline.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.StickerAdapter;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Sticker;
import huu.phong.karaokeonline.model.StickerGroup;

import java.util.ArrayList;
import java.util.List;

public class StickerFragment extends Fragment implements OnClickListener {

    private static final int NUMBER_OF_COLUMN = 5;
    private List<Sticker> mStickers;
    private RecyclerView listSticker;
    private StickerAdapter mAdapter;
    private View mRoot;
    /**
     * Column count for the grid. It stays NUMBER_OF_COLUMN until setSticker supplies the group's
     * own value.
     */
    private int numberOfColumn = NUMBER_OF_COLUMN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setSticker(StickerGroup stickerGroup) {
        // The stickers are copied into a new list, so the adapter and clicks work on this copy
        // rather than the group's list.
        mStickers = new ArrayList<>();
        mStickers.addAll(stickerGroup.stickers);
        // A group with numberOfColumn 0 falls back to 5 columns.
        numberOfColumn = stickerGroup.numberOfColumn == 0 ? NUMBER_OF_COLUMN : stickerGroup.numberOfColumn;
    }

    private StickerListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads apply the same check. A host that does not implement
        // StickerListener leaves the listener null, and sticker taps then do nothing.
        if(context instanceof  StickerListener) {
            listener = (StickerListener) context;
        }
    }

    public interface StickerListener {
        public void onStickerClicked(Sticker sticker);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof  StickerListener) {
            listener = (StickerListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.sticker_tab, container, false);
        listSticker = mRoot.findViewById(R.id.listSticker);
        /* load lớp xử lý dữ liệu */

        GridLayoutManager manager = new GridLayoutManager(getContext(), numberOfColumn);
        listSticker.setLayoutManager(manager);
        listSticker.setAdapter(mAdapter = new StickerAdapter(mStickers, this));
        return mRoot;
    }

    @Override
    public void onViewClicked(int position) {
        Sticker sticker = mStickers.get(position);
        if(listener != null) {
            listener.onStickerClicked(sticker);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every cell each time the fragment resumes.
        mAdapter.notifyDataSetChanged();
    }
}
