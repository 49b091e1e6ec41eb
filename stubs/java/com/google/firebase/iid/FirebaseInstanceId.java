// Stand-in for Firebase's FirebaseInstanceId: the instance token, a random id kept per install. A new
// token is handed to the app's messaging service (the service whose intent filter has the action
// "com.google.firebase.MESSAGING_EVENT") by starting it with a NEW_TOKEN intent, as the push service does.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    /** Deletes the instance id and its token. */
    public void deleteInstanceId() throws IOException {
        synchronized (FirebaseInstanceId.class) {
            preferences().edit().remove(TOKEN).commit();
        }
    }

    /** The token; when there is none, a new one is made, kept and handed to the messaging service. */
    public String getToken() {
        String token;
        synchronized (FirebaseInstanceId.class) {
            token = preferences().getString(TOKEN, null);
            if (token != null) {
                return token;
            }
            token = UUID.randomUUID().toString();
            preferences().edit().putString(TOKEN, token).commit();
        }
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(FirebaseMessagingService.ACTION_MESSAGE).setPackage(context.getPackageName()), 0);
        if (!services.isEmpty()) {
            context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(context.getPackageName(), services.get(0).serviceInfo.name)
                    .putExtra("token", token));
        }
        return token;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
