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

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.f;
import com.bumptech.glide.f.g;
import com.bumptech.glide.i;

import huu.phong.karaokeonline.setting.Setting;

/**
 * Base for the app's activities: keeps the shared Setting, tracks orientation, applies system UI
 * flags from it, and holds image loading helpers that skip work once the activity is ending.
 */
public class BaseActivity extends AppCompatActivity {

    protected Setting setting;
    private View mView;

    protected int mOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting is read before any other creation step so subclasses can use it as soon as their
        // own onCreate runs.
        setting = Setting.getInstance();

        super.onCreate(savedInstanceState);

        mOrientation = getResources().getConfiguration().orientation;
        // Kept for setSizeAsOrientation; it must be set here because onResume calls that method
        // right after creation.
        mView = getWindow().getDecorView();
        mView.setBackgroundColor(Color.WHITE);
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

        // Flags are applied again on every resume so the chosen mode still holds after returning
        // to the activity.
        setSizeAsOrientation(mOrientation);
    }

    /**
     * The fullscreen setting wins over orientation. Otherwise landscape hides only the status bar
     * and portrait clears every flag (0).
     */
    public void setSizeAsOrientation(int mOrientation){
        int visibility = 0;

        if(setting.isFullscreen()) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;

            // Immersive sticky exists only from KitKat (API 19), so older devices get the other
            // flags alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                visibility = visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            visibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        mView.setSystemUiVisibility(visibility);
    }

    public void showNotify(int resId, int time) {
        Snackbar.make(findViewById(android.R.id.content), resId, time).show();
    }

    public void load(String link, ImageView imageView, g options, f<android.graphics.drawable.Drawable> listener) {
        // isDestroyed exists only from API 17, so older devices always start the request.
        if (Build.VERSION.SDK_INT >= 17 && (isDestroyed() || isFinishing())) {
            return;
        }
        i requestBuilder = c_2.a(this).a(link);
        if (options != null) {
            requestBuilder = requestBuilder.a(options);
        }
        if (listener != null) {
            requestBuilder = requestBuilder.a(listener);
        }
        // imageView may be null; then the listener, if given, is the only place the result is
        // seen.
        if (imageView != null) {
            requestBuilder.a(imageView);
            return;
        }
        requestBuilder.c();
    }

    /**
     * load bitmap from link and set to an image view
     * @param link  present image link
     * @param imageView image view
     */
    public void loadBitmap(String link, ImageView imageView, g options, f<Bitmap> listener) {
        if (Build.VERSION.SDK_INT >= 17 && (isDestroyed() || isFinishing())) {
            return;
        }

        // Same rules as load, but the listener receives a Bitmap instead of a Drawable.
        i requestBuilder = c_2.a(this).f().a(link);
        if (options != null) {
            requestBuilder = requestBuilder.a(options);
        }

        if (listener != null) {
            requestBuilder = requestBuilder.a(listener);
        }

        if (imageView != null) {
            requestBuilder.a(imageView);
        } else {
            requestBuilder.c();
        }
    }
}
