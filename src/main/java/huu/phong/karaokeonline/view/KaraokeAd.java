/*
 * Shows a timed image ad at a 16:9 size: a rotating set of preloaded images with price, discount,
 * title, action and skip controls, and a progress bar. An AdThread fetches an Advertise and
 * reports back through onCompleted or onFailed; its images are preloaded through Glide and the ad
 * counts as loaded once every one has arrived. show() fills the views, sets remaining to the ad's
 * time and wakes a background countdown thread, which ticks every 200 ms and posts progress, image
 * and skip label updates to the UI thread. At zero the ad closes unless the user clicked, a new ad
 * is requested, and the thread waits for the next show(). destroy() ends the thread.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.model.Advertise;
import huu.phong.karaokeonline.task.AdThread;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class KaraokeAd extends FrameLayout implements View.OnClickListener, RequestListener<Drawable>, AdThread.AdThreadListener {
    private ImageView image;
    private TextView discount, price, originPrice, title, action, skipAd;
    private AppCompatSeekBar seekBar;
    /**
     * loaded means a fetched ad has all its images ready and has not been shown yet; clicked marks
     * that the user opened or skipped the showing ad.
     */
    private boolean loaded, clicked;
    private Advertise ad;
    /**
     * Times are in milliseconds: maxTime is the ad length, skip the point after which skipping is
     * allowed, changeTime the time each image stays.
     */
    private int currentImage, skip, maxTime, changeTime;
    /**
     * Images that finished preloading for the current ad, in the order Glide delivered them.
     */
    private List<Drawable> drawables;
    private AdListener mListener;
    private AdThread adThread;
    /**
     * Cleared by destroy() to end the countdown loop.
     */
    private boolean running = true;
    /**
     * Written by the UI thread in show() and on skip, and by the countdown thread each tick, so it
     * is volatile.
     */
    private volatile int remaining;
    /**
     * Monitor the countdown thread waits on while idle; show() and destroy() notify it.
     */
    private final Object lock = new Object();

    public KaraokeAd(@NonNull Context context) {
        this(context, null);
    }

    public KaraokeAd(@NonNull Context context,
                     @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KaraokeAd(@NonNull Context context,
                     @Nullable AttributeSet attrs,
                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Countdown loop: while remaining is above zero it drops by 200 ms per tick and posts UI
        // updates. At zero it closes the showing ad, waits on lock until show() wakes it, then
        // restarts from maxTime.
        new Thread() {
            @Override
            public void run() {
                while (running) {
                    if (remaining > 0) {
                        try {
                            sleep(200);
                        } catch (InterruptedException e) {
                            System.out.println("there is error in sleep at karaoke ads");
                        }
                        remaining -= 200;
                        // Clamped so a time that is not a multiple of 200 ends at exactly zero;
                        // 1100 ms goes 900, 700, 500, 300, 100, 0.
                        if (remaining < 0) remaining = 0;

                        post(new Runnable() {
                            @Override
                            public void run() {
                                int elapsed = maxTime - remaining;

                                seekBar.setProgress(elapsed);
                                // The image index is elapsed / changeTime, wrapped by the image
                                // count. For example, 10 s and 4 images give changeTime 2500, so
                                // at elapsed 5000 the index is 2.
                                if (drawables.size() > 1 && elapsed / changeTime > currentImage) {
                                    currentImage = (elapsed / changeTime) % drawables.size();
                                    image.setImageDrawable(drawables.get(currentImage));
                                }

                                // The skip label updates only up to the skip point: it shows a
                                // countdown while skip is above elapsed and the skip button text
                                // once they are equal.
                                if (skip > 0 && skip >= elapsed) {
                                    if (skip > elapsed) {
                                        skipAd.setText(getContext().getString(R.string.skip_ad, Utils.toDuration(skip - elapsed)));
                                    } else {
                                        skipAd.setText(R.string.skip_button);
                                    }
                                }
                            }
                        });
                    } else {
                        if (ad != null) {
                            // With no ad ever received the loop skips the timeout and goes
                            // straight to waiting.
                            onTimeOut();
                        }

                        synchronized (lock) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                System.out.println("interrupt in the lock at karaoke ads");
                            }
                        }

                        // Restarts the countdown with the length show() just set.
                        remaining = maxTime;
                    }
                }
            }
        }.start();

        drawables = new ArrayList<>();
    }

    private void onTimeOut() {
        post(new Runnable() {
            @Override
            public void run() {
                // A clicked ad has already been handled, by opening its link or by the skip
                // button, so it is not hidden or reported closed again here.
                if (!clicked) {
                    setVisibility(GONE);
                    if (mListener != null) {
                        mListener.onAdClosed();
                    }
                }

                // Runs whether or not the ad was clicked, so the next ad starts loading after each
                // timeout.
                requestAd();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        image = findViewById(R.id.adImage);
        image.setOnClickListener(this);
        discount = findViewById(R.id.discount);
        price = findViewById(R.id.price);
        title = findViewById(R.id.title);
        originPrice = findViewById(R.id.originPrice);
        seekBar = findViewById(R.id.adSeekBar);
        action = findViewById(R.id.action);
        action.setOnClickListener(this);
        skipAd = findViewById(R.id.skipAd);
        skipAd.setOnClickListener(this);
    }

    private void requestAd() {
        // Starts a fetch only when none is running, so repeated calls do not start parallel
        // fetches.
        if (adThread == null || !adThread.isRunning()) {
            loaded = false;
            // The context must be a KaraokeActivity; any other context makes this cast fail.
            adThread = new AdThread((KaraokeActivity) getContext());
            adThread.execute(this);
            System.out.println("request custom ads");
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setListener(AdListener listener) {
        this.mListener = listener;
    }

    public void destroy() {
        // Stops the loop at its next check of running, waking it if it waits on lock.
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onCompleted(Advertise advertise) {
        // The same ad returned again reuses its preloaded images and is ready at once.
        if (ad != null && ad.equals(advertise)) {
            loaded = true;
            currentImage = 0;
        } else {
            ad = advertise;
            drawables.clear();
            currentImage = 0;

            // Preloads each image at 640 by 360; onResourceReady collects them as they arrive.
            for (String image : ad.images) {
                try {
                    Glide.with(this).load(image).apply(RequestOptions.overrideOf(640, 360)).listener(this).preload();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onFailed() {
        // A failed fetch is retried after 10 s.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, 10000);
        System.out.println("custom ad failed");
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Failed images are dropped: they are never added, so the ad with them never counts as
        // loaded.
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        drawables.add(resource);
        // Ready only when the collected count matches the ad's image count; 3 of 4 still reads
        // false.
        loaded = drawables.size() == ad.images.size();

        // Returning true tells Glide the resource is taken, since these are preloads with no
        // visible target.
        return true;
    }

    public void show() {
        // With nothing preloaded there is nothing to show; loaded is cleared and the call returns
        // having done nothing else.
        if (drawables.isEmpty()) {
            loaded = false;
        } else {
            currentImage = 0;
            image.setImageDrawable(drawables.get(currentImage));

            maxTime = ad.time * 1000;
            // Each image gets an equal share of the ad time but at least 2 s: 10 s and 3 images
            // give 3333 ms, 10 s and 8 images give 2000.
            changeTime = Math.max(2000, maxTime / ad.images.size());
            clicked = false;
            remaining = maxTime;

            if (ad.price > 0) {
                // A discount counts only when it is positive and below the price; it is then the
                // price shown, with the original price beside it.
                boolean hasDiscount = ad.discount > 0 && ad.discount < ad.price;
                price.setText(getContext().getString(R.string.price_format,
                        Utils.formatPrice(hasDiscount ? ad.discount : ad.price)));
                if (hasDiscount) {
                    originPrice.setText(getContext().getString(R.string.price_format, Utils.formatPrice(ad.price)));
                    showView(originPrice, true);
                } else {
                    showView(originPrice, false);
                }

                // For example, price 200000 and discount 150000 give 100 * 50000 / 200000 = 25.
                // Without a discount the percent is 0 and the badge is hidden.
                long percent = hasDiscount ? 100 * (ad.price - ad.discount) / ad.price : 0;
                if (percent == 0) {
                    showView(discount, false);
                } else {
                    discount.setText(getContext().getString(R.string.discount_format, percent));
                    showView(discount, true);
                }
            } else {
                price.setText(R.string.empty_text);
                originPrice.setText("");
                showView(discount, false);
            }

            if (!ad.showTitle || ad.title == null || ad.title.isEmpty()) {
                title.setText(R.string.empty_text);
            } else {
                title.setText(ad.title.toUpperCase());
            }

            seekBar.setMax(ad.time * 1000);
            seekBar.setProgress(0);

            if (ad.action == null || ad.action.isEmpty()) {
                showView(action, false);
            } else {
                action.setText(ad.action);
                showView(action, true);
            }

            skip = ad.skip * 1000;
            if (skip > 0) {
                showView(skipAd, true);
            } else {
                showView(skipAd, false);
            }

            setVisibility(VISIBLE);
            // The shown ad is used up, so the next close() will request another one.
            loaded = false;

            // Wakes the countdown thread from its idle wait so it starts ticking this ad.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public void close() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        }

        // Fetches a new ad only when none is ready, keeping a loaded ad for the next show().
        if (!loaded) {
            requestAd();
        }
    }


    /**
     * Changes visibility only between VISIBLE and GONE; a view that is INVISIBLE is left
     * unchanged.
     */
    private void showView(View v, boolean show) {
        if (show && v.getVisibility() == GONE) {
            v.setVisibility(VISIBLE);
        } else if (!show && v.getVisibility() == VISIBLE) {
            v.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.adImage:
            case R.id.action:
                if (ad != null) {
                    clicked = true;
                    // Opens the ad's url with any app that handles ACTION_VIEW; clicked stops the
                    // timeout from hiding the ad while it is away.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)));
                }
                break;
            case R.id.skipAd:
                // Skip works only once elapsed time has passed the skip point. Setting remaining to
                // 0 sends the countdown thread to its idle branch; clicked keeps its timeout from
                // closing the ad a second time.
                if (skip < maxTime - remaining) {
                    clicked = true;
                    setVisibility(GONE);
                    remaining = 0;
                    if (mListener != null) {
                        mListener.onAdClosed();
                    }
                    requestAd();
                }
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int size = getMeasuredWidth();
        // Keeps width and forces a 16:9 height, rounded: 1080 px wide gives 608 px.
        setMeasuredDimension(size, Math.round((float) size * 9 / 16));
    }

    /**
     * Told when an ad is hidden by timeout or by the skip button.
     */
    public interface AdListener {
        void onAdClosed();
    }
}
