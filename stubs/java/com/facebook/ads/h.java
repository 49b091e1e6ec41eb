// Stand-in for Audience Network's InterstitialAd. No ad service exists here, so an ad never fills:
// each load reports the no-fill error to the listener on the main looper and the ad stays unloaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h implements a_2 {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private k listener;
    private boolean destroyed;

    public h(Context context, String placementId) {
    }

    public void a(k listener) {
        this.listener = listener;
    }

    public void a() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onError(h.this, new c(c.NO_FILL_ERROR_CODE, "No fill"));
                }
            }
        });
    }

    /** Whether an ad is loaded: never. */
    public boolean c() {
        return false;
    }

    /** Shows the loaded ad; there is none, so nothing shows. */
    public boolean d() {
        return false;
    }

    public void b() {
        destroyed = true;
        listener = null;
    }
}
