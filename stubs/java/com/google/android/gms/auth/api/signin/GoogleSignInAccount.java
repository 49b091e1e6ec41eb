// Stand-in for Google sign-in's GoogleSignInAccount: the account a person picked.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String displayName, String email, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    /** The account id. */
    public String getId() {
        return id;
    }

    /** The email, or null. */
    public String getEmail() {
        return email;
    }

    /** The display name, or null. */
    public String getDisplayName() {
        return displayName;
    }

    /** The photo url, or null. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
