// Stand-in for Firebase's FirebaseMessaging. Turning auto-init on makes the instance token when there
// is none, which hands it to the app's messaging service.
package com.google.firebase.messaging;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Sets auto-init. */
    public void setAutoInitEnabled(boolean enabled) {
        if (enabled) {
            FirebaseInstanceId.getInstance().getToken();
        }
    }
}
