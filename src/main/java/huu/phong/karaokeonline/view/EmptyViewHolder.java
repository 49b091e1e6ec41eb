/*
 * Holds a RecyclerView empty-state row whose title and hint are set once, at construction, from
 * the two string resource ids passed in.
 */
package huu.phong.karaokeonline.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import huu.phong.karaokeonline.R;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View view, int emptyTitle, int emptyHint) {
        super(view);
        TextView title = view.findViewById(R.id.emptyTitle);
        title.setText(view.getContext().getString(emptyTitle));
        TextView hint = view.findViewById(R.id.emptyHint);
        hint.setText(view.getContext().getString(emptyHint));
    }
}
