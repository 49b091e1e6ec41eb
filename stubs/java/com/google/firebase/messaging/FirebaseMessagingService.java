// Stand-in for Firebase's FirebaseMessagingService: a Service the push service starts with an intent.
// Each intent runs on a worker thread: a message (action "com.google.firebase.MESSAGING_EVENT",
// its data as String extras) goes to onMessageReceived, a new token (action
// "com.google.firebase.messaging.NEW_TOKEN", String extra "token") to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread() {
            @Override
            public void run() {
                if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
                } else if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
                    Map<String, String> data = new HashMap<>();
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            data.put(key, String.valueOf(extras.get(key)));
                        }
                    }
                    onMessageReceived(new RemoteMessage(data));
                }
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }
}
