// Stand-in for Google sign-in's GoogleSignInClient. Its sign-in intent is the one the contract in
// GoogleSignIn describes. Nothing of the sign-in is kept here, so signing out and revoking access have nothing to
// clear and end at once with success.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in intent. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** Signs out. */
    public Task<Void> signOut() {
        return new Task<>(null, null);
    }

    /** Revokes access. */
    public Task<Void> revokeAccess() {
        return new Task<>(null, null);
    }
}
