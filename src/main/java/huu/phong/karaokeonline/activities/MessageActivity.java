/*
 * Runs a one-to-one chat screen with a single friend account. It pages the conversation in from
 * KaraokeOnlineAPI on background threads, shows it newest-first in a rotated RecyclerView, and
 * merges live messages that arrive by local broadcast while the screen is resumed. Every outgoing
 * item (text, stickers, uploaded or keyboard-committed images, and the typing start/stop signals)
 * goes onto one shared queue, which a single sender thread drains in order and stops draining at
 * the first failure. Friend status is fetched once per conversation and sets the block/unblock
 * menu items, the accept bar and the typing indicator. Most network actions keep a Thread field
 * that is non-null while running, so a second run is skipped.
 */
package huu.phong.karaokeonline.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.GroupMessageAdapter;
import huu.phong.karaokeonline.adapter.MessageAdapter;
import huu.phong.karaokeonline.adapter.PagerAdapter;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.api.Signature;
import huu.phong.karaokeonline.fragments.StickerFragment;
import huu.phong.karaokeonline.listener.MessageScrollListener;
import huu.phong.karaokeonline.model.FriendStatus;
import huu.phong.karaokeonline.model.GroupMessageList;
import huu.phong.karaokeonline.model.LoadingListener;
import huu.phong.karaokeonline.model.Message;
import huu.phong.karaokeonline.model.Messages;
import huu.phong.karaokeonline.model.Sticker;
import huu.phong.karaokeonline.model.StickerGroup;
import huu.phong.karaokeonline.model.StickerList;
import huu.phong.karaokeonline.model.UploadData;
import huu.phong.karaokeonline.task.CancelableThread;
import huu.phong.karaokeonline.tools.Utils;
import huu.phong.karaokeonline.view.RichEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The activity is its own listener for several roles. It handles popup and options menu clicks
 * through one onMenuItemClick, watches the text box, handles view and message clicks, receives
 * sticker picks and upload progress, and gets content committed by the keyboard into RichEditText.
 */
