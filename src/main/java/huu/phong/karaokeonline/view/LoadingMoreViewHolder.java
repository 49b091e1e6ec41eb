/*
 * Holds a loading-more row view and adds nothing to the base ViewHolder.
 */
package huu.phong.karaokeonline.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LoadingMoreViewHolder extends RecyclerView.ViewHolder {
    public LoadingMoreViewHolder(View itemView) {
        super(itemView);
    }
}
