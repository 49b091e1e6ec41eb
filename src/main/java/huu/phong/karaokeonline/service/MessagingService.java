/*
 * Handles Firebase push messages for a logged-in user. Chat messages (action 20) become local
 * broadcasts, or one notification when no chat screen is showing. Counter updates (action 81)
 * become a local broadcast, and other actions become notifications. The current message's data
 * sits in fields, which syncSendNotification and sendNotification read, so it must be set first.
 * onNewToken sends a new token to the server and stores it.
 */
package huu.phong.karaokeonline.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.AccountActivity;
import huu.phong.karaokeonline.activities.AudioActivity;
import huu.phong.karaokeonline.activities.AuthorActivity;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.activities.MessageActivity;
import huu.phong.karaokeonline.activities.RecordPlayerActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.Utils;
import huu.phong.karaokeonline.transformation.BorderCircleTransformation;

import java.util.Map;

/**
 * The RequestListener callbacks take the same steps as syncSendNotification: store the avatar or
 * null, then send the notification.
 */
public class MessagingService extends FirebaseMessagingService implements RequestListener<Bitmap> {
    public static final String UPDATE_MESSAGE = "huu.phong.karaokeonline.service.MessagingService.UPDATE_MESSAGE";
    public static final String UPDATE_NOTIFICATION = "huu.phong.karaokeonline.service.MessagingService.UPDATE_NOTIFICATION";
    /**
     * Data of the message being handled; replaced on each call to onMessageReceived.
     */
    private Map<String, String> fields;
    /**
     * Circular avatar for the next notification, or null to use the default cover.
     */
    private Bitmap avatar;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Setting setting = Setting.getInstance();
        // Nothing happens when logged out or when the message carries no data. A missing or
        // non-numeric action throws NumberFormatException.
        if (setting.isLogged()) {
            fields = remoteMessage.getData();
            if (fields.size() > 0) {
                int action = Integer.parseInt(fields.get("action"));
                if (action == 20) {
                    Intent intent = new Intent(UPDATE_MESSAGE);
                    for (Map.Entry<String, String> entry : fields.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                    int type = Integer.parseInt(fields.get("type"));
                    // The condition reduces to: notifications are on and not (foreground, running
                    // and showing MessageActivity or AccountActivity). For example, foreground and
                    // running in KaraokeActivity still notifies.
                    if (setting.isNotification()
                            && (!setting.isForeground() || !setting.isRunning()
                            || (setting.isForeground() && setting.isRunning()
                            && !(setting.getActivity() instanceof MessageActivity)
                            && !(setting.getActivity() instanceof AccountActivity)))
                    ) {
                        // Only one chat notification is posted while isMessageNotified stays true;
                        // later messages go to the broadcast instead. A notified message returns
                        // early, so its broadcast is not sent.
                        if (!setting.isMessageNotified()) {
                            // typing, stop typing and block messages are never notified
                            if (type < 10) {
                                setting.setMessageNotified(true);
                                // The message text is replaced by the new-message string built
                                // with the sender's name, which sendNotification shows as the
                                // content text.
                                fields.put("message", getString(R.string.new_message_notification,
                                        fields.get("name")
                                ));
                                syncSendNotification();
                                return;
                            }
                        }
                    }
                    // Reached for types 10 and above, for already-notified messages, and when a
                    // chat screen is showing or notifications are off.
                    android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if (action == 81) {
                    Intent intent = new Intent(UPDATE_NOTIFICATION);
                    // The two counts copied here as strings are overwritten below by int values
                    // under the same keys.
                    for (Map.Entry<String, String> entry : fields.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                    // the receivers read the counts with getIntExtra
                    intent.putExtra("numberOfNotification", Integer.parseInt(fields.get("numberOfNotification")));
                    intent.putExtra("numberOfMessage", Integer.parseInt(fields.get("numberOfMessage")));
                    android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if (setting.isNotification()) {
                    syncSendNotification();
                }
            }
        }
    }

    /**
     * get() blocks the calling thread until Glide has loaded and circle-cropped the avatar or
     * failed, so avatar is set for this message before sendNotification runs.
     */
    private void syncSendNotification() {
        FutureTarget<Bitmap> avatarLoad = Glide.with(this).asBitmap().load(fields.get("avatar"))
                .apply(RequestOptions.bitmapTransform(BorderCircleTransformation.getInstance())).submit();
        try {
            avatar = avatarLoad.get();
        } catch (Exception e) {
            // the notification is sent without the avatar
            avatar = null;
        }
        sendNotification();
    }

    /**
     * For a logged-in user, the token goes to the server and setUploaded records whether that
     * succeeded. The token is stored either way, and auto-init is turned off afterwards.
     */
    @Override
    public void onNewToken(String token) {
        Setting setting = Setting.getInstance();
        if (setting.isLogged()) {
            try {
                KaraokeOnlineAPI.getInstance().updateInstanceId(Setting.getInstance().getAccountId(), token);
                Setting.getInstance().setUploaded(true);
            } catch (Exception e) {
                Setting.getInstance().setUploaded(false);
            }
        }
        Setting.getInstance().setInstanceId(token);
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    /**
     * Each branch builds a back stack ending in the target screen: KaraokeActivity as the launcher
     * root, then a parent screen, then the target. Back from the opened screen therefore moves
     * through the app.
     */
    private void sendNotification() {
        int action = Integer.parseInt(fields.get("action"));
        PendingIntent pendingIntent;
        // Actions below 20 open the record player for songId and account; songId must parse as a
        // long, or this throws NumberFormatException.
        if (action < 20) {
            Intent creationIntent = new Intent(this, RecordPlayerActivity.class);
            creationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            creationIntent.putExtra("songId", Long.parseLong(fields.get("songId")));
            creationIntent.putExtra("id", fields.get("account"));
            creationIntent.putExtra("commentId", fields.get("commentId"));
            creationIntent.putExtra("parentId", fields.get("parentId"));
            creationIntent.putExtra("notificationId", fields.get("notificationId"));

            Intent startIntent = new Intent(this, KaraokeActivity.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent parentIntent = new Intent(this, AudioActivity.class);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // The request code is the current time in ms modulo Integer.MAX_VALUE, so it fits in
            // an int; for example, 1,700,000,000,000 gives 1,340,435,223. Notifications sent in
            // different milliseconds therefore get distinct PendingIntents.
            pendingIntent = PendingIntent.getActivities(
                    this,
                    (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                    new Intent[]{startIntent, parentIntent, creationIntent},
                    PendingIntent.FLAG_ONE_SHOT
            );
        } else if (action == 80) {
            // Action 80 opens the sender's author page from fromAccount, with AccountActivity
            // beneath it.
            Intent creationIntent = new Intent(this, AuthorActivity.class);
            creationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            creationIntent.putExtra("id", fields.get("fromAccount"));
            creationIntent.putExtra("notificationId", fields.get("notificationId"));
            Intent startIntent = new Intent(this, KaraokeActivity.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent parentIntent = new Intent(this, AccountActivity.class);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            pendingIntent = PendingIntent.getActivities(
                    this,
                    (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                    new Intent[]{startIntent, parentIntent, creationIntent},
                    PendingIntent.FLAG_ONE_SHOT
            );
        } else if (action == 20) {
            // Action 20 opens AccountActivity on tab 2 directly above the launcher root, with no
            // middle screen.
            Intent creationIntent = new Intent(this, AccountActivity.class);
            creationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            creationIntent.putExtra("selectTab", 2);

            Intent startIntent = new Intent(this, KaraokeActivity.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            pendingIntent = PendingIntent.getActivities(
                    this,
                    (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                    new Intent[]{startIntent, creationIntent},
                    PendingIntent.FLAG_ONE_SHOT
            );
        } else {
            // Any other action, for example 21 to 79, posts nothing.
            return;
        }

        String channelId = getString(R.string.message_notification_channel_id);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.app_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(Utils.getBold(fields.get("message")))
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setColor(Utils.getColor(this, R.color.colorAccent));
        // Without an avatar, the large icon falls back to the default cover image.
        if (avatar != null) {
            mBuilder.setLargeIcon(avatar);
        } else {
            mBuilder.setLargeIcon(Utils.decodeSampledBitmapFromResource(getResources(),
                    R.drawable.default_cover, 400, 400));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later a notification shows only on a channel, so the channel is
        // created before each notify; creating an existing one adds no new channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.other_notification_description), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The id comes from the time in the same way as the request code, so a new notification
        // does not replace one posted in a different millisecond.
        notificationManager.notify(
                (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                mBuilder.build());
    }

    /**
     * Returning true tells Glide the failure is handled, so it does not pass it on to the target.
     */
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        avatar = null;
        sendNotification();
        return true;
    }

    /**
     * Returning true stops Glide from also passing the bitmap to the target.
     */
    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                   DataSource dataSource, boolean isFirstResource) {
        avatar = resource;
        sendNotification();
        return true;
    }

}
