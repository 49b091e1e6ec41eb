/*
 * Drives an empty-state panel for song lists. showEmptySearch fills it for a search with no
 * results and shows the request-song button. showEmptyFavorite fills it for an empty favorites
 * list, hides the button, and replaces the ":heart:" marker in the hint with the favorite icon.
 * hide hides the panel again. The icon span is built once and cached in spannable.
 */
package huu.phong.karaokeonline.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import huu.phong.karaokeonline.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmptySongView {
    private View mRoot;
    private TextView emptyTitle;
    private TextView emptyHint;
    private Button requestSong;
    private SpannableString spannable;

    public EmptySongView(View view) {
        mRoot = view;
        emptyTitle = view.findViewById(R.id.emptyTitle);
        emptyHint = view.findViewById(R.id.emptyHint);
        requestSong = view.findViewById(R.id.requestSong);
    }

    public void showEmptySearch() {
        emptyTitle.setText(R.string.no_song_title);
        emptyHint.setText(R.string.no_song_hint);
        if (requestSong.getVisibility() == View.GONE) {
            requestSong.setVisibility(View.VISIBLE);
        }
        mRoot.setVisibility(View.VISIBLE);
    }

    public void showEmptyFavorite() {
        emptyTitle.setText(R.string.no_favorite_song);
        emptyHint.setText(R.string.no_favorite_hint);
        // getSpannable reads the hint text set on the previous line, so that text must be set
        // first. After the first call the cached span is reused as built.
        if (spannable == null) {
            spannable = getSpannable();
        }
        emptyHint.setText(spannable);
        if (requestSong.getVisibility() == View.VISIBLE) {
            requestSong.setVisibility(View.GONE);
        }
        mRoot.setVisibility(View.VISIBLE);
    }

    /**
     * The icon is scaled to the text's line height, which is -ascent + descent because ascent is
     * negative. Only the first ":heart:" is replaced; with no marker, the text is returned without
     * any span.
     */
    private SpannableString getSpannable() {
        SpannableString hint = new SpannableString(emptyHint.getText());
        int height = (int) (-emptyHint.getPaint().ascent() + emptyHint.getPaint().descent());
        Bitmap icon = BitmapFactory.decodeResource(mRoot.getResources(), R.drawable.favorite_icon_up);
        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, height, height, true);
        icon.recycle();
        Matcher matcher = Pattern.compile(":heart:").matcher(emptyHint.getText());
        if (matcher.find()) {
            hint.setSpan(new ImageSpan(mRoot.getContext(), scaledIcon, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), 0);
        }
        return hint;
    }

    /**
     * Only a visible panel is changed; a hidden one is left as it is.
     */
    public void hide() {
        if (mRoot.getVisibility() == View.VISIBLE) {
            mRoot.setVisibility(View.GONE);
        }
    }
}