public class MessageActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener,
                                                             TextWatcher, MenuItem.OnMenuItemClickListener,
                                                             View.OnClickListener,
                                                             MessageAdapter.OnClickListener,
                                                             StickerFragment.StickerListener,
                                                             LoadingListener,
                                                             RichEditText.CommitListener {
    private View container;
    private RecyclerView listMessage;
    private RichEditText messageContent;
    private ImageView sendMessage;
    private View acceptMessage;
    private View loadingMessage, loadingMessageError, typingMessage;
    /**
     * Account id of the friend, read from the "user" extra. It is compared against fromAccount on
     * incoming broadcasts and passed to every API call for this conversation.
     */
    private String mFriend;
    private PopupMenu photoMenu;
    private File mPhoto;
    private GroupMessageAdapter mAdapter;
    private GroupMessageList mGroups;
    /**
     * Paging cursor. Null means the next load fetches the first page and replaces the list. Null
     * is also the value after the last page, because messageLoaded stores nextPage here, and the
     * scroll listener then stops asking for more.
     */
    private String mPage;
    /**
     * When true, leaving the screen always reports the conversation as seen, whatever the newest
     * message's seen flag says.
     */
    private boolean markSeen;
    /**
     * Fetched lazily by the first showMessage run and cleared by onNewIntent, so each conversation
     * fetches it again. The sender thread and the broadcast handler both read and update it.
     */
    private FriendStatus mFriendStatus;
    private String mName;
    private BroadcastReceiver receiver;
    private MenuItem block, unblock;
    /**
     * loadingMessageThread is non-null exactly while a page load is pending. showMessage and the
     * scroll listener's isLoadMore both check it, so only one page is requested at a time.
     */
    private CancelableThread loadingMessageThread, sendingThread;
    private Thread disagreeThread, acceptThread, blockThread, unblockThread;
    /**
     * Shared between the UI thread, which adds items, and the sender thread, which peeks and polls
     * them, so it needs a thread-safe queue.
     */
    private LinkedBlockingQueue<Message> sendingMessage;
    /**
     * True after a typing-started signal (type 10) has been queued and before the matching stop
     * signal (type 11) has been queued.
     */
    private boolean mReplying;
    private View stickerView, loadingSticker, loadingStickerError;
    private TabLayout mTabs;
    private ViewPager mViewPager;
    private View uploadingPercentage;
    private TextView loadingPercent;
    private Thread loadingStickerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(Utils.convertDpToPixel(10));
        }
        // Messages wait here until sent; the queue has no bound, so failed sends never fill it.
        sendingMessage = new LinkedBlockingQueue<>();
        // Must exist before initView, because the adapter created there wraps this list.
        mGroups = new GroupMessageList();
        initView();
        // Runs after initView so the toolbar title can be set from the extras. The receiver below
        // relies on mFriend having been read here.
        handle(getIntent());
        // Only active between onResume and onPause, where it is registered and unregistered.
        // Broadcasts whose fromAccount is not this friend are ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Message message = Message.from(intent);
                if (mFriend.equals(message.fromAccount)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the adapter's empty-conversation state before the first row is
                            // added.
                            if (mGroups.isEmpty()) {
                                mAdapter.setEmpty(false);
                            }
                            switch (message.type) {
                                // friend started typing
                                case 10:
                                    // A repeated start signal returns without touching the list.
                                    // The first one sets the flag and then falls through to the
                                    // shared insert below, so the typing row is added at position
                                    // 0 like any other message.
                                    if (!mGroups.isReplying()) {
                                        mGroups.setReplying(true);
                                    } else {
                                        return;
                                    }
                                    break;
                                // friend stopped typing
                                case 11:
                                    // Removes the typing row through the adapter and returns, so
                                    // the stop signal itself is never added to the list.
                                    if (mGroups.isReplying()) {
                                        mGroups.offReplying(mAdapter);
                                    }
                                    return;
                                // friend blocked this account
                                case 12:
                                    Utils.show(typingMessage, false);
                                    if (mFriendStatus != null) {
                                        mFriendStatus.hostType = 4;
                                    }
                                    Snackbar.make(container, getString(R.string.blocked_by_text, mName), Snackbar.LENGTH_LONG).show();
                                    return;
                            }
                            // A real message (type below 10) ends the friend's typing state, so
                            // the typing row is removed before the message is inserted.
                            if (message.type < 10 && mGroups.isReplying()) {
                                mGroups.offReplying(mAdapter);
                            }
                            // A true result is handled as a new row at position 0. A false result
                            // is handled as a change to the existing row 0, for example when the
                            // message is merged into the newest group.
                            if (mGroups.add(0, message)) {
                                mAdapter.notifyItemInserted(0);
                            } else {
                                mAdapter.notifyItemChanged(0);
                            }
                            // The list is rotated 180 degrees, so scrolling by the negative of
                            // (range minus extent) brings the visual bottom, where the newest row
                            // sits, into view. With range 3000 and extent 1000 this calls
                            // scrollBy(0, -2000).
                            listMessage.scrollBy(0, -listMessage.computeVerticalScrollRange() + listMessage.computeVerticalScrollExtent());
                        }
                    });
                }
            }
        };
    }

    /**
     * Fire-and-forget. Any exception is dropped, and nothing retries the seen call.
     */
    private void seenMessage() {
        new Thread() {
            @Override
            public void run() {
                try {
                    KaraokeOnlineAPI.getInstance().seenMessage(setting.getAccountId(), mFriend);
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * A null intent leaves the previous friend, name and flag unchanged. A missing "markSeen"
     * extra defaults to false.
     */
    private void handle(Intent intent) {
        if (intent != null) {
            mFriend = intent.getStringExtra("user");
            mName = intent.getStringExtra("accountName");
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(mName);
            }
            markSeen = intent.getBooleanExtra("markSeen", false);
        }
    }

    private void initView() {
        container = findViewById(R.id.container);
        listMessage = findViewById(R.id.listMessage);
        listMessage.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, inserts and changes at position 0 redraw immediately.
        listMessage.setItemAnimator(null);
        listMessage.setAdapter(mAdapter = new GroupMessageAdapter(mGroups, this));
        // isLoadMore is true only while a next page exists and no load is running, so scrolling
        // cannot start overlapping page requests.
        listMessage.addOnScrollListener(new MessageScrollListener(){
            @Override
            public void onLoadMore() {
                loadMore();
            }

            @Override
            public boolean isLoadMore() {
                return !Utils.isNull(mPage) && loadingMessageThread == null;
            }
        });
        // The rotation puts adapter position 0 (the newest message) at the bottom of the screen.
        // Older pages are appended at the end of the adapter, which the rotation places at the
        // top.
        listMessage.setRotation(180);
        typingMessage = findViewById(R.id.typingMessage);
        messageContent = findViewById(R.id.messageContent);
        messageContent.setListener(this);
        messageContent.addTextChangedListener(this);
        sendMessage = findViewById(R.id.sendMessage);
        acceptMessage = findViewById(R.id.acceptMessage);
        loadingMessage = findViewById(R.id.loadingMessage);
        loadingMessageError = findViewById(R.id.loadingMessageError);
        findViewById(R.id.reloadMessage).setOnClickListener(this);
        uploadingPercentage = findViewById(R.id.uploadingPercentage);
        loadingPercent = findViewById(R.id.loadingPercent);
        stickerView = findViewById(R.id.stickerView);
        mViewPager = findViewById(R.id.viewPager);
        mTabs = findViewById(R.id.tabs);
        loadingSticker = findViewById(R.id.loadingSticker);
        loadingStickerError = findViewById(R.id.loadingStickerError);
        // Either builds sticker tabs from the stored list at once or starts fetching the list in
        // the background.
        setupSticker();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // While the sticker panel is open, Back only closes the panel and stays on this screen.
        if (stickerView.getVisibility() == View.VISIBLE) {
            Utils.show(stickerView, false);
        } else {
            // Marks the conversation seen when the screen was opened with markSeen or when the
            // newest group's message still has seen equal to 0. The call runs before the activity
            // finishes.
            if (markSeen || (!mGroups.isEmpty() && mGroups.get(0).mMessage.seen == 0)) {
                seenMessage();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code matches one permission request. 114 is camera and 115 is write
        // storage, and both re-run checkAndTakePhoto, which checks the other permission again. 116
        // is read storage and re-runs choosePhoto. A denial shows a snackbar and does not ask
        // again.
        switch (requestCode) {
            case 114:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAndTakePhoto();
                } else {
                    Snackbar.make(container, R.string.no_camera_permission, Snackbar.LENGTH_LONG).show();
                }
                break;
            case 115:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAndTakePhoto();
                } else {
                    Snackbar.make(container, R.string.no_storage_permission, Snackbar.LENGTH_LONG).show();
                }
                break;
            case 116:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePhoto();
                } else {
                     Snackbar.make(container, R.string.no_read_storage_permission, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks and captures are ignored without a message.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 15 is the gallery chooser, whose result carries the picked image as a Uri.
                case 15:
                    if (data == null) {
                        Snackbar.make(container, R.string.no_photo, Snackbar.LENGTH_LONG).show();
                    } else {
                        uploadPhoto(data.getData());
                    }
                    break;
                // 16 is the camera. It writes into mPhoto through EXTRA_OUTPUT, so the returned
                // intent is not read and the file's existence is the check. addToGallery runs
                // right after uploadPhoto starts its thread, not after the upload ends.
                case 16:
                    if (mPhoto == null || !mPhoto.exists()) {
                        Snackbar.make(container, R.string.no_photo, Snackbar.LENGTH_LONG).show();
                    } else {
                        uploadPhoto(mPhoto);
                        addToGallery();
                    }
                    break;
            }
        }
    }

    private void choosePhoto() {
        // Without read permission, shows either an indefinite rationale snackbar whose action
        // makes the request, or the system request directly. The picker opens only once permission
        // is held.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make(container, R.string.need_sdcard_permission, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.accept, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                android.support.v4.app.ActivityCompat.requestPermissions(MessageActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 116);
                            }
                        }).show();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        116);
            }
        } else {
            Intent source = new Intent(Intent.ACTION_GET_CONTENT);
            source.setType("image/*");
            startActivityForResult(Intent.createChooser(source, getString(R.string.select_source)), 15);
        }
    }

    /**
     * source must be a File (camera) or a Uri (gallery). Any other type fails the cast inside the
     * try and ends in the error snackbar. The progress view stays up until the sender thread hides
     * it for the queued photo, or until the catch block below hides it.
     */
    private void uploadPhoto(final Object source) {
        Utils.show(uploadingPercentage, true);
        loadingPercent.setText(getString(R.string.percent_unit, 0));
        new Thread(){
            @Override
            public void run() {
                try {
                    // Each upload gets its own cache file, named by the current time in
                    // milliseconds.
                    File tempPhoto = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
                    OutputStream os = new FileOutputStream(tempPhoto);
                    // Decoding uses a 1080 by 1080 target, and the rotation helper also takes
                    // 1080. The bitmap is then stored as JPEG at quality 80, so the uploaded file
                    // is a re-encoded copy, not the original.
                    Bitmap bitmap = source instanceof File ? Utils.decodeSampledBitmapFromFile((File) source, 1080, 1080) :
                            Utils.decodeSampledBitmapFromUri(getContentResolver(), (Uri) source, 1080, 1080);
                    Bitmap scaledBitmap = Utils.rotateImageIfRequired(getContentResolver(), bitmap, source, 1080);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.flush();
                    os.close();
                    UploadData data = new UploadData();
                    data.file = tempPhoto;
                    // Length and MD5 are taken from the compressed temp file, so the authorization
                    // request describes exactly the bytes that uploadFile sends.
                    data.length = tempPhoto.length();
                    data.md5Hash = Signature.calculateMD5(tempPhoto);
                    data.type = "image/jpg";
                    data.time = System.currentTimeMillis();
                    data.attachment = false;
                    data.publicRead = true;
                    String responseBody = KaraokeOnlineAPI.getInstance().getAuthorization(setting.getAccountId(),
                            "0",
                            data.length,
                            Utils.getEncode(data.md5Hash),
                            data.time,
                            3,
                            data.attachment,
                            data.publicRead);
                    // first line is the remote path, second line the authorization
                    String[] lines = responseBody.split("\\r?\\n");
                    // A response with fewer than two lines throws at lines[1]. The catch block
                    // then hides the progress view and reports the error.
                    data.remotePath = lines[0];
                    data.authorization = lines[1];
                    // Passing the activity as the listener routes upload progress to onLoading.
                    KaraokeOnlineAPI.getInstance().uploadFile(data, MessageActivity.this);
                    // The message text is the remote path returned by the authorization call, and
                    // type 1 marks it as a photo. Width and height come from the compressed file,
                    // not from the source image.
                    Message sending = new Message();
                    sending.message = lines[0];
                    sending.type = 1;
                    BitmapFactory.Options options = Utils.getSize(tempPhoto);
                    sending.width = options.outWidth;
                    sending.height = options.outHeight;
                    // The photo is queued only after the upload returns without an exception, and
                    // sendMessage then starts or reuses the sender thread.
                    sendingMessage.add(sending);
                    sendMessage();
                    boolean isDelete = tempPhoto.delete();
                    System.out.println("delete temp photo " + isDelete);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.show(uploadingPercentage, false);
                            Snackbar.make(container, R.string.error_saving_photo, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Does nothing once mPage is null, meaning no further page exists.
     */
    private void loadMore(){
        if (!Utils.isNull(mPage)) {
            showMessage();
        }
    }

    private void showMessage() {
        // A call while a load is running is dropped, apart from a log line. That load's own result
        // or failure updates the screen.
        if (loadingMessageThread != null ) {
            System.out.println("message thread is running");
        } else {
            loadingMessageThread = new CancelableThread() {
                @Override
                public void run() {
                    try {
                        // UI preparation is posted to the UI thread before any network call. It
                        // chooses between the full-screen spinner and the adapter's loading state
                        // based on mPage.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingMessageStarted();
                            }
                        });
                        // The status is fetched only when it is missing, so paging for older
                        // messages reuses the cached value.
                        if (mFriendStatus == null) {
                            FriendStatus statusResult = Utils.getObject(KaraokeOnlineAPI.getInstance().getStatus(setting.getAccountId(), mFriend), FriendStatus.class);
                            mFriendStatus = statusResult;
                            handleFriendStatus(statusResult);
                        }
                        String messageResult =  KaraokeOnlineAPI.getInstance().getMessage(Utils.getEncode(setting.getAccountId()),
                                mFriend, Utils.getEncode(mPage));
                        // A cancelled load, from onNewIntent or onDestroy, discards its result and
                        // failure, so a late response for the previous friend never reaches the
                        // list.
                        if (!isCancelled()) {
                            if (messageResult != null && !messageResult.isEmpty()) {
                                Messages messages = Utils.getObject(messageResult, Messages.class);
                                messageLoaded(messages);
                            } else {
                                messageLoaded(null);
                            }
                        }
                    } catch (Exception e) {
                        if (!isCancelled()) {
                            messageLoadingFailed();
                        }
                        e.printStackTrace();
                    }
                    // Only a load that was not cancelled clears the field. onNewIntent has already
                    // cleared it when cancelling, and a newer load may have set it since.
                    if (!isCancelled())
                    loadingMessageThread = null;
                }
            };
            loadingMessageThread.start();
        }
    }

    private void handleFriendStatus(final FriendStatus status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The checks run in order. A value of 4 in either type hides the typing indicator:
                // friendType 4 shows Unblock, and hostType 4 shows Block plus the blocked-by
                // snackbar. Otherwise friendType 1 or 8 shows the accept bar, and otherwise
                // showBlock decides whether Block appears.
                if (status.friendType == 4 || status.hostType == 4) {
                    Utils.show(typingMessage, false);
                    if (status.friendType == 4) {
                        // The options menu may not exist yet when the status arrives. In that case
                        // the item keeps the visibility it was inflated with.
                        if (unblock != null) {
                            unblock.setVisible(true);
                        }
                    } else {
                        if (block != null) {
                            block.setVisible(true);
                        }
                        Snackbar.make(container, getString(R.string.blocked_by_text, mName), Snackbar.LENGTH_LONG).show();
                    }
                } else if (status.friendType == 1 || status.friendType == 8) {
                    Utils.show(acceptMessage, true);
                } else if (status.showBlock()) {
                    if (block != null) {
                        block.setVisible(true);
                    }
                }
            }
        });
    }

    private void loadingMessageStarted() {
        mAdapter.setEmpty(false);
        Utils.show(loadingMessageError, false);
        // A first-page load shows the full-screen spinner. A later page uses the adapter's loading
        // state instead.
        if (Utils.isNull(mPage)) {
            Utils.show(loadingMessage, true);
        } else {
            mAdapter.setLoading(true);
        }
    }

    /**
     * Runs on the loading thread. isLoadMore is read before mPage is overwritten. Example: mPage
     * "p2" and a response with a null nextPage give isLoadMore true and mPage null, so this page
     * is appended and no further page is requested.
     */
    private void messageLoaded(final Messages messages) {
        final boolean isLoadMore = !Utils.isNull(mPage);
        mPage = messages == null ? null : messages.nextPage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Message> messageList = messages == null ? null : messages.messages;
                updateResult(messageList, isLoadMore);
            }
        });
    }

    private void updateResult(List<Message> messages, boolean isLoadMore) {
        // Skips all updates once the activity is destroyed. Below API 17, where isDestroyed is
        // missing, the update always runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
            if (isLoadMore) {
                mAdapter.setLoading(false);
                // Older messages are appended after the existing ones, and the adapter's loading
                // state is switched off first.
                mGroups.addMessage(messages);
                mAdapter.notifyDataSetChanged();
            } else {
                // A first-page result replaces everything, and an empty or null page leaves the
                // adapter's empty state set.
                mGroups.clear();
                mAdapter.notifyDataSetChanged();
                if (messages != null) {
                    mGroups.addMessage(messages);
                    mAdapter.notifyDataSetChanged();
                    listMessage.scrollBy(0, 0);
                }
                if (mGroups.isEmpty()) {
                    mAdapter.setEmpty(true);
                }
                mAdapter.setLoading(false);
                Utils.show(loadingMessage, false);
            }
        }
    }

    private void messageLoadingFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A first-page failure shows the inline error view, whose reload button calls
                // showMessage through onClick. A later-page failure shows an indefinite snackbar
                // whose Retry calls showMessage again with the same mPage.
                if (Utils.isNull(mPage)) {
                    loadingMessageError.setVisibility(View.VISIBLE);
                } else {
                    Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry_button, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMessage();
                                }
                            }).show();
                    mAdapter.setLoading(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reloadMessage:
                showMessage();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_menu, menu);
        // Shows item icons in the overflow menu when the menu is a MenuBuilder.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        block = menu.findItem(R.id.block_action);
        unblock = menu.findItem(R.id.unblock_action);
        // Both items route to onMenuItemClick, the same method that handles the photo popup's
        // items.
        unblock.setOnMenuItemClickListener(this);
        block.setOnMenuItemClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Live messages are merged only while resumed. After returning, no reload happens unless
        // the list is empty.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("huu.phong.karaokeonline.service.MessagingService.UPDATE_MESSAGE"));
        // Loads from the first page only when nothing is shown, which covers first start and the
        // list cleared by onNewIntent.
        if (mGroups.isEmpty()) {
            mPage = null;
            showMessage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because LocalBroadcastManager keeps the
        // receiver until it is unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the friend, name and seen flag. The previous conversation's messages, its page
        // load and the cached friend status are dropped; onResume then loads the new one.
        handle(intent);
        if (loadingMessageThread != null) {
            loadingMessageThread.cancel(true);
            loadingMessageThread = null;
        }
        mGroups.clear();
        mAdapter.notifyDataSetChanged();
        mFriendStatus = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Gallery and camera items come from the photo popup, and block/unblock come from the
        // options menu. Every item returns true.
        switch (item.getItemId()) {
            case R.id.from_gallery_action:
                choosePhoto();
                break;
            case R.id.from_camera_action:
                checkAndTakePhoto();
                break;
            case R.id.block_action:
                // While a block request is running, further taps are ignored. The field is cleared
                // on the worker thread when the request ends.
                if (blockThread == null) {
                    blockThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // On success, Block and Unblock swap visibility and the typing
                                // indicator is hidden. On failure, the menu stays as it was and a
                                // snackbar is shown.
                                KaraokeOnlineAPI.getInstance().setType(setting.getAccountId(), mFriend, 4, 0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.show(typingMessage, false);
                                        unblock.setVisible(true);
                                        block.setVisible(false);
                                    }
                                });
                            } catch (Exception e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                            blockThread = null;
                        }
                    };
                    blockThread.start();
                }
                break;
            case R.id.unblock_action:
                if (unblockThread == null) {
                    unblockThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                KaraokeOnlineAPI.getInstance().setType(setting.getAccountId(), mFriend, 2, 0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After unblocking, the typing indicator returns only if
                                        // the friend has not blocked this account (hostType other
                                        // than 4).
                                        Utils.show(typingMessage, mFriendStatus.hostType != 4);
                                        unblock.setVisible(false);
                                        block.setVisible(true);
                                    }
                                });
                            } catch (Exception e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                            unblockThread = null;
                        }
                    };
                    unblockThread.start();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the page load is cancelled, so its result is dropped. Send, upload and block
        // threads still run to completion.
        if (loadingMessageThread != null) {
            loadingMessageThread.cancel(true);
        }
    }

    /**
     * Needs the camera permission first, then write storage, asking for one at a time. With
     * neither granted: the first call requests 114; after the grant a second call requests 115;
     * after that grant a third call starts the camera.
     */
    private void checkAndTakePhoto() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Snackbar.make(container, R.string.need_camera_permission, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.accept, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                android.support.v4.app.ActivityCompat.requestPermissions(MessageActivity.this, new String[]{Manifest.permission.CAMERA}, 114);
                            }
                        }).show();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        114);
            }
        } else {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(container, R.string.need_sdcard_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.accept, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    android.support.v4.app.ActivityCompat.requestPermissions(MessageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 115);
                                }
                            }).show();
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            115);
                }
            } else {
                takePhoto();
            }
        }
    }

    public void sendMessage(View view) {
        // An empty text box makes this button toggle the sticker panel, matching the sticker icon
        // that afterTextChanged shows for empty text.
        if (messageContent.getText().length() == 0) {
            if (stickerView.getVisibility() == View.VISIBLE) {
                Utils.show(stickerView, false);
            } else {
                Utils.show(stickerView, true);
            }
        } else {
            Message sending = new Message();
            sending.message = messageContent.getText().toString();
            sendingMessage.add(sending);
            // mReplying is reset before the text is cleared. The clear then triggers
            // afterTextChanged with length 0, which finds mReplying false and queues no stop
            // signal.
            mReplying = false;
            messageContent.getText().clear();
            sendMessage();
        }
    }

    private void sendMessage() {
        // Only one sender thread exists at a time. If it is already draining, the newly queued
        // item is picked up by its loop.
        if (sendingThread == null) {
            sendingThread = new CancelableThread() {
                @Override
                public void run() {
                    while (!sendingMessage.isEmpty()) {
                        // peek, not poll: the head stays queued until it is sent. After a failure
                        // it is the first item tried on the next run.
                        final Message m = sendingMessage.peek();
                        try {
                            // Before a real message, the friend type is updated on the server and
                            // in the cached status when needUpdate reports it. Typing signals skip
                            // this step.
                            if (m.type < 10 && mFriendStatus.needUpdate()) {
                                KaraokeOnlineAPI.getInstance().setType(setting.getAccountId(), mFriend, 2, 1);
                                mFriendStatus.friendType = 2;
                                mFriendStatus.hostType = 1;
                            }
                            String result = KaraokeOnlineAPI.getInstance().sendMessage(setting.getAccountId(), mFriend, Utils.getEncode(m.message),
                                    m.type, m.width, m.height);
                            // types 10 and above are typing notifications, not shown in the list
                            if (m.type < 10) {
                                // The server's reply is parsed as the stored message. The avatar
                                // is set locally from the account settings before the message is
                                // shown.
                                final Message message = Utils.getObject(result, Message.class);
                                message.avatar = setting.getAccountAvatar();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mGroups.isEmpty()) {
                                            mAdapter.setEmpty(false);
                                        }
                                        if (mGroups.add(0, message)) {
                                            mAdapter.notifyItemInserted(0);
                                        } else {
                                            mAdapter.notifyItemChanged(0);
                                        }
                                        // A photo message (type 1) ends the upload, so its
                                        // progress view is hidden here or in the failure branch.
                                        if (m.type == 1) {
                                            Utils.show(uploadingPercentage, false);
                                        }
                                        // If the friend's typing row is showing, moveReplying
                                        // repositions it through the adapter after the new row is
                                        // inserted.
                                        if (mGroups.isReplying()) {
                                            mGroups.moveReplying(mAdapter);
                                        }
                                        listMessage.scrollBy(0, -listMessage.computeVerticalScrollRange() + listMessage.computeVerticalScrollExtent());
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // A failed typing signal is dropped silently, but it stays at the head
                            // of the queue. A failed real message shows a Retry snackbar that
                            // restarts the sender.
                            if (m.type < 10) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (m.type == 1) {
                                            Utils.show(uploadingPercentage, false);
                                        }
                                        Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE)
                                                .setAction(R.string.retry_button, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        sendMessage();
                                                    }
                                                }).show();
                                    }
                                });
                            }
                            // Sending stops at the first failure, so later items are not sent out
                            // of order. They wait for Retry or for the next call to sendMessage.
                            break;
                        }
                        sendingMessage.poll();
                    }
                    // Cleared on every exit from the loop, including after a failure, so any later
                    // sendMessage call starts a new thread.
                    sendingThread = null;
                }
            };
            sendingThread.start();
        }
    }

    public void selectPhoto(View v) {
        // The popup is built once and reused.
        if (photoMenu == null) {
            photoMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.choose_photo, photoMenu.getMenu());
            photoMenu.setOnMenuItemClickListener(this);
            // force the popup to show item icons
            try {
                // Reads PopupMenu's private mPopup field by reflection to turn on icons. Any
                // failure is ignored, and the menu then shows without icons.
                Field popupField = photoMenu.getClass().getDeclaredField("mPopup");
                if (popupField != null) {
                    popupField.setAccessible(true);
                    Object menuPopupHelper = popupField.get(photoMenu);
                    if (menuPopupHelper instanceof MenuPopupHelper) {
                        ((MenuPopupHelper) menuPopupHelper).setForceShowIcon(true);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        photoMenu.show();
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // The file name is "photo_" plus a 15-character local timestamp in yyyyMMdd_HHmmss
            // form.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // Photos go into a folder named after the app under the public Pictures directory, so
            // they stay after upload. addToGallery later makes them visible to the media scanner.
            File picturesPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
            if (!picturesPath.exists()) {
                boolean create = picturesPath.mkdirs();
                System.out.println("create karaoke online picture folder is " + create);
            }
            mPhoto = new File(picturesPath, "photo_" + timeStamp + ".jpg");
            // FileProvider.getUriForFile needs a provider declared with this authority that covers
            // the folder. The camera app then writes through that content URI.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "huu.phong.karaokeonline.provider", mPhoto));
            startActivityForResult(takePictureIntent, 16);
        }
    }

    private void addToGallery() {
        // Asks the media scanner to index the captured file so it appears in gallery apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(mPhoto));
        sendBroadcast(intent);
    }

    @Override
    public void onLoading(final long percent) {
        // Called from the upload thread, so the percentage text is set on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingPercent.setText(getString(R.string.percent_unit, percent));
            }
        });
    }

    @Override
    public void onCommitContent(final InputContentInfoCompat inputContentInfo, final int flags, Bundle opts) {
        // The text sent is the URI from getLinkUri(), while the size is read from a stream opened
        // on getContentUri().
        final Uri uri = inputContentInfo.getLinkUri();
        // Without a link URI the content is not sent at all.
        if (uri == null) {
            Snackbar.make(container, R.string.no_image_uri, Snackbar.LENGTH_LONG).show();
        } else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(inputContentInfo.getContentUri());
                        // Only the image bounds are needed from the stream, and the stream is
                        // closed before the message is queued.
                        BitmapFactory.Options options = Utils.getSize(inputStream);
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        Message message = new Message();
                        // square images are sent as stickers, others as photos
                        message.type = options.outWidth == options.outHeight ? 3 : 1;
                        // The message text is the link URI, so the recipient loads the image from
                        // that link, not from uploaded bytes.
                        message.message = uri.toString();
                        message.width = options.outWidth;
                        message.height = options.outHeight;
                        sendingMessage.add(message);
                        sendMessage();
                        // The read grant is released only on API 25 and up when the keyboard
                        // granted it, after the size has been read.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            if (((flags & android.support.v13.view.inputmethod.InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0)) {
                                try {
                                    inputContentInfo.releasePermission();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure to open or measure the content only logs. Nothing is queued
                        // and the user sees nothing.
                        System.out.println("file not found " + inputContentInfo);
                    }
                }
            }.start();
        }
    }

    public void disagree(View view) {
        // Taps are ignored while a request is running. On success the screen closes, and on
        // failure it stays open with a snackbar.
        if (disagreeThread == null) {
            disagreeThread = new Thread() {
                @Override
                public void run() {
                    try {
                        KaraokeOnlineAPI.getInstance().setType(setting.getAccountId(), mFriend, 8, 0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                    disagreeThread = null;
                }
            };
            disagreeThread.start();
        }
    }

    public void agree(View v) {
        // Taps are ignored while a request is running. On success only the accept bar is hidden,
        // and the conversation stays open.
        if (acceptThread == null) {
            acceptThread = new Thread() {
                @Override
                public void run() {
                    try {
                        KaraokeOnlineAPI.getInstance().setType(setting.getAccountId(), mFriend, 2, 0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.show(acceptMessage, false);
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                    acceptThread = null;
                }
            };
            acceptThread.start();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty box shows the sticker icon and queues a stop signal (type 11) if a start was
        // queued. Text shows the send icon and queues a start (type 10) once. Typing "h" queues
        // 10, "hi" queues nothing, and deleting both characters queues 11.
        if (s.length() == 0) {
            sendMessage.setImageResource(R.drawable.insert_ticker_icon);
            if (mReplying) {
                mReplying = false;
                Message replying = new Message();
                replying.type = 11;
                sendingMessage.add(replying);
                sendMessage();
            }
        } else {
            sendMessage.setImageResource(R.drawable.send_icon);
            if (!mReplying) {
                mReplying = true;
                Message replying = new Message();
                replying.type = 10;
                sendingMessage.add(replying);
                sendMessage();
            }
        }
    }

    private void setupSticker() {
        // With no stored stickers the list is fetched. On success the fetch calls this method
        // again, which then builds the tabs.
        if (!setting.hasSticker()) {
            loadingSticker();
        } else {
            Utils.show(loadingSticker, false);
            // Page titles are null, so the tabs show only the icons loaded below.
            final PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager()){

                @Override
                public CharSequence getPageTitle(int position) {
                    return null;
                }
            };
            StickerList stickerList = setting.getStickers();
            mViewPager.setOffscreenPageLimit(1);
            for (StickerGroup group : stickerList.groups) {
                StickerFragment stickerFragment = new StickerFragment();
                stickerFragment.setSticker(group);
                pagerAdapter.addFragment(getString(R.string.sticker_tab), stickerFragment);
            }
            mViewPager.setAdapter(pagerAdapter);
            mTabs.setupWithViewPager(mViewPager);
            // setupWithViewPager creates one tab per page in page order, so tab i matches
            // stickerList.groups.get(i).
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                final TabLayout.Tab tab = mTabs.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(R.layout.big_icon_tab);
                    // Each group image is requested at a 96dp override size. onResourceReady
                    // returns true after setting the tab icon itself, which in Glide means the
                    // listener consumed the result. onLoadFailed returns false, leaving a failure
                    // to Glide's normal handling.
                    load(stickerList.groups.get(i).image, null, RequestOptions.overrideOf(Utils.getPixel(96)), new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            tab.setIcon(resource);
                            return true;
                        }

                    });
                }
            }
        }
    }

    private void loadingSticker() {
        // A second call while the fetch runs does nothing. The field is cleared on the worker
        // thread when the fetch ends.
        if (loadingStickerThread == null) {
            Utils.show(loadingSticker, true);
            Utils.show(loadingStickerError, false);
            loadingStickerThread = new Thread() {
                @Override
                public void run() {
                    try {
                        StickerList stickerList= Utils.getObject(KaraokeOnlineAPI.getInstance().getSticker(Utils.getEncode(setting.getAccountId())), StickerList.class);
                        // The fetched list is stored in the settings before the tabs are built
                        // from it.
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

    public void reloadSticker(View view) {
        // Starts a new fetch only if nothing is stored. Otherwise the tabs are rebuilt from the
        // stored list.
        setupSticker();
    }

    @Override
    public void onStickerClicked(Sticker sticker) {
        Message message = new Message();
        message.message = sticker.link;
        message.width = sticker.width;
        message.height = sticker.height;
        // Type 3 marks a sticker. The link and size come straight from the sticker, and the panel
        // closes once it is queued.
        message.type = 3;
        sendingMessage.add(message);
        sendMessage();
        Utils.show(stickerView, false);
    }

    @Override
    public void onViewClicked(Message message) {
        // Only photo messages (type 1) open the full-size viewer, with the message text passed as
        // the photo link. Other types ignore the click.
        if (message.type == 1) {
            Intent intent = new Intent(this, ViewPhotoActivity.class);
            intent.putExtra("photoLink", message.message);
            startActivity(intent);
        }
    }
}
