/*
 * Hosts a player screen whose header view can be dragged between a full-size top position and a
 * shrunken corner position in portrait, or zoomed between full and half scale in landscape, with a
 * description panel and a seek bar placed around it. The tri-state mMaximize field ties the parts
 * together: true when expanded, false when shrunk, null while a drag or zoom is in progress, and
 * onLayout, touch handling and the drag callback all branch on it. Touches reach onTouchEvent,
 * which feeds a ViewDragHelper whose callback repositions, scales and fades the children and
 * reports offsets to an OnViewChangeListener. Playback, buffering and metadata calls from outside
 * update the seek bars, labels and buttons, with metadata, like and favorite changes posted to the
 * view's message queue. onFinishInflate must run before any of these, since it looks up every
 * child view.
 */
package huu.phong.karaokeonline.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Like;
import huu.phong.karaokeonline.model.Metadata;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.tools.Utils;

public class OverlayLayout extends ViewGroup implements Animator.AnimatorListener,
        SeekBar.OnSeekBarChangeListener, RequestListener<Drawable> {

    /**
     * Scale of the header in the shrunk landscape state; 0.5 halves both dimensions around the
     * bottom-right pivot.
     */
    private static final float LARGE_SCALE = .5f;

    private Setting mSetting;
    private KaraokeOnline karaoke;

    private ViewDragHelper mDragHelper;
    private View mHeaderView;
    private View mediaControl;
    private ContentLoadingProgressBar mediaLoading;
    private View mediaRetry;
    private View mDescView;
    private TextView startTime;
    private AppCompatSeekBar seekBar;
    private TextView endTime;
    private View scrollView;
    private ViewPropertyAnimator alphaAnimator;
    private TextView songTitle;
    private Button bestScore;
    private Button numberOfLike;
    private Button numberOfDislike;
    private Button addToFavorite;
    private Button recordAudio;
    private AppCompatSeekBar fullscreenSeekBar;
    /**
     * Last bottom edge of the scroll view seen in an expanded portrait layout; a change schedules
     * one delayed relayout of the scroll view.
     */
    private int oldBottom;
    private Animator.AnimatorListener zoomListener;
    /**
     * Pending avatar reload; onLoadFailed stores each new retry here and setMetadata clears it,
     * and a retry only proceeds while it is still the stored one.
     */
    private Runnable avatarRetry;

    private int mOrientation;

    /**
     * Pixel distance the header travels between expanded and shrunk in portrait, measured height
     * minus header height; onLayout sets it to 0 in landscape.
     */
    private int mDragRange;

    /**
     * Portrait vertical drag fraction: 0 with the header at the top, 1 with it at mDragRange.
     */
    private float mDragOffset;
    /**
     * Bottom edge from the last onLayout, used to cap the description panel while dragging.
     */
    private int mBottom;
    /**
     * True when the current gesture has moved at least as far vertically as horizontally;
     * onTouchEvent sets it and the drag callback reads it to choose between a vertical slide and a
     * horizontal dismissal.
     */
    private boolean vertical;
    private OnViewChangeListener mListener;
    /**
     * True expanded, false shrunk, null mid-transition; while null, onLayout leaves the children
     * where they are and smoothSlideTo and toHorizontalMinimize do nothing.
     */
    private Boolean mMaximize = false;

    /**
     * Touch-down position, compared with later events to tell taps from drags and vertical from
     * horizontal movement.
     */
    private float mInitialMotionX;
    private float mInitialMotionY;


    public OverlayLayout(Context context) {
        this(context, null);
    }

    public OverlayLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Orientation is read once here and afterwards only refreshed by onConfigurationChanged;
        // every isLandscape branch depends on it.
        mOrientation = context.getResources().getConfiguration().orientation;
        // Sensitivity 1f keeps ViewDragHelper's normal touch slop; the callback decides which
        // directions the header may move.
        mDragHelper = ViewDragHelper.create(this, 1f, new DragHelperCallback());
        mSetting = Setting.getInstance();
        karaoke = KaraokeOnline.getInstance();
        zoomListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The scale is exactly 1f only after a zoom back to full size, so a finished
                // shrink leaves mMaximize false. Example: after toHorizontalMinimize the scale
                // ends at 0.5, giving false and hiding the inline seek bar.
                mMaximize = mHeaderView.getScaleX() == 1f;
                if (mMaximize && mSetting.isShowTimeBarInLandscape()) {
                    seekBar.setVisibility(VISIBLE);
                } else {
                    seekBar.setVisibility(GONE);
                }

                refreshSize();
            }
        };

        // Runs after every global layout pass, so the touch delegates are rebuilt each time the
        // layout changes.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The delegate rect starts as the fullscreen bar's hit rect in its parent's
                // coordinates, then its top and bottom are both set to half the bar's measured
                // height before being installed on the parent.
                Rect rect = new Rect();
                fullscreenSeekBar.getHitRect(rect);
                rect.top = fullscreenSeekBar.getMeasuredHeight() / 2;
                rect.bottom = rect.top;
                if (View.class.isInstance(fullscreenSeekBar.getParent())) {
                    ((View) fullscreenSeekBar.getParent())
                            .setTouchDelegate(new TouchDelegate(rect, fullscreenSeekBar));
                }
                // Same setup for the inline seek bar; a view holds only one touch delegate, so if
                // both bars shared a parent only this second one would remain.
                rect = new Rect();
                seekBar.getHitRect(rect);
                rect.top = seekBar.getMeasuredHeight() / 2;
                rect.bottom = rect.top;
                if (View.class.isInstance(seekBar.getParent())) {
                    ((View) seekBar.getParent())
                            .setTouchDelegate(new TouchDelegate(rect, seekBar));
                }
            }
        });
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every lookup below assumes the inflated layout contains that id; seekBar's id is also
        // what onMeasure and onProgressChanged use to single it out.
        mHeaderView = findViewById(R.id.viewHeader);
        mediaControl = findViewById(R.id.mediaControl);
        mediaLoading = findViewById(R.id.mediaLoading);
        startTime = findViewById(R.id.startTime);
        seekBar = findViewById(R.id.seekBar);
        // Both bars report to this class, and onProgressChanged tells them apart by id.
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setPadding(0, 0, 0, 0);
        endTime = findViewById(R.id.endTime);
        mediaRetry = findViewById(R.id.mediaRetry);
        mDescView = findViewById(R.id.viewDesc);
        scrollView = findViewById(R.id.scrollView);
        songTitle = findViewById(R.id.songTitle);
        bestScore = findViewById(R.id.bestScore);
        numberOfLike = findViewById(R.id.numberOfLike);
        numberOfDislike = findViewById(R.id.numberOfDislike);
        recordAudio = findViewById(R.id.startMark);
        addToFavorite = findViewById(R.id.addToFavorite);
        fullscreenSeekBar = findViewById(R.id.fullscreenSeekBar);
        fullscreenSeekBar.setOnSeekBarChangeListener(this);
    }

    public void maximize() {
        // Offset 0 puts the header at the top padding.
        smoothSlideTo(0);
    }

    public void minimize() {
        // Landscape has no drag range, so shrinking there is a scale animation instead of a slide.
        if (isLandscape()) {
            toHorizontalMinimize();
        } else {
            smoothSlideTo(1);
        }
    }

    public boolean isMaximize() {
        // Both checks return false while mMaximize is null, so a transition counts as neither
        // state.
        return mMaximize != null && mMaximize;
    }

    public boolean isMinimize() {
        return mMaximize != null && !mMaximize;
    }

    public void toHorizontalMinimize() {
        // Ignored during a transition; setting null first makes repeated calls do nothing until
        // zoomListener settles the state.
        if (mMaximize != null) {
            mMaximize = null;
            // Pivot at the bottom-right corner so the shrunken header stays anchored there.
            mHeaderView.setPivotX(mHeaderView.getWidth());
            mHeaderView.setPivotY(mHeaderView.getHeight());
            mHeaderView.animate()
                    .scaleX(LARGE_SCALE)
                    .scaleY(LARGE_SCALE)
                    .setDuration(200)
                    .setListener(zoomListener)
                    .start();

            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /*package*/ boolean smoothSlideTo(float slideOffset) {
        // Returns true only when a portrait slide actually started.
        boolean select = false;
        if (mMaximize != null) {
            if (isLandscape()) {
                // In landscape only the shrunk state reacts, zooming back to scale 1; slideOffset
                // is ignored there.
                if (!mMaximize) {
                    mMaximize = null;
                    mHeaderView.setPivotX(mHeaderView.getWidth());
                    mHeaderView.setPivotY(mHeaderView.getHeight());
                    mHeaderView.animate()
                            .scaleX(1)
                            .scaleY(1)
                            .setDuration(200)
                            .setListener(zoomListener)
                            .start();
                }
            } else {
                int topBound = getPaddingTop();
                // Example: padding 0, mDragRange 1000 and offset 1 give y 1000, the shrunk
                // position; offset 0 gives 0.
                int y = (int) (topBound + slideOffset * mDragRange);
                if (mDragHelper.smoothSlideViewTo(mHeaderView, 0, y)) {
                    // Starts frame callbacks; computeScroll then keeps calling continueSettling
                    // until the slide ends.
                    ViewCompat.postInvalidateOnAnimation(this);
                    select = true;
                }
            }
        }
        return select;
    }

    public void updatePosition(int position) {
        // Both bars share position, maximum and buffering so either one shows the same state after
        // an orientation change.
        seekBar.setProgress(position);
        fullscreenSeekBar.setProgress(position);
        startTime.setText(Utils.toDuration(position));
    }

    public void updateBufferingPosition(int position) {
        seekBar.setSecondaryProgress(position);
        fullscreenSeekBar.setSecondaryProgress(position);
    }

    public void setMaximumValue(int maximum) {
        seekBar.setMax(maximum);
        fullscreenSeekBar.setMax(maximum);
        endTime.setText(Utils.toDuration(maximum));
    }

    /**
     * Starting to load hides visible controls and cancels their pending fade; finishing only hides
     * the spinner and leaves the controls hidden until the next tap.
     */
    public void showMediaLoading(boolean loading) {
        if (loading) {
            if (mediaLoading.getVisibility() == GONE) {
                mediaLoading.setVisibility(VISIBLE);
            }
            if (mediaControl.getVisibility() == VISIBLE) {
                if (alphaAnimator != null) {
                    alphaAnimator.cancel();
                }
                mediaControl.setVisibility(GONE);
            }
        } else {
            if (mediaLoading.getVisibility() == VISIBLE) {
                mediaLoading.setVisibility(GONE);
            }
        }
    }

    public boolean isLoading() {
        return mediaLoading.getVisibility() == VISIBLE;
    }

    /**
     * Drag state and the like, dislike and favorite buttons are left untouched; only playback
     * labels, bars, scroll position and the record button are restored.
     */
    public void reset() {
        showMediaLoading(false);
        scrollView.scrollTo(0, 0);
        startTime.setText(getContext().getString(R.string.start_time));
        endTime.setText(getContext().getString(R.string.start_time));
        seekBar.setMax(0);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        fullscreenSeekBar.setMax(0);
        fullscreenSeekBar.setProgress(0);
        fullscreenSeekBar.setSecondaryProgress(0);
        recordAudio.setText(R.string.record_sound);
        recordAudio.setCompoundDrawablesWithIntrinsicBounds(null, karaoke.getDrawable(R.drawable.record_icon_up), null, null);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        mediaControl.setVisibility(View.VISIBLE);
    }

    /**
     * Only swaps between VISIBLE and INVISIBLE, so a bar set GONE elsewhere stays GONE.
     */
    private void setShowFullscreenBar() {
        if (!isLandscape() && fullscreenSeekBar.getVisibility() == View.VISIBLE) {
            fullscreenSeekBar.setVisibility(View.INVISIBLE);
        } else if (isLandscape() && fullscreenSeekBar.getVisibility() == View.INVISIBLE) {
            fullscreenSeekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // After the fade the controls are removed, and in portrait the inline bar's thumb becomes
        // a transparent drawable so the bar shows only progress.
        mediaControl.setVisibility(View.GONE);
        if (!isLandscape()) {
            seekBar.setThumb(karaoke.getDrawable(R.color.transparent));
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Used after a zoom ends, since the header's visible size changed without a new measure.
     */
    public void refreshSize() {
        scrollView.requestLayout();
        scrollView.postInvalidate();
        requestLayout();
    }

    public void setSong(Song song) {
        songTitle.setText(song.title);
    }

    public void setMetadata(final Metadata meta) {
        // Posted, so the updates run on the view's thread after any work already queued, whichever
        // thread calls in.
        post(new Runnable() {
            @Override
            public void run() {
                // A retry still waiting belongs to the song shown before, so it is dropped.
                avatarRetry = null;
                // The literal string "NULL" is treated like a missing avatar.
                if (meta.avatar != null
                        && !meta.avatar.isEmpty()
                        && !meta.avatar.equals("NULL")
                        ) {
                    // The score appears only with an avatar; otherwise the button shows the
                    // default best-score label and icon.
                    bestScore.setText(String.valueOf(meta.score));
                    try {
                        // The result comes back through this class's onResourceReady and
                        // onLoadFailed rather than a view target; exceptions thrown while starting
                        // the request are swallowed.
                        Glide.with(OverlayLayout.this)
                                .load(meta.avatar)
                                .apply(RequestOptions.overrideOf(Utils.getPixel(96))
                                        .circleCrop()
                                )
                                .listener(OverlayLayout.this)
                                .submit();
                    } catch (Exception ignored) {
                    }
                } else {
                    bestScore.setText(R.string.best_score);
                    bestScore.setCompoundDrawablesWithIntrinsicBounds(null,
                            karaoke.getDrawable(R.drawable.best_score_up),
                            null, null);
                }

                // The metadata object is passed as the Like, so its like fields drive both
                // counters.
                updateLike(meta);

                if (meta.favorite) {
                    addToFavorite.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            karaoke.getDrawable(R.drawable.favorite_icon_down),
                            null,
                            null);
                } else {
                    addToFavorite.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            karaoke.getDrawable(R.drawable.favorite_icon_up),
                            null,
                            null);
                }
            }
        });
    }

    /**
     * Retries the same model with the same size after 5000 ms, with this listener again, until new
     * metadata arrives. Errors from the retry call are ignored.
     */
    @Override
    public boolean onLoadFailed(GlideException e, final Object model, Target<Drawable> target, boolean isFirstResource) {
        postDelayed(avatarRetry = new Runnable() {
            @Override
            public void run() {
                // Each failure replaces avatarRetry, so only the most recently scheduled retry
                // runs and any earlier one returns here.
                if (avatarRetry != this)
                    return;
                try {
                    Glide.with(OverlayLayout.this)
                            .load(model)
                            .apply(RequestOptions.overrideOf(Utils.getPixel(96))
                                    .circleCrop()
                            )
                            .listener(OverlayLayout.this)
                            .submit();
                } catch (Exception ex) {

                }
            }
        }, 5000);
        // Returning true tells Glide the failure is handled, so the target's own failure callback
        // is not called.
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The avatar becomes the best-score button's top drawable.
        bestScore.setCompoundDrawablesWithIntrinsicBounds(null, resource, null, null);
        // True marks the resource as consumed here, so the submit target is not given it.
        return true;
    }

    /**
     * Posted like setMetadata, so the counts change after any metadata update already queued.
     */
    public void updateMetadata(final Like like) {
        post(new Runnable() {
            @Override
            public void run() {
                updateLike(like);
            }
        });
    }

    private void updateLike(Like like) {
        // Each count is formatted by Utils.formatNumber, and each icon uses its "down" variant
        // when the user has voted that way.
        numberOfLike.setText(Utils.formatNumber(like.numberOfLike, getContext()));
        if (like.like) {
            numberOfLike.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    karaoke.getDrawable(R.drawable.like_icon_down),
                    null,
                    null);
        } else {
            numberOfLike.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    karaoke.getDrawable(R.drawable.like_icon_up),
                    null,
                    null);
        }

        numberOfDislike.setText(Utils.formatNumber(like.numberOfDislike, getContext()));
        if (like.dislike) {
            numberOfDislike.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    karaoke.getDrawable(R.drawable.dislike_icon_down),
                    null,
                    null);
        } else {
            numberOfDislike.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    karaoke.getDrawable(R.drawable.dislike_icon_up),
                    null,
                    null);
        }
    }

    /**
     * Posted like setMetadata and uses the same two icons.
     */
    public void updateFavorite(final boolean favorite) {
        post(new Runnable() {
            @Override
            public void run() {
                if (favorite) {
                    addToFavorite.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            karaoke.getDrawable(R.drawable.favorite_icon_down),
                            null,
                            null);
                } else {
                    addToFavorite.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            karaoke.getDrawable(R.drawable.favorite_icon_up),
                            null,
                            null);
                }
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes from updatePosition are skipped, so only user drags are forwarded.
        if (fromUser) {
            // In landscape the inline bar is ignored and only the fullscreen bar seeks; in
            // portrait either bar does. mListener must be set before the user can move a bar.
            if (!isLandscape() || seekBar.getId() != R.id.seekBar) {
                mListener.onProgressChanged(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Shows the controls at full opacity without scheduling the fade.
     */
    public void showControl() {
        if (mediaControl.getVisibility() == GONE) {
            mediaControl.setAlpha(1);
            mediaControl.setVisibility(VISIBLE);
        }
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation started by smoothSlideTo or onViewReleased one frame at a
        // time.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Never intercepts, so children get touches first and onTouchEvent only sees events no
        // child consumed; any non-down event reaching here also cancels a drag in progress.
        if (action != MotionEvent.ACTION_DOWN) mDragHelper.cancel();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean touched = false;
        // A hidden header, as after a swipe dismissal, disables dragging and taps until show().
        if (mHeaderView.getVisibility() == VISIBLE) {
            final int action = ev.getActionMasked();
            final float x = ev.getX();
            final float y = ev.getY();
            final boolean isViewUnder = mDragHelper.isViewUnder(mHeaderView, (int) x, (int) y);

            // In landscape with the header expanded or zooming, move events are withheld from the
            // drag helper so the full-screen header cannot be dragged; down and up events still go
            // through.
            if (!isLandscape() || (isLandscape() && isMinimize()) || action != MotionEvent.ACTION_MOVE) {
                mDragHelper.processTouchEvent(ev);
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mInitialMotionX = x;
                    mInitialMotionY = y;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final float adx = x - mInitialMotionX;
                    final float ady = y - mInitialMotionY;
                    // Recomputed on every move, so the direction can flip mid-gesture and the
                    // callback's ranges and clamps follow it.
                    vertical = Math.abs(ady) >= Math.abs(adx);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    final float dx = x - mInitialMotionX;
                    final float dy = y - mInitialMotionY;
                    vertical = Math.abs(dy) >= Math.abs(dx);
                    final int slop = mDragHelper.getTouchSlop();
                    // A tap is total movement under the touch slop while on the header. Example:
                    // slop 16, dx 3 and dy 4 give 25 < 256, a tap.
                    if (dx * dx + dy * dy < slop * slop && isViewUnder) {
                        // Left 0 excludes a header that is partly swiped sideways.
                        if (isMinimize() && mHeaderView.getLeft() == 0) {
                            smoothSlideTo(0);
                        } else if (isMaximize() && !isLoading()
                                && mediaRetry.getVisibility() != VISIBLE) {
                            // A tap on the expanded header shows the controls, except while
                            // loading or while the retry view is visible.
                            showMediaControl();
                        }
                    }
                    break;
                }
            }

            // The event is consumed only over the header or the description panel; elsewhere it is
            // left to other views.
            touched = (isViewUnder && isViewHit(mHeaderView, (int) x, (int) y)) ||
                    isViewHit(mDescView, (int) x, (int) y);
        }
        return touched;
    }

    private void showMediaControl() {
        // Controls already showing: a tap restarts the 4000 ms delay before the 400 ms fade, so
        // they stay up about 4.4 s after the latest tap.
        if (mediaControl.getAlpha() > 0 && mediaControl.getVisibility() == View.VISIBLE) {
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
                mediaControl.setAlpha(1);
                // If cancelling has left the controls gone, they are shown again with the portrait
                // thumb restored.
                if (mediaControl.getVisibility() == GONE) {
                    mediaControl.setVisibility(View.VISIBLE);
                    if (!isLandscape()) {
                        seekBar.setThumb(karaoke.getDrawable(R.drawable.thumb));
                    }
                }
            }
            // The animator comes from mediaControl.animate() and is reused afterwards; its
            // listener is this class.
            if (alphaAnimator == null) {
                alphaAnimator = mediaControl.animate()
                        .setDuration(400)
                        .alpha(0)
                        .setStartDelay(4000)
                        .setListener(this);
            } else {
                alphaAnimator.setDuration(400).alpha(0).setStartDelay(4000);
            }
            alphaAnimator.start();
        } else if (mediaControl.getVisibility() == GONE) {
            if (!isLandscape()) {
                seekBar.setThumb(karaoke.getDrawable(R.drawable.thumb));
            }
            mediaControl.setVisibility(View.VISIBLE);
            mediaControl.setAlpha(1);
            if (alphaAnimator == null) {
                alphaAnimator = mediaControl.animate()
                        .setDuration(400)
                        .alpha(0)
                        .setStartDelay(4000)
                        .setListener(this);
            } else {
                alphaAnimator.setDuration(400).alpha(0).setStartDelay(4000);
            }
            alphaAnimator.start();
        }
    }

    /**
     * Converts this layout's local touch point to screen coordinates and tests it against the
     * view's on-screen box, right and bottom edges excluded. Example: layout at screen (0, 100)
     * and touch (50, 20) give (50, 120).
     */
    private boolean isViewHit(View view, int x, int y) {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);
        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth() &&
                screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Measure children top-down; the seek bar gets a fixed height and takes no vertical space.
        int measuredHeight = 0;
        int measuredState = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            // Children after the space runs out are not measured at all and keep their previous
            // sizes.
            if (measuredHeight >= heightSize) {
                break;
            }

            final boolean isSeekBar = child.getId() == seekBar.getId();
            if (isSeekBar) {
                // The seek bar is measured at exactly 20 dp and adds nothing to the used height,
                // since onLayout centers it across another child's edge.
                measureChild(child, widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(Utils.convertDpToPixel(20), MeasureSpec.EXACTLY)
                );
            } else {
                // Each other child may use up to what remains. Example: height 1600 and a 600 px
                // header leave 1000 for the next child.
                measureChild(child, widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(heightSize - measuredHeight, MeasureSpec.AT_MOST));
            }
            measuredHeight += isSeekBar ? 0 : child.getMeasuredHeight();

            if (!isSeekBar) {
                measuredState = combineMeasuredStates(measuredState, child.getMeasuredState());
            }
        }

        // The reported size is always the full spec size; children only contribute their too-small
        // state bits.
        setMeasuredDimension(
                resolveSizeAndState(widthSize, widthMeasureSpec, measuredState),
                resolveSizeAndState(heightSize, heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Kept for the drag callback, which caps the description panel at this edge.
        mBottom = b;
        // During a drag or zoom (null state) no child is placed here, so the drag callback's own
        // layout calls stay in effect.
        if (mMaximize != null) {
            if (!isLandscape()) {
                // Example: 1600 measured height and a 600 px header give a 1000 px range.
                mDragRange = getMeasuredHeight() - mHeaderView.getMeasuredHeight();
                if (mMaximize) {
                    // frame bar top
                    mHeaderView.layout(
                            l,
                            t,
                            r,
                            t + mHeaderView.getMeasuredHeight());
                    // The description fills the rest, and the seek bar straddles the header's
                    // bottom edge, half above and half below.
                    mDescView.layout(
                            l,
                            t + mHeaderView.getMeasuredHeight(),
                            r,
                            b);
                    // seek bar
                    seekBar.layout(
                            l,
                            t + mHeaderView.getMeasuredHeight() - seekBar.getMeasuredHeight() / 2,
                            r,
                            t + mHeaderView.getMeasuredHeight() + seekBar.getMeasuredHeight() / 2);

                    // The scroll view's bottom changed since the last pass, so one more layout of
                    // it is requested after 100 ms; oldBottom is updated at once so this happens
                    // once per change.
                    if (oldBottom != scrollView.getBottom()) {
                        postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.requestLayout();
                                    }
                                }, 100);
                        oldBottom = scrollView.getBottom();
                    }
                    // Restores any opacity a drag lowered, and onOffsetChanged(0) reports the
                    // expanded position on every such layout pass.
                    mDescView.setAlpha(1);
                    setBackgroundColor(Color.BLACK);
                    if (mListener != null) {
                        mListener.onOffsetChanged(0);
                    }
                } else {
                    // frame bar top
                    mHeaderView.layout(
                            l,
                            mDragRange,
                            r,
                            mDragRange + mHeaderView.getMeasuredHeight());
                    // Shrunk portrait: the header sits at mDragRange, with the description and the
                    // seek bar both filling the space below it.
                    mDescView.layout(
                            l,
                            mDragRange + mHeaderView.getMeasuredHeight(),
                            r,
                            b);
                    // seek bar
                    seekBar.layout(
                            l,
                            mDragRange + mHeaderView.getMeasuredHeight(),
                            r,
                            b);
                    // scale
                    mHeaderView.setPivotX(mHeaderView.getMeasuredWidth());
                    mHeaderView.setPivotY(mHeaderView.getMeasuredHeight());
                    // The shrink factor is the small-video size setting as a percentage. Example:
                    // 40 gives scale 0.4 around the bottom-right corner.
                    mHeaderView.setScaleX(mSetting.getSizeOfSmallVideo() / 100f);
                    mHeaderView.setScaleY(mSetting.getSizeOfSmallVideo() / 100f);
                    setBackgroundColor(Color.TRANSPARENT);
                    if (mListener != null) {
                        mListener.onOffsetChanged(1);
                    }
                }
            } else {
                // Landscape has no vertical drag, so the range is 0; the header fills the layout
                // and the description collapses to zero height at the bottom.
                mDragRange = 0;
                if (!mMaximize) {
                    // frame bar top
                    mHeaderView.layout(
                            l,
                            t,
                            r,
                            b);
                    mDescView.layout(
                            l,
                            b,
                            r,
                            b);
                    // seek bar
                    seekBar.layout(
                            l,
                            b,
                            r,
                            b);
                    // scale
                    mHeaderView.setPivotX(mHeaderView.getMeasuredWidth());
                    mHeaderView.setPivotY(mHeaderView.getMeasuredHeight());
                    // Same 0.5 scale the zoom animation ends at, so a relayout after
                    // toHorizontalMinimize keeps the size.
                    mHeaderView.setScaleX(LARGE_SCALE);
                    mHeaderView.setScaleY(LARGE_SCALE);
                    setBackgroundColor(Color.TRANSPARENT);
                    if (mListener != null) {
                        mListener.onOffsetChanged(1);
                    }
                } else {
                    // frame bar top
                    mHeaderView.layout(
                            l,
                            t,
                            r,
                            b);
                    // Expanded landscape: the description collapses and the seek bar is centered
                    // on the bottom edge, so only its upper half lies inside the layout.
                    mDescView.layout(
                            l,
                            b,
                            r,
                            b);
                    // seek bar
                    seekBar.layout(
                            l,
                            b - seekBar.getMeasuredHeight() / 2,
                            r,
                            b + seekBar.getMeasuredHeight() / 2);

                    mDescView.setAlpha(1);
                    setBackgroundColor(Color.BLACK);
                    if (mListener != null) {
                        mListener.onOffsetChanged(0);
                    }
                }
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is refreshed before the visibility choices below, which depend on it.
        mOrientation = newConfig.orientation;
        // Inline bar: shown when expanded in portrait, shown when expanded in landscape only with
        // the time bar setting on, hidden otherwise.
        if (!isLandscape() && isMaximize()) {
            seekBar.setVisibility(VISIBLE);
        } else if (mSetting.isShowTimeBarInLandscape() && isLandscape() && isMaximize()) {
            seekBar.setVisibility(VISIBLE);
        } else {
            seekBar.setVisibility(GONE);
        }
        if (isLandscape()) {
            // In landscape the inline bar's thumb is always transparent.
            seekBar.setThumb(karaoke.getDrawable(R.color.transparent));
        }
        setShowFullscreenBar();
    }

    private boolean isLandscape() {
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        mListener = listener;
    }

    /**
     * Restores visibility after a swipe dismissal, which hid both this layout and the header.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        if (mHeaderView != null && mHeaderView.getVisibility() != VISIBLE) {
            mHeaderView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Receives the drag fraction (0 expanded, 1 shrunk) from drags and layouts, user seeks in the
     * units given to setMaximumValue, and a call when a release settles the header sideways.
     */
    public interface OnViewChangeListener {
        void onOffsetChanged(float offset);

        void onProgressChanged(int progress);

        void onHide();
    }

    /**
     * Only the header can be captured; the vertical flag from onTouchEvent decides whether its
     * ranges and clamps allow a vertical slide or a horizontal dismissal from the shrunk position.
     */
    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mHeaderView && child.getVisibility() == VISIBLE;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top,
                                          int dx, int dy) {
            int headerBottom;

            // Horizontal moves, and all moves in landscape, only shift and fade the header on its
            // bottom row; no scaling or state change happens here.
            if (left != 0 || isLandscape()) {
                mHeaderView.layout(left, mDragRange, getWidth(), mDragRange + mHeaderView.getHeight());
                // Fades with half the offset, where left / 2 is integer division. Example: width
                // 1000 and left -400 give 1 - 200/1000 = 0.8.
                mHeaderView.setAlpha(1 - ((float) (Math.abs(left / 2)) / getWidth()));

                // Fully off the left edge, the layout and header are hidden, and 300 ms later the
                // header is reset to opacity 1 at left 0 while still invisible, ready for show().
                if (left <= (-getWidth())) {
                    setVisibility(INVISIBLE);
                    mHeaderView.setVisibility(INVISIBLE);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mHeaderView.setAlpha(1);
                            mHeaderView.layout(0, mDragRange, getWidth(), mDragRange + mHeaderView.getHeight());
                        }
                    }, 300);
                }
                return;
            }

            // Example: top 500 with a range of 1000 gives 0.5.
            mDragOffset = (float) top / mDragRange;
            // frame bar top
            mHeaderView.setPivotX(mHeaderView.getWidth());
            mHeaderView.setPivotY(mHeaderView.getHeight());
            // Scale falls linearly from 1 to the setting fraction. Example: size 40 and offset 0.5
            // give 1 - 0.5 × 0.6 = 0.7.
            mHeaderView.setScaleX(1f - mDragOffset * (1 - mSetting.getSizeOfSmallVideo() / 100f));
            mHeaderView.setScaleY(1f - mDragOffset * (1 - mSetting.getSizeOfSmallVideo() / 100f));
            // The description fades only to two thirds opacity at the bottom.
            mDescView.setAlpha(1f - mDragOffset / 3f);
            setBackgroundColor(Utils.getColorIn(1 - mDragOffset, Color.TRANSPARENT, Color.BLACK));
            headerBottom = mHeaderView.getHeight() + top;
            mHeaderView.layout(
                    left,
                    top,
                    mHeaderView.getWidth(),
                    headerBottom);
            // The description's top trails the header by up to half the header's height as it
            // drops, capped at the last layout's bottom edge.
            int descViewTop = Math.min(mBottom, headerBottom + (int) (mHeaderView.getHeight() / 2 * mDragOffset));
            mDescView.layout(
                    left,
                    descViewTop,
                    mDescView.getWidth(),
                    mBottom);
            // The seek bar stays centered on the description's top edge.
            seekBar.layout(
                    left,
                    descViewTop - seekBar.getMeasuredHeight() / 2,
                    mDescView.getWidth(),
                    descViewTop + seekBar.getMeasuredHeight() / 2);

            // Exact end positions set the final state; anywhere between makes it null, which stops
            // onLayout from repositioning children mid-drag and hides the inline bar.
            if (top == 0) {
                mMaximize = true;
                if (seekBar.getVisibility() == View.GONE) {
                    seekBar.setVisibility(View.VISIBLE);
                }
            } else if (top == mDragRange) {
                mMaximize = false;
            } else {
                mMaximize = null;
                if (seekBar.getVisibility() == View.VISIBLE) {
                    seekBar.setVisibility(View.GONE);
                }
            }

            if (mListener != null) {
                mListener.onOffsetChanged(mDragOffset);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int top = getPaddingTop();
            int left = getPaddingLeft();
            // Settles down on any downward fling, or when released still past halfway; otherwise
            // back to the top.
            if (yvel > 0 || (yvel == 0 && mDragOffset > .5f)) {
                top += mDragRange;
            }
            // Dismissal needs the header at the shrunk height and either a mainly horizontal
            // leftward fling faster than 400 px/s or a still release more than half the width to
            // the left; it then settles one full width to the left.
            if (((Math.abs(xvel) > Math.abs(yvel)) && xvel < -400 ||
                    (releasedChild.getLeft() < (-getWidth() / 2)) && xvel == 0) &&
                    releasedChild.getTop() == mDragRange) {
                top = mDragRange;
                left -= getWidth();
            }
            mDragHelper.settleCapturedViewAt(left, top);
            invalidate();
            // onHide fires whenever the settle target's left is not 0.
            if (left != 0 && mListener != null) {
                mListener.onHide();
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // Returning 0 for a horizontal gesture on a header already moved left keeps the helper
            // from treating it as a vertical drag.
            if (!vertical && child.getLeft() < 0) {
                return 0;
            }
            return mDragRange;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Horizontal dragging is allowed only for a horizontal gesture with the header at the
            // shrunk height or shrunk in landscape.
            if (!vertical &&
                    (child.getTop() == mDragRange || (isLandscape() && isMinimize()))
                    ) {
                return getWidth();
            }
            return 0;
        }


        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int topBound = getPaddingTop();
            // Keeps the header between the top padding and the bottom edge less its height and
            // bottom padding.
            final int bottomBound = getHeight() - mHeaderView.getHeight()
                    - mHeaderView.getPaddingBottom();

            final int newTop = Math.min(Math.max(top, topBound), bottomBound);

            // During a sideways swipe the header stays pinned at mDragRange.
            if (!vertical && child.getLeft() < 0) {
                return mDragRange;
            }

            return newTop;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int leftBound;

            // Vertical gestures, and headers away from the shrunk position, cannot move sideways.
            if (vertical ||
                    (child.getTop() != mDragRange
                            && !(isLandscape() && isMinimize()))) {
                return 0;
            }

            leftBound = getPaddingLeft();
            // Left may range from one full width off-screen to the left padding, so the header
            // cannot be swiped right past its start.
            return Math.min(Math.max(left, -getWidth()), leftBound);
        }
    }
}
