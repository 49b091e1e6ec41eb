// Stand-in for the Facebook SDK's ImageRequest: the profile picture address. No Graph service exists
// here, so only the signed-in person's picture (the url the current access token carries) is known.
package com.facebook.internal;

import android.net.Uri;

import com.facebook.a_2;

public class s {

    public static Uri a(String userId, int width, int height) {
        a_2 accessToken = a_2.a();
        if (accessToken == null || !userId.equals(accessToken.person.optString("id"))
                || !accessToken.person.has("picture")) {
            return null;
        }
        return Uri.parse(accessToken.person.optString("picture"));
    }
}
