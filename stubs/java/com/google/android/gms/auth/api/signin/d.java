// Stand-in for Google sign-in's GoogleSignInClient. Its sign-in intent is the one the contract in a
// describes. Nothing of the sign-in is kept here, so signing out and revoking access have nothing to
// clear and end at once with success.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.d.g;

public class d {

    private final GoogleSignInOptions options;

    d(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in intent. */
    public Intent a() {
        return new Intent(a.ACTION_SIGN_IN);
    }

    /** Signs out. */
    public g<Void> b() {
        return new g<>(null, null);
    }

    /** Revokes access. */
    public g<Void> c() {
        return new g<>(null, null);
    }
}
