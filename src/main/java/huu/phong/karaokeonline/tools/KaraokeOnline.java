/*
 * Keeps one app-wide cache of preloaded drawables and the theme's selectableItemBackground
 * resource id. It resolves both once, from the context given to init or from the application on
 * first getInstance. Lookups by id only return what the constructor preloaded.
 */
package huu.phong.karaokeonline.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.TypedValue;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.application.KaraokeApplication;

public class KaraokeOnline {
    private static KaraokeOnline instance;
    /**
     * Resource id of the theme's selectableItemBackground attribute; it stays 0 if the attribute
     * does not resolve.
     */
    private int selectableItemBackground;

    /**
     * Keyed by resource id; a failed load is stored as null.
     */
    private SparseArray<Drawable> mCaches;

    private KaraokeOnline(Context context) {
        final TypedValue attr = new TypedValue();
        context.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, attr, true);
        selectableItemBackground = attr.resourceId;

        mCaches = new SparseArray<>();
        // Adding an id twice, as new_icon is, just replaces the same entry.
        put(context, R.drawable.music_icon);
        put(context, R.drawable.music_remix);
        put(context, R.drawable.music_version_2);
        put(context, R.drawable.number_sign);
        put(context, R.drawable.mouth_icon);
        put(context, R.drawable.melody_icon);
        put(context, R.drawable.hq_icon);
        put(context, R.drawable.new_icon);
        put(context, R.drawable.new_icon);
        put(context, R.drawable.like_icon_up);
        put(context, R.drawable.like_icon_down);
        put(context, R.drawable.dislike_icon_up);
        put(context, R.drawable.dislike_icon_down);
        put(context, R.drawable.favorite_icon_up);
        put(context, R.drawable.favorite_icon_down);
        put(context, R.drawable.record_icon_up);
        put(context, R.drawable.record_icon_down);
        put(context, R.drawable.best_score_up);
        put(context, R.drawable.item_date_icon);
        put(context, R.drawable.item_time_icon);
        put(context, R.drawable.item_head_phone_icon);
        put(context, R.drawable.thumb);
        // A color resource is loaded through getDrawable like the others and cached under its
        // color id.
        put(context, R.color.transparent);
        put(context, R.drawable.item_like_icon);
        put(context, R.drawable.item_folder_icon);
        put(context, R.drawable.video_icon);
        put(context, R.drawable.official_icon);
        put(context, R.drawable.small_like_icon_up);
        put(context, R.drawable.small_like_icon_down);
        put(context, R.drawable.small_dislike_icon_up);
        put(context, R.drawable.small_dislike_icon_down);
        put(context, R.drawable.blur_top);
        put(context, R.drawable.blur_top_lite_selected);
        put(context, R.drawable.loading_image);
    }

    private void put(Context context, int id) {
        mCaches.put(id, getDrawable(context, id));
    }

    /**
     * From Lollipop on, Context.getDrawable is used. Older versions try ContextCompat and then
     * Resources.getDrawable, returning null if both throw.
     */
    public static Drawable getDrawable(Context context, int id) {
        final Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getDrawable(id);
        } else {
            Drawable result = null;
            try {
                result = ContextCompat.getDrawable(context, id);
            } catch (Exception e1) {
                try {
                    result = context.getResources().getDrawable(id);
                } catch (Exception ignore) {
                }
            }
            drawable = result;
        }
        return drawable;
    }

    /**
     * Rebuilds the cache, replacing any earlier instance.
     */
    public static void init(Context context) {
        instance = new KaraokeOnline(context);
    }

    public static KaraokeOnline getInstance() {
        if (instance == null) {
            init(KaraokeApplication.getInstance());
        }
        return instance;
    }

    /**
     * Ids that were not preloaded are not loaded here; they log an error and return null.
     */
    public Drawable getDrawable(int id) {
        Drawable drawable = mCaches.get(id);
        if (drawable == null) {
            System.err.println("null resource for " + id);
        }
        return drawable;
    }

    public int getSelectableItemBackground() {
        return selectableItemBackground;
    }
}
