/*
 * Shared base for the app's activities. onCreate fetches the Setting instance, caches the current
 * orientation and paints the window's decor view white. Every onResume and handled configuration
 * change then reapplies the system UI flags from the fullscreen setting and that orientation. It
 * also offers a Snackbar helper and two Glide loaders that do nothing once the activity is
 * finishing or destroyed. These loaders draw into an ImageView when one is given, or else submit a
 * request whose result only the listener sees. setSizeAsOrientation uses mDecorView, so it must
 * not run before onCreate.
 */
package huu.phong.karaokeonline.activities;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import huu.phong.karaokeonline.setting.Setting;

public class BaseActivity extends AppCompatActivity {

    protected Setting setting;
    private View mDecorView;

    protected int mOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set for anything the superclass or
        // subclasses run during creation.
        setting = Setting.getInstance();

        super.onCreate(savedInstanceState);

        // Cached so onResume can reapply the flags without a Configuration object at hand.
        mOrientation = getResources().getConfiguration().orientation;
        mDecorView = getWindow().getDecorView();
        mDecorView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mOrientation = newConfig.orientation;

        setSizeAsOrientation(mOrientation);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume because the system can clear these visibility flags while the
        // activity is in the background.
        setSizeAsOrientation(mOrientation);
    }

    public void setSizeAsOrientation(int orientation){
        // Zero clears every flag, so the bars reappear. With fullscreen off, portrait gives 0
        // (bars shown) and landscape hides only the status bar. With fullscreen on, orientation is
        // ignored.
        int visibility = 0;

        if(setting.isFullscreen()) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;

            // IMMERSIVE_STICKY exists only from API 19. Without it, the first touch brings the
            // navigation bar back and clears the hide flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                visibility = visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            visibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        mDecorView.setSystemUiVisibility(visibility);
    }

    public void showNotify(int resId, int time) {
        Snackbar.make(findViewById(android.R.id.content), resId, time).show();
    }

    public void load(String link, ImageView imageView, RequestOptions options, RequestListener<android.graphics.drawable.Drawable> listener) {
        // isDestroyed exists only from API 17, and the && makes older devices skip the whole
        // check, isFinishing included. Glide refuses to start a load for a destroyed activity,
        // which is why the check comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (isDestroyed() || isFinishing())) {
            return;
        }
        RequestBuilder requestBuilder = Glide.with(this).load(link);
        if (options != null) {
            requestBuilder = requestBuilder.apply(options);
        }
        if (listener != null) {
            requestBuilder = requestBuilder.listener(listener);
        }
        if (imageView != null) {
            requestBuilder.into(imageView);
            return;
        }
        // With no view, submit() still runs the load, and the optional listener is the only place
        // the result arrives.
        requestBuilder.submit();
    }

    /**
     * load bitmap from link and set to an image view
     * @param link  present image link
     * @param imageView image view
     */
    public void loadBitmap(String link, ImageView imageView, RequestOptions options, RequestListener<Bitmap> listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (isDestroyed() || isFinishing())) {
            return;
        }

        // asBitmap makes the request decode to a Bitmap, matching the RequestListener<Bitmap>
        // type.
        RequestBuilder requestBuilder = Glide.with(this).asBitmap().load(link);
        if (options != null) {
            requestBuilder = requestBuilder.apply(options);
        }

        if (listener != null) {
            requestBuilder = requestBuilder.listener(listener);
        }

        if (imageView != null) {
            requestBuilder.into(imageView);
        } else {
            requestBuilder.submit();
        }
    }
}
