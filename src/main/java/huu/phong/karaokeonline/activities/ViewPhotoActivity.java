/*
 * Shows a zoomable PhotoView of the image whose URL arrives in the "photoLink" intent extra, with
 * a black status bar on API 21 and above. The image is loaded with Glide, and this activity acts
 * as the request listener. When a load fails, an indefinite Snackbar offers a retry that repeats
 * the same load with the same listener. A failed retry therefore shows the Snackbar again.
 */
package huu.phong.karaokeonline.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import huu.phong.karaokeonline.R;

public class ViewPhotoActivity extends BaseActivity implements RequestListener<Drawable> {

    private View container;
    private PhotoView photo;

    /**
     * Kept in a field so the retry action can reload the same URL.
     */
    private String mLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_photo);
        setSupportActionBar(findViewById(R.id.toolbar));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.BLACK);
        }

        container = findViewById(android.R.id.content);
        photo = findViewById(R.id.photo);

        handle(getIntent());
    }

    private void handle(Intent intent) {
        if (intent == null) {
            return;
        }

        mLink = intent.getStringExtra("photoLink");

        Glide.with(this).load(mLink).listener(this).into(photo);
    }

    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // LENGTH_INDEFINITE keeps the message visible until the retry action is tapped or the
        // Snackbar is dismissed.
        Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception from the retry, such as starting a load after the activity
                        // is gone, is swallowed.
                        try {
                            Glide.with(ViewPhotoActivity.this).load(mLink).listener(ViewPhotoActivity.this).into(photo);
                        }
                        catch (Exception ex){
                            // can't handle
                        }
                    }
                }).show();

        // Returning false lets Glide carry on with its default failure handling on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide place the drawable into the PhotoView itself.
        return false;
    }
}
