/*
 * Plays one karaoke record streamed from the server through ExoPlayer, and around it shows a paged
 * comment thread, a sliding panel with the replies to one comment, a top-records panel and a
 * sticker picker. onCreate sets up shared state, views, audio focus, the handler and the player,
 * in that order. loadRecordAndMetadata then fetches the record details on a worker thread, which
 * prepares playback, while showComment loads the first comment page on its own thread. Most
 * network work runs on Thread fields that also serve as "already running" guards, and results come
 * back through runOnUiThread. Comment posts and comment likes go through per-key queues in
 * actions, which addComment() and likeComment() drain. The helpers list(), adapter(), view(),
 * page() and their kin pick the reply-panel objects whenever commentParent is set, so one code
 * path serves both lists.
 */
package huu.phong.karaokeonline.activities;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.CommentAdapter;
import huu.phong.karaokeonline.adapter.PagerAdapter;
import huu.phong.karaokeonline.adapter.RecordAdapter;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.api.Signature;
import huu.phong.karaokeonline.decorator.DividerItemDecorator;
import huu.phong.karaokeonline.fragments.StickerFragment;
import huu.phong.karaokeonline.interpolator.BounceInterpolator;
import huu.phong.karaokeonline.listener.ItemClickListener;
import huu.phong.karaokeonline.listener.ScrollListener;
import huu.phong.karaokeonline.media.KaraokeLoadControl;
import huu.phong.karaokeonline.model.Comment;
import huu.phong.karaokeonline.model.CommentList;
import huu.phong.karaokeonline.model.Comments;
import huu.phong.karaokeonline.model.Like;
import huu.phong.karaokeonline.model.LoadingListener;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.model.Records;
import huu.phong.karaokeonline.model.Sticker;
import huu.phong.karaokeonline.model.StickerGroup;
import huu.phong.karaokeonline.model.StickerList;
import huu.phong.karaokeonline.model.UploadData;
import huu.phong.karaokeonline.task.CancelableThread;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.tools.Utils;
import huu.phong.karaokeonline.transformation.BorderCircleTransformation;
import huu.phong.karaokeonline.view.CommentViewHolder;
import huu.phong.karaokeonline.view.RichEditText;
import huu.phong.karaokeonline.view.VisualizerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The activity is the listener for almost everything it owns: player events, seek bar, text input,
 * popup and options menus, Glide bitmap loads, audio focus, swipe refresh, recycler recycling,
 * sticker clicks, upload progress and comment-row callbacks. Each callback is routed by view id,
 * request code or state, so a new event source that reuses one of these interfaces must be told
 * apart inside the existing switch.
 */
