/*
 * Shows one account's profile: avatar, cover, name, join date, follower, following and record
 * counts, plus actions to follow, message, open the external profile link and, on the user's own
 * profile, replace the avatar or cover. init must run before the view is created, because it sets
 * host, which decides which controls appear. onResume either redraws the cached Account or fetches
 * it on a background thread; every result is posted back through runOnUiThread into updateView.
 * Photo edits go through choosePhoto, then the cropper's result in onActivityResult, then
 * uploadPhoto, with forAvatar and mPhoto shared between these steps.
 */
package huu.phong.karaokeonline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.LoginActivity;
import huu.phong.karaokeonline.activities.MessageActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.api.Signature;
import huu.phong.karaokeonline.model.Account;
import huu.phong.karaokeonline.model.LoadingListener;
import huu.phong.karaokeonline.model.UploadData;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.Utils;
import huu.phong.karaokeonline.transformation.BorderCircleTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.StringTokenizer;

public class ProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, RequestListener<Drawable>, LoadingListener {

    /**
     * Implemented by the hosting activity and picked up in onAttach; lets a tap on the record
     * count switch the activity to its record tab.
     */
    public interface UpdateListener {

        void selectRecordTab();

    }

    /**
     * When host is true, getAccount casts the listener to this type after a successful load, so
     * the activity is told to refresh its notification state.
     */
    public interface AccountUpdateListener extends UpdateListener {

        void updateNotification();

    }

