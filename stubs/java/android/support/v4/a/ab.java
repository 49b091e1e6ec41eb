// Stand-in for the support library's NotificationCompat (its Builder), on Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class ab {

    public static class c extends Notification.Builder {

        public c(Context context, String channelId) {
            super(context, channelId);
        }

        /** Small icon. */
        public c a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public c a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** Text. */
        public c b(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** Auto cancel. */
        public c a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        /** Sound. */
        public c a(Uri sound) {
            setSound(sound);
            return this;
        }

        /** Content intent. */
        public c a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** Colour. */
        public c b(int color) {
            setColor(color);
            return this;
        }

        /** Large icon. */
        public c a(Bitmap icon) {
            setLargeIcon(icon);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return build();
        }
    }
}