public class RecordPlayerActivity extends BaseActivity implements Animator.AnimatorListener,
        AudioManager.OnAudioFocusChangeListener, SwipeRefreshLayout.OnRefreshListener, PopupMenu.OnMenuItemClickListener,
        RecyclerView.RecyclerListener, TextWatcher, MenuItem.OnMenuItemClickListener, View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener, RequestListener<Bitmap>, Player.EventListener,
        StickerFragment.StickerListener, KaraokeLoadControl.OnBufferingListener,
        LoadingListener, OnClickListener, CommentViewHolder.Listener, RichEditText.CommitListener {

    /**
     * Receives a blurred copy of the cover bitmap in onResourceReady. Tapping it cycles the
     * visualizer type.
     */
    private ImageView blurCover;
    private TextView togglePlay, startTime, endTime, tapToAddComment, recordTitle, loadingPercent;
    private TabLayout mTabs;
    private AppCompatSeekBar seekBar;
    private ImageButton repeatRecord, gotoAuthor;

    private ImageView cover;
    private Animation rotation;

    private View loadingRecord, failedRecord, addCommentView, commentLoadingFailed, loadingComment,
            childViewComments, loadingChildComment, uploadingPercentage, container,
            topRecordView, loadingTopRecord, loadingTopRecordError, stickerView, loadingStickerError;

    private Button retryRecord, reloadComment;
    private ImageView addComment;
    private RichEditText commentContent;

    /**
     * mComments is the top-level thread and childComments holds the replies of commentParent.
     * mComments is created once in init and reused across onNewIntent, while childComments is
     * created in initView. Both are handed to their adapters by reference, so they are mutated in
     * place and never replaced.
     */
    private CommentList mComments, childComments;
    private CommentAdapter adapter, childAdapter;
    private RecyclerView listComment, listChildComment, topRecords;
    private SwipeRefreshLayout refreshList, refreshChildList;

    private RecordAdapter mRecordAdaptor;
    private List<Record> mTopRecords;
    /**
     * Scroll listeners that call loadMore near the end of their list. Their isLoadMore checks
     * require a page token and no pending navigator, so paging stops while a deep-link search is
     * driving the loads.
     */
    private ScrollListener updateListener, childUpdateListener;

    /**
     * Next-page tokens returned by the server for the top-level and reply lists. Null means the
     * next load replaces the list from the first page, and non-null means it appends.
     * commentLoaded sets them, and init, onRefresh and onViewReplyClick reset them.
     */
    private String mPage, mChildPage;

    private VisualizerView visualizer;

    /**
     * The comment to scroll to, built from the launching intent's commentId and optional parentId.
     * navigator() clears it once the comment is found or the search gives up.
     */
    private Comment navigator;
    /**
     * Non-null while the reply panel is open. It is the element of mComments whose replies are
     * shown, so changes to its reply count or hasChild flag show up in the top-level row as well.
     */
    private Comment commentParent;

    /**
     * These two are CancelableThreads because opening or closing the reply panel must abandon an
     * in-flight request whose result belongs to the other list. Cancelled runs return without
     * clearing their field, so the code that cancels them sets the field to null itself.
     */
    private CancelableThread addCommentThread, loadingCommentThread;
    /**
     * Each of these is non-null only while its task runs. Its run() sets it back to null at the
     * end, and most callers test for null before starting, so a second tap shows "processing" or
     * is ignored instead of sending a duplicate request.
     */
    private Thread likeThread, updateTimeThread, loadingRecordThread,
            deleteCommentThread, deleteThread, likeCommentThread, reportThread, loadingTopRecordThread, loadingStickerThread;

    private Handler handler;
    private Record mRecord;
    private SimpleExoPlayer mediaPlayer;
    private CacheDataSourceFactory dataSourceFactory;
    private DefaultExtractorsFactory extractorsFactory;
    /**
     * running keeps the update-time ticker alive and is cleared in onDestroy. addAfterShow makes
     * the compose view open once a reply list has loaded. repeat makes STATE_ENDED restart
     * playback.
     */
    private boolean running = true, addAfterShow, repeat;

    /**
     * mRecordSuccess is true once record details were fetched; it picks re-prepare versus refetch
     * on retry and lets STATE_IDLE show the failure view. refresh marks a swipe refresh, so the
     * spinner is used instead of the loading view. newMedia lets the first STATE_IDLE after init
     * pass without showing failure.
     */
    private boolean mRecordSuccess, mCommentSuccess, refresh, newMedia;

    /**
     * File the camera app writes to. takePhoto sets it before launching the camera, and
     * onActivityResult reads it back under TAKE_PHOTO_CODE.
     */
    private File mPhoto;

    private AudioManager mAudioManager;

    /**
     * Set only when a focus loss stopped playback, so onAudioFocusChange resumes on focus gain
     * only if it was the one that paused.
     */
    private boolean paused;

    /**
     * Pending-action queues keyed by LIKE_AND_DISLIKE and COMMENT. checkAndGet creates them, and
     * init empties the map for a new record.
     */
    private SparseArray<LinkedBlockingQueue<Comment>> actions;

    /**
     * Position in list() of the comment being edited, or -1 for a new comment. It also carries a
     * comment position across the login screen for comment likes. Every path that consumes it sets
     * it back to -1.
     */
    private int currentIndex;

    /**
     * Custom load control passed to the player. It calls back onLoading and onBuffering on this
     * activity.
     */
    private KaraokeLoadControl loadControl;

    private PopupMenu photoMenu;

    /**
     * Counts cover-load failures for onLoadFailed. It starts at 0 and is compared before it is
     * incremented.
     */
    private int retryLoadCoverCount;

    private AudioFocusRequest audioFocusRequest;

    /**
     * On the first call (mComments still null) it creates the shared collections and the cover
     * rotation animation. Later calls come from onNewIntent and reuse those objects: they stop the
     * player, drop the queued actions, clear the comment list and the top records, and reset the
     * paging and success flags. Both paths then set newMedia and clear currentIndex.
     */
    private void init() {
        if (mComments == null) {
            mComments = new CommentList();
            mRecord = new Record();
            actions = new SparseArray<>();
            rotation = AnimationUtils.loadAnimation(this, R.anim.turn_around);
            mTopRecords = new ArrayList<>();
        } else {
            actions.clear();
            mediaPlayer.stop();
            mPage = null;
            mRecordSuccess = false;
            mCommentSuccess = false;
            // Null with update=false takes the rebuild branch of updateResult. That clears list(),
            // resets the scroll listener, hides loading views and parks the reply panel, leaving
            // an empty thread for the new record.
            updateResult(null, false);
            mTopRecords.clear();
            mRecordAdaptor.notifyDataSetChanged();
        }
        // Set after stop(), so the player's next idle report for this record is treated as
        // expected and does not bring up the failure view.
        newMedia = true;
        currentIndex = -1;
    }

    /**
     * list() and the helpers below it pick the reply-panel object when commentParent is set and
     * the top-level one otherwise. Loading, posting, liking and deleting therefore always act on
     * whichever list is on screen when they run.
     */
    private CommentList list() {
        return commentParent != null ? childComments : mComments;
    }

    private RecyclerView view() {
        return commentParent != null ? listChildComment : listComment;
    }

    private CommentAdapter adapter() {
        return commentParent != null ? childAdapter : adapter;
    }

    private ScrollListener updateListener() {
        return commentParent != null ? childUpdateListener : updateListener;
    }

    private String page() {
        return commentParent != null ? mChildPage : mPage;
    }

    /**
     * Stores the token into whichever list is active. commentLoaded calls it from the loading
     * thread, so the slot is chosen by commentParent at the moment the response arrives.
     */
    private void setPage(String page) {
        if (commentParent != null) {
            mChildPage = page;
        } else {
            mPage = page;
        }
    }

    /**
     * Toggles the full-area progress view of the active list. It is used only for first-page
     * loads; later pages use the adapter's footer.
     */
    private void loading(boolean show) {
        if (commentParent != null) {
            Utils.show(loadingChildComment, show);
        } else {
            Utils.show(loadingComment, show);
        }
    }

    private void showEmpty(boolean empty) {
        if (empty) {
            adapter().setEmpty(true);
        } else {
            adapter().setEmpty(false);
        }
    }

    /**
     * Drives the pull-to-refresh spinner of the active list. updateResult turns it off after each
     * first-page result.
     */
    private void refresh(boolean refreshing) {
        if (commentParent != null) {
            refreshChildList.setRefreshing(refreshing);
        } else {
            refreshList.setRefreshing(refreshing);
        }
    }

    /**
     * The order matters. init must run before initView, because initView hands mComments and
     * mTopRecords to adapters. initView must run before initMedia, which uses visualizer and
     * container. The handler must exist before media sources are built with it. The record is
     * loaded last, once the player and views are ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setContentView(R.layout.activity_record_player);
        initView();
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // On API 26 and above, focus is requested with an AudioFocusRequest kept in a field,
        // because onDestroy must hand the same object to abandonAudioFocusRequest. Older versions
        // use the listener-based call and abandon by listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            mAudioManager.requestAudioFocus(audioFocusRequest);
        } else {
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        initHandler();
        initMedia();
        loadRecordAndMetadata(getIntent());
    }

    /**
     * The handler is created on the main thread in onCreate, so handleMessage runs on the main
     * looper. It serves UPDATE_SECOND_PROGRESS, which onBuffering sends, by copying the buffered
     * position into the seek bar's secondary progress. Returning false for other messages leaves
     * them to the Handler's own handleMessage. The same handler is passed to every
     * ExtractorMediaSource for its event callbacks.
     */
    private void initHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean processed = false;
                switch (msg.what) {
                    case UPDATE_SECOND_PROGRESS:
                        if (mediaPlayer != null) {
                            seekBar.setSecondaryProgress((int) mediaPlayer.getBufferedPosition());
                            processed = true;
                        }
                        break;
                }
                return processed;
            }
        });
    }

    /**
     * Builds a SimpleExoPlayer with adaptive track selection and the custom KaraokeLoadControl,
     * and registers this activity for player events. Media is read over HTTP, with the app name as
     * the user agent, through a disk cache in cacheDir/record. The cache evicts least recently
     * used data above 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private void initMedia() {
        DefaultRenderersFactory renderFactory = new DefaultRenderersFactory(this);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        loadControl = new KaraokeLoadControl(this);
        mediaPlayer = ExoPlayerFactory.newSimpleInstance(renderFactory, trackSelector, loadControl);
        mediaPlayer.addListener(this);
        DefaultHttpDataSourceFactory userAgent = new DefaultHttpDataSourceFactory(getString(R.string.app_name));
        SimpleCache downloadCache = new SimpleCache(
                new File(getCacheDir().getAbsolutePath() + "/record"),
                new LeastRecentlyUsedCacheEvictor(50 * 1024 * 1024));
        dataSourceFactory = new CacheDataSourceFactory(downloadCache, userAgent, 3);
        extractorsFactory = new DefaultExtractorsFactory();
        // playWhenReady is set up front, so each later prepareMedia starts playback as soon as
        // enough data is buffered, with no extra play call.
        mediaPlayer.setPlayWhenReady(true);
        // Attaching the visualizer to the player's audio session needs RECORD_AUDIO. Without it, a
        // long snackbar offers to request it, and onRequestPermissionsResult attaches the session
        // under LOAD_VISUALIZE_ACCEPT if the user grants it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            visualizer.setAudioSession(mediaPlayer.getAudioSessionId());
        } else {
            final Snackbar snackbar = Snackbar.make(container, R.string.visualizer_need_record_audio_permission, SNACKBAR_LONG)
                    .setAction(R.string.accept, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            android.support.v4.app.ActivityCompat.requestPermissions(RecordPlayerActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    LOAD_VISUALIZE_ACCEPT);
                        }
                    });
            // Tapping anywhere on the snackbar body dismisses it. Only the action button requests
            // the permission.
            snackbar.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }
    }

    /**
     * Looks up and wires every view: toolbar, player controls, the two comment lists with their
     * adapters and paging listeners, the top-records list and the sticker pager. Adapters get the
     * collections created in init, so init must have run first.
     */
    private void initView() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        container = findViewById(R.id.container);
        blurCover = findViewById(R.id.blurCover);
        blurCover.setOnClickListener(this);
        cover = findViewById(R.id.audioCover);
        cover.setOnClickListener(this);
        startTime = findViewById(R.id.startTime);
        gotoAuthor = findViewById(R.id.gotoAuthor);
        gotoAuthor.setOnClickListener(this);
        repeatRecord = findViewById(R.id.repeatRecord);
        repeatRecord.setOnClickListener(this);

        seekBar = findViewById(R.id.seekBar);
        // Below API 23 the seek bar thumb is replaced with R.drawable.thumb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            seekBar.setThumb(KaraokeOnline.getInstance().getDrawable(R.drawable.thumb));
        }
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setPadding(0, 0, 0, 0);
        // The thumb stays invisible until the record is actually playing. gettingAndPrepare raises
        // its alpha to 255 once the player reports a position, and onNewIntent hides it again.
        seekBar.getThumb().setAlpha(0);

        endTime = findViewById(R.id.endTime);

        togglePlay = findViewById(R.id.togglePlay);
        togglePlay.setOnClickListener(this);
        loadingRecord = findViewById(R.id.loadingRecord);
        failedRecord = findViewById(R.id.recordFailed);
        retryRecord = findViewById(R.id.retryRecord);
        retryRecord.setOnClickListener(this);
        recordTitle = findViewById(R.id.recordTitle);
        // The global-layout callback (onGlobalLayout) widens the seek bar's touch area after every
        // layout pass.
        container.getViewTreeObserver().addOnGlobalLayoutListener(this);

        refreshList = findViewById(R.id.refreshList);
        refreshList.setOnRefreshListener(this);
        refreshList.setColorSchemeColors(Utils.getColor(this, R.color.colorAccent));

        listComment = findViewById(R.id.listComment);
        listComment.setRecyclerListener(this);
        // With no item animator, the frequent notifyDataSetChanged and notifyItemChanged calls
        // redraw rows without change animations.
        listComment.setItemAnimator(null);
        listComment.addOnItemTouchListener(new ItemClickListener(listComment, this));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listComment.setLayoutManager(layoutManager);
        // Tapping an image comment opens ViewPhotoActivity. For image comments the comment text is
        // the image link, so it is passed as photoLink.
        listComment.setAdapter(adapter = new CommentAdapter(mComments, layoutManager, new OnClickListener() {
            @Override
            public void onViewClicked(int position) {
                Comment comment = mComments.get(position);
                if (comment.type == TYPE_IMAGE) {
                    final Intent intent = new Intent(RecordPlayerActivity.this, ViewPhotoActivity.class);
                    intent.putExtra("photoLink", comment.comment);
                    startActivity(intent);
                }
            }
        }));

        // One divider decorator is shared by the comment list, the reply list and the top-records
        // list.
        DividerItemDecorator itemDecorator = new DividerItemDecorator(
                android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.divider));
        listComment.addItemDecoration(itemDecorator);
        // Paging in the top-level list is allowed only while mPage holds a token and no navigator
        // is pending. The same loadMore serves both lists, because page() chooses the active
        // token.
        listComment.addOnScrollListener(updateListener = new ScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                RecordPlayerActivity.this.loadMore();
            }

            @Override
            public boolean isLoadMore() {
                return !Utils.isNull(mPage) && navigator == null;
            }
        });
        commentLoadingFailed = findViewById(R.id.commentLoadingFailed);
        reloadComment = findViewById(R.id.reloadComment);
        reloadComment.setOnClickListener(this);
        loadingComment = findViewById(R.id.loadingComment);
        tapToAddComment = findViewById(R.id.tapToAddComment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tapToAddComment.setElevation(20.0F);
        }
        tapToAddComment.setOnClickListener(this);
        addCommentView = findViewById(R.id.addCommentView);
        addCommentView.setOnClickListener(this);
        commentContent = findViewById(R.id.commentContent);
        commentContent.setListener(this);
        commentContent.addTextChangedListener(this);

        addComment = findViewById(R.id.addComment);
        visualizer = findViewById(R.id.visualizer);
        visualizer.setType(setting.getVisualizerType());
        childViewComments = findViewById(R.id.childViewComments);
        loadingChildComment = findViewById(R.id.loadingChildComment);
        refreshChildList = findViewById(R.id.refreshChildList);
        refreshChildList.setOnRefreshListener(this);
        refreshChildList.setColorSchemeColors(Utils.getColor(this, R.color.colorAccent));
        listChildComment = findViewById(R.id.listChildComment);
        listChildComment.setRecyclerListener(this);
        listChildComment.setItemAnimator(null);
        listChildComment.addOnItemTouchListener(new ItemClickListener(listChildComment, this));
        final LinearLayoutManager childLayoutManager = new LinearLayoutManager(this);
        listChildComment.setLayoutManager(childLayoutManager);
        // The reply adapter gets childComments, created here. The row-click handler reads from
        // childComments rather than mComments.
        listChildComment.setAdapter(childAdapter = new CommentAdapter(childComments = new CommentList(),
                childLayoutManager, new OnClickListener() {
            @Override
            public void onViewClicked(int position) {
                Comment comment = childComments.get(position);
                if (comment.type == TYPE_IMAGE) {
                    final Intent intent = new Intent(RecordPlayerActivity.this, ViewPhotoActivity.class);
                    intent.putExtra("photoLink", comment.comment);
                    startActivity(intent);
                }
            }
        }, true));
        listChildComment.addItemDecoration(itemDecorator);
        // Same rule as the top-level listener, but gated on the reply token mChildPage.
        listChildComment.addOnScrollListener(childUpdateListener = new ScrollListener(childLayoutManager) {
            @Override
            public void onLoadMore() {
                RecordPlayerActivity.this.loadMore();
            }

            @Override
            public boolean isLoadMore() {
                return !Utils.isNull(mChildPage) && navigator == null;
            }
        });

        View header = findViewById(R.id.replyTitleView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lifts the reply panel header above the list content on API 21 and above.
            header.setElevation(Utils.convertDpToPixel(10));
        }

        uploadingPercentage = findViewById(R.id.uploadingPercentage);
        loadingPercent = findViewById(R.id.loadingPercent);

        topRecordView = findViewById(R.id.topRecordView);
        topRecords = findViewById(R.id.topRecords);
        topRecords.setLayoutManager(new LinearLayoutManager(this));
        // The top-records adapter gets this activity as its click listener, so onViewClicked opens
        // the tapped record.
        topRecords.setAdapter(mRecordAdaptor = new RecordAdapter(mTopRecords, this,
                R.string.empty_top_record, R.string.empty_top_record_hint));
        topRecords.addItemDecoration(itemDecorator);
        loadingTopRecord = findViewById(R.id.loadingTopRecord);
        loadingTopRecordError = findViewById(R.id.loadingTopRecordError);

        stickerView = findViewById(R.id.stickerView);
        mViewPager = findViewById(R.id.viewPager);
        mTabs = findViewById(R.id.tabs);

        loadingSticker = findViewById(R.id.loadingSticker);
        loadingStickerError = findViewById(R.id.loadingStickerError);

        // Stickers are set up at view creation, either from the cached list or by starting a
        // download.
        setupSticker();
    }

    private ViewPager mViewPager;
    private View loadingSticker;

    /**
     * Without cached stickers, it starts loadingSticker, which stores the list in settings and
     * calls this method again, now taking the cached branch. With stickers, it builds one
     * StickerFragment page per sticker group and one tab per page, in the same order, so tab i
     * takes the icon of groups.get(i). reloadSticker also calls this method after a failure.
     */
    private void setupSticker() {
        if (!setting.hasSticker()) {
            loadingSticker();
        } else {
            Utils.show(loadingSticker, false);
            final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager()) {
                @Override
                public CharSequence getPageTitle(int position) {
                    return null;
                }
            };
            final StickerList stickers = setting.getStickers();
            // Keeps one page on each side of the current one alive while swiping between sticker
            // groups.
            mViewPager.setOffscreenPageLimit(1);
            for (StickerGroup group : stickers.groups) {
                StickerFragment fragment = new StickerFragment();
                fragment.setSticker(group);
                // Every page gets the same title string, and getPageTitle above returns null, so
                // tabs show only the icons set below.
                adapter.addFragment(getString(R.string.sticker_tab), fragment);
            }
            mViewPager.setAdapter(adapter);
            mTabs.setupWithViewPager(mViewPager);

            // Each tab shows the icon of its sticker group
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                final TabLayout.Tab tab = mTabs.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(R.layout.big_icon_tab);
                    // Returning true from onResourceReady tells Glide the drawable was handled,
                    // after it has been set as the tab icon. Returning false on failure lets
                    // Glide's default failure handling run, and the tab keeps no icon.
                    load(stickers.groups.get(i).image, null, RequestOptions.overrideOf(Utils.getPixel(96)),
                            new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                            boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target,
                                                               DataSource dataSource,
                                                               boolean isFirstResource) {
                                    tab.setIcon(drawable);
                                    return true;
                                }
                            });
                }
            }
        }
    }

    /**
     * Runs only if no sticker download is in progress. It fetches the sticker list for the encoded
     * account id on a worker thread and stores it in settings. On success it reruns setupSticker;
     * on failure it shows the error view, whose button calls reloadSticker.
     */
    private void loadingSticker() {
        if (loadingStickerThread == null) {
            Utils.show(loadingSticker, true);
            Utils.show(loadingStickerError, false);
            loadingStickerThread = new Thread() {
                @Override
                public void run() {
                    try {
                        final String encodeId = Utils.getEncode(setting.getAccountId());
                        final StickerList stickerList = Utils.getObject(KaraokeOnlineAPI.getInstance().getSticker(encodeId),
                                StickerList.class);
                        setting.setStickers(stickerList);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupSticker();
                                Utils.show(loadingSticker, false);
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.show(loadingSticker, false);
                                Utils.show(loadingStickerError, true);
                            }
                        });
                    }
                    loadingStickerThread = null;
                }
            };
            loadingStickerThread.start();
        }
    }

    /**
     * Accepts two launch forms: a data Uri with id and songId query parameters, or the extras "id"
     * and "songId". A data Uri missing either parameter closes the screen at once.
     */
    private void loadRecordAndMetadata(Intent intent) {
        if (intent.getData() != null) {
            final Uri data = intent.getData();
            String id = data.getQueryParameter("id");
            final String songId = data.getQueryParameter("songId");
            if (id == null || id.isEmpty() || songId == null || songId.isEmpty()) {
                finish();
                return;
            }
            mRecord.songId = Long.parseLong(songId);
            mRecord.account = id;
        } else {
            // Without a data Uri, a missing songId extra becomes 0 and a missing id extra becomes
            // null.
            mRecord.songId = intent.getLongExtra("songId", 0);
            mRecord.account = intent.getStringExtra("id");
        }
        final String commentId = intent.getStringExtra("commentId");
        // When commentId passes the Utils.isZero check, navigator is built from it, and parentId
        // is added when that also passes. After each comment page, navigator() uses it to find and
        // highlight that comment.
        if (!Utils.isZero(commentId)) {
            navigator = new Comment();
            navigator.commentId = commentId;
            final String parentId = intent.getStringExtra("parentId");
            if (!Utils.isZero(parentId)) {
                navigator.parent = parentId;
            }
        } else {
            navigator = null;
        }
        // Record details and the first comment page are fetched in parallel, each on its own
        // thread.
        gettingAndPrepare();
        showComment();

        final String notificationId = intent.getStringExtra("notificationId");
        // Marks the notification that opened this screen as read, on a fire-and-forget thread.
        // Failures are only printed and do not affect the screen.
        if (!Utils.isZero(notificationId)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        KaraokeOnlineAPI.getInstance().read(Utils.getEncode(setting.getAccountId()), notificationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Drains the COMMENT queue one item at a time. It peeks at the head, sends it, and polls it
     * off only after a success or a reply without a commentId. A network failure leaves the item
     * at the head and stops, and the retry snackbar calls this method again. A call while a drain
     * is running only logs; items added meanwhile are picked up by the running loop's isEmpty
     * check. Cancelling the thread empties the whole queue.
     */
    private void addComment() {
        if (addCommentThread != null) {
            System.out.println("add comment thread is running");
        } else {
            addCommentThread = new CancelableThread() {
                @Override
                public void run() {
                    final LinkedBlockingQueue<Comment> actions = checkAndGet(COMMENT);
                    while (!actions.isEmpty()) {
                        if (isCancelled()) {
                            actions.clear();
                            return;
                        }
                        final Comment comment = actions.peek();

                        try {
                            // A non-null commentId asks the server to replace that comment (an
                            // edit), and a non-null parent makes it a reply. Every id and the text
                            // go through Utils.getEncode.
                            final String responseBody = KaraokeOnlineAPI.getInstance().addComment(mRecord.account, String.valueOf(mRecord.songId),
                                    Utils.getEncode(setting.getAccountId()), Utils.getEncode(comment.comment), comment.type,
                                    comment.width, comment.height, Utils.getEncode(comment.commentId),
                                    Utils.getEncode(comment.parent));
                            if (this.isCancelled()) {
                                actions.clear();
                                return;
                            }
                            final Comment newComment = Utils.getObject(responseBody, Comment.class);
                            // A reply without a commentId counts as a rejected post. A snackbar is
                            // shown and the item is dropped, not retried.
                            if (Utils.isNull(newComment.commentId)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(container, R.string.add_comment_failed, SNACKBAR_LONG).show();
                                    }
                                });
                                actions.poll();
                                continue;
                            }
                            // If the returned comment is found in the list (an edit), it replaces
                            // the old entry in place and is flagged modified. Otherwise it is
                            // inserted at the top and flagged just. The list is changed on this
                            // worker thread, and the adapter is notified afterwards on the UI
                            // thread.
                            final int index = list().indexOf(newComment);
                            if (index >= 0) {
                                newComment.modified = true;
                                list().set(index, newComment);
                            } else {
                                newComment.just = true;
                                list().add(0, newComment);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // index -1 means an insertion. The parent's reply count grows
                                    // when the reply panel is open, the whole list redraws and it
                                    // scrolls to the top. An edit redraws and scrolls to that row
                                    // only.
                                    if (index == -1) {
                                        if (commentParent != null) {
                                            commentParent.numberOfReply++;
                                        }
                                        adapter().notifyDataSetChanged();
                                        view().scrollToPosition(0);
                                    } else {
                                        adapter().notifyItemChanged(index);
                                        view().scrollToPosition(index);
                                    }
                                    showEmpty(false);

                                    // An image comment means the upload started by uploadPhoto is
                                    // finished, so the upload progress view is hidden.
                                    if (newComment.type == TYPE_IMAGE) {
                                        Utils.show(uploadingPercentage, false);
                                    }
                                }
                            });
                            actions.poll();
                        } catch (Exception e) {
                            // A cancellation that lands during a failed request drops the queue
                            // silently, with no retry offer.
                            if (this.isCancelled()) {
                                actions.clear();
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (comment.type == TYPE_IMAGE) {
                                        Utils.show(uploadingPercentage, false);
                                    }
                                    final Snackbar snackbar = Snackbar.make(container, R.string.network_connection_error, SNACKBAR_INDEFINITE)
                                            .setAction(R.string.retry_button, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    addComment();
                                                }
                                            });
                                    snackbar.getView().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            snackbar.dismiss();
                                        }
                                    });
                                    snackbar.show();
                                }
                            });
                            // Stopping here keeps the failed item and everything behind it queued
                            // in order until the retry runs.
                            break;
                        }
                    }
                    // Lets the retry snackbar, or the next queued comment, start a new drain. The
                    // cancelled paths return before this line, which is why onBackPressed and
                    // onViewReplyClick clear the field themselves.
                    addCommentThread = null;
                }
            };
            addCommentThread.start();
        }
    }

    /**
     * Closes the compose UI: it hides the keyboard, the sticker panel and the compose view, clears
     * focus and text, and resets currentIndex. Callers that queue a comment read currentIndex
     * before calling this.
     */
    private void hideViewAndKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentContent.getWindowToken(), 0);

        Utils.show(stickerView, false);

        if (addCommentView.getVisibility() == View.VISIBLE) {
            addCommentView.setVisibility(View.GONE);
        }
        commentContent.clearFocus();
        commentContent.getText().clear();

        currentIndex = -1;
    }

    /**
     * Posting requires login. When logged out, LoginActivity is launched with ADD_COMMENT_CODE,
     * and onActivityResult calls this method again after a successful login to open the compose
     * view.
     */
    private void showViewAndKeyboard() {
        if (!setting.isLogged()) {
            final Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, ADD_COMMENT_CODE);
        } else {
            if (addCommentView.getVisibility() == View.GONE) {
                addCommentView.setVisibility(View.VISIBLE);
            }
            commentContent.requestFocus();
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentContent, 0);
        }
    }

    /**
     * A null token means the last page has already loaded, so scroll events past the end do
     * nothing.
     */
    private void loadMore() {
        if (!Utils.isNull(page())) {
            showComment();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each tap advances the visualizer type and saves it in settings, so the choice
            // persists across launches.
            case R.id.blurCover:
                visualizer.change();
                setting.setVisualizerType(visualizer.getType());
                break;
            // Tapping the cover shows the play button. The animator is cancelled first, which
            // makes onAnimationCancel keep the button visible, and then restarted with a 3000 ms
            // delay. When it ends, onAnimationEnd hides the button, so repeated taps restart the
            // three-second timer.
            case R.id.audioCover:
                togglePlay.animate().cancel();
                if (togglePlay.getVisibility() == View.GONE) {
                    togglePlay.setVisibility(View.VISIBLE);
                }
                togglePlay.animate().setStartDelay(3000).setListener(this).start();
                break;
            case R.id.togglePlay:
                if (mediaPlayer != null) {
                    // A finished record is prepared again, which starts from the beginning.
                    // Otherwise playWhenReady is flipped and the icon is switched to match the new
                    // state.
                    if (mediaPlayer.getPlaybackState() == STATE_ENDED) {
                        prepareMedia();
                        mediaPlayer.setPlayWhenReady(true);
                    } else {
                        if (!mediaPlayer.getPlayWhenReady()) {
                            mediaPlayer.setPlayWhenReady(true);
                            togglePlay.setBackgroundResource(R.drawable.pause_icon_down);
                        } else {
                            mediaPlayer.setPlayWhenReady(false);
                            togglePlay.setBackgroundResource(R.drawable.play_icon_down);
                        }
                    }
                    final Animation animation = AnimationUtils.loadAnimation(this, R.anim.bounce);
                    animation.setInterpolator(new BounceInterpolator());
                    togglePlay.startAnimation(animation);
                }
                break;
            case R.id.gotoAuthor:
                gotoAuthor(mRecord.account);
                break;
            case R.id.repeatRecord:
                // The icon is set from the old value before the flag flips, so it ends up showing
                // the new state.
                if (repeat) {
                    repeatRecord.setImageResource(R.drawable.repeat_record_icon);
                } else {
                    repeatRecord.setImageResource(R.drawable.repeat_record_icon_down);
                }
                repeat = !repeat;
                break;
            case R.id.tapToAddComment:
                showViewAndKeyboard();
                break;
            case R.id.reloadComment:
                // Reloads comments. If the record details never arrived and no fetch is running,
                // it fetches them again too, since the same failure view covers both.
                showComment();
                if (!mRecordSuccess && loadingRecordThread == null) {
                    gettingAndPrepare();
                }
                break;
            case R.id.retryRecord:
                // With the details in hand, only the player is re-prepared, and only if it is not
                // already buffering or playing. retryPrepare keeps the position. Without details,
                // the whole record fetch is repeated.
                if (mRecordSuccess) {
                    if (!isBufferingOrPlaying()) {
                        loadingRecord.setVisibility(View.VISIBLE);
                        failedRecord.setVisibility(View.GONE);
                        retryPrepare();
                    }
                } else {
                    gettingAndPrepare();
                }
                // Comments are reloaded as well if they never loaded and no comment load is
                // running.
                if (!mCommentSuccess && loadingCommentThread == null) {
                    showComment();
                }
                break;
            case R.id.addCommentView:
                // Tapping the dimmed compose overlay closes the compose view and discards its
                // text.
                hideViewAndKeyboard();
                break;
        }
    }

    /**
     * Requests the page named by page() for the list chosen by commentParent, on a
     * CancelableThread. A second call while a load runs only logs. An empty body is treated as no
     * comments. After cancellation the thread returns without touching any list or clearing
     * loadingCommentThread, because the code that cancelled it has already switched lists and
     * reset the field.
     */
    private void showComment() {
        if (loadingCommentThread != null) {
            System.out.println("comment thread is running");
        } else {
            loadingCommentThread = new CancelableThread() {
                @Override
                public void run() {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingCommentStarted();
                            }
                        });

                        // commentParent is read here, at request time. A top-level load sends a
                        // null parent, and a reply load sends the open comment's id.
                        final String body = KaraokeOnlineAPI.getInstance().getComment(mRecord.account, String.valueOf(mRecord.songId),
                                Utils.getEncode(setting.getAccountId()), Utils.getEncode(commentParent == null ? null : commentParent.commentId),
                                Utils.getEncode(page()));

                        if (this.isCancelled()) {
                            return;
                        }

                        // An empty body goes through commentLoaded(null). That empties the list on
                        // a first-page load and clears the token, so paging stops.
                        if (body == null || body.isEmpty()) {
                            commentLoaded(null);
                        } else {
                            final Comments comments = Utils.getObject(body, Comments.class);
                            mCommentSuccess = true;
                            commentLoaded(comments);
                        }
                    } catch (Exception e) {
                        if (this.isCancelled()) {
                            return;
                        }
                        commentLoadingFailed();
                    }
                    if (this.isCancelled()) {
                        return;
                    }
                    loadingCommentThread = null;
                }
            };
            loadingCommentThread.start();
        }
    }

    /**
     * A first-page load shows the swipe spinner when a swipe refresh triggered it, and the full
     * loading view otherwise. A later page shows the adapter's loading footer instead. An earlier
     * failure view is hidden first, so a retry starts with a clean screen.
     */
    private void loadingCommentStarted() {
        showEmpty(false);
        if (commentLoadingFailed.getVisibility() == View.VISIBLE) {
            commentLoadingFailed.setVisibility(View.GONE);
        }
        if (Utils.isNull(page())) {
            if (refresh) {
                refresh(true);
            } else {
                loading(true);
            }
        } else {
            adapter().setLoading(true);
        }
    }

    /**
     * Whether to append is decided from the token used for this request, before setPage overwrites
     * it. For example, a first load with a null token rebuilds the list and stores the server's
     * next token; a scroll load with that token appends; a response with no next token stores
     * null, so isLoadMore stops further loads. The token is stored on the worker thread, and the
     * list change happens on the UI thread.
     */
    private void commentLoaded(final Comments comments) {
        final boolean update = !Utils.isNull(page());
        setPage(comments == null ? null : comments.nextPage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateResult(comments == null ? null : comments.comments, update);
            }
        });
    }

    /**
     * update appends a later page; a null list then appends nothing. Otherwise the list is rebuilt
     * from scratch. A null list only clears it, which is how init empties the view.
     */
    private void updateResult(List<Comment> list, boolean update) {
        if (update) {
            adapter().setLoading(false);
            if (list != null) {
                list().addAll(list);
            }
            adapter().notifyDataSetChanged();
            navigator();
        } else {
            // The list is cleared and notified before the new items are added, and the scroll
            // listener state is reset, so a refresh cannot leave rows or paging state from the
            // previous page set.
            list().clear();
            adapter().notifyDataSetChanged();
            updateListener().resetState();
            if (list != null) {
                list().addAll(list);
                adapter().notifyDataSetChanged();
                view().scrollToPosition(0);

                if (list().isZero()) {
                    showEmpty(true);
                }
            }
            adapter().setLoading(false);
            // After a top-level rebuild, the reply panel is moved instantly (duration 0) to the
            // bottom edge of the comment list and hidden. onViewReplyClick later slides it up from
            // there.
            if (commentParent == null && childViewComments.getTop() != listComment.getBottom()) {
                childViewComments.animate().y(listComment.getBottom()).setDuration(0).start();
            }
            if (commentParent == null) {
                Utils.hide(childViewComments, true);
            }
            loading(false);
            refresh(false);
            refresh = false;
            // Consumes a reply tap made while logged in. The compose view opens only after the
            // reply list arrives, so the keyboard does not cover a loading panel.
            if (addAfterShow) {
                showViewAndKeyboard();
                addAfterShow = false;
            }
            navigator();
        }
    }

    // Scrolls to the comment given by the launching intent, loading more pages until it is found
    private void navigator() {
        if (navigator != null) {
            // The target is a top-level comment, or the reply panel is already open, so the search
            // happens in the visible list.
            if (Utils.isZero(navigator.parent) || commentParent != null) {
                final int indexOf = list().indexOf(navigator);
                if (indexOf >= 0) {
                    view().scrollToPosition(indexOf);
                    list().get(indexOf).just = true;
                    adapter().notifyItemChanged(indexOf);
                    navigator = null;
                } else if (!Utils.isNull(page()) && Long.parseLong(list().get(list().size() - 1).commentId) > Long.parseLong(navigator.commentId)) {
                    showComment();
                } else {
                    navigator = null;
                    Snackbar.make(container, R.string.comment_not_found, SNACKBAR_LONG).show();
                }
            } else {
                // The target is a reply. Its parent is searched for in mComments, and opening the
                // parent's reply view starts a reply load that calls this method again with
                // commentParent set, which then finds the reply itself.
                if (!Utils.isZero(navigator.parent)) {
                    final Comment parent = new Comment();
                    parent.commentId = navigator.parent;
                    final int indexOf = list().indexOf(parent);
                    if (indexOf >= 0) {
                        view().scrollToPosition(indexOf);
                        onViewReplyClick(indexOf);
                    } else {
                        // Here commentParent is null, so mPage and mComments are the lists being
                        // searched, used directly.
                        if (!Utils.isNull(mPage) && Long.parseLong(mComments.get(mComments.size() - 1).commentId)
                                > Long.parseLong(navigator.parent)) {
                            showComment();
                        } else {
                            navigator = null;
                            Snackbar.make(container, R.string.comment_not_found, SNACKBAR_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed first page shows the full-area error view with its reload button. A failed later
     * page shows an indefinite snackbar with retry and removes the footer. The token was not
     * changed, so the retry asks for the same page.
     */
    private void commentLoadingFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Utils.isNull(page())) {
                    commentLoadingFailed.setVisibility(View.VISIBLE);
                } else {
                    Snackbar.make(container, R.string.network_connection_error, SNACKBAR_INDEFINITE)
                            .setAction(R.string.retry_button, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showComment();
                                }
                            }).show();
                    adapter().setLoading(false);
                }
            }
        });
    }

    /**
     * Only one delete runs at a time, and a second request shows "processing". On success the
     * result is set to RESULT_OK so the caller can refresh, and the screen closes. On failure a
     * snackbar is shown and the record stays open, with playback already stopped by
     * onDeleteRecordClick.
     */
    private void deleteRecord() {
        if (deleteThread != null) {
            Snackbar.make(container, R.string.processing, SNACKBAR_LONG).show();
            return;
        }
        deleteThread = new Thread() {
            @Override
            public void run() {
                try {
                    KaraokeOnlineAPI.getInstance().deleteRecord(mRecord.account, String.valueOf(mRecord.songId));
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (Exception e) {
                    System.out.println("there is an error during deleting the record");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(container, R.string.network_connection_error, SNACKBAR_LONG).show();
                        }
                    });
                }
                deleteThread = null;
            }
        };
        deleteThread.start();
    }

    /**
     * Opens Facebook's share dialog with the record's page URL as the shared link.
     */
    private void shareOnFacebook() {
        com.facebook.share.widget.ShareDialog.show(this, new com.facebook.share.model.ShareLinkContent.Builder().setContentUrl(Uri.parse(mRecord.page)).build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item's click goes to onMenuItemClick, which serves both this options menu and
        // the photo popup.
        getMenuInflater().inflate(R.menu.share_facebook_menu, menu);
        menu.findItem(R.id.action_share_facebook).setOnMenuItemClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.show(topRecordView, false);
        if (addCommentView.getVisibility() == View.VISIBLE) {
            hideViewAndKeyboard();
        }
        if (commentParent != null) {
            // The reply panel is closed before init, so the clearing in init applies to the
            // top-level list and commentParent is already null.
            onBackPressed();
        }
        init();
        // The overlay turns black again until the new record reports a position, which hides the
        // previous record's cover.
        loadingRecord.setBackgroundColor(Color.BLACK);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.getThumb().setAlpha(0);
        loadRecordAndMetadata(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing running ends the update-time ticker. Setting mediaPlayer to null also ends the
        // position-wait loop in gettingAndPrepare.
        running = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (visualizer != null) {
            visualizer.release();
        }
        // Focus is abandoned the same way it was requested in onCreate for this API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
        // Only the comment loader is cancelled. The other worker threads finish their current
        // request on their own.
        if (loadingCommentThread != null) {
            loadingCommentThread.cancel(true);
        }
        System.out.println("destroyed");
    }

    /**
     * Only drags by the user count; progress set by the ticker is ignored. A paused but ready
     * player is started, and an ended one is rebuilt through prepareMedia. The seek itself is
     * applied only when isCurrentWindowSeekable() is true.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekBar:
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.getPlayWhenReady() && mediaPlayer.getPlaybackState() == STATE_READY) {
                            mediaPlayer.setPlayWhenReady(true);
                        } else if (mediaPlayer.getPlaybackState() == STATE_ENDED) {
                            prepareMedia();
                        }
                        if (mediaPlayer.isCurrentWindowSeekable()) {
                            mediaPlayer.seekTo(progress);
                        }
                    }
                    break;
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
     * Shows the loading view, then on a worker thread fetches the record details, replaces
     * mRecord, prepares the player and seeds the comment list with the record. The cover is loaded
     * on the UI thread. The thread then polls every 200 ms until the player reports a non-zero
     * position, and only then shows the title, the like state and the thumb, and starts the
     * play-button hide timer.
     */
    private void gettingAndPrepare() {
        if (failedRecord.getVisibility() == View.VISIBLE) {
            failedRecord.setVisibility(View.GONE);
        }
        if (loadingRecord.getVisibility() == View.GONE) {
            loadingRecord.setVisibility(View.VISIBLE);
        }
        loadingRecordThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The account id goes with the request only when logged in; otherwise an empty
                    // string is sent.
                    final String body = KaraokeOnlineAPI.getInstance().getRecord(mRecord.account, String.valueOf(mRecord.songId),
                            setting.isLogged() ? setting.getAccountId() : "");
                    if (body == null || body.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                failedRecord.setVisibility(View.VISIBLE);
                            }
                        });
                        loadingRecordThread = null;
                        return;
                    }
                    // mRecord is replaced here, not updated, so code that kept the old object
                    // still sees the intent's ids only.
                    mRecord = Record.from(body);
                    mRecordSuccess = true;
                    prepareMedia();
                    // mComments.init(mRecord) runs before row 0 of the comment adapter is
                    // refreshed on the UI thread. updateLike later refreshes the same row.
                    mComments.init(mRecord);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This activity is the Glide listener. onResourceReady draws the round
                            // cover and the blurred background, and onLoadFailed schedules
                            // retries.
                            loadBitmap(mRecord.avatar, null, null, RecordPlayerActivity.this);
                            adapter().notifyItemChanged(0);
                        }
                    });
                    // Wait until the player reports a position
                    while (mediaPlayer != null && mediaPlayer.getCurrentPosition() == 0) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            System.out.println("interrupt in play record");
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLike(mRecord);
                            recordTitle.setText(mRecord.title);
                            // The play button stays visible for 3000 ms after playback begins,
                            // then the animator's end callback hides it.
                            togglePlay.animate().setStartDelay(3000).setListener(RecordPlayerActivity.this).start();
                            seekBar.getThumb().setAlpha(255);
                            // From now on, the loading overlay shown during buffering is
                            // transparent, so the cover stays visible behind the spinner.
                            loadingRecord.setBackgroundColor(Color.TRANSPARENT);
                        }
                    });
                } catch (Exception e) {
                    System.out.println("there is an error in getting record link");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            failedRecord.setVisibility(View.VISIBLE);
                        }
                    });
                }
                loadingRecordThread = null;
            }
        };
        loadingRecordThread.start();
    }

    /**
     * Hands the like state to the comment list, then redraws row 0, which shows the record's like
     * controls.
     */
    private void updateLike(Like like) {
        list().updateToolbar(like);
        adapter().notifyItemChanged(0);
    }

    /**
     * Likes or dislikes the record itself. Only one request runs at a time. When logged out, login
     * is launched with a request code per action, so onActivityResult repeats the same press
     * afterwards. On a non-empty reply the server's Like is stored on mRecord and drawn. An empty
     * reply changes nothing, and a network error shows a snackbar.
     */
    public void like(final boolean like, final boolean dislike) {
        if (likeThread != null) {
            System.out.println("like thread is running");
            Snackbar.make(container, R.string.processing, SNACKBAR_LONG).show();
        } else {
            if (!setting.isLogged()) {
                final Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, like ? LOG_IN_TO_LIKE_RECORD_CODE : LOG_IN_TO_DISLIKE_RECORD_CODE);
            } else {
                likeThread = new Thread() {
                    @Override
                    public void run() {
                        // A flag is sent as true only when it changes the current state. Example:
                        // on a disliked record, pressing like gives sendLike=true and sendDislike=true,
                        // and the second is forced to false. Pressing like on an already liked
                        // record sends both false.
                        boolean sendLike = like != mRecord.like;
                        boolean sendDislike = dislike != mRecord.dislike;
                        if (like) {
                            sendDislike = false;
                        }
                        if (dislike) {
                            sendLike = false;
                        }
                        try {
                            final String body = KaraokeOnlineAPI.getInstance().likeRecord(mRecord.account, String.valueOf(mRecord.songId), setting.getAccountId(),
                                    sendLike, sendDislike);
                            if (body == null || body.isEmpty()) {
                                likeThread = null;
                                return;
                            }

                            final Like like = Like.from(body);
                            // The server's answer is stored on mRecord, so the next press compares
                            // against the confirmed state.
                            mRecord.setLike(like);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateLike(like);
                                }
                            });
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(container, R.string.network_connection_error, SNACKBAR_LONG).show();
                                }
                            });
                        }
                        likeThread = null;
                    }
                };
                likeThread.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: the top-records panel, then the compose view, then the
        // reply panel, and only then the activity.
        if (topRecordView.getVisibility() == View.VISIBLE) {
            Utils.show(topRecordView, false);
        } else {
            if (addCommentView.getVisibility() == View.VISIBLE) {
                hideViewAndKeyboard();
            } else {
                if (commentParent != null) {
                    // Closing the reply panel unflags the parent and redraws its row, empties the
                    // reply list and slides the panel down over 400 ms before hiding it.
                    commentParent.hasChild = false;
                    final int indexOf = mComments.indexOf(commentParent);
                    if (indexOf >= 0) {
                        adapter.notifyItemChanged(indexOf);
                    }
                    commentParent = null;
                    childComments.clear();
                    childAdapter.notifyDataSetChanged();
                    childViewComments.animate().y(listComment.getBottom()).setDuration(400).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hide(childViewComments, true);
                        }
                    }).start();
                    if (!mComments.isZero()) {
                        showEmpty(false);
                    }
                    Utils.show(loadingChildComment, false);
                    // The comment load and the post drain are cancelled because they target the
                    // reply list. Their fields are cleared here because cancelled runs return
                    // without clearing them. Cancelling the post drain empties the COMMENT queue,
                    // so replies still waiting are dropped.
                    if (loadingCommentThread != null) {
                        loadingCommentThread.cancel(true);
                        loadingCommentThread = null;
                    }
                    // A top-level page token may have been interrupted mid-load by opening the
                    // panel. The footer and the scroll listener's loading flag are reset so paging
                    // can run again.
                    if (!Utils.isNull(mPage)) {
                        adapter.setLoading(false);
                        updateListener.setLoading(false);
                    }
                    if (addCommentThread != null) {
                        addCommentThread.cancel(true);
                    }
                    addCommentThread = null;
                    Utils.show(commentLoadingFailed, false);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Calls super.onBackPressed directly, so the toolbar's up arrow leaves the screen without
        // closing panels one by one.
        super.onBackPressed();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each grant repeats the action that asked for it. A camera grant re-enters
        // checkAndTakePhoto, which then checks the storage permission. A refusal only shows a
        // snackbar.
        switch (requestCode) {
            case LOAD_VISUALIZE_ACCEPT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mediaPlayer != null) {
                        visualizer.setAudioSession(mediaPlayer.getAudioSessionId());
                    }
                } else {
                    Snackbar.make(container, R.string.visualizer_need_record_audio_permission, SNACKBAR_LONG).show();
                }
                break;
            case TAKE_PHOTO_ACCEPT_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAndTakePhoto();
                } else {
                    Snackbar.make(container, R.string.no_camera_permission, SNACKBAR_LONG).show();
                }
                break;
            case TAKE_PHOTO_ACCEPT_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAndTakePhoto();
                } else {
                    Snackbar.make(container, R.string.no_storage_permission, SNACKBAR_LONG).show();
                }
                break;
            case TAKE_PHOTO_ACCEPT_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePhoto();
                } else {
                    Snackbar.make(container, R.string.no_read_storage_permission, SNACKBAR_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are acted on. Login results replay the like, dislike or compose
        // action that needed login. Gallery results carry a content Uri, and camera results are
        // read from mPhoto.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case LOG_IN_TO_LIKE_RECORD_CODE:
                    like(true, false);
                    break;
                case LOG_IN_TO_DISLIKE_RECORD_CODE:
                    like(false, true);
                    break;
                case LOG_IN_TO_LIKE_COMMENT_CODE:
                    likeComment(currentIndex, true, false);
                    break;
                case LOG_IN_TO_DISLIKE_COMMENT_CODE:
                    likeComment(currentIndex, false, true);
                    break;
                case ADD_COMMENT_CODE:
                    showViewAndKeyboard();
                    break;
                case CHOOSE_A_PHOTO_CODE:
                    // The gallery returned OK without data, so a "no photo" snackbar is shown. The
                    // early return also skips the currentIndex reset below.
                    if (data == null) {
                        Snackbar.make(container, R.string.no_photo, SNACKBAR_LONG).show();
                        return;
                    }
                    uploadPhoto(data.getData());
                    break;
                case TAKE_PHOTO_CODE:
                    // A missing file means the camera app did not write the photo. Otherwise the
                    // photo is uploaded and then announced to the media scanner.
                    if (mPhoto == null || !mPhoto.exists()) {
                        Snackbar.make(container, R.string.no_photo, SNACKBAR_LONG).show();
                        break;
                    }
                    uploadPhoto(mPhoto);
                    addToGallery();
                    break;
            }
        }
        // The index saved before opening login or another screen is used once and then cleared,
        // whatever the result was.
        currentIndex = -1;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation, the list bounds change. The 200 ms delay waits for the new layout,
        // then the reply panel snaps to its resting y: the list's bottom when closed, or its top
        // when open.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (commentParent == null && childViewComments.getTop() != listComment.getBottom()) {
                    childViewComments.animate().y(listComment.getBottom()).setDuration(0).start();
                } else if (commentParent != null && childViewComments.getTop() != listComment.getTop()) {
                    childViewComments.animate().y(listComment.getTop()).setDuration(0).start();
                }
            }
        }, 200);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // End of the delayed animator started on a cover tap or after loading: the play button
        // hides.
        togglePlay.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancel comes from a new cover tap restarting the timer, so the button stays visible.
        togglePlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * One queue per action key, created on first use and emptied by init. The queues have no
     * bound, so actions that fail and wait for a retry never fill them.
     */
    private LinkedBlockingQueue<Comment> checkAndGet(int action) {
        // SparseArray.get returns null for a missing key, and the queue is created then. Every
        // caller gets the same queue object for a key until init clears the map.
        LinkedBlockingQueue<Comment> comments = actions.get(action);
        if (comments == null) {
            comments = new LinkedBlockingQueue<>();
            actions.put(action, comments);
        }
        return comments;
    }

    @Override
    public void onLikeClick(int index) {
        // When logged out, the tapped position is stored in currentIndex, and onActivityResult
        // replays the like on that position after login.
        if (!setting.isLogged()) {
            final Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOG_IN_TO_LIKE_COMMENT_CODE);
            currentIndex = index;
        } else {
            likeComment(index, true, false);
        }
    }

    @Override
    public void onDislikeClick(int index) {
        if (!setting.isLogged()) {
            final Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOG_IN_TO_DISLIKE_COMMENT_CODE);
            currentIndex = index;
        } else {
            likeComment(index, false, true);
        }
    }

    /**
     * Builds a Comment that holds only the id and the wanted flags. A flag is sent true only if it
     * is not already set on the comment, so pressing like on a liked comment sends like=false and
     * clears it. If the queue already contains an equal pending action, the press is refused with
     * a snackbar; otherwise it is queued and the drain is started.
     */
    private void likeComment(int position, boolean like, boolean dislike) {
        Comment comment = list().get(position);
        final LinkedBlockingQueue<Comment> actions = checkAndGet(LIKE_AND_DISLIKE);
        final Comment modify = new Comment();
        modify.commentId = comment.commentId;
        modify.like = like && !comment.like;
        modify.dislike = dislike && !comment.dislike;
        if (!actions.contains(modify)) {
            actions.add(modify);
            likeComment();
        } else {
            Snackbar.make(container, R.string.action_on_same_item, SNACKBAR_LONG).show();
        }
    }

    @Override
    public void onEditClick(int position) {
        final Comment editor = list().get(position);
        // Only text comments can be edited. The text is prefilled, and currentIndex makes
        // addComment(View) send this comment's id so the server replaces it.
        if (editor.type != TYPE_TEXT) {
            Snackbar.make(container, R.string.cannot_edit_image, SNACKBAR_LONG).show();
        } else {
            commentContent.setText(editor.comment);
            currentIndex = position;
            showViewAndKeyboard();
        }
    }

    @Override
    public void onReplyClick(int position) {
        // From the top-level list, a reply tap opens the reply panel, and when logged in the
        // compose view follows once the replies load. Inside the panel, it opens compose at once.
        if (commentParent == null) {
            if (setting.isLogged()) {
                addAfterShow = true;
            }
            onViewReplyClick(position);
        } else {
            showViewAndKeyboard();
        }
    }

    @Override
    public void onDeleteClick(final int position) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.delete_comment_title)
                .setMessage(R.string.delete_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A second delete while one is running shows "processing" instead of
                        // starting another thread.
                        if (deleteCommentThread != null) {
                            System.out.println("delete thread is running");
                            Snackbar.make(container, R.string.processing, SNACKBAR_LONG).show();
                        } else {
                            deleteCommentThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        final Comment current = list().get(position);
                                        if (current == null) {
                                            return;
                                        }
                                        KaraokeOnlineAPI.getInstance().deleteComment(current.commentId, current.parent);
                                        // Deleting the parent comment of the reply view closes it
                                        if (position == 0 && commentParent != null) {
                                            final int index = mComments.indexOf(commentParent);
                                            if (index >= 0) {
                                                mComments.remove(index);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.notifyItemRemoved(index);
                                                        onBackPressed();
                                                    }
                                                });
                                            }
                                        } else {
                                            // Any other position is removed from the visible list.
                                            // In the reply panel, the parent's reply count goes
                                            // down and row 0, which shows the parent, is redrawn.
                                            list().remove(position);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter().notifyItemRemoved(position);
                                                    if (commentParent != null) {
                                                        commentParent.numberOfReply--;
                                                        childAdapter.notifyItemChanged(0);
                                                    }
                                                    // Shows the empty state when list().isZero() reports
                                                    // true after the removal.
                                                    if (list().isZero()) {
                                                        showEmpty(true);
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final Snackbar snackbar = Snackbar.make(container, R.string.network_connection_error, SNACKBAR_INDEFINITE)
                                                        .setAction(R.string.retry_button, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                // Retry repeats the whole confirmation for the same
                                                                // position.
                                                                onDeleteClick(position);
                                                            }
                                                        });
                                                snackbar.getView().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        snackbar.dismiss();
                                                    }
                                                });
                                                snackbar.show();
                                            }
                                        });
                                    }
                                    deleteCommentThread = null;
                                }
                            };
                            deleteCommentThread.start();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.drawable.alert_icon)
                .show();
    }

    @Override
    public void onViewReplyClick(int position) {
        // commentParent is set first, so page(), list() and the other helpers pick the reply
        // objects when showComment runs below. childComments is seeded with the parent and the
        // reply paging starts from the first page.
        commentParent = mComments.get(position);
        commentParent.hasChild = true;
        mChildPage = null;
        childComments.init(commentParent);
        // A running top-level load or post drain is cancelled and its field cleared, so
        // showComment can start a reply load at once.
        if (loadingCommentThread != null) {
            loadingCommentThread.cancel(true);
        }
        loadingCommentThread = null;
        if (addCommentThread != null) {
            addCommentThread.cancel(true);
        }
        addCommentThread = null;
        showComment();
        Utils.hide(childViewComments, false);
        // The panel is shown, then slides over 600 ms from its parked spot at the list's bottom to
        // the list's top.
        childViewComments.animate().y(listComment.getTop()).setDuration(600).start();
    }

    @Override
    public void onLikeRecordClick() {
        like(true, false);
    }

    @Override
    public void onDislikeRecordClick() {
        like(false, true);
    }

    @Override
    public void onCopyRecordLinkClick() {
        // Copies the record page link as plain text, with the record title as the clip label.
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText(mRecord.title, mRecord.page);
        clipboard.setPrimaryClip(clip);

        Snackbar.make(container, R.string.link_copied, SNACKBAR_LONG).show();
    }

    @Override
    public void onDeleteRecordClick() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Playback stops before the delete request, and the record is gone even if
                        // the delete call then fails.
                        if (mRecord != null) {
                            // mRecordSuccess is cleared before stop() is called, so an idle state
                            // reported during deletion does not bring up the failure view.
                            mRecordSuccess = false;
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                            }
                            deleteRecord();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.drawable.alert_icon)
                .show();
    }

    @Override
    public void onShareRecordClick() {
        // Shares the page link as plain text. The subject is built from the singer's name and the
        // record title.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, mRecord.page);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_record_subject, mRecord.name, mRecord.title));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_audio_to)));
    }

    @Override
    public void onAccountClick(int position) {
        // Positions outside the list are ignored, which covers callbacks for rows that have since
        // been removed.
        if (position >= 0 && position < list().size()) {
            final Comment comment = list().get(position);
            gotoAuthor(comment.user);
        }
    }

    @Override
    public void showPopup(View view, final int position) {
        final Comment comment = list().get(position);
        // The author of a comment gets an edit and delete menu; anyone else gets a report option
        // behind a confirmation dialog. The account id is compared with comment.user.
        if (comment.user.equals(setting.getAccountId())) {
            PopupMenu menu = new PopupMenu(this, view);
            // Force the popup to show the menu item icons
            try {
                // If the mPopup field is missing or holds another type, the exception is swallowed
                // and the menu still shows, only without icons.
                Field field = menu.getClass().getDeclaredField("mPopup");
                if (field != null) {
                    field.setAccessible(true);
                    Object helper = field.get(menu);
                    if (helper instanceof android.support.v7.view.menu.MenuPopupHelper) {
                        ((android.support.v7.view.menu.MenuPopupHelper) helper).setForceShowIcon(true);
                    }
                }
            } catch (Exception e) {

            }
            menu.getMenuInflater().inflate(R.menu.menu_item, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.edit_action:
                            onEditClick(position);
                            break;
                        case R.id.delete_action:
                            onDeleteClick(position);
                            break;
                    }
                    return true;
                }
            });
            menu.show();
        } else {
            PopupMenu menu = new PopupMenu(this, view);
            try {
                Field field = menu.getClass().getDeclaredField("mPopup");
                if (field != null) {
                    field.setAccessible(true);
                    Object helper = field.get(menu);
                    if (helper instanceof android.support.v7.view.menu.MenuPopupHelper) {
                        ((android.support.v7.view.menu.MenuPopupHelper) helper).setForceShowIcon(true);
                    }
                }
            } catch (Exception e) {

            }
            menu.getMenuInflater().inflate(R.menu.report_comment_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.report_action:
                            new android.support.v7.app.AlertDialog.Builder(RecordPlayerActivity.this)
                                    .setTitle(R.string.report_comment_title)
                                    .setMessage(R.string.report_comment_message)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            reportComment(comment.commentId);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setIcon(R.drawable.alert_icon)
                                    .show();
                            break;
                    }
                    return true;
                }
            });
            menu.show();
        }
    }

    /**
     * Only one report runs at a time. A second request while one runs is ignored with no message.
     */
    private void reportComment(final String commentId) {
        if (reportThread == null) {
            reportThread = new Thread() {
                @Override
                public void run() {
                    try {
                        KaraokeOnlineAPI.getInstance().reportComment(commentId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(container, R.string.comment_reported, SNACKBAR_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(container, R.string.network_connection_error, SNACKBAR_LONG).show();
                            }
                        });
                    }
                    reportThread = null;
                }
            };
            reportThread.start();
        }
    }

    private void gotoAuthor(String id) {
        // The signed-in user's own id opens AccountActivity on its first tab; any other id opens
        // AuthorActivity. REORDER_TO_FRONT reuses an existing instance if there is one.
        if (id.equals(setting.getAccountId())) {
            final Intent intent = new Intent(this, AccountActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("selectTab", 0);
            startActivity(intent);
        } else {
            final Intent intent = new Intent(this, AuthorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Shows the send icon when text is present and the sticker icon when empty.
        // addComment(View) uses the same length test to choose between sending and toggling the
        // sticker panel.
        if (editable.length() > 0) {
            addComment.setImageResource(R.drawable.send_icon);
        } else {
            addComment.setImageResource(R.drawable.insert_ticker_icon);
        }
    }

    public void likeComment() {
        // One thread drains the queue at a time; an item added while it runs is picked up by the
        // same loop.
        if (likeCommentThread != null) {
            System.out.println("like comment thread is running");
            return;
        }
        // Peeks at the head, sends it, and polls it off after any reply, including an empty one. A
        // non-empty reply updates both the queued object and the matching list row, found with
        // indexOf(modify). A network error keeps the head and stops, and the retry snackbar
        // restarts the drain.
        likeCommentThread = new Thread() {
            @Override
            public void run() {
                final LinkedBlockingQueue<Comment> actions = checkAndGet(LIKE_AND_DISLIKE);
                while (!actions.isEmpty()) {
                    final Comment modify = actions.peek();
                    try {
                        final String body = KaraokeOnlineAPI.getInstance().likeComment(modify.commentId, setting.getAccountId(),
                                modify.like, modify.dislike);
                        if (body != null && !body.isEmpty()) {
                            final Like like = Like.from(body);
                            modify.setLike(like);
                            final int indexOf = list().indexOf(modify);
                            if (indexOf >= 0) {
                                list().get(indexOf).setLike(like);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter().notifyItemChanged(indexOf);
                                    }
                                });
                            }
                        }
                        actions.poll();
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Snackbar snackbar = Snackbar.make(container, R.string.network_connection_error, SNACKBAR_INDEFINITE)
                                        .setAction(R.string.retry_button, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                likeComment();
                                            }
                                        });
                                snackbar.getView().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.show();
                            }
                        });
                        break;
                    }
                }
                likeCommentThread = null;
            }
        };
        likeCommentThread.start();
    }

    // Enlarges the touch area of the seek bar
    @Override
    public void onGlobalLayout() {
        final AppCompatSeekBar[] seekBars = new AppCompatSeekBar[]{seekBar};
        for (AppCompatSeekBar seekBar : seekBars) {
            final Rect seekBarThumbRect = new Rect();
            seekBar.getHitRect(seekBarThumbRect);
            // The hit rect gains a 7 dp margin on each side, so both width and height grow by 14
            // dp. The rect is rebuilt and the parent's delegate replaced on every layout pass.
            final int padding = Utils.convertDpToPixel(7);
            seekBarThumbRect.top -= padding;
            seekBarThumbRect.bottom += padding;
            seekBarThumbRect.left -= padding;
            seekBarThumbRect.right += padding;
            if (View.class.isInstance(seekBar.getParent())) {
                ((View) seekBar.getParent()).setTouchDelegate(new TouchDelegate(seekBarThumbRect, seekBar));
            }
        }
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // The test runs before the increment. With MAX_RETRY_LOAD 2, failures at counts 0, 1 and 2
        // each schedule a retry and return true, which marks the failure as handled. At count 3 it
        // returns false and Glide's normal failure path runs. That gives three retries in total.
        if (retryLoadCoverCount++ > MAX_RETRY_LOAD) {
            return false;
        }
        // Each retry waits 5000 ms, then submits a new bitmap request with this activity as
        // listener, so its outcome returns to these same callbacks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Glide.with(RecordPlayerActivity.this)
                            .asBitmap()
                            .load(mRecord.avatar)
                            .listener(RecordPlayerActivity.this)
                            .submit();
                } catch (Exception e) {

                }
            }
        }, 5000);
        return true;
    }

    @Override
    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target,
                                   DataSource dataSource, boolean isFirstResource) {
        try {
            // The cover is drawn from the bitmap already in memory with a circle border
            // transformation, bypassing both caches. An exception here is swallowed so the blurred
            // background below is still drawn.
            Glide.with(this)
                    .load(bitmap)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .apply(RequestOptions.bitmapTransform(BorderCircleTransformation.getInstance()))
                    .into(cover);
        } catch (Exception e) {

        }
        // The blurred background uses radius 5 and sampling 8. Returning true tells Glide this
        // activity has handled the bitmap.
        jp.wasabeef.blurry.Blurry.with(this)
                .radius(5)
                .sampling(8)
                .from(bitmap)
                .into(blurCover);
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Android's focus-loss codes are negative and gain codes are positive. Any loss, including
        // a duckable one, pauses playback and remembers that through paused. A gain resumes only
        // in that case, so a user's own pause is not undone.
        if (focusChange <= 0) {
            if (isPlaying()) {
                paused = true;
                mediaPlayer.setPlayWhenReady(false);
            }
        } else if (paused && focusChange > 0) {
            if (mediaPlayer != null) {
                paused = false;
                mediaPlayer.setPlayWhenReady(true);
            }
        }
    }

    private boolean isPlaying() {
        // Playing means playWhenReady is set and the state is STATE_READY; buffering does not
        // count.
        return (mediaPlayer != null && mediaPlayer.getPlayWhenReady() && mediaPlayer.getPlaybackState() == STATE_READY);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Serves both the photo-source popup and the share item of the options menu, because both
        // use this activity as their listener. Any other item returns false.
        switch (item.getItemId()) {
            case R.id.from_gallery_action:
                choosePhoto();
                return true;
            case R.id.from_camera_action:
                checkAndTakePhoto();
                return true;
            case R.id.action_share_facebook:
                shareOnFacebook();
                return true;
        }
        return false;
    }

    /**
     * Camera permission is checked first, then write-storage permission, since the photo goes to
     * the public Pictures folder. For each, a rationale snackbar with an accept action is shown
     * when Android asks for one, otherwise the permission is requested at once. The grant comes
     * back through onRequestPermissionsResult, which calls this method again.
     */
    private void checkAndTakePhoto() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Snackbar.make(container, R.string.need_camera_permission, SNACKBAR_INDEFINITE)
                        .setAction(R.string.accept, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                android.support.v4.app.ActivityCompat.requestPermissions(RecordPlayerActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        TAKE_PHOTO_ACCEPT_CAMERA);
                            }
                        }).show();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        TAKE_PHOTO_ACCEPT_CAMERA);
            }
        } else {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(container, R.string.need_sdcard_permission, SNACKBAR_INDEFINITE)
                            .setAction(R.string.accept, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    android.support.v4.app.ActivityCompat.requestPermissions(RecordPlayerActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            TAKE_PHOTO_ACCEPT_WRITE_EXTERNAL_STORAGE);
                                }
                            }).show();
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            TAKE_PHOTO_ACCEPT_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                takePhoto();
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The buffered position is copied only in STATE_READY, when the duration and seek bar
        // range have been set.
        if (mediaPlayer.getPlaybackState() == STATE_READY) {
            seekBar.setSecondaryProgress((int) mediaPlayer.getBufferedPosition());
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // In STATE_READY the seek bar range is the duration in milliseconds, cast to int. The
        // loading and failure views hide, and the play icon, visualizer and cover rotation follow
        // playWhenReady. The ticker thread is created here the first time only.
        if (playbackState == STATE_READY) {
            seekBar.setMax((int) mediaPlayer.getDuration());
            endTime.setText(Utils.toDuration((int) mediaPlayer.getDuration()));
            if (loadingRecord.getVisibility() == View.VISIBLE) {
                loadingRecord.setVisibility(View.GONE);
            }
            if (failedRecord.getVisibility() == View.VISIBLE) {
                failedRecord.setVisibility(View.GONE);
            }
            if (playWhenReady) {
                togglePlay.setBackgroundResource(R.drawable.pause_icon_down);
                visualizer.setRunning(true);
                cover.startAnimation(rotation);
            } else {
                togglePlay.setBackgroundResource(R.drawable.play_icon_down);
                visualizer.setRunning(false);
                cover.clearAnimation();
                rotation.cancel();
            }
            createUpdateTimeThread();
            newMedia = false;
        }
        // Buffering shows the loading overlay. Reaching STATE_READY later hides it again.
        if (playbackState == STATE_BUFFERING) {
            loadingRecord.setVisibility(View.VISIBLE);
            newMedia = false;
        }
        if (playbackState == STATE_ENDED) {
            // With repeat on, the record is prepared again from the start and played. Otherwise
            // the replay icon is shown, and the visualizer and rotation stop.
            if (repeat) {
                prepareMedia();
                mediaPlayer.setPlayWhenReady(true);
            } else {
                togglePlay.setBackgroundResource(R.drawable.replay_icon_down);
                togglePlay.setVisibility(View.VISIBLE);
                visualizer.setRunning(false);

                cover.clearAnimation();
                rotation.cancel();
            }
            newMedia = false;
        }
        // The first idle report after init is swallowed through newMedia. Any later idle while the
        // record details are known is treated as a failure and shows the retry view.
        if (playbackState == STATE_IDLE) {
            if (newMedia) {
                newMedia = false;
            } else {
                if (mRecordSuccess) {
                    failedRecord.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * One ticker for the activity's lifetime. Once a second while the state is STATE_READY and
     * getPlayWhenReady() is true, it copies the position to the label and the seek bar. Otherwise
     * it waits one second and checks again. It ends when onDestroy clears running.
     */
    private void createUpdateTimeThread() {
        if (updateTimeThread == null) {
            updateTimeThread = new Thread() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            while (mediaPlayer != null && mediaPlayer.getPlayWhenReady() && mediaPlayer.getPlaybackState() == STATE_READY) {
                                // The position is cast to int milliseconds to match the seek bar
                                // range set from the duration. The UI update is posted from this
                                // thread.
                                final int milliseconds = (int) mediaPlayer.getCurrentPosition();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startTime.setText(Utils.toDuration(milliseconds));
                                        seekBar.setProgress(milliseconds);
                                    }
                                });
                                Thread.sleep(1000);
                                // Checked after the one-second sleep, so a destroyed activity ends
                                // the inner loop without reading a released player.
                                if (!running || mediaPlayer == null) {
                                    break;
                                }
                            }
                            if (!running) {
                                return;
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            System.out.println("interrupt in audio player");
                        }
                    }
                }
            };
            updateTimeThread.start();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onBuffering(boolean buffering, long currentPosition) {
        // The load control's callback only posts UPDATE_SECOND_PROGRESS, so the seek bar is
        // changed in handleMessage on the main looper.
        if (mediaPlayer.getPlaybackState() == STATE_READY) {
            handler.sendEmptyMessage(UPDATE_SECOND_PROGRESS);
        }
    }

    /**
     * Passes resetPosition and resetState as false, so a retry after a failure resumes at the
     * current position instead of starting over.
     */
    public void retryPrepare() {
        System.out.println("retry set the media");
        mediaPlayer.prepare(new ExtractorMediaSource(Uri.parse(mRecord.link), dataSourceFactory,
                extractorsFactory, handler, null), false, false);
    }

    /**
     * The one-argument prepare resets position and state, so playback starts from the beginning.
     * Used for the first load, replay after end and repeat.
     */
    public void prepareMedia() {
        System.out.println("set the media");
        mediaPlayer.prepare(new ExtractorMediaSource(Uri.parse(mRecord.link), dataSourceFactory,
                extractorsFactory, handler, null));
    }

    private boolean isBufferingOrPlaying() {
        // True while the user wants playback and the player is ready or buffering. retryRecord
        // then skips re-preparing.
        return mediaPlayer.getPlayWhenReady() && (mediaPlayer.getPlaybackState() == STATE_READY || mediaPlayer.getPlaybackState() == STATE_BUFFERING);
    }

    @Override
    public void onLoading(final long percentage) {
        // Upload progress from uploadFile, which receives this activity as its LoadingListener.
        // The value may arrive on a worker thread, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingPercent.setText(getString(R.string.percent_unit, percentage));
            }
        });
    }

    public void closeChildViewComment(View view) {
        // Click handler from the layout for the reply panel's close control. It takes the same
        // path as the back button.
        onBackPressed();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Comment rows are reset when recycled, so a reused holder does not show the previous
        // comment's state.
        if (holder.getItemViewType() == COMMENT_VIEW_TYPE) {
            ((CommentViewHolder) holder).reset();
        }
    }

    @Override
    public void onRefresh() {
        // Serves both swipe layouts. Clearing the active token makes the load rebuild that list
        // from its first page, and refresh selects the spinner in loadingCommentStarted until
        // updateResult clears it.
        refresh = true;
        setPage(null);
        showComment();
    }

    /**
     * Needs read-storage permission, requested through the same rationale-or-request flow as the
     * camera. With permission, it opens a chooser for any image content, and the result returns
     * under CHOOSE_A_PHOTO_CODE.
     */
    private void choosePhoto() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make(container, R.string.need_sdcard_permission, SNACKBAR_INDEFINITE)
                        .setAction(R.string.accept, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                android.support.v4.app.ActivityCompat.requestPermissions(RecordPlayerActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        TAKE_PHOTO_ACCEPT_READ_EXTERNAL_STORAGE);
                            }
                        }).show();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        TAKE_PHOTO_ACCEPT_READ_EXTERNAL_STORAGE);
            }
        } else {
            final Intent choosePhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
            choosePhotoIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(choosePhotoIntent, getString(R.string.select_source)),
                    CHOOSE_A_PHOTO_CODE);
        }
    }

    // Scales the photo down, uploads it and queues an image comment pointing at it
    private void uploadPhoto(final Object photo) {
        Utils.show(uploadingPercentage, true);
        loadingPercent.setText(getString(R.string.percent_unit, 0));
        new Thread() {
            @Override
            public void run() {
                // The scaled JPEG is written to a cache file named after the current time in
                // milliseconds. It is deleted after use on both the success and failure paths.
                final File tempPhoto = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(tempPhoto);

                    // The photo is decoded within 1080 by 1080, rotated as
                    // Utils.rotateImageIfRequired decides, and saved as JPEG at quality 80.
                    final int maxSize = 1080;
                    Bitmap bitmap;
                    if (photo instanceof File) {
                        bitmap = Utils.decodeSampledBitmapFromFile((File) photo, maxSize, maxSize);
                    } else {
                        bitmap = Utils.decodeSampledBitmapFromUri(getContentResolver(), (Uri) photo, maxSize, maxSize);
                    }
                    bitmap = Utils.rotateImageIfRequired(getContentResolver(), bitmap, photo, maxSize);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    outputStream.flush();
                    outputStream.close();

                    // The upload descriptor carries size, MD5, type and time. The authorization
                    // request sends the same values, along with the "0", UPLOAD_TYPE_IMAGE,
                    // attachment and publicRead arguments.
                    final UploadData data = new UploadData();
                    data.file = tempPhoto;
                    data.length = tempPhoto.length();
                    data.md5Hash = Signature.calculateMD5(tempPhoto);
                    data.type = "image/jpg";
                    data.time = System.currentTimeMillis();
                    data.attachment = false;
                    data.publicRead = true;

                    final String responseBody = KaraokeOnlineAPI.getInstance().getAuthorization(setting.getAccountId(), "0", data.length,
                            Utils.getEncode(data.md5Hash), data.time, UPLOAD_TYPE_IMAGE, data.attachment, data.publicRead);

                    // First line is the remote path, second line the authorization
                    final String[] authorization = responseBody.split("\\r?\\n");
                    // A reply with fewer than two lines throws here, and the catch below reports
                    // it as a save error.
                    data.remotePath = authorization[0];
                    data.authorization = authorization[1];

                    KaraokeOnlineAPI.getInstance().uploadFile(data, RecordPlayerActivity.this);

                    // Width and height are read from the compressed file, so the comment carries
                    // the dimensions of the uploaded image.
                    final BitmapFactory.Options options = Utils.getSize(tempPhoto);

                    final LinkedBlockingQueue<Comment> actions = checkAndGet(COMMENT);
                    final Comment comment = new Comment();
                    // The posted comment text is the remote path of the uploaded file. It goes
                    // through the same COMMENT queue as text comments, and addComment hides the
                    // upload progress once the server accepts it.
                    comment.comment = authorization[0];
                    if (currentIndex != -1) {
                        comment.commentId = list().get(currentIndex).commentId;
                    }
                    if (commentParent != null) {
                        comment.parent = commentParent.commentId;
                    }
                    comment.type = TYPE_IMAGE;
                    comment.width = options.outWidth;
                    comment.height = options.outHeight;
                    actions.add(comment);
                    currentIndex = -1;
                    addComment();
                    boolean deleted = tempPhoto.delete();
                    System.out.println("delete temp photo " + deleted);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideViewAndKeyboard();
                        }
                    });
                } catch (Exception e) {
                    // On any failure the stream is closed, the temporary file deleted and the
                    // progress view hidden before the error snackbar.
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (IOException ignored) {
                    }
                    tempPhoto.delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.show(uploadingPercentage, false);
                            Snackbar.make(container, R.string.error_saving_photo, SNACKBAR_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    public void selectPhoto(View view) {
        // The source popup is built once and reused on later taps, with icons forced on through
        // the same mPopup reflection as showPopup.
        if (photoMenu == null) {
            photoMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.choose_photo, photoMenu.getMenu());
            photoMenu.setOnMenuItemClickListener(this);
            try {
                final Field field = photoMenu.getClass().getDeclaredField("mPopup");
                if (field != null) {
                    field.setAccessible(true);
                    Object helper = field.get(photoMenu);
                    if (helper instanceof android.support.v7.view.menu.MenuPopupHelper) {
                        ((android.support.v7.view.menu.MenuPopupHelper) helper).setForceShowIcon(true);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        photoMenu.show();
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Runs only if some app can handle image capture. The file is Pictures/<app
        // name>/photo_<yyyyMMdd_HHmmss>.jpg, exposed to the camera app through the FileProvider
        // authority, and the directory is created on first use.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            final File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            final File karaokeOnlineDir = new File(storageDir, getString(R.string.app_name));
            if (!karaokeOnlineDir.exists()) {
                boolean created = karaokeOnlineDir.mkdirs();
                System.out.println("create karaoke online picture folder is " + created);
            }
            mPhoto = new File(karaokeOnlineDir, "photo_" + timeStamp + ".jpg");
            Uri photoURI = FileProvider.getUriForFile(this,
                    "huu.phong.karaokeonline.provider",
                    mPhoto);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
        }
    }

    private void addToGallery() {
        // Broadcasts a media scan for the saved photo, so it shows up in the device gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(mPhoto));
        this.sendBroadcast(mediaScanIntent);
    }

    public void addComment(View view) {
        // With text present, it queues a text comment, an edit when currentIndex is set and a
        // reply when the panel is open, then closes compose and starts the drain. With no text,
        // the button shows or hides the sticker panel instead.
        if (commentContent.getText().length() > 0) {
            final LinkedBlockingQueue<Comment> actions = checkAndGet(COMMENT);
            final Comment comment = new Comment();
            comment.comment = commentContent.getText().toString();
            if (currentIndex != -1) {
                comment.commentId = list().get(currentIndex).commentId;
            }
            if (commentParent != null) {
                comment.parent = commentParent.commentId;
            }
            actions.add(comment);
            currentIndex = -1;
            hideViewAndKeyboard();
            addComment();
        } else {
            if (stickerView.getVisibility() == View.VISIBLE) {
                Utils.show(stickerView, false);
            } else {
                Utils.show(stickerView, true);
            }
        }
    }

    @Override
    public void onCommitContent(final android.support.v13.view.inputmethod.InputContentInfoCompat inputContentInfo, final int flags, Bundle opts) {
        // Handles an image inserted from the keyboard. The link Uri is what gets posted, so
        // without one nothing is sent. The content Uri is opened only to measure the image.
        final Uri uri = inputContentInfo.getLinkUri();
        if (uri == null) {
            Snackbar.make(container, R.string.no_image_uri, SNACKBAR_LONG).show();
        } else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        final InputStream result = getContentResolver().openInputStream(inputContentInfo.getContentUri());
                        final BitmapFactory.Options options = Utils.getSize(result);
                        if (result != null) {
                            result.close();
                        }
                        final LinkedBlockingQueue<Comment> actions = checkAndGet(COMMENT);
                        final Comment comment = new Comment();
                        comment.comment = uri.toString();
                        if (currentIndex != -1) {
                            comment.commentId = list().get(currentIndex).commentId;
                        }
                        if (commentParent != null) {
                            comment.parent = commentParent.commentId;
                        }
                        // Square images are posted as stickers and all others as images. For
                        // example, 512 by 512 becomes TYPE_STICKER and 480 by 270 becomes
                        // TYPE_IMAGE.
                        comment.type = options.outWidth == options.outHeight ? TYPE_STICKER : TYPE_IMAGE;
                        comment.width = options.outWidth;
                        comment.height = options.outHeight;
                        actions.add(comment);
                        currentIndex = -1;
                        addComment();
                    } catch (Exception e) {
                        System.out.println("file not found " + String.valueOf(inputContentInfo));
                        return;
                    }
                    // On API 25 and above, a read permission granted by the keyboard is released
                    // once the image has been measured. Errors from the release are swallowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                            && (flags & android.support.v13.view.inputmethod.InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                        try {
                            inputContentInfo.releasePermission();
                        } catch (Exception e) {

                        }
                    }
                }
            }.start();
            hideViewAndKeyboard();
        }
    }

    /**
     * Opens the top-records panel. A fetch starts only if the list is empty and none is running,
     * so results are kept until init clears them for another record. An empty result shows the
     * adapter's empty text.
     */
    public void showTop(View view) {
        Utils.show(topRecordView, true);
        if (mTopRecords.isEmpty() && loadingTopRecordThread == null) {
            Utils.show(loadingTopRecordError, false);
            Utils.show(loadingTopRecord, true);
            loadingTopRecordThread = new Thread() {
                @Override
                public void run() {
                    try {
                        final Records records = Utils.getObject(KaraokeOnlineAPI.getInstance().getTopRecord(String.valueOf(mRecord.songId)),
                                Records.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!records.records.isEmpty()) {
                                    mRecordAdaptor.setEmpty(false);
                                    mTopRecords.addAll(records.records);
                                    mRecordAdaptor.notifyDataSetChanged();
                                } else {
                                    mRecordAdaptor.setEmpty(true);
                                }
                                Utils.show(loadingTopRecord, false);
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.show(loadingTopRecord, false);
                                Utils.show(loadingTopRecordError, true);
                            }
                        });
                    }
                    loadingTopRecordThread = null;
                }
            };
            loadingTopRecordThread.start();
        }
    }

    public void reloadTopRecord(View view) {
        // The reload button reuses showTop. Since the list is still empty after a failure, a new
        // fetch starts.
        showTop(null);
    }

    @Override
    public void onViewClicked(int position) {
        // Opens the tapped top record in this same activity. With REORDER_TO_FRONT a running
        // instance receives it through onNewIntent and reloads in place.
        final Intent intent = new Intent(this, RecordPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        final Record record = mTopRecords.get(position);
        intent.putExtra("id", record.account);
        intent.putExtra("songId", record.songId);
        startActivityForResult(intent, START_THIS_ACTIVITY);
    }

    public void hideTopRecord(View view) {
        Utils.show(topRecordView, false);
    }

    public void reloadSticker(View view) {
        setupSticker();
    }

    @Override
    public void onStickerClicked(Sticker sticker) {
        // Queues a sticker comment with the sticker's link and size. It follows the same edit and
        // reply rules as text, then closes compose.
        final LinkedBlockingQueue<Comment> actions = checkAndGet(COMMENT);
        final Comment comment = new Comment();
        comment.comment = sticker.link;
        if (currentIndex != -1) {
            comment.commentId = list().get(currentIndex).commentId;
        }
        if (commentParent != null) {
            comment.parent = commentParent.commentId;
        }
        comment.type = TYPE_STICKER;
        comment.width = sticker.width;
        comment.height = sticker.height;
        actions.add(comment);
        currentIndex = -1;
        addComment();
        hideViewAndKeyboard();
    }

    /**
     * Request code for opening another record from the top-records list. onActivityResult has no
     * case for it.
     */
    private static final int START_THIS_ACTIVITY = 14;

    // Request codes
    private static final int LOG_IN_TO_LIKE_RECORD_CODE = 9;
    /**
     * Login request codes are kept apart per action, so onActivityResult can replay exactly the
     * press that needed login.
     */
    private static final int LOG_IN_TO_DISLIKE_RECORD_CODE = 10;
    private static final int LOG_IN_TO_LIKE_COMMENT_CODE = 11;
    private static final int LOG_IN_TO_DISLIKE_COMMENT_CODE = 12;
    private static final int ADD_COMMENT_CODE = 13;
    private static final int CHOOSE_A_PHOTO_CODE = 15;
    private static final int TAKE_PHOTO_CODE = 16;

    // Permission request codes
    private static final int LOAD_VISUALIZE_ACCEPT = 113;
    private static final int TAKE_PHOTO_ACCEPT_CAMERA = 114;
    private static final int TAKE_PHOTO_ACCEPT_WRITE_EXTERNAL_STORAGE = 115;
    private static final int TAKE_PHOTO_ACCEPT_READ_EXTERNAL_STORAGE = 116;

    /**
     * Message code sent by onBuffering and handled in the Handler created by initHandler.
     */
    private static final int UPDATE_SECOND_PROGRESS = 19;

    // Keys of the pending action queues
    private static final int LIKE_AND_DISLIKE = 0;
    /**
     * Queue key for posts, edits, stickers and image comments, all drained by addComment().
     */
    private static final int COMMENT = 2;

    // Comment types
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;
    /**
     * Keyboard-inserted square images and picked stickers use TYPE_STICKER. Only TYPE_TEXT
     * comments can be edited.
     */
    private static final int TYPE_STICKER = 3;

    /**
     * Upload kind sent to getAuthorization for photo comments.
     */
    private static final int UPLOAD_TYPE_IMAGE = 4;
    /**
     * Compared with the holder's view type in onViewRecycled to find comment rows.
     */
    private static final int COMMENT_VIEW_TYPE = 1;
    /**
     * Retry limit for cover loading. Because the counter is tested before it is incremented, the
     * limit of 2 allows three retries.
     */
    private static final int MAX_RETRY_LOAD = 2;

    // Player states
    private static final int STATE_IDLE = 1;
    /**
     * Compared with the state returned by getPlaybackState(). Values run from 1 to 4.
     */
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    // Snackbar durations
    private static final int SNACKBAR_LONG = 0;
    private static final int SNACKBAR_INDEFINITE = -2;
}
