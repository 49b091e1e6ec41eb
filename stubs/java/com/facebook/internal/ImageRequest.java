// Stand-in for the Facebook SDK's ImageRequest: the profile picture address. No Graph service exists
// here, so only the signed-in person's picture (the url the current access token carries) is known.
package com.facebook.internal;

import android.net.Uri;

import com.facebook.AccessToken;

public class ImageRequest {

    public static Uri getProfilePictureUri(String userId, int width, int height) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || !userId.equals(accessToken.person.optString("id"))
                || !accessToken.person.has("picture")) {
            return null;
        }
        return Uri.parse(accessToken.person.optString("picture"));
    }
}