    private View mRoot;
    private ImageView cover, avatar;
    private View editCover, editAvatar;
    private TextView accountName, joinDate;
    private Button numberOfFollowed, numberOfFollow;
    private Button numberOfRecord;
    private Button sendMessage, gotoProfile;
    private Button reloadAccount;
    private TextView loadingPercent;
    private View loadingAccount, loadingAccountError, uploadingPercentage;
    private SwipeRefreshLayout refreshList;
    /**
     * Loaded or supplied account data; null means onResume must fetch it, and the background
     * threads write its fields directly.
     */
    private Account mAccount;
    private String accountId;
    /**
     * True when the shown account is the logged-in user's own; selects getAccount over getRelation
     * and shows edit controls instead of the message button.
     */
    private boolean host;
    /**
     * Each is non-null only while its request runs and is cleared at the end of run, which keeps a
     * second load or follow from starting in parallel.
     */
    private Thread accountThread, followThread;
    private UpdateListener listener;
    private Setting setting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.account_profile_tab, container, false);
        cover = mRoot.findViewById(R.id.cover);
        editCover = mRoot.findViewById(R.id.editCover);
        // host must already be set by init here; otherwise the edit buttons would stay hidden on
        // the user's own profile.
        Utils.show(editCover, host);
        editCover.setOnClickListener(this);
        avatar = mRoot.findViewById(R.id.avatar);
        editAvatar = mRoot.findViewById(R.id.editAvatar);
        Utils.show(editAvatar, host);
        editAvatar.setOnClickListener(this);
        accountName = mRoot.findViewById(R.id.accountName);
        joinDate = mRoot.findViewById(R.id.joinDate);
        numberOfFollowed = mRoot.findViewById(R.id.numberOfFollowed);
        numberOfFollowed.setOnClickListener(this);
        numberOfFollow = mRoot.findViewById(R.id.numberOfFollow);
        numberOfFollow.setOnClickListener(this);
        numberOfRecord = mRoot.findViewById(R.id.numberOfRecord);
        numberOfRecord.setOnClickListener(this);
        sendMessage = mRoot.findViewById(R.id.sendMessage);
        sendMessage.setOnClickListener(this);
        gotoProfile = mRoot.findViewById(R.id.gotoProfile);
        gotoProfile.setOnClickListener(this);
        loadingAccount = mRoot.findViewById(R.id.loadingAccount);
        loadingAccountError = mRoot.findViewById(R.id.loadingAccountError);
        reloadAccount = mRoot.findViewById(R.id.reloadAccount);
        reloadAccount.setOnClickListener(this);
        refreshList = mRoot.findViewById(R.id.refreshList);
        refreshList.setColorSchemeColors(Utils.getColor(getContext(), R.color.colorAccent));
        refreshList.setOnRefreshListener(this);
        uploadingPercentage = mRoot.findViewById(R.id.uploadingPercentage);
        loadingPercent = mRoot.findViewById(R.id.loadingPercent);
        return mRoot;
    }

    /**
     * A null or empty id means the logged-in user's own profile. Clearing mAccount forces onResume
     * to fetch again, so setAccount has to be called after init for a supplied account to be used.
     */
    public void init(String accountId) {
        setting = Setting.getInstance();
        if (Utils.isNull(accountId)) {
            host = true;
            this.accountId = setting.getAccountId();
        } else {
            this.accountId = accountId;
            host = this.accountId.equals(setting.getAccountId());
        }
        mAccount = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads pick up the listener, so it is set whichever one the framework
        // calls; if the host does not implement UpdateListener, listener stays null and the
        // callbacks are skipped.
        if (context instanceof UpdateListener)
            listener = (UpdateListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UpdateListener)
            listener = (UpdateListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cached account is just redrawn, with no network call; otherwise the loading view is
        // shown until updateView or the error path hides it.
        if (mAccount != null) {
            updateView(mAccount);
        } else {
            Utils.show(loadingAccount, true);
            getAccount();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 18 and 19 are the codes passed when LoginActivity is started before following or
        // messaging, so a successful login resumes that action. A crop result starts the upload of mPhoto.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 18:
                    follow();
                    break;
                case 19:
                    startMessage();
                    break;
                case com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    uploadPhoto();
                    break;
            }
        }
    }

    /**
     * Set by onClick right before choosePhoto and read again in uploadPhoto, so the crop shape,
     * scaled size and server update all match the button that was tapped.
     */
    private boolean forAvatar;
    /**
     * Temporary file in the cache dir: the cropper writes to it, uploadPhoto overwrites it with
     * the scaled JPEG and deletes it after a successful upload.
     */
    private File mPhoto;
    private void uploadPhoto() {
        Utils.show(uploadingPercentage, true);
        new Thread() {

            @Override
            public void run() {
                try {

                    // Decoding at a reduced sample size first keeps the full image out of memory;
                    // the following scale then forces exactly 400x400 for an avatar or 1080x600
                    // for a cover.
                    Bitmap bitmap = Utils.decodeSampledBitmapFromFile(mPhoto, forAvatar ? 400 : 1080, forAvatar ? 400 : 600);
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, forAvatar ? 400 : 1080, forAvatar ? 400 : 600, true);
                    // The scaled JPEG overwrites the cropped file, so length and MD5 below
                    // describe the bytes that are actually uploaded.
                    OutputStream os = new FileOutputStream(mPhoto);
                    try {
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.flush();
                    } finally {
                        os.close();
                    }
                    bitmap.recycle();
                    resized.recycle();

                    UploadData uploadData = new UploadData();
                    uploadData.file = mPhoto;
                    uploadData.length = uploadData.file.length();
                    uploadData.md5Hash = Signature.calculateMD5(mPhoto);
                    uploadData.type = "image/jpg";
                    uploadData.time = System.currentTimeMillis();
                    uploadData.attachment = false;
                    uploadData.publicRead = true;
                    // The reply is read as lines: the first is the remote path and the second the
                    // authorization used by uploadFile. The type argument is 1 for an avatar and 2
                    // for a cover.
                    String[] results = KaraokeOnlineAPI.getInstance()
                            .getAuthorization(setting.getAccountId(), "0", uploadData.length, Utils.getEncode(uploadData.md5Hash), uploadData.time, forAvatar ? 1 : 2, uploadData.attachment, uploadData.publicRead).split("\\r?\\n");
                    uploadData.remotePath = results[0];
                    uploadData.authorization = results[1];
                    // Passing this as the LoadingListener routes upload progress into onLoading,
                    // which updates the percentage text.
                    KaraokeOnlineAPI.getInstance().uploadFile(uploadData, ProfileFragment.this);

                    // Appending the upload time, for example path?t=1700000000000, gives a new URL
                    // on every upload, so an image cached under the previous URL is not reused.
                    final String imagePath = results[0] + "?t=" + uploadData.time;
                    if (forAvatar) {
                        KaraokeOnlineAPI.getInstance().updateAvatar(setting.getAccountId(), Utils.getEncode(imagePath));
                        setting.setAvatar(imagePath);
                        // The avatar is also written into Setting, so other screens reading the
                        // stored account see the new picture.
                        mAccount.avatar = imagePath;
                    } else {
                        KaraokeOnlineAPI.getInstance().updateCover(setting.getAccountId(), Utils.getEncode(imagePath));
                        mAccount.cover = imagePath;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.show(uploadingPercentage, false);
                            updateView(mAccount);
                        }
                    });

                    // Deletion runs only after a successful upload; when an exception is thrown
                    // the temporary file is left in the cache dir.
                    boolean delete = mPhoto.delete();
                    System.out.println("delete temp photo " + delete);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.show(uploadingPercentage, false);
                            Snackbar.make(mRoot, R.string.error_saving_photo, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();

    }
    /*
                Account Thread is used to get Account information
             */
    private void getAccount() {
        // A tap on reload or a pull-to-refresh while a load is running does nothing here; the
        // running thread's result refreshes the view instead.
        if (accountThread == null) {
            accountThread = new Thread() {

                @Override
                public void run() {
                    try {
                        // The user's own profile loads by id alone; any other profile is loaded by
                        // getRelation, which also sends the logged-in user's encoded id.
                        final String acc = host ?
                                KaraokeOnlineAPI.getInstance().getAccount(accountId) :
                                KaraokeOnlineAPI.getInstance().getRelation(accountId, Utils.getEncode(setting.getAccountId()));
                        mAccount = Utils.getObject(acc, Account.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView(mAccount);
                                if (host) {
                                    // Storing the freshly loaded account in Setting only for the
                                    // user's own profile keeps the saved account in sync with the
                                    // server.
                                    setting.setAccount(mAccount);
                                    if (listener != null)
                                        ((AccountUpdateListener) listener).updateNotification();
                                }
                            }
                        });
                    } catch (Exception e) {
                        System.out.println("there is an error during getting account");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.show(loadingAccountError, true);
                                Utils.show(loadingAccount, false);
                                refreshList.setRefreshing(false);
                            }
                        });
                    }
                    // Reached on both the success and the error path, so a failed load can be
                    // retried through reloadAccount or a refresh.
                    accountThread = null;
                }
            };
            accountThread.start();
        }
    }


    /*
        Update the account information
     */
    private void updateView(Account account) {
        // Registering this fragment as the listener sends avatar load failures to onLoadFailed,
        // which schedules one retry.
        Glide.with(this)
                .load(account.avatar)
                .apply(RequestOptions.bitmapTransform(BorderCircleTransformation.getInstance()))
                .listener(this)
                .into(avatar);

        // A missing cover falls back to the bundled bg6 drawable; both branches are cast to Object
        // because a resource id and a URL string have no common type otherwise.
        Glide.with(this)
                .load(Utils.isNull(account.cover) ? (Object) Integer.valueOf(R.drawable.bg6) : (Object) account.cover)
                .into(cover);
        accountName.setText(account.fullName);
        joinDate.setText(getString(R.string.join_date, Utils.getJoinDate(new Date(account.signupTime))));
        setFollowed(account.numberOfFollowed, account.followed);
        numberOfRecord.setText(Utils.formatPrice(account.numberOfRecord));
        gotoProfile.setText(account.facebookAccount ? R.string.goto_facebook_title : R.string.goto_google_plus_title);
        gotoProfile.setCompoundDrawablesWithIntrinsicBounds(0, account.facebookAccount ? R.drawable.goto_facebook_icon : R.drawable.goto_google_plus_icon, 0, 0);
        // Only the owner sees how many accounts they follow; visitors get the send-message button
        // instead.
        if (host) {
            numberOfFollow.setText(Utils.formatPrice(account.numberOfFollow));
            Utils.show(numberOfFollow, true);
        } else {
            Utils.show(sendMessage, true);
        }
        // Every successful draw ends by hiding the loading and error views and stopping the
        // refresh spinner.
        Utils.show(loadingAccount, false);
        Utils.show(loadingAccountError, false);
        refreshList.setRefreshing(false);
    }

    /**
     * The icon marks whether the viewer already follows this account; called from updateView and
     * after each follow toggle.
     */
    private void setFollowed(long numberOfFollowed, boolean isFollowed) {
        this.numberOfFollowed.setCompoundDrawablesWithIntrinsicBounds(0,  isFollowed ? R.drawable.follow_icon_down : R.drawable.follow_icon, 0, 0);
        this.numberOfFollowed.setText(Utils.formatPrice(numberOfFollowed));
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // After a failed avatar load, one retry runs five seconds later without this listener, so
        // a second failure does not schedule another attempt. Exceptions from the retry, such as
        // after the view is gone, are ignored.
        if (mRoot != null)
            mRoot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.with(mRoot)
                                .load(mAccount.avatar)
                                .apply(RequestOptions.bitmapTransform(BorderCircleTransformation.getInstance()))
                                .into(avatar);
                    } catch (Exception ef) {
                    }
                }
            }, 5000);
        // Returning false lets Glide go on with its own failure handling for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide set the loaded drawable on the ImageView itself.
        return false;
    }

    /**
     * Posts to the root view's message queue so background threads can touch views; before
     * onCreateView, mRoot is null and the action is dropped without running.
     */
    private void runOnUiThread(Runnable action) {
        if (mRoot != null) {
            mRoot.post(action);
        }
    }

    /**
     * Supplies an already loaded account so onResume can draw it without a network call; it must
     * come after init, which resets mAccount.
     */
    public void setAccount(Account account) {
        mAccount = account;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editCover:
                forAvatar = false;
                choosePhoto();
                break;
            case R.id.editAvatar:
                forAvatar = true;
                choosePhoto();
                break;
            case R.id.numberOfFollowed:
                // The owner gets a message instead of a follow request for their own account.
                if (host)
                    Snackbar.make(mRoot, R.string.cannot_follow_own_account, Snackbar.LENGTH_LONG).show();
                else
                    follow();
                break;
            case R.id.numberOfRecord:
                if (listener != null)
                    listener.selectRecordTab();
                break;
            case R.id.sendMessage:
                if (!setting.isLogged()) {
                    // A logged-out user is sent to login first; request code 19 makes
                    // onActivityResult open the conversation once login succeeds.
                    startActivityForResult(new Intent(getContext(), LoginActivity.class), 19);
                } else {
                    startMessage();
                }
                break;
            case R.id.gotoProfile:
                // The profile link opens in whatever app handles ACTION_VIEW for that URI; an
                // empty link only shows a message.
                if (Utils.isNull(mAccount.profile))
                    Snackbar.make(mRoot, R.string.no_profile_link, Snackbar.LENGTH_LONG).show();
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAccount.profile)));
                break;
            case R.id.reloadAccount:
                // Hiding the error view before loading again; getAccount shows it again if this
                // attempt also fails.
                Utils.show(loadingAccountError, false);
                getAccount();
                break;
        }
    }

    /**
     * Opens the conversation with the shown account, passing its id and display name as extras.
     */
    private void startMessage() {
        Intent conversation = new Intent(getContext(), MessageActivity.class);
        conversation.putExtra("user", mAccount.id);
        conversation.putExtra("accountName", mAccount.fullName);
        startActivity(conversation);
    }

    private void follow() {
        // Request code 18 lets onActivityResult repeat this follow once login succeeds.
        if (!setting.isLogged())
            startActivityForResult(new Intent(getContext(), LoginActivity.class), 18);
        else {
            if (followThread != null)
                Snackbar.make(mRoot, R.string.processing, Snackbar.LENGTH_LONG).show();
            else {
                followThread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            // The request asks for the opposite of the current state, so a single
                            // tap toggles follow and unfollow.
                            String follow = KaraokeOnlineAPI.getInstance().follow(setting.getAccountId(), accountId, !mAccount.followed);
                            if (!Utils.isNull(follow)) {
                                // The reply is two fields split on '|': for example "true|12" sets
                                // followed to true and the follower count to 12.
                                StringTokenizer token = new StringTokenizer(follow, "|");
                                final boolean isFollowed = Boolean.parseBoolean(token.nextToken());
                                final long numberOfFollowed = Long.parseLong(token.nextToken());
                                mAccount.followed = isFollowed;
                                mAccount.numberOfFollowed = numberOfFollowed;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setFollowed(numberOfFollowed, isFollowed);
                                        if (isFollowed)
                                            Snackbar.make(mRoot, getString(R.string.follow_account_info, mAccount.fullName), Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed request leaves an indefinite message whose retry
                                    // button calls follow again; by then followThread has been
                                    // cleared, so the retry can start.
                                    Snackbar.make(mRoot, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry_button, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            follow();
                                        }
                                    }).show();
                                }
                            });
                            e.printStackTrace();
                        }
                        followThread = null;
                    }
                };
                followThread.start();
            }
        }
    }

    private void choosePhoto() {
        // A timestamped name gives each crop its own file in the cache dir.
        mPhoto = new File(getContext().getCacheDir(), System.currentTimeMillis() + ".jpg");
        // Aspect ratios 1:1 and 9:5 match the 400x400 and 1080x600 sizes used later, since
        // 1080/600 is 1.8. Starting with this fragment delivers the crop result to
        // onActivityResult here, which calls uploadPhoto.
        com.theartofdev.edmodo.cropper.CropImage.activity()
                .setAspectRatio(forAvatar ? 1 : 9, forAvatar ? 1 : 5)
                .setFixAspectRatio(true)
                .setRequestedSize(forAvatar ? 400 : 1080, forAvatar ? 400 : 600)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setOutputCompressQuality(100)
                .setAllowRotation(false)
                .setOutputUri(Uri.fromFile(mPhoto))
                .start(getContext(), this);
    }

    @Override
    public void onRefresh() {
        // Reuses the load guard, so a pull during a running load just waits for that result to
        // stop the spinner.
        getAccount();
    }

    @Override
    public void onLoading(final long percentage) {
        // Progress is reported from the upload thread, so the text update is posted onto the UI
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingPercent.setText(getString(R.string.percent_unit, percentage));
            }
        });
    }
}
