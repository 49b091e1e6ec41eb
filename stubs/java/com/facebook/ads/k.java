// Stand-in for Audience Network's InterstitialAdListener (with the AdListener calls it inherits).
package com.facebook.ads;

public interface k {

    void onInterstitialDisplayed(a_2 ad);

    void onInterstitialDismissed(a_2 ad);

    void onError(a_2 ad, c error);

    void onAdLoaded(a_2 ad);

    void onAdClicked(a_2 ad);

    void onLoggingImpression(a_2 ad);
}
