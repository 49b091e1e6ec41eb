/*
 * Binds one chat message to a row, showing either its text or its image. Types 0 and 2 show text:
 * type 0 as clickable links and type 2 as HTML. Types 1, 3 and MESSAGE_TYPE_TYPING load the
 * message through Glide as an image sized by the model. Any other type leaves both views as the
 * previous binding set them, and a tap on the row reports its position to the adapter from the
 * latest binding.
 */
package huu.phong.karaokeonline.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.MessageAdapter;
import huu.phong.karaokeonline.model.Message;
import huu.phong.karaokeonline.model.Properties;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.tools.Utils;

public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener<Drawable> {

    private TextView message;
    private ImageView messagePhoto;
    private MessageAdapter mAdapter;

    public MessageViewHolder(final View itemView) {
        super(itemView);

        message = itemView.findViewById(R.id.message);
        messagePhoto = itemView.findViewById(R.id.messagePhoto);

        itemView.setOnClickListener(this);
    }

    public void setMessage(final Message model, KaraokeOnline onlineInstance, MessageAdapter adapter) {
        // Kept so that onClick reports to the adapter from the most recent binding.
        mAdapter = adapter;

        switch (model.type) {
            case 0:
            case 2:
                Utils.show(message, true);
                Utils.show(messagePhoto, false);

                // A null message clears the text and returns before any link or HTML parsing.
                if (model.message == null) {
                    message.setText("");
                    return;
                }

                if (model.type == 0)
                    Utils.generateClickableLink(message, model.message);
                else{
                    // From Android N onward, Html.fromHtml needs the compact mode flag; older
                    // versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        message.setText(Html.fromHtml(model.message, Html.FROM_HTML_MODE_COMPACT));
                    }else{
                        message.setText(Html.fromHtml(model.message));
                    }
                }

                break;
            case 1:
            case 3:
            case Properties.MESSAGE_TYPE_TYPING:
                Utils.show(message, false);
                Utils.show(messagePhoto, true);

                // The photo view is resized to the model's size before loading, so the row keeps
                // its height while the image loads.
                ViewGroup.LayoutParams params = messagePhoto.getLayoutParams();
                params.width = model.getViewWidth();
                params.height = model.getViewHeight();

                messagePhoto.setLayoutParams(params);

                try {
                    RequestBuilder<Drawable> requestBuilder = Glide
                            .with(itemView)
                            .load(model.message);

                    // Types below 10 get a loading placeholder and this holder as listener, so
                    // GIFs are limited in onResourceReady. Other types load without transformation
                    // and without the listener.
                    if (model.type < 10) {
                        requestBuilder.apply(RequestOptions
                                .overrideOf(model.getViewWidth(), model.getViewHeight())
                                .placeholder(onlineInstance.getDrawable(R.drawable.loading_image)))
                                .listener(this)
                                .into(messagePhoto);
                    } else {
                        requestBuilder.apply(RequestOptions
                                .overrideOf(model.getViewWidth(), model.getViewHeight())
                                .dontTransform())
                                .into(messagePhoto);
                    }

                } catch (Exception ignored) {
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (null != mAdapter) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed;
            // it is passed on as it is.
            mAdapter.notifyClicked(getAdapterPosition());
        }
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                boolean isFirstResource) {
        // Returning false lets Glide carry on with its normal failure handling on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if (resource instanceof GifDrawable) {
            // If the resource is an animated gif, play it three times.
            ((GifDrawable) resource).setLoopCount(3);
        }
        // Returning false lets Glide set the drawable into the view itself.
        return false;
    }
}
