// Stand-in for Google Mobile Ads' InterstitialAd. No ad service exists here, so an ad never fills:
// each load reports the no-fill error to the listener on the main looper and the ad stays unloaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private a_2 listener;
    private boolean loading;

    public h(Context context) {
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(c_2 request) {
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener != null) {
                    listener.onAdFailedToLoad(c_2.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    public boolean b() {
        return loading;
    }

    /** Shows the loaded ad; there is none, so nothing shows. */
    public void c() {
    }
}
