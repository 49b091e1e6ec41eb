/*
 * Binds a sticker cell whose size comes from the Sticker, and reports clicks by adapter position
 * to the listener given at construction.
 */
package huu.phong.karaokeonline.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Sticker;

public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private OnClickListener mListener;
  private ImageView sticker;

  public StickerViewHolder(View itemView,
                           OnClickListener listener) {
    super(itemView);
    this.mListener = listener;
    sticker = itemView.findViewById(R.id.sticker);
    itemView.setOnClickListener(this);
  }

  public void setSticker(final Sticker sticker) {
    // The cell is resized first so the ImageView and the size Glide is told to decode agree, both
    // getViewWidth() by getViewHeight().
    ViewGroup.LayoutParams lp = this.sticker.getLayoutParams();
    lp.width= sticker.getViewWidth();
    lp.height= sticker.getViewHeight();
    this.sticker.setLayoutParams(lp);
    try {
      // asBitmap decodes a static image, so an animated GIF link shows only its first frame. An
      // exception while starting the load is ignored and the previous image stays.
      Glide.with(itemView)
          .asBitmap()
          .load(sticker.link)
          .apply(RequestOptions.overrideOf(sticker.getViewWidth(), sticker.getViewHeight()))
          .into(this.sticker);
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onClick(View view) {
    // With a null listener, clicks do nothing.
    if (mListener != null) {
      mListener.onViewClicked(getAdapterPosition());
    }
  }
}
