// Stand-in for the Facebook SDK's FacebookSdk: init keeps the application context and reloads the
// access token the SDK stored on this install.
package com.facebook;

import android.content.Context;

public class n {

    static Context context;

    public static synchronized void a(Context applicationContext) {
        context = applicationContext.getApplicationContext();
        a_2.load();
    }
}
