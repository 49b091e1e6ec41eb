// Stand-in for Firebase's FirebaseMessaging. Turning auto-init on makes the instance token when there
// is none, which hands it to the app's messaging service.
package com.google.firebase.messaging;

import com.google.firebase.iid.FirebaseInstanceId;

public class a_2 {

    private static a_2 instance;

    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** Sets auto-init. */
    public void a(boolean enabled) {
        if (enabled) {
            FirebaseInstanceId.a().getToken();
        }
    }
}
