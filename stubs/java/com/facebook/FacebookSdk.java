// Stand-in for the Facebook SDK's FacebookSdk: init keeps the application context and reloads the
// access token the SDK stored on this install.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    static Context context;

    public static synchronized void sdkInitialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
        AccessToken.load();
    }
}
